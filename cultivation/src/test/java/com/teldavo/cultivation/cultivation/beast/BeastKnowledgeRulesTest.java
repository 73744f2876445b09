/*
 * Covers two rules for demon players. First, reaching Golden Core with a bloodline puts that
 * bloodline's MID art book in the inventory on the next tick. Second, an equipped lineage art
 * raises its element's spell multiplier, and the PURE bloodline's art raises it more than a water
 * bloodline's. The other test gives BeastLearnedArts a snapshot holding the Baishe half form and
 * checks that the spell stops counting as known once the bloodline changes. Both tests change the
 * shared host player and restore what they touched in finally.
 */
package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/**
 * A bloodline's own arts stand one each at MID, SUPREME and IMMORTAL: a golden-core demon is handed its
 * bloodline's MID art, and an equipped one lifts its element's spells by the lineage ladder (a PURE
 * bloodline's, which no resonance helps, higher still).
 */
class BeastKnowledgeRulesTest {
    /**
     * True when the inventory holds at least one of the art's book item.
     */
    private static boolean owns(Launcher host, Technique art) {
        return host.player.m_150109_().m_18947_(ModItems.techniqueBookItem(art)) > 0;
    }

    /**
     * Uses a separate CultivationData, set to a Golden Core demon of the given lineage, to learn
     * and equip the art. The equip must report EQUIPPED, and the summed technique bonus is
     * returned.
     */
    private static Technique.Bonus equipped(BeastLineage lineage, Technique art) {
        CultivationData data = new CultivationData();
        data.setRace(Race.DEMON);
        data.setBloodline(lineage);
        data.setRealm(Realm.GOLDEN_CORE);
        data.learnTechnique(art.id());
        assertEquals(CultivationData.TechniqueEquipResult.EQUIPPED, data.equipTechnique(art.id()));
        return data.getAggregatedTechniqueBonus();
    }

    @Test
    void aGoldenCoreDemonIsHandedItsBloodlinesMidArtWhichClimbsTheLadder() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The player's cultivation is saved to a tag and restored in finally, and the inventory is
        // cleared at both ends, so the granted book is the only one present.
        CompoundTag saved = data.serializeNBT();
        try {
            host.player.m_150109_().m_6211_();
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_WU);
            data.setRealm(Realm.GOLDEN_CORE);
            // One tick lets the grant run for the new race, bloodline and realm.
            host.tick(1);
            assertTrue(owns(host, Technique.BEAST_XUANWU_SHELL_VOW), "the Xuan Wu MID art");

            // Both multipliers come from separate data objects, so the player's state does not
            // affect them.
            double pure = equipped(BeastLineage.QINGXIAO_YULIN, Technique.BEAST_QINGXIAO_CLOUD_TREAD).spellMultFor(QiElement.PURE);
            double water = equipped(BeastLineage.XUAN_YUAN, Technique.BEAST_XUANYUAN_ABYSS_BREATH).spellMultFor(QiElement.WATER);
            assertTrue(water > 1.0, "a MID lineage art lifts its element's spells: " + water);
            assertTrue(pure > water, "a PURE bloodline's MID art lifts its PURE spells above that: " + pure);
        } finally {
            host.player.m_150109_().m_6211_();
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aLearnedHalfFormIsNoLongerKnownOnceTheBloodlineIsNotBaishe() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        Race race = data.getRace();
        BeastLineage lineage = data.getBloodline();
        try {
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.BAISHE);
            // acceptSnapshot records the half form as learned, yet knows still depends on the
            // current bloodline as well as the snapshot.
            BeastLearnedArts.acceptSnapshot(host.player, List.of(Spell.BAISHE_HALF_FORM.id()));
            assertTrue(BeastLearnedArts.knows(host.player, Spell.BAISHE_HALF_FORM));
            data.setBloodline(BeastLineage.XUAN_WU);
            assertFalse(BeastLearnedArts.knows(host.player, Spell.BAISHE_HALF_FORM));
        } finally {
            data.setRace(race);
            data.setBloodline(lineage);
            // Drops the learned-arts key from the player's persistent data so the snapshot does
            // not carry into later tests.
            host.player.getPersistentData().m_128473_("teldavo_cultivation:learned_beast_arts");
        }
    }
}
