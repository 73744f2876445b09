/*
 * Spawns 100 cultivators with MobSpawnType.NATURAL at one position and tallies their races in an
 * EnumMap. It also counts the demons that are not in human form. Any non-human must carry a
 * bloodline, and the tally must show at least one half-demon, one demon and one demon in beast
 * form.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** Cultivators born in the wild are wild rogues by race: some half-demons and demons, a demon now and then in beast form. */
class WanderingCultivatorWildRaceTest {
    @Test
    void wildBirthsDrawTheirRaceAndDemonsTheirForm() {
        Launcher host = TestHost.get();
        Map<Race, Integer> races = new EnumMap<>(Race.class);
        int beastForm = 0;
        // The later assertions need just one of each outcome among these 100 spawns.
        for (int i = 0; i < 100; i++) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            npc.m_6034_(150_500.5D, 64.0D, 140.5D);
            // m_6436_ is given the entity's current position, which is why m_6034_ comes first;
            // the spawn tag here is null, unlike the hermit helper's.
            npc.m_6518_(host.level, host.level.m_6436_(npc.m_20183_()), MobSpawnType.NATURAL, null, null);
            races.merge(npc.race(), 1, Integer::sum);
            if (npc.race() != Race.HUMAN) assertNotNull(npc.bloodline(), "a bloodline race draws its lineage");
            if (npc.race() == Race.DEMON && !npc.humanForm()) beastForm++;
        }
        // races.toString() is the failure message, so a failing run shows the whole tally.
        assertTrue(races.getOrDefault(Race.HALF_DEMON, 0) > 0 && races.getOrDefault(Race.DEMON, 0) > 0, races.toString());
        assertTrue(beastForm > 0, "a demon born in beast form: " + races);
    }
}
