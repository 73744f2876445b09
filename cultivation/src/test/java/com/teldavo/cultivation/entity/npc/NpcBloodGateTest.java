/*
 * Checks the gate on demon-blood arts. A human NPC from WanderingCultivatorEntityTest.npc cannot
 * learn CANGLAN_TORRENT from a sect hall but can learn FIREBALL. A JIAO_REN demon learns
 * CANGLAN_TORRENT in human form, but in beast form it refuses LIGHTNING_ARC. No spell in the human
 * NPC pool of any ItemTier may be a blood-exclusive art.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.CultivationRandomPools;
import org.junit.jupiter.api.Test;

/** The demon-blood arts come with a demon's blood: no human learns them in a sect hall or rolls them. */
class NpcBloodGateTest {
    @Test
    void aSectHallTeachesTheBloodArtsOnlyToDemonsAndTheHumanPoolNeverHoldsThem() {
        WanderingCultivatorEntity human = WanderingCultivatorEntityTest.npc(TestHost.get());
        assertFalse(human.learnSectHallSpell(Spell.CANGLAN_TORRENT), "a human is never taught a demon-blood art");
        assertTrue(human.learnSectHallSpell(Spell.FIREBALL), "a human is taught an ordinary art");

        WanderingCultivatorEntity demon = WanderingCultivatorEntityTest.npc(TestHost.get());
        // The third argument true gives human form. The same demon is switched to false, beast
        // form, before the LIGHTNING_ARC check below.
        demon.setNpcRace(Race.DEMON, BeastLineage.JIAO_REN, true);
        assertTrue(demon.learnSectHallSpell(Spell.CANGLAN_TORRENT), "a demon learns its blood art");
        demon.setNpcRace(Race.DEMON, BeastLineage.JIAO_REN, false);
        assertFalse(demon.learnSectHallSpell(Spell.LIGHTNING_ARC), "a demon in beast form learns no new human art");

        // Every tier is walked, so a blood art placed in any single tier's learnable pool fails
        // the test with that spell named.
        for (ItemTier tier : ItemTier.values()) {
            for (Spell spell : CultivationRandomPools.npcLearnableSpellsForTier(tier)) {
                assertFalse(spell.isBeastOrDemonBloodExclusive(), "the human NPC pool holds no blood art: " + spell);
            }
        }
    }
}
