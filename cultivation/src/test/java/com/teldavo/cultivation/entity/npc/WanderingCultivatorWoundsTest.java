/*
 * Writes a wounded cultivator with m_20240_, reads the tag into a second entity with m_20258_ and
 * compares m_21223_. It then sets the same tag's Health key to 0.0F and reads it into a third
 * entity, which must keep 0.0F.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A wounded cultivator written to its save and read back keeps its wounds; a slain one stays slain. */
class WanderingCultivatorWoundsTest {
    @Test
    void woundsComeBackFromTheSave() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // 37% of the maximum is far from both full and zero, so a load that resets to either fails
        // the comparison.
        npc.m_21153_(npc.m_21233_() * 0.37F);
        CompoundTag saved = npc.m_20240_(new CompoundTag());

        WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        loaded.m_20258_(saved);
        assertEquals(npc.m_21223_(), loaded.m_21223_(), 1.0e-4F);

        // The tag is reused after the first load, with only its Health entry overwritten.
        saved.m_128350_("Health", 0.0F);
        WanderingCultivatorEntity slain = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        slain.m_20258_(saved);
        assertEquals(0.0F, slain.m_21223_());
    }
}
