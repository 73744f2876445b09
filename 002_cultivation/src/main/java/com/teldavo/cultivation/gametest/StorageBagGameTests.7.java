package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferPlanner;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferService;
import com.teldavo.cultivation.network.ScrollStorageNetworkPacket;
import com.teldavo.cultivation.network.SetStorageNetworkSearchPacket;
import com.teldavo.cultivation.network.SyncStorageNetworkSearchAckPacket;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.BitSet;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {
    private static final BlockPos PLATE_LOCAL = new BlockPos(16, 3, 16);
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);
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
        // Negative values must fail on both paths. Encode throws IllegalArgumentException and
        // decode throws DecoderException, as the helpers expect.
        helper.m_246336_(scrollPacketEncodeRejected(-1, 0) && scrollPacketEncodeRejected(1, -1)
                && scrollPacketDecodeRejected(-1, 0) && scrollPacketDecodeRejected(1, -1),
                "The scroll codec must reject negative container ids and offsets on both boundaries");

        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = prepareCraftingArray(helper, level, true);
        try {
            List<Container> chests = placeSearchChests(helper, level);
            // Sixty-five entries fill the first two chests (0–53) and slots 0–10 of the third.
            // With nine per row that gives eight rows, so row offset 4 is reachable.
            for (int index = 0; index < 65; index++) {
                // Each stack gets its own name and identity tag. Entries then stay distinct, and
                // sameStack can pin each visible slot to exactly one snapshot entry.
                setSearchChestItem(chests, index, taggedSearchStack(Items.f_42516_, "scroll-" + index, index));
            }
            ServerPlayer player = fakePlayer(level, 1719, "StorageScrollQueue");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 93);
            helper.m_246336_(menu.maxRowOffset() >= 4,
                    "The scroll queue fixture must expose at least five legal row offsets");
            // Every intent in this test is stamped with this single tick. That is what makes every
            // intent after the first on each menu a same-tick deferral.
            long tick = level.m_46467_();
            int beforeFirstScroll = menu.scrollSyncRevision();
            menu.beginClientScrollIntent();
            helper.m_246336_(menu.clientScrollPending(),
                    "Beginning a client scroll must preserve pending state on the shared menu");
            boolean firstApplied = menu.queueScrollIntent(1, tick);
            helper.m_246336_(firstApplied && menu.scrollSyncRevision() == beforeFirstScroll + 1
                    && !menu.clientScrollPending(),
                    "The first authoritative page must advance its DataSlot ACK and clear pending state");
            menu.beginClientScrollIntent();
            boolean secondApplied = menu.queueScrollIntent(2, tick);
            // Same tick as the first intent, so both this and the previous intent are deferred.
            // Only the latest one, offset 4, may survive to the next tick.
            boolean thirdApplied = menu.queueScrollIntent(4, tick);
            // The row offset still shows the first applied page. At nine entries per row, row 1
            // starts at snapshot entry 9.
            helper.m_246336_(!secondApplied && !thirdApplied && menu.scrollSyncRevision() == beforeFirstScroll + 1
                    && menu.clientScrollPending() && menu.rowOffset() == 1 && sameStack(((Slot) menu.f_38839_.get(0))
                    .m_7993_(), ((StorageNetwork.Entry) menu.networkSnapshot().get(9)).sample()),
                    "Same-tick deferred intents must keep pending without acknowledging intermediate pages");

            ServerPlayer clearPlayer = fakePlayer(level, 1724, "StorageScrollClearRace");
            clearPlayer.m_150109_().m_6211_();
            // Each race uses its own player and container id against the same network and tick.
            // The deferred state of one menu then cannot leak into another.
            StorageNetworkMenu clearMenu = openStorageCraftingMenu(helper, clearPlayer, true, 97);
            int clearInitialRevision = clearMenu.scrollSyncRevision();
            clearMenu.beginClientScrollIntent();
            boolean clearFirstApplied = clearMenu.queueScrollIntent(1, tick);
            clearMenu.beginClientScrollIntent();
            boolean clearDeferred = clearMenu.queueScrollIntent(4, tick);
            helper.m_246336_(clearFirstApplied && !clearDeferred && clearMenu.clientScrollPending()
                    && clearMenu.rowOffset() == 1,
                    "The clear-race fixture must hold its second same-tick scroll as deferred");
            // An inactive filter with an empty request clears search. It must also drop the
            // deferred scroll, so the revision reaches base + 2: one for the first scroll and one
            // for the cancel. The offset falls back to row zero.
            StorageNetworkMenu.SearchApplyResult clearResult = clearMenu.applySearchFilterIntent(0,
                    clearMenu.networkSnapshotRevision(), false, new long[0], tick);
            helper.m_246336_(clearResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                    && clearMenu.scrollSyncRevision() == clearInitialRevision + 2 && !clearMenu.clientScrollPending()
                    && clearMenu.rowOffset() == 0 && sameStack(((Slot) clearMenu.f_38839_.get(0)).m_7993_(),
                    ((StorageNetwork.Entry) clearMenu.networkSnapshot().get(0)).sample()),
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
            // Only bit 10 is requested, so the filtered view has one match, and entry 10 must land
            // in slot 0 of the filtered row zero.
            BitSet activeRequest = new BitSet(activeMenu.networkSnapshot().size());
            activeRequest.set(10);
            StorageNetworkMenu.SearchApplyResult activeResult = activeMenu.applySearchFilterIntent(0,
                    activeMenu.networkSnapshotRevision(), true, activeRequest.toLongArray(), tick);
            helper.m_246336_(activeResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                    && activeResult.matchingCount() == 1 && activeMenu.scrollSyncRevision() == activeInitialRevision + 2
                    && !activeMenu.clientScrollPending() && activeMenu.rowOffset() == 0
                    && sameStack(((Slot) activeMenu.f_38839_.get(0)).m_7993_(),
                    ((StorageNetwork.Entry) activeMenu.networkSnapshot().get(10)).sample()),
                    "Applying active search must cancel and ACK the deferred scroll while exposing the filtered projection's authoritative row zero");

            // The delayed callback runs after this method returns. The outer catch cannot cover
            // it, so the plate is deactivated in the callback's own finally block.
            helper.m_177306_(1L, () -> {
                try {
                    helper.m_246336_(level.m_46467_() > tick,
                            "The deferred scroll assertion must execute on a later server tick");
                    // This runs on the later tick. The deferred intent is expected to be published
                    // here, so the assertion below depends on this call coming first.
                    menu.m_38946_();
                    // Revision is base + 2, not + 3: the first scroll ACKed once, and the two
                    // deferred intents collapse into one ACK for the last one, offset 4. With nine
                    // entries per row, row 4 starts at snapshot entry 36.
                    helper.m_246336_(menu.rowOffset() == 4 && menu.scrollSyncRevision() == beforeFirstScroll + 2
                            && !menu.clientScrollPending() && sameStack(((Slot) menu.f_38839_.get(0)).m_7993_(),
                            ((StorageNetwork.Entry) menu.networkSnapshot().get(36)).sample()),
                            "The next tick must ACK and expose only the final same-tick intent");
                    helper.m_177412_();
                } finally {
                    plate.deactivate();
                }
            });
        } catch (RuntimeException | Error failure) {
            plate.deactivate();
            throw failure;
        }
    }

    private static ItemStack taggedSearchStack(Item item, String localizedName, int tag) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(localizedName));
        stack.m_41784_().m_128405_("storage_search_identity", tag);
        return stack;
    }

    private static List<Container> placeSearchChests(GameTestHelper helper, ServerLevel level) {
        BlockPos lowChest = helper.m_177449_(CHEST_LOCAL);
        Container topChest = placeChest(helper, level, lowChest.m_6630_(2));
        Container middleChest = placeChest(helper, level, lowChest.m_7494_());
        Container bottomChest = placeChest(helper, level, lowChest);
        // The list order defines network slots in setSearchChestItem: 0–26 bottom, 27–53 middle,
        // 54–80 top.
        return List.of(bottomChest, middleChest, topChest);
    }

    private static void setSearchChestItem(List<Container> chests, int networkSlot, ItemStack stack) {
        // Example: network slot 30 maps to chest 1, slot 3. Anything below 0 or at 81 and above is
        // rejected before touching a chest.
        int chestIndex = networkSlot / 27;
        if (chestIndex < 0 || chestIndex >= chests.size()) {
            throw new IllegalArgumentException("Search fixture slot exceeds linked chest capacity");
        }
        Container chest = chests.get(chestIndex);
        chest.m_6836_(networkSlot % 27, stack);
        // Marks the chest changed so the edit is visible to the network rather than only held in
        // the container.
        chest.m_6596_();
    }

    private static int findSnapshotIndex(StorageNetworkMenu menu, ItemStack reference) {
        for (int index = 0; index < menu.networkSnapshot().size(); index++) {
            if (sameStack(menu.networkSnapshot().get(index).sample(), reference)) {
                return index;
            }
        }
        return -1;
    }

    private static int findSnapshotItemIndex(StorageNetworkMenu menu, Item item) {
        for (int index = 0; index < menu.networkSnapshot().size(); index++) {
            if (menu.networkSnapshot().get(index).sample().m_150930_(item)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * An empty or null stack never matches, so an empty slot compared with an empty sample cannot
     * pass an assertion.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual != null && expected != null && !actual.m_41619_() && !expected.m_41619_()
                && ItemStack.m_150942_(actual, expected);
    }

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

    private static int countSupply(List<StorageNetworkRecipeTransferPlanner.Supply> supplies, Item item) {
        int count = 0;
        for (StorageNetworkRecipeTransferPlanner.Supply supply : supplies) {
            if (supply.sample().m_150930_(item)) {
                count += supply.count();
            }
        }
        return count;
    }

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
     * Returns true only for IllegalArgumentException. Any other exception propagates and fails the
     * test. The buffer is released on every path.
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
     * Writes the two fields raw in the decoder's read order, so decode's own range check is
     * exercised without encode's validation in the way.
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "treasuryGuardT1Batch", m_177042_ = 120)
    public static void t1LinkedStorageMarksOnlyCommittedNetworkLoss(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity selfBuiltPlate = null;
        try {
            // Assigned inside try so the finally block deactivates the plate only if it was
            // actually created.
            selfBuiltPlate = prepareCraftingArray(helper, level, true);
            BlockPos plate = helper.m_177449_(PLATE_LOCAL);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            SectSavedData data = SectSavedData.get(level);
            SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(level, 6066734984546177605L,
                    plate, false, 32);
            data.registerBuilding(sect.id, "treasure_pavilion", plate.m_7918_(-9, 0, -7), 19, 15);
            chest.m_6836_(0, new ItemStack(Items.f_42415_, 4));
            chest.m_6596_();
            ServerPlayer selfBuilt = fakePlayer(level, 1730, "TreasurySelfBuilt");
            selfBuilt.m_150109_().m_6211_();
            // This take happens before the plate is linked to the sect, so it must not mark the
            // player as a treasury thief.
            StorageNetworkMenu selfBuiltMenu = openStorageCraftingMenu(helper, selfBuilt, false, 97);
            StorageNetworkMenu.NetworkSlotActionResult selfBuiltResult =
                    applySingleVisibleTake(selfBuiltMenu, Items.f_42415_, ClickType.PICKUP, 300L);
            helper.m_246336_(selfBuiltResult == StorageNetworkMenu.NetworkSlotActionResult.APPLIED
                    && !data.isTreasuryThiefForGameTest(sect.id, selfBuilt.m_20148_()),
                    "A self-built/unlinked array inside sect territory must not infer treasury ownership");

            data.setLinkedStoragePlateForGameTest(sect.id, plate);
            helper.m_246336_(sect.id.equals(data.treasurySectIdForLinkedStoragePlate(level, plate))
                    && data.treasurySectIdForLinkedStoragePlate(level, plate.m_122029_()) == null,
                    "T1 linked-storage authority must require exact dimension and plate position");
            // Restores the four-item stack before the linked cases. The full-inventory case checks
            // for exactly four afterwards.
            chest.m_6836_(0, new ItemStack(Items.f_42415_, 4));
            chest.m_6596_();

            ServerPlayer full = fakePlayer(level, 1731, "TreasuryFullReturn");
            full.m_150109_().m_6211_();
            // All 36 player inventory slots are filled with full stacks, so QUICK_MOVE has nowhere
            // to put the taken items. Everything returns to the chest and the net loss is zero.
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
            // The craft grid is already occupied and the inventory is full. The transfer is
            // expected to stop with NO_SPACE before extracting anything, which leaves the single
            // chest item.
            StorageNetworkMenu preserveMenu = openStorageCraftingMenu(helper, preserve, true, 100);
            ((Slot) preserveMenu.f_38839_.get(preserveMenu.craftGridStart()))
                    .m_5852_(new ItemStack(Items.f_42415_));
            StorageNetworkRecipeTransferService.Result preserveResult =
                    StorageNetworkRecipeTransferService.transfer(preserveMenu, preserve, recipe.m_6423_(), false);
            helper.m_246336_(preserveResult.status() == StorageNetworkRecipeTransferService.Status.NO_SPACE
                    && countItem(chest, Items.f_41837_) == 1
                    && !data.isTreasuryThiefForGameTest(sect.id, preserve.m_20148_()),
                    "A rejected recipe transfer must preserve storage and never report treasury loss");

            // An empty inventory lets the same recipe transfer commit, and that extraction must be
            // reported as a loss.
            ServerPlayer committed = fakePlayer(level, 1734, "TreasuryRecipeTake");
            committed.m_150109_().m_6211_();
            StorageNetworkMenu committedMenu = openStorageCraftingMenu(helper, committed, true, 101);
            StorageNetworkRecipeTransferService.Result committedResult =
                    StorageNetworkRecipeTransferService.transfer(committedMenu, committed, recipe.m_6423_(), false);
            helper.m_246336_(committedResult.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                    && data.isTreasuryThiefForGameTest(sect.id, committed.m_20148_()),
                    "A committed recipe transfer must report its successful network extraction");

            SectSavedData.SectRecord second = data.createIsolatedGeneratedSectForGameTest(level,
                    6066734920138509385L, plate.m_7918_(64, 0, 0), false, 24);
            // Two sects now claim the same plate. The lookup must return null rather than pick
            // either one.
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
     * Needs both the snapshot index and the first visible menu slot holding the item. The action
     * is checked against the snapshot revision and index, so the item must sit inside the visible
     * window.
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
        // The carried fingerprint is taken from the empty stack, declaring an empty cursor to the
        // server.
        StorageNetworkMenu.CarriedFingerprint carried =
                StorageNetworkMenu.carriedFingerprint(ItemStack.f_41583_);
        return menu.applyNetworkSlotAction(menuSlot, 0, clickType, menu.networkSnapshotRevision(), snapshotIndex,
                menu.m_182424_(), carried.itemRegistryId(), carried.count(), carried.tagHash(), gameTime);
    }

    private static void dropGrounded(GameTestHelper helper, ServerLevel level, ItemStack stack) {
        BlockPos groundedPos = helper.m_177449_(PLATE_LOCAL).m_7494_();
        ItemEntity item = new ItemEntity(level, groundedPos.m_123341_() + 0.5, groundedPos.m_123342_() + 0.1,
                groundedPos.m_123343_() + 0.5, stack);
        item.m_20256_(Vec3.f_82478_);
        item.m_6853_(true);
        level.m_7967_(item);
    }

}
