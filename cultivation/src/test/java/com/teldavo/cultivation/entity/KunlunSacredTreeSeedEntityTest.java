/*
 * Drives an NPC's Kunlun Sacred Tree cast through NpcSpellCaster, first at Body Integration and
 * then at Mahayana. Both casts use 50,000 qi and a target 12 blocks east. The first cast must be
 * refused. The second must report success, spawn exactly one seed that is in the level, and take
 * the spell's cost from qi exactly once. The finally block cleans up the seeds, the tree handler's
 * per-level state and both entities.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** An NPC's Kunlun Sacred Tree goes off through the tree's own handler: it pays once and launches one seed; below the immortal-spell realm it is refused. */
class KunlunSacredTreeSeedEntityTest {
    @Test
    void aMahayanaNpcLaunchesOneSeedAndABodyIntegrationOneIsRefused() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        // The list starts empty so that the finally block can iterate it even when the test fails
        // before any cast.
        List<KunlunSacredTreeSeedEntity> seeds = List.of();
        try {
            npc.m_7678_(90_200.5, 70, 40.5, 0.0F, 0.0F);
            npc.setRealmForGameTest(Realm.BODY_INTEGRATION);
            // The qi is ample, so the refusal can only come from the realm.
            npc.setCombatQiForGameTest(50_000L, 50_000L);
            npc.m_21557_(true);
            npc.forceLearnSpellForGameTest(Spell.KUNLUN_SACRED_TREE);
            target.m_7678_(90_212.5, 70, 40.5, 0.0F, 0.0F);
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            assertFalse(NpcSpellCaster.cast(npc, Spell.KUNLUN_SACRED_TREE, target), "below the immortal-spell realm");

            npc.setRealmForGameTest(Realm.MAHAYANA);
            // Qi is refilled to 50,000 before the real cast, so the check below does not depend on
            // whether the refused cast took anything.
            npc.setCombatQiForGameTest(50_000L, 50_000L);
            // The cost is read before casting. The Mahayana cast then must leave exactly 50,000
            // minus this cost: one payment, not two.
            long cost = NpcSpellCaster.spellCostForCast(npc, Spell.KUNLUN_SACRED_TREE);
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.KUNLUN_SACRED_TREE, target);
            // The seeds are taken from the cast's own outcome, not by searching the level, and
            // they are kept for cleanup.
            seeds = outcome.spawnedEntitiesOfType(KunlunSacredTreeSeedEntity.class);
            assertTrue(outcome.success());
            assertEquals(1, seeds.size(), "one seed");
            assertTrue(seeds.get(0).isAddedToWorld(), "launched into the level");
            assertEquals(50_000L - cost, npc.getCurrentQi(), "paid once");
        } finally {
            seeds.forEach(seed -> seed.m_146870_());
            // The tree handler's state for this level is cleared, so no seed bookkeeping carries
            // over into later tests.
            KunlunSacredTreeHandler.clearForGameTest(host.level);
            npc.m_146870_();
            target.m_146870_();
        }
    }
}
