package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TimeStasisDomainPacket;
import com.teldavo.cultivation.network.TimeStasisPlayerStatePacket;
import com.teldavo.cultivation.network.TimeStasisTargetPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEffects;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Time Stasis: stops single entities in time.
 *
 * <p>A stopped entity is held where it stood, with no motion, NoGravity and (for mobs) NoAI, and a
 * living one shows the Time Stasis effect, until its stop expires by game time or something
 * releases it. What the body had before the stop lives
 * in a runtime snapshot keyed by UUID; a copy of it is written to the body's persistent data as a
 * receipt, so a body saved while frozen (an unclean stop) is thawed from the receipt when it is
 * loaded again. A body that comes out of stasis in play (released, dispelled, run out) gets a short
 * time-flow effect. Entities and projectiles that tick on their own call
 * {@link #pauseEntityTickInStoppedTime} to skip their tick while they are stopped.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class TimeStasisHandler {
    /** Persistent-data key of the receipt: the flags to hand back when the body is thawed. */
    static final String RECEIPT_KEY = "teldavo_time_stasis_receipt";
    private static final String RECEIPT_NO_AI = "NoAi";
    private static final String RECEIPT_NO_GRAVITY = "NoGravity";
    /** The Time Stasis cooldown (30 s): started by releasing a stasis and by casting the domain. */
    static final int RELEASE_COOLDOWN_TICKS = 600;
    /** How long a single-target cast holds its target. */
    static final int SINGLE_TICKS = 100;
    /** How far the single-target cast reaches along the caster's line of sight. */
    static final double SINGLE_RANGE = 16.0D;
    /** How long the domain holds what it caught. */
    static final int DOMAIN_TICKS = 100;
    /** Radius of the domain around its caster. */
    static final double DOMAIN_RADIUS = 8.0D;
    /** How long the time-flow effect lasts on a body freed from stasis. */
    static final int FLOW_TICKS = 60;
    /** Qi a full domain charge holds. */
    static final long DOMAIN_CHARGE_QI = 1_000L;

    /** The runtime snapshot of one stopped body. */
    private static final class Stop {
        Entity entity;
        ResourceKey<Level> dimension;
        Vec3 anchor;
        long until;
        /** NoAI to restore on thaw; null for bodies that are not mobs. */
        Boolean noAi;
        boolean noGravity;
        /** Who cast this stop on the body (single-target casts), or null. */
        UUID caster;
    }

    private static final Map<UUID, Stop> STOPPED = new HashMap<>();
    /** Game time at which each entity's Time Stasis cooldown ends. */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    private TimeStasisHandler() {
    }

    // ---------------------------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------------------------

    /** Whether the entity is stopped in time now; an expired stop is thawed on the spot. */
    public static boolean isEntityStopped(Entity entity) {
        if (entity == null) {
            return false;
        }
        Stop stop = STOPPED.get(entity.m_20148_());
        if (stop == null) {
            return false;
        }
        if (expired(stop, entity.m_9236_())) {
            thaw(entity.m_20148_(), stop, entity);
            flow(entity);
            return false;
        }
        return true;
    }

    /**
     * Called at the top of an entity's own tick: true while it is stopped, and the tick must then
     * be skipped. The body is held still for this tick.
     */
    public static boolean pauseEntityTickInStoppedTime(Entity entity) {
        if (!isEntityStopped(entity)) {
            return false;
        }
        entity.m_20256_(Vec3.f_82478_);
        return true;
    }

    /** A stopped player may only cast what unbinds it (Spirit Unlock); anything else is refused. */
    public static boolean canPerformStoppedTimeAction(ServerPlayer player, Spell spell) {
        if (!isEntityStopped(player) || spell == Spell.SPIRIT_UNLOCK) {
            return true;
        }
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.time_stasis.stopped"), true);
        return false;
    }

    /** The NoAI value the snapshot will write back on thaw; false when the body is not a stopped mob. */
    public static boolean mobNoAiRestoreState(Entity mob) {
        Stop stop = mob == null ? null : STOPPED.get(mob.m_20148_());
        return stop != null && Boolean.TRUE.equals(stop.noAi);
    }

    /** Ticks left on the entity's Time Stasis cooldown (0 when it may cast). */
    public static int cooldownRemainingTicks(Entity entity) {
        if (entity == null) {
            return 0;
        }
        Long until = COOLDOWN_UNTIL.get(entity.m_20148_());
        if (until == null) {
            return 0;
        }
        long left = until - entity.m_9236_().m_46467_();
        if (left <= 0) {
            COOLDOWN_UNTIL.remove(entity.m_20148_());
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, left);
    }

    /** Whether the player may cast Time Stasis now; tells the player the cooldown otherwise. */
    public static boolean checkCooldown(ServerPlayer player) {
        int left = cooldownRemainingTicks(player);
        if (left <= 0) {
            return true;
        }
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.time_stasis.cooldown",
                (left + 19) / 20), true);
        return false;
    }

    public static boolean hasReceiptForGameTest(Entity entity) {
        return entity != null && entity.getPersistentData().m_128441_(RECEIPT_KEY);
    }

    // ---------------------------------------------------------------------------------------
    // Stopping and thawing
    // ---------------------------------------------------------------------------------------

    /**
     * Stops the entity for the given ticks of game time. A body already stopped keeps its original
     * snapshot (its stop is only extended); another instance with the same UUID is frozen from that
     * same snapshot and gets its own receipt. False for a missing, removed or dead body, on the
     * client, or for a non-positive duration.
     */
    public static boolean stopEntity(Entity entity, int ticks) {
        if (entity == null || ticks <= 0 || entity.m_213877_() || !entity.m_6084_()) {
            return false;
        }
        Level level = entity.m_9236_();
        if (level == null || level.f_46443_) {
            return false;
        }
        UUID id = entity.m_20148_();
        Stop stop = STOPPED.get(id);
        if (stop != null && expired(stop, level)) {
            thaw(id, stop, entity);
            stop = null;
        }
        long until = level.m_46467_() + ticks;
        if (stop == null) {
            stop = new Stop();
            stop.noAi = entity instanceof Mob mob ? mob.m_21525_() : null;
            stop.noGravity = entity.m_20068_();
            stop.until = until;
            STOPPED.put(id, stop);
        } else {
            stop.until = Math.max(stop.until, until);
        }
        hold(stop, entity);
        if (entity instanceof LivingEntity living) {
            living.m_7292_(new MobEffectInstance(ModEffects.TIME_STASIS.get(),
                    (int) Math.min(Integer.MAX_VALUE, stop.until - level.m_46467_()), 0, false, true, true));
        }
        sendStopped(entity, (int) Math.min(Integer.MAX_VALUE, stop.until - level.m_46467_()));
        return true;
    }

    /**
     * The clients that see the body hold its animation still for the ticks left (0 lets it go); a
     * stopped player's own client hears its frozen state too.
     */
    private static void sendStopped(Entity entity, int ticks) {
        if (entity.m_9236_() == null || entity.m_9236_().f_46443_) return;
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new TimeStasisTargetPacket(entity.m_19879_(), ticks));
        if (entity instanceof ServerPlayer player) {
            TimeStasisPlayerStatePacket.send(player, ticks);
        }
    }

    /** The game tests' direct way in: stops the body as the spell would. */
    public static boolean stopEntityForGameTest(Entity entity, int ticks) {
        return stopEntity(entity, ticks);
    }

    /**
     * Releases a stasis and starts the releaser's Time Stasis cooldown: the entity's own stop if it
     * is stopped, or else the single-target stop it cast on another body. False when neither holds.
     */
    public static boolean releaseStoppedEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        UUID id = entity.m_20148_();
        boolean released = false;
        if (isEntityStopped(entity)) {
            thaw(id, STOPPED.get(id), entity);
            flow(entity);
            released = true;
        } else {
            for (Map.Entry<UUID, Stop> entry : new ArrayList<>(STOPPED.entrySet())) {
                Stop stop = entry.getValue();
                if (id.equals(stop.caster) && stop.entity != null && isEntityStopped(stop.entity)) {
                    thaw(entry.getKey(), stop, null);
                    flow(stop.entity);
                    released = true;
                }
            }
        }
        if (released) {
            COOLDOWN_UNTIL.put(id, entity.m_9236_().m_46467_() + RELEASE_COOLDOWN_TICKS);
        }
        return released;
    }

    /**
     * The player's Time Stasis tap: a stop the player holds is released; otherwise the living body
     * under the crosshair (within {@link #SINGLE_RANGE}) is stopped for {@link #SINGLE_TICKS}.
     * False when nothing was released or stopped.
     */
    public static boolean castSingleOrRelease(ServerPlayer player) {
        if (releaseStoppedEntity(player)) {
            return true;
        }
        LivingEntity target = crosshairTarget(player, SINGLE_RANGE);
        if (target == null || !stopEntity(target, SINGLE_TICKS)) {
            return false;
        }
        STOPPED.get(target.m_20148_()).caster = player.m_20148_();
        return true;
    }

    /**
     * The charged cast: every other living body within {@link #DOMAIN_RADIUS} of the caster is
     * stopped for {@link #DOMAIN_TICKS}, and the caster's cooldown starts. False (and no cooldown)
     * when nothing was caught.
     */
    public static boolean castDomain(LivingEntity caster) {
        if (caster == null || caster.m_213877_() || !caster.m_6084_() || caster.m_9236_().f_46443_
                || isEntityStopped(caster)) {
            return false;
        }
        Vec3 center = caster.m_20182_();
        AABB area = new AABB(center, center).m_82400_(DOMAIN_RADIUS);
        int caught = 0;
        for (LivingEntity body : caster.m_9236_().m_6443_(LivingEntity.class, area,
                body -> body != caster && body.m_6084_()
                        && body.m_20182_().m_82557_(center) <= DOMAIN_RADIUS * DOMAIN_RADIUS)) {
            if (stopEntity(body, DOMAIN_TICKS)) {
                caught++;
            }
        }
        if (caught == 0) {
            return false;
        }
        COOLDOWN_UNTIL.put(caster.m_20148_(), caster.m_9236_().m_46467_() + RELEASE_COOLDOWN_TICKS);
        // The clients that see the caster draw the domain's sphere while it lasts.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new TimeStasisDomainPacket(caster.m_19879_(), center.f_82479_, center.f_82480_, center.f_82481_,
                        (float) DOMAIN_RADIUS, DOMAIN_TICKS));
        return true;
    }

    /**
     * The player starts charging the Time Stasis domain: a single stop the player still holds is
     * let go first, so the domain begins from flowing time.
     */
    public static void onChargeStarted(ServerPlayer player) {
        if (player != null && !player.m_9236_().f_46443_) {
            releaseStoppedEntity(player);
        }
    }

    /** The Qi a full Time Stasis domain charge holds. */
    public static long domainChargeQi() {
        return DOMAIN_CHARGE_QI;
    }

    /** An unbinding (Spirit Unlock) ends the stasis; any cooldown stays as it is. */
    public static boolean dispelStoppedEntity(Entity entity) {
        if (!isEntityStopped(entity)) {
            return false;
        }
        thaw(entity.m_20148_(), STOPPED.get(entity.m_20148_()), entity);
        flow(entity);
        return true;
    }

    /** Frees a stopped target (a cleanse or a revival); true when it was stopped. */
    public static boolean clearStoppedTarget(Entity entity) {
        return dispelStoppedEntity(entity);
    }

    /**
     * Drops everything this handler holds for the entity: a stop is thawed (flags back to their
     * pre-stop values, receipt deleted), an orphaned receipt is honoured, the cooldown is cleared.
     */
    public static void clearEntityRuntime(Entity entity) {
        if (entity == null) {
            return;
        }
        UUID id = entity.m_20148_();
        Stop stop = STOPPED.get(id);
        if (stop != null) {
            thaw(id, stop, entity);
        } else {
            restoreOrphanedReceipt(entity);
        }
        COOLDOWN_UNTIL.remove(id);
    }

    /**
     * Changes the NoAI value that the thaw will hand back (another control let go of the mob
     * while it was frozen). The mob stays NoAI while it is stopped.
     */
    public static void overrideFrozenMobNoAiRestore(Entity mob, boolean noAi) {
        if (!(mob instanceof Mob)) {
            return;
        }
        Stop stop = STOPPED.get(mob.m_20148_());
        if (stop == null) {
            return;
        }
        stop.noAi = noAi;
        writeReceipt(stop, mob);
        if (stop.entity != null && stop.entity != mob) {
            writeReceipt(stop, stop.entity);
        }
    }

    /**
     * Thaws a body from its receipt when no runtime snapshot stands for it (it was saved frozen
     * and the server went down). The runtime snapshot, while there is one, always wins. True when
     * a receipt was honoured.
     */
    public static boolean restoreOrphanedReceipt(Entity entity) {
        if (entity == null || STOPPED.containsKey(entity.m_20148_()) || !hasReceiptForGameTest(entity)) {
            return false;
        }
        CompoundTag receipt = entity.getPersistentData().m_128469_(RECEIPT_KEY);
        if (entity instanceof Mob mob && receipt.m_128441_(RECEIPT_NO_AI)) {
            mob.m_21557_(receipt.m_128471_(RECEIPT_NO_AI));
        }
        entity.m_20242_(receipt.m_128471_(RECEIPT_NO_GRAVITY));
        entity.getPersistentData().m_128473_(RECEIPT_KEY);
        return true;
    }

    /** Drops the runtime snapshot without thawing: what an unclean stop leaves behind. */
    public static void simulateCrashForGameTest(Entity entity) {
        if (entity != null) {
            STOPPED.remove(entity.m_20148_());
        }
    }

    /** Thaws every stop held in the level (game-test isolation). */
    public static void clearForGameTest(ServerLevel level) {
        for (Map.Entry<UUID, Stop> entry : new ArrayList<>(STOPPED.entrySet())) {
            ResourceKey<Level> dimension = entry.getValue().dimension;
            if (dimension == null || dimension.equals(level.m_46472_())) {
                thaw(entry.getKey(), entry.getValue(), null);
            }
        }
    }

    /**
     * Before the server saves on the way down, every stopped body that can be found is thawed, so
     * nothing is written frozen. A body that cannot be found keeps its snapshot and its receipt
     * (it is thawed from the receipt when it loads). Returns how many were thawed.
     */
    public static int thawAllForServerStopping(Function<UUID, Entity> resolver) {
        int thawed = 0;
        for (Map.Entry<UUID, Stop> entry : new ArrayList<>(STOPPED.entrySet())) {
            Entity entity = resolver.apply(entry.getKey());
            if (entity == null) {
                continue;
            }
            thaw(entry.getKey(), entry.getValue(), entity);
            thawed++;
        }
        return thawed;
    }

    // ---------------------------------------------------------------------------------------
    // Arena
    // ---------------------------------------------------------------------------------------

    /**
     * After an arena step (which can move the body, or replace it with a new instance in another
     * level) a stopped body is frozen again where it now stands: the current instance gets the
     * frozen flags and its receipt, and the stop is anchored at its current position.
     */
    public static void refreshArenaStop(Entity entity) {
        if (isEntityStopped(entity)) {
            Stop stop = STOPPED.get(entity.m_20148_());
            hold(stop, entity);
            sendStopped(entity, (int) Math.min(Integer.MAX_VALUE, stop.until - entity.m_9236_().m_46467_()));
        }
    }

    /** Moves a stopped body's anchor to where it stands after a teleport. */
    public static void reanchorArenaStop(Entity entity) {
        if (isEntityStopped(entity)) {
            Stop stop = STOPPED.get(entity.m_20148_());
            stop.entity = entity;
            stop.dimension = entity.m_9236_().m_46472_();
            stop.anchor = entity.m_20182_();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------------------------

    /** Holds stopped bodies in place and thaws those whose stop ran out. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_ || STOPPED.isEmpty()) {
            return;
        }
        ResourceKey<Level> dimension = event.level.m_46472_();
        for (Map.Entry<UUID, Stop> entry : new ArrayList<>(STOPPED.entrySet())) {
            Stop stop = entry.getValue();
            if (!dimension.equals(stop.dimension)) {
                continue;
            }
            if (expired(stop, event.level)) {
                thaw(entry.getKey(), stop, null);
                flow(stop.entity);
            } else if (stop.entity != null && !stop.entity.m_213877_()) {
                stop.entity.m_6034_(stop.anchor.f_82479_, stop.anchor.f_82480_, stop.anchor.f_82481_);
                stop.entity.m_20256_(Vec3.f_82478_);
            }
        }
    }

    /** A loaded body that was saved frozen is thawed from its receipt as it joins. */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().f_46443_ || !hasReceiptForGameTest(entity) || STOPPED.containsKey(entity.m_20148_())) {
            return;
        }
        // Some bodies clear their own NoGravity as they load; NoAI is what a frozen mob keeps,
        // so a mob's receipt is honoured only while it is still NoAI.
        if (entity instanceof Mob mob && !mob.m_21525_()) {
            entity.getPersistentData().m_128473_(RECEIPT_KEY);
            return;
        }
        restoreOrphanedReceipt(entity);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        restoreOrphanedReceipt(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearEntityRuntime(event.getEntity());
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            Stop stop = STOPPED.get(event.getEntity().m_20148_());
            if (stop != null) {
                thaw(event.getEntity().m_20148_(), stop, event.getEntity());
            }
        }
    }

    /** Runs before the final save, so no body is written frozen. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        thawAllForServerStopping(id -> {
            for (ServerLevel level : server.m_129785_()) {
                Entity found = level.m_8791_(id);
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
        STOPPED.clear();
        COOLDOWN_UNTIL.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------------------------

    /** The nearest living body whose box the player's line of sight crosses within range. */
    static LivingEntity crosshairTarget(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(range));
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.0D), body -> body != player && body.m_6084_())) {
            java.util.Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.3D).m_82371_(eye, end);
            if (hit.isPresent() && hit.get().m_82557_(eye) < best) {
                best = hit.get().m_82557_(eye);
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static boolean expired(Stop stop, Level level) {
        return level != null && level.m_46467_() >= stop.until;
    }

    /** Freezes this instance from the snapshot and anchors the stop where it stands. */
    private static void hold(Stop stop, Entity entity) {
        stop.entity = entity;
        stop.dimension = entity.m_9236_().m_46472_();
        stop.anchor = entity.m_20182_();
        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
        }
        entity.m_20242_(true);
        entity.m_20256_(Vec3.f_82478_);
        writeReceipt(stop, entity);
    }

    private static void writeReceipt(Stop stop, Entity entity) {
        CompoundTag receipt = new CompoundTag();
        if (stop.noAi != null) {
            receipt.m_128379_(RECEIPT_NO_AI, stop.noAi);
        }
        receipt.m_128379_(RECEIPT_NO_GRAVITY, stop.noGravity);
        entity.getPersistentData().m_128365_(RECEIPT_KEY, receipt);
    }

    /** Ends the stop: the flags go back to the snapshot on every instance we know, receipts go. */
    private static void thaw(UUID id, Stop stop, Entity entity) {
        STOPPED.remove(id);
        if (stop == null) {
            return;
        }
        if (entity != null) {
            restore(stop, entity);
        }
        if (stop.entity != null && stop.entity != entity) {
            restore(stop, stop.entity);
        }
    }

    private static void restore(Stop stop, Entity entity) {
        if (entity instanceof Mob mob && stop.noAi != null) {
            mob.m_21557_(stop.noAi);
        }
        entity.m_20242_(stop.noGravity);
        entity.getPersistentData().m_128473_(RECEIPT_KEY);
        if (entity instanceof LivingEntity living) {
            living.m_21195_(ModEffects.TIME_STASIS.get());
        }
        sendStopped(entity, 0);
    }

    /** A body freed from stasis while alive gets the short time-flow effect (a fresh one). */
    private static void flow(Entity entity) {
        if (entity instanceof LivingEntity living && living.m_6084_() && !living.m_213877_()) {
            MobEffect timeFlow = ModEffects.TIME_STASIS_FLOW.get();
            living.m_21195_(timeFlow);
            living.m_7292_(new MobEffectInstance(timeFlow, FLOW_TICKS, 0, false, true, true));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Frozen ground
    // ---------------------------------------------------------------------------------------

    /**
     * A frozen picture of the ground inside a domain: every block (not air) in the sphere, in a
     * loaded chunk, with the saved contents of its block entity.
     */
    public static final class DomainSnapshot {
        private final ResourceKey<Level> dimension;
        private final Map<BlockPos, BlockState> states = new java.util.LinkedHashMap<>();
        private final Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();

        private DomainSnapshot(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }

        public int size() {
            return states.size();
        }
    }

    /** Pictures the ground within radius of center (only chunks already loaded are read). */
    public static DomainSnapshot captureDomainSnapshot(ServerLevel level, Vec3 center, double radius) {
        DomainSnapshot snapshot = new DomainSnapshot(level.m_46472_());
        int r = (int) Math.ceil(radius);
        BlockPos middle = BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = middle.m_7918_(dx, dy, dz);
            if (Vec3.m_82512_(pos).m_82557_(center) > radius * radius || !level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            snapshot.states.put(pos.m_7949_(), state);
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) snapshot.blockEntities.put(pos.m_7949_(), blockEntity.m_187480_());
        }
        return snapshot;
    }

    public static Object captureDomainSnapshotForGameTest(ServerLevel level, Vec3 center, double radius) {
        return captureDomainSnapshot(level, center, radius);
    }

    /**
     * Puts the pictured ground back: a block that changed gets its frozen state, a block entity
     * whose contents changed gets its frozen contents (an unchanged one is left untouched, so it
     * is not marked changed again). A cell whose neighbourhood reaches an unloaded chunk waits
     * for a later restore, so restoring never loads terrain. Returns the snapshot's cell count.
     */
    public static int restoreDomainSnapshot(ServerLevel level, DomainSnapshot snapshot) {
        if (snapshot == null || !snapshot.dimension.equals(level.m_46472_())) return 0;
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.states.entrySet()) {
            BlockPos pos = entry.getKey();
            if (!neighbourhoodLoaded(level, pos)) continue;
            if (!level.m_8055_(pos).equals(entry.getValue())) {
                level.m_7731_(pos, entry.getValue(), 2);
            }
            CompoundTag frozen = snapshot.blockEntities.get(pos);
            BlockEntity blockEntity = frozen == null ? null : level.m_7702_(pos);
            if (blockEntity != null && !frozen.equals(blockEntity.m_187480_())) {
                blockEntity.m_142466_(frozen.m_6426_());
                blockEntity.m_6596_();
            }
        }
        return snapshot.size();
    }

    public static int restoreDomainSnapshotForGameTest(ServerLevel level, Object snapshot) {
        return snapshot instanceof DomainSnapshot domain ? restoreDomainSnapshot(level, domain) : 0;
    }

    private static boolean neighbourhoodLoaded(ServerLevel level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (!level.m_46805_(pos.m_7918_(dx, 0, dz))) return false;
        }
        return true;
    }
}
