/*
 * Defines a crop block for spirit plants with ages 0 to 3. It grows only when the block below is a
 * spirit field. When mature and standing on other soil, each random tick runs a passive effect
 * chosen by plant type: spawning an orb, clearing snow layers, ticking nearby crops, dropping an
 * item, or placing snow and freezing water. The growth and field-detection helpers are public
 * static and take any CropBlock. Placement accepts spirit fields or a fixed set of wild soils,
 * bonemeal works only on a field, and mature plants emit client-side particles supplied at
 * construction.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.registry.ModParticles;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeHooks;

import org.jetbrains.annotations.NotNull;

public class SpiritPlantCropBlock extends CropBlock {
    /**
     * Age runs 0 to 3; the max-age getter returns the same upper bound, since growth writes age +
     * 1 into this property and a value past 3 would fall outside its range.
     */
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, 3);
    public static final int MAX_AGE = 3;
    /**
     * Radius passed to isAreaLoaded, so field growth and neighbour ticks only touch positions
     * whose surrounding area is loaded.
     */
    private static final int AREA_LOAD_RADIUS = 1;
    private static final int MIN_RANDOM_BOUND = 2;
    /**
     * Growth odds use bound = max(2, (int)(25 / speed) + 1), giving a one in bound chance per
     * random tick.
     */
    private static final float VANILLA_GROWTH_TICK_BASE = 25.0F;
    private static final int MATURE_PARTICLE_CHANCE = 20;
    private static final double PARTICLE_HORIZONTAL_SPREAD = 0.8D;
    private static final double PARTICLE_BASE_Y = 0.4D;
    private static final double PARTICLE_Y_SPREAD = 0.4D;
    private static final double PARTICLE_Y_SPEED = 0.02D;
    private static final int SPIRIT_GATHERING_QI_ORB_AMOUNT = 10;
    private static final double SPIRIT_GATHERING_QI_ORB_SKIP_RADIUS = 6.0D;
    private static final int SPIRIT_GATHERING_QI_ORB_SKIP_COUNT = 3;
    private static final int FLAME_PEPPER_MELT_RADIUS = 2;
    private static final double EARTH_MARROW_GROWTH_CHANCE = 0.5D;
    private static final int EARTH_MARROW_GROWTH_RADIUS = 2;
    private static final double GOLDEN_CHRYSANTHEMUM_DROP_CHANCE = 0.08D;
    private static final int SNOW_SOUL_SNOW_RADIUS = 2;
    private static final int SNOW_SOUL_MAX_SNOW_LAYERS = 4;
    private static final int SNOW_SOUL_SNOW_PLACE_ATTEMPTS = 8;
    private static final int RANDOM_PASSIVE_PARTICLE_COUNT = 4;
    private static final double RANDOM_PASSIVE_PARTICLE_Y = 0.7D;
    private static final double RANDOM_PASSIVE_PARTICLE_SPREAD = 0.3D;
    private final SpiritPlantType plantType;
    /**
     * The items are looked up through get() each time they are needed, not held as values.
     */
    private final Supplier<Item> plantItem;
    private final Supplier<Item> seedItem;
    /**
     * Used only by the client-side mature animation.
     */
    private final Supplier<? extends ParticleOptions> matureParticle;

    public SpiritPlantCropBlock(BlockBehaviour.Properties properties, SpiritPlantType plantType, Supplier<Item> plantItem, Supplier<Item> seedItem, Supplier<? extends ParticleOptions> matureParticle) {
        super(properties);
        this.plantType = plantType;
        this.plantItem = plantItem;
        this.seedItem = seedItem;
        this.matureParticle = matureParticle;
        // Default state starts at age 0, set through the age property the class reports.
        this.m_49959_((BlockState)((BlockState)this.f_49792_.m_61090_()).m_61124_(this.m_7959_(), 0));
    }

    public SpiritPlantType plantType() {
        return this.plantType;
    }

    @NotNull
    protected IntegerProperty m_7959_() {
        return AGE;
    }

    public int m_7419_() {
        return 3;
    }

    /**
     * Ignores level and position; the decision rests on the soil state alone.
     */
    protected boolean m_6266_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return canPlaceMaturePlantOn(state);
    }

    public boolean m_7898_(@NotNull BlockState state, @NotNull LevelReader level, @NotNull BlockPos pos) {
        // Survival checks only the block directly below, with no light requirement, so the plant
        // stays as long as its soil passes the placement test.
        BlockPos below = pos.m_7495_();
        return this.m_6266_(level.m_8055_(below), level, below);
    }

    public static boolean isWildSoil(BlockState state) {
        // Wild soil is fourteen blocks matched by identity plus any block in one tag.
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50195_) || state.m_60713_(Blocks.f_152549_) || state.m_60713_(Blocks.f_152544_) || state.m_60713_(Blocks.f_220864_) || state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_) || state.m_60713_(Blocks.f_50352_) || state.m_204336_(BlockTags.f_198156_) || state.m_60713_(Blocks.f_50135_) || state.m_60713_(Blocks.f_50136_) || state.m_60713_(Blocks.f_50134_);
    }

    public static boolean canPlaceMaturePlantOn(BlockState state) {
        // Spirit fields are accepted first; the next branch rejects one block outright before the
        // wild-soil test is reached.
        if (state.m_60734_() instanceof SpiritFieldBlock) {
            return true;
        } else if (state.m_60713_(Blocks.f_50093_)) {
            return false;
        } else {
            return isWildSoil(state);
        }
    }

    /**
     * There is no super call, so the inherited crop growth never runs; off a spirit field the
     * plant does not age through random ticks and only runs its passive effect once mature.
     */
    public void m_213898_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        if (this.m_52305_(state) >= this.m_7419_() && !isOnSpiritField(level, pos)) {
            this.runMatureRandomPassive(state, level, pos, random);
        }

        // Runs after the passive step; on a field that step is skipped, so a plant there only
        // grows.
        growWithoutLightOnSpiritField(this, state, level, pos, random);
    }

    /**
     * Always true so random ticks keep arriving at max age, which the mature passive effects
     * depend on.
     */
    public boolean m_6724_(@NotNull BlockState state) {
        return true;
    }

    // On a spirit field the crop grows regardless of the light level.
    public static void growWithoutLightOnSpiritField(@NotNull CropBlock crop, @NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        if (isOnSpiritField(level, pos) && level.isAreaLoaded(pos, AREA_LOAD_RADIUS)) {
            int age = crop.m_52305_(state);
            if (age >= crop.m_7419_()) {
                return;
            }

            // Example: speed 5 gives (int)(25 / 5) + 1 = 6, one chance in 6; speed 30 gives 0 + 1
            // = 1, raised to the floor of 2.
            float growthSpeed = m_52272_(crop, level, pos);
            int bound = Math.max(MIN_RANDOM_BOUND, (int)(VANILLA_GROWTH_TICK_BASE / growthSpeed) + 1);
            // The Forge pre-hook receives the roll and may override it; the post-hook fires only
            // after the age is raised. Flag 2 sends the change to clients without neighbour
            // updates.
            if (ForgeHooks.onCropsGrowPre(level, pos, state, random.m_188503_(bound) == 0)) {
                level.m_7731_(pos, crop.m_52289_(age + 1), 2);
                ForgeHooks.onCropsGrowPost(level, pos, state);
            }
        }

    }

    private void runMatureRandomPassive(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        // Plant types without a case do nothing here.
        switch(this.plantType) {
            case SPIRIT_GATHERING_FLOWER:
                spawnQiOrbIfNotCrowded(level, pos);
                break;
            case FLAME_PEPPER:
                meltNearbySnowLayers(level, pos);
                break;
            case EARTH_MARROW_GINSENG:
                boostNearbyCropGrowth(state, level, pos, random);
                break;
            case GOLDEN_CHRYSANTHEMUM:
                dropGoldNugget(level, pos, random);
                break;
            case SNOW_SOUL_LOTUS:
                // Both results go into locals before the test, so snow placement and freezing each
                // run every tick; an inline || would skip freezing whenever snow was placed.
                boolean placedSnow = placeSparseSnowLayer(level, pos, random);
                boolean frozeWater = freezeAdjacentWater(level, pos);
                if (placedSnow || frozeWater) {
                    spawnRandomPassiveParticles(level, pos, (ParticleOptions)ModParticles.AMBIENT_QI_ICE.get());
                    spawnRandomPassiveParticles(level, pos, ParticleTypes.f_175821_);
                }
                break;
            default:
                break;
        }

    }

    private static void spawnQiOrbIfNotCrowded(ServerLevel level, BlockPos pos) {
        // Counts orbs in the block's box grown by 6 in every direction; three or more blocks a new
        // orb, capping buildup around one flower.
        AABB box = (new AABB(pos)).m_82400_(6.0D);
        if (level.m_45976_(QiOrbEntity.class, box).size() >= 3) {
            return;
        }

        // Orb appears at block centre, 0.55 above the base, with the PURE element and an amount of
        // 10.
        QiOrbEntity orb = new QiOrbEntity((Level)level, (double)pos.m_123341_() + 0.5D, (double)pos.m_123342_() + 0.55D, (double)pos.m_123343_() + 0.5D, QiElement.PURE, 10);
        level.m_7967_(orb);
        spawnRandomPassiveParticles(level, pos, (ParticleOptions)ModParticles.AMBIENT_QI.get());
    }

    private static void meltNearbySnowLayers(ServerLevel level, BlockPos pos) {
        boolean melted = false;
        // The box spans 5 by 3 by 5 blocks, 75 positions including the plant's own, from one level
        // below to one above.
        BlockPos min = pos.m_7918_(-2, -1, -2);
        BlockPos max = pos.m_7918_(2, 1, 2);

        for (BlockPos target : BlockPos.m_121940_(min, max)) {
            if (level.m_8055_(target).m_60713_(Blocks.f_50125_)) {
                // Flag 3 notifies neighbours and syncs clients; particles fire once per tick
                // however many layers were removed.
                level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
                melted = true;
            }
        }

        if (melted) {
            spawnRandomPassiveParticles(level, pos, (ParticleOptions)ModParticles.AMBIENT_QI_FIRE.get());
            spawnRandomPassiveParticles(level, pos, ParticleTypes.f_123744_);
        }

    }

    private static void boostNearbyCropGrowth(@NotNull BlockState sourceState, ServerLevel level, BlockPos pos, RandomSource random) {
        // Passes when nextDouble is below 0.5, so about half of mature ticks attempt a boost.
        if (!(random.m_188500_() >= 0.5D)) {
            boolean boosted = false;
            BlockPos min = pos.m_7918_(-2, -1, -2);
            BlockPos max = pos.m_7918_(2, 1, 2);

            for (BlockPos target : BlockPos.m_121940_(min, max)) {
                // Skips the plant itself; each neighbour needs its own area loaded before its
                // state is read.
                if (!target.equals(pos) && level.isAreaLoaded(target, AREA_LOAD_RADIUS)) {
                    BlockState targetState = level.m_8055_(target);
                    // Only crops below their own max age count. Each gets one extra random tick,
                    // so whether it grows still depends on that crop's own odds, yet boosted is
                    // set either way.
                    if (targetState.m_60734_() instanceof CropBlock crop && crop.m_52305_(targetState) < crop.m_7419_()) {
                        if (sourceState.m_60734_() instanceof SpiritPlantCropBlock) {
                            targetState.m_222972_(level, target, random);
                        }

                        boosted = true;
                    }
                }
            }

            if (boosted) {
                spawnRandomPassiveParticles(level, pos, (ParticleOptions)ModParticles.AMBIENT_QI_EARTH.get());
            }
        }
    }

    private static void dropGoldNugget(ServerLevel level, BlockPos pos, RandomSource random) {
        // Passes when nextDouble is below 0.08, about 8 percent of mature ticks.
        if (!(random.m_188500_() >= 0.08D)) {
            ItemEntity nugget = new ItemEntity(level, (double)pos.m_123341_() + 0.5D, (double)pos.m_123342_() + 0.35D, (double)pos.m_123343_() + 0.5D, new ItemStack(Items.f_42587_));
            nugget.m_32060_();
            level.m_7967_(nugget);
            spawnRandomPassiveParticles(level, pos, (ParticleOptions)ModParticles.AMBIENT_QI_METAL.get());
        }
    }

    private static boolean placeSparseSnowLayer(ServerLevel level, BlockPos pos, RandomSource random) {
        // Adds nothing once the 5 by 3 by 5 box around the plant holds four or more layer blocks,
        // keeping the cover sparse.
        if (countSnowLayers(level, pos) >= 4) {
            return false;
        }

        BlockState snow = Blocks.f_50125_.m_49966_();

        for(int i = 0; i < 8; ++i) {
            // nextInt(5) - 2 gives offsets from -2 to 2 on x and z at the plant's own height;
            // rolls 0 and 4 give (-2, 0, +2). Of up to eight tries, the first air spot where a
            // layer can survive wins.
            BlockPos target = pos.m_7918_(random.m_188503_(5) - 2, 0, random.m_188503_(5) - 2);
            if (!target.equals(pos) && level.m_8055_(target).m_60795_() && snow.m_60710_(level, target)) {
                level.m_7731_(target, snow, 3);
                return true;
            }
        }

        return false;
    }

    /**
     * Same box as the melting pass; it counts blocks, not layer heights.
     */
    private static int countSnowLayers(ServerLevel level, BlockPos pos) {
        int count = 0;
        BlockPos min = pos.m_7918_(-2, -1, -2);
        BlockPos max = pos.m_7918_(2, 1, 2);

        for (BlockPos target : BlockPos.m_121940_(min, max)) {
            if (level.m_8055_(target).m_60713_(Blocks.f_50125_)) {
                ++count;
            }
        }

        return count;
    }

    private static boolean freezeAdjacentWater(ServerLevel level, BlockPos pos) {
        boolean froze = false;

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos target = pos.m_121945_(direction);
            BlockState state = level.m_8055_(target);
            // Needs a water source, so flowing water is ignored, with air directly above; each of
            // the four horizontal neighbours is checked on its own.
            if (state.m_60819_().m_205070_(FluidTags.f_13131_) && state.m_60819_().m_76170_() && level.m_8055_(target.m_7494_()).m_60795_()) {
                level.m_7731_(target, Blocks.f_50449_.m_49966_(), 3);
                froze = true;
            }
        }

        return froze;
    }

    private static void spawnRandomPassiveParticles(ServerLevel level, BlockPos pos, ParticleOptions particle) {
        // Sent from the server to clients: four particles around the centre, 0.7 above the base,
        // spread 0.3 on each axis at speed 0.02.
        level.m_8767_(particle, (double)pos.m_123341_() + 0.5D, (double)pos.m_123342_() + 0.7D, (double)pos.m_123343_() + 0.5D, 4, 0.3D, 0.3D, 0.3D, 0.02D);
    }

    /**
     * Bonemeal applies only on a spirit field and only before max age; elsewhere the plant rejects
     * it.
     */
    public boolean m_7370_(@NotNull LevelReader level, @NotNull BlockPos pos, @NotNull BlockState state, boolean client) {
        return isOnSpiritField(level, pos) && !this.m_52307_(state);
    }

    @NotNull
    public ItemStack m_7397_(@NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull BlockState state) {
        return new ItemStack((ItemLike)this.plantItem.get());
    }

    @NotNull
    protected Item getBaseSeedId() {
        return (Item)this.seedItem.get();
    }

    /**
     * Returns a new stack of the seed item on each call.
     */
    @NotNull
    public ItemStack seedStack() {
        return new ItemStack((ItemLike)this.seedItem.get());
    }

    /**
     * Client-side display: returns unless the plant is mature, then emits on roughly one call in
     * 20.
     */
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        if (this.m_52305_(state) < this.m_7419_() || random.m_188503_(20) != 0) {
            return;
        }

        // Offsets stay within 0.4 of centre horizontally and 0.4 to 0.8 above the base; a roll of
        // 0.0 puts x at 0.1 into the block. The particle drifts upward at 0.02.
        double x = (double)pos.m_123341_() + 0.5D + (random.m_188500_() - 0.5D) * 0.8D;
        double y = (double)pos.m_123342_() + 0.4D + random.m_188500_() * 0.4D;
        double z = (double)pos.m_123343_() + 0.5D + (random.m_188500_() - 0.5D) * 0.8D;
        level.m_7106_((ParticleOptions)this.matureParticle.get(), x, y, z, 0.0D, 0.02D, 0.0D);
    }

    /**
     * Looks only at the block directly below pos.
     */
    public static boolean isOnSpiritField(LevelReader level, BlockPos pos) {
        return level.m_8055_(pos.m_7495_()).m_60734_() instanceof SpiritFieldBlock;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers only AGE, the same property the age getter returns, so state lookups by age
        // resolve.
        builder.m_61104_(new Property[]{AGE});
    }

    @NotNull
    protected ItemLike m_6404_() {
        return this.getBaseSeedId();
    }
}
