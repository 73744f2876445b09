package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferPlanner;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferService;
import com.teldavo.cultivation.network.SetStorageNetworkSearchPacket;
import com.teldavo.cultivation.network.SyncStorageNetworkSearchAckPacket;

import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for storage network search. Search only narrows a per-menu view; it never changes the
 * full snapshot or the recipe-transfer supplies. Every test that prepares an array deactivates it
 * in a finally block, so a failed check does not leave the array active.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);

    /**
     * Search hides an ingredient from the view, but recipe transfer must still see it and take it
     * from the chest.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 80)
    public static void storageSearchLeavesJeiSuppliesCompleteAndTransfersOffscreenIngredients(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Stays null until preparation succeeds, so the finally block never deactivates a plate
        // that was never built.
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            List<Container> chests = placeSearchChests(helper, level);
            // Fill the first 36 slots with tagged paper so the sticks land outside the viewport.
            for (int slot = 0; slot < 36; slot++) {
                setSearchChestItem(chests, slot, taggedSearchStack(Items.f_42516_, "搜尋可見紙張", slot));
            }
            // Slot 36 is the first index past the 36 filler entries. The count of 7 is the number
            // every later supply, grid and chest check expects.
            setSearchChestItem(chests, 36, new ItemStack(Items.f_42398_, 7));
            ServerPlayer player = fakePlayer(level, 1712, "StorageSearchJei");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 84);
            int stickSnapshotIndex = findSnapshotItemIndex(menu, Items.f_42398_);
            helper.m_246336_(stickSnapshotIndex >= menu.visibleSlotCount(),
                    "The seven recipe sticks must start outside the linked 36-slot viewport");
            List<StorageNetworkRecipeTransferPlanner.Supply> before = menu.recipeTransferSupplies();
            helper.m_246336_(countSupply(before, Items.f_42398_) == 7,
                    "JEI's complete supply view must initially include all seven off-screen sticks");
            // Only bit 0 is set, so exactly one snapshot entry matches and the item in slot 36
            // becomes hidden.
            BitSet matches = new BitSet(menu.networkSnapshot().size());
            matches.set(0);
            StorageNetworkMenu.SearchApplyResult applied = menu.applySearchFilterIntent(0,
                    menu.networkSnapshotRevision(), true, matches.toLongArray(), 100L);
            List<StorageNetworkRecipeTransferPlanner.Supply> during = menu.recipeTransferSupplies();
            helper.m_246336_(applied.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && applied.matchingCount() == 1 && countVisibleNetworkItem(menu, Items.f_42398_) == 0,
                    "The active one-item filter must hide, but never delete, off-screen sticks");
            // The supply list is compared before and during the active filter. Any difference
            // means search changed the data transfer relies on.
            helper.m_246336_(sameSupplies(before, during) && countSupply(during, Items.f_42398_) == 7,
                    "Search must leave JEI recipeTransferSupplies byte-for-byte equivalent in identity/count");

            CraftingRecipe ladder = craftingRecipe(helper, level, "minecraft:ladder");
            StorageNetworkRecipeTransferService.Result transferred = StorageNetworkRecipeTransferService.transfer(
                    menu, player, ladder.m_6423_(), false);
            helper.m_246336_(transferred.status() == StorageNetworkRecipeTransferService.Status.SUCCESS
                            && transferred.sets() == 1 && countGridItem(menu, Items.f_42398_) == 7,
                    "Server-authoritative transfer must still consume the seven search-hidden sticks");
            // The sum covers every chest, so the items must have left the network once and not
            // been copied.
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
     * Filters are menu-local. Two viewers of one core keep separate filters, and a closed menu
     * does not carry its filter into the next one.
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
            // The menu is closed before reopening with a new container id, so the reopened menu
            // cannot share state with the old one.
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
     * Each rejection path of the search intent is checked, and each must report its own status
     * instead of applying a filter.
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
            StorageNetworkMenu.SearchApplyResult stale =
                    menu.applySearchFilterIntent(0, revision - 1L, true, new long[0], 100L);
            StorageNetworkMenu.SearchApplyResult cooldown =
                    menu.applySearchFilterIntent(1, revision, true, new long[]{1L}, 101L);
            StorageNetworkMenu.SearchApplyResult applied =
                    menu.applySearchFilterIntent(2, revision, true, new long[]{1L}, 110L);
            StorageNetworkMenu.SearchApplyResult sameRequest =
                    menu.applySearchFilterIntent(2, revision, true, new long[]{1L}, 114L);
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
            // This chunk is for a revision one past the menu's current one, so the menu holds a
            // snapshot it has not finished receiving.
            long incompleteRevision = incompleteMenu.networkSnapshotRevision() + 1L;
            incompleteMenu.applyNetworkSnapshotChunk(incompleteRevision, false, true, 0, 1,
                    List.of(new StorageNetwork.Entry(new ItemStack(Items.f_42516_), 1)));
            StorageNetworkMenu.SearchApplyResult notReady = incompleteMenu.applySearchFilterIntent(
                    0, incompleteRevision, true, new long[]{1L}, 100L);
            helper.m_246336_(notReady.status() == StorageNetworkMenu.SearchApplyStatus.NOT_READY,
                    "An explicitly incomplete all-or-nothing snapshot must reject active search");
            // Deactivating here means the next menu opens against a formation that is no longer
            // linked.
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
     * The codecs must round-trip their largest legal payloads and reject out-of-range values.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void storageSearchPacketsRoundTripFiveHundredTwelveWordsAndRejectBadBounds(GameTestHelper helper) {
        // 512 words hold 512 × 64 = 32768 bits, the largest mask the request packet may carry.
        long[] words = new long[512];
        words[0] = Long.MIN_VALUE;
        // This is Long.MIN_VALUE + 17, so the sign bit and two low bits are set. Sign-extension or
        // unsigned handling of the last word would show up here.
        words[words.length - 1] = -9223372036854775791L;
        SetStorageNetworkSearchPacket request = new SetStorageNetworkSearchPacket(
                91, 12345, 67890L, true, words);
        FriendlyByteBuf requestBytes = new FriendlyByteBuf(Unpooled.buffer());
        SetStorageNetworkSearchPacket decodedRequest;
        try {
            SetStorageNetworkSearchPacket.encode(request, requestBytes);
            decodedRequest = SetStorageNetworkSearchPacket.decode(requestBytes);
        } finally {
            // The buffer is released in finally. The checks below only use the decoded record.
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
            // 513 words is one over the limit, so the encoder is expected to throw
            // IllegalArgumentException.
            SetStorageNetworkSearchPacket.encode(new SetStorageNetworkSearchPacket(
                    1, 1, 1L, true, new long[513]), oversizedEncode);
        } catch (IllegalArgumentException expected) {
            encodeRejected = true;
        } finally {
            oversizedEncode.release();
        }
        // Rejected decodes: 513 words; an inactive request that still carries one word; a negative
        // container id; a negative revision; an ack status ordinal equal to values().length, one
        // past the last constant; and a negative match count.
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
     * The request id allocator and the cached search result belong to the menu, not the screen, so
     * a new screen must keep allocating forward.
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
            helper.m_246336_(!menu.hasAllocatedSearchRequest(),
                    "A newly opened menu must not pretend that a previous screen sent search state");

            // A new menu starts allocating at zero.
            int firstRequest = menu.allocateSearchRequestId();
            helper.m_246336_(firstRequest == 0 && menu.hasAllocatedSearchRequest(),
                    "The first screen must allocate request zero and expose its outstanding state");
            int diamondSnapshotIndex = findSnapshotItemIndex(menu, Items.f_42415_);
            helper.m_246336_(diamondSnapshotIndex >= 0,
                    "The allocator fixture must expose a searchable diamond identity");
            BitSet viewMatches = new BitSet(menu.networkSnapshot().size());
            viewMatches.set(diamondSnapshotIndex);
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

            // The second allocation on the same menu returns 1, so a new screen never reuses id 0
            // while it may still be unanswered.
            int freshScreenClearRequest = menu.allocateSearchRequestId();
            helper.m_246336_(freshScreenClearRequest == 1,
                    "A fresh Screen over the same menu must never reuse outstanding request zero");
            // Emptying a chest slot means a rescan would now give a different count. The cached
            // count of 1 below can only come from the stored result.
            chest.m_6836_(0, ItemStack.f_41583_);
            chest.m_6596_();
            StorageNetworkMenu.SearchApplyResult ambiguousReplay =
                    menu.applySearchFilterIntent(firstRequest, menu.networkSnapshotRevision(),
                            true, viewMatches.toLongArray(), 102L);
            helper.m_246336_(ambiguousReplay.status() == StorageNetworkMenu.SearchApplyStatus.OLD_REQUEST
                            && ambiguousReplay.matchingCount() == 1
                            && menu.networkSnapshot() == snapshotBeforeSearch
                            && sameSupplies(suppliesBeforeSearch, menu.recipeTransferSupplies()),
                    "OLD_REQUEST must report the cached match count without scanning or changing JEI supplies");

            // Sent only 2 time units after the apply at 100. It is accepted because clears bypass
            // the cooldown, and a clear always reports 0 matches.
            StorageNetworkMenu.SearchApplyResult firstClear =
                    menu.applySearchFilterIntent(freshScreenClearRequest, menu.networkSnapshotRevision(),
                            false, new long[0], 102L);
            helper.m_246336_(firstClear.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && firstClear.matchingCount() == 0
                            && menu.networkSnapshot() == snapshotBeforeSearch
                            && sameSupplies(suppliesBeforeSearch, menu.recipeTransferSupplies()),
                    "A fresh-screen clear must be cached, idempotent and isolated from the full JEI snapshot");
            // This allocation returns 2. The repeated clear must also apply without touching the
            // snapshot.
            int repeatedClearRequest = menu.allocateSearchRequestId();
            StorageNetworkMenu.SearchApplyResult secondClear =
                    menu.applySearchFilterIntent(repeatedClearRequest, menu.networkSnapshotRevision(),
                            false, new long[0], 102L);
            helper.m_246336_(secondClear.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && secondClear.matchingCount() == 0
                            && menu.networkSnapshot() == snapshotBeforeSearch
                            && sameSupplies(suppliesBeforeSearch, menu.recipeTransferSupplies()),
                    "Repeating clear must remain a no-scan operation over the same full snapshot");

            // An ack for request 7 raises the allocation floor, so the next id is 8.
            menu.applySearchAcknowledgement(7, menu.networkSnapshotRevision(),
                    StorageNetworkMenu.SearchApplyStatus.APPLIED, 0);
            int afterAckFloor = menu.allocateSearchRequestId();
            // This ack for request 0 is older than the stored ack for request 7. It must be
            // ignored, so the next id is 9 and the stored id, status and count stay 7, APPLIED and
            // 0.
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

}
