// Stand-in for Minecraft's DispenserBlock: a dispenser, facing the way it shoots.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class DispenserBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_52659_ = BlockStateProperties.f_61372_;

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
