/*
 * Works out the direction and per-tick velocity of Hantian body-art moves, including the approach
 * step of a grab. Callers first pick a direction with horizontal, aim or grabDirection, then feed
 * it with the action's age in ticks to motion or grabStep. recoveryAt gives the tick where a
 * move's recovery begins, and freeMovement uses it to decide when the actor may steer freely
 * again. The class holds no state of its own, so every result depends only on the arguments and
 * the entities passed in.
 */
package com.teldavo.cultivation.hantian;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HantianMovement {
    public static final int BUFFER_TICKS = 6;
    /**
     * Radius in blocks around the grab's starting point that grabStep clamps the body target to.
     */
    public static final double GRAB_DISTANCE = 8.0D;
    /**
     * Last grab tick that produces movement; from the next tick grabStep returns zero velocity.
     */
    public static final int GRAB_CONTACT_END = 26;

    private HantianMovement() {}

    public static Vec3 horizontal(LivingEntity actor) {
        // The look vector with its vertical part removed. When the actor looks straight up or
        // down, this is near zero and cannot be normalized.
        Vec3 direction = actor.m_20154_().m_82542_(1, 0, 1);
        if (direction.m_82556_() > 1.0e-8) return direction.m_82541_();
        // Fallback built from yaw alone: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        double yaw = Math.toRadians(actor.m_146908_());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    public static Vec3 aim(LivingEntity actor, HantianAction action) {
        // 空中突进与寒体护身沿视线方向（含俯仰）施力；突进仅在明显上仰时沿视线，其余用水平方向。
        if (action == HantianAction.AIR_DASH || action == HantianAction.GUARD) return actor.m_20154_().m_82541_();
        if (action == HantianAction.DASH && actor.m_20154_().f_82480_ > 0.05) return actor.m_20154_().m_82541_();
        return horizontal(actor);
    }

    /**
     * Tick from which a move counts as recovering. Listed moves use fixed values, and any other
     * action uses its duration minus 8, floored at 8: duration 20 gives 12, and duration 12 gives
     * 8.
     */
    public static int recoveryAt(HantianAction action) {
        return switch (action) {
            case PUNCH -> 12;
            case KICK -> 11;
            case DASH -> 15;
            case AIR_DASH -> 10;
            case GLIDE -> 1;
            case STOMP -> 14;
            case LAND -> 8;
            case DODGE -> 11;
            case JUMP, AIR_JUMP -> 1;
            default -> Math.max(8, action.duration - 8);
        };
    }

    /**
     * Actions that track the opponent, jumps and glide are always free. Dash, air dash, dodge,
     * stomp and land become free only from their recovery tick. Every other action is locked for
     * its whole run.
     */
    public static boolean freeMovement(HantianAction action, int age) {
        return action.tracksOpponent() || action == HantianAction.JUMP || action == HantianAction.AIR_JUMP || action == HantianAction.GLIDE
            || ((action == HantianAction.DASH || action == HantianAction.AIR_DASH || action == HantianAction.DODGE || action == HantianAction.STOMP || action == HantianAction.LAND) && age >= recoveryAt(action));
    }

    public static Vec3 motion(HantianAction action, int age, Vec3 direction, Vec3 current, double speed) {
        if (action == HantianAction.PUNCH) {
            // 只补足本拍送拳位移中当前速度尚未覆盖的部分。
            double remaining = action.motion(age, direction, Vec3.f_82478_, speed).m_165924_();
            if (remaining < 1.0e-5) return current;
            // For example, a planned 0.6 with 0.4 of the current velocity already along the
            // direction adds 0.2; current velocity is never reduced here.
            return current.m_82549_(direction.m_82490_(Math.max(0.0, remaining - current.m_82526_(direction))));
        }
        if (action == HantianAction.DASH) {
            // Before tick 13 the dash uses the action's own motion. On ticks 13 and 14 it moves at
            // half speed. A flat direction keeps the current vertical velocity, while a sloped one
            // supplies its own.
            if (age == 13 || age == 14) return direction.m_82490_(speed / 2.0).m_82520_(0, Math.abs(direction.f_82480_) < 1.0e-5 ? current.f_82480_ : 0, 0);
            // Tick 15, the dash's recovery tick, damps the velocity to 15 percent on every axis.
            if (age == 15) return current.m_82542_(0.15, 0.15, 0.15);
            if (age > 15) return current;
        }
        // 空中突进前 10 tick 给出逐拍衰减的冲刺速度，之后保留当前速度。
        if (action == HantianAction.AIR_DASH) {
            if (age >= 10) return current;
            // Burst of 1.65 at tick 0, decaying by 8 percent per tick to about 0.78 at tick 9.
            Vec3 burst = direction.m_82490_(1.65 * Math.pow(0.92, age));
            // On a flat dash, the current vertical velocity is clamped to between -0.025 and 0.12,
            // so the actor neither drops fast nor climbs much.
            return burst.m_82520_(0, Math.abs(direction.f_82480_) < 1.0e-5 ? Math.max(-0.025, Math.min(0.12, current.f_82480_)) : 0, 0);
        }
        if (action == HantianAction.DODGE && age >= recoveryAt(action)) return current;
        return action.motion(age, direction, current, speed);
    }

    public static Vec3 grabDirection(LivingEntity actor, LivingEntity target) {
        // Flat vector from actor to target. If the two stand on the same vertical line, the
        // actor's own horizontal facing is used instead.
        Vec3 toward = target.m_20182_().m_82546_(actor.m_20182_()).m_82542_(1, 0, 1);
        return toward.m_82556_() < 1.0e-8 ? horizontal(actor) : toward.m_82541_();
    }

    /**
     * Steps the actor so that its grabbing hand reaches the surface of the target's bounding box,
     * never placing the body more than {@link #GRAB_DISTANCE} from where the grab started.
     */
    public static Vec3 grabStep(LivingEntity actor, LivingEntity target, Vec3 gusterOrigin, int age, float handHeight) {
        // Before tick 13 there is no horizontal movement, only the current vertical velocity.
        if (age < 13) return new Vec3(0, actor.m_20184_().f_82480_, 0);
        if (age > GRAB_CONTACT_END) return Vec3.f_82478_;
        Vec3 direction = grabDirection(actor, target);
        AABB box = target.m_20191_();
        // Distance from box centre to the box side along the direction. A direction of (1, 0, 0)
        // on a box 0.6 wide gives 0.3, and a diagonal on the same box gives about 0.42. The 0.01
        // floor keeps a zero-size box from dividing by zero.
        double contactDistance = 1.0 / Math.max(Math.abs(direction.f_82479_) / Math.max(0.01, box.m_82362_() / 2.0),
            Math.abs(direction.f_82481_) / Math.max(0.01, box.m_82385_() / 2.0));
        // Point on the near face of the target, at 68 percent of its height.
        Vec3 contact = new Vec3(
            box.m_82399_().f_82479_ - direction.f_82479_ * contactDistance,
            box.f_82289_ + box.m_82376_() * 0.68,
            box.m_82399_().f_82481_ - direction.f_82481_ * contactDistance);
        // Offset of the grabbing hand from the actor's position, using pose frame 21 of the grab.
        Vec3 offset = HantianSockets.hand(actor, HantianAction.GRAB, 21.0F, direction, true, handHeight)
            .m_82546_(actor.m_20182_());
        // Body position that would put the hand exactly on the contact point.
        Vec3 bodyTarget = contact.m_82546_(offset);
        Vec3 dragAcrossTerrain = bodyTarget.m_82546_(gusterOrigin);
        if (dragAcrossTerrain.m_82556_() > GRAB_DISTANCE * GRAB_DISTANCE) bodyTarget = gusterOrigin.m_82549_(dragAcrossTerrain.m_82541_().m_82490_(GRAB_DISTANCE));
        // Spreads the remaining gap over the ticks left until tick 21. At tick 13 it moves one
        // eighth of the gap, and from tick 20 onward it covers the full gap in one step.
        Vec3 step = bodyTarget.m_82546_(actor.m_20182_()).m_82490_(1.0 / Math.max(1, GRAB_CONTACT_END - 5 - age));
        // Caps a single step at 2 blocks, since a squared length above 4 means longer than 2.
        return step.m_82556_() > 4.0 ? step.m_82541_().m_82490_(2.0) : step;
    }
}
