// Stand-in for Minecraft's CactusBlock: a cactus, which grows taller on random ticks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CactusBlock extends BushBlock {
    public CactusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** AGE: 0..15; at the top of the range a cactus grows one block taller. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_51131_ =
            net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("age", 0, 15);

    /** isRandomlyTicking: a cactus always takes random ticks (to grow). */
    @Override
    public boolean m_6724_(net.minecraft.world.level.block.state.BlockState state) {
        return true;
    }

    /**
     * randomTick: with air above and fewer than three cactus blocks in the column, the age goes up by one; at 15 a new
     * cactus grows on top and the age starts again at 0.
     */
    @Override
    public void m_213898_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        net.minecraft.core.BlockPos above = pos.m_7494_();
        if (!level.m_46859_(above)) return;
        int height = 1;
        while (level.m_8055_(pos.m_6625_(height)).m_60713_(this)) height++;
        if (height >= 3 || !net.minecraftforge.common.ForgeHooks.onCropsGrowPre(level, above, state, true)) return;
        int age = state.m_61143_(f_51131_);
        if (age == 15) {
            level.m_46597_(above, m_49966_());
            level.m_7731_(pos, state.m_61124_(f_51131_, 0), 4);
        } else {
            level.m_7731_(pos, state.m_61124_(f_51131_, age + 1), 4);
        }
        net.minecraftforge.common.ForgeHooks.onCropsGrowPost(level, pos, state);
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.m_61104_(f_51131_);
    }
}
