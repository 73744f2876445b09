/*
 * Game tests for sect rules about refining materials and demon materials. They check the task
 * market's catalogue, tiers and gather/hunt split. They check which beasts count as hunt targets,
 * and how refining-hall bounties are deduplicated, suppressed by linked chest stock, escrowed and
 * refunded. They also check that a 256-item task survives save and reload and overflows a full
 * warehouse, and how journeys recognise and mine embedded ore blocks. The SectSavedData tests
 * share one pattern: get the level's data, mutate it through the ForGameTest hooks, and rebuild it
 * by passing the result of m_7176_ on a fresh CompoundTag to SectSavedData.load. Each test passes
 * only if every condition it checks is true.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers every test under the mod namespace, and because of PrefixGameTestTemplate(false) the
 * template names given in each annotation are used as written, without a class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RefiningMaterialSectGameTests {

    /**
     * Holds only static tests, so it is never instantiated.
     */
    private RefiningMaterialSectGameTests() {
    }

    /**
     * Pure rule-table check with no world setup: the empty cleanup template only gives the test a
     * place to run.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void taskMarketTiersMaterialsAndOnlyDelegatesNaturalOreBlocks(GameTestHelper helper) {
        // Every ore and every processed metal of the batch must be curated; losing any one entry
        // fails the whole conjunction and reports the single message.
        helper.m_246336_(SectTaskMarketRules.isCuratedRequestItem(ModItems.REFINED_IRON.get())
                        && SectTaskMarketRules.isCuratedRequestItem(ModItems.XUAN_IRON_ORE.get())
                        && SectTaskMarketRules.isCuratedRequestItem(ModItems.XUAN_IRON.get())
                        && SectTaskMarketRules.isCuratedRequestItem(ModItems.COLD_IRON_ORE.get())
                        && SectTaskMarketRules.isCuratedRequestItem(ModItems.COLD_IRON.get())
                        && SectTaskMarketRules.isCuratedRequestItem(ModItems.RED_COPPER_ORE.get())
                        && SectTaskMarketRules.isCuratedRequestItem(ModItems.RED_COPPER.get())
                        && SectTaskMarketRules.isCuratedRequestItem(ModItems.REFINED_GOLD.get()),
                "All second-batch refining materials must be available to the sect task market");
        // Only the three ore items may be gathered; the five processed metals are expected to
        // return false, so a journey cannot produce them.
        helper.m_246336_(SectTaskMarketRules.isGatherable(ModItems.XUAN_IRON_ORE.get())
                        && SectTaskMarketRules.isGatherable(ModItems.COLD_IRON_ORE.get())
                        && SectTaskMarketRules.isGatherable(ModItems.RED_COPPER_ORE.get())
                        && !SectTaskMarketRules.isGatherable(ModItems.REFINED_IRON.get())
                        && !SectTaskMarketRules.isGatherable(ModItems.XUAN_IRON.get())
                        && !SectTaskMarketRules.isGatherable(ModItems.COLD_IRON.get())
                        && !SectTaskMarketRules.isGatherable(ModItems.RED_COPPER.get())
                        && !SectTaskMarketRules.isGatherable(ModItems.REFINED_GOLD.get()),
                "Journeys may mine ore blocks but must never fabricate processed metals");
        // tierRealmFor returns a realm id compared with equals, so a null result for an
        // uncatalogued item simply fails here rather than throwing.
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(SectTaskMarketRules.tierRealmFor(ModItems.XUAN_IRON_ORE.get()))
                        && Realm.FOUNDATION_BUILDING.id().equals(SectTaskMarketRules.tierRealmFor(ModItems.XUAN_IRON.get()))
                        && Realm.FOUNDATION_BUILDING.id().equals(SectTaskMarketRules.tierRealmFor(ModItems.COLD_IRON_ORE.get()))
                        && Realm.FOUNDATION_BUILDING.id().equals(SectTaskMarketRules.tierRealmFor(ModItems.COLD_IRON.get()))
                        && Realm.FOUNDATION_BUILDING.id().equals(SectTaskMarketRules.tierRealmFor(ModItems.REFINED_GOLD.get()))
                        && Realm.QI_REFINING.id().equals(SectTaskMarketRules.tierRealmFor(ModItems.REFINED_IRON.get()))
                        && Realm.QI_REFINING.id().equals(SectTaskMarketRules.tierRealmFor(ModItems.RED_COPPER_ORE.get()))
                        && Realm.QI_REFINING.id().equals(SectTaskMarketRules.tierRealmFor(ModItems.RED_COPPER.get())),
                "Task tiers must preserve the intended early and foundation material ladder");
        helper.m_177412_();
    }

    /**
     * Checks that demon materials are registered exactly once and on the hunt side, never on the
     * gather side.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void demonMaterialsEnterCuratedRequestsOnceThroughHuntableOnly(GameTestHelper helper) {
        // A mutable copy is needed because the immutable List.of result cannot take the demon
        // cores added next.
        List<Item> materials = new ArrayList<>(List.of(
                ModItems.DEMON_BONE.get(), ModItems.XUAN_ARMOR_SHARD.get()));
        // Every registered demon core item is included, so adding a new core realm automatically
        // extends the check.
        materials.addAll(ModItems.DEMON_CORE_ITEMS.stream().map(RegistryObject::get).toList());
        for (Item material : materials) {
            // Counts by reference equality over the whole curated list; registered Item objects
            // are single instances, so a count of 2 would mean a duplicate entry and 0 a missing
            // one.
            long occurrences = SectTaskMarketRules.curatedRequestItems()
                    .stream()
                    .filter(item -> item == material)
                    .count();
            helper.m_246336_(occurrences == 1L
                            && SectTaskMarketRules.isHuntable(material)
                            && !SectTaskMarketRules.isGatherable(material),
                    "Each demon material must enter curated requests exactly once through HUNTABLE");
        }
        // Bone and carapace sit on different rungs: bone at qi refining, armor shard at foundation
        // building.
        helper.m_246336_(Realm.QI_REFINING.id().equals(
                        SectTaskMarketRules.tierRealmFor(ModItems.DEMON_BONE.get()))
                        && Realm.FOUNDATION_BUILDING.id().equals(
                        SectTaskMarketRules.tierRealmFor(ModItems.XUAN_ARMOR_SHARD.get())),
                "Demon bone is qi-refining while Xuan armor is a foundation task");
        helper.m_177412_();
    }

    /**
     * Compares a plain vanilla mob with a cultivated Xuan Gui, both created in the level but never
     * spawned.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void demonMaterialHuntsRequireCultivatedBeastTargets(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        LivingEntity ordinary = EntityType.f_20501_.m_20615_(level);
        XuanGuiEntity cultivated = ModEntities.XUAN_GUI.get().m_20615_(level);
        // The condition is checked first so the failure message is recorded, then the explicit
        // throw stops the test before any null entity is used below.
        helper.m_246336_(ordinary != null && cultivated != null,
                "Demon-material target fixtures must be creatable");
        if (ordinary == null || cultivated == null) {
            throw new IllegalStateException("Missing demon-material target fixture");
        }
        // orElseThrow fails the test outright if the cultivated beast has no beast capability
        // attached.
        BeastCultivationData data = BeastCapability.get(cultivated).orElseThrow();
        // Setting the realm fixes which demon core matches below: the qi-refining core must be
        // accepted and the foundation-building core rejected.
        data.setRealm(Realm.QI_REFINING);
        boolean cultivatedCanDropBone = false;
        // The fixed seed makes the sampling repeatable, so the drop check either always or never
        // passes for a given drop table.
        RandomSource dropSamples = RandomSource.m_216335_(1592639710L);
        // Up to 256 rolls draw from one continuous stream and stop at the first roll that contains
        // a demon bone; a chance that never fires within 256 rolls leaves the flag false.
        for (int attempt = 0; attempt < 256; attempt++) {
            if (DemonMaterialDropRules.rollDrops(cultivated, 0, dropSamples)
                    .stream()
                    .anyMatch(stack -> stack.m_150930_(ModItems.DEMON_BONE.get()))) {
                cultivatedCanDropBone = true;
                break;
            }
        }
        // The entity type f_20501_ has no beast cultivation, so the hunt rule must reject it as a
        // bone source.
        helper.m_246336_(!SectJourneyRules.isHuntTarget(ordinary, ModItems.DEMON_BONE.get()),
                "NPC HUNT must reject an ordinary zombie for demon bone");
        helper.m_246336_(SectJourneyRules.isHuntTarget(cultivated, ModItems.DEMON_BONE.get()),
                "NPC HUNT must accept a cultivated beast for demon bone");
        helper.m_246336_(SectJourneyRules.isHuntTarget(cultivated, ModItems.XUAN_ARMOR_SHARD.get()),
                "NPC HUNT must accept the real cultivated Xuan Gui carapace source");
        // Both halves must hold: the core matching the beast's qi-refining realm is accepted and
        // the next realm's core is not.
        helper.m_246336_(
                SectJourneyRules.isHuntTarget(
                        cultivated, ModItems.DEMON_CORES.get(Realm.QI_REFINING).get())
                        && !SectJourneyRules.isHuntTarget(
                        cultivated, ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get()),
                "NPC HUNT must match intact demon cores to the beast's exact realm");
        // Checked after the hunt-target assertions so those still run even when the drop sampling
        // never saw a bone.
        helper.m_246336_(cultivatedCanDropBone,
                "A deterministic continuous RNG stream must observe a real cultivated-beast drop");
        helper.m_177412_();
    }

    /**
     * Runs with the longer 80 setting because it creates a sect and serialises its data.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 80)
    public static void refiningHallDemonBountiesDeduplicateAndPersistAcrossReload(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        // The fixed seed and the final true and 32 arguments produce a generated sect; getOrCreate
        // returns the existing record on repeat runs instead of adding another.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 1_214_001L, center, true, 32);
        // The refining department must exist before maintenance, since the demon bounties are tied
        // to it.
        data.foundDepartmentForGameTest(sect.id, SectDepartmentType.REFINING);
        data.ensureSystemPurchaseTasksForGameTest(level, sect.id);
        // The second call checks idempotence: with nothing changed, maintenance must leave exactly
        // the same two tasks.
        data.ensureSystemPurchaseTasksForGameTest(level, sect.id);
        String bountyTitle =
                "sect.teldavo_cultivation.task.demon_bounty";
        // The expected floors are 8 demon bones and 3 armor shards, one task each; the bone task's
        // condition key is its title key with ".condition" appended.
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 2
                        && data.taskRequiredItemCountForGameTest(
                        sect.id, ModItems.DEMON_BONE.get()) == 8
                        && data.taskRequiredItemCountForGameTest(
                        sect.id, ModItems.XUAN_ARMOR_SHARD.get()) == 3
                        && bountyTitle.equals(data.taskTitleKeyForRequiredItemForGameTest(
                        sect.id, ModItems.DEMON_BONE.get()))
                        && (bountyTitle + ".condition").equals(
                        data.taskConditionKeyForRequiredItemForGameTest(
                                sect.id, ModItems.DEMON_BONE.get())),
                "A refining hall must keep one localized bounty per demon-material stock floor");

        // Rebuilds an independent SectSavedData from the serialised tag, so the later checks see
        // only persisted state.
        SectSavedData reloaded = SectSavedData.load(
                data.m_7176_(new CompoundTag()));
        // Maintenance after a reload must recognise the restored tasks as the same deterministic
        // bounties and not add a third or fourth task.
        reloaded.ensureSystemPurchaseTasksForGameTest(level, sect.id);
        helper.m_246336_(reloaded.systemPurchaseTaskCountForGameTest(sect.id) == 2
                        && reloaded.taskRequiredItemCountForGameTest(
                        sect.id, ModItems.DEMON_BONE.get()) == 8
                        && reloaded.taskRequiredItemCountForGameTest(
                        sect.id, ModItems.XUAN_ARMOR_SHARD.get()) == 3,
                "Reload plus maintenance must not duplicate deterministic demon bounties");
        helper.m_177412_();
    }

    /**
     * Builds a real formation plate, storage core and chest so bounty maintenance reads physical
     * linked stock.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 80)
    public static void linkedPhysicalStoragePreventsRepeatableDemonBounties(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos platePos = helper.m_177449_(new BlockPos(16, 3, 16));
        BlockPos flagPos = helper.m_177449_(new BlockPos(16, 3, 13));
        BlockPos chestPos = helper.m_177449_(new BlockPos(18, 3, 16));
        // Declared outside the try so the finally block can deactivate the plate if any later
        // check throws.
        FormationCorePlateBlockEntity plate;
        // The plate and the storage flag are each placed with a support block so they have
        // something to stand on.
        placeSupported(level, platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(platePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "The linked-stock fixture must create a real formation core plate");
        // The pattern binding gives the typed plate; the throw stops the test before a missing
        // plate is dereferenced.
        if (!(blockEntity instanceof FormationCorePlateBlockEntity createdPlate)) {
            throw new IllegalStateException("Missing linked-stock formation plate");
        }
        plate = createdPlate;
        try {
            // The array is configured with the flag position mapped to 3 and a second value of 3,
            // and must report an active Storage formation before stock can be linked.
            helper.m_246336_(plate.configureGeneratedSectArray(
                            "demon bounty linked-storage test", Map.of(flagPos, 3), 3)
                            && plate.hasActiveFormation(FormationType.STORAGE),
                    "The linked-stock fixture must activate a real Storage formation");
            // The storage core goes at the position given by m_7494_ on the plate position, and
            // its block entity must then exist there.
            level.m_7731_(platePos.m_7494_(),
                    ModBlocks.STORAGE_CORE.get().m_49966_(), 3);
            helper.m_246336_(level.m_7702_(platePos.m_7494_())
                            instanceof StorageCoreBlockEntity,
                    "The linked-stock fixture must expose the real storage core block entity");
            // Slot layout: slot 0 holds 8 bones and slot 3 holds 3 shards, exactly the floors, and
            // slot 4 holds 8 low spirit stones used to pay bounty rewards.
            Container chest = placeChest(helper, level, chestPos);
            chest.m_6836_(0, new ItemStack(ModItems.DEMON_BONE.get(), 8));
            chest.m_6836_(3, new ItemStack(ModItems.XUAN_ARMOR_SHARD.get(), 3));
            chest.m_6836_(4, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 8));
            // Each chest edit is followed by m_6596_ before maintenance reads the stock again.
            chest.m_6596_();

            SectSavedData data = SectSavedData.get(level);
            // A fresh sect with its own seed keeps this test from reusing the sect of another
            // test.
            SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(
                    level, 1_214_003L, center, true, 32);
            data.foundDepartmentForGameTest(sect.id, SectDepartmentType.REFINING);
            data.setLinkedStoragePlateForGameTest(sect.id, platePos);
            data.ensureSystemPurchaseTasksForGameTest(level, sect.id);
            // With 8 bones and 3 shards in linked storage, both floors are met, so neither bounty
            // may be posted.
            helper.m_246336_(data.taskRequiredItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 0
                            && data.taskRequiredItemCountForGameTest(
                            sect.id, ModItems.XUAN_ARMOR_SHARD.get()) == 0,
                    "Physical linked stock at every floor must suppress both demon bounties");

            // Dropping to 7 bones gives a deficit of 8 - 7 = 1, so one bounty for a single bone is
            // expected.
            chest.m_6836_(0, new ItemStack(ModItems.DEMON_BONE.get(), 7));
            chest.m_6596_();
            data.ensureSystemPurchaseTasksForGameTest(level, sect.id);
            // Posting that bounty escrows its reward from the same linked chest: the stones go
            // from 8 to 5, so the reward is 3.
            helper.m_246336_(data.taskRequiredItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 1
                            && countItem(chest, ModItems.LOW_SPIRIT_STONE.get()) == 5,
                    "A one-bone physical deficit must post exactly one bounty and escrow "
                            + "its three-stone reward from the same linked storage authority");

            // Restoring slot 0 to 8 bones removes the deficit.
            chest.m_6836_(0, new ItemStack(ModItems.DEMON_BONE.get(), 8));
            chest.m_6596_();
            data.ensureSystemPurchaseTasksForGameTest(level, sect.id);
            // Maintenance runs twice so a repeated charge against the chest would show up as fewer
            // than 5 stones.
            data.ensureSystemPurchaseTasksForGameTest(level, sect.id);
            // The bounty is retired; the sect-wide count of 8 stones against 5 in the chest means
            // the 3 refunded stones are counted outside the chest.
            helper.m_246336_(data.taskRequiredItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 0
                            && data.durableWarehouseItemCountForGameTest(
                            level, sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 8
                            && countItem(chest, ModItems.LOW_SPIRIT_STONE.get()) == 5,
                    "Refilling physical stock must retire the bounty, preserve its "
                            + "refunded escrow, and never charge the linked chest a second time");

            // With the formation inactive and slot 0 emptied, a run that trusted stock would see a
            // full bone deficit and post a new bounty.
            plate.deactivate();
            chest.m_6836_(0, ItemStack.f_41583_);
            chest.m_6596_();
            // Maintenance must return false and change nothing, so the bounty stays at 0 and the
            // chest keeps its 5 stones.
            helper.m_246336_(!data.ensureSystemPurchaseTasksForGameTest(level, sect.id)
                            && data.taskRequiredItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 0
                            && countItem(chest, ModItems.LOW_SPIRIT_STONE.get()) == 5,
                    "A sleeping linked formation must pause task and escrow mutations instead "
                            + "of treating unknown physical stock as an empty warehouse");
            helper.m_177412_();
        } finally {
            // plate is assigned before the try is entered, so this check never skips the cleanup
            // in practice; the finally deactivates the plate even when an earlier step throws.
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Drives one 256-item bone task through task creation, reload, journey, cargo, reload,
     * settlement and final reload, checking that no item is lost or stored in an illegal stack.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 80)
    public static void fullWarehouseTaskIncomeUsesLegalDurableOverflow(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(
                level, 1_214_002L, center, true, 32);
        // A real wandering cultivator is needed because journeys are keyed by the member's UUID.
        WanderingCultivatorEntity hunter = ModEntities.WANDERING_CULTIVATOR
                .get()
                .m_20615_(level);
        helper.m_246336_(hunter != null,
                "A 256-item task journey requires a canonical NPC body");
        if (hunter == null) {
            throw new IllegalStateException("Missing wandering cultivator fixture");
        }
        try {
            // nameUUIDFromBytes derives the same UUID from the same UTF-8 bytes on every run, so
            // the hunter's journey key is repeatable.
            hunter.m_20084_(UUID.nameUUIDFromBytes(
                    "refining-material-256-hunter".getBytes(StandardCharsets.UTF_8)));
            // Places the hunter at the horizontal centre of the sect's centre block, offset 0.5 on
            // x and z.
            hunter.m_7678_(
                    center.m_123341_() + 0.5D,
                    center.m_123342_(),
                    center.m_123343_() + 0.5D,
                    0.0F,
                    0.0F);
            hunter.m_21557_(true);
            hunter.m_21530_();
            // Membership is set on the entity itself and also registered in the saved data, so
            // both sides agree on sect and role.
            hunter.assignSectMembershipForGameTest(
                    sect.id, sect.name, SectRole.INNER_DISCIPLE, center);
            helper.m_246336_(
                    level.m_7967_(hunter), "The 256-item task hunter must enter the level");
            data.registerNpcMember(hunter, sect.id, SectRole.INNER_DISCIPLE,
                    center, null, null, null);

            // The task asks for 256 bones, more than a single stack of 64 holds and more than a
            // signed byte can hold.
            String taskId = data.addSystemPurchaseTaskForGameTest(
                    sect.id, ModItems.DEMON_BONE.get(), 256, level.m_46467_());
            // Stored counts of 127, 128, 255 and 256 must all load exactly; the boundaries are
            // checked because a Java byte only holds -128 to 127.
            helper.m_246336_(!taskId.isBlank()
                            && data.legacyIdentityCountsLoadForGameTest(
                            ModItems.DEMON_BONE.get(), 127)
                            && data.legacyIdentityCountsLoadForGameTest(
                            ModItems.DEMON_BONE.get(), 128)
                            && data.legacyIdentityCountsLoadForGameTest(
                            ModItems.DEMON_BONE.get(), 255)
                            && data.legacyIdentityCountsLoadForGameTest(
                            ModItems.DEMON_BONE.get(), 256)
                            && data.taskRequiredItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 256
                            && data.taskRequiredIdentityLegalForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()),
                    "Legacy signed-byte boundaries and new 256-item tasks must load exact "
                            + "counts with legal identities");
            // The first reload checks the task alone: its required count must still be exactly 256
            // with a legal identity stack.
            SectSavedData taskReloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(taskReloaded.taskRequiredItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 256
                            && taskReloaded.taskRequiredIdentityLegalForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()),
                    "Task SavedData round-trip must retain exact 256 without an oversized "
                            + "ItemStack");

            // 324 blocker stacks of 64 fill the warehouse; each gets its own warehouse_test_slot
            // tag value, so no two blockers can merge into one slot.
            for (int slot = 0; slot < 324; slot++) {
                ItemStack blocker = new ItemStack(Items.f_41905_, 64);
                blocker.m_41784_().m_128405_("warehouse_test_slot", slot);
                taskReloaded.addWarehouseStackForGameTest(sect.id, blocker);
            }
            helper.m_246336_(taskReloaded.warehouseStackSlotsForGameTest(sect.id) == 324,
                    "The overflow fixture must fill the current six-page warehouse capacity");
            // Starting the journey must copy the exact 256 requirement from the task onto the
            // hunter's journey.
            helper.m_246336_(taskReloaded.startTaskJourneyForGameTest(
                                    level, sect.id, hunter.m_20148_(), taskId)
                            && taskReloaded.journeyRequiredCountForGameTest(
                            sect.id, hunter.m_20148_()) == 256
                            && taskReloaded.journeyIdentityStacksLegalForGameTest(
                            sect.id, hunter.m_20148_()),
                    "The exact task count must transfer into a legal journey identity/count pair");
            // Loads the full 256 bones as journey cargo in one call, so settlement has a complete
            // delivery to process.
            taskReloaded.addJourneyCargoForGameTest(sect.id, hunter.m_20148_(),
                    new ItemStack(ModItems.DEMON_BONE.get()), 256);
            // A second reload checks that the journey's required and cargo counts persist as exact
            // ints, not as oversized stacks.
            SectSavedData journeyReloaded = SectSavedData.load(
                    taskReloaded.m_7176_(new CompoundTag()));
            helper.m_246336_(journeyReloaded.journeyRequiredCountForGameTest(
                            sect.id, hunter.m_20148_()) == 256
                            && journeyReloaded.journeyCargoCountForGameTest(
                            sect.id, hunter.m_20148_()) == 256
                            && journeyReloaded.journeyIdentityStacksLegalForGameTest(
                            sect.id, hunter.m_20148_()),
                    "Journey SavedData round-trip must retain exact required/cargo 256 as "
                            + "ints");
            // With every stack slot taken, settlement must clear the task and the cargo, leave 324
            // slots, and keep all 256 bones in durable overflow recorded as escrow refund.
            helper.m_246336_(journeyReloaded.settleLoadedJourneyForGameTest(
                                    level, sect.id, hunter.m_20148_())
                            && journeyReloaded.taskRequiredItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 0
                            && journeyReloaded.journeyCargoCountForGameTest(
                            sect.id, hunter.m_20148_()) == 0
                            && journeyReloaded.warehouseStackSlotsForGameTest(sect.id) == 324
                            && journeyReloaded.durableWarehouseItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 256
                            && journeyReloaded.systemEscrowRefundItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 256
                            && journeyReloaded.warehouseAuthorityStacksLegalForGameTest(sect.id),
                    "Task to journey to full warehouse overflow must conserve all 256 legal "
                            + "items");
            // The third reload checks that the overflowed 256 bones survive persistence exactly
            // and stay legal.
            SectSavedData finalReload = SectSavedData.load(
                    journeyReloaded.m_7176_(new CompoundTag()));
            helper.m_246336_(finalReload.durableWarehouseItemCountForGameTest(
                            sect.id, ModItems.DEMON_BONE.get()) == 256
                            && finalReload.warehouseAuthorityStacksLegalForGameTest(sect.id),
                    "Conserved 256-item overflow must remain exact and legal after final "
                            + "reload");
            helper.m_177412_();
        } finally {
            // The hunter was added to the level, so the finally block cleans it up after a pass or
            // a failure.
            if (!hunter.m_213877_()) {
                hunter.m_146870_();
            }
        }
    }

    /**
     * Uses the phase10Ores setting, and each ore is surrounded by host blocks before its natural
     * context is checked.
     */
    @GameTest(
            m_177043_ = "phase10Ores",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void journeysRecognizeOreSourcesAndRejectDisplayBlocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos xuanPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos coldPos = helper.m_177449_(new BlockPos(7, 3, 3));
        BlockPos redPos = helper.m_177449_(new BlockPos(11, 3, 3));
        // Each ore is embedded in a different host block, giving one case for each host the
        // journey rules must accept.
        embed(level, xuanPos, ModBlocks.XUAN_IRON_ORE.get(), Blocks.f_152550_);
        embed(level, coldPos, ModBlocks.COLD_IRON_ORE.get(), Blocks.f_50069_);
        embed(level, redPos, ModBlocks.RED_COPPER_ORE.get(), Blocks.f_50134_);

        // Both checks are needed: the block must match the requested ore item, and its
        // surroundings must look natural.
        helper.m_246336_(
                SectJourneyRules.isNaturalGatherTarget(
                        level.m_8055_(xuanPos), ModItems.XUAN_IRON_ORE.get())
                        && SectJourneyRules.hasNaturalContext(
                        level, xuanPos, level.m_8055_(xuanPos), ModItems.XUAN_IRON_ORE.get()),
                "Embedded xuan iron must be a recognized ore-block journey source");
        helper.m_246336_(
                SectJourneyRules.isNaturalGatherTarget(
                        level.m_8055_(coldPos), ModItems.COLD_IRON_ORE.get())
                        && SectJourneyRules.hasNaturalContext(
                        level, coldPos, level.m_8055_(coldPos), ModItems.COLD_IRON_ORE.get()),
                "Embedded cold iron must be a recognized ore-block journey source");
        helper.m_246336_(
                SectJourneyRules.isNaturalGatherTarget(
                        level.m_8055_(redPos), ModItems.RED_COPPER_ORE.get())
                        && SectJourneyRules.hasNaturalContext(
                        level, redPos, level.m_8055_(redPos), ModItems.RED_COPPER_ORE.get()),
                "Nether-hosted red copper must be a recognized ore-block journey source");

        // Replacing each ore in place with its deepslate variant must still count as a source for
        // the original ore item.
        embed(level, xuanPos, ModBlocks.DEEPSLATE_XUAN_IRON_ORE.get(), Blocks.f_152550_);
        embed(level, coldPos, ModBlocks.DEEPSLATE_COLD_IRON_ORE.get(), Blocks.f_152550_);
        embed(level, redPos, ModBlocks.DEEPSLATE_RED_COPPER_ORE.get(), Blocks.f_50134_);
        helper.m_246336_(
                SectJourneyRules.isNaturalGatherTarget(
                        level.m_8055_(xuanPos), ModItems.XUAN_IRON_ORE.get())
                        && SectJourneyRules.hasNaturalContext(
                        level, xuanPos, level.m_8055_(xuanPos), ModItems.XUAN_IRON_ORE.get())
                        && SectJourneyRules.isNaturalGatherTarget(
                        level.m_8055_(coldPos), ModItems.COLD_IRON_ORE.get())
                        && SectJourneyRules.hasNaturalContext(
                        level, coldPos, level.m_8055_(coldPos), ModItems.COLD_IRON_ORE.get())
                        && SectJourneyRules.isNaturalGatherTarget(
                        level.m_8055_(redPos), ModItems.RED_COPPER_ORE.get())
                        && SectJourneyRules.hasNaturalContext(
                        level, redPos, level.m_8055_(redPos), ModItems.RED_COPPER_ORE.get()),
                "Existing ore journeys must treat each deepslate counterpart as the same source");

        // This ore is placed alone with no host blocks around it, so it stands in for a decorative
        // block.
        BlockPos displayPos = helper.m_177449_(new BlockPos(13, 3, 3));
        level.m_7731_(displayPos, ModBlocks.RED_COPPER_ORE.get().m_49966_(), 3);
        // Only the context check is expected to fail; the block itself would still match the ore
        // item.
        helper.m_246336_(!SectJourneyRules.hasNaturalContext(
                        level, displayPos, level.m_8055_(displayPos), ModItems.RED_COPPER_ORE.get()),
                "An exposed decorative ore block must not be mistaken for a natural journey source");
        helper.m_177412_();
    }

    /**
     * Checks tool tiers, host stone, priority and tool choice for autonomous mining, then repeats
     * with other metal ores in the same spots.
     */
    @GameTest(
            m_177043_ = "phase10Ores",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void autonomousMiningHonorsToolTiersHostsAndPriorities(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos xuanPos = helper.m_177449_(new BlockPos(3, 3, 7));
        BlockPos coldPos = helper.m_177449_(new BlockPos(7, 3, 7));
        BlockPos redPos = helper.m_177449_(new BlockPos(11, 3, 7));
        embed(level, xuanPos, ModBlocks.XUAN_IRON_ORE.get(), Blocks.f_152550_);
        embed(level, coldPos, ModBlocks.COLD_IRON_ORE.get(), Blocks.f_50069_);
        embed(level, redPos, ModBlocks.RED_COPPER_ORE.get(), Blocks.f_50134_);

        // The int is the miner's tool tier: both irons need tier 2 and fail at 1, while red copper
        // needs tier 1 and fails at 0.
        helper.m_246336_(
                !SectJourneyRules.isNaturalMineTarget(level.m_8055_(xuanPos), 1)
                        && SectJourneyRules.isNaturalMineTarget(level.m_8055_(xuanPos), 2)
                        && !SectJourneyRules.isNaturalMineTarget(level.m_8055_(coldPos), 1)
                        && SectJourneyRules.isNaturalMineTarget(level.m_8055_(coldPos), 2)
                        && !SectJourneyRules.isNaturalMineTarget(level.m_8055_(redPos), 0)
                        && SectJourneyRules.isNaturalMineTarget(level.m_8055_(redPos), 1),
                "Autonomous mining must honor the same iron/stone tier split as player mining");
        // Context is checked at each ore's minimum working tier, so a host or tier mismatch in
        // either rule fails here.
        helper.m_246336_(
                SectJourneyRules.hasNaturalMiningContext(
                        level, xuanPos, level.m_8055_(xuanPos), 2)
                        && SectJourneyRules.hasNaturalMiningContext(
                        level, coldPos, level.m_8055_(coldPos), 2)
                        && SectJourneyRules.hasNaturalMiningContext(
                        level, redPos, level.m_8055_(redPos), 1),
                "Mining context must recognize both Overworld and Nether host stone");
        // Both irons rank 850 and red copper 750; the message places these above common ores and
        // below spirit-stone veins.
        helper.m_246336_(
                SectJourneyRules.miningPriority(level.m_8055_(xuanPos)) == 850
                        && SectJourneyRules.miningPriority(level.m_8055_(coldPos)) == 850
                        && SectJourneyRules.miningPriority(level.m_8055_(redPos)) == 750,
                "Material ores must outrank common ores without eclipsing spirit-stone veins");
        // toolFor must return a stack matching the item f_42385_ for every material ore, whatever
        // the required tier.
        helper.m_246336_(
                SectJourneyRules.toolFor(level.m_8055_(xuanPos)).m_150930_(Items.f_42385_)
                        && SectJourneyRules.toolFor(level.m_8055_(coldPos)).m_150930_(Items.f_42385_)
                        && SectJourneyRules.toolFor(level.m_8055_(redPos)).m_150930_(Items.f_42385_),
                "Journey gatherers must equip a pickaxe for every material ore");

        // Re-embedding at the same positions swaps in refined iron ore, deepslate refined gold ore
        // and deepslate red copper ore, each with its own host.
        embed(level, xuanPos, ModBlocks.REFINED_IRON_ORE.get(), Blocks.f_50069_);
        embed(level, coldPos, ModBlocks.DEEPSLATE_REFINED_GOLD_ORE.get(), Blocks.f_152550_);
        embed(level, redPos, ModBlocks.DEEPSLATE_RED_COPPER_ORE.get(), Blocks.f_50134_);
        // Expected tiers after the swap: refined iron ore 1, deepslate refined gold 2, deepslate
        // red copper 1.
        helper.m_246336_(
                !SectJourneyRules.isNaturalMineTarget(level.m_8055_(xuanPos), 0)
                        && SectJourneyRules.isNaturalMineTarget(level.m_8055_(xuanPos), 1)
                        && !SectJourneyRules.isNaturalMineTarget(level.m_8055_(coldPos), 1)
                        && SectJourneyRules.isNaturalMineTarget(level.m_8055_(coldPos), 2)
                        && !SectJourneyRules.isNaturalMineTarget(level.m_8055_(redPos), 0)
                        && SectJourneyRules.isNaturalMineTarget(level.m_8055_(redPos), 1),
                "Refined and deepslate material ores must preserve their player harvest tiers");
        // Priorities follow the tiers: the tier 1 ores rank 750 and the tier 2 deepslate refined
        // gold ranks 850.
        helper.m_246336_(
                SectJourneyRules.hasNaturalMiningContext(
                        level, xuanPos, level.m_8055_(xuanPos), 1)
                        && SectJourneyRules.hasNaturalMiningContext(
                        level, coldPos, level.m_8055_(coldPos), 2)
                        && SectJourneyRules.hasNaturalMiningContext(
                        level, redPos, level.m_8055_(redPos), 1)
                        && SectJourneyRules.miningPriority(level.m_8055_(xuanPos)) == 750
                        && SectJourneyRules.miningPriority(level.m_8055_(coldPos)) == 850
                        && SectJourneyRules.miningPriority(level.m_8055_(redPos)) == 750,
                "New metal ores must participate in host checks and material mining priority");
        helper.m_177412_();
    }

    /**
     * Places the ore at center and the same host block at two neighbouring positions; calling it
     * again overwrites all three blocks, so one position can be reused for a new ore.
     */
    private static void embed(
            ServerLevel level, BlockPos center, Block ore, Block host) {
        level.m_7731_(center, ore.m_49966_(), 3);
        level.m_7731_(center.m_122012_(), host.m_49966_(), 3);
        level.m_7731_(center.m_122019_(), host.m_49966_(), 3);
    }

    /**
     * Places the block f_50069_ at the neighbouring position given by m_7495_ before placing the
     * requested state at pos.
     */
    private static void placeSupported(
            ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(pos, state, 3);
    }

    /**
     * Places a supported chest and returns its block entity as a Container, so the test edits the
     * exact inventory that linked storage reads.
     */
    private static Container placeChest(
            GameTestHelper helper, ServerLevel level, BlockPos chestPos) {
        placeSupported(level, chestPos, Blocks.f_50087_.m_49966_());
        BlockEntity blockEntity = level.m_7702_(chestPos);
        // The condition records a failure message; the throw after the pattern check stops callers
        // from receiving null.
        helper.m_246336_(blockEntity instanceof Container,
                "The linked-stock fixture must expose a real chest inventory");
        if (blockEntity instanceof Container container) {
            return container;
        }
        throw new IllegalStateException("Missing linked-stock chest inventory");
    }

    /**
     * Sums the counts of every non-empty stack of the given item across all slots, so stones split
     * over several slots are still counted together; an empty container gives 0.
     */
    private static int countItem(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }
}
