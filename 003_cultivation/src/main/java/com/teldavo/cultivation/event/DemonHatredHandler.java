/*
 * Keeps two hatred effects on each server player in step with the siege data. DEMON_HATRED follows
 * an earned grudge and its remaining time. TIANHU_HATRED is endless and stays while the player is
 * a killer in a max, not yet ended campaign. refresh runs every 20 ticks and on login, respawn and
 * dimension change. When the list of leader names changes, it is queued and sent one packet per
 * tick, each tagged with a sequence number and chunk index. SELF_REMOVING marks removals made here
 * so the Remove listeners let them through.
 */
package com.teldavo.cultivation.event;

import com.google.gson.JsonParseException;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.network.DemonHatredNamesPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps demon hatred as separate data: an ordinary grudge debuff and a non-curable siege mirror.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonHatredHandler {
    /**
     * Serves both as the refresh period in ticks and as the drift, in ticks, that a grudge
     * effect's duration may have before it is re-applied.
     */
    private static final int REFRESH_INTERVAL = 20;
    /**
     * Last names list queued for each player; refresh compares against it with equals, so an
     * unchanged list is not sent again.
     */
    private static final Map<UUID, List<Component>> SENT_NAMES = new HashMap<>();
    /**
     * A newer list replaces any unfinished send, so the rest of the older list's chunks are
     * dropped and the new one starts at chunk 0.
     */
    private static final Map<UUID, PendingNames> PENDING_NAMES = new HashMap<>();
    /**
     * Incremented before use, so the first list after a server start gets sequence 1.
     */
    private static long nextNamesSequence;
    /**
     * Players whose effect is being removed by removeMirror; the Remove listeners skip them.
     */
    private static final Set<UUID> SELF_REMOVING = new HashSet<>();

    private DemonHatredHandler() {
    }

    public static void refresh(ServerPlayer player) {
        DemonSiegeData data = DemonSiegeData.get(player.server);
        refreshOrdinary(player, data);
        List<Component> names = motherNames(player);
        // Empty names drop the mirror. Otherwise the mirror is added only when absent, with
        // duration -1 (endless), amplifier 0, no particles and a visible icon.
        if (names.isEmpty()) removeMirror(player, ModEffects.TIANHU_HATRED.get());
        else if (!player.hasEffect(ModEffects.TIANHU_HATRED.get()))
            player.addEffect(new MobEffectInstance(ModEffects.TIANHU_HATRED.get(), -1, 0, false, false, true));
        // Without a connection nothing is recorded in SENT_NAMES, so a later refresh with a
        // connection still queues the list.
        if (player.connection != null && !names.equals(SENT_NAMES.get(player.getUUID()))) {
            SENT_NAMES.put(player.getUUID(), names);
            PENDING_NAMES.put(player.getUUID(), new PendingNames(++nextNamesSequence, names));
        }
    }

    /**
     * offset is the index of the next name to send and chunk counts the packets already sent for
     * this sequence.
     */
    private static final class PendingNames {
        private final long sequence;
        private final List<Component> names;
        private int offset;
        private int chunk;

        private PendingNames(long sequence, List<Component> names) {
            this.sequence = sequence;
            this.names = names;
        }
    }

    private static void sendNextNamesChunk(ServerPlayer player) {
        PendingNames pending = PENDING_NAMES.get(player.getUUID());
        if (pending == null || player.connection == null) return;
        // At most 256 names per packet; one chunk per tick.
        int end = (int) Math.min(pending.names.size(), pending.offset + 256L);
        boolean last = end == pending.names.size();
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DemonHatredNamesPacket(
                player.getUUID(), pending.sequence, pending.chunk, last, pending.names.subList(pending.offset, end)));
        pending.offset = end;
        pending.chunk++;
        if (last) PENDING_NAMES.remove(player.getUUID());
    }

    private static void refreshOrdinary(ServerPlayer player, DemonSiegeData data) {
        DemonSiegeData.Grudge grudge = data.grudges.get(player.getUUID());
        long now = player.server.overworld().getGameTime();
        if (grudge != null && grudge.earned(now)) {
            // Clamped to at least 1 tick and at most Integer.MAX_VALUE; for example, expiresAt
            // equal to now still gives 1.
            int remaining = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, grudge.expiresAt - now));
            MobEffectInstance current = player.getEffect(ModEffects.DEMON_HATRED.get());
            // Re-applies only when the effect is missing or off by more than 20 ticks: a current
            // duration of 500 against 530 remaining is 30 apart, so it is re-applied.
            if (current == null || Math.abs((long) current.getDuration() - remaining) > REFRESH_INTERVAL) {
                boolean added = player.addEffect(new MobEffectInstance(ModEffects.DEMON_HATRED.get(),
                        remaining, 0, false, false, true));
                // If the effect could not be added and is still absent, the grudge is deleted
                // rather than retried every refresh.
                if (!added && !player.hasEffect(ModEffects.DEMON_HATRED.get())) {
                    data.grudges.remove(player.getUUID());
                    data.setDirty();
                }
            }
            return;
        }
        // A grudge that is not earned at now is deleted only when earnedAt is non-negative; one
        // with a negative earnedAt stays in the data.
        if (grudge != null && grudge.earnedAt >= 0L) {
            data.grudges.remove(player.getUUID());
            data.setDirty();
        }
        removeMirror(player, ModEffects.DEMON_HATRED.get());
    }

    /**
     * Deletes the grudge, marking the data dirty only if one existed, then removes the effect
     * through removeMirror.
     */
    public static void consumeOrdinary(ServerPlayer player) {
        DemonSiegeData data = DemonSiegeData.get(player.server);
        if (data.grudges.remove(player.getUUID()) != null) data.setDirty();
        removeMirror(player, ModEffects.DEMON_HATRED.get());
    }

    /**
     * Adds one name per matching campaign, in the iteration order of the campaigns map, so two
     * campaigns under the same leader give that name twice. Returns an unmodifiable copy.
     */
    public static List<Component> motherNames(ServerPlayer player) {
        DemonSiegeData data = DemonSiegeData.get(player.server);
        List<Component> result = new ArrayList<>();
        for (DemonSiegeData.Campaign campaign : data.campaigns.values()) {
            if (campaign.max && campaign.phase != DemonSiegeData.Phase.ENDED && campaign.killers.contains(player.getUUID())) {
                DemonSiegeData.Leader leader = data.leaders.get(campaign.leaderId);
                result.add(readName(leader));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Falls back to the unnamed key when the leader is null, its JSON is blank, fails to parse,
     * parses to null or renders as blank text.
     */
    private static Component readName(DemonSiegeData.Leader leader) {
        if (leader != null && !leader.nameJson.isBlank()) {
            try {
                Component name = Component.Serializer.fromJson(leader.nameJson);
                if (name != null && !name.getString().isBlank()) return name;
            } catch (JsonParseException malformed) {
                TeldavoCultivationMod.LOGGER.warn("Invalid siege commander name for {}", leader.id);
            }
        }
        return Component.translatable("siege.mother.unnamed");
    }

    private static void removeMirror(ServerPlayer player, MobEffect effect) {
        if (!player.hasEffect(effect)) return;
        // marked is false when the UUID is already present, so only the call that added it takes
        // it out again; finally clears it even if removeEffect throws.
        boolean marked = SELF_REMOVING.add(player.getUUID());
        try {
            player.removeEffect(effect);
        } finally {
            if (marked) SELF_REMOVING.remove(player.getUUID());
        }
    }

    /**
     * Lowest priority runs after other listeners, so ALLOW here takes precedence over denials they
     * set while the player still has names.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().getEffect() == ModEffects.TIANHU_HATRED.get()
                && event.getEntity() instanceof ServerPlayer player && !motherNames(player).isEmpty()) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    /**
     * Cancels any removal of the mirror not started by removeMirror while names remain, so
     * ordinary cures cannot clear it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventCleansing(MobEffectEvent.Remove event) {
        if (event.getEffect() == ModEffects.TIANHU_HATRED.get() && event.getEntity() instanceof ServerPlayer player
                && !SELF_REMOVING.contains(player.getUUID()) && !motherNames(player).isEmpty()) {
            event.setCanceled(true);
        }
    }

    /**
     * Forge does not pass canceled events to listeners by default, so this runs only for removals
     * that went through. Deleting the grudge then stops refresh from adding the effect back.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ordinaryCleansed(MobEffectEvent.Remove event) {
        if (event.getEffect() != ModEffects.DEMON_HATRED.get()
                || !(event.getEntity() instanceof ServerPlayer player) || SELF_REMOVING.contains(player.getUUID())) return;
        DemonSiegeData data = DemonSiegeData.get(player.server);
        DemonSiegeData.Grudge grudge = data.grudges.get(player.getUUID());
        if (grudge != null && grudge.earnedAt >= 0L) {
            data.grudges.remove(player.getUUID());
            data.setDirty();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // refresh is gated on being alive and every 20th tick, but chunk sending runs every tick,
        // so a queued list keeps going out.
        if (player.isAlive() && player.tickCount % REFRESH_INTERVAL == 0) refresh(player);
        sendNextNamesChunk(player);
    }

    /**
     * Clearing both caches before refresh makes it queue the current list even when it has not
     * changed.
     */
    private static void lifecycle(Player entity) {
        if (entity instanceof ServerPlayer player) {
            SENT_NAMES.remove(player.getUUID());
            PENDING_NAMES.remove(player.getUUID());
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        lifecycle(event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        lifecycle(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        lifecycle(event.getEntity());
    }

    /**
     * Only drops the caches; no refresh is done for a leaving player.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT_NAMES.remove(event.getEntity().getUUID());
        PENDING_NAMES.remove(event.getEntity().getUUID());
    }

    /**
     * Resets all static state so nothing carries over into a later server run in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SENT_NAMES.clear();
        PENDING_NAMES.clear();
        nextNamesSequence = 0L;
        SELF_REMOVING.clear();
    }
}
