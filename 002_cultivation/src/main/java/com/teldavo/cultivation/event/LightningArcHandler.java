/*
 * Casts a chained lightning strike for a living caster. It first picks a target, either the one
 * supplied or the best entity ranked inside an aiming cone, and then resolves up to three targets
 * in order. Each jump after the first goes to the nearest valid, not yet selected entity within
 * chain range, at a damage that shrinks by a fixed factor per jump. Every segment is traced
 * against solid blocks and spell barriers, and a block, personal shield or sect dome that lies no
 * farther than the target ends the chain. The nodes, hits and stop reason are returned, and the
 * nodes are also sent to clients with a non-zero visual seed. Public single-hit helpers apply the
 * same barrier and target rules for other spells, and AreaBarrierPulseContext lets the targets of
 * one area pulse share dome state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.network.LightningArcVisualPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Deterministic execution for the Lightning Arc jump chain.
 * Each entity is struck at most once per cast.
 */
public final class LightningArcHandler {
	/**
	 * Reach in blocks for the first target. isWithinPrimaryRange uses it squared, and
	 * findCrosshairPrimary passes it as the aim-assist range.
	 */
	public static final double PRIMARY_RANGE = 40.0;
	/**
	 * Radius around the current target's center in which findNextTarget looks for the next jump.
	 * It also pads the broad-phase scan box in rankConeCandidates.
	 */
	public static final double CHAIN_RANGE = 5.0;
	/**
	 * Jumps after the first target. resolveChain bounds its loop by MAX_TARGETS instead, which
	 * counts the first target too.
	 */
	public static final int MAX_CHAIN_JUMPS = 2;
	/**
	 * Total targets a chain can strike. The node list is sized one larger to leave room for a
	 * barrier contact.
	 */
	public static final int MAX_TARGETS = 3;
	/**
	 * Damage factor applied once per jump index. A base of 10 gives 10, 7 and 4.9 before
	 * SpellScalingHelper scaling.
	 */
	public static final float CHAIN_DAMAGE_MULTIPLIER = 0.70F;
	/**
	 * Half-angle of the aim-assist cone. AIM_ASSIST_MIN_DOT converts it to a cosine.
	 */
	public static final double AIM_ASSIST_MAX_ANGLE_DEGREES = 20.0;
	/**
	 * Largest allowed distance, in blocks, between the aim ray and a candidate's bounding box.
	 */
	public static final double AIM_ASSIST_MAX_LATERAL = 4.0;

	/**
	 * Growth applied to each side of a candidate box for the crosshair test. Only that test lets
	 * invisible or allied candidates through.
	 */
	private static final double TARGET_INFLATION = 0.35;
	/**
	 * Tolerance used for ties between segment fractions and as padding on squared-range bounds. It
	 * is also the threshold below which an axis delta counts as zero.
	 */
	private static final double CONTACT_EPSILON = 1.0e-6;
	/**
	 * Nudge along the ray used to step into and then out of a barrier block, so the next clip
	 * starts beyond that block's face.
	 */
	private static final double RAY_ADVANCE_EPSILON = 1.0e-4;
	/**
	 * Cap on how many barrier blocks firstSolidBlock steps through. The loop can run up to 65
	 * clips, counting 0 to 64 inclusive.
	 */
	private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
	/**
	 * Seed used when the caster is null or its random source returns 0, which keeps every visual
	 * seed non-zero.
	 */
	private static final int NON_ZERO_SEED_FALLBACK = 0x4C415243;
	/**
	 * Cosine of the cone half-angle, about 0.9397 for 20 degrees. A candidate whose contact
	 * direction has a smaller dot product lies outside the cone.
	 */
	private static final double AIM_ASSIST_MIN_DOT = Math.cos(Math.toRadians(AIM_ASSIST_MAX_ANGLE_DEGREES));
	/**
	 * Width in radians of the angle buckets. A deviation of 0.01234 rad rounds to bucket 123, so
	 * candidates within roughly 0.0001 rad of each other are ordered by distance and then by
	 * entity id.
	 */
	private static final double AIM_ASSIST_ANGLE_BUCKET = 1.0e-4;
	/**
	 * Iterations of the ternary search in closestRayParameter. Each iteration keeps two thirds of
	 * the interval, so a 40-block range narrows to about 1.4e-7 blocks.
	 */
	private static final int AIM_ASSIST_SEARCH_ITERATIONS = 48;
	/**
	 * Depth the aim contact sits inside the box so that it never lies exactly on a face.
	 * insetClamp caps it at a quarter of the box width on each axis.
	 */
	private static final double AIM_ASSIST_CONTACT_INSET = 0.02;
	/**
	 * Only this many of the top-ranked cone candidates get a raycast, which keeps the cost of
	 * line-of-sight checks bounded.
	 */
	private static final int AIM_ASSIST_MAX_LINE_OF_SIGHT_TESTS = 8;

	private LightningArcHandler() {
	}

	/**
	 * Why a cast or a single hit ended. COMPLETED also covers running out of chain targets and
	 * reaching MAX_TARGETS.
	 */
	public enum StopReason {
		COMPLETED,
		NO_TARGET,
		CASTER_STOPPED,
		SOLID_BLOCK,
		PERSONAL_SHIELD,
		SECT_DOME,
		INVALID_TARGET
	}

	/**
	 * One applied strike. attemptedDamage is the amount passed in, and hurtAccepted is the result
	 * of the hurt call, which is false when a personal shield intercepted the hit.
	 */
	public record TargetHit(
			int entityId,
			UUID targetId,
			Vec3 position,
			float attemptedDamage,
			boolean hurtAccepted) {
	}

	/**
	 * A locked entity together with the point inside its box that a beam should end at.
	 */
	public record AimAssistTarget(LivingEntity target, Vec3 contact) {
	}

	/**
	 * Result of resolving one direct lightning hit at a precomputed contact.
	 */
	public record ResolvedLightningHit(
			boolean validTarget,
			boolean shieldIntercepted,
			boolean hurtAccepted,
			StopReason stopReason,
			@Nullable Vec3 contact) {
		/**
		 * The result carries no contact, so struckSomething reports false for it.
		 */
		private static ResolvedLightningHit stopped(StopReason reason) {
			return new ResolvedLightningHit(false, false, false, reason, null);
		}

		/**
		 * SOLID_BLOCK and INVALID_TARGET results are built without a contact, so only valid
		 * targets and barrier stops count as strikes.
		 */
		public boolean struckSomething() {
			return contact != null && (validTarget
					|| stopReason == StopReason.PERSONAL_SHIELD
					|| stopReason == StopReason.SECT_DOME);
		}
	}

	/**
	 * Shared barrier state for one area pulse: a dome that was hit stays in effect for later targets of the
	 * same pulse and is consumed only once.
	 */
	public static final class AreaBarrierPulseContext {
		/**
		 * Dome snapshots keyed by dome core position. putIfAbsent keeps the first snapshot for
		 * each core, so later targets in the pulse still meet the dome as it was first hit.
		 */
		private final Map<BlockPos, SectProtectionDomeHandler.DomeBarrierSnapshot> domeSnapshots = new LinkedHashMap<>();
		/**
		 * Cores already charged during this pulse. The return value of Set.add decides whether a
		 * hit charges the dome.
		 */
		private final Set<BlockPos> consumedDomeCores = new LinkedHashSet<>();

		/**
		 * Picks between the live barrier lookup and the retained dome snapshots. A retained hit
		 * wins only when it is nearer by more than CONTACT_EPSILON: retained 0.30 beats live 0.50,
		 * while 0.50 against 0.50 keeps the live hit.
		 */
		@Nullable
		private SectProtectionDomeHandler.BarrierHit selectBarrier(
				ServerLevel level,
				LivingEntity caster,
				Vec3 start,
				Vec3 end) {
			SectProtectionDomeHandler.BarrierHit live = SectProtectionDomeHandler.findSpellBarrier(
					level, caster, start, end);
			SectProtectionDomeHandler.BarrierHit retained = SectProtectionDomeHandler
					.findSnapshotSpellDomeBarrier(domeSnapshots.values(), start, end);
			if (retained != null && (live == null
					|| retained.fraction() < live.fraction() - CONTACT_EPSILON)) {
				return retained;
			}
			return live;
		}

		/**
		 * Personal shields are charged on every call. A dome is first recorded as a snapshot and
		 * is then charged only on its first hit in the pulse.
		 */
		private void consumeSelectedBarrier(
				ServerLevel level,
				SectProtectionDomeHandler.BarrierHit barrier,
				float damage,
				Entity attackSource,
				LivingEntity fallbackAttacker) {
			if (barrier == null) {
				return;
			}
			if (barrier.isPersonalShield()) {
				SectProtectionDomeHandler.consumeSpellBarrierHit(
						level, barrier, damage, attackSource, fallbackAttacker);
				return;
			}
			var dome = barrier.dome();
			if (dome == null) {
				return;
			}
			// Key every hit on the same dome to one position so that the snapshot map and the
			// consumed set agree.
			BlockPos core = dome.m_58899_().m_7949_();
			var snapshot = SectProtectionDomeHandler.snapshotSpellDomeBarrier(barrier);
			if (snapshot != null) {
				domeSnapshots.putIfAbsent(core, snapshot);
			}
			// A duplicate core is ignored here, which keeps a dome from being charged more than
			// once by one pulse.
			if (consumedDomeCores.add(core)) {
				SectProtectionDomeHandler.consumeSpellBarrierHit(
						level, barrier, damage, attackSource, fallbackAttacker);
			}
		}
	}

	/**
	 * Contact points in strike order, ending with the barrier contact when a barrier stopped the
	 * chain. The compact constructor copies both lists into immutable lists, maps null lists to
	 * empty ones and maps a null reason to COMPLETED.
	 */
	public record CastResult(
			List<Vec3> nodes,
			List<TargetHit> targetHits,
			StopReason stopReason,
			int visualSeed) {
		public CastResult {
			nodes = nodes == null ? List.of() : List.copyOf(nodes);
			targetHits = targetHits == null ? List.of() : List.copyOf(targetHits);
			stopReason = stopReason == null ? StopReason.COMPLETED : stopReason;
		}

		public boolean emptyCast() {
			return nodes.isEmpty() && targetHits.isEmpty();
		}

		/**
		 * Counts only the hits whose hurt call was accepted. Shield-intercepted hits carry false
		 * and are left out.
		 */
		public int damagedTargetCount() {
			return (int) targetHits.stream().filter(TargetHit::hurtAccepted).count();
		}
	}

	/**
	 * Widens the player to LivingEntity so the no-preference path is used.
	 */
	public static CastResult cast(ServerPlayer caster) {
		return cast((LivingEntity) caster);
	}

	public static CastResult cast(LivingEntity caster) {
		return cast(caster, null);
	}

	/**
	 * nextVisualSeed accepts null, so the seed is drawn before validation and even the early
	 * returns carry a non-zero seed.
	 */
	public static CastResult cast(LivingEntity caster, @Nullable LivingEntity preferredPrimary) {
		int visualSeed = nextVisualSeed(caster);
		if (caster == null || !caster.m_6084_() || !(caster.m_9236_() instanceof ServerLevel level)) {
			return emptyResult(StopReason.NO_TARGET, visualSeed);
		}
		if (TimeStasisHandler.isEntityStopped(caster)) {
			return emptyResult(StopReason.CASTER_STOPPED, visualSeed);
		}

		// A supplied target skips aim-assist ranking and the line-of-sight test. Only combat
		// validity and range are checked here, and resolveChain then traces the actual path.
		PrimarySelection primary = preferredPrimary == null
				? findCrosshairPrimary(caster, level)
				: selectPreferredPrimary(caster, preferredPrimary);
		// When no target is found, the empty-cast sound plays and a packet with an empty node list
		// goes out along the caster's facing direction.
		if (primary == null) {
			CastResult result = emptyResult(StopReason.NO_TARGET, visualSeed);
			playEmptyCastSound(level, caster);
			LightningArcVisualPacket.send(level, caster, caster.m_20154_(), result.nodes(), result.visualSeed());
			return result;
		}

		CastResult result = resolveChain(level, caster, primary, visualSeed);
		// No nodes at this point means the first segment met a plain solid block or an invalid
		// target.
		if (result.nodes().isEmpty()) {
			playEmptyCastSound(level, caster);
		}
		// The direction sent is the vector from the first segment's start to the first target's
		// contact.
		LightningArcVisualPacket.send(
				level,
				caster,
				primary.targetContact().m_82546_(primary.start()),
				result.nodes(),
				result.visualSeed());
		return result;
	}

	/** Checks whether the target can still be chosen as the first arc target. */
	public static boolean canSelectPrimary(LivingEntity caster, LivingEntity target) {
		// Uses the same gates as cast, but summon-owner friendliness rejects the target outright
		// here, unlike aim assist, which excludes friendly entities only when they are off the
		// crosshair. The path test ends at the body center.
		if (caster == null || !caster.m_6084_() || caster.m_213877_()
				|| !(caster.m_9236_() instanceof ServerLevel level)
				|| TimeStasisHandler.isEntityStopped(caster)
				|| !isCombatValidTarget(caster, target)
				|| !isWithinPrimaryRange(caster, target)) {
			return false;
		}
		if (SummonOwnerRules.isFriendlyTo(caster, target)) {
			return false;
		}
		return hasClearLightningPath(
				level, caster, caster.m_146892_(), centerOf(target));
	}

	/**
	 * Returns the best-ranked aim-assist target with a clear lightning path, or null.
	 */
	@Nullable
	public static AimAssistTarget acquireAimAssistTarget(
			ServerLevel level,
			LivingEntity caster,
			double range,
			Predicate<LivingEntity> validity) {
		// Requests a single lock and unwraps it, returning null for an empty result.
		List<AimAssistTarget> acquired = acquireAimAssistTargets(level, caster, range, validity, 1);
		return acquired.isEmpty() ? null : acquired.get(0);
	}

	/**
	 * Returns up to {@code maxTargets} deterministic lightning-cone locks, ordered by angle, distance and
	 * entity id. Only the first few ranked candidates get a line-of-sight test, which bounds the raycast cost.
	 */
	public static List<AimAssistTarget> acquireAimAssistTargets(
			ServerLevel level,
			LivingEntity caster,
			double range,
			Predicate<LivingEntity> validity,
			int maxTargets) {
		// A non-finite or non-positive range, a caster in another level or a non-positive
		// maxTargets all return an empty immutable list.
		if (level == null
				|| caster == null
				|| validity == null
				|| !Double.isFinite(range)
				|| range <= 0.0
				|| caster.m_9236_() != level
				|| maxTargets <= 0) {
			return List.of();
		}

		Vec3 start = caster.m_146892_();
		// A zero-length or non-finite facing vector gives a null direction, and nothing can be
		// aimed.
		Vec3 direction = safeDirection(caster.m_20154_());
		if (direction == null || !isFinite(start)) {
			return List.of();
		}

		List<ConeCandidate> ranked = rankConeCandidates(level, caster, start, direction, range, validity);
		// The raycast budget does not depend on maxTargets. With 12 ranked candidates of which the
		// first 8 are blocked, the result is empty even if the ninth is clear.
		int examined = Math.min(ranked.size(), AIM_ASSIST_MAX_LINE_OF_SIGHT_TESTS);
		List<AimAssistTarget> acquired = new ArrayList<>(Math.min(maxTargets, examined));
		// Candidates are taken in ranking order, so the first accepted lock is always the
		// best-ranked one that has a clear path.
		for (int index = 0; index < examined && acquired.size() < maxTargets; index++) {
			ConeCandidate candidate = ranked.get(index);
			if (hasClearLightningPath(level, caster, start, candidate.contact())) {
				acquired.add(new AimAssistTarget(candidate.target(), candidate.contact()));
			}
		}
		return List.copyOf(acquired);
	}

	public static boolean isValidLightningTarget(LivingEntity caster, LivingEntity target) {
		return isCombatValidTarget(caster, target);
	}

	/**
	 * Resolves one lightning strike: a nearer solid block or barrier stops it, an active Water Prison takes
	 * the hit, then personal shields and ordinary damage.
	 */
	public static ResolvedLightningHit resolveSingleLightningHit(
			ServerLevel level,
			Entity directSource,
			LivingEntity caster,
			Vec3 origin,
			LivingEntity target,
			float damage,
			@Nullable AreaBarrierPulseContext barrierPulse) {
		// With no explicit contact, the strike aims at the target's body center.
		return resolveSingleLightningHit(
				level, directSource, caster, origin, target, damage, barrierPulse, null);
	}

	public static ResolvedLightningHit resolveSingleLightningHit(
			ServerLevel level,
			Entity directSource,
			LivingEntity caster,
			Vec3 origin,
			LivingEntity target,
			float damage,
			@Nullable AreaBarrierPulseContext barrierPulse,
			@Nullable Vec3 explicitContact) {
		// Every rejected input, including non-positive damage, yields INVALID_TARGET with no
		// contact and changes nothing.
		if (level == null || directSource == null || caster == null || origin == null
				|| target == null || directSource.m_9236_() != level
				|| caster.m_9236_() != level || target.m_9236_() != level
				|| !isFinite(origin) || damage <= 0.0F || !isCombatValidTarget(caster, target)) {
			return ResolvedLightningHit.stopped(StopReason.INVALID_TARGET);
		}

		Vec3 targetContact = contactOrCenter(target, explicitContact);
		BlockHitResult solid = firstSolidBlock(level, origin, targetContact, caster);
		// A pulse context keeps dome snapshots alive across targets. Without one, each call sees
		// only the live barrier.
		SectProtectionDomeHandler.BarrierHit barrier = barrierPulse == null
				? SectProtectionDomeHandler.findSpellBarrier(level, caster, origin, targetContact)
				: barrierPulse.selectBarrier(level, caster, origin, targetContact);
		// Here the segment ends at the contact, so targetFraction is 1.0, or 0.0 when the origin
		// coincides with the contact. A block therefore wins whenever it lies no farther than the
		// barrier.
		if (solidContactWins(origin, targetContact, targetContact, solid, barrier)) {
			// A block that belongs to the selected dome's shell counts as a dome hit. The dome is
			// charged, and the contact is the block's hit location.
			if (isSelectedDomeShell(level, solid, barrier)) {
				consumeAreaBarrierOnce(level, barrier, damage, barrierPulse, directSource, caster);
				return new ResolvedLightningHit(
						false, barrier.isPersonalShield(), false, StopReason.SECT_DOME, solid.m_82450_());
			}
			// Any other solid block stops the strike without a contact or any side effect.
			return ResolvedLightningHit.stopped(StopReason.SOLID_BLOCK);
		}

		double targetFraction = segmentFraction(origin, targetContact, targetContact);
		double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
		// A tie goes to the barrier. A shield or dome at the same fraction as the target absorbs
		// the hit and is charged.
		if (barrierFraction <= targetFraction + CONTACT_EPSILON) {
			consumeAreaBarrierOnce(level, barrier, damage, barrierPulse, directSource, caster);
			return new ResolvedLightningHit(
					false,
					barrier.isPersonalShield(),
					false,
					barrier.isPersonalShield() ? StopReason.PERSONAL_SHIELD : StopReason.SECT_DOME,
					barrier.hitPos());
		}

		// applyTarget handles Water Prison redirection, the sect offensive gate, personal shields
		// and ordinary damage, in that order.
		TargetApplication application = applyTarget(directSource, caster, target, targetContact, damage);
		if (!application.valid() || application.hit() == null) {
			return ResolvedLightningHit.stopped(StopReason.INVALID_TARGET);
		}
		// A shield intercept still counts as a valid target, but it reports PERSONAL_SHIELD and
		// hurtAccepted false.
		return new ResolvedLightningHit(
				true,
				application.shieldIntercepted(),
				application.hit().hurtAccepted(),
				application.shieldIntercepted() ? StopReason.PERSONAL_SHIELD : StopReason.COMPLETED,
				targetContact);
	}

	/**
	 * Non-mutating check of whether {@link #resolveSingleLightningHit} would strike the target or a barrier
	 * in front of it.
	 */
	public static boolean canResolveSingleLightningHit(
			ServerLevel level,
			LivingEntity caster,
			Vec3 origin,
			LivingEntity target,
			@Nullable Vec3 explicitContact) {
		// Mirrors resolveSingleLightningHit without charging anything. It always uses the live
		// barrier lookup and ignores damage.
		if (level == null || caster == null || origin == null || target == null
				|| caster.m_9236_() != level || target.m_9236_() != level
				|| !isFinite(origin) || !isCombatValidTarget(caster, target)) {
			return false;
		}
		Vec3 targetContact = contactOrCenter(target, explicitContact);
		BlockHitResult solid = firstSolidBlock(level, origin, targetContact, caster);
		SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(
				level, caster, origin, targetContact);
		if (solidContactWins(origin, targetContact, targetContact, solid, barrier)) {
			// In the solid-block case, only the selected dome's shell counts as something struck.
			return isSelectedDomeShell(level, solid, barrier);
		}
		double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
		if (barrierFraction <= segmentFraction(origin, targetContact, targetContact) + CONTACT_EPSILON) {
			// A barrier in front of the target would be struck, so the answer is true.
			return true;
		}
		// Matches applyTarget's gates: an active prison takes the hit, and otherwise the sect
		// offensive check decides. A shield intercept still counts as a strike, so shields are not
		// consulted.
		return WaterPrisonHandler.findActivePrison(level, target) != null
				|| SectCombatHandler.canApplyOffensiveEffect(caster, target);
	}

	private static Vec3 contactOrCenter(LivingEntity target, @Nullable Vec3 explicitContact) {
		// A non-finite explicit contact is ignored, and the center is used.
		return explicitContact != null && isFinite(explicitContact)
				? explicitContact
				: centerOf(target);
	}

	/**
	 * Plays the contact sounds of a first-jump strike at the given point.
	 */
	public static void playArcContactSounds(ServerLevel level, LivingEntity caster, Vec3 contact) {
		if (level == null || caster == null || contact == null) {
			return;
		}
		// Jump index 0 plays at full volume with no pitch lift.
		playContactSounds(level, caster, contact, 0);
	}

	public static void playArcEmptyCastSound(ServerLevel level, LivingEntity caster) {
		if (level == null || caster == null) {
			return;
		}
		playEmptyCastSound(level, caster);
	}

	public static int nextArcVisualSeed(@Nullable LivingEntity caster) {
		return nextVisualSeed(caster);
	}

	private static CastResult resolveChain(
			ServerLevel level,
			LivingEntity caster,
			PrimarySelection primary,
			int visualSeed) {
		List<Vec3> nodes = new ArrayList<>(MAX_TARGETS + 1);
		List<TargetHit> targetHits = new ArrayList<>(MAX_TARGETS);
		// A target's UUID is marked before its segment is resolved, so later jumps can never
		// return to it.
		Set<UUID> selectedTargets = new LinkedHashSet<>();
		LivingEntity current = primary.target();
		Vec3 segmentStart = primary.start();
		Vec3 segmentEnd = primary.end();
		Vec3 targetContact = primary.targetContact();

		for (int index = 0; index < MAX_TARGETS; index++) {
			selectedTargets.add(current.m_20148_());
			// Damage depends only on the jump index, so the first target takes index 0 damage even
			// if it is the only one.
			float damage = damageForIndex(caster, index);
			SegmentResolution segment = resolveSegment(
					level, caster, segmentStart, segmentEnd, targetContact, damage);
			// A barrier stop records its contact as the final node and plays the sound there. A
			// plain solid block ends the chain without adding a node.
			if (segment.kind() != SegmentKind.TARGET) {
				if (segment.kind() == SegmentKind.PERSONAL_SHIELD
						|| segment.kind() == SegmentKind.SECT_DOME) {
					nodes.add(segment.contact());
					playContactSounds(level, caster, segment.contact(), index);
				}
				return result(nodes, targetHits, segment.stopReason(), visualSeed);
			}

			// The caster is the direct source here, so applyTarget builds a direct lightning
			// damage source.
			Vec3 targetNode = targetContact;
			TargetApplication application = applyTarget(caster, current, targetNode, damage);
			// An invalid target ends the chain without a node, while earlier nodes and hits stay
			// in the result.
			if (!application.valid()) {
				return result(nodes, targetHits, StopReason.INVALID_TARGET, visualSeed);
			}

			nodes.add(targetNode);
			targetHits.add(application.hit());
			playContactSounds(level, caster, targetNode, index);
			// A shield intercept records the node and the hit, then ends the chain.
			if (application.shieldIntercepted()) {
				return result(nodes, targetHits, StopReason.PERSONAL_SHIELD, visualSeed);
			}
			// At index 2, the third target, the chain is complete.
			if (index >= MAX_TARGETS - 1) {
				return result(nodes, targetHits, StopReason.COMPLETED, visualSeed);
			}

			// The next search is centered on the target just struck and excludes every UUID
			// selected so far.
			LivingEntity next = findNextTarget(level, caster, current, selectedTargets);
			if (next == null) {
				return result(nodes, targetHits, StopReason.COMPLETED, visualSeed);
			}
			// Later segments run from center to center, so the end point and the contact coincide.
			segmentStart = centerOf(current);
			segmentEnd = centerOf(next);
			targetContact = segmentEnd;
			current = next;
		}

		return result(nodes, targetHits, StopReason.COMPLETED, visualSeed);
	}

	/**
	 * Shortcut used by the chain, where the caster is its own direct source.
	 */
	private static TargetApplication applyTarget(
			LivingEntity caster,
			LivingEntity target,
			Vec3 targetNode,
			float damage) {
		return applyTarget(caster, caster, target, targetNode, damage);
	}

	/**
	 * Order matters: an active Water Prison takes the hit before the sect gate and shields are
	 * checked. Otherwise the sect gate runs, then the personal shield, then ordinary damage.
	 */
	private static TargetApplication applyTarget(
			Entity directSource,
			LivingEntity caster,
			LivingEntity target,
			Vec3 targetNode,
			float damage) {
		if (!isCombatValidTarget(caster, target)) {
			return TargetApplication.invalid();
		}
		if (target.m_9236_() instanceof ServerLevel level) {
			WaterPrisonEntity prison = WaterPrisonHandler.findActivePrison(level, target);
			// The prison receives the damage, but the hit records the target's id, UUID and
			// contact.
			if (prison != null) {
				boolean hurtAccepted = prison.m_6469_(
						lightningDamageSource(directSource, caster), damage);
				return new TargetApplication(true, false, new TargetHit(
						target.m_19879_(),
						target.m_20148_(),
						targetNode,
						damage,
						hurtAccepted));
			}
		}
		if (!SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
			return TargetApplication.invalid();
		}
		// An intercepted hit is recorded with hurtAccepted false, and the target itself takes no
		// damage.
		boolean shieldIntercepted = PersonalSpiritShieldHandler.interceptDirectSpellHit(
				target, targetNode, damage, directSource, caster);
		if (shieldIntercepted) {
			return new TargetApplication(true, true, new TargetHit(
					target.m_19879_(),
					target.m_20148_(),
					targetNode,
					damage,
					false));
		}
		boolean hurtAccepted = target.m_6469_(
				lightningDamageSource(directSource, caster), damage);
		return new TargetApplication(true, false, new TargetHit(
				target.m_19879_(),
				target.m_20148_(),
				targetNode,
				damage,
				hurtAccepted));
	}

	/**
	 * With a pulse context, domes are charged only once per pulse. Without one, every call charges
	 * the barrier.
	 */
	private static void consumeAreaBarrierOnce(
			ServerLevel level,
			SectProtectionDomeHandler.BarrierHit barrier,
			float damage,
			@Nullable AreaBarrierPulseContext barrierPulse,
			Entity attackSource,
			LivingEntity fallbackAttacker) {
		if (barrier == null) {
			return;
		}
		if (barrierPulse != null) {
			barrierPulse.consumeSelectedBarrier(
					level, barrier, damage, attackSource, fallbackAttacker);
		} else {
			SectProtectionDomeHandler.consumeSpellBarrierHit(
					level, barrier, damage, attackSource, fallbackAttacker);
		}
	}

	/**
	 * Reference equality decides between them: the caster acting directly gives a direct spell
	 * source, and anything else gives an indirect source that credits the caster.
	 */
	private static DamageSource lightningDamageSource(
			Entity directSource,
			LivingEntity caster) {
		return directSource == caster
				? SpellDamageSourceHelper.lightningDirectSpell(caster)
				: SpellDamageSourceHelper.lightningIndirectSpell(directSource, caster);
	}

	/**
	 * Chain version of the segment check, which charges barriers itself. When charging reports
	 * false, a dome shell counts as a plain solid block, and a barrier ahead lets the segment
	 * reach the target.
	 */
	private static SegmentResolution resolveSegment(
			ServerLevel level,
			LivingEntity caster,
			Vec3 start,
			Vec3 end,
			Vec3 targetContact,
			float damage) {
		// Traces run to end, while targetContact sets where the target lies along that segment.
		BlockHitResult solid = firstSolidBlock(level, start, end, caster);
		SectProtectionDomeHandler.BarrierHit barrier =
				SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
		if (solidContactWins(start, end, targetContact, solid, barrier)) {
			if (isSelectedDomeShell(level, solid, barrier)
					&& SectProtectionDomeHandler.consumeSpellBarrierHit(
							level, barrier, damage, caster)) {
				return new SegmentResolution(SegmentKind.SECT_DOME, solid.m_82450_());
			}
			return new SegmentResolution(SegmentKind.SOLID_BLOCK, solid.m_82450_());
		}

		double targetFraction = segmentFraction(start, end, targetContact);
		double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
		if (barrierFraction <= targetFraction + CONTACT_EPSILON
				&& SectProtectionDomeHandler.consumeSpellBarrierHit(
						level, barrier, damage, caster)) {
			return new SegmentResolution(
					barrier.isPersonalShield() ? SegmentKind.PERSONAL_SHIELD : SegmentKind.SECT_DOME,
					barrier.hitPos());
		}
		return new SegmentResolution(SegmentKind.TARGET, targetContact);
	}

	/**
	 * A block wins when it lies no farther than both the target and the barrier, within epsilon.
	 * With the block at 0.4, the target at 1.0 and a barrier at 0.6 it wins; with the barrier at
	 * 0.3 it does not.
	 */
	private static boolean solidContactWins(
			Vec3 start,
			Vec3 end,
			Vec3 targetContact,
			@Nullable BlockHitResult solid,
			@Nullable SectProtectionDomeHandler.BarrierHit barrier) {
		if (solid == null) {
			return false;
		}
		double solidFraction = segmentFraction(start, end, solid.m_82450_());
		double targetFraction = segmentFraction(start, end, targetContact);
		double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
		return solidFraction <= targetFraction + CONTACT_EPSILON
				&& solidFraction <= barrierFraction + CONTACT_EPSILON;
	}

	/**
	 * Decides whether the struck block belongs to the dome the barrier lookup selected, using
	 * either the dome's own shell check or the handler's shell-ownership lookup.
	 */
	private static boolean isSelectedDomeShell(
			ServerLevel level,
			BlockHitResult solid,
			@Nullable SectProtectionDomeHandler.BarrierHit barrier) {
		if (solid == null || barrier == null || barrier.isPersonalShield() || barrier.dome() == null) {
			return false;
		}
		return barrier.dome().isProtectedShellBlock(solid.m_82425_().m_121878_())
				|| SectProtectionDomeHandler.domeOwningProtectedShell(level, solid.m_82425_())
						== barrier.dome();
	}

	/**
	 * Both end and contact are the target's center. Line of sight is left to resolveChain.
	 */
	@Nullable
	private static PrimarySelection selectPreferredPrimary(
			LivingEntity caster,
			LivingEntity target) {
		if (!isCombatValidTarget(caster, target) || !isWithinPrimaryRange(caster, target)) {
			return null;
		}
		Vec3 start = caster.m_146892_();
		Vec3 end = centerOf(target);
		return new PrimarySelection(target, start, end, end);
	}

	/**
	 * Aim assist at PRIMARY_RANGE, filtered by combat validity. The locked contact serves as both
	 * the segment end and the target contact.
	 */
	@Nullable
	private static PrimarySelection findCrosshairPrimary(LivingEntity caster, ServerLevel level) {
		AimAssistTarget acquired = acquireAimAssistTarget(
				level, caster, PRIMARY_RANGE, candidate -> isCombatValidTarget(caster, candidate));
		if (acquired == null) {
			return null;
		}
		return new PrimarySelection(acquired.target(), caster.m_146892_(), acquired.contact(), acquired.contact());
	}

	/**
	 * Ranks candidates in the aim cone by angle bucket, distance and entity id. The small angle bucket keeps
	 * near-equal candidates in a stable order. The contact is the box point nearest the aim ray, inset slightly
	 * inside the box.
	 */
	private static List<ConeCandidate> rankConeCandidates(
			ServerLevel level,
			LivingEntity caster,
			Vec3 start,
			Vec3 direction,
			double range,
			Predicate<LivingEntity> validity) {
		// Far end of the aim ray at full range.
		Vec3 end = start.m_82549_(direction.m_82490_(range));
		// Broad-phase box around the whole ray, padded by CHAIN_RANGE, which is wider than the
		// 4-block lateral limit.
		AABB scan = new AABB(start, end).m_82400_(CHAIN_RANGE);
		double rangeSqr = range * range + CONTACT_EPSILON;
		List<ConeCandidate> candidates = new ArrayList<>();
		for (LivingEntity candidate : level.m_6443_(LivingEntity.class, scan,
				entity -> entity != caster)) {
			AABB box = candidate.m_20191_();
			// Cheap rejections before any search: the box is beyond range from the start, or even
			// its circumscribed sphere stays more than 4 blocks off the ray.
			if (distanceSqrToBox(box, start) > rangeSqr
					|| lateralLowerBound(box, start, direction, range)
							> AIM_ASSIST_MAX_LATERAL + 1.0e-6) {
				continue;
			}
			// Invisible entities and summon-owner allies only count when they are directly on the crosshair.
			if (!isOnCrosshair(box.m_82400_(TARGET_INFLATION), start, end)
					&& isAssistOnlyExcluded(caster, candidate)) {
				continue;
			}
			if (!validity.test(candidate)) {
				continue;
			}

			// Finds the ray point nearest the box. The exact lateral distance measured from it
			// replaces the earlier lower bound.
			double parameter = closestRayParameter(box, start, direction, range);
			Vec3 rayPoint = start.m_82549_(direction.m_82490_(parameter));
			double lateral = Math.sqrt(distanceSqrToBox(box, rayPoint));
			if (lateral > AIM_ASSIST_MAX_LATERAL + 1.0e-6) {
				continue;
			}
			Vec3 contact = interiorPointOnBox(box, rayPoint);
			// A box near the ray can still put its contact beyond range, for example when the ray
			// only grazes the box's far side.
			if (!isAimContactWithinRange(start, contact, rangeSqr)) {
				continue;
			}
			Vec3 toContact = contact.m_82546_(start);
			double length = toContact.m_82553_();
			// A contact at the start itself is treated as dead ahead, with dot 1, which avoids
			// dividing by zero.
			double dot = length < CONTACT_EPSILON
					? 1.0
					: toContact.m_82490_(1.0 / length).m_82526_(direction);
			if (dot < AIM_ASSIST_MIN_DOT - CONTACT_EPSILON) {
				continue;
			}
			// The dot product is clamped into the domain of acos, since rounding can push it
			// slightly past 1.
			double deviation = Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
			candidates.add(new ConeCandidate(
					candidate,
					contact,
					Math.round(deviation / AIM_ASSIST_ANGLE_BUCKET),
					start.m_82557_(contact)));
		}
		// Bucket first, then squared distance, then entity id, so equal inputs always produce the
		// same order.
		candidates.sort(Comparator
				.comparingLong(ConeCandidate::angleBucket)
				.thenComparingDouble(ConeCandidate::distanceSqr)
				.thenComparingInt(entry -> entry.target().m_19879_()));
		return candidates;
	}

	private static boolean isAimContactWithinRange(
			Vec3 start,
			Vec3 contact,
			double rangeSqr) {
		return start.m_82557_(contact) <= rangeSqr;
	}

	/**
	 * True when the start point passes the box test, or when the start-to-end query on the
	 * inflated box returns a present Optional.
	 */
	private static boolean isOnCrosshair(AABB forgiving, Vec3 start, Vec3 end) {
		return forgiving.m_82390_(start)
				|| forgiving.m_82371_(start, end).isPresent();
	}

	/**
	 * Invisible entities and summon-owner allies are not picked up by aim assist alone.
	 */
	private static boolean isAssistOnlyExcluded(LivingEntity caster, LivingEntity candidate) {
		return candidate.m_20145_()
				|| SummonOwnerRules.isFriendlyTo(caster, candidate);
	}

	/**
	 * The center is projected onto the ray and clamped to [0, range], and half the box diagonal is
	 * subtracted from the distance to that point. For a 0.6 by 1.8 by 0.6 box the half-diagonal is
	 * about 0.995, so a center 5 blocks off the ray gives 4.005 and the box is rejected.
	 */
	private static double lateralLowerBound(
			AABB box,
			Vec3 start,
			Vec3 direction,
			double range) {
		Vec3 center = box.m_82399_();
		double parameter = Math.max(0.0, Math.min(range, center.m_82546_(start).m_82526_(direction)));
		double centerDistance = start.m_82549_(direction.m_82490_(parameter)).m_82554_(center);
		double circumradius = 0.5 * Math.sqrt(
				box.m_82362_() * box.m_82362_()
						+ box.m_82376_() * box.m_82376_()
						+ box.m_82385_() * box.m_82385_());
		return centerDistance - circumradius;
	}

	/**
	 * Distance to a box along a line is convex, so the ternary search converges. Ties move the
	 * upper bound down, which favors the nearer parameter. The midpoint of the final interval is
	 * returned.
	 */
	private static double closestRayParameter(AABB box, Vec3 start, Vec3 direction, double range) {
		double low = 0.0;
		double high = range;
		for (int iteration = 0; iteration < AIM_ASSIST_SEARCH_ITERATIONS; iteration++) {
			double third = (high - low) / 3.0;
			double first = low + third;
			double second = high - third;
			if (distanceSqrToBox(box, start.m_82549_(direction.m_82490_(first)))
					<= distanceSqrToBox(box, start.m_82549_(direction.m_82490_(second)))) {
				high = second;
			} else {
				low = first;
			}
		}
		return 0.5 * (low + high);
	}

	/**
	 * Per-axis gap outside the box, which is zero on any axis where the point lies between the two
	 * bounds. The result is the squared distance, which is zero inside the box.
	 */
	private static double distanceSqrToBox(AABB box, Vec3 point) {
		double dx = Math.max(Math.max(box.f_82288_ - point.f_82479_, 0.0), point.f_82479_ - box.f_82291_);
		double dy = Math.max(Math.max(box.f_82289_ - point.f_82480_, 0.0), point.f_82480_ - box.f_82292_);
		double dz = Math.max(Math.max(box.f_82290_ - point.f_82481_, 0.0), point.f_82481_ - box.f_82293_);
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Clamps each coordinate into the box shrunk by the inset on both sides.
	 */
	private static Vec3 interiorPointOnBox(AABB box, Vec3 point) {
		return new Vec3(
				insetClamp(point.f_82479_, box.f_82288_, box.f_82291_),
				insetClamp(point.f_82480_, box.f_82289_, box.f_82292_),
				insetClamp(point.f_82481_, box.f_82290_, box.f_82293_));
	}

	/**
	 * The inset is the smaller of 0.02 and a quarter of the width. For bounds [1, 1.6] and value 5
	 * the result is 1.58, and a 0.04-wide axis gets an inset of 0.01.
	 */
	private static double insetClamp(double value, double minimum, double maximum) {
		double inset = Math.min(
				AIM_ASSIST_CONTACT_INSET,
				0.25 * (maximum - minimum));
		return Math.max(minimum + inset, Math.min(maximum - inset, value));
	}

	/**
	 * The path is clear when no block is hit, when a barrier lies in front of the block (the
	 * barrier is what gets struck) or when the block is the selected dome's shell.
	 */
	private static boolean hasClearLightningPath(
			ServerLevel level,
			LivingEntity caster,
			Vec3 start,
			Vec3 contact) {
		BlockHitResult solid = firstSolidBlock(level, start, contact, caster);
		if (solid == null) {
			return true;
		}
		SectProtectionDomeHandler.BarrierHit barrier =
				SectProtectionDomeHandler.findSpellBarrier(level, caster, start, contact);
		if (!solidContactWins(start, contact, contact, solid, barrier)) {
			return true;
		}
		return isSelectedDomeShell(level, solid, barrier);
	}

	@Nullable
	private static LivingEntity findNextTarget(
			ServerLevel level,
			LivingEntity caster,
			LivingEntity current,
			Set<UUID> selectedTargets) {
		Vec3 origin = centerOf(current);
		// The box is a broad phase. The squared-distance test trims it to a sphere of radius 5
		// around the current center.
		AABB search = new AABB(origin, origin).m_82400_(CHAIN_RANGE);
		double maxDistanceSqr = CHAIN_RANGE * CHAIN_RANGE + CONTACT_EPSILON;
		// The nearest candidate wins, with the lower entity id breaking exact distance ties.
		return level.m_6443_(LivingEntity.class, search, target ->
						!selectedTargets.contains(target.m_20148_())
								&& origin.m_82557_(centerOf(target)) <= maxDistanceSqr
								&& !SummonOwnerRules.isFriendlyTo(caster, target)
								&& isCombatValidTarget(caster, target))
				.stream()
				.min(Comparator
						.comparingDouble((LivingEntity target) -> origin.m_82557_(centerOf(target)))
						.thenComparingInt(Entity::m_19879_))
				.orElse(null);
	}

	/**
	 * Basic liveness and level checks come first. An active Water Prison then makes the target
	 * valid regardless of stasis, soul state or sect targeting rules.
	 */
	private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
		boolean basic = caster != null
				&& target != null
				&& target != caster
				&& target.m_9236_() == caster.m_9236_()
				&& target.m_6084_()
				&& !target.m_213877_()
				&& !target.m_5833_()
				&& target.m_6087_();
		if (!basic) {
			return false;
		}
		if (target.m_9236_() instanceof ServerLevel level
				&& WaterPrisonHandler.findActivePrison(level, target) != null) {
			return true;
		}
		return !TimeStasisHandler.isEntityStopped(target)
				&& SoulStateHandler.canOrdinaryAffect(caster, target)
				&& SectCombatHandler.canTargetOffensiveEffect(caster, target);
	}

	private static void playContactSounds(
			ServerLevel level,
			LivingEntity caster,
			Vec3 contact,
			int jumpIndex) {
		// Volume is multiplied by 0.74 per jump and pitch rises 0.10 per jump, capped at 0.20.
		// Jump 2 plays at volumes of about 0.263 and 0.153 with pitches 1.92 and 1.68.
		float attenuation = (float) Math.pow(0.74, Math.max(0, jumpIndex));
		float pitchLift = Math.min(0.20F, Math.max(0, jumpIndex) * 0.10F);
		// Player casters use the player sound category, and every other caster uses the hostile
		// category.
		SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
		level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
				SoundEvents.f_12089_, source, 0.48F * attenuation, 1.72F + pitchLift);
		level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
				SoundEvents.f_12374_, source, 0.28F * attenuation, 1.48F + pitchLift);
	}

	private static void playEmptyCastSound(ServerLevel level, LivingEntity caster) {
		// An unusable facing vector falls back to +Z so the sound still has a position.
		Vec3 direction = safeDirection(caster.m_20154_());
		if (direction == null) {
			direction = new Vec3(0.0, 0.0, 1.0);
		}
		// Places the sound 0.65 ahead of the caster along the facing direction and 0.18 lower.
		Vec3 handFront = caster.m_146892_().m_82549_(direction.m_82490_(0.65)).m_82520_(0.0, -0.18, 0.0);
		SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
		level.m_6263_(null, handFront.f_82479_, handFront.f_82480_, handFront.f_82481_,
				SoundEvents.f_12374_, source, 0.24F, 1.82F);
	}

	private static boolean isWithinPrimaryRange(LivingEntity caster, LivingEntity target) {
		// Compares against 1600.000001 for the 40-block range, so a target exactly at the limit
		// passes.
		return caster.m_146892_().m_82557_(centerOf(target))
				<= PRIMARY_RANGE * PRIMARY_RANGE + CONTACT_EPSILON;
	}

	private static boolean isFinite(Vec3 value) {
		return value != null
				&& Double.isFinite(value.f_82479_)
				&& Double.isFinite(value.f_82480_)
				&& Double.isFinite(value.f_82481_);
	}

	/**
	 * Clips ignore fluids and step through personal-shield and sect-barrier blocks. The first
	 * other block hit is returned, and null means no solid block lies before the end.
	 */
	@Nullable
	private static BlockHitResult firstSolidBlock(
			ServerLevel level,
			Vec3 start,
			Vec3 end,
			LivingEntity caster) {
		Vec3 cursor = start;
		Vec3 direction = safeDirection(end.m_82546_(start));
		if (direction == null) {
			return null;
		}
		// Inclusive bound, so up to 65 clips run before the search gives up and reports no solid
		// block.
		for (int skipped = 0; skipped <= MAX_BARRIER_BLOCK_SKIPS; skipped++) {
			BlockHitResult hit = level.m_45547_(new ClipContext(cursor, end,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			if (hit.m_6662_() == HitResult.Type.MISS) {
				return null;
			}
			if (!isTransientBarrierBlock(level, hit.m_82425_())) {
				return hit;
			}
			// Moves the cursor just past the barrier block's far face. If that would not bring the
			// ray closer to the end, nothing solid is left.
			Vec3 next = advancePastBarrierBlock(hit, end, direction);
			if (next == null || start.m_82557_(next) >= start.m_82557_(end)) {
				// Barrier blocks are skipped; once the ray can no longer advance toward the end, nothing solid remains.
				return null;
			}
			cursor = next;
		}
		return null;
	}

	/**
	 * Only these two barrier block types are transparent to the solid trace. Their spell effect is
	 * decided through SectProtectionDomeHandler instead.
	 */
	private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos pos) {
		Block block = level.m_8055_(pos).m_60734_();
		return block instanceof PersonalSpiritShieldBarrierBlock
				|| block instanceof SectProtectionBarrierBlock;
	}

	@Nullable
	private static Vec3 advancePastBarrierBlock(
			BlockHitResult hit,
			Vec3 end,
			Vec3 direction) {
		// Step just inside the block so the exit search starts within its cell.
		Vec3 inside = hit.m_82450_().m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
		Vec3 travel = end.m_82546_(inside);
		// The end lies inside this barrier block, so there is no farther point to advance to.
		if (travel.m_82556_() < 1.0e-8) {
			return null;
		}
		BlockPos pos = hit.m_82425_();
		double exitFraction = 1.0;
		// The ray leaves the unit cell at the smallest axis exit fraction. An axis with no
		// movement returns infinity and never wins.
		exitFraction = Math.min(exitFraction, positiveExitFraction(
				inside.f_82479_, travel.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0));
		exitFraction = Math.min(exitFraction, positiveExitFraction(
				inside.f_82480_, travel.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0));
		exitFraction = Math.min(exitFraction, positiveExitFraction(
				inside.f_82481_, travel.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0));
		// A fraction outside [0, 1] would mean the exit lies behind the cursor or beyond the end,
		// so the advance is abandoned.
		if (!Double.isFinite(exitFraction) || exitFraction < 0.0 || exitFraction > 1.0) {
			return null;
		}
		return inside.m_82549_(travel.m_82490_(exitFraction))
				.m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
	}

	/**
	 * Fraction of the travel needed to reach the face the ray moves toward. At coordinate 3.2 with
	 * delta 2.0 and faces 3 and 4 it returns 0.4. A near-zero delta never exits on that axis.
	 */
	private static double positiveExitFraction(double coordinate, double delta, double minimum, double maximum) {
		if (delta > CONTACT_EPSILON) {
			return Math.max(0.0, (maximum - coordinate) / delta);
		}
		if (delta < -CONTACT_EPSILON) {
			return Math.max(0.0, (minimum - coordinate) / delta);
		}
		return Double.POSITIVE_INFINITY;
	}

	private static float damageForIndex(LivingEntity caster, int index) {
		// Negative indices are clamped to 0, so they get full base damage before scaling.
		double baseDamage = Spell.LIGHTNING_ARC.damage() * Math.pow(CHAIN_DAMAGE_MULTIPLIER, Math.max(0, index));
		return SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, (float) baseDamage);
	}

	private static Vec3 centerOf(LivingEntity entity) {
		// Point raised from the entity position by half of m_20206_. This is the contact for
		// preferred targets and for every chain jump.
		return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
	}

	@Nullable
	private static Vec3 safeDirection(Vec3 direction) {
		// Returns null for non-finite or near-zero vectors (squared length below 1e-12), and
		// otherwise returns the vector normalized.
		if (direction == null
				|| !Double.isFinite(direction.f_82479_)
				|| !Double.isFinite(direction.f_82480_)
				|| !Double.isFinite(direction.f_82481_)
				|| direction.m_82556_() < 1.0e-12) {
			return null;
		}
		return direction.m_82541_();
	}

	/**
	 * Projection of the point onto the segment, clamped to [0, 1]. Start (0,0,0), end (10,0,0) and
	 * point (4,3,0) give 0.4, and a degenerate segment gives 0.
	 */
	private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
		Vec3 travel = end.m_82546_(start);
		double lengthSqr = travel.m_82556_();
		if (lengthSqr < 1.0e-12) {
			return 0.0;
		}
		return Math.max(0.0, Math.min(1.0, point.m_82546_(start).m_82526_(travel) / lengthSqr));
	}

	private static int nextVisualSeed(@Nullable LivingEntity caster) {
		// A seed of 0 is replaced with the fallback, so zero never reaches clients.
		int seed = caster == null ? NON_ZERO_SEED_FALLBACK : caster.m_217043_().m_188502_();
		return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
	}

	private static CastResult emptyResult(StopReason reason, int visualSeed) {
		return new CastResult(List.of(), List.of(), reason, visualSeed);
	}

	private static CastResult result(
			List<Vec3> nodes,
			List<TargetHit> targetHits,
			StopReason reason,
			int visualSeed) {
		return new CastResult(nodes, targetHits, reason, visualSeed);
	}

	/**
	 * Both creators set end and targetContact to the same point.
	 */
	private record PrimarySelection(LivingEntity target, Vec3 start, Vec3 end, Vec3 targetContact) {
	}

	/**
	 * angleBucket, distanceSqr and the target's entity id are the three sort keys, in that order.
	 */
	private record ConeCandidate(
			LivingEntity target,
			Vec3 contact,
			long angleBucket,
			double distanceSqr) {
	}

	private record SegmentResolution(SegmentKind kind, Vec3 contact) {
		private StopReason stopReason() {
			return kind.stopReason();
		}
	}

	/**
	 * hit is null only in the invalid result.
	 */
	private record TargetApplication(
			boolean valid,
			boolean shieldIntercepted,
			@Nullable TargetHit hit) {
		private static TargetApplication invalid() {
			return new TargetApplication(false, false, null);
		}
	}

	/**
	 * resolveChain reads stopReason only for non-TARGET kinds, so the mapping of TARGET to
	 * COMPLETED exists only to keep the switch exhaustive.
	 */
	private enum SegmentKind {
		TARGET,
		SOLID_BLOCK,
		PERSONAL_SHIELD,
		SECT_DOME;

		private StopReason stopReason() {
			return switch (this) {
				case TARGET -> StopReason.COMPLETED;
				case SOLID_BLOCK -> StopReason.SOLID_BLOCK;
				case PERSONAL_SHIELD -> StopReason.PERSONAL_SHIELD;
				case SECT_DOME -> StopReason.SECT_DOME;
			};
		}
	}
}
