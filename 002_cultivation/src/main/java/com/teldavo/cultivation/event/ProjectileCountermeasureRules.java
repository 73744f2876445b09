/*
 * Decides whether a defensive countermeasure may intercept an incoming projectile, and whether its
 * contact on the projectile's predicted path comes before anything else the projectile would hit.
 * A projectile is claimed by writing two persistent-data markers: the first countermeasure to call
 * tryClaim wins, later callers see isProcessed, and only the claimant can releaseClaim. canCounter
 * filters by projectile type, claim state, owner identity and sect or ally rules.
 * predictedSweep(s) and countermeasureReach describe the next-tick path, and
 * physicalBarrierQueryBounds and firstExternalVolumeContact test barrier volumes against it.
 * isFirstTerminalContact then compares walls, peaks, blocks, entities and sect barriers with the
 * countermeasure's fraction along that path.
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
import com.teldavo.cultivation.entity.TeldavoFireballEntity;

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
 * Shared predicates for projectile-first defense and predictive terrain checks.
 */
public final class ProjectileCountermeasureRules {
	/** Legacy Magnetic Reversal marker, still set and honoured as a claim. */
	public static final String LEGACY_PROCESSED_TAG = "teldavoCultivationMagneticReversalProcessed";
	/** Records which countermeasure claimed the projectile. */
	public static final String CLAIM_OWNER_TAG = "teldavoCultivationProjectileCountermeasureOwner";
	/**
	 * Tolerance for comparing fractions along a sweep. Through winsHardTie, a rival contact up to
	 * this amount later than the countermeasure still beats it.
	 */
	private static final double CONTACT_EPSILON = 1.0e-7D;

	private ProjectileCountermeasureRules() {
	}

	/**
	 * Delegates to the sect dome handler, so countermeasures consider the same projectiles that
	 * barriers do; null never qualifies.
	 */
	public static boolean isEntityProjectile(@Nullable Entity entity) {
		return entity != null && SectProtectionDomeHandler.isBarrierProjectile(entity);
	}

	/**
	 * Meteors and fire lotuses are rejected by counterableOwner whoever owns them.
	 */
	public static boolean isMassImmune(@Nullable Entity entity) {
		return entity instanceof MeteorEntity || entity instanceof BuddhaFireLotusEntity;
	}

	/**
	 * Either marker counts as a claim, so a projectile carrying only the legacy flag reads as
	 * claimed.
	 */
	public static boolean isProcessed(@Nullable Entity projectile) {
		if (projectile == null) {
			return false;
		}
		CompoundTag data = projectile.getPersistentData();
		return data.m_128471_(LEGACY_PROCESSED_TAG) || !data.m_128461_(CLAIM_OWNER_TAG).isEmpty();
	}

	/**
	 * First come, first served. Returns false for a null projectile, when the level flag tested
	 * here is set, for a null or blank id, or when any claim already exists; otherwise it writes
	 * both markers and returns true. Example: after "mirror" claims, a call with "shield" returns
	 * false.
	 */
	public static boolean tryClaim(@Nullable Entity projectile, String countermeasureId) {
		if (projectile == null || projectile.m_9236_().f_46443_ || countermeasureId == null
				|| countermeasureId.isBlank()) {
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
	 * Acts only when the id equals the stored owner, so one countermeasure cannot free another's
	 * claim. Both markers are removed, which makes the projectile claimable again.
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

	/** Reports legacy claims without an owner as "legacy". */
	public static String claimOwner(@Nullable Entity projectile) {
		if (projectile == null) {
			return "";
		}
		CompoundTag data = projectile.getPersistentData();
		// A stored owner id takes precedence. An empty owner with the legacy flag set yields
		// "legacy"; with no flag, the empty owner itself is returned.
		String owner = data.m_128461_(CLAIM_OWNER_TAG);
		return owner.isEmpty() && data.m_128471_(LEGACY_PROCESSED_TAG) ? "legacy" : owner;
	}

	/**
	 * Thunder orbs and surging waves use their own owner lookups. Other types go through the dome
	 * handler's lookup and are accepted only if the result is living. Ice swords fall back to
	 * their own lookup when that yields nothing living. Otherwise the result is null.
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
		return projectile instanceof IceSwordProjectileEntity ice
				? ice.getOwnerEntity(level) : null;
	}

	/**
	 * Checks that the projectile's owner is not in the caster's sect and may be
	 * targeted by an offensive effect from the caster.
	 */
	public static boolean canCounter(ServerLevel level, LivingEntity caster, Entity projectile) {
		LivingEntity owner = counterableOwner(level, caster, projectile);
		if (owner == null) {
			return false;
		}
		// Sect membership is checked before the combat rule, so same-sect owners are rejected even
		// where the combat handler would allow targeting.
		if (SectSavedData.get(level).sameSect(owner, caster)) {
			return false;
		}
		return SectCombatHandler.canTargetOffensiveEffect(owner, caster);
	}

	/** Variant that uses a caller-supplied ally test instead of the sect rules. */
	public static boolean canCounter(ServerLevel level, LivingEntity caster, Entity projectile,
			Predicate<LivingEntity> isFactionAlly) {
		LivingEntity owner = counterableOwner(level, caster, projectile);
		if (owner == null) {
			return false;
		}
		// A null predicate treats no one as an ally, so any owner that passes counterableOwner is
		// accepted. Neither sect data nor the combat handler is consulted in this variant.
		return isFactionAlly == null || !isFactionAlly.test(owner);
	}
	/**
	 * Shared gate for both canCounter variants. Returns null for non-projectiles, mass-immune
	 * types, claimed projectiles, fireballs flagged as terrain-only breaches, projectiles without
	 * a living owner, the caster's own projectiles (same reference or equal m_20148_ values), and
	 * owners the soul-state rule bars from affecting the caster.
	 */
	@Nullable
	private static LivingEntity counterableOwner(ServerLevel level, LivingEntity caster,
			Entity projectile) {
		if (level == null || caster == null || projectile == null || !isEntityProjectile(projectile)
				|| isMassImmune(projectile) || isProcessed(projectile)
				|| (projectile instanceof TeldavoFireballEntity fireball
						&& fireball.isTerrainOnlyObstacleBreach())) {
			return null;
		}
		LivingEntity owner = resolveLivingOwner(projectile, level);
		if (owner == null || owner == caster || owner.m_20148_().equals(caster.m_20148_())
				|| !SoulStateHandler.canOrdinaryAffect(owner, caster)) {
			return null;
		}
		return owner;
	}

	/** Returns the projectile's predicted straight segment for the next tick. */
	public static PredictedSweep predictedSweep(ServerLevel level, Entity projectile) {
		if (projectile == null) {
			// A null projectile yields a sweep whose two ends are the same constant, so its
			// movement has no length.
			return new PredictedSweep(Vec3.f_82478_, Vec3.f_82478_);
		}
		Vec3 start = projectile.m_20182_();
		Vec3 movement;
		// Sword and surging wave projectiles supply their own forecast; every other type uses the
		// value of m_20184_.
		if (projectile instanceof SwordProjectileEntity sword) {
			movement = sword.predictedMovementForCountermeasure();
		} else if (projectile instanceof SurgingWaveProjectileEntity wave) {
			movement = wave.predictedMovementForCountermeasure(level);
		} else {
			movement = projectile.m_20184_();
		}
		// Null or non-finite movement is replaced by the same constant, so later length and
		// fraction arithmetic never sees NaN or infinity.
		if (movement == null || !finite(movement)) {
			movement = Vec3.f_82478_;
		}
		// Blood spikes and frost shards are cut to their remaining range. Example: a movement of
		// length 2.0 with 0.5 range left is scaled by 0.25.
		if (projectile instanceof BloodSpikeEntity spike) {
			movement = clampLength(movement, spike.remainingRange());
		} else if (projectile instanceof FrostMirrorShardEntity shard) {
			movement = clampLength(movement, shard.remainingRange());
		}
		return new PredictedSweep(start, start.m_82549_(movement));
	}

	/** Returns the launch clearance sweep (surging waves only) and the travel sweep, skipping empty ones. */
	public static List<PredictedSweep> predictedSweeps(ServerLevel level,
			Entity projectile) {
		List<PredictedSweep> sweeps = new ArrayList<>(2);
		// The launch clearance goes first, so the list runs in travel order. Both sweeps are
		// dropped when their m_82556_ value is below 1.0e-10. The returned list is unmodifiable
		// and may be empty.
		if (projectile instanceof SurgingWaveProjectileEntity wave) {
			SurgingWaveProjectileEntity.CountermeasureSweep clearance =
					wave.predictedLaunchClearanceForCountermeasure();
			if (clearance != null
					&& clearance.end().m_82546_(clearance.start()).m_82556_() >= 1.0e-10D) {
				sweeps.add(new PredictedSweep(clearance.start(), clearance.end()));
			}
		}
		PredictedSweep travel = predictedSweep(level, projectile);
		if (travel.movement().m_82556_() >= 1.0e-10D) {
			sweeps.add(travel);
		}
		return List.copyOf(sweeps);
	}

	/**
	 * Per-type radius for barrier lookups; the first matching instanceof check wins. In the
	 * fallback, an entity 0.1 wide gives 0.05, which is raised to 0.1, and null also gives 0.1.
	 */
	public static double countermeasureReach(Entity projectile) {
		if (projectile instanceof SwordProjectileEntity) {
			return 0.75D;
		}
		if (projectile instanceof StoneBulletEntity) {
			return 0.55D;
		}
		if (projectile instanceof HeavenPiercingConeEntity) {
			return 0.75D;
		}
		if (projectile instanceof PalmThunderOrbEntity) {
			return 0.65D;
		}
		if (projectile instanceof SwordAuraEntity) {
			return 1.25D;
		}
		if (projectile instanceof IceSwordProjectileEntity) {
			return 0.7D;
		}
		if (projectile instanceof BloodSpikeEntity) {
			return 0.42D;
		}
		if (projectile instanceof FrostMirrorShardEntity) {
			return 0.24D;
		}
		if (projectile instanceof KunlunSacredTreeSeedEntity) {
			return 0.28D;
		}
		// Fallback: half the bounding box width, at least 0.1.
		return Math.max(0.1D, projectile == null ? 0.0D : projectile.m_20205_() * 0.5D);
	}

	/** Returns a broad-phase box around the swept projectile for physical volume barriers. */
	public static AABB physicalBarrierQueryBounds(Entity projectile, Vec3 start, Vec3 end,
			double reachRadius) {
		// Null endpoints give a degenerate box instead of throwing.
		if (start == null || end == null) {
			return new AABB(Vec3.f_82478_, Vec3.f_82478_);
		}
		// The sky splitting aura supplies its own bounds and ignores reachRadius.
		if (projectile instanceof SkySplittingSwordAuraEntity sky) {
			return sky.externalBarrierSweepBounds(start, end);
		}
		// A negative reach clamps to 0, and 0.0001 is added on top before m_82400_ is applied.
		double reach = Math.max(0.0D, reachRadius);
		AABB bounds = new AABB(start, end).m_82400_(reach + 0.0001D);
		// For surging waves, the box of each offset-shifted segment is combined in, so the query
		// covers the wave's width and not only its centre segment.
		if (projectile instanceof SurgingWaveProjectileEntity wave) {
			Vec3 movement = end.m_82546_(start);
			for (Vec3 offset : wave.predictedCollisionOffsetsForCountermeasure(movement)) {
				bounds = bounds.m_82367_(new AABB(start.m_82549_(offset), end.m_82549_(offset))
						.m_82400_(reach + 0.0001D));
			}
		}
		return bounds;
	}

	/**
	 * Evaluates external volumes with the projectile's actual shape for projectiles
	 * that need it (sky splitting aura, surging wave); all others are unadapted.
	 */
	public static AdaptedVolumeContact firstExternalVolumeContact(Entity projectile,
			PredictedSweep sweep, Iterable<AABB> volumes) {
		// Null inputs return unadapted, like types without shape handling, so callers fall back to
		// their own test.
		if (projectile == null || sweep == null || volumes == null) {
			return AdaptedVolumeContact.unadapted();
		}
		Vec3 start = sweep.start();
		Vec3 end = sweep.end();
		// Keeps the smallest finite fraction over all volumes. A NaN or infinite result is
		// skipped, and no contact at all becomes NaN through adapted.
		if (projectile instanceof SkySplittingSwordAuraEntity sky) {
			double best = Double.POSITIVE_INFINITY;
			for (AABB volume : volumes) {
				double fraction = sky.firstExternalBarrierContactFraction(volume,
						start, end);
				if (Double.isFinite(fraction)) {
					best = Math.min(best, fraction);
				}
			}
			return AdaptedVolumeContact.adapted(best);
		}
		// Traces one shifted segment per collision offset against each volume. When m_82390_
		// accepts a shifted start, fraction 0 is returned at once. Otherwise the hit point is
		// mapped onto its shifted segment. Every shifted segment shares the sweep's direction and
		// length, so that fraction also applies to the sweep.
		if (projectile instanceof SurgingWaveProjectileEntity wave) {
			double best = Double.POSITIVE_INFINITY;
			for (Vec3 offset : wave.predictedCollisionOffsetsForCountermeasure(
					sweep.movement())) {
				Vec3 rayStart = start.m_82549_(offset);
				Vec3 rayEnd = end.m_82549_(offset);
				for (AABB volume : volumes) {
					if (volume.m_82390_(rayStart)) {
						return AdaptedVolumeContact.adapted(0.0D);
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
	 * Caps movement at maximum, and a negative maximum clamps to 0. A non-finite length or one
	 * below 1e-12 is returned unchanged, so there is never a division by it. Example: length 4
	 * with maximum 1 is multiplied by 0.25.
	 */
	private static Vec3 clampLength(Vec3 movement, double maximum) {
		double length = movement.m_82553_();
		double bounded = Math.max(0.0D, maximum);
		if (!Double.isFinite(length) || length < 1.0e-12D || length <= bounded) {
			return movement;
		}
		return movement.m_82490_(bounded / length);
	}

	private static boolean finite(Vec3 value) {
		return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
	}

	/**
	 * Checks that no glacial wall, solid peak, terrain block, effective entity or
	 * sect barrier is reached before the countermeasure contact fraction.
	 */
	public static boolean isFirstTerminalContact(ServerLevel level, Entity projectile,
			Vec3 start, Vec3 end, double countermeasureFraction) {
		// Null arguments or a non-finite fraction make the countermeasure lose. Each rival contact
		// that comes first returns false.
		if (level == null || projectile == null || start == null || end == null
				|| !Double.isFinite(countermeasureFraction)) {
			return false;
		}
		Entity owner = SectProtectionDomeHandler.barrierProjectileOwner(projectile, level);
		double wallFraction = GlacialWallHandler.firstActiveWallContactFraction(level, projectile,
				start, end, owner);
		// Walls and peaks win ties. Example: a wall at 0.5 against 0.5000001 gives 0.5 <=
		// 0.5000002, so the result is false.
		if (winsHardTie(wallFraction, countermeasureFraction)) {
			return false;
		}
		double peakFraction = FivePeaksSealHandler.firstSolidPeakContactFraction(level, projectile,
				start, end, owner);
		if (winsHardTie(peakFraction, countermeasureFraction)) {
			return false;
		}
		// Surging wave hard contacts win ties. A living contact blocks only when it is strictly
		// earlier than countermeasureFraction minus CONTACT_EPSILON, so a living contact at 0.4
		// against 0.4 still lets the countermeasure win.
		if (projectile instanceof SurgingWaveProjectileEntity wave) {
			SurgingWaveProjectileEntity.PredictedTerminalContact terminal =
					wave.predictedTerminalContactForCountermeasure(level, start, end);
			if (winsHardTie(terminal.hardFraction(), countermeasureFraction)) {
				return false;
			}
			return !Double.isFinite(terminal.livingFraction())
					|| terminal.livingFraction() >= countermeasureFraction - CONTACT_EPSILON;
		}
		if (projectile instanceof SkySplittingSwordAuraEntity) {
			// Only the sect barrier is checked for this projectile type.
			LivingEntity skyOwner = owner instanceof LivingEntity living ? living : null;
			// A null barrier means nothing blocks the aura.
			SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler
					.findProjectileBarrier(level, projectile, start, end, skyOwner,
							countermeasureReach(projectile));
			return barrier == null || !winsHardTie(barrier.fraction(), countermeasureFraction);
		}
		// Block colliders are traced with fluids ignored, and the hit point is converted to a
		// fraction for the tie rule.
		BlockHitResult solid = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, projectile));
		if (solid.m_6662_() == HitResult.Type.BLOCK
				&& winsHardTie(segmentFraction(start, end, solid.m_82450_()),
						countermeasureFraction)) {
			return false;
		}
		double entityFraction = GlacialWallHandler.firstEffectiveEntityContactFraction(level,
				projectile, owner, start, end);
		// Like living contacts, an entity must be earlier by more than CONTACT_EPSILON to win, so
		// ties go to the countermeasure, unlike walls, peaks, blocks and barriers.
		if (Double.isFinite(entityFraction)
				&& entityFraction < countermeasureFraction - CONTACT_EPSILON) {
			return false;
		}
		// A non-living owner is passed to the barrier lookup as null.
		LivingEntity livingOwner = owner instanceof LivingEntity living ? living : null;
		double reach = countermeasureReach(projectile);
		SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findProjectileBarrier(level,
				projectile, start, end, livingOwner, reach);
		return barrier == null || !winsHardTie(barrier.fraction(), countermeasureFraction);
	}

	/**
	 * A NaN or infinite rival fraction means there is no rival contact, so it never wins.
	 */
	private static boolean winsHardTie(double otherFraction, double candidateFraction) {
		return Double.isFinite(otherFraction)
				&& otherFraction <= candidateFraction + CONTACT_EPSILON;
	}

	/**
	 * Projects point onto start-end and clamps the result to [0, 1]; a near-zero segment returns
	 * 0. Example: start (0,0,0), end (4,0,0) and point (1,2,0) give 4 / 16 = 0.25.
	 */
	private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
		Vec3 travel = end.m_82546_(start);
		double lengthSqr = travel.m_82556_();
		if (lengthSqr < 1.0e-12D) {
			return 0.0D;
		}
		return Math.max(0.0D, Math.min(1.0D,
				point.m_82546_(start).m_82526_(travel) / lengthSqr));
	}

	/**
	 * Removes both markers whoever owns the claim, unlike releaseClaim.
	 */
	public static void clearClaimForGameTest(@Nullable Entity projectile) {
		if (projectile == null) {
			return;
		}
		projectile.getPersistentData().m_128473_(LEGACY_PROCESSED_TAG);
		projectile.getPersistentData().m_128473_(CLAIM_OWNER_TAG);
	}

	/** Straight movement segment from start to end. */
	public record PredictedSweep(Vec3 start, Vec3 end) {
		/**
		 * Recomputed from the endpoints on each call.
		 */
		public Vec3 movement() {
			return this.end.m_82546_(this.start);
		}
	}

	/**
	 * Shape-specific volume contact result. Unadapted results carry NaN; adapted
	 * results carry NaN when no contact was found.
	 */
	public record AdaptedVolumeContact(boolean adapted, double fraction) {
		/**
		 * Tells the caller to run its own contact test; the fraction is NaN.
		 */
		private static AdaptedVolumeContact unadapted() {
			return new AdaptedVolumeContact(false, Double.NaN);
		}

		/**
		 * Non-finite input, including the POSITIVE_INFINITY seed left when nothing hit, is stored
		 * as NaN, so an adapted miss is a NaN fraction.
		 */
		private static AdaptedVolumeContact adapted(double fraction) {
			return new AdaptedVolumeContact(true, Double.isFinite(fraction) ? fraction : Double.NaN);
		}
	}
}
