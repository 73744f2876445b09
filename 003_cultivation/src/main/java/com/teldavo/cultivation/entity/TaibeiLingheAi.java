/*
 * Registers the entity's movement, combat and foraging goals on its two selectors, and decides
 * which crop blocks count as wild food for it. Lower priority numbers win when goals claim the
 * same flags, so combat at 1 preempts foraging at 2, which preempts the breeding, following,
 * strolling and looking goals. The combat and forage goals read and drive state kept on the
 * entity, such as the movement lock, the retreat flag and the sense and forage timers. Foraging
 * runs as a SENSE, WALK, EAT sequence gated by a cooldown that is redrawn whenever the goal stops.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TaibeiLingheAi {
	/**
	 * The seed spell is tried only when the squared distance lies between SEED_MIN_RANGE squared
	 * (4) and SEED_TRIGGER_RANGE squared (36), that is between 2 and 6 blocks.
	 */
	static final double SEED_TRIGGER_RANGE = 6.0D;
	static final double SEED_MIN_RANGE = 2.0D;
	/**
	 * Horizontal length of each retreat step, measured from the entity's current position.
	 */
	static final double RETREAT_DISTANCE = 4.0D;
	/**
	 * Bounds of the random forage cooldown drawn when the forage goal stops; at 20 ticks per
	 * second they span roughly 30 to 70 seconds.
	 */
	static final int FORAGE_COOLDOWN_MIN_TICKS = 600;
	static final int FORAGE_COOLDOWN_MAX_TICKS = 1400;

	private TaibeiLingheAi() {
	}

	/**
	 * Each anonymous subclass below closes over the same entity, so its extra checks read live
	 * entity state on every poll.
	 */
	static void registerGoals(
			TaibeiLingheEntity entity,
			GoalSelector goals,
			GoalSelector targets
	) {
		goals.m_25352_(0, new FloatGoal(entity));
		goals.m_25352_(1, new CombatGoal(entity));
		goals.m_25352_(2, new ForageGoal(entity));
		goals.m_25352_(3, new BreedGoal(entity, 0.9D));
		// Following is blocked both at start and while running whenever movement is locked, so a
		// locked entity stops following instead of drifting.
		goals.m_25352_(4, new FollowParentGoal(entity, 1.05D) {
			@Override
			public boolean m_8036_() {
				return !entity.isMovementLocked() && super.m_8036_();
			}

			@Override
			public boolean m_8045_() {
				return !entity.isMovementLocked() && super.m_8045_();
			}
		});
		// Strolling also yields to any current target; retreating blocks only its start, so a
		// stroll that is already running carries on through a retreat.
		goals.m_25352_(5, new WaterAvoidingRandomStrollGoal(entity, 0.7D, 0.002F) {
			@Override
			public boolean m_8036_() {
				return !entity.isMovementLocked()
						&& entity.m_5448_() == null
						&& !entity.isRetreating()
						&& super.m_8036_();
			}

			@Override
			public boolean m_8045_() {
				return !entity.isMovementLocked()
						&& entity.m_5448_() == null
						&& super.m_8045_();
			}
		});
		goals.m_25352_(6, new LookAtPlayerGoal(entity, Player.class, 6.0F));
		goals.m_25352_(7, new RandomLookAroundGoal(entity));
		// Retaliation is gated by the same negated status flag and isValidThreat test as
		// CombatGoal, applied to the last attacker, so both goals agree on when it may fight back.
		targets.m_25352_(1, new HurtByTargetGoal(entity) {
			@Override
			public boolean m_8036_() {
				return !entity.m_6162_()
						&& entity.isValidThreat(entity.m_21188_())
						&& super.m_8036_();
			}
		});
	}

	/**
	 * Every test must pass: the chunk is resident, the block is a SpiritPlantCropBlock whose state
	 * passes the crop's own check, it is not on a spirit field, and no sect dome covers it. The
	 * residency test runs before the block state is read.
	 */
	public static boolean isEdibleWildSpiritPlant(ServerLevel level, BlockPos pos) {
		if (!ChunkResidency.isResident(level, pos)) {
			return false;
		}
		BlockState state = level.m_8055_(pos);
		if (!(state.m_60734_() instanceof SpiritPlantCropBlock crop) || !crop.m_52307_(state)) {
			return false;
		}
		if (SpiritPlantCropBlock.isOnSpiritField(level, pos)) {
			return false;
		}
		return !SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(level, pos);
	}

	private static final class CombatGoal extends Goal {
		private final TaibeiLingheEntity entity;

		CombatGoal(TaibeiLingheEntity entity) {
			this.entity = entity;
			m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean m_8036_() {
			return !entity.m_6162_()
					&& entity.isValidThreat(entity.m_5448_())
					&& entity.m_20280_(entity.m_5448_()) <= TaibeiLingheEntity.maxRetaliationDistanceSqr();
		}

		@Override
		public boolean m_8045_() {
			// Continuing uses the start test, so the goal drops as soon as the target leaves
			// retaliation range or stops being a valid threat.
			return m_8036_();
		}

		@Override
		public boolean m_183429_() {
			return true;
		}

		@Override
		public void m_8041_() {
			entity.m_21573_().m_26573_();
			entity.m_6858_(false);
			// The target is cleared only if the start test now fails, so a stop caused by another
			// goal taking the flags keeps the target for a later restart.
			if (!m_8036_()) {
				entity.m_6710_(null);
			}
		}

		@Override
		public void m_8037_() {
			LivingEntity target = entity.m_5448_();
			if (target == null || !entity.isValidThreat(target)) {
				return;
			}
			entity.m_21563_().m_24960_(target, 40.0F, 30.0F);
			// While locked or restrained the entity still turns toward its target but reasserts
			// the lock and skips moving, casting and biting.
			if (entity.isMovementLocked() || BeastSpellCaster.isRestrained(entity)) {
				entity.lockMovement();
				return;
			}
			if (!(entity.m_9236_() instanceof ServerLevel server)) {
				return;
			}
			double distanceSqr = entity.m_20280_(target);
			// During a retreat the path is refreshed only every 5 ticks, and no attack is
			// attempted.
			if (entity.isRetreating()) {
				if (entity.f_19797_ % 5 == 0) {
					retreatFrom(target);
				}
				return;
			}
			// Casting is tried every 10 ticks; a successful cast ends this tick, otherwise biting
			// and chasing still run. Example: a target 4 blocks away gives 16, inside the 4 to 36
			// band.
			if (entity.f_19797_ % 10 == 0
					&& distanceSqr >= SEED_MIN_RANGE * SEED_MIN_RANGE
					&& distanceSqr <= SEED_TRIGGER_RANGE * SEED_TRIGGER_RANGE
					&& BeastSpellCaster.tryCast(entity, Spell.MOSS_SEED_ENTANGLE)) {
				return;
			}
			// Bite reach is 1.6 blocks (2.56 squared); a refused bite falls through to chasing.
			if (distanceSqr <= 1.6D * 1.6D && entity.tryBeginBite(target)) {
				return;
			}
			// Paths only toward targets in resident chunks; beyond 4 blocks (16 squared) it
			// sprints at speed 1.2, closer it moves at 1.0.
			if (ChunkResidency.isResident(server, target.m_20183_())) {
				entity.m_6858_(distanceSqr > 16.0D);
				entity.m_21573_().m_5624_(target, distanceSqr > 16.0D ? 1.20D : 1.00D);
			}
		}

		private void retreatFrom(LivingEntity target) {
			// Flee direction is self minus target with the vertical part zeroed, so the retreat
			// point stays level.
			Vec3 away = entity.m_20182_().m_82546_(target.m_20182_())
					.m_82542_(1.0D, 0.0D, 1.0D);
			// When both stand at almost the same spot the vector is too short to normalise, so +X
			// is used instead.
			if (away.m_82556_() < 1.0E-4D) {
				away = new Vec3(1.0D, 0.0D, 0.0D);
			}
			// Example: with the target 1 block to the west, away is (1, 0, 0) and the goal point
			// lies 4 blocks east.
			Vec3 goal = entity.m_20182_().m_82549_(away.m_82541_().m_82490_(RETREAT_DISTANCE));
			entity.m_6858_(false);
			entity.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.05D);
		}
	}

	private static final class ForageGoal extends Goal {
		private final TaibeiLingheEntity entity;
		private Phase phase = Phase.SENSE;
		@Nullable
		private BlockPos plant;
		/**
		 * Starts at 200, is reset to 200 after a failed search and to a random 600 to 1400 when
		 * the goal stops; it is counted down only inside the start check.
		 */
		private int cooldown = 200;
		private int walkTicks;

		ForageGoal(TaibeiLingheEntity entity) {
			this.entity = entity;
			m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean m_8036_() {
			if (cooldown > 0) {
				cooldown--;
				return false;
			}
			// These refusals, including the 1 in 30 roll, leave the cooldown at zero, so the next
			// poll may try again straight away.
			if (entity.isMovementLocked()
					|| entity.m_5448_() != null
					|| entity.isRetreating()
					|| BeastSpellCaster.isRestrained(entity)
					|| entity.m_217043_().m_188503_(30) != 0) {
				return false;
			}
			// With no server level or with the game rule read here turned off, the search waits
			// another 200 polls.
			if (!(entity.m_9236_() instanceof ServerLevel server)
					|| !server.m_46469_().m_46207_(GameRules.f_46132_)) {
				cooldown = 200;
				return false;
			}
			plant = findPlant(server);
			if (plant == null) {
				cooldown = 200;
			}
			return plant != null;
		}

		@Nullable
		private BlockPos findPlant(ServerLevel server) {
			BlockPos origin = entity.m_20183_();
			// Scans a 13 by 13 by 5 box but accepts only cells whose squared distance to the
			// origin is at most 36, i.e. within 6 blocks.
			int range = 6;
			BlockPos best = null;
			double bestDistance = Double.MAX_VALUE;
			BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
			for (int dx = -range; dx <= range; dx++) {
				for (int dz = -range; dz <= range; dz++) {
					for (int dy = -2; dy <= 2; dy++) {
						cursor.m_122178_(
								origin.m_123341_() + dx,
								origin.m_123342_() + dy,
								origin.m_123343_() + dz
						);
						double distance = cursor.m_123331_(origin);
						// Cells no closer than the current best are skipped before the costlier
						// edibility test, so ties keep the first one found.
						if (distance > range * range || distance >= bestDistance) {
							continue;
						}
						if (isEdibleWildSpiritPlant(server, cursor)) {
							// The cursor is reused on every iteration, so a separate position is
							// stored as the best.
							best = cursor.m_7949_();
							bestDistance = distance;
						}
					}
				}
			}
			return best;
		}

		@Override
		public boolean m_8045_() {
			if (plant == null || !(entity.m_9236_() instanceof ServerLevel server)) {
				return false;
			}
			if (entity.m_5448_() != null || entity.isRetreating()) {
				return false;
			}
			// Edibility is rechecked while sensing and walking but skipped in EAT, where the plant
			// is being consumed.
			if (phase != Phase.EAT && !isEdibleWildSpiritPlant(server, plant)) {
				return false;
			}
			// In EAT the goal lasts only while the entity reports foraging, so the end of eating
			// stops the goal and draws a new cooldown.
			return phase != Phase.EAT || entity.isForagingForGameTest();
		}

		@Override
		public void m_8056_() {
			phase = Phase.SENSE;
			walkTicks = 0;
			entity.m_21563_().m_24964_(Vec3.m_82512_(plant));
			// Clearing plant when sensing cannot begin makes the continue check fail on its next
			// poll.
			if (!entity.tryBeginSpiritSense()) {
				plant = null;
			}
		}

		@Override
		public boolean m_183429_() {
			return true;
		}

		@Override
		public void m_8037_() {
			if (plant == null) {
				return;
			}
			Vec3 focus = Vec3.m_82512_(plant);
			entity.m_21563_().m_24950_(focus.f_82479_, focus.f_82480_, focus.f_82481_, 30.0F, 30.0F);
			switch (phase) {
				case SENSE -> {
					// SENSE just waits for the entity's sense state to end; its timing is kept on
					// the entity.
					if (!entity.isSensing()) {
						phase = Phase.WALK;
						walkTicks = 0;
					}
				}
				case WALK -> {
					walkTicks++;
					// 2.4 is a squared distance, about 1.55 blocks from the block centre.
					if (entity.m_20238_(Vec3.m_82512_(plant)) <= 2.4D) {
						entity.setForagePlantPos(plant);
						if (entity.tryBeginForage()) {
							phase = Phase.EAT;
							return;
						}
						plant = null;
						return;
					}
					// Walking is abandoned after 200 ticks, about 10 seconds.
					if (walkTicks > 200) {
						plant = null;
						return;
					}
					// Paths are reissued on WALK ticks 1, 11, 21 and so on, so the first WALK tick
					// paths at once.
					if (walkTicks % 10 == 1) {
						entity.m_21573_().m_26519_(
								plant.m_123341_() + 0.5D,
								plant.m_123342_(),
								plant.m_123343_() + 0.5D,
								0.90D
						);
					}
				}
				case EAT -> {
					// Nothing to do here while eating.
				}
			}
		}

		@Override
		public void m_8041_() {
			// Stopping always resets plant and phase so the next start begins at SENSE.
			plant = null;
			phase = Phase.SENSE;
			entity.m_21573_().m_26573_();
			cooldown = Mth.m_216271_(
					entity.m_217043_(),
					FORAGE_COOLDOWN_MIN_TICKS,
					FORAGE_COOLDOWN_MAX_TICKS
			);
		}

		private enum Phase {SENSE, WALK, EAT}
	}
}
