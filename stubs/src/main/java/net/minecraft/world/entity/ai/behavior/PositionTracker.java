// Stand-in for Minecraft's PositionTracker: something a brain looks at or walks to (a block or an entity).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface PositionTracker {
    /** currentPosition */
    Vec3 m_7024_();

    /** currentBlockPosition */
    BlockPos m_6675_();
}
