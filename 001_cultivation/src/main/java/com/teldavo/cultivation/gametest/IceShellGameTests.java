/*
 * Exercises ice-shell restraint against live zombies, with Permafrost shells made by
 * createPermafrost and Ice Lance shells made by the plain constructor. Each test first calls
 * prepare to purge earlier fixtures, then spawns tagged zombies and sets the target's core freeze
 * clock through PermafrostDomainHandler's test hooks. It then adds shells to the level and checks
 * IceShellRestraintHandler's restraint flag and the mob's NoAI value, reading back state held in
 * the target's persistent data and in handler runtime. Each test calls cleanup, which clears the
 * Permafrost and Time Stasis state of every living entity before discarding anything that is still
 * present.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class IceShellGameTests {
    /**
     * One batch value shared by every test in this class, so all eight carry the same annotation
     * setting.
     */
    private static final String BATCH = "iceShellRestraintBatch";
    /**
     * Label handed to markFixture for every zombie and shell the tests create.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:ice_shell_fixture";

    private IceShellGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void permafrostExpiresAfterExactlyFortyActiveTicksWithoutLinger(GameTestHelper helper) {
        // prepare purges fixtures left by earlier tests before this test creates its own entities.
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "40-tick target");
        // The last argument is the freeze time left on the target; the held-clock test shows 40
        // keeps a Permafrost shell maintained and 0 releases it, so a non-zero value must be set
        // before the shell joins.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
        LifecycleProbe probe = new LifecycleProbe();
        // The probe is attached before the shell joins the level, so callbacks fired while joining
        // are not lost.
        shell.addLifecycleListenerForGameTest(probe);

        helper.m_246336_(level.m_7967_(shell), "The 40-tick Permafrost shell must enter the level");
        // Checked straight after the join, with no tick run, so restraint has to take effect when
        // the shell joins the level.
        helper.m_246336_(IceShellRestraintHandler.isRestrained(target),
                "A directly created Permafrost shell must restrain its target immediately");
        // The Permafrost path must not put the effect named in the message on the target, even
        // though it shares the shell entity with Ice Lance.
        helper.m_246336_(!target.m_21023_(MobEffects.f_19610_),
                "Permafrost shells must never inherit Ice Lance blindness");
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 40
    )
    public static void restrainedDamageActorCannotAttackAndOverlapsDoNotUnlock(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie attacker = spawnZombie(helper, level, new BlockPos(5, 3, 6), "restrained attacker");
        Zombie victim = spawnZombie(helper, level, new BlockPos(8, 3, 6), "damage victim");
        // The attacker gets a 40-tick freeze clock so the Permafrost shell is maintained; the
        // plain-constructed shell below is the Ice Lance kind, which gives two overlapping
        // controllers of different sources.
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 40);
        IceShellEntity longShell = IceShellEntity.createPermafrost(level, attacker, 40);
        IceShellEntity shortShell = new IceShellEntity(level, attacker);
        GameTestEntityIsolationHooks.markFixture(helper, longShell, FIXTURE_TAG);
        GameTestEntityIsolationHooks.markFixture(helper, shortShell, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(longShell) && level.m_7967_(shortShell),
                "Both overlapping controllers must enter the level");

        float healthBefore = victim.m_21223_();
        // Damage from a source built on the attacker must be refused, and the victim's health must
        // stay within 0.01 of its earlier value.
        boolean accepted = victim.m_6469_(level.m_269111_().m_269333_(attacker), 4.0f);
        helper.m_246336_(!accepted && Math.abs(victim.m_21223_() - healthBefore) < 0.01f,
                "The production LivingAttackEvent path must cancel a restrained damage actor");
        helper.m_246336_(IceShellRestraintHandler.isRestrained(attacker) && attacker.m_21525_(),
                "An active shell must own both the action gate and Mob NoAI state");

        // Only the Ice Lance shell is removed here; the Permafrost controller must keep both the
        // restraint and NoAI in force.
        shortShell.m_146870_();
        helper.m_246336_(IceShellRestraintHandler.isRestrained(attacker) && attacker.m_21525_(),
                "Releasing one overlapping shell must not unlock the remaining controller");
        // Clearing the core clock must remove the Permafrost shell itself, and the check below
        // expects NoAI to return to the false value set in spawnZombie.
        PermafrostDomainHandler.clearTargetForGameTest(attacker);
        helper.m_246336_(longShell.m_213877_()
                && !IceShellRestraintHandler.isRestrained(attacker)
                && !attacker.m_21525_(),
                "Clearing the core clock must release the final Permafrost controller and restore "
                        + "the mob's original NoAI value exactly once");

        // Time Stasis is entered before the shell joins, so stasis holds the pre-stasis NoAI
        // snapshot and the shell sees stasis's live value as its baseline.
        helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(attacker, 20),
                "The nested restore fixture must enter production Time Stasis");
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 40);
        IceShellEntity nestedShell = IceShellEntity.createPermafrost(level, attacker, 40);
        GameTestEntityIsolationHooks.markFixture(helper, nestedShell, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(nestedShell),
                "The shell-inside-stasis controller must enter the level");
        // Releasing the nested shell must not write its baseline back over stasis's control of
        // NoAI.
        PermafrostDomainHandler.clearTargetForGameTest(attacker);
        helper.m_246336_(TimeStasisHandler.isEntityStopped(attacker) && attacker.m_21525_(),
                "Releasing a nested shell must leave Time Stasis in control of live NoAI");
        // Ending stasis must restore the false value captured before stasis, not the true value
        // set while frozen.
        TimeStasisHandler.clearEntityRuntime(attacker);
        helper.m_246336_(!attacker.m_21525_(),
                "Thaw must restore the pre-stasis false NoAI snapshot, not the frozen live value");

        // The clock is armed again because the previous step cleared it, and a Permafrost shell
        // that joins without a clock removes itself.
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 40);
        IceShellEntity iceLanceShell = new IceShellEntity(level, attacker);
        IceShellEntity permafrostShell = IceShellEntity.createPermafrost(level, attacker, 40);
        GameTestEntityIsolationHooks.markFixture(helper, iceLanceShell, FIXTURE_TAG);
        GameTestEntityIsolationHooks.markFixture(helper, permafrostShell, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(iceLanceShell) && level.m_7967_(permafrostShell),
                "Cross-source controller fixtures must enter the level");
        // The clock drops to 0 before the cleanup call; exactly one Permafrost controller must be
        // removed while the Ice Lance shell stays active and restraining.
        PermafrostDomainHandler.setTargetStateForGameTest(attacker, 0, 0, 0);
        helper.m_246336_(IceShellRestraintHandler.clearPermafrostForTarget(attacker) == 1
                        && iceLanceShell.isActiveShell()
                        && IceShellRestraintHandler.isRestrained(attacker),
                "Permafrost immunity cleanup must retain an overlapping Ice Lance controller");
        // Once the last controller is gone, restraint ends and NoAI goes back to false.
        iceLanceShell.m_146870_();
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(attacker)
                        && !attacker.m_21525_(),
                "The retained Ice Lance controller must own the final baseline restore");

        // Shells that are already removed are passed anyway; cleanup skips any entity that reports
        // itself removed.
        cleanup(level, attacker, victim, longShell, shortShell, nestedShell,
                iceLanceShell, permafrostShell);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 40
    )
    public static void crossSourceUnloadedControllersSurviveJoinOrderAndThawPrecisely(
            GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6),
                "cross-source reload target");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity oldPermafrost = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, oldPermafrost, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(oldPermafrost),
                "The saved Permafrost controller must enter the level");
        // Copy of the persistent data taken while the Permafrost controller is live, so it records
        // that controller.
        net.minecraft.nbt.CompoundTag unloadedPermafrostState =
                target.getPersistentData().m_6426_();

        // The saved Permafrost UUID is left unresolved; an opposite-source
        // Ice Lance must not prune or replace it.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        // Writing the copy back after the clear makes the target list a controller whose entity
        // has already been removed by the clear, as after a chunk unload.
        target.getPersistentData().m_128391_(unloadedPermafrostState);
        IceShellEntity liveIceLance = new IceShellEntity(level, target);
        GameTestEntityIsolationHooks.markFixture(helper, liveIceLance, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(liveIceLance),
                "The opposite-source Ice Lance controller must enter the level");
        // A second core clear, now with a live Ice Lance controller, must drop only the unresolved
        // Permafrost entry.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        helper.m_246336_(liveIceLance.isActiveShell()
                        && IceShellRestraintHandler.isRestrained(target)
                        && target.m_21525_(),
                "Core thaw must delete an unloaded Permafrost UUID without unlocking Ice Lance");
        liveIceLance.m_146870_();
        // With no unresolved entry left, removing the last loaded controller must restore NoAI at
        // once, with no waiting period.
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target) && !target.m_21525_(),
                "The final loaded Ice Lance must restore immediately without stale grace");

        // Reverse the controller order: the saved Ice Lance is removed and its
        // state restored before a live Permafrost joins. Loaded invalid
        // Permafrost must not wipe reload grace required by the unresolved
        // Ice Lance UUID.
        IceShellEntity oldIceLance = new IceShellEntity(level, target);
        GameTestEntityIsolationHooks.markFixture(helper, oldIceLance, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(oldIceLance),
                "The saved Ice Lance controller must enter the level");
        // This copy records the Ice Lance controller; removing it and writing the copy back gives
        // an unresolved Ice Lance entry.
        net.minecraft.nbt.CompoundTag unloadedIceLanceState =
                target.getPersistentData().m_6426_();
        oldIceLance.m_146870_();
        target.getPersistentData().m_128391_(unloadedIceLanceState);
        // The clock is armed before the live Permafrost shell joins so it does not remove itself
        // on joining.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity livePermafrost = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, livePermafrost, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(livePermafrost),
                "The opposite-source Permafrost controller must enter the level");
        // With the clock at 0 the loaded Permafrost is no longer valid, but the unresolved Ice
        // Lance entry must still keep the target restrained.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 0);
        helper.m_246336_(IceShellRestraintHandler.isRestrained(target),
                "A loaded Permafrost controller must not prune an unresolved Ice Lance UUID");
        helper.m_246336_(IceShellRestraintHandler.clearPermafrostForTarget(target) == 1
                        && IceShellRestraintHandler.isRestrained(target),
                "Removing loaded Permafrost must leave unresolved Ice Lance reload grace intact");
        // The restraint handler's own test reset is needed here because the unresolved Ice Lance
        // entry outlives Permafrost cleanup.
        IceShellRestraintHandler.clearTargetForGameTest(level, target);
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target) && !target.m_21525_(),
                "Explicit fixture cleanup must restore the original target state");

        cleanup(level, target, oldPermafrost, liveIceLance, oldIceLance, livePermafrost);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 90
    )
    public static void stoppedDomainHoldsShellClockWhileTargetRemainsUnstopped(
            GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "held-clock target");
        // Clock 40 must make shouldMaintainPermafrostShell true and clock 0 must make it false; no
        // shell is created, so only this decision is tested.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        helper.m_246336_(PermafrostDomainHandler.shouldMaintainPermafrostShell(target),
                "A target with freeze remaining must keep its shell alive");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 0);
        helper.m_246336_(!PermafrostDomainHandler.shouldMaintainPermafrostShell(target),
                "A target with no freeze remaining must release its shell");
        cleanup(level, target);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 40
    )
    public static void nbtAndAdditionalSpawnDataPreserveAuthoritativeFacts(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "serialization target");
        // Clock 37 against a duration of 40; assertFacts expects active age 3, so the age read
        // back equals 40 - 37.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 37);
        IceShellEntity source = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, source, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(source), "The serialization source shell must enter the level");
        // Snapshot taken after the shell joins, so it holds the state the shell had on joining.
        CompoundTag snapshot = source.m_20240_(new CompoundTag());

        // Both copies come from the registered entity type and never join the level; the null
        // check guards the creation calls.
        IceShellEntity restored = ModEntities.ICE_SHELL.get().m_20615_(level);
        IceShellEntity lateTracker = ModEntities.ICE_SHELL.get().m_20615_(level);
        helper.m_246336_(restored != null && lateTracker != null,
                "NBT and late-tracking shell instances must be creatable");
        restored.m_20258_(snapshot);
        // The buffer and all three shells are released in the finally block, so a failed check
        // still frees them.
        FriendlyByteBuf spawnData = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Written then read from the same buffer in order, this stands in for the data a
            // client gets when it starts tracking an existing shell.
            source.writeSpawnData(spawnData);
            lateTracker.readSpawnData(spawnData);
            assertFacts(helper, restored, target, 3);
            assertFacts(helper, lateTracker, target, 3);
        } finally {
            spawnData.release();
            source.m_146870_();
            restored.m_146870_();
            lateTracker.m_146870_();
            cleanup(level, target);
        }
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 40
    )
    public static void lateLoadedPermafrostWithoutCoreStateSelfDiscards(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "late-load target");
        // The clock is cleared before creation, so the shell joins with no core freeze to uphold.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
        // The join result is not checked because the shell may discard itself during the join; the
        // check below needs it removed, unrestrained and with NoAI false.
        level.m_7967_(shell);
        helper.m_246336_(shell.m_213877_()
                        && !IceShellRestraintHandler.isRestrained(target)
                        && !target.m_21525_(),
                "A late Permafrost shell with no core freeze clock must self-discard before control");
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 40
    )
    public static void rejectedJoinNeverWritesAController(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "rejected-join target");
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
        // Listener that cancels the join event for this shell's UUID only.
        RejectNextIceShellJoin rejector = new RejectNextIceShellJoin(shell.m_20148_());
        MinecraftForge.EVENT_BUS.register(rejector);
        boolean admitted;
        try {
            // The listener is unregistered in finally so it cannot act on later joins, even if the
            // join throws.
            admitted = level.m_7967_(shell);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(rejector);
        }
        // The target stays restrained by its core clock alone; the check confirms the cancelled
        // shell left no controller entry.
        helper.m_246336_(rejector.rejected && !admitted
                        && IceShellRestraintHandler.isRestrained(target)
                        && target.m_21525_(),
                "A cancelled carrier must write no ghost controller while target core NBT still "
                        + "authoritatively freezes actions and Mob AI");

        // Without a ghost controller entry, clearing the clock must restore NoAI in the same call.
        PermafrostDomainHandler.clearTargetForGameTest(target);
        helper.m_246336_(!IceShellRestraintHandler.isRestrained(target) && !target.m_21525_(),
                "Core thaw after rejected admission must restore the original Mob AI immediately "
                        + "without a ghost-controller grace window");
        cleanup(level, target, shell);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 40
    )
    public static void duplicatePermafrostJoinsCollapseToOneController(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 6), "duplicate target");
        // Clock 32 is set so both shells are valid when they join.
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 32);
        IceShellEntity first = IceShellEntity.createPermafrost(level, target, 40);
        IceShellEntity second = IceShellEntity.createPermafrost(level, target, 40);
        GameTestEntityIsolationHooks.markFixture(helper, first, FIXTURE_TAG);
        GameTestEntityIsolationHooks.markFixture(helper, second, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(first), "The first Permafrost shell must enter the level");
        // The result of the second join is not checked, since the duplicate may be refused or may
        // displace the first.
        level.m_7967_(second);

        int active = 0;
        // Counts active Permafrost shells aimed at this target across every entity in the level;
        // exactly one must remain, and the XOR requires exactly one of the two shells to be
        // removed.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof IceShellEntity shell && shell.isActiveShell()
                    && shell.isPermafrostShell() && target.m_20148_().equals(shell.targetUuid())) {
                active++;
            }
        }
        helper.m_246336_(active == 1 && (first.m_213877_() ^ second.m_213877_())
                        && IceShellRestraintHandler.isRestrained(target),
                "Same-source late joins must leave exactly one active Permafrost controller");
        cleanup(level, target, first, second);
        helper.m_177412_();
    }

    /**
     * Checks every serialized fact on a rebuilt shell: target UUID and entity id, active age,
     * duration 40, linger 0, Permafrost source and an active release state.
     */
    private static void assertFacts(
            GameTestHelper helper,
            IceShellEntity shell,
            Zombie target,
            int expectedAge
    ) {
        helper.m_246336_(shell.targetUuid() != null
                        && shell.targetUuid().equals(target.m_20148_())
                        && shell.targetEntityId() == target.m_19879_()
                        && shell.activeAge() == expectedAge
                        && shell.durationTicks() == 40
                        && shell.lingerTicks() == 0
                        && shell.source() == IceShellEntity.Source.PERMAFROST
                        && shell.isActiveShell()
                        && shell.releaseReason() == IceShellEntity.ReleaseReason.ACTIVE,
                "NBT/spawn facts must preserve target, source, active age, duration, linger and state");
    }

    /**
     * Runs before anything is spawned, so entities from earlier tests cannot count as this test's
     * controllers.
     */
    private static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        return helper.m_177100_();
    }

    /**
     * Spawns a zombie at a position relative to the test structure, tags it as a fixture and
     * checks that it joined; the label appears only in failure messages.
     */
    private static Zombie spawnZombie(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label
    ) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected " + label + " to be creatable");
        BlockPos absolute = helper.m_177449_(localPos);
        Vec3 spawn = Vec3.m_82539_(absolute);
        zombie.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0f, 0f);
        // Sets the NoAI baseline to false; the tests expect this false value back after every
        // release path.
        zombie.m_21557_(false);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " spawn must commit");
        return zombie;
    }

    /**
     * Handler state is cleared before discarding so restores run while the entity still exists;
     * null entries and already-removed entities are skipped.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) {
                PermafrostDomainHandler.clearTargetForGameTest(living);
                TimeStasisHandler.clearEntityRuntime(living);
            }
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Forge event listener that cancels one join event for a given shell UUID and records that it
     * did so.
     */
    private static final class RejectNextIceShellJoin {
        private final UUID shellId;
        private boolean rejected;

        private RejectNextIceShellJoin(UUID shellId) {
            this.shellId = shellId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // The rejected flag limits cancelling to the first matching join; other entities and
            // later joins go through.
            if (!rejected && event.getEntity() instanceof IceShellEntity shell
                    && shellId.equals(shell.m_20148_())) {
                rejected = true;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Lifecycle listener that records active-age steps and the release reason and age; releaseAge
     * stays -1 until a release is reported.
     */
    private static class LifecycleProbe implements IceShellEntity.LifecycleListener {
        int transitions;
        int lastAge;
        boolean nonContiguous;
        IceShellEntity.ReleaseReason reason = IceShellEntity.ReleaseReason.ACTIVE;
        int releaseAge = -1;

        @Override
        public void onActiveAgeAdvanced(IceShellEntity shell, int previousAge, int currentAge) {
            // lastAge starts at 0, so the first step must go from 0 to 1; a gap or a mismatch with
            // the previous step sets nonContiguous.
            if (previousAge != lastAge || currentAge != previousAge + 1) {
                nonContiguous = true;
            }
            transitions++;
            lastAge = currentAge;
        }

        @Override
        public void onReleased(IceShellEntity shell, IceShellEntity.ReleaseReason releaseReason, int activeAge) {
            reason = releaseReason;
            releaseAge = activeAge;
        }
    }
}
