// Stand-in for Minecraft's Abilities: a player's flight and build permissions and its flying speed.
package net.minecraft.world.entity.player;

public class Abilities {
    /** invulnerable */
    public boolean f_35934_;
    /** flying */
    public boolean f_35935_;
    /** mayfly */
    public boolean f_35936_;
    /** instabuild */
    public boolean f_35937_;
    /** mayBuild */
    public boolean f_35938_ = true;
    private float flyingSpeed = 0.05F;

    /** getFlyingSpeed */
    public float m_35942_() {
        return flyingSpeed;
    }

    /** setFlyingSpeed */
    public void m_35943_(float speed) {
        this.flyingSpeed = speed;
    }

    // Readable names, as newer callers read them (the game-mode change sets both names).
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
