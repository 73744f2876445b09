/*
 * Puts a Black Tortoise heart mirror into one cultivation equipment slot of a freshly spawned
 * cultivator. A second cultivator then deals a 20-point LivingHurtEvent, and the test reads the
 * amount after the listeners ran. With the mirror in slot 11 the hit drops to 15, and with it in
 * slot 3 the hit stays at 20.
 */
package com.teldavo.cultivation.cultivation.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** A cultivator's row holds four treasures (0-3), then eight accessories (4-11): only the accessory slots guard a hit. */
class EquipmentSourceViewTest {
    private static WanderingCultivatorEntity npc(Launcher host, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.makeEphemeralForGameTest();
        npc.m_35311_().m_6211_();
        npc.m_21557_(true);
        npc.m_7678_(x, 70.0D, 40.5D, 0.0F, 0.0F);
        host.level.m_7967_(npc);
        return npc;
    }

    /**
     * Returns the damage left after the event bus handled one 20-point hit. The attacker stands 2
     * blocks along x from the victim, and both are removed in finally, so each call starts from
     * new entities.
     */
    private static float hit(Launcher host, int slot, double x) {
        WanderingCultivatorEntity victim = npc(host, x);
        WanderingCultivatorEntity attacker = npc(host, x + 2.0D);
        try {
            victim.trySetCultivationEquipmentSlot(slot, new ItemStack(ModItems.BLACK_TORTOISE_HEART_MIRROR.get()));
            LivingHurtEvent hurt = new LivingHurtEvent(victim, host.level.m_269111_().m_269333_(attacker), 20.0F);
            MinecraftForge.EVENT_BUS.post(hurt);
            return hurt.getAmount();
        } finally {
            victim.m_146870_();
            attacker.m_146870_();
        }
    }

    @Test
    void theMirrorGuardsFromTheEighthAccessorySlotButNotFromATreasureSlot() {
        Launcher host = TestHost.get();
        // 15 out of 20 is a quarter off the hit. Each call gets its own x, 70010.5 and 70020.5, so
        // the two pairs of cultivators do not share a position.
        assertEquals(15.0F, hit(host, 11, 70010.5D), 1.0E-4F, "slot 11 is the eighth accessory slot");
        assertEquals(20.0F, hit(host, 3, 70020.5D), 1.0E-4F, "slot 3 is a treasure slot, not an accessory");
    }
}
