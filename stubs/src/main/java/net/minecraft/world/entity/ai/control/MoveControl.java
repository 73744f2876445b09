// Stand-in for Minecraft's MoveControl: where a mob wants to move and how fast; the stand-in records it.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    protected float f_24979_;
    protected float f_24980_;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    /** setWantedPosition(x, y, z, speed) */
    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        this.hasWanted = true;
        this.f_24981_ = Operation.MOVE_TO;
    }

    /** strafe(forward, right) */
    public void m_24988_(float forward, float right) {
        this.f_24979_ = forward;
        this.f_24980_ = right;
        this.f_24981_ = Operation.STRAFE;
    }

    /** hasWanted */
    public boolean m_24995_() {
        return f_24981_ == Operation.MOVE_TO;
    }

    /** getSpeedModifier */
    public double m_24999_() {
        return f_24978_;
    }

    /** tick: the stand-in's mobs walk by their navigation (PathNavigation), so the control moves nothing */
    public void m_8126_() {
    }

    /** operation: what the control is doing now */
    protected Operation f_24981_ = Operation.WAIT;

    /** What a move control is doing. */
    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }

    /** rotlerp(from, to, maxStep): turns from toward to by at most maxStep degrees */
    protected float m_24991_(float from, float to, float maxStep) {
        float delta = net.minecraft.util.Mth.m_14177_(to - from);
        if (delta > maxStep) {
            delta = maxStep;
        }
        if (delta < -maxStep) {
            delta = -maxStep;
        }
        return from + delta;
    }
}
