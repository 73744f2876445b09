package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for storage bags interacting with storage formations and chests.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {
    /** Template-local positions of the core plate, the flag and the linked chest. */
    private static final BlockPos PLATE_LOCAL = new BlockPos(16, 3, 16);
    private static final BlockPos FLAG_LOCAL = new BlockPos(16, 3, 13);
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);

    private static final int FORMATION_RADIUS = 3;

    /**
     * Ten distinct items. The off-hand test puts entry i in slot i with a count of i + 1, so the
     * payload totals 1 + 2 + ... + 10 = 55 items and needs ten slots in the MID bag.
     */
    private static final Item[] TIER_PAYLOAD = {
            Items.f_42415_,
            Items.f_42406_,
            Items.f_42416_,
            Items.f_42417_,
            Items.f_42413_,
            Items.f_42410_,
            Items.f_42398_,
            Items.f_42401_,
            Items.f_42402_,
            Items.f_42451_
    };

    /**
     * Holds only static game tests and is never instantiated.
     */
    private StorageBagGameTests() {
    }

    /**
     * Sneak-right-clicking a chest with a storage bag dumps the bag's contents into it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void sneakingStorageBagDumpsContentsIntoChest(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos chestPos = helper.m_177449_(new BlockPos(4, 3, 4));
        Container chest = placeChest(helper, level, chestPos);

        StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
        ItemStack bag = new ItemStack(bagItem);
        // The bag's contents are built in a separate container sized for the LOW tier and only
        // reach the bag stack through saveContainer.
        SimpleContainer bagContents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
        bagContents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
        bagContents.m_6836_(1, new ItemStack(Items.f_42406_, 3));
        StorageBagItem.saveContainer(bag, bagContents);

        // Each test uses its own number and name pair. Any later fakePlayer lookup has to repeat
        // the exact pair given to the interaction.
        InteractionResult result = sneakUseOn(helper, level, bagItem, bag, chestPos,
                InteractionHand.MAIN_HAND, 1062, "StorageBagDump");
        helper.m_246336_(result.m_19077_(),
                "Sneak-right-clicking a chest with a storage bag should consume the interaction");
        helper.m_246336_(bagIsEmpty(bag, ItemTier.LOW),
                "Storage bag should be empty after dumping into an empty chest");
        helper.m_246336_(countItem(chest, Items.f_42415_) == 5, "Chest should receive all dumped diamonds");
        helper.m_246336_(countItem(chest, Items.f_42406_) == 3, "Chest should receive all dumped bread");
        helper.m_177412_();
    }

    /**
     * Sneak+right-click a storage bag on an active storage formation core plate deposits
     * the whole bag into the linked chest and arms the bag's cooldown.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void sneakingStorageBagOnStorageCoreDepositsWholeBagIntoFormation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Stays null until the array is prepared, so the finally block only deactivates a plate
        // that exists. It runs whether the checks pass or throw.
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

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1300, "StorageNetDumpAll");
            // The three stacks add up to 5 + 3 + 12 = 20, so a full deposit must report 20 moved.
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_COMPLETE && dump.moved() == 20,
                    "A whole-bag deposit must report NETWORK_COMPLETE with all 20 items, got "
                            + dump.status() + "/" + dump.moved());
            helper.m_246336_(bagIsEmpty(bag, ItemTier.LOW),
                    "The bag must be empty once the storage formation swallowed everything");
            helper.m_246336_(countItem(chest, Items.f_42415_) == 5,
                    "The linked chest must hold exactly the 5 deposited diamonds");
            helper.m_246336_(countItem(chest, Items.f_42406_) == 3,
                    "The linked chest must hold exactly the 3 deposited bread");
            helper.m_246336_(countItem(chest, Items.f_42416_) == 12,
                    "The linked chest must hold exactly the 12 deposited iron ingots");
            // Uses the same 1300 / "StorageNetDumpAll" pair as the dump above so the cooldown is
            // checked on the same player.
            helper.m_246336_(fakePlayer(level, 1300, "StorageNetDumpAll").m_36335_().m_41519_(bagItem),
                    "A real network scan must arm the storage bag's deposit cooldown");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Item conservation with a partial fill: a single free slot of room moves one
     * item, the remainder stays in the bag, and nothing already stored is disturbed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositConservesItemsWhenTheFormationIsNearlyFull(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // Every slot except the last gets a full stack of 64, and the last gets 63 of the
            // bag's item. That leaves exactly one unit of room in the whole network.
            int lastSlot = chest.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                chest.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            chest.m_6836_(lastSlot, new ItemStack(Items.f_42415_, 63));
            chest.m_6596_();
            // These are snapshots taken before the dump, so the checks below compare gains rather
            // than absolute counts.
            int stoneBefore = countItem(chest, Items.f_41905_);
            int chestDiamondsBefore = countItem(chest, Items.f_42415_);

            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 10));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1301, "StorageNetDumpFull");
            int chestGain = countItem(chest, Items.f_42415_) - chestDiamondsBefore;
            int bagLeft = countItemInBag(bag, ItemTier.LOW, Items.f_42415_);
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 1,
                    "A one-slot-of-room deposit must report NETWORK_PARTIAL/1, got "
                            + dump.status() + "/" + dump.moved());
            // Conservation check: with 1 unit of room, 10 offered splits into 1 moved and 9 left,
            // and the two parts must add back to 10.
            helper.m_246336_(bagLeft + chestGain == 10,
                    "Bag remainder plus network gain must equal the original 10 diamonds, got "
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
     * A dormant array refuses the deposit: nothing moves and the bag's cooldown
     * must not be armed by that refusal.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositIsRefusedWhileTheFormationIsDormant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            // false leaves the array dormant. That is the only difference from the setup in the
            // tests around it.
            plate = prepareStorageArray(helper, level, false);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1302, "StorageNetDumpOff");
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_INACTIVE,
                    "A dormant array must report NETWORK_INACTIVE, got " + dump.status());
            helper.m_246336_(countItemInBag(bag, ItemTier.LOW, Items.f_42415_) == 5,
                    "A dormant storage array must leave every diamond inside the bag");
            helper.m_246336_(countItem(chest, Items.f_42415_) == 0,
                    "A dormant storage array must not move anything into the chest");

            // A refused dump must not arm the cooldown. Compare the no-container test, where a
            // completed scan arms it even though nothing moved.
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
     * An active array without any linked container leaves the bag untouched, but the
     * completed scan still arms the cooldown.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositIsRefusedWhenNoContainerIsLinked(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            // No chest is placed in this test, so the active array has no container to link.
            plate = prepareStorageArray(helper, level, true);

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
            contents.m_6836_(1, new ItemStack(Items.f_42406_, 2));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1303, "StorageNetDumpBare");
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_NO_CONTAINER,
                    "An array without containers must report NETWORK_NO_CONTAINER, got " + dump.status());
            helper.m_246336_(countItemInBag(bag, ItemTier.LOW, Items.f_42415_) == 5
                            && countItemInBag(bag, ItemTier.LOW, Items.f_42406_) == 2,
                    "A storage formation without any linked container must leave the bag untouched");
            // Same number and name pair as the dump call above, so this checks the cooldown of the
            // player that made the deposit.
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
     * Sphere membership is a hard requirement, not "the nearest chest": a perfectly
     * free chest sitting just outside the formation must never receive the overflow.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositIgnoresContainersOutsideTheSphere(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);

            Container inside = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // The last slot is left empty rather than partly filled, so the inside chest has room
            // for exactly one stack of 64.
            int lastSlot = inside.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                inside.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            inside.m_6596_();

            // The two checks below guard the test's premise. The outside chest has to be excluded
            // by the sphere test, not skipped because its chunk is unloaded.
            BlockPos outsidePos = outsideSphereInsideScannedChunks(helper, level, plate);
            Container outside = placeChest(helper, level, outsidePos);
            helper.m_246336_(!plate.containsActiveFormation(FormationType.STORAGE, outsidePos),
                    "The control chest must sit outside the formation sphere");
            // Shifting a block coordinate right by 4 gives its chunk coordinate. For example, x =
            // 37 is chunk 2 and x = -1 is chunk -1.
            helper.m_246336_(level.m_7232_(outsidePos.m_123341_() >> 4, outsidePos.m_123343_() >> 4),
                    "The control chest's chunk must be loaded, or it would be skipped for the wrong reason");

            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            // Two full stacks make 128 items against 64 units of in-sphere room, so exactly 64
            // must stay behind.
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 64));
            contents.m_6836_(1, new ItemStack(Items.f_42415_, 64));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1304, "StorageNetDumpSphere");
            int insideGain = countItem(inside, Items.f_42415_);
            int outsideGain = countItem(outside, Items.f_42415_);
            int bagLeft = countItemInBag(bag, ItemTier.LOW, Items.f_42415_);
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 64,
                    "Only the one free in-sphere slot may be filled, got "
                            + dump.status() + "/" + dump.moved());
            helper.m_246336_(outsideGain == 0, "A chest outside the sphere must never receive the overflow, got "
                    + outsideGain);
            helper.m_246336_(insideGain == 64, "The in-sphere chest's single free slot must hold 64 diamonds, got "
                    + insideGain);
            helper.m_246336_(bagLeft == 64, "The overflow must stay inside the bag, got " + bagLeft);
            // 64 in the bag + 64 inside + 0 outside must equal the 128 that were put in.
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
     * A mid-tier bag held in the off hand deposits every stack of its payload when
     * used on the space above the core plate.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositWorksFromTheOffHandWithAHigherTierBag(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_MID.get();
            // These checks confirm the test's own premise: it must use a non-LOW bag, and the
            // payload must fit that bag.
            helper.m_246336_(bagItem.tier() == ItemTier.MID, "The off-hand regression must use a non-LOW tier bag");
            helper.m_246336_(TIER_PAYLOAD.length <= StorageBagItem.sizeFor(ItemTier.MID),
                    "The payload must still fit the MID bag this test declares");
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.MID));
            int expectedTotal = 0;
            // Slot index holds index + 1 items, and expectedTotal adds up the same counts,
            // reaching 55 for the ten entries.
            for (int index = 0; index < TIER_PAYLOAD.length; index++) {
                contents.m_6836_(index, new ItemStack(TIER_PAYLOAD[index], index + 1));
                expectedTotal += index + 1;
            }
            StorageBagItem.saveContainer(bag, contents);

            // The target is the position above the core plate, not the chest, and the bag is used
            // from the off hand.
            InteractionResult result = sneakUseOn(helper, level, bagItem, bag, helper.m_177449_(PLATE_LOCAL).m_7494_(),
                    InteractionHand.OFF_HAND, 1305, "StorageNetDumpOffhand");
            helper.m_246336_(result.m_19077_(), "An off-hand deposit must still consume the interaction");
            helper.m_246336_(bagIsEmpty(bag, ItemTier.MID), "An off-hand mid-tier bag must be emptied by the deposit");
            int chestTotal = 0;
            for (int index = 0; index < TIER_PAYLOAD.length; index++) {
                int stored = countItem(chest, TIER_PAYLOAD[index]);
                helper.m_246336_(stored == index + 1,
                        "The linked chest must hold " + (index + 1) + " of " + TIER_PAYLOAD[index] + ", got " + stored);
                chestTotal += stored;
            }
            helper.m_246336_(chestTotal == expectedTotal,
                    "All " + TIER_PAYLOAD.length + " mid-tier stacks must survive the deposit, got " + chestTotal + "/"
                            + expectedTotal);
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Vanilla and mod items that share an id path are told apart. A blocked vanilla bone
     * block must not starve a mergeable mod look-alike behind it, and must itself stay
     * in the bag while the mod one moves into the network.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageCoreDepositTellsApartVanillaAndModItemsSharingAnIdPath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Item modBoneBlock = ModItems.BONE_BLOCK.get();
            // The fixture only makes sense if the mod item and the vanilla item are different Item
            // objects, even though they share an id path.
            helper.m_246336_(modBoneBlock != Items.f_42262_,
                    "The fixture needs two distinct items that share the id path 'bone_block'");

            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // Every slot except the last is full, and the last holds 63 of the mod item. Only the
            // mod item can merge there. The vanilla item has no empty slot to take, so it is
            // blocked.
            int lastSlot = chest.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                chest.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            chest.m_6836_(lastSlot, new ItemStack(modBoneBlock, 63));
            chest.m_6596_();
            int stoneBefore = countItem(chest, Items.f_41905_);

            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            // The blocked vanilla stack sits in slot 0, ahead of the mergeable mod stack. A
            // deposit that stopped at its first blocked stack would move nothing.
            contents.m_6836_(0, new ItemStack(Items.f_42262_, 1));
            contents.m_6836_(1, new ItemStack(modBoneBlock, 1));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1306, "StorageNetDumpSamePath");
            int modInChest = countItem(chest, modBoneBlock);
            int modInBag = countItemInBag(bag, ItemTier.LOW, modBoneBlock);
            int vanillaInChest = countItem(chest, Items.f_42262_);
            int vanillaInBag = countItemInBag(bag, ItemTier.LOW, Items.f_42262_);
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 1,
                    "Exactly the one mergeable mod bone block may move, got "
                            + dump.status() + "/" + dump.moved());
            // The existing 63 plus the single moved unit gives 64.
            helper.m_246336_(modInChest == 64, "The mod bone block must top the partial stack up to 64, got "
                    + modInChest);
            helper.m_246336_(modInBag == 0, "A blocked vanilla look-alike must not starve the mod bone block, got "
                    + modInBag + " left in the bag");
            helper.m_246336_(vanillaInChest == 0,
                    "The vanilla bone block has nowhere to go and must stay out of the network, got " + vanillaInChest);
            helper.m_246336_(vanillaInBag == 1,
                    "The vanilla bone block must stay in the bag, got " + vanillaInBag);
            helper.m_246336_(modInChest + modInBag == 64 && vanillaInChest + vanillaInBag == 1,
                    "Both bone blocks must be conserved across bag and network");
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
     * Each storage bag tier adds one chest of capacity: LOW/MID/HIGH/SUPREME = 27/54/81/108
     * slots, while the immortal bag grows on the 9-wide grid as contents outgrow its base.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void storageBagTiersMatchChestProgressionAndImmortalGrows(GameTestHelper helper) {
        // Each tier adds one 27-slot chest: 27 × 1, 2, 3 and 4 give 27, 54, 81 and 108.
        helper.m_246336_(
                StorageBagItem.sizeFor(ItemTier.LOW) == 27
                        && StorageBagItem.sizeFor(ItemTier.MID) == 54
                        && StorageBagItem.sizeFor(ItemTier.HIGH) == 81
                        && StorageBagItem.sizeFor(ItemTier.SUPREME) == 108,
                "v0.1.1309 capacities must be one chest per tier (27/54/81/108)");

        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_IMMORTAL.get());
        // An empty immortal bag reports 108 slots, which is 12 rows of 9.
        helper.m_246336_(StorageBagItem.containerSizeFor(bag, ItemTier.IMMORTAL) == 108,
                "An empty immortal bag must start at its 12-row geometry base");

        // The writer is larger than the 108 base. It holds 150 single items in slots 0 to 149 and
        // one sparse item at slot 190, with empty slots between them.
        SimpleContainer writer = new SimpleContainer(200);
        for (int index = 0; index < 150; index++) {
            writer.m_6836_(index, new ItemStack(Items.f_41905_, 1));
        }
        writer.m_6836_(190, new ItemStack(Items.f_42415_, 1));
        StorageBagItem.saveContainer(bag, writer);

        SimpleContainer reload = StorageBagItem.loadContainer(bag, ItemTier.IMMORTAL);
        int stones = 0;
        // Only the first 150 slots are counted, so the count matches the 150 items written only if
        // each one stayed in its own slot.
        for (int index = 0; index < 150; index++) {
            if (reload.m_8020_(index).m_150930_(Items.f_41905_)) {
                stones += reload.m_8020_(index).m_41613_();
            }
        }
        // The reloaded size must be a multiple of 9 and large enough to index slot 190. The
        // smallest size that meets both is 22 rows × 9 = 198.
        helper.m_246336_(reload.m_6643_() % 9 == 0
                        && reload.m_6643_() >= 191
                        && stones == 150
                        && reload.m_8020_(149).m_150930_(Items.f_41905_)
                        && reload.m_8020_(190).m_150930_(Items.f_42415_),
                "The immortal bag must grow past slot 190, keep all 150 stone stacks in their own slots"
                        + " and keep the sparse diamond at slot 190; size=" + reload.m_6643_()
                        + ", stones=" + stones);
        helper.m_177412_();
    }

}
