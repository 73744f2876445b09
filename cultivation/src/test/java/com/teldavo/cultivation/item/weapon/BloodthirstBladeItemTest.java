/*
 * Checks the bloodthirst blade's blood store through two kills. A blade is put in the player's
 * main hand and zombies are spawned and struck for 1000 from the player's damage source. After a
 * tick the blade must hold the first victim's maximum health, capped at its capacity. Set one
 * below capacity, the second kill must fill it only to capacity. Both zombies are discarded in
 * finally.
 */
package com.teldavo.cultivation.item.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The bloodthirst blade drinks the life of what its wielder kills: each kill adds the victim's maximum health, up to the blade's capacity. */
class BloodthirstBladeItemTest {
    @Test
    void aKillFillsTheBladeWithTheVictimsHealthUpToItsCapacity() {
        Launcher host = TestHost.get();
        ItemStack stack = new ItemStack(ModItems.BLOODTHIRST_BLADE_LOW.get());
        BloodthirstBladeItem blade = (BloodthirstBladeItem) stack.m_41720_();
        host.player.m_21008_(InteractionHand.MAIN_HAND, stack);
        Zombie first = new Zombie(EntityType.f_20501_, host.level);
        Zombie second = new Zombie(EntityType.f_20501_, host.level);
        try {
            // The two zombies are spawned two blocks apart on the x axis at a fixed height.
            first.m_6034_(36600.5, 70.0, 50.5);
            host.level.m_7967_(first);
            // 1000 damage from a source tied to the player kills the zombie in one blow, so the
            // kill counts toward the blade.
            first.m_6469_(host.level.m_269111_().m_269075_(host.player), 1000.0F);
            host.tick(1);
            // The victim's maximum health, read after the tick, is what the blade should have
            // absorbed, unless its capacity is lower.
            double health = first.m_21233_();
            assertEquals(Math.min(health, blade.bloodCapacity(stack)), blade.bloodValue(stack), 1.0E-6);
            // One below capacity means any kill overflows, so the result must be clamped to
            // exactly the capacity.
            blade.setBloodValue(stack, blade.bloodCapacity(stack) - 1.0);
            second.m_6034_(36602.5, 70.0, 50.5);
            host.level.m_7967_(second);
            second.m_6469_(host.level.m_269111_().m_269075_(host.player), 1000.0F);
            host.tick(1);
            assertEquals(blade.bloodCapacity(stack), blade.bloodValue(stack), 1.0E-6, "a full blade holds no more");
        } finally {
            first.m_146870_();
            second.m_146870_();
        }
    }
}
