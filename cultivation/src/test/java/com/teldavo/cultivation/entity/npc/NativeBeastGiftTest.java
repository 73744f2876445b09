/*
 * Checks the gift path to a native fox. A fox is summoned by command, and the host's interact
 * command opens its trade menu. The player puts an iron-grade sword item in inventory slot 5 and
 * gifts it through CultivatorInteractionService. The gift must succeed and put exactly one of that
 * item into the trader's stock, leaving its main hand empty. Cleanup closes the menu, teleports
 * the player to 0, 65, 0 and detaches the fox from its trade ledger.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A native fox opened by interacting trades with the player; a sword given to it (in beast form) goes into its stock. */
class NativeBeastGiftTest {
    @Test
    void swordGivenToANativeFoxStaysInItsStock() {
        Launcher host = TestHost.get();
        host.run("/summon teldavo_cultivation:qingqiu_fox 44 65 44");
        // The reduce keeps the last QingqiuFoxEntity the level's entity stream yields, which is
        // taken to be the one just summoned at 44, 65, 44.
        QingqiuFoxEntity fox = (QingqiuFoxEntity) host.level.entities().stream()
                .filter(e -> e instanceof QingqiuFoxEntity).reduce((a, b) -> b).orElseThrow();
        fox.m_21557_(true);
        // The player stands one block along z from the fox, close enough for the interact command.
        host.player.m_6021_(44.0D, 65.0D, 45.0D);
        try {
            // The command addresses the fox by its numeric entity id, and the menu it opens is
            // read back from the player as a WanderingCultivatorMenu.
            host.run("interact " + fox.m_19879_());
            WanderingCultivatorMenu menu = assertInstanceOf(WanderingCultivatorMenu.class, host.player.f_36096_);
            WanderingCultivatorEntity trader = menu.getTradingNpc();
            ItemStack sword = new ItemStack(Items.f_42388_);
            host.player.m_150109_().m_6836_(5, sword);
            // The gift names slot 5 and a fingerprint of the same sword stack that was placed
            // there. The service uses the pair to find the item to take.
            CultivatorInteractionService.GiftResult result = CultivatorInteractionService.gift(host.player, menu, trader, 5,
                    NpcFavorabilityEconomy.stackFingerprint(sword));
            assertTrue(result.succeeded(), result.toString());
            // Exactly one sword counted in the trader's container, and the main-hand check that
            // follows shows it was stocked rather than equipped.
            assertEquals(1, trader.m_35311_().m_18947_(Items.f_42388_), "the sword is in the fox's stock");
            assertTrue(trader.m_21205_().m_41619_(), "and not in its hand");
        } finally {
            host.player.m_6915_();
            host.player.m_6021_(0.0D, 65.0D, 0.0D);
            NativeBeastCommerce.detach(fox);
        }
    }
}
