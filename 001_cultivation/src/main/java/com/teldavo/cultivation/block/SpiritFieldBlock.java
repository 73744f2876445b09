/*
 * Farmland that stays fully moist and speeds up the plant above it. Moisture is forced to 7 at
 * construction, on neighbour updates and on both tick methods. Each random tick adds extra growth
 * ticks to the block above, with the count derived from growthMultiplier. Landing entities take
 * plain fall damage without this field's custom handling. Crop-type plants and the two spirit crop
 * classes are accepted from above, and tier is only stored for callers.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.ItemTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.PlantType;

import org.jetbrains.annotations.NotNull;

public class SpiritFieldBlock extends FarmBlock {

    /**
     * A multiplier of 1.0 adds no extra ticks; 2.5 adds one extra tick plus a 50% chance of a
     * second.
     */
    public static final double LOW_GROWTH_MULTIPLIER = 1.0;
    public static final double MID_GROWTH_MULTIPLIER = 2.0;
    public static final double HIGH_GROWTH_MULTIPLIER = 2.5;
    public static final double SUPREME_GROWTH_MULTIPLIER = 5.0;
    public static final double IMMORTAL_GROWTH_MULTIPLIER = 10.0;

    private final ItemTier tier;
    private final double growthMultiplier;

    public SpiritFieldBlock(BlockBehaviour.Properties properties, ItemTier tier, double growthMultiplier) {
        super(properties);
        this.tier = tier;
        this.growthMultiplier = growthMultiplier;
        // The default state is already at the maximum moisture of 7.
        this.m_49959_((BlockState) ((BlockState) this.f_49792_.m_61090_()).m_61124_((Property) f_53243_, 7));
    }

    public ItemTier tier() {
        return tier;
    }

    public double growthMultiplier() {
        return growthMultiplier;
    }

    @Override
    public boolean m_6724_(@NotNull BlockState state) {
        // Always true, so random ticks keep arriving even when moisture is already full.
        return true;
    }

    @NotNull
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        // Ignores the placement context and always places the default state at full moisture.
        return this.m_49966_();
    }

    @Override
    public @NotNull BlockState m_7417_(@NotNull BlockState state, @NotNull Direction direction, @NotNull BlockState neighborState, @NotNull LevelAccessor level, @NotNull BlockPos pos, @NotNull BlockPos neighborPos) {
        // Moisture is locked before the parent sees the state, so the update starts from a fully
        // moist state.
        return super.m_7417_(lockMoisture(state), direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_213897_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        // This tick path only restores moisture; growth acceleration happens in m_213898_.
        keepFullyMoist(level, pos, state);
    }

    @Override
    public void m_213898_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        keepFullyMoist(level, pos, state);
        int extraTicks = this.extraGrowthTicks(random);
        if (extraTicks <= 0) {
            return;
        }

        BlockPos cropPos = pos.m_7494_();
        // Skips acceleration when the position above is not loaded.
        if (!level.m_46749_(cropPos)) {
            return;
        }

        for (int i = 0; i < extraTicks; i++) {
            BlockState cropState = level.m_8055_(cropPos);
            // The crop state is read again on each pass because growth can change or replace it;
            // the loop stops once the block above no longer ticks randomly or is not an
            // accelerated kind.
            if (!cropState.m_60823_() || !this.isAcceleratedCrop(cropState)) {
                return;
            }
            // Runs the plant's own random-tick logic once more, as if an extra random tick had
            // landed on it.
            cropState.m_222972_(level, cropPos, random);
        }
    }

    @Override
    public void m_142072_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockPos pos, @NotNull Entity entity, float fallDistance) {
        // Applies ordinary fall damage at multiplier 1.0 and never calls the parent, so the
        // parent's landing handling does not run.
        entity.m_142535_(fallDistance, 1.0F, entity.m_269291_().m_268989_());
    }

    @Override
    public boolean canSustainPlant(BlockState state, BlockGetter level, BlockPos pos, Direction facing, IPlantable plantable) {
        // Only planting from above takes the custom check; any other direction, or a plant it
        // rejects, falls back to the parent.
        if (facing == Direction.UP && this.supportsPlant(level, pos.m_121945_(facing), plantable)) {
            return true;
        }
        return super.canSustainPlant(state, level, pos, facing, plantable);
    }

    @Override
    public boolean isFertile(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    protected boolean supportsPlant(BlockGetter level, BlockPos plantPos, IPlantable plantable) {
        if (plantable == null) {
            return false;
        }
        // Any plant reporting PlantType.CROP is accepted without looking at its block.
        if (PlantType.CROP.equals(plantable.getPlantType(level, plantPos))) {
            return true;
        }

        BlockState plantState = plantable.getPlant(level, plantPos);
        return this.isSpiritPlant(plantState);
    }

    protected boolean isSpiritPlant(BlockState plantState) {
        Block block = plantState.m_60734_();
        return block instanceof SpiritPlantCropBlock || block instanceof HerbCropBlock;
    }

    protected boolean isAcceleratedCrop(BlockState state) {
        // Matches the tag or a spirit plant first, then broad kinds; the BonemealableBlock test
        // admits any block implementing it, not only crops.
        if (state.m_204336_(BlockTags.f_13073_) || this.isSpiritPlant(state)) {
            return true;
        }

        Block block = state.m_60734_();
        return block instanceof CropBlock
                || block instanceof StemBlock
                || block instanceof NetherWartBlock
                || block instanceof SweetBerryBushBlock
                || block instanceof BonemealableBlock;
    }

    // 额外生长次数：倍率减一的整数部分必得，小数部分按概率再得一次。
    private int extraGrowthTicks(RandomSource random) {
        // With 2.5 the extra is 1.5: whole = 1, fraction = 0.5, giving 1 or 2 ticks. With 10.0 it
        // always gives 9, and 1.0 or less gives 0.
        double extra = this.growthMultiplier - 1.0;
        if (extra <= 0.0) {
            return 0;
        }

        int whole = (int) Math.floor(extra);
        double fraction = extra - whole;
        return whole + (random.m_188500_() < fraction ? 1 : 0);
    }

    private static BlockState keepFullyMoist(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState moistState = lockMoisture(state);
        // Writes only when moisture differs, using flag 2 so clients are told without a neighbour
        // update.
        if ((Integer) state.m_61143_(f_53243_) != 7) {
            level.m_7731_(pos, moistState, 2);
        }
        return moistState;
    }

    private static BlockState lockMoisture(BlockState state) {
        // Only builds the moist state; nothing is written to the world here.
        return (BlockState) state.m_61124_((Property) f_53243_, 7);
    }
}
