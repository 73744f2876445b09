/*
 * Drives the Tianji event handlers with Forge events posted by hand for a wandering cultivator
 * built against the test level. A living tick on the NPC's observation turn files it in the saved
 * ledger as a living non-player. A posted death is cancelled, and the next tick marks the record
 * fallen at the current overworld game time and sets TianjiSoulSeen. expireFallen then shows that
 * a fallen record is kept up to 240000 ticks. The finally block drops the record and discards the
 * NPC.
 */
package com.teldavo.cultivation.tianji;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

class TianjiEventsTest {
    @Test
    void anObservedCultivatorIsFiledAsFallenWhenItsSoulLeavesTheBody() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        npc.m_6034_(16600.5, 64, 20.5);
        TianjiSavedData ledger = TianjiSavedData.get(host.server);
        try {
            // Sets the tick count so that tickCount plus id is a multiple of 200; adding 200 keeps
            // it positive. For id 7, floorMod(-7, 200) is 193, giving 393, and 393 plus 7 is 400.
            npc.f_19797_ = Math.floorMod(-npc.m_19879_(), 200) + 200; // its turn of the 200-tick observation
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(npc));
            TianjiRecord record = ledger.person(npc.m_20148_());
            assertNotNull(record, "the living cultivator is observed into the ledger");
            assertFalse(record.player);
            // -1 marks a record that has not fallen.
            assertEquals(-1L, record.fallen);

            // post returns true when the event was cancelled, so the death is stopped rather than
            // carried out.
            assertTrue(MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(npc, host.level.m_269111_().m_269075_(host.player))),
                    "the cultivator's death turns into its soul state");
            // A further tick event, after the cancelled death, is what records the fall.
            npc.f_19797_++;
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(npc));
            // The fall is stamped with the overworld's game time at that tick.
            long fallen = host.level.m_7654_().m_129783_().m_46467_();
            assertEquals(fallen, record.fallen);
            assertTrue(npc.getPersistentData().m_128471_("TianjiSoulSeen"));

            // One tick short of 240000 after the fall keeps the record, and exactly 240000 removes
            // it, so the limit is reached inclusively.
            ledger.expireFallen(fallen + 239_999L);
            assertNotNull(ledger.person(npc.m_20148_()));
            ledger.expireFallen(fallen + 240_000L);
            assertNull(ledger.person(npc.m_20148_()), "the fallen leave the ledger after 240000 ticks");
        } finally {
            // reincarnated is used to drop the NPC's record even when an assertion failed before
            // it expired.
            ledger.reincarnated(npc.m_20148_());
            npc.m_146870_();
        }
    }
}
