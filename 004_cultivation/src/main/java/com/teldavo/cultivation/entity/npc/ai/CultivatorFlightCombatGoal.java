/*
 * Moves a flying NPC around its combat target in short random segments, and swings at the target
 * when it is close. Each tick, the code first measures how far the NPC moved since the last tick
 * and tries an airborne melee hit. When the segment runs out, it picks a new maneuver and
 * destination, asks NpcFlightRoutePlanner for a waypoint, and sets a velocity toward it with
 * capped speed. A missing or blocked route zeroes the velocity, waits a few ticks before retrying,
 * and raises a stall count that callers read through hasRouteFailureForTicks.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** NPC-only flying combat movement and airborne melee scheduling. */
public final class CultivatorFlightCombatGoal extends Goal {
	public static final double RANGED_MIN_DISTANCE = 8.0D;
	public static final double RANGED_MAX_DISTANCE = 16.0D;
	public static final double MELEE_DISTANCE = 1.0D;
	public static final int MIN_SEGMENT_TICKS = 9;
	public static final int MAX_SEGMENT_TICKS = 25;

	private static final double MIN_HEIGHT = 3.0D;
	private static final double MAX_HEIGHT = 15.0D;
	private static final double MAX_HORIZONTAL_SPEED = 0.52D;
	private static final double MAX_VERTICAL_SPEED = 0.31D;
	/**
	 * 0.64 is 0.8 squared, compared against m_82557_ results like the other _SQR constants.
	 */
	private static final double ROUTE_WAYPOINT_REACHED_SQR = 0.64D;
	/**
	 * 0.0025 is 0.05 squared, so a commanded tick that moves less than this counts as a stall.
	 */
	private static final double ROUTE_PROGRESS_EPSILON_SQR = 0.0025D;
	private static final int ROUTE_RETRY_TICKS = 6;
	private static final int AIRBORNE_MELEE_ATTACK_INTERVAL_TICKS = 20;
	private final WanderingCultivatorEntity npc;
	private Vec3 segmentDestination = Vec3.f_82478_;
	private Vec3 routeWaypoint = Vec3.f_82478_;
	private Vec3 previousRoutePosition = Vec3.f_82478_;
	private Maneuver maneuver = Maneuver.STRAFE;
	private int segmentTicks;
	/**
	 * Only ever increases; its parity picks the orbit side, and it also feeds the fallback
	 * direction seed.
	 */
	private int segmentSerial;
	private int routeRetryTicks;
	private int routeStallTicks;
	private boolean routeAvailable;
	private boolean movementCommanded;
	private int airborneMeleeAttackCooldownTicks;

	public CultivatorFlightCombatGoal(WanderingCultivatorEntity npc) { this.npc = npc; this.m_7021_(EnumSet.of(Flag.MOVE)); }
	/**
	 * Any one of the flags blocks flight combat, and a target dropped by
	 * clearCombatTargetIfUnusable also blocks it.
	 */
	@Override public boolean m_8036_() { if (npc.isTradingFreeze() || npc.isEmergencyCombatStateActive() || npc.isNpcCombatChanneling() || !npc.canUseCombatFlight() || npc.m_6117_() || !npc.m_20068_()) return false;
		LivingEntity target = npc.m_5448_(); if (npc.clearCombatTargetIfUnusable(target)) return false; return target != null && target.m_6084_() && npc.canPursueCombatTarget(target); }
	/**
	 * Re-runs the start checks each time, so any change in those flags ends the goal.
	 */
	@Override public boolean m_8045_() { return this.m_8036_(); }
	/**
	 * segmentTicks starts at 0, so the first tick's decrement reaches -1 and forces a segment to
	 * be picked. previousRoutePosition is seeded here so the first stall check compares against
	 * the real position.
	 */
	@Override public void m_8056_() { this.npc.m_21573_().m_26573_(); this.segmentTicks = 0; this.segmentSerial = 0; this.routeRetryTicks = 0; this.routeStallTicks = 0; this.routeAvailable = false; this.movementCommanded = false; this.airborneMeleeAttackCooldownTicks = 0; this.previousRoutePosition = npc.m_20182_(); }
	/**
	 * maneuver and segmentSerial are kept, so the next start still avoids repeating the last
	 * maneuver and keeps alternating sides.
	 */
	@Override public void m_8041_() { this.segmentTicks = 0; this.segmentDestination = Vec3.f_82478_; this.routeWaypoint = Vec3.f_82478_; this.routeRetryTicks = 0; this.routeStallTicks = 0; this.routeAvailable = false; this.movementCommanded = false; this.airborneMeleeAttackCooldownTicks = 0; }
	@Override public boolean m_183429_() { return true; }
	/**
	 * observePreviousMovement must run before any new velocity is set, because it judges the
	 * command from the previous tick.
	 */
	@Override public void m_8037_() { npc.m_21573_().m_26573_(); observePreviousMovement(); LivingEntity target = npc.m_5448_(); if (target == null || npc.isNpcCombatChanneling()) { npc.m_20256_(Vec3.f_82478_); return; }
		tickAirborneMelee(target);
		// A segment ends when its timer runs out or when the NPC is within squared distance 1.0 of
		// the destination. Either way the old waypoint no longer applies.
		if (--segmentTicks <= 0 || npc.m_20182_().m_82557_(segmentDestination) < 1.0D) { selectNextSegment(target); routeAvailable = false; routeRetryTicks = 0; }
		if (routeAvailable && npc.m_20182_().m_82557_(routeWaypoint) <= ROUTE_WAYPOINT_REACHED_SQR) { routeAvailable = false; routeRetryTicks = 0; }
		// While the retry countdown runs, the NPC hovers in place and keeps facing the target, and
		// each waiting tick adds to the stall count.
		if (!routeAvailable) { if (routeRetryTicks > 0) { routeRetryTicks--; stopForMissingRoute(); npc.m_21563_().m_24960_(target, 34.0F, 34.0F); return; } refreshRoute(); }
		if (!routeAvailable) { stopForMissingRoute(); npc.m_21563_().m_24960_(target, 34.0F, 34.0F); return; }
		// A blocked first step is treated like a missing route: the NPC stops and waits
		// ROUTE_RETRY_TICKS before planning again.
		Vec3 delta = routeWaypoint.m_82546_(npc.m_20182_()); if (delta.m_82556_() < 1.0E-6D) { npc.m_20256_(Vec3.f_82478_); } else { Vec3 movement = movementToward(delta); if (!NpcFlightRoutePlanner.isImmediateStepClear(npc, movement)) { routeAvailable = false; routeRetryTicks = ROUTE_RETRY_TICKS; stopForMissingRoute(); npc.m_21563_().m_24960_(target, 34.0F, 34.0F); return; } npc.m_20256_(movement); movementCommanded = true; } npc.m_21563_().m_24960_(target, 34.0F, 34.0F); }

	/** Reports whether flight movement has stalled for at least the given number of ticks. */
	public boolean hasRouteFailureForTicks(int minimumTicks) { return routeStallTicks >= Math.max(1, minimumTicks); }

	/**
	 * Stalls are counted only after a tick that commanded motion. Ticks stopped by
	 * stopForMissingRoute add to the count themselves.
	 */
	private void observePreviousMovement() { Vec3 current = npc.m_20182_(); if (movementCommanded) { if (current.m_82557_(previousRoutePosition) < ROUTE_PROGRESS_EPSILON_SQR) { routeStallTicks++; } else routeStallTicks = 0; } movementCommanded = false; previousRoutePosition = current; }

	/**
	 * A route that is not direct stretches the segment to at least MAX_SEGMENT_TICKS, which gives
	 * the detour time before a new destination is chosen.
	 */
	private void refreshRoute() { NpcFlightRoutePlanner.Route route = NpcFlightRoutePlanner.plan(npc, segmentDestination); if (route == null) { routeAvailable = false; routeRetryTicks = ROUTE_RETRY_TICKS; return; } routeWaypoint = route.firstWaypoint(); routeAvailable = true; routeRetryTicks = 0; routeStallTicks = 0; if (!route.direct()) segmentTicks = Math.max(segmentTicks, MAX_SEGMENT_TICKS); }

	private void stopForMissingRoute() { npc.m_20256_(Vec3.f_82478_); movementCommanded = false; routeStallTicks++; }

	/**
	 * Horizontal speed rises with distance and is capped at 0.52. For example, delta (3, 2, 4)
	 * gives horizontal length 5 and speed min(0.52, 0.12 + 0.4) = 0.52, so scale is 0.104 and the
	 * result is (0.312, 0.31, 0.416), with the vertical 2 × 0.18 = 0.36 clamped to 0.31.
	 */
	private static Vec3 movementToward(Vec3 delta) { double horizontalLength = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_); double horizontalSpeed = Math.min(MAX_HORIZONTAL_SPEED, 0.12D + horizontalLength * 0.08D); double scale = horizontalLength < 1.0E-6D ? 0.0D : horizontalSpeed / horizontalLength; return new Vec3(delta.f_82479_ * scale, clamp(delta.f_82480_ * 0.18D, -MAX_VERTICAL_SPEED, MAX_VERTICAL_SPEED), delta.f_82481_ * scale); }

	private void selectNextSegment(LivingEntity target) {
		this.segmentSerial++; Maneuver[] values = Maneuver.values(); Maneuver next = values[npc.m_217043_().m_188503_(values.length)];
		// An offset of 1 plus a draw bounded by length − 1, taken modulo the four values, keeps
		// the new pick different from the current maneuver.
		if (next == this.maneuver && values.length > 1) next = values[(next.ordinal() + 1 + npc.m_217043_().m_188503_(values.length - 1)) % values.length];
		// The draw is bounded by 17, which is the count of values from 9 to 25.
		this.maneuver = next; this.segmentTicks = MIN_SEGMENT_TICKS + npc.m_217043_().m_188503_(MAX_SEGMENT_TICKS - MIN_SEGMENT_TICKS + 1);
		Vec3 fromTarget = npc.m_20182_().m_82546_(target.m_20182_()); Vec3 radial = new Vec3(fromTarget.f_82479_, 0.0D, fromTarget.f_82481_);
		// When the horizontal offset is nearly zero, a direction is built from m_19879_ and
		// segmentSerial. Its cosine and sine give a unit vector.
		if (radial.m_82556_() < 1.0E-5D) { double seed = (npc.m_19879_() * 0.754877666D + this.segmentSerial * 0.381966011D) * Math.PI * 2.0D; radial = new Vec3(Math.cos(seed), 0.0D, Math.sin(seed)); } else radial = radial.m_82541_();
		boolean ranged = NpcCombatTactics.prefersRangedCombat(npc);
		double distance = ranged ? RANGED_MIN_DISTANCE + npc.m_217043_().m_188500_() * (RANGED_MAX_DISTANCE - RANGED_MIN_DISTANCE) : MELEE_DISTANCE + npc.m_217043_().m_188500_() * 0.25D;
		// segmentSerial rises by one per segment, so the parity flip swaps orbit sides on
		// consecutive segments.
		double angularCut = switch (this.maneuver) { case DIAGONAL_CUT -> 0.55D + npc.m_217043_().m_188500_() * 0.35D; case STRAFE -> 0.85D + npc.m_217043_().m_188500_() * 0.45D; case CLIMB, DIVE -> 0.2D + npc.m_217043_().m_188500_() * 0.3D; }; if (((npc.m_19879_() + this.segmentSerial) & 1) != 0) angularCut = -angularCut;
		double heightDelta = switch (this.maneuver) { case DIAGONAL_CUT -> (npc.m_217043_().m_188500_() - 0.5D) * 4.0D; case STRAFE -> (npc.m_217043_().m_188500_() - 0.5D) * 2.5D; case CLIMB -> 3.0D + npc.m_217043_().m_188500_() * 3.0D; case DIVE -> -3.0D - npc.m_217043_().m_188500_() * 3.0D; };
		Vec3 orbitDirection = radial.m_82524_((float) angularCut).m_82541_(); Vec3 desired = target.m_20182_().m_82549_(orbitDirection.m_82490_(distance));
		segmentDestination = new Vec3(desired.f_82479_, ranged ? rangedCombatY(target, heightDelta) : meleeCombatY(target, heightDelta), desired.f_82481_);
	}

	/**
	 * The ground height comes from the resident chunk's heightmap at the target's column, or from
	 * the target's m_146904_ if that chunk is not resident. For example, with target.m_20188_()
	 * 70, ground 64 and heightDelta 4, the result is max(71.5, 67) + 4 = 75.5, inside [67, 79].
	 */
	private double rangedCombatY(LivingEntity target, double heightDelta) { LevelChunk column = npc.m_9236_() instanceof ServerLevel serverLevel ? ChunkResidency.residentChunk(serverLevel, target.m_20183_()) : null; int ground = column != null ? column.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.m_146903_() & 15, target.m_146907_() & 15) : target.m_146904_(); double targetBase = Math.max(target.m_20188_() + 1.5D, ground + MIN_HEIGHT); return clamp(targetBase + heightDelta, Math.max(npc.m_9236_().m_141937_() + 1.0D, ground + MIN_HEIGHT), Math.min(npc.m_9236_().m_151558_() - 2.0D, ground + MAX_HEIGHT)); }
	/**
	 * Lines up the vertical centers of the two bodies. heightDelta is scaled by 0.04, so a 6-block
	 * climb adds only 0.24.
	 */
	private double meleeCombatY(LivingEntity target, double heightDelta) { double alignedBase = target.m_20186_() + (target.m_20206_() - npc.m_20206_()) * 0.5D; return clamp(alignedBase + heightDelta * 0.04D, npc.m_9236_().m_141937_() + 0.1D, npc.m_9236_().m_151558_() - npc.m_20206_() - 0.1D); }
	/**
	 * With both widths 0.6, reach is 1.2 and the threshold is 1.44 + 0.6 = 2.04 against m_20280_.
	 * A hit resets the cooldown to 20 ticks.
	 */
	private void tickAirborneMelee(LivingEntity target) { if (airborneMeleeAttackCooldownTicks > 0) airborneMeleeAttackCooldownTicks--; double reach = npc.m_20205_() * 2.0F; double attackReachSqr = reach * reach + target.m_20205_(); if (airborneMeleeAttackCooldownTicks > 0 || npc.m_20280_(target) > attackReachSqr || !npc.canAttackCombatTarget(target)) return; airborneMeleeAttackCooldownTicks = AIRBORNE_MELEE_ATTACK_INTERVAL_TICKS; npc.m_6674_(InteractionHand.MAIN_HAND); npc.m_7327_(target); }
	/**
	 * These accessors expose live goal state without changing it.
	 */
	public Maneuver currentManeuverForGameTest() { return this.maneuver; }
	public Vec3 destinationForGameTest() { return this.segmentDestination; }
	public Vec3 routeWaypointForGameTest() { return this.routeWaypoint; }
	/**
	 * If min exceeds max, min wins. This can happen in rangedCombatY when ground + MIN_HEIGHT lies
	 * above the level's upper limit.
	 */
	private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

	/**
	 * selectNextSegment picks by index and ordinal, so adding or reordering constants changes the
	 * selection odds.
	 */
	public enum Maneuver { DIAGONAL_CUT, CLIMB, DIVE, STRAFE }
}
