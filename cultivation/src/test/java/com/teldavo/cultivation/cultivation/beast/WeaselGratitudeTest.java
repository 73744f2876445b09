/*
 * Tests WeaselGratitude through the Forge event bus. A blessed cultivator's death event is posted,
 * and the test expects it cancelled, the health set to a quarter and the effect removed. The
 * second test copies the blessed entity through a save and load before the death. This shows that
 * the effect and its permanent flag survive the round trip. quarter is checked on its own as a
 * rounded-up fraction with a floor of one.
 */
package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** A weasel's gratitude absorbs one lethal blow for the one it blessed, leaving a quarter of their health. */
class WeaselGratitudeTest {
    @Test
    void theBlessingTurnsOneDeathAsideAndIsThenSpent() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity weasel = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The two bodies stand two blocks apart at the same height. grant takes the blessed one
        // first and the provider second.
        weasel.m_6034_(19_600.5, 80, 250.5);
        WanderingCultivatorEntity blessed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        blessed.m_6034_(19_602.5, 80, 250.5);
        WeaselGratitude.grant(blessed, weasel);
        assertTrue(blessed.m_21023_(ModEffects.WEASEL_GRATITUDE.get()));

        blessed.m_21153_(0.0F);
        LivingDeathEvent death = new LivingDeathEvent(blessed, host.level.m_269111_().m_269264_());
        // Posting the real event runs every registered handler, so the save is exercised the way a
        // death would trigger it, not by calling trySave directly.
        MinecraftForge.EVENT_BUS.post(death);
        assertTrue(death.isCanceled(), "the lethal blow is turned aside");
        assertEquals(Math.max(1F, blessed.m_21233_() * 0.25F), blessed.m_21223_(), 1e-4);
        assertFalse(blessed.m_21023_(ModEffects.WEASEL_GRATITUDE.get()), "the blessing is spent");
        // With the effect gone, a direct trySave must refuse, so the blessing holds a single
        // charge.
        assertFalse(WeaselGratitude.trySave(blessed, host.level.m_269111_().m_269264_()), "only one charge");

        // quarter rounds up: 10 / 4 = 2.5 becomes 3, and a pool of 0 still costs 1.
        assertEquals(3L, WeaselGratitude.quarter(10L), "the provider pays a quarter of its pool, rounded up");
        assertEquals(1L, WeaselGratitude.quarter(0L));
    }

    @Test
    void theBlessingIsKeptThroughTheBlessedOnesSave() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity weasel = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        weasel.m_6034_(19_604.5, 80, 250.5);
        WanderingCultivatorEntity blessed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        blessed.m_6034_(19_606.5, 80, 250.5);
        WeaselGratitude.grant(blessed, weasel);
        WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The blessed entity is written to a fresh tag and read into a new body, so only what the
        // save carries reaches loaded.
        loaded.m_20258_(blessed.m_20240_(new CompoundTag()));
        assertTrue(loaded.m_21023_(ModEffects.WEASEL_GRATITUDE.get())
                && loaded.m_21124_(ModEffects.WEASEL_GRATITUDE.get()).m_267577_(), "the promise is saved, still permanent");
        loaded.m_21153_(0.0F);
        LivingDeathEvent death = new LivingDeathEvent(loaded, host.level.m_269111_().m_269264_());
        MinecraftForge.EVENT_BUS.post(death);
        assertTrue(death.isCanceled(), "the loaded body's lethal blow is turned aside");
    }
}
