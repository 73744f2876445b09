package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

/**
 * GameTests for the storage bags, the storage network menu and the crafting formation's
 * compression of dropped items.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {

    /**
     * The plate and chest offsets are relative to the test structure, and the chest sits two
     * blocks along x from the plate.
     */
    private static final BlockPos PLATE_LOCAL = new BlockPos(16, 3, 16);
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageNetworkScrollWindowFollowsRowOffset(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            // Three chests are stacked at CHEST_LOCAL and the two positions above it. All three
            // are linked to the same plate.
            Container chestC = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL).m_6630_(2));
            Container chestB = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL).m_7494_());
            Container chestA = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // 60 distinct item types spread over the three chests aggregate into 60 entries,
            // i.e. 7 rows of 9.
            List<Item> distinct = new ArrayList<>();
            // Registry iteration order is fixed, so the same 60 items are picked on every run and
            // the entry order stays reproducible.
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
                // Each chest holds 27 slots. Indices 0–26 go to chestA, 27–53 to chestB and 54–59
                // to chestC. For example, index 55 lands in chestC slot 1.
                Container target = index < 27 ? chestA : index < 54 ? chestB : chestC;
                target.m_6836_(index % 27, new ItemStack(distinct.get(index), 1));
            }
            // Each test uses its own fixed UUID (…1600, …1601, …1602), so the fake players never
            // share state across tests.
            ServerPlayer player = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001600"),
                            "StorageNetScroll"));
            // The inventory is cleared first so items left from an earlier run cannot affect the
            // layout or the item counts.
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = new StorageNetworkMenu(61, player.m_150109_(),
                    helper.m_177449_(PLATE_LOCAL).m_7494_());
            // 60 entries at 9 per row give ceil(60 / 9) = 7 rows. That exceeds the 6 visible rows,
            // so the menu must scroll.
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
            // The last view slot is row 5 at y 112, so the grid starts at y 22. The inventory
            // starts at 6 * 18 + 36 = 144.
            helper.m_246336_(menu.f_38839_.get(6 * 9 - 1).f_40221_ == 112
                            && menu.f_38839_.get(menu.inventoryStart()).f_40221_ == 6 * 18 + 36
                            && menu.f_38839_.get(menu.inventoryEnd() - 1).f_40221_ == 202,
                    "The unlinked storage slots must keep their original y coordinates");
            // The right edge of the ninth grid column is its x plus 17. With the scrollbar at 176,
            // that column must sit at x 152 to leave the 7px gap.
            int networkGridRight = menu.f_38839_.get(8).f_40220_ + 17;
            helper.m_246336_(StorageNetworkMenu.scrollbarLeft() == 176
                            && StorageNetworkMenu.scrollbarLeft() - networkGridRight == 7,
                    "The storage-network scrollbar must move 4px left and retain an exact 7px grid gap");
            // The three scrollable bag tiers share one scrollbar x. Each tier's grid left and
            // column count must therefore put its frame's right edge at 177.
            for (ItemTier tier : new ItemTier[]{ItemTier.HIGH, ItemTier.SUPREME, ItemTier.IMMORTAL}) {
                int bagFrameRight = StorageBagMenu.bagGridLeft(tier)
                        + StorageBagItem.columsFor(tier) * 18 + 3;
                helper.m_246336_(StorageBagMenu.scrollableTier(tier)
                                && StorageBagMenu.scrollbarLeft(tier) == 184
                                && StorageBagMenu.scrollbarLeft(tier) - bagFrameRight == 7,
                        tier + " bag scrollbar must share the 184px left edge, 10px track and 7px panel gap");
            }

            // The aggregate is built independently of the menu, so the test can check which entry
            // each view slot shows.
            List<IItemHandler> handlers = StorageNetwork.linkedHandlers(level,
                    helper.m_177449_(PLATE_LOCAL), plate);
            List<StorageNetwork.Entry> entries = StorageNetwork.aggregate(handlers);
            // With 9 entries per row, offset 1 skips entries 0–8.
            menu.setRowOffset(1);
            // Offset 1 must show the aggregate entry 9 in the first view slot.
            helper.m_246336_(menu.rowOffset() == 1
                            && menu.f_38839_.get(0).m_7993_().m_41720_()
                                    == entries.get(9).sample().m_41720_(),
                    "Row offset 1 must show aggregate entry 9 in the first view slot");
            // The offset clamps to 7 total rows minus 6 visible rows, which is 1.
            menu.setRowOffset(99);
            helper.m_246336_(menu.rowOffset() == menu.maxRowOffset() && menu.maxRowOffset() == 1,
                    "The offset must clamp to totalRows - visibleRows, got " + menu.rowOffset());
            // The linked variant shows only 4 rows, so the same 7 rows allow 7 − 4 = 3 scroll
            // steps.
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
            // Offsets of −99 and 99 probe the clamp. The thumb may travel only between 1 and 74 −
            // 1 − 42 = 31.
            int firstThumbTop = StorageNetworkMenu.scrollbarThumbTopOffset(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(), -99);
            int lastThumbTop = StorageNetworkMenu.scrollbarThumbTopOffset(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(), 99);
            helper.m_246336_(linkedTrackHeight == 74 && linkedThumbHeight == 42
                            && firstThumbTop == 1
                            && lastThumbTop + linkedThumbHeight == linkedTrackHeight - 1,
                    "The linked scrollbar must use a 74px track and clamp its thumb inside both borders");
            // Pressing the thumb and dragging back to the same point must keep the row offset;
            // pointers far above or below the track clamp to the ends.
            double trackTop = 200.0D;
            // A fractional grab offset ensures the drag math is tested against sub-pixel pointer
            // positions, not only whole pixels.
            double grabOffset = 7.25D;
            int currentThumbTop = StorageNetworkMenu.scrollbarThumbTopOffset(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(), 1);
            // This is the pointer Y for a press inside the thumb drawn at offset 1.
            double currentPressY = trackTop + currentThumbTop + grabOffset;
            // The pointer is dragged back to exactly the press point, so the row offset must stay
            // at 1 rather than be recomputed from the pixel position.
            int unchangedOffset = StorageNetworkMenu.scrollbarRowOffsetForDrag(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(), 1, currentPressY,
                    trackTop, grabOffset, true, currentPressY);
            int aboveTrack = StorageNetworkMenu.scrollbarRowOffsetForPointer(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(),
                    trackTop - 100.0D, trackTop, grabOffset);
            int belowTrack = StorageNetworkMenu.scrollbarRowOffsetForPointer(
                    linkedMenu.visibleRows(), linkedMenu.totalRows(),
                    trackTop + linkedTrackHeight + 100.0D, trackTop, grabOffset);
            // The pointer is 200 + 1 + (74 − 2 − 42) / 2 + 21 = 237, with a grab of 21. This puts
            // the thumb halfway along its 30px travel. Half of max offset 3 is 1.5, and the test
            // expects 2.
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
                int denseThumbHeight = StorageNetworkMenu.scrollbarThumbHeight(
                        linkedMenu.visibleRows(), denseTotalRows);
                // The grab is capped at the thumb height minus 0.5 so the press stays inside even
                // a very short thumb.
                double denseGrab = Math.min(7.25D, denseThumbHeight - 0.5D);
                // 80 rows give max offset 76; 200 rows give max offset 196.
                int denseMaxOffset = denseTotalRows - linkedMenu.visibleRows();
                int lossyInverseMismatches = 0;
                for (int pressedOffset = 0; pressedOffset <= denseMaxOffset; pressedOffset++) {
                    // Every reachable offset is pressed, so any row lost by pixel rounding shows
                    // up.
                    int denseThumbTop = StorageNetworkMenu.scrollbarThumbTopOffset(
                            linkedMenu.visibleRows(), denseTotalRows, pressedOffset);
                    double pressY = trackTop + denseThumbTop + denseGrab;
                    int lossyInverse = StorageNetworkMenu.scrollbarRowOffsetForPointer(
                            linkedMenu.visibleRows(), denseTotalRows, pressY,
                            trackTop, denseGrab);
                    // Mismatches here are expected. They only prove the fixture is dense enough to
                    // exercise the lossy case.
                    if (lossyInverse != pressedOffset) {
                        lossyInverseMismatches++;
                    }
                    // A press with no motion must return the pressed row itself, not the value
                    // read back from the thumb pixel.
                    int noMotion = StorageNetworkMenu.scrollbarRowOffsetForDrag(
                            linkedMenu.visibleRows(), denseTotalRows, pressedOffset,
                            pressY, trackTop, denseGrab, true, pressY);
                    helper.m_246336_(noMotion == pressedOffset,
                            "Dense scrollbar grab/return must preserve exact row "
                                    + pressedOffset + " of " + denseMaxOffset
                                    + " for totalRows=" + denseTotalRows + ", got " + noMotion);
                }
                // If every row round-tripped, the no-motion check above would pass without testing
                // anything. This guards the fixture itself.
                helper.m_246336_(lossyInverseMismatches > 0,
                        "Dense regression fixture must include rows that cannot round-trip through integer thumb pixels for totalRows=" + denseTotalRows);
            }
            linkedMenu.setRowOffset(-99);
            helper.m_246336_(linkedMenu.rowOffset() == 0,
                    "The linked scrollbar must clamp negative offsets to zero");
            linkedMenu.setRowOffset(99);
            // Row 3 at 9 per row starts at aggregate entry 27.
            helper.m_246336_(linkedMenu.rowOffset() == 3
                            && linkedMenu.f_38839_.get(0).m_7993_().m_41720_()
                                    == entries.get(9 * 3).sample().m_41720_(),
                    "The linked scrollbar must clamp to row 3 and map its first slot to aggregate entry 27");
            // Success is reported only after every assertion has passed.
            helper.m_177412_();
        } finally {
            // The plate is deactivated in finally so a failing assertion cannot leave the
            // formation running into later tests.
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
            plate = prepareCraftingArray(helper, level, false);
            long qiBefore = plate.getCurrentQi();
            // Both the 80 Qi of this pass and the later drain depend on the fixture having enough
            // Qi to start with.
            helper.m_246336_(qiBefore >= 200L, "The fixture must start with enough Qi, got " + qiBefore);
            // 128 ingots: the per-cycle budget allows exactly 8 blocks (72 ingots), leaving 56.
            dropGrounded(helper, level, new ItemStack(Items.f_42416_, 64));
            dropGrounded(helper, level, new ItemStack(Items.f_42416_, 64));
            // The pass is called directly so exactly one compression cycle runs, independent of
            // tick timing.
            plate.applyCraftingCompressionForGameTest(level);
            int blocks = countDropped(helper, level, Items.f_41913_);
            int ingots = countDropped(helper, level, Items.f_42416_);
            long qiAfter = plate.getCurrentQi();
            helper.m_246336_(blocks == 8 && ingots == 56 && qiBefore - qiAfter == 80L,
                    "128 ingots must hit the per-cycle budget: exactly 8 blocks + 56 ingots for 80 Qi; blocks=" + blocks
                            + ", ingots=" + ingots + ", qiSpent=" + (qiBefore - qiAfter));
            helper.m_177412_();
        } finally {
            if (plate != null) {
                plate.deactivate();
            }
            // Dropped items are purged even on failure, so they cannot leak into other tests that
            // use the same structure.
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
            // The chest holds 9 ingots, exactly one craft's worth. Compressing container contents
            // would therefore be visible.
            chest.m_6836_(0, new ItemStack(Items.f_42416_, 9));
            // Sticks have no 9-to-1 recipe; the named gold and the airborne gold must both be
            // skipped.
            dropGrounded(helper, level, new ItemStack(Items.f_42398_, 18));
            ItemStack namedGold = new ItemStack(Items.f_42417_, 9);
            namedGold.m_41714_(Component.m_237113_("qa-named"));
            dropGrounded(helper, level, namedGold);
            dropAirborne(helper, level, new ItemStack(Items.f_42417_, 9));
            // Drain the Qi down to 15 so only one craft is affordable.
            long drained = plate.getCurrentQi() - 15L;
            if (drained > 0L) {
                plate.consumeQi(drained);
            }
            // These ingots are dropped after the drain. With enough Qi, 27 would make 3 blocks; at
            // 15 Qi only one 10-Qi craft fits.
            dropGrounded(helper, level, new ItemStack(Items.f_42416_, 27));
            plate.applyCraftingCompressionForGameTest(level);
            int blocks = countDropped(helper, level, Items.f_41913_);
            int ingots = countDropped(helper, level, Items.f_42416_);
            int sticks = countDropped(helper, level, Items.f_42398_);
            helper.m_246336_(countItem(chest, Items.f_42416_) == 9,
                    "Container contents must never be compressed");
            helper.m_246336_(sticks == 18, "Sticks have no 9-to-1 recipe and must stay untouched");
            // 18 gold is the named 9 plus the airborne 9, both left whole.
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
        // Slots 0–108 are filled, slot 109 is left empty and the test item goes in slot 110. Both
        // bags share this layout and differ only in the blob.
        for (int index = 0; index <= 108; index++) {
            fatWriter.m_6836_(index, new ItemStack(Items.f_41905_, 1));
        }
        ItemStack blob = new ItemStack(Items.f_42516_);
        // This 262144-byte array is what pushes the saved NBT over the fence.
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
        // The slim bag grows to 135 slots, while the over-stuffed bag stays at 117.
        helper.m_246336_(StorageBagItem.containerSizeFor(slimBag, ItemTier.IMMORTAL) == 135
                        && StorageBagItem.containerSizeFor(fatBag, ItemTier.IMMORTAL) == 117,
                "An over-stuffed bag must stop growing headroom rows; slim="
                        + StorageBagItem.containerSizeFor(slimBag, ItemTier.IMMORTAL) + ", fat="
                        + StorageBagItem.containerSizeFor(fatBag, ItemTier.IMMORTAL));
        ServerPlayer player = fakePlayer(level, 1602, "BagByteFence");
        // The whole stack of 32 must come back, with none of it partly inserted.
        ItemStack rejected = StorageBagItem.insertIntoBag(player, fatBag, ItemTier.IMMORTAL,
                new ItemStack(Items.f_42416_, 32));
        helper.m_246336_(rejected.m_41613_() == 32,
                "An over-stuffed bag must reject every new item, got rest=" + rejected.m_41613_());
        // The bag is reloaded to confirm that the reject path did not rewrite or trim the stored
        // contents.
        helper.m_246336_(StorageBagItem.loadContainer(fatBag, ItemTier.IMMORTAL).m_8020_(110).m_150930_(Items.f_42516_),
                "The reject path must leave the bag NBT untouched (blob still at slot 110)");
        // A bag of the same layout under the fence must take all 32.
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
            // The slots are ordered as 36 view slots, then inventory 36–71, then the crafting grid
            // 72–80, then the result at 81, for 82 slots in total. The 236px height fits within
            // 240.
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
            // The gaps work out as 76 + 18 = 94 → 98, 134 + 18 = 152 → 156, and 214 + 18 = 232 →
            // 236. Each is exactly 4px.
            helper.m_246336_(lastViewY == 76 && firstCraftY == 98 && lastCraftY == 134
                            && firstInventoryY == 156 && lastInventoryY == 214
                            && firstCraftY - (lastViewY + 18) == 4
                            && firstInventoryY - (lastCraftY + 18) == 4
                            && menu.menuImageHeight() - (lastInventoryY + 18) == 4,
                    "Compact view, crafting grid, inventory and hotbar must retain exact 4px vertical gaps");
            int craftGridStart = menu.craftGridStart();
            int craftResultIndex = menu.craftResultIndex();
            // Placing the log in the first grid slot must update the result slot's preview
            // immediately.
            menu.f_38839_.get(craftGridStart).m_5852_(new ItemStack(Items.f_41837_));
            ItemStack result = menu.f_38839_.get(craftResultIndex).m_7993_();
            helper.m_246336_(result.m_41720_() == Items.f_42647_ && result.m_41613_() == 4,
                    "One log must preview four planks, got " + result);
            // A quick-move on the result slot performs the craft and sends the output to the
            // player inventory.
            menu.m_7648_(player, craftResultIndex);
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42647_) == 4
                            && menu.f_38839_.get(craftGridStart).m_7993_().m_41619_(),
                    "Quick-crafting must move four planks to the inventory and consume the log");
            // This single item is left in the grid so that closing the menu has something to
            // return.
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
}
