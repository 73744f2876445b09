/*
 * Farmland that stays at full moisture and speeds up the crop sitting on it. Each random tick
 * first restores moisture, then gives the crop above extra random ticks derived from the
 * per-instance growth multiplier. Harvest bonus works separately: the static
 * applyProductHarvestMultiplier is handed the loot builder for a crop's drops, finds this block
 * under the crop's origin, and scales the product stacks by the tier's harvest multiplier. Both
 * paths turn fractional multipliers into whole counts by rounding up at random with the matching
 * probability.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.PlantType;

import org.jetbrains.annotations.NotNull;

public class SpiritFieldBlock extends FarmBlock {
    public static final double LOW_GROWTH_MULTIPLIER = 1.0D;
    public static final double MID_GROWTH_MULTIPLIER = 2.0D;
    public static final double HIGH_GROWTH_MULTIPLIER = 2.5D;
    public static final double SUPREME_GROWTH_MULTIPLIER = 5.0D;
    public static final double IMMORTAL_GROWTH_MULTIPLIER = 10.0D;
    /**
     * Picked by harvestMultiplier from the tier, apart from the growth multiplier passed to the
     * constructor.
     */
    public static final double LOW_HARVEST_MULTIPLIER = 1.0D;
    public static final double MID_HARVEST_MULTIPLIER = 1.25D;
    public static final double HIGH_HARVEST_MULTIPLIER = 1.5D;
    public static final double SUPREME_HARVEST_MULTIPLIER = 1.75D;
    public static final double IMMORTAL_HARVEST_MULTIPLIER = 2.0D;

    private final ItemTier tier;
    private final double growthMultiplier;

    public SpiritFieldBlock(BlockBehaviour.Properties properties, ItemTier tier, double growthMultiplier) {
        super(properties);
        this.tier = tier;
        this.growthMultiplier = growthMultiplier;
        // The default state has property f_53243_ set to 7, so placement via m_5573_ starts out
        // fully moist.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_53243_, 7));
    }

    public ItemTier tier() {
        return tier;
    }

    public double growthMultiplier() {
        return growthMultiplier;
    }

    public double harvestMultiplier() {
        // The switch lists every tier, so each tier maps to exactly one of the harvest constants
        // above.
        return switch (tier) {
            case LOW -> LOW_HARVEST_MULTIPLIER;
            case MID -> MID_HARVEST_MULTIPLIER;
            case HIGH -> HIGH_HARVEST_MULTIPLIER;
            case SUPREME -> SUPREME_HARVEST_MULTIPLIER;
            case IMMORTAL -> IMMORTAL_HARVEST_MULTIPLIER;
        };
    }

    @NotNull
    public static List<ItemStack> applyProductHarvestMultiplier(@NotNull List<ItemStack> baseDrops,
                                                                @NotNull LootParams.Builder builder,
                                                                @NotNull Item product) {
        // Without an origin position the field under the crop can't be found, so the drops come
        // back unchanged.
        Vec3 origin = builder.m_287159_(LootContextParams.f_81460_);
        if (origin == null || baseDrops.isEmpty()) {
            return baseDrops;
        }

        BlockPos cropPos = BlockPos.m_274446_(origin);
        // The field is the block one below the crop's position, read from the level held by the
        // builder.
        BlockState fieldState = builder.m_287258_().m_8055_(cropPos.m_7495_());
        // A field whose multiplier is 1.0 or less leaves the drops as they are, and so does any
        // other block under the crop.
        if (!(fieldState.m_60734_() instanceof SpiritFieldBlock field) || field.harvestMultiplier() <= 1.0D) {
            return baseDrops;
        }

        List<ItemStack> adjusted = new ArrayList<>(baseDrops.size());
        for (ItemStack stack : baseDrops) {
            // Each stack is copied so the input list's stacks are not resized, and stacks of other
            // items pass through at their original count.
            ItemStack copy = stack.m_41777_();
            if (copy.m_150930_(product)) {
                copy.m_41764_(scaledHarvestCount(copy.m_41613_(), field.harvestMultiplier(), builder.m_287258_().f_46441_));
            }
            adjusted.add(copy);
        }
        return adjusted;
    }

    // Scales the count and rounds the fractional part up with matching probability.
    public static int scaledHarvestCount(int baseCount, double multiplier, @NotNull RandomSource random) {
        // Negative counts are treated as zero; zero, NaN, infinite or non-boosting multipliers
        // return the count as it is.
        int safeBaseCount = Math.max(0, baseCount);
        if (safeBaseCount == 0 || !Double.isFinite(multiplier) || multiplier <= 1.0D) {
            return safeBaseCount;
        }
        double expected = safeBaseCount * multiplier;
        // Products that would not fit in an int are capped at Integer.MAX_VALUE rather than
        // overflowing in the cast below.
        if (expected >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int guaranteed = (int) Math.floor(expected);
        double fractional = expected - guaranteed;
        // For example, 3 items at 1.25 gives 3.75, so 3 are guaranteed and a fourth comes with
        // probability 0.75.
        return guaranteed + (fractional > 0.0D && random.m_188500_() < fractional ? 1 : 0);
    }

    @Override
    public boolean m_6724_(@NotNull BlockState state) {
        // Always true, so every field gets random ticks no matter its state.
        return true;
    }

    @NotNull
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        return m_49966_();
    }

    @NotNull
    @Override
    public BlockState m_7417_(@NotNull BlockState state, @NotNull Direction direction, @NotNull BlockState neighborState,
                              @NotNull LevelAccessor level, @NotNull BlockPos pos, @NotNull BlockPos neighborPos) {
        // Moisture is pinned to 7 before the parent reacts to the neighbour change, so the state
        // it returns keeps full moisture.
        return super.m_7417_(lockMoisture(state), direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_213897_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        keepFullyMoist(level, pos, state);
    }

    @Override
    public void m_213898_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        // Moisture is restored first so the field is fully moist even when no extra ticks follow.
        keepFullyMoist(level, pos, state);

        // Give the crop above additional random ticks according to the growth multiplier.
        int extraTicks = extraGrowthTicks(random);
        if (extraTicks <= 0) {
            return;
        }

        BlockPos cropPos = pos.m_7494_();
        // Stops if the crop's position isn't loaded, so ticking a crop never reaches into unloaded
        // terrain.
        if (!level.m_46749_(cropPos)) {
            return;
        }

        for (int i = 0; i < extraTicks; i++) {
            // The state is read again each pass because the previous tick may have grown, replaced
            // or removed the crop.
            BlockState cropState = level.m_8055_(cropPos);
            // Ends as soon as the block above no longer takes random ticks or isn't a supported
            // crop, such as once it is fully grown.
            if (!cropState.m_60823_() || !isAcceleratedCrop(cropState)) {
                return;
            }
            cropState.m_222972_(level, cropPos, random);
        }
    }

    @Override
    public void m_142072_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockPos pos,
                          @NotNull Entity entity, float fallDistance) {
        // The parent's fall handling is not called; only the entity's fall-damage call runs, with
        // a damage multiplier of 1.
        entity.m_142535_(fallDistance, 1.0F, entity.m_269291_().m_268989_());
    }

    @Override
    public boolean canSustainPlant(BlockState state, BlockGetter level, BlockPos pos, Direction facing, IPlantable plantable) {
        // Only the block directly above can be a plant accepted here; other cases fall back to the
        // parent's rules.
        if (facing == Direction.UP && supportsPlant(level, pos.m_121945_(facing), plantable)) {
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
        // Any crop-type plant is accepted; other plant types only when the state they would place
        // is a spirit or herb crop.
        if (PlantType.CROP.equals(plantable.getPlantType(level, plantPos))) {
            return true;
        }

        BlockState plantState = plantable.getPlant(level, plantPos);
        return isSpiritPlant(plantState);
    }

    protected boolean isSpiritPlant(BlockState plantState) {
        Block block = plantState.m_60734_();
        return block instanceof SpiritPlantCropBlock || block instanceof HerbCropBlock;
    }

    protected boolean isAcceleratedCrop(BlockState state) {
        // Blocks in the tag or spirit plants count first; the class checks then admit vanilla
        // crops, stems, wart, berry bushes and any bonemealable block.
        if (state.m_204336_(BlockTags.f_13073_) || isSpiritPlant(state)) {
            return true;
        }
        Block block = state.m_60734_();
        return block instanceof CropBlock
                || block instanceof StemBlock
                || block instanceof NetherWartBlock
                || block instanceof SweetBerryBushBlock
                || block instanceof BonemealableBlock;
    }

    // Whole extra ticks plus one more with the probability of the fractional remainder.
    private int extraGrowthTicks(RandomSource random) {
        // Only the part above 1.0 adds ticks: a multiplier of 2.5 gives an extra of 1.5, so one
        // tick always plus a second half the time.
        double extra = growthMultiplier - 1.0D;
        if (extra <= 0.0D) {
            return 0;
        }
        int whole = (int) Math.floor(extra);
        double fraction = extra - whole;
        return whole + (random.m_188500_() < fraction ? 1 : 0);
    }

    private static BlockState keepFullyMoist(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState moistState = lockMoisture(state);
        // Writes with flag 2 only when the value isn't already 7, so a fully moist field causes no
        // block update.
        if (state.m_61143_(f_53243_) != 7) {
            level.m_7731_(pos, moistState, 2);
        }
        return moistState;
    }

    private static BlockState lockMoisture(BlockState state) {
        return state.m_61124_(f_53243_, 7);
    }
}
