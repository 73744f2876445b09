/*
 * Runs a four-stage crop (ages 0 to 3) whose soil rules, drops and mature side effects depend on
 * the spirit-plant type and on whether the block below is a SpiritFieldBlock. On each random tick,
 * a mature plant that is not on a spirit field runs one type-specific passive effect: a qi orb,
 * melting snow, a growth boost, a gold nugget, or snow and ice. The static spirit-field growth
 * helper then advances age on spirit fields using the parent crop's growth-speed odds. The item
 * and particle suppliers are read each time they are used. At max age, drops go through
 * SpiritFieldBlock's harvest multiplier.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeHooks;

import org.jetbrains.annotations.NotNull;

/**
 * 灵植作物的共用生长逻辑。成熟后的被动效果只在非灵田上触发；灵田上无视光照生长。
 */
public class SpiritPlantCropBlock extends CropBlock {
    /**
     * Both m_7959_ and m_7926_ return or register this same property, so the parent's age logic
     * and the state definition agree on the range 0 to 3.
     */
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, 3);
    /**
     * Must equal the upper bound of AGE. The growth helper returns before m_52289_(age + 1) once
     * age reaches this value, so it never asks for age 4.
     */
    public static final int MAX_AGE = 3;

    /**
     * Radius passed to isAreaLoaded, both before spirit-field growth and before each neighbour is
     * boosted.
     */
    private static final int AREA_LOAD_RADIUS = 1;
    /**
     * Floor for the random bound, so the growth chance is never better than 1 in 2.
     */
    private static final int MIN_RANDOM_BOUND = 2;
    /**
     * Growth bound is 25 / speed + 1. At speed 1.0 it is 26 (1 in 26); at speed 10 it is (int)2.5
     * + 1 = 3; at speed 30 it is 0 + 1 = 1, which is raised to 2.
     */
    private static final float VANILLA_GROWTH_TICK_BASE = 25.0F;
    /**
     * Client display runs on 1 in 20 animate ticks of a mature plant.
     */
    private static final int MATURE_PARTICLE_CHANCE = 20;
    private static final double PARTICLE_HORIZONTAL_SPREAD = 0.8D;
    private static final double PARTICLE_BASE_Y = 0.4D;
    private static final double PARTICLE_Y_SPREAD = 0.4D;
    private static final double PARTICLE_Y_SPEED = 0.02D;

    /**
     * Each orb spawned by the spirit-gathering flower carries 3 units of pure qi.
     */
    private static final int SPIRIT_GATHERING_QI_ORB_AMOUNT = 3;
    /**
     * The orb check box is the block inflated by 6 on every side, so it is 13 blocks wide and
     * tall.
     */
    private static final double SPIRIT_GATHERING_QI_ORB_SKIP_RADIUS = 6D;
    private static final int SPIRIT_GATHERING_QI_ORB_SKIP_COUNT = 3;
    /**
     * The flower count spans ±8 horizontally and ±1 vertically. When more than 4 flowers are
     * counted, the chance of an orb falls to 4/flowers.
     */
    private static final int SPIRIT_GATHERING_SATURATION_RADIUS = 8;
    private static final int SPIRIT_GATHERING_SATURATION_CAP = 4;

    private static final int FLAME_PEPPER_MELT_RADIUS = 2;

    /**
     * Rolled once per random tick for the whole area, not once per neighbouring crop.
     */
    private static final double EARTH_MARROW_GROWTH_CHANCE = 0.50D;
    private static final int EARTH_MARROW_GROWTH_RADIUS = 2;

    /**
     * An 8% chance per random tick of a mature golden chrysanthemum off a spirit field.
     */
    private static final double GOLDEN_CHRYSANTHEMUM_DROP_CHANCE = 0.08D;

    /**
     * Snow is placed at most 2 blocks away horizontally. No new layer is placed once 4 are counted
     * in the ±1 vertical box, and each tick makes up to 8 placement tries.
     */
    private static final int SNOW_SOUL_SNOW_RADIUS = 2;
    private static final int SNOW_SOUL_MAX_SNOW_LAYERS = 4;
    private static final int SNOW_SOUL_SNOW_PLACE_ATTEMPTS = 8;

    private static final int RANDOM_PASSIVE_PARTICLE_COUNT = 4;
    private static final double RANDOM_PASSIVE_PARTICLE_Y = 0.7D;
    private static final double RANDOM_PASSIVE_PARTICLE_SPREAD = 0.3D;

    /**
     * Picks the branch in runMatureRandomPassive. Types without a case get no passive effect.
     */
    private final SpiritPlantType plantType;
    /**
     * Used for pick-block and as the product passed to the harvest multiplier.
     */
    private final Supplier<Item> plantItem;
    private final Supplier<Item> seedItem;
    /**
     * Read on each client animate tick that passes the chance check.
     */
    private final Supplier<? extends ParticleOptions> matureParticle;

    public SpiritPlantCropBlock(BlockBehaviour.Properties properties, SpiritPlantType plantType, Supplier<Item> plantItem,
                                Supplier<Item> seedItem, Supplier<? extends ParticleOptions> matureParticle) {
        super(properties);
        this.plantType = plantType;
        this.plantItem = plantItem;
        this.seedItem = seedItem;
        this.matureParticle = matureParticle;
        // Sets the default state to age 0 on this class's own AGE property.
        m_49959_(f_49792_.m_61090_().m_61124_(m_7959_(), 0));
    }

    /** 灵植种类。 */
    public SpiritPlantType plantType() {
        return plantType;
    }

    @Override
    @NotNull
    protected IntegerProperty m_7959_() {
        return AGE;
    }

    @Override
    public int m_7419_() {
        return MAX_AGE;
    }

    @Override
    protected boolean m_6266_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        // Ignores level and position. The decision rests only on the state of the block being
        // placed on.
        return canPlaceMaturePlantOn(state);
    }

    @Override
    public boolean m_7898_(@NotNull BlockState state, @NotNull LevelReader level, @NotNull BlockPos pos) {
        // Survival uses the same soil rule as placement, applied to the block directly below.
        BlockPos below = pos.m_7495_();
        return m_6266_(level.m_8055_(below), level, below);
    }

    /** 可生长灵植的天然土壤表面。 */
    public static boolean isWildSoil(BlockState state) {
        // Any single block match or the tag match is enough to accept the soil.
        return state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50546_)
                || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_50195_)
                || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_152544_)
                || state.m_60713_(Blocks.f_220864_)
                || state.m_60713_(Blocks.f_49992_)
                || state.m_60713_(Blocks.f_49993_)
                || state.m_60713_(Blocks.f_50352_)
                || state.m_204336_(BlockTags.f_198156_)
                || state.m_60713_(Blocks.f_50135_)
                || state.m_60713_(Blocks.f_50136_)
                || state.m_60713_(Blocks.f_50134_);
    }

    /**
     * The order of checks matters. A spirit field always accepts. The block tested next is always
     * rejected, even if isWildSoil would accept it. Only then does wild soil decide.
     */
    public static boolean canPlaceMaturePlantOn(BlockState state) {
        if (state.m_60734_() instanceof SpiritFieldBlock) {
            return true;
        }
        if (state.m_60713_(Blocks.f_50093_)) {
            return false;
        }
        return isWildSoil(state);
    }

    /** 可种植成熟灵植实物的天然土壤。 */
    public static boolean canPlantMatureItemOn(BlockState state) {
        // Unlike canPlaceMaturePlantOn, this has no spirit-field branch and no explicit rejection.
        // It is exactly isWildSoil.
        return isWildSoil(state);
    }

    /** 随机刻：成熟且不在灵田上时触发被动效果；灵田上另走无视光照的生长路径。 */
    @Override
    public void m_213898_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        // The passive needs to be off a spirit field, while the helper returns early unless on
        // one. So on any tick at most one of them does work. The parent random tick is not called,
        // so off spirit fields this method adds no age.
        if (m_52305_(state) >= m_7419_() && !isOnSpiritField(level, pos)) {
            runMatureRandomPassive(state, level, pos, random);
        }
        growWithoutLightOnSpiritField(this, state, level, pos, random);
    }

    @Override
    public boolean m_6724_(@NotNull BlockState state) {
        // Always ticks, even at max age, so mature plants keep running their passive effects.
        return true;
    }

    /**
     * 在灵田上按原版作物的生长速度推进年龄，但不检查光照。
     */
    public static void growWithoutLightOnSpiritField(@NotNull CropBlock crop, @NotNull BlockState state,
                                                    @NotNull ServerLevel level, @NotNull BlockPos pos,
                                                    @NotNull RandomSource random) {
        if (!isOnSpiritField(level, pos) || !level.isAreaLoaded(pos, AREA_LOAD_RADIUS)) {
            return;
        }
        int age = crop.m_52305_(state);
        if (age >= crop.m_7419_()) {
            return;
        }

        // The parent's growth speed, which depends on the surrounding blocks.
        float growthSpeed = CropBlock.m_52272_(crop, level, pos);
        int bound = Math.max(MIN_RANDOM_BOUND, (int) (VANILLA_GROWTH_TICK_BASE / growthSpeed) + 1);
        // The 1-in-bound roll is passed to Forge as the default result, and event listeners may
        // override it. The post hook receives the pre-growth state.
        if (ForgeHooks.onCropsGrowPre(level, pos, state, random.m_188503_(bound) == 0)) {
            // Flag 2 sends the change to clients without neighbour updates.
            level.m_7731_(pos, crop.m_52289_(age + 1), 2);
            ForgeHooks.onCropsGrowPost(level, pos, state);
        }
    }

    /** 成熟灵植按种类执行的随机被动效果。 */
    private void runMatureRandomPassive(@NotNull BlockState state, @NotNull ServerLevel level,
                                         @NotNull BlockPos pos, @NotNull RandomSource random) {
        switch (plantType) {
            case SPIRIT_GATHERING_FLOWER -> spawnQiOrbIfNotCrowded(level, pos, random);
            case FLAME_PEPPER -> meltNearbySnowLayers(level, pos);
            case EARTH_MARROW_GINSENG -> boostNearbyCropGrowth(state, level, pos, random);
            case GOLDEN_CHRYSANTHEMUM -> dropGoldNugget(level, pos, random);
            // Snow placement and freezing are stored in locals before being tested, so both always
            // run. Each particle kind is shown once if either one acted.
            case SNOW_SOUL_LOTUS -> {
                boolean placedSnow = placeSparseSnowLayer(level, pos, random);
                boolean frozeWater = freezeAdjacentWater(level, pos);
                if (placedSnow || frozeWater) {
                    spawnRandomPassiveParticles(level, pos, ModParticles.AMBIENT_QI_ICE.get());
                    spawnRandomPassiveParticles(level, pos, ParticleTypes.f_175821_);
                }
            }
            // 其余种类没有随机被动效果。
            default -> { }
        }
    }

    /** 聚灵花：附近成熟花越多，单棵产出气团的概率越低。 */
    private void spawnQiOrbIfNotCrowded(ServerLevel level, BlockPos pos, RandomSource random) {
        AABB box = new AABB(pos).m_82400_(SPIRIT_GATHERING_QI_ORB_SKIP_RADIUS);
        // Stops if 3 or more qi orbs are already in the 13-block box, whoever spawned them.
        if (level.m_45976_(QiOrbEntity.class, box).size() >= SPIRIT_GATHERING_QI_ORB_SKIP_COUNT) {
            return;
        }
        // Counts this plant itself. For example, with 8 flowers, nextInt(8) returns 0 to 7, and
        // only 0 to 3 pass, which is a 50% chance. With 4 or fewer flowers, an orb always spawns.
        int flowers = countNearbyMatureGatheringFlowers(level, pos);
        // 花少时必定产出；花多时按 SATURATION_CAP / flowers 的概率产出。
        if (flowers > SPIRIT_GATHERING_SATURATION_CAP
                && random.m_188503_(flowers) >= SPIRIT_GATHERING_SATURATION_CAP) {
            return;
        }
        // Spawns centred on the block, slightly above its base.
        QiOrbEntity orb = new QiOrbEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.55D,
                pos.m_123343_() + 0.5D, QiElement.PURE, SPIRIT_GATHERING_QI_ORB_AMOUNT);
        level.m_7967_(orb);
        spawnRandomPassiveParticles(level, pos, ModParticles.AMBIENT_QI.get());
    }

    private int countNearbyMatureGatheringFlowers(ServerLevel level, BlockPos center) {
        int radius = SPIRIT_GATHERING_SATURATION_RADIUS;
        int count = 0;
        for (BlockPos candidate : BlockPos.m_121940_(center.m_7918_(-radius, -1, -radius),
                center.m_7918_(radius, 1, radius))) {
            BlockState candidateState = level.m_8055_(candidate);
            // m_60713_(this) matches only this block instance, so mature plants of other crop
            // blocks are not counted.
            if (candidateState.m_60713_(this) && m_52305_(candidateState) >= m_7419_()) {
                count++;
                // Stops at 64 to bound the 17×3×17 scan, which also puts a floor of 4/64 on the
                // spawn chance.
                if (count >= 64) {
                    return count;
                }
            }
        }
        return count;
    }

    /** 烬辣椒：融化范围 2/±1 内的雪层。 */
    private static void meltNearbySnowLayers(ServerLevel level, BlockPos pos) {
        boolean melted = false;
        BlockPos min = pos.m_7918_(-FLAME_PEPPER_MELT_RADIUS, -1, -FLAME_PEPPER_MELT_RADIUS);
        BlockPos max = pos.m_7918_(FLAME_PEPPER_MELT_RADIUS, 1, FLAME_PEPPER_MELT_RADIUS);
        // Scans a 5×3×5 box, the plant's own position included.
        for (BlockPos target : BlockPos.m_121940_(min, max)) {
            if (level.m_8055_(target).m_60713_(Blocks.f_50125_)) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
                melted = true;
            }
        }
        if (melted) {
            spawnRandomPassiveParticles(level, pos, ModParticles.AMBIENT_QI_FIRE.get());
            spawnRandomPassiveParticles(level, pos, ParticleTypes.f_123744_);
        }
    }

    /** 地髓参：以 50% 概率让范围 2/±1 内未成熟作物走一次自身生长。 */
    private static void boostNearbyCropGrowth(@NotNull BlockState sourceState, ServerLevel level,
                                               BlockPos pos, RandomSource random) {
        // One failed roll skips the whole area. On success, every eligible crop gets a tick.
        if (random.m_188500_() >= EARTH_MARROW_GROWTH_CHANCE) {
            return;
        }
        boolean boosted = false;
        BlockPos min = pos.m_7918_(-EARTH_MARROW_GROWTH_RADIUS, -1, -EARTH_MARROW_GROWTH_RADIUS);
        BlockPos max = pos.m_7918_(EARTH_MARROW_GROWTH_RADIUS, 1, EARTH_MARROW_GROWTH_RADIUS);
        for (BlockPos target : BlockPos.m_121940_(min, max)) {
            // Skips the plant's own position and any target whose surroundings are not loaded.
            if (target.equals(pos) || !level.isAreaLoaded(target, AREA_LOAD_RADIUS)) {
                continue;
            }
            BlockState targetState = level.m_8055_(target);
            // Only immature CropBlocks qualify. Mature ones and non-crop blocks are passed over.
            if (!(targetState.m_60734_() instanceof CropBlock crop) || crop.m_52305_(targetState) >= crop.m_7419_()) {
                continue;
            }
            if (sourceState.m_60734_() instanceof SpiritPlantCropBlock) {
                // Runs the target's own random tick, so it follows that crop's own growth rules. A
                // spirit plant standing on a field therefore grows through
                // growWithoutLightOnSpiritField.
                targetState.m_222972_(level, target, random);
            }
            // Set for every immature crop found, whether or not its tick actually changed its age.
            boosted = true;
        }
        if (boosted) {
            spawnRandomPassiveParticles(level, pos, ModParticles.AMBIENT_QI_EARTH.get());
        }
    }

    /** 金菊花：小概率掉落金粒。 */
    private static void dropGoldNugget(ServerLevel level, BlockPos pos, RandomSource random) {
        if (random.m_188500_() >= GOLDEN_CHRYSANTHEMUM_DROP_CHANCE) {
            return;
        }
        ItemEntity nugget = new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.35D,
                pos.m_123343_() + 0.5D, new ItemStack(Items.f_42587_));
        // Gives the dropped nugget the default pickup delay, so it cannot be collected at once.
        nugget.m_32060_();
        level.m_7967_(nugget);
        spawnRandomPassiveParticles(level, pos, ModParticles.AMBIENT_QI_METAL.get());
    }

    /**
     * 雪魂莲：在同一高度的周围随机放置雪层，范围 2/±1 内雪层数量有上限。
     */
    private static boolean placeSparseSnowLayer(ServerLevel level, BlockPos pos, RandomSource random) {
        // The cap counts layers in the full ±1 vertical box, but new layers are only placed at the
        // plant's own height. For example, 4 existing layers nearby means no new placement.
        if (countSnowLayers(level, pos) >= SNOW_SOUL_MAX_SNOW_LAYERS) {
            return false;
        }
        BlockState snow = Blocks.f_50125_.m_49966_();
        for (int i = 0; i < SNOW_SOUL_SNOW_PLACE_ATTEMPTS; i++) {
            // nextInt(5) - 2 gives offsets from -2 to 2 on each horizontal axis.
            BlockPos target = pos.m_7918_(random.m_188503_(SNOW_SOUL_SNOW_RADIUS * 2 + 1) - SNOW_SOUL_SNOW_RADIUS,
                    0, random.m_188503_(SNOW_SOUL_SNOW_RADIUS * 2 + 1) - SNOW_SOUL_SNOW_RADIUS);
            // A try that lands on the plant itself still uses up one of the 8 attempts.
            if (target.equals(pos)) {
                continue;
            }
            // Needs air at the target and a spot where the snow state can survive. The first
            // success ends the loop.
            if (level.m_8055_(target).m_60795_() && snow.m_60710_(level, target)) {
                level.m_7731_(target, snow, 3);
                return true;
            }
        }
        return false;
    }

    private static int countSnowLayers(ServerLevel level, BlockPos pos) {
        int count = 0;
        BlockPos min = pos.m_7918_(-SNOW_SOUL_SNOW_RADIUS, -1, -SNOW_SOUL_SNOW_RADIUS);
        BlockPos max = pos.m_7918_(SNOW_SOUL_SNOW_RADIUS, 1, SNOW_SOUL_SNOW_RADIUS);
        for (BlockPos target : BlockPos.m_121940_(min, max)) {
            if (level.m_8055_(target).m_60713_(Blocks.f_50125_)) {
                count++;
            }
        }
        return count;
    }

    /** 雪魂莲：把水平相邻、上方为空气的水源冻成冰。 */
    private static boolean freezeAdjacentWater(ServerLevel level, BlockPos pos) {
        boolean froze = false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos target = pos.m_121945_(direction);
            BlockState state = level.m_8055_(target);
            // Only water sources with air directly above them qualify. Flowing water and covered
            // water are left alone.
            if (state.m_60819_().m_205070_(FluidTags.f_13131_)
                    && state.m_60819_().m_76170_()
                    && level.m_8055_(target.m_7494_()).m_60795_()) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(target, Blocks.f_50449_.m_49966_(), 3);
                froze = true;
            }
        }
        return froze;
    }

    private static void spawnRandomPassiveParticles(ServerLevel level, BlockPos pos, ParticleOptions particle) {
        // Server-side particles reach the nearby clients: 4 particles spread 0.3 on each axis, at
        // speed 0.02.
        level.m_8767_(particle, pos.m_123341_() + 0.5D, pos.m_123342_() + RANDOM_PASSIVE_PARTICLE_Y,
                pos.m_123343_() + 0.5D, RANDOM_PASSIVE_PARTICLE_COUNT,
                RANDOM_PASSIVE_PARTICLE_SPREAD, RANDOM_PASSIVE_PARTICLE_SPREAD,
                RANDOM_PASSIVE_PARTICLE_SPREAD, PARTICLE_Y_SPEED);
    }

    @Override
    public boolean m_7370_(@NotNull LevelReader level, @NotNull BlockPos pos,
                           @NotNull BlockState state, boolean client) {
        // Returns false for every state and age, so this parent-class check never accepts the
        // crop.
        return false;
    }

    @Override
    @NotNull
    public List<ItemStack> m_49635_(@NotNull BlockState state, @NotNull LootParams.Builder builder) {
        // Starts from the parent's loot-table drops. Only max-age harvests go through the field
        // multiplier, and immature breaks return the list unchanged.
        List<ItemStack> drops = super.m_49635_(state, builder);
        if (!m_52307_(state)) {
            return drops;
        }
        return SpiritFieldBlock.applyProductHarvestMultiplier(drops, builder, plantItem.get());
    }

    @Override
    @NotNull
    public ItemStack m_7397_(@NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull BlockState state) {
        // Pick-block gives the plant item, not the seed.
        return new ItemStack(plantItem.get());
    }

    @NotNull
    protected Item getBaseSeedId() {
        return seedItem.get();
    }

    @NotNull
    public ItemStack seedStack() {
        return new ItemStack(seedItem.get());
    }

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        // Runs on the client only. It needs a mature plant and then a 1-in-20 roll.
        if (m_52305_(state) < m_7419_() || random.m_188503_(MATURE_PARTICLE_CHANCE) != 0) {
            return;
        }
        // The horizontal offset is within ±0.4 of the block centre, and the height is 0.4 to 0.8
        // above the base.
        double x = pos.m_123341_() + 0.5D + (random.m_188500_() - 0.5D) * PARTICLE_HORIZONTAL_SPREAD;
        double y = pos.m_123342_() + PARTICLE_BASE_Y + random.m_188500_() * PARTICLE_Y_SPREAD;
        double z = pos.m_123343_() + 0.5D + (random.m_188500_() - 0.5D) * PARTICLE_HORIZONTAL_SPREAD;
        // The particle drifts straight up at 0.02 per tick.
        level.m_7106_(matureParticle.get(), x, y, z, 0.0D, PARTICLE_Y_SPEED, 0.0D);
    }

    /** 下方方块是否为灵田。 */
    public static boolean isOnSpiritField(LevelReader level, BlockPos pos) {
        // Only the block directly below counts, so a field two blocks down does not.
        return level.m_8055_(pos.m_7495_()).m_60734_() instanceof SpiritFieldBlock;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Does not call super, so the state holds only this class's AGE.
        builder.m_61104_(AGE);
    }

    @NotNull
    protected ItemLike m_6404_() {
        // The seed item from the supplier.
        return getBaseSeedId();
    }
}
