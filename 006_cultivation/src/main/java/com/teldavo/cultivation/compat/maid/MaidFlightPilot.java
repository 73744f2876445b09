/*
 * Turns the maid's flight goal into one bounded movement step per tick. In combat the goal is a
 * point around the target, re-rolled after a random hold of at least 9 ticks, using one of four
 * maneuvers with their own angle, height and distance ranges. Without a target the goal is a slot
 * beside the owner, with a Dun Guang dash or a direct reposition when the maid falls far behind.
 * The goal is clamped, routed through NpcFlightRoutePlanner to a cached waypoint, and approached
 * with a speed-limited step, and the maid turns toward the target or along her step. Vectors
 * persist in the command tag through put and get.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.ai.FlightCombatGeometry;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;
import com.teldavo.cultivation.event.DunGuangHandler;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Steers a flying maid toward its owner or combat target, keeping route and target state in the command tag. */
public final class MaidFlightPilot {
    private MaidFlightPilot() {
    }

    public static void tick(LivingEntity maid, MaidCultivationState state,
            MaidCultivationAccess.FlightContext ctx, LivingEntity target) {
        CompoundTag cmd = state.command();
        ServerLevel level = (ServerLevel) maid.m_9236_();
        long now = level.m_46467_();
        LivingEntity owner = ctx.owner();
        if (owner == null) {
            return;
        }

        Vec3 goal;
        if (target != null) {
            // The combat goal is re-chosen when the segment time expires, when no target is
            // stored, or when the stored UUID differs from this target's.
            if (now >= cmd.m_128454_("FlightSegmentUntil")
                    || !cmd.m_128403_("FlightTarget")
                    || !target.m_20148_().equals(cmd.m_128342_("FlightTarget"))) {
                // The ranged stand-off applies when auto cast is on and any spell that is usable
                // and configured uses a ranged position.
                boolean ranged = state.autoCast() && Arrays.stream(Spell.values())
                        .anyMatch(spell -> MaidKnowledge.usable(state, spell)
                                && state.configured(spell)
                                && MaidOrdinarySpellCaster.usesRangedPosition(spell));
                Vec3 radial = maid.m_20182_().m_82546_(target.m_20182_())
                        .m_82542_(1.0, 0.0, 1.0);
                // When the maid is level with the target's centre, a fixed +x radial is used so
                // normalising never divides by a near-zero length.
                radial = radial.m_82556_() < 1.0e-5 ? new Vec3(1.0, 0.0, 0.0)
                        : radial.m_82541_();
                // Adding 1 plus a roll moves to a different maneuver unless the roll reaches 3.
                // Example: from 3, a roll of 0 gives 0 and a roll of 2 gives 2.
                int maneuver = (cmd.m_128451_("FlightManeuver") + 1
                        + maid.m_217043_().m_188503_(3)) % 4;
                cmd.m_128405_("FlightManeuver", maneuver);
                // Angle ranges are 0.55–0.90 for maneuver 0, 0.85–1.30 for maneuver 3, and
                // 0.20–0.50 for maneuvers 1 and 2. The sign flips when m_19879_ is odd.
                double angle = maneuver == 0 ? 0.55 + maid.m_217043_().m_188500_()
                        * 0.35 : maneuver == 3 ? 0.85 + maid.m_217043_().m_188500_()
                        * 0.45 : 0.20 + maid.m_217043_().m_188500_() * 0.30;
                if ((maid.m_19879_() & 1) != 0) {
                    angle = -angle;
                }
                // Height offsets: maneuver 1 climbs 3–6, maneuver 2 drops 3–6, maneuver 0 varies
                // within ±2 and maneuver 3 within ±1.25.
                double height = maneuver == 1 ? 3.0 + maid.m_217043_().m_188500_() * 3.0
                        : maneuver == 2 ? -3.0 - maid.m_217043_().m_188500_() * 3.0
                        : (maid.m_217043_().m_188500_() - 0.5)
                        * (maneuver == 0 ? 4.0 : 2.5);
                // Ranged goals sit 8–16 from the target, and melee goals 1–1.25.
                double distance = ranged
                        ? 8.0 + maid.m_217043_().m_188500_() * 8.0
                        : 1.0 + maid.m_217043_().m_188500_() * 0.25;
                Vec3 point = FlightCombatGeometry.radialPoint(target.m_20182_(),
                        radial, angle, distance);
                put(cmd, "FlightGoal", new Vec3(point.f_82479_,
                        ranged ? FlightCombatGeometry.rangedY(maid, target, height)
                        : FlightCombatGeometry.meleeY(maid, target, height),
                        point.f_82481_));
                // Each goal is held for 9 ticks plus a random extra before it is rolled again.
                cmd.m_128356_("FlightSegmentUntil", now + 9L
                        + maid.m_217043_().m_188503_(17));
                cmd.m_128362_("FlightTarget", target.m_20148_());
            }
            goal = get(cmd, "FlightGoal");
        } else {
            cmd.m_128473_("FlightTarget");
            double angle = Math.toRadians(owner.m_146908_())
                    + (Math.floorMod(maid.m_20148_().hashCode(), 7) - 3) * 0.28;
            Entity anchor = owner.m_20202_() == null ? owner : owner.m_20202_();
            goal = anchor.m_20182_().m_82520_(Math.sin(angle) * 3.0, 0.25,
                    -Math.cos(angle) * 3.0);
            // The dash retry is stamped before the attempt, so a failed or unaffordable Dun Guang
            // still waits 60 ticks. A successful cast pays its qi and skips steering this tick.
            if (MaidFlight.airborne(owner)
                    && maid.m_20280_(owner) > 256.0
                    && now >= cmd.m_128454_("FlightDashRetry")) {
                cmd.m_128356_("FlightDashRetry", now + MaidFlight.RELAUNCH_TICKS);
                long cost = MaidCultivationStats.spellCost(maid, state, Spell.DUN_GUANG);
                if (MaidKnowledge.usable(state, Spell.DUN_GUANG)
                        && state.data().getCurrentQi() >= cost
                        && DunGuangHandler.castMaid(maid, owner)) {
                    state.data().consumeQi(cost);
                    return;
                }
            }
            // Beyond 1024 the maid is placed directly at the goal, at most once every 40 ticks.
            // This needs some qi (none is spent) and a clear goal point.
            if (MaidFlight.airborne(owner)
                    && maid.m_20280_(owner) > 1024.0 && state.data().getCurrentQi() > 0
                    && now >= cmd.m_128454_("FlightCatchupAt")
                    && NpcFlightRoutePlanner.isSegmentClear(maid, goal, goal)) {
                maid.m_6021_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
                cmd.m_128356_("FlightCatchupAt", now + 40L);
                maid.m_20256_(Vec3.f_82478_);
                return;
            }
        }

        Vec3 delta = goal.m_82546_(maid.m_20182_());
        // Goals farther than 64 are pulled in to 64 along the same direction before planning.
        if (delta.m_82553_() > 64.0) {
            goal = maid.m_20182_().m_82549_(delta.m_82541_().m_82490_(64.0));
        }
        // Replanning waits for FlightPlanAfter. It then runs when no waypoint is stored, on the
        // maid's staggered tick (m_19879_ mod 10), or when she is within 0.3 of the waypoint.
        if (now >= cmd.m_128454_("FlightPlanAfter")
                && (!cmd.m_128441_("FlightWaypointX")
                || now % 10L == Math.floorMod(maid.m_19879_(), 10)
                || maid.m_20182_().m_82557_(get(cmd, "FlightWaypoint")) < 0.3)) {
            NpcFlightRoutePlanner.Route route = NpcFlightRoutePlanner.plan(maid, goal, 300);
            // A failed plan parks the waypoint at the current position and waits 10 ticks. A found
            // route allows replanning after 2.
            put(cmd, "FlightWaypoint", route == null ? maid.m_20182_()
                    : route.firstWaypoint());
            cmd.m_128356_("FlightPlanAfter", now + (route == null ? 10 : 2));
        }

        delta = get(cmd, "FlightWaypoint").m_82546_(maid.m_20182_());
        double horizontal = delta.m_165924_();
        double max = target == null ? 1.10 : 0.52;
        // Horizontal speed is 0.18 of the horizontal distance, capped at 1.10 when following or
        // 0.52 in combat. Example: 4 away gives 0.72, which is cut to 0.52 with a target. Vertical
        // motion uses the same 0.18, clamped to ±0.60 or ±0.31.
        double factor = horizontal < 1.0e-3 ? 0.0 : Math.min(max, horizontal * 0.18) / horizontal;
        Vec3 step = new Vec3(delta.f_82479_ * factor,
                Mth.m_14008_(delta.f_82480_ * 0.18,
                        target == null ? -0.60 : -0.31,
                        target == null ? 0.60 : 0.31),
                delta.f_82481_ * factor);
        if (NpcFlightRoutePlanner.isImmediateStepClear(maid, step)) {
            maid.m_6478_(MoverType.SELF, step);
        } else {
            // Removing just the X key makes the waypoint count as missing, so a replan happens on
            // the next tick past FlightPlanAfter.
            cmd.m_128473_("FlightWaypointX");
        }
        maid.m_20256_(Vec3.f_82478_);
        maid.f_19789_ = 0f;
        Vec3 facing = target == null ? step : target.m_20182_()
                .m_82546_(maid.m_20182_());
        if (facing.m_165925_() > 1.0e-3) {
            // The yaw is computed in degrees from the facing vector and passed to m_14148_ with 20
            // as its limit.
            float yaw = (float) (Mth.m_14136_(-facing.f_82479_, facing.f_82481_) * 180.0
                    / Math.PI);
            maid.m_146922_(Mth.m_14148_(maid.m_146908_(), yaw, 20.0f));
            maid.m_5618_(maid.m_146908_());
            maid.m_5616_(maid.m_146908_());
        }
    }

    /**
     * Stores a vector as three doubles under the key plus X, Y and Z, which get reads back in the
     * same layout.
     */
    private static void put(CompoundTag tag, String key, Vec3 value) {
        tag.m_128347_(key + "X", value.f_82479_);
        tag.m_128347_(key + "Y", value.f_82480_);
        tag.m_128347_(key + "Z", value.f_82481_);
    }

    private static Vec3 get(CompoundTag tag, String key) {
        return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"),
                tag.m_128459_(key + "Z"));
    }
}
