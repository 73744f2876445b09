// Stand-in for Forge's IPlantable: a plant that asks the ground below whether it can stand there.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface IPlantable {
    /** The kind of ground this plant needs (plains unless the plant says otherwise). */
    default PlantType getPlantType(BlockGetter level, BlockPos pos) {
        return PlantType.PLAINS;
    }

    /** The plant's state at the position. */
    BlockState getPlant(BlockGetter level, BlockPos pos);
}
