/*
 * Builds fresh CultivationData at Golden Core for a given race and bloodline. It calls
 * advanceOnSuccess until the data reaches Nascent Soul, giving up after ten steps. Only the demon
 * comes out holding Demon Transformation, and DemonFormRules.reconcile then returns true with the
 * data in human form; the human and half-demon runs lack the spell. The spell is then removed from
 * the demon's learned set and the data is round-tripped through NBT, and loading must give the
 * spell back.
 */
package com.teldavo.cultivation.cultivation.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A demon that breaks through to Nascent Soul awakens the transformation, switched on; other races never do. */
class DemonFormRulesTest {
    private static CultivationData breakThroughToNascentSoul(Race race, BeastLineage lineage) {
        // The return value is unused; the host is obtained before CultivationData is constructed.
        // The data is standalone and not the host player's.
        TestHost.get();
        CultivationData data = new CultivationData();
        data.setRace(race);
        data.setBloodline(lineage);
        data.setRealm(Realm.GOLDEN_CORE);
        assertFalse(data.hasSpell(Spell.DEMON_TRANSFORMATION), "a Golden Core has not awakened it yet");
        // The cap of ten ends the loop if a step does not advance the realm; the assertion below
        // then reports the realm actually reached.
        for (int i = 0; i < 10 && data.getRealm() != Realm.NASCENT_SOUL; i++) {
            data.advanceOnSuccess();
        }
        assertEquals(Realm.NASCENT_SOUL, data.getRealm());
        return data;
    }

    @Test
    void aNascentSoulDemonAwakensTheTransformationAndWakesInHumanForm() {
        CultivationData demon = breakThroughToNascentSoul(Race.DEMON, BeastLineage.XUAN_TING);
        assertTrue(demon.hasSpell(Spell.DEMON_TRANSFORMATION));
        // && reads isHumanForm only after reconcile returned true, so the form checked is the one
        // reconcile left.
        assertTrue(DemonFormRules.reconcile(demon) && demon.isHumanForm(), "learned switched on: human form");
        assertFalse(breakThroughToNascentSoul(Race.HUMAN, null).hasSpell(Spell.DEMON_TRANSFORMATION));
        assertFalse(breakThroughToNascentSoul(Race.HALF_DEMON, BeastLineage.SHUANG_YA)
                .hasSpell(Spell.DEMON_TRANSFORMATION));

        // A Nascent Soul demon saved without it gets it back when loaded.
        demon.getLearnedSpells().remove(Spell.DEMON_TRANSFORMATION.id());
        CompoundTag saved = demon.serializeNBT();
        CultivationData loaded = new CultivationData();
        // A new instance loads the tag, so the restored spell can only come from deserializeNBT,
        // not from state still held by demon.
        loaded.deserializeNBT(saved);
        assertTrue(loaded.hasSpell(Spell.DEMON_TRANSFORMATION));
    }
}
