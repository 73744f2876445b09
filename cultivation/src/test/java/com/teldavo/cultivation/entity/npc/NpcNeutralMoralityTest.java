/*
 * Checks that a demon NPC's morality is held at zero while a human NPC's morality survives being
 * written to a CompoundTag and read back. The demon is made by setting its race and is then pushed
 * both ways. The human's tag is then edited to name the demon race and bloodline and loaded into a
 * third NPC, so the neutral rule is shown on load as well as on change.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Demons stand outside the moral paths: their morality stays neutral, even from an old save. */
class NpcNeutralMoralityTest {
    @Test
    void demonsStayNeutralWhileAHumanKeepsItsPath() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity demon = WanderingCultivatorEntityTest.npc(host);
        demon.setNpcRace(Race.DEMON, BeastLineage.XUAN_TING, false);
        // For a human, starting at -500 and adding 1000 would leave 500. The demon must instead
        // end at 0, and the add must report false.
        demon.setMorality(-500);
        assertFalse(demon.addMorality(1000), "a demon gains no morality");
        assertEquals(0, demon.getMorality());

        WanderingCultivatorEntity human = WanderingCultivatorEntityTest.npc(host);
        human.setMorality(-900);
        CompoundTag saved = human.m_20240_(new CompoundTag());
        WanderingCultivatorEntity loaded = WanderingCultivatorEntityTest.npc(host);
        loaded.m_20258_(saved);
        assertEquals(-900, loaded.getMorality(), "a human keeps its path through a save");
        // The same tag that held -900 is reused, and only its race and bloodline entries are
        // overwritten, so the morality value in the tag is still -900 when it is loaded.
        saved.m_128359_("race", Race.DEMON.id());
        saved.m_128359_("bloodline", BeastLineage.XUAN_TING.id());
        WanderingCultivatorEntity oldDemon = WanderingCultivatorEntityTest.npc(host);
        oldDemon.m_20258_(saved);
        assertEquals(0, oldDemon.getMorality(), "an old demon save with a path loads neutral");
    }
}
