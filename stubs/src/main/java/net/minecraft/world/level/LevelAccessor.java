// Stand-in for Minecraft's LevelAccessor: the level view spawn rules and features use (reads plus scheduled ticks).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader {
    /** scheduleTick(pos, fluid, delay): the stand-in has no flowing fluids, so fluid ticks do nothing */
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) {
    }
}
