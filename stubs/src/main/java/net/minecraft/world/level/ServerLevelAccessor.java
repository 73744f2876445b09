// Stand-in for Minecraft's ServerLevelAccessor: a level view on the server side, as mob spawning sees it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface ServerLevelAccessor extends LevelAccessor {
    /** getLevel: the server level behind this view (views that are not a server level must say which) */
    default net.minecraft.server.level.ServerLevel m_6018_() {
        throw new UnsupportedOperationException("no server level behind this view");
    }

    /** getCurrentDifficultyAt: the stand-in's difficulty is the same everywhere (normal, 2) */
    default net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(2.0F);
    }

    /** addFreshEntity: views that are not a level cannot add entities */
    default boolean m_7967_(net.minecraft.world.entity.Entity entity) {
        throw new UnsupportedOperationException("this level view cannot add entities");
    }
}
