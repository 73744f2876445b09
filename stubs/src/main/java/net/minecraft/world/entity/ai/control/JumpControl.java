// Stand-in for Minecraft's JumpControl: asks a mob to jump on its next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean f_24897_;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    /** jump */
    public void m_24901_() {
        this.f_24897_ = true;
    }

    /** tick: the jump is handed to the mob */
    public void m_8124_() {
        mob.m_6862_(f_24897_);
        this.f_24897_ = false;
    }
}
