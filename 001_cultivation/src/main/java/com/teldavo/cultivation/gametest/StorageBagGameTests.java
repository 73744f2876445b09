/*
 * Game tests that exercise a storage bag's deposit paths in a live server level and check each
 * outcome item by item. The chest test sneak-uses a bag on a plain chest. Each formation test lays
 * out a plate, a storage flag and a storage core one block above the plate, optionally activates
 * the array, and plants chests. It then deposits either through dumpOnCore, which calls
 * StorageBagItem.dumpIntoStorageNetwork directly, or through sneakUseOn, which drives the item's
 * useOn with a sneaking fake player. Results are read back by loading the bag's container at its
 * tier size and by counting stacks in the live chests, and every test that builds an array
 * switches it off in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Live checks for the storage bag: the sneak-click dump into a chest, and the
 * deposit through a storage core into the containers of an active storage
 * formation, including partial deposits, the refusals of a dormant or empty
 * array, the sphere boundary, an off-hand higher-tier bag and two items that
 * share an id path.
 *
 * <p>The formation tests build a real {@link FormationCorePlateBlockEntity}
 * with a real filter flag and a real {@link StorageCoreBlockEntity} above it,
 * and deposit through {@link StorageBagItem#dumpIntoStorageNetwork}, so every
 * filled container is a live {@link BlockEntity} in the level.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {
    /**
     * Template-relative position of the formation core plate. The storage core always goes one
     * block above it, and both dumpOnCore and the off-hand test aim at that block.
     */
    private static final BlockPos PLATE_LOCAL = new BlockPos(16, 3, 16);
    /**
     * Three blocks from the plate along z at the same height. prepareStorageArray passes the
     * absolute form of this position to the plate's configuration, so moving it changes what the
     * array is built from.
     */
    private static final BlockPos FLAG_LOCAL = new BlockPos(16, 3, 13);
    /** Where the tests plant the vanilla chest that the storage formation links. */
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);
    private static final int FORMATION_RADIUS = 3;
    /** Distinct stacks, told apart by count, for the check that a non-LOW
     *  bag must not be read with the LOW bag's size. */
    private static final Item[] TIER_PAYLOAD = {
            Items.f_42415_, Items.f_42406_, Items.f_42416_, Items.f_42417_, Items.f_42413_,
            Items.f_42410_, Items.f_42398_, Items.f_42401_, Items.f_42402_, Items.f_42451_};

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private StorageBagGameTests() {}

    /**
     * Deposits straight through StorageBagItem.dumpIntoStorageNetwork rather than useOn, so the
     * caller gets the DumpResult and can check both its status and its moved count. The same stack
     * is put in the fake player's main hand and passed as the bag argument, so the player the
     * deposit sees holds the stack being emptied. profileTail and profileName pick the fake
     * player, and tests pass the same pair to fakePlayer afterwards to read that player's
     * cooldowns.
     */
    private static StorageBagItem.DumpResult dumpOnCore(GameTestHelper helper, ServerLevel level, ItemStack bag, ItemTier tier,
                                                        int profileTail, String profileName) {
        BlockPos corePos = helper.m_177449_(PLATE_LOCAL).m_7494_();
        BlockEntity coreEntity = level.m_7702_(corePos);
        // Any other block entity above the plate means the fixture was not built. The helper is
        // told of the failure and an exception follows, so the method never returns without a
        // DumpResult.
        if (coreEntity instanceof StorageCoreBlockEntity core) {
            ServerPlayer player = fakePlayer(level, profileTail, profileName);
            player.m_150109_().m_6211_();
            player.m_21008_(InteractionHand.MAIN_HAND, bag);
            return StorageBagItem.dumpIntoStorageNetwork(player, bag, tier, core);
        }
        helper.m_177284_("Expected a storage core block entity above the fixture plate");
        throw new IllegalStateException("Missing storage core block entity");
    }

    /**
     * Plain chest, no formation. A LOW bag holding a 5-count and a 3-count stack is sneak-used on
     * the chest, after which the bag must be empty and the chest must hold exactly those counts.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void sneakingStorageBagDumpsContentsIntoChest(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos chestPos = helper.m_177449_(new BlockPos(4, 3, 4));
        Container chest = placeChest(helper, level, chestPos);

        StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
        ItemStack bag = new ItemStack(bagItem);
        SimpleContainer bagContents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
        bagContents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
        bagContents.m_6836_(1, new ItemStack(Items.f_42406_, 3));
        // The bag stack holds only what saveContainer writes into it. Every later read goes
        // through loadContainer with the same tier, so the slot count matches the one used here.
        StorageBagItem.saveContainer(bag, bagContents);

        // Profile tail 1062 gives this test its own fake player, apart from the ones the formation
        // tests use.
        InteractionResult result = sneakUseOn(helper, level, bagItem, bag, chestPos, InteractionHand.MAIN_HAND, 1062, "StorageBagDump");

        helper.m_246336_(result.m_19077_(), "Sneak-right-clicking a chest with a storage bag should consume the interaction");
        helper.m_246336_(bagIsEmpty(bag, ItemTier.LOW), "Storage bag should be empty after dumping into an empty chest");
        helper.m_246336_(countItem(chest, Items.f_42415_) == 5, "Chest should receive all dumped diamonds");
        helper.m_246336_(countItem(chest, Items.f_42406_) == 3, "Chest should receive all dumped bread");
        helper.m_177412_();
    }

    /**
     * Whole-bag deposit into a single empty in-sphere chest. The stacks add up to 5 + 3 + 12 = 20,
     * and since all of them fit, the result must be NETWORK_COMPLETE with moved equal to 20.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void sneakingStorageBagOnStorageCoreDepositsWholeBagIntoFormation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Declared before the try so that finally can reach it. It stays null if
        // prepareStorageArray throws before returning, which the null check in finally covers.
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
            contents.m_6836_(1, new ItemStack(Items.f_42406_, 3));
            contents.m_6836_(2, new ItemStack(Items.f_42416_, 12));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW, 1300, "StorageNetDumpAll");
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_COMPLETE && dump.moved() == 20,
                    "A whole-bag deposit must report NETWORK_COMPLETE with all 20 items, got "
                            + dump.status() + "/" + dump.moved());
            helper.m_246336_(bagIsEmpty(bag, ItemTier.LOW), "The bag must be empty once the storage formation swallowed everything");
            // Exact per-item counts, not a total: nothing may have been lost,
            // duplicated, or sent to anything but the one planted chest.
            helper.m_246336_(countItem(chest, Items.f_42415_) == 5, "The linked chest must hold exactly the 5 deposited diamonds");
            helper.m_246336_(countItem(chest, Items.f_42406_) == 3, "The linked chest must hold exactly the 3 deposited bread");
            helper.m_246336_(countItem(chest, Items.f_42416_) == 12, "The linked chest must hold exactly the 12 deposited iron ingots");
            // FakePlayerFactory caches fake players per profile, so asking again with tail 1300
            // and the same name returns the player that made the deposit. This check therefore
            // reads that player's cooldowns.
            helper.m_246336_(fakePlayer(level, 1300, "StorageNetDumpAll").m_36335_().m_41519_(bagItem),
                    "A real network scan must arm the storage bag's deposit cooldown");
            helper.m_177412_();
        } finally {
            // Runs even when a check throws, so the array started by prepareStorageArray is
            // deactivated on every exit path of the test.
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Partial deposit. The chest can take exactly one more of the bag's item, so ten offered must
     * split into 1 moved and 9 kept, with nothing lost or created.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositConservesItemsWhenTheFormationIsNearlyFull(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // Fill every slot except one with stone and leave room for exactly one
            // diamond, so the deposit has to stop part-way and the bag must keep
            // the remainder instead of losing it.
            int lastSlot = chest.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                chest.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            // No empty slot remains, and this 63-count stack is the only place the bag's item can
            // merge. That leaves room for 64 - 63 = 1, a stack limit the bone-block test below
            // also relies on.
            chest.m_6836_(lastSlot, new ItemStack(Items.f_42415_, 63));
            chest.m_6596_();
            // Both counts are taken before the deposit, so the checks below compare gains rather
            // than totals that include the prefilled stacks.
            int stoneBefore = countItem(chest, Items.f_41905_);
            int chestDiamondsBefore = countItem(chest, Items.f_42415_);

            ItemStack bag = new ItemStack((ItemLike) ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 10));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW, 1301, "StorageNetDumpFull");
            int chestGain = countItem(chest, Items.f_42415_) - chestDiamondsBefore;
            int bagLeft = countItemInBag(bag, ItemTier.LOW, Items.f_42415_);
            // NETWORK_PARTIAL is the expected status when some of the items moved and others
            // stayed. A status of NETWORK_COMPLETE, or a moved count other than 1, both fail here.
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 1,
                    "A one-slot-of-room deposit must report NETWORK_PARTIAL/1, got " + dump.status() + "/" + dump.moved());
            // Conservation check: with the expected split this is 9 + 1 = 10. Losing the remainder
            // or duplicating it would break the sum even if one of the separate checks below
            // happened to pass.
            helper.m_246336_(bagLeft + chestGain == 10, "Bag remainder plus network gain must equal the original 10 diamonds, got "
                    + bagLeft + " + " + chestGain);
            helper.m_246336_(chestGain == 1, "Only the single free diamond slot may be filled, got " + chestGain);
            helper.m_246336_(bagLeft == 9, "The bag must keep the 9 diamonds that did not fit, got " + bagLeft);
            helper.m_246336_(countItem(chest, Items.f_41905_) == stoneBefore,
                    "A partial deposit must not disturb the stone already stored");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Fully built but never activated array. The deposit must report NETWORK_INACTIVE, move
     * nothing, and leave the deposit cooldown unarmed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositIsRefusedWhileTheFormationIsDormant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            // Lay out everything the player must supply — flag, plate, core — but
            // leave the array switched off.
            plate = prepareStorageArray(helper, level, false);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
            StorageBagItem.saveContainer(bag, contents);

            // The core block entity exists here just as in the active tests, so the refusal can
            // only come from the array being inactive.
            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW, 1302, "StorageNetDumpOff");
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_INACTIVE,
                    "A dormant array must report NETWORK_INACTIVE, got " + dump.status());
            helper.m_246336_(countItemInBag(bag, ItemTier.LOW, Items.f_42415_) == 5,
                    "A dormant storage array must leave every diamond inside the bag");
            helper.m_246336_(countItem(chest, Items.f_42415_) == 0,
                    "A dormant storage array must not move anything into the chest");
            // A misclick on a dormant array must not lock the bag's GUI behind
            // the deposit cooldown.
            helper.m_246336_(!fakePlayer(level, 1302, "StorageNetDumpOff").m_36335_().m_41519_(bagItem),
                    "Misclicking a dormant array must not lock the bag's GUI behind a cooldown");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Active array with no chest placed. The deposit must report NETWORK_NO_CONTAINER and leave
     * both stacks in the bag.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositIsRefusedWhenNoContainerIsLinked(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            // An active storage array with no container placed in its sphere, so
            // the deposit has nowhere to go.
            plate = prepareStorageArray(helper, level, true);

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
            contents.m_6836_(1, new ItemStack(Items.f_42406_, 2));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW, 1303, "StorageNetDumpBare");
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_NO_CONTAINER,
                    "An array without containers must report NETWORK_NO_CONTAINER, got " + dump.status());
            helper.m_246336_(countItemInBag(bag, ItemTier.LOW, Items.f_42415_) == 5
                    && countItemInBag(bag, ItemTier.LOW, Items.f_42406_) == 2,
                    "A storage formation without any linked container must leave the bag untouched");
            // Unlike the dormant case, a scan that ran and found nothing still arms the cooldown,
            // so the two refusal tests expect opposite cooldown states.
            helper.m_246336_(fakePlayer(level, 1303, "StorageNetDumpBare").m_36335_().m_41519_(bagItem),
                    "A completed network scan must arm the cooldown even when it finds no container");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Two chests: one inside the sphere with a single free slot, and one just past the radius.
     * Overflow from the bag must stay in the bag and must never reach the outer chest.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositIgnoresContainersOutsideTheSphere(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container inside = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // Fill every slot but one with stone, so only one stack of diamonds
            // fits inside the sphere and the rest would spill into any further
            // chest the deposit wrongly reached.
            int lastSlot = inside.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                inside.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            // With every other slot full of stone, the in-sphere chest can take exactly one
            // 64-stack of the bag's item.
            inside.m_6596_();

            // A chest just past the published radius. Its chunk must be loaded so
            // that it is not skipped for an unrelated reason.
            BlockPos outsidePos = outsideSphereInsideScannedChunks(helper, level, plate);
            Container outside = placeChest(helper, level, outsidePos);
            // Checked against the plate's own containment rule, so the fixture does not rest on a
            // separate idea of where the sphere ends.
            helper.m_246336_(!plate.containsActiveFormation(FormationType.STORAGE, outsidePos),
                    "The control chest must sit outside the formation sphere");
            // Shifting right by 4 turns a block x or z into a chunk coordinate, and the shift
            // rounds down, so x = 37 gives chunk 2 and x = -1 gives chunk -1.
            helper.m_246336_(level.m_7232_(outsidePos.m_123341_() >> 4, outsidePos.m_123343_() >> 4),
                    "The control chest's chunk must be loaded, or it would be skipped for the wrong reason");

            ItemStack bag = new ItemStack((ItemLike) ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            // Two full stacks, 128 items in total. Only one stack fits inside the sphere, so a
            // correct deposit moves 64 and keeps 64, and any count in the outer chest means the
            // scan went past the radius.
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 64));
            contents.m_6836_(1, new ItemStack(Items.f_42415_, 64));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW, 1304, "StorageNetDumpSphere");
            int insideGain = countItem(inside, Items.f_42415_);
            int outsideGain = countItem(outside, Items.f_42415_);
            int bagLeft = countItemInBag(bag, ItemTier.LOW, Items.f_42415_);
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 64,
                    "Only the one free in-sphere slot may be filled, got " + dump.status() + "/" + dump.moved());
            helper.m_246336_(outsideGain == 0, "A chest outside the sphere must never receive the overflow, got " + outsideGain);
            helper.m_246336_(insideGain == 64, "The in-sphere chest's single free slot must hold 64 diamonds, got " + insideGain);
            helper.m_246336_(bagLeft == 64, "The overflow must stay inside the bag, got " + bagLeft);
            helper.m_246336_(bagLeft + insideGain + outsideGain == 128,
                    "Bag remainder plus both chests must equal the original 128 diamonds, got "
                            + bagLeft + " + " + insideGain + " + " + outsideGain);
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Mid-tier bag held in the off-hand and sneak-used on the core. Every one of its stacks must
     * land in the chest, including those in slots past the LOW bag's size.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositWorksFromTheOffHandWithAHigherTierBag(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_MID.get();
            // Guards the fixture itself. If the registry ever handed back a LOW bag, the test
            // could pass without covering a higher tier.
            helper.m_246336_(bagItem.tier() == ItemTier.MID, "The off-hand regression must use a non-LOW tier bag");
            helper.m_246336_(TIER_PAYLOAD.length > StorageBagItem.sizeFor(ItemTier.LOW),
                    "The payload must overflow a LOW bag, or a hard-coded tier would go unnoticed");

            // Stacks that all differ: under a LOW reading of this bag only the
            // LOW-sized first slots would be sent, and the rest would be missed.
            ItemStack bag = new ItemStack(bagItem);
            // The container is sized for MID so that slots past the LOW size exist. Index i holds
            // count i + 1, so with ten payload items expectedTotal is 1 + 2 + ... + 10 = 55.
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.MID));
            int expectedTotal = 0;
            for (int index = 0; index < TIER_PAYLOAD.length; index++) {
                contents.m_6836_(index, new ItemStack(TIER_PAYLOAD[index], index + 1));
                expectedTotal += index + 1;
            }
            StorageBagItem.saveContainer(bag, contents);

            // A sneaking click with the bag in the off-hand, aimed at the top face
            // of the storage core block above the plate.
            InteractionResult result = sneakUseOn(helper, level, bagItem, bag,
                    helper.m_177449_(PLATE_LOCAL).m_7494_(), InteractionHand.OFF_HAND, 1305, "StorageNetDumpOffhand");
            helper.m_246336_(result.m_19077_(), "An off-hand deposit must still consume the interaction");
            // Emptiness is checked at the MID size. A check at the LOW size would skip the later
            // slots and could miss stacks left behind there.
            helper.m_246336_(bagIsEmpty(bag, ItemTier.MID), "An off-hand mid-tier bag must be emptied by the deposit");
            int chestTotal = 0;
            for (int index = 0; index < TIER_PAYLOAD.length; index++) {
                // Each item's count also identifies its slot. For example, a stack dropped from
                // index 7 shows up as stored 0 against an expected 8.
                int stored = countItem(chest, TIER_PAYLOAD[index]);
                helper.m_246336_(stored == index + 1,
                        "The linked chest must hold " + (index + 1) + " of " + TIER_PAYLOAD[index] + ", got " + stored);
                chestTotal += stored;
            }
            helper.m_246336_(chestTotal == expectedTotal,
                    "All " + TIER_PAYLOAD.length + " mid-tier stacks must survive the deposit, got "
                            + chestTotal + "/" + expectedTotal);
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Two distinct items that share an id path must be matched by identity when merging. A blocked
     * vanilla bone block must not stop the mod one behind it from being deposited.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositTellsApartVanillaAndModItemsSharingAnIdPath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            // The mod's bone block and the vanilla one share the id path
            // "bone_block" but are distinct items.
            Item modBoneBlock = (Item) ModItems.BONE_BLOCK.get();
            // If both references were the same item, the test could not tell a match by id path
            // from a match by identity.
            helper.m_246336_(modBoneBlock != Items.f_42262_,
                    "The fixture needs two distinct items that share the id path 'bone_block'");

            // Room for exactly one mod bone block, and none for the vanilla one.
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            int lastSlot = chest.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                chest.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            // The only free space is one unit on a stack of the mod bone block. There is no empty
            // slot and no vanilla bone-block stack, so the vanilla one cannot be placed anywhere.
            chest.m_6836_(lastSlot, new ItemStack(modBoneBlock, 63));
            chest.m_6596_();
            int stoneBefore = countItem(chest, Items.f_41905_);

            // The vanilla bone block sits in the first slot, so the mod one can
            // only arrive by being found despite that earlier entry.
            ItemStack bag = new ItemStack((ItemLike) ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            // The vanilla bone block comes first, so the deposit meets the unplaceable item before
            // the one that can merge.
            contents.m_6836_(0, new ItemStack(Items.f_42262_, 1));
            contents.m_6836_(1, new ItemStack(modBoneBlock, 1));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW, 1306, "StorageNetDumpSamePath");
            int modInChest = countItem(chest, modBoneBlock);
            int modInBag = countItemInBag(bag, ItemTier.LOW, modBoneBlock);
            int vanillaInChest = countItem(chest, Items.f_42262_);
            int vanillaInBag = countItemInBag(bag, ItemTier.LOW, Items.f_42262_);
            // Moved is 1 because only the mod bone block fits, and the status is NETWORK_PARTIAL
            // because the vanilla block remains in the bag.
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 1,
                    "Exactly the one mergeable mod bone block may move, got "
                            + dump.status() + "/" + dump.moved());
            helper.m_246336_(modInChest == 64, "The mod bone block must top the partial stack up to 64, got " + modInChest);
            helper.m_246336_(modInBag == 0,
                    "A blocked vanilla look-alike must not starve the mod bone block, got "
                            + modInBag + " left in the bag");
            helper.m_246336_(vanillaInChest == 0,
                    "The vanilla bone block has nowhere to go and must stay out of the network, got "
                            + vanillaInChest);
            helper.m_246336_(vanillaInBag == 1, "The vanilla bone block must stay in the bag, got " + vanillaInBag);
            // Conservation: bone blocks must neither be duplicated nor vanish.
            helper.m_246336_(modInChest + modInBag == 64 && vanillaInChest + vanillaInBag == 1,
                    "Both bone blocks must be conserved across bag and network");
            // Stone is compared against its pre-deposit count, so a deposit that displaced or
            // merged into the stone stacks also fails.
            helper.m_246336_(countItem(chest, Items.f_41905_) == stoneBefore,
                    "The deposit must not disturb the stone already stored");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Lays out a low storage flag beside the formation core plate and, when
     * {@code activate} is true, drives
     * {@link FormationCorePlateBlockEntity#configureGeneratedSectArray} with it.
     * When {@code activate} is false the flag, plate and core are all still
     * placed, so a test can prove the array refuses service rather than merely
     * being absent. A real storage core block entity sits on top of the plate
     * either way.
     */
    private static FormationCorePlateBlockEntity prepareStorageArray(GameTestHelper helper, ServerLevel level,
                                                                     boolean activate) {
        BlockPos platePos = helper.m_177449_(PLATE_LOCAL);
        BlockPos flagPos = helper.m_177449_(FLAG_LOCAL);
        // placeSupported puts a support block under each position before placing the plate or flag
        // on top of it.
        placeSupported(level, platePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, flagPos, ((Block) ModBlocks.LOW_STORAGE_FLAG.get()).m_49966_());

        // The plate's block entity is read only after both the plate and the flag exist, so the
        // configuration below can find the flag at flagPos.
        BlockEntity entity = level.m_7702_(platePos);
        if (entity instanceof FormationCorePlateBlockEntity plate) {
            if (activate) {
                // The boolean from configureGeneratedSectArray and a separate check that a STORAGE
                // formation is running are both asserted. An activation that fails quietly
                // therefore stops the test here instead of showing up later as a wrong DumpStatus.
                helper.m_246336_(plate.configureGeneratedSectArray("storage bag deposit test", Map.of(flagPos, 3), 3),
                        "The storage array fixture must activate");
                helper.m_246336_(plate.hasActiveFormation(FormationType.STORAGE),
                        "The fixture plate must be running a Storage formation");
            }
            // Placed after the activation branch in both cases, so dormant and active tests get an
            // identical core above the plate.
            level.m_7731_(platePos.m_7494_(), ((Block) ModBlocks.STORAGE_CORE.get()).m_49966_(), 3);
            helper.m_246336_(level.m_7702_(platePos.m_7494_()) instanceof StorageCoreBlockEntity,
                    "The fixture must leave a real StorageCoreBlockEntity above the plate");
            return plate;
        }
        // Reporting through the helper and then throwing means callers never receive a null plate.
        helper.m_177284_("Expected a formation core plate block entity for the storage array fixture");
        throw new IllegalStateException("Missing storage array formation core block entity");
    }

    /**
     * A control position just outside the published storage sphere, within the
     * sphere's chunk range along x, in a loaded chunk.
     */
    private static BlockPos outsideSphereInsideScannedChunks(GameTestHelper helper, ServerLevel level,
                                                             FormationCorePlateBlockEntity plate) {
        // The spheres come from the running plate, so the control position follows the radius and
        // centre the array actually uses.
        List<FormationCorePlateBlockEntity.FormationSphere> spheres =
                plate.getActiveSpheres(FormationType.STORAGE);
        // Asserted rather than assumed: a second sphere would invalidate the
        // offset choice below.
        helper.m_246336_(spheres.size() == 1,
                "The fixture must publish exactly one storage sphere, got " + spheres.size());
        // After the size check, the single sphere is at index 0.
        FormationCorePlateBlockEntity.FormationSphere sphere = spheres.get(0);
        BlockPos center = sphere.center();
        int radius = sphere.radius();
        // Chunk range the sphere spans along x.
        int minChunkX = (center.m_123341_() - radius) >> 4;
        int maxChunkX = (center.m_123341_() + radius) >> 4;
        // Tries radius + 2 blocks in the positive x direction first, then the same distance in the
        // negative direction, and returns the first candidate that passes. In the example above,
        // the positive candidate is x = 105, which lies in chunk 6 and is accepted if it is
        // outside the sphere and loaded.
        for (int dx : new int[]{radius + 2, -(radius + 2)}) {
            BlockPos candidate = center.m_7918_(dx, 0, 0);
            int chunkX = candidate.m_123341_() >> 4;
            // All three conditions must hold: a chunk inside the sphere's x span, a position
            // outside the sphere, and a loaded chunk. Without them, an empty outer chest could be
            // explained by the chunk range or chunk loading instead of the sphere boundary.
            if (chunkX >= minChunkX && chunkX <= maxChunkX && !sphere.contains(candidate)
                    && level.m_7232_(chunkX, candidate.m_123343_() >> 4)) {
                return candidate;
            }
        }
        helper.m_177284_("No out-of-sphere control position landed inside the scanned chunk range");
        throw new IllegalStateException("Missing out-of-sphere control position");
    }

    /**
     * Puts a support block directly below pos and then the given state at pos.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        // Flag 2 only notifies clients, so no neighbour updates run while the
        // fixture is built.
        level.m_7731_(pos, state, 2);
    }

    /**
     * Places a support block and a chest above it, then returns the chest's block entity as a
     * Container. Tests write to its slots directly, and later counts read the same live object
     * that the deposit fills.
     */
    private static Container placeChest(GameTestHelper helper, ServerLevel level, BlockPos chestPos) {
        level.m_7731_(chestPos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 2);
        BlockEntity blockEntity = level.m_7702_(chestPos);
        // If this check fails, the cast on the next line throws as well, so the caller never gets
        // a non-Container.
        helper.m_246336_(blockEntity instanceof Container, "Test chest should expose a vanilla container");
        return (Container) blockEntity;
    }

    /**
     * Drives the bag's own useOn as a sneaking fake player would, with a hit on the top face at
     * the centre of target. The hand is chosen by the caller, which lets the off-hand path be
     * tested with the same code.
     */
    private static InteractionResult sneakUseOn(GameTestHelper helper, ServerLevel level, StorageBagItem bagItem,
                                                ItemStack bag, BlockPos target, InteractionHand hand,
                                                int profileTail, String profileName) {
        ServerPlayer player = fakePlayer(level, profileTail, profileName);
        player.m_150109_().m_6211_();
        // The bag goes into the requested hand, and the same hand is passed to UseOnContext below,
        // so the item reads its stack from the hand being tested.
        player.m_21008_(hand, bag);
        player.m_20260_(true);
        // Checked instead of assumed, because according to the message the bag's useOn branch runs
        // only while the player is sneaking.
        helper.m_246336_(player.m_6144_(), "The fake player must be sneaking for the bag's useOn branch to run");
        return bagItem.m_6225_(new UseOnContext(player, hand, new BlockHitResult(Vec3.m_82512_(target), Direction.UP, target, false)));
    }

    /**
     * Builds a fixed UUID from the tail, left-padded to four digits. For example, 1300 gives
     * 00000000-0000-0000-0000-000000001300, so the same tail and name always reach the same cached
     * player.
     */
    private static ServerPlayer fakePlayer(ServerLevel level, int profileTail, String profileName) {
        return FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-00000000" + String.format(Locale.ROOT, "%04d", profileTail)),
                profileName));
    }

    /**
     * Returns false at the first slot that is not empty and true otherwise. The loop only covers
     * the slots of the container that loadContainer builds for the given tier, so the tier must be
     * the bag's own.
     */
    private static boolean bagIsEmpty(ItemStack bag, ItemTier tier) {
        SimpleContainer container = StorageBagItem.loadContainer(bag, tier);
        for (int i = 0; i < container.m_6643_(); i++) {
            if (!container.m_8020_(i).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the bag through loadContainer at the given tier and counts like countItem, so a wrong
     * tier can leave slots uncounted.
     */
    private static int countItemInBag(ItemStack bag, ItemTier tier, Item item) {
        return countItem(StorageBagItem.loadContainer(bag, tier), item);
    }

    /**
     * Sums the counts of every slot holding the given item, and returns 0 for an empty container.
     * For example, two 64 stacks give 128, which the sphere test uses for its conservation check.
     */
    private static int countItem(Container container, Item item) {
        int count = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }
}
