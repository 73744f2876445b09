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

    /** getPosAway(mob, horizontalRange, verticalRange, avoid): a random spot within the ranges that lies farther from the avoided point than the mob, or null when ten tries find none */
    public static Vec3 m_148407_(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 avoid) {
        Vec3 from = new Vec3(mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
        double reach = from.m_82557_(avoid);
        for (int i = 0; i < 10; i++) {
            Vec3 spot = m_148403_(mob, horizontalRange, verticalRange);
            if (spot.m_82557_(avoid) > reach) {
                return spot;
            }
        }
        return null;
    }

    /** getPosTowards(mob, horizontalRange, verticalRange, target, maxAngle): a random spot within the ranges whose direction from the mob is within maxAngle (radians) of the direction to the target */
    public static Vec3 m_148412_(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 target, double maxAngle) {
        net.minecraft.util.RandomSource random = mob.m_217043_();
        double base = Math.atan2(target.f_82481_ - mob.m_20189_(), target.f_82479_ - mob.m_20185_());
        double angle = base + (random.m_188500_() * 2.0D - 1.0D) * maxAngle;
        double distance = 1.0D + random.m_188500_() * Math.max(0, horizontalRange - 1);
        double x = Math.floor(mob.m_20185_() + Math.cos(angle) * distance) + 0.5D;
        double y = mob.m_20186_() + random.m_188503_(2 * verticalRange + 1) - verticalRange;
        double z = Math.floor(mob.m_20189_() + Math.sin(angle) * distance) + 0.5D;
        return new Vec3(x, y, z);
    }
}
