/*
 * GameTests that build a formation core plate, its flags, a storage core and vanilla chests at
 * fixed template-local positions, then drive storage bags, the storage network menu, recipe
 * transfer, search filtering, scrolling, packet codecs and crafting compression directly and check
 * the resulting item counts. Most world tests follow one order: a prepare helper places and
 * configures the plate, chests are placed and filled, a fake player is built from a numeric UUID
 * tail, the code under test runs, and a finally block deactivates the plate so a failed check
 * still leaves the formation switched off. The counting helpers read chests, bag NBT,
 * crafting-grid slots or dropped entities, so checks compare world state and not only return
 * values. Small in-memory IItemHandler classes feed exact identities, read faults or short
 * extractions into the snapshot and transfer code.
 */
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
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.items.IItemHandler;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferPlanner;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferService;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.common.crafting.StrictNBTIngredient;
import com.teldavo.cultivation.network.SyncStorageNetworkSnapshotPacket;
import com.teldavo.cultivation.network.TransferStorageNetworkRecipePacket;
import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.Collections;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import com.teldavo.cultivation.inventory.StorageNetworkSearchMatcher;
import com.teldavo.cultivation.network.StorageNetworkSlotActionPacket;
import java.util.BitSet;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import com.teldavo.cultivation.network.SetStorageNetworkSearchPacket;
import com.teldavo.cultivation.network.SyncStorageNetworkSearchAckPacket;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.network.ScrollStorageNetworkPacket;
import io.netty.handler.codec.DecoderException;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Game tests for storage bags interacting with storage formations and chests.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {
    /** Template-local positions of the core plate, the flag and the linked chest. */
    private static final BlockPos PLATE_LOCAL = new BlockPos(16, 3, 16);
    /**
     * The flag sits three blocks from the plate along z. That is the same 3 the fixtures pass with
     * each flag to configureGeneratedSectArray, and prepareCraftingArray derives its second,
     * storage flag position from this one.
     */
    private static final BlockPos FLAG_LOCAL = new BlockPos(16, 3, 13);
    /**
     * Two blocks from the plate along x. The deposit tests expect a chest here to be reached by
     * the active storage network, while the sphere test places its control chest radius + 2 from
     * the sphere centre and expects that one to be ignored.
     */
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);

    private static final int FORMATION_RADIUS = 3;

    /**
     * Ten distinct items for the off-hand deposit test. It stores index + 1 of each, so the
     * payload is 1 + 2 + ... + 10 = 55 items in ten slots, and the test first checks that ten
     * slots still fit the MID bag.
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
     * Private constructor: the class is only a holder for static test methods and helpers and is
     * never instantiated.
     */
    private StorageBagGameTests() {
    }

    /**
     * Sneak-right-clicking a chest with a storage bag dumps the bag's contents into it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void sneakingStorageBagDumpsContentsIntoChest(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This test places no plate, flag or storage core, so the chest at template-local (4, 3,
        // 4) exercises the plain sneak-use dump into a vanilla chest and not the formation path.
        BlockPos chestPos = helper.m_177449_(new BlockPos(4, 3, 4));
        Container chest = placeChest(helper, level, chestPos);

        StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
        ItemStack bag = new ItemStack(bagItem);
        // The bag's items are first laid out in a SimpleContainer sized for the LOW tier and then
        // written into the bag stack with saveContainer; the ItemStack holds no contents until
        // that call.
        SimpleContainer bagContents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
        bagContents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
        bagContents.m_6836_(1, new ItemStack(Items.f_42406_, 3));
        StorageBagItem.saveContainer(bag, bagContents);

        // Tail 1062 gives the fake player a UUID ending in 00001062. sneakUseOn clears that
        // player's inventory, puts the bag in the main hand and sets sneaking before using the bag
        // on the chest's block position.
        InteractionResult result = sneakUseOn(helper, level, bagItem, bag, chestPos,
                InteractionHand.MAIN_HAND, 1062, "StorageBagDump");
        helper.m_246336_(result.m_19077_(),
                "Sneak-right-clicking a chest with a storage bag should consume the interaction");
        // The chest starts empty and the bag held 5 + 3 = 8 items, so a complete dump leaves every
        // bag slot empty and the per-item counts below must match exactly, with nothing lost or
        // duplicated.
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
        // Declared outside the try so the finally block can reach it; if prepareStorageArray fails
        // before returning, it stays null and the finally block skips deactivation.
        FormationCorePlateBlockEntity plate = null;
        try {
            // true runs configureGeneratedSectArray so the storage formation is active;
            // prepareStorageArray then places the storage core above the plate, which dumpOnCore
            // later looks up.
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
            ItemStack bag = new ItemStack(bagItem);
            // Three stacks of 5, 3 and 12 items make 20 in total, the count dump.moved() must
            // report for a complete deposit.
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
            contents.m_6836_(1, new ItemStack(Items.f_42406_, 3));
            contents.m_6836_(2, new ItemStack(Items.f_42416_, 12));
            StorageBagItem.saveContainer(bag, contents);

            // dumpOnCore calls dumpIntoStorageNetwork directly with the storage core found above
            // the plate, so the result's status and moved count come straight from the deposit
            // code without going through a use-on interaction.
            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1300, "StorageNetDumpAll");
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
            // Asking FakePlayerFactory again with the same tail and name yields the same fake
            // player dumpOnCore used, so the cooldown read here belongs to the player who
            // performed the deposit.
            helper.m_246336_(fakePlayer(level, 1300, "StorageNetDumpAll").m_36335_().m_41519_(bagItem),
                    "A real network scan must arm the storage bag's deposit cooldown");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                // Deactivation in finally runs whether the checks passed or threw, so the
                // formation set up by this test does not stay active for later tests in the same
                // level.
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
            // All slots except the last get a full stack of 64 Items.f_41905_, and the last holds
            // 63 of Items.f_42415_. The chest therefore has room for exactly one more
            // Items.f_42415_ and for nothing else.
            int lastSlot = chest.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                chest.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            chest.m_6836_(lastSlot, new ItemStack(Items.f_42415_, 63));
            chest.m_6596_();
            // Counts are taken before the deposit so the later checks measure the change caused by
            // the dump, not absolute totals that include the filler.
            int stoneBefore = countItem(chest, Items.f_41905_);
            int chestDiamondsBefore = countItem(chest, Items.f_42415_);

            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            // Ten items of the one type that still has room in the chest; only one of them can
            // fit.
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 10));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1301, "StorageNetDumpFull");
            int chestGain = countItem(chest, Items.f_42415_) - chestDiamondsBefore;
            int bagLeft = countItemInBag(bag, ItemTier.LOW, Items.f_42415_);
            // Expected trace: 10 are offered, the stack of 63 takes one more, 9 stay in the bag.
            // The status is NETWORK_PARTIAL with moved 1, and 9 + 1 = 10 shows no item was lost or
            // duplicated.
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 1,
                    "A one-slot-of-room deposit must report NETWORK_PARTIAL/1, got "
                            + dump.status() + "/" + dump.moved());
            helper.m_246336_(bagLeft + chestGain == 10,
                    "Bag remainder plus network gain must equal the original 10 diamonds, got "
                            + bagLeft + " + " + chestGain);
            helper.m_246336_(chestGain == 1, "Only the single free diamond slot may be filled, got " + chestGain);
            helper.m_246336_(bagLeft == 9, "The bag must keep the 9 diamonds that did not fit, got " + bagLeft);
            // The filler count must be unchanged, so the deposit may only add to the one stack
            // with room and must not rearrange or remove what was already stored.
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
            // false skips configureGeneratedSectArray: the plate and flag are placed and a storage
            // core still stands above the plate, but no storage formation is running.
            plate = prepareStorageArray(helper, level, false);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));

            StorageBagItem bagItem = (StorageBagItem) ModItems.STORAGE_BAG_LOW.get();
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 5));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1302, "StorageNetDumpOff");
            // The dormant case must be reported as NETWORK_INACTIVE, distinct from the
            // NETWORK_NO_CONTAINER case tested next, and all five items must stay in the bag.
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_INACTIVE,
                    "A dormant array must report NETWORK_INACTIVE, got " + dump.status());
            helper.m_246336_(countItemInBag(bag, ItemTier.LOW, Items.f_42415_) == 5,
                    "A dormant storage array must leave every diamond inside the bag");
            helper.m_246336_(countItem(chest, Items.f_42415_) == 0,
                    "A dormant storage array must not move anything into the chest");

            // This cooldown check is the inverse of the active-array tests: a refusal because the
            // array is dormant must leave the bag item without a cooldown.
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
            // No chest is placed in this test, so the active formation has no container to link
            // and the scan finds nothing.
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
            // Unlike the dormant refusal, a scan that ran to completion and found no container is
            // expected to arm the cooldown.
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
            // Every slot but the last of the in-sphere chest is filled, leaving exactly one empty
            // slot, so at most one stack of 64 can go into it.
            int lastSlot = inside.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                inside.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            inside.m_6596_();

            // The helper returns a point radius + 2 from the sphere centre along x that is outside
            // the sphere but in a loaded chunk within the sphere's chunk range, so the only thing
            // that can exclude the control chest is sphere membership.
            BlockPos outsidePos = outsideSphereInsideScannedChunks(helper, level, plate);
            Container outside = placeChest(helper, level, outsidePos);
            helper.m_246336_(!plate.containsActiveFormation(FormationType.STORAGE, outsidePos),
                    "The control chest must sit outside the formation sphere");
            // Shifting a block x or z right by 4 gives its chunk coordinate; for example x = 45
            // lies in chunk 2 because 45 >> 4 = 2.
            helper.m_246336_(level.m_7232_(outsidePos.m_123341_() >> 4, outsidePos.m_123343_() >> 4),
                    "The control chest's chunk must be loaded, or it would be skipped for the wrong reason");

            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            // Two stacks of 64 make 128 items, twice what the single free in-sphere slot can take,
            // so there is overflow that a free chest could absorb.
            contents.m_6836_(0, new ItemStack(Items.f_42415_, 64));
            contents.m_6836_(1, new ItemStack(Items.f_42415_, 64));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1304, "StorageNetDumpSphere");
            int insideGain = countItem(inside, Items.f_42415_);
            int outsideGain = countItem(outside, Items.f_42415_);
            int bagLeft = countItemInBag(bag, ItemTier.LOW, Items.f_42415_);
            // Expected trace: 128 offered, the one free in-sphere slot takes 64, the control chest
            // takes 0, 64 stay in the bag, and 64 + 64 + 0 = 128 conserves every item.
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 64,
                    "Only the one free in-sphere slot may be filled, got "
                            + dump.status() + "/" + dump.moved());
            helper.m_246336_(outsideGain == 0, "A chest outside the sphere must never receive the overflow, got "
                    + outsideGain);
            helper.m_246336_(insideGain == 64, "The in-sphere chest's single free slot must hold 64 diamonds, got "
                    + insideGain);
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
            // The bag must really be the MID tier, so the off-hand path is tested with a bag size
            // other than LOW's 27 slots.
            helper.m_246336_(bagItem.tier() == ItemTier.MID, "The off-hand regression must use a non-LOW tier bag");
            // TIER_PAYLOAD has ten entries, and MID holds 54 slots. The fit is checked before any
            // slot is written, so the payload's size is part of the test's stated precondition.
            helper.m_246336_(TIER_PAYLOAD.length <= StorageBagItem.sizeFor(ItemTier.MID),
                    "The payload must still fit the MID bag this test declares");
            ItemStack bag = new ItemStack(bagItem);
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.MID));
            int expectedTotal = 0;
            // Slot index receives index + 1 of TIER_PAYLOAD[index], from 1 in slot 0 up to 10 in
            // slot 9; expectedTotal adds the same counts and ends at 55.
            for (int index = 0; index < TIER_PAYLOAD.length; index++) {
                contents.m_6836_(index, new ItemStack(TIER_PAYLOAD[index], index + 1));
                expectedTotal += index + 1;
            }
            StorageBagItem.saveContainer(bag, contents);

            // The target is the position above the plate where prepareStorageArray placed the
            // storage core, and the bag sits in OFF_HAND, so the sneak-use path has to read the
            // bag from the off hand.
            InteractionResult result = sneakUseOn(helper, level, bagItem, bag, helper.m_177449_(PLATE_LOCAL).m_7494_(),
                    InteractionHand.OFF_HAND, 1305, "StorageNetDumpOffhand");
            helper.m_246336_(result.m_19077_(), "An off-hand deposit must still consume the interaction");
            helper.m_246336_(bagIsEmpty(bag, ItemTier.MID), "An off-hand mid-tier bag must be emptied by the deposit");
            int chestTotal = 0;
            for (int index = 0; index < TIER_PAYLOAD.length; index++) {
                // Each item type is checked separately, so a deposit that moved the right total
                // but mixed up counts between stacks would still fail here.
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
            // The check compares the two Item objects by reference; the fixture only makes sense
            // when ModItems.BONE_BLOCK and Items.f_42262_ are different items.
            Item modBoneBlock = ModItems.BONE_BLOCK.get();
            helper.m_246336_(modBoneBlock != Items.f_42262_,
                    "The fixture needs two distinct items that share the id path 'bone_block'");

            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            int lastSlot = chest.m_6643_() - 1;
            for (int slot = 0; slot < lastSlot; slot++) {
                chest.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }
            // The last slot holds 63 of the mod item, so the chest has room for exactly one more
            // mod item and none for the vanilla item.
            chest.m_6836_(lastSlot, new ItemStack(modBoneBlock, 63));
            chest.m_6596_();
            int stoneBefore = countItem(chest, Items.f_41905_);

            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            SimpleContainer contents = new SimpleContainer(StorageBagItem.sizeFor(ItemTier.LOW));
            // The vanilla item is in slot 0, ahead of the mod item, so a deposit that stopped at
            // the first stack it could not place would leave the mod item behind.
            contents.m_6836_(0, new ItemStack(Items.f_42262_, 1));
            contents.m_6836_(1, new ItemStack(modBoneBlock, 1));
            StorageBagItem.saveContainer(bag, contents);

            StorageBagItem.DumpResult dump = dumpOnCore(helper, level, bag, ItemTier.LOW,
                    1306, "StorageNetDumpSamePath");
            int modInChest = countItem(chest, modBoneBlock);
            int modInBag = countItemInBag(bag, ItemTier.LOW, modBoneBlock);
            int vanillaInChest = countItem(chest, Items.f_42262_);
            int vanillaInBag = countItemInBag(bag, ItemTier.LOW, Items.f_42262_);
            // Exactly one item may move: the mod item tops its stack from 63 to 64, while the
            // vanilla item finds no room and stays in the bag.
            helper.m_246336_(dump.status() == StorageBagItem.DumpStatus.NETWORK_PARTIAL && dump.moved() == 1,
                    "Exactly the one mergeable mod bone block may move, got "
                            + dump.status() + "/" + dump.moved());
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
        // The four fixed tiers are 27, 54, 81 and 108 slots, that is 3, 6, 9 and 12 rows of 9.
        helper.m_246336_(
                StorageBagItem.sizeFor(ItemTier.LOW) == 27
                        && StorageBagItem.sizeFor(ItemTier.MID) == 54
                        && StorageBagItem.sizeFor(ItemTier.HIGH) == 81
                        && StorageBagItem.sizeFor(ItemTier.SUPREME) == 108,
                "v0.1.1309 capacities must be one chest per tier (27/54/81/108)");

        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_IMMORTAL.get());
        // An immortal bag with no contents must report 108 slots, the same as SUPREME, before any
        // contents make it grow.
        helper.m_246336_(StorageBagItem.containerSizeFor(bag, ItemTier.IMMORTAL) == 108,
                "An empty immortal bag must start at its 12-row geometry base");

        // The writer has 200 slots, beyond the 108 base. Slots 0-149 hold single stacks and slot
        // 190 holds one more item, leaving 150-189 and 191-199 empty, so the saved layout is
        // sparse.
        SimpleContainer writer = new SimpleContainer(200);
        for (int index = 0; index < 150; index++) {
            writer.m_6836_(index, new ItemStack(Items.f_41905_, 1));
        }
        writer.m_6836_(190, new ItemStack(Items.f_42415_, 1));
        StorageBagItem.saveContainer(bag, writer);

        // Loading must size the container from the saved contents: at least 191 slots so that
        // index 190 exists, and a multiple of 9; the smallest size meeting both is 198, or 22
        // rows.
        SimpleContainer reload = StorageBagItem.loadContainer(bag, ItemTier.IMMORTAL);
        int stones = 0;
        for (int index = 0; index < 150; index++) {
            if (reload.m_8020_(index).m_150930_(Items.f_41905_)) {
                stones += reload.m_8020_(index).m_41613_();
            }
        }
        // The stones are counted slot by slot in 0-149, so a load that compacted or shifted the
        // stacks would miss the check even if the total count were right.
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

/**
 * GameTests for the storage bags, the storage network menu and the crafting formation's
 * compression of dropped items.
 */


    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageNetworkScrollWindowFollowsRowOffset(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            // With storage true the fixture runs both Crafting and Storage and places the storage
            // core above the plate, where the menus below are opened.
            plate = prepareCraftingArray(helper, level, true);
            // Three chests: one at CHEST_LOCAL and two at positions derived from it. Entries 0-26
            // go to chestA, 27-53 to chestB and 54-59 to chestC.
            Container chestC = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL).m_6630_(2));
            Container chestB = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL).m_7494_());
            Container chestA = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // 60 distinct item types spread over the three chests aggregate into 60 entries,
            // i.e. 7 rows of 9.
            List<Item> distinct = new ArrayList<>();
            // Walks the item registry in its iteration order, skips Items.f_41852_ and keeps the
            // first 60 items; each goes into the network once, so each forms its own aggregate
            // entry.
            for (Item item : BuiltInRegistries.f_257033_) {
                if (item == Items.f_41852_) {
                    continue;
                }
                distinct.add(item);
                if (distinct.size() >= 60) {
                    break;
                }
            }
            for (int index = 0; index < distinct.size(); index++) {
                // Example: index 30 goes to chestB, slot 30 % 27 = 3.
                Container target = index < 27 ? chestA : index < 54 ? chestB : chestC;
                target.m_6836_(index % 27, new ItemStack(distinct.get(index), 1));
            }
            ServerPlayer player = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001600"),
                            "StorageNetScroll"));
            player.m_150109_().m_6211_();
            // Without the boolean argument the menu takes the 6-row layout checked below; further
            // down, passing true builds the 4-row layout that also has a crafting grid.
            StorageNetworkMenu menu = new StorageNetworkMenu(61, player.m_150109_(),
                    helper.m_177449_(PLATE_LOCAL).m_7494_());
            // 60 entries in 9 columns need ceil(60 / 9) = 7 rows, one more than the 6 visible
            // rows, so the view must be scrollable.
            helper.m_246336_(menu.totalRows() == 7 && menu.isScrollable(),
                    "60 distinct entries must publish 7 total rows, got " + menu.totalRows());
            // The unlinked storage layout keeps its exact 6×9 footprint and original y
            // coordinates.
            helper.m_246336_(StorageNetworkMenu.visibleRowsFor(false) == 6
                    && menu.visibleRows() == 6 && menu.visibleSlotCount() == 6 * 9
                    && menu.inventoryStart() == 6 * 9 && menu.inventoryEnd() == 6 * 9 + 36
                    && menu.f_38839_.size() == 90
                    && StorageNetworkMenu.inventoryTopFor(false) == 6 * 18 + 36
                    && StorageNetworkMenu.imageHeight() == 228
                    && menu.menuImageHeight() == 228,
                    "The unlinked storage layout must remain the exact 6-row/90-slot/228px baseline");
            // The last view slot at y 112 is row 5 of 18 px rows starting at y 22 (22 + 5 * 18 =
            // 112). The inventory starts at 6 * 18 + 36 = 144, and the last hotbar slot at 202 is
            // 4 px below the third inventory row's bottom (180 + 18 + 4).
            helper.m_246336_(menu.f_38839_.get(6 * 9 - 1).f_40221_ == 112
                            && menu.f_38839_.get(menu.inventoryStart()).f_40221_ == 6 * 18 + 36
                            && menu.f_38839_.get(menu.inventoryEnd() - 1).f_40221_ == 202,
                    "The unlinked storage slots must keep their original y coordinates");
            // Slot 8 is the last column of the first view row and adding 17 gives its right edge;
            // with the scrollbar at 176 and a 7 px gap, slot 8 must start at x 152.
            int networkGridRight = menu.f_38839_.get(8).f_40220_ + 17;
            helper.m_246336_(StorageNetworkMenu.scrollbarLeft() == 176
                            && StorageNetworkMenu.scrollbarLeft() - networkGridRight == 7,
                    "The storage-network scrollbar must move 4px left and retain an exact 7px grid gap");
            // For each scrollable bag tier the frame's right edge is grid left + columns * 18 + 3;
            // a 7 px gap to the shared 184 scrollbar means that edge must be 177.
            for (ItemTier tier : new ItemTier[]{ItemTier.HIGH, ItemTier.SUPREME, ItemTier.IMMORTAL}) {
                int bagFrameRight = StorageBagMenu.bagGridLeft(tier)
                        + StorageBagItem.columsFor(tier) * 18 + 3;
                helper.m_246336_(StorageBagMenu.scrollableTier(tier)
                                && StorageBagMenu.scrollbarLeft(tier) == 184
                                && StorageBagMenu.scrollbarLeft(tier) - bagFrameRight == 7,
                        tier + " bag scrollbar must share the 184px left edge, 10px track and 7px panel gap");
            }

            // The test rebuilds the aggregate from the linked handlers itself and expects the
            // menu's unfiltered slots to follow the same entry order.
            List<IItemHandler> handlers = StorageNetwork.linkedHandlers(level,
                    helper.m_177449_(PLATE_LOCAL), plate);
            List<StorageNetwork.Entry> entries = StorageNetwork.aggregate(handlers);
            // Row offset 1 skips one row of 9 entries, so view slot 0 must show entry 9.
            menu.setRowOffset(1);
            // Offset 1 must show the aggregate entry 9 in the first view slot.
            helper.m_246336_(menu.rowOffset() == 1
                            && menu.f_38839_.get(0).m_7993_().m_41720_()
                                    == entries.get(9).sample().m_41720_(),
                    "Row offset 1 must show aggregate entry 9 in the first view slot");
            // 99 is out of range and must clamp to maxRowOffset = 7 total rows - 6 visible rows =
            // 1.
            menu.setRowOffset(99);
            helper.m_246336_(menu.rowOffset() == menu.maxRowOffset() && menu.maxRowOffset() == 1,
                    "The offset must clamp to totalRows - visibleRows, got " + menu.rowOffset());
            // The linked layout shows only 4 rows, so the same 7 rows allow offsets 0 to 3.
            StorageNetworkMenu linkedMenu = new StorageNetworkMenu(63, player.m_150109_(),
                    helper.m_177449_(PLATE_LOCAL).m_7494_(), true);
            helper.m_246336_(linkedMenu.totalRows() == 7 && linkedMenu.visibleRows() == 4
                            && linkedMenu.maxRowOffset() == 3,
                    "The linked 4-row viewport must expose three scroll steps for seven aggregate rows");
            // The four-row linked panel uses a 74px track with a 42px thumb, and the thumb is
            // clamped inside the 1px borders at both ends.
            int linkedTrackHeight = StorageNetworkMenu.scrollbarTrackHeight(linkedMenu.visibleRows());
            int linkedThumbHeight = StorageNetworkMenu.scrollbarThumbHeight(
                    linkedMenu.visibleRows(), linkedMenu.totalRows());
            int firstThumbTop = StorageNetworkMenu.scrollbarThumbTopOffset(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(), -99);
            int lastThumbTop = StorageNetworkMenu.scrollbarThumbTopOffset(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(), 99);
            // lastThumbTop + 42 = 73 puts the thumb's bottom one pixel above the 74 px track's
            // end, so the last thumb top must be 31, and the first one pixel below the top.
            helper.m_246336_(linkedTrackHeight == 74 && linkedThumbHeight == 42
                            && firstThumbTop == 1
                            && lastThumbTop + linkedThumbHeight == linkedTrackHeight - 1,
                    "The linked scrollbar must use a 74px track and clamp its thumb inside both borders");
            // Pressing the thumb and dragging back to the same point must keep the row offset;
            // pointers far above or below the track clamp to the ends.
            double trackTop = 200.0D;
            // The grab offset is fractional on purpose: dragging has to keep the sub-pixel
            // distance between the thumb top and the press point, not snap the press to the thumb
            // top.
            double grabOffset = 7.25D;
            int currentThumbTop = StorageNetworkMenu.scrollbarThumbTopOffset(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(), 1);
            double currentPressY = trackTop + currentThumbTop + grabOffset;
            // The press and the current pointer are at the same Y, which is a press with no
            // movement; starting at row 1, the drag must still return row 1.
            int unchangedOffset = StorageNetworkMenu.scrollbarRowOffsetForDrag(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(), 1, currentPressY,
                    trackTop, grabOffset, true, currentPressY);
            // Pointers 100 px above and below the track must clamp to offset 0 and to maxRowOffset
            // 3.
            int aboveTrack = StorageNetworkMenu.scrollbarRowOffsetForPointer(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(),
                    trackTop - 100.0D, trackTop, grabOffset);
            int belowTrack = StorageNetworkMenu.scrollbarRowOffsetForPointer(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(),
                    trackTop + linkedTrackHeight + 100.0D, trackTop, grabOffset);
            // A pointer at the track middle with the grab at half the thumb: trackTop + 1 + (74 -
            // 2 - 42) / 2 + 21 = trackTop + 37. The thumb top is then 15 of the 30 free pixels
            // down, and the test expects row 2 of 0-3.
            int middleOffset = StorageNetworkMenu.scrollbarRowOffsetForPointer(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(),
                    trackTop + 1.0D
                            + (double) (linkedTrackHeight - 2 - linkedThumbHeight) / 2.0D
                            + linkedThumbHeight / 2.0D,
                    trackTop, (double) linkedThumbHeight / 2.0D);
            helper.m_246336_(unchangedOffset == 1 && aboveTrack == 0
                            && belowTrack == linkedMenu.maxRowOffset() && middleOffset == 2,
                    "Dragging must preserve the exact thumb grab point and map above/middle/below pointers to 0/2/max");

            // With many rows the thumb position in whole pixels cannot map back to every row, so
            // a press without motion must keep the pressed row instead of inverting the pointer.
            for (int denseTotalRows : new int[]{80, 200}) {
                // The free track is at most 74 - 2 = 72 px, fewer than the 76 or 196 offsets for
                // 80 or 200 rows, so several offsets must share a thumb pixel and the pointer
                // inverse cannot be exact.
                int denseThumbHeight = StorageNetworkMenu.scrollbarThumbHeight(
                        linkedMenu.visibleRows(), denseTotalRows);
                // The grab point is capped half a pixel inside the thumb, so the press still lands
                // on the thumb when it is shorter than 7.25 px.
                double denseGrab = Math.min(7.25D, denseThumbHeight - 0.5D);
                int denseMaxOffset = denseTotalRows - linkedMenu.visibleRows();
                int lossyInverseMismatches = 0;
                for (int pressedOffset = 0; pressedOffset <= denseMaxOffset; pressedOffset++) {
                    int denseThumbTop = StorageNetworkMenu.scrollbarThumbTopOffset(
                            linkedMenu.visibleRows(), denseTotalRows, pressedOffset);
                    double pressY = trackTop + denseThumbTop + denseGrab;
                    int lossyInverse = StorageNetworkMenu.scrollbarRowOffsetForPointer(
                            linkedMenu.visibleRows(), denseTotalRows, pressY,
                            trackTop, denseGrab);
                    if (lossyInverse != pressedOffset) {
                        lossyInverseMismatches++;
                    }
                    int noMotion = StorageNetworkMenu.scrollbarRowOffsetForDrag(
                            linkedMenu.visibleRows(), denseTotalRows, pressedOffset,
                            pressY, trackTop, denseGrab, true, pressY);
                    helper.m_246336_(noMotion == pressedOffset,
                            "Dense scrollbar grab/return must preserve exact row "
                                    + pressedOffset + " of " + denseMaxOffset
                                    + " for totalRows=" + denseTotalRows + ", got " + noMotion);
                }
                // Requires at least one row where the pointer-only inverse misses, so the loop
                // really covers the case in which scrollbarRowOffsetForDrag has to keep the
                // pressed row.
                helper.m_246336_(lossyInverseMismatches > 0,
                        "Dense regression fixture must include rows that cannot round-trip through integer thumb pixels for totalRows=" + denseTotalRows);
            }
            // A negative offset must clamp to 0 in the linked menu as well.
            linkedMenu.setRowOffset(-99);
            helper.m_246336_(linkedMenu.rowOffset() == 0,
                    "The linked scrollbar must clamp negative offsets to zero");
            linkedMenu.setRowOffset(99);
            // Offset 3 in the 4-row linked view begins at entry 9 * 3 = 27.
            helper.m_246336_(linkedMenu.rowOffset() == 3
                            && linkedMenu.f_38839_.get(0).m_7993_().m_41720_()
                                    == entries.get(9 * 3).sample().m_41720_(),
                    "The linked scrollbar must clamp to row 3 and map its first slot to aggregate entry 27");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    // ---------------- Crafting formation compression ----------------

    /** Runs one compression pass directly on the dropped ingots. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void craftingFormationCompressesDroppedItemsAndChargesQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            // false builds a crafting-only array: no storage flag and no storage core.
            plate = prepareCraftingArray(helper, level, false);
            long qiBefore = plate.getCurrentQi();
            // At least 200 Qi, well above the 80 this pass is expected to spend, so the per-cycle
            // budget and not the Qi limits the result.
            helper.m_246336_(qiBefore >= 200L, "The fixture must start with enough Qi, got " + qiBefore);
            // 128 ingots: the per-cycle budget allows exactly 8 blocks (72 ingots), leaving 56.
            dropGrounded(helper, level, new ItemStack(Items.f_42416_, 64));
            dropGrounded(helper, level, new ItemStack(Items.f_42416_, 64));
            plate.applyCraftingCompressionForGameTest(level);
            int blocks = countDropped(helper, level, Items.f_41913_);
            int ingots = countDropped(helper, level, Items.f_42416_);
            long qiAfter = plate.getCurrentQi();
            // 80 Qi for 8 blocks is 10 Qi per block, the same cost the next test's 15 Qi trace
            // relies on.
            helper.m_246336_(blocks == 8 && ingots == 56 && qiBefore - qiAfter == 80L,
                    "128 ingots must hit the per-cycle budget: exactly 8 blocks + 56 ingots for 80 Qi; blocks=" + blocks
                            + ", ingots=" + ingots + ", qiSpent=" + (qiBefore - qiAfter));
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
            // Purging after deactivation removes the test's ItemEntities from the area
            // countDropped reads, whether the checks passed or threw.
            purgeDroppedItems(helper, level);
        }
    }

    /** A container's contents are never compressed; a named stack and an airborne stack are
     *  skipped whole; and crafting stops once the Qi runs short. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void craftingCompressionSkipsContainersSticksAndRespectsQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, false);
            // A stocked chest: its contents must never be compressed.
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // Nine items are enough for one 9-to-1 block, so any compression of container contents
            // would show up as a change in this count.
            chest.m_6836_(0, new ItemStack(Items.f_42416_, 9));
            // Sticks have no 9-to-1 recipe; the named gold and the airborne gold must both be
            // skipped.
            dropGrounded(helper, level, new ItemStack(Items.f_42398_, 18));
            ItemStack namedGold = new ItemStack(Items.f_42417_, 9);
            // The custom name makes this stack carry NBT that a plain stack lacks; it lies on the
            // ground like the others, so only the name can keep it from being compressed.
            namedGold.m_41714_(Component.m_237113_("qa-named"));
            dropGrounded(helper, level, namedGold);
            // Same item and count as the named stack but without a name, spawned 1.5 blocks higher
            // and not grounded, so only its airborne state can keep it from being compressed.
            dropAirborne(helper, level, new ItemStack(Items.f_42417_, 9));
            // Drain the Qi down to 15 so only one craft is affordable.
            long drained = plate.getCurrentQi() - 15L;
            // Guards the case where the plate already holds 15 Qi or less, so consumeQi is only
            // called with a positive amount.
            if (drained > 0L) {
                plate.consumeQi(drained);
            }
            // 27 items would make three blocks if Qi allowed it, so the result shows whether the
            // Qi check stops crafting after one.
            dropGrounded(helper, level, new ItemStack(Items.f_42416_, 27));
            plate.applyCraftingCompressionForGameTest(level);
            int blocks = countDropped(helper, level, Items.f_41913_);
            int ingots = countDropped(helper, level, Items.f_42416_);
            int sticks = countDropped(helper, level, Items.f_42398_);
            helper.m_246336_(countItem(chest, Items.f_42416_) == 9,
                    "Container contents must never be compressed");
            helper.m_246336_(sticks == 18, "Sticks have no 9-to-1 recipe and must stay untouched");
            // 18 of Items.f_42417_ is the 9 named plus the 9 airborne items, and no Items.f_41912_
            // may have been produced from either.
            helper.m_246336_(countDropped(helper, level, Items.f_41912_) == 0
                            && countDropped(helper, level, Items.f_42417_) == 18,
                    "Named (NBT) and airborne gold must both be skipped whole");
            // 27 ingots with 15 Qi: one craft costs 10 Qi, leaving 1 block, 18 ingots and 5 Qi.
            helper.m_246336_(blocks == 1 && ingots == 18 && plate.getCurrentQi() == 5L,
                    "With 15 Qi only one craft is affordable; blocks=" + blocks
                            + ", ingots=" + ingots + ", qi=" + plate.getCurrentQi());
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
            purgeDroppedItems(helper, level);
        }
    }

    /** Both bags hold the same items; only the fat bag's stack at slot 110 carries a large
     *  byte array, which must trip the byte fence. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void immortalBagByteFenceStopsGrowthAndRejectsNewItems(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ItemStack fatBag = new ItemStack(ModItems.STORAGE_BAG_IMMORTAL.get());
        SimpleContainer fatWriter = new SimpleContainer(120);
        // Slots 0-108 hold 109 single stacks, one past the 108-slot base, so both bags must grow
        // beyond the base.
        for (int index = 0; index <= 108; index++) {
            fatWriter.m_6836_(index, new ItemStack(Items.f_41905_, 1));
        }
        ItemStack blob = new ItemStack(Items.f_42516_);
        // One byte-array tag of 262,144 bytes (256 KiB) in slot 110; the slim bag is built the
        // same way but without this tag.
        blob.m_41784_().m_128382_("qa_blob", new byte[262144]);
        fatWriter.m_6836_(110, blob);
        StorageBagItem.saveContainer(fatBag, fatWriter);
        ItemStack slimBag = new ItemStack(ModItems.STORAGE_BAG_IMMORTAL.get());
        SimpleContainer slimWriter = new SimpleContainer(120);
        for (int index = 0; index <= 108; index++) {
            slimWriter.m_6836_(index, new ItemStack(Items.f_41905_, 1));
        }
        slimWriter.m_6836_(110, new ItemStack(Items.f_42516_));
        StorageBagItem.saveContainer(slimBag, slimWriter);
        helper.m_246336_(StorageBagItem.isOverStuffed(fatBag) && !StorageBagItem.isOverStuffed(slimBag),
                "Only the bag holding the oversized blob may trip the byte fence");
        // 117 is 13 rows, the smallest multiple of 9 that reaches slot 110; the slim bag's
        // expected 135 is two rows more, headroom the over-stuffed bag must not get.
        helper.m_246336_(StorageBagItem.containerSizeFor(slimBag, ItemTier.IMMORTAL) == 135
                        && StorageBagItem.containerSizeFor(fatBag, ItemTier.IMMORTAL) == 117,
                "An over-stuffed bag must stop growing headroom rows; slim="
                        + StorageBagItem.containerSizeFor(slimBag, ItemTier.IMMORTAL) + ", fat="
                        + StorageBagItem.containerSizeFor(fatBag, ItemTier.IMMORTAL));
        ServerPlayer player = fakePlayer(level, 1602, "BagByteFence");
        // insertIntoBag returns what was not inserted, so all 32 coming back means the bag took
        // none.
        ItemStack rejected = StorageBagItem.insertIntoBag(player, fatBag, ItemTier.IMMORTAL,
                new ItemStack(Items.f_42416_, 32));
        helper.m_246336_(rejected.m_41613_() == 32,
                "An over-stuffed bag must reject every new item, got rest=" + rejected.m_41613_());
        // Reloading the bag after the rejected insert must still find the blob's item in slot 110.
        helper.m_246336_(StorageBagItem.loadContainer(fatBag, ItemTier.IMMORTAL).m_8020_(110).m_150930_(Items.f_42516_),
                "The reject path must leave the bag NBT untouched (blob still at slot 110)");
        // An empty remainder means the slim bag took all 32 items.
        ItemStack accepted = StorageBagItem.insertIntoBag(player, slimBag, ItemTier.IMMORTAL,
                new ItemStack(Items.f_42416_, 32));
        helper.m_246336_(accepted.m_41619_(),
                "A bag under the byte fence must keep accepting items, got rest=" + accepted.m_41613_());
        helper.m_177412_();
    }

    /** The linked menu's crafting grid previews, quick-crafts into the inventory and hands
     *  its contents back to the player on close. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageMenuCraftingGridCraftsTransfersAndReturnsOnClose(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            helper.m_246336_(plate.hasActiveFormation(FormationType.STORAGE)
                            && plate.hasActiveFormation(FormationType.CRAFTING),
                    "The dual fixture must run Storage and Crafting at once (the buf condition)");
            ServerPlayer player = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001601"),
                            "StorageNetCraft"));
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = new StorageNetworkMenu(62, player.m_150109_(),
                    helper.m_177449_(PLATE_LOCAL).m_7494_(), true);
            // Linked layout: slots 0-35 are the view, 36-71 the inventory, 72-80 the 3x3 grid and
            // 81 the result, 82 slots in all; the 236 px image stays within 240.
            helper.m_246336_(menu.isCraftingEnabled() && StorageNetworkMenu.visibleRowsFor(true) == 4
                            && menu.visibleRows() == 4 && menu.visibleSlotCount() == 36
                            && menu.inventoryStart() == 36 && menu.inventoryEnd() == 72
                            && menu.craftGridStart() == 72 && menu.craftGridStart() + 8 == 80
                            && menu.craftResultIndex() == 81 && menu.f_38839_.size() == 82
                            && menu.craftTop() == 98
                            && StorageNetworkMenu.inventoryTopFor(true) == 156
                            && menu.menuImageHeight() == 236 && menu.menuImageHeight() <= 240,
                    "The linked 4-row/82-slot layout must fit the 240px minimum GUI viewport without an outer shadow");
            int lastViewY = menu.f_38839_.get(menu.visibleSlotCount() - 1).f_40221_;
            int firstCraftY = menu.f_38839_.get(menu.craftGridStart()).f_40221_;
            int lastCraftY = menu.f_38839_.get(menu.craftGridStart() + 8).f_40221_;
            int firstInventoryY = menu.f_38839_.get(menu.inventoryStart()).f_40221_;
            int lastInventoryY = menu.f_38839_.get(menu.inventoryEnd() - 1).f_40221_;
            // Each gap is the next block's top minus (the previous block's last row y + 18): 98 -
            // 94, 156 - 152 and 236 - 232, all 4 px.
            helper.m_246336_(lastViewY == 76 && firstCraftY == 98 && lastCraftY == 134
                            && firstInventoryY == 156 && lastInventoryY == 214
                            && firstCraftY - (lastViewY + 18) == 4
                            && firstInventoryY - (lastCraftY + 18) == 4
                            && menu.menuImageHeight() - (lastInventoryY + 18) == 4,
                    "Compact view, crafting grid, inventory and hotbar must retain exact 4px vertical gaps");
            int craftGridStart = menu.craftGridStart();
            int craftResultIndex = menu.craftResultIndex();
            // The result slot is read right after the grid slot is set, with no click in between,
            // so the preview has to follow the grid contents directly.
            menu.f_38839_.get(craftGridStart).m_5852_(new ItemStack(Items.f_41837_));
            ItemStack result = menu.f_38839_.get(craftResultIndex).m_7993_();
            helper.m_246336_(result.m_41720_() == Items.f_42647_ && result.m_41613_() == 4,
                    "One log must preview four planks, got " + result);
            // Called with the result slot's index, the menu must move all four crafted items into
            // the player's inventory and use up the item in the grid.
            menu.m_7648_(player, craftResultIndex);
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42647_) == 4
                            && menu.f_38839_.get(craftGridStart).m_7993_().m_41619_(),
                    "Quick-crafting must move four planks to the inventory and consume the log");
            // A second item is left in the grid; closing the menu for this player must return it
            // to the player's inventory.
            menu.f_38839_.get(craftGridStart + 1).m_5852_(new ItemStack(Items.f_42415_));
            menu.m_6877_(player);
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42415_) == 1,
                    "Closing the menu must hand grid contents back to the player");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Spreads 120 filler items over five chests and puts one Items.f_41837_ in the last slot of
     * three of them, moves the view so that entry is not visible, then max-transfers
     * minecraft:oak_planks and expects three sets drawn from three different chests.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void storageRecipeTransferUsesOffscreenStacksSplitAcrossContainers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);

            // Five chests: two at and above CHEST_LOCAL, two at positions offset from it, and one
            // offset from the plate; the list order below decides which chests are filled first.
            Container eastHigh = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL).m_6630_(2));
            Container westHigh = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL.m_122025_(4)).m_6630_(2));
            Container eastLow = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            Container westLow = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL.m_122025_(4)));
            Container south = placeChest(helper, level, helper.m_177449_(PLATE_LOCAL.m_122020_(2)));
            List<Container> chests = List.of(eastLow, westLow, south, eastHigh, westHigh);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");
            // Takes the recipe's first non-empty ingredient and falls back to Ingredient.f_43901_
            // when none passes the filter.
            Ingredient logIngredient = recipe.m_7527_().stream()
                    .filter(ingredient -> !ingredient.m_43947_()).findFirst().orElse(Ingredient.f_43901_);
            List<Item> fillers = new ArrayList<>();
            for (Item item : BuiltInRegistries.f_257033_) {
                // Fillers skip Items.f_41852_ and anything the recipe's ingredient accepts, so the
                // only usable ingredients in the network are the three single items placed later.
                if (item == Items.f_41852_ || logIngredient.test(new ItemStack(item))) continue;
                fillers.add(item);
                if (fillers.size() == 120) break;
            }
            helper.m_246336_(fillers.size() == 120,
                    "The off-screen fixture needs 120 distinct non-oak-log entries");
            // The first three chests keep their last slot free for one oak log each;
            // the remaining fillers go into the upper chests.
            int fillerIndex = 0;
            // Chests 0-2 take 26 fillers each in slots 0-25, 78 in all; the other 42 go into chest
            // 3 (all 27 slots) and chest 4 (15 slots).
            for (int chestIndex = 0; chestIndex < chests.size() && fillerIndex < fillers.size(); chestIndex++) {
                Container chest = chests.get(chestIndex);
                int fillerSlots = chestIndex < 3 ? 26 : chest.m_6643_();
                for (int slot = 0; slot < fillerSlots && fillerIndex < fillers.size(); slot++) {
                    chest.m_6836_(slot, new ItemStack(fillers.get(fillerIndex++)));
                }
            }
            eastLow.m_6836_(26, new ItemStack(Items.f_41837_));
            westLow.m_6836_(26, new ItemStack(Items.f_41837_));
            south.m_6836_(26, new ItemStack(Items.f_41837_));
            chests.forEach(Container::m_6596_);
            // 120 fillers plus three single ingredient items give a network total of 123 before
            // the transfer.
            int totalBefore = chests.stream().mapToInt(StorageBagGameTests::countAllItems).sum();

            ServerPlayer player = fakePlayer(level, 1700, "StorageJeiOffscreen");
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 70);
            List<StorageNetwork.Entry> entries = StorageNetwork.aggregate(
                    StorageNetwork.linkedHandlers(level, helper.m_177449_(PLATE_LOCAL), plate));
            int oakIndex = -1;
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index).sample().m_150930_(Items.f_41837_)) {
                    oakIndex = index;
                    break;
                }
            }
            // 120 fillers plus the ingredient entry give at least 121 entries, that is 14 rows, so
            // the linked 4-row view has a maxRowOffset of at least 8.
            helper.m_246336_(entries.size() >= 121 && oakIndex >= 0 && menu.maxRowOffset() >= 8,
                    "The complete aggregate must contain an off-screen-capable oak-log entry");
            // If the ingredient entry falls in the first page of 36 slots, scroll to the last
            // page; otherwise stay at row 0, which then cannot show it.
            menu.setRowOffset(oakIndex < menu.visibleSlotCount() ? menu.maxRowOffset() : 0);
            int firstVisibleEntry = menu.rowOffset() * 9;
            helper.m_246336_(oakIndex < firstVisibleEntry
                            || oakIndex >= firstVisibleEntry + menu.visibleSlotCount(),
                    "The chosen viewport must exclude the oak-log aggregate before transfer");
            for (int index = 0; index < menu.visibleSlotCount(); index++) {
                helper.m_246336_(!menu.f_38839_.get(index).m_7993_().m_150930_(Items.f_41837_),
                        "Oak logs must be absent from the current visible projection");
            }

            // Max transfer must draw the three split logs from the network although none is visible.
            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), true);
            // One item per set and three items in the network give three sets; with the max flag
            // true the service must take all of them.
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && result.sets() == 3,
                    "Three split off-screen logs must max-transfer as three complete sets, got " + result);
            helper.m_246336_(countGridItem(menu, Items.f_41837_) == 3,
                    "The crafting grid must receive all three split oak logs");
            // Sums the ingredient over all five chests, so each of the three split sources has to
            // be debited.
            helper.m_246336_(chests.stream().mapToInt(chest -> countItem(chest, Items.f_41837_)).sum() == 0,
                    "The authoritative world containers, not the display buffer, must be debited");
            helper.m_246336_(chests.stream().mapToInt(StorageBagGameTests::countAllItems).sum() == totalBefore - 3,
                    "Off-screen transfer must change the network total by exactly three items");
            helper.m_177412_();
            // The return is inside the try, so the finally block still deactivates the plate.
            return;
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    /**
     * Uses the minecraft:golden_apple recipe: three Items.f_42417_ in the inventory plus five in
     * the chest make 8, with one Items.f_42410_ from the player, and both sources must be fully
     * debited.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferCombinesPlayerAndNetworkSupplies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_42417_, 5));
            chest.m_6596_();

            ServerPlayer player = fakePlayer(level, 1701, "StorageJeiMixed");
            player.m_150109_().m_6211_();
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_));
            player.m_150109_().m_6836_(1, new ItemStack(Items.f_42417_, 3));

            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 71);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:golden_apple");
            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), false);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && result.sets() == 1,
                    "Player 3 gold + network 5 gold + player apple must form one complete recipe");
            helper.m_246336_(countGridItem(menu, Items.f_42417_) == 8
                            && countGridItem(menu, Items.f_42410_) == 1,
                    "The transferred golden-apple grid must contain exactly 8 gold and 1 apple");
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42417_) == 0
                            && player.m_150109_().m_18947_(Items.f_42410_) == 0
                            && countItem(chest, Items.f_42417_) == 0,
                    "Both sources must be debited exactly, without leaving or duplicating ingredients");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    /**
     * Runs StorageNetworkRecipeTransferPlanner.preview on in-memory recipes and supplies only,
     * without any world, to check slot assignment, repeated ingredients and strict NBT matching.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void storageRecipePlannerHandlesCrossIngredientsRepeatsAndNbt(GameTestHelper helper) {
        NonNullList<Ingredient> crossIngredients = NonNullList.m_122780_(2, Ingredient.f_43901_);
        // Slot 0 accepts either item and slot 1 only Items.f_41837_. With one of each, giving slot
        // 0 the Items.f_41837_ first would leave slot 1 unfilled, so a successful plan must put
        // Items.f_41839_ in slot 0.
        crossIngredients.set(0, Ingredient.m_43929_(Items.f_41837_, Items.f_41839_));
        crossIngredients.set(1, Ingredient.m_43929_(Items.f_41837_));
        ShapedRecipe crossRecipe = shapedTestRecipe("cross_ingredient", 2, 1, crossIngredients);
        StorageNetworkRecipeTransferPlanner.Plan crossPlan = StorageNetworkRecipeTransferPlanner.preview(
                crossRecipe, List.of(
                        new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_41837_), 1),
                        new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_41839_), 1)),
                false);
        helper.m_246336_(crossPlan.success()
                        && crossPlan.selectedStack(0).m_150930_(Items.f_41839_)
                        && crossPlan.selectedStack(1).m_150930_(Items.f_41837_),
                "Non-greedy matching must reserve oak for the oak-only slot and move birch to the flexible slot");

        // Two slots that both need Items.f_41837_: 10 in supply with the max flag true gives 10 /
        // 2 = 5 sets, 5 items per slot.
        NonNullList<Ingredient> repeated = NonNullList.m_122780_(2, Ingredient.m_43929_(Items.f_41837_));
        ShapedRecipe repeatedRecipe = shapedTestRecipe("repeated_ingredient", 1, 2, repeated);
        StorageNetworkRecipeTransferPlanner.Plan repeatedPlan = StorageNetworkRecipeTransferPlanner.preview(
                repeatedRecipe, List.of(new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_41837_), 10)),
                true);
        helper.m_246336_(repeatedPlan.success()
                        && repeatedPlan.sets() == 5
                        && repeatedPlan.selectedStack(0).m_41613_() == 5
                        && repeatedPlan.selectedStack(1).m_41613_() == 5,
                "Ten logs across two repeated slots must plan exactly five complete sets");

        // StrictNBTIngredient requires the tag; the 64 untagged stacks are listed first, so the
        // planner has to pass over them to select the one tagged stack.
        ItemStack markedPaper = new ItemStack(Items.f_42516_);
        markedPaper.m_41784_().m_128359_("storage_jei_test", "required");
        NonNullList<Ingredient> nbtIngredients = NonNullList.m_122780_(
                1, StrictNBTIngredient.of(markedPaper));
        ShapedRecipe nbtRecipe = shapedTestRecipe("strict_nbt", 1, 1, nbtIngredients);
        StorageNetworkRecipeTransferPlanner.Plan nbtPlan = StorageNetworkRecipeTransferPlanner.preview(
                nbtRecipe, List.of(
                        new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_42516_), 64),
                        new StorageNetworkRecipeTransferPlanner.Supply(markedPaper, 1)),
                false);
        helper.m_246336_(nbtPlan.success()
                        && ItemStack.m_150942_(nbtPlan.selectedStack(0), markedPaper),
                "A strict-NBT ingredient must ignore sixty-four plain papers and select the tagged paper");
        helper.m_177412_();
    }

    /**
     * Previews the golden-apple recipe against the menu's supplies while the chest holds 8, then
     * lowers it to 7 before calling the service, so the server-side transfer sees less than the
     * preview did.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferRevalidatesStaleSupplyWithoutMutation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_42417_, 8));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1702, "StorageJeiStale");
            player.m_150109_().m_6211_();
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_));
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 72);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:golden_apple");

            // Preview against the menu's synchronized supplies, then remove one ingredient
            // before the request so the server has to reject it.
            StorageNetworkRecipeTransferPlanner.Plan clientPlan = StorageNetworkRecipeTransferPlanner.preview(
                    recipe, menu.recipeTransferSupplies(), false);
            helper.m_246336_(clientPlan.success(),
                    "The synchronized pre-race snapshot must initially advertise a complete recipe");
            // 7 is one short of the 8 the recipe needs, so only a fresh read of the network can
            // reveal the shortage; nothing may move when it does.
            chest.m_6836_(0, new ItemStack(Items.f_42417_, 7));
            chest.m_6596_();

            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), false);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.MISSING_INGREDIENTS,
                    "The authoritative server must reject the now-short recipe, got " + result);
            helper.m_246336_(countItem(chest, Items.f_42417_) == 7
                            && player.m_150109_().m_18947_(Items.f_42410_) == 1
                            && countGridItems(menu) == 0,
                    "A stale/insufficient request must leave network, player, and crafting grid untouched");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    /**
     * Checks that a menu without its crafting section, and a linked menu whose formation was
     * deactivated after opening, both return NOT_LINKED and leave the chest and grid untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferRejectsUnlinkedAndDisabledMenus(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_41837_));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1703, "StorageJeiUnlinked");
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");

            // craftingEnabled false builds a menu without a crafting section, which the service
            // must refuse.
            StorageNetworkMenu unlinkedMenu = openStorageCraftingMenu(helper, player, false, 73);
            StorageNetworkRecipeTransferService.Result unlinked = StorageNetworkRecipeTransferService.transfer(
                    unlinkedMenu, player, recipe.m_6423_(), false);
            helper.m_246336_(unlinked.status() == StorageNetworkRecipeTransferService.Status.NOT_LINKED
                            && countItem(chest, Items.f_41837_) == 1,
                    "A menu without its crafting section must not transfer anything");

            StorageNetworkMenu linkedMenu = openStorageCraftingMenu(helper, player, true, 74);
            // The plate is deactivated after the menu was created, so the menu object still exists
            // and the service has to recheck the formation when the request arrives.
            plate.deactivate();
            StorageNetworkRecipeTransferService.Result disabled = StorageNetworkRecipeTransferService.transfer(
                    linkedMenu, player, recipe.m_6423_(), false);
            helper.m_246336_(disabled.status() == StorageNetworkRecipeTransferService.Status.NOT_LINKED
                            && countItem(chest, Items.f_41837_) == 1
                            && countGridItems(linkedMenu) == 0,
                    "Removing the formation after opening must invalidate the stale linked menu");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    /**
     * A full inventory and an occupied grid must make the transfer fail with NO_SPACE and leave
     * the grid, inventory, chest and ground exactly as they were.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferPreservesOccupiedGridWhenInventoryIsFull(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_41837_));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1704, "StorageJeiFullInventory");
            player.m_150109_().m_6211_();
            // 36 full stacks fill slots 0-35, so the Items.f_42415_ already in the grid has
            // nowhere to go if the transfer tries to clear the grid first.
            for (int index = 0; index < 36; index++) {
                player.m_150109_().m_6836_(index, new ItemStack(Items.f_41905_, 64));
            }
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 75);
            // The full player inventory has no room for the item already lying in the grid.
            menu.f_38839_.get(menu.craftGridStart()).m_5852_(new ItemStack(Items.f_42415_));
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");

            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), false);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.NO_SPACE,
                    "A full inventory must reject replacing an occupied crafting grid, got " + result);
            // countDropped being 0 rules out dropping the old grid item on the ground as a way to
            // make room.
            helper.m_246336_(menu.f_38839_.get(menu.craftGridStart()).m_7993_().m_150930_(Items.f_42415_)
                            && countGridItem(menu, Items.f_42415_) == 1
                            && player.m_150109_().m_18947_(Items.f_41905_) == 36 * 64
                            && countItem(chest, Items.f_41837_) == 1
                            && countDropped(helper, level, Items.f_42415_) == 0,
                    "NO_SPACE must preserve the old grid, full inventory, network source, and world drops");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    /**
     * Ten items for a recipe that uses two per set must produce five complete sets with the max
     * flag set, placing five in each of the two recipe positions.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferMovesMaximumCompleteSets(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_42647_, 10));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1705, "StorageJeiMax");
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 76);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:stick");

            StorageNetworkRecipeTransferService.Result result = StorageNetworkRecipeTransferService.transfer(
                    menu, player, recipe.m_6423_(), true);
            helper.m_246336_(result.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && result.sets() == 5,
                    "Ten planks for a two-plank recipe must transfer five complete sets, got " + result);
            helper.m_246336_(countGridItem(menu, Items.f_42647_) == 10
                            && countItem(chest, Items.f_42647_) == 0,
                    "Max transfer must place all ten planks in the two recipe positions and debit the network");
            int occupied = 0;
            // Walks all nine grid slots from craftGridStart; each occupied slot must hold exactly
            // five, and exactly two slots may be occupied.
            for (int index = menu.craftGridStart(); index < menu.craftGridStart() + 9; index++) {
                ItemStack stack = menu.f_38839_.get(index).m_7993_();
                if (!stack.m_41619_()) {
                    occupied++;
                    helper.m_246336_(stack.m_150930_(Items.f_42647_) && stack.m_41613_() == 5,
                            "Every repeated stick ingredient slot must receive exactly five planks");
                }
            }
            helper.m_246336_(occupied == 2, "The stick recipe must occupy exactly two grid positions");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }


    /**
     * Checks that a transfer may only draw on the requesting player's inventory and the shared
     * network, and that the menu's request gate spaces requests across ticks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferKeepsPlayerSuppliesIsolated(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            ServerPlayer requester = fakePlayer(level, 1706, "StorageJeiRequester");
            ServerPlayer bystander = fakePlayer(level, 1707, "StorageJeiBystander");
            requester.m_150109_().m_6211_();
            bystander.m_150109_().m_6211_();
            // The bystander holds 64 of the needed item while the requester and the chest have
            // none, so the first transfer can only succeed by reading the wrong player.
            bystander.m_150109_().m_6836_(0, new ItemStack(Items.f_41837_, 64));
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, requester, true, 77);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");

            StorageNetworkRecipeTransferService.Result missing = StorageNetworkRecipeTransferService.transfer(
                    menu, requester, recipe.m_6423_(), false);
            helper.m_246336_(missing.status() == StorageNetworkRecipeTransferService.Status.MISSING_INGREDIENTS
                    && bystander.m_150109_().m_18947_(Items.f_41837_) == 64
                    && countGridItems(menu) == 0,
                    "A nearby player's sixty-four logs must not satisfy another player's JEI request");

            // Within one tick a second call is refused, tick + 1 is refused too and tick + 2 is
            // accepted, so accepted requests are at least two ticks apart.
            long tick = level.m_46467_();
            helper.m_246336_(menu.tryBeginRecipeTransfer(tick)
                            && !menu.tryBeginRecipeTransfer(tick)
                            && !menu.tryBeginRecipeTransfer(tick + 1L)
                            && menu.tryBeginRecipeTransfer(tick + 2L),
                    "The C2S scan gate must accept only one request in each two-tick window");

            // One item is added to the chest, and the second transfer goes through a freshly
            // opened menu rather than the one whose gate was just used.
            chest.m_6836_(0, new ItemStack(Items.f_41837_));
            chest.m_6596_();
            StorageNetworkMenu successMenu = openStorageCraftingMenu(helper, requester, true, 78);
            StorageNetworkRecipeTransferService.Result success = StorageNetworkRecipeTransferService.transfer(
                    successMenu, requester, recipe.m_6423_(), false);
            helper.m_246336_(success.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && bystander.m_150109_().m_18947_(Items.f_41837_) == 64
                            && countItem(chest, Items.f_41837_) == 0
                            && countGridItem(successMenu, Items.f_41837_) == 1,
                    "Only the requesting player's inventory and shared network may fund the transfer");

            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    /**
     * Encodes a recipe-transfer packet, decodes it from the same buffer and checks all three
     * fields plus zero readable bytes left, which shows the decoder consumed exactly what the
     * encoder wrote.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void storageRecipeTransferPacketRoundTrips(GameTestHelper helper) {
        ResourceLocation recipeId = new ResourceLocation("minecraft", "golden_apple");
        TransferStorageNetworkRecipePacket original = new TransferStorageNetworkRecipePacket(321, recipeId, true);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            TransferStorageNetworkRecipePacket.encode(original, buffer);
            TransferStorageNetworkRecipePacket decoded = TransferStorageNetworkRecipePacket.decode(buffer);
            helper.m_246336_(decoded.containerId() == 321
                            && decoded.recipeId().equals(recipeId)
                            && decoded.maxTransfer()
                            && buffer.readableBytes() == 0,
                    "Recipe-transfer packet codec must preserve container, recipe, max flag, and consume its frame");
        } finally {
            // The pooled-style buffer is released in finally so it is freed even when encode or
            // decode throws.
            buffer.release();
        }
        helper.m_177412_();
    }

    /**
     * Feeds synthetic handlers into the snapshot builder and the snapshot packet chunker to check
     * their entry limits and their all-or-nothing results on overflow and on handler faults.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void storageNetworkSnapshotAndChunkBoundsFailClosed(GameTestHelper helper) {
        List<IItemHandler> exactHandlers = new ArrayList<>();
        for (int index = 0; index < 8; index++) {
            // Eight handlers of 4096 slots with tags 0-32767 give exactly 32,768 distinct stacks.
            exactHandlers.add(new TaggedSnapshotHandler(index * 4096, 4096));
        }
        StorageNetworkRecipeTransferService.Snapshot exact =
                StorageNetworkRecipeTransferService.snapshot(exactHandlers);
        helper.m_246336_(exact.complete()
                        && exact.entries().size() == 32768,
                "Exactly 32,768 distinct stacks must produce a complete bounded snapshot");

        List<IItemHandler> overflowHandlers = new ArrayList<>(exactHandlers);
        // One more handler adds tag 32768, the 32,769th distinct stack.
        overflowHandlers.add(new TaggedSnapshotHandler(32768, 1));
        StorageNetworkRecipeTransferService.Snapshot overflow =
                StorageNetworkRecipeTransferService.snapshot(overflowHandlers);
        helper.m_246336_(!overflow.complete()
                        && overflow.entries().size() == 32768,
                "The 32,769th distinct stack must fail closed without growing the snapshot");

        // The first handler yields two entries before the second one throws on read; the expected
        // result is an empty, incomplete snapshot, not those two entries.
        StorageNetworkRecipeTransferService.Snapshot throwing = StorageNetworkRecipeTransferService.snapshot(List.of(
                new TaggedSnapshotHandler(40_000, 2),
                new ThrowingSnapshotHandler()));
        helper.m_246336_(!throwing.complete() && throwing.entries().isEmpty(),
                "A handler throwing after earlier entries were aggregated must discard the whole catalog "
                        + "and publish one empty incomplete snapshot");

        // A snapshot built after the fault from a healthy handler must be complete, so a fault in
        // one call leaves no state behind for the next.
        StorageNetworkRecipeTransferService.Snapshot recovered = StorageNetworkRecipeTransferService.snapshot(List.of(
                new TaggedSnapshotHandler(50_000, 2)));
        helper.m_246336_(recovered.complete() && recovered.entries().size() == 2,
                "A later healthy aggregate must recover normally after the previous handler fault");

        StorageNetwork.Entry entry = new StorageNetwork.Entry(new ItemStack(Items.f_42516_), 1);
        // 32,769 copies of the same entry: the chunker must fail on the entry count alone, even
        // though every entry is tiny.
        List<StorageNetwork.Entry> wireOverflow = Collections.nCopies(32769, entry);
        SyncStorageNetworkSnapshotPacket.ChunkingResult overflowChunks =
                SyncStorageNetworkSnapshotPacket.chunkBounded(wireOverflow);
        helper.m_246336_(!overflowChunks.complete()
                        && overflowChunks.chunks().size() == 1
                        && overflowChunks.chunks().get(0).isEmpty(),
                "An entry-count overflow must fail the whole wire snapshot closed, "
                        + "not publish a misleading truncated catalog");

        // Hand-built headers claim 257 chunks or 129 entries; the decoder must throw
        // DecoderException for each instead of reading on.
        helper.m_246336_(snapshotPacketDecodeRejected(0, 257, 0)
                        && snapshotPacketDecodeRejected(0, 1, 129),
                "The decoder must reject oversized chunk counts and oversized entry counts");
        helper.m_177412_();
    }

    /**
     * Checks that the snapshot chunker fails closed on a single oversized entry and on a revision
     * too large overall, and that a legal multi-chunk revision survives an exact encode, decode
     * and re-encode.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void storageNetworkSnapshotByteBudgetsFailClosedAndRoundTrip(GameTestHelper helper) {
        // 921,600 bytes is exactly 900 KiB, so with its other tags the encoded entry is over a 900
        // KiB chunk.
        StorageNetwork.Entry oversized = largeSnapshotEntry("oversized", 921600);
        SyncStorageNetworkSnapshotPacket.ChunkingResult oversizedResult =
                SyncStorageNetworkSnapshotPacket.chunkBounded(List.of(oversized));
        helper.m_246336_(!oversizedResult.complete()
                        && oversizedResult.chunks().size() == 1
                        && oversizedResult.chunks().get(0).isEmpty(),
                "A single item whose NBT exceeds the 900 KiB chunk budget must fail the entire snapshot closed");

        List<StorageNetwork.Entry> aggregateOverflow = new ArrayList<>();
        // Seven entries of 640 KiB are each under 900 KiB, but together 4,480 KiB is over 4 MiB
        // (4,096 KiB).
        for (int index = 0; index < 7; index++) {
            aggregateOverflow.add(largeSnapshotEntry(
                    "aggregate_" + index, 640 * 1024));
        }
        SyncStorageNetworkSnapshotPacket.ChunkingResult aggregateResult =
                SyncStorageNetworkSnapshotPacket.chunkBounded(aggregateOverflow);
        helper.m_246336_(!aggregateResult.complete()
                        && aggregateResult.chunks().size() == 1
                        && aggregateResult.chunks().get(0).isEmpty(),
                "Individually legal entries whose encoded revision exceeds 4 MiB must fail closed "
                        + "instead of publishing a partial catalog");

        List<StorageNetwork.Entry> legalEntries = new ArrayList<>();
        // Six entries of 460 KiB make 2,760 KiB, under 4 MiB, but two together are 920 KiB, over
        // the 900 KiB chunk check below, so a passing run carries one entry per chunk.
        for (int index = 0; index < 6; index++) {
            legalEntries.add(largeSnapshotEntry("legal_" + index, 460 * 1024));
        }
        SyncStorageNetworkSnapshotPacket.ChunkingResult legalResult =
                SyncStorageNetworkSnapshotPacket.chunkBounded(legalEntries);
        helper.m_246336_(legalResult.complete() && legalResult.chunks().size() > 1,
                "A legal multi-chunk revision must remain complete and actually exercise byte-based pagination");
        for (int index = 0; index < legalResult.chunks().size(); index++) {
            SyncStorageNetworkSnapshotPacket packet = new SyncStorageNetworkSnapshotPacket(
                    137, 991L, true, true, index, legalResult.chunks().size(),
                    legalResult.chunks().get(index));
            FriendlyByteBuf encoded = new FriendlyByteBuf(Unpooled.buffer());
            FriendlyByteBuf decodedInput = null;
            FriendlyByteBuf reencoded = new FriendlyByteBuf(Unpooled.buffer());
            try {
                SyncStorageNetworkSnapshotPacket.encode(packet, encoded);
                helper.m_246336_(encoded.writerIndex() <= 921600,
                        "Every encoded chunk must stay within the documented 900 KiB payload budget");
                // The encoded bytes are copied into a new wrapped buffer before decoding, so
                // decode reads its own copy and the re-encoded bytes can be compared byte for byte
                // with the original.
                byte[] originalBytes = new byte[encoded.readableBytes()];
                encoded.getBytes(encoded.readerIndex(), originalBytes);
                decodedInput = new FriendlyByteBuf(Unpooled.wrappedBuffer(originalBytes));
                SyncStorageNetworkSnapshotPacket decoded =
                        SyncStorageNetworkSnapshotPacket.decode(decodedInput);
                SyncStorageNetworkSnapshotPacket.encode(decoded, reencoded);
                byte[] roundTripBytes = new byte[reencoded.readableBytes()];
                reencoded.getBytes(reencoded.readerIndex(), roundTripBytes);
                helper.m_246336_(Arrays.equals(originalBytes, roundTripBytes),
                        "Every legal snapshot chunk must survive an exact encode/decode round trip");
            } finally {
                encoded.release();
                // decodedInput stays null when encode or the size check throws before it is
                // created, hence the null check before release.
                if (decodedInput != null) decodedInput.release();
                reencoded.release();
            }
        }
        helper.m_177412_();
    }

    /**
     * Stores five tagged variants whose totals sit on either side of 128 and 256, then checks that
     * each virtual slot shows count 1 while networkTotalFor still reports the full int total, also
     * after a buffer round trip.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void storageNetworkVirtualSlotsKeepWireCountOneAndFullExactTotals(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // Each total is split into stacks of at most 64: 127 becomes 64 + 63, 257 becomes four
            // stacks of 64 plus 1, and the five totals take 17 chest slots together.
            int[] totals = {127, 128, 255, 256, 257};
            List<ItemStack> identities = new ArrayList<>(totals.length);
            int chestSlot = 0;
            for (int variant = 0; variant < totals.length; variant++) {
                ItemStack identity = new ItemStack(Items.f_42516_);
                identity.m_41784_().m_128405_("wire_count_variant", variant);
                // identities keeps one reference stack per variant, used below for exact
                // comparisons with the menu's slots.
                identities.add(identity.m_255036_(1));
                for (int remaining = totals[variant]; remaining > 0;) {
                    int count = Math.min(64, remaining);
                    chest.m_6836_(chestSlot++, identity.m_255036_(count));
                    remaining -= count;
                }
            }
            chest.m_6596_();

            ServerPlayer player = fakePlayer(level, 1721, "StorageWireCounts");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, false, 94);
            // Same item, different int tag: five variants must give five snapshot entries, none
            // merged with another.
            helper.m_246336_(menu.networkSnapshot().size() == totals.length,
                    "The fixture must aggregate five exact-NBT identities without merging variants");

            for (int variant = 0; variant < totals.length; variant++) {
                ItemStack expectedIdentity = identities.get(variant);
                int snapshotIndex = findSnapshotIndex(menu, expectedIdentity);
                // The view is unfiltered at row 0, so a snapshot index below visibleSlotCount is
                // also the view slot that shows it.
                helper.m_246336_(snapshotIndex >= 0 && snapshotIndex < menu.visibleSlotCount(),
                        "Every wire-count boundary identity must be visible in the first page");
                ItemStack visible = menu.f_38839_.get(snapshotIndex).m_7993_();
                helper.m_246336_(visible.m_41613_() == 1
                                && ItemStack.m_150942_(visible, expectedIdentity)
                                && menu.networkTotalFor(visible) == totals[variant],
                        "Virtual slot count must stay 1 while the exact identity total remains " + totals[variant]);

                FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    // Writes the visible stack into a buffer and reads it back, then checks that
                    // the decoded count-1 stack still finds its full total through
                    // networkTotalFor.
                    wire.m_130055_(visible);
                    ItemStack decoded = wire.m_130267_();
                    helper.m_246336_(decoded.m_41613_() == 1
                                    && ItemStack.m_150942_(decoded, expectedIdentity)
                                    && menu.networkTotalFor(decoded) == totals[variant],
                            "Vanilla ItemStack sync must preserve count=1 and recover the full int total "
                                    + "for boundary " + totals[variant]);
                } finally {
                    wire.release();
                }
            }

            // A copy of variant 0 retagged with 999 matches no stored variant, so its total must
            // be 0 rather than variant 0's 127.
            ItemStack foreignVariant = identities.get(0).m_41777_();
            foreignVariant.m_41784_().m_128405_("wire_count_variant", 999);
            helper.m_246336_(menu.networkTotalFor(foreignVariant) == 0,
                    "An unlisted NBT sibling must not borrow another virtual identity's total");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void storageNetworkVirtualSlotActionRejectsStaleIdentityAndPreservesItems(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            ItemStack earlier = taggedSearchStack(Items.f_42516_, "action-order", 10);
            ItemStack variantA = taggedSearchStack(Items.f_42516_, "action-order", 20);
            ItemStack variantB = taggedSearchStack(Items.f_42516_, "action-order", 30);
            // Slots 0, 1 and 2 hold 1, 2 and 3 items of three tagged variants, so each count
            // identifies which variant moved.
            chest.m_6836_(0, earlier.m_255036_(1));
            chest.m_6836_(1, variantA.m_255036_(2));
            chest.m_6836_(2, variantB.m_255036_(3));
            chest.m_6596_();

            ServerPlayer player = fakePlayer(level, 1722, "StorageStaleAction");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, false, 95);
            // A follows the earlier entry, so it is expected at snapshot index 1 and in view slot
            // 1.
            int oldSnapshotIndex = menu.networkSnapshotIndexFor(variantA);
            helper.m_246336_(oldSnapshotIndex == 1 && sameStack(menu.f_38839_.get(1).m_7993_(), variantA),
                    "The stale-action fixture must initially expose A in virtual slot/index one");
            long oldRevision = menu.networkSnapshotRevision();
            int oldStateId = menu.m_182424_();
            // The carried fingerprint of an empty stack stands for an empty cursor in every action
            // token below.
            StorageNetworkMenu.CarriedFingerprint emptyFingerprint =
                    StorageNetworkMenu.carriedFingerprint(ItemStack.f_41583_);

            int actionSyncBeforeVanilla = menu.networkSlotActionSyncRevision();
            // The ordinary click path, given only slot 1, must move nothing, leave the cursor
            // empty and leave the action revision unchanged.
            menu.m_150399_(1, 0, ClickType.PICKUP, player);
            helper.m_246336_(menu.m_142621_().m_41619_()
                            && countExactItem(chest, variantA) == 2
                            && countExactItem(chest, variantB) == 3
                            && menu.networkSlotActionSyncRevision() == actionSyncBeforeVanilla,
                    "Vanilla's slot-id-only click path must be a pure no-op for virtual slots");

            // Removing the earlier entry shifts A to index 0 and B to index 1, so view slot 1 now
            // shows B.
            chest.m_6836_(0, ItemStack.f_41583_);
            chest.m_6596_();
            menu.refreshView();
            helper.m_246336_(menu.networkSnapshotRevision() > oldRevision
                            && sameStack(menu.f_38839_.get(1).m_7993_(), variantB)
                            && menu.networkSnapshotIndexFor(variantA) == 0
                            && menu.networkSnapshotIndexFor(variantB) == 1,
                    "Removing the earlier entry must shift A left and put B under the stale slot");

            int staleSyncBefore = menu.networkSlotActionSyncRevision();
            // The token captured before the shift names index 1 under the old revision, where B
            // now sits. Either stale result is accepted, but the action revision must rise by one
            // and no item may move.
            StorageNetworkMenu.NetworkSlotActionResult stale = menu.applyNetworkSlotAction(
                    1, 0, ClickType.PICKUP, oldRevision, oldSnapshotIndex, oldStateId,
                    emptyFingerprint.itemRegistryId(), emptyFingerprint.count(),
                    emptyFingerprint.tagHash(), 200L);
            helper.m_246336_((stale == StorageNetworkMenu.NetworkSlotActionResult.STALE_SNAPSHOT
                            || stale == StorageNetworkMenu.NetworkSlotActionResult.STALE_VIEW)
                            && menu.networkSlotActionSyncRevision() == staleSyncBefore + 1
                            && menu.m_142621_().m_41619_()
                            && countExactItem(chest, variantA) == 2
                            && countExactItem(chest, variantB) == 3,
                    "The old A token must reject and acknowledge without extracting the B identity "
                            + "that moved into its visible slot");

            long freshRevision = menu.networkSnapshotRevision();
            int freshBIndex = menu.networkSnapshotIndexFor(variantB);
            // A token built from the current revision and B's current index must pick up all three
            // B items and leave A's two in the chest.
            StorageNetworkMenu.NetworkSlotActionResult applied = menu.applyNetworkSlotAction(
                    1, 0, ClickType.PICKUP, freshRevision, freshBIndex, menu.m_182424_(),
                    emptyFingerprint.itemRegistryId(), emptyFingerprint.count(),
                    emptyFingerprint.tagHash(), 201L);
            helper.m_246336_(applied == StorageNetworkMenu.NetworkSlotActionResult.APPLIED
                            && sameStack(menu.m_142621_(), variantB)
                            && menu.m_142621_().m_41613_() == 3
                            && countExactItem(chest, variantA) == 2
                            && countExactItem(chest, variantB) == 0,
                    "A fresh B token must extract only B while preserving its exact-NBT sibling A");
            helper.m_177412_();
        } finally {
            if (plate != null) plate.deactivate();
        }
    }

    /**
     * Read-only handler whose slot i returns a single stack tagged firstTag + i, so every slot is
     * a distinct identity; for example firstTag 4096 with 4096 slots covers tags 4096-8191.
     */
    private static final class TaggedSnapshotHandler implements IItemHandler {
        private final int firstTag;
        private final int slots;

        private TaggedSnapshotHandler(int firstTag, int slots) {
            this.firstTag = firstTag;
            this.slots = slots;
        }

        @Override
        public int getSlots() {
            return this.slots;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // A new stack is built on every call, so the handler holds no item state beyond
            // firstTag and slots.
            ItemStack stack = new ItemStack(Items.f_42516_);
            stack.m_41784_().m_128405_("storage_snapshot_index", this.firstTag + slot);
            return stack;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returning the whole stack means nothing is ever accepted.
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Returns no items, so nothing can be extracted from this handler.
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * One-slot handler whose read always throws, used to check that a fault while building a
     * snapshot discards the entries gathered before it.
     */
    private static final class ThrowingSnapshotHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // The fault happens on read, after getSlots has already reported one slot.
            throw new IllegalStateException("deliberate snapshot read fault");
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * Checks that the slot-action packet stays small whatever the cursor holds, and that wrong
     * menu state, wrong carried fingerprints, out-of-range indexes and misused index -1 tokens are
     * rejected without moving items.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void storageNetworkSlotActionPacketIsFixedBoundedAndRejectsStaleCarried(GameTestHelper helper) {
        ItemStack hugeCarried = new ItemStack(Items.f_42516_, 17);
        // A 1 MiB byte-array tag on the carried stack; only its fingerprint of registry id, count
        // and tag hash goes into the packet.
        hugeCarried.m_41784_().m_128382_("never_crosses_action_wire", new byte[1024 * 1024]);
        StorageNetworkMenu.CarriedFingerprint hugeFingerprint = StorageNetworkMenu.carriedFingerprint(hugeCarried);
        StorageNetworkSlotActionPacket outbound = new StorageNetworkSlotActionPacket(
                96, 8, 1, ClickType.PICKUP, 123456789L, -1,
                77, hugeFingerprint.itemRegistryId(), hugeFingerprint.count(), hugeFingerprint.tagHash());
        var packetBuffer = new FriendlyByteBuf(Unpooled.buffer());
        int encodedBytes;
        StorageNetworkSlotActionPacket decoded;
        try {
            StorageNetworkSlotActionPacket.encode(outbound, packetBuffer);
            encodedBytes = packetBuffer.writerIndex();
            decoded = StorageNetworkSlotActionPacket.decode(packetBuffer);
        } finally {
            packetBuffer.release();
        }
        // Under 256 bytes although the carried stack's tag alone is 1 MiB, so the stack's NBT
        // cannot be in the frame, and the decoded packet must equal the one sent.
        helper.m_246336_(encodedBytes < 256 && outbound.equals(decoded), "Packet 121 must remain a fixed sub-256-byte scalar payload even when the carried stack owns a 1 MiB NBT tag");

        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            ItemStack stored = taggedSearchStack(Items.f_42516_, "fixed-action", 1);
            chest.m_6836_(0, stored.m_255036_(5));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1723, "StorageFixedAction");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, false, 96);

            long revision = menu.networkSnapshotRevision();
            int snapshotIndex = menu.networkSnapshotIndexFor(stored);
            StorageNetworkMenu.CarriedFingerprint emptyFingerprint = StorageNetworkMenu.carriedFingerprint(ItemStack.f_41583_);
            int syncBefore = menu.networkSlotActionSyncRevision();
            // The client-side pending flag is set first so the check below can see the
            // acknowledgement clear it.
            menu.beginClientNetworkSlotAction();
            helper.m_246336_(menu.clientNetworkSlotActionPending(), "Beginning a fixed virtual action must latch pending on the menu");

            // Everything is current except the state id, which is one too high, so the result must
            // be STALE_MENU_STATE.
            StorageNetworkMenu.NetworkSlotActionResult wrongState = menu.applyNetworkSlotAction(
                    0,
                    0,
                    ClickType.PICKUP,
                    revision,
                    snapshotIndex,
                    menu.m_182424_() + 1,
                    emptyFingerprint.itemRegistryId(),
                    emptyFingerprint.count(),
                    emptyFingerprint.tagHash(),
                    300L);
            helper.m_246336_(
                    wrongState == StorageNetworkMenu.NetworkSlotActionResult.STALE_MENU_STATE
                            && menu.networkSlotActionSyncRevision() == syncBefore + 1
                            && !menu.clientNetworkSlotActionPending()
                            && menu.m_142621_().m_41619_() && countExactItem(chest, stored) == 5,
                    "The action DataSlot ACK must clear pending after a stale-state rejection, with zero mutation");

            // The cursor is empty but the token carries the 1 MiB stack's fingerprint, so the
            // carried check must reject it.
            StorageNetworkMenu.NetworkSlotActionResult wrongCarried = menu.applyNetworkSlotAction(
                    0,
                    0,
                    ClickType.PICKUP,
                    revision,
                    -1,
                    menu.m_182424_(),
                    hugeFingerprint.itemRegistryId(),
                    hugeFingerprint.count(),
                    hugeFingerprint.tagHash(),
                    301L);
            // An index ten past the snapshot's end must be reported as STALE_SNAPSHOT.
            StorageNetworkMenu.NetworkSlotActionResult invalidIndex = menu.applyNetworkSlotAction(
                    0,
                    0,
                    ClickType.PICKUP,
                    revision,
                    menu.networkSnapshot().size() + 10,
                    menu.m_182424_(),
                    emptyFingerprint.itemRegistryId(),
                    emptyFingerprint.count(),
                    emptyFingerprint.tagHash(),
                    302L);
            // syncBefore + 3 counts one acknowledgement for each of the three rejected actions
            // since syncBefore was read.
            helper.m_246336_(
                    wrongCarried == StorageNetworkMenu.NetworkSlotActionResult.STALE_CARRIED
                            && invalidIndex == StorageNetworkMenu.NetworkSlotActionResult.STALE_SNAPSHOT
                            && menu.networkSlotActionSyncRevision() == syncBefore + 3
                            && menu.m_142621_().m_41619_() && countExactItem(chest, stored) == 5,
                    "Wrong carried fingerprints and invalid snapshot indices must both acknowledge and leave storage/carried state unchanged");

            ItemStack blankDeposit = taggedSearchStack(Items.f_42516_, "blank-deposit", 2).m_255036_(4);
            // The network holds one entry, so view slot 1 is blank and the deposit goes through an
            // empty virtual slot.
            helper.m_246336_(menu.f_38839_.get(1).m_7993_().m_41619_(), "The carried-insertion fixture must target a genuinely blank virtual slot");
            menu.m_142503_(blankDeposit.m_41777_());
            StorageNetworkMenu.CarriedFingerprint depositFingerprint = StorageNetworkMenu.carriedFingerprint(menu.m_142621_());
            // PICKUP with index -1 and a matching fingerprint for a non-empty cursor is the
            // deposit form: all four cursor items must go into the chest and the cursor must end
            // empty.
            StorageNetworkMenu.NetworkSlotActionResult inserted = menu.applyNetworkSlotAction(
                    1,
                    0,
                    ClickType.PICKUP,
                    menu.networkSnapshotRevision(),
                    -1,
                    menu.m_182424_(),
                    depositFingerprint.itemRegistryId(),
                    depositFingerprint.count(),
                    depositFingerprint.tagHash(),
                    303L);
            helper.m_246336_(inserted == StorageNetworkMenu.NetworkSlotActionResult.APPLIED
                            && menu.m_142621_().m_41619_()
                            && countExactItem(chest, blankDeposit) == 4 && countExactItem(chest, stored) == 5,
                    "A valid PICKUP token with snapshotIndex=-1 must deposit the cursor's exact-NBT stack through a blank virtual slot and clear the cursor");

            ItemStack rejectedQuickMove = taggedSearchStack(Items.f_42516_, "blank-quick-move-rejected", 3).m_255036_(2);
            menu.m_142503_(rejectedQuickMove.m_41777_());
            StorageNetworkMenu.CarriedFingerprint rejectedFingerprint = StorageNetworkMenu.carriedFingerprint(menu.m_142621_());
            // The same -1 form with QUICK_MOVE must be refused as INVALID, keeping the cursor's
            // two items and putting nothing in the chest.
            StorageNetworkMenu.NetworkSlotActionResult quickMove = menu.applyNetworkSlotAction(
                    2,
                    0,
                    ClickType.QUICK_MOVE,
                    menu.networkSnapshotRevision(),
                    -1,
                    menu.m_182424_(),
                    rejectedFingerprint.itemRegistryId(),
                    rejectedFingerprint.count(),
                    rejectedFingerprint.tagHash(),
                    304L);
            helper.m_246336_(quickMove == StorageNetworkMenu.NetworkSlotActionResult.INVALID
                            && ItemStack.m_41728_(menu.m_142621_(), rejectedQuickMove)
                            && countExactItem(chest, rejectedQuickMove) == 0
                            && countExactItem(chest, blankDeposit) == 4,
                    "A carried QUICK_MOVE token must be rejected without depositing or changing the cursor");

            menu.m_142503_(ItemStack.f_41583_);
            // Index -1 with an empty cursor has nothing to deposit and names no entry to take, so
            // it must be INVALID with every count unchanged.
            StorageNetworkMenu.NetworkSlotActionResult emptyMinusOne = menu.applyNetworkSlotAction(
                    2,
                    0,
                    ClickType.PICKUP,
                    menu.networkSnapshotRevision(),
                    -1,
                    menu.m_182424_(),
                    emptyFingerprint.itemRegistryId(),
                    emptyFingerprint.count(),
                    emptyFingerprint.tagHash(),
                    305L);
            helper.m_246336_(emptyMinusOne == StorageNetworkMenu.NetworkSlotActionResult.INVALID
                            && menu.m_142621_().m_41619_() && countExactItem(chest, stored) == 5
                            && countExactItem(chest, blankDeposit) == 4 && countExactItem(chest, rejectedQuickMove) == 0,
                    "snapshotIndex=-1 with an empty cursor must fail closed with zero mutation");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Drives probeExtractionRollback against a handler that fails on its second extraction, and
     * checks that the first item taken is put back with nothing lost, duplicated, dropped or added
     * to the player or grid.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferRollsBackAdversarialShortExtraction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            ServerPlayer player = fakePlayer(level, 1708, "StorageJeiRollback");
            player.m_150109_().m_6211_();
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 3));
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 79);
            // An item already in the grid must still be the only grid content after both failed
            // probes.
            menu.f_38839_.get(menu.craftGridStart()).m_5852_(new ItemStack(Items.f_42415_));

            int dropsBefore = countDropped(helper, level, Items.f_42647_);
            // The requirement is two items, and the handler holds two single stacks, so the probe
            // must extract from both slots.
            List<StorageNetworkRecipeTransferPlanner.Supply> requirements = List.of(
                    new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_42647_), 2));
            // With false, slot 1 returns an empty stack; with true, it throws and reinsertion
            // returns null. Either way one item has already left slot 0 and must be returned.
            for (boolean throwsOnSecondSlot : new boolean[] {false, true}) {
                FlakyExtractionHandler handler = new FlakyExtractionHandler(throwsOnSecondSlot);
                boolean extractionSucceeded = StorageNetworkRecipeTransferService.probeExtractionRollback(
                        List.of(handler), requirements, player);
                // handler.total must be 2 again, with the player's 3, the single grid item and the
                // ground drops all as before.
                helper.m_246336_(!extractionSucceeded
                                && handler.total(Items.f_42647_) == 2
                                && player.m_150109_().m_18947_(Items.f_42410_) == 3
                                && countGridItem(menu, Items.f_42415_) == 1
                                && countGridItems(menu) == 1
                                && countDropped(helper, level, Items.f_42647_) == dropsBefore,
                        (throwsOnSecondSlot ? "Throwing/null-returning" : "Short")
                                + " extraction must roll the first debit back with zero loss or duplication");
            }
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Indexes two entries with StorageNetworkSearchMatcher and checks that queries match the
     * normalized custom name and the registry id, use AND across terms, never reach lore or raw
     * NBT, and are length-bounded.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void storageSearchMatcherNormalizesLocalizedNamesAndExcludesLoreAndNbt(GameTestHelper helper) {
        ItemStack localized = new ItemStack(Items.f_42415_);
        // The custom name mixes ideographic and full-width characters with colour formatting, so a
        // match must go through normalization and not a plain substring test.
        localized.m_41714_(
                Component.m_237113_("\u9748\u3000\u661f  ＢＡＯ\u528D").m_130940_(ChatFormatting.GREEN));
        // A string tag and a lore line that the test then searches for; both must stay unmatched.
        localized.m_41784_().m_128359_("search_hidden_nbt", "forbidden_hidden_needle");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("forbidden_lore_needle"))));
        localized.m_41698_("display").m_128365_("Lore", lore);
        List<StorageNetworkSearchMatcher.SearchDocument> documents = StorageNetworkSearchMatcher.index(List.of(
                new StorageNetwork.Entry(localized, 1),
                new StorageNetwork.Entry(new ItemStack(Items.f_42398_), 1)));

        // The query differs from the name in spacing and letter form but is expected to match
        // entry 0 only.
        BitSet localizedMatch = StorageNetworkSearchMatcher.match(documents, "  \u9748 \u661f   bao\u528d  ");
        BitSet registryMatch = StorageNetworkSearchMatcher.match(documents, "minecraft:diamond");
        // One term fits entry 0's name and the other is meant for entry 1; with AND semantics
        // inside one entry, nothing may match.
        BitSet andMiss = StorageNetworkSearchMatcher.match(documents, "\u9748 stick");
        BitSet loreMiss = StorageNetworkSearchMatcher.match(documents, "forbidden_lore_needle");
        BitSet nbtMiss = StorageNetworkSearchMatcher.match(documents, "forbidden_hidden_needle");
        // 76 identical characters must come back as a single token cut to 64.
        List<String> boundedTokens = StorageNetworkSearchMatcher.tokens("a".repeat(76));
        helper.m_246336_(localizedMatch.cardinality() == 1 && localizedMatch.get(0),
                "NFKC, case folding, ideographic whitespace and AND-token matching must find the pre-localized custom name");
        helper.m_246336_(registryMatch.cardinality() == 1 && registryMatch.get(0),
                "A custom name must not hide the stable registry-id search field");
        helper.m_246336_(andMiss.isEmpty(), "Whitespace-delimited search terms must use AND semantics within one entry");
        helper.m_246336_(loreMiss.isEmpty() && nbtMiss.isEmpty(),
                "Storage search must never index lore or arbitrary NBT payloads");
        helper.m_246336_(
                boundedTokens.size() == 1 && boundedTokens.get(0).length() == 64
                        && !StorageNetworkSearchMatcher.isActiveQuery(" \t\n "),
                "Queries must be bounded to 64 normalized characters and blank input must clear search");
        helper.m_177412_();
    }

    /**
     * Applies the same 60-of-65 bit selection to a 6-row and a 4-row menu and checks row counts,
     * the last page's mapping from filtered positions to snapshot indexes, and bit 63 carried in a
     * signed long.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void storageSearchFiltersOffscreenEntriesAndPaginatesBothLayouts(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            List<Container> chests = placeSearchChests(helper, level);
            // 65 tagged stacks sharing one name, tags 0-64, spread 27, 27 and 11 over the three
            // search chests.
            for (int index = 0; index < 65; index++) {
                setSearchChestItem(chests, index, taggedSearchStack(Items.f_42516_, "\u5171\u540c\u5019\u9078", index));
            }
            ServerPlayer player = fakePlayer(level, 1710, "StorageSearchPages");
            player.m_150109_().m_6211_();
            StorageNetworkMenu sixRow = openStorageCraftingMenu(helper, player, false, 80);
            // fourRow and highBit are built with the constructor directly; unlike
            // openStorageCraftingMenu, that neither moves the player nor stores the menu on the
            // player.
            StorageNetworkMenu fourRow = new StorageNetworkMenu(
                    81, player.m_150109_(), helper.m_177449_(PLATE_LOCAL).m_7494_(), true);
            StorageNetworkMenu highBit = new StorageNetworkMenu(
                    82, player.m_150109_(), helper.m_177449_(PLATE_LOCAL).m_7494_(), true);
            helper.m_246336_(sixRow.networkSnapshot().size() == 65 && fourRow.networkSnapshot().size() == 65,
                    "The search pagination fixture must expose 65 distinct authoritative entries");

            BitSet selected = new BitSet(65);
            // BitSet.set(1, 61) sets bits 1 to 60, excluding 61, which is 60 matches.
            selected.set(1, 61);
            StorageNetworkMenu.SearchApplyResult sixResult = sixRow.applySearchFilterIntent(
                    0, sixRow.networkSnapshotRevision(), true, selected.toLongArray(), 100L);
            StorageNetworkMenu.SearchApplyResult fourResult = fourRow.applySearchFilterIntent(
                    0, fourRow.networkSnapshotRevision(), true, selected.toLongArray(), 100L);
            // 60 matches need 7 rows, so the 6-row view allows offsets 0-1 and the 4-row view 0-3.
            helper.m_246336_(sixResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && sixResult.matchingCount() == 60 && sixRow.totalRows() == 7
                            && sixRow.maxRowOffset() == 1,
                    "The non-crafting-linked 6-row view must paginate 60 filtered results as 7 rows");
            helper.m_246336_(fourResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && fourResult.matchingCount() == 60 && fourRow.totalRows() == 7
                            && fourRow.maxRowOffset() == 3,
                    "The crafting-linked 4-row view must paginate the same 60-result identity set");
            // Bit 0 is clear, so the first filtered entry, shown in view slot 0, is snapshot index
            // 1.
            helper.m_246336_(sameStack(
                            sixRow.f_38839_.get(0).m_7993_(), sixRow.networkSnapshot().get(1).sample())
                            && sameStack(
                            fourRow.f_38839_.get(0).m_7993_(), fourRow.networkSnapshot().get(1).sample()),
                    "Applying a filter must project the first selected off-screen snapshot identity");

            sixRow.setRowOffset(1);
            fourRow.setRowOffset(3);
            // At offset 1, view slot 0 is filtered position 9, which is snapshot index 10, and
            // slot 50 is filtered position 59, which is snapshot index 60; every filtered position
            // p maps to snapshot index p + 1.
            helper.m_246336_(sameStack(
                            sixRow.f_38839_.get(0).m_7993_(), sixRow.networkSnapshot().get(10).sample())
                            && sameStack(
                            sixRow.f_38839_.get(50).m_7993_(), sixRow.networkSnapshot().get(60).sample()),
                    "The final 6-row page must map filtered positions 9..59 without leaking exclusions");
            // At offset 3, view slot 0 is filtered position 27, which is snapshot index 28, and
            // slot 32 is filtered position 59, which is snapshot index 60.
            helper.m_246336_(sameStack(
                            fourRow.f_38839_.get(0).m_7993_(), fourRow.networkSnapshot().get(28).sample())
                            && sameStack(
                            fourRow.f_38839_.get(32).m_7993_(), fourRow.networkSnapshot().get(60).sample()),
                    "The final 4-row page must map filtered positions 27..59 without leaking exclusions");

            BitSet signedHighBit = new BitSet(65);
            // Bit 63 alone becomes one long word equal to Long.MIN_VALUE; a decoder that treated
            // that word as negative and dropped it would select nothing.
            signedHighBit.set(63);
            long[] highWords = signedHighBit.toLongArray();
            StorageNetworkMenu.SearchApplyResult highResult = highBit.applySearchFilterIntent(
                    0, highBit.networkSnapshotRevision(), true, highWords, 100L);
            helper.m_246336_(highWords.length == 1 && highWords[0] == Long.MIN_VALUE
                            && highResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && highResult.matchingCount() == 1
                            && sameStack(highBit.f_38839_.get(0).m_7993_(), highBit.networkSnapshot().get(63).sample()),
                    "Bit 63 must survive the signed long representation and select snapshot index 63");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageSearchKeepsExactNbtIdentityAcrossDynamicReorderAndExtraction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            ItemStack firstVariant = taggedSearchStack(Items.f_42516_, "\u76ee\u6a19\u7532", 1);
            ItemStack selectedVariant = taggedSearchStack(Items.f_42516_, "\u76ee\u6a19\u4e59", 2);
            // A plain item in slot 0 sits before both tagged variants, so removing it later shifts
            // their snapshot indexes down.
            chest.m_6836_(0, new ItemStack(Items.f_42410_));
            chest.m_6836_(1, firstVariant.m_41777_());
            chest.m_6836_(2, selectedVariant.m_41777_());
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1711, "StorageSearchIdentity");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, false, 83);
            int originalIndex = findSnapshotIndex(menu, selectedVariant);
            helper.m_246336_(originalIndex > 0, "The selected NBT variant must initially follow a removable earlier entry");
            BitSet selected = new BitSet(menu.networkSnapshot().size());
            // Only the selected variant's bit is set, so the filtered view must hold that single
            // exact-NBT identity.
            selected.set(originalIndex);
            StorageNetworkMenu.SearchApplyResult result = menu.applySearchFilterIntent(
                    0, menu.networkSnapshotRevision(), true, selected.toLongArray(), 100L);
            helper.m_246336_(result.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && result.matchingCount() == 1
                            && sameStack(menu.f_38839_.get(0).m_7993_(), selectedVariant),
                    "The initial filtered projection must expose only the selected exact-NBT variant");

            // Removing slot 0 and refreshing lowers the selected variant's index, while the filter
            // must keep showing the same identity in view slot 0.
            chest.m_6836_(0, ItemStack.f_41583_);
            chest.m_6596_();
            menu.refreshView();
            int reorderedIndex = findSnapshotIndex(menu, selectedVariant);
            helper.m_246336_(reorderedIndex >= 0 && reorderedIndex < originalIndex
                            && sameStack(menu.f_38839_.get(0).m_7993_(), selectedVariant),
                    "Removing an earlier aggregate entry must reorder indices without retargeting search");

            StorageNetworkMenu.CarriedFingerprint emptyFingerprint = StorageNetworkMenu.carriedFingerprint(ItemStack.f_41583_);
            // Uses the variant's new index and current revision; the pickup must take only that
            // identity from chest slot 2 and leave its sibling in slot 1.
            StorageNetworkMenu.NetworkSlotActionResult extraction = menu.applyNetworkSlotAction(
                    0,
                    0,
                    ClickType.PICKUP,
                    menu.networkSnapshotRevision(),
                    reorderedIndex,
                    menu.m_182424_(),
                    emptyFingerprint.itemRegistryId(),
                    emptyFingerprint.count(),
                    emptyFingerprint.tagHash(),
                    200L);
            helper.m_246336_(extraction == StorageNetworkMenu.NetworkSlotActionResult.APPLIED
                            && sameStack(menu.m_142621_(), selectedVariant)
                            && sameStack(chest.m_8020_(1), firstVariant) && chest.m_8020_(2).m_41619_(),
                    "The fixed-token authority path must extract the selected NBT identity after reorder and leave its sibling intact");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }


    /**
     * Puts seven Items.f_42398_ outside the linked view, filters the view to one unrelated entry,
     * and checks that the recipe-transfer supplies and a ladder transfer still see and use all
     * seven.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 80)
    public static void storageSearchLeavesJeiSuppliesCompleteAndTransfersOffscreenIngredients(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            List<Container> chests = placeSearchChests(helper, level);
            // Fill the first 36 slots with tagged paper so the sticks land outside the viewport.
            for (int slot = 0; slot < 36; slot++) {
                setSearchChestItem(chests, slot, taggedSearchStack(Items.f_42516_, "搜尋可見紙張", slot));
            }
            // Network slot 36 maps to the second search chest, slot 9, after 36 tagged stacks that
            // fill the 36-slot view.
            setSearchChestItem(chests, 36, new ItemStack(Items.f_42398_, 7));
            ServerPlayer player = fakePlayer(level, 1712, "StorageSearchJei");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 84);
            // An index at or past 36 means the item is not on the first linked page even before
            // any filter.
            int stickSnapshotIndex = findSnapshotItemIndex(menu, Items.f_42398_);
            helper.m_246336_(stickSnapshotIndex >= menu.visibleSlotCount(),
                    "The seven recipe sticks must start outside the linked 36-slot viewport");
            List<StorageNetworkRecipeTransferPlanner.Supply> before = menu.recipeTransferSupplies();
            helper.m_246336_(countSupply(before, Items.f_42398_) == 7,
                    "JEI's complete supply view must initially include all seven off-screen sticks");
            BitSet matches = new BitSet(menu.networkSnapshot().size());
            // Only bit 0 is set, so the filtered view shows one tagged stack and hides the sticks.
            matches.set(0);
            StorageNetworkMenu.SearchApplyResult applied = menu.applySearchFilterIntent(0,
                    menu.networkSnapshotRevision(), true, matches.toLongArray(), 100L);
            List<StorageNetworkRecipeTransferPlanner.Supply> during = menu.recipeTransferSupplies();
            helper.m_246336_(applied.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && applied.matchingCount() == 1 && countVisibleNetworkItem(menu, Items.f_42398_) == 0,
                    "The active one-item filter must hide, but never delete, off-screen sticks");
            // sameSupplies compares count and stack in order, so the supplies list must be the
            // same before and during the search.
            helper.m_246336_(sameSupplies(before, during) && countSupply(during, Items.f_42398_) == 7,
                    "Search must leave JEI recipeTransferSupplies byte-for-byte equivalent in identity/count");

            // The transfer runs with the filter still active, so it must draw the hidden items
            // from the network rather than from the visible view.
            CraftingRecipe ladder = craftingRecipe(helper, level, "minecraft:ladder");
            StorageNetworkRecipeTransferService.Result transferred = StorageNetworkRecipeTransferService.transfer(
                    menu, player, ladder.m_6423_(), false);
            helper.m_246336_(transferred.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && transferred.sets() == 1 && countGridItem(menu, Items.f_42398_) == 7,
                    "Server-authoritative transfer must still consume the seven search-hidden sticks");
            helper.m_246336_(chests.stream().mapToInt(container -> countItem(container, Items.f_42398_)).sum() == 0,
                    "The off-screen ingredient source must be debited exactly once after transfer");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Two players open menus on one storage core; their filters must be independent, clearing one
     * must not touch the other, and a closed and reopened menu must start unfiltered.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 60)
    public static void storageSearchStateIsPerMenuAndClearDoesNotPersistAcrossReopen(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_42415_, 2));
            chest.m_6836_(1, new ItemStack(Items.f_42417_, 3));
            chest.m_6836_(2, new ItemStack(Items.f_42416_, 4));
            chest.m_6596_();
            ServerPlayer firstPlayer = fakePlayer(level, 1713, "StorageSearchFirst");
            ServerPlayer secondPlayer = fakePlayer(level, 1714, "StorageSearchSecond");
            firstPlayer.m_150109_().m_6211_();
            secondPlayer.m_150109_().m_6211_();
            // Same core, two menus with their own container ids, so any search state the test sees
            // must be held per menu.
            StorageNetworkMenu first = openStorageCraftingMenu(helper, firstPlayer, false, 85);
            StorageNetworkMenu second = openStorageCraftingMenu(helper, secondPlayer, false, 86);
            int diamond = findSnapshotItemIndex(first, Items.f_42415_);
            int gold = findSnapshotItemIndex(second, Items.f_42417_);
            BitSet firstMatches = new BitSet(first.networkSnapshot().size());
            BitSet secondMatches = new BitSet(second.networkSnapshot().size());
            firstMatches.set(diamond);
            secondMatches.set(gold);
            StorageNetworkMenu.SearchApplyResult firstApplied =
                    first.applySearchFilterIntent(0, first.networkSnapshotRevision(), true, firstMatches.toLongArray(), 100L);
            StorageNetworkMenu.SearchApplyResult secondApplied =
                    second.applySearchFilterIntent(0, second.networkSnapshotRevision(), true, secondMatches.toLongArray(), 100L);
            helper.m_246336_(firstApplied.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && secondApplied.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && first.f_38839_.get(0).m_7993_().m_150930_(Items.f_42415_)
                            && second.f_38839_.get(0).m_7993_().m_150930_(Items.f_42417_),
                    "Two viewers of one storage core must retain independent menu-local filters");
            // Request 1 arrives at the same tick 100 as request 0, yet the clear is expected to be
            // APPLIED, reset the row offset and show all three entries again.
            StorageNetworkMenu.SearchApplyResult cleared =
                    first.applySearchFilterIntent(1, first.networkSnapshotRevision(), false, new long[0], 100L);
            helper.m_246336_(cleared.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && first.rowOffset() == 0 && countVisibleNetworkStacks(first) == 3
                            && second.f_38839_.get(0).m_7993_().m_150930_(Items.f_42417_)
                            && countVisibleNetworkStacks(second) == 1,
                    "Clear must bypass the active-request cooldown and must not clear another viewer's filter");
            StorageNetworkMenu.SearchApplyResult refiltered = first.applySearchFilterIntent(
                    2, first.networkSnapshotRevision(), true, firstMatches.toLongArray(), 110L);
            helper.m_246336_(refiltered.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && countVisibleNetworkStacks(first) == 1,
                    "The first menu must be filtered again before testing close/reopen lifetime");
            // The first menu is closed while filtered, so the reopened menu shows whether the
            // filter outlives the menu object.
            first.m_6877_(firstPlayer);
            StorageNetworkMenu reopened = openStorageCraftingMenu(helper, firstPlayer, false, 87);
            helper.m_246336_(countVisibleNetworkStacks(reopened) == 3
                            && sameStack(reopened.f_38839_.get(0).m_7993_(),
                            reopened.networkSnapshot().get(0).sample()),
                    "Closing and reopening must start from an unfiltered transient menu state");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Checks each rejection status of applySearchFilterIntent, then an explicitly incomplete
     * snapshot and a menu opened after the formation was switched off.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 60)
    public static void storageSearchIntentFailsClosedForStaleIncompleteUnlinkedAndAbusiveInput(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_42415_));
            chest.m_6836_(1, new ItemStack(Items.f_42417_));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1715, "StorageSearchValidation");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, false, 88);
            long revision = menu.networkSnapshotRevision();
            helper.m_246336_(revision > 0L && menu.networkSnapshotReady() && menu.isNetworkLinked(),
                    "The validation fixture must begin with a complete linked snapshot revision");
            // Request 0 uses a revision one behind the current one and must be STALE_SNAPSHOT.
            StorageNetworkMenu.SearchApplyResult stale =
                    menu.applySearchFilterIntent(0, revision - 1L, true, new long[0], 100L);
            // Request 1 comes one tick after request 0 and must be RATE_LIMITED; request 2, at
            // tick 110, is expected to apply.
            StorageNetworkMenu.SearchApplyResult cooldown =
                    menu.applySearchFilterIntent(1, revision, true, new long[]{1L}, 101L);
            StorageNetworkMenu.SearchApplyResult applied =
                    menu.applySearchFilterIntent(2, revision, true, new long[]{1L}, 110L);
            // Request 2 again at tick 114 repeats an id already handled and must be OLD_REQUEST.
            StorageNetworkMenu.SearchApplyResult sameRequest =
                    menu.applySearchFilterIntent(2, revision, true, new long[]{1L}, 114L);
            // Long.MIN_VALUE sets bit 63, far past the two snapshot entries, and must be INVALID.
            StorageNetworkMenu.SearchApplyResult invalid =
                    menu.applySearchFilterIntent(3, revision, true, new long[]{Long.MIN_VALUE}, 120L);
            StorageNetworkMenu.SearchApplyResult clear =
                    menu.applySearchFilterIntent(4, menu.networkSnapshotRevision(), false, new long[0], 120L);
            helper.m_246336_(stale.status() == StorageNetworkMenu.SearchApplyStatus.STALE_SNAPSHOT
                            && cooldown.status() == StorageNetworkMenu.SearchApplyStatus.RATE_LIMITED
                            && applied.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && sameRequest.status() == StorageNetworkMenu.SearchApplyStatus.OLD_REQUEST
                            && invalid.status() == StorageNetworkMenu.SearchApplyStatus.INVALID
                            && clear.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED,
                    "Search intent must distinguish stale, cooldown, replay, high-bit range and clear states");

            ServerPlayer incompletePlayer = fakePlayer(level, 1716, "StorageSearchIncomplete");
            StorageNetworkMenu incompleteMenu = openStorageCraftingMenu(helper, incompletePlayer, false, 89);
            // A chunk with complete false under a newer revision makes the menu's snapshot
            // incomplete, so an active search on it must be NOT_READY.
            long incompleteRevision = incompleteMenu.networkSnapshotRevision() + 1L;
            incompleteMenu.applyNetworkSnapshotChunk(incompleteRevision, false, true, 0, 1,
                    List.of(new StorageNetwork.Entry(new ItemStack(Items.f_42516_), 1)));
            StorageNetworkMenu.SearchApplyResult notReady = incompleteMenu.applySearchFilterIntent(
                    0, incompleteRevision, true, new long[]{1L}, 100L);
            helper.m_246336_(notReady.status() == StorageNetworkMenu.SearchApplyStatus.NOT_READY,
                    "An explicitly incomplete all-or-nothing snapshot must reject active search");
            // The plate is deactivated before this menu opens, so the menu has no linked formation
            // and must answer NOT_LINKED.
            plate.deactivate();
            ServerPlayer unlinkedPlayer = fakePlayer(level, 1717, "StorageSearchUnlinked");
            StorageNetworkMenu unlinked = openStorageCraftingMenu(helper, unlinkedPlayer, false, 90);
            StorageNetworkMenu.SearchApplyResult notLinked = unlinked.applySearchFilterIntent(
                    0, unlinked.networkSnapshotRevision(), true, new long[0], 100L);
            helper.m_246336_(notLinked.status() == StorageNetworkMenu.SearchApplyStatus.NOT_LINKED,
                    "A menu whose storage formation is no longer linked must fail closed");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Round-trips the search request and acknowledgement packets and checks that both codecs
     * reject out-of-range word counts, an inactive payload with words, negative ids and invalid
     * acknowledgements.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void storageSearchPacketsRoundTripFiveHundredTwelveWordsAndRejectBadBounds(GameTestHelper helper) {
        long[] words = new long[512];
        words[0] = Long.MIN_VALUE;
        // Both the first and the last of the 512 words have bit 63 set, so a codec that mangled
        // signed words would fail the equality check.
        words[words.length - 1] = -9223372036854775791L;
        SetStorageNetworkSearchPacket request = new SetStorageNetworkSearchPacket(
                91, 12345, 67890L, true, words);
        FriendlyByteBuf requestBytes = new FriendlyByteBuf(Unpooled.buffer());
        SetStorageNetworkSearchPacket decodedRequest;
        try {
            SetStorageNetworkSearchPacket.encode(request, requestBytes);
            decodedRequest = SetStorageNetworkSearchPacket.decode(requestBytes);
        } finally {
            requestBytes.release();
        }
        helper.m_246336_(decodedRequest.containerId() == 91 && decodedRequest.requestId() == 12345
                        && decodedRequest.snapshotRevision() == 67890L && decodedRequest.active()
                        && decodedRequest.matchingWords().length == 512
                        && Arrays.equals(decodedRequest.matchingWords(), words),
                "The C2S codec must preserve all 512 words, including signed high bits");

        SyncStorageNetworkSearchAckPacket ack = new SyncStorageNetworkSearchAckPacket(
                91, 12345, 67890L, StorageNetworkMenu.SearchApplyStatus.STALE_SNAPSHOT, 32768);
        FriendlyByteBuf ackBytes = new FriendlyByteBuf(Unpooled.buffer());
        SyncStorageNetworkSearchAckPacket decodedAck;
        try {
            SyncStorageNetworkSearchAckPacket.encode(ack, ackBytes);
            decodedAck = SyncStorageNetworkSearchAckPacket.decode(ackBytes);
        } finally {
            ackBytes.release();
        }
        helper.m_246336_(decodedAck.containerId() == 91 && decodedAck.requestId() == 12345
                        && decodedAck.snapshotRevision() == 67890L
                        && decodedAck.status() == StorageNetworkMenu.SearchApplyStatus.STALE_SNAPSHOT
                        && decodedAck.matchingCount() == 32768,
                "The S2C acknowledgement codec must preserve revision, status and full match count");

        FriendlyByteBuf oversizedEncode = new FriendlyByteBuf(Unpooled.buffer());
        boolean encodeRejected = false;
        try {
            // 513 words, one over the 512 that round-trip above, must make encode throw
            // IllegalArgumentException.
            SetStorageNetworkSearchPacket.encode(new SetStorageNetworkSearchPacket(
                    1, 1, 1L, true, new long[513]), oversizedEncode);
        } catch (IllegalArgumentException expected) {
            encodeRejected = true;
        } finally {
            oversizedEncode.release();
        }
        // Each decode helper writes a header with no word data after it, so these rejections come
        // from validating the header values themselves.
        helper.m_246336_(encodeRejected
                        && searchPacketDecodeRejected(1, 1, 1L, true, 513)
                        && searchPacketDecodeRejected(1, 1, 1L, false, 1)
                        && searchPacketDecodeRejected(-1, 1, 1L, true, 0)
                        && searchPacketDecodeRejected(1, 1, -1L, true, 0)
                        && searchAckDecodeRejected(StorageNetworkMenu.SearchApplyStatus.values().length, 0)
                        && searchAckDecodeRejected(0, -1),
                "Search codecs must reject 513 words, inactive payloads, negative ids and invalid acks");
        helper.m_177412_();
    }

    /**
     * Checks the menu's search request id allocator across screens and acknowledgements, and that
     * active search, replays and clears change only the visible projection, not the full snapshot
     * or the recipe supplies.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 60)
    public static void storageSearchMenuAllocatorAndCachedProjectionSurviveFreshScreenLifecycle(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            chest.m_6836_(0, new ItemStack(Items.f_42415_, 2));
            chest.m_6836_(1, new ItemStack(Items.f_42417_, 3));
            chest.m_6836_(2, new ItemStack(Items.f_42398_, 4));
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1718, "StorageSearchAllocator");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, false, 92);
            // A freshly opened menu must report no allocated request, so a new screen starts
            // without inherited search state.
            helper.m_246336_(!menu.hasAllocatedSearchRequest(),
                    "A newly opened menu must not pretend that a previous screen sent search state");

            // The first allocation returns 0 and marks a request as outstanding.
            int firstRequest = menu.allocateSearchRequestId();
            helper.m_246336_(firstRequest == 0 && menu.hasAllocatedSearchRequest(),
                    "The first screen must allocate request zero and expose its outstanding state");
            int diamondSnapshotIndex = findSnapshotItemIndex(menu, Items.f_42415_);
            helper.m_246336_(diamondSnapshotIndex >= 0,
                    "The allocator fixture must expose a searchable diamond identity");
            BitSet viewMatches = new BitSet(menu.networkSnapshot().size());
            viewMatches.set(diamondSnapshotIndex);
            // The snapshot list and supplies are kept so later checks can compare the very same
            // list object with == and the supplies with sameSupplies.
            List<StorageNetwork.Entry> snapshotBeforeSearch = menu.networkSnapshot();
            List<StorageNetworkRecipeTransferPlanner.Supply> suppliesBeforeSearch = menu.recipeTransferSupplies();
            StorageNetworkMenu.SearchApplyResult cachedApplied =
                    menu.applySearchFilterIntent(firstRequest, menu.networkSnapshotRevision(),
                            true, viewMatches.toLongArray(), 100L);
            helper.m_246336_(cachedApplied.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && cachedApplied.matchingCount() == 1
                            && menu.networkSnapshot() == snapshotBeforeSearch
                            && sameSupplies(suppliesBeforeSearch, menu.recipeTransferSupplies()),
                    "Active search may change only the visible projection, never the full JEI snapshot");

            // A second allocation on the same menu returns 1, so a new screen cannot reuse the
            // outstanding id 0.
            int freshScreenClearRequest = menu.allocateSearchRequestId();
            helper.m_246336_(freshScreenClearRequest == 1,
                    "A fresh Screen over the same menu must never reuse outstanding request zero");
            chest.m_6836_(0, ItemStack.f_41583_);
            chest.m_6596_();
            // Request 0 is replayed after a chest change; it must return OLD_REQUEST with the
            // cached count 1 and leave the snapshot object and supplies unchanged.
            StorageNetworkMenu.SearchApplyResult ambiguousReplay =
                    menu.applySearchFilterIntent(firstRequest, menu.networkSnapshotRevision(),
                            true, viewMatches.toLongArray(), 102L);
            helper.m_246336_(ambiguousReplay.status() == StorageNetworkMenu.SearchApplyStatus.OLD_REQUEST
                            && ambiguousReplay.matchingCount() == 1
                            && menu.networkSnapshot() == snapshotBeforeSearch
                            && sameSupplies(suppliesBeforeSearch, menu.recipeTransferSupplies()),
                    "OLD_REQUEST must report the cached match count without scanning or changing JEI supplies");

            StorageNetworkMenu.SearchApplyResult firstClear =
                    menu.applySearchFilterIntent(freshScreenClearRequest, menu.networkSnapshotRevision(),
                            false, new long[0], 102L);
            helper.m_246336_(firstClear.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && firstClear.matchingCount() == 0
                            && menu.networkSnapshot() == snapshotBeforeSearch
                            && sameSupplies(suppliesBeforeSearch, menu.recipeTransferSupplies()),
                    "A fresh-screen clear must be cached, idempotent and isolated from the full JEI snapshot");
            // A second clear with a new id must also apply without replacing the snapshot or
            // changing the supplies.
            int repeatedClearRequest = menu.allocateSearchRequestId();
            StorageNetworkMenu.SearchApplyResult secondClear =
                    menu.applySearchFilterIntent(repeatedClearRequest, menu.networkSnapshotRevision(),
                            false, new long[0], 102L);
            helper.m_246336_(secondClear.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && secondClear.matchingCount() == 0
                            && menu.networkSnapshot() == snapshotBeforeSearch
                            && sameSupplies(suppliesBeforeSearch, menu.recipeTransferSupplies()),
                    "Repeating clear must remain a no-scan operation over the same full snapshot");

            // An APPLIED acknowledgement for id 7 lifts the next allocation to 8; the later
            // acknowledgement for id 0 must not lower it, so the next one is 9.
            menu.applySearchAcknowledgement(7, menu.networkSnapshotRevision(),
                    StorageNetworkMenu.SearchApplyStatus.APPLIED, 0);
            int afterAckFloor = menu.allocateSearchRequestId();
            menu.applySearchAcknowledgement(firstRequest, menu.networkSnapshotRevision(),
                    StorageNetworkMenu.SearchApplyStatus.INVALID, 99);
            int afterStaleAck = menu.allocateSearchRequestId();
            helper.m_246336_(afterAckFloor == 8 && afterStaleAck == 9
                            && menu.searchAckRequestId() == 7
                            && menu.searchAckStatus() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && menu.searchAckMatchingCount() == 0,
                    "ACKs must raise the shared allocator floor and stale ACKs must never rewind it");
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    /**
     * Round-trips the scroll packet, then checks that same-tick scroll intents are held back with
     * only the latest applied on the next tick, and that a search change cancels a held intent.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void storageNetworkScrollCodecAndPerTickQueueKeepOnlyLatestDeferredIntent(GameTestHelper helper) {
        ScrollStorageNetworkPacket packet = new ScrollStorageNetworkPacket(93, 4);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        ScrollStorageNetworkPacket decoded;
        try {
            ScrollStorageNetworkPacket.encode(packet, buffer);
            decoded = ScrollStorageNetworkPacket.decode(buffer);
        } finally {
            buffer.release();
        }
        helper.m_246336_(decoded.containerId() == 93 && decoded.rowOffset() == 4,
                "The scroll codec must preserve both menu identity and row offset");
        // Negative container ids and offsets must be refused both when encoding and when decoding.
        helper.m_246336_(scrollPacketEncodeRejected(-1, 0) && scrollPacketEncodeRejected(1, -1)
                && scrollPacketDecodeRejected(-1, 0) && scrollPacketDecodeRejected(1, -1),
                "The scroll codec must reject negative container ids and offsets on both boundaries");

        ServerLevel level = helper.m_177100_();
        // The plate is prepared outside a try with finally because the test finishes on a later
        // tick: the lambda below deactivates it on that path, and the catch deactivates it if
        // anything fails before.
        FormationCorePlateBlockEntity plate = prepareCraftingArray(helper, level, true);
        try {
            List<Container> chests = placeSearchChests(helper, level);
            // 65 tagged stacks fill enough rows for offsets up to 4 and beyond in the linked view.
            for (int index = 0; index < 65; index++) {
                setSearchChestItem(chests, index, taggedSearchStack(Items.f_42516_, "scroll-" + index, index));
            }
            ServerPlayer player = fakePlayer(level, 1719, "StorageScrollQueue");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 93);
            helper.m_246336_(menu.maxRowOffset() >= 4,
                    "The scroll queue fixture must expose at least five legal row offsets");
            long tick = level.m_46467_();
            int beforeFirstScroll = menu.scrollSyncRevision();
            menu.beginClientScrollIntent();
            helper.m_246336_(menu.clientScrollPending(),
                    "Beginning a client scroll must preserve pending state on the shared menu");
            // The first intent in the tick applies at once: the scroll revision rises by one and
            // the pending flag clears.
            boolean firstApplied = menu.queueScrollIntent(1, tick);
            helper.m_246336_(firstApplied && menu.scrollSyncRevision() == beforeFirstScroll + 1
                    && !menu.clientScrollPending(),
                    "The first authoritative page must advance its DataSlot ACK and clear pending state");
            menu.beginClientScrollIntent();
            // Offsets 2 and 4 in the same tick are held back: both calls return false, the offset
            // stays 1 and view slot 0 still shows entry 9.
            boolean secondApplied = menu.queueScrollIntent(2, tick);
            boolean thirdApplied = menu.queueScrollIntent(4, tick);
            helper.m_246336_(!secondApplied && !thirdApplied && menu.scrollSyncRevision() == beforeFirstScroll + 1
                    && menu.clientScrollPending() && menu.rowOffset() == 1 && sameStack(menu.f_38839_.get(0)
                    .m_7993_(), menu.networkSnapshot().get(9).sample()),
                    "Same-tick deferred intents must keep pending without acknowledging intermediate pages");

            ServerPlayer clearPlayer = fakePlayer(level, 1724, "StorageScrollClearRace");
            clearPlayer.m_150109_().m_6211_();
            StorageNetworkMenu clearMenu = openStorageCraftingMenu(helper, clearPlayer, true, 97);
            int clearInitialRevision = clearMenu.scrollSyncRevision();
            clearMenu.beginClientScrollIntent();
            boolean clearFirstApplied = clearMenu.queueScrollIntent(1, tick);
            clearMenu.beginClientScrollIntent();
            boolean clearDeferred = clearMenu.queueScrollIntent(4, tick);
            helper.m_246336_(clearFirstApplied && !clearDeferred && clearMenu.clientScrollPending()
                    && clearMenu.rowOffset() == 1,
                    "The clear-race fixture must hold its second same-tick scroll as deferred");
            // A clear while a scroll is held cancels it: the revision rises by 2 in total (the
            // first scroll plus this acknowledgement), pending clears and the view returns to row
            // 0.
            StorageNetworkMenu.SearchApplyResult clearResult = clearMenu.applySearchFilterIntent(0,
                    clearMenu.networkSnapshotRevision(), false, new long[0], tick);
            helper.m_246336_(clearResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                    && clearMenu.scrollSyncRevision() == clearInitialRevision + 2 && !clearMenu.clientScrollPending()
                    && clearMenu.rowOffset() == 0 && sameStack(clearMenu.f_38839_.get(0).m_7993_(),
                    clearMenu.networkSnapshot().get(0).sample()),
                    "Clearing search must cancel and ACK the deferred scroll in the same slots-then-DataSlot publication, restoring the unfiltered row zero");

            ServerPlayer activePlayer = fakePlayer(level, 1725, "StorageScrollActiveRace");
            activePlayer.m_150109_().m_6211_();
            StorageNetworkMenu activeMenu = openStorageCraftingMenu(helper, activePlayer, true, 98);
            int activeInitialRevision = activeMenu.scrollSyncRevision();
            activeMenu.beginClientScrollIntent();
            boolean activeFirstApplied = activeMenu.queueScrollIntent(1, tick);
            activeMenu.beginClientScrollIntent();
            boolean activeDeferred = activeMenu.queueScrollIntent(4, tick);
            helper.m_246336_(activeFirstApplied && !activeDeferred && activeMenu.clientScrollPending()
                    && activeMenu.rowOffset() == 1,
                    "The active-search race fixture must hold its second same-tick scroll as deferred");
            BitSet activeRequest = new BitSet(activeMenu.networkSnapshot().size());
            // Bit 10 alone makes the filtered view a single row, whose slot 0 must show snapshot
            // entry 10 once the held scroll is cancelled.
            activeRequest.set(10);
            StorageNetworkMenu.SearchApplyResult activeResult = activeMenu.applySearchFilterIntent(0,
                    activeMenu.networkSnapshotRevision(), true, activeRequest.toLongArray(), tick);
            helper.m_246336_(activeResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                    && activeResult.matchingCount() == 1 && activeMenu.scrollSyncRevision() == activeInitialRevision + 2
                    && !activeMenu.clientScrollPending() && activeMenu.rowOffset() == 0
                    && sameStack(activeMenu.f_38839_.get(0).m_7993_(),
                    activeMenu.networkSnapshot().get(10).sample()),
                    "Applying active search must cancel and ACK the deferred scroll while exposing the filtered projection's authoritative row zero");

            helper.m_177306_(1L, () -> {
                try {
                    helper.m_246336_(level.m_46467_() > tick,
                            "The deferred scroll assertion must execute on a later server tick");
                    // On the following tick the held intent for offset 4 is applied: view slot 0
                    // shows entry 4 * 9 = 36 and the revision is two above its starting value.
                    menu.m_38946_();
                    helper.m_246336_(menu.rowOffset() == 4 && menu.scrollSyncRevision() == beforeFirstScroll + 2
                            && !menu.clientScrollPending() && sameStack(menu.f_38839_.get(0).m_7993_(),
                            menu.networkSnapshot().get(36).sample()),
                            "The next tick must ACK and expose only the final same-tick intent");
                    helper.m_177412_();
                } finally {
                    plate.deactivate();
                }
            });
        } catch (RuntimeException | Error failure) {
            // Failures before the lambda is handed over still switch the formation off, then
            // propagate unchanged.
            plate.deactivate();
            throw failure;
        }
    }

    /**
     * A named stack with an int tag; two stacks built with the same item and name but different
     * tag values are different exact-NBT identities.
     */
    private static ItemStack taggedSearchStack(Item item, String localizedName, int tag) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(localizedName));
        stack.m_41784_().m_128405_("storage_search_identity", tag);
        return stack;
    }

    /**
     * Three chests at CHEST_LOCAL and two positions derived from it, returned in the order the
     * other search helpers use for network slots 0-26, 27-53 and 54-80.
     */
    private static List<Container> placeSearchChests(GameTestHelper helper, ServerLevel level) {
        BlockPos lowChest = helper.m_177449_(CHEST_LOCAL);
        Container topChest = placeChest(helper, level, lowChest.m_6630_(2));
        Container middleChest = placeChest(helper, level, lowChest.m_7494_());
        Container bottomChest = placeChest(helper, level, lowChest);
        return List.of(bottomChest, middleChest, topChest);
    }

    /**
     * Maps a network slot to chest slot / 27 and slot % 27; for example 36 goes to chest 1, slot
     * 9. Slots past 80 throw rather than writing to a chest that does not exist.
     */
    private static void setSearchChestItem(List<Container> chests, int networkSlot, ItemStack stack) {
        int chestIndex = networkSlot / 27;
        if (chestIndex < 0 || chestIndex >= chests.size()) {
            throw new IllegalArgumentException("Search fixture slot exceeds linked chest capacity");
        }
        Container chest = chests.get(chestIndex);
        chest.m_6836_(networkSlot % 27, stack);
        chest.m_6596_();
    }

    /**
     * Returns the first snapshot index whose sample passes sameStack against reference, or -1 when
     * none does.
     */
    private static int findSnapshotIndex(StorageNetworkMenu menu, ItemStack reference) {
        for (int index = 0; index < menu.networkSnapshot().size(); index++) {
            if (sameStack(menu.networkSnapshot().get(index).sample(), reference)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Compares by item only, ignoring NBT, and returns the first match or -1.
     */
    private static int findSnapshotItemIndex(StorageNetworkMenu menu, Item item) {
        for (int index = 0; index < menu.networkSnapshot().size(); index++) {
            if (menu.networkSnapshot().get(index).sample().m_150930_(item)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Null or empty on either side gives false, so two empty stacks never count as the same;
     * otherwise the result is ItemStack.m_150942_ on both.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual != null && expected != null && !actual.m_41619_() && !expected.m_41619_()
                && ItemStack.m_150942_(actual, expected);
    }

    /**
     * Counts visible view slots holding the item, one per slot regardless of stack size.
     */
    private static int countVisibleNetworkItem(StorageNetworkMenu menu, Item item) {
        int count = 0;
        for (int index = 0; index < menu.visibleSlotCount(); index++) {
            Slot slot = menu.f_38839_.get(index);
            if (slot.m_7993_().m_150930_(item)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts non-empty slots among the visible view slots only, ignoring the inventory and
     * crafting slots.
     */
    private static int countVisibleNetworkStacks(StorageNetworkMenu menu) {
        int count = 0;
        for (int index = 0; index < menu.visibleSlotCount(); index++) {
            Slot slot = menu.f_38839_.get(index);
            if (!slot.m_7993_().m_41619_()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums counts over every supply whose sample is the item, across all its NBT variants.
     */
    private static int countSupply(List<StorageNetworkRecipeTransferPlanner.Supply> supplies, Item item) {
        int count = 0;
        for (StorageNetworkRecipeTransferPlanner.Supply supply : supplies) {
            if (supply.sample().m_150930_(item)) {
                count += supply.count();
            }
        }
        return count;
    }

    /**
     * Equal only when sizes match and each position has the same count and a sample that passes
     * sameStack, so a change in order also counts as different.
     */
    private static boolean sameSupplies(List<StorageNetworkRecipeTransferPlanner.Supply> first,
            List<StorageNetworkRecipeTransferPlanner.Supply> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            StorageNetworkRecipeTransferPlanner.Supply left = first.get(index);
            StorageNetworkRecipeTransferPlanner.Supply right = second.get(index);
            if (left.count() != right.count() || !sameStack(left.sample(), right.sample())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes an int field, another int field, a long field, the active flag and a word count, with
     * no words after them; true means decode threw DecoderException.
     */
    private static boolean searchPacketDecodeRejected(int containerId, int revision, long request, boolean active,
            int requestedWords) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.m_130130_(containerId);
            buffer.m_130130_(revision);
            buffer.m_130103_(request);
            buffer.writeBoolean(active);
            buffer.m_130130_(requestedWords);
            SetStorageNetworkSearchPacket.decode(buffer);
            return false;
        } catch (DecoderException expected) {
            return true;
        } finally {
            buffer.release();
        }
    }

    /**
     * Writes fixed ids and revision and then the given status and match count; true means the
     * acknowledgement decoder threw DecoderException.
     */
    private static boolean searchAckDecodeRejected(int status, int applied) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.m_130130_(1);
            buffer.m_130130_(1);
            buffer.m_130103_(1L);
            buffer.m_130130_(status);
            buffer.m_130130_(applied);
            SyncStorageNetworkSearchAckPacket.decode(buffer);
            return false;
        } catch (DecoderException expected) {
            return true;
        } finally {
            buffer.release();
        }
    }

    /**
     * True when encode throws IllegalArgumentException for the given container id and offset.
     */
    private static boolean scrollPacketEncodeRejected(int containerId, int rowOffset) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ScrollStorageNetworkPacket.encode(new ScrollStorageNetworkPacket(containerId, rowOffset), buffer);
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        } finally {
            buffer.release();
        }
    }

    /**
     * Writes the two raw values and returns true when decode throws DecoderException.
     */
    private static boolean scrollPacketDecodeRejected(int containerId, int rowOffset) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.m_130130_(containerId);
            buffer.m_130130_(rowOffset);
            ScrollStorageNetworkPacket.decode(buffer);
            return false;
        } catch (DecoderException expected) {
            return true;
        } finally {
            buffer.release();
        }
    }

    /**
     * Checks that treasury theft is recorded only for a committed net withdrawal from a storage
     * plate exactly linked to one sect: not for an unlinked array, a take that is put back, or a
     * rejected transfer, and not when two sects link the same plate.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "treasuryGuardT1Batch", m_177042_ = 120)
    public static void t1LinkedStorageMarksOnlyCommittedNetworkLoss(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity selfBuiltPlate = null;
        try {
            selfBuiltPlate = prepareCraftingArray(helper, level, true);
            BlockPos plate = helper.m_177449_(PLATE_LOCAL);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            SectSavedData data = SectSavedData.get(level);
            // Creates an isolated sect around the plate position and registers a building placed
            // relative to the plate; the chest is then stocked with four items.
            SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(level, 6066734984546177605L,
                    plate, false, 32);
            data.registerBuilding(sect.id, "treasure_pavilion", plate.m_7918_(-9, 0, -7), 19, 15);
            chest.m_6836_(0, new ItemStack(Items.f_42415_, 4));
            chest.m_6596_();
            ServerPlayer selfBuilt = fakePlayer(level, 1730, "TreasurySelfBuilt");
            selfBuilt.m_150109_().m_6211_();
            StorageNetworkMenu selfBuiltMenu = openStorageCraftingMenu(helper, selfBuilt, false, 97);
            // No plate link is set yet, so this take inside sect territory must apply without
            // marking the player as a thief.
            StorageNetworkMenu.NetworkSlotActionResult selfBuiltResult =
                    applySingleVisibleTake(selfBuiltMenu, Items.f_42415_, ClickType.PICKUP, 300L);
            helper.m_246336_(selfBuiltResult == StorageNetworkMenu.NetworkSlotActionResult.APPLIED
                    && !data.isTreasuryThiefForGameTest(sect.id, selfBuilt.m_20148_()),
                    "A self-built/unlinked array inside sect territory must not infer treasury ownership");

            data.setLinkedStoragePlateForGameTest(sect.id, plate);
            // Authority needs the exact linked position: the linked plate resolves to the sect,
            // while a neighbouring position must resolve to null.
            helper.m_246336_(sect.id.equals(data.treasurySectIdForLinkedStoragePlate(level, plate))
                    && data.treasurySectIdForLinkedStoragePlate(level, plate.m_122029_()) == null,
                    "T1 linked-storage authority must require exact dimension and plate position");
            // The first take emptied the chest, so it is refilled to four before the next
            // scenario.
            chest.m_6836_(0, new ItemStack(Items.f_42415_, 4));
            chest.m_6596_();

            ServerPlayer full = fakePlayer(level, 1731, "TreasuryFullReturn");
            full.m_150109_().m_6211_();
            // 36 full stacks leave no room, so a QUICK_MOVE takes the four items and puts them all
            // back; the chest stays at 4 and no theft is recorded.
            for (int slot = 0; slot < 36; slot++) {
                full.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            StorageNetworkMenu fullMenu = openStorageCraftingMenu(helper, full, false, 98);
            StorageNetworkMenu.NetworkSlotActionResult fullResult =
                    applySingleVisibleTake(fullMenu, Items.f_42415_, ClickType.QUICK_MOVE, 301L);
            helper.m_246336_(fullResult == StorageNetworkMenu.NetworkSlotActionResult.APPLIED
                    && countItem(chest, Items.f_42415_) == 4
                    && !data.isTreasuryThiefForGameTest(sect.id, full.m_20148_()),
                    "A full-inventory QUICK_MOVE that reinserts everything has zero network loss");

            ServerPlayer direct = fakePlayer(level, 1732, "TreasuryDirectTake");
            direct.m_150109_().m_6211_();
            StorageNetworkMenu directMenu = openStorageCraftingMenu(helper, direct, false, 99);
            // A plain pickup into an empty cursor is a real withdrawal from the linked network and
            // must mark the player.
            StorageNetworkMenu.NetworkSlotActionResult directResult =
                    applySingleVisibleTake(directMenu, Items.f_42415_, ClickType.PICKUP, 302L);
            helper.m_246336_(directResult == StorageNetworkMenu.NetworkSlotActionResult.APPLIED
                    && data.isTreasuryThiefForGameTest(sect.id, direct.m_20148_()),
                    "An exact linked virtual-slot withdrawal must trigger treasury enforcement");

            chest.m_6211_();
            chest.m_6836_(0, new ItemStack(Items.f_41837_));
            chest.m_6596_();
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");
            ServerPlayer preserve = fakePlayer(level, 1733, "TreasuryRecipeNoCommit");
            preserve.m_150109_().m_6211_();
            for (int slot = 0; slot < 36; slot++) {
                preserve.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            // A full inventory plus an occupied grid makes the recipe transfer fail with NO_SPACE,
            // so the one item stays in the chest and no theft is recorded.
            StorageNetworkMenu preserveMenu = openStorageCraftingMenu(helper, preserve, true, 100);
            preserveMenu.f_38839_.get(preserveMenu.craftGridStart())
                    .m_5852_(new ItemStack(Items.f_42415_));
            StorageNetworkRecipeTransferService.Result preserveResult =
                    StorageNetworkRecipeTransferService.transfer(preserveMenu, preserve, recipe.m_6423_(), false);
            helper.m_246336_(preserveResult.status() == StorageNetworkRecipeTransferService.Status.NO_SPACE
                    && countItem(chest, Items.f_41837_) == 1
                    && !data.isTreasuryThiefForGameTest(sect.id, preserve.m_20148_()),
                    "A rejected recipe transfer must preserve storage and never report treasury loss");

            ServerPlayer committed = fakePlayer(level, 1734, "TreasuryRecipeTake");
            committed.m_150109_().m_6211_();
            StorageNetworkMenu committedMenu = openStorageCraftingMenu(helper, committed, true, 101);
            // With an empty inventory the same transfer succeeds and must be reported as a network
            // withdrawal.
            StorageNetworkRecipeTransferService.Result committedResult =
                    StorageNetworkRecipeTransferService.transfer(committedMenu, committed, recipe.m_6423_(), false);
            helper.m_246336_(committedResult.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                    && data.isTreasuryThiefForGameTest(sect.id, committed.m_20148_()),
                    "A committed recipe transfer must report its successful network extraction");

            // A second sect created 64 blocks away along x links the same plate; with two exact
            // links the lookup must return null instead of picking either sect.
            SectSavedData.SectRecord second = data.createIsolatedGeneratedSectForGameTest(level,
                    6066734920138509385L, plate.m_7918_(64, 0, 0), false, 24);
            data.setLinkedStoragePlateForGameTest(second.id, plate);
            helper.m_246336_(data.treasurySectIdForLinkedStoragePlate(level, plate) == null,
                    "Corrupt duplicate exact links must fail closed instead of choosing a sect");
            helper.m_177412_();
        } finally {
            if (selfBuiltPlate != null) {
                selfBuiltPlate.deactivate();
            }
        }
    }

    /**
     * Builds a current action token for the item's first snapshot index and the first visible slot
     * showing that item, with an empty carried fingerprint; throws if the item is missing from
     * either.
     */
    private static StorageNetworkMenu.NetworkSlotActionResult applySingleVisibleTake(StorageNetworkMenu menu, Item item,
            ClickType clickType, long gameTime) {
        int snapshotIndex = findSnapshotItemIndex(menu, item);
        int menuSlot = -1;
        for (int slot = 0; slot < menu.visibleSlotCount(); slot++) {
            if (menu.f_38839_.get(slot).m_7993_().m_150930_(item)) {
                menuSlot = slot;
                break;
            }
        }
        if (snapshotIndex < 0 || menuSlot < 0) {
            throw new IllegalStateException("Missing T1 visible network item " + item);
        }
        StorageNetworkMenu.CarriedFingerprint carried =
                StorageNetworkMenu.carriedFingerprint(ItemStack.f_41583_);
        return menu.applyNetworkSlotAction(menuSlot, 0, clickType, menu.networkSnapshotRevision(), snapshotIndex,
                menu.m_182424_(), carried.itemRegistryId(), carried.count(), carried.tagHash(), gameTime);
    }

    /**
     * Spawns the stack 0.1 above the block over the plate with zero velocity and m_6853_(true);
     * dropAirborne differs only in spawning 1.5 higher and passing false.
     */
    private static void dropGrounded(GameTestHelper helper, ServerLevel level, ItemStack stack) {
        BlockPos groundedPos = helper.m_177449_(PLATE_LOCAL).m_7494_();
        ItemEntity item = new ItemEntity(level, groundedPos.m_123341_() + 0.5, groundedPos.m_123342_() + 0.1,
                groundedPos.m_123343_() + 0.5, stack);
        item.m_20256_(Vec3.f_82478_);
        item.m_6853_(true);
        level.m_7967_(item);
    }


    private static void dropAirborne(GameTestHelper helper, ServerLevel level, ItemStack stack) {
        BlockPos above = helper.m_177449_(PLATE_LOCAL).m_7494_();
        ItemEntity item = new ItemEntity(level, above.m_123341_() + 0.5, above.m_123342_() + 1.5,
                above.m_123343_() + 0.5, stack);
        item.m_20256_(Vec3.f_82478_);
        item.m_6853_(false);
        level.m_7967_(item);
    }

    /**
     * Matches by Item reference, ignoring NBT, and sums stack counts over every ItemEntity inside
     * droppedItemsBounds.
     */
    private static int countDropped(GameTestHelper helper, ServerLevel level, net.minecraft.world.item.Item item) {
        int count = 0;
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, droppedItemsBounds(helper))) {
            if (drop.m_32055_().m_41720_() == item) {
                count += drop.m_32055_().m_41613_();
            }
        }
        return count;
    }

    /**
     * Discards every ItemEntity inside the same bounds that countDropped reads, so a purge leaves
     * that count at zero.
     */
    private static void purgeDroppedItems(GameTestHelper helper, ServerLevel level) {
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, droppedItemsBounds(helper))) {
            drop.m_146870_();
        }
    }

    /**
     * Both countDropped and purgeDroppedItems use this one box built from the plate position, so
     * what is counted is what is purged.
     */
    private static AABB droppedItemsBounds(GameTestHelper helper) {
        return new AABB(helper.m_177449_(PLATE_LOCAL)).m_82400_(4.0);
    }

    /**
     * Moves the player to the centre of the block above the plate, where the storage core stands,
     * builds the menu there and stores it on the player before returning it.
     */
    private static StorageNetworkMenu openStorageCraftingMenu(GameTestHelper helper, ServerPlayer player,
                                                              boolean craftingEnabled, int containerId) {
        BlockPos corePos = helper.m_177449_(PLATE_LOCAL).m_7494_();
        player.m_6034_(corePos.m_123341_() + 0.5, corePos.m_123342_() + 0.5, corePos.m_123343_() + 0.5);
        StorageNetworkMenu menu = new StorageNetworkMenu(containerId, player.m_150109_(), corePos, craftingEnabled);
        player.f_36096_ = menu;
        return menu;
    }

    /**
     * Looks the id up in the level's recipe manager; a missing or non-crafting recipe fails the
     * test and then throws, so callers never receive null.
     */
    private static CraftingRecipe craftingRecipe(GameTestHelper helper, ServerLevel level, String recipeId) {
        Recipe<?> recipe = level.m_7465_().m_44043_(new ResourceLocation(recipeId)).orElse(null);
        if (recipe instanceof CraftingRecipe craftingRecipe) {
            return craftingRecipe;
        }
        helper.m_177284_("Expected a crafting recipe fixture for " + recipeId);
        throw new IllegalStateException("Missing crafting recipe " + recipeId);
    }

    /**
     * Builds a recipe with id teldavo_cultivation:gametest/<path>, an empty group and a fixed
     * result; the planner test only uses its ingredients and size.
     */
    private static ShapedRecipe shapedTestRecipe(String path, int width, int height, NonNullList<Ingredient> ingredients) {
        return new ShapedRecipe(new ResourceLocation("teldavo_cultivation", "gametest/" + path), "",
                CraftingBookCategory.MISC, width, height, ingredients, new ItemStack(Items.f_42415_));
    }

    /**
     * Sums the item's counts over the nine slots starting at craftGridStart, excluding the result
     * slot.
     */
    private static int countGridItem(StorageNetworkMenu menu, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int index = menu.craftGridStart(); index < menu.craftGridStart() + 9; index++) {
            ItemStack stack = menu.f_38839_.get(index).m_7993_();
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Sums every count in the nine grid slots; empty slots add their count, which is zero for an
     * empty stack.
     */
    private static int countGridItems(StorageNetworkMenu menu) {
        int count = 0;
        for (int index = menu.craftGridStart(); index < menu.craftGridStart() + 9; index++) {
            count += menu.f_38839_.get(index).m_7993_().m_41613_();
        }
        return count;
    }

    /**
     * Total number of items in all slots, regardless of type.
     */
    private static int countAllItems(net.minecraft.world.Container inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            count += inventory.m_8020_(slot).m_41613_();
        }
        return count;
    }

    /**
     * Writes a snapshot header of an int, a long, two true flags and the chunk index, chunk count
     * and entry count, with no entries after it; true means decode threw DecoderException.
     */
    private static boolean snapshotPacketDecodeRejected(int chunkIndex, int chunkCount, int entryCount) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.m_130130_(1);
            buf.m_130103_(1L);
            buf.writeBoolean(true);
            buf.writeBoolean(true);
            buf.m_130130_(chunkIndex);
            buf.m_130130_(chunkCount);
            buf.m_130130_(entryCount);
            SyncStorageNetworkSnapshotPacket.decode(buf);
            return false;
        } catch (DecoderException expected) {
            return true;
        } finally {
            buf.release();
        }
    }

    /**
     * One-count entry whose NBT holds a distinct string identity and a zero-filled byte array of
     * payloadBytes, so its encoded size is a little above payloadBytes.
     */
    private static StorageNetwork.Entry largeSnapshotEntry(String identity, int payloadBytes) {
        ItemStack stack = new ItemStack(Items.f_42516_);
        stack.m_41784_().m_128359_("snapshot_budget_identity", identity);
        stack.m_41784_().m_128382_("snapshot_budget_payload", new byte[payloadBytes]);
        return new StorageNetwork.Entry(stack, 1);
    }



    /**
     * Two-slot handler with one Items.f_42647_ per slot. Extraction from slot 1 returns nothing or
     * throws, and with throwsOnSecondSlot a real insert returns null.
     */
    private static final class FlakyExtractionHandler implements IItemHandler {
        private final List<ItemStack> stacks = new ArrayList<>(List.of(
                new ItemStack(Items.f_42647_), new ItemStack(Items.f_42647_)));
        private final boolean throwsOnSecondSlot;

        private FlakyExtractionHandler(boolean throwsOnSecondSlot) {
            this.throwsOnSecondSlot = throwsOnSecondSlot;
        }

        @Override
        public int getSlots() {
            return stacks.size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Returns a copy, so callers cannot change the handler's list through the returned
            // stack.
            return stacks.get(slot).m_41777_();
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack present = stacks.get(slot);
            // A different non-empty identity in the slot refuses the insert and hands the stack
            // back whole.
            if (!present.m_41619_() && !ItemStack.m_150942_(present, stack)) {
                return stack;
            }
            // Room is 64 minus the present count, ignoring getSlotLimit and the item's own stack
            // limit.
            int space = 64 - present.m_41613_();
            int inserted = Math.min(space, stack.m_41613_());
            if (!simulate && inserted > 0) {
                stacks.set(slot, present.m_41619_() ? stack.m_255036_(inserted)
                        : present.m_255036_(present.m_41613_() + inserted));
            }
            ItemStack remaining = stack.m_41777_();
            remaining.m_41774_(inserted);
            // With throwsOnSecondSlot the insert is stored and only then null is returned, so the
            // item is back in the handler even though the caller gets no remainder.
            if (!simulate && inserted > 0 && throwsOnSecondSlot) {
                return null;
            }
            return remaining;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack present = stacks.get(slot);
            // Empty slot or a non-positive amount extracts nothing.
            if (present.m_41619_() || amount <= 0) {
                return ItemStack.f_41583_;
            }
            int extracted = Math.min(amount, present.m_41613_());
            // A simulated extract reports the full amount for either slot, so a plan checked by
            // simulation passes and the fault only shows on the real extract.
            if (simulate) {
                return present.m_255036_(extracted);
            }
            // A real extract from slot 1 never yields items: it throws in one mode and returns
            // empty in the other, after slot 0 may already have been debited.
            if (slot == 1) {
                if (throwsOnSecondSlot) {
                    throw new IllegalStateException("intentional short extraction");
                }
                return ItemStack.f_41583_;
            }
            ItemStack result = present.m_255036_(extracted);
            ItemStack remaining = present.m_41777_();
            remaining.m_41774_(extracted);
            stacks.set(slot, remaining);
            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.m_150930_(Items.f_42647_);
        }

        /**
         * Counts the item across both slots; the rollback test expects 2, the starting amount.
         */
        private int total(net.minecraft.world.item.Item item) {
            return stacks.stream().filter(stack -> stack.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
        }
    }

    /**
     * Places the plate and a crafting flag, plus a storage flag next to it when withStorage is
     * set, activates them all at radius 3, and then places the storage core above the plate.
     */
    private static FormationCorePlateBlockEntity prepareCraftingArray(GameTestHelper helper, ServerLevel level,
                                                                      boolean withStorage) {
        // Purging first removes drops from earlier tests, so countDropped in the caller sees only
        // what this test spawns.
        purgeDroppedItems(helper, level);
        BlockPos platePos = helper.m_177449_(PLATE_LOCAL);
        BlockPos craftFlagPos = helper.m_177449_(FLAG_LOCAL);
        BlockPos storageFlagPos = helper.m_177449_(FLAG_LOCAL.m_122029_());
        placeSupported(level, platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, craftFlagPos, ModBlocks.LOW_CRAFTING_FLAG.get().m_49966_());
        Map<BlockPos, Integer> flags;
        if (withStorage) {
            placeSupported(level, storageFlagPos, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_());
            // Both flags go into one map and are activated together in a single
            // configureGeneratedSectArray call.
            flags = Map.of(craftFlagPos, 3, storageFlagPos, 3);
        } else {
            flags = Map.of(craftFlagPos, 3);
        }
        BlockEntity entity = level.m_7702_(platePos);
        if (entity instanceof FormationCorePlateBlockEntity plate) {
            helper.m_246336_(plate.configureGeneratedSectArray("crafting array test", flags, 3),
                    "The crafting array fixture must activate");
            helper.m_246336_(plate.hasActiveFormation(FormationType.CRAFTING),
                    "The fixture plate must be running a Crafting formation");
            if (withStorage) {
                // The storage core is placed only after activation succeeds and only for the
                // storage variant; the crafting-only fixture leaves the block above the plate
                // alone.
                level.m_7731_(platePos.m_7494_(), ModBlocks.STORAGE_CORE.get().m_49966_(), 3);
            }
            return plate;
        }
        helper.m_177284_("Expected a formation core plate block entity for the crafting array fixture");
        throw new IllegalStateException("Missing crafting array formation core block entity");
    }

    /**
     * Places the plate and one storage flag and, when activate is true, starts the storage
     * formation; the storage core above the plate is placed in both cases so dumpOnCore always
     * finds one.
     */
    private static FormationCorePlateBlockEntity prepareStorageArray(GameTestHelper helper, ServerLevel level,
                                                                     boolean activate) {
        BlockPos platePos = helper.m_177449_(PLATE_LOCAL);
        BlockPos flagPos = helper.m_177449_(FLAG_LOCAL);
        placeSupported(level, platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_());
        BlockEntity entity = level.m_7702_(platePos);
        if (entity instanceof FormationCorePlateBlockEntity plate) {
            if (activate) {
                helper.m_246336_(plate.configureGeneratedSectArray("storage bag deposit test",
                        Map.of(flagPos, 3), 3), "The storage array fixture must activate");
                helper.m_246336_(plate.hasActiveFormation(FormationType.STORAGE),
                        "The fixture plate must be running a Storage formation");
            }
            level.m_7731_(platePos.m_7494_(), ModBlocks.STORAGE_CORE.get().m_49966_(), 3);
            helper.m_246336_(level.m_7702_(platePos.m_7494_()) instanceof StorageCoreBlockEntity,
                    "The fixture must leave a real StorageCoreBlockEntity above the plate");
            return plate;
        }
        helper.m_177284_("Expected a formation core plate block entity for the storage array fixture");
        throw new IllegalStateException("Missing storage array formation core block entity");
    }

    /**
     * Tries centre x + (radius + 2) and then centre x - (radius + 2). With centre x 40 and radius
     * 3 the chunk range is 37 >> 4 = 2 to 43 >> 4 = 2, and 45 >> 4 = 2 qualifies if it is outside
     * the sphere and its chunk is loaded.
     */
    private static BlockPos outsideSphereInsideScannedChunks(
            GameTestHelper helper, ServerLevel level, FormationCorePlateBlockEntity plate) {
        List<FormationCorePlateBlockEntity.FormationSphere> spheres = plate.getActiveSpheres(FormationType.STORAGE);
        helper.m_246336_(spheres.size() == 1,
                "The fixture must publish exactly one storage sphere, got " + spheres.size());
        FormationCorePlateBlockEntity.FormationSphere sphere = spheres.get(0);
        BlockPos center = sphere.center();
        int radius = sphere.radius();
        int minChunkX = (center.m_123341_() - radius) >> 4;
        int maxChunkX = (center.m_123341_() + radius) >> 4;
        for (int dx : new int[]{radius + 2, -(radius + 2)}) {
            BlockPos candidate = center.m_7918_(dx, 0, 0);
            int chunkX = candidate.m_123341_() >> 4;
            if (chunkX >= minChunkX && chunkX <= maxChunkX && !sphere.contains(candidate)
                    && level.m_7232_(chunkX, candidate.m_123343_() >> 4)) {
                return candidate;
            }
        }
        helper.m_177284_("No out-of-sphere control position landed inside the scanned chunk range");
        throw new IllegalStateException("Missing out-of-sphere control position");
    }

    /**
     * Sets Blocks.f_50069_ under the position first, then the requested state, both with flag 2.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos,
                                       net.minecraft.world.level.block.state.BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Puts Blocks.f_50069_ under the chest, places the chest with flag 2 and returns its block
     * entity as a Container.
     */
    private static Container placeChest(GameTestHelper helper, ServerLevel level, BlockPos chestPos) {
        level.m_7731_(chestPos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 2);
        BlockEntity entity = level.m_7702_(chestPos);
        helper.m_246336_(entity instanceof Container, "Test chest should expose a vanilla container");
        return (Container) entity;
    }

    /**
     * Requires a StorageCoreBlockEntity above the plate, gives the bag to the fake player's main
     * hand with an otherwise empty inventory, and calls dumpIntoStorageNetwork; a missing core
     * fails the test and throws.
     */
    private static StorageBagItem.DumpResult dumpOnCore(GameTestHelper helper, ServerLevel level,
                                                        ItemStack bag, ItemTier tier, int profileTail,
                                                        String profileName) {
        BlockPos corePos = helper.m_177449_(PLATE_LOCAL).m_7494_();
        BlockEntity entity = level.m_7702_(corePos);
        if (entity instanceof StorageCoreBlockEntity core) {
            ServerPlayer player = fakePlayer(level, profileTail, profileName);
            player.m_150109_().m_6211_();
            player.m_21008_(InteractionHand.MAIN_HAND, bag);
            return StorageBagItem.dumpIntoStorageNetwork(player, bag, tier, core);
        }
        helper.m_177284_("Expected a storage core block entity above the fixture plate");
        throw new IllegalStateException("Missing storage core block entity");
    }

    /**
     * Empties the player's inventory, places the bag in the given hand and sets sneaking, then
     * uses the bag on the top face of the target block's centre.
     */
    private static InteractionResult sneakUseOn(GameTestHelper helper, ServerLevel level, StorageBagItem bagItem,
                                                ItemStack bag, BlockPos target, InteractionHand hand,
                                                int profileTail, String profileName) {
        ServerPlayer player = fakePlayer(level, profileTail, profileName);
        player.m_150109_().m_6211_();
        player.m_21008_(hand, bag);
        player.m_20260_(true);
        helper.m_246336_(player.m_6144_(), "The fake player must be sneaking for the bag's useOn branch to run");
        return bagItem.m_6225_(new UseOnContext(player, hand,
                new BlockHitResult(Vec3.m_82512_(target), Direction.UP, target, false)));
    }

    /**
     * The tail is formatted to at least four digits and appended to a fixed UUID prefix; 1062
     * becomes ...00001062, so each tail gives its own fake player.
     */
    private static ServerPlayer fakePlayer(ServerLevel level, int profileTail, String profileName) {
        return FakePlayerFactory.get(level, new GameProfile(UUID.fromString(
                "00000000-0000-0000-0000-00000000" + String.format(Locale.ROOT, "%04d", profileTail)),
                profileName));
    }

    /**
     * Reloads the bag through loadContainer for the tier and returns true only when no slot holds
     * anything; a container with no slots counts as empty.
     */
    private static boolean bagIsEmpty(ItemStack bag, ItemTier tier) {
        SimpleContainer inventory = StorageBagItem.loadContainer(bag, tier);
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (!inventory.m_8020_(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the bag's container for the tier and counts the item in it.
     */
    private static int countItemInBag(ItemStack bag, ItemTier tier, net.minecraft.world.item.Item item) {
        return countItem(StorageBagItem.loadContainer(bag, tier), item);
    }

    /**
     * Matches by Item only, ignoring NBT, and sums counts across all slots.
     */
    private static int countItem(net.minecraft.world.Container inventory, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Counts only stacks that pass ItemStack.m_150942_ against identity, so NBT variants of the
     * same item are counted separately.
     */
    private static int countExactItem(net.minecraft.world.Container inventory, ItemStack identity) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, identity)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }
}
