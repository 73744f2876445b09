package com.teldavo.cultivation.entity.npc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcFavorabilityAntiFarmR1Batch", m_177042_ = 40)
    public static void npcGiftDiminishingWindowPersistsExpiresAndStaysBounded(final GameTestHelper helper) {
        startR1VerificationGameTest("npcgiftdiminishingwindowpersistsexpiresandstaysbounded");
        final UUID playerId = UUID.fromString("00000000-0000-0000-0000-000000147107");
        final UUID npcId = UUID.fromString("00000000-0000-0000-0000-000000147108");
        final var diamondId = ForgeRegistries.ITEMS.getKey(Items.f_42415_);
        helper.m_246336_(diamondId != null, "Diamond must have a registry id");
        // The explicit throw keeps diamondId non-null for the rest of the test, even if the check
        // above does not stop it.
        if (diamondId == null) {
            throw new IllegalStateException("Missing diamond registry id");
        }
        final long firstGiftTime = 23_998L;
        final var original = new NpcGiftDiminishingSavedData();
        for (int gift = 0; gift < 4; gift++) {
            // Each gift is recorded with the fallback flag from its own quote, as a real gift
            // would be.
            final var quote = original.quote(playerId, npcId, diamondId, 60, firstGiftTime);
            helper.m_246336_(quote.multiplierPercent() == 100, "The first four gifts must remain in the full-rate band");
            original.recordSuccessfulGift(playerId, npcId, diamondId, firstGiftTime, quote.capacityFallback());
        }
        // The four gifts at 23_998 and a quote at 24_001 fall in different 24_000-tick quotients.
        // The fifth gift must still be at half rate because the window slides by event age.
        helper.m_246336_(
                original.quote(playerId, npcId, diamondId, 60, 24_001L).multiplierPercent() == 50,
                "Crossing a 24000 quotient boundary must not reset a sliding window");

        final CompoundTag persisted = original.m_7176_(new CompoundTag());
        final var reloaded = NpcGiftDiminishingSavedData.load(persisted);
        // 23_998 + 23_999 = 47_997. The gifts are 23_999 ticks old here and must still count after
        // the reload.
        helper.m_246336_(
                reloaded.quote(playerId, npcId, diamondId, 60, firstGiftTime + 23_999L).multiplierPercent()
                        == 50,
                "Saved history must retain the half-rate band through tick 23999");
        // At 47_998 the gifts are exactly 24_000 ticks old and drop out, so the next gift is again
        // the first in its window.
        final var expired = reloaded.quote(playerId, npcId, diamondId, 60, firstGiftTime + 24_000L);
        helper.m_246336_(expired.multiplierPercent() == 100 && expired.windowOrdinal() == 1,
                "Events exactly 24000 ticks old must expire from the rolling window");

        final long corruptionNow = 50_000L;
        final var corruptRoot = new CompoundTag();
        // The root and pair penalty fields are zero, so any fallback seen below comes only from
        // the item rows.
        corruptRoot.m_128405_("SchemaVersion", 1);
        corruptRoot.m_128356_("PairOverflowPenaltyUntil", 0L);
        corruptRoot.m_128356_("CorruptionPenaltyUntil", 0L);
        final var corruptPairs = new ListTag();
        final var corruptPair = new CompoundTag();
        corruptPair.m_128362_("Player", playerId);
        corruptPair.m_128362_("Npc", npcId);
        corruptPair.m_128356_("ItemOverflowPenaltyUntil", 0L);
        corruptPair.m_128356_("CorruptionPenaltyUntil", 0L);
        final var corruptItems = new ListTag();
        final var mixedItem = new CompoundTag();
        mixedItem.m_128359_("Id", diamondId.toString());
        mixedItem.m_128356_("LastGiftTime", corruptionNow - 1L);
        mixedItem.m_128356_("ForcedPenaltyUntil", 0L);
        mixedItem.m_128388_("Timestamps", new long[] {
                corruptionNow - 4L, corruptionNow - 3L, corruptionNow - 2L, corruptionNow - 1L,
                -1L, -2L, -3L, -4L, -5L, -6L, -7L, -8L, -9L, -10L, -11L, -12L, -13L, -14L, -15L, -16L, -17L
        });
        corruptItems.add(mixedItem);
        final var futureOnlyDiamondId = ForgeRegistries.ITEMS.getKey(Items.f_42616_);
        helper.m_246336_(futureOnlyDiamondId != null, "Emerald must have a registry id");
        if (futureOnlyDiamondId == null) {
            throw new IllegalStateException("Missing emerald registry id");
        }
        final var futureOnlyItem = new CompoundTag();
        futureOnlyItem.m_128359_("Id", futureOnlyDiamondId.toString());
        futureOnlyItem.m_128356_(
                "LastGiftTime",
                corruptionNow + 100L);
        futureOnlyItem.m_128356_("ForcedPenaltyUntil", 0L);
        futureOnlyItem.m_128388_(
                "Timestamps",
                new long[] {corruptionNow + 100L});
        corruptItems.add(futureOnlyItem);
        final var futureMixedItemId = ForgeRegistries.ITEMS.getKey(Items.f_42417_);
        helper.m_246336_(futureMixedItemId != null, "Gold ingot must have a registry id");
        if (futureMixedItemId == null) {
            throw new IllegalStateException("Missing gold ingot registry id");
        }
        final var futureCrowdedItem = new CompoundTag();
        futureCrowdedItem.m_128359_("Id", futureMixedItemId.toString());
        futureCrowdedItem.m_128356_(
                "LastGiftTime",
                corruptionNow + 115L);
        futureCrowdedItem.m_128356_("ForcedPenaltyUntil", 0L);
        // Four in-window stamps (49_996..49_999) come first. Then come 16 future ones, 50_000 + 96
        // + index for index 4..19, which is 50_100..50_115.
        final long[] futureCrowdedTimestamps = new long[20];
        for (int index = 0; index < 4; index++) {
            futureCrowdedTimestamps[index] = corruptionNow - 4L + index;
        }
        for (int index = 4; index < futureCrowdedTimestamps.length; index++) {
            futureCrowdedTimestamps[index] = corruptionNow + 96L + index;
        }
        futureCrowdedItem.m_128388_("Timestamps", futureCrowdedTimestamps);
        corruptItems.add(futureCrowdedItem);
        corruptPair.m_128365_("Items", corruptItems);
        corruptPairs.add(corruptPair);
        corruptRoot.m_128365_("Pairs", corruptPairs);

        final var repaired = NpcGiftDiminishingSavedData.load(corruptRoot);
        final var repairedMixed = repaired.quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow);
        final var repairedFuture = repaired.quote(
                playerId,
                npcId,
                futureOnlyDiamondId,
                60,
                corruptionNow);
        final var repairedFutureCrowded = repaired.quote(
                playerId,
                npcId,
                futureMixedItemId,
                60,
                corruptionNow);
        final var repairedFutureExpired = repaired.quote(
                playerId,
                npcId,
                futureOnlyDiamondId,
                60,
                corruptionNow + 24_000L);
        final var repairedFutureCrowdedExpired = repaired.quote(
                playerId,
                npcId,
                futureMixedItemId,
                60,
                corruptionNow + 24_000L);
        // The mixed row keeps its four in-window stamps and drops the 17 negative ones, so the
        // next gift is the fifth and is at half rate. A row holding only a future stamp fails
        // closed at 10% until 74_000. At 74_000 that stamp is not counted, so the ordinal restarts
        // at 1.
        helper.m_246336_(
                repairedMixed.multiplierPercent() == 50
                        && repairedMixed.windowOrdinal() == 5
                        && repairedFuture.capacityFallback()
                        && repairedFuture.multiplierPercent() == 10
                        && repairedFuture.validUntilGameTime() == corruptionNow + 24_000L
                        && !repairedFutureExpired.capacityFallback()
                        && repairedFutureExpired.multiplierPercent() == 100
                        && repairedFutureExpired.windowOrdinal() == 1,
                "Malformed NBT must preserve valid events or fail closed for exactly one window");
        // The fallback ends at 50_000 + 24_000 = 74_000. It is tied to the quote time, not to the
        // future LastGiftTime of 50_115, so a row with future stamps is closed for exactly one
        // window.
        helper.m_246336_(
                repairedFutureCrowded.capacityFallback()
                        && repairedFutureCrowded.multiplierPercent() == 10
                        && repairedFutureCrowded.validUntilGameTime() == corruptionNow + 24_000L
                        && !repairedFutureCrowdedExpired.capacityFallback()
                        && repairedFutureCrowdedExpired.multiplierPercent() == 100,
                "Future timestamps must not crowd valid history out of the bounded load buffer");

        final var typedSource = new NpcGiftDiminishingSavedData();
        // A single gift at 49_999 gives a schema-valid save for the damaged-field cases below.
        typedSource.recordSuccessfulGift(
                playerId,
                npcId,
                diamondId,
                corruptionNow - 1L,
                false);
        final CompoundTag validTypedRoot = typedSource.m_7176_(new CompoundTag());

        // Each variant starts from the same valid one-gift save and damages a single field. Any
        // missing or wrong-typed field must put the quote into the 10% fallback.
        final CompoundTag missingRootField = validTypedRoot.m_6426_();
        missingRootField.m_128473_("PairOverflowPenaltyUntil");
        final var missingRootQuote = NpcGiftDiminishingSavedData.load(missingRootField).quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow);

        final CompoundTag missingPairField = validTypedRoot.m_6426_();
        missingPairField
                .m_128437_("Pairs", 10)
                .m_128728_(0)
                .m_128473_("ItemOverflowPenaltyUntil");
        final var missingPairQuote = NpcGiftDiminishingSavedData.load(missingPairField).quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow);

        final CompoundTag wrongItemField = validTypedRoot.m_6426_();
        wrongItemField
                .m_128437_("Pairs", 10)
                .m_128728_(0)
                .m_128437_("Items", 10)
                .m_128728_(0)
                .m_128359_("Timestamps", "invalid");
        final var wrongItemReloaded = NpcGiftDiminishingSavedData.load(wrongItemField);
        final var wrongItemQuote = wrongItemReloaded.quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow);
        final var wrongItemExpired = wrongItemReloaded.quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow + 24_000L);
        // For the wrong-typed row the fallback runs from 50_000 and lifts exactly at 74_000.
        helper.m_246336_(
                missingRootQuote.capacityFallback()
                        && missingRootQuote.multiplierPercent() == 10
                        && missingPairQuote.capacityFallback()
                        && missingPairQuote.multiplierPercent() == 10
                        && wrongItemQuote.capacityFallback()
                        && wrongItemQuote.multiplierPercent() == 10
                        && wrongItemQuote.validUntilGameTime() == corruptionNow + 24_000L
                        && !wrongItemExpired.capacityFallback()
                        && wrongItemExpired.multiplierPercent() == 100,
                "Missing or wrong-typed schema fields must fail closed for one window");

        final var duplicateItemRoot = new CompoundTag();
        duplicateItemRoot.m_128405_("SchemaVersion", 1);
        duplicateItemRoot.m_128356_("PairOverflowPenaltyUntil", 0L);
        duplicateItemRoot.m_128356_("CorruptionPenaltyUntil", 0L);
        final var duplicateItemPairs = new ListTag();
        final var duplicateItemPair = new CompoundTag();
        duplicateItemPair.m_128362_("Player", playerId);
        duplicateItemPair.m_128362_("Npc", npcId);
        duplicateItemPair.m_128356_(
                "ItemOverflowPenaltyUntil",
                0L);
        duplicateItemPair.m_128356_("CorruptionPenaltyUntil", 0L);
        final var duplicateItems = new ListTag();
        final var duplicateDiamond = new CompoundTag();
        duplicateDiamond.m_128359_("Id", diamondId.toString());
        duplicateDiamond.m_128356_("LastGiftTime", corruptionNow - 1L);
        duplicateDiamond.m_128356_("ForcedPenaltyUntil", 0L);
        duplicateDiamond.m_128388_("Timestamps", new long[] {corruptionNow - 1L});
        // Thirty-two identical rows of one item precede the target. The target must still load
        // with its four stamps, so duplicate rows count once against the 32-item budget.
        for (int index = 0; index < 32; index++) {
            duplicateItems.add(duplicateDiamond.m_6426_());
        }
        final var targetEmerald = new CompoundTag();
        targetEmerald.m_128359_("Id", futureOnlyDiamondId.toString());
        targetEmerald.m_128356_("LastGiftTime", corruptionNow - 1L);
        targetEmerald.m_128356_("ForcedPenaltyUntil", 0L);
        targetEmerald.m_128388_("Timestamps", new long[] {
                corruptionNow - 4L, corruptionNow - 3L, corruptionNow - 2L, corruptionNow - 1L
        });
        duplicateItems.add(targetEmerald);
        duplicateItemPair.m_128365_("Items", duplicateItems);
        duplicateItemPairs.add(duplicateItemPair);
        duplicateItemRoot.m_128365_("Pairs", duplicateItemPairs);
        final var duplicateItemRepaired = NpcGiftDiminishingSavedData.load(duplicateItemRoot);
        final var duplicateItemTarget = duplicateItemRepaired.quote(
                playerId,
                npcId,
                futureOnlyDiamondId,
                60,
                corruptionNow);
        helper.m_246336_(
                duplicateItemTarget.multiplierPercent() == 50 && duplicateItemTarget.windowOrdinal() == 5,
                "Duplicate item rows must not consume the validated unique-item load budget");

        final var duplicatePairRoot = new CompoundTag();
        duplicatePairRoot.m_128405_("SchemaVersion", 1);
        duplicatePairRoot.m_128356_("PairOverflowPenaltyUntil", 0L);
        duplicatePairRoot.m_128356_("CorruptionPenaltyUntil", 0L);
        final var duplicatePairs = new ListTag();
        final var paddingPair = new CompoundTag();
        paddingPair.m_128362_("Player", playerId);
        paddingPair.m_128362_(
                "Npc",
                UUID.fromString("00000000-0000-0000-0000-000000147109"));
        paddingPair.m_128356_(
                "ItemOverflowPenaltyUntil",
                0L);
        paddingPair.m_128356_("CorruptionPenaltyUntil", 0L);
        final var paddingItems = new ListTag();
        paddingItems.add(duplicateDiamond.m_6426_());
        paddingPair.m_128365_("Items", paddingItems);
        // 1_024 copies of one (playerId, ...109) pair precede the target pair. The target must
        // still load with its four stamps, so duplicate pairs do not fill the pair budget.
        for (int index = 0; index < 1024; index++) {
            duplicatePairs.add(paddingPair.m_6426_());
        }
        final var targetPair = new CompoundTag();
        targetPair.m_128362_("Player", playerId);
        targetPair.m_128362_("Npc", npcId);
        targetPair.m_128356_("ItemOverflowPenaltyUntil", 0L);
        targetPair.m_128356_("CorruptionPenaltyUntil", 0L);
        final var targetItems = new ListTag();
        targetItems.add(targetEmerald.m_6426_());
        targetPair.m_128365_("Items", targetItems);
        duplicatePairs.add(targetPair);
        duplicatePairRoot.m_128365_("Pairs", duplicatePairs);
        final var duplicatePairRepaired = NpcGiftDiminishingSavedData.load(duplicatePairRoot);
        final var duplicatePairTarget = duplicatePairRepaired.quote(
                playerId,
                npcId,
                futureOnlyDiamondId,
                60,
                corruptionNow);
        helper.m_246336_(
                duplicatePairTarget.multiplierPercent() == 50 && duplicatePairTarget.windowOrdinal() == 5,
                "Duplicate pair rows must not consume the validated unique-pair load budget");
        assertGiftLedgerCapacityFailsClosed(helper, playerId, npcId);
        succeedR1VerificationGameTest(helper, "npcgiftdiminishingwindowpersistsexpiresandstaysbounded");
    }

    private static void assertGiftLedgerCapacityFailsClosed(
            final GameTestHelper helper,
            final UUID playerId,
            final UUID npcId) {
        final int capacity = 32;
        // This needs 33 distinct registry ids: 32 to fill the ledger and one to overflow it.
        final List<ResourceLocation> itemIds = ForgeRegistries.ITEMS.getKeys().stream().limit(capacity + 1L).toList();
        helper.m_246336_(itemIds.size() == capacity + 1,
                "The registry must provide enough distinct items for the bounded-ledger audit");
        final var bounded = new NpcGiftDiminishingSavedData();
        // Exactly 32 distinct items fill the ledger. Each gets a gift at 1_000 and another at
        // 2_000 + index, so every item holds two in-window events when the 33rd item is quoted.
        for (int index = 0; index < capacity; index++) {
            bounded.recordSuccessfulGift(playerId, npcId, itemIds.get(index), 1_000L, false);
        }
        for (int index = 0; index < capacity; index++) {
            bounded.recordSuccessfulGift(
                    playerId,
                    npcId,
                    itemIds.get(index),
                    2_000L + index,
                    false);
        }
        // The newest tracked entry is item 31's gift at 2_000 + 31 = 2_031, so release is 2_031 +
        // 24_000 = 26_031. The gifts at 1_000 age out at 25_000 but must not open the ledger
        // early, because every item still holds a later entry.
        final long overflowNow = 2_000L + capacity - 1L;
        final long releaseTime = overflowNow + 24_000L;
        final ResourceLocation overflowItem = itemIds.get(capacity);
        final var overflow = bounded.quote(
                playerId,
                npcId,
                overflowItem,
                60,
                overflowNow);
        helper.m_246336_(
                overflow.capacityFallback()
                        && overflow.multiplierPercent() == 10
                        && overflow.validUntilGameTime() == releaseTime,
                "An active 32-item ledger must fail closed until its last history expires");
        // The boundary is probed on a snapshot loaded from the save, taken before the overflow
        // gift is recorded. It must be closed at 26_030 and open at 26_031.
        assertFullGiftLedgerReleaseBoundary(helper, bounded.m_7176_(new CompoundTag()), playerId, npcId, overflowItem, releaseTime);

        // Recording with the fallback flag set must not add a 33rd row or displace any of the 32
        // tracked items.
        bounded.recordSuccessfulGift(playerId, npcId, overflowItem, overflowNow, true);
        final CompoundTag boundedTag = bounded.m_7176_(new CompoundTag());
        final Set<String> expectedIds = new HashSet<>();
        for (int index = 0; index < capacity; index++) {
            expectedIds.add(itemIds.get(index).toString());
        }
        assertSerializedGiftLedgerPreserved(helper, boundedTag, expectedIds, overflowItem, capacity);
        assertTrackedGiftStatePreserved(helper, bounded, playerId, npcId, itemIds, overflowNow);

        final var reloaded = NpcGiftDiminishingSavedData.load(boundedTag);
        // The same check on reloaded data shows that the 32-row ledger survives serialization
        // unchanged.
        assertTrackedGiftStatePreserved(helper, reloaded, playerId, npcId, itemIds, overflowNow);
        final var capacityExpired = reloaded.quote(
                playerId,
                npcId,
                overflowItem,
                60,
                releaseTime);
        // On reloaded data the release falls on the same tick, 26_031. At that tick the overflow
        // item quotes as a first gift at full rate.
        helper.m_246336_(
                !capacityExpired.capacityFallback()
                        && capacityExpired.multiplierPercent() == 100
                        && capacityExpired.windowOrdinal() == 1,
                "A bounded-capacity penalty must expire exactly with its last active state");
    }

    private static void assertFullGiftLedgerReleaseBoundary(
            final GameTestHelper helper,
            final CompoundTag snapshot,
            final UUID playerId,
            final UUID npcId,
            final ResourceLocation overflowItem,
            final long releaseTime) {
        final var probe = NpcGiftDiminishingSavedData.load(snapshot);
        final var beforeRelease = probe.quote(
                playerId,
                npcId,
                overflowItem,
                60,
                releaseTime - 1L);
        final var atRelease = probe.quote(
                playerId,
                npcId,
                overflowItem,
                60,
                releaseTime);
        helper.m_246336_(
                beforeRelease.capacityFallback()
                        && beforeRelease.multiplierPercent() == 10
                        && !atRelease.capacityFallback()
                        && atRelease.multiplierPercent() == 100,
                "The 33rd item must stay closed until all 32 tracked histories are inactive");
    }

    private static void assertSerializedGiftLedgerPreserved(
            final GameTestHelper helper,
            final CompoundTag tag,
            final Set<String> expectedIds,
            final ResourceLocation overflowItem,
            final int capacity) {
        final ListTag pairs = tag.m_128437_("Pairs", 10);
        // Unless there is exactly one pair, rows stays empty, so the size check fails instead of
        // reading some other pair's items.
        final ListTag rows = pairs.size() == 1
                ? pairs.m_128728_(0).m_128437_("Items", 10)
                : new ListTag();
        final Set<String> storedIds = new HashSet<>();
        for (int index = 0; index < rows.size(); index++) {
            storedIds.add(rows.m_128728_(index).m_128461_("Id"));
        }
        helper.m_246336_(
                pairs.size() == 1
                        && rows.size() == capacity
                        && storedIds.equals(expectedIds)
                        && !storedIds.contains(overflowItem.toString()),
                "Overflow commit must retain the exact original 32 item histories");
    }

    private static void assertTrackedGiftStatePreserved(
            final GameTestHelper helper,
            final NpcGiftDiminishingSavedData data,
            final UUID playerId,
            final UUID npcId,
            final List<ResourceLocation> itemIds,
            final long gameTime) {
        // Index size - 2 is the last tracked item, and size - 1 is the overflow item. Both ends
        // must still show two recent gifts, so the next gift for either is the third.
        final var first = data.quote(playerId, npcId, itemIds.get(0), 60, gameTime);
        final var last = data.quote(
                playerId,
                npcId,
                itemIds.get(itemIds.size() - 2),
                60,
                gameTime);
        helper.m_246336_(
                !first.capacityFallback()
                        && !last.capacityFallback()
                        && first.recentGiftCount() == 2
                        && last.recentGiftCount() == 2
                        && first.windowOrdinal() == 3
                        && last.windowOrdinal() == 3,
                "Overflow handling must not evict or reset either edge of the tracked ledger");
    }

}
