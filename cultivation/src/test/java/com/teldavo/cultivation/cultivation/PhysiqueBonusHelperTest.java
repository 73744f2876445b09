/*
 * Checks the candidate pool for a Chaos Body's bonus spells at Qi Refining. The pool must reach at
 * least three spell tiers, must leave out Immortal Incantation, and must drop any spell already
 * learned.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import java.util.List;
import org.junit.jupiter.api.Test;

class PhysiqueBonusHelperTest {
    @Test
    void aChaosBodyDrawsFromEveryTierAtQiRefiningButNeverImmortalIncantation() {
        CultivationData data = new CultivationData();
        data.setPhysique(Physique.CHAOS_BODY);
        data.setRealm(Realm.QI_REFINING);
        // The pool is rebuilt from the data on each call, so a second call after learning reflects
        // the change.
        List<Spell> pool = PhysiqueBonusHelper.chaosSpellCandidates(data, false);
        // Three or more distinct tiers at Qi Refining show the pool is not limited to the realm's
        // own tier.
        assertTrue(pool.stream().map(Spell::tier).distinct().count() >= 3, "tiers above the realm's are in the pool");
        assertFalse(pool.contains(Spell.IMMORTAL_INCANTATION));
        data.learnSpell(pool.get(0));
        // Learning the first candidate must remove it from the next pool.
        assertFalse(PhysiqueBonusHelper.chaosSpellCandidates(data, false).contains(pool.get(0)), "a known spell is not drawn again");
    }
}
