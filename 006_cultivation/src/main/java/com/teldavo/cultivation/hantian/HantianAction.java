/*
 * Lists the hantian actions, each tied to a spell and a duration in ticks, and computes the
 * velocity an action applies on a given tick. PUNCH, DODGE, SKY and CARRY_DASH sample a
 * displacement curve at age/20 and (age+1)/20 seconds and return the difference. The other actions
 * use fixed impulses or scale the previous velocity.
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.cultivation.animation.ChongquanTravel;
import com.teldavo.cultivation.cultivation.animation.GrabcomboContinuation;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.world.phys.Vec3;

/** Hantian actions with their spell and duration in ticks. */
public enum HantianAction {
    NONE(null, 0),
    PUNCH(Spell.HANTIAN_MODE, 32),
    GUARD(Spell.HANTIAN_MODE, 200),
    DODGE(Spell.HANTIAN_DODGE, 17),
    KICK(Spell.HANTIAN_KICK, 24),
    JUMP(Spell.HANTIAN_QINGGONG, 20),
    AIR_JUMP(Spell.HANTIAN_QINGGONG, 22),
    GLIDE(Spell.HANTIAN_QINGGONG, 180),
    AIR_DASH(Spell.HANTIAN_QINGGONG, 12),
    STOMP(Spell.HANTIAN_STOMP, 34),
    DASH(Spell.HANTIAN_DASH, 24),
    PLUNGE(Spell.HANTIAN_PLUNGE, 80),
    LAND(Spell.HANTIAN_PLUNGE, 28),
    GRAB(Spell.HANTIAN_GRAB, 30),
    HOLD(Spell.HANTIAN_GRAB, 100),
    THROW(Spell.HANTIAN_THROW, 24),
    SKY(Spell.HANTIAN_SKY, 24),
    CARRY_DASH(Spell.HANTIAN_CARRY_DASH, 24);

    public final Spell spell;
    public final int duration;

    HantianAction(Spell spell, int duration) {
        this.spell = spell;
        this.duration = duration;
    }

    public boolean tracksOpponent() { return this == PUNCH || this == KICK || this == GUARD; }
    public boolean continuation() { return this == THROW || this == SKY || this == CARRY_DASH; }

    /** Motion for the given tick of this action; actions without own motion keep the previous one. */
    public Vec3 motion(int age, Vec3 horizontal, Vec3 previous, double gap) {
        return switch (this) {
            case PUNCH -> horizontal.m_82490_(punch((age + 1) / 20.0) - punch(age / 20.0))
                    .m_82520_(0, previous.f_82480_, 0);
            case DODGE -> horizontal.m_82490_(dodge((age + 1) / 20.0) - dodge(age / 20.0))
                    .m_82520_(0, previous.f_82480_, 0);
            // Only ticks 13 and 14 move, each by half the gap, so together they cover the whole
            // gap.
            case DASH, GRAB -> horizontal.m_82490_(age == 13 || age == 14 ? gap / 2 : 0)
                    .m_82520_(0, previous.f_82480_, 0);
            // The launch tick gives 2.25 times the direction plus .68 upward. Ticks 1 to 11 shrink
            // the horizontal part by 10% each, and from tick 12 the velocity is unchanged.
            case JUMP -> age == 0 ? horizontal.m_82490_(2.25).m_82520_(0, .68, 0)
                    : age < 12 ? new Vec3(previous.f_82479_ * .9, previous.f_82480_, previous.f_82481_ * .9)
                    : previous;
            case AIR_JUMP -> age == 0 ? new Vec3(previous.f_82479_, .72, previous.f_82481_) : previous;
            case GLIDE -> horizontal.m_82490_(.7).m_82520_(0, -.05, 0);
            // Speed falls by 8% per tick, for example 1.65 at tick 0 and about .66 at tick 11, and
            // the vertical part is clamped to the range -.025 to .12.
            case AIR_DASH -> horizontal.m_82490_(1.65 * Math.pow(.92, age))
                    .m_82520_(0, Math.max(-.025, Math.min(.12, previous.f_82480_)), 0);
            case PLUNGE -> new Vec3(previous.f_82479_ * .15, age == 0 ? -2.8 : -3.6, previous.f_82481_ * .15);
            case SKY, CARRY_DASH -> {
                GrabcomboContinuation.Mode mode = this == SKY ? GrabcomboContinuation.Mode.SKY_CARRY
                        : GrabcomboContinuation.Mode.CARRY_DASH;
                GrabcomboContinuation curve = new GrabcomboContinuation(mode, horizontal);
                Vec3 step = curve.actorOffset((age + 1) / 20.0).m_82546_(curve.actorOffset(age / 20.0));
                // SKY takes the curve's vertical step too, while CARRY_DASH keeps the previous
                // vertical speed.
                yield this == SKY ? step : step.m_82520_(0, previous.f_82480_, 0);
            }
            default -> previous;
        };
    }

    private static double punch(double t) { return ChongquanTravel.forwardBlocks((float) t); }
    private static double dodge(double t) {
        // A smoothstep from 0 at 0.1 s to 3.2 at 0.45 s. Tick 4 (t .2 to .25) goes from about
        // 0.634 to 1.260, a step of about 0.63, and from tick 9 the step is zero.
        double u = Math.max(0, Math.min(1, (t - .1) / .35));
        return 3.2 * u * u * (3 - 2 * u);
    }
}
