// Stand-in for Minecraft's NeutralMob: a mob that gets angry at whoever provokes it.
package net.minecraft.world.entity;

public interface NeutralMob {
    /** stopBeingAngry */
    void m_21662_();
}
