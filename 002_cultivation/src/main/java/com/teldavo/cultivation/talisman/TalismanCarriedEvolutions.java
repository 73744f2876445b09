/*
 * Holds the per-projectile state of a talisman's carried evolutions (homing, splitting, piercing,
 * pull and extra effect counts) and advances it while the projectile flies. A state is built from
 * a bundle with of(), or restored with load(). Each tick, tickCarried first adds to the age and
 * distance travelled, then steers toward a sticky or newly searched target. Once the age or
 * distance threshold is met, performSplit spawns three children, each with a derived state from
 * childOf. The pierced-UUID set is shared by piercing and homing, so pierced entities are never
 * chosen as targets again, and save/load round-trip everything except the last position.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Mutable state owned by one projectile; children of a split get their own sets and maps filled
 * from the parent's.
 */
public final class TalismanCarriedEvolutions {
    /**
     * A split becomes due once the age reaches 4 ticks or the distance reaches 2.0 blocks,
     * whichever comes first.
     */
    public static final int SPLIT_AFTER_TICKS = 4;
    public static final double SPLIT_AFTER_DISTANCE = 2.0D;
    /**
     * While grace ticks remain, a child still resolves a target but does not steer, so its spread
     * direction holds for those ticks.
     */
    public static final int SPLIT_HOMING_GRACE_TICKS = 4;
    private static final double HOMING_SEARCH_RANGE = 24.0D;
    /**
     * Compared against squared distance, so the sticky target is kept while within 64 blocks.
     */
    private static final double STICKY_KEEP_RANGE = 64.0D;
    /**
     * Without a sticky target, a fresh search runs only when (age + entity id) is a multiple of 8,
     * which staggers searches between projectiles.
     */
    private static final int REACQUIRE_INTERVAL_TICKS = 8;
    /**
     * Each steered tick blends 78% of the current direction with 22% toward the target.
     */
    private static final double STEER_WEIGHT = 0.22D;
    /**
     * Only the 12 nearest candidates take part in spread-index selection.
     */
    private static final int MAX_CANDIDATES = 12;

    private final boolean homing;
    /**
     * Both counts are clamped to 0..3 by the constructor.
     */
    private int remainingSplits;
    private int remainingPierces;
    /**
     * Holds only positive counts; null types or counts are dropped on construction.
     */
    private final EnumMap<TalismanEvolutionType, Integer> extraApplications = new EnumMap<>(
            TalismanEvolutionType.class);
    private int pullApplications;
    /**
     * 0 for a launched projectile, parent + 1 for each split child; it picks the lateral spread
     * width.
     */
    private int splitGeneration;
    /**
     * Child index = parent * 3 + child position, so parent 0 gives children 0, 1, 2 and child 2
     * gives grandchildren 6, 7, 8, letting siblings pick different candidates.
     */
    private int homingSpreadIndex;
    private int homingGraceTicks;
    private int ageTicks;
    private double travelled;
    /**
     * Null until the first tick, so that tick adds no distance; it is not saved, so the first tick
     * after load adds none either.
     */
    private Vec3 lastPosition;
    private UUID homingTargetUuid;
    /**
     * UUIDs already pierced; they are skipped by homing and cannot be pierced a second time.
     */
    private final Set<UUID> piercedUuids = new HashSet<>();
    /**
     * Built lazily by hitBundle() and then reused.
     */
    private TalismanEvolutionBundle hitBundle;

    /**
     * Negative values are raised to zero; pull applications are set by callers after construction.
     */
    private TalismanCarriedEvolutions(boolean homing, int remainingSplits, int remainingPierces,
                                      Map<TalismanEvolutionType, Integer> extras, int splitGeneration,
                                      int homingSpreadIndex, int homingGraceTicks) {
        this.homing = homing;
        this.remainingSplits = Mth.m_14045_(remainingSplits, 0, 3);
        this.remainingPierces = Mth.m_14045_(remainingPierces, 0, 3);
        extras.forEach((type, count) -> {
            if (type != null && count != null && count > 0) {
                this.extraApplications.put(type, count);
            }
        });
        this.splitGeneration = Math.max(0, splitGeneration);
        this.homingSpreadIndex = Math.max(0, homingSpreadIndex);
        this.homingGraceTicks = Math.max(0, homingGraceTicks);
    }

    @Nullable
    public static TalismanCarriedEvolutions of(@Nullable TalismanEvolutionBundle modifiers) {
        if (modifiers == null) {
            return null;
        }
        boolean relevant = modifiers.homing()
                || modifiers.splitApplications() > 0
                || modifiers.pierceCount() > 0
                || modifiers.pullApplications() > 0
                || !modifiers.extraApplications().isEmpty();
        if (!relevant) {
            return null;
        }
        TalismanCarriedEvolutions state = new TalismanCarriedEvolutions(
                modifiers.homing(),
                modifiers.splitApplications(),
                modifiers.pierceCount(),
                modifiers.extraApplications(),
                0,
                0,
                0);
        state.pullApplications = Math.max(0, modifiers.pullApplications());
        return state;
    }

    /**
     * Does nothing without pull applications or an owner; otherwise passes the count and contact
     * point on.
     */
    public void applyContactPull(ServerLevel level, @Nullable LivingEntity owner, Vec3 contact) {
        if (this.pullApplications <= 0 || owner == null) {
            return;
        }
        TalismanPullRuntime.pull(level, owner, contact, this.pullApplications);
    }

    public boolean homing() {
        return this.homing;
    }

    public int remainingSplits() {
        return this.remainingSplits;
    }

    public int remainingPierces() {
        return this.remainingPierces;
    }

    /**
     * Travel is ticked first so ageTicks is already 1 on the first homing call, which forces an
     * immediate target search.
     */
    public void tickCarried(ServerLevel level, Entity self, @Nullable LivingEntity owner) {
        tickTravelOnly(self);
        tickHoming(level, self, owner);
    }

    /**
     * Can be called alone to advance age and distance without steering.
     */
    public void tickTravelOnly(Entity self) {
        Vec3 position = self.m_20182_();
        if (this.lastPosition != null) {
            this.travelled += this.lastPosition.m_82554_(position);
        }
        this.lastPosition = position;
        this.ageTicks++;
    }

    @Nullable
    public LivingEntity resolveHomingTargetFor(ServerLevel level, Entity self,
                                               @Nullable LivingEntity owner) {
        if (!this.homing || owner == null) {
            return null;
        }
        return resolveTarget(level, self, owner);
    }

    private void tickHoming(ServerLevel level, Entity self,
            @Nullable LivingEntity owner) {
        if (!this.homing || owner == null) {
            return;
        }
        LivingEntity target = resolveTarget(level, self, owner);
        if (target == null) {
            return;
        }
        // Grace only counts down on ticks where a target resolved.
        if (this.homingGraceTicks > 0) {
            this.homingGraceTicks--;
            return;
        }
        Vec3 velocity = self.m_20184_();
        double speed = velocity.m_82553_();
        // Very slow or non-finite motion is left as is.
        if (speed < 0.05D || !finite(velocity)) {
            return;
        }
        // Aims at the centre of the target's bounding box.
        Vec3 desired = target.m_20191_().m_82399_().m_82546_(self.m_20182_());
        if (desired.m_82556_() < 1.0E-6D) {
            return;
        }
        // Example: current direction (1,0,0), target direction (0,1,0) gives (0.78,0.22,0), about
        // a 16 degree turn; it is then normalised and rescaled to the old speed, so steering never
        // changes speed.
        Vec3 steered = velocity.m_82541_().m_82490_(1.0D - STEER_WEIGHT)
                .m_82549_(desired.m_82541_().m_82490_(STEER_WEIGHT));
        if (steered.m_82556_() < 1.0E-8D) {
            return;
        }
        self.m_20256_(steered.m_82541_().m_82490_(speed));
        self.f_19812_ = true;
    }

    @Nullable
    private LivingEntity resolveTarget(ServerLevel level, Entity self,
                                       LivingEntity owner) {
        // A sticky target is kept while it is still acquirable, not pierced and in range;
        // otherwise it is cleared and a search may follow.
        if (this.homingTargetUuid != null) {
            Entity sticky = level.m_8791_(this.homingTargetUuid);
            if (sticky instanceof LivingEntity living
                    && TalismanProjectileEntity.canAcquireHomingTarget(owner, living)
                    && !this.piercedUuids.contains(living.m_20148_())
                    && living.m_20280_(self) <= STICKY_KEEP_RANGE * STICKY_KEEP_RANGE) {
                return living;
            }
            this.homingTargetUuid = null;
        }
        // Example with entity id 3: age 5 gives 8 mod 8 = 0 and searches; age 6 gives 1 and
        // returns null, so no steering happens that tick.
        if (Math.floorMod(this.ageTicks + self.m_19879_(), REACQUIRE_INTERVAL_TICKS) != 0
                && this.ageTicks != 1) {
            return null;
        }
        // Candidates are limited to those ahead of the current motion.
        Vec3 forward = self.m_20184_();
        List<LivingEntity> reachable = new ArrayList<>(level.m_6443_(
                LivingEntity.class,
                self.m_20191_().m_82400_(HOMING_SEARCH_RANGE),
                candidate -> TalismanProjectileEntity.canAcquireHomingTarget(owner, candidate)
                        && !this.piercedUuids.contains(candidate.m_20148_())
                        && isForward(self, forward, candidate)));
        if (reachable.isEmpty()) {
            return null;
        }
        // Sorts by squared distance with UUID as tie-breaker, so equal distances still give a
        // fixed order.
        reachable.sort(Comparator.<LivingEntity>comparingDouble(self::m_20280_)
                .thenComparing((Function<LivingEntity, UUID>) Entity::m_20148_));
        if (reachable.size() > MAX_CANDIDATES) {
            reachable = reachable.subList(0, MAX_CANDIDATES);
        }
        // floorMod keeps the index in range: spread index 7 over 3 candidates picks the second
        // nearest.
        LivingEntity chosen = reachable.get(Math.floorMod(this.homingSpreadIndex, reachable.size()));
        this.homingTargetUuid = chosen.m_20148_();
        return chosen;
    }

    private static boolean isForward(Entity self, Vec3 forward, LivingEntity candidate) {
        // With no motion, every candidate counts as forward.
        if (forward.m_82556_() < 1.0E-8D) {
            return true;
        }
        Vec3 offset = candidate.m_20191_().m_82399_().m_82546_(self.m_20182_());
        // A positive dot product means the candidate lies in front of the plane through the
        // projectile.
        return offset.m_82526_(forward) > 1.0E-4D;
    }

    /**
     * False once remainingSplits is 0, which performSplit sets after a successful split.
     */
    public boolean shouldSplitNow() {
        return this.remainingSplits > 0
                && (this.ageTicks >= SPLIT_AFTER_TICKS
                || this.travelled >= SPLIT_AFTER_DISTANCE);
    }

    @FunctionalInterface
    public interface SplitChildFactory {
        @Nullable
        Entity create(ServerLevel level, Vec3 position, Vec3 direction, double speedScale,
                      TalismanCarriedEvolutions state);
    }

    /**
     * Spawns three children or none; returns false with remainingSplits unchanged when the owner,
     * factory or guard claim is missing.
     */
    public boolean performSplit(ServerLevel level, Entity self,
            @Nullable LivingEntity owner, SplitChildFactory factory) {
        if (this.remainingSplits <= 0 || owner == null || factory == null) {
            return false;
        }
        if (!TalismanExecutionGuard.tryClaimScheduledStep(level, 3)) {
            return false;
        }
        Vec3 forward = safeDirection(self.m_20184_());
        // Sideways axis from crossing with up; if the motion is vertical that cross is near zero,
        // so the x axis is used instead.
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-8D) {
            right = forward.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        right = safeDirection(right);
        // First-generation splits fan out wider (0.42) than later ones (0.28).
        double lateralSpread = this.splitGeneration == 0 ? 0.42D : 0.28D;
        int childSplits = this.remainingSplits - 1;
        List<Entity> admitted = new ArrayList<>(3);
        for (int index = 0; index < 3; index++) {
            // centered is -1, 0, 1, giving left, straight and right directions with speed scales
            // 0.90, 1.00 and 1.10.
            double centered = index - 1.0D;
            Vec3 direction = safeDirection(forward.m_82549_(
                    right.m_82490_(centered * lateralSpread)));
            double speedScale = 0.90D + 0.10D * index;
            // Children get one split fewer, so a chain stops after at most three generations.
            TalismanCarriedEvolutions childState = childOf(childSplits, index);
            Entity child = factory.create(level, self.m_20182_(), direction,
                    speedScale, childState);
            // If any child is missing, rejected by the level or already removed, the children
            // admitted so far are taken out again.
            if (child == null || !level.m_7967_(child) || child.m_213877_()) {
                admitted.forEach(Entity::m_146870_);
                return false;
            }
            admitted.add(child);
        }
        // Only the parent's splits are cleared; the parent entity itself is left to the caller.
        this.remainingSplits = 0;
        emitSplitBurst(level, self.m_20182_());
        return true;
    }

    /**
     * Only the first child inherits the sticky target; the others start searching by their own
     * spread index after grace.
     */
    private TalismanCarriedEvolutions childOf(int childSplits, int childIndex) {
        TalismanCarriedEvolutions child = new TalismanCarriedEvolutions(
                this.homing,
                childSplits,
                this.remainingPierces,
                this.extraApplications,
                this.splitGeneration + 1,
                this.homingSpreadIndex * 3 + childIndex,
                SPLIT_HOMING_GRACE_TICKS);
        child.pullApplications = this.pullApplications;
        if (childIndex == 0) {
            child.homingTargetUuid = this.homingTargetUuid;
        }
        // Children inherit the pierced set, so they neither home on nor re-pierce those entities.
        child.piercedUuids.addAll(this.piercedUuids);
        return child;
    }

    /**
     * Particles and a sound at the split point.
     */
    private static void emitSplitBurst(ServerLevel level, Vec3 center) {
        level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_,
                center.f_82481_, 14, 0.35D, 0.35D, 0.35D, 0.25D);
        level.m_8767_(ParticleTypes.f_123815_, center.f_82479_, center.f_82480_,
                center.f_82481_, 8, 0.2D, 0.2D, 0.2D, 0.08D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11874_, SoundSource.PLAYERS, 0.5F, 1.6F);
    }

    /**
     * A null type counts as zero.
     */
    public int extraApplications(TalismanEvolutionType type) {
        return type == null ? 0 : this.extraApplications.getOrDefault(type, 0);
    }

    /**
     * Passes the BARRIER_DAMAGE_X2 count, 0 when absent, to the executor.
     */
    public float barrierDamageMultiplier() {
        return (float) TalismanExecutor.barrierDamageMultiplier(
                this.extraApplications.getOrDefault(
                        TalismanEvolutionType.BARRIER_DAMAGE_X2, 0));
    }

    public float modifyOutgoingDamage(LivingEntity target, float baseDamage) {
        return TalismanEvolutionHitRuntime.modifyDamage(hitBundle(), target,
                baseDamage);
    }

    public boolean afterDamage(ServerLevel level, @Nullable LivingEntity owner,
                               LivingEntity target, float healthBefore,
                               boolean hurtAccepted, Vec3 contact) {
        return TalismanEvolutionHitRuntime.afterDamage(level, owner, hitBundle(),
                target, healthBefore, hurtAccepted, contact);
    }

    public boolean hasPierced(UUID uuid) {
        return uuid != null && this.piercedUuids.contains(uuid);
    }

    /**
     * Uses up one pierce per new victim; a victim already pierced or a spent count returns false.
     */
    public boolean tryPierceThrough(LivingEntity victim) {
        if (victim == null
                || this.remainingPierces <= 0
                || this.piercedUuids.contains(victim.m_20148_())) {
            return false;
        }
        this.remainingPierces--;
        this.piercedUuids.add(victim.m_20148_());
        // Clearing the target makes the next resolve search again instead of chasing the pierced
        // victim.
        if (victim.m_20148_().equals(this.homingTargetUuid)) {
            this.homingTargetUuid = null;
        }
        return true;
    }

    private TalismanEvolutionBundle hitBundle() {
        // Built once from homing and a copy of the extras taken at first use.
        if (this.hitBundle == null) {
            this.hitBundle = new TalismanEvolutionBundle(
                    1,
                    1,
                    0,
                    0,
                    this.homing,
                    0,
                    0,
                    1,
                    0,
                    Map.copyOf(this.extraApplications));
        }
        return this.hitBundle;
    }

    /**
     * Stores pierced UUIDs as a flat long array, two longs each (most then least significant
     * bits).
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Homing", this.homing);
        tag.m_128405_("RemainingSplits", this.remainingSplits);
        tag.m_128405_("RemainingPierces", this.remainingPierces);
        tag.m_128405_("SplitGeneration", this.splitGeneration);
        tag.m_128405_("PullApplications", this.pullApplications);
        tag.m_128405_("SpreadIndex", this.homingSpreadIndex);
        tag.m_128405_("GraceTicks", this.homingGraceTicks);
        tag.m_128405_("Age", this.ageTicks);
        tag.m_128347_("Travelled", this.travelled);
        if (this.homingTargetUuid != null) {
            tag.m_128362_("Target", this.homingTargetUuid);
        }
        CompoundTag extras = new CompoundTag();
        this.extraApplications.forEach(
                (type, count) -> extras.m_128405_(type.name(), count));
        tag.m_128365_("Extras", extras);
        long[] pierced = new long[this.piercedUuids.size() * 2];
        int index = 0;
        for (UUID uuid : this.piercedUuids) {
            pierced[index++] = uuid.getMostSignificantBits();
            pierced[index++] = uuid.getLeastSignificantBits();
        }
        tag.m_128388_("Pierced", pierced);
        return tag;
    }

    @Nullable
    public static TalismanCarriedEvolutions load(@Nullable CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            return null;
        }
        EnumMap<TalismanEvolutionType, Integer> extras =
                new EnumMap<>(TalismanEvolutionType.class);
        CompoundTag extrasTag = tag.m_128469_("Extras");
        for (String key : extrasTag.m_128431_()) {
            try {
                extras.put(TalismanEvolutionType.valueOf(key),
                        extrasTag.m_128451_(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        TalismanCarriedEvolutions state = new TalismanCarriedEvolutions(
                tag.m_128471_("Homing"),
                tag.m_128451_("RemainingSplits"),
                tag.m_128451_("RemainingPierces"),
                extras,
                tag.m_128451_("SplitGeneration"),
                tag.m_128451_("SpreadIndex"),
                tag.m_128451_("GraceTicks"));
        state.pullApplications = Math.max(0, tag.m_128451_("PullApplications"));
        // Mirrors of(): a state with nothing relevant loads as null before age or targets are
        // restored.
        if (!state.homing && state.remainingSplits == 0 && state.remainingPierces == 0
                && state.pullApplications == 0 && state.extraApplications.isEmpty()) {
            return null;
        }
        state.ageTicks = Math.max(0, tag.m_128451_("Age"));
        state.travelled = Math.max(0.0D, tag.m_128459_("Travelled"));
        if (tag.m_128403_("Target")) {
            state.homingTargetUuid = tag.m_128342_("Target");
        }
        long[] pierced = tag.m_128467_("Pierced");
        // Reads pairs only, so a trailing unpaired long is ignored.
        for (int i = 0; i + 1 < pierced.length; i += 2) {
            state.piercedUuids.add(new UUID(pierced[i], pierced[i + 1]));
        }
        return state;
    }

    private static Vec3 safeDirection(Vec3 vector) {
        return TalismanExecutor.safeDirection(vector);
    }

    private static boolean finite(Vec3 vector) {
        return TalismanExecutor.finite(vector);
    }
}
