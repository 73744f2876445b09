/*
 * Checks that an NPC's Spell Reflection cast, aimed at the caster itself, goes through
 * SpellReflectionHandler. castWithOutcome must succeed, the handler must report the field active,
 * and the outcome's spawned field must be the handler's active field; a second cast while that
 * field stands must fail and leave qi unchanged.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** An NPC's Spell Reflection goes off through its handler: the cast raises the field, and a second while it stands is refused unpaid. */
class NpcSpellReflectionCastTest {
    @Test
    void aCastRaisesOneReflectionFieldAndASecondIsRefusedWithoutPaying() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The list starts with the NPC and later takes the outcome's spawned entities, so the
        // finally also removes the field.
        List<Entity> added = new ArrayList<>(List.of(npc));
        try {
            npc.m_7678_(132_040.5, 70, 40.5, 0.0F, 0.0F);
            npc.setRealmForGameTest(Realm.SOUL_FORMATION);
            npc.setCombatQiForGameTest(5_000L, 5_000L);
            npc.m_21557_(true);
            npc.forceLearnSpellForGameTest(Spell.SPELL_REFLECTION);
            host.level.m_7967_(npc);

            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.SPELL_REFLECTION, npc);
            added.addAll(outcome.spawnedEntities());
            assertTrue(outcome.success() && SpellReflectionHandler.isActive(npc), "the field stands");
            // Comparing lists requires exactly one SpellReflectionFieldEntity in the outcome, and
            // it must equal the one the handler tracks.
            assertEquals(List.of(SpellReflectionHandler.activeField(npc)), outcome.spawnedEntitiesOfType(SpellReflectionFieldEntity.class));
            // Qi is sampled after the first cast, so the second cast's refusal is checked against
            // what remained and not against the starting 5 000.
            long qi = npc.getCurrentQi();
            assertFalse(NpcSpellCaster.castWithOutcome(npc, Spell.SPELL_REFLECTION, npc).success(), "one field at a time");
            assertEquals(qi, npc.getCurrentQi());
        } finally {
            added.forEach(Entity::m_146870_);
        }
    }
}
