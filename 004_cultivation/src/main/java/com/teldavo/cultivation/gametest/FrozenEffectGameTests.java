/*
 * Checks the FROZEN effect as the visible mirror of an ice-shell restraint, in four scenarios.
 * Removing the effect must end the restraint and discard its shell. A spirit-unbinding ward must
 * refuse both the effect and a new shell until the ward lapses. NPCs that know Clear Mind must
 * cleanse themselves, while one without it stays held. A Permafrost domain must refreeze a cured
 * body unless it is warded. Each test spawns fixtures, checks the immediate state, then schedules
 * delayed checks that read state left by earlier steps. A shared cleanup runnable ends each test
 * on success or on a RuntimeException, and where several paths can reach it a one-element flag
 * makes it run only once.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the FROZEN status effect that ice-shell restraints mirror
 * onto their targets: curing it must release the restraint, and the spirit
 * unlock ward must refuse it.
 *
 * <p>Every test cleans up its entities unconditionally, on success and on
 * failure.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FrozenEffectGameTests {
    /**
     * Each scenario family has its own batch name: the plain restraint and ward tests share one,
     * while the NPC and Permafrost tests each get a separate batch.
     */
    private static final String BATCH = "frozenEffectBatch";
    private static final String NPC_BATCH = "frozenEffectNpcBatch";
        private static final String PERMAFROST_BATCH = "frozenEffectPermafrostBatch";
    /**
     * All four tests load this one structure template and place their own entities in it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private FrozenEffectGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 60)
    public static void iceShellMirrorsAFrozenEffectAndCuringItReleasesTheShell(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie target = PermafrostDomainGameTestFixtures.zombie(
                helper,
                level,
                new BlockPos(4, 3, 4),
                "ice lance target");
        // The AI flag is captured before the shell takes hold, because restraint turns it on. The
        // delayed check can then require the cure to restore this exact value rather than a fixed
        // one.
        boolean originalNoAi = target.m_21525_();
        IceShellEntity shell = new IceShellEntity(level, target);
        // Cleanup clears the restraint runtime before discarding the target. It discards the shell
        // only if it is still present, because on the passing path the cure has already removed
        // it.
        Runnable cleanup = () -> {
            IceShellRestraintHandler.clearTargetRuntime(level, target);
            target.m_146870_();
            if (!shell.m_213877_()) {
                shell.m_146870_();
            }
        };
        // This catch only covers failures raised before the delayed block is scheduled. After
        // that, the delayed block's finally owns cleanup.
        try {
            helper.m_246336_(
                    level.m_7967_(shell),
                    "The ice shell must enter the level");
            helper.m_246336_(
                    IceShellRestraintHandler.isRestrained(target)
                            && target.m_21525_(),
                    "An admitted Ice Lance shell must restrain its target");
            helper.m_246336_(
                    target.m_21023_(ModEffects.FROZEN.get()),
                    "The restraint must mirror the FROZEN status effect onto the target");
            // The removal call returns true only if the effect was present. The removal is itself
            // the cure whose results the delayed block checks two ticks later.
            helper.m_246336_(
                    target.m_21195_(ModEffects.FROZEN.get()),
                    "The mirror must be a real, removable effect");

            // The release is checked two ticks later, not immediately, so the restraint handler
            // has time to notice the missing effect and retire the shell.
            helper.m_177306_(2L, () -> {
                try {
                    helper.m_246336_(
                            !IceShellRestraintHandler.isRestrained(target),
                            "Curing the FROZEN effect must release the ice-shell restraint");
                    helper.m_246336_(
                            shell.m_213877_(),
                            "The shell carrier must be discarded by the cure");
                    // Thawing must also reset the frozen-tick counter to 0 and restore the AI flag
                    // to the value captured before the shell. The message reports both values so a
                    // failure shows which one stuck.
                    helper.m_246336_(
                            !target.m_21023_(ModEffects.FROZEN.get())
                                    && target.m_21525_() == originalNoAi
                                    && target.m_146888_() == 0,
                            "After the cure the body is thawed, free and its AI state restored; noAi="
                                    + target.m_21525_() + " ticksFrozen=" + target.m_146888_());
                    // Success is declared inside the try so that the finally runs cleanup whether
                    // these checks pass or throw.
                    helper.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * The ward is granted first, then the effect and a shell are each offered and must be refused.
     * The ward is then lapsed and the effect must apply again. Everything runs synchronously, so a
     * plain try/finally is enough for cleanup.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 60)
    public static void spiritUnlockWardRefusesTheFrozenMirrorUntilItExpires(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie target = PermafrostDomainGameTestFixtures.zombie(
                helper,
                level,
                new BlockPos(4, 3, 9),
                "warded target");
        try {
            helper.m_246336_(
                    SpiritUnbindingHandler.grantWard(target),
                    "The ward fixture must be granted");

            // The duration of 100 ticks only needs to outlast the synchronous checks that follow.
            target.m_7292_(new MobEffectInstance(ModEffects.FROZEN.get(), 100));
            helper.m_246336_(
                    !target.m_21023_(ModEffects.FROZEN.get()),
                    "A warded body must refuse the FROZEN effect (the easter egg the owner asked for)");

            IceShellEntity shell = new IceShellEntity(level, target);
            // The spawn result is not checked, since a warded target rejects the shell. The next
            // check requires both that no restraint exists and that the shell is already removed.
            level.m_7967_(shell);
            helper.m_246336_(
                    !IceShellRestraintHandler.isRestrained(target) && shell.m_213877_(),
                    "A warded body must also refuse the shell itself");

            // The lapse is forced through the test hook, so the same target is reused rather than
            // spawning a new, unwarded one.
            SpiritUnbindingHandler.expireWardForGameTest(target);
            target.m_7292_(new MobEffectInstance(ModEffects.FROZEN.get(), 100));
            helper.m_246336_(
                    target.m_21023_(ModEffects.FROZEN.get()),
                    "Once the ward lapses the effect applies again");
            // The reapplied effect is removed before success so that it does not outlive the test.
            target.m_21195_(ModEffects.FROZEN.get());
            helper.m_177412_();
        } finally {
            // The ward is cleared here too, because an early failure can leave it active.
            SpiritUnbindingHandler.clearWard(target);
            IceShellRestraintHandler.clearTargetRuntime(level, target);
            target.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = NPC_BATCH,
            m_177047_ = 2L, m_177042_ = 200)
    public static void frozenNpcKnowingClearMindFreesItselfWhileOneWithoutStaysFrozen(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // All three NPCs start with the same Qi. That is why the helpless NPC's unchanged balance
        // proves it was never charged.
        long qi = 5000L;
        WanderingCultivatorEntity cleanser = FrostMirrorArmorGameTestFixtures.createNpc(
                helper, level, new BlockPos(3, 3, 3), "clear-mind npc",
                Realm.GOLDEN_CORE, qi, Spell.CLEAR_MIND);
        WanderingCultivatorEntity tickCleanser = FrostMirrorArmorGameTestFixtures.createNpc(
                helper, level, new BlockPos(6, 3, 3), "tick-driven clear-mind npc",
                Realm.GOLDEN_CORE, qi, Spell.CLEAR_MIND);
        // No spell list is passed here, which leaves this NPC without Clear Mind as the control
        // case.
        WanderingCultivatorEntity helpless = FrostMirrorArmorGameTestFixtures.createNpc(
                helper, level, new BlockPos(9, 3, 9), "helpless npc",
                Realm.GOLDEN_CORE, qi);

        // Each shell targets its own NPC. Shell A is cured by a direct call, shell T by the NPC's
        // own tick, and shell B must hold.
        IceShellEntity shellA = new IceShellEntity(level, cleanser);
        IceShellEntity shellT = new IceShellEntity(level, tickCleanser);
        IceShellEntity shellB = new IceShellEntity(level, helpless);

        // The flag lives in an array so the lambda can change it. Cleanup can be reached from the
        // 2-tick failure path, the 40-tick finally and the outer catch, and the flag stops it from
        // running twice.
        boolean[] finished = new boolean[] { false };
        Runnable cleanup = () -> {
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {
                    cleanser, tickCleanser, helpless }) {
                IceShellRestraintHandler.clearTargetRuntime(level, npc);
                npc.m_146870_();
            }
            for (IceShellEntity shell : new IceShellEntity[] { shellA, shellT, shellB }) {
                if (!shell.m_213877_()) {
                    shell.m_146870_();
                }
            }
        };
        try {
            helper.m_246336_(
                    level.m_7967_(shellA) && level.m_7967_(shellT)
                            && level.m_7967_(shellB),
                    "All three shells must enter the level");
            helper.m_246336_(
                    IceShellRestraintHandler.isRestrained(cleanser) && IceShellRestraintHandler.isRestrained(tickCleanser)
                            && IceShellRestraintHandler.isRestrained(helpless)
                            && cleanser.m_21023_(ModEffects.FROZEN.get()),
                    "All NPCs start frozen with the mirror present");
            // Only the cleanser and the helpless NPC are compared. The tick-driven NPC is built
            // with the same spell list as the cleanser.
            helper.m_246336_(
                    NpcSpellCaster.knows(cleanser, Spell.CLEAR_MIND)
                            && !NpcSpellCaster.knows(helpless, Spell.CLEAR_MIND),
                    "Fixture knowledge must differ exactly by Clear Mind");

            // The rescue attempt must return false, leave the restraint in place and keep Qi at
            // exactly the starting amount.
            helper.m_246336_(
                    !NpcSpellCaster.trySelfRescue(helpless)
                            && IceShellRestraintHandler.isRestrained(helpless)
                            && helpless.getCurrentQi() == qi,
                    "An NPC without any cleanse spell must stay frozen and pay nothing");

            // Qi is read just before the cast, so the check only requires a drop, not a specific
            // cost.
            long qiBefore = cleanser.getCurrentQi();
            helper.m_246336_(
                    NpcSpellCaster.trySelfRescue(cleanser),
                    "A frozen NPC that knows Clear Mind must cast the cleanse on itself");
            helper.m_246336_(
                    !cleanser.m_21023_(ModEffects.FROZEN.get())
                            && cleanser.getCurrentQi() < qiBefore,
                    "The self-cleanse must drop the mirror and spend Qi; qi="
                            + cleanser.getCurrentQi() + " before=" + qiBefore);
            // A second attempt inside the cooldown must not charge again.
            long afterFirst = cleanser.getCurrentQi();
            // The return value is ignored. The check that follows pins only that Qi did not
            // change.
            NpcSpellCaster.trySelfRescue(cleanser);
            helper.m_246336_(
                    cleanser.getCurrentQi() == afterFirst,
                    "A second attempt inside the cooldown must not charge again");

            // This block never declares success; it only cleans up and rethrows if its check
            // fails. The 40-tick block finishes the test.
            helper.m_177306_(2L, () -> {
                try {
                    helper.m_246336_(
                            !IceShellRestraintHandler.isRestrained(cleanser)
                                    && shellA.m_213877_(),
                            "The cure must release the shell on the following tick");
                } catch (RuntimeException failure) {
                    cleanup.run();
                    throw failure;
                }
            });

            // The tick-driven NPC must free itself without a direct call.
            helper.m_177306_(40L, () -> {
                try {
                    helper.m_246336_(
                            !IceShellRestraintHandler.isRestrained(tickCleanser)
                                    && !tickCleanser.m_21023_(ModEffects.FROZEN.get()),
                            "A frozen NPC that knows Clear Mind must free itself from its own tick; restrained="
                                    + IceShellRestraintHandler.isRestrained(tickCleanser));
                    helper.m_246336_(
                            IceShellRestraintHandler.isRestrained(helpless),
                            "An NPC without a cleanse spell stays frozen");
                    helper.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException failure) {
            cleanup.run();
            throw failure;
        }
    }


    /**
     * A cure inside a live Permafrost domain only lasts until the domain
     * refreezes the body. With the spirit unlock ward up, the domain must
     * neither freeze the body nor leave the FROZEN mirror on it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = PERMAFROST_BATCH,
            m_177047_ = 2L, m_177042_ = 160)
    public static void permafrostRefreezesAfterACureButTheSpiritUnlockWardHolds(GameTestHelper helper) {
        ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        ServerPlayer caster = PermafrostDomainGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000001533", "FrozenPermafrost",
                new BlockPos(6, 3, 7), 200L);
        Zombie target = PermafrostDomainGameTestFixtures.zombie(
                helper, level, new BlockPos(8, 3, 7), "domain target");
        // The domain is held in a one-element array because it is assigned after the cleanup
        // lambda is built. If the cast throws, cleanup receives null.
        PermafrostDomainEntity[] domain = new PermafrostDomainEntity[] { null };
        boolean[] finished = new boolean[] { false };
        Runnable cleanup = () -> {
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            SpiritUnbindingHandler.clearWard(target);
            PermafrostDomainGameTestSupport.cleanup(level, caster, domain[0], target);
        };
        try {
            domain[0] = PermafrostDomainGameTestSupport.cast(helper, caster);
            // The domain is processed before the first check so that it has already frozen the
            // body standing inside it.
            PermafrostDomainGameTestSupport.process(level, 6);
            helper.m_246336_(
                    PermafrostDomainHandler.isFrozenByPermafrost(target)
                            && target.m_21023_(ModEffects.FROZEN.get()),
                    "Standing in the domain must freeze the body and mirror the FROZEN effect");
            // Exactly one carrier is expected. It is kept so that a later check can require the
            // refreeze to use a different instance.
            java.util.List<IceShellEntity> before =
                    IceShellRestraintHandler.controllerShellsForTarget(level, target);
            helper.m_246336_(
                    before.size() == 1,
                    "One Permafrost carrier must hold the body; got " + before.size());
            IceShellEntity firstShell = before.get(0);

            // Cure the mirrored effect directly.
            target.m_21195_(ModEffects.FROZEN.get());
            // Three ticks after the cure, the old carrier must be gone. More domain processing
            // must then bring a new carrier. Finally the ward is granted and the mirror stripped
            // again, to set up the 8-tick check.
            helper.m_177306_(3L, () -> {
                try {
                    helper.m_246336_(
                            firstShell.m_213877_(),
                            "Curing the effect must retire the carrier that held the body");
                    // Inside a live domain the body must be refrozen by a
                    // fresh carrier.
                    PermafrostDomainGameTestSupport.process(level, 3);
                    java.util.List<IceShellEntity> after =
                            IceShellRestraintHandler.controllerShellsForTarget(level, target);
                    helper.m_246336_(
                            PermafrostDomainHandler.isFrozenByPermafrost(target)
                                    && target.m_21023_(ModEffects.FROZEN.get())
                                    && after.size() == 1 && after.get(0) != firstShell,
                            "A cure inside a live domain is only a moment: the domain must re-freeze with a fresh carrier; frozen="
                                    + PermafrostDomainHandler.isFrozenByPermafrost(target)
                                    + " carriers=" + after.size());

                    // Grant the ward and remove the mirror again. A warded
                    // body must never be refrozen here.
                    SpiritUnbindingHandler.grantWard(target);
                    // The mirror is removed again after the ward is granted, so that the next
                    // processing pass starts from a free, warded body.
                    target.m_21195_(ModEffects.FROZEN.get());
                } catch (RuntimeException failure) {
                    cleanup.run();
                    throw failure;
                }
            });

            // This runs after the 3-tick block, so the ward is already up. Six more processing
            // passes must neither refreeze the body nor restore the mirror.
            helper.m_177306_(8L, () -> {
                try {
                    PermafrostDomainGameTestSupport.process(level, 6);
                    helper.m_246336_(
                            !PermafrostDomainHandler.isFrozenByPermafrost(target)
                                    && !IceShellRestraintHandler.isRestrained(target)
                                    && !target.m_21023_(ModEffects.FROZEN.get()),
                            "A warded body inside a live domain must stay free of the freeze and its mirror");
                    helper.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException failure) {
            cleanup.run();
            throw failure;
        }
    }

}
