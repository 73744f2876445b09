/*
 * Hits one zombie twice through the player's damage source: first with the main hand reset, as a
 * control, then with the low-tier Qingqiu whisk in hand. After the second hit the zombie must be
 * alight and its tether effect must match the whisk's own tetherTicks for this stack.
 */
package com.teldavo.cultivation.item.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.registry.QingqiuItems;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The Qingqiu whisk's blow sets its target alight and tethers it (slows it); a bare hand does neither. */
class QingqiuWhiskItemTest {
    @Test
    void theWhisksBlowBurnsAndTethersItsTarget() {
        Launcher host = TestHost.get();
        ItemStack stack = new ItemStack(QingqiuItems.WHISKS.get(ItemTier.LOW).get());
        // The cast only succeeds if the registered LOW whisk is a QingqiuWhiskItem; the test needs
        // it to read the expected tether length.
        QingqiuWhiskItem whisk = (QingqiuWhiskItem) stack.m_41720_();
        Zombie target = new Zombie(EntityType.f_20501_, host.level);
        try {
            target.m_6034_(36650.5, 70.0, 50.5);
            host.level.m_7967_(target);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // The control hit comes first, so any tether found after the second hit can only come
            // from the whisk.
            target.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F);
            assertFalse(target.m_21023_(MobEffects.f_19597_), "a bare hand tethers nothing");
            host.player.m_21008_(InteractionHand.MAIN_HAND, stack);
            // Zeroed before the second hit, which follows the first with no ticks run in between.
            target.f_19802_ = 0;
            target.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F);
            assertTrue(target.m_6060_(), "set alight");
            // The expected value is taken from tetherTicks(stack) rather than a literal, so
            // changing the tier's tether length does not break this check.
            assertEquals(whisk.tetherTicks(stack), target.m_21124_(MobEffects.f_19597_).m_19557_());
        } finally {
            target.m_146870_();
        }
    }
}
