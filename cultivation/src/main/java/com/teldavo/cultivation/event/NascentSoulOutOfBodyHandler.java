package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.jetbrains.annotations.Nullable;

/**
 * Nascent Soul Out of Body: the player's soul leaves the body and roams, weightless and unseen,
 * while the body stays where it stood. While projected the soul can neither fight nor cast;
 * ending the projection returns the soul to the body and gives back weight and sight. A
 * void-trial projection is the same state started by the inner world trial at a given cell, and
 * a trial shadow can snare the soul in place for a while.
 *
 * <p>The body's place is also written to the player's persistent data, so a projection cut off
 * by a crash is undone at the next login; a clean server stop returns every soul first.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class NascentSoulOutOfBodyHandler {
    private NascentSoulOutOfBodyHandler() {}

    /** Persistent tag holding the body's place while a projection runs. */
    public static final String TAG = "TeldavoNascentSoulProjection";

    /** Where the body was left, whether this is a trial projection, and any snare deadline. */
    private static final class Projection {
        final Vec3 bodyPos;
        final float bodyYaw;
        final float bodyPitch;
        final boolean trial;
        /** The game mode the body had; a standard projection roams as a spectator (null: unchanged). */
        final GameType bodyMode;
        long snaredUntil;
        Vec3 snarePos;
        /** Whether the body was flying when the soul left. */
        boolean bodyFlying;

        Projection(Vec3 bodyPos, float bodyYaw, float bodyPitch, boolean trial, GameType bodyMode) {
            this.bodyPos = bodyPos;
            this.bodyYaw = bodyYaw;
            this.bodyPitch = bodyPitch;
            this.trial = trial;
            this.bodyMode = bodyMode;
        }
    }

    private static final Map<UUID, Projection> ACTIVE = new ConcurrentHashMap<>();
    private static final AtomicInteger REFUSALS = new AtomicInteger();

    public static boolean isActive(Entity entity) {
        return entity != null && ACTIVE.containsKey(entity.m_20148_());
    }

    public static boolean isTrialProjection(Entity entity) {
        Projection projection = entity == null ? null : ACTIVE.get(entity.m_20148_());
        return projection != null && projection.trial;
    }

    /** An ordinary projection (started by the spell, not by the void trial). */
    public static boolean isStandardProjection(Entity entity) {
        Projection projection = entity == null ? null : ACTIVE.get(entity.m_20148_());
        return projection != null && !projection.trial;
    }

    /** Where the projected player's body stands; empty when no projection is active. */
    public static java.util.Optional<Vec3> bodyPosition(Entity entity) {
        Projection projection = entity == null ? null : ACTIVE.get(entity.m_20148_());
        return java.util.Optional.ofNullable(projection == null ? null : projection.bodyPos);
    }

    /** A projected soul cannot cast spells. */
    public static boolean blocksSpellCasting(Entity entity) {
        return isActive(entity);
    }

    /** A projected soul cannot attack or use combat items (a void-trial projection fights). */
    public static boolean blocksCombat(Entity entity) {
        return isStandardProjection(entity);
    }

    /** When each projected soul was last told why (game time); the telling is held to one a second (chosen). */
    private static final Map<UUID, Long> LAST_REFUSAL_MESSAGE = new ConcurrentHashMap<>();
    private static final long REFUSAL_MESSAGE_INTERVAL_TICKS = 20L;

    /** Refuses a combat action of a projected soul, telling the player why (at most once a second). */
    public static boolean refuseCombatAction(Player player) {
        if (!blocksCombat(player)) return false;
        long now = player.m_9236_().m_46467_();
        Long last = LAST_REFUSAL_MESSAGE.get(player.m_20148_());
        if (last != null && now >= last && now - last < REFUSAL_MESSAGE_INTERVAL_TICKS) return true;
        LAST_REFUSAL_MESSAGE.put(player.m_20148_(), now);
        REFUSALS.incrementAndGet();
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul.combat_blocked"), true);
        return true;
    }

    public static int refusalMessagesSentForGameTest() {
        return REFUSALS.get();
    }

    /** Starts the projection, or ends it when active. Returns whether the state changed. */
    public static boolean toggle(ServerPlayer player) {
        if (player == null) return false;
        if (isActive(player)) return stopIfActive(player, true);
        // During the core self-destruct afterglow the soul cannot leave the body.
        if (CoreSelfDestructHandler.isAfterglowActive(player)) return false;
        begin(player, false);
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul.out"), true);
        return true;
    }

    /**
     * The inner world trial projects the soul to a cell: the body stays, the soul appears at pos
     * facing yaw/pitch. Fails when a projection is already running.
     */
    public static boolean startTrialProjection(ServerPlayer player, Vec3 pos, float yaw, float pitch) {
        if (player == null || pos == null || isActive(player)) return false;
        begin(player, true);
        player.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
        return true;
    }

    private static void begin(Player player, boolean trial) {
        GameType bodyMode = !trial && player instanceof ServerPlayer server ? server.f_8941_.m_9290_() : null;
        Projection projection = new Projection(player.m_20182_(), player.m_146908_(), player.m_146909_(), trial, bodyMode);
        projection.bodyFlying = player.m_150110_().f_35935_;
        ACTIVE.put(player.m_20148_(), projection);
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Flying", projection.bodyFlying);
        tag.m_128347_("X", projection.bodyPos.f_82479_);
        tag.m_128347_("Y", projection.bodyPos.f_82480_);
        tag.m_128347_("Z", projection.bodyPos.f_82481_);
        tag.m_128350_("Yaw", projection.bodyYaw);
        tag.m_128350_("Pitch", projection.bodyPitch);
        if (bodyMode != null) tag.m_128359_("GameMode", bodyMode.name());
        player.getPersistentData().m_128365_(TAG, tag);
        player.m_20242_(true);
        player.m_6842_(true);
        // The soul lets go of what the body was using (a drawn bow is not loosed).
        if (!trial) player.m_5810_();
        if (bodyMode != null) ((ServerPlayer) player).m_143403_(GameType.SPECTATOR);
        sendBody(player, true);
    }

    /** The clients that see the player draw the soul in place of its body while it is out. */
    private static void sendBody(Player player, boolean out) {
        if (player.m_9236_().f_46443_) return;
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new com.teldavo.cultivation.network.NascentSoulBodyPacket(player.m_19879_(), out));
    }

    /** Holds the projected soul where it is for the given ticks. */
    public static void applyTrialSnare(Player player, int ticks) {
        Projection projection = player == null ? null : ACTIVE.get(player.m_20148_());
        if (projection == null || ticks <= 0) return;
        projection.snaredUntil = player.m_9236_().m_46467_() + ticks;
        projection.snarePos = player.m_20182_();
    }

    /** Ticks the soul stays snared, 0 when free. */
    public static int trialSnareTicks(Player player) {
        Projection projection = player == null ? null : ACTIVE.get(player.m_20148_());
        if (projection == null || projection.snarePos == null) return 0;
        return (int) Math.max(0L, projection.snaredUntil - player.m_9236_().m_46467_());
    }

    /**
     * Ends a running projection and returns the soul to the body. announce tells the player.
     * Returns whether a projection was running.
     */
    public static boolean stopIfActive(Player player, boolean announce) {
        if (player == null) return false;
        Projection projection = ACTIVE.remove(player.m_20148_());
        if (projection == null) return false;
        returnToBody(player, projection.bodyPos, projection.bodyYaw, projection.bodyPitch, projection.bodyMode,
                projection.bodyFlying);
        if (announce) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul.returned"), true);
        }
        return true;
    }

    private static void returnToBody(Player player, Vec3 body, float yaw, float pitch, GameType bodyMode,
                                     boolean bodyFlying) {
        if (bodyMode != null && player instanceof ServerPlayer server) {
            server.m_143403_(bodyMode);
            // Creative's flight toggle is the body's own; in survival the flight lease grants again, resuming
            // a flight that was on only while Qi remains (none left releases the passive lease).
            if (bodyMode == GameType.CREATIVE) server.m_150110_().f_35935_ = server.m_150110_().flying = bodyFlying;
            com.teldavo.cultivation.cultivation.CultivationData data =
                    com.teldavo.cultivation.cultivation.CultivationCapability.get(server).orElse(null);
            boolean authorized = data != null && data.getCurrentQi() > 0L;
            FlightAbilityLeaseHandler.reconcile(server, data, bodyFlying && authorized, false, !authorized);
        }
        player.m_7678_(body.f_82479_, body.f_82480_, body.f_82481_, yaw, pitch);
        player.m_20256_(Vec3.f_82478_);
        player.m_20242_(false);
        player.m_6842_(false);
        player.getPersistentData().m_128473_(TAG);
        sendBody(player, false);
    }

    public static boolean hasPersistentProjectionTag(Player player) {
        return player != null && player.getPersistentData().m_128441_(TAG);
    }

    /**
     * A projection left behind by an unclean stop (the tag is there, nothing is running): the
     * soul is put back in its body. Returns whether anything was restored.
     */
    public static boolean restoreFromPersistentTag(Player player) {
        if (player == null || isActive(player) || !hasPersistentProjectionTag(player)) return false;
        CompoundTag tag = player.getPersistentData().m_128469_(TAG);
        returnToBody(player, new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")),
                tag.m_128457_("Yaw"), tag.m_128457_("Pitch"),
                tag.m_128441_("GameMode") ? GameType.valueOf(tag.m_128461_("GameMode")) : null, tag.m_128471_("Flying"));
        return true;
    }

    /** Returns every projected soul the lookup can find; returns how many. */
    public static int stopAllForServerStopping(Function<UUID, ServerPlayer> lookup) {
        int stopped = 0;
        for (UUID id : new ArrayList<>(ACTIVE.keySet())) {
            ServerPlayer player = lookup.apply(id);
            if (player != null && stopIfActive(player, false)) stopped++;
        }
        return stopped;
    }

    public static int stopAllForServerStopping(MinecraftServer server) {
        return stopAllForServerStopping(id -> server.m_6846_().m_11259_(id));
    }

    public static int releaseAllProjectionsForGameTest(MinecraftServer server) {
        return stopAllForServerStopping(server);
    }

    /** Forgets every running projection as a crash would, leaving the persistent tags. */
    public static void simulateCrashForGameTest() {
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        Projection projection = ACTIVE.get(event.player.m_20148_());
        if (projection == null || projection.snarePos == null) return;
        if (event.player.m_9236_().m_46467_() >= projection.snaredUntil) {
            projection.snarePos = null;
            return;
        }
        Vec3 at = projection.snarePos;
        event.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        event.player.m_20256_(Vec3.f_82478_);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        restoreFromPersistentTag(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        stopIfActive(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        stopAllForServerStopping(event.getServer());
    }

    /** A soul whose body dies is gone: the projection ends where the player died. */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        Projection projection = event.getEntity() instanceof Player ? ACTIVE.remove(event.getEntity().m_20148_()) : null;
        if (projection != null && event.getEntity() instanceof Player player) {
            if (projection.bodyMode != null && player instanceof ServerPlayer server) server.m_143403_(projection.bodyMode);
            player.m_20242_(false);
            player.m_6842_(false);
            player.getPersistentData().m_128473_(TAG);
        }
    }

    /** A projected soul's swing hits nothing. */
    @SubscribeEvent
    public static void onAttackEntity(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        if (blocksCombat(event.getEntity())) event.setCanceled(true);
    }

    /** Damage dealt by the projected soul's own hand is cancelled (a projectile already flying still lands). */
    @SubscribeEvent
    public static void onLivingAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        if (blocksCombat(event.getSource().m_7640_())) event.setCanceled(true);
    }

    /** A projected soul uses no item and no block. */
    @SubscribeEvent
    public static void onRightClickItem(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (blocksCombat(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (!blocksCombat(event.getEntity())) return;
        event.setUseItem(net.minecraftforge.eventbus.api.Event.Result.DENY);
        event.setCanceled(true);
    }
}
