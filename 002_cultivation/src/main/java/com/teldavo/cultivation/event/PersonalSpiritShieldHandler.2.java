/*
 * Guards against generic projectiles crossing a barrier reported by SectProtectionDomeHandler: it
 * sweeps each projectile's movement segment and, when the barrier absorbs the hit, moves the
 * projectile to the hit point and discards it. A start phase (snapshotVanillaProjectileSweeps then
 * preflightGenericProjectileSweeps, as runGenericProjectileStartPhaseForGameTest runs them)
 * records projectile positions and velocities and tests the predicted next segment of fuse-due
 * fireworks. A later scanVanillaProjectileSweeps tests snapshot-to-current segments and then
 * clears that dimension's snapshots. Join-level listeners stage living entities as pending
 * admissions, which become accepted positions once the level indexes that exact object under its
 * UUID. All state sits in static concurrent maps whose keys or values carry the dimension, so each
 * dimension is pruned on its own.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus under the teldavo_cultivation mod id so the two static
 * join-level listeners are found.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {

    /**
     * shellBlockPos may be null and terrainBacked false, which is what the three-argument
     * constructor supplies.
     */
    public record PersonalBarrierHit(UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos, double fraction,
                                     boolean terrainBacked) {
        /**
         * Shortcut for a hit with no shell block that is not terrain-backed.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    /**
     * Pairs the dimension with the UUID so the same UUID in two dimensions maps to separate
     * entries.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    private record LivingMovementSnapshot(Vec3 center, long gameTime) {}

    /**
     * Carries its own dimension and UUID because the pending map is keyed by the entity object
     * rather than by a ShieldKey.
     */
    private record PendingLivingAdmission(ResourceKey<Level> dimension, UUID entityId, Vec3 center, long gameTime) {}

    /**
     * Read here only by hasArmedDharmaBarrier, which skips entries whose dharmaBarrierGeometry is
     * null.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) {}

    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) {}

    /**
     * NONE covers an ineligible projectile or segment, no barrier on the segment, or a barrier
     * that refused to absorb the hit; HARD_CONTACT_FIRST means the terminal contact comes before
     * the barrier, so no shield is charged.
     */
    private enum VanillaSweepOutcome { NONE, BARRIER_INTERCEPTED, HARD_CONTACT_FIRST }

    /** 每个维度在本 tick 开始时记录的投射物位置与速度。 */
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot>
            VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();

    /**
     * Holds the first recorded center per living entity; every writer uses putIfAbsent, so a later
     * pass never overwrites it.
     */
    private static final Map<ShieldKey, LivingMovementSnapshot>
            DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();

    /**
     * Keyed by the entity object, so two objects sharing a UUID can both be pending until one is
     * confirmed and the others are dropped.
     */
    private static final Map<LivingEntity, PendingLivingAdmission>
            DHARMA_PENDING_LIVING_ADMISSIONS = new ConcurrentHashMap<>();

    /**
     * Rebuilds this dimension's per-tick state: snapshots are rebuilt only while an armed barrier
     * exists, and living positions are seeded or purged depending on barrier authority.
     */
    private static void snapshotVanillaProjectileSweeps(ServerLevel level) {
        ResourceKey<Level> dimension = level.m_46472_();
        // Snapshots from the previous pass are dropped first, so a projectile that is no longer
        // eligible keeps no stale entry.
        VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(k -> k.dimension().equals(dimension));
        boolean livingBarrierActive = hasActiveDharmaBarrierAuthority(level);
        // Without barrier authority, accepted and pending living state for this dimension is
        // discarded instead of seeded.
        if (!livingBarrierActive) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(k -> k.dimension().equals(dimension));
            DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                    entry.getValue().dimension().equals(dimension));
        }
        boolean projectileBarrierActive = hasArmedDharmaBarrier(level);
        if (!projectileBarrierActive && !livingBarrierActive) {
            return;
        }
        long now = level.m_46467_();
        // Pruning runs before the loop so confirmations below only see candidates that are still
        // alive, current and at most 200 ticks old.
        if (livingBarrierActive) prunePendingDharmaLivingAdmissions(level, now);
        for (Entity entity : level.m_8583_()) {
            if (livingBarrierActive && entity instanceof LivingEntity living
                    && living.m_6084_() && !living.m_5833_()) {
                // Confirmation comes first so the join-time center is stored when a pending entry
                // exists; the following putIfAbsent then has no effect and only seeds entities
                // that had no pending entry.
                confirmPendingDharmaLivingAdmission(level, living);
                DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                        new ShieldKey(dimension, living.m_20148_()),
                        new LivingMovementSnapshot(
                                living.m_20191_().m_82399_(), now));
            }
            // put overwrites, so each projectile's snapshot always holds the position and velocity
            // from this pass, stamped with now.
            if (projectileBarrierActive && entity instanceof Projectile projectile
                    && eligibleGenericProjectile(projectile)) {
                VANILLA_PROJECTILE_SWEEPS.put(
                        new ProjectileSweepKey(dimension, projectile.m_20148_()),
                        new ProjectileSweepSnapshot(
                                projectile.m_20182_(), projectile.m_20184_(), now));
            }
        }
    }

    /**
     * receiveCanceled lets this listener also see canceled joins so it can drop a pending entry
     * left for that object.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // Any rejection removes an existing pending entry for this object in this dimension
        // instead of leaving it behind.
        if (event.isCanceled() || !living.m_6084_() || living.m_5833_()
                || !hasActiveDharmaBarrierAuthority(level)) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
            return;
        }
        // 以最低优先级运行，让其它监听者先有机会取消；重复实体 ID 由下方拒绝。
        Entity indexed = level.m_8791_(living.m_20148_());
        // A different object already indexed under this UUID makes the newcomer a duplicate, so it
        // is not staged.
        if (indexed != null && indexed != living) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
            return;
        }
        Vec3 candidateCenter = living.m_20191_().m_82399_();
        // A non-finite center is not staged; an older pending entry for the same object is left in
        // place.
        if (!finite(candidateCenter)) return;
        // put replaces an earlier pending entry for the same object, so the latest join center and
        // time win.
        DHARMA_PENDING_LIVING_ADMISSIONS.put(living, new PendingLivingAdmission(
                level.m_46472_(), living.m_20148_(), candidateCenter, level.m_46467_()));
    }

    /** 加入事件最终被取消时，丢弃该实体的待入场候选。 */
    @SubscribeEvent(priority = EventPriority.MONITOR, receiveCanceled = true)
    public static void onEntityJoinLevelFinal(EntityJoinLevelEvent event) {
        // MONITOR runs after all other listeners, so the cancel state seen here is final;
        // uncanceled joins are left staged.
        if (!event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        removePendingDharmaLivingAdmission(level.m_46472_(), living);
    }

    /** 为尚无记录的存活实体补记首个位置。 */
    private static void seedMissingDharmaLivingPositions(ServerLevel level) {
        if (level == null || !hasActiveDharmaBarrierAuthority(level)) {
            return;
        }
        // Same living-seeding pass as snapshotVanillaProjectileSweeps, but without pruning and
        // without touching projectile snapshots.
        ResourceKey<Level> dimension = level.m_46472_();
        long now = level.m_46467_();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living
                    && living.m_6084_() && !living.m_5833_()) {
                confirmPendingDharmaLivingAdmission(level, living);
                DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                        new ShieldKey(dimension, living.m_20148_()),
                        new LivingMovementSnapshot(
                                living.m_20191_().m_82399_(), now));
            }
        }
    }

    private static void confirmPendingDharmaLivingAdmission(ServerLevel level,
                                                            LivingEntity living) {
        // Only the object the level currently indexes under its UUID can be confirmed; a replaced
        // or unindexed object is ignored.
        if (level == null || living == null
                || level.m_8791_(living.m_20148_()) != living) {
            return;
        }
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        // A pending entry staged in another dimension or for another UUID does not count.
        if (pending == null || !pending.dimension().equals(level.m_46472_())
                || !pending.entityId().equals(living.m_20148_())) {
            return;
        }
        // putIfAbsent keeps an already accepted position, so confirmation never moves an entity's
        // recorded start.
        DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                new ShieldKey(level.m_46472_(), living.m_20148_()),
                new LivingMovementSnapshot(pending.center(), pending.gameTime()));
        // The two-argument remove deletes the entry only if it still maps to this exact pending
        // record.
        DHARMA_PENDING_LIVING_ADMISSIONS.remove(living, pending);
        // 同维度同 UUID 的其它候选对象一并清除。
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                entry.getKey() != living
                        && entry.getValue().dimension().equals(level.m_46472_())
                        && entry.getValue().entityId().equals(living.m_20148_()));
    }

    /** 清除本维度中已失效、被同 UUID 实体取代或超过 200 tick 的候选。 */
    private static void prunePendingDharmaLivingAdmissions(ServerLevel level,
                                                           long currentGameTime) {
        // Entries from other dimensions are kept as they are; only this dimension's candidates are
        // judged.
        ResourceKey<Level> dimension = level.m_46472_();
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry -> {
            LivingEntity candidate = entry.getKey();
            PendingLivingAdmission pending = entry.getValue();
            if (!pending.dimension().equals(dimension)) return false;
            Entity indexed = level.m_8791_(pending.entityId());
            // Example: staged at game time 1000, at 1201 age is 201 and the entry is removed; if
            // the current time reads 999, age is -1 and it is removed too.
            long age = currentGameTime - pending.gameTime();
            // && binds tighter than ||, so the UUID test removes a candidate only when some other
            // object is indexed under its UUID.
            return candidate.m_213877_() || !candidate.m_6084_() || candidate.m_5833_()
                    || indexed != null && indexed != candidate || age < 0L || age > 200L;
        });
    }

    /**
     * Removes the entry only when it was staged in the given dimension, and only if it is still
     * the same record that was read.
     */
    private static void removePendingDharmaLivingAdmission(ResourceKey<Level> dimension,
                                                           LivingEntity living) {
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        if (pending != null && pending.dimension().equals(dimension)) {
            DHARMA_PENDING_LIVING_ADMISSIONS.remove(living, pending);
        }
    }

    /** 按快照位置到当前位置的线段扫描投射物；结束后清空本维度的快照。 */
    private static int scanVanillaProjectileSweeps(ServerLevel level, long currentGameTime) {
        // Returns how many projectiles were intercepted while sweeping each one from its snapshot
        // to its current position.
        ResourceKey<Level> dimension = level.m_46472_();
        // With no armed barrier the snapshots are still cleared, so they cannot be reused on a
        // later scan.
        if (!hasArmedDharmaBarrier(level)) {
            VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(k -> k.dimension().equals(dimension));
            return 0;
        }
        int intercepted = 0;
        // Projectiles are collected first, so the pass that moves and discards them does not run
        // inside the level's entity iteration.
        List<Projectile> projectiles = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Projectile projectile && eligibleGenericProjectile(projectile)) {
                projectiles.add(projectile);
            }
        }
        for (Projectile projectile : projectiles) {
            ProjectileSweepKey key =
                    new ProjectileSweepKey(dimension, projectile.m_20148_());
            // remove consumes the snapshot, so the final clear only drops entries for projectiles
            // that were not swept.
            ProjectileSweepSnapshot snapshot = VANILLA_PROJECTILE_SWEEPS.remove(key);
            // Without a snapshot the start falls back to the f_19790_/f_19791_/f_19792_
            // coordinates with current velocity, stamped with the scan time.
            if (snapshot == null) {
                Vec3 prev = new Vec3(
                        projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
                snapshot = new ProjectileSweepSnapshot(
                        prev, projectile.m_20184_(), currentGameTime);
            }
            Vec3 end = projectile.m_20182_();
            // Segments that fail the travel checks are skipped rather than adjudicated.
            if (!credibleSameTickTravel(projectile, snapshot, end, currentGameTime)) {
                continue;
            }
            VanillaSweepOutcome outcome =
                    adjudicateVanillaProjectileSweep(level, projectile,
                            snapshot.position(), end, null);
            if (outcome != VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                continue;
            }
            intercepted++;
        }
        // Leftover snapshots, such as those of projectiles that became ineligible, are cleared for
        // this dimension.
        VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(k -> k.dimension().equals(dimension));
        return intercepted;
    }

    /** 预检投射物下一 tick 的移动线段。 */
    private static int preflightGenericProjectileSweeps(ServerLevel level) {
        // Returns how many projectiles were intercepted on the segment they are predicted to
        // travel next.
        if (!hasArmedDharmaBarrier(level)) {
            return 0;
        }
        List<Projectile> projectiles = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Projectile projectile && eligibleGenericProjectile(projectile)) {
                projectiles.add(projectile);
            }
        }
        int intercepted = 0;
        for (Projectile projectile : projectiles) {
            Vec3 start = projectile.m_20182_();
            // Only fuse-due fireworks get a prediction; every other projectile returns null here
            // and is skipped.
            Vec3 movement = preDamagePreflightMovement(projectile);
            // Near-zero or non-finite movement is skipped because it yields no usable segment.
            if (movement == null
                    || !finite(start) || !finite(movement)
                    || movement.m_82556_() <= 1.0E-12) {
                continue;
            }
            Vec3 end = start.m_82549_(movement);
            if (adjudicateVanillaProjectileSweep(level, projectile, start, end, null)
                    == VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                // The intercepted projectile's snapshot is removed, so the later scan finds none
                // for it.
                VANILLA_PROJECTILE_SWEEPS.remove(
                        new ProjectileSweepKey(level.m_46472_(), projectile.m_20148_()));
                intercepted++;
            }
        }
        return intercepted;
    }

    /** 判定线段是否先撞上屏障；命中并成功扣除护盾时把投射物放到命中点并丢弃。 */
    private static VanillaSweepOutcome adjudicateVanillaProjectileSweep(ServerLevel level,
                                                                       Projectile projectile,
                                                                       Vec3 start,
                                                                       Vec3 end,
                                                                       HitResult terminalHit) {
        // An ineligible projectile, a non-finite endpoint or an almost zero-length segment ends
        // adjudication with NONE.
        if (!eligibleGenericProjectile(projectile) || !finite(start) || !finite(end)
                || start.m_82557_(end) <= 1.0E-12) {
            return VanillaSweepOutcome.NONE;
        }
        LivingEntity owner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findProjectileBarrier(level,
                projectile, start, end, owner, ProjectileCountermeasureRules.countermeasureReach(projectile), start);
        if (barrier == null) {
            return VanillaSweepOutcome.NONE;
        }
        // When terminal contact comes before the barrier, nothing is charged and the projectile is
        // left as is.
        if (terminalContactPrecedesProjectileBarrier(level, projectile, start, end, barrier, terminalHit)) {
            return VanillaSweepOutcome.HARD_CONTACT_FIRST;
        }
        // Damage is floored at 1, so an estimate of 0.3 still costs the barrier 1.0.
        float damage = Math.max(1.0F, estimateProjectileDamage(projectile));
        // Non-personal barriers are charged through SectProtectionDomeHandler; a refused charge
        // returns NONE and leaves the projectile untouched.
        if (!barrier.isPersonalShield()) {
            if (!SectProtectionDomeHandler.consumeProjectileBarrierHit(level, barrier, damage)) {
                return VanillaSweepOutcome.NONE;
            }
            // The fuse is reset before the move and discard, so a rocket whose fuse is due is
            // removed without first reaching its fuse.
            neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
            projectile.m_146884_(barrier.hitPos());
            projectile.m_146870_();
            return VanillaSweepOutcome.BARRIER_INTERCEPTED;
        }
        // Personal shields follow the same order: charge first, then neutralize, move to the hit
        // point and discard.
        PersonalBarrierHit personal = barrier.personalShieldHit();
        if (!consumePersonalBarrierHit(level, personal, damage, projectile)) {
            return VanillaSweepOutcome.NONE;
        }
        neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
        projectile.m_146884_(personal.hitPos());
        projectile.m_146870_();
        return VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    /**
     * Eligible means present, not removed, alive, not an excluded type, able to update and not
     * stopped by TimeStasisHandler.
     */
    private static boolean eligibleGenericProjectile(Projectile projectile) {
        return projectile != null && !projectile.m_213877_() && projectile.m_6084_()
                && usesGenericPhysicalShieldSweep(projectile) && projectile.canUpdate()
                && !TimeStasisHandler.isEntityStopped(projectile);
    }

    /** 预测引信本 tick 到期的烟花的移动；其它情况返回 null。 */
    private static Vec3 preDamagePreflightMovement(Projectile projectile) {
        // Only a firework whose saved Life has reached LifeTime gets a predicted movement.
        if (projectile instanceof FireworkRocketEntity firework
                && fireworkFuseDueThisTick(firework)) {
            Entity owner = firework.m_19749_();
            // A firework without m_37079_ whose living owner passes m_21255_ and is within an
            // m_20280_ value of 4.0 gets no prediction.
            if (!firework.m_37079_() && owner instanceof LivingEntity living
                    && living.m_21255_()
                    && firework.m_20280_(living) <= 4.0) {
                return null;
            }
            Vec3 movement = firework.m_20184_();
            // With m_37079_ true the current velocity is returned unchanged.
            if (firework.m_37079_()) return movement;
            // f_19862_ chooses a horizontal factor of 1.0 or 1.15; e.g. velocity (1, 0.5, 0) with
            // 1.15 becomes (1.15, 0.54, 0).
            double horizontalAcceleration = firework.f_19862_ ? 1.0 : 1.15;
            return movement.m_82542_(horizontalAcceleration, 1.0,
                    horizontalAcceleration).m_82520_(0.0, 0.04D, 0.0);
        }
        return null;
    }

    private static boolean fireworkFuseDueThisTick(FireworkRocketEntity firework) {
        // Life and LifeTime are read by saving the firework into a fresh tag; the fuse counts as
        // due once Life is at least LifeTime.
        CompoundTag state = firework.m_20240_(new CompoundTag());
        return state.m_128451_("Life") >= state.m_128451_("LifeTime");
    }

    /** 丢弃前回拨引信到期烟花的寿命，使其不会爆炸。 */
    private static void neutralizeFuseDueFireworkBeforeBarrierDiscard(Projectile projectile) {
        if (projectile instanceof FireworkRocketEntity firework
                && fireworkFuseDueThisTick(firework)) {
            CompoundTag state = firework.m_20240_(new CompoundTag());
            // Example: LifeTime 30 gives Life 28; LifeTime 1 is raised to 2 with Life 0, so Life
            // always ends below LifeTime and the fuse is no longer due.
            int safeLifeTime = Math.max(2, state.m_128451_("LifeTime"));
            state.m_128405_("LifeTime", safeLifeTime);
            state.m_128405_("Life", Math.max(0, safeLifeTime - 2));
            firework.m_7378_(state);
        }
    }

    /** 终点是实体且其在线段上的位置严格早于屏障命中点时返回 true。 */
    private static boolean entityTerminalPrecedesBarrier(Vec3 start, Vec3 end,
                                                         SectProtectionDomeHandler.BarrierHit barrier,
                                                         HitResult terminalHit) {
        // Only an entity hit can precede the barrier; a block hit or a null terminal returns
        // false.
        if (!(terminalHit instanceof EntityHitResult)) return false;
        double terminalFraction = segmentFraction(start, end, terminalHit.m_82450_());
        // The 1.0E-7 margin gives ties to the barrier: with a barrier fraction of 0.5, a terminal
        // at 0.4999999 does not precede it.
        return terminalFraction < barrier.fraction() - 1.0E-7;
    }

    private static boolean usesGenericPhysicalShieldSweep(Projectile projectile) {
        if (projectile == null) return false;
        // A fireball is excluded only while isTerrainOnlyObstacleBreach is true; otherwise it is
        // swept like any other projectile.
        if (projectile instanceof TeldavoFireballEntity fireball
                && fireball.isTerrainOnlyObstacleBreach()) return false;
        return !(projectile instanceof BloodSpikeEntity)
                && !(projectile instanceof FrostMirrorShardEntity)
                && !(projectile instanceof SurgingWaveProjectileEntity)
                && !(projectile instanceof TalismanProjectileEntity);
    }

    private static Vec3 actualSweepStart(ServerLevel level, Projectile projectile) {
        ProjectileSweepSnapshot snapshot = VANILLA_PROJECTILE_SWEEPS.get(
                new ProjectileSweepKey(level.m_46472_(), projectile.m_20148_()));
        // A snapshot counts only when it is from this tick or the one before and its position is
        // finite; otherwise the previous coordinates are tried, then the current position.
        if (snapshot != null
                && snapshotAgeIsCurrentTick(snapshot.gameTime(), level.m_46467_())
                && finite(snapshot.position())) {
            return snapshot.position();
        }
        Vec3 previous = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
        return finite(previous) ? previous : projectile.m_20182_();
    }

    private static boolean credibleSameTickTravel(Projectile projectile,
                                                  ProjectileSweepSnapshot snapshot,
                                                  Vec3 end,
                                                  long currentGameTime) {
        // Any missing, stale or non-finite input rejects the segment.
        if (snapshot == null || !snapshotAgeIsCurrentTick(
                snapshot.gameTime(), currentGameTime)
                || !finite(snapshot.position()) || !finite(snapshot.velocity()) || !finite(end)) {
            return false;
        }
        double actual = end.m_82554_(snapshot.position());
        // A projectile that moved 1.0E-6 or less is not swept.
        if (actual <= 1.0E-6) return false;
        double expected = snapshot.velocity().m_82553_();
        // 已处理过的投射物，其上一位置须与快照起点一致。
        Vec3 recordedPrevious = new Vec3(
                projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
        if (ProjectileCountermeasureRules.isProcessed(projectile)
                && finite(recordedPrevious)
                && recordedPrevious.m_82557_(snapshot.position()) > 1.0E-6) {
            return false;
        }
        // When m_20092_ is true, travel may exceed the snapshot speed by at most 0.75; a speed of
        // 3 allows 3.75.
        if (projectile.m_20092_() && actual > expected + 0.75) return false;
        // Otherwise the cap is twice the speed plus 1, with a floor of 2: speed 0.5 allows 2.0,
        // speed 3 allows 7.0.
        return actual <= Math.max(2.0, expected * 2.0 + 1.0);
    }

    /** 快照时间等于当前 tick 或恰好早一 tick 时视为有效。 */
    private static boolean snapshotAgeIsCurrentTick(long snapshotGameTime,
                                                    long currentGameTime) {
        // Example: a snapshot at 100 is valid at 100 or 101 but not 102; the Long.MAX_VALUE check
        // keeps the +1 from overflowing.
        return currentGameTime == snapshotGameTime
                || snapshotGameTime != Long.MAX_VALUE
                && currentGameTime == snapshotGameTime + 1L;
    }

    /**
     * Null or any NaN or infinite component fails.
     */
    private static boolean finite(Vec3 value) { return value != null && Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_); }

    /**
     * True as soon as any shield in this dimension has geometry and passes shieldStateCanIntercept
     * with the owner the level finds under its UUID, which may be null.
     */
    private static boolean hasArmedDharmaBarrier(ServerLevel level) {
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || entry.getValue().dharmaBarrierGeometry == null) continue;
            Entity owner = level.m_8791_(entry.getKey().entityId());
            if (shieldStateCanIntercept(owner, entry.getValue())) return true;
        }
        return false;
    }

    /**
     * Adjudicates one segment with no terminal hit, returning true only when the barrier absorbed
     * it.
     */
    public static boolean sweepVanillaProjectileForGameTest(ServerLevel level,
                                                            Projectile projectile,
                                                            Vec3 start,
                                                            Vec3 end) {
        return adjudicateVanillaProjectileSweep(
                level, projectile, start, end, null)
                == VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    /**
     * Like the sweep above, but a terminal hit is passed in so the contact-ordering check can
     * return HARD_CONTACT_FIRST.
     */
    public static boolean sweepProjectileWithTerminalForGameTest(ServerLevel level,
                                                                 Projectile projectile,
                                                                 Vec3 start,
                                                                 Vec3 end,
                                                                 HitResult terminalHit) {
        return adjudicateVanillaProjectileSweep(
                level, projectile, start, end, terminalHit)
                == VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    public static void snapshotVanillaProjectileSweepsForGameTest(ServerLevel level) {
        if (level != null) snapshotVanillaProjectileSweeps(level);
    }

    /**
     * Runs the start phase in its required order: snapshot first, then preflight, returning the
     * preflight interception count.
     */
    public static int runGenericProjectileStartPhaseForGameTest(ServerLevel level) {
        if (level == null) return 0;
        snapshotVanillaProjectileSweeps(level);
        return preflightGenericProjectileSweeps(level);
    }

    /**
     * A null level returns 0 without touching any snapshots.
     */
    public static int scanVanillaProjectileSweepsForGameTest(ServerLevel level,
                                                             long currentGameTime) {
        return level == null ? 0 : scanVanillaProjectileSweeps(
                level, currentGameTime);
    }

    public static boolean usesGenericPhysicalShieldSweepForGameTest(Projectile projectile) {
        return usesGenericPhysicalShieldSweep(projectile);
    }

    /**
     * Returns the raw estimate without the floor of 1 that adjudication applies.
     */
    public static float projectileShieldDamageForGameTest(Projectile projectile) {
        return projectile == null ? 0.0F : estimateProjectileDamage(projectile);
    }

    /**
     * Returns null for a null projectile and for anything other than a fuse-due firework.
     */
    public static Vec3 preDamagePreflightMovementForGameTest(Projectile projectile) {
        return projectile == null ? null : preDamagePreflightMovement(projectile);
    }

}
