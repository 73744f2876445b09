/*
 * Game tests for sect automation: herbal plots, Mining Hall journeys and pick upgrades, and the
 * Ore Refining passive for fake players and NPCs. Every sect test builds a Fixture that purges
 * leftover fixture entities, creates a fresh generated sect in the shared SectSavedData, and
 * spawns tagged NPC members. Each test then drives the saved data's game-test entry points
 * directly rather than waiting on natural ticking, and checks the world, warehouse and entity
 * state afterwards. Each test tears its fixture down in a finally block, or in both callback paths
 * of the asynchronous upgrade test, so sect records and entities do not leak into later batches.
 * Player refining tests use a PlayerFixture around a fake player whose cultivation data holds the
 * passive and a chosen Qi amount.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTaskMarketRules;
import com.teldavo.cultivation.cultivation.spell.OreRefiningHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the class-name prefix turned off, the TEMPLATE string is used as the structure name exactly
 * as written, so every test here loads the same shared empty structure.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectHGameTests {
    /**
     * Shared structure name that every test's annotation points at; it gives each test an empty
     * area to place soil, ore and NPCs in.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag handed to GameTestEntityIsolationHooks.markFixture for each spawned NPC, so that
     * purgeFixture can recognise and remove them between tests.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_h_fixture";

    private SectHGameTests() {
    }

    /**
     * Checks that the plot ledger rejects a footprint containing a player-placed cell, accepts the
     * same footprint once that record is forgotten, and that a save and load round trip keeps
     * exactly one plot.
     */
    @GameTest(m_177043_ = "sectH1PlotBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void herbalPlotRejectsArtificialGroundAndPersistsFixedCap(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "h1-plot");
        try {
            // Lays a 7x7 soil square whose corner sits at relative (2, 2, 2), with open space
            // above each cell.
            BlockPos origin = fixture.prepareDirtPlot(2, 2, 7);
            // Recording only the corner cell as player-placed is enough to disqualify the entire
            // 7x7 footprint.
            fixture.data.recordJourneyPlayerPlacedBlock(fixture.level, origin, Blocks.f_50493_.m_49966_());
            helper.m_246336_(!fixture.data.addHerbalPlotForGameTest(fixture.level, fixture.sect.id, origin, 7),
                    "A player/automation-authored soil cell must reject the whole farm footprint");
            // Forgetting the record turns the corner back into natural ground, so the identical
            // call below must now succeed.
            fixture.data.forgetJourneyPlayerPlacedBlock(origin);
            helper.m_246336_(fixture.data.addHerbalPlotForGameTest(fixture.level, fixture.sect.id, origin, 7),
                    "The same natural 7x7 footprint should become eligible after ledger cleanup");
            // Serialising into an empty tag and loading it gives an independent SectSavedData, so
            // the counts read below come only from persisted fields and not from live state.
            SectSavedData reloaded = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.herbalPlotCountForGameTest(fixture.sect.id) == 1
                            && reloaded.herbalPlotTargetForGameTest(fixture.sect.id) == 1,
                    "The one-to-three plot cap and chosen plot must survive save/load without expansion");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks the throttled tilling rate: a single work step on a freshly added plot converts
     * exactly one cell, and that cell is the plot origin.
     */
    @GameTest(m_177043_ = "sectH1TillBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void herbalPlotTillsExactlyOneVisibleCellPerWorkStep(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "h1-till");
        try {
            BlockPos origin = fixture.prepareDirtPlot(2, 2, 7);
            helper.m_246336_(fixture.data.addHerbalPlotForGameTest(fixture.level, fixture.sect.id, origin, 7),
                    "Expected natural plot fixture");
            fixture.data.workHerbalPlotForGameTest(fixture.level, fixture.sect.id, 0);
            // Scans the whole 7x7 square at soil height; a count of 49 would mean the step tilled
            // everything at once.
            int fields = countBlock(fixture.level, origin, 7, ModBlocks.LOW_SPIRIT_FIELD.get());
            helper.m_246336_(fields == 1 && fixture.level.m_8055_(origin).m_60713_(ModBlocks.LOW_SPIRIT_FIELD.get()),
                    "One throttled work step must visibly till one cell, never the full 7x7 instantly");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Puts a crop at the highest age on tilled ground and checks that a single work step leaves
     * the same crop block at the spot with its age back at zero.
     */
    @GameTest(m_177043_ = "sectH1ReplantBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void matureSpiritCropUsesFakePlayerAndReplantsAgeZero(GameTestHelper helper) {
        Fixture fixture = herbalFixture(helper, "h1-replant");
        try {
            // farmOrigin is the soil corner, so the cell directly above it is where a crop stands.
            BlockPos cropPos = fixture.farmOrigin.m_7494_();
            SpiritPlantCropBlock crop = (SpiritPlantCropBlock) ModBlocks.SPIRIT_GATHERING_FLOWER.get();
            // AGE 3 is the value this test treats as mature; flag 3 both updates neighbours and
            // sends the change to clients.
            fixture.level.m_7731_(cropPos, crop.m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3), 3);
            // With the plot already fully tilled by herbalFixture, this step's work falls on the
            // mature crop rather than on tilling.
            fixture.data.workHerbalPlotForGameTest(fixture.level, fixture.sect.id, 0);
            helper.m_246336_(fixture.level.m_8055_(cropPos).m_60713_(crop)
                            && crop.m_52305_(fixture.level.m_8055_(cropPos)) == 0,
                    "A mature spirit crop must be harvested through protection and replanted at age zero");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Same mature-crop setup as the replant test, but checks instead that at least one of the
     * crop's items ends up counted in the sect warehouse.
     */
    @GameTest(m_177043_ = "sectH1WarehouseBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void herbalHarvestDepositsProduceIntoSectWarehouse(GameTestHelper helper) {
        Fixture fixture = herbalFixture(helper, "h1-warehouse");
        try {
            BlockPos cropPos = fixture.farmOrigin.m_7494_();
            SpiritPlantCropBlock crop = (SpiritPlantCropBlock) ModBlocks.SPIRIT_GATHERING_FLOWER.get();
            fixture.level.m_7731_(cropPos, crop.m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3), 3);
            fixture.data.workHerbalPlotForGameTest(fixture.level, fixture.sect.id, 0);
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id,
                            ModItems.SPIRIT_GATHERING_FLOWER.get()) > 0,
                    "Harvested cultivation produce must enter the real sect warehouse");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Needs no fixture or world, only the item registries and the task-market rules.
     */
    @GameTest(m_177043_ = "sectH1TaskBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 40)
    public static void allTwelveSpiritPlantsAndSeedsRemainValidTaskGoods(GameTestHelper helper) {
        // Pairs products and seeds by index, so SPIRIT_PLANT_SEEDS must hold at least as many
        // entries as SPIRIT_PLANT_ITEMS or get(i) throws; the message names the failing index.
        for (int i = 0; i < ModItems.SPIRIT_PLANT_ITEMS.size(); i++) {
            helper.m_246336_(SectTaskMarketRules.isCuratedRequestItem(ModItems.SPIRIT_PLANT_ITEMS.get(i).get())
                            && SectTaskMarketRules.isCuratedRequestItem(ModItems.SPIRIT_PLANT_SEEDS.get(i).get()),
                    "Spirit plant product and seed pair " + i + " must both be task-market goods");
        }
        helper.m_177412_();
    }

    /**
     * Full mining journey: begin a MINE journey, acquire the prepared ore, tick until it is
     * broken, settle the cargo, then check the warehouse and that the same entity is still found
     * under the worker's UUID.
     */
    @GameTest(m_177043_ = "sectH2MineBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 180)
    public static void realMiningBreakReturnsCargoWithSameNpcUuid(GameTestHelper helper) {
        Fixture fixture = miningFixture(helper, "h2-mine");
        try {
            // Ore at relative (14, 3, 8), enclosed on four sides, with an open standing cell on
            // its lower-x side.
            BlockPos ore = fixture.prepareOreTarget(14, 8, Blocks.f_49997_);
            UUID actorId = fixture.worker.m_20148_();
            // An empty stack is passed as the journey's item here; the protected-ore test passes a
            // one-item stack instead.
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actorId,
                            SectSavedData.JourneyKind.MINE, ItemStack.f_41583_),
                    "Mining Hall worker must enter the inherited physical journey chain");
            // An x of ore x minus 0.5 puts the worker at the centre of the open cell beside the
            // ore, so the scanner searches from right next to it.
            fixture.worker.m_7678_(ore.m_123341_() - 0.5D, ore.m_123342_(), ore.m_123343_() + 0.5D, 0.0F, 0.0F);
            helper.m_246336_(fixture.data.acquireJourneyTargetForGameTest(fixture.level, fixture.sect.id, fixture.worker),
                    "The local mining scanner must acquire the real exposed ore");
            // A required count of 1 means breaking a single block completes the journey's quota.
            fixture.data.setJourneyRequiredCountForGameTest(fixture.sect.id, actorId, 1);
            // The acquired target may differ from the prepared ore, so the worker is moved next to
            // whichever block the scanner actually picked.
            BlockPos target = fixture.data.journeyTargetPosForGameTest(fixture.sect.id, actorId);
            fixture.worker.m_7678_(target.m_123341_() - 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, 0.0F, 0.0F);
            // 32 ticks gives the journey time to reach and break its target; a break that needs
            // more ticks shows up as the block-still-present failure below.
            for (int tick = 0; tick < 32; tick++) {
                fixture.data.tickNpcJourney(fixture.worker);
            }
            helper.m_246336_(fixture.level.m_8055_(target).m_60795_(),
                    "Mining work must actually break the selected world block");
            // Settling is what moves the cargo into the warehouse, so the coal count must be read
            // after this call, not before.
            boolean settled = fixture.data.settleJourneyDataLayerForGameTest(fixture.level, fixture.sect.id, actorId);
            int coal = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42413_);
            // Looks the UUID up in the level rather than reusing the field, so the check fails if
            // the settled journey left a different or replacement entity under that id.
            Entity returned = fixture.level.m_8791_(actorId);
            helper.m_246336_(settled && coal >= 1 && returned == fixture.worker,
                    "Real cargo must reach the warehouse and the exact departing UUID must return [settled="
                            + settled + ", coal=" + coal + ", returned="
                            + (returned == null ? "null" : returned.getClass().getSimpleName())
                            + ", sameRef=" + (returned == fixture.worker)
                            + ", workerAlive=" + fixture.worker.m_6084_()
                            + ", workerRemoved=" + fixture.worker.m_213877_() + "]");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Asynchronous test: it waits until the sect lookup resolves the loaded worker, then runs
     * three pick upgrades in a row, checking warehouse consumption, the equipped item and the
     * overhead bubble after each one.
     */
    @GameTest(m_177043_ = "sectH2UpgradeBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 90)
    public static void miningPickUpgradesWoodStoneIronDiamondWithSyncedHand(GameTestHelper helper) {
        Fixture fixture = miningFixture(helper, "h2-upgrade");
        // A master and an elder assigned to MINING give the sect a fixed leadership; the assertion
        // message ties this to keeping a Mining Hall elder in place while the test waits on ticks.
        fixture.npc(SectRole.MASTER, 4, 5, "h2-upgrade-stable-master");
        WanderingCultivatorEntity miningChief = fixture.npc(SectRole.ELDER, 5, 5, "h2-upgrade-stable-mining-chief");
        helper.m_246336_(fixture.data.assignDepartmentForGameTest(fixture.sect.id, miningChief.m_20148_(),
                        SectDepartmentType.MINING),
                "The async pick-upgrade fixture must keep a stable Mining Hall elder");
        // A one-element array so both lambdas can share and flip the same flag; whichever callback
        // sets it first owns cleanup, and the other then does nothing.
        boolean[] finished = {false};
        // Run the upgrades once the sect lookup resolves the loaded worker by its UUID.
        helper.m_177423_(() -> {
            // Returns quietly until findLoadedNpcMember hands back this exact worker instance, and
            // also once the flag is set, so the upgrades run only once.
            if (finished[0]
                    || fixture.data.findLoadedNpcMember(fixture.level, fixture.sect.id, fixture.worker.m_20148_()) != fixture.worker) {
                return;
            }
            finished[0] = true;
            try {
                // Index tier - 1 pairs each material with the pick expected at that tier:
                // materials[0] with picks[0] for tier 1, and so on up to tier 3.
                Item[] materials = {Items.f_42594_, Items.f_42416_, Items.f_42415_};
                Item[] picks = {Items.f_42427_, Items.f_42385_, Items.f_42390_};
                // Starts from the item equipped by miningFixture; each pass should raise the
                // returned tier by exactly one.
                for (int tier = 1; tier <= 3; tier++) {
                    // Fresh stock is added on every pass and usage is measured as before minus
                    // after, so leftovers from an earlier tier cannot hide a wrong deduction; tier
                    // 2 needs exactly 3 of materials[1] and 2 sticks.
                    fixture.data.addWarehouseStackForGameTest(fixture.sect.id,
                            new ItemStack(materials[tier - 1], 3));
                    fixture.data.addWarehouseStackForGameTest(fixture.sect.id,
                            new ItemStack(Items.f_42398_, 2));
                    int materialBefore = fixture.data.warehouseItemCountForGameTest(fixture.sect.id,
                            materials[tier - 1]);
                    int sticksBefore = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42398_);
                    int upgradedTier = fixture.data.upgradeMiningPickForGameTest(fixture.level,
                            fixture.sect.id, fixture.worker.m_20148_());
                    int materialAfter = fixture.data.warehouseItemCountForGameTest(fixture.sect.id,
                            materials[tier - 1]);
                    int sticksAfter = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42398_);
                    helper.m_246336_(upgradedTier == tier,
                            "Mining recipe must advance to tier " + tier + " [actual=" + upgradedTier + "]");
                    helper.m_246336_(materialBefore - materialAfter == 3,
                            "Mining recipe must consume three tier materials at tier " + tier
                                    + " [before=" + materialBefore + ", after=" + materialAfter + "]");
                    helper.m_246336_(sticksBefore - sticksAfter == 2,
                            "Mining recipe must consume two sticks at tier " + tier
                                    + " [before=" + sticksBefore + ", after=" + sticksAfter + "]");
                    // Reads the entity's own main-hand slot, so this passes only when the upgrade
                    // reached the loaded entity and not only the saved record.
                    helper.m_246336_(fixture.worker.m_6844_(EquipmentSlot.MAINHAND).m_150930_(picks[tier - 1]),
                            "Loaded worker hand must visibly sync mining pick tier " + tier);
                    helper.m_246336_(SectNpcOverheadBubbleRules.lineMatchesContext(
                                    fixture.worker.getSectOverheadBubbleLineId(),
                                    SectNpcOverheadBubbleRules.Context.MINING_HALL),
                            "Loaded worker bubble must visibly sync Mining Hall context at tier " + tier);
                }
            } catch (RuntimeException | Error failure) {
                // Any assertion or runtime failure still removes the fixture before it is
                // rethrown, because there is no finally around this callback.
                fixture.cleanup();
                throw failure;
            }
            // Cleanup happens before success is reported, so the sect and its NPCs are gone before
            // the next test starts.
            fixture.cleanup();
            helper.m_177412_();
        });
        // Timeout path: if the lookup still has not matched after 40 ticks, well inside the
        // 90-tick limit, this cleans up and fails with a clear message.
        helper.m_177306_(40L, () -> {
            if (finished[0]) {
                return;
            }
            // Setting the flag here stops the waiting callback from running the upgrades after the
            // fixture has been torn down.
            finished[0] = true;
            fixture.cleanup();
            helper.m_177284_("Fresh mining worker never entered production UUID lookup within 40 ticks");
        });
    }

    /**
     * The ore is recorded as player-placed and set directly as the execution target; one journey
     * tick must then report it protected and leave the block in place.
     */
    @GameTest(m_177043_ = "sectH2ProtectedBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void artificialOreIsProtectedFromMiningExecution(GameTestHelper helper) {
        Fixture fixture = miningFixture(helper, "h2-protected");
        try {
            BlockPos ore = fixture.prepareOreTarget(14, 8, Blocks.f_49997_);
            // The placed-block record is what marks this ore as protected, with no change to the
            // block itself.
            fixture.data.recordJourneyPlayerPlacedBlock(fixture.level, ore, Blocks.f_49997_.m_49966_());
            UUID actorId = fixture.worker.m_20148_();
            fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actorId,
                    SectSavedData.JourneyKind.MINE, new ItemStack(Items.f_42413_));
            // Skips the scanner and forces this exact block as the target, so the protection check
            // is the only thing that can stop the break; the final argument is passed as null.
            fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id, actorId, ore, null);
            fixture.worker.m_7678_(ore.m_123341_() - 0.5D, ore.m_123342_(), ore.m_123343_() + 0.5D, 0.0F, 0.0F);
            // One tick is enough for execution to reach the target, which the position set just
            // above puts within reach.
            fixture.data.tickNpcJourney(fixture.worker);
            helper.m_246336_(fixture.data.journeyBlockProtectedForGameTest(fixture.level, fixture.sect.id, ore)
                            && fixture.level.m_8055_(ore).m_60713_(Blocks.f_49997_),
                    "Ledger-authored ore must be rejected before FakePlayer break execution");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * One raw ore in the warehouse and a worker with Qi: a production tick must teach the worker
     * Ore Refining, and one refine must leave exactly one result item in the warehouse.
     */
    @GameTest(m_177043_ = "sectH2NpcRefineBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void miningHallAutoLearnsAndRefinesWarehouseOre(GameTestHelper helper) {
        Fixture fixture = miningFixture(helper, "h2-npc-refine");
        try {
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_151050_));
            // 40 Qi, with 100 as the second argument, covers an eight-Qi refine several times
            // over.
            fixture.worker.setCombatQiForGameTest(40L, 100L);
            // The spell is learned through this production tick rather than by a direct learn
            // call, which is the automatic path under test.
            fixture.data.tickMiningProductionForGameTest(fixture.level, fixture.sect.id);
            helper.m_246336_(fixture.worker.getSpellIds().contains(Spell.ORE_REFINING.id()),
                    "A Mining Hall member must automatically know Ore Refining");
            // The worker's own inventory is empty here, so this refine can only draw from the
            // warehouse.
            helper.m_246336_(fixture.data.tryRefineMiningNpc(fixture.level, fixture.worker)
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42416_) == 1,
                    "The auto-trained NPC must refine one real warehouse ore into its recipe result");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Two ores in slot 0 and 24 Qi: one trigger must refine exactly one ore and drop Qi from 24 to
     * 16, which is a cost of 8.
     */
    @GameTest(m_177043_ = "sectH3InventoryBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void oreRefiningPlayerInventoryConsumesOneAndEightQi(GameTestHelper helper) {
        PlayerFixture fixture = playerFixture(helper, "h3-inventory", 24L);
        try {
            // Slot 0 lies in the main inventory that countPlayerItem sums over.
            fixture.player.m_150109_().m_6836_(0, new ItemStack(Items.f_151050_, 2));
            helper.m_246336_(Spell.ORE_REFINING.type() == SpellType.PASSIVE
                            && Spell.ORE_REFINING.tier() == ItemTier.MID
                            && OreRefiningHelper.tryRefinePlayerNow(fixture.player, fixture.data),
                    "Ore Refining must be a mid-tier passive and refine one main-inventory ore");
            // All three results must hold together: a second ore refined, or a different Qi cost,
            // would change the counts.
            helper.m_246336_(countPlayerItem(fixture.player, Items.f_151050_) == 1
                            && countPlayerItem(fixture.player, Items.f_42416_) == 1
                            && fixture.data.getCurrentQi() == 16L,
                    "One trigger must consume exactly one ore and exactly eight Qi");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Puts ore inside a storage bag's saved container and checks that refining works through the
     * bag and that the change is stored back on the same bag stack.
     */
    @GameTest(m_177043_ = "sectH3BagBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void oreRefiningScansAndPersistsStorageBagContainer(GameTestHelper helper) {
        PlayerFixture fixture = playerFixture(helper, "h3-bag", 24L);
        try {
            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_MID.get();
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = StorageBagItem.loadContainer(bag, bagItem.tier());
            // Two ores in bag slot 5 are saved into the bag before it goes into player slot 4, so
            // the refiner sees them only through the bag's stored contents.
            contents.m_6836_(5, new ItemStack(Items.f_151053_, 2));
            StorageBagItem.saveContainer(bag, contents);
            fixture.player.m_150109_().m_6836_(4, bag);
            helper.m_246336_(OreRefiningHelper.tryRefinePlayerNow(fixture.player, fixture.data),
                    "The passive must scan StorageBagItem through its public load/save API");
            // Reloads from the same ItemStack, so the counts reflect what the refiner saved: one
            // input left and one output, with no extra copy.
            SimpleContainer saved = StorageBagItem.loadContainer(bag, bagItem.tier());
            helper.m_246336_(countContainer(saved, Items.f_151053_) == 1
                            && countContainer(saved, Items.f_42417_) == 1,
                    "Bag input and output must persist in the same bag without duplication");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Uses an ore item that is not matched by the raw tag; it must still count as refinable, and
     * refine, because its smelting result carries an ingot or gem tag.
     */
    @GameTest(m_177043_ = "sectH3ModdedPredicateBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void recipeResultIngotPathAcceptsNonRawTaggedOre(GameTestHelper helper) {
        PlayerFixture fixture = playerFixture(helper, "h3-result-tag", 24L);
        try {
            // Only this one ore is in the inventory, so a success below can only come from it.
            fixture.player.m_150109_().m_6836_(0, new ItemStack(Items.f_41836_));
            helper.m_246336_(OreRefiningHelper.isRefinable(fixture.level, new ItemStack(Items.f_41836_))
                            && OreRefiningHelper.tryRefinePlayerNow(fixture.player, fixture.data)
                            && countPlayerItem(fixture.player, Items.f_42417_) == 1,
                    "A non-raw-tag ore must be accepted when its smelting result is forge:ingots/gems");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * With 7 Qi, one short of the cost of 8, the refine must return false and leave the input, the
     * output and the Qi exactly as they were.
     */
    @GameTest(m_177043_ = "sectH3NoQiBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void insufficientQiLeavesOreAndContainersUntouched(GameTestHelper helper) {
        PlayerFixture fixture = playerFixture(helper, "h3-no-qi", 7L);
        try {
            // Two inputs make a partial change easy to spot: any count other than 2 means
            // something was consumed.
            fixture.player.m_150109_().m_6836_(0, new ItemStack(Items.f_151051_, 2));
            helper.m_246336_(!OreRefiningHelper.tryRefinePlayerNow(fixture.player, fixture.data)
                            && countPlayerItem(fixture.player, Items.f_151051_) == 2
                            && countPlayerItem(fixture.player, Items.f_151052_) == 0
                            && fixture.data.getCurrentQi() == 7L,
                    "Below eight Qi, input, output, and Qi must all remain unchanged");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * The worker holds one ore in its personal inventory and the warehouse holds a different ore;
     * one refine must use the personal ore, spend 8 Qi, and leave the warehouse untouched.
     */
    @GameTest(m_177043_ = "sectH3NpcPriorityBatch", templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 80)
    public static void npcRefinesPersonalInventoryBeforeWarehouse(GameTestHelper helper) {
        Fixture fixture = miningFixture(helper, "h3-npc-priority");
        try {
            fixture.worker.setCombatQiForGameTest(40L, 100L);
            // Personal slot 0 holds the ore expected to be picked first.
            fixture.worker.m_35311_().m_6836_(0, new ItemStack(Items.f_151050_));
            // A different ore type in the warehouse lets the checks below tell which source the
            // refine drew from.
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_151053_));
            helper.m_246336_(fixture.worker.learnSectHallSpell(Spell.ORE_REFINING)
                            && fixture.data.tryRefineMiningNpc(fixture.level, fixture.worker),
                    "A Mining Hall NPC must be able to execute its specialized passive");
            // 40 minus 32 confirms a single charge of 8 Qi, and the warehouse ore count staying at
            // 1 confirms it was not touched.
            helper.m_246336_(countContainer(fixture.worker.m_35311_(), Items.f_42416_) == 1
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151053_) == 1
                            && fixture.worker.getCurrentQi() == 32L,
                    "NPC priority is personal inventory first; one success spends exactly eight Qi");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Builds a default-radius sect with an outer-disciple HERBAL worker and a 7x7 plot that is
     * tilled in full before returning, so tests can place crops on finished fields.
     */
    private static Fixture herbalFixture(GameTestHelper helper, String salt) {
        Fixture fixture = fixture(helper, salt);
        fixture.worker = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, salt + "-worker");
        fixture.data.assignDepartmentForGameTest(fixture.sect.id, fixture.worker.m_20148_(), SectDepartmentType.HERBAL);
        fixture.farmOrigin = fixture.prepareDirtPlot(2, 2, 7);
        helper.m_246336_(fixture.data.addHerbalPlotForGameTest(fixture.level, fixture.sect.id,
                        fixture.farmOrigin, 7),
                "Expected herbal plot fixture");
        // Runs 49 work steps, one per cell at the one-cell-per-step rate checked by the till test,
        // which tills the whole 7x7 plot.
        for (int cell = 0; cell < 7 * 7; cell++) {
            fixture.data.workHerbalPlotForGameTest(fixture.level, fixture.sect.id, 0);
        }
        return fixture;
    }

    /**
     * Builds a radius-1 sect with an outer-disciple MINING worker and gives it a starting
     * main-hand item for the journey and upgrade tests.
     */
    private static Fixture miningFixture(GameTestHelper helper, String salt) {
        Fixture fixture = fixture(helper, salt, 1);
        fixture.worker = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, salt + "-worker");
        fixture.data.assignDepartmentForGameTest(fixture.sect.id, fixture.worker.m_20148_(), SectDepartmentType.MINING);
        // Sets the starting pick in the main hand; the upgrade test expects the first upgrade from
        // here to return tier 1.
        fixture.worker.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42422_));
        return fixture;
    }

    /**
     * Default planned radius of 8, used by the herbal and plot tests.
     */
    private static Fixture fixture(GameTestHelper helper, String salt) {
        return fixture(helper, salt, 8);
    }

    /**
     * Purges fixture entities left from earlier runs first, then creates a new sect centred on
     * relative (8, 3, 8) with the given planned radius.
     */
    private static Fixture fixture(GameTestHelper helper, String salt, int plannedRadius) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        // The seed is a fixed base plus the salt's hash, so each test name gives a repeatable,
        // mostly distinct sect; a negative hash only shifts the long value down.
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(level,
                1_191_000L + salt.hashCode(), center, true, plannedRadius);
        return new Fixture(helper, level, data, sect);
    }

    /**
     * Builds a fake player with a fixed UUID derived from the salt, places it at the structure
     * centre, and sets up Ore Refining learned, enabled and holding the given Qi.
     */
    private static PlayerFixture playerFixture(GameTestHelper helper, String salt, long qi) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // A name-based UUID gives the same id for the same salt on every run, so each test always
        // uses the same profile.
        UUID id = UUID.nameUUIDFromBytes(("sect-h-player:" + salt).getBytes(StandardCharsets.UTF_8));
        // The factory can return an existing fake player for the same profile, so its previous
        // state is reset just below.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, "SectHRefiner"));
        // Inventory is reset here and again in cleanup so that item counts start from only what
        // the test itself inserts.
        player.m_150109_().m_6211_();
        BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // If the capability is missing, the assertion records the reason and the throw ends setup,
        // since nothing after it can work without cultivation data.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player must expose cultivation capability");
        if (data == null) {
            throw new IllegalStateException("Missing cultivation capability");
        }
        // Learning, enabling and setting Qi together are everything tryRefinePlayerNow needs in
        // these tests; the Qi level alone decides the outcome of the no-Qi test.
        data.learnSpell(Spell.ORE_REFINING);
        data.setSpellEnabled(Spell.ORE_REFINING, true);
        data.setCurrentQi(qi);
        return new PlayerFixture(level, player, data);
    }

    /**
     * Counts matching blocks in a size-by-size square at the origin's height; a size of 7 checks
     * 49 cells. Returns 0 when none match.
     */
    private static int countBlock(ServerLevel level, BlockPos origin, int size, Block block) {
        int count = 0;
        for (int dx = 0; dx < size; dx++) {
            for (int dz = 0; dz < size; dz++) {
                if (level.m_8055_(origin.m_7918_(dx, 0, dz)).m_60713_(block)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sums stack sizes of the given item across the inventory's item list, so two stacks of 3 give
     * 6.
     */
    private static int countPlayerItem(ServerPlayer player, Item item) {
        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Sums stack sizes of the given item over every slot of the container; used for bag contents
     * and NPC inventories.
     */
    private static int countContainer(SimpleContainer container, Item item) {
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
     * Per-test state for a sect scenario: the level, saved data and sect record, plus every NPC
     * spawned through npc(), tracked for removal.
     */
    private static final class Fixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        /**
         * Holds every NPC created by npc(), so cleanup can remove their membership and entities
         * even when an assertion fails midway.
         */
        private final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        /**
         * Set by herbalFixture and miningFixture; left null in fixtures built directly with
         * fixture().
         */
        private WanderingCultivatorEntity worker;
        /**
         * Set only by herbalFixture; the tests that read it build their fixture through that
         * helper.
         */
        private BlockPos farmOrigin;

        private Fixture(GameTestHelper helper, ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
        }

        /**
         * Creates an NPC at the centre of relative cell (x, 3, z), gives it sect membership, tags
         * it for isolation, adds it to the level and registers it in the saved data, in that
         * order.
         */
        private WanderingCultivatorEntity npc(SectRole role, int x, int z, String salt) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected SECT-H NPC fixture");
            if (npc == null) {
                throw new IllegalStateException("Missing NPC entity type");
            }
            // A random UUID per call keeps NPCs from different tests or reruns from sharing an id,
            // so the UUID-based lookups resolve only this entity.
            npc.m_20084_(UUID.randomUUID());
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            // Adding 0.5 to x and z places the NPC at the centre of the block cell rather than on
            // its corner.
            npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            npc.m_21557_(true);
            npc.m_21530_();
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, sect.center);
            // Tagged before being added to the level, so purgeFixture can find it even if a later
            // step fails.
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(npc), "SECT-H NPC fixture must enter the level");
            // Registering after the entity enters the level lets the saved data's member record
            // refer to a live entity; the extra arguments are passed as null.
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
            npcs.add(npc);
            return npc;
        }

        /**
         * Fills a size-by-size square at relative y 2 with soil, cornered at (x, z), and sets the
         * block above each cell; returns the corner as the plot origin.
         */
        private BlockPos prepareDirtPlot(int x, int z, int size) {
            BlockPos origin = helper.m_177449_(new BlockPos(x, 2, z));
            for (int dx = 0; dx < size; dx++) {
                for (int dz = 0; dz < size; dz++) {
                    BlockPos soil = origin.m_7918_(dx, 0, dz);
                    level.m_7731_(soil, Blocks.f_50493_.m_49966_(), 3);
                    // The cell above each soil block is set too, since the replant tests place
                    // crops at that height.
                    level.m_7731_(soil.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            return origin;
        }

        /**
         * Places the ore, encloses it above, below and on two horizontal sides, and leaves one
         * side cell open with room to stand and a solid floor as the worker's position.
         */
        private BlockPos prepareOreTarget(int x, int z, Block ore) {
            BlockPos target = helper.m_177449_(new BlockPos(x, 3, z));
            level.m_7731_(target, ore.m_49966_(), 3);
            level.m_7731_(target.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(target.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(target.m_122012_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(target.m_122019_(), Blocks.f_50069_.m_49966_(), 3);
            // This side cell is the one that callers stand the worker in, by using the target's x
            // minus 0.5.
            BlockPos work = target.m_122024_();
            level.m_7731_(work, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(work.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(work.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            return target;
        }

        /**
         * Removes every tracked NPC from the sect ledger and from the world, then lets the saved
         * data decide whether the now-empty sect is destroyed, and finally purges tagged entities.
         */
        private void cleanup() {
            // Loops over an immutable copy, so the loop does not depend on the live list while
            // members are being removed.
            for (WanderingCultivatorEntity npc : List.copyOf(npcs)) {
                data.removeNpcMember(npc);
                // Skips entities that are already removed, so calling this again after a partial
                // cleanup is harmless.
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
            }
            // Runs after all members are unregistered, so the empty-membership check sees no
            // members for this sect.
            data.markDestroyedIfNoNpcMembers(sect.id);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Holds the fake player and its cultivation data for the refining tests.
     */
    private record PlayerFixture(ServerLevel level, ServerPlayer player, CultivationData data) {
        private void cleanup() {
            // The inventory is reset before quarantine so no items are left on a fake player that
            // may be reused for the same profile.
            player.m_150109_().m_6211_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }
}
