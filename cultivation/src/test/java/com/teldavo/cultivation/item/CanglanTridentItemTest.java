/*
 * Posts a LivingHurtEvent of 10 damage from a zombie holding the Canglan trident to another
 * zombie. The blow is posted once on dry ground and once after water is placed in the wielder's
 * block. The second amount must equal the first times WATER_DAMAGE_MULTIPLIER. The finally block
 * clears both placed blocks and discards both zombies.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** A mob swinging the Canglan trident strikes half again as hard while it stands in water, and only then. */
class CanglanTridentItemTest {
    private static float blow(Launcher host, Zombie wielder, Zombie victim) {
        // The damage source is built from the wielder, so handlers can find the attacker and its
        // held trident.
        LivingHurtEvent event = new LivingHurtEvent(victim, host.level.m_269111_().m_269333_(wielder), 10.0F);
        MinecraftForge.EVENT_BUS.post(event);
        // The amount read back is what is left after every handler has run.
        return event.getAmount();
    }

    @Test
    void theTridentsBlowIsHalfAgainAsHardInWater() {
        Launcher host = TestHost.get();
        Zombie wielder = EntityType.f_20501_.m_20615_(host.level);
        Zombie victim = EntityType.f_20501_.m_20615_(host.level);
        BlockPos pool = new BlockPos(90_800, 70, 120);
        try {
            wielder.m_6034_(90_800.5, 70, 120.5);
            // The victim stands 2 blocks along x, outside the pool cell, so only the wielder is in
            // water.
            victim.m_6034_(90_802.5, 70, 120.5);
            host.level.m_7967_(wielder);
            host.level.m_7967_(victim);
            wielder.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CANGLAN_TRIDENT.get()));
            float ashore = blow(host, wielder, victim);
            // The block below is set first so the water has a floor. Flag 2 sends the change to
            // clients without updating neighbours.
            host.level.m_7731_(pool.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(pool, Blocks.f_49990_.m_49966_(), 2);
            assertEquals(ashore * CanglanTridentItem.WATER_DAMAGE_MULTIPLIER, blow(host, wielder, victim), 1.0E-3F);
        } finally {
            host.level.m_7731_(pool, Blocks.f_50016_.m_49966_(), 2);
            host.level.m_7731_(pool.m_7495_(), Blocks.f_50016_.m_49966_(), 2);
            wielder.m_146870_();
            victim.m_146870_();
        }
    }
}
