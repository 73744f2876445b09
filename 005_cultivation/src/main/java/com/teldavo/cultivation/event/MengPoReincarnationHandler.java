/*
 * Runs the server side of the Meng Po reincarnation: handing out soup from the NPC, drinking it to
 * wipe the current life and mark the player ready, opening a path dialog, turning the chosen path
 * into a rolled plan, and moving the player to the destination where the plan is applied. Dialog
 * sessions and soup cooldowns live in static maps that are dropped on logout and server stop. The
 * plan, the Nether-return flag, the life id and the origin token live in player persistent data
 * and are copied on clone. The flow is: soup drunk, then interact opens a nonce-guarded session,
 * then resolve stores the plan, then resumePending requests travel whose callback applies it. A
 * player tick retries the pending path, the Nether return and the origin token every 40 ticks.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.mengpo.ReincarnationPath;
import com.teldavo.cultivation.cultivation.mengpo.ReincarnationPathRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenMengPoReincarnationPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuOriginArrival;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoReincarnationHandler {
    /**
     * Persistent-data keys: PLAN holds the rolled plan until travel completes, HELL_RETURN flags
     * an unfinished trip to the Nether, LIFE holds the LifeId of the last applied plan,
     * ORIGIN_TOKEN keeps a plan copy until its token is handed over, and TOKEN_RETRY holds the
     * game time before which delivery is not retried.
     */
    private static final String PLAN = "teldavo_cultivation:MengPoReincarnationPlan";
    private static final String HELL_RETURN = "teldavo_cultivation:MengPoHellReturn";
    private static final String LIFE = "teldavo_cultivation:MengPoLife";
    private static final String ORIGIN_TOKEN = "teldavo_cultivation:MengPoOriginToken";
    private static final String TOKEN_RETRY = "teldavo_cultivation:MengPoOriginTokenRetry";
    /**
     * At most one open dialog per player. It is only stored when the soup is ready, and each new
     * interaction replaces it.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    // Game time until which another soup handout is ignored, per player.
    private static final Map<UUID, Long> SOUP_DELIVERY = new HashMap<>();

    private MengPoReincarnationHandler() {
    }

    /**
     * Hands over one soup only when the NPC passes validNearby, and plays the NPC action, message
     * and sound only if the delivery is accepted.
     */
    public static void giveSoup(MengPoEntity npc, ServerPlayer player) {
        if (!validNearby(npc, player)) return;
        long now = player.server.overworld().getGameTime();
        // The cooldown is stamped before delivery, so even a refused delivery blocks repeats. With
        // now = 1000 the stored value is 1010, calls up to and including time 1010 are ignored,
        // and time 1011 goes through.
        if (SOUP_DELIVERY.getOrDefault(player.getUUID(), Long.MIN_VALUE) >= now) return;
        SOUP_DELIVERY.put(player.getUUID(), now + 10L);
        if (!PlayerItemReturn.deliverOrQueue(player, new ItemStack(ModItems.MENG_PO_SOUP.get())).accepted()) return;
        npc.beginMengPoAction(2, 32);
        player.displayClientMessage(Component.translatable("mengpo.soup.received"), true);
        player.level().playSound(null, npc.blockPosition(), SoundEvents.BOTTLE_FILL, SoundSource.NEUTRAL,
                0.8F, 0.8F);
    }

    /**
     * Does nothing without a capability. It first retires any earlier session, plan and token so
     * nothing from the old qualification survives. It then clears the current life and leaves the
     * player ready with no path pending, which is the state interact and resolve require.
     */
    public static void drinkSoup(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        retireQualification(player);
        ReincarnationManager.clearCurrentLifeForMengPoSoup(player, data);
        data.setMengPoSoupReady(true);
        data.setMengPoPathPending(false);
        data.markInitialFatePlateIssued();
        CapabilityEvents.syncToClient(player);
        player.sendSystemMessage(Component.translatable("mengpo.soup.forgotten"));
        player.serverLevel().sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0D, player.getZ(),
                24, 0.4D, 0.6D, 0.4D, 0.01D);
    }

    /**
     * Cancels travel, drops the session and all five persistent keys, and clears both Meng Po
     * flags. Afterwards resumePending, the Nether return and token delivery all stop, because each
     * checks these keys or flags.
     */
    public static void retireQualification(ServerPlayer player) {
        MengPoTravelHandler.cancel(player);
        SESSIONS.remove(player.getUUID());
        for (String key : List.of(PLAN, HELL_RETURN, LIFE, ORIGIN_TOKEN, TOKEN_RETRY))
            player.getPersistentData().remove(key);
        CultivationCapability.get(player).ifPresent(data -> {
            data.setMengPoSoupReady(false);
            data.setMengPoPathPending(false);
        });
    }

    /**
     * Returns false only when the player has no capability. Out of range or with a path already
     * pending, it still returns true but opens nothing.
     */
    public static boolean interact(MengPoEntity npc, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        if (!validNearby(npc, player) || data.isMengPoPathPending()) return true;
        boolean ready = data.isMengPoSoupReady();
        // A fresh nonce on every interaction, so a reply to an older dialog fails the nonce check
        // in resolve.
        UUID nonce = UUID.randomUUID();
        player.closeContainer();
        // A session, valid for 1200 ticks, exists only when the soup is ready. Otherwise the
        // dialog opens in its not-ready form and any old session is removed, so no resolve can
        // succeed.
        if (ready) SESSIONS.put(player.getUUID(), new Session(npc.getUUID(), nonce,
                player.server.overworld().getGameTime() + 1200L));
        else SESSIONS.remove(player.getUUID());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenMengPoReincarnationPacket(npc.getId(), nonce, ready,
                        data.getReincarnationPoints(), data.getTotalReincarnations()));
        return true;
    }

    /**
     * The NPC is looked up by network id in the player's own level. Any failed check returns
     * silently.
     */
    public static void resolve(ServerPlayer player, int npcId, UUID nonce, String pathId) {
        if (!(player.serverLevel().getEntity(npcId) instanceof MengPoEntity npc)
                || !validNearby(npc, player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        Session session = SESSIONS.get(player.getUUID());
        ReincarnationPath path = ReincarnationPath.byId(pathId);
        // The expiry test uses '>', so a reply arriving exactly at session.expires is still
        // accepted.
        if (data == null || !data.isMengPoSoupReady() || data.isMengPoPathPending()
                || path == null || !path.available() || session == null
                || !session.npc.equals(npc.getUUID()) || !session.nonce.equals(nonce)
                || player.server.overworld().getGameTime() > session.expires) return;
        // When the points are not enough, the dialog is reopened through interact, which issues a
        // new nonce and session.
        if (!path.canChoose(data.getReincarnationPoints(), data.getTotalReincarnations())) {
            player.sendSystemMessage(Component.translatable("mengpo.points.requirements"));
            interact(npc, player);
            return;
        }
        // The roll uses a Random seeded from the player's random. The random LifeId ties a later
        // origin token to this one life.
        CompoundTag plan = ReincarnationPathRules.roll(path,
                new Random(player.getRandom().nextLong()));
        plan.putUUID("LifeId", UUID.randomUUID());
        player.getPersistentData().put(PLAN, plan);
        data.setMengPoPathPending(true);
        // Removing the session makes this nonce single-use.
        SESSIONS.remove(player.getUUID());
        CapabilityEvents.syncToClient(player);
        resumePending(player, data);
    }

    /**
     * Called right after resolve and every 40 ticks, and a no-op unless the soup is ready, a path
     * is pending and no travel is already queued. The requirements are checked again here; if they
     * no longer hold, the plan and pending flag are dropped instead of being kept.
     */
    private static void resumePending(ServerPlayer player, CultivationData data) {
        if (!data.isMengPoSoupReady() || !data.isMengPoPathPending()
                || MengPoTravelHandler.isPending(player)) return;
        // A copied snapshot of the plan. The travel callback and the settle check compare it with
        // the stored PLAN, so a plan that was replaced or removed in the meantime is not applied.
        CompoundTag plan = player.getPersistentData().getCompound(PLAN).copy();
        ReincarnationPath path = ReincarnationPath.byId(plan.getString("Path"));
        if (path == null || !path.canChoose(data.getReincarnationPoints(),
                data.getTotalReincarnations())) {
            data.setMengPoPathPending(false);
            player.getPersistentData().remove(PLAN);
            CapabilityEvents.syncToClient(player);
            player.sendSystemMessage(Component.translatable("mengpo.points.requirements"));
            return;
        }
        // Hell goes to the Nether at a fixed 0, 64, 0, and every other path to the overworld
        // shared spawn. If the level is missing the pending state stays, so the next tick tries
        // again.
        ServerLevel destination = player.server.getLevel(path == ReincarnationPath.HELL
                ? Level.NETHER : Level.OVERWORLD);
        if (destination == null) return;
        BlockPos spawn = path == ReincarnationPath.HELL ? new BlockPos(0, 64, 0)
                : destination.getSharedSpawnPos();
        boolean accepted = MengPoTravelHandler.requestWithCompletion(player, destination,
                Vec3.atCenterOf(spawn), true, arrived -> {
                    // Every condition is checked again on arrival because the player's state may
                    // have changed during travel. PLAN is removed only here, after the plan is
                    // applied.
                    CultivationData live = CultivationCapability.get(arrived).orElse(null);
                    if (live == null || !live.isMengPoSoupReady() || !live.isMengPoPathPending()
                            || !plan.equals(arrived.getPersistentData().getCompound(PLAN))) return;
                    if (!path.canChoose(live.getReincarnationPoints(), live.getTotalReincarnations()))
                        return;
                    IdentityDrawHandler.applyMengPoReincarnationOrigin(arrived, plan);
                    live.completeMengPoReincarnation(path);
                    live.setMengPoSoupReady(false);
                    live.setMengPoPathPending(false);
                    live.setReincarnationPath(path.id());
                    if (plan.hasUUID("LifeId")) arrived.getPersistentData().putUUID(LIFE, plan.getUUID("LifeId"));
                    arrived.getPersistentData().remove(PLAN);
                    SoulStateHandler.clearReincarnationHostility(arrived);
                    SoulStateHandler.broadcastSouls(arrived.getServer());
                    // Duration -1 makes the Hungry Ghost effect last with no end.
                    if (path == ReincarnationPath.HUNGRY_GHOST)
                        arrived.addEffect(new MobEffectInstance(ModEffects.HUNGRY_GHOST.get(),
                                -1, 0, false, true, true));
                    // Forces the Nether respawn point to the arrival position, which
                    // requestHellRespawn later uses as its target.
                    if (path == ReincarnationPath.HELL)
                        arrived.setRespawnPosition(Level.NETHER, arrived.blockPosition(),
                                arrived.getYRot(), true, false);
                    CapabilityEvents.syncToClient(arrived);
                    arrived.sendSystemMessage(Component.translatable("mengpo.path.completed",
                            path.displayName()));
                    // Ancestral identities keep a copy of the plan as ORIGIN_TOKEN and try
                    // delivery at once. The player tick keeps retrying it afterwards.
                    if (Identity.byId(plan.getString("Identity")).ancestralOrigin()) {
                        arrived.getPersistentData().put(ORIGIN_TOKEN, plan.copy());
                        resumeOriginToken(arrived);
                    }
                });
        // The settle condition repeats the callback's checks against the live player, with an
        // empty second action.
        if (accepted) MengPoTravelHandler.settlePending(player,
                () -> CultivationCapability.get(player).map(live -> live.isMengPoSoupReady()
                        && live.isMengPoPathPending()
                        && path.canChoose(live.getReincarnationPoints(), live.getTotalReincarnations())
                        && plan.equals(player.getPersistentData().getCompound(PLAN))).orElse(false),
                () -> {
                });
    }

    /**
     * A squared distance of 64 means within 8 blocks. The NPC must also be alive, in the player's
     * level, not in soul state, not stopped, and have no target or pursued target.
     */
    public static boolean validNearby(MengPoEntity npc, ServerPlayer player) {
        return npc.isAlive() && !npc.isRemoved() && !npc.isNpcSoulState()
                && npc.level() == player.level()
                && npc.distanceToSqr(player) <= 64.0D && npc.getTarget() == null
                && npc.pursuedTargetId() == null && !TimeStasisHandler.isEntityStopped(npc);
    }

    /**
     * Runs at the end of a server player's tick, once every 40 ticks. The pending path is handled
     * before the Nether return and the token.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.tickCount % 40 != 0) return;
        CultivationCapability.get(player).ifPresent(data -> {
            resumePending(player, data);
            if (player.getPersistentData().getBoolean(HELL_RETURN)) requestHellRespawn(player);
            resumeOriginToken(player);
        });
    }

    /**
     * Copies each Meng Po key from the old player entity to the new one, so a death during a
     * pending plan, a Nether return or a token delivery does not lose it. Tags are copied rather
     * than shared.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(PLAN))
            event.getEntity().getPersistentData().put(PLAN,
                    event.getOriginal().getPersistentData().getCompound(PLAN).copy());
        if (event.getOriginal().getPersistentData().getBoolean(HELL_RETURN))
            event.getEntity().getPersistentData().putBoolean(HELL_RETURN, true);
        for (String key : List.of(LIFE, ORIGIN_TOKEN, TOKEN_RETRY))
            if (event.getOriginal().getPersistentData().contains(key))
                event.getEntity().getPersistentData().put(key,
                        event.getOriginal().getPersistentData().get(key).copy());
    }

    /**
     * A player on the hell path who respawns outside the Nether is sent back there.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CultivationCapability.get(player).ifPresent(data -> {
            if (!"hell".equals(data.getReincarnationPath())
                    || player.level().dimension() == Level.NETHER) return;
            requestHellRespawn(player);
        });
    }

    /**
     * Clears the flag when the player is not on the hell path or has the soup ready. Otherwise it
     * sets the flag before any travel check, so the tick retries while travel is queued or the
     * Nether is missing.
     */
    public static void requestHellRespawn(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !"hell".equals(data.getReincarnationPath())
                || data.isMengPoSoupReady()) {
            player.getPersistentData().remove(HELL_RETURN);
            return;
        }
        player.getPersistentData().putBoolean(HELL_RETURN, true);
        if (MengPoTravelHandler.isPending(player)) return;
        ServerLevel nether = player.server.getLevel(Level.NETHER);
        if (nether == null) return;
        // Uses the stored Nether respawn point if there is one, and otherwise 0, 64, 0.
        BlockPos spawn = player.getRespawnDimension() == Level.NETHER
                && player.getRespawnPosition() != null ? player.getRespawnPosition()
                : new BlockPos(0, 64, 0);
        boolean accepted = MengPoTravelHandler.requestWithCompletion(player, nether,
                Vec3.atCenterOf(spawn), true, arrived -> {
                    // On arrival the flag is cleared, the respawn point is pinned to the arrival
                    // spot, and the passive Qi flight is reconciled for the new location.
                    arrived.getPersistentData().remove(HELL_RETURN);
                    arrived.setRespawnPosition(Level.NETHER, arrived.blockPosition(),
                            arrived.getYRot(), true, false);
                    CultivationCapability.get(arrived).ifPresent(live -> PassiveSpellHandler
                            .reconcilePassiveFlightNow(arrived, live,
                                    live.isSpellEnabled(Spell.QI_FLIGHT), true));
                    CapabilityEvents.syncToClient(arrived);
                });
        if (accepted) MengPoTravelHandler.settlePending(player,
                () -> CultivationCapability.get(player).map(live -> "hell".equals(
                        live.getReincarnationPath()) && !live.isMengPoSoupReady()
                        && player.getPersistentData().getBoolean(HELL_RETURN)).orElse(false),
                () -> {
                });
    }

    /**
     * Skips while an arrival is pending, while a new reincarnation is in progress, or when
     * ORIGIN_TOKEN's LifeId differs from LIFE. In that last case a token from an older life is
     * left in place but never delivered.
     */
    private static void resumeOriginToken(ServerPlayer player) {
        if (!player.getPersistentData().contains(ORIGIN_TOKEN)
                || QingqiuOriginArrival.pending(player)) return;
        CompoundTag plan = player.getPersistentData().getCompound(ORIGIN_TOKEN).copy();
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isMengPoSoupReady() || data.isMengPoPathPending()
                || !plan.hasUUID("LifeId") || !player.getPersistentData().hasUUID(LIFE)
                || !plan.getUUID("LifeId").equals(player.getPersistentData().getUUID(LIFE))) return;
        Identity identity = Identity.byId(plan.getString("Identity"));
        // Tokens whose identity is not ancestral are discarded.
        if (!identity.ancestralOrigin()) {
            player.getPersistentData().remove(ORIGIN_TOKEN);
            return;
        }
        long now = player.server.overworld().getGameTime();
        // A missing TOKEN_RETRY reads as 0, so the first attempt happens at once. The next time is
        // stamped before the attempt: with now = 5000 the next try is at 6200 whether or not this
        // one succeeds.
        if (now < player.getPersistentData().getLong(TOKEN_RETRY)) return;
        player.getPersistentData().putLong(TOKEN_RETRY, now + 1200L);
        // Without the Qingqiu biome source the token stays and is retried every 1200 ticks.
        if (!(player.server.overworld().getChunkSource().getGenerator()
                .getBiomeSource() instanceof QingqiuBiomeSource)) return;
        QingqiuOriginArrival.prepare(player, identity, destination -> {
            // The life and flags are checked again, since prepare completes later. Both keys are
            // cleared only when there is no token to give or the delivery is accepted; otherwise
            // they remain for the next retry.
            if (!player.getPersistentData().hasUUID(LIFE)
                    || !plan.getUUID("LifeId").equals(player.getPersistentData().getUUID(LIFE))
                    || CultivationCapability.get(player).map(live -> live.isMengPoSoupReady()
                            || live.isMengPoPathPending()).orElse(true)) return;
            ItemStack token = destination.token(player);
            if (token.isEmpty() || PlayerItemReturn.deliverOrQueue(player, token).accepted()) {
                player.getPersistentData().remove(ORIGIN_TOKEN);
                player.getPersistentData().remove(TOKEN_RETRY);
            }
        });
    }

    /**
     * Only the in-memory session and cooldown are dropped, so a relog closes any dialog. The
     * persistent keys carry over.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
        SOUP_DELIVERY.remove(event.getEntity().getUUID());
    }

    /**
     * The static maps would otherwise carry over to the next server started in the same process.
     */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        SESSIONS.clear();
        SOUP_DELIVERY.clear();
    }

    // An open path-selection dialog: the NPC it belongs to, its nonce and the game time it expires at.
    private record Session(UUID npc, UUID nonce, long expires) {
    }
}
