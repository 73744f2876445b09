/*
 * Tests CompanionIntimacy between one cultivator and the host's player. The shared CompanionLedger
 * is used to jump intimacy into the cooldown range and to the cap. outlook judges a gift by its
 * verdict before gift applies it, and chat returns whether the talk counted. The second test reads
 * giftCooldown alone across its bands and checks the fallback for an unknown verdict ordinal.
 */
package com.teldavo.cultivation.cultivation.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A player's intimacy with a cultivator: gifts by grade, chats, and the cooldowns from 50 upward. */
class CompanionIntimacyTest {
    @Test
    void giftsAndChatsRaiseIntimacyUntilTheCooldownsAndTheCapStopThem() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(10_500, 80, 500);
        CompanionLedger ledger = CompanionLedger.get(host.server);
        try {
            // A fresh cultivator starts at 0 for this player, so each later value counts only this
            // test's gains.
            assertEquals(0, CompanionIntimacy.value(npc, host.player));
            assertEquals(CompanionIntimacy.Verdict.GRADE_TOO_LOW,
                    CompanionIntimacy.outlook(host.player, npc, new ItemStack(Items.f_42415_)).verdict());
            CompanionIntimacy.Outlook given = CompanionIntimacy.gift(host.player, npc, new ItemStack(ModItems.SUPREME_SPIRIT_STONE.get()));
            assertTrue(given.gains(), given.toString());
            assertEquals(1, CompanionIntimacy.value(npc, host.player));
            assertTrue(CompanionIntimacy.chat(host.player, npc, "weather"));
            assertTrue(CompanionIntimacy.chat(host.player, npc, "weather"), "no cooldown below 50");
            // One supreme stone gives 1 and each chat gives 1, so 1 + 1 + 1 = 3. The repeated
            // topic still counts because intimacy is under 50.
            assertEquals(3, CompanionIntimacy.value(npc, host.player));

            // change adds a delta: 3 + 47 = 50, the first value at which cooldowns apply.
            ledger.change(npc, host.player.m_20148_(), 47);
            assertFalse(CompanionIntimacy.chat(host.player, npc, "weather"), "the same topic twice a day");
            assertFalse(CompanionIntimacy.chat(host.player, npc, "sect"), "the shared cooldown");
            assertEquals(CompanionIntimacy.Verdict.COOLDOWN,
                    CompanionIntimacy.outlook(host.player, npc, new ItemStack(ModItems.SUPREME_SPIRIT_STONE.get())).verdict());
            // change clamps rather than adds past the cap. The refused chats left 50, and 50 + 500
            // returns 100.
            assertEquals(100, ledger.change(npc, host.player.m_20148_(), 500));
            assertEquals(CompanionIntimacy.Verdict.AT_MAX,
                    CompanionIntimacy.outlook(host.player, npc, new ItemStack(ModItems.SUPREME_SPIRIT_STONE.get())).verdict());
            // At 100 the chat is refused whatever the cooldown; the message gives 80 as the point
            // where social actions stop.
            assertFalse(CompanionIntimacy.chat(host.player, npc, "sect"), "social actions stop at 80");
        } finally {
            // Subtracting the current value brings intimacy back to 0 in the server-wide ledger
            // that later tests read.
            ledger.change(npc, host.player.m_20148_(), -ledger.intimacy(npc, host.player.m_20148_()));
            npc.m_146870_();
        }
    }

    @Test
    void theGiftCooldownIsLongestInTheEighties() {
        // Bands: below 50 there is no wait, 50 gives 1200 ticks, 80 gives the longest at 6000, and
        // 90 drops back to 1200.
        assertEquals(0, CompanionIntimacy.giftCooldown(49));
        assertEquals(1200, CompanionIntimacy.giftCooldown(50));
        assertEquals(6000, CompanionIntimacy.giftCooldown(80));
        assertEquals(1200, CompanionIntimacy.giftCooldown(90));
        // An ordinal past the last verdict maps to UNSUPPORTED instead of throwing.
        assertEquals(CompanionIntimacy.Verdict.UNSUPPORTED, CompanionIntimacy.Verdict.byOrdinal(99));
    }
}
