// Stand-in for Minecraft's DefaultRandomPos: picks a random spot near a mob for it to walk to.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    /** getPos(mob, horizontalRange, verticalRange): a random spot within the ranges around the mob */
    public static Vec3 m_148403_(PathfinderMob mob, int horizontalRange, int verticalRange) {
        net.minecraft.util.RandomSource random = mob.m_217043_();
        double x = mob.m_20185_() + random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
        double y = mob.m_20186_() + random.m_188503_(2 * verticalRange + 1) - verticalRange;
        double z = mob.m_20189_() + random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
        return new Vec3(x, y, z);
    }
}
