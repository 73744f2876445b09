// Stand-in for Minecraft's NaturalSpawner: the checks natural spawning makes at a position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** isSpawnPositionOk (readable name): ground spawns need a non-air block below and air without fluid at the feet and head;
     *  water spawns need water at the feet; lava spawns lava; unrestricted spawns need only the world bounds */
    public static boolean isSpawnPositionOk(SpawnPlacements.Type placement, LevelReader level, BlockPos pos, EntityType<?> type) {
        if (placement == SpawnPlacements.Type.NO_RESTRICTIONS) return true;
        if (type == null || pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_141937_() + level.m_141928_()) return false;
        switch (placement) {
            case IN_WATER:
                return level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
            case IN_LAVA:
                return !level.m_6425_(pos).m_76178_() && !level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
            default:
                BlockPos below = pos.m_7495_();
                BlockPos head = pos.m_7494_();
                return !level.m_8055_(below).m_60795_()
                        && level.m_8055_(pos).m_60795_() && level.m_6425_(pos).m_76178_()
                        && level.m_8055_(head).m_60795_() && level.m_6425_(head).m_76178_();
        }
    }
}
