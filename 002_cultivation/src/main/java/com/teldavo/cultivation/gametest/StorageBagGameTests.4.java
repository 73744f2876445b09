package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferService;
import com.teldavo.cultivation.network.SyncStorageNetworkSnapshotPacket;
import com.teldavo.cultivation.network.TransferStorageNetworkRecipePacket;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {
    /**
     * Template-relative chest position, converted to a world position at each use so every test
     * places the chest at the same spot in the structure.
     */
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferKeepsPlayerSuppliesIsolated(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            // Assigned inside the try so the finally block can deactivate whatever was prepared,
            // and skips deactivation when preparation itself threw.
            plate = prepareCraftingArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            ServerPlayer requester = fakePlayer(level, 1706, "StorageJeiRequester");
            ServerPlayer bystander = fakePlayer(level, 1707, "StorageJeiBystander");
            // Both inventories start empty, so the only logs present are the bystander's
            // sixty-four until one is put in the chest.
            requester.m_150109_().m_6211_();
            bystander.m_150109_().m_6211_();
            bystander.m_150109_().m_6836_(0, new ItemStack(Items.f_41837_, 64));
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, requester, true, 77);
            CraftingRecipe recipe = craftingRecipe(helper, level, "minecraft:oak_planks");

            // With an empty requester inventory and an empty network, this must report missing
            // ingredients and leave the crafting grid untouched.
            StorageNetworkRecipeTransferService.Result missing = StorageNetworkRecipeTransferService.transfer(
                    menu, requester, recipe.m_6423_(), false);
            helper.m_246336_(missing.status() == StorageNetworkRecipeTransferService.Status.MISSING_INGREDIENTS
                    && bystander.m_150109_().m_18947_(Items.f_41837_) == 64
                    && countGridItems(menu) == 0,
                    "A nearby player's sixty-four logs must not satisfy another player's JEI request");

            // The gate is probed at tick, tick again, tick+1 and tick+2, so only the first and
            // last calls may be accepted. A second request within the same two-tick window is
            // refused.
            long tick = level.m_46467_();
            helper.m_246336_(menu.tryBeginRecipeTransfer(tick)
                            && !menu.tryBeginRecipeTransfer(tick)
                            && !menu.tryBeginRecipeTransfer(tick + 1L)
                            && menu.tryBeginRecipeTransfer(tick + 2L),
                    "The C2S scan gate must accept only one request in each two-tick window");

            // A single log in the shared chest is enough for the planks recipe. Success must then
            // draw exactly that one log into the grid and leave the bystander's 64 in place.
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void storageRecipeTransferPacketRoundTrips(GameTestHelper helper) {
        // The container id 321 and the true max flag are non-default values, so a codec that
        // dropped or reordered fields would fail the comparison.
        ResourceLocation recipeId = new ResourceLocation("minecraft", "golden_apple");
        TransferStorageNetworkRecipePacket original = new TransferStorageNetworkRecipePacket(321, recipeId, true);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            TransferStorageNetworkRecipePacket.encode(original, buffer);
            TransferStorageNetworkRecipePacket decoded = TransferStorageNetworkRecipePacket.decode(buffer);
            // Zero readable bytes afterwards means decode consumed exactly the bytes encode wrote,
            // with no trailing or missing data.
            helper.m_246336_(decoded.containerId() == 321
                            && decoded.recipeId().equals(recipeId)
                            && decoded.maxTransfer()
                            && buffer.readableBytes() == 0,
                    "Recipe-transfer packet codec must preserve container, recipe, max flag, and consume its frame");
        } finally {
            // Released in finally so a failed assertion does not leak the Netty buffer.
            buffer.release();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void storageNetworkSnapshotAndChunkBoundsFailClosed(GameTestHelper helper) {
        List<IItemHandler> exactHandlers = new ArrayList<>();
        // Eight handlers of 4096 slots give 8 * 4096 = 32768 distinct tagged stacks, exactly the
        // snapshot's entry limit.
        for (int index = 0; index < 8; index++) {
            exactHandlers.add(new TaggedSnapshotHandler(index * 4096, 4096));
        }
        StorageNetworkRecipeTransferService.Snapshot exact =
                StorageNetworkRecipeTransferService.snapshot(exactHandlers);
        helper.m_246336_(exact.complete()
                        && exact.entries().size() == 32768,
                "Exactly 32,768 distinct stacks must produce a complete bounded snapshot");

        List<IItemHandler> overflowHandlers = new ArrayList<>(exactHandlers);
        // One more distinct tag (32768, after the 0..32767 range already used) pushes the count to
        // 32769, one past the limit.
        overflowHandlers.add(new TaggedSnapshotHandler(32768, 1));
        StorageNetworkRecipeTransferService.Snapshot overflow =
                StorageNetworkRecipeTransferService.snapshot(overflowHandlers);
        helper.m_246336_(!overflow.complete()
                        && overflow.entries().size() == 32768,
                "The 32,769th distinct stack must fail closed without growing the snapshot");

        // The healthy handler comes first, so two entries are already aggregated when the throwing
        // handler faults. Both must be discarded, not kept as a partial result.
        StorageNetworkRecipeTransferService.Snapshot throwing = StorageNetworkRecipeTransferService.snapshot(List.of(
                new TaggedSnapshotHandler(40_000, 2),
                new ThrowingSnapshotHandler()));
        helper.m_246336_(!throwing.complete() && throwing.entries().isEmpty(),
                "A handler throwing after earlier entries were aggregated must discard the whole catalog "
                        + "and publish one empty incomplete snapshot");

        // A tag range disjoint from every earlier one, showing that a fault does not poison later
        // snapshot calls.
        StorageNetworkRecipeTransferService.Snapshot recovered = StorageNetworkRecipeTransferService.snapshot(List.of(
                new TaggedSnapshotHandler(50_000, 2)));
        helper.m_246336_(recovered.complete() && recovered.entries().size() == 2,
                "A later healthy aggregate must recover normally after the previous handler fault");

        StorageNetwork.Entry entry = new StorageNetwork.Entry(new ItemStack(Items.f_42516_), 1);
        // 32769 references to one entry exceed the wire limit by one, so chunking must yield a
        // single empty chunk and report incomplete.
        List<StorageNetwork.Entry> wireOverflow = Collections.nCopies(32769, entry);
        SyncStorageNetworkSnapshotPacket.ChunkingResult overflowChunks =
                SyncStorageNetworkSnapshotPacket.chunkBounded(wireOverflow);
        helper.m_246336_(!overflowChunks.complete()
                        && overflowChunks.chunks().size() == 1
                        && overflowChunks.chunks().get(0).isEmpty(),
                "An entry-count overflow must fail the whole wire snapshot closed, "
                        + "not publish a misleading truncated catalog");

        helper.m_246336_(snapshotPacketDecodeRejected(0, 257, 0)
                        && snapshotPacketDecodeRejected(0, 1, 129),
                "The decoder must reject oversized chunk counts and oversized entry counts");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void storageNetworkSnapshotByteBudgetsFailClosedAndRoundTrip(GameTestHelper helper) {
        // 921600 bytes is 900 * 1024, the full per-chunk budget. Once packet framing is added,
        // this lone entry cannot fit in any chunk.
        StorageNetwork.Entry oversized = largeSnapshotEntry("oversized", 921600);
        SyncStorageNetworkSnapshotPacket.ChunkingResult oversizedResult =
                SyncStorageNetworkSnapshotPacket.chunkBounded(List.of(oversized));
        helper.m_246336_(!oversizedResult.complete()
                        && oversizedResult.chunks().size() == 1
                        && oversizedResult.chunks().get(0).isEmpty(),
                "A single item whose NBT exceeds the 900 KiB chunk budget must fail the entire snapshot closed");

        List<StorageNetwork.Entry> aggregateOverflow = new ArrayList<>();
        // Each entry is 640 KiB and fits a chunk alone, but 7 * 640 = 4480 KiB exceeds the 4096
        // KiB revision budget.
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
        // Six 460 KiB entries total 2760 KiB, under the revision budget. Two of them would take
        // 920 KiB, over the 900 KiB chunk budget, so pagination must split them across several
        // chunks.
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
                // The encoded bytes are copied into an independent array, so decoding cannot share
                // or advance the original buffer, and that buffer stays available for the
                // byte-for-byte comparison.
                byte[] originalBytes = new byte[encoded.readableBytes()];
                encoded.getBytes(encoded.readerIndex(), originalBytes);
                decodedInput = new FriendlyByteBuf(Unpooled.wrappedBuffer(originalBytes));
                SyncStorageNetworkSnapshotPacket decoded =
                        SyncStorageNetworkSnapshotPacket.decode(decodedInput);
                // Re-encoding the decoded packet and comparing bytes catches any field the decoder
                // drops or normalises.
                SyncStorageNetworkSnapshotPacket.encode(decoded, reencoded);
                byte[] roundTripBytes = new byte[reencoded.readableBytes()];
                reencoded.getBytes(reencoded.readerIndex(), roundTripBytes);
                helper.m_246336_(Arrays.equals(originalBytes, roundTripBytes),
                        "Every legal snapshot chunk must survive an exact encode/decode round trip");
            } finally {
                encoded.release();
                // Stays null if encoding fails before the wrap, so only buffers that were actually
                // created are released.
                if (decodedInput != null) decodedInput.release();
                reencoded.release();
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void storageNetworkVirtualSlotsKeepWireCountOneAndFullExactTotals(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareStorageArray(helper, level, true);
            Container chest = placeChest(helper, level, helper.m_177449_(CHEST_LOCAL));
            // The totals sit on either side of the 127/128 and 255/256 limits of a single byte,
            // the width vanilla ItemStack sync uses for a stack's count.
            int[] totals = {127, 128, 255, 256, 257};
            List<ItemStack> identities = new ArrayList<>(totals.length);
            int chestSlot = 0;
            for (int variant = 0; variant < totals.length; variant++) {
                ItemStack identity = new ItemStack(Items.f_42516_);
                // A distinct NBT value per variant keeps the five identities from merging into one
                // network entry.
                identity.m_41784_().m_128405_("wire_count_variant", variant);
                identities.add(identity.m_255036_(1));
                // Totals are split into stacks of at most 64, using 2+2+4+4+5 = 17 chest slots in
                // all.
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
            helper.m_246336_(menu.networkSnapshot().size() == totals.length,
                    "The fixture must aggregate five exact-NBT identities without merging variants");

            for (int variant = 0; variant < totals.length; variant++) {
                ItemStack expectedIdentity = identities.get(variant);
                int snapshotIndex = findSnapshotIndex(menu, expectedIdentity);
                helper.m_246336_(snapshotIndex >= 0 && snapshotIndex < menu.visibleSlotCount(),
                        "Every wire-count boundary identity must be visible in the first page");
                ItemStack visible = menu.f_38839_.get(snapshotIndex).m_7993_();
                // A virtual slot always shows count 1. The real total is only available through
                // networkTotalFor, which matches on the exact item and NBT.
                helper.m_246336_(visible.m_41613_() == 1
                                && ItemStack.m_150942_(visible, expectedIdentity)
                                && menu.networkTotalFor(visible) == totals[variant],
                        "Virtual slot count must stay 1 while the exact identity total remains " + totals[variant]);

                FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    // The visible stack is sent through the vanilla ItemStack codec. Because count
                    // 1 fits in one byte, the decoded stack must still resolve to the full total.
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

            // Same item as variant 0 but with an NBT value no fixture stack carries, so it must
            // not match any listed total.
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
            // Initial snapshot order is earlier, A, B at indexes 0, 1, 2. The stale token is
            // captured while A sits at index 1.
            ItemStack earlier = taggedSearchStack(Items.f_42516_, "action-order", 10);
            ItemStack variantA = taggedSearchStack(Items.f_42516_, "action-order", 20);
            ItemStack variantB = taggedSearchStack(Items.f_42516_, "action-order", 30);
            chest.m_6836_(0, earlier.m_255036_(1));
            chest.m_6836_(1, variantA.m_255036_(2));
            chest.m_6836_(2, variantB.m_255036_(3));
            chest.m_6596_();

            ServerPlayer player = fakePlayer(level, 1722, "StorageStaleAction");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, false, 95);
            int oldSnapshotIndex = menu.networkSnapshotIndexFor(variantA);
            helper.m_246336_(oldSnapshotIndex == 1 && sameStack(menu.f_38839_.get(1).m_7993_(), variantA),
                    "The stale-action fixture must initially expose A in virtual slot/index one");
            long oldRevision = menu.networkSnapshotRevision();
            int oldStateId = menu.m_182424_();
            // Every network action here is sent with an empty cursor, so one empty-stack
            // fingerprint serves both requests.
            StorageNetworkMenu.CarriedFingerprint emptyFingerprint =
                    StorageNetworkMenu.carriedFingerprint(ItemStack.f_41583_);

            int actionSyncBeforeVanilla = menu.networkSlotActionSyncRevision();
            // A vanilla click carries only the slot id and no snapshot token. It must neither move
            // items nor count as an acknowledged network action.
            menu.m_150399_(1, 0, ClickType.PICKUP, player);
            helper.m_246336_(menu.m_142621_().m_41619_()
                            && countExactItem(chest, variantA) == 2
                            && countExactItem(chest, variantB) == 3
                            && menu.networkSlotActionSyncRevision() == actionSyncBeforeVanilla,
                    "Vanilla's slot-id-only click path must be a pure no-op for virtual slots");

            // Clearing slot 0 removes the earlier entry, so after refresh A moves to index 0 and B
            // moves into index 1, the slot the stale token names.
            chest.m_6836_(0, ItemStack.f_41583_);
            chest.m_6596_();
            menu.refreshView();
            helper.m_246336_(menu.networkSnapshotRevision() > oldRevision
                            && sameStack(menu.f_38839_.get(1).m_7993_(), variantB)
                            && menu.networkSnapshotIndexFor(variantA) == 0
                            && menu.networkSnapshotIndexFor(variantB) == 1,
                    "Removing the earlier entry must shift A left and put B under the stale slot");

            int staleSyncBefore = menu.networkSlotActionSyncRevision();
            StorageNetworkMenu.NetworkSlotActionResult stale = menu.applyNetworkSlotAction(
                    1, 0, ClickType.PICKUP, oldRevision, oldSnapshotIndex, oldStateId,
                    emptyFingerprint.itemRegistryId(), emptyFingerprint.count(),
                    emptyFingerprint.tagHash(), 200L);
            // Either stale result is acceptable. The sync revision must still advance by exactly
            // one so the client learns the request was handled, and no items may move.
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
            // Revision, index and state id are all read after the refresh, so this token describes
            // B as it currently sits in slot 1.
            StorageNetworkMenu.NetworkSlotActionResult applied = menu.applyNetworkSlotAction(
                    1, 0, ClickType.PICKUP, freshRevision, freshBIndex, menu.m_182424_(),
                    emptyFingerprint.itemRegistryId(), emptyFingerprint.count(),
                    emptyFingerprint.tagHash(), 201L);
            // The whole B total of 3 lands on the cursor while A's 2 stay in the chest, so only
            // the exact-NBT identity named by the token is extracted.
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
     * Read-only handler whose every slot holds one stack with a unique NBT tag firstTag + slot.
     * Slots never merge, and handlers with disjoint ranges add distinct entries.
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
            // A new stack is built on every read, so callers can never mutate handler state
            // through the returned stack.
            ItemStack stack = new ItemStack(Items.f_42516_);
            stack.m_41784_().m_128405_("storage_snapshot_index", this.firstTag + slot);
            return stack;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returning the input unchanged means nothing was inserted.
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
     * Reports one slot but throws on every read, simulating a handler that fails mid-aggregation.
     */
    private static final class ThrowingSnapshotHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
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
}
