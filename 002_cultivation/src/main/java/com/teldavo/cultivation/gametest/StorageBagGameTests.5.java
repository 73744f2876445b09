package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferPlanner;
import com.teldavo.cultivation.inventory.StorageNetworkRecipeTransferService;
import com.teldavo.cultivation.inventory.StorageNetworkSearchMatcher;
import com.teldavo.cultivation.network.StorageNetworkSlotActionPacket;

import io.netty.buffer.Unpooled;
import java.util.BitSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagGameTests {
    /**
     * Positions relative to the test structure; the helper converts them before use.
     */
    private static final BlockPos PLATE_LOCAL = new BlockPos(16, 3, 16);
    private static final BlockPos CHEST_LOCAL = new BlockPos(18, 3, 16);
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void storageNetworkSlotActionPacketIsFixedBoundedAndRejectsStaleCarried(GameTestHelper helper) {
        ItemStack hugeCarried = new ItemStack(Items.f_42516_, 17);
        // A 1 MiB byte-array tag makes the stack huge. The fingerprint passes on only its registry
        // id, count and tag hash, so none of that data reaches the packet.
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
            // The written byte count is taken before decoding, from the writer index, which
            // reflects only what encode produced.
            encodedBytes = packetBuffer.writerIndex();
            decoded = StorageNetworkSlotActionPacket.decode(packetBuffer);
        } finally {
            // Released in finally so the reference-counted buffer is freed even if encode or
            // decode throws.
            packetBuffer.release();
        }
        // Both a size bound and a round trip are required. The encoding must stay under 256 bytes,
        // and decoding must give back an equal packet.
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
            menu.beginClientNetworkSlotAction();
            helper.m_246336_(menu.clientNetworkSlotActionPending(), "Beginning a fixed virtual action must latch pending on the menu");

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
            // Each rejected action still bumps the sync revision exactly once and clears the
            // pending latch. The cursor must stay empty and the chest must keep its 5 items.
            helper.m_246336_(
                    wrongState == StorageNetworkMenu.NetworkSlotActionResult.STALE_MENU_STATE
                            && menu.networkSlotActionSyncRevision() == syncBefore + 1
                            && !menu.clientNetworkSlotActionPending()
                            && menu.m_142621_().m_41619_() && countExactItem(chest, stored) == 5,
                    "The action DataSlot ACK must clear pending after a stale-state rejection, with zero mutation");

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
            helper.m_246336_(
                    wrongCarried == StorageNetworkMenu.NetworkSlotActionResult.STALE_CARRIED
                            && invalidIndex == StorageNetworkMenu.NetworkSlotActionResult.STALE_SNAPSHOT
                            && menu.networkSlotActionSyncRevision() == syncBefore + 3
                            && menu.m_142621_().m_41619_() && countExactItem(chest, stored) == 5,
                    "Wrong carried fingerprints and invalid snapshot indices must both acknowledge and leave storage/carried state unchanged");

            ItemStack blankDeposit = taggedSearchStack(Items.f_42516_, "blank-deposit", 2).m_255036_(4);
            // Only one aggregate entry exists at this point, so this check confirms slot 1 is
            // blank before it is used as a deposit target.
            helper.m_246336_(menu.f_38839_.get(1).m_7993_().m_41619_(), "The carried-insertion fixture must target a genuinely blank virtual slot");
            menu.m_142503_(blankDeposit.m_41777_());
            // The fingerprint is taken from the menu's cursor after it is set, so it matches the
            // server-side carried stack.
            StorageNetworkMenu.CarriedFingerprint depositFingerprint = StorageNetworkMenu.carriedFingerprint(menu.m_142621_());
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
            // Index -1 with a non-empty cursor means a deposit. All 4 tagged items must land in
            // the chest, and the earlier 5 must stay untouched.
            helper.m_246336_(inserted == StorageNetworkMenu.NetworkSlotActionResult.APPLIED
                            && menu.m_142621_().m_41619_()
                            && countExactItem(chest, blankDeposit) == 4 && countExactItem(chest, stored) == 5,
                    "A valid PICKUP token with snapshotIndex=-1 must deposit the cursor's exact-NBT stack through a blank virtual slot and clear the cursor");

            ItemStack rejectedQuickMove = taggedSearchStack(Items.f_42516_, "blank-quick-move-rejected", 3).m_255036_(2);
            menu.m_142503_(rejectedQuickMove.m_41777_());
            StorageNetworkMenu.CarriedFingerprint rejectedFingerprint = StorageNetworkMenu.carriedFingerprint(menu.m_142621_());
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
            // QUICK_MOVE through a blank slot with a carried stack is rejected. The cursor must
            // still equal the stack that was set, and nothing may reach the chest.
            helper.m_246336_(quickMove == StorageNetworkMenu.NetworkSlotActionResult.INVALID
                            && ItemStack.m_41728_(menu.m_142621_(), rejectedQuickMove)
                            && countExactItem(chest, rejectedQuickMove) == 0
                            && countExactItem(chest, blankDeposit) == 4,
                    "A carried QUICK_MOVE token must be rejected without depositing or changing the cursor");

            menu.m_142503_(ItemStack.f_41583_);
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
            // Index -1 with an empty cursor has nothing to deposit or extract, so it must be
            // rejected without changing any count.
            helper.m_246336_(emptyMinusOne == StorageNetworkMenu.NetworkSlotActionResult.INVALID
                            && menu.m_142621_().m_41619_() && countExactItem(chest, stored) == 5
                            && countExactItem(chest, blankDeposit) == 4 && countExactItem(chest, rejectedQuickMove) == 0,
                    "snapshotIndex=-1 with an empty cursor must fail closed with zero mutation");
            helper.m_177412_();
        } finally {
            // Deactivation sits in finally so the plate is released even when a failed check
            // throws partway through.
            if (plate != null) {
                plate.deactivate();
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void storageRecipeTransferRollsBackAdversarialShortExtraction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            ServerPlayer player = fakePlayer(level, 1708, "StorageJeiRollback");
            player.m_150109_().m_6211_();
            // Three items in the player's inventory would show any leak of rollback output into
            // the inventory.
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 3));
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, true, 79);
            // One item in the first grid slot would reveal any grid change during the failed
            // transfer.
            menu.f_38839_.get(menu.craftGridStart()).m_5852_(new ItemStack(Items.f_42415_));

            // Taken before both modes, so leftover drops from either pass would make the count
            // differ.
            int dropsBefore = countDropped(helper, level, Items.f_42647_);
            List<StorageNetworkRecipeTransferPlanner.Supply> requirements = List.of(
                    new StorageNetworkRecipeTransferPlanner.Supply(new ItemStack(Items.f_42647_), 2));
            // Each mode gets a fresh handler. The false pass is labelled a short extraction and
            // the true pass a throwing or null-returning one.
            for (boolean throwsOnSecondSlot : new boolean[] {false, true}) {
                FlakyExtractionHandler handler = new FlakyExtractionHandler(throwsOnSecondSlot);
                boolean extractionSucceeded = StorageNetworkRecipeTransferService.probeExtractionRollback(
                        List.of(handler), requirements, player);
                // Two were requested and the first debit must be returned, so the handler is back
                // at 2. The 3 inventory items, the single grid item and the drop count must all be
                // unchanged, proving there was no loss or duplication.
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void storageSearchMatcherNormalizesLocalizedNamesAndExcludesLoreAndNbt(GameTestHelper helper) {
        ItemStack localized = new ItemStack(Items.f_42415_);
        localized.m_41714_(
                Component.m_237113_("\u9748\u3000\u661f  ＢＡＯ\u528D").m_130940_(ChatFormatting.GREEN));
        // A hidden string tag and a lore line below hold needles that a search must not find.
        localized.m_41784_().m_128359_("search_hidden_nbt", "forbidden_hidden_needle");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("forbidden_lore_needle"))));
        localized.m_41698_("display").m_128365_("Lore", lore);
        List<StorageNetworkSearchMatcher.SearchDocument> documents = StorageNetworkSearchMatcher.index(List.of(
                new StorageNetwork.Entry(localized, 1),
                new StorageNetwork.Entry(new ItemStack(Items.f_42398_), 1)));

        BitSet localizedMatch = StorageNetworkSearchMatcher.match(documents, "  \u9748 \u661f   bao\u528d  ");
        // The registry id must still match the custom-named entry, so a custom name does not
        // replace that search field.
        BitSet registryMatch = StorageNetworkSearchMatcher.match(documents, "minecraft:diamond");
        // The two tokens do not both occur in any one entry, and AND semantics require every token
        // in the same entry.
        BitSet andMiss = StorageNetworkSearchMatcher.match(documents, "\u9748 stick");
        BitSet loreMiss = StorageNetworkSearchMatcher.match(documents, "forbidden_lore_needle");
        BitSet nbtMiss = StorageNetworkSearchMatcher.match(documents, "forbidden_hidden_needle");
        // A single 76-character token must be cut to 64 characters.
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void storageSearchFiltersOffscreenEntriesAndPaginatesBothLayouts(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationCorePlateBlockEntity plate = null;
        try {
            plate = prepareCraftingArray(helper, level, true);
            List<Container> chests = placeSearchChests(helper, level);
            // 65 entries puts one index past the first 64-bit word, so the selection mask can span
            // more than one long.
            for (int index = 0; index < 65; index++) {
                setSearchChestItem(chests, index, taggedSearchStack(Items.f_42516_, "\u5171\u540c\u5019\u9078", index));
            }
            ServerPlayer player = fakePlayer(level, 1710, "StorageSearchPages");
            player.m_150109_().m_6211_();
            StorageNetworkMenu sixRow = openStorageCraftingMenu(helper, player, false, 80);
            // Built directly with the final flag true, which gives the crafting-linked 4-row view
            // the check message describes.
            StorageNetworkMenu fourRow = new StorageNetworkMenu(
                    81, player.m_150109_(), helper.m_177449_(PLATE_LOCAL).m_7494_(), true);
            // A separate menu, so the bit-63 filter cannot disturb the pagination state of the
            // other two.
            StorageNetworkMenu highBit = new StorageNetworkMenu(
                    82, player.m_150109_(), helper.m_177449_(PLATE_LOCAL).m_7494_(), true);
            helper.m_246336_(sixRow.networkSnapshot().size() == 65 && fourRow.networkSnapshot().size() == 65,
                    "The search pagination fixture must expose 65 distinct authoritative entries");

            BitSet selected = new BitSet(65);
            selected.set(1, 61);
            StorageNetworkMenu.SearchApplyResult sixResult = sixRow.applySearchFilterIntent(
                    0, sixRow.networkSnapshotRevision(), true, selected.toLongArray(), 100L);
            StorageNetworkMenu.SearchApplyResult fourResult = fourRow.applySearchFilterIntent(
                    0, fourRow.networkSnapshotRevision(), true, selected.toLongArray(), 100L);
            // Bits 1 to 60 select 60 of the 65 entries. At 9 slots per row that is 7 rows, since
            // 60 / 9 rounds up to 7. Six visible rows leave a maximum row offset of 7 - 6 = 1.
            helper.m_246336_(sixResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && sixResult.matchingCount() == 60 && sixRow.totalRows() == 7
                            && sixRow.maxRowOffset() == 1,
                    "The non-crafting-linked 6-row view must paginate 60 filtered results as 7 rows");
            // With the same 7 rows and only 4 visible, the maximum offset is 7 - 4 = 3.
            helper.m_246336_(fourResult.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && fourResult.matchingCount() == 60 && fourRow.totalRows() == 7
                            && fourRow.maxRowOffset() == 3,
                    "The crafting-linked 4-row view must paginate the same 60-result identity set");
            // Filter position 0 is snapshot index 1, an entry that was off-screen before
            // filtering.
            helper.m_246336_(sameStack(
                            sixRow.f_38839_.get(0).m_7993_(), sixRow.networkSnapshot().get(1).sample())
                            && sameStack(
                            fourRow.f_38839_.get(0).m_7993_(), fourRow.networkSnapshot().get(1).sample()),
                    "Applying a filter must project the first selected off-screen snapshot identity");

            sixRow.setRowOffset(1);
            fourRow.setRowOffset(3);
            // Offset 1 starts at filtered position 9. Position p maps to snapshot index p + 1
            // because selection starts at bit 1, so slot 0 shows index 10. Slot 50 is position 59,
            // which is index 60, the last selected one.
            helper.m_246336_(sameStack(
                            sixRow.f_38839_.get(0).m_7993_(), sixRow.networkSnapshot().get(10).sample())
                            && sameStack(
                            sixRow.f_38839_.get(50).m_7993_(), sixRow.networkSnapshot().get(60).sample()),
                    "The final 6-row page must map filtered positions 9..59 without leaking exclusions");
            // Offset 3 starts at position 27, which is index 28. Only 33 positions (27 to 59)
            // remain for the 36 slots, so slot 32 is the last one and shows index 60.
            helper.m_246336_(sameStack(
                            fourRow.f_38839_.get(0).m_7993_(), fourRow.networkSnapshot().get(28).sample())
                            && sameStack(
                            fourRow.f_38839_.get(32).m_7993_(), fourRow.networkSnapshot().get(60).sample()),
                    "The final 4-row page must map filtered positions 27..59 without leaking exclusions");

            BitSet signedHighBit = new BitSet(65);
            signedHighBit.set(63);
            long[] highWords = signedHighBit.toLongArray();
            StorageNetworkMenu.SearchApplyResult highResult = highBit.applySearchFilterIntent(
                    0, highBit.networkSnapshotRevision(), true, highWords, 100L);
            // BitSet.toLongArray packs bit 63 into the sign bit of the first word, so the single
            // word equals Long.MIN_VALUE. The filter must treat it as index 63, not as a negative
            // value.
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
            chest.m_6836_(0, new ItemStack(Items.f_42410_));
            chest.m_6836_(1, firstVariant.m_41777_());
            chest.m_6836_(2, selectedVariant.m_41777_());
            chest.m_6596_();
            ServerPlayer player = fakePlayer(level, 1711, "StorageSearchIdentity");
            player.m_150109_().m_6211_();
            StorageNetworkMenu menu = openStorageCraftingMenu(helper, player, false, 83);
            int originalIndex = findSnapshotIndex(menu, selectedVariant);
            // An entry before the selected variant is required; without one, removing slot 0 below
            // could not shift its index.
            helper.m_246336_(originalIndex > 0, "The selected NBT variant must initially follow a removable earlier entry");
            BitSet selected = new BitSet(menu.networkSnapshot().size());
            selected.set(originalIndex);
            StorageNetworkMenu.SearchApplyResult result = menu.applySearchFilterIntent(
                    0, menu.networkSnapshotRevision(), true, selected.toLongArray(), 100L);
            helper.m_246336_(result.status() == StorageNetworkMenu.SearchApplyStatus.APPLIED
                            && result.matchingCount() == 1
                            && sameStack(menu.f_38839_.get(0).m_7993_(), selectedVariant),
                    "The initial filtered projection must expose only the selected exact-NBT variant");

            chest.m_6836_(0, ItemStack.f_41583_);
            chest.m_6596_();
            menu.refreshView();
            int reorderedIndex = findSnapshotIndex(menu, selectedVariant);
            // After the earlier entry is removed, the selected variant's snapshot index drops.
            // Slot 0 must still show it, which shows the filter keeps the stack identity rather
            // than the raw index.
            helper.m_246336_(reorderedIndex >= 0 && reorderedIndex < originalIndex
                            && sameStack(menu.f_38839_.get(0).m_7993_(), selectedVariant),
                    "Removing an earlier aggregate entry must reorder indices without retargeting search");

            StorageNetworkMenu.CarriedFingerprint emptyFingerprint = StorageNetworkMenu.carriedFingerprint(ItemStack.f_41583_);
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
            // Extraction targets the shifted index. The sibling variant in chest slot 1 must stay,
            // and only slot 2 may empty.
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

}
