/*
 * Keeps clients' copy of each player's beast-form state in step with the server and sends
 * beast-form animation starts for players and wandering cultivators. Login, dimension change,
 * respawn and start-tracking events push a BeastFormStatePacket. A tick check every 20 ticks
 * rebuilds the player's Identity and resyncs only when it differs from the last one sent. Two
 * static maps keyed by entity UUID hold the last synced identity and the current animation; logout
 * removes a player's entries and server stop clears both. The game-test hooks read and reset this
 * same state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BeastBodyGrowth;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.ShiyuanGrowth;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.BeastFormStatePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.qinglong.QinglongBody;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastFormSyncHandler {
    /**
     * The tick check runs only when f_19797_ is a multiple of this, e.g. at 0, 20, 40.
     */
    private static final int RECONCILE_TICKS = 20;

    /**
     * Record equality covers every field, so a change in any one of them, such as growthStage
     * going from 1 to 2, counts as a new identity and triggers a sync.
     */
    private record Identity(Race race, String bloodlineId, boolean humanForm, boolean male,
                            int growthStage, boolean halfForm) {
    }
    /**
     * Mutable per-entity animation state; sequence rises by one on each start, so two starts of
     * the same track still give different packets.
     */
    private static final class Animation {
        private int track;
        private int sequence;
        private long startGameTime;
    }

    /**
     * A missing entry means the player was never synced, so the next tick check compares against
     * null and syncs.
     */
    private static final Map<UUID, Identity> LAST_IDENTITY = new ConcurrentHashMap<>();
    private static final Map<UUID, Animation> ANIMATIONS = new ConcurrentHashMap<>();

    private BeastFormSyncHandler() {
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Both the viewer and the target must be real server players; other entities get no packet
        // here.
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer target)
                || target instanceof FakePlayer) {
            return;
        }
        // Only the viewer who just began tracking receives the target's state.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), snapshot(target));
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The same UUID key is used in both maps, so one id clears all of this player's state.
        UUID id = event.getEntity().m_20148_();
        LAST_IDENTITY.remove(id);
        ANIMATIONS.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they would otherwise keep entries into a later server started in
        // the same JVM.
        LAST_IDENTITY.clear();
        ANIMATIONS.clear();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at END, for real server players only, and only on every
        // RECONCILE_TICKS-th tick.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player instanceof FakePlayer || player.f_19797_ % RECONCILE_TICKS != 0) {
            return;
        }
        Identity current = identityOf(player);
        Identity previous = LAST_IDENTITY.get(player.m_20148_());
        if (!current.equals(previous)) {
            sync(player);
        }
    }

    /**
     * The two refresh calls run before identityOf, so both the stored identity and the sent
     * snapshot are read after them. The identity is stored before sending, so the next tick check
     * sees no change.
     */
    public static void sync(@Nullable ServerPlayer player) {
        if (player == null || player instanceof FakePlayer) {
            return;
        }
        BaisheBodies.refresh(player);
        QinglongBody.refresh(player);
        LAST_IDENTITY.put(player.m_20148_(), identityOf(player));
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                snapshot(player));
    }

    public static void startAnimation(@Nullable LivingEntity entity,
                                      BeastFormAnimationRules.FormTrack track) {
        // Maps the abstract form track to a numeric id through the entity's lineage; an entity
        // with no lineage gets no animation.
        BeastLineage lineage = entity == null ? null : lineageOf(entity);
        if (lineage == null) {
            return;
        }
        startAnimation(entity, BeastFormAnimationRules.trackId(lineage, track));
    }

    public static void startAnimation(@Nullable LivingEntity entity, int trackId) {
        // A negative track id or a non-server level ends the call without touching any state.
        if (entity == null || trackId < 0 || !(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BeastLineage lineage = lineageOf(entity);
        if (lineage == null) {
            return;
        }
        // The first start creates the entry. For example, trackId 3 at game time 500 gives track
        // 3, sequence 1, start 500. A second start gives sequence 2.
        Animation animation = ANIMATIONS.computeIfAbsent(entity.m_20148_(), ignored -> new Animation());
        animation.track = trackId;
        animation.sequence++;
        animation.startGameTime = level.m_46467_();
        // Players go through sync, so the new animation rides in the full snapshot together with a
        // fresh identity.
        if (entity instanceof ServerPlayer player) {
            sync(player);
            return;
        }
        // Non-player entities send to trackers only, with race, form and gender taken from the NPC
        // helpers below.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity),
                new BeastFormStatePacket(entity.m_20148_(), entity.m_19879_(), raceOf(entity),
                        lineage.id(), humanFormOf(entity), maleOf(entity),
                        animation.track, animation.sequence, animation.startGameTime,
                        ShiyuanGrowth.stage(entity), BaisheForms.half(entity),
                        BeastMetamorphosisHandler.humanSkin(entity)));
    }

    public static BeastFormStatePacket snapshotForGameTest(ServerPlayer player) {
        return snapshot(player);
    }

    public static boolean identityChangedForGameTest(ServerPlayer player) {
        return !identityOf(player).equals(LAST_IDENTITY.get(player.m_20148_()));
    }

    /**
     * Does the same as sync but sends no packet.
     */
    public static void rememberForGameTest(ServerPlayer player) {
        BaisheBodies.refresh(player);
        QinglongBody.refresh(player);
        LAST_IDENTITY.put(player.m_20148_(), identityOf(player));
    }

    /**
     * Returns -1 when the id has no animation entry.
     */
    public static int currentAnimationTrack(UUID id) {
        return animationTrackForGameTest(id);
    }

    public static long currentAnimationStart(UUID id) {
        return animationStartForGameTest(id);
    }

    /**
     * With no entry these hooks return track -1, sequence 0 and start -1. A snapshot uses 0 for
     * all three instead.
     */
    public static int animationTrackForGameTest(UUID id) {
        Animation animation = ANIMATIONS.get(id);
        return animation == null ? -1 : animation.track;
    }

    public static int animationSequenceForGameTest(UUID id) {
        Animation animation = ANIMATIONS.get(id);
        return animation == null ? 0 : animation.sequence;
    }

    public static long animationStartForGameTest(UUID id) {
        Animation animation = ANIMATIONS.get(id);
        return animation == null ? -1L : animation.startGameTime;
    }

    public static void clearForGameTest() {
        LAST_IDENTITY.clear();
        ANIMATIONS.clear();
    }

    /**
     * Builds the identity fresh instead of reading LAST_IDENTITY, so the packet matches the data
     * at send time.
     */
    private static BeastFormStatePacket snapshot(ServerPlayer player) {
        Identity identity = identityOf(player);
        Animation animation = ANIMATIONS.get(player.m_20148_());
        return new BeastFormStatePacket(player.m_20148_(), player.m_19879_(),
                identity.race(), identity.bloodlineId(), identity.humanForm(), identity.male(),
                animation == null ? 0 : animation.track,
                animation == null ? 0 : animation.sequence,
                animation == null ? 0L : animation.startGameTime,
                identity.growthStage(), identity.halfForm());
    }

    private static Identity identityOf(ServerPlayer player) {
        // Without capability data the player counts as a male human in human form, with an empty
        // bloodline, stage 0 and no half form.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return new Identity(Race.HUMAN, "", true, true, 0, false);
        }
        return new Identity(data.getRace(), data.getBloodlineId(),
                data.isHumanForm(), data.getGender() != 2,
                BeastBodyGrowth.stage(data), BaisheForms.half(data));
    }

    @Nullable
    private static BeastLineage lineageOf(LivingEntity entity) {
        // An NPC takes its bloodline from itself and a player from capability data. Any other
        // entity has none, so startAnimation ignores it.
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.bloodline();
        }
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data == null ? null : data.getBloodline();
        }
        return null;
    }

    /**
     * Any entity that is not a wandering cultivator counts as human, in human form and male.
     */
    private static Race raceOf(LivingEntity entity) {
        return entity instanceof WanderingCultivatorEntity npc ? npc.race() : Race.HUMAN;
    }

    private static boolean humanFormOf(LivingEntity entity) {
        return !(entity instanceof WanderingCultivatorEntity npc) || npc.humanForm();
    }

    private static boolean maleOf(LivingEntity entity) {
        return !(entity instanceof WanderingCultivatorEntity npc) || npc.isGenderMale();
    }
}
