/*
 * Game tests for spirit-field farming. They cover formation-driven harvest and replanting, crop
 * loot scaled by field tier, bonemeal and mature-plant planting rules, seed recipes, plant food
 * effects, and the auras of wild mature plants. Each test builds its fixture inside its structure
 * with direct block writes. It then checks the result at once or in a callback scheduled some
 * ticks later. The private helpers place supports, chests, fields and crops, activate a formation
 * in one of two ways, spawn and pin zombies, and count items in chests or on the ground. Tests
 * that change static aura hooks or create fake players undo that in cleanup code that also runs
 * when an assertion throws.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;
import com.teldavo.cultivation.item.SpiritPlantItem;
import com.teldavo.cultivation.item.SpiritPlantMaterialItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every member is static and the constructor is private, so the class only holds test methods and
 * their helpers; none of them keeps state between tests except through the world and the aura
 * handler's static hooks.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritFarmingGameTests {
    /**
     * Ticks to wait after placing a mature crop and before destroying it in the two drop tests.
     * Item entities already near the crop are cleared at that moment, so the ids recorded right
     * after the break belong to that break.
     */
    private static final int DROPPED_ENTITY_LOAD_SETTLE_TICKS = 20;

    /**
     * Ticks between the break and the count. The dropped entities are identified by id immediately
     * after the break, and only those ids are summed once this delay has passed.
     */
    private static final int DROPPED_LOOT_ASSERT_DELAY_TICKS = 4;

    /**
     * Radius shared by every dropped-item search: clearing, recording ids and counting. All three
     * build the same box around the crop, so an item seen by one is seen by the others.
     */
    private static final double DROPPED_LOOT_SEARCH_RADIUS = 2.0D;
    /**
     * Annotation value shared by the yield-oracle, bonemeal and field-multiplier farm tests below,
     * so those three are grouped together.
     */
    private static final String FIELD_PHASE_11_BATCH = "spirit_farming_phase_11_field_yield";
    /**
     * Draws per field tier in assertScaledYieldStatistics. The averages of both the base-1 and the
     * base-3 scaled counts must land within HARVEST_YIELD_STAT_TOLERANCE of the tier multiplier.
     */
    private static final int HARVEST_YIELD_STAT_SAMPLES = 4_096;
    private static final double HARVEST_YIELD_STAT_TOLERANCE = 0.03D;
    /**
     * Real loot-table rolls per tier in assertActualFieldLootPaths. Their averages are checked
     * against a 0.15 tolerance, five times the 0.03 used for the 4,096 direct scaling draws.
     */
    private static final int ACTUAL_LOOT_STAT_SAMPLES = 1_024;
    private static final double ACTUAL_LOOT_PRODUCT_TOLERANCE = 0.15D;
    private static final double ACTUAL_LOOT_SEED_TOLERANCE = 0.15D;

    private SpiritFarmingGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestSelfReplantsMatureSpiritPlantFromDroppedSeeds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Core, flag, chest and crop share the same layer; the crop is two blocks from the core
        // along x, well inside the radius of 5 given to the flag.
        BlockPos coreRelativePos = new BlockPos(8, 3, 8);
        BlockPos flagRelativePos = new BlockPos(8, 3, 5);
        BlockPos chestRelativePos = new BlockPos(8, 3, 11);
        BlockPos cropRelativePos = new BlockPos(10, 3, 8);
        BlockPos corePos = helper.m_177449_(coreRelativePos);
        BlockPos flagPos = helper.m_177449_(flagRelativePos);
        BlockPos chestPos = helper.m_177449_(chestRelativePos);
        BlockPos cropPos = helper.m_177449_(cropRelativePos);
        int effectRadius = 5;

        // Manual activation runs linkFlag, setFlagEffectRadius and tryActivate. So this test
        // covers that path rather than configureGeneratedSectArray.
        activateManualTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                effectRadius);
        Container chest = placeChest(helper, level, chestPos);

        // The crop is planted through the seed item's real use path on a low spirit field and
        // checked at age 0. matureSpiritPlant then changes only the age, so the block stays the
        // seed-planted one.
        plantSpiritSeedOnField(
                helper,
                level,
                ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(),
                cropPos,
                ModBlocks.SPIRIT_GATHERING_FLOWER.get());
        matureSpiritPlant(helper, level, cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get());

        // Waits until one tick past the next multiple of 20 game ticks, so a formation interval
        // boundary has passed before the chest and crop are read; see nextFormationIntervalDelay
        // for the arithmetic.
        helper.m_177306_(nextFormationIntervalDelay(level, 20),
                () -> {
                    BlockState replanted = level.m_8055_(cropPos);
                    int plantCount = countItem(chest, ModItems.SPIRIT_GATHERING_FLOWER.get());
                    int seedCount = countItem(chest, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get());
                    helper.m_246336_(
                            replanted.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                            "Farm harvest should replant a spirit-field crop from its own dropped seeds");
                    helper.m_246336_(
                            replanted.m_61143_(SpiritPlantCropBlock.AGE) == 0,
                            "Farm harvest should replant the self-seeded spirit plant at age=0");
                    // A mature crop on a low spirit field drops 2-3 plants, the same range the
                    // drop test below asserts, and the low field's multiplier of 1.0 leaves that
                    // range unchanged.
                    helper.m_246336_(
                            plantCount >= 2 && plantCount <= 3,
                            "Spirit-field farm harvest should store 2-3 Spirit Gathering Flowers; got " + plantCount);
                    // The crop drops 1-3 seeds and replanting spends one, so 1-3 minus 1 leaves
                    // 0-2 in the chest. A count of 3 would mean no seed was spent.
                    helper.m_246336_(
                            seedCount >= 0 && seedCount <= 2,
                            "Farm harvest should store 0-2 seeds after spending one dropped seed; got " + seedCount);
                    helper.m_177412_();
                });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestFallsBackToChestSeedForWildSpiritPlant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos coreRelativePos = new BlockPos(8, 3, 8);
        BlockPos flagRelativePos = new BlockPos(8, 3, 5);
        BlockPos chestRelativePos = new BlockPos(8, 3, 11);
        BlockPos cropRelativePos = new BlockPos(10, 3, 8);
        BlockPos corePos = helper.m_177449_(coreRelativePos);
        BlockPos flagPos = helper.m_177449_(flagRelativePos);
        BlockPos chestPos = helper.m_177449_(chestRelativePos);
        BlockPos cropPos = helper.m_177449_(cropRelativePos);
        int effectRadius = 5;

        activateManualTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                effectRadius);
        Container chest = placeChest(helper, level, chestPos);
        // The single fallback seed goes in slot 0. After replanting, the chest must hold no seeds,
        // which proves this seed was the one spent.
        chest.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()));

        // The crop sits on the same block placeWildMatureCrop uses as wild soil and is written
        // directly at age 3. A wild mature crop drops one plant and no seeds, so the chest seed is
        // the only source for replanting.
        BlockState soil = Blocks.f_50440_.m_49966_();
        level.m_7731_(cropPos.m_7495_(), soil, 3);
        level.m_7731_(cropPos,
                ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                        .m_61124_(SpiritPlantCropBlock.AGE, 3),
                3);

        helper.m_177306_(nextFormationIntervalDelay(level, 20),
                () -> {
                    BlockState replanted = level.m_8055_(cropPos);
                    helper.m_246336_(
                            replanted.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                            "Farm harvest should replant a wild spirit plant using the chest seed fallback");
                    helper.m_246336_(
                            replanted.m_61143_(SpiritPlantCropBlock.AGE) == 0,
                            "Chest-fallback replanting should reset the wild spirit plant to age=0");
                    helper.m_246336_(
                            countItem(chest, ModItems.SPIRIT_GATHERING_FLOWER.get()) == 1,
                            "Wild mature Spirit Gathering Flower should store exactly one plant");
                    helper.m_246336_(
                            countItem(chest, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()) == 0,
                            "Wild spirit-plant replanting should spend the one chest fallback seed");
                    helper.m_177412_();
                });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void matureSpiritPlantOnSpiritFieldDropsBonusPlantsAndSeeds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos cropPos = helper.m_177449_(new BlockPos(8, 3, 8));
        // Age 3 is the mature age used throughout these tests; placeSpiritFieldCrop with no field
        // argument puts a low spirit field under the crop.
        placeSpiritFieldCrop(level, cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));

        helper.m_177306_(DROPPED_ENTITY_LOAD_SETTLE_TICKS, () -> {
            // Removes item entities left near the crop before the break, so the id set recorded
            // next holds only this break's drops.
            clearDroppedItems(level, cropPos);
            helper.m_246336_(
                    level.m_46961_(cropPos, true),
                    "Destroying a mature spirit-field crop should succeed");
            // Ids are taken right after the break call returns. Items that enter the search box
            // later are ignored by countDroppedItem because their ids are not in this set.
            Set<UUID> droppedEntityIds = droppedItemIds(level, cropPos);

            helper.m_177306_(DROPPED_LOOT_ASSERT_DELAY_TICKS, () -> {
                int plantCount = countDroppedItem(level, cropPos, ModItems.SPIRIT_GATHERING_FLOWER.get(),
                        droppedEntityIds);
                int seedCount = countDroppedItem(level, cropPos, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(),
                        droppedEntityIds);
                // The counted drops are removed before asserting, so a failing assertion does not
                // leave them in the world.
                clearDroppedItems(level, cropPos);

                helper.m_246336_(
                        plantCount >= 2 && plantCount <= 3,
                        "Mature spirit-field crop should drop 2-3 plants; got " + plantCount);
                helper.m_246336_(
                        seedCount >= 1 && seedCount <= 3,
                        "Mature spirit-field crop should drop 1-3 seeds; got " + seedCount);
                helper.m_177412_();
            });
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void matureSpiritPlantOnWildSoilDropsSinglePlantOnly(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos cropPos = helper.m_177449_(new BlockPos(8, 3, 8));
        // Any non-spirit-field block under the crop counts as wild soil here. The expectations are
        // the wild values: exactly one plant and zero seeds.
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(cropPos,
                ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                        .m_61124_(SpiritPlantCropBlock.AGE, 3),
                3);

        helper.m_177306_(DROPPED_ENTITY_LOAD_SETTLE_TICKS, () -> {
            clearDroppedItems(level, cropPos);
            helper.m_246336_(
                    level.m_46961_(cropPos, true),
                    "Destroying a mature wild-soil spirit crop should succeed");
            Set<UUID> droppedEntityIds = droppedItemIds(level, cropPos);

            helper.m_177306_(DROPPED_LOOT_ASSERT_DELAY_TICKS, () -> {
                int plantCount = countDroppedItem(level, cropPos, ModItems.SPIRIT_GATHERING_FLOWER.get(),
                        droppedEntityIds);
                int seedCount = countDroppedItem(level, cropPos, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(),
                        droppedEntityIds);
                clearDroppedItems(level, cropPos);

                helper.m_246336_(
                        plantCount == 1,
                        "Mature wild-soil spirit crop should drop exactly one plant; got " + plantCount);
                helper.m_246336_(
                        seedCount == 0,
                        "Mature wild-soil spirit crop should not drop seeds; got " + seedCount);
                helper.m_177412_();
            });
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestSkipsImmatureSpiritPlantOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos coreRelativePos = new BlockPos(8, 3, 8);
        BlockPos flagRelativePos = new BlockPos(8, 3, 5);
        BlockPos chestRelativePos = new BlockPos(8, 3, 11);
        BlockPos cropRelativePos = new BlockPos(10, 3, 8);
        BlockPos corePos = helper.m_177449_(coreRelativePos);
        BlockPos flagPos = helper.m_177449_(flagRelativePos);
        BlockPos chestPos = helper.m_177449_(chestRelativePos);
        BlockPos cropPos = helper.m_177449_(cropRelativePos);
        int effectRadius = 5;

        // Unlike the replant tests, this one activates through configureGeneratedSectArray. Either
        // path must leave FARM_HARVEST active, which both helpers assert.
        activateTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                effectRadius);
        Container chest = placeChest(helper, level, chestPos);
        // A seed is stocked so the test can show it is not spent. If the harvest wrongly acted on
        // the immature crop, the seed count would drop below 1.
        chest.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()));

        // Age 2 is one step short of the mature age 3 used elsewhere, so the crop must stay in
        // place and keep this age after the interval passes.
        placeSpiritFieldCrop(level, cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 2));

        helper.m_177306_(nextFormationIntervalDelay(level, 20),
                () -> {
                    BlockState crop = level.m_8055_(cropPos);
                    helper.m_246336_(
                            crop.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                            "Immature spirit plant should remain planted");
                    helper.m_246336_(
                            crop.m_61143_(SpiritPlantCropBlock.AGE) == 2,
                            "Farm harvest should not reset immature spirit plant age");
                    helper.m_246336_(
                            countItem(chest, ModItems.SPIRIT_GATHERING_FLOWER.get()) == 0,
                            "Farm harvest should not store a plant item from an immature spirit plant");
                    helper.m_246336_(
                            countItem(chest, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()) == 1,
                            "Farm harvest should not spend a seed when skipping an immature spirit plant");
                    helper.m_177412_();
                });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void witherGrowthRandomTickPathAdvancesSpiritPlantOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos coreRelativePos = new BlockPos(8, 3, 8);
        BlockPos flagRelativePos = new BlockPos(8, 3, 5);
        BlockPos cropRelativePos = new BlockPos(10, 3, 8);
        BlockPos corePos = helper.m_177449_(coreRelativePos);
        BlockPos flagPos = helper.m_177449_(flagRelativePos);
        BlockPos cropPos = helper.m_177449_(cropRelativePos);
        int effectRadius = 5;

        activateTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_WITHER_GROWTH_FLAG.get().m_49966_(),
                FormationType.WITHER_GROWTH,
                effectRadius);
        // Age 0 makes any growth detectable as a later age greater than 0.
        placeSpiritFieldCrop(level, cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 0));

        BlockState field = level.m_8055_(cropPos.m_7495_());
        // Both the field and the crop must accept random ticks. Otherwise the manual random-tick
        // loop below would not reflect the path the level itself would drive.
        helper.m_246336_(field.m_60823_(), "Spirit field should be randomly ticking for wither growth");
        helper.m_246336_(level.m_8055_(cropPos).m_60823_(),
                "Spirit plant crop should be randomly ticking for wither growth");

        // The fixed seed makes the sequence of rolls repeatable. The loop calls the crop's random
        // tick up to 512 times and stops at the first age change, so the assertion only fails if
        // none of the 512 ticks advanced it.
        RandomSource random = RandomSource.m_216335_(1111L);
        for (int i = 0; i < 512 && level.m_8055_(cropPos).m_61143_(SpiritPlantCropBlock.AGE) == 0; i++) {
            level.m_8055_(cropPos).m_222972_(level, cropPos, random);
        }

        helper.m_246336_(
                level.m_8055_(cropPos).m_61143_(SpiritPlantCropBlock.AGE) > 0,
                "Wither-growth randomTick path should advance a spirit plant on spirit field");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestReplantsMatureHerbCropOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos coreRelativePos = new BlockPos(8, 3, 8);
        BlockPos flagRelativePos = new BlockPos(8, 3, 5);
        BlockPos chestRelativePos = new BlockPos(8, 3, 11);
        BlockPos cropRelativePos = new BlockPos(10, 3, 8);
        BlockPos corePos = helper.m_177449_(coreRelativePos);
        BlockPos flagPos = helper.m_177449_(flagRelativePos);
        BlockPos chestPos = helper.m_177449_(chestRelativePos);
        BlockPos cropPos = helper.m_177449_(cropRelativePos);
        int effectRadius = 5;

        activateTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                effectRadius);
        Container chest = placeChest(helper, level, chestPos);
        // Herb seeds stand in the chest in case the harvest needs one to replant; this test checks
        // the replant and the stored herb count, not the seed count.
        chest.m_6836_(0, new ItemStack(ModItems.HERB_SEEDS.get()));
        CropBlock herbCrop = (CropBlock) ModBlocks.HERB_CROP.get();
        // The mature state is built from the crop's own maximum age value rather than a literal,
        // so it stays mature if that maximum changes.
        placeSpiritFieldCrop(level, cropPos, herbCrop.m_52289_(herbCrop.m_7419_()));

        helper.m_177306_(nextFormationIntervalDelay(level, 20),
                () -> {
                    BlockState replanted = level.m_8055_(cropPos);
                    helper.m_246336_(
                            replanted.m_60713_(ModBlocks.HERB_CROP.get()),
                            "Farm harvest should replant herb_crop on the same spirit-field cell");
                    helper.m_246336_(
                            herbCrop.m_52305_(replanted) == 0,
                            "Farm harvest should replant herb_crop at age=0");
                    // One herb because the low spirit field multiplier is 1.0, whose floor and
                    // ceiling are both 1.
                    helper.m_246336_(
                            countItem(chest, ModItems.HERB.get()) == 1,
                            "Farm harvest should store one mature herb item");
                    helper.m_177412_();
                });
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = FIELD_PHASE_11_BATCH,
            m_177042_ = 40)
    public static void spiritFieldYieldMultiplierMatchesFixedSeedOracle(GameTestHelper helper) {
        List<BlockState> fields = List.of(
                ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.MID_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.HIGH_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.SUPREME_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.IMMORTAL_SPIRIT_FIELD.get().m_49966_());
        // Expected multipliers per field index, from 1.0 on the low field up to 2.0 on the
        // immortal field in steps of 0.25.
        double[] expected = {1.0D, 1.25D, 1.5D, 1.75D, 2.0D};
        for (int tier = 0; tier < fields.size(); tier++) {
            helper.m_246336_(
                    fields.get(tier).m_60734_() instanceof SpiritFieldBlock,
                    "Yield oracle requires a spirit field at tier index " + tier);
            SpiritFieldBlock field = (SpiritFieldBlock) fields.get(tier).m_60734_();
            // Exact equality on doubles holds here because all five expected values are exact
            // binary fractions, so a multiplier stored as any of these literals compares equal.
            helper.m_246336_(
                    field.harvestMultiplier() == expected[tier],
                    "Unexpected field yield multiplier at tier index " + tier);
            // Draws the scaling function directly with a per-tier seed before the real loot paths
            // are sampled for the same tiers below.
            assertScaledYieldStatistics(helper, expected[tier], tier);
        }

        assertActualFieldLootPaths(helper, fields, expected);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = FIELD_PHASE_11_BATCH,
            m_177042_ = 40)
    public static void bonemealRejectsSpiritFieldCropsButKeepsFarmlandBehavior(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Player player = helper.m_177368_();

        // Three crops, each on its own low spirit field through assertBonemealRejected. The third
        // is the same vanilla crop used on farmland below, so the soil is the only difference
        // between the rejected and the accepted case.
        assertBonemealRejected(helper, level, player, helper.m_177449_(new BlockPos(5, 3, 5)),
                ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_());
        assertBonemealRejected(helper, level, player, helper.m_177449_(new BlockPos(8, 3, 5)),
                ModBlocks.HERB_CROP.get().m_49966_());
        assertBonemealRejected(helper, level, player, helper.m_177449_(new BlockPos(11, 3, 5)),
                Blocks.f_50092_.m_49966_());

        BlockPos ordinaryPos = helper.m_177449_(new BlockPos(14, 3, 5));
        level.m_7731_(ordinaryPos.m_7495_(), Blocks.f_50093_.m_49966_(), 3);
        level.m_7731_(ordinaryPos, Blocks.f_50092_.m_49966_(), 3);
        ItemStack boneMeal = new ItemStack(Items.f_42499_);
        // Here bonemeal goes through the same applyBonemeal entry point as the rejection checks,
        // on ordinary farmland.
        boolean applied = BoneMealItem.applyBonemeal(boneMeal, level, ordinaryPos, player);
        helper.m_246336_(applied, "Bonemeal should retain its vanilla behavior on ordinary farmland");
        // A one-item stack is empty after one is consumed, so this checks that exactly that item
        // was spent.
        helper.m_246336_(boneMeal.m_41619_(), "Ordinary-farmland bonemeal should consume one item");
        helper.m_246336_(((CropBlock) Blocks.f_50092_).m_52305_(level.m_8055_(ordinaryPos)) > 0,
                "Ordinary-farmland wheat should advance after bonemeal");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = FIELD_PHASE_11_BATCH,
            m_177042_ = 80)
    public static void farmHarvestUsesSpiritFieldYieldMultiplier(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chestPos = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos cropPos = helper.m_177449_(new BlockPos(10, 3, 8));

        activateManualTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                5);
        Container chest = placeChest(helper, level, chestPos);
        chest.m_6836_(0, new ItemStack(ModItems.HERB_SEEDS.get()));
        CropBlock herbCrop = (CropBlock) ModBlocks.HERB_CROP.get();
        // The immortal field's multiplier is 2.0. Its floor and ceiling are both 2, so a base
        // count of 1 always scales to exactly two herbs, and the assertion below can be exact
        // rather than a range.
        placeSpiritFieldCrop(
                level,
                cropPos,
                herbCrop.m_52289_(herbCrop.m_7419_()),
                ModBlocks.IMMORTAL_SPIRIT_FIELD.get().m_49966_());

        helper.m_177306_(nextFormationIntervalDelay(level, 20),
                () -> {
            BlockState replanted = level.m_8055_(cropPos);
            helper.m_246336_(
                    replanted.m_60713_(ModBlocks.HERB_CROP.get()) && herbCrop.m_52305_(replanted) == 0,
                    "Farm harvest should replant immortal-field herb_crop at age zero");
            helper.m_246336_(
                    countItem(chest, ModItems.HERB.get()) == 2,
                    "Supreme farm flag should store exactly two herbs from an immortal field");
                    helper.m_177412_();
                });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void maturePlantItemsRejectSpiritFieldsButRemainWildCompatible(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each fake player in this class gets its own fixed profile id and name, so players from
        // different tests stay distinct.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001104"), "SpiritPlantUse"));
        player.m_150110_().f_35937_ = false;
        SpiritPlantItem plantItem = (SpiritPlantItem) ModItems.SPIRIT_GATHERING_FLOWER.get();

        // Grass must accept a mature plant and place it at age 3. Vanilla farmland must refuse it
        // and leave the air cell and the stack untouched.
        assertReplants(helper, level, player, plantItem, new BlockPos(4, 3, 4),
                Blocks.f_50440_.m_49966_(), true, "wild grass soil");
        assertReplants(helper, level, player, plantItem, new BlockPos(7, 3, 4),
                Blocks.f_50093_.m_49966_(), false, "vanilla farmland");
        List<BlockState> spiritFields = List.of(
                ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.MID_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.HIGH_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.SUPREME_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.IMMORTAL_SPIRIT_FIELD.get().m_49966_());
        // The same probe is reused for all five tiers; each call rewrites the soil and clears the
        // cell above, so earlier tiers leave nothing behind.
        BlockPos fieldProbe = new BlockPos(10, 3, 4);
        for (BlockState fieldState : spiritFields) {
            assertMaturePlantRejectedOnSpiritField(helper, level, player, plantItem,
                    fieldProbe, fieldState, fieldState.m_60734_().m_7705_());
        }
        BlockPos itemProbe = new BlockPos(13, 3, 4);
        // Every registered spirit plant item is tried on a low field, and each must be a
        // SpiritPlantItem. The cast in the call below relies on that assertion holding.
        for (RegistryObject<Item> plantHolder : ModItems.SPIRIT_PLANT_ITEMS) {
            Item item = plantHolder.get();
            helper.m_246336_(item instanceof SpiritPlantItem,
                    "Every complete spirit plant must use SpiritPlantItem");
            assertMaturePlantRejectedOnSpiritField(helper, level, player,
                    (SpiritPlantItem) item, itemProbe,
                    ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), item.m_5524_());
        }
        // After all the rejections, a seed must still plant on a spirit field. The crop position
        // is one layer up, so the field lands on the same layer as the other probes.
        plantSpiritSeedOnField(helper, level,
                ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(),
                helper.m_177449_(new BlockPos(16, 4, 4)),
                ModBlocks.SPIRIT_GATHERING_FLOWER.get());
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void allSpiritPlantProductsHaveRuntimeSeedRecipes(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Expected seed output per plant, indexed in the same order as SPIRIT_PLANT_ITEMS and
        // SPIRIT_PLANT_SEEDS. The size checks below make sure all three line up at 12 entries.
        int[] expectedSeedCounts = {5, 4, 4, 4, 4, 3, 3, 3, 3, 3, 2, 2};
        helper.m_246336_(ModItems.SPIRIT_PLANT_ITEMS.size() == expectedSeedCounts.length,
                "Spirit plant item count must match the seed recipe contract");
        helper.m_246336_(ModItems.SPIRIT_PLANT_SEEDS.size() == expectedSeedCounts.length,
                "Spirit plant seed count must match the seed recipe contract");
        // The gourd must be the single plant material, not a SpiritPlantItem and not a paired
        // plant, while SPIRIT_PLANT_GOODS holds the 12 plants plus the gourd, 13 entries in all.
        helper.m_246336_(ModItems.SPIRIT_PLANT_MATERIAL_ITEMS.size() == 1
                        && ModItems.SPIRIT_PLANT_MATERIAL_ITEMS.get(0).get() == ModItems.GOURD.get()
                        && ModItems.GOURD.get() instanceof SpiritPlantMaterialItem
                        && !(ModItems.GOURD.get() instanceof SpiritPlantItem)
                        && !ModItems.SPIRIT_PLANT_ITEMS.contains(ModItems.GOURD)
                        && ModItems.SPIRIT_PLANT_GOODS.size() == expectedSeedCounts.length + 1
                        && ModItems.SPIRIT_PLANT_GOODS.contains(ModItems.GOURD),
                "Gourd must remain a harvested spirit-plant material outside crop/seed pairing");
        for (int index = 0; index < expectedSeedCounts.length; index++) {
            Item input = ModItems.SPIRIT_PLANT_ITEMS.get(index).get();
            Item output = ModItems.SPIRIT_PLANT_SEEDS.get(index).get();
            helper.m_246336_(input instanceof SpiritPlantItem,
                    "Seed recipe input must be a complete spirit plant at index " + index);
            // The recipe path is derived from the plant type id plus "_seeds". A plant whose
            // recipe file uses another path fails the lookup in assertSeedRecipe.
            String plantId = ((SpiritPlantItem) input).plantType().id();
            assertSeedRecipe(helper, level, plantId + "_seeds", input, output, expectedSeedCounts[index]);
        }
        // The herb is outside the spirit plant lists, so its recipe is checked on its own with an
        // output count of 4.
        assertSeedRecipe(helper, level, "herb_seeds",
                ModItems.HERB.get(), ModItems.HERB_SEEDS.get(), 4);
        // A missing refining recipe fails the test here with an AssertionError rather than through
        // a null later.
        RefiningRecipe gourdTreasure = RefiningRecipes.byId(level, "spirit_nurturing_gourd")
                .orElseThrow(() -> new AssertionError("Missing Spirit-Nurturing Gourd recipe"));
        // Counts ingredient entries that ask for exactly one item and accept a gourd stack. Two
        // such entries, or one asking for two gourds, would both fail the check.
        long gourdIngredients = gourdTreasure.ingredientList().stream()
                .filter(entry -> entry.count() == 1
                        && entry.ingredient().test(new ItemStack(ModItems.GOURD.get())))
                .count();
        helper.m_246336_(gourdIngredients == 1,
                "Spirit-Nurturing Gourd must consume exactly one harvested Gourd");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void spiritGatheringFlowerFoodAddsThirtyQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001112"), "SpiritPlantFoodQi"));
        player.m_150110_().f_35937_ = false;
        // orElse(null) turns a missing capability into null. The assertion reports it, and the
        // guard keeps the rest of the test from dereferencing null.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player should have cultivation data");
        if (data == null) {
            return;
        }

        // The realm and qi are reset, so the gain is measured from a known zero: 0 plus 30 must
        // give exactly 30.
        data.setRealm(Realm.QI_REFINING);
        data.setCurrentQi(0L);
        ItemStack stack = new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 2);
        // Calls the item's m_5922_ on a two-item stack directly; the checks below expect exactly
        // 30 qi and one item left.
        stack.m_41720_().m_5922_(stack, level, player);

        helper.m_246336_(data.getCurrentQi() == 30L, "Eating Spirit Gathering Flower should add exactly 30 qi");
        helper.m_246336_(stack.m_41613_() == 1, "Eating Spirit Gathering Flower should consume one plant item");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void bloodGanodermaFoodRefusesAtTwoHealth(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001113"), "BloodPlantFood"));
        player.m_150110_().f_35937_ = false;
        // Health is set exactly to 2.0, the boundary at which the message says eating must be
        // refused.
        player.m_21153_(2.0F);
        SpiritPlantItem item = (SpiritPlantItem) ModItems.BLOOD_GANODERMA.get();
        ItemStack stack = new ItemStack(item, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        // m_19089_ pulls the InteractionResult out of the returned holder. The check requires that
        // result not to consume the action.
        InteractionResult result = item.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        helper.m_246336_(!result.m_19077_(),
                "Blood Ganoderma should refuse eating when player health is at or below 2 HP");
        helper.m_246336_(stack.m_41613_() == 1, "Refused Blood Ganoderma should not consume the stack");
        helper.m_246336_(!player.m_21023_(MobEffects.f_19600_),
                "Refused Blood Ganoderma should not grant Strength");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritFarmingLivingEntityBatch",
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void bloodGanodermaAuraOnlyDamagesWildMaturePlant(GameTestHelper helper) {
        // Purges fixture entities before placing new ones, so zombies from an earlier run in this
        // batch cannot be hit by these pulses.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos fieldPlantPos = helper.m_177449_(new BlockPos(5, 3, 8));
        BlockPos wildPlantPos = helper.m_177449_(new BlockPos(14, 3, 8));
        // The same mature plant is placed on a spirit field and on wild grass. The two cases
        // differ only in the soil below.
        placeSpiritFieldCrop(level, fieldPlantPos, ModBlocks.BLOOD_GANODERMA.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        placeWildMatureCrop(level, wildPlantPos, ModBlocks.BLOOD_GANODERMA.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));

        // Each zombie stands two blocks from its plant along the same axis, within the 3-block
        // range the wild assertion's message states.
        Zombie fieldZombie = spawnZombie(helper, level, fieldPlantPos.m_122030_(2), "field blood ganoderma aura target");
        Zombie wildZombie = spawnZombie(helper, level, wildPlantPos.m_122030_(2), "wild blood ganoderma aura target");
        float fieldBefore = fieldZombie.m_21223_();
        float wildBefore = wildZombie.m_21223_();

        // Pulses run directly on both plants with no waiting, so the health comparisons reflect a
        // single pulse each.
        SpiritPlantAuraHandler.pulsePlantForGameTest(level, fieldPlantPos);
        SpiritPlantAuraHandler.pulsePlantForGameTest(level, wildPlantPos);

        helper.m_246336_(fieldZombie.m_21223_() == fieldBefore,
                "Blood Ganoderma planted on spirit field should not damage nearby living entities");
        helper.m_246336_(wildZombie.m_21223_() < wildBefore,
                "Wild Blood Ganoderma should damage a zombie within 3 blocks");
        fieldZombie.m_146870_();
        wildZombie.m_146870_();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritFarmingLivingEntityBatch",
            m_177047_ = 2L,
            m_177042_ = 100)
    public static void netherworldBloomBlocksUndeadTargetAndDrivesZombieAway(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos plantPos = helper.m_177449_(new BlockPos(6, 3, 8));
        placeWildMatureCrop(level, plantPos, ModBlocks.NETHERWORLD_BLOOM.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001114"), "NetherPlantTarget"));
        // The player stands one block from the plant's center along x. That puts the player in
        // range when the target event names them.
        player.m_7678_(plantPos.m_123341_() + 1.5D, plantPos.m_123342_(), plantPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, "teldavo_gametest:spirit_farming_fixture");
        // Clears a flat strip from 4 to 14 blocks out along the zombie's side. The zombie can then
        // move away from the plant without terrain stopping it.
        prepareFlatRunway(level, plantPos.m_122030_(4), plantPos.m_122030_(14));
        Zombie zombie = spawnZombie(helper, level, plantPos.m_122030_(4), "netherworld bloom fleeing zombie");
        // One cleanup shared by the success path, where the delayed check runs it in finally, and
        // by setup failures, where the catch below runs it before rethrowing.
        Runnable cleanup = () -> {
            zombie.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        };
        try {
            // The event is built by hand and passed straight to the handler. A null new target
            // afterwards means the handler blocked the zombie from targeting the player.
            LivingChangeTargetEvent targetEvent = new LivingChangeTargetEvent(zombie, player,
                    LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
            SpiritPlantAuraHandler.onChangeTarget(targetEvent);
            helper.m_246336_(targetEvent.getNewTarget() == null,
                    "Netherworld Bloom should block a new undead active target on nearby players");

            Vec3 plantCenter = Vec3.m_82512_(plantPos);
            // Squared distances are compared throughout, which keeps the same ordering as real
            // distances; before is the baseline the tracked maximum must exceed.
            double before = zombie.m_20182_().m_82557_(plantCenter);
            double[] furthest = {before};
            // Horizontal vector from the plant's center to the zombie, with y zeroed, giving the
            // direction the pulse is expected to push along.
            Vec3 horizontalAway = new Vec3(
                    zombie.m_20185_() - plantCenter.f_82479_,
                    0.0D,
                    zombie.m_20189_() - plantCenter.f_82481_);
            // Velocity is captured just before the pulse so the difference isolates the pulse's
            // own push from motion the zombie already had.
            Vec3 movementBeforePulse = zombie.m_20184_();
            SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos);
            Vec3 pulseImpulse = zombie.m_20184_().m_82546_(movementBeforePulse);
            // The first condition rules out a zero-length away vector, whose direction would be
            // undefined. The second needs the impulse to point away from the plant, that is, a
            // positive dot product with the unit away direction.
            helper.m_246336_(
                    horizontalAway.m_82556_() > 1.0E-8D
                            && pulseImpulse.m_82526_(horizontalAway.m_82541_()) > 0.0D,
                    "Netherworld Bloom should immediately push nearby undead away from the plant");
            // Track the largest squared distance the zombie reaches from the plant on every tick.
            helper.m_177423_(() -> furthest[0] =
                    Math.max(furthest[0], zombie.m_20182_().m_82557_(plantCenter)));
            helper.m_177306_(30L, () -> {
                try {
                    // The 0.0001 margin keeps rounding noise on a stationary zombie from counting
                    // as movement away.
                    helper.m_246336_(furthest[0] > before + 0.0001D,
                            "Netherworld Bloom should drive nearby undead farther away from the plant");
                    helper.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "snowSoulLotusFreezeBatch",
            m_177047_ = 2L,
            m_177042_ = 420)
    public static void snowSoulLotusWildAuraAccumulatesFreezeAndDamagesZombie(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos plantPos = helper.m_177449_(new BlockPos(8, 3, 8));
        placeWildMatureCrop(level, plantPos, ModBlocks.SNOW_SOUL_LOTUS.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        // The zombie sits two blocks from the plant. It is immobilized once and then pinned to
        // that spot every tick, so distance from the plant does not vary between pulses.
        Zombie zombie = spawnZombie(helper, level, plantPos.m_122030_(2), "snow soul lotus freeze target");
        immobilizeFreezeTarget(zombie);
        keepFreezeTargetStable(helper, zombie, plantPos.m_122030_(2));
        float beforeHealth = zombie.m_21223_();

        // Six pulses, one at the start and then every 50 ticks up to 250, inside the 420-tick
        // limit set on the annotation.
        SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos);
        helper.m_177306_(50L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        helper.m_177306_(100L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        helper.m_177306_(150L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        helper.m_177306_(200L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        helper.m_177306_(250L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        // Freeze steps every 10 ticks from 10 to 320, that is (320 - 10) / 10 + 1 = 32 steps, the
        // last coinciding with the check below.
        scheduleSnowSoulLotusFreezeSteps(helper, level, plantPos, 10, 320);
        helper.m_177306_(320L, () -> {
            // The frozen-tick count is captured first. It is the value asserted against the
            // required count.
            int frozenTicks = zombie.m_146888_();
            // These calls only feed the failure message, after the frozen ticks are read.
            boolean wildPlant = SpiritPlantAuraHandler.isWildMatureSnowSoulLotusForGameTest(level, plantPos);
            int nearbyTargets = SpiritPlantAuraHandler.nearbySnowSoulLotusFreezeTargetsForGameTest(level, plantPos);
            int immediateHits = SpiritPlantAuraHandler.applySnowSoulLotusFreezeStepForGameTest(level, plantPos);
            // The target must have reached the required frozen-tick count. Every listed diagnostic
            // goes into the failure message to show why the threshold was missed.
            helper.m_246336_(frozenTicks >= zombie.m_146891_(),
                    "Wild Snow Soul Lotus should accumulate frozen ticks until the target is fully frozen; "
                            + "wildPlant=" + wildPlant
                            + ", nearbyTargets=" + nearbyTargets
                            + ", immediateHits=" + immediateHits
                            + ", ticks=" + frozenTicks
                            + ", required=" + zombie.m_146891_()
                            + ", canFreeze=" + zombie.m_142079_()
                            + ", onFire=" + zombie.m_6060_()
                            + ", alive=" + zombie.m_6084_()
                            + ", pos=" + zombie.m_20182_());
            // Health must be below the value read before the first pulse, so at least some damage
            // landed during the run.
            helper.m_246336_(zombie.m_21223_() < beforeHealth,
                    "Fully frozen target should take vanilla freeze damage from accumulated frozen ticks");
            zombie.m_146870_();
            helper.m_177412_();
        });
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "snowSoulLotusImmunityBatch",
            m_177047_ = 2L,
            m_177042_ = 420)
    public static void snowSoulLotusFoodImmunityBlocksWildAuraFreeze(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos plantPos = helper.m_177449_(new BlockPos(8, 3, 8));
        placeWildMatureCrop(level, plantPos, ModBlocks.SNOW_SOUL_LOTUS.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001115"), "SnowLotusFood"));
        ItemStack food = new ItemStack(ModItems.SNOW_SOUL_LOTUS.get());
        // Eating goes through the item's m_5922_ on a fresh stack; the assertion then checks the
        // same immunity test the aura uses.
        food.m_41720_().m_5922_(food, level, player);
        helper.m_246336_(SpiritPlantAuraHandler.hasPowderSnowFreezeImmunityForGameTest(player),
                "Eating Snow Soul Lotus should grant the same freeze immunity checked by the aura");

        // The control zombie stands two blocks away on one side (m_122025_) and the immune one two
        // blocks away with m_122030_. Both are equally near the plant, and only the immunity
        // differs.
        Zombie controlZombie = spawnZombie(helper, level, plantPos.m_122025_(2),
                "snow soul lotus immunity control target");
        Zombie immuneZombie = spawnZombie(helper, level, plantPos.m_122030_(2), "snow soul lotus immune target");
        immobilizeFreezeTarget(controlZombie);
        immobilizeFreezeTarget(immuneZombie);
        keepFreezeTargetStable(helper, controlZombie, plantPos.m_122025_(2));
        keepFreezeTargetStable(helper, immuneZombie, plantPos.m_122030_(2));
        // Immunity is granted directly with a value of 1200, which must cover the 320 ticks before
        // the check.
        SpiritPlantAuraHandler.grantPowderSnowFreezeImmunity(immuneZombie, 1200);
        SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos);
        helper.m_177306_(50L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        helper.m_177306_(100L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        helper.m_177306_(150L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        helper.m_177306_(200L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        helper.m_177306_(250L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        // This test drives freezing through the server-wide active-lotus tick every 10 ticks,
        // where the freeze test calls the per-plant freeze step.
        scheduleSnowSoulLotusActiveTicks(helper, level, 10, 320);
        helper.m_177306_(320L, () -> {
            helper.m_246336_(controlZombie.m_146888_() >= controlZombie.m_146891_(),
                    "Wild Snow Soul Lotus should still freeze a non-immune control target");
            // The immune zombie must stay at zero frozen ticks even though the control zombie,
            // exposed to the same pulses, reached full freeze.
            helper.m_246336_(immuneZombie.m_146888_() == 0,
                    "Targets on the Snow Soul Lotus food immunity path should not accumulate frozen ticks from the wild aura");
            controlZombie.m_146870_();
            immuneZombie.m_146870_();
            player.m_146870_();
            helper.m_177412_();
        });
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritFarmingLivingEntityBatch",
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void yinyangFlowerAuraAppliesEffectToLivingEntity(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos plantPos = helper.m_177449_(new BlockPos(8, 3, 8));
        placeWildMatureCrop(level, plantPos, ModBlocks.YINYANG_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        Zombie zombie = spawnZombie(helper, level, plantPos.m_122030_(2), "yinyang flower aura target");
        stabilizeAuraTarget(zombie);
        // Chance 1.0 and yang TRUE fix the aura's random choices, so a pulse in range always
        // selects the yang outcome.
        SpiritPlantAuraHandler.setYinyangChanceForGameTest(1.0D);
        SpiritPlantAuraHandler.setYinyangYangForGameTest(Boolean.TRUE);
        // Eight pulses at uneven delays up to tick 22, then the check at tick 26, leaving the last
        // effect a few ticks to be present.
        for (int delay : new int[] {1, 3, 5, 7, 10, 14, 18, 22}) {
            helper.m_177306_(delay,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        }

        helper.m_177306_(26L, () -> {
            try {
                // Either effect counts. The check only asks that the aura applied one of them, not
                // which one.
                boolean applied = zombie.m_21023_(MobEffects.f_19619_)
                        || zombie.m_21023_(MobEffects.f_19609_);
                helper.m_246336_(applied, "Yinyang Flower aura should apply a yin or yang effect to a nearby living entity");
                helper.m_177412_();
            } finally {
                // Resets the static hooks and removes the zombie whether the assertion passes or
                // throws, so later tests start from the reset hook values.
                SpiritPlantAuraHandler.resetGameTestHooks();
                zombie.m_146870_();
            }
        });
    }

    /**
     * Same setup as immobilizeFreezeTarget without the tag and the block placed overhead. When the
     * attribute exists, its base value and the zombie's health are both set to 100.
     */
    private static void stabilizeAuraTarget(Zombie zombie) {
        zombie.m_21557_(true);
        zombie.m_7311_(0);
        if (zombie.m_21051_(Attributes.f_22276_) != null) {
            zombie.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
            zombie.m_21153_(100.0F);
        }
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
        zombie.m_21409_(EquipmentSlot.HEAD, 0.0F);
    }

    /**
     * Puts the given soil block at the probe, clears the cell above, and uses two plants on the
     * soil's top face. Success must place a mature age-3 plant and spend one item; rejection must
     * leave the air cell and both items.
     */
    private static void assertReplants(GameTestHelper helper, ServerLevel level, ServerPlayer player,
            SpiritPlantItem plantItem, BlockPos soilRelativePos, BlockState soilState, boolean expectedSuccess,
            String label) {
        BlockPos soilPos = helper.m_177449_(soilRelativePos);
        BlockPos plantPos = soilPos.m_7494_();
        level.m_7731_(soilPos, soilState, 3);
        level.m_7731_(plantPos, Blocks.f_50016_.m_49966_(), 3);
        ItemStack stack = new ItemStack(plantItem, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        InteractionResult result = plantItem.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(soilPos), Direction.UP, soilPos, false)));
        if (expectedSuccess) {
            helper.m_246336_(result.m_19077_(), "Replanting on " + label + " should consume the interaction");
            BlockState planted = level.m_8055_(plantPos);
            helper.m_246336_(planted.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                    "Replanting on " + label + " should place Spirit Gathering Flower");
            helper.m_246336_(planted.m_61143_(SpiritPlantCropBlock.AGE) == 3,
                    "Replanting on " + label + " should place the mature age=3 state");
            helper.m_246336_(stack.m_41613_() == 1,
                    "Replanting on " + label + " should consume exactly one plant item");
        } else {
            helper.m_246336_(!result.m_19077_(),
                    "Replanting on " + label + " should reject the interaction");
            helper.m_246336_(level.m_8055_(plantPos).m_60795_(),
                    "Rejected replanting on " + label + " should leave the target air block unchanged");
            helper.m_246336_(stack.m_41613_() == 2,
                    "Rejected replanting on " + label + " should not consume the plant item");
        }
    }

    /**
     * Stricter than the rejection branch of assertReplants. The result must be exactly FAIL, and
     * the field's full block state must still equal the state written, alongside the empty crop
     * cell and unspent stack.
     */
    private static void assertMaturePlantRejectedOnSpiritField(GameTestHelper helper, ServerLevel level,
            ServerPlayer player, SpiritPlantItem plantItem, BlockPos soilRelativePos, BlockState fieldState,
            String label) {
        BlockPos soilPos = helper.m_177449_(soilRelativePos);
        BlockPos plantPos = soilPos.m_7494_();
        level.m_7731_(soilPos, fieldState, 3);
        level.m_7731_(plantPos, Blocks.f_50016_.m_49966_(), 3);
        ItemStack stack = new ItemStack(plantItem, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        InteractionResult result = plantItem.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(soilPos), Direction.UP, soilPos, false)));
        helper.m_246336_(result == InteractionResult.FAIL,
                "Mature plant must explicitly reject spirit-field planting for " + label);
        helper.m_246336_(level.m_8055_(soilPos).equals(fieldState),
                "Rejected spirit-field planting must leave the Spirit Field unchanged for " + label);
        helper.m_246336_(level.m_8055_(plantPos).m_60795_(),
                "Rejected spirit-field planting must leave the crop cell empty for " + label);
        helper.m_246336_(stack.m_41613_() == 2,
                "Rejected spirit-field planting must not consume the mature plant for " + label);
    }

    /**
     * Loads a recipe by id from the level's recipe manager and checks it is shapeless, has one
     * real ingredient that accepts only the given plant, and yields expectedCount of the expected
     * seed.
     */
    private static void assertSeedRecipe(GameTestHelper helper, ServerLevel level, String recipePath,
            Item input, Item expectedOutput, int expectedCount) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", recipePath);
        // A missing recipe becomes null. null fails the instanceof assertion, and the pattern
        // check after it returns early.
        Recipe<?> rawRecipe = level.m_7465_().m_44043_(id).orElse(null);
        helper.m_246336_(rawRecipe instanceof ShapelessRecipe,
                "Expected loaded shapeless seed recipe " + id);
        if (!(rawRecipe instanceof ShapelessRecipe recipe)) {
            return;
        }
        // Empty ingredients are dropped before counting, so only real inputs are measured against
        // the single-ingredient rule.
        List<Ingredient> ingredients = recipe.m_7527_().stream()
                .filter(candidate -> !candidate.m_43947_())
                .toList();
        helper.m_246336_(ingredients.size() == 1,
                "Seed recipe must contain exactly one non-empty ingredient: " + id);
        Ingredient ingredient = ingredients.get(0);
        helper.m_246336_(ingredient.test(new ItemStack(input)),
                "Seed recipe must accept its matching mature plant: " + id);
        // Every concrete stack the ingredient expands to must be the input item. An ingredient
        // that also matched other plants would fail inside the loop.
        ItemStack[] acceptedStacks = ingredient.m_43908_();
        helper.m_246336_(acceptedStacks.length > 0,
                "Seed recipe ingredient must expand to at least one concrete stack: " + id);
        for (ItemStack acceptedStack : acceptedStacks) {
            helper.m_246336_(acceptedStack.m_150930_(input),
                    "Seed recipe must not accept a non-matching mature plant: " + id);
        }
        // The result is read with the level's registry access. Both the item and the count are
        // compared with the expected values.
        ItemStack result = recipe.m_8043_(level.m_9598_());
        helper.m_246336_(result.m_150930_(expectedOutput), "Seed recipe output item mismatch: " + id);
        helper.m_246336_(result.m_41613_() == expectedCount, "Seed recipe output count mismatch: " + id);
    }

    /**
     * Puts a support block under the spawn cell and clears the cell itself. The zombie is
     * positioned at the block's center, marked as a fixture, and only then added to the level.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level, BlockPos pos, String label) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // The assertion records the failure with the label; the throw stops the caller, which
        // would otherwise use a null zombie.
        helper.m_246336_(zombie != null, "Expected zombie entity for " + label);
        if (zombie == null) {
            throw new IllegalStateException("Zombie entity was null for " + label);
        }

        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, "teldavo_gametest:spirit_farming_fixture");
        level.m_7967_(zombie);
        return zombie;
    }

    /**
     * Pins a freeze target: the same tweaks as stabilizeAuraTarget plus a tag string and a support
     * block written two blocks above the zombie's block position.
     */
    private static void immobilizeFreezeTarget(Zombie zombie) {
        zombie.m_21557_(true);
        zombie.m_7311_(0);
        if (zombie.m_21051_(Attributes.f_22276_) != null) {
            zombie.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
            zombie.m_21153_(100.0F);
        }
        zombie.m_20049_("teldavo_gametest:snow_soul_lotus_target");
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
        zombie.m_21409_(EquipmentSlot.HEAD, 0.0F);
        zombie.m_9236_().m_7731_(zombie.m_20183_().m_6630_(2), Blocks.f_50069_.m_49966_(), 3);
    }

    /**
     * Registers a per-tick callback. While the zombie is alive it resets the value set by m_7311_,
     * zeroes its motion and moves it back to the center of pos, so it never drifts from its spot.
     */
    private static void keepFreezeTargetStable(GameTestHelper helper, Zombie zombie, BlockPos pos) {
        helper.m_177423_(() -> {
            if (zombie.m_6084_()) {
                zombie.m_7311_(0);
                zombie.m_20256_(Vec3.f_82478_);
                zombie.m_7678_(
                        pos.m_123341_() + 0.5D,
                        pos.m_123342_(),
                        pos.m_123343_() + 0.5D,
                        0.0F,
                        0.0F);
            }
        });
    }

    /**
     * Schedules a server-wide active-lotus tick every 10 ticks from firstDelay through lastDelay
     * inclusive; 10 to 320 gives 32 calls.
     */
    private static void scheduleSnowSoulLotusActiveTicks(GameTestHelper helper, ServerLevel level, int firstDelay,
            int lastDelay) {
        for (int delay = firstDelay; delay <= lastDelay; delay += 10) {
            helper.m_177306_(delay,
                    () -> SpiritPlantAuraHandler.tickActiveSnowSoulLotusesForGameTest(level.m_7654_()));
        }
    }

    /**
     * Same schedule as above, but each call runs one freeze step for the single plant at plantPos.
     */
    private static void scheduleSnowSoulLotusFreezeSteps(GameTestHelper helper, ServerLevel level, BlockPos plantPos,
            int firstDelay, int lastDelay) {
        for (int delay = firstDelay; delay <= lastDelay; delay += 10) {
            helper.m_177306_(delay,
                    () -> SpiritPlantAuraHandler.applySnowSoulLotusFreezeStepForGameTest(level, plantPos));
        }
    }

    /**
     * Sorts the corners so from and to can be given in any order. The floor row is taken from
     * from's y only, one below it, and the two cells above each floor block are cleared.
     */
    private static void prepareFlatRunway(ServerLevel level, BlockPos from, BlockPos to) {
        int minX = Math.min(from.m_123341_(), to.m_123341_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_());
        int minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxZ = Math.max(from.m_123343_(), to.m_123343_());
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos floor = new BlockPos(x, from.m_123342_() - 1, z);
                level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
                level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /**
     * Places core and flag on supports, then configures the core as a generated array with the
     * flag mapped to effectRadius. The core is returned after both configuration and the expected
     * active formation are asserted.
     */
    private static FormationCorePlateBlockEntity activateTestFormation(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos corePos,
            BlockPos flagPos,
            BlockState coreState,
            BlockState flagState,
            FormationType expectedType,
            int effectRadius) {
        placeSupported(level, corePos, coreState);
        placeSupported(level, flagPos, flagState);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core plate block entity");
        // The cast runs even if the previous assertion reported a failure, so the instanceof
        // assertion is what names the problem.
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        boolean configured = core.configureGeneratedSectArray("Spirit Farming Formation Test",
                Map.of(flagPos, effectRadius), effectRadius);

        helper.m_246336_(configured, "Formation should configure successfully for spirit farming test");
        helper.m_246336_(core.hasActiveFormation(expectedType),
                "Formation should activate " + expectedType.id() + " for spirit farming test");
        return core;
    }

    /**
     * Activates the way the block entity's own API allows. It fills the core's qi to its maximum,
     * links the flag, sets its radius and calls tryActivate, asserting success at each step.
     */
    private static FormationCorePlateBlockEntity activateManualTestFormation(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos corePos,
            BlockPos flagPos,
            BlockState coreState,
            BlockState flagState,
            FormationType expectedType,
            int effectRadius) {
        placeSupported(level, corePos, coreState);
        placeSupported(level, flagPos, flagState);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core plate block entity for manual activation");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        // Qi is filled to the maximum before activation, so tryActivate is not refused for lack of
        // qi.
        core.addQi(core.getMaxQi());

        helper.m_246336_(flagState.m_60734_() instanceof FormationFlagBlock,
                "Manual activation test flag should be a formation flag");
        FormationFlagBlock flag = (FormationFlagBlock) flagState.m_60734_();
        helper.m_246336_(core.linkFlag(flagPos, flag) == FormationCorePlateBlockEntity.LinkFlagResult.SUCCESS,
                "Manual formation setup should link the farm-harvest flag");
        helper.m_246336_(core.setFlagEffectRadius(flagPos, effectRadius),
                "Manual formation setup should set the requested farm-harvest radius");

        FormationCorePlateBlockEntity.ActivationResult result = core.tryActivate();
        helper.m_246336_(result.kind() == FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS,
                "Manual formation setup should activate through tryActivate");
        helper.m_246336_(core.hasActiveFormation(expectedType),
                "Manual formation setup should activate " + expectedType.id());
        return core;
    }

    /**
     * Writes a support block under pos, then the requested state at pos, so placed blocks always
     * have a solid base in the empty template.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, state, 3);
    }

    /**
     * Places a supported chest and returns its block entity as a Container. Farm harvest results
     * are read from it through countItem.
     */
    private static Container placeChest(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        placeSupported(level, pos, Blocks.f_50087_.m_49966_());
        BlockEntity blockEntity = level.m_7702_(pos);
        helper.m_246336_(blockEntity instanceof Container, "Test chest should expose a container");
        return (Container) blockEntity;
    }

    /**
     * Defaults the soil to the low spirit field, whose multiplier is 1.0, leaving yields at their
     * base values.
     */
    private static void placeSpiritFieldCrop(ServerLevel level, BlockPos cropPos, BlockState cropState) {
        placeSpiritFieldCrop(level, cropPos, cropState, ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_());
    }

    private static void placeSpiritFieldCrop(ServerLevel level, BlockPos cropPos, BlockState cropState,
            BlockState fieldState) {
        level.m_7731_(cropPos.m_7495_(), fieldState, 3);
        level.m_7731_(cropPos, cropState, 3);
    }

    /**
     * Puts the grass block under the crop, the same soil the replant test labels "wild grass
     * soil".
     */
    private static void placeWildMatureCrop(ServerLevel level, BlockPos cropPos, BlockState cropState) {
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(cropPos, cropState, 3);
    }

    private static void plantSpiritSeedOnField(
            GameTestHelper helper,
            ServerLevel level,
            Item seedItem,
            BlockPos cropPos,
            Block expectedCrop) {
        // Lays a low spirit field and empties the cell above, so the seed lands in a known empty
        // cell.
        level.m_7731_(cropPos.m_7495_(), ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
        level.m_7731_(cropPos, Blocks.f_50016_.m_49966_(), 3);

        Player player = helper.m_177368_();
        ItemStack stack = new ItemStack(seedItem, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The seed is used on the field's top face, the same hit a player aiming at the field
        // would produce.
        InteractionResult result = seedItem.m_6225_(new UseOnContext(
                player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(cropPos.m_7495_()), Direction.UP, cropPos.m_7495_(), false)));

        helper.m_246336_(result.m_19077_(), "Spirit seed should plant through the real seed useOn path");
        BlockState planted = level.m_8055_(cropPos);
        helper.m_246336_(planted.m_60713_(expectedCrop), "Spirit seed should place the expected crop block");
        helper.m_246336_(planted.m_61143_(SpiritPlantCropBlock.AGE) == 0,
                "Spirit seed planting path should start the crop at age=0");
    }

    /**
     * Keeps the planted block and only sets its age to 3. It asserts the block first, so the
     * change is never applied to the wrong crop.
     */
    private static void matureSpiritPlant(GameTestHelper helper, ServerLevel level, BlockPos cropPos,
            Block expectedCrop) {
        BlockState planted = level.m_8055_(cropPos);
        helper.m_246336_(planted.m_60713_(expectedCrop), "Expected a planted spirit crop before forcing mature age");
        level.m_7731_(cropPos, planted.m_61124_(SpiritPlantCropBlock.AGE, 3), 3);
    }

    /**
     * Returns ticks until one tick past the next multiple of interval. At game time 45 with
     * interval 20: remainder 5, ticks 15, result 16, landing at tick 61. At time 40 the remainder
     * is 0, so a full 20 is used and the result is 21, landing at tick 61.
     */
    private static int nextFormationIntervalDelay(ServerLevel level, int interval) {
        int remainder = (int) (level.m_46467_() % interval);
        int ticks = remainder == 0 ? interval : interval - remainder;
        return ticks + 1;
    }

    /**
     * Sums matching counts across all slots, so items split over several stacks still add up to
     * one total.
     */
    private static int countItem(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Same total as the container version, over a loot drop list.
     */
    private static int countItem(List<ItemStack> stacks, Item item) {
        return stacks.stream()
                .filter(stack -> stack.m_150930_(item))
                .mapToInt(ItemStack::m_41613_)
                .sum();
    }

    /**
     * Draws the scaling function for a base of 1 and a base of 3 with a seeded random per tier.
     * Each draw must be the floor or ceiling of the exact product, and both averages must sit
     * within 0.03 of the multiplier.
     */
    private static void assertScaledYieldStatistics(GameTestHelper helper, double multiplier, int tierIndex) {
        // Seed 11,020 plus the tier index gives each tier its own repeatable sequence.
        RandomSource random = RandomSource.m_216335_(11_020L + tierIndex);
        long oneCountTotal = 0;
        long threeCountTotal = 0;
        for (int sample = 0; sample < HARVEST_YIELD_STAT_SAMPLES; sample++) {
            int oneCount = SpiritFieldBlock.scaledHarvestCount(1, multiplier, random);
            int threeCount = SpiritFieldBlock.scaledHarvestCount(3, multiplier, random);
            assertRoundedOutcome(helper, oneCount, multiplier, tierIndex, 1);
            // The base-3 count is checked against multiplier times 3. At tier index 1 that is
            // 3.75, so only 3 or 4 is allowed.
            assertRoundedOutcome(helper, threeCount, multiplier * 3.0D, tierIndex, 3);
            oneCountTotal += oneCount;
            threeCountTotal += threeCount;
        }
        double oneAverage = oneCountTotal / (double) HARVEST_YIELD_STAT_SAMPLES;
        // Dividing by samples times 3 turns the base-3 total back into a per-unit multiplier. An
        // average of 3.75 per sample at tier index 1 gives 1.25.
        double threeAverageMultiplier = threeCountTotal / (double) (HARVEST_YIELD_STAT_SAMPLES * 3);
        helper.m_246336_(Math.abs(oneAverage - multiplier) <= HARVEST_YIELD_STAT_TOLERANCE,
                "Single-drop yield average drifted at tier " + tierIndex + ": " + oneAverage);
        helper.m_246336_(Math.abs(threeAverageMultiplier - multiplier) <= HARVEST_YIELD_STAT_TOLERANCE,
                "Multi-drop yield average drifted at tier " + tierIndex + ": " + threeAverageMultiplier);
    }

    /**
     * Accepts only the two integers around expected. For 1.25 the floor is 1 and the ceiling 2.
     * For a whole number such as 2.0 both are 2, so the value must be exactly 2.
     */
    private static void assertRoundedOutcome(GameTestHelper helper, int actual, double expected, int tierIndex,
            int baseCount) {
        int floor = (int) Math.floor(expected);
        int ceil = (int) Math.ceil(expected);
        helper.m_246336_(actual == floor || actual == ceil,
                "Yield count must be floor/ceil at tier " + tierIndex + ", base " + baseCount);
    }

    private static void assertActualFieldLootPaths(GameTestHelper helper, List<BlockState> fields,
            double[] multipliers) {
        ServerLevel level = helper.m_177100_();
        BlockPos cropPos = helper.m_177449_(new BlockPos(8, 3, 8));
        CropBlock herbCrop = (CropBlock) ModBlocks.HERB_CROP.get();
        BlockState matureHerb = herbCrop.m_52289_(herbCrop.m_7419_());
        for (int tier = 0; tier < fields.size(); tier++) {
            // Each tier rewrites the field and mature herb at the same position, so drops are
            // rolled with that tier's field beneath.
            placeSpiritFieldCrop(level, cropPos, matureHerb, fields.get(tier));
            long productTotal = 0;
            long seedTotal = 0;
            for (int sample = 0; sample < ACTUAL_LOOT_STAT_SAMPLES; sample++) {
                // Drops are computed from the loot tables with no breaking entity, once per
                // sample, without breaking the block.
                List<ItemStack> drops = Block.m_49869_(matureHerb, level, cropPos, null);
                int products = countItem(drops, ModItems.HERB.get());
                int seeds = countItem(drops, ModItems.HERB_SEEDS.get());
                // Herb products use a base count of 1, so each roll must be the floor or ceiling
                // of the tier multiplier.
                assertRoundedOutcome(helper, products, multipliers[tier], tier, 1);
                // Seeds stay in 0-2 on every tier, and their average must stay near 1.0. Together
                // these show the multiplier is applied to the product only.
                helper.m_246336_(seeds >= 0 && seeds <= 2,
                        "Spirit-field product yield must not multiply the herb seed pool");
                productTotal += products;
                seedTotal += seeds;
            }
            double productAverage = productTotal / (double) ACTUAL_LOOT_STAT_SAMPLES;
            double seedAverage = seedTotal / (double) ACTUAL_LOOT_STAT_SAMPLES;
            helper.m_246336_(
                    Math.abs(productAverage - multipliers[tier]) <= ACTUAL_LOOT_PRODUCT_TOLERANCE,
                    "Actual herb loot yield drifted at tier " + tier + ": " + productAverage);
            helper.m_246336_(Math.abs(seedAverage - 1.0D) <= ACTUAL_LOOT_SEED_TOLERANCE,
                    "Herb seed pool must remain centered on its base yield at tier " + tier + ": " + seedAverage);
        }

        BlockState matureFlower = ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3);
        // Index 2 is the high field with multiplier 1.5. The flower's base of 2-3 scales to 3-4.5,
        // so rounded counts must be 3 to 5.
        int representativeTier = 2;
        placeSpiritFieldCrop(level, cropPos, matureFlower, fields.get(representativeTier));
        long flowerTotal = 0;
        long flowerSeedTotal = 0;
        for (int sample = 0; sample < ACTUAL_LOOT_STAT_SAMPLES; sample++) {
            List<ItemStack> drops = Block.m_49869_(matureFlower, level, cropPos, null);
            int products = countItem(drops, ModItems.SPIRIT_GATHERING_FLOWER.get());
            int seeds = countItem(drops, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get());
            helper.m_246336_(products >= 3 && products <= 5,
                    "High-field spirit-plant products must be rounded from a 2-3 base count at 1.5x");
            helper.m_246336_(seeds >= 1 && seeds <= 3,
                    "Spirit-plant seed pool must remain at its base 1-3 range");
            flowerTotal += products;
            flowerSeedTotal += seeds;
        }
        double flowerAverage = flowerTotal / (double) ACTUAL_LOOT_STAT_SAMPLES;
        double flowerSeedAverage = flowerSeedTotal / (double) ACTUAL_LOOT_STAT_SAMPLES;
        // 3.75 is 1.5 times 2.5, the midpoint of the 2-3 base count. The seed average of 2.0 is
        // the midpoint of the unscaled 1-3 range.
        helper.m_246336_(
                Math.abs(flowerAverage - 3.75D) <= 0.15D,
                "Actual SpiritPlantCropBlock product yield drifted on the high field: " + flowerAverage);
        helper.m_246336_(Math.abs(flowerSeedAverage - 2.0D) <= 0.15D,
                "Spirit-plant seed yield must remain centered on its base range: " + flowerSeedAverage);
    }

    private static void assertBonemealRejected(GameTestHelper helper, ServerLevel level, Player player,
            BlockPos cropPos, BlockState cropState) {
        // Every crop here is placed on a low spirit field, the soil on which bonemeal must be
        // refused.
        level.m_7731_(cropPos.m_7495_(), ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
        level.m_7731_(cropPos, cropState, 3);
        helper.m_246336_(cropState.m_60734_() instanceof BonemealableBlock,
                "Bonemeal rejection fixture must use a bonemealable crop");
        BonemealableBlock crop = (BonemealableBlock) cropState.m_60734_();
        // The direct target check only runs for the custom crops. The vanilla crop is checked only
        // through applyBonemeal, which must still refuse it because of the field below.
        if (cropState.m_60734_() instanceof SpiritPlantCropBlock || cropState.m_60713_(ModBlocks.HERB_CROP.get())) {
            helper.m_246336_(!crop.m_7370_(level, cropPos, cropState, false),
                    "Custom spirit-field crops must reject direct bonemeal target checks");
        }
        ItemStack boneMeal = new ItemStack(Items.f_42499_);
        boolean applied = BoneMealItem.applyBonemeal(boneMeal, level, cropPos, player);
        // A refusal must leave the single bonemeal item unspent and the crop's block state equal
        // to the state written.
        helper.m_246336_(!applied, "Bonemeal should be rejected for every crop on a spirit field");
        helper.m_246336_(boneMeal.m_41613_() == 1, "Rejected spirit-field bonemeal must not be consumed");
        helper.m_246336_(level.m_8055_(cropPos).equals(cropState),
                "Rejected spirit-field bonemeal must not change crop state");
    }

    /**
     * Sums stack counts of the given item, counting only entities whose ids were recorded right
     * after the break.
     */
    private static int countDroppedItem(ServerLevel level, BlockPos pos, Item item, Set<UUID> droppedEntityIds) {
        AABB searchArea = new AABB(pos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        return level.m_45976_(ItemEntity.class, searchArea).stream()
                .filter(entity -> droppedEntityIds.contains(entity.m_20148_()))
                .filter(entity -> entity.m_32055_().m_150930_(item))
                .mapToInt(entity -> entity.m_32055_().m_41613_())
                .sum();
    }

    /**
     * Records the ids of the item entities currently around the position so only those are counted later,
     * and keeps them from despawning meanwhile.
     */
    private static Set<UUID> droppedItemIds(ServerLevel level, BlockPos pos) {
        // The same box used by the other two searches, so every entity recorded here is also
        // visible to the later count.
        AABB searchArea = new AABB(pos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        Set<UUID> ids = new HashSet<>();
        for (ItemEntity entity : level.m_45976_(ItemEntity.class, searchArea)) {
            entity.m_32062_();
            ids.add(entity.m_20148_());
        }
        return ids;
    }

    /**
     * Removes every item entity in the search box, whatever it holds.
     */
    private static void clearDroppedItems(ServerLevel level, BlockPos pos) {
        AABB searchArea = new AABB(pos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        level.m_45976_(ItemEntity.class, searchArea).forEach(Entity::m_146870_);
    }
}
