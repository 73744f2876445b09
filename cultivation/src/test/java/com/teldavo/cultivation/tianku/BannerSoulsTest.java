/*
 * Puts a soul banner in the player's main hand and posts a death event for a mowu killed by the
 * player. It checks that the banner's account in BannerLedger gained one soul and some power, and
 * that the stack's tag shows the count. The foe is created and positioned, and its health is
 * zeroed before the event is posted. The held item is restored and the foe discarded in the
 * finally block.
 */
package com.teldavo.cultivation.tianku;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

class BannerSoulsTest {
    @Test
    void aFoeSlainByTheBannersBearerLeavesItsSoulInTheBanner() {
        Launcher host = TestHost.get();
        // A copy of the held item is kept, since the banner replaces it.
        ItemStack before = host.player.m_21205_().m_41777_();
        MowuEntity foe = ModEntities.MOWU.get().m_20615_(host.level);
        foe.m_6034_(17970.5, 64, 20.5);
        try {
            ItemStack banner = new ItemStack(TiankuContent.BANNER.get());
            host.player.m_21008_(InteractionHand.MAIN_HAND, banner);
            foe.m_21153_(0.0F);
            LivingDeathEvent death = new LivingDeathEvent(foe, host.level.m_269111_().m_269075_(host.player));
            MinecraftForge.EVENT_BUS.post(death);
            host.tick(1); // the soul is banked once the death is committed
            // The account is read with false, and the assertion below expects the death to have
            // already opened it.
            BannerLedger.Account account = BannerLedger.get(host.level).account(host.player.m_21205_(), false);
            assertNotNull(account, "the banner opened an account in the ledger");
            assertEquals(1, account.souls.size(), "one soul was gathered");
            assertTrue(account.power > 0);
            // The count preview is written into the held stack's tag under SoulCountPreview130.
            assertEquals(1, host.player.m_21205_().m_41783_().m_128451_("SoulCountPreview130"), "the banner shows its count");
        } finally {
            foe.m_146870_();
            host.player.m_21008_(InteractionHand.MAIN_HAND, before);
        }
    }
}
