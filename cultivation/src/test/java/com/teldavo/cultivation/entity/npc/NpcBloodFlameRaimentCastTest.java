/*
 * Checks NPC casts of BLOOD_FLAME_RAIMENT at two distances from a zombie. At 2 blocks the cast
 * succeeds, spawns exactly the raiment the handler holds as active and takes its cost from qi. At
 * 10 blocks it is refused with no raiment and no qi spent. Each round spawns a Qi Refining NPC
 * with 1,000 of 1,000 qi, force-learns the spell and adds a zombie beside it. The finally block
 * resets every NPC's raiment state in the handler before discarding all added and spawned
 * entities.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** An NPC's Blood Flame Raiment goes off through its handler, only close to its target: the cast hands back the raiment. */
class NpcBloodFlameRaimentCastTest {
    @Test
    void aCloseCastPutsOnTheRaimentAndAFarOneIsRefusedWithoutPaying() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        try {
            for (double gap : new double[] {2.0, 10.0}) {
                // Gap 2 gives the NPC x 78,020.5 and its target 78,022.5; gap 10 gives 78,100.5
                // and 78,110.5. The two rounds stand 80 blocks apart and do not overlap.
                double x = 78_000.5 + gap * 10;
                WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
                npc.m_7678_(x, 70, 20.5, 0.0F, 0.0F);
                npc.setRealmForGameTest(Realm.QI_REFINING);
                npc.setCombatQiForGameTest(1_000L, 1_000L);
                npc.m_21557_(true);
                npc.forceLearnSpellForGameTest(Spell.BLOOD_FLAME_RAIMENT);
                Zombie target = EntityType.f_20501_.m_20615_(host.level);
                target.m_7678_(x + gap, 70, 20.5, 0.0F, 0.0F);
                target.m_21557_(true);
                host.level.m_7967_(npc);
                host.level.m_7967_(target);
                added.addAll(List.of(npc, target));
                npcs.add(npc);
                // Health is set to the maximum only after the NPC is in the level, so no health
                // condition alters the cast.
                npc.m_21153_(npc.m_21233_());

                // The cost is read before casting, so the close round can check that exactly this
                // much qi was taken.
                long cost = NpcSpellCaster.spellCost(npc, Spell.BLOOD_FLAME_RAIMENT);
                NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.BLOOD_FLAME_RAIMENT, target);
                // Spawned entities are collected even when the cast fails, so cleanup finds
                // everything the cast made.
                added.addAll(outcome.spawnedEntities());
                // The 3.0 threshold only separates the two rounds, 2 being inside melee reach and
                // 10 outside it.
                if (gap < 3.0) {
                    assertTrue(outcome.success());
                    // The cast must hand back one raiment entity, and it must be the same one the
                    // handler now reports as the NPC's active effect.
                    assertEquals(List.of(BloodFlameRaimentHandler.activeEffect(npc)),
                            outcome.spawnedEntitiesOfType(BloodFlameRaimentEntity.class));
                    assertEquals(1_000L - cost, npc.getCurrentQi());
                } else {
                    assertFalse(outcome.success(), "out of melee reach");
                    assertFalse(BloodFlameRaimentHandler.isActive(npc));
                    // Still exactly 1,000: a refused cast charges nothing.
                    assertEquals(1_000L, npc.getCurrentQi());
                }
            }
        } finally {
            npcs.forEach(BloodFlameRaimentHandler::resetOwnerForGameTest);
            added.forEach(Entity::m_146870_);
        }
    }
}
