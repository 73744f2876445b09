/*
 * Tests the wandering cultivator's trade menu and how the NPC opens it. The first test builds an
 * NPC from a fresh entity type without adding it to the level. It then checks the menu's type, its
 * link to the NPC and its range check at 8 and 8.5 blocks. The second test checks that the offer
 * revision counter starts at 0 and that each bump returns the new value. The third spawns a
 * registered NPC and talks to it twice, once as a friend and once at favourability -50. A hostile
 * NPC must refuse the menu and target the player, and the finally block discards the NPC and
 * closes any open menu.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModMenuTypes;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

class WanderingCultivatorMenuTest {
    @Test
    void theTradeMenuStaysOpenOnlyWithinEightBlocksOfALivingNpc() {
        Launcher host = TestHost.get();
        // This NPC is never added to the level, so this test leaves nothing to discard.
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        // The NPC is 8 blocks along x at the player's height, the boundary distance that must
        // still pass. The move to 8.5 below must fail.
        npc.m_6034_(host.player.m_20185_() + 8.0D, host.player.m_20186_(), host.player.m_20189_());
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(7, host.player.m_150109_(), npc);

        assertSame(ModMenuTypes.WANDERING_CULTIVATOR.get(), menu.m_6772_());
        assertSame(npc, menu.getTradingNpc());
        assertEquals(npc.m_19879_(), menu.getEntityId());
        assertTrue(menu.m_6875_(host.player));
        npc.m_6034_(host.player.m_20185_() + 8.5D, host.player.m_20186_(), host.player.m_20189_());
        assertFalse(menu.m_6875_(host.player));
    }

    @Test
    void eachOfferChangeMovesToTheNextRevision() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(8, host.player.m_150109_(), npc);
        assertEquals(0, menu.getOfferRevision());
        // The bump returns the counter after the increment: 0 becomes 1, then 1 becomes 2.
        assertEquals(1, menu.bumpOfferRevision());
        assertEquals(2, menu.bumpOfferRevision());
    }

    @Test
    void aCultivatorOpensItsMenuToAPlayerWhoTalksToItAndAHostileOneTurnsOnHim() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_6034_(host.player.m_20185_() + 2.0D, host.player.m_20186_(), host.player.m_20189_());
            // Unlike the NPCs in the first two tests, this one joins the level, which is why the
            // finally block discards it.
            host.level.m_7967_(npc);
            assertEquals(InteractionResult.CONSUME, npc.m_6071_(host.player, InteractionHand.MAIN_HAND));
            assertTrue(host.player.f_36096_ instanceof WanderingCultivatorMenu menu && menu.getTradingNpc() == npc, "the trade menu opens");
            // The first menu is closed so the hostile check below cannot see it still open.
            host.player.m_6915_();
            // At -50 the talk is still consumed but opens no menu.
            npc.setFavorabilityToward(host.player, -50);
            assertEquals(InteractionResult.CONSUME, npc.m_6071_(host.player, InteractionHand.MAIN_HAND));
            assertFalse(host.player.f_36096_ instanceof WanderingCultivatorMenu, "a hostile cultivator will not talk");
            // The refused player becomes the NPC's target.
            assertSame(host.player, npc.m_5448_());
        } finally {
            npc.m_146870_();
            host.player.m_6915_();
        }
    }
}
