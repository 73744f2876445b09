/*
 * Game tests for spirit-plant farming. They cover harvest and replanting by a farm formation into
 * a placed chest, drop counts on spirit fields and on wild soil, field-tier yield multipliers
 * (checked statistically and through real loot rolls), bonemeal and planting rules, seed recipes,
 * plant foods, and plant auras acting on zombies. Each test builds its scene with direct block
 * writes, then checks it at once or through delayed helper callbacks before marking success.
 * Formation tests place and activate a core plate with one flag, then check one tick after the
 * next 20-tick boundary. Snow Soul Lotus tests go through SnowLotusFixture, which snapshots the
 * surrounding blocks, tracks owned entities and new item drops through a Forge event subscription,
 * and restores everything on close. Two static sets hold the open fixtures and the fixtures still
 * waiting for their after-batch audit.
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
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;
import com.teldavo.cultivation.item.SpiritPlantItem;
import com.teldavo.cultivation.item.SpiritPlantMaterialItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static test methods; the private constructor below keeps the class from being
 * created. Template prefixing is off, so each test's template name ("sect_cleanup_empty" in the
 * teldavo_cultivation namespace) is used as given rather than combined with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritFarmingGameTests {

    private static final int DROPPED_ENTITY_LOAD_SETTLE_TICKS = 20;
    /**
     * The crop is broken in one callback and its drops are counted in a second callback this many
     * ticks later. Counting keeps to the item ids captured at break time, so the wait does not let
     * later arrivals into the totals.
     */
    private static final int DROPPED_LOOT_ASSERT_DELAY_TICKS = 4;
    /**
     * Drops are searched in the crop cell's box grown by 2 on every side, a 5x5x5 block volume
     * centred on the crop; collecting ids, counting and clearing all use this same box.
     */
    private static final double DROPPED_LOOT_SEARCH_RADIUS = 2.0D;
    /**
     * Batch name shared by the yield-oracle, bonemeal and yield-multiplier tests so they run in
     * one batch.
     */
    private static final String FIELD_PHASE_11_BATCH = "spirit_farming_phase_11_field_yield";
    /**
     * With 4096 draws per base count, a mean yield must land within 0.03 of the tier multiplier;
     * at 1.25 this means an average between 1.22 and 1.28.
     */
    private static final int HARVEST_YIELD_STAT_SAMPLES = 4096;
    private static final double HARVEST_YIELD_STAT_TOLERANCE = 0.03D;
    /**
     * Real loot rolls use fewer samples and a wider 0.15 band. Product averages are compared with
     * the multiplier, and seed averages with the unmultiplied base mean.
     */
    private static final int ACTUAL_LOOT_STAT_SAMPLES = 1024;
    private static final double ACTUAL_LOOT_PRODUCT_TOLERANCE = 0.15D;
    private static final double ACTUAL_LOOT_SEED_TOLERANCE = 0.15D;
    /**
     * The lotus shell reaches 4 blocks each way horizontally from the plant and puts its roof 3
     * blocks above it, which leaves a 7x3x7 air interior around the plant.
     */
    private static final int SNOW_LOTUS_FIXTURE_RADIUS = 4;
    private static final int SNOW_LOTUS_FIXTURE_ROOF_HEIGHT = 3;
    /**
     * Name of the batch whose after-batch hook audits lotus fixtures; the same string is both the
     * batch name and the key the audit filters on.
     */
    private static final String SNOW_LOTUS_HYGIENE_BATCH = "snowSoulLotusWorldHygieneBatch";
    /**
     * Prefix of an entity tag. track appends the batch name, and the batch audit scans every
     * entity in the level for the resulting tag.
     */
    private static final String SNOW_LOTUS_BATCH_TAG = "teldavo_gametest:snow_lotus_batch:";
    /**
     * Fixtures that are still open. The constructor adds each fixture and close removes it, so
     * when no entry for a level and batch remains, every fixture of that batch has been closed.
     */
    private static final Set<SnowLotusFixture> SNOW_LOTUS_FIXTURES =
            new LinkedHashSet<>();
    /**
     * Fixtures waiting for their batch audit. The constructor adds each one, but unlike the set
     * above it keeps fixtures after close. Only cleanupSnowSoulLotusFixtures removes them, because
     * the audit needs each closed fixture's entity list to prove nothing survived.
     */
    private static final Set<SnowLotusFixture> SNOW_LOTUS_BATCH_AUDITS =
            new LinkedHashSet<>();

    private SpiritFarmingGameTests() {
    }

    /**
     * Runs the full farm-harvest loop on a crop planted through the real seed path. The formation
     * must break the mature flower, replant it with one of its own dropped seeds and store the
     * rest in the chest. A low field drops 2-3 plants and 1-3 seeds, so after one seed is spent
     * the chest holds 0-2 seeds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestSelfReplantsMatureSpiritPlantFromDroppedSeeds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chestPos = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos cropPos = helper.m_177449_(new BlockPos(10, 3, 8));
        int radius = 5;

        // Manual activation goes through linking, radius and tryActivate. The crop is 2 blocks
        // from the core in x and 3 blocks from the flag in z, inside the radius of 5.
        activateManualTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                radius);
        Container chest = placeChest(helper, level, chestPos);
        plantSpiritSeedOnField(helper, level, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(), cropPos,
                ModBlocks.SPIRIT_GATHERING_FLOWER.get());
        matureSpiritPlant(helper, level, cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get());

        // The delay is computed once, from the level time at setup. It lands one tick past the
        // next multiple of 20, so the checks run just after that boundary.
        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
            BlockState replanted = level.m_8055_(cropPos);
            int plantCount = countItem(chest, ModItems.SPIRIT_GATHERING_FLOWER.get());
            int seedCount = countItem(chest, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get());
            helper.m_246336_(
                    replanted.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                    "Farm harvest should replant a spirit-field crop from its own dropped seeds");
            helper.m_246336_(
                    replanted.m_61143_(SpiritPlantCropBlock.AGE) == 0,
                    "Farm harvest should replant the self-seeded spirit plant at age=0");
            // The low field's multiplier is 1.0, so the stored plants must stay inside the plain
            // 2-3 drop range.
            helper.m_246336_(
                    plantCount >= 2 && plantCount <= 3,
                    "Spirit-field farm harvest should store 2-3 Spirit Gathering Flowers; got " + plantCount);
            helper.m_246336_(
                    seedCount >= 0 && seedCount <= 2,
                    "Farm harvest should store 0-2 seeds after spending one dropped seed; got " + seedCount);
            helper.m_177412_();
        });
    }

    /**
     * A mature flower on wild soil drops one plant and no seeds, so the only seed available for
     * replanting is the one put in chest slot 0. The check that the chest ends with zero seeds
     * shows that this fallback seed was taken.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestFallsBackToChestSeedForWildSpiritPlant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chestPos = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos cropPos = helper.m_177449_(new BlockPos(10, 3, 8));
        int radius = 5;

        activateManualTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                radius);
        Container chest = placeChest(helper, level, chestPos);
        chest.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()));
        // The soil under the crop is the block that other tests label wild grass soil, so no
        // spirit-field drop bonus applies. The crop is written directly at age 3 instead of being
        // planted.
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3), 3);

        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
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

    /**
     * Breaks a mature flower on a low spirit field with drops enabled and counts only the item
     * entities recorded at break time. The ranges asserted here, 2-3 plants and 1-3 seeds, are the
     * base ranges that the harvest and loot tests derive their expectations from.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void matureSpiritPlantOnSpiritFieldDropsBonusPlantsAndSeeds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos cropPos = helper.m_177449_(new BlockPos(8, 3, 8));
        placeSpiritFieldCrop(level, cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));

        helper.m_177306_(20, () -> {
            // Stray items in the search box are removed first, so the id capture after the break
            // sees only this break's drops.
            clearDroppedItems(level, cropPos);
            helper.m_246336_(
                    level.m_46961_(cropPos, true),
                    "Destroying a mature spirit-field crop should succeed");
            // Ids are captured straight after the break. Counting against them later ignores any
            // item entity that enters the box afterwards.
            Set<UUID> droppedEntityIds = droppedItemIds(level, cropPos);
            helper.m_177306_(DROPPED_LOOT_ASSERT_DELAY_TICKS, () -> {
                int plantCount = countDroppedItem(level, cropPos, ModItems.SPIRIT_GATHERING_FLOWER.get(),
                        droppedEntityIds);
                int seedCount = countDroppedItem(level, cropPos, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(),
                        droppedEntityIds);
                // Drops are removed before the assertions run, so a failing check does not leave
                // items in the area.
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

    /**
     * Uses the same break-and-count flow on non-field soil. There the mature crop must drop
     * exactly one plant and no seeds, matching what the chest-fallback harvest test relies on.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void matureSpiritPlantOnWildSoilDropsSinglePlantOnly(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos cropPos = helper.m_177449_(new BlockPos(8, 3, 8));
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3), 3);

        helper.m_177306_(20, () -> {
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

    /**
     * Uses the generated-array activation. An age-2 crop is not mature, so the harvest pass must
     * leave the crop, its age and the chest's single seed unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestSkipsImmatureSpiritPlantOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chestPos = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos cropPos = helper.m_177449_(new BlockPos(10, 3, 8));
        int radius = 5;

        activateTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                radius);
        Container chest = placeChest(helper, level, chestPos);
        chest.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()));
        placeSpiritFieldCrop(level, cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 2));

        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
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

    /**
     * Runs no level ticks for the crop. It calls the crop state's random-tick entry directly with
     * a seeded source, so the outcome repeats from run to run.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void witherGrowthRandomTickPathAdvancesSpiritPlantOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos cropPos = helper.m_177449_(new BlockPos(10, 3, 8));
        int radius = 5;

        activateTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_WITHER_GROWTH_FLAG.get().m_49966_(),
                FormationType.WITHER_GROWTH,
                radius);
        placeSpiritFieldCrop(level, cropPos, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 0));

        // Both the field and the crop must report random ticking; the loop below imitates the
        // random ticks the level would only deliver to such blocks.
        BlockState field = level.m_8055_(cropPos.m_7495_());
        helper.m_246336_(field.m_60823_(), "Spirit field should be randomly ticking for wither growth");
        helper.m_246336_(level.m_8055_(cropPos).m_60823_(),
                "Spirit plant crop should be randomly ticking for wither growth");
        // The fixed seed 1111 gives the same sequence every run. The loop stops as soon as the age
        // leaves 0, or after 512 calls, whichever comes first.
        RandomSource random = RandomSource.m_216335_(1111L);
        for (int i = 0; i < 512 && level.m_8055_(cropPos).m_61143_(SpiritPlantCropBlock.AGE) == 0; i++) {
            level.m_8055_(cropPos).m_222972_(level, cropPos, random);
        }

        helper.m_246336_(
                level.m_8055_(cropPos).m_61143_(SpiritPlantCropBlock.AGE) > 0,
                "Wither-growth randomTick path should advance a spirit plant on spirit field");
        helper.m_177412_();
    }

    /**
     * Runs the same harvest flow on the herb crop. A mature herb_crop on a low field must come
     * back at age 0 with one herb stored. The seed count is not checked, because the herb may also
     * drop 0-2 seeds of its own.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestReplantsMatureHerbCropOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chestPos = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos cropPos = helper.m_177449_(new BlockPos(10, 3, 8));
        int radius = 5;

        activateTestFormation(
                helper,
                level,
                corePos,
                flagPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(),
                FormationType.FARM_HARVEST,
                radius);
        Container chest = placeChest(helper, level, chestPos);
        chest.m_6836_(0, new ItemStack(ModItems.HERB_SEEDS.get()));
        CropBlock herbCrop = (CropBlock) ModBlocks.HERB_CROP.get();
        // Applying m_52289_ to the crop's own m_7419_ value builds the mature state; the loot
        // helper below names the same expression matureHerb.
        placeSpiritFieldCrop(level, cropPos, herbCrop.m_52289_(herbCrop.m_7419_()));

        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
            BlockState replanted = level.m_8055_(cropPos);
            helper.m_246336_(
                    replanted.m_60713_(ModBlocks.HERB_CROP.get()),
                    "Farm harvest should replant herb_crop on the same spirit-field cell");
            helper.m_246336_(
                    herbCrop.m_52305_(replanted) == 0,
                    "Farm harvest should replant herb_crop at age=0");
            helper.m_246336_(
                    countItem(chest, ModItems.HERB.get()) == 1,
                    "Farm harvest should store one mature herb item");
            helper.m_177412_();
        });
    }

    /**
     * Checks each of the five field tiers three ways. The multiplier must equal 1.0, 1.25, 1.5,
     * 1.75 or 2.0 exactly; the static rounding helper must stay on floor or ceil and average to
     * it; and real loot drops must do the same. Exact double comparison holds because each of
     * these values is a sum of powers of two.
     */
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
        // The tier at index i expects 1.0 + 0.25 * i, from the low field up to the immortal field.
        double[] expected = {1.0D, 1.25D, 1.5D, 1.75D, 2.0D};
        for (int tier = 0; tier < fields.size(); tier++) {
            helper.m_246336_(
                    fields.get(tier).m_60734_() instanceof SpiritFieldBlock,
                    "Yield oracle requires a spirit field at tier index " + tier);
            SpiritFieldBlock field = (SpiritFieldBlock) fields.get(tier).m_60734_();
            helper.m_246336_(
                    field.harvestMultiplier() == expected[tier],
                    "Unexpected field yield multiplier at tier index " + tier);
            assertScaledYieldStatistics(helper, expected[tier], tier);
        }
        assertActualFieldLootPaths(helper, fields, expected);
        helper.m_177412_();
    }

    /**
     * Three crops on a low spirit field must refuse bonemeal: the spirit flower, herb_crop and
     * plain wheat. Wheat on ordinary farmland must still take bonemeal, grow and use up the single
     * item.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = FIELD_PHASE_11_BATCH,
            m_177042_ = 40)
    public static void bonemealRejectsSpiritFieldCropsButKeepsFarmlandBehavior(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Player player = helper.m_177368_();

        assertBonemealRejected(
                helper, level, player, helper.m_177449_(new BlockPos(5, 3, 5)),
                ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_());
        assertBonemealRejected(
                helper, level, player, helper.m_177449_(new BlockPos(8, 3, 5)),
                ModBlocks.HERB_CROP.get().m_49966_());
        assertBonemealRejected(
                helper, level, player, helper.m_177449_(new BlockPos(11, 3, 5)),
                Blocks.f_50092_.m_49966_());

        BlockPos wheatPos = helper.m_177449_(new BlockPos(14, 3, 5));
        level.m_7731_(wheatPos.m_7495_(), Blocks.f_50093_.m_49966_(), 3);
        level.m_7731_(wheatPos, Blocks.f_50092_.m_49966_(), 3);
        // A stack of one is used so that consumption shows as an empty stack.
        ItemStack boneMeal = new ItemStack(Items.f_42499_);
        boolean applied = BoneMealItem.applyBonemeal(boneMeal, level, wheatPos, player);
        helper.m_246336_(applied,
                "Bonemeal should retain its vanilla behavior on ordinary farmland");
        helper.m_246336_(boneMeal.m_41619_(),
                "Ordinary-farmland bonemeal should consume one item");
        helper.m_246336_(((CropBlock) Blocks.f_50092_).m_52305_(level.m_8055_(wheatPos)) > 0,
                "Ordinary-farmland wheat should advance after bonemeal");
        helper.m_177412_();
    }

    /**
     * The immortal field multiplier of 2.0 times the herb's base product count of 1 gives 2.0,
     * whose floor and ceil are both 2. The stored herb count is therefore exact rather than a
     * range.
     */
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
        placeSpiritFieldCrop(level, cropPos,
                herbCrop.m_52289_(herbCrop.m_7419_()),
                ModBlocks.IMMORTAL_SPIRIT_FIELD.get().m_49966_());

        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
            BlockState replanted = level.m_8055_(cropPos);
            helper.m_246336_(replanted.m_60713_(ModBlocks.HERB_CROP.get())
                            && herbCrop.m_52305_(replanted) == 0,
                    "Farm harvest should replant immortal-field herb_crop at age zero");
            helper.m_246336_(countItem(chest, ModItems.HERB.get()) == 2,
                    "Supreme farm flag should store exactly two herbs from an immortal field");
            helper.m_177412_();
        });
    }

    /**
     * A fake player with a fixed UUID places mature flower items by use-on. Placing succeeds on
     * wild grass soil (which gets the age-3 crop) and is refused on vanilla farmland. It is
     * refused with an explicit FAIL on every field tier and for every spirit plant item. Seeds
     * must still plant on a field afterwards.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void maturePlantItemsRejectSpiritFieldsButRemainWildCompatible(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001104"), "SpiritPlantUse"));
        player.m_150110_().f_35937_ = false;
        SpiritPlantItem plantItem = (SpiritPlantItem) ModItems.SPIRIT_GATHERING_FLOWER.get();

        assertReplants(helper, level, player, plantItem,
                helper.m_177449_(new BlockPos(4, 3, 4)),
                Blocks.f_50440_.m_49966_(), true, "wild grass soil");
        assertReplants(helper, level, player, plantItem,
                helper.m_177449_(new BlockPos(7, 3, 4)),
                Blocks.f_50093_.m_49966_(), false, "vanilla farmland");

        List<BlockState> spiritFields = List.of(
                ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.MID_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.HIGH_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.SUPREME_SPIRIT_FIELD.get().m_49966_(),
                ModBlocks.IMMORTAL_SPIRIT_FIELD.get().m_49966_());
        // One probe cell is reused for all five tiers; each call rewrites the soil and clears the
        // cell above it first, so earlier tiers leave nothing behind.
        BlockPos fieldProbe = helper.m_177449_(new BlockPos(10, 3, 4));
        for (BlockState fieldState : spiritFields) {
            assertMaturePlantRejectedOnSpiritField(helper, level, player, plantItem,
                    fieldProbe, fieldState, fieldState.m_60734_().m_7705_());
        }
        BlockPos itemProbe = helper.m_177449_(new BlockPos(13, 3, 4));
        // Each registered spirit plant item is checked against the low field; it is first asserted
        // to be a SpiritPlantItem so the cast below holds.
        for (RegistryObject<Item> plantHolder : ModItems.SPIRIT_PLANT_ITEMS) {
            Item item = plantHolder.get();
            helper.m_246336_(item instanceof SpiritPlantItem,
                    "Every complete spirit plant must use SpiritPlantItem");
            assertMaturePlantRejectedOnSpiritField(helper, level, player,
                    (SpiritPlantItem) item, itemProbe,
                    ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), item.m_5524_());
        }

        // Ends with the contrast case: the same low field type still accepts seeds through the
        // real use path.
        plantSpiritSeedOnField(helper, level, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(),
                helper.m_177449_(new BlockPos(16, 4, 4)),
                ModBlocks.SPIRIT_GATHERING_FLOWER.get());
        helper.m_177412_();
    }

    /**
     * SPIRIT_PLANT_ITEMS and SPIRIT_PLANT_SEEDS are paired by index. Entry i's recipe id is its
     * plant type id plus "_seeds", and the recipe must yield expectedSeedCounts[i] seeds. The
     * gourd stays outside the pairing: it is the only material item, appears among the goods (12 +
     * 1 = 13), and is used once by a refining recipe.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void allSpiritPlantProductsHaveRuntimeSeedRecipes(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Twelve seed yields in list order, running from 5 down to 2. Both paired lists must have
        // exactly this length, or the index walk below would misalign.
        int[] expectedSeedCounts = {5, 4, 4, 4, 4, 3, 3, 3, 3, 3, 2, 2};

        helper.m_246336_(ModItems.SPIRIT_PLANT_ITEMS.size() == expectedSeedCounts.length,
                "Spirit plant item count must match the seed recipe contract");
        helper.m_246336_(ModItems.SPIRIT_PLANT_SEEDS.size() == expectedSeedCounts.length,
                "Spirit plant seed count must match the seed recipe contract");
        helper.m_246336_(
                ModItems.SPIRIT_PLANT_MATERIAL_ITEMS.size() == 1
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
            String plantId = ((SpiritPlantItem) input).plantType().id();
            assertSeedRecipe(helper, level, plantId + "_seeds",
                    input, output, expectedSeedCounts[index]);
        }
        assertSeedRecipe(helper, level, "herb_seeds",
                ModItems.HERB.get(), ModItems.HERB_SEEDS.get(), 4);
        // orElseThrow fails the test with an AssertionError when the refining recipe id does not
        // resolve in this level.
        RefiningRecipe gourdTreasure = RefiningRecipes.byId(level, "spirit_nurturing_gourd")
                .orElseThrow(() -> new AssertionError("Missing Spirit-Nurturing Gourd recipe"));
        // Counts the ingredient entries that take exactly one item and accept a Gourd stack;
        // exactly one such entry is required.
        long gourdIngredients = gourdTreasure.ingredientList().stream()
                .filter(entry -> entry.count() == 1
                        && entry.ingredient().test(new ItemStack(ModItems.GOURD.get())))
                .count();
        helper.m_246336_(gourdIngredients == 1L,
                "Spirit-Nurturing Gourd must consume exactly one harvested Gourd");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void spiritGatheringFlowerFoodAddsThirtyQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001112"), "SpiritPlantFoodQi"));
        player.m_150110_().f_35937_ = false;
        // If the capability is absent, the test asserts and then returns, because every later step
        // needs the data.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player should have cultivation data");
        if (data == null) {
            return;
        }
        // Realm and qi are reset so that the gain after eating reads directly as 30.
        data.setRealm(Realm.QI_REFINING);
        data.setCurrentQi(0L);

        ItemStack stack = new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 2);
        // Eating is simulated by calling the item's m_5922_ on a 2-item stack, so consuming one
        // item leaves a count of 1.
        stack.m_41720_().m_5922_(stack, level, player);

        helper.m_246336_(data.getCurrentQi() == 30L,
                "Eating Spirit Gathering Flower should add exactly 30 qi");
        helper.m_246336_(stack.m_41613_() == 1,
                "Eating Spirit Gathering Flower should consume one plant item");
        helper.m_177412_();
    }

    /**
     * Health is set to exactly 2, the boundary the message counts as refused ("at or below 2 HP").
     * The use call must not report consumption, must leave the stack at 1 and must grant no
     * Strength.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void bloodGanodermaFoodRefusesAtTwoHealth(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001113"), "BloodPlantFood"));
        player.m_150110_().f_35937_ = false;
        player.m_21153_(2.0F);
        SpiritPlantItem item = (SpiritPlantItem) ModItems.BLOOD_GANODERMA.get();
        ItemStack stack = new ItemStack(item, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        InteractionResult result = item.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();

        helper.m_246336_(!result.m_19077_(),
                "Blood Ganoderma should refuse eating when player health is at or below 2 HP");
        helper.m_246336_(stack.m_41613_() == 1,
                "Refused Blood Ganoderma should not consume the stack");
        helper.m_246336_(!player.m_21023_(MobEffects.f_19600_),
                "Refused Blood Ganoderma should not grant Strength");
        helper.m_177412_();
    }

    /**
     * Places the same plant on a spirit field and on wild soil, with a zombie two blocks from
     * each. One direct pulse per plant must leave the field zombie's health unchanged and lower
     * the wild one's.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritFarmingLivingEntityBatch",
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void bloodGanodermaAuraOnlyDamagesWildMaturePlant(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos fieldPlantPos = helper.m_177449_(new BlockPos(5, 3, 8));
        BlockPos wildPlantPos = helper.m_177449_(new BlockPos(14, 3, 8));
        placeSpiritFieldCrop(level, fieldPlantPos, ModBlocks.BLOOD_GANODERMA.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        placeWildMatureCrop(level, wildPlantPos, ModBlocks.BLOOD_GANODERMA.get().m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        Zombie fieldZombie = spawnZombie(helper, level, fieldPlantPos.m_122030_(2), "field blood ganoderma aura target");
        Zombie wildZombie = spawnZombie(helper, level, wildPlantPos.m_122030_(2), "wild blood ganoderma aura target");
        float fieldBefore = fieldZombie.m_21223_();
        float wildBefore = wildZombie.m_21223_();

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

    /**
     * Makes three checks. The change-target handler must clear a zombie's new target on a nearby
     * fake player. One pulse must push the zombie with a positive component along the horizontal
     * away direction. Over the next 30 ticks, its greatest distance from the plant must exceed the
     * starting distance.
     */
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
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001114"), "NetherPlantTarget"));
        player.m_7678_(plantPos.m_123341_() + 1.5D, plantPos.m_123342_(), plantPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, "teldavo_gametest:spirit_farming_fixture");
        // A floor with two clear cells above, from 4 to 14 blocks out, gives the pushed zombie
        // open ground to move away into.
        prepareFlatRunway(level, plantPos.m_122030_(4), plantPos.m_122030_(14));
        Zombie zombie = spawnZombie(helper, level, plantPos.m_122030_(4), "netherworld bloom fleeing zombie");
        // Discards the zombie and quarantines the fake player. It runs from whichever path ends
        // the test: the finally of the delayed check, or the catch below when setup throws.
        Runnable cleanup = () -> {
            zombie.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        };
        try {
            LivingChangeTargetEvent targetEvent = new LivingChangeTargetEvent(
                    zombie, player, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
            SpiritPlantAuraHandler.onChangeTarget(targetEvent);
            helper.m_246336_(targetEvent.getNewTarget() == null,
                    "Netherworld Bloom should block a new undead active target on nearby players");
            Vec3 plantCenter = Vec3.m_82512_(plantPos);
            double before = zombie.m_20182_().m_82557_(plantCenter);
            // A one-element array lets the repeating lambda update the maximum, since lambdas may
            // only capture effectively final locals.
            double[] furthest = new double[] {before};
            Vec3 horizontalAway = new Vec3(
                    zombie.m_20185_() - plantCenter.f_82479_,
                    0.0D,
                    zombie.m_20189_() - plantCenter.f_82481_);
            Vec3 movementBeforePulse = zombie.m_20184_();
            SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos);
            // The impulse is the motion change across this one pulse, so motion the zombie already
            // had is not credited to the plant.
            Vec3 pulseImpulse = zombie.m_20184_()
                    .m_82546_(movementBeforePulse);
            // The length check rules out a zombie standing on the plant's vertical axis, where no
            // away direction exists. The impulse's dot product with the normalised away vector
            // must then be positive.
            helper.m_246336_(horizontalAway.m_82556_() > 1.0E-8D
                            && pulseImpulse.m_82526_(horizontalAway.m_82541_()) > 0.0D,
                    "Netherworld Bloom should immediately push nearby undead away from the plant");
            // Every tick records the largest distance seen so far, so a push that later fades
            // still counts.
            helper.m_177423_(
                    () -> furthest[0] = Math.max(furthest[0], zombie.m_20182_().m_82557_(plantCenter)));
            helper.m_177306_(30L, () -> {
                try {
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

    /**
     * Holds a zombie at a fixed spot beside a wild lotus inside the closed shell. The pulses plus
     * 32 freeze steps must build its frozen ticks up to the full-freeze requirement, and being
     * fully frozen must also have hurt it.
     */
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
        // The fixture snapshots the box around the plant before anything is placed, so close can
        // write every block back. The plant and exposed positions are the same here, so the box
        // covers one site.
        SnowLotusFixture fixture = SnowLotusFixture.open(
                helper, plantPos, plantPos, "snowSoulLotusFreezeBatch");
        try {
            placeSnowSoulLotusAuraFixture(level, plantPos);
            Zombie zombie = fixture.zombie(plantPos.m_122030_(2), "snow soul lotus freeze target");
            immobilizeFreezeTarget(zombie);
            // Every tick the zombie is put back on the same cell with zero motion, so its distance
            // from the plant stays fixed between pulses.
            keepFreezeTargetStable(helper, zombie, plantPos.m_122030_(2));
            float beforeHealth = zombie.m_21223_();

            SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos);
            // Pulses run at 0, 50, ..., 250 and freeze steps every 10 ticks from 10 to 320 (32
            // steps). The check at 320 falls well before the 420 timeout.
            helper.m_177306_(50L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            helper.m_177306_(100L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            helper.m_177306_(150L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            helper.m_177306_(200L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            helper.m_177306_(250L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            scheduleSnowSoulLotusFreezeSteps(helper, level, plantPos, 10, 320);
            // guarded skips the body if the fixture is already closed, and closes the fixture
            // before rethrowing a failure.
            helper.m_177306_(320L, () -> fixture.guarded(() -> {
                int frozenTicks = zombie.m_146888_();
                boolean wildPlant = SpiritPlantAuraHandler.isWildMatureSnowSoulLotusForGameTest(level, plantPos);
                // Diagnostics are gathered before the assertion, after the frozen ticks are read.
                int nearbyTargets = SpiritPlantAuraHandler
                        .nearbySnowSoulLotusFreezeTargetsForGameTest(level, plantPos);
                int immediateHits = SpiritPlantAuraHandler
                        .applySnowSoulLotusFreezeStepForGameTest(level, plantPos);
                helper.m_246336_(frozenTicks >= zombie.m_146891_(),
                        "Wild Snow Soul Lotus should accumulate frozen ticks until the target is fully frozen; wildPlant="
                                + wildPlant
                                + ", plantState=" + level.m_8055_(plantPos)
                                + ", soilState=" + level.m_8055_(plantPos.m_7495_())
                                + ", nearbyTargets=" + nearbyTargets
                                + ", immediateHits=" + immediateHits
                                + ", ticks=" + frozenTicks
                                + ", required=" + zombie.m_146891_()
                                + ", canFreeze=" + zombie.m_142079_()
                                + ", onFire=" + zombie.m_6060_()
                                + ", alive=" + zombie.m_6084_()
                                + ", pos=" + zombie.m_20182_());
                helper.m_246336_(zombie.m_21223_() < beforeHealth,
                        "Fully frozen target should take vanilla freeze damage from accumulated frozen ticks");
                zombie.m_146870_();
                fixture.close();
                helper.m_177412_();
            }));
        } catch (RuntimeException | Error failure) {
            fixture.close();
            throw failure;
        }
    }

    /**
     * A fake player eats the lotus and must gain the same immunity the aura checks. Two held
     * zombies then stand by the plant, one granted immunity for 1200 ticks, and only the control
     * may be frozen. This test drives the active-lotus tick hook every 10 ticks instead of direct
     * freeze steps, so the normal active path does the freezing.
     */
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
        SnowLotusFixture fixture = SnowLotusFixture.open(
                helper, plantPos, plantPos, "snowSoulLotusImmunityBatch");
        try {
            placeSnowSoulLotusAuraFixture(level, plantPos);

            // Created with a random UUID and tracked, so close removes it from the level and the
            // batch audit checks that it is gone.
            ServerPlayer player = new FakePlayer(level, new GameProfile(
                    UUID.randomUUID(), "SnowLotusFood"));
            fixture.track(player);
            ItemStack food = new ItemStack(ModItems.SNOW_SOUL_LOTUS.get());
            food.m_41720_().m_5922_(food, level, player);
            helper.m_246336_(SpiritPlantAuraHandler.hasPowderSnowFreezeImmunityForGameTest(player),
                    "Eating Snow Soul Lotus should grant the same freeze immunity checked by the aura");

            Zombie controlZombie = fixture.zombie(
                    plantPos.m_122025_(2), "snow soul lotus immunity control target");
            Zombie immuneZombie = fixture.zombie(
                    plantPos.m_122030_(2), "snow soul lotus immune target");
            immobilizeFreezeTarget(controlZombie);
            immobilizeFreezeTarget(immuneZombie);
            keepFreezeTargetStable(helper, controlZombie, plantPos.m_122025_(2));
            keepFreezeTargetStable(helper, immuneZombie, plantPos.m_122030_(2));
            SpiritPlantAuraHandler.grantPowderSnowFreezeImmunity(immuneZombie, 1200);

            SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos);
            helper.m_177306_(50L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            helper.m_177306_(100L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            helper.m_177306_(150L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            helper.m_177306_(200L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            helper.m_177306_(250L,
                    () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
            scheduleSnowSoulLotusActiveTicks(helper, level, 10, 320);
            helper.m_177306_(320L, () -> fixture.guarded(() -> {
                helper.m_246336_(controlZombie.m_146888_() >= controlZombie.m_146891_(),
                        "Wild Snow Soul Lotus should still freeze a non-immune control target");
                helper.m_246336_(immuneZombie.m_146888_() == 0,
                        "Targets on the Snow Soul Lotus food immunity path should not accumulate frozen ticks from the wild aura");
                controlZombie.m_146870_();
                immuneZombie.m_146870_();
                player.m_146870_();
                fixture.close();
                helper.m_177412_();
            }));
        } catch (RuntimeException | Error failure) {
            fixture.close();
            throw failure;
        }
    }

    /**
     * Forces the handler's yinyang roll to always fire and to pick yang. It then pulses eight
     * times between ticks 1 and 22 and checks at tick 26 for either effect. resetGameTestHooks
     * runs in finally because these settings are static and would otherwise carry into later
     * tests.
     */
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
        SpiritPlantAuraHandler.setYinyangChanceForGameTest(1.0D);
        SpiritPlantAuraHandler.setYinyangYangForGameTest(Boolean.TRUE);

        for (int delay : new int[] {1, 3, 5, 7, 10, 14, 18, 22}) {
            helper.m_177306_(delay, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plantPos));
        }
        helper.m_177306_(26L, () -> {
            try {
                boolean applied = zombie.m_21023_(MobEffects.f_19619_)
                        || zombie.m_21023_(MobEffects.f_19609_);
                helper.m_246336_(applied,
                        "Yinyang Flower aura should apply a yin or yang effect to a nearby living entity");
                helper.m_177412_();
            } finally {
                SpiritPlantAuraHandler.resetGameTestHooks();
                zombie.m_146870_();
            }
        });
    }

    /**
     * Prepares a zombie for aura tests. The attribute's base value is raised before health is set
     * to 100, because health cannot exceed the current maximum; both steps are skipped when
     * m_21051_ finds no attribute instance.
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
     * Writes the soil, clears the cell above, hands the player a 2-item stack and calls use-on
     * with a hit on the soil's top face, as a click would. Success means the interaction was
     * consumed, a mature age-3 flower stands above the soil, and one item was used. Rejection
     * means nothing was consumed, the cell is still air and 2 items remain.
     */
    private static void assertReplants(GameTestHelper helper, ServerLevel level, ServerPlayer player,
            SpiritPlantItem plantItem, BlockPos soilPos, BlockState soilState,
            boolean expectedSuccess, String label) {
        BlockPos plantPos = soilPos.m_7494_();
        level.m_7731_(soilPos, soilState, 3);
        level.m_7731_(plantPos, Blocks.f_50016_.m_49966_(), 3);
        ItemStack stack = new ItemStack(plantItem, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        InteractionResult result = plantItem.m_6225_(new UseOnContext(
                player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(soilPos), Direction.UP, soilPos, false)));

        if (expectedSuccess) {
            helper.m_246336_(result.m_19077_(),
                    "Replanting on " + label + " should consume the interaction");
            BlockState planted = level.m_8055_(plantPos);
            helper.m_246336_(planted.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                    "Replanting on " + label + " should place Spirit Gathering Flower");
            helper.m_246336_(planted.m_61143_(SpiritPlantCropBlock.AGE) == 3,
                    "Replanting on " + label + " should place the mature age=3 state");
            helper.m_246336_(stack.m_41613_() == 1,
                    "Replanting on " + label + " should consume exactly one plant item");
            return;
        }
        helper.m_246336_(!result.m_19077_(),
                "Replanting on " + label + " should reject the interaction");
        helper.m_246336_(level.m_8055_(plantPos).m_60795_(),
                "Rejected replanting on " + label + " should leave the target air block unchanged");
        helper.m_246336_(stack.m_41613_() == 2,
                "Rejected replanting on " + label + " should not consume the plant item");
    }

    /**
     * Stricter than the rejection branch of assertReplants: the result must be exactly FAIL rather
     * than merely unconsumed, and the soil must still equal the given field state afterwards.
     */
    private static void assertMaturePlantRejectedOnSpiritField(GameTestHelper helper,
            ServerLevel level, ServerPlayer player, SpiritPlantItem plantItem, BlockPos soilPos,
            BlockState fieldState, String label) {
        BlockPos plantPos = soilPos.m_7494_();
        level.m_7731_(soilPos, fieldState, 3);
        level.m_7731_(plantPos, Blocks.f_50016_.m_49966_(), 3);
        ItemStack stack = new ItemStack(plantItem, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        InteractionResult result = plantItem.m_6225_(new UseOnContext(
                player,
                InteractionHand.MAIN_HAND,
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
     * Looks the recipe up by id among the level's loaded recipes, so it checks what the server
     * actually loaded. Empty slots are filtered out, so the ingredient count covers real
     * ingredients only.
     */
    private static void assertSeedRecipe(GameTestHelper helper, ServerLevel level,
            String recipePath, net.minecraft.world.item.Item input,
            net.minecraft.world.item.Item expectedOutput, int expectedCount) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", recipePath);
        Recipe<?> rawRecipe = level.m_7465_().m_44043_(id).orElse(null);
        helper.m_246336_(rawRecipe instanceof ShapelessRecipe,
                "Expected loaded shapeless seed recipe " + id);
        // The pattern match keeps the remaining checks from running on a missing or differently
        // typed recipe once the assertion above has reported it.
        if (rawRecipe instanceof ShapelessRecipe recipe) {
            List<Ingredient> ingredients = recipe.m_7527_().stream()
                    .filter(seedIngredient -> !seedIngredient.m_43947_())
                    .toList();
            helper.m_246336_(ingredients.size() == 1,
                    "Seed recipe must contain exactly one non-empty ingredient: " + id);
            Ingredient ingredient = ingredients.get(0);
            helper.m_246336_(ingredient.test(new ItemStack(input)),
                    "Seed recipe must accept its matching mature plant: " + id);
            // Expanding the ingredient and requiring every stack to be the input rules out a tag
            // or list that would let other plants craft these seeds.
            ItemStack[] acceptedStacks = ingredient.m_43908_();
            helper.m_246336_(acceptedStacks.length > 0,
                    "Seed recipe ingredient must expand to at least one concrete stack: " + id);
            for (ItemStack acceptedStack : acceptedStacks) {
                helper.m_246336_(acceptedStack.m_150930_(input),
                        "Seed recipe must not accept a non-matching mature plant: " + id);
            }
            ItemStack result = recipe.m_8043_(level.m_9598_());
            helper.m_246336_(result.m_150930_(expectedOutput),
                    "Seed recipe output item mismatch: " + id);
            helper.m_246336_(result.m_41613_() == expectedCount,
                    "Seed recipe output count mismatch: " + id);
        }
    }

    /**
     * Gives the zombie a floor and a clear cell, places it at the cell centre, and marks it as a
     * fixture before adding it, so it carries the marker from the moment it joins the level.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level, BlockPos pos,
            String label) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // The assertion is followed by a throw so that the caller never receives null.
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
     * Does the same set-up as stabilizeAuraTarget, and also adds the lotus-target tag and puts a
     * shell block two cells above the zombie's position.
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
        zombie.m_9236_().m_7731_(zombie.m_20183_().m_6630_(2),
                Blocks.f_50069_.m_49966_(), 3);
    }

    /**
     * Registers a per-tick callback that, while the zombie is alive, resets m_7311_ to 0, zeroes
     * its motion and moves it back to the cell centre, so neither a push nor pathing can change
     * its distance from the plant.
     */
    private static void keepFreezeTargetStable(
            GameTestHelper helper, Zombie zombie, BlockPos pos) {
        helper.m_177423_(() -> {
            if (zombie.m_6084_()) {
                zombie.m_7311_(0);
                zombie.m_20256_(Vec3.f_82478_);
                zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            }
        });
    }

    /**
     * Schedules one active-lotus tick at each step of 10 from firstDelay to lastDelay inclusive;
     * 10 to 320 gives 32 calls.
     */
    private static void scheduleSnowSoulLotusActiveTicks(
            GameTestHelper helper, ServerLevel level, int firstDelay, int lastDelay) {
        for (int delay = firstDelay; delay <= lastDelay; delay += 10) {
            helper.m_177306_(delay, () ->
                    SpiritPlantAuraHandler.tickActiveSnowSoulLotusesForGameTest(level.m_7654_()));
        }
    }

    /**
     * Uses the same schedule, but each call applies one freeze step for this plant only, without
     * going through the active-lotus tick.
     */
    private static void scheduleSnowSoulLotusFreezeSteps(
            GameTestHelper helper, ServerLevel level, BlockPos plantPos,
            int firstDelay, int lastDelay) {
        for (int delay = firstDelay; delay <= lastDelay; delay += 10) {
            helper.m_177306_(delay, () ->
                    SpiritPlantAuraHandler.applySnowSoulLotusFreezeStepForGameTest(level, plantPos));
        }
    }

    /**
     * Sorts the corners so the order of from and to doesn't matter. For each column it lays a
     * floor one below from's height and clears the two cells above; to's height is ignored.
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
     * Quick activation that configures the core as a generated sect array with the one flag at the
     * given radius, then asserts that the expected formation is active. Callers ignore the
     * returned core.
     */
    private static FormationCorePlateBlockEntity activateTestFormation(GameTestHelper helper,
            ServerLevel level, BlockPos corePos, BlockPos flagPos, BlockState coreState,
            BlockState flagState, FormationType expectedType, int radius) {
        placeSupported(level, corePos, coreState);
        placeSupported(level, flagPos, flagState);
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        boolean configured = core.configureGeneratedSectArray(
                "Spirit Farming Formation Test",
                Map.of(flagPos, radius),
                radius);
        helper.m_246336_(configured, "Formation should configure successfully for spirit farming test");
        helper.m_246336_(
                core.hasActiveFormation(expectedType),
                "Formation should activate " + expectedType.id() + " for spirit farming test");
        return core;
    }

    /**
     * Activates through the individual steps: fill the core's qi to its maximum, link the flag,
     * set its radius, then tryActivate. Each step is asserted on its own, so a failure names the
     * step that broke.
     */
    private static FormationCorePlateBlockEntity activateManualTestFormation(GameTestHelper helper,
            ServerLevel level, BlockPos corePos, BlockPos flagPos, BlockState coreState,
            BlockState flagState, FormationType expectedType, int radius) {
        placeSupported(level, corePos, coreState);
        placeSupported(level, flagPos, flagState);
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core plate block entity for manual activation");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        core.addQi(core.getMaxQi());
        // The flag block is checked before the cast, because linkFlag needs it as a
        // FormationFlagBlock.
        helper.m_246336_(flagState.m_60734_() instanceof FormationFlagBlock,
                "Manual activation test flag should be a formation flag");
        FormationFlagBlock flag = (FormationFlagBlock) flagState.m_60734_();
        helper.m_246336_(
                core.linkFlag(flagPos, flag) == FormationCorePlateBlockEntity.LinkFlagResult.SUCCESS,
                "Manual formation setup should link the farm-harvest flag");
        helper.m_246336_(core.setFlagEffectRadius(flagPos, radius),
                "Manual formation setup should set the requested farm-harvest radius");
        FormationCorePlateBlockEntity.ActivationResult result = core.tryActivate();
        helper.m_246336_(
                result.kind() == FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS,
                "Manual formation setup should activate through tryActivate");
        helper.m_246336_(core.hasActiveFormation(expectedType),
                "Manual formation setup should activate " + expectedType.id());
        return core;
    }

    /**
     * Puts a floor block under the target cell before placing the block itself; both writes use
     * flag 3, like most writes in these tests.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, state, 3);
    }

    /**
     * Returns the chest's block entity as the container that tests seed with items and read counts
     * from.
     */
    private static Container placeChest(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        placeSupported(level, pos, Blocks.f_50087_.m_49966_());
        BlockEntity blockEntity = level.m_7702_(pos);
        helper.m_246336_(blockEntity instanceof Container, "Test chest should expose a container");
        return (Container) blockEntity;
    }

    /**
     * Defaults to the low field, whose multiplier is 1.0.
     */
    private static void placeSpiritFieldCrop(ServerLevel level, BlockPos cropPos,
            BlockState cropState) {
        placeSpiritFieldCrop(level, cropPos, cropState,
                ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_());
    }

    /**
     * The soil is written before the crop, so the crop is set onto the intended field.
     */
    private static void placeSpiritFieldCrop(ServerLevel level, BlockPos cropPos,
            BlockState cropState, BlockState fieldState) {
        level.m_7731_(cropPos.m_7495_(), fieldState, 3);
        level.m_7731_(cropPos, cropState, 3);
    }

    /**
     * Wild soil under a crop state given by the caller; the callers pass mature age-3 states.
     */
    private static void placeWildMatureCrop(ServerLevel level, BlockPos cropPos,
            BlockState cropState) {
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(cropPos, cropState, 3);
    }

    /**
     * Builds the 9x5x9 box from (-4,-1,-4) to (4,3,4) around the plant. The floor layer, the roof
     * layer at +3 and the side walls where |dx| or |dz| is 4 become shell blocks, and the 7x3x7
     * interior becomes air. The floor cell under the plant is then replaced by wild soil, and the
     * mature lotus is placed.
     */
    private static void placeSnowSoulLotusAuraFixture(ServerLevel level, BlockPos plantPos) {
        for (BlockPos pos : BlockPos.m_121940_(
                plantPos.m_7918_(-SNOW_LOTUS_FIXTURE_RADIUS, -1, -SNOW_LOTUS_FIXTURE_RADIUS),
                plantPos.m_7918_(SNOW_LOTUS_FIXTURE_RADIUS,
                        SNOW_LOTUS_FIXTURE_ROOF_HEIGHT, SNOW_LOTUS_FIXTURE_RADIUS))) {
            boolean shell = pos.m_123342_() == plantPos.m_123342_() - 1
                    || pos.m_123342_() == plantPos.m_123342_() + SNOW_LOTUS_FIXTURE_ROOF_HEIGHT
                    || Math.abs(pos.m_123341_() - plantPos.m_123341_()) == SNOW_LOTUS_FIXTURE_RADIUS
                    || Math.abs(pos.m_123343_() - plantPos.m_123343_()) == SNOW_LOTUS_FIXTURE_RADIUS;
            level.m_7731_(pos, (shell ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 3);
        }
        placeWildMatureCrop(level, plantPos, ModBlocks.SNOW_SOUL_LOTUS.get()
                .m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3));
    }

    /**
     * Checks that the shell keeps water off its lotus. A second, open lotus 14 blocks away acts as
     * the control and must be destroyed by the same water.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "snowSoulLotusFreezeBatch",
            m_177047_ = 2L,
            m_177042_ = 40)
    public static void snowSoulLotusWildFixtureRejectsOverheadFluidIngress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos plantPos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos exposedPos = helper.m_177449_(new BlockPos(22, 3, 8));
        try (SnowLotusFixture fixture = SnowLotusFixture.open(
                helper, plantPos, exposedPos, "snowSoulLotusFreezeBatch")) {
            placeSnowSoulLotusAuraFixture(level, plantPos);
            // Clears the column above the exposed plant up to the water source height, so only the
            // water can reach that plant.
            for (int height = 1; height <= SNOW_LOTUS_FIXTURE_ROOF_HEIGHT + 1; height++) {
                level.m_7731_(exposedPos.m_6630_(height), Blocks.f_50016_.m_49966_(), 3);
            }
            placeWildMatureCrop(level, exposedPos, ModBlocks.SNOW_SOUL_LOTUS.get()
                    .m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3));
            // Places a source block 4 above each plant, one above the shell roof, and ticks the
            // fluid in the 4 cells below it. For the shell plant the roof is in the way; the open
            // column lets the water fall onto the exposed plant.
            for (BlockPos crop : List.of(plantPos, exposedPos)) {
                BlockPos source = crop.m_6630_(SNOW_LOTUS_FIXTURE_ROOF_HEIGHT + 1);
                level.m_7731_(source, Blocks.f_49990_.m_49966_(), 3);
                for (int drop = 0; drop < SNOW_LOTUS_FIXTURE_ROOF_HEIGHT + 1; drop++) {
                    BlockPos waterPos = source.m_6625_(drop);
                    // Only cells whose fluid matches the checked tag receive a fluid tick.
                    if (level.m_6425_(waterPos).m_205070_(FluidTags.f_13131_)) {
                        level.m_6425_(waterPos).m_76163_(level, waterPos);
                    }
                }
            }
            helper.m_246336_(level.m_8055_(exposedPos).m_60713_(Blocks.f_49990_),
                    "The unprotected legacy fixture must be destroyed by the real water-flow control");
            helper.m_246336_(
                    SpiritPlantAuraHandler.isWildMatureSnowSoulLotusForGameTest(
                            level, plantPos),
                    "The aura fixture must retain its original mature wild lotus under overhead water");
            helper.m_246336_(level.m_8055_(plantPos.m_7495_()).m_60713_(Blocks.f_50440_),
                    "Fluid isolation must retain wild soil rather than switching to a spirit field");
            // Closing inside the try is harmless; the automatic close at the end of the block
            // returns early because the fixture is already closed.
            fixture.close();
            helper.m_177412_();
        }
    }

    /**
     * Audits one level and batch. It closes every matching fixture (already closed ones return at
     * once), then throws if any tracked entity is still present, still known to SectSavedData or
     * still listed as a level player. It also throws if any entity in the level carries this
     * batch's tag. Fixtures leave the audit set only when all these checks pass.
     */
    static void cleanupSnowSoulLotusFixtures(ServerLevel level, String batch) {
        List<SnowLotusFixture> fixtures = SNOW_LOTUS_BATCH_AUDITS.stream()
                .filter(fixture -> fixture.level == level && fixture.batch.equals(batch))
                .toList();
        for (SnowLotusFixture fixture : fixtures) {
            fixture.close();
        }
        for (SnowLotusFixture fixture : fixtures) {
            for (Entity entity : fixture.entities) {
                if (!entity.m_213877_()
                        || SectSavedData.isEntityUuidKnown(level, entity.m_20148_())
                        || level.m_6907_().contains(entity)) {
                    throw new IllegalStateException("Snow lotus batch retained fixture UUID "
                            + entity.m_20148_() + " in " + batch);
                }
            }
        }
        level.m_8583_().forEach(trackedEntity -> {
            if (trackedEntity.m_19880_().contains(SNOW_LOTUS_BATCH_TAG + batch)) {
                throw new IllegalStateException("Snow lotus batch retained indexed fixture "
                        + trackedEntity.m_20148_());
            }
        });
        SNOW_LOTUS_BATCH_AUDITS.removeAll(fixtures);
    }

    /**
     * Runs after the hygiene batch; the test below also calls it directly so it can assert the
     * result.
     */
    @AfterBatch(m_177036_ = SNOW_LOTUS_HYGIENE_BATCH)
    public static void afterSnowSoulLotusWorldHygieneBatch(ServerLevel level) {
        cleanupSnowSoulLotusFixtures(level, SNOW_LOTUS_HYGIENE_BATCH);
    }

    /**
     * Checks the batch audit end to end. After cleanup, every snapshotted block must be back,
     * owned bodies must be gone along with their SectSavedData UUIDs, an item that existed before
     * the fixture must survive, and no open-fixture record may remain.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = SNOW_LOTUS_HYGIENE_BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void snowLotusBatchCleanupRestoresShellAndUnpublishedBodies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos plant = helper.m_177449_(new BlockPos(8, 3, 8));
        // This control item is added before the fixture opens. The fixture's join listener is
        // registered only in open, so it never tracks the control item, and close must leave it
        // alive.
        ItemEntity previousItem = new ItemEntity(level,
                plant.m_123341_() + 0.5D, plant.m_123342_(), plant.m_123343_() + 0.5D,
                new ItemStack(Items.f_42398_));
        SnowLotusFixture fixture = null;
        try {
            helper.m_246336_(level.m_7967_(previousItem),
                    "The existing item control must enter the level before the fixture opens");
            fixture = SnowLotusFixture.open(
                    helper, plant, plant, SNOW_LOTUS_HYGIENE_BATCH);
            // A copy of the snapshot taken before the shell is built: the exact states cleanup
            // must restore.
            Map<BlockPos, BlockState> before = Map.copyOf(fixture.blocks);
            placeSnowSoulLotusAuraFixture(level, plant);
            // Placed far outside the test area. The assertion requires that the level accepts it
            // and that SectSavedData knows its UUID, while a lookup by UUID finds nothing.
            ItemEntity hidden = new ItemEntity(level,
                    -20_012_416.5D, plant.m_123342_(), -20_012_416.5D, new ItemStack(Items.f_42329_));
            fixture.track(hidden);
            helper.m_246336_(level.m_7967_(hidden)
                            && SectSavedData.isEntityUuidKnown(level, hidden.m_20148_())
                            && level.m_8791_(hidden.m_20148_()) == null,
                    "The owned body must occupy a real HIDDEN section before batch cleanup");
            // Spawned inside the fixture bounds after open and also tracked explicitly; the entity
            // set ignores the duplicate if the listener catches it too.
            ItemEntity newDrop = new ItemEntity(level,
                    plant.m_123341_() + 0.5D, plant.m_123342_(), plant.m_123343_() + 0.5D,
                    new ItemStack(Items.f_42329_));
            fixture.track(newDrop);
            helper.m_246336_(level.m_7967_(newDrop), "The owned drop must enter the level");

            // Called directly so its effects can be asserted within this test.
            afterSnowSoulLotusWorldHygieneBatch(level);
            helper.m_246336_(before.entrySet().stream().allMatch(entry ->
                            level.m_8055_(entry.getKey()).equals(entry.getValue())),
                    "Batch cleanup must restore every shell, plant, soil and roof block");
            helper.m_246336_(hidden.m_213877_() && newDrop.m_213877_()
                            && !SectSavedData.isEntityUuidKnown(level, hidden.m_20148_())
                            && !SectSavedData.isEntityUuidKnown(level, newDrop.m_20148_())
                            && !previousItem.m_213877_(),
                    "Batch cleanup must release hidden UUIDs and new drops while preserving old items");
            helper.m_246336_(SNOW_LOTUS_FIXTURES.stream().noneMatch(candidate ->
                            candidate.level == level
                                    && candidate.batch.equals(SNOW_LOTUS_HYGIENE_BATCH)),
                    "The retired batch must leave no fixture cleanup records");
            fixture.close();
            helper.m_177412_();
        } finally {
            if (fixture != null) {
                fixture.close();
            }
            afterSnowSoulLotusWorldHygieneBatch(level);
            previousItem.m_146870_();
        }
    }

    /**
     * Owns one lotus scene. open snapshots every block in the box and subscribes to item-join
     * events; close writes the snapshot back, removes tracked entities and unsubscribes. The
     * constructor adds the fixture to both static sets, and close leaves it in the audit set for
     * the batch hook.
     */
    private static final class SnowLotusFixture implements AutoCloseable {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final String batch;
        /**
         * The AABB spans from plant (-4,-1,-4) to exposed (+5,+6,+5). Because the box is measured
         * in block corners, the +1s reach the far faces of the cells at +4 horizontally and +5
         * vertically, so it covers the same cells as the snapshot in open.
         */
        private final AABB bounds;
        /**
         * Insertion-ordered, so close writes cells back in the order they were recorded.
         */
        private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        private final Set<Entity> entities = new LinkedHashSet<>();
        /**
         * Set by close; after that, close, guarded and onDropJoined all return at once.
         */
        private boolean closed;

        private SnowLotusFixture(GameTestHelper helper, BlockPos plant,
                BlockPos exposed, String batch) {
            this.helper = helper;
            this.level = helper.m_177100_();
            this.batch = batch;
            this.bounds = new AABB(
                    plant.m_7918_(-SNOW_LOTUS_FIXTURE_RADIUS, -1, -SNOW_LOTUS_FIXTURE_RADIUS),
                    exposed.m_7918_(SNOW_LOTUS_FIXTURE_RADIUS + 1,
                            SNOW_LOTUS_FIXTURE_ROOF_HEIGHT + 3,
                            SNOW_LOTUS_FIXTURE_RADIUS + 1));
            SNOW_LOTUS_FIXTURES.add(this);
            SNOW_LOTUS_BATCH_AUDITS.add(this);
        }

        private static SnowLotusFixture open(GameTestHelper helper, BlockPos plant,
                BlockPos exposed, String batch) {
            SnowLotusFixture fixture = new SnowLotusFixture(helper, plant, exposed, batch);
            try {
                // The snapshot box reaches 5 above the exposed plant, one above the water source
                // cell in the fluid test, so the source block is restored as well.
                for (BlockPos pos : BlockPos.m_121940_(
                        plant.m_7918_(-SNOW_LOTUS_FIXTURE_RADIUS,
                                -1, -SNOW_LOTUS_FIXTURE_RADIUS),
                        exposed.m_7918_(SNOW_LOTUS_FIXTURE_RADIUS, 5,
                                SNOW_LOTUS_FIXTURE_RADIUS))) {
                    // A cell holding a block entity fails here, before any snapshot entry is
                    // written for it.
                    helper.m_246336_(fixture.level.m_7702_(pos) == null,
                            "The snow lotus fixture must not overwrite a block entity");
                    // Each entry is keyed by its own immutable position, because the position
                    // handed out by the iteration may be reused from one step to the next.
                    fixture.blocks.put(pos.m_7949_(), fixture.level.m_8055_(pos));
                }
                // Subscription happens only after the snapshot has finished; if that fails, close
                // restores the cells recorded so far and the failure is rethrown.
                MinecraftForge.EVENT_BUS.register(fixture);
                return fixture;
            } catch (RuntimeException | Error failure) {
                fixture.close();
                throw failure;
            }
        }

        /**
         * Marks the entity for the isolation hooks, tags it with this batch for the audit's tag
         * scan, and records it for removal on close.
         */
        private void track(Entity entity) {
            GameTestEntityIsolationHooks.markFixture(helper, entity,
                    "teldavo_gametest:snow_soul_lotus_target");
            entity.m_20049_(SNOW_LOTUS_BATCH_TAG + batch);
            entities.add(entity);
        }

        /**
         * The zombie is tracked before it joins the level, so even a failed join leaves a record
         * that close and the audit act on.
         */
        private Zombie zombie(BlockPos pos, String label) {
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            helper.m_246336_(zombie != null, "Expected zombie entity for " + label);
            if (zombie == null) {
                throw new IllegalStateException("Missing zombie: " + label);
            }
            track(zombie);
            level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
            return zombie;
        }

        /**
         * Tracks every item entity that newly joins this level inside the bounds while the fixture
         * is open, such as drops from water-broken plants. Entities loaded from disk and events
         * from other levels are ignored.
         */
        @SubscribeEvent
        public void onDropJoined(EntityJoinLevelEvent event) {
            if (closed || event.loadedFromDisk() || event.getLevel() != level) {
                return;
            }
            if (event.getEntity() instanceof ItemEntity item
                    && bounds.m_82390_(item.m_20182_())) {
                track(item);
            }
        }

        /**
         * Runs a delayed test body only while the fixture is open. Any failure closes the fixture
         * first and is then rethrown, so the scene is restored even when the test fails.
         */
        private void guarded(Runnable body) {
            if (closed) {
                return;
            }
            try {
                body.run();
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        /**
         * Restores the snapshot, removes tracked entities, unsubscribes, then marks the fixture
         * closed and drops it from the open set. The early return makes repeated calls harmless.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Flag 18 rather than 3: cells are written back without the neighbour notification
            // that the placement writes send.
            blocks.forEach((pos, state) -> level.m_7731_(pos, state, 18));
            // Iterates over a copy of the set. Players the level still lists are removed through
            // the level with reason DISCARDED; other entities are discarded unless already
            // removed.
            for (Entity entity : List.copyOf(entities)) {
                if (entity instanceof ServerPlayer player && level.m_6907_().contains(player)) {
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                } else if (!entity.m_213877_()) {
                    entity.m_146870_();
                }
            }
            MinecraftForge.EVENT_BUS.unregister(this);
            closed = true;
            SNOW_LOTUS_FIXTURES.remove(this);
        }
    }

    /**
     * Plants through the item's real use-on path against the top face of a fresh low field, using
     * the helper's test player, then asserts that the expected crop stands at age 0.
     */
    private static void plantSpiritSeedOnField(GameTestHelper helper, ServerLevel level,
            net.minecraft.world.item.Item seedItem, BlockPos cropPos, Block expectedCrop) {
        level.m_7731_(cropPos.m_7495_(), ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
        level.m_7731_(cropPos, Blocks.f_50016_.m_49966_(), 3);

        Player player = helper.m_177368_();
        ItemStack stack = new ItemStack(seedItem, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        InteractionResult result = seedItem.m_6225_(new UseOnContext(
                player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(cropPos.m_7495_()), Direction.UP, cropPos.m_7495_(), false)));

        helper.m_246336_(result.m_19077_(), "Spirit seed should plant through the real seed useOn path");
        BlockState planted = level.m_8055_(cropPos);
        helper.m_246336_(planted.m_60713_(expectedCrop), "Spirit seed should place the expected crop block");
        helper.m_246336_(
                planted.m_61143_(SpiritPlantCropBlock.AGE) == 0,
                "Spirit seed planting path should start the crop at age=0");
    }

    /**
     * Forces age 3 on a crop that is already planted, changing only AGE so the planted state's
     * other properties stay as placed.
     */
    private static void matureSpiritPlant(GameTestHelper helper, ServerLevel level, BlockPos cropPos,
            Block expectedCrop) {
        BlockState planted = level.m_8055_(cropPos);
        helper.m_246336_(planted.m_60713_(expectedCrop), "Expected a planted spirit crop before forcing mature age");
        level.m_7731_(cropPos, planted.m_61124_(SpiritPlantCropBlock.AGE, 3), 3);
    }

    /**
     * Returns ticks until one past the next multiple of interval. At time 1234 and interval 20,
     * the remainder is 14, so 6 ticks reach 1240 and the result is 7. At time 1240 the remainder
     * is 0, so it waits a full 20 and returns 21.
     */
    private static int nextFormationIntervalDelay(ServerLevel level, int interval) {
        int remainder = (int) (level.m_46467_() % interval);
        int ticks = remainder == 0 ? interval : interval - remainder;
        return ticks + 1;
    }

    /**
     * Sums matching stacks across all slots, so items split over several stacks count together.
     */
    private static int countItem(Container container, net.minecraft.world.item.Item item) {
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
     * Does the same sum over a drop list, used on the lists that the loot rolls return.
     */
    private static int countItem(List<ItemStack> stacks, net.minecraft.world.item.Item item) {
        return stacks.stream()
                .filter(stack -> stack.m_150930_(item))
                .mapToInt(ItemStack::m_41613_)
                .sum();
    }

    /**
     * Draws 4096 samples per tier from a source seeded with 11020 plus the tier index, so each
     * tier's sequence repeats from run to run. Every draw must be a floor or ceil of the scaled
     * count, and both averages must lie within 0.03 of the multiplier. At 1.25, single-drop values
     * are 1 or 2, so the average holds only if about a quarter of the draws round up.
     */
    private static void assertScaledYieldStatistics(
            GameTestHelper helper, double multiplier, int tierIndex) {
        RandomSource random = RandomSource.m_216335_(11_020L + tierIndex);
        long oneCountTotal = 0L;
        long threeCountTotal = 0L;
        for (int sample = 0; sample < HARVEST_YIELD_STAT_SAMPLES; sample++) {
            // Both counts come from one shared source, so the base-1 and base-3 draws interleave
            // within each sample.
            int oneCount = SpiritFieldBlock.scaledHarvestCount(1, multiplier, random);
            int threeCount = SpiritFieldBlock.scaledHarvestCount(3, multiplier, random);
            assertRoundedOutcome(helper, oneCount, multiplier, tierIndex, 1);
            assertRoundedOutcome(helper, threeCount, multiplier * 3.0D, tierIndex, 3);
            oneCountTotal += oneCount;
            threeCountTotal += threeCount;
        }
        double oneAverage = oneCountTotal / (double) HARVEST_YIELD_STAT_SAMPLES;
        // The base-3 total is divided by three times the sample count so it compares directly with
        // the multiplier. At 1.75 the values 5 or 6 should average about 5.25, which gives 1.75.
        double threeAverageMultiplier = threeCountTotal / (HARVEST_YIELD_STAT_SAMPLES * 3.0D);
        helper.m_246336_(Math.abs(oneAverage - multiplier) <= HARVEST_YIELD_STAT_TOLERANCE,
                "Single-drop yield average drifted at tier " + tierIndex + ": " + oneAverage);
        helper.m_246336_(
                Math.abs(threeAverageMultiplier - multiplier) <= HARVEST_YIELD_STAT_TOLERANCE,
                "Multi-drop yield average drifted at tier " + tierIndex
                        + ": " + threeAverageMultiplier);
    }

    /**
     * Accepts only the two integers around the scaled value. At 1.25 that is 1 or 2; at 3 x 1.75 =
     * 5.25 it is 5 or 6; at exactly 2.0 floor and ceil are equal, so only 2 passes.
     */
    private static void assertRoundedOutcome(
            GameTestHelper helper, int actual, double expected, int tierIndex, int baseCount) {
        int floor = (int) Math.floor(expected);
        int ceil = (int) Math.ceil(expected);
        helper.m_246336_(actual == floor || actual == ceil,
                "Yield count must be floor/ceil at tier " + tierIndex
                        + ", base " + baseCount);
    }

    /**
     * Checks real loot for each tier. A mature herb must yield a product rounded from base 1 times
     * the multiplier, averaging to the multiplier, while its seeds stay at base. A mature flower
     * on the high field is then checked against its scaled product range and unscaled seed range.
     */
    private static void assertActualFieldLootPaths(GameTestHelper helper,
            List<BlockState> fields, double[] multipliers) {
        ServerLevel level = helper.m_177100_();
        BlockPos cropPos = helper.m_177449_(new BlockPos(8, 3, 8));
        CropBlock herbCrop = (CropBlock) ModBlocks.HERB_CROP.get();
        BlockState matureHerb = herbCrop.m_52289_(herbCrop.m_7419_());
        for (int tier = 0; tier < fields.size(); tier++) {
            placeSpiritFieldCrop(level, cropPos, matureHerb, fields.get(tier));
            long productTotal = 0L;
            long seedTotal = 0L;
            for (int sample = 0; sample < ACTUAL_LOOT_STAT_SAMPLES; sample++) {
                // Computes the drop list with no block entity for the same placed cell in every
                // sample; between tiers only the field under the crop changes.
                List<ItemStack> drops = Block.m_49869_(matureHerb, level, cropPos, null);
                int products = countItem(drops, ModItems.HERB.get());
                int seeds = countItem(drops, ModItems.HERB_SEEDS.get());
                assertRoundedOutcome(helper, products, multipliers[tier], tier, 1);
                // Seeds stay within 0-2 at every tier, so the field multiplier applies to the
                // product only.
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
            // The seed average must stay close to 1 at every tier, the base seed mean.
            helper.m_246336_(Math.abs(seedAverage - 1.0D) <= ACTUAL_LOOT_SEED_TOLERANCE,
                    "Herb seed pool must remain centered on its base yield at tier "
                            + tier + ": " + seedAverage);
        }
        BlockState matureFlower = ModBlocks.SPIRIT_GATHERING_FLOWER.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3);
        // Tier index 2 is the high field with a 1.5x multiplier.
        int representativeTier = 2;
        // Uses the same crop cell, now with the flower on the high field.
        placeSpiritFieldCrop(level, cropPos, matureFlower, fields.get(representativeTier));
        long flowerTotal = 0L;
        long flowerSeedTotal = 0L;
        for (int sample = 0; sample < ACTUAL_LOOT_STAT_SAMPLES; sample++) {
            List<ItemStack> drops = Block.m_49869_(matureFlower, level, cropPos, null);
            int products = countItem(drops, ModItems.SPIRIT_GATHERING_FLOWER.get());
            int seeds = countItem(drops, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get());
            // Base 2 gives exactly 3.0, and base 3 gives 4.5, which rounds to 4 or 5; together
            // that makes 3 to 5.
            helper.m_246336_(products >= 3 && products <= 5,
                    "High-field spirit-plant products must be rounded from a 2-3 base count at 1.5x");
            helper.m_246336_(seeds >= 1 && seeds <= 3,
                    "Spirit-plant seed pool must remain at its base 1-3 range");
            flowerTotal += products;
            flowerSeedTotal += seeds;
        }
        double flowerAverage = flowerTotal / (double) ACTUAL_LOOT_STAT_SAMPLES;
        double flowerSeedAverage = flowerSeedTotal / (double) ACTUAL_LOOT_STAT_SAMPLES;
        // 3.75 is 1.5 times 2.5, the midpoint of the 2-3 base range.
        helper.m_246336_(
                Math.abs(flowerAverage - 3.75D) <= ACTUAL_LOOT_PRODUCT_TOLERANCE,
                "Actual SpiritPlantCropBlock product yield drifted on the high field: "
                        + flowerAverage);
        // 2.0 is the midpoint of the 1-3 seed range, unchanged by the field.
        helper.m_246336_(
                Math.abs(flowerSeedAverage - 2.0D) <= ACTUAL_LOOT_SEED_TOLERANCE,
                "Spirit-plant seed yield must remain centered on its base range: "
                        + flowerSeedAverage);
    }

    /**
     * Sets up a crop on a low field and requires bonemeal to be refused. The single item must stay
     * unused and the block state must stay exactly as placed.
     */
    private static void assertBonemealRejected(GameTestHelper helper, ServerLevel level,
            Player player, BlockPos cropPos, BlockState cropState) {
        level.m_7731_(cropPos.m_7495_(),
                ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
        level.m_7731_(cropPos, cropState, 3);
        helper.m_246336_(cropState.m_60734_() instanceof BonemealableBlock,
                "Bonemeal rejection fixture must use a bonemealable crop");
        BonemealableBlock crop = (BonemealableBlock) cropState.m_60734_();
        // Only the mod's own crops are asked directly whether they accept bonemeal; for vanilla
        // wheat, the refusal has to come from the full applyBonemeal path alone.
        if (cropState.m_60734_() instanceof SpiritPlantCropBlock
                || cropState.m_60713_(ModBlocks.HERB_CROP.get())) {
            helper.m_246336_(
                    !crop.m_7370_(level, cropPos, cropState, false),
                    "Custom spirit-field crops must reject direct bonemeal target checks");
        }
        ItemStack boneMeal = new ItemStack(Items.f_42499_);
        boolean applied = BoneMealItem.applyBonemeal(boneMeal, level, cropPos, player);
        helper.m_246336_(!applied,
                "Bonemeal should be rejected for every crop on a spirit field");
        helper.m_246336_(boneMeal.m_41613_() == 1,
                "Rejected spirit-field bonemeal must not be consumed");
        helper.m_246336_(level.m_8055_(cropPos).equals(cropState),
                "Rejected spirit-field bonemeal must not change crop state");
    }

    /**
     * Sums stack sizes of matching item entities in the search box, counting only entities whose
     * ids were captured at break time.
     */
    private static int countDroppedItem(ServerLevel level, BlockPos pos,
            net.minecraft.world.item.Item item, Set<UUID> droppedEntityIds) {
        AABB searchArea = new AABB(pos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        return level.m_45976_(ItemEntity.class, searchArea).stream()
                .filter(entity -> droppedEntityIds.contains(entity.m_20148_()))
                .filter(entity -> entity.m_32055_().m_150930_(item))
                .mapToInt(entity -> entity.m_32055_().m_41613_())
                .sum();
    }

    /**
     * Collects the ids of every item entity in the search box straight after a break, calling
     * m_32062_ on each before its id is added.
     */
    private static Set<UUID> droppedItemIds(ServerLevel level, BlockPos pos) {
        AABB searchArea = new AABB(pos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        Set<UUID> ids = new HashSet<>();
        for (ItemEntity entity : level.m_45976_(ItemEntity.class, searchArea)) {
            entity.m_32062_();
            ids.add(entity.m_20148_());
        }
        return ids;
    }

    /**
     * Discards every item entity in the search box; it is used before breaking and after counting.
     */
    private static void clearDroppedItems(ServerLevel level, BlockPos pos) {
        AABB searchArea = new AABB(pos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        level.m_45976_(ItemEntity.class, searchArea).forEach(Entity::m_146870_);
    }
}
