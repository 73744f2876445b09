// Stand-in for Minecraft's CropBlock: a plant that grows through ages 0..max on its ground.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends BushBlock implements BonemealableBlock {
    /** AGE: 0..7 */
    public static final IntegerProperty f_52244_ = IntegerProperty.m_61631_("age", 0, 7);

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52244_);
    }

    /** getAgeProperty */
    protected IntegerProperty m_7959_() {
        return f_52244_;
    }

    /** getMaxAge */
    public int m_7419_() {
        return 7;
    }

    /** getAge */
    public int m_52305_(BlockState state) {
        return state.m_61143_(m_7959_());
    }

    /** getStateForAge */
    public BlockState m_52289_(int age) {
        return m_49966_().m_61124_(m_7959_(), age);
    }

    /** isMaxAge */
    public boolean m_52307_(BlockState state) {
        return m_52305_(state) >= m_7419_();
    }

    /** getBaseSeedId: the item that plants this crop (none known to the stand-in). */
    protected ItemLike m_6404_() {
        return m_5456_();
    }

    /** isRandomlyTicking: a crop ticks until it is fully grown. */
    @Override
    public boolean m_6724_(BlockState state) {
        return !m_52307_(state);
    }

    /** isValidBonemealTarget: while not fully grown. */
    @Override
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) {
        return !m_52307_(state);
    }

    /** getGrowthSpeed: the chance weight of growing on a random tick; the stand-in's ground gives the base 1. */
    protected static float m_52272_(Block block, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    /** Forge: a crop needs farmland-like ground. */
    @Override
    public net.minecraftforge.common.PlantType getPlantType(BlockGetter level, BlockPos pos) {
        return net.minecraftforge.common.PlantType.CROP;
    }

    /** getBonemealAgeIncrease: two to five ages */
    protected int m_7125_(net.minecraft.world.level.Level level) {
        return 2 + level.m_213780_().m_188503_(4);
    }

    /** growCrops: advances the age by the bone meal increase, capped at the max age */
    public void m_52263_(net.minecraft.world.level.Level level, BlockPos pos, BlockState state) {
        int age = Math.min(m_7419_(), m_52305_(state) + m_7125_(level));
        level.m_7731_(pos, m_52289_(age), 2);
    }

    /** performBonemeal: grows the crop */
    @Override
    public void m_214148_(net.minecraft.server.level.ServerLevel level, net.minecraft.util.RandomSource random,
            BlockPos pos, BlockState state) {
        m_52263_(level, pos, state);
    }
}
