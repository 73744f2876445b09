/*
 * Exercises NpcSpellCaster against wandering cultivators and Meng Po placed in the shared TestHost
 * level, checking whether each cast succeeds or is refused, what it spawns and how much combat qi
 * it deducts. Cultivator cases get their NPC and a Zombie target from npcFacing, and each case
 * uses its own x coordinate. Every entity a test adds goes into a list, and a finally block clears
 * whatever handler state that test set up, passes each listed entity to m_146870_ and resets the
 * grid laid by floor when one was laid.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.GlacialWallHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/**
 * An NPC's Lightning Arc, Flame Dash, Magnetic Reversal and Glacial Wall go off through the spells' own handlers;
 * the NPC casts exactly the spells the NPC combat contract does not exclude, deploys its Mirror Water Clone
 * as it enters combat, and takes off as light (Dun Guang) only toward a far target.
 */
class NpcSpellDispatchTest {
    /**
     * Passes every position of a 41 by 11 grid, x 92 000 to 92 040 and z 20 to 30, at y 69 to
     * m_7731_ with the given state and flag 2; y 69 is one below the y 70 where npcFacing stands
     * its entities. Tests call it first with Blocks.f_50069_ and again from finally with
     * Blocks.f_50016_.
     */
    private static void floor(Launcher host, BlockState state) {
        for (int x = 0; x <= 40; x++) for (int z = 0; z <= 10; z++) host.level.m_7731_(new BlockPos(92_000 + x, 69, 20 + z), state, 2);
    }

    /**
     * Builds a Qi Refining cultivator at (x, 70, 25.5) with yaw -90, toward +x, holding 500 of 5
     * 000 combat qi and force-learning the one spell under test. It puts the target 8 blocks
     * further along x on the same row, so x 92 001.5 puts the target at 92 009.5. Both get
     * m_21557_(true), are added to the level and are appended to added for the caller's finally.
     * The 500 start is what every cost assertion subtracts from.
     */
    private static WanderingCultivatorEntity npcFacing(Launcher host, Zombie target, double x, Spell spell, List<Entity> added) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_7678_(x, 70, 25.5, -90.0F, 0.0F);
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.setCombatQiForGameTest(500L, 5_000L);
        npc.m_21557_(true);
        npc.forceLearnSpellForGameTest(spell);
        target.m_7678_(x + 8.0, 70, 25.5, 0.0F, 0.0F);
        target.m_21557_(true);
        host.level.m_7967_(npc);
        host.level.m_7967_(target);
        added.addAll(List.of(npc, target));
        return npc;
    }

    @Test
    void eachCastHandsBackWhatItsHandlerMadeAndPaysOnce() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        floor(host, Blocks.f_50069_.m_49966_());
        // Glacial Wall is expected to spawn five GlacialWallSegmentEntity instances and the other
        // two spells one entity each; Map.of gives no fixed iteration order, so each case must
        // hold on its own.
        Map<Spell, Class<? extends Entity>> made = Map.of(Spell.FLAME_DASH, FlameDashEntity.class,
                Spell.MAGNETIC_REVERSAL, MagneticReversalFieldEntity.class, Spell.GLACIAL_WALL, GlacialWallSegmentEntity.class);
        double x = 92_001.5;
        try {
            for (Map.Entry<Spell, Class<? extends Entity>> e : made.entrySet()) {
                Zombie target = EntityType.f_20501_.m_20615_(host.level);
                WanderingCultivatorEntity npc = npcFacing(host, target, x, e.getKey(), added);
                // Moves the next pair 12 blocks along x; with each target 8 further on, the pairs
                // sit at 92 001.5/92 009.5, 92 013.5/92 021.5 and 92 025.5/92 033.5, all inside
                // the 92 000 to 92 040 grid.
                x += 12.0;
                NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, e.getKey(), target);
                // Spawned entities join added before any assertion, so a failing case still has
                // them removed in finally.
                added.addAll(outcome.spawnedEntities());
                assertTrue(outcome.success(), e.getKey().name());
                assertEquals(e.getKey() == Spell.GLACIAL_WALL ? 5 : 1, outcome.spawnedEntitiesOfType(e.getValue()).size(), e.getKey().name());
                // Comparing against 500 minus a single spellCost shows the handler path did not
                // charge a second time on top of the caster.
                assertEquals(500L - NpcSpellCaster.spellCost(npc, e.getKey()), npc.getCurrentQi(), "paid once: " + e.getKey().name());
            }
        } finally {
            // FlameDashHandler is cleared per cultivator by its m_20148_ value and the other two
            // handlers per level, all before the entities are passed to m_146870_.
            for (Entity entity : added) if (entity instanceof WanderingCultivatorEntity npc) FlameDashHandler.removeEffectsForOwnerForGameTest(host.level, npc.m_20148_());
            MagneticReversalHandler.clearForGameTest(host.level);
            GlacialWallHandler.clearForGameTest(host.level);
            added.forEach(Entity::m_146870_);
            floor(host, Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void aLightningArcStrikesItsTargetAndAStoppedCasterIsRefusedWithoutPaying() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        try {
            Zombie target = EntityType.f_20501_.m_20615_(host.level);
            WanderingCultivatorEntity npc = npcFacing(host, target, 92_060.5, Spell.LIGHTNING_ARC, added);
            // Cost is read before the stasis so the final assertion can check that exactly one
            // charge was taken.
            long cost = NpcSpellCaster.spellCost(npc, Spell.LIGHTNING_ARC);
            // stopEntity must report true; otherwise the refusal below would say nothing about
            // stasis.
            assertTrue(TimeStasisHandler.stopEntity(npc, 100));
            try {
                assertFalse(NpcSpellCaster.cast(npc, Spell.LIGHTNING_ARC, target), "a stopped caster is refused");
                assertEquals(500L, npc.getCurrentQi(), "a refused cast takes nothing");
            } finally {
                // The inner finally releases the stasis even if a refusal assertion fails, leaving
                // the NPC free for the successful cast that follows.
                TimeStasisHandler.clearEntityRuntime(npc);
            }
            assertTrue(NpcSpellCaster.cast(npc, Spell.LIGHTNING_ARC, target));
            assertEquals(500L - cost, npc.getCurrentQi());
            // Compares the target's m_21223_ against its m_21233_; a lower first value is what the
            // test reads as the arc striking.
            assertTrue(target.m_21223_() < target.m_21233_(), "the arc struck its target");
        } finally {
            added.forEach(Entity::m_146870_);
        }
    }

    @Test
    void spellsTheCombatContractExcludesAreNotCastWhileMengPosRotationArtsAre() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        try {
            Zombie target = EntityType.f_20501_.m_20615_(host.level);
            WanderingCultivatorEntity npc = npcFacing(host, target, 92_080.5, Spell.QI_MENDING, added);
            npc.forceLearnSpellForGameTest(Spell.SHADOW_STEP);
            // QI_MENDING and SHADOW_STEP are the only spells this NPC knows, so hasCombatSpell
            // returning false means neither counts as a combat spell.
            assertFalse(NpcSpellCaster.hasCombatSpell(npc), "player toggles and passives are no NPC combat spells");
            // The || short-circuits: if the first cast returned true the second would not run, but
            // the assertion fails either way.
            assertFalse(NpcSpellCaster.cast(npc, Spell.QI_MENDING, target) || NpcSpellCaster.cast(npc, Spell.SHADOW_STEP, target));
            assertEquals(500L, npc.getCurrentQi());

            // Moves the target to z 30.5, six blocks along x from where each Meng Po will stand
            // (92 086.5 minus 92 080.5).
            target.m_7678_(92_086.5, 70, 30.5, 0.0F, 0.0F);
            // Each art must succeed and leave MengPoCombatHooks.busy true; each Meng Po joins
            // added before its cast, so it is removed even if an assertion fails.
            for (Spell art : List.of(Spell.EARTH_SUPPRESSION, Spell.EARTH_UPHEAVAL)) {
                // Each art on its own Meng Po: a started art holds her in its committed cast.
                MengPoEntity mengPo = ModEntities.MENG_PO.get().m_20615_(host.level);
                mengPo.m_7678_(92_080.5, 70, 30.5, -90.0F, 0.0F);
                mengPo.setRealmForGameTest(Realm.MAHAYANA);
                mengPo.setCombatQiForGameTest(500L, 5_000L);
                host.level.m_7967_(mengPo);
                added.add(mengPo);
                mengPo.forceLearnSpellForGameTest(art);
                assertTrue(NpcSpellCaster.cast(mengPo, art, target), art.name() + " moves Meng Po's rotation on");
                assertTrue(com.teldavo.cultivation.event.MengPoCombatHooks.busy(mengPo), art.name() + " starts her committed cast");
            }
        } finally {
            added.forEach(Entity::m_146870_);
        }
    }

    @Test
    void enteringCombatDeploysTheMirrorWaterCloneOnce() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            Zombie target = EntityType.f_20501_.m_20615_(host.level);
            WanderingCultivatorEntity npc = npcFacing(host, target, 92_020.5, Spell.MIRROR_WATER_CLONE, added);
            // Unlike the other cases, this cultivator gets m_21557_(false) before m_6710_ is
            // called with the target.
            npc.m_21557_(false);
            npc.m_6710_(target);
            // The clone is read from MirrorWaterCloneHandler right after the first m_6710_ call
            // with no tick in between, so deployment has to happen inside that call.
            MirrorWaterCloneEntity clone = MirrorWaterCloneHandler.activeEffect(npc);
            assertTrue(clone != null, "the clone is deployed on the combat-start edge");
            added.add(clone);
            assertEquals(500L - NpcSpellCaster.spellCost(npc, Spell.MIRROR_WATER_CLONE), npc.getCurrentQi());
            // A second m_6710_ with the same target must leave qi at 500 minus one cost, so only
            // the first call counts as entering combat.
            npc.m_6710_(target);
            assertEquals(500L - NpcSpellCaster.spellCost(npc, Spell.MIRROR_WATER_CLONE), npc.getCurrentQi(), "only the start of combat deploys it");
        } finally {
            // resetOwnerForGameTest runs for each cultivator so that handler state for these
            // owners is cleared before the entities are removed.
            for (Entity entity : added) if (entity instanceof WanderingCultivatorEntity npc) MirrorWaterCloneHandler.resetOwnerForGameTest(npc);
            added.forEach(Entity::m_146870_);
            floor(host, Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void dunGuangTakesOffTowardAFarTargetOnlyAndPaysOnce() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            Zombie far = EntityType.f_20501_.m_20615_(host.level);
            WanderingCultivatorEntity npc = npcFacing(host, far, 92_001.5, Spell.DUN_GUANG, added);
            // npcFacing set Qi Refining; the realm is raised to Nascent Soul after placement, and
            // the far target is moved from 8 to 16 blocks away (92 017.5 minus 92 001.5).
            npc.setRealmForGameTest(Realm.NASCENT_SOUL);
            far.m_7678_(92_017.5, 70, 25.5, 0.0F, 0.0F);
            Zombie near = EntityType.f_20501_.m_20615_(host.level);
            // The near target is 3 blocks from the caster, inside the six-block range the refusal
            // message names.
            near.m_7678_(92_004.5, 70, 25.5, 0.0F, 0.0F);
            host.level.m_7967_(near);
            added.add(near);
            assertFalse(NpcSpellCaster.cast(npc, Spell.DUN_GUANG, near), "a target within six blocks needs no light");
            assertEquals(500L, npc.getCurrentQi());
            // isCombatSpell returns false for Dun Guang, yet the far cast below succeeds, so cast
            // does not require a combat spell.
            assertFalse(NpcSpellCaster.isCombatSpell(Spell.DUN_GUANG), "a pursuit, not an attack");
            assertTrue(NpcSpellCaster.cast(npc, Spell.DUN_GUANG, far));
            assertTrue(DunGuangHandler.isActive(npc));
            assertEquals(500L - NpcSpellCaster.spellCost(npc, Spell.DUN_GUANG), npc.getCurrentQi());
        } finally {
            // Stopping with reason LIFECYCLE ends any active Dun Guang before the entities are
            // removed.
            for (Entity entity : added) if (entity instanceof WanderingCultivatorEntity npc) DunGuangHandler.stop(npc, DunGuangHandler.StopReason.LIFECYCLE);
            added.forEach(Entity::m_146870_);
            floor(host, Blocks.f_50016_.m_49966_());
        }
    }
}
