/*
 * Checks CultivatorInteractionService.gift against a cultivator and a WanderingCultivatorMenu.
 * Each refusal status is checked before a gift that succeeds. The test first saves the player's
 * inventory slots 30 and 31, position and health, and the finally block restores them. In between,
 * slot 30 holds three demon bones and slot 31 is empty. The npc must be the menu's trading partner
 * and the menu must be the player's open container, otherwise gift answers INVALID_CONTEXT. A
 * successful gift moves one bone to the cultivator and reports the new favour value.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService.GiftResult;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService.GiftStatus;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CultivatorInteractionServiceTest {
    @Test
    void aGiftGivesTheNpcOneItemOnlyInsideAnOpenTrade() {
        Launcher host = TestHost.get();
        Inventory inv = host.player.m_150109_();
        // Copies of slots 30 and 31 plus the position and health are taken first, so the finally
        // block can undo every change the test makes.
        ItemStack saved = inv.m_8020_(30).m_41777_();
        ItemStack savedNext = inv.m_8020_(31).m_41777_();
        Vec3 home = host.player.m_20182_();
        float health = host.player.m_21223_();
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        try {
            host.player.m_21153_(host.player.m_21233_());
            npc.m_6034_(12240.5D, 70.0D, 250.5D);
            host.level.m_7967_(npc);
            host.player.m_6034_(12242.5D, 70.0D, 250.5D);
            inv.m_6836_(30, new ItemStack(ModItems.DEMON_BONE.get(), 3));
            inv.m_6836_(31, ItemStack.f_41583_);
            // The fingerprint of the three-bone stack is what a gift request must quote; the gift
            // checks below compare it with the slot they name.
            long fingerprint = NpcFavorabilityEconomy.stackFingerprint(inv.m_8020_(30));
            WanderingCultivatorMenu menu = new WanderingCultivatorMenu(11, inv, npc);

            // At this point the menu is not the player's open container and the cultivator has no
            // trading player, so the service refuses with INVALID_CONTEXT.
            assertSame(GiftStatus.INVALID_CONTEXT,
                    CultivatorInteractionService.gift(host.player, menu, npc, 30, fingerprint).status(), "no open trade");
            host.player.f_36096_ = menu;
            npc.m_7189_(host.player);
            // With the trade open, slot 36 returns STALE, an empty slot 31 returns EMPTY, and a
            // fingerprint one higher than the real one returns STALE.
            assertSame(GiftStatus.STALE, CultivatorInteractionService.gift(host.player, menu, npc, 36, fingerprint).status());
            assertSame(GiftStatus.EMPTY, CultivatorInteractionService.gift(host.player, menu, npc, 31, fingerprint).status());
            assertSame(GiftStatus.STALE, CultivatorInteractionService.gift(host.player, menu, npc, 30, fingerprint + 1).status());

            // The valid request takes one bone, leaving 2 of the 3. It also gives the cultivator
            // exactly one bone, and gift.after() must equal the favour now read from the npc.
            GiftResult gift = CultivatorInteractionService.gift(host.player, menu, npc, 30, fingerprint);
            assertTrue(gift.succeeded(), gift.status().name());
            assertEquals(2, inv.m_8020_(30).m_41613_());
            assertEquals(gift.after(), npc.getFavorabilityToward(host.player));
            assertEquals(1, npc.m_35311_().m_18947_(ModItems.DEMON_BONE.get()));
        } finally {
            npc.m_7189_(null);
            // The open container goes back to f_36095_ before the cultivator is removed, and one
            // tick lets the level settle.
            host.player.f_36096_ = host.player.f_36095_;
            npc.m_146870_();
            inv.m_6836_(30, saved);
            inv.m_6836_(31, savedNext);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_21153_(health);
            host.tick(1);
        }
    }
}
