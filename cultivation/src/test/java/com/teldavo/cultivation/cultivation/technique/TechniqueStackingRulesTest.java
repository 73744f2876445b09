/*
 * Feeds TechniqueStackingRules bonuses made with the builder through a lookup map, so the results
 * do not depend on the catalogue's real bonuses. The tests check caps and floors on sums, the
 * exemption for sources the predicate marks, the shared NONE result for an empty list, and how
 * scaling moves stats and multipliers.
 */
package com.teldavo.cultivation.cultivation.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Stacking several techniques: summed stats stop at their caps, costs at their floors, and the main art may be scaled. */
class TechniqueStackingRulesTest {
    @Test
    void stackedBonusesStopAtTheirCapsAndCostsAtTheirFloors() {
        // The first three techniques serve only as map keys; their real bonuses are never read.
        List<Technique> three = List.of(Technique.values()[0], Technique.values()[1], Technique.values()[2]);
        Technique.Bonus strong = Technique.Bonus.builder().attack(9).defense(9).critRate(20).qiCostMult(0.6).woodSpellCostMult(0.6).build();
        Map<Technique, Technique.Bonus> bonuses = Map.of(three.get(0), strong, three.get(1), strong, three.get(2), strong);
        // No main art, scale 1.0, and no source marked. Three attacks of 9 sum to 27, over the
        // cap. Three cost multipliers of 0.6 fall below their floors.
        Technique.Bonus sum = TechniqueStackingRules.aggregateWithMain(three, null, 1.0, bonuses::get, t -> false);
        assertEquals(TechniqueStackingRules.CAP_ATTACK, sum.attack);
        assertEquals(TechniqueStackingRules.CAP_DEFENSE, sum.defense);
        assertEquals(TechniqueStackingRules.CAP_CRIT, sum.critRate);
        assertEquals(TechniqueStackingRules.FLOOR_QI_COST, sum.qiCostMult, 1.0E-9);
        assertEquals(TechniqueStackingRules.FLOOR_WOOD_COST, sum.woodSpellCostMult, 1.0E-9);

        // When the first technique is marked, its 9 attack is added on top of the capped total of
        // the other two.
        Technique.Bonus outside = TechniqueStackingRules.aggregateWithMain(three, null, 1.0, bonuses::get, t -> t == three.get(0));
        assertEquals(9 + TechniqueStackingRules.CAP_ATTACK, outside.attack, "a higher-grade source adds outside the cap");
        // An empty list returns the NONE instance itself, not an equal copy.
        assertSame(Technique.Bonus.NONE, TechniqueStackingRules.aggregate(List.of()));
    }

    @Test
    void scalingMovesStatsAndTheDistanceOfMultipliersFromOne() {
        Technique.Bonus base = Technique.Bonus.builder().attack(5).qiAbsorbMult(1.4).woodSpellCostMult(0.6).build();
        // A scale of 1.0 returns the same instance.
        assertSame(base, TechniqueStackingRules.scale(base, 1.0));
        // Attack 5 times 1.5 is 7.5, and the result is 8. qiAbsorbMult 1.4 is 0.4 above one, and
        // half of that gives 1.2. woodSpellCostMult 0.6 is 0.4 below one, and doubling that gives
        // 0.2, which ends at the floor.
        assertEquals(8, TechniqueStackingRules.scale(base, 1.5).attack);
        assertEquals(1.2, TechniqueStackingRules.scale(base, 0.5).qiAbsorbMult, 1.0E-9);
        assertEquals(TechniqueStackingRules.FLOOR_WOOD_COST, TechniqueStackingRules.scale(base, 2.0).woodSpellCostMult, 1.0E-9);
    }
}
