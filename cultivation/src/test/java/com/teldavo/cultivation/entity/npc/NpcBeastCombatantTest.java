/*
 * Checks that a wandering cultivator finalized with a forced demon race and the SHUANG_YA lineage
 * at Golden Core peak knows FROST_HOWL. It also checks that one finalized with only the realm
 * forced does not know it. Each NPC is positioned at the same spot and finalized with a COMMAND
 * spawn and a CompoundTag of forced ids, without being added to the level, and both are discarded
 * at the end.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** A demon cultivator is born knowing its lineage's arts, as a demon player's realm grants them. */
class NpcBeastCombatantTest {

    @Test
    void aDemonBornOfALineageKnowsItsLineagesArtsAndAHumanDoesNot() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity wolf = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity human = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // The forced* keys go in the tag passed as the last argument to finalization. Here
            // race, bloodline, realm and sub-stage are all fixed, and forcedHumanForm is false, so
            // the NPC spawns in beast form.
            CompoundTag forced = new CompoundTag();
            forced.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
            forced.m_128359_("forcedSubStageId", SubStage.PEAK.id());
            forced.m_128359_("forcedRaceId", "demon");
            forced.m_128359_("forcedBloodlineId", BeastLineage.SHUANG_YA.id());
            forced.m_128379_("forcedHumanForm", false);
            BlockPos at = new BlockPos(94950, 70, 480);
            wolf.m_20219_(at.m_252807_());
            wolf.m_6518_(host.level, host.level.m_6436_(at), MobSpawnType.COMMAND, null, forced);
            // First confirms the lineage table itself grants FROST_HOWL at GOLDEN_CORE. A failure
            // on the next line then points at the NPC's learning, not at the table.
            assertTrue(BeastKnowledgeRules.spellIdsFor(BeastLineage.SHUANG_YA, Realm.GOLDEN_CORE).contains(Spell.FROST_HOWL.id()));
            // The spell is read through the NPC's beast combatant view rather than its ordinary
            // spell list.
            assertTrue(NpcBeastCombatant.of(wolf).knowsSpell(Spell.FROST_HOWL), "the snow wolf knows its howl");

            // Only the realm is forced. With no race key, the assertion below treats the result as
            // a human.
            CompoundTag plain = new CompoundTag();
            plain.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
            human.m_20219_(at.m_252807_());
            human.m_6518_(host.level, host.level.m_6436_(at), MobSpawnType.COMMAND, null, plain);
            // Queried through NpcSpellCaster.knows, the general path, which must not report the
            // beast art for this NPC.
            assertFalse(NpcSpellCaster.knows(human, Spell.FROST_HOWL), "a human knows no beast art");
        } finally {
            wolf.m_146870_();
            human.m_146870_();
        }
    }
}
