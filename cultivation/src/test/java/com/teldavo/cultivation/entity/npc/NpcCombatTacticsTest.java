/*
 * Checks the two numbers that a fighting cultivator's combat goals read from NpcCombatTactics. The
 * cast cadence halves the base decision interval, floored at 4, once qi reaches 35% of its
 * maximum. The survival reserve holds back a twelfth of qi, or the cost of a known escape spell
 * when that cost is larger.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** The pacing and reserve rules a fighting cultivator's combat goals read. */
class NpcCombatTacticsTest {
    @Test
    void aCultivatorCastsTwiceAsOftenWithQiToSpareAndKeepsItsEscapeAffordable() {
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), TestHost.get().level);
        int base = NpcCombatTactics.decisionInterval(npc);
        // 349 of 1000 is 34.9%, just under the threshold. 350 below is exactly 35%, so the
        // boundary itself already earns the faster pace.
        npc.setCombatQiForGameTest(349L, 1_000L);
        assertEquals(base, NpcCombatTactics.castCadence(npc), "below 35% of its qi it keeps the base pace");
        npc.setCombatQiForGameTest(350L, 1_000L);
        // With a base interval of 10 the cadence would be 5. The floor of 4 stops a small base
        // interval from halving any lower.
        assertEquals(Math.max(4, base / 2), NpcCombatTactics.castCadence(npc));
        assertEquals(NpcCombatTactics.minimumDecisionCadence(npc), NpcCombatTactics.castCadence(npc));

        // A full 1200 qi divided by 12 gives the 100 that is expected next.
        npc.setCombatQiForGameTest(1_200L, 1_200L);
        assertEquals(100L, NpcCombatTactics.survivalReserve(npc), "without an escape art a twelfth is held back");
        npc.forceLearnSpellForGameTest(Spell.THUNDER_BLINK);
        long withEscape = NpcCombatTactics.survivalReserve(npc);
        assertTrue(withEscape >= 100L);
        // Once Thunder Blink is known, the reserve becomes its cost whenever that cost exceeds the
        // twelfth, so the escape can still be paid for.
        assertEquals(Math.max(100L, NpcSpellCaster.spellCost(npc, Spell.THUNDER_BLINK)), withEscape);
    }
}
