// Stand-in for Minecraft's NeutralMob: a mob that gets angry at whoever provokes it.
package net.minecraft.world.entity;

public interface NeutralMob {
    /** stopBeingAngry */
    void m_21662_();

    /** getPersistentAngerTarget: whom the mob stays angry at (null: nobody) */
    default java.util.UUID m_6120_() {
        return null;
    }

    /** setPersistentAngerTarget: whom the mob stays angry at (null: nobody) */
    default void m_6925_(java.util.UUID target) {
    }

    /** setRemainingPersistentAngerTime */
    default void m_7870_(int ticks) {
    }
}
