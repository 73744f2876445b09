/*
 * Checks the gift ledger, which scales the gain from repeated gifts of one item by one player to
 * one NPC within a window. Gifts 1 to 4 keep the full gain, gifts 5 to 16 drop to half and the
 * 17th drops to a tenth. Another item or another NPC starts fresh, and the ledger survives a save.
 * After a window the rate is full again. A save carrying an unknown schema version forces the low
 * rate for one window.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class NpcGiftDiminishingSavedDataTest {
    private static final ResourceLocation PEACH = new ResourceLocation("teldavo_cultivation", "peach");

    @Test
    void repeatedGiftsOfOneItemDropToHalfThenATenthAndTheLedgerSurvivesASave() {
        Launcher host = TestHost.get();
        NpcGiftDiminishingSavedData ledger = NpcGiftDiminishingSavedData.get(host.server);
        assertSame(ledger, NpcGiftDiminishingSavedData.get(host.server));
        UUID player = UUID.randomUUID();
        UUID npc = UUID.randomUUID();
        try {
            for (int gift = 1; gift <= 17; gift++) {
                // Each gift comes one tick after the last, so all 17 fall within one window.
                NpcGiftDiminishingSavedData.GiftQuote quote = ledger.quote(player, npc, PEACH, 7, 1_000L + gift);
                // A gain of 7 at 50% gives 3 and at 10% gives 0, so the fractions are dropped.
                int expected = gift <= 4 ? 7 : gift <= 16 ? 3 : 0;
                assertEquals(expected, quote.scaledGain(), "gift " + gift);
                assertEquals(gift, quote.windowOrdinal());
                // Only a recorded gift counts toward later quotes, and the quote's fallback flag
                // is passed on with it.
                ledger.recordSuccessfulGift(player, npc, PEACH, 1_000L + gift, quote.capacityFallback());
            }
            // another item, another NPC: each starts at the full rate
            assertEquals(100, ledger.quote(player, npc, new ResourceLocation("minecraft", "apple"), 10, 1_100L).multiplierPercent());
            // A new random NPC id has no history, so the rate is full.
            assertEquals(100, ledger.quote(player, UUID.randomUUID(), PEACH, 10, 1_100L).multiplierPercent());

            // The reloaded ledger is built from the original's save tag and must still see the 17
            // gifts, hence 10 percent.
            NpcGiftDiminishingSavedData loaded = NpcGiftDiminishingSavedData.load(ledger.m_7176_(new CompoundTag()));
            assertEquals(10, loaded.quote(player, npc, PEACH, 100, 1_100L).multiplierPercent());
            // a day after the gifts, the window is empty again
            assertEquals(100, loaded.quote(player, npc, PEACH, 100, 1_017L + NpcGiftDiminishingSavedData.WINDOW_TICKS).multiplierPercent());
        } finally {
            // This test's entries are removed because the ledger is shared server data.
            ledger.removeForGameTest(player, npc);
        }
    }

    @Test
    void aSaveOfAnotherSchemaLocksGiftsToTheLowRateForOneWindow() {
        CompoundTag foreign = new CompoundTag();
        foreign.m_128405_("SchemaVersion", 99);
        // A save holding only SchemaVersion 99 loads into a ledger in capacity-fallback mode.
        NpcGiftDiminishingSavedData loaded = NpcGiftDiminishingSavedData.load(foreign);
        NpcGiftDiminishingSavedData.GiftQuote quote = loaded.quote(UUID.randomUUID(), UUID.randomUUID(), PEACH, 50, 500L);
        assertTrue(quote.capacityFallback());
        // Fallback applies the tenth rate, so a gain of 50 gives 5.
        assertEquals(5, quote.scaledGain());
        // The lock lasts one window from the quote's time: 500 plus WINDOW_TICKS.
        assertEquals(500L + NpcGiftDiminishingSavedData.WINDOW_TICKS, quote.validUntilGameTime());
        // A quote at exactly that end tick is out of fallback, so the window's end is exclusive.
        assertFalse(loaded.quote(UUID.randomUUID(), UUID.randomUUID(), PEACH, 50,
                500L + NpcGiftDiminishingSavedData.WINDOW_TICKS).capacityFallback());
    }
}
