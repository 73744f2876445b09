/*
 * Defines a tiered farmland block that keeps its f_53243_ value pinned at 7. It also runs extra
 * growth calls on the crop above it and scales chosen crop drops by a per-tier harvest multiplier.
 * The growth multiplier comes from the constructor, while the harvest multiplier is chosen from
 * the tier. Placement and replacement are reported to SectLaborSites. The static
 * applyProductHarvestMultiplier finds the field under a crop from loot parameters and passes each
 * matching count through scaledHarvestCount.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectLaborSites;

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

    /**
     * Growth factors by tier name. A value of 1.0 adds no extra growth calls, and each further
     * whole unit adds one per call of m_213898_.
     */
    public static final double LOW_GROWTH_MULTIPLIER = 1.0D;
    public static final double MID_GROWTH_MULTIPLIER = 2.0D;
    public static final double HIGH_GROWTH_MULTIPLIER = 2.5D;
    public static final double SUPREME_GROWTH_MULTIPLIER = 5.0D;
    public static final double IMMORTAL_GROWTH_MULTIPLIER = 10.0D;

    /**
     * Harvest factors picked by harvestMultiplier(). At 1.0, applyProductHarvestMultiplier returns
     * the loot list as it is, so LOW-tier fields never change drops.
     */
    public static final double LOW_HARVEST_MULTIPLIER = 1.0D;
    public static final double MID_HARVEST_MULTIPLIER = 1.25D;
    public static final double HIGH_HARVEST_MULTIPLIER = 1.5D;
    public static final double SUPREME_HARVEST_MULTIPLIER = 1.75D;
    public static final double IMMORTAL_HARVEST_MULTIPLIER = 2.0D;

    private final ItemTier tier;
    /**
     * Stored as given and not tied to tier. extraGrowthTicks turns it into a count of extra growth
     * calls.
     */
    private final double growthMultiplier;

    public SpiritFieldBlock(BlockBehaviour.Properties properties, ItemTier tier, double growthMultiplier) {
        super(properties);
        this.tier = tier;
        this.growthMultiplier = growthMultiplier;
        // The default state starts with f_53243_ at 7. m_5573_ places this default, so a new field
        // already holds the value keepFullyMoist maintains.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_53243_, 7));
    }

    /**
     * Reports the position to SectLaborSites as a field, but only after the parent logic has run
     * and only on a ServerLevel.
     */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        if (level instanceof ServerLevel server) {
            SectLaborSites.changed(server, pos, true);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        super.m_6810_(state, level, pos, newState, isMoving);
        if (level instanceof ServerLevel server) {
            // Passes whether the replacing block is still a SpiritFieldBlock, so swapping one
            // field tier for another keeps the site reported as present.
            SectLaborSites.changed(server, pos, newState.m_60734_() instanceof SpiritFieldBlock);
        }
    }

    public ItemTier tier() {
        return this.tier;
    }

    public double growthMultiplier() {
        return this.growthMultiplier;
    }

    public double harvestMultiplier() {
        // The switch expression has no default, so it must cover every ItemTier constant. A new
        // tier will not compile until a case is added here.
        return switch (this.tier) {
            case LOW -> LOW_HARVEST_MULTIPLIER;
            case MID -> MID_HARVEST_MULTIPLIER;
            case HIGH -> HIGH_HARVEST_MULTIPLIER;
            case SUPREME -> SUPREME_HARVEST_MULTIPLIER;
            case IMMORTAL -> IMMORTAL_HARVEST_MULTIPLIER;
        };
    }

    /**
     * 按作物下方灵田的收获倍率放大指定产物的掉落数量。
     */
    @NotNull
    public static List<ItemStack> applyProductHarvestMultiplier(@NotNull List<ItemStack> baseDrops,
                                                                @NotNull LootParams.Builder builder,
                                                                @NotNull Item product) {
        // Without an origin parameter the crop position cannot be found. Every early exit returns
        // the caller's own list object.
        Vec3 origin = builder.m_287159_(LootContextParams.f_81460_);
        if (origin == null || baseDrops.isEmpty()) return baseDrops;
        BlockPos cropPos = BlockPos.m_274446_(origin);
        BlockState fieldState = builder.m_287258_().m_8055_(cropPos.m_7495_());
        // Only a field whose multiplier exceeds 1.0 changes anything. Any other block under the
        // crop leaves the loot as is, and so does a LOW field.
        if (!(fieldState.m_60734_() instanceof SpiritFieldBlock field) || field.harvestMultiplier() <= 1.0D) {
            return baseDrops;
        }
        List<ItemStack> adjusted = new ArrayList<>(baseDrops.size());
        for (ItemStack stack : baseDrops) {
            // Each stack goes through m_41777_ before any count change, and results go into a new
            // list rather than back into baseDrops.
            ItemStack copy = stack.m_41777_();
            // 只放大指定产物，其余掉落原样保留。
            if (copy.m_150930_(product)) {
                // Example under a SUPREME field: 4 products times 1.75 is exactly 7.0, so the
                // count becomes 7 with no random bonus. Other stacks keep their count.
                copy.m_41764_(scaledHarvestCount(
                        copy.m_41613_(),
                        field.harvestMultiplier(),
                        builder.m_287258_().f_46441_
                ));
            }
            adjusted.add(copy);
        }
        return adjusted;
    }

    /**
     * 保留小数加成的概率语义，并用饱和换算避免极端倍率先在整数域溢出。
     */
    public static int scaledHarvestCount(int baseCount, double multiplier, @NotNull RandomSource random) {
        // Negative counts are clamped to 0. NaN, infinite, or at-most-1.0 multipliers return the
        // clamped count unchanged, so this never lowers a count.
        int safeBaseCount = Math.max(0, baseCount);
        if (safeBaseCount == 0 || !Double.isFinite(multiplier) || multiplier <= 1.0D) return safeBaseCount;
        double expected = (double) safeBaseCount * multiplier;
        // Saturates before the floor and cast, so extreme products cap at Integer.MAX_VALUE
        // instead of passing through the int conversion.
        if (expected >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        // Example: base 3 with 1.25 gives expected 3.75, guaranteed 3 and fractional 0.75. The
        // result is 4 with probability 0.75, otherwise 3.
        int guaranteed = (int) Math.floor(expected);
        double fractional = expected - guaranteed;
        // 小数部分按概率额外产出一枚，由随机源决定。
        return guaranteed + (fractional > 0.0D && random.m_188500_() < fractional ? 1 : 0);
    }

    /**
     * Returns true for every state, whatever its f_53243_ value.
     */
    @Override
    public boolean m_6724_(@NotNull BlockState state) {
        return true;
    }

    /**
     * Ignores the context and places the default state, whose f_53243_ is 7 from the constructor.
     */
    @NotNull
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        return m_49966_();
    }

    /**
     * f_53243_ is forced to 7 before the parent sees the state, so whatever the parent derives
     * starts from the pinned value.
     */
    @NotNull
    @Override
    public BlockState m_7417_(@NotNull BlockState state,
                              @NotNull Direction direction,
                              @NotNull BlockState neighborState,
                              @NotNull LevelAccessor level,
                              @NotNull BlockPos pos,
                              @NotNull BlockPos neighborPos) {
        return super.m_7417_(lockMoisture(state), direction, neighborState, level, pos, neighborPos);
    }

    /**
     * Only re-pins f_53243_; no growth calls are made from this path.
     */
    @Override
    public void m_213897_(@NotNull BlockState state,
                          @NotNull ServerLevel level,
                          @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        keepFullyMoist(level, pos, state);
    }

    @Override
    public void m_213898_(@NotNull BlockState state,
                          @NotNull ServerLevel level,
                          @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        keepFullyMoist(level, pos, state);
        // Example: growthMultiplier 2.5 gives one guaranteed call plus a second with probability
        // 0.5. A multiplier of 1.0 returns here with none.
        int extraTicks = extraGrowthTicks(random);
        if (extraTicks <= 0) return;

        BlockPos cropPos = pos.m_7494_();
        // Does nothing more when level.m_46749_ rejects the crop position.
        if (!level.m_46749_(cropPos)) return;

        for (int i = 0; i < extraTicks; i++) {
            // The state is re-read on each pass because a growth call can change or replace the
            // crop. Once m_60823_ is false or it stops qualifying, the remaining calls are
            // dropped.
            BlockState cropState = level.m_8055_(cropPos);
            if (!cropState.m_60823_() || !isAcceleratedCrop(cropState)) {
                return;
            }
            cropState.m_222972_(level, cropPos, random);
        }
    }

    /**
     * The parent is not called, so none of its landing handling runs. The damage multiplier of 1.0
     * leaves the fall distance unscaled.
     */
    @Override
    public void m_142072_(@NotNull Level level,
                          @NotNull BlockState state,
                          @NotNull BlockPos pos,
                          @NotNull Entity entity,
                          float fallDistance) {
        // 只结算摔落伤害，不会把灵田踩回泥土。
        entity.m_142535_(fallDistance, 1.0F, entity.m_269291_().m_268989_());
    }

    @Override
    public boolean canSustainPlant(BlockState state, BlockGetter level, BlockPos soilPosition, Direction facing, IPlantable plantable) {
        // plantPosition is the neighbour on the facing side. Extra support is only granted for
        // facing UP; every other case is decided by the parent.
        BlockPos plantPosition = soilPosition.m_121945_(facing);
        if (facing == Direction.UP && supportsPlant(level, plantPosition, plantable)) {
            return true;
        }
        return super.canSustainPlant(state, level, soilPosition, facing, plantable);
    }

    /**
     * Reports fertile for every state and position.
     */
    @Override
    public boolean isFertile(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    protected boolean supportsPlant(BlockGetter level, BlockPos plantPosition, IPlantable plantable) {
        // Any plant reporting PlantType.CROP is accepted. Otherwise the plant's state must belong
        // to one of the two classes isSpiritPlant checks.
        if (plantable == null) return false;
        if (PlantType.CROP.equals(plantable.getPlantType(level, plantPosition))) return true;
        BlockState plantState = plantable.getPlant(level, plantPosition);
        return isSpiritPlant(plantState);
    }

    protected boolean isSpiritPlant(BlockState plantState) {
        Block block = plantState.m_60734_();
        return block instanceof SpiritPlantCropBlock
                || block instanceof HerbCropBlock;
    }

    protected boolean isAcceleratedCrop(BlockState cropState) {
        // A crop qualifies if any single test passes: the f_13073_ tag, a spirit crop class, or
        // one of the listed block classes.
        return cropState.m_204336_(BlockTags.f_13073_)
                || isSpiritPlant(cropState)
                || cropState.m_60734_() instanceof CropBlock
                || cropState.m_60734_() instanceof StemBlock
                || cropState.m_60734_() instanceof NetherWartBlock
                || cropState.m_60734_() instanceof SweetBerryBushBlock
                || cropState.m_60734_() instanceof BonemealableBlock;
    }

    private int extraGrowthTicks(RandomSource random) {
        // Example at 10.0: extra 9.0, whole 9, fraction 0. The draw is still made, but a value
        // below 0 is needed for a tenth call, so it adds nothing.
        double extra = this.growthMultiplier - 1.0D;
        if (extra <= 0.0D) return 0;
        int whole = (int) Math.floor(extra);
        double fraction = extra - whole;
        return whole + (random.m_188500_() < fraction ? 1 : 0);
    }

    private static BlockState keepFullyMoist(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState moistState = lockMoisture(state);
        // Writes only when the value differs, using flag 2, so a field already at 7 causes no
        // update. The pinned state is returned either way.
        if (state.m_61143_(f_53243_) != 7) {
            level.m_7731_(pos, moistState, 2);
        }
        return moistState;
    }

    /**
     * Pure state transform with no world write; callers decide whether to store the result.
     */
    private static BlockState lockMoisture(BlockState state) {
        return state.m_61124_(f_53243_, 7);
    }
}
