/*
 * Decides whether a countermeasure may intercept a projectile entity, and once one does, marks the
 * projectile so no second countermeasure takes it. A shared ownership gate turns away several
 * cases: non-projectiles, mass-immune types, projectiles already claimed, and the caster's own
 * shots. It also turns away cases the soul-state, sect or faction rules forbid. Geometry helpers
 * predict the segment a projectile sweeps and give each type a reach. They also find where adapted
 * types first touch external volumes, and test whether a countermeasure at a given fraction along
 * the segment comes before any wall, peak seal, block, entity or barrier hit. Claims are kept in
 * the projectile's persistent data under two keys.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless static helpers; the private constructor prevents instances.
 */
public final class ProjectileCountermeasureRules {
    /**
     * Bare boolean flag. tryClaim still writes it and isProcessed still reads it, so projectiles
     * flagged only with this key count as claimed.
     */
    public static final String LEGACY_PROCESSED_TAG = "teldavoCultivationMagneticReversalProcessed";
    /**
     * Holds the id of the countermeasure that claimed the projectile; an empty string read back is
     * treated as no owner.
     */
    public static final String CLAIM_OWNER_TAG = "teldavoCultivationProjectileCountermeasureOwner";
    /**
     * Tolerance for comparing fractions along a sweep, so nearly equal contact fractions are
     * handled as ties.
     */
    private static final double CONTACT_EPSILON = 1.0e-7;

    private ProjectileCountermeasureRules() {
    }

    /**
     * Null-safe wrapper; what counts as a projectile is decided by the dome handler's
     * barrier-projectile test.
     */
    public static boolean isEntityProjectile(@Nullable Entity entity) {
        return entity != null && SectProtectionDomeHandler.isBarrierProjectile(entity);
    }

    /**
     * Meteors and Buddha fire lotuses are never counterable; counterableOwner rejects them before
     * any owner lookup.
     */
    public static boolean isMassImmune(@Nullable Entity entity) {
        return entity instanceof MeteorEntity || entity instanceof BuddhaFireLotusEntity;
    }

    /**
     * A projectile counts as processed if either the legacy flag is set or a non-empty owner id is
     * stored.
     */
    public static boolean isProcessed(@Nullable Entity projectile) {
        if (projectile == null) {
            return false;
        }
        CompoundTag data = projectile.getPersistentData();
        return data.m_128471_(LEGACY_PROCESSED_TAG) || !data.m_128461_(CLAIM_OWNER_TAG).isEmpty();
    }

    /**
     * Returns false without writing when the projectile is null, its level's f_46443_ flag is set,
     * the id is null or blank, or a claim already exists. Otherwise it writes both keys, so
     * readers of either format see the claim. The first caller wins, and another id cannot claim
     * until the claim is released.
     */
    public static boolean tryClaim(@Nullable Entity projectile, String countermeasureId) {
        if (projectile == null || projectile.m_9236_().f_46443_ || countermeasureId == null || countermeasureId.isBlank()) {
            return false;
        }
        CompoundTag data = projectile.getPersistentData();
        if (data.m_128471_(LEGACY_PROCESSED_TAG) || !data.m_128461_(CLAIM_OWNER_TAG).isEmpty()) {
            return false;
        }
        data.m_128379_(LEGACY_PROCESSED_TAG, true);
        data.m_128359_(CLAIM_OWNER_TAG, countermeasureId);
        return true;
    }

    /**
     * Only the holder can release: a null or mismatched id leaves both tags in place. A match
     * removes both keys, so isProcessed turns false and the projectile may be claimed again. A
     * flag-only claim stores no id, so a non-empty id cannot release it.
     */
    public static void releaseClaim(@Nullable Entity projectile, String countermeasureId) {
        if (projectile == null || countermeasureId == null) {
            return;
        }
        CompoundTag data = projectile.getPersistentData();
        if (!countermeasureId.equals(data.m_128461_(CLAIM_OWNER_TAG))) {
            return;
        }
        data.m_128473_(CLAIM_OWNER_TAG);
        data.m_128473_(LEGACY_PROCESSED_TAG);
    }

    /**
     * Returns the stored id, "legacy" for a flag-only claim, and the empty string for a null
     * projectile.
     */
    public static String claimOwner(@Nullable Entity projectile) {
        if (projectile == null) {
            return "";
        }
        CompoundTag data = projectile.getPersistentData();
        String owner = data.m_128461_(CLAIM_OWNER_TAG);
        // A processed flag without an owner id comes from the older single-tag format.
        return owner.isEmpty() && data.m_128471_(LEGACY_PROCESSED_TAG) ? "legacy" : owner;
    }

    /**
     * Palm thunder orbs and surging waves resolve their own owners first. Other types go through
     * the dome handler's owner lookup, whose result is used only if it is a LivingEntity. Ice
     * swords fall back to their own lookup when that fails. Otherwise the result is null.
     */
    @Nullable
    public static LivingEntity resolveLivingOwner(@Nullable Entity projectile, ServerLevel level) {
        if (projectile == null || level == null) {
            return null;
        }
        if (projectile instanceof PalmThunderOrbEntity orb) {
            return orb.getOwnerEntity(level);
        }
        if (projectile instanceof SurgingWaveProjectileEntity wave) {
            return wave.getOwnerEntity(level);
        }
        Entity owner = SectProtectionDomeHandler.barrierProjectileOwner(projectile, level);
        if (owner instanceof LivingEntity living) {
            return living;
        }
        if (projectile instanceof com.teldavo.cultivation.entity.IceSwordProjectileEntity ice) {
            return ice.getOwnerEntity(level);
        }
        return null;
    }

    /**
     * Sect variant: after the shared gate it rejects owners in the caster's sect, then defers to
     * the sect combat rule on whether the owner may target the caster with an offensive effect.
     */
    public static boolean canCounter(ServerLevel level, LivingEntity caster, Entity projectile) {
        LivingEntity owner = counterableOwner(level, caster, projectile);
        if (owner == null) {
            return false;
        }
        if (SectSavedData.get(level).sameSect(owner, caster)) {
            return false;
        }
        return SectCombatHandler.canTargetOffensiveEffect(owner, caster);
    }

    /**
     * Faction variant: skips the sect checks. A null predicate allows any owner that passes the
     * shared gate; otherwise that owner must not test as a faction ally.
     */
    public static boolean canCounter(
            ServerLevel level,
            LivingEntity caster,
            Entity projectile,
            Predicate<LivingEntity> isFactionAlly
    ) {
        LivingEntity owner = counterableOwner(level, caster, projectile);
        if (owner == null) {
            return false;
        }
        return isFactionAlly == null || !isFactionAlly.test(owner);
    }

    /**
     * Shared gate for both canCounter overloads. Tag and type checks run before the owner lookup.
     * The owner must differ from the caster both by reference and by m_20148_ equality, and the
     * soul-state rule must let the owner affect the caster.
     */
    private static @Nullable LivingEntity counterableOwner(ServerLevel level, LivingEntity caster, Entity projectile) {
        if (level == null || caster == null || projectile == null
                || !isEntityProjectile(projectile) || isMassImmune(projectile) || isProcessed(projectile)) {
            return null;
        }
        LivingEntity owner = resolveLivingOwner(projectile, level);
        if (owner == null || owner == caster || owner.m_20148_().equals(caster.m_20148_())) {
            return null;
        }
        if (!SoulStateHandler.canOrdinaryAffect(owner, caster)) {
            return null;
        }
        return owner;
    }

    /**
     * The start is m_20182_. Swords and waves supply their own predicted movement; other types use
     * m_20184_. Null or non-finite movement becomes zero, which gives a zero-length sweep. Blood
     * spikes and frost shards are cut to their remaining range: movement of length 2.0 with range
     * 0.5 is scaled by 0.25. A null projectile yields a sweep at Vec3.f_82478_.
     */
    public static PredictedSweep predictedSweep(ServerLevel level, Entity projectile) {
        if (projectile == null) {
            return new PredictedSweep(Vec3.f_82478_, Vec3.f_82478_);
        }
        Vec3 start = projectile.m_20182_();
        Vec3 movement;
        if (projectile instanceof SwordProjectileEntity sword) {
            movement = sword.predictedMovementForCountermeasure();
        } else if (projectile instanceof SurgingWaveProjectileEntity wave) {
            movement = wave.predictedMovementForCountermeasure(level);
        } else {
            movement = projectile.m_20184_();
        }
        if (movement == null || !finite(movement)) {
            movement = Vec3.f_82478_;
        }
        if (projectile instanceof BloodSpikeEntity spike) {
            movement = clampLength(movement, spike.remainingRange());
        } else if (projectile instanceof FrostMirrorShardEntity shard) {
            movement = clampLength(movement, shard.remainingRange());
        }
        return new PredictedSweep(start, start.m_82549_(movement));
    }

    /**
     * Returns up to two sweeps in order: a surging wave's launch-clearance segment first, then the
     * travel sweep. Segments with squared length under 1.0e-10 are dropped, so a projectile that
     * is not moving gives an empty list. The returned list is an unmodifiable copy.
     */
    public static List<PredictedSweep> predictedSweeps(ServerLevel level, Entity projectile) {
        List<PredictedSweep> sweeps = new ArrayList<>(2);
        if (projectile instanceof SurgingWaveProjectileEntity wave) {
            SurgingWaveProjectileEntity.CountermeasureSweep clearance =
                    wave.predictedLaunchClearanceForCountermeasure();
            if (clearance != null && clearance.end().m_82546_(clearance.start()).m_82556_() >= 1.0e-10) {
                sweeps.add(new PredictedSweep(clearance.start(), clearance.end()));
            }
        }
        PredictedSweep travel = predictedSweep(level, projectile);
        if (travel.movement().m_82556_() >= 1.0e-10) {
            sweeps.add(travel);
        }
        return List.copyOf(sweeps);
    }

    /**
     * Per-type radius passed to the barrier search; the first matching type wins. Other types use
     * half of m_20205_ floored at 0.1. For example, a width of 0.3 gives 0.15, while a width of
     * 0.1 gives 0.05, which is raised to 0.1.
     */
    public static double countermeasureReach(Entity projectile) {
        if (projectile instanceof SwordProjectileEntity) {
            return 0.75;
        }
        if (projectile instanceof StoneBulletEntity) {
            return 0.55;
        }
        if (projectile instanceof HeavenPiercingConeEntity) {
            return 0.75;
        }
        if (projectile instanceof PalmThunderOrbEntity) {
            return 0.65;
        }
        if (projectile instanceof SwordAuraEntity) {
            return 1.25;
        }
        if (projectile instanceof IceSwordProjectileEntity) {
            return 0.7;
        }
        if (projectile instanceof BloodSpikeEntity) {
            return 0.42;
        }
        if (projectile instanceof FrostMirrorShardEntity) {
            return 0.24;
        }
        if (projectile instanceof KunlunSacredTreeSeedEntity) {
            return 0.28;
        }
        return Math.max(0.1, projectile == null ? 0.0 : projectile.m_20205_() * 0.5);
    }

    /**
     * Only sky-splitting auras and surging waves are adapted; other types or null arguments return
     * unadapted with NaN. Auras take the smallest finite fraction their own method reports over
     * all volumes. Waves cast the sweep from each predicted collision offset. A ray whose start
     * satisfies m_82390_ for a volume returns 0.0 at once; otherwise the earliest intersection
     * across all rays and volumes wins. No hit gives adapted with NaN, which is distinct from
     * unadapted.
     */
    public static AdaptedVolumeContact firstExternalVolumeContact(
            Entity projectile,
            PredictedSweep sweep,
            Iterable<AABB> volumes
    ) {
        if (projectile == null || sweep == null || volumes == null) {
            return AdaptedVolumeContact.unadapted();
        }
        Vec3 start = sweep.start();
        Vec3 end = sweep.end();
        if (projectile instanceof SkySplittingSwordAuraEntity sky) {
            double best = Double.POSITIVE_INFINITY;
            for (AABB volume : volumes) {
                double fraction = sky.firstExternalBarrierContactFraction(volume, start, end);
                if (Double.isFinite(fraction)) {
                    best = Math.min(best, fraction);
                }
            }
            return AdaptedVolumeContact.adapted(best);
        }
        if (projectile instanceof SurgingWaveProjectileEntity wave) {
            double best = Double.POSITIVE_INFINITY;
            for (Vec3 offset : wave.predictedCollisionOffsetsForCountermeasure(sweep.movement())) {
                Vec3 rayStart = start.m_82549_(offset);
                Vec3 rayEnd = end.m_82549_(offset);
                for (AABB volume : volumes) {
                    if (volume.m_82390_(rayStart)) {
                        return AdaptedVolumeContact.adapted(0.0);
                    }
                    Optional<Vec3> hit = volume.m_82371_(rayStart, rayEnd);
                    if (hit.isPresent()) {
                        best = Math.min(best, segmentFraction(rayStart, rayEnd, hit.get()));
                    }
                }
            }
            return AdaptedVolumeContact.adapted(best);
        }
        return AdaptedVolumeContact.unadapted();
    }

    /**
     * Scales movement down to the maximum while keeping its direction, and treats a negative
     * maximum as zero. Non-finite or near-zero lengths are returned unchanged, which avoids
     * dividing by them.
     */
    private static Vec3 clampLength(Vec3 movement, double maximum) {
        double length = movement.m_82553_();
        double bounded = Math.max(0.0, maximum);
        if (!Double.isFinite(length) || length < 1.0e-12 || length <= bounded) {
            return movement;
        }
        return movement.m_82490_(bounded / length);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * True only when no hard contact comes before the countermeasure at countermeasureFraction
     * along start to end, or ties with it. Glacial walls are checked first, then five-peak seals,
     * then rules for each type. Ties within CONTACT_EPSILON go to the hard contact, so a wall at
     * 0.5 beats a countermeasure at 0.5. A non-finite fraction returns false.
     */
    public static boolean isFirstTerminalContact(
            ServerLevel level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            double countermeasureFraction
    ) {
        if (level == null || projectile == null || start == null || end == null
                || !Double.isFinite(countermeasureFraction)) {
            return false;
        }
        Entity owner = com.teldavo.cultivation.event.SectProtectionDomeHandler.barrierProjectileOwner(
                projectile, level);
        double wallFraction = GlacialWallHandler.firstActiveWallContactFraction(
                level, projectile, start, end, owner);
        if (winsHardTie(wallFraction, countermeasureFraction)) {
            return false;
        }
        double peakFraction = FivePeaksSealHandler.firstSolidPeakContactFraction(
                level, projectile, start, end, owner);
        if (winsHardTie(peakFraction, countermeasureFraction)) {
            return false;
        }
        // For waves, a hard contact wins ties. A living contact blocks the countermeasure only
        // when it is earlier by more than epsilon; a missing living contact (non-finite) allows
        // it.
        if (projectile instanceof SurgingWaveProjectileEntity wave) {
            SurgingWaveProjectileEntity.PredictedTerminalContact terminal =
                    wave.predictedTerminalContactForCountermeasure(level, start, end);
            if (winsHardTie(terminal.hardFraction(), countermeasureFraction)) {
                return false;
            }
            return !Double.isFinite(terminal.livingFraction())
                    || terminal.livingFraction() >= countermeasureFraction - CONTACT_EPSILON;
        }
        // Sky-splitting auras skip the block and entity checks and test only the dome barrier,
        // using their reach.
        if (projectile instanceof SkySplittingSwordAuraEntity) {
            LivingEntity skyOwner = owner instanceof LivingEntity living ? living : null;
            com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier =
                    com.teldavo.cultivation.event.SectProtectionDomeHandler.findProjectileBarrier(
                            level, projectile, start, end, skyOwner, countermeasureReach(projectile));
            return barrier == null || !winsHardTie(barrier.fraction(), countermeasureFraction);
        }
        // For other types the checks run in order: block collider clip (fluids ignored), then
        // entities, then the dome barrier. An entity contact blocks only when it is earlier by
        // more than epsilon, so on a tie the countermeasure goes first.
        BlockHitResult solid = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (solid.m_6662_() == HitResult.Type.BLOCK
                && winsHardTie(segmentFraction(start, end, solid.m_82450_()), countermeasureFraction)) {
            return false;
        }
        double entityFraction = GlacialWallHandler.firstEffectiveEntityContactFraction(
                level, projectile, owner, start, end);
        if (Double.isFinite(entityFraction) && entityFraction < countermeasureFraction - CONTACT_EPSILON) {
            return false;
        }
        LivingEntity livingOwner = owner instanceof LivingEntity living ? living : null;
        double reach = countermeasureReach(projectile);
        com.teldavo.cultivation.event.SectProtectionDomeHandler.BarrierHit barrier =
                com.teldavo.cultivation.event.SectProtectionDomeHandler.findProjectileBarrier(
                        level, projectile, start, end, livingOwner, reach);
        return barrier == null || !winsHardTie(barrier.fraction(), countermeasureFraction);
    }

    /** A hard contact at or within epsilon of the candidate fraction takes precedence. */
    private static boolean winsHardTie(double otherFraction, double candidateFraction) {
        // NaN or infinite fractions mean no contact and never win. For example, 0.30000005 against
        // a candidate of 0.3 wins, since it lies within 1e-7.
        return Double.isFinite(otherFraction)
                && otherFraction <= candidateFraction + CONTACT_EPSILON;
    }

    /**
     * Projects the point onto the segment and clamps the parameter to [0, 1]; a degenerate segment
     * gives 0. For example, start (0,0,0), end (4,0,0) and point (1,0,0) give 4/16 = 0.25.
     */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 travel = end.m_82546_(start);
        double lengthSqr = travel.m_82556_();
        if (lengthSqr < 1e-12) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, point.m_82546_(start).m_82526_(travel) / lengthSqr));
    }

    /** Test-only reset of a projectile's countermeasure claim. */
    public static void clearClaimForGameTest(@Nullable Entity projectile) {
        if (projectile == null) {
            return;
        }
        // Removes both keys without checking the owner id, unlike releaseClaim.
        projectile.getPersistentData().m_128473_(LEGACY_PROCESSED_TAG);
        projectile.getPersistentData().m_128473_(CLAIM_OWNER_TAG);
    }

    /**
     * The end is start plus the predicted movement; movement() recomputes end minus start on each
     * call.
     */
    public record PredictedSweep(Vec3 start, Vec3 end) {
        public Vec3 movement() {
            return end.m_82546_(start);
        }
    }

    /**
     * adapted false means the type has no special volume handling and fraction is NaN. adapted
     * true with NaN means the type was handled but nothing was hit.
     */
    public record AdaptedVolumeContact(boolean adapted, double fraction) {
        private static AdaptedVolumeContact unadapted() {
            return new AdaptedVolumeContact(false, Double.NaN);
        }

        private static AdaptedVolumeContact adapted(double fraction) {
            return new AdaptedVolumeContact(true, Double.isFinite(fraction) ? fraction : Double.NaN);
        }
    }
}
