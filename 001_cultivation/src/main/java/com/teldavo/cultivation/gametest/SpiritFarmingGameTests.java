/*
 * Game tests for spirit farming: formation-driven harvesting and replanting, drop counts on spirit
 * field versus wild soil, random-tick growth, replanting and eating plant items, and the auras
 * that spirit plants put on living entities. Each test builds its own fixture with shared helpers
 * (supported blocks, formation activation, a chest, crops, zombies), then asserts at once or
 * schedules its checks for a later tick. Formation tests wait until just past the next formation
 * interval, which is computed from the level's game time. Aura tests purge and mark fixture
 * entities through the isolation hooks and remove the zombies they spawn; the yinyang test also
 * resets the static test hooks it sets on the aura handler.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;
import com.teldavo.cultivation.item.SpiritPlantItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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

/**
 * Registers the static test methods under the mod namespace; the template prefix is disabled, so
 * every test loads the shared sect_cleanup_empty structure by its plain name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritFarmingGameTests {

    /**
     * Ticks to wait after placing a crop before destroying it, so the level can settle before
     * drops are collected.
     */
    private static final int DROPPED_ENTITY_LOAD_SETTLE_TICKS = 20;
    /**
     * Ticks to wait after the block is destroyed before the dropped item entities are counted.
     */
    private static final int DROPPED_LOOT_ASSERT_DELAY_TICKS = 4;
    /**
     * Distance the crop's one-block box is grown by on every side when collecting, counting or
     * clearing dropped items, giving a 5x5x5 search volume.
     */
    private static final double DROPPED_LOOT_SEARCH_RADIUS = 2.0D;

    /**
     * Holds static tests only; there are no instances.
     */
    private SpiritFarmingGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestSelfReplantsMatureSpiritPlantFromDroppedSeeds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flag = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chest = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos crop = helper.m_177449_(new BlockPos(10, 3, 8));

        int radius = 5;
        activateManualTestFormation(helper, level, core, flag,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(), FormationType.FARM_HARVEST, radius);
        Container chestInventory = placeChest(helper, level, chest);
        plantSpiritSeedOnField(helper, level, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(), crop,
                ModBlocks.SPIRIT_GATHERING_FLOWER.get());
        matureSpiritPlant(helper, level, crop, ModBlocks.SPIRIT_GATHERING_FLOWER.get());

        // Runs one tick past the next interval boundary, so at least one farm-harvest pulse has
        // happened since setup.
        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
            BlockState replanted = level.m_8055_(crop);
            int plantCount = countItem(chestInventory, ModItems.SPIRIT_GATHERING_FLOWER.get());
            int seedCount = countItem(chestInventory, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get());
            helper.m_246336_(replanted.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                    "Farm harvest should replant a spirit-field crop from its own dropped seeds");
            helper.m_246336_(replanted.m_61143_(SpiritPlantCropBlock.AGE) == 0,
                    "Farm harvest should replant the self-seeded spirit plant at age=0");
            // A mature spirit-field crop drops 2-3 plants and the harvest stores all of them in
            // the chest.
            helper.m_246336_(plantCount >= 2 && plantCount <= 3,
                    "Spirit-field farm harvest should store 2-3 Spirit Gathering Flowers; got " + plantCount);
            // Spirit field drops 1-3 seeds and replanting spends one, which leaves 0-2. For
            // example, 1 dropped seed minus 1 planted gives 0 stored.
            helper.m_246336_(seedCount >= 0 && seedCount <= 2,
                    "Farm harvest should store 0-2 seeds after spending one dropped seed; got " + seedCount);
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestFallsBackToChestSeedForWildSpiritPlant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flag = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chest = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos crop = helper.m_177449_(new BlockPos(10, 3, 8));

        int radius = 5;
        activateManualTestFormation(helper, level, core, flag,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(), FormationType.FARM_HARVEST, radius);
        Container chestInventory = placeChest(helper, level, chest);
        chestInventory.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()));
        // The soil under the crop is the same block placeWildMatureCrop uses. The crop is set
        // directly at age 3 instead of being planted, so it counts as a wild mature plant.
        level.m_7731_(crop.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(crop, ModBlocks.SPIRIT_GATHERING_FLOWER.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3), 3);

        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
            BlockState replanted = level.m_8055_(crop);
            helper.m_246336_(replanted.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                    "Farm harvest should replant a wild spirit plant using the chest seed fallback");
            helper.m_246336_(replanted.m_61143_(SpiritPlantCropBlock.AGE) == 0,
                    "Chest-fallback replanting should reset the wild spirit plant to age=0");
            // One plant and no seeds match the wild-soil drop rule checked by
            // matureSpiritPlantOnWildSoilDropsSinglePlantOnly.
            helper.m_246336_(countItem(chestInventory, ModItems.SPIRIT_GATHERING_FLOWER.get()) == 1,
                    "Wild mature Spirit Gathering Flower should store exactly one plant");
            // The chest held exactly one seed, so 0 here shows it was spent on the replant.
            helper.m_246336_(countItem(chestInventory, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()) == 0,
                    "Wild spirit-plant replanting should spend the one chest fallback seed");
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void matureSpiritPlantOnSpiritFieldDropsBonusPlantsAndSeeds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos crop = helper.m_177449_(new BlockPos(8, 3, 8));
        placeSpiritFieldCrop(level, crop, ModBlocks.SPIRIT_GATHERING_FLOWER.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));

        // The settle delay lets the level process the new crop before the break.
        helper.m_177306_(DROPPED_ENTITY_LOAD_SETTLE_TICKS, () -> {
            // Removes any items already lying nearby, so the ID snapshot taken just after the
            // break holds only this crop's drops.
            clearDroppedItems(level, crop);
            helper.m_246336_(level.m_46961_(crop, true),
                    "Destroying a mature spirit-field crop should succeed");
            // Captured right after the break. The later count filters by these IDs, so items that
            // arrive within the radius afterwards are not counted.
            Set<UUID> droppedEntityIds = droppedItemIds(level, crop);
            helper.m_177306_(DROPPED_LOOT_ASSERT_DELAY_TICKS, () -> {
                int plantCount = countDroppedItem(level, crop, ModItems.SPIRIT_GATHERING_FLOWER.get(), droppedEntityIds);
                int seedCount = countDroppedItem(level, crop, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(), droppedEntityIds);
                // Cleared before asserting, so a failed assertion still leaves no loose items for
                // later tests.
                clearDroppedItems(level, crop);
                helper.m_246336_(plantCount >= 2 && plantCount <= 3,
                        "Mature spirit-field crop should drop 2-3 plants; got " + plantCount);
                // A mature crop on spirit field must yield at least one seed, which the
                // self-replanting farm test depends on.
                helper.m_246336_(seedCount >= 1 && seedCount <= 3,
                        "Mature spirit-field crop should drop 1-3 seeds; got " + seedCount);
                helper.m_177412_();
            });
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void matureSpiritPlantOnWildSoilDropsSinglePlantOnly(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos crop = helper.m_177449_(new BlockPos(8, 3, 8));
        // Soil that is not spirit field, so the crop counts as grown on wild soil.
        level.m_7731_(crop.m_7495_(), Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(crop, ModBlocks.SPIRIT_GATHERING_FLOWER.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3), 3);

        helper.m_177306_(DROPPED_ENTITY_LOAD_SETTLE_TICKS, () -> {
            clearDroppedItems(level, crop);
            helper.m_246336_(level.m_46961_(crop, true),
                    "Destroying a mature wild-soil spirit crop should succeed");
            Set<UUID> droppedEntityIds = droppedItemIds(level, crop);
            helper.m_177306_(DROPPED_LOOT_ASSERT_DELAY_TICKS, () -> {
                int plantCount = countDroppedItem(level, crop, ModItems.SPIRIT_GATHERING_FLOWER.get(), droppedEntityIds);
                int seedCount = countDroppedItem(level, crop, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(), droppedEntityIds);
                clearDroppedItems(level, crop);
                helper.m_246336_(plantCount == 1,
                        "Mature wild-soil spirit crop should drop exactly one plant; got " + plantCount);
                helper.m_246336_(seedCount == 0,
                        "Mature wild-soil spirit crop should not drop seeds; got " + seedCount);
                helper.m_177412_();
            });
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestSkipsImmatureSpiritPlantOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flag = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chest = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos crop = helper.m_177449_(new BlockPos(10, 3, 8));

        int radius = 5;
        activateTestFormation(helper, level, core, flag,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(), FormationType.FARM_HARVEST, radius);
        Container chestInventory = placeChest(helper, level, chest);
        // A chest seed is supplied so the test can show the harvest does not spend it when it
        // skips the crop.
        chestInventory.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()));
        placeSpiritFieldCrop(level, crop, ModBlocks.SPIRIT_GATHERING_FLOWER.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 2));

        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
            BlockState crop_state = level.m_8055_(crop);
            helper.m_246336_(crop_state.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                    "Immature spirit plant should remain planted");
            // Age 2 checked exactly: the harvest neither resets the crop nor advances it.
            helper.m_246336_(crop_state.m_61143_(SpiritPlantCropBlock.AGE) == 2,
                    "Farm harvest should not reset immature spirit plant age");
            helper.m_246336_(countItem(chestInventory, ModItems.SPIRIT_GATHERING_FLOWER.get()) == 0,
                    "Farm harvest should not store a plant item from an immature spirit plant");
            helper.m_246336_(countItem(chestInventory, ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()) == 1,
                    "Farm harvest should not spend a seed when skipping an immature spirit plant");
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void witherGrowthRandomTickPathAdvancesSpiritPlantOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flag = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos crop = helper.m_177449_(new BlockPos(10, 3, 8));

        int radius = 5;
        activateTestFormation(helper, level, core, flag,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_WITHER_GROWTH_FLAG.get().m_49966_(), FormationType.WITHER_GROWTH, radius);
        placeSpiritFieldCrop(level, crop, ModBlocks.SPIRIT_GATHERING_FLOWER.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 0));

        BlockState field = level.m_8055_(crop.m_7495_());
        // Both blocks must report random ticking; otherwise the world would never call the path
        // the loop below drives.
        helper.m_246336_(field.m_60823_(), "Spirit field should be randomly ticking for wither growth");
        helper.m_246336_(level.m_8055_(crop).m_60823_(),
                "Spirit plant crop should be randomly ticking for wither growth");
        // A fixed seed makes the sequence of random ticks the same on every run.
        RandomSource random = RandomSource.m_216335_(1111L);
        // Up to 512 random ticks, stopping at the first one that moves the age off 0. If none
        // does, the assertion below fails.
        for (int i = 0; i < 512 && level.m_8055_(crop).m_61143_(SpiritPlantCropBlock.AGE) == 0; i++) {
            level.m_8055_(crop).m_222972_(level, crop, random);
        }
        helper.m_246336_(level.m_8055_(crop).m_61143_(SpiritPlantCropBlock.AGE) > 0,
                "Wither-growth randomTick path should advance a spirit plant on spirit field");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void farmHarvestReplantsMatureHerbCropOnSpiritField(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flag = helper.m_177449_(new BlockPos(8, 3, 5));
        BlockPos chest = helper.m_177449_(new BlockPos(8, 3, 11));
        BlockPos crop = helper.m_177449_(new BlockPos(10, 3, 8));

        int radius = 5;
        activateTestFormation(helper, level, core, flag,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                ModBlocks.SUPREME_FARM_HARVEST_FLAG.get().m_49966_(), FormationType.FARM_HARVEST, radius);
        Container chestInventory = placeChest(helper, level, chest);
        // The herb seed in the chest gives the harvest a seed to replant with.
        chestInventory.m_6836_(0, new ItemStack(ModItems.HERB_SEEDS.get()));
        CropBlock herbCrop = (CropBlock) ModBlocks.HERB_CROP.get();
        // The crop is placed in its mature state, taken from its own max-age bound, so the harvest
        // treats it as ready.
        placeSpiritFieldCrop(level, crop, herbCrop.m_52289_(herbCrop.m_7419_()));

        helper.m_177306_(nextFormationIntervalDelay(level, 20), () -> {
            BlockState replanted = level.m_8055_(crop);
            helper.m_246336_(replanted.m_60713_(ModBlocks.HERB_CROP.get()),
                    "Farm harvest should replant herb_crop on the same spirit-field cell");
            // Reads the age through the CropBlock's own accessor, because the herb crop may not
            // use the spirit-plant AGE property.
            helper.m_246336_(herbCrop.m_52305_(replanted) == 0,
                    "Farm harvest should replant herb_crop at age=0");
            helper.m_246336_(countItem(chestInventory, ModItems.HERB.get()) == 1,
                    "Farm harvest should store one mature herb item");
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void spiritPlantItemReplantsMatureCropOnlyOnAllowedSoils(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var profile = new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001104"),
                "SpiritPlantUse");
        ServerPlayer player = FakePlayerFactory.get(level, profile);
        // Cleared before any use, so each item use runs with that ability flag off.
        player.m_150110_().f_35937_ = false;
        SpiritPlantItem plantItem = (SpiritPlantItem) ModItems.SPIRIT_GATHERING_FLOWER.get();

        assertReplants(helper, level, player, plantItem, helper.m_177449_(new BlockPos(4, 3, 4)),
                Blocks.f_50440_.m_49966_(), true, "wild grass soil");
        assertReplants(helper, level, player, plantItem, helper.m_177449_(new BlockPos(7, 3, 4)),
                Blocks.f_50093_.m_49966_(), false, "vanilla farmland");
        assertReplants(helper, level, player, plantItem, helper.m_177449_(new BlockPos(10, 3, 4)),
                ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), true, "spirit field");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void spiritGatheringFlowerFoodAddsThirtyQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var profile = new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001112"),
                "SpiritPlantFoodQi");
        ServerPlayer player = FakePlayerFactory.get(level, profile);
        player.m_150110_().f_35937_ = false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player should have cultivation data");
        // Stops here if no cultivation data is present, so the code below never dereferences a
        // null.
        if (data == null) {
            return;
        }
        data.setRealm(Realm.QI_REFINING);
        // Qi starts at zero, so the amount read afterwards is exactly what the food added.
        data.setCurrentQi(0L);

        ItemStack stack = new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 2);
        // Calls the item's finish-using step directly, with no eating animation, so the effect
        // applies at once.
        stack.m_41720_().m_5922_(stack, level, player);

        helper.m_246336_(data.getCurrentQi() == 30L, "Eating Spirit Gathering Flower should add exactly 30 qi");
        helper.m_246336_(stack.m_41613_() == 1, "Eating Spirit Gathering Flower should consume one plant item");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void bloodGanodermaFoodRefusesAtTwoHealth(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var profile = new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001113"),
                "BloodPlantFood");
        ServerPlayer player = FakePlayerFactory.get(level, profile);
        player.m_150110_().f_35937_ = false;
        // Health set to 2.0, the edge the message describes as refused at or below 2 HP.
        player.m_21153_(2.0F);

        SpiritPlantItem item = (SpiritPlantItem) ModItems.BLOOD_GANODERMA.get();
        ItemStack stack = new ItemStack(item, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        // The use result is unwrapped from its holder so it can be checked for whether the
        // interaction was consumed.
        InteractionResult result = item.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        helper.m_246336_(!result.m_19077_(),
                "Blood Ganoderma should refuse eating when player health is at or below 2 HP");
        helper.m_246336_(stack.m_41613_() == 1, "Refused Blood Ganoderma should not consume the stack");
        helper.m_246336_(!player.m_21023_(MobEffects.f_19600_),
                "Refused Blood Ganoderma should not grant Strength");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritFarmingLivingEntityBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void bloodGanodermaAuraOnlyDamagesWildMaturePlant(GameTestHelper helper) {
        // Clears fixture entities left by earlier tests in this batch before new zombies are
        // spawned.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos fieldPlant = helper.m_177449_(new BlockPos(5, 3, 8));
        // The two plants are nine blocks apart, so each zombie lies within reach of its own plant
        // only.
        BlockPos wildPlant = helper.m_177449_(new BlockPos(14, 3, 8));

        placeSpiritFieldCrop(level, fieldPlant, ModBlocks.BLOOD_GANODERMA.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        placeWildMatureCrop(level, wildPlant, ModBlocks.BLOOD_GANODERMA.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));

        Zombie fieldZombie = spawnZombie(helper, level, fieldPlant.m_122030_(2), "field blood ganoderma aura target");
        Zombie wildZombie = spawnZombie(helper, level, wildPlant.m_122030_(2), "wild blood ganoderma aura target");
        float fieldBefore = fieldZombie.m_21223_();
        float wildBefore = wildZombie.m_21223_();

        // Pulses each plant once, synchronously, so health can be compared right away without
        // waiting for the handler's own schedule.
        SpiritPlantAuraHandler.pulsePlantForGameTest(level, fieldPlant);
        SpiritPlantAuraHandler.pulsePlantForGameTest(level, wildPlant);

        helper.m_246336_(fieldZombie.m_21223_() == fieldBefore,
                "Blood Ganoderma planted on spirit field should not damage nearby living entities");
        helper.m_246336_(wildZombie.m_21223_() < wildBefore,
                "Wild Blood Ganoderma should damage a zombie within 3 blocks");
        // Zombies are removed before success, so later tests in the batch start without them.
        fieldZombie.m_146870_();
        wildZombie.m_146870_();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritFarmingLivingEntityBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void netherworldBloomBlocksUndeadTargetAndDrivesZombieAway(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos plant = helper.m_177449_(new BlockPos(6, 3, 8));
        placeWildMatureCrop(level, plant, ModBlocks.NETHERWORLD_BLOOM.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));

        var profile = new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001114"),
                "NetherPlantTarget");
        ServerPlayer player = FakePlayerFactory.get(level, profile);
        // Stands the fake player just off the plant, so it counts as a nearby player when the
        // zombie tries to target it.
        player.m_7678_(plant.m_123341_() + 1.5D, plant.m_123342_(), plant.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player,
                "teldavo_gametest:spirit_farming_fixture");
        // Clears a stone-floored, two-high path from 4 to 14 blocks along one axis, so the zombie
        // has open ground to move away on.
        prepareFlatRunway(level, plant.m_122030_(4), plant.m_122030_(14));

        Zombie zombie = spawnZombie(helper, level, plant.m_122030_(4), "netherworld bloom fleeing zombie");
        // Cleanup is shared by the scheduled check and the catch block, so the zombie and fake
        // player are removed on every exit.
        Runnable cleanup = () -> {
            zombie.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        };
        try {
            LivingChangeTargetEvent targetEvent = new LivingChangeTargetEvent(
                zombie, player, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
            // Sends a synthetic target-change event through the handler directly. A null new
            // target afterwards means the handler cancelled the targeting.
            SpiritPlantAuraHandler.onChangeTarget(targetEvent);
            helper.m_246336_(targetEvent.getNewTarget() == null,
                "Netherworld Bloom should block a new undead active target on nearby players");

            Vec3 plantCenter = Vec3.m_82512_(plant);
            double before = zombie.m_20182_().m_82557_(plantCenter);
            final double[] furthest = {before};
            // Horizontal vector from the plant to the zombie; the height difference is ignored so
            // the push is judged on the ground plane.
            Vec3 horizontalAway = new Vec3(zombie.m_20185_() - plantCenter.f_82479_, 0.0D,
                    zombie.m_20189_() - plantCenter.f_82481_);
            Vec3 movementBeforePulse = zombie.m_20184_();
            SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant);
            // The change in motion caused by the pulse alone, found by subtracting the motion
            // recorded just before it.
            Vec3 pulseImpulse = zombie.m_20184_().m_82546_(movementBeforePulse);
            // The length check avoids normalizing a zero vector when the zombie stands over the
            // plant. A positive dot product means the push points away from the plant.
            helper.m_246336_(horizontalAway.m_82556_() > 1.0E-8D
                    && pulseImpulse.m_82526_(horizontalAway.m_82541_()) > 0.0D,
                "Netherworld Bloom should immediately push nearby undead away from the plant");
            // Track the furthest squared distance reached on every tick.
            helper.m_177423_(() ->
                furthest[0] = Math.max(furthest[0], zombie.m_20182_().m_82557_(plantCenter)));

            // After 30 ticks the largest distance seen must exceed the starting distance by more
            // than 1.0E-4 squared blocks, so rounding drift alone does not pass.
            helper.m_177306_(30L, () -> {
                try {
                    helper.m_246336_(furthest[0] > before + 1.0E-4D,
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "snowSoulLotusFreezeBatch", m_177047_ = 2L, m_177042_ = 420)
    public static void snowSoulLotusWildAuraAccumulatesFreezeAndDamagesZombie(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos plant = helper.m_177449_(new BlockPos(8, 3, 8));
        placeWildMatureCrop(level, plant, ModBlocks.SNOW_SOUL_LOTUS.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        Zombie zombie = spawnZombie(helper, level, plant.m_122030_(2), "snow soul lotus freeze target");
        // Raises health to 100, so the zombie lives through the freeze long enough to be measured.
        immobilizeFreezeTarget(zombie);
        // Puts the zombie back at the same block centre with zero motion every tick, so it stays
        // inside the aura.
        keepFreezeTargetStable(helper, zombie, plant.m_122030_(2));

        float beforeHealth = zombie.m_21223_();
        SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant);
        helper.m_177306_(50L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        helper.m_177306_(100L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        helper.m_177306_(150L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        helper.m_177306_(200L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        helper.m_177306_(250L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        scheduleSnowSoulLotusFreezeSteps(helper, level, plant, 10, 320);
        helper.m_177306_(320L, () -> {
            int frozenTicks = zombie.m_146888_();
            // The probes are read only for the failure message; they make no assertion of their
            // own.
            boolean wildPlant = SpiritPlantAuraHandler.isWildMatureSnowSoulLotusForGameTest(level, plant);
            int nearbyTargets = SpiritPlantAuraHandler.nearbySnowSoulLotusFreezeTargetsForGameTest(level, plant);
            // This diagnostic call applies one more freeze step before the assertions run.
            int immediateHits = SpiritPlantAuraHandler.applySnowSoulLotusFreezeStepForGameTest(level, plant);
            // The accumulated frozen ticks must reach the zombie's required threshold, which is
            // read from the entity, not a fixed number.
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
            helper.m_246336_(zombie.m_21223_() < beforeHealth,
                "Fully frozen target should take vanilla freeze damage from accumulated frozen ticks");
            zombie.m_146870_();
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "snowSoulLotusImmunityBatch", m_177047_ = 2L, m_177042_ = 420)
    public static void snowSoulLotusFoodImmunityBlocksWildAuraFreeze(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos plant = helper.m_177449_(new BlockPos(8, 3, 8));
        placeWildMatureCrop(level, plant, ModBlocks.SNOW_SOUL_LOTUS.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        var profile = new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001115"),
                "SnowLotusFood");
        ServerPlayer player = FakePlayerFactory.get(level, profile);
        ItemStack food = new ItemStack(ModItems.SNOW_SOUL_LOTUS.get());
        // Eats the lotus food directly to confirm the food path sets the same immunity check the
        // aura consults.
        food.m_41720_().m_5922_(food, level, player);
        helper.m_246336_(SpiritPlantAuraHandler.hasPowderSnowFreezeImmunityForGameTest(player),
            "Eating Snow Soul Lotus should grant the same freeze immunity checked by the aura");

        Zombie controlZombie = spawnZombie(helper, level, plant.m_122025_(2), "snow soul lotus immunity control target");
        Zombie immuneZombie = spawnZombie(helper, level, plant.m_122030_(2), "snow soul lotus immune target");
        immobilizeFreezeTarget(controlZombie);
        immobilizeFreezeTarget(immuneZombie);
        keepFreezeTargetStable(helper, controlZombie, plant.m_122025_(2));
        keepFreezeTargetStable(helper, immuneZombie, plant.m_122030_(2));
        // Gives the zombie the same immunity for 1200 ticks, well past the 320-tick check.
        SpiritPlantAuraHandler.grantPowderSnowFreezeImmunity(immuneZombie, 1200);
        SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant);
        helper.m_177306_(50L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        helper.m_177306_(100L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        helper.m_177306_(150L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        helper.m_177306_(200L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        helper.m_177306_(250L, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        // Unlike the freeze test, this drives the handler's active-lotus tick from the server
        // every 10 ticks, not freeze steps aimed at one plant.
        scheduleSnowSoulLotusActiveTicks(helper, level, 10, 320);
        helper.m_177306_(320L, () -> {
            helper.m_246336_(controlZombie.m_146888_() >= controlZombie.m_146891_(),
                "Wild Snow Soul Lotus should still freeze a non-immune control target");
            // Zero means the immune zombie gained no frozen ticks at all, not merely fewer than
            // the threshold.
            helper.m_246336_(immuneZombie.m_146888_() == 0,
                "Targets on the Snow Soul Lotus food immunity path should not accumulate frozen ticks from the wild aura");
            controlZombie.m_146870_();
            immuneZombie.m_146870_();
            // The fake player is also removed, so it does not linger in later tests of the batch.
            player.m_146870_();
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritFarmingLivingEntityBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void yinyangFlowerAuraAppliesEffectToLivingEntity(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos plant = helper.m_177449_(new BlockPos(8, 3, 8));
        placeWildMatureCrop(level, plant, ModBlocks.YINYANG_FLOWER.get()
                .m_49966_()
                .m_61124_(SpiritPlantCropBlock.AGE, 3));
        Zombie zombie = spawnZombie(helper, level, plant.m_122030_(2), "yinyang flower aura target");
        stabilizeAuraTarget(zombie);

        // These are static hooks on the aura handler. They stay set for other tests until
        // resetGameTestHooks runs in the finally block.
        SpiritPlantAuraHandler.setYinyangChanceForGameTest(1.0D);
        SpiritPlantAuraHandler.setYinyangYangForGameTest(Boolean.TRUE);
        // Several pulses at spread delays give the effect more than one chance to land, even if
        // one pulse misses the target.
        for (int delay : new int[] {1, 3, 5, 7, 10, 14, 18, 22}) {
            helper.m_177306_(delay, () -> SpiritPlantAuraHandler.pulsePlantForGameTest(level, plant));
        }
        helper.m_177306_(26L, () -> {
            try {
                boolean applied = zombie.m_21023_(MobEffects.f_19619_)
                    || zombie.m_21023_(MobEffects.f_19609_);
                helper.m_246336_(applied, "Yinyang Flower aura should apply a yin or yang effect to a nearby living entity");
                helper.m_177412_();
            } finally {
                // Resets the hooks even when the assertion fails, so forced chance and side do not
                // leak into later tests.
                SpiritPlantAuraHandler.resetGameTestHooks();
                zombie.m_146870_();
            }
        });
    }

    /**
     * Prepares an aura target: sets two flags, raises max health and current health to 100 when
     * the attribute exists, and puts an item in the head slot with a 0.0 drop chance so it is
     * never dropped.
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
     * Places the given soil, clears the block above to air, and uses a two-item plant stack on the
     * soil's top face. A success must place a mature crop and leave one item; a refusal must leave
     * air and both items.
     */
    private static void assertReplants(GameTestHelper helper, ServerLevel level, ServerPlayer player, SpiritPlantItem plantItem,
                                       BlockPos soil, BlockState soilState, boolean expectedSuccess, String label) {
        // The crop goes on the block above the clicked soil, so that is the position checked
        // afterwards.
        BlockPos target = soil.m_7494_();
        level.m_7731_(soil, soilState, 3);
        level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
        ItemStack stack = new ItemStack(plantItem, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        InteractionResult result = plantItem.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(soil), Direction.UP, soil, false)));
        if (expectedSuccess) {
            helper.m_246336_(result.m_19077_(), "Replanting on " + label + " should consume the interaction");
            BlockState planted = level.m_8055_(target);
            helper.m_246336_(planted.m_60713_(ModBlocks.SPIRIT_GATHERING_FLOWER.get()),
                    "Replanting on " + label + " should place Spirit Gathering Flower");
            // Replanting a plant item places the mature state, unlike seeds, which start at age 0.
            helper.m_246336_(planted.m_61143_(SpiritPlantCropBlock.AGE) == 3,
                    "Replanting on " + label + " should place the mature age=3 state");
            helper.m_246336_(stack.m_41613_() == 1,
                    "Replanting on " + label + " should consume exactly one plant item");
        } else {
            helper.m_246336_(!result.m_19077_(), "Replanting on " + label + " should reject the interaction");
            helper.m_246336_(level.m_8055_(target).m_60795_(),
                    "Rejected replanting on " + label + " should leave the target air block unchanged");
            helper.m_246336_(stack.m_41613_() == 2,
                    "Rejected replanting on " + label + " should not consume the plant item");
        }
    }

    /**
     * Puts a support block under the given position and clears the position itself, then spawns a
     * zombie at the block centre. The zombie is marked as a fixture before it is added, so
     * purgeFixture can find it.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level, BlockPos pos, String label) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // Creating the entity may return null. The assertion records it, and the throw stops the
        // caller before it dereferences the result.
        helper.m_246336_(zombie != null, "Expected zombie entity for " + label);
        if (zombie == null) {
            throw new IllegalStateException("Zombie entity was null for " + label);
        }
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, zombie,
            "teldavo_gametest:spirit_farming_fixture");
        level.m_7967_(zombie);
        return zombie;
    }

    /**
     * Same preparation as stabilizeAuraTarget, plus a scoreboard tag and a support-type block
     * placed two blocks above the zombie's position.
     */
    private static void immobilizeFreezeTarget(Zombie zombie) {
        zombie.m_21557_(true);
        zombie.m_7311_(0);
        if (zombie.m_21051_(Attributes.f_22276_) != null) {
            zombie.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
            zombie.m_21153_(100.0F);
        }
        // Tags the entity so other code can pick out freeze-test targets by name.
        zombie.m_20049_("teldavo_gametest:snow_soul_lotus_target");
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
        zombie.m_21409_(EquipmentSlot.HEAD, 0.0F);
        zombie.m_9236_().m_7731_(zombie.m_20183_().m_6630_(2), Blocks.f_50069_.m_49966_(), 3);
    }

    private static void keepFreezeTargetStable(GameTestHelper helper, Zombie zombie, BlockPos pos) {
        // The check for a living zombie stops the per-tick reset from moving a dead or removed
        // entity.
        helper.m_177423_(() -> {
            if (zombie.m_6084_()) {
                zombie.m_7311_(0);
                zombie.m_20256_(Vec3.f_82478_);
                zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            }
        });
    }

    /**
     * Schedules the handler's active-lotus tick every 10 ticks, inclusive of both ends. For 10 and
     * 320 that is 32 calls.
     */
    private static void scheduleSnowSoulLotusActiveTicks(GameTestHelper helper, ServerLevel level, int firstDelay, int lastDelay) {
        for (int delay = firstDelay; delay <= lastDelay; delay += 10) {
            helper.m_177306_(delay, () ->
                    SpiritPlantAuraHandler.tickActiveSnowSoulLotusesForGameTest(level.m_7654_()));
        }
    }

    /**
     * Same schedule as scheduleSnowSoulLotusActiveTicks, but each call applies one freeze step for
     * the given plant.
     */
    private static void scheduleSnowSoulLotusFreezeSteps(GameTestHelper helper, ServerLevel level, BlockPos plantPos,
                                                         int firstDelay, int lastDelay) {
        for (int delay = firstDelay; delay <= lastDelay; delay += 10) {
            helper.m_177306_(delay, () ->
                    SpiritPlantAuraHandler.applySnowSoulLotusFreezeStepForGameTest(level, plantPos));
        }
    }

    /**
     * Clears a rectangle between the two corners, in either order. For each column it lays a
     * support block one below start's height and sets the two blocks above it to air. The y of end
     * is ignored.
     */
    private static void prepareFlatRunway(ServerLevel level, BlockPos start, BlockPos end) {
        int minX = Math.min(start.m_123341_(), end.m_123341_());
        int maxX = Math.max(start.m_123341_(), end.m_123341_());
        int minZ = Math.min(start.m_123343_(), end.m_123343_());
        int maxZ = Math.max(start.m_123343_(), end.m_123343_());
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos floor = new BlockPos(x, start.m_123342_() - 1, z);
                level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
                level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /**
     * Activates a formation through the core's generated-array configuration, with the flag and
     * radius given as a one-entry map. The formation must then report the expected type as active.
     */
    private static FormationCorePlateBlockEntity activateTestFormation(GameTestHelper helper, ServerLevel level,
                                                                       BlockPos core, BlockPos flag, BlockState coreState,
                                                                       BlockState flagState, FormationType expectedType,
                                                                       int radius) {
        placeSupported(level, core, coreState);
        placeSupported(level, flag, flagState);
        BlockEntity blockEntity = level.m_7702_(core);
        // If this fails, the cast on the next statement still runs and throws, so the test stops
        // here either way.
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core plate block entity");
        FormationCorePlateBlockEntity coreBe = (FormationCorePlateBlockEntity) blockEntity;
        boolean configured = coreBe.configureGeneratedSectArray("Spirit Farming Formation Test",
                Map.of(flag, radius), radius);
        helper.m_246336_(configured, "Formation should configure successfully for spirit farming test");
        helper.m_246336_(coreBe.hasActiveFormation(expectedType),
                "Formation should activate " + expectedType.id() + " for spirit farming test");
        return coreBe;
    }

    /**
     * Activates a formation through the same steps a player would take: fill the core's qi, link
     * the flag, set its radius, then call tryActivate. Each step is asserted.
     */
    private static FormationCorePlateBlockEntity activateManualTestFormation(GameTestHelper helper, ServerLevel level,
                                                                             BlockPos core, BlockPos flag,
                                                                             BlockState coreState, BlockState flagState,
                                                                             FormationType expectedType, int radius) {
        placeSupported(level, core, coreState);
        placeSupported(level, flag, flagState);
        BlockEntity blockEntity = level.m_7702_(core);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core plate block entity for manual activation");
        FormationCorePlateBlockEntity coreBe = (FormationCorePlateBlockEntity) blockEntity;
        // Filling to max qi first means activation is not refused for lack of qi.
        coreBe.addQi(coreBe.getMaxQi());
        helper.m_246336_(flagState.m_60734_() instanceof FormationFlagBlock,
                "Manual activation test flag should be a formation flag");
        FormationFlagBlock flagBlock = (FormationFlagBlock) flagState.m_60734_();
        // The flag must be linked before its radius can be set, since the radius is set per linked
        // flag position.
        helper.m_246336_(coreBe.linkFlag(flag, flagBlock) == FormationCorePlateBlockEntity.LinkFlagResult.SUCCESS,
                "Manual formation setup should link the farm-harvest flag");
        helper.m_246336_(coreBe.setFlagEffectRadius(flag, radius),
                "Manual formation setup should set the requested farm-harvest radius");
        FormationCorePlateBlockEntity.ActivationResult activation = coreBe.tryActivate();
        helper.m_246336_(activation.kind() == FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS,
                "Manual formation setup should activate through tryActivate");
        helper.m_246336_(coreBe.hasActiveFormation(expectedType),
                "Manual formation setup should activate " + expectedType.id());
        return coreBe;
    }

    /**
     * Puts a support block under the position first, so the placed block has something solid under
     * it.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, state, 3);
    }

    /**
     * Places a chest on a support block and returns its block entity as a Container, so tests can
     * fill and count slots directly.
     */
    private static Container placeChest(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        placeSupported(level, pos, Blocks.f_50087_.m_49966_());
        BlockEntity blockEntity = level.m_7702_(pos);
        helper.m_246336_(blockEntity instanceof Container, "Test chest should expose a container");
        return (Container) blockEntity;
    }

    /**
     * Puts the crop on spirit-field soil. The drop and harvest tests treat crops placed here as
     * field-grown.
     */
    private static void placeSpiritFieldCrop(ServerLevel level, BlockPos pos, BlockState cropState) {
        level.m_7731_(pos.m_7495_(), ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
        level.m_7731_(pos, cropState, 3);
    }

    /**
     * Puts the crop on the soil block the wild-plant tests use. Paired with a mature state, it
     * counts as a wild mature plant.
     */
    private static void placeWildMatureCrop(ServerLevel level, BlockPos pos, BlockState cropState) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(pos, cropState, 3);
    }

    /**
     * Clears the crop position to air, then uses a single seed on the top face of the spirit-field
     * block below. The crop must appear at age 0.
     */
    private static void plantSpiritSeedOnField(GameTestHelper helper, ServerLevel level, Item seedItem, BlockPos pos,
                                               Block expectedCrop) {
        level.m_7731_(pos.m_7495_(), ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);

        // The helper's test player, not a fake player from the factory, does the planting.
        Player player = helper.m_177368_();
        ItemStack stack = new ItemStack(seedItem, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        InteractionResult result = seedItem.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos.m_7495_()), Direction.UP, pos.m_7495_(), false)));
        helper.m_246336_(result.m_19077_(), "Spirit seed should plant through the real seed useOn path");

        BlockState planted = level.m_8055_(pos);
        helper.m_246336_(planted.m_60713_(expectedCrop), "Spirit seed should place the expected crop block");
        helper.m_246336_(planted.m_61143_(SpiritPlantCropBlock.AGE) == 0,
                "Spirit seed planting path should start the crop at age=0");
    }

    private static void matureSpiritPlant(GameTestHelper helper, ServerLevel level, BlockPos pos,
                                          Block expectedCrop) {
        BlockState planted = level.m_8055_(pos);
        helper.m_246336_(planted.m_60713_(expectedCrop), "Expected a planted spirit crop before forcing mature age");
        // Keeps every other property of the planted state and only sets AGE to 3, the mature value
        // the other tests use.
        level.m_7731_(pos, planted.m_61124_(SpiritPlantCropBlock.AGE, 3), 3);
    }

    // Ticks until just past the next multiple of the formation interval.
    private static int nextFormationIntervalDelay(ServerLevel level, int interval) {
        // Example with interval 20: at game time 47 the remainder is 7, so 13 ticks reach 60 and
        // the method returns 14. At game time 60 the remainder is 0, so it returns 21, one tick
        // past 80.
        int remainder = (int) (level.m_46467_() % interval);
        int ticks = remainder == 0 ? interval : interval - remainder;
        return ticks + 1;
    }

    /**
     * Sums stack sizes over all slots holding the item, so drops split across several slots are
     * counted together.
     */
    private static int countItem(Container chest, Item item) {
        int count = 0;
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            ItemStack stack = chest.m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Counts only item entities whose UUID is in the snapshot and whose stack is the item, adding
     * stack sizes, not entity counts.
     */
    private static int countDroppedItem(ServerLevel level, BlockPos cropPos, Item item, Set<UUID> droppedEntityIds) {
        AABB area = new AABB(cropPos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        return level.m_45976_(ItemEntity.class, area).stream()
                .filter(entity -> droppedEntityIds.contains(entity.m_20148_()))
                .filter(entity -> entity.m_32055_().m_150930_(item))
                .mapToInt(entity -> entity.m_32055_().m_41613_())
                .sum();
    }

    /**
     * Snapshots the UUIDs of item entities near the crop and calls a method on each entity before
     * recording its ID.
     */
    private static Set<UUID> droppedItemIds(ServerLevel level, BlockPos cropPos) {
        AABB area = new AABB(cropPos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        Set<UUID> ids = new HashSet<>();
        for (ItemEntity entity : level.m_45976_(ItemEntity.class, area)) {
            entity.m_32062_();
            ids.add(entity.m_20148_());
        }
        return ids;
    }

    /**
     * Removes every item entity in the search box, whatever it holds.
     */
    private static void clearDroppedItems(ServerLevel level, BlockPos cropPos) {
        AABB area = new AABB(cropPos).m_82400_(DROPPED_LOOT_SEARCH_RADIUS);
        level.m_45976_(ItemEntity.class, area).forEach(Entity::m_146870_);
    }
}
