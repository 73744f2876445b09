/*
 * Game tests for the Rune Thunder Trap's rulings: whom an armed trap ignores, how its blast meets
 * a Personal Spirit Shield, and when a cast is refused before any Qi is spent. Each test gets its
 * level from RuneThunderTrapGameTestSupport.prepare and builds its entities through
 * RuneThunderTrapGameTestFixtures. It then drives the trap's ticks or the real cast path directly
 * and asserts on health, Qi and shield deltas, with a tolerance of 0.025. Every test passes its
 * entities to RuneThunderTrapGameTestSupport.cleanup in a finally block, so a failed assertion
 * still removes them. Tests that attach a lifecycle probe detach it before that cleanup.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.network.CastSpellPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the mod namespace, and template names are used exactly as written, with no
 * class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneThunderTrapRulingGameTests {
    /**
     * Holds only static test methods, so instances are never created.
     */
    private RuneThunderTrapRulingGameTests() {
    }

    /**
     * Checks that a trap owned by a sect master neither fires on nor hurts another member of the
     * same sect. This holds even while an outsider's Water Prison holds that member. A rival then
     * triggers the trap and takes exactly the 15 damage given to directTrap, while the owner, the
     * ally and the prison keep their health.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "runeThunderTrapRulingBatch",
            m_177042_ = 65,
            m_177047_ = 2L
    )
    public static void sameSectAllyNeitherTriggersNorTakesBlastDamage(GameTestHelper helper) {
        ServerLevel owned = RuneThunderTrapGameTestSupport.prepare(helper);
        SectSavedData sectData = SectSavedData.get(owned);
        // Both NPCs below are created against this one sect record, and that shared membership is
        // what the trap must treat as friendly.
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(
                owned,
                114_701L,
                helper.m_177449_(new BlockPos(3, 3, 5)),
                false,
                32
        );
        WanderingCultivatorEntity owner = RuneThunderTrapGameTestFixtures.createSectNpc(
                helper,
                owned,
                sectData,
                sect,
                SectRole.MASTER,
                new BlockPos(3, 3, 8),
                "Rune Trap same-sect owner",
                0L
        );
        WanderingCultivatorEntity ally = RuneThunderTrapGameTestFixtures.createSectNpc(
                helper,
                owned,
                sectData,
                sect,
                SectRole.OUTER_DISCIPLE,
                new BlockPos(8, 3, 8),
                "Rune Trap same-sect ally",
                0L
        );
        // The prison's caster is a husk outside the sect, so the prison around the ally belongs to
        // an outsider and not to the trap owner's side.
        Zombie caster = RuneThunderTrapGameTestFixtures.spawnHusk(
                helper,
                owned,
                new BlockPos(15, 3, 8),
                "Rune Trap allied-prison caster"
        );
        WaterPrisonEntity allyPrison = new WaterPrisonEntity(owned, caster, ally, 289_906_973);
        // Tagged as a fixture before it enters the level, like the other entities built through
        // the fixture helpers.
        GameTestEntityIsolationHooks.markFixture(helper, allyPrison, "teldavo_gametest:rune_thunder_trap_fixture");
        // Fails the test at once if the level refuses the prison, since every later prison check
        // depends on it being live.
        helper.m_246336_(
                owned.m_7967_(allyPrison),
                "The same-sect edge fixture must enter an active Water Prison"
        );

        // The trap sits on the ally's own cell, (8,3,8). Its 15.0F damage is the figure the
        // rival's health drop is later checked against.
        RuneThunderTrapEntity trap = RuneThunderTrapGameTestFixtures.directTrap(
                helper,
                owned,
                owner,
                new BlockPos(8, 3, 8),
                1L,
                15.0F
        );
        // Puts the owner one block off the trap, so the owner is also within reach and must not
        // count as a trigger either.
        RuneThunderTrapGameTestFixtures.moveToLocal(helper, owner, new BlockPos(8, 3, 9), 0.0F, 0.0F);
        RuneThunderTrapGameTestSupport.LifecycleProbe lifecycle = new RuneThunderTrapGameTestSupport.LifecycleProbe();
        trap.addLifecycleListenerForGameTest(lifecycle);
        // Baselines are taken after all fixtures exist, so later comparisons measure only what the
        // trap does.
        float allyHealth = ally.m_21223_();
        float ownerHealth = owner.m_21223_();
        float prisonHealth = allyPrison.health();

        // Declared outside the try block so the finally block can pass it to cleanup even when an
        // earlier assertion fails before the cow spawns; in that case null is passed.
        Cow rival = null;
        try {
            // Twenty-five ticks with only friendly bodies present. The trap must come out armed
            // and in its active phase with no detonation, proving the bodies were ignored rather
            // than the trap still arming.
            for (int tick = 0; tick < 25; tick++) {
                trap.m_8119_();
            }
            helper.m_246336_(
                    trap.isArmed()
                            && trap.isActivePhase()
                            && lifecycle.detonationCount == 0
                            && Math.abs(owner.m_21223_() - ownerHealth) < 0.025F
                            && Math.abs(ally.m_21223_() - allyHealth) < 0.025F
                            && allyPrison.isPrisonActive()
                            && Math.abs(allyPrison.health() - prisonHealth) < 0.025F,
                    "An armed rune must ignore a same-sect body even while Water Prison is active"
            );

            // A cow on the trap cell serves as the non-sect body that should set it off.
            rival = RuneThunderTrapGameTestFixtures.spawnCow(
                    helper,
                    owned,
                    new BlockPos(8, 3, 8),
                    "Rune Trap rival trigger"
            );
            float rivalHealth = rival.m_21223_();
            // A single tick after the rival appears must be enough to trigger and resolve the
            // blast.
            trap.m_8119_();
            helper.m_246336_(
                    trap.releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                            && lifecycle.detonationCount == 1
                            && Math.abs(owner.m_21223_() - ownerHealth) < 0.025F
                            && Math.abs(ally.m_21223_() - allyHealth) < 0.025F
                            && Math.abs(allyPrison.health() - prisonHealth) < 0.025F,
                    "A rival blast must exclude its caster, the same-sect ally, and allied prison"
            );
            // Example: a cow at 10 health must end within 0.025 of -5.0, its health minus 15,
            // which shows the blast was applied at full strength only to the rival.
            helper.m_246336_(
                    Math.abs(rival.m_21223_() - (rivalHealth - 15.0F)) < 0.025F,
                    "The rival control must take the authoritative fifteen-damage blast"
            );
            helper.m_177412_();
        } finally {
            // The probe is detached first, and then every entity, including the nullable rival, is
            // handed to cleanup whatever the outcome.
            trap.removeLifecycleListenerForGameTest(lifecycle);
            RuneThunderTrapGameTestSupport.cleanup(helper, owned, trap, allyPrison, rival, caster, ally, owner);
        }
    }

    /**
     * Checks that one trap explosion takes exactly 15 from an active personal shield, leaves the
     * body's health alone and applies no slowness. Further ticks must not spend the shield again.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "runeThunderTrapRulingBatch",
            m_177042_ = 65,
            m_177047_ = 2L
    )
    public static void personalShieldConsumesOneExplosionExactlyOnce(GameTestHelper helper) {
        ServerLevel owned = RuneThunderTrapGameTestSupport.prepare(helper);
        Zombie caster = RuneThunderTrapGameTestFixtures.spawnHusk(
                helper,
                owned,
                new BlockPos(3, 3, 8),
                "Rune Trap shield owner"
        );
        RuneThunderTrapEntity trap = RuneThunderTrapGameTestFixtures.directTrap(
                helper,
                owned,
                caster,
                new BlockPos(8, 3, 8),
                1L,
                15.0F
        );
        // The trap is advanced 20 ticks while no other body is nearby, before the shielded target
        // exists.
        for (int tick = 0; tick < 20; tick++) {
            trap.m_8119_();
        }

        WanderingCultivatorEntity target = RuneThunderTrapGameTestFixtures.createShieldedNpc(
                helper,
                owned,
                new BlockPos(8, 3, 8),
                "Rune Trap shield target"
        );
        // The husk stands one block from the trap. It supplies the damage source for the setup hit
        // below.
        Zombie trigger = RuneThunderTrapGameTestFixtures.spawnHusk(
                helper,
                owned,
                new BlockPos(9, 3, 8),
                "Rune Trap shield activation trigger"
        );
        // The probe is built from the trap's current active age. It records detonations and the
        // number of shielded targets from the next detonation on.
        RuneThunderTrapGameTestSupport.LifecycleProbe lifecycle = new RuneThunderTrapGameTestSupport.LifecycleProbe(
                trap.activeAge(),
                null
        );
        trap.addLifecycleListenerForGameTest(lifecycle);
        try {
            // A 4.0 hit from the husk must return false, meaning the body took nothing because the
            // shield absorbed it. This is what switches the shield on.
            helper.m_246336_(
                    !target.m_6469_(owned.m_269111_().m_269333_(trigger), 4.0F),
                    "The setup hit must activate and be absorbed by Personal Spirit Shield"
            );
            helper.m_246336_(
                    !PersonalSpiritShieldHandler.activeBarrierBlocksForTest(target).isEmpty(),
                    "The shield fixture must expose committed barrier geometry"
            );
            // The husk is removed so the target is the only body left to be hit. The target's
            // combat Qi is reset through the test hook before the shield value is read.
            trigger.m_146870_();
            target.setCombatQiForGameTest(0L, target.getMaxQi());
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(target);
            float bodyHealth = target.m_21223_();

            // One tick detonates. The shield must drop by exactly 15.0, for example from 40.0 to
            // 25.0, and exactly one target must be reported as shielded.
            trap.m_8119_();
            double shieldAfter = PersonalSpiritShieldHandler.shieldValueForTest(target);
            helper.m_246336_(
                    lifecycle.detonationCount == 1
                            && lifecycle.lastShieldedTargets == 1
                            && Math.abs(shieldBefore - shieldAfter - 15.0D) < 0.025F,
                    "One trap explosion must consume one fifteen-damage shield hit exactly once"
            );
            helper.m_246336_(
                    Math.abs(target.m_21223_() - bodyHealth) < 0.025F
                            && target.m_21124_(MobEffects.f_19597_) == null,
                    "A shield interception must protect the body and reject the slow effect"
            );

            // Two extra terminal ticks must leave both the detonation count and the shield value
            // where the first blast left them.
            trap.m_8119_();
            trap.m_8119_();
            helper.m_246336_(
                    lifecycle.detonationCount == 1
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(target) - shieldAfter) < 0.025F,
                    "Terminal ticks must not consume the same shield explosion again"
            );
            helper.m_177412_();
        } finally {
            trap.removeLifecycleListenerForGameTest(lifecycle);
            RuneThunderTrapGameTestSupport.cleanup(helper, owned, trap, trigger, target, caster);
        }
    }

    /**
     * Checks two placement rejections through the real cast path: missing support under the aimed
     * ground, and an active Spirit Lock. Each must leave Qi at 30 and spawn no trap for the owner.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "runeThunderTrapRulingBatch",
            m_177042_ = 65,
            m_177047_ = 2L
    )
    public static void unsupportedGroundAndSpiritLockRejectBeforeQi(GameTestHelper helper) {
        ServerLevel owned = RuneThunderTrapGameTestSupport.prepare(helper);
        // A fake player with a fixed identity, position and view angles, so the aimed ground is
        // the same on every run.
        ServerPlayer player = RuneThunderTrapGameTestFixtures.fakePlayer(
                helper,
                owned,
                "00000000-0000-0000-0000-000000011473",
                "RuneTrapInvalid",
                new BlockPos(3, 3, 8),
                -90.0F,
                18.0F
        );
        CultivationData data = RuneThunderTrapGameTestFixtures.preparePlayer(
                helper,
                player,
                0,
                30L,
                Spell.RUNE_THUNDER_TRAP
        );
        try {
            // The pure placement query runs first, with no spend, to prove the aimed ground starts
            // out valid before it is broken.
            RuneThunderTrapHandler.PlacementResult accepted = RuneThunderTrapHandler.findPlayerPlacement(player);
            helper.m_246336_(
                    accepted.success(),
                    "The deterministic aimed ground must begin as a valid placement"
            );
            // The block directly under the accepted anchor is replaced with air, so the same aim
            // now lands on unsupported ground.
            BlockPos removedSupport = accepted.anchor().m_7495_();
            owned.m_7731_(removedSupport, Blocks.f_50016_.m_49966_(), 2);
            helper.m_246336_(
                    !CastSpellPacket.tryExecuteActiveSpell(player, Spell.RUNE_THUNDER_TRAP)
                            && data.getCurrentQi() == 30L
                            && RuneThunderTrapHandler.activeTrapsForOwner(player.m_20148_()).isEmpty(),
                    "Unsupported ground must reject before Qi spend or spawn"
            );

            // Support is put back with stone, so in the second check the Spirit Lock is the only
            // reason left to reject.
            owned.m_7731_(removedSupport, Blocks.f_50069_.m_49966_(), 2);
            // lockEntity must report success, or the rejection that follows could not be blamed on
            // the lock.
            helper.m_246336_(
                    SpiritLockHandler.lockEntity(player)
                            && !CastSpellPacket.tryExecuteActiveSpell(player, Spell.RUNE_THUNDER_TRAP)
                            && data.getCurrentQi() == 30L
                            && RuneThunderTrapHandler.activeTrapsForOwner(player.m_20148_()).isEmpty(),
                    "Spirit Lock must reject the placement before Qi spend or spawn"
            );
            helper.m_177412_();
        } finally {
            // The lock is cleared in finally so it cannot stay on the fake player if an assertion
            // fails.
            SpiritLockHandler.clearEntityLock(player);
            RuneThunderTrapGameTestSupport.cleanup(helper, owned, player);
        }
    }

    /**
     * Checks that an enemy protection dome rejects a placement when the trap's full blast volume
     * would reach into it. The placement query must report ENEMY_DOME, and the cast must spend
     * none of the 20 Qi and spawn nothing.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "runeThunderTrapDomeBatch",
            m_177042_ = 80,
            m_177047_ = 2L
    )
    public static void enemyDomeRejectsFullBlastVolumeBeforeQi(GameTestHelper helper) {
        ServerLevel owned = RuneThunderTrapGameTestSupport.prepare(helper);
        // Only the returned core is kept, so that finally can deactivate the dome.
        FormationCorePlateBlockEntity core = RuneThunderTrapGameTestFixtures.prepareProtectionDome(
                helper,
                owned,
                new BlockPos(8, 3, 8),
                new BlockPos(8, 3, 6),
                4
        );
        // Declared outside the try block and set to null so cleanup still runs if creating the
        // player fails.
        ServerPlayer intruder = null;
        try {
            // The player stands outside the dome at (15,3,8), facing toward it, so the aim falls
            // near enough for the blast volume to overlap the dome.
            intruder = RuneThunderTrapGameTestFixtures.fakePlayer(
                    helper,
                    owned,
                    "00000000-0000-0000-0000-000000011474",
                    "RuneTrapDome",
                    new BlockPos(15, 3, 8),
                    90.0F,
                    45.0F
            );
            CultivationData data = RuneThunderTrapGameTestFixtures.preparePlayer(
                    helper,
                    intruder,
                    0,
                    20L,
                    Spell.RUNE_THUNDER_TRAP
            );
            helper.m_246336_(
                    RuneThunderTrapHandler.findPlayerPlacement(intruder).reason()
                            == RuneThunderTrapHandler.FailureReason.ENEMY_DOME,
                    "The pure placement ruling must reject an intersecting full blast volume"
            );
            helper.m_246336_(
                    !CastSpellPacket.tryExecuteActiveSpell(intruder, Spell.RUNE_THUNDER_TRAP)
                            && data.getCurrentQi() == 20L
                            && RuneThunderTrapHandler.activeTrapsForOwner(intruder.m_20148_()).isEmpty(),
                    "Enemy-dome rejection must spend no Qi and spawn no trap"
            );
            helper.m_177412_();
        } finally {
            // The dome core is switched off before the entity cleanup.
            core.deactivate();
            RuneThunderTrapGameTestSupport.cleanup(helper, owned, intruder);
        }
    }

    /**
     * Checks that an NPC with a nearby threat places one trap between itself and the threat, on
     * the threat's side, and pays the spell's cost once.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "runeThunderTrapNpcBatch",
            m_177042_ = 70,
            m_177047_ = 2L
    )
    public static void npcDefensivelyDeploysTowardThreatAndPaysOnce(GameTestHelper helper) {
        ServerLevel owned = RuneThunderTrapGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = RuneThunderTrapGameTestFixtures.createNpc(
                helper,
                owned,
                new BlockPos(8, 3, 8),
                "Rune Trap NPC caster",
                Realm.QI_REFINING,
                100L,
                Spell.RUNE_THUNDER_TRAP
        );
        Zombie threat = RuneThunderTrapGameTestFixtures.spawnHusk(
                helper,
                owned,
                new BlockPos(14, 3, 8),
                "Rune Trap NPC threat"
        );
        long beforeQi = npc.getCurrentQi();
        // The expected cost comes from the same cost method the NPC caster uses, taken before the
        // cast changes the NPC's state.
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.RUNE_THUNDER_TRAP);
        // Both positions are captured before the cast, so the direction and distance are measured
        // from where the decision was made.
        Vec3 npcPosition = npc.m_20182_();
        Vec3 threatPosition = threat.m_20182_();
        try {
            helper.m_246336_(
                    NpcSpellCaster.canCastAtTarget(npc, Spell.RUNE_THUNDER_TRAP, threat),
                    "NPC preflight must find a grounded defensive rune placement"
            );
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(
                    npc,
                    Spell.RUNE_THUNDER_TRAP,
                    threat
            );
            helper.m_246336_(outcome.success(), "Production NPC dispatch must commit Rune Thunder Trap");
            List<RuneThunderTrapEntity> traps = outcome.spawnedEntitiesOfType(RuneThunderTrapEntity.class);
            // Every spawned trap is marked as a fixture, not only the first.
            traps.forEach(trap -> RuneThunderTrapGameTestFixtures.mark(helper, trap));
            // The horizontal unit direction from the NPC to the threat: the offset with its
            // vertical part zeroed, then normalized.
            Vec3 toTarget = threatPosition.m_82546_(npcPosition)
                    .m_82542_(1.0D, 0.0D, 1.0D)
                    .m_82541_();
            // With no trap the projection is NaN, and every comparison with NaN is false, so the
            // assertion below fails instead of throwing.
            double projection = traps.isEmpty()
                    ? Double.NaN
                    : traps.get(0).m_20182_().m_82546_(npcPosition).m_82526_(toTarget);
            // Example: with the NPC at x 8 and the threat at x 14 on the same level, the distance
            // is 6. The trap's distance along the facing direction must then lie strictly between
            // 0.5 and 6.
            helper.m_246336_(
                    traps.size() == 1 && projection > 0.5D && projection < npcPosition.m_82554_(threatPosition),
                    "The NPC rune must appear near itself on the threat-facing side"
            );
            // An exact equality shows the cost was taken once, and not again by the separate
            // preflight call.
            helper.m_246336_(
                    npc.getCurrentQi() == beforeQi - expectedCost,
                    "NPC dispatch must deduct its production spell cost exactly once"
            );
            helper.m_177412_();
        } finally {
            // Cleanup collects every trap the level holds for the NPC's UUID, not just those in
            // the cast outcome, so traps it does not list are also removed.
            List<Entity> cleanup = new ArrayList<>(
                    RuneThunderTrapGameTestSupport.allOwnerTraps(owned, npc.m_20148_())
            );
            cleanup.add(threat);
            cleanup.add(npc);
            RuneThunderTrapGameTestSupport.cleanup(helper, owned, cleanup.toArray(Entity[]::new));
        }
    }
}
