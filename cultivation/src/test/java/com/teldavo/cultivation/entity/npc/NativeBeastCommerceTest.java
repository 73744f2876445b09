/*
 * Checks that interacting with a Qingqiu fox opens a WanderingCultivatorMenu. The menu must
 * survive the container-open event, and its trading NPC must be a ledger carrying the fox's own
 * UUID with the player as its trading partner. The player is moved next to the fox at x 130,900.5,
 * two blocks from it. The finally block closes the player's container, discards the fox and
 * returns the player to his saved position.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import org.junit.jupiter.api.Test;

/** A player who talks to a trading beast trades with its ledger: the menu stays open and the ledger serves him. */
class NativeBeastCommerceTest {
    @Test
    void aTradingFoxsMenuStaysOpenWithItsLedgerServingThePlayer() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        Vec3 home = player.m_20182_();
        QingqiuFoxEntity fox = ModEntities.QINGQIU_FOX.get().m_20615_(host.level);
        try {
            player.m_6034_(130_900.5D, 80.0D, 300.5D);
            // The fox is flagged with m_21557_(true) before spawning, the same setup used for mobs
            // across these tests.
            fox.m_21557_(true);
            fox.m_6034_(130_902.5D, 80.0D, 300.5D);
            host.level.m_7967_(fox);
            assertTrue(fox.supportsTrade());
            // Main-hand interaction on the server side is what opens the trade menu. No command or
            // tick runs between it and the checks.
            fox.m_6071_(player, InteractionHand.MAIN_HAND);
            assertTrue(player.f_36096_ instanceof WanderingCultivatorMenu, "the trade menu opens");
            WanderingCultivatorMenu menu = (WanderingCultivatorMenu) player.f_36096_;
            // As the game announces a screen it opens.
            MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
            // Posting the open event must leave this exact menu in place. A handler that closed or
            // replaced it would fail here.
            assertSame(menu, player.f_36096_, "the menu stays open");
            WanderingCultivatorEntity ledger = menu.getTradingNpc();
            assertNotNull(ledger);
            // The ledger is a separate WanderingCultivatorEntity, but it carries the fox's UUID.
            // That shared UUID is how the test ties the ledger to this fox.
            assertEquals(fox.m_20148_(), ledger.m_20148_(), "the fox's own ledger trades");
            assertSame(player, ledger.m_7962_(), "serving the player");
        } finally {
            // The menu is closed before the fox goes, so the player is not left holding a menu
            // whose trader was discarded.
            player.m_6915_();
            fox.m_146870_();
            player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
