// Stand-in for Minecraft's FarmBlock: farmland, wet (moisture 7) or drying out (down to 0).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike Minecraft's farmland, nothing here wets or dries the moisture, or turns the block to dirt
 * when trampled or covered.
 */
public class FarmBlock extends Block {
    /** MOISTURE: 0 (dry) to 7 (wet) */
    public static final IntegerProperty f_53243_ = IntegerProperty.m_61631_("moisture", 0, 7);

    public FarmBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_53243_);
    }

    /** Forge: wet farmland speeds crops. */
    @Override
    public boolean isFertile(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60713_(this) && state.m_61143_(f_53243_) > 0;
    }

    /** Forge: crops stand on farmland. */
    @Override
    public boolean canSustainPlant(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.core.Direction facing,
            net.minecraftforge.common.IPlantable plantable) {
        return net.minecraftforge.common.PlantType.CROP.equals(plantable.getPlantType(level, pos.m_121945_(facing)))
                || super.canSustainPlant(state, level, pos, facing, plantable);
    }
}
