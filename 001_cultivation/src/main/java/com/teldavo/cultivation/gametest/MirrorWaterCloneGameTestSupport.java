/*
 * Shared steps around each mirror-water-clone test: prepare purges earlier fixtures and lays the
 * ground, the player builders wrap the fixture class, and requireCast and requireEffect assert the
 * clone's state. cleanupPlayer undoes handler state at the end. runUntil polls a condition on the
 * helper and makes sure cleanup runs on success or failure, and LifecycleProbe records the clone's
 * lifecycle callbacks for later checks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class MirrorWaterCloneGameTestSupport {
	static final float HEALTH_EPSILON = 0.035F;
	/**
	 * Compared against squared distances; 1.0E-6 is the square of 0.001 blocks.
	 */
	static final double POSITION_EPSILON_SQR = 1.0E-6D;

	private MirrorWaterCloneGameTestSupport() {
	}

	static ServerLevel prepare(GameTestHelper helper) {
		// Purges fixtures before laying ground, so entities left from an earlier test do not stand
		// in the new area.
		GameTestEntityIsolationHooks.purgeFixture(helper);
		ServerLevel level = helper.m_177100_();
		MirrorWaterCloneGameTestFixtures.prepareFlatGround(helper, level);
		return level;
	}

	/**
	 * Places the player at local (localX, 3, 7), which is inside the ground laid by
	 * prepareFlatGround, with 100 qi and only the clone spell.
	 */
	static ServerPlayer thresholdPlayer(GameTestHelper helper, ServerLevel level,
			String uuid, String name, int localX) {
		ServerPlayer player = MirrorWaterCloneGameTestFixtures.fakePlayer(
				helper, level, uuid, name, new BlockPos(localX, 3, 7), 0.0F);
		MirrorWaterCloneGameTestFixtures.preparePlayer(
				helper, player, 100L, Spell.MIRROR_WATER_CLONE);
		player.m_21153_(20.0F);
		return player;
	}

	/**
	 * Same placement as thresholdPlayer, but preparePlayer is not called, so its cultivation data
	 * is left as created.
	 */
	static ServerPlayer shieldPlayer(GameTestHelper helper, ServerLevel level,
			String uuid, String name, int localX) {
		return MirrorWaterCloneGameTestFixtures.fakePlayer(
				helper, level, uuid, name, new BlockPos(localX, 3, 7), 0.0F);
	}

	/**
	 * Casts directly through the handler; the clone is tagged only after success and a non-null
	 * effect are asserted.
	 */
	static MirrorWaterCloneEntity requireCast(GameTestHelper helper, LivingEntity owner) {
		MirrorWaterCloneHandler.CastResult result = MirrorWaterCloneHandler.cast(owner);
		helper.m_246336_(result.success() && result.effect() != null,
				"A direct deterministic Mirror Water Clone cast must commit");
		MirrorWaterCloneEntity clone = result.effect();
		markEffect(helper, clone);
		return clone;
	}

	static MirrorWaterCloneEntity requireEffect(GameTestHelper helper, LivingEntity owner,
			String message) {
		// Both a missing clone and one not in its active phase fail with the caller's message.
		MirrorWaterCloneEntity clone = MirrorWaterCloneHandler.activeEffect(owner);
		helper.m_246336_(clone != null && clone.isActivePhase(), message);
		return clone;
	}

	static void markEffect(GameTestHelper helper, MirrorWaterCloneEntity clone) {
		GameTestEntityIsolationHooks.markFixture(
				helper, clone, MirrorWaterCloneGameTestFixtures.FIXTURE_TAG);
	}

	static void cleanupPlayer(ServerLevel level, ServerPlayer player) {
		TimeStasisHandler.clearEntityRuntime(player);
		PersonalSpiritShieldHandler.clearShieldForTest(player);
		MirrorWaterCloneHandler.resetOwnerForGameTest(player);
		// Handler state is cleared before the player is quarantined by the isolation hooks.
		GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
	}

	/**
	 * Ignores y: (0, 5, 0) and (3, 0, 4) give sqrt(9 + 16) = 5.
	 */
	static double horizontalDistance(Vec3 first, Vec3 second) {
		double x = first.f_82479_ - second.f_82479_;
		double z = first.f_82481_ - second.f_82481_;
		return Math.sqrt(x * x + z * z);
	}

	/**
	 * finished is a one-element array so the lambda and the caller share one flag; once it is set,
	 * later calls of the lambda return at once. A false condition just returns and is tested again
	 * on the next call.
	 */
	static void runUntil(GameTestHelper helper, boolean[] finished,
			Runnable cleanup, CheckedCondition condition) {
		try {
			helper.m_177423_(() -> {
				if (finished[0]) {
					return;
				}
				try {
					if (!condition.test()) {
						return;
					}
					// The flag is set before cleanup and the success call, so neither runs again
					// on a later call.
					finished[0] = true;
					cleanup.run();
					helper.m_177412_();
				} catch (RuntimeException | Error failure) {
					// A throwing condition or cleanup still marks the run finished and runs
					// cleanup before the failure is rethrown.
					finished[0] = true;
					cleanup.run();
					throw failure;
				}
			});
		} catch (RuntimeException | Error failure) {
			finished[0] = true;
			cleanup.run();
			throw failure;
		}
	}

	@FunctionalInterface
	interface CheckedCondition {
		boolean test();
	}

	/**
	 * lastAge starts at 0, so the first callback must go from 0 to 1. Any jump sets nonContiguous
	 * for good: calls 0→1, 1→2, 3→4 flag it on the third. transitionCount counts every call;
	 * reason stays ACTIVE and releaseAge -1 until onReleased, and a later release overwrites both.
	 */
	static final class LifecycleProbe implements MirrorWaterCloneEntity.LifecycleListener {
		private final IntConsumer ageCallback;
		int transitionCount;
		int lastAge;
		boolean nonContiguous;
		MirrorWaterCloneEntity.ReleaseReason reason =
				MirrorWaterCloneEntity.ReleaseReason.ACTIVE;
		int releaseAge = -1;

		LifecycleProbe(IntConsumer ageCallback) {
			this.ageCallback = ageCallback;
		}

		@Override
		public void onActiveAgeAdvanced(MirrorWaterCloneEntity clone, int previousAge,
				int currentAge) {
			if (previousAge != lastAge || currentAge != previousAge + 1) {
				nonContiguous = true;
			}
			lastAge = currentAge;
			transitionCount++;
			// The age callback is optional; null skips it.
			if (ageCallback != null) {
				ageCallback.accept(currentAge);
			}
		}

		@Override
		public void onReleased(MirrorWaterCloneEntity clone,
				MirrorWaterCloneEntity.ReleaseReason releaseReason, int activeAge) {
			reason = releaseReason;
			releaseAge = activeAge;
		}
	}
}
