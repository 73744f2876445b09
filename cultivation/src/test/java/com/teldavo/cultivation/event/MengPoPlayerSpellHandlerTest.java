/*
 * Calls MengPoPlayerSpellHandler.castPrepaid directly on the shared player, so no payment is
 * involved, for Meng Po's soup art and earth art. The soup needs a held stack of Items.f_42399_
 * and uses exactly one item from it. When the last item goes, the soup is left in the main hand. A
 * spell outside her arts returns false, and the earth art adds one MengPoPowerEntity near the
 * player. Position, facing and the main-hand stack are saved and put back.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Meng Po's arts as the player casts them once paid: soup from one held bowl, and an earth power. */
class MengPoPlayerSpellHandlerTest {
    @Test
    void soupTakesOneBowlAndTheEarthArtRaisesOnePower() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        // The main-hand stack is kept so finally can hand it back.
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        // A remote position keeps the spawned power apart from other tests, and the search boxes
        // below are built around it.
        host.player.m_6034_(21_100.5, 70, 100.5);
        host.player.m_146922_(-90.0F);
        host.player.m_146926_(0.0F);
        try {
            // Both hands are emptied so the first soup cast has nothing to use.
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            assertFalse(MengPoPlayerSpellHandler.castPrepaid(host.player, Spell.MENGPO_SOUP), "no bowl, no soup");
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42399_, 1));
            // With a single item, the stack is replaced by a MENG_PO_SOUP stack in the main hand.
            assertTrue(MengPoPlayerSpellHandler.castPrepaid(host.player, Spell.MENGPO_SOUP));
            assertTrue(host.player.m_21120_(InteractionHand.MAIN_HAND).m_150930_(ModItems.MENG_PO_SOUP.get()),
                    "the last bowl becomes the soup in hand");
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42399_, 3));
            // With three items, the stack drops to two.
            assertTrue(MengPoPlayerSpellHandler.castPrepaid(host.player, Spell.MENGPO_SOUP));
            assertEquals(2, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "exactly one bowl is used");
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

            assertFalse(MengPoPlayerSpellHandler.castPrepaid(host.player, Spell.FIREBALL), "not one of Meng Po's arts");
            assertTrue(MengPoPlayerSpellHandler.castPrepaid(host.player, Spell.EARTH_UPHEAVAL));
            // The count box spans from 20.5 blocks below to 29.5 above the player's x, 50 to 100
            // in y, and about 20 either side in z.
            AABB around = new AABB(21_080, 50, 80, 21_130, 100, 120);
            List<MengPoPowerEntity> powers = host.level.m_45976_(MengPoPowerEntity.class, around);
            assertEquals(1, powers.size(), "one power rises");
        } finally {
            // Cleanup searches a wider box so a power that has moved off is still removed.
            for (MengPoPowerEntity power : host.level.m_45976_(MengPoPowerEntity.class, new AABB(21_000, 0, 0, 21_200, 300, 200))) {
                power.m_146870_();
            }
            host.player.m_150109_().m_6211_();
            // The saved stack is put back after the inventory call above, so that call cannot undo
            // it.
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
        }
    }
}
