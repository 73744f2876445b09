/*
 * Posts hurt events for two wandering cultivator NPCs, one made a Qinglong demon and one left as
 * created, with damage sources marked lightning or fire, and compares the amounts the listeners
 * leave. Lightning must be halved for the dragon while fire hits both the same. The natural
 * lifespan is scaled by 1.5 for the Qinglong lineage only and saturates at Long.MAX_VALUE. Both
 * entities are discarded afterwards.
 */
package com.teldavo.cultivation.qinglong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

class QinglongGiftsTest {
    /**
     * Posts a 10-damage hurt event on the Forge bus and returns the amount after the listeners
     * have run; the amount is read back, not applied by this method.
     */
    private static float hurt(WanderingCultivatorEntity body, DamageSource source) {
        LivingHurtEvent event = new LivingHurtEvent(body, source, 10.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void theAzureDragonsBloodHalvesLightningSpellsAndLengthensLife() {
        Launcher host = TestHost.get();
        // Neither entity is added to the level; they exist only to be passed into events.
        WanderingCultivatorEntity dragon = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        WanderingCultivatorEntity human = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        dragon.setNpcRace(Race.DEMON, BeastLineage.QINGLONG, true);
        try {
            // Both sources start from the same base source, so the marked element is the only
            // difference between them.
            DamageSource lightning = SpellDamageSourceHelper.markElement(host.level.m_269111_().m_269425_(), SpellElement.LIGHTNING);
            DamageSource fire = SpellDamageSourceHelper.markElement(host.level.m_269111_().m_269425_(), SpellElement.FIRE);
            // The unchanged NPC gives the baseline each dragon result is measured against.
            float plain = hurt(human, lightning);
            assertTrue(plain > 0);
            assertEquals(plain * 0.5F, hurt(dragon, lightning), 1e-4);
            assertEquals(hurt(human, fire), hurt(dragon, fire), 1e-4, "other elements hit as hard");
            // 1000 times 1.5 gives 1500; the XUAN_WU lineage below keeps 1000.
            assertEquals(1500L, QinglongGifts.naturalLifespan(1000L, BeastLineage.QINGLONG));
            assertEquals(1000L, QinglongGifts.naturalLifespan(1000L, BeastLineage.XUAN_WU));
            // Long.MAX_VALUE - 1 times 1.5 would overflow a long, so the expected result is
            // clamped at the maximum instead of wrapping negative.
            assertEquals(Long.MAX_VALUE, QinglongGifts.naturalLifespan(Long.MAX_VALUE - 1, BeastLineage.QINGLONG));
        } finally {
            // Discarded in the finally block so a failed assertion still cleans up.
            dragon.m_146870_();
            human.m_146870_();
        }
    }
}
