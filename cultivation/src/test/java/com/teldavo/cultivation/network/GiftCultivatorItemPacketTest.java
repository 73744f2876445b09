/*
 * Drives the gift path for a wandering cultivator on the shared test host. A real quote is taken
 * from the interaction service, reissued on the menu with a chosen valid-until tick, and committed
 * through the packet's commit method. A quote whose valid-until equals the current game time is
 * refused as stale and leaves the two-item stack whole, while one ending a tick later commits and
 * takes one item. With favour set to the million cap, a direct gift reports the max status and the
 * stack keeps its item. The finally block undoes the changes to the shared player, menu, NPC and
 * slot.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService.GiftQuoteResult;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService.GiftStatus;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A gift quote runs out at its valid-until tick; a cultivator whose favour is at the million cap takes no more gifts. */
class GiftCultivatorItemPacketTest {
    @Test
    void aQuoteAtItsValidUntilTickIsStaleAndAGiftAtTheFavourCapIsRefusedBothKeepingTheItem() {
        Launcher host = TestHost.get();
        Inventory inv = host.player.m_150109_();
        // Kept so the finally block can put the player's original item back into slot 30.
        ItemStack saved = inv.m_8020_(30).m_41777_();
        Vec3 home = host.player.m_20182_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // The NPC and the player are placed two blocks apart along X at the same height and Z.
            npc.m_6034_(60_200.5D, 64.0D, 340.5D);
            host.level.m_7967_(npc);
            host.player.m_6034_(60_202.5D, 64.0D, 340.5D);
            inv.m_6836_(30, new ItemStack(Items.f_42416_, 2));
            // The same fingerprint is passed to quote, issue and commit, tying all three to this
            // one stack.
            long fingerprint = NpcFavorabilityEconomy.stackFingerprint(inv.m_8020_(30));
            WanderingCultivatorMenu menu = new WanderingCultivatorMenu(61, inv, npc);
            // Installs this menu on the player. The finally block sets it back.
            host.player.f_36096_ = menu;
            npc.m_7189_(host.player);

            // The real quote supplies the gain, multiplier, window and fallback values. Only its
            // valid-until tick is replaced below.
            GiftQuoteResult quote = CultivatorInteractionService.quoteGift(host.player, menu, npc, 30, fingerprint);
            assertTrue(quote.succeeded(), quote.status().name());
            long now = host.level.m_46467_();
            // Reissued with valid-until equal to now under id 1L. A commit at that same tick with
            // the matching id must report stale.
            menu.issueGiftQuote(30, fingerprint, 1L, new GiftQuoteResult(quote.status(), quote.gain(), quote.baseGain(),
                    quote.multiplierPercent(), quote.windowOrdinal(), now, quote.capacityFallback()));
            assertSame(GiftStatus.STALE, GiftCultivatorItemPacket.commitGiftUsingIssuedQuote(host.player, menu, npc, 30, fingerprint, 1L).status());
            assertEquals(2, inv.m_8020_(30).m_41613_(), "an expired quote takes nothing");
            // Reissued under a new id, 2L, with valid-until now + 1, so the quote is still live at
            // the current tick.
            menu.issueGiftQuote(30, fingerprint, 2L, new GiftQuoteResult(quote.status(), quote.gain(), quote.baseGain(),
                    quote.multiplierPercent(), quote.windowOrdinal(), now + 1, quote.capacityFallback()));
            assertTrue(GiftCultivatorItemPacket.commitGiftUsingIssuedQuote(host.player, menu, npc, 30, fingerprint, 2L).succeeded());
            assertEquals(1, inv.m_8020_(30).m_41613_(), "one tick before, it commits");

            // Favour is set to the million cap both on the NPC toward this player and on the
            // menu's viewer value.
            npc.setFavorabilityToward(host.player, 1_000_000);
            menu.setViewerFavorability(1_000_000);
            // The fingerprint is taken again from the stack as it stands after the commit.
            long left = NpcFavorabilityEconomy.stackFingerprint(inv.m_8020_(30));
            assertSame(GiftStatus.AT_MAX, CultivatorInteractionService.gift(host.player, menu, npc, 30, left).status());
            assertEquals(1, inv.m_8020_(30).m_41613_(), "at the cap the gift is kept");
        } finally {
            // Undoes each setup step, then advances the host one tick.
            npc.m_7189_(null);
            host.player.f_36096_ = host.player.f_36095_;
            npc.m_146870_();
            inv.m_6836_(30, saved);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.tick(1);
        }
    }
}
