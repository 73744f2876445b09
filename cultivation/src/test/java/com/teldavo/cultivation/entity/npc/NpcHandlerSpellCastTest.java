/*
 * Checks that Verdant Bind, Water Prison and Thunder Blink cast by an NPC go off through their
 * handlers, deduct the spell's cost once, and report what they spawned in the CastOutcome. The
 * first test loops over the two holding spells. It finds each binding or prison through its
 * handler and matches it against the outcome's spawned entities of that class. It then stops the
 * caster with time stasis and checks that a recast is refused without taking qi. The second test
 * lays a stone floor, casts Thunder Blink at a target eight blocks away, and expects one strike
 * entity and a move toward the target.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VerdantBindHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** An NPC's Verdant Bind, Water Prison and Thunder Blink go off through their handlers: the cast pays once and hands back what it made. */
class NpcHandlerSpellCastTest {
    @Test
    void aCastBindsOrImprisonsItsTargetAndAStoppedCasterIsRefusedWithoutPaying() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        try {
            for (Spell spell : List.of(Spell.VERDANT_BIND, Spell.WATER_PRISON)) {
                // Each spell runs at its own x, 100 blocks from the other.
                double x = spell == Spell.VERDANT_BIND ? 74_200.5 : 74_300.5;
                WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
                npc.m_7678_(x, 70, 40.5, 0.0F, 0.0F);
                npc.setRealmForGameTest(Realm.QI_REFINING);
                // The NPC holds 5000 of 5000 qi, so the balance check after the cast is 5000 minus
                // the cost.
                npc.setCombatQiForGameTest(5_000L, 5_000L);
                npc.m_21557_(true);
                npc.forceLearnSpellForGameTest(spell);
                Zombie target = EntityType.f_20501_.m_20615_(host.level);
                // The target stands five blocks along x from the caster.
                target.m_7678_(x + 5.0, 70, 40.5, 0.0F, 0.0F);
                host.level.m_7967_(npc);
                host.level.m_7967_(target);
                added.addAll(List.of(npc, target));

                // The cost is read before the cast because the balance is checked against it
                // afterwards.
                long cost = NpcSpellCaster.spellCost(npc, spell);
                // castWithOutcome returns the success flag together with the entities the cast
                // created, whereas cast returns only a boolean.
                NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, spell, target);
                assertTrue(outcome.success(), spell.name());
                assertEquals(5_000L - cost, npc.getCurrentQi(), "paid once: " + spell.name());
                // Each spell's own handler is asked for the entity holding the target,
                // independently of the outcome.
                Entity made = spell == Spell.VERDANT_BIND
                        ? VerdantBindHandler.findActiveBinding(host.level, target)
                        : WaterPrisonHandler.findActivePrison(host.level, target);
                assertNotNull(made, spell.name() + " holds its target");
                // The entity the spell made joins cleanup so that it is removed along with the
                // caster and the target.
                added.add(made);
                // The outcome must list exactly that one entity under its class.
                assertEquals(List.of(made), spell == Spell.VERDANT_BIND
                        ? outcome.spawnedEntitiesOfType(VerdantBindEntity.class)
                        : outcome.spawnedEntitiesOfType(WaterPrisonEntity.class));

                // Stopping the caster for 100 ticks must itself report success before the refusal
                // is tested.
                assertTrue(TimeStasisHandler.stopEntity(npc, 100));
                try {
                    assertFalse(NpcSpellCaster.cast(npc, spell, target), "a stopped caster is refused");
                    // The balance still equals 5000 minus a single cost, so the refused cast took
                    // nothing.
                    assertEquals(5_000L - cost, npc.getCurrentQi(), "a refused cast takes nothing");
                } finally {
                    // Stasis runtime is cleared even on failure, so the caster does not stay
                    // stopped into the next pass of the loop.
                    TimeStasisHandler.clearEntityRuntime(npc);
                }
            }
        } finally {
            added.forEach(Entity::m_146870_);
        }
    }

    @Test
    void aThunderBlinkCarriesTheCasterTowardItsTargetAndHandsBackItsStrike() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        List<Entity> added = new ArrayList<>(List.of(npc, target));
        // A 21 by 11 stone floor at y 69 lies under the entities at y 70 and covers the blink's
        // whole path.
        for (int x = 0; x <= 20; x++) for (int z = 0; z <= 10; z++) host.level.m_7731_(new BlockPos(74_400 + x, 69, 60 + z), Blocks.f_50069_.m_49966_(), 2);
        try {
            npc.m_7678_(74_402.5, 70, 65.5, 0.0F, 0.0F);
            npc.setRealmForGameTest(Realm.QI_REFINING);
            // The NPC holds only 100 of a 5000 maximum, so the balance check is 100 minus the
            // cost.
            npc.setCombatQiForGameTest(100L, 5_000L);
            npc.m_21557_(true);
            npc.forceLearnSpellForGameTest(Spell.THUNDER_BLINK);
            target.m_7678_(74_410.5, 70, 65.5, 0.0F, 0.0F);
            target.m_21557_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            long cost = NpcSpellCaster.spellCost(npc, Spell.THUNDER_BLINK);
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.THUNDER_BLINK, target);
            // Spawned entities join cleanup before any assertion, so the strike is removed even if
            // a check fails.
            added.addAll(outcome.spawnedEntities());
            assertTrue(outcome.success());
            assertEquals(1, outcome.spawnedEntitiesOfType(ThunderBlinkStrikeEntity.class).size());
            assertEquals(100L - cost, npc.getCurrentQi());
            // The caster started at x 74402.5, so any x past 74403 means it moved toward the
            // target at 74410.5.
            assertTrue(npc.m_20185_() > 74_403.0, "it blinked toward its target: " + npc.m_20182_());
        } finally {
            added.forEach(Entity::m_146870_);
            // Cleanup fills the same 21 by 11 area at y 69 with air, using the same update flag as
            // the placement.
            for (int x = 0; x <= 20; x++) for (int z = 0; z <= 10; z++) host.level.m_7731_(new BlockPos(74_400 + x, 69, 60 + z), Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
