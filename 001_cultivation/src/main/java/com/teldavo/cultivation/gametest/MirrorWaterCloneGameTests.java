/*
 * Runs in-world game tests for the Mirror Water Clone spell, driving the production cast path
 * through CastSpellPacket.tryExecuteActiveSpell and then checking Qi spending, clone placement and
 * inertness, recast replacement, and the health-threshold swap under several damage sources. Each
 * test builds its level and fake players through MirrorWaterCloneGameTestSupport and
 * MirrorWaterCloneGameTestFixtures, then passes boolean conditions with failure messages to
 * helper.m_246336_. Cleanup runs in a finally or catch block so a failing test still releases its
 * players and clones. The threshold tests share one arithmetic: the messages' percentages fit a
 * 40-point maximum, where 16 health is 40%, 12 is 30% and 11 is 27.5%, with each threshold owner
 * starting at 20.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Production-path checks for the per-player Qi-cost controller and the shared defensive-health gate.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MirrorWaterCloneGameTests {
    /**
     * Private so the class only serves as a static holder of annotated test methods and is never
     * instantiated.
     */
    private MirrorWaterCloneGameTests() {
    }

    /**
     * The two tests in mirrorWaterCloneCoreBatch cover the cast itself; the ruling batch covers
     * the damage-threshold swap.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneCoreBatch",
            m_177042_ = 55,
            m_177047_ = 2L
    )
    public static void definitionCostControllerAndFixedIntangibilityAreExact(GameTestHelper helper) {
        // Prepares the level before any fixture spawns a player into it.
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer caster = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011421", "MirrorDefinition",
                new BlockPos(5, 3, 7), 0.0F
        );
        // Seeds the caster with 100 Qi and the spell, so the later Qi checks can be computed from
        // a known starting balance.
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, caster, 100L, Spell.MIRROR_WATER_CLONE
        );
        // Captured before casting so later checks can tell whether the owner moved, both at the
        // cast and over the five ticks.
        Vec3 ownerStart = caster.m_20182_();

        // Declared outside the try because the tick loop below needs the clone and anchor after
        // the try completes.
        MirrorWaterCloneEntity clone;
        Vec3 anchor;
        try {
            // Runs the static definition checks first, so the cost that the Qi check relies on is
            // confirmed before it is spent.
            assertDefinition(helper);
            helper.m_246336_(
                    CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MIRROR_WATER_CLONE),
                    "The production player cast must commit before Qi deduction"
            );
            // Fetches the caster's active clone; the message ties a successful paid cast to
            // exactly one such clone.
            clone = MirrorWaterCloneGameTestSupport.requireEffect(
                    helper, caster, "The paid cast must expose one authoritative clone"
            );
            MirrorWaterCloneGameTestSupport.markEffect(helper, clone);
            // Anchor is read right after the cast so the tick loop can confirm the clone never
            // drifts from it.
            anchor = clone.m_20182_();
            // Worked numbers: 100 Qi minus the qiCost of 24 leaves 76, and the clone must sit 1.5
            // blocks from the owner's start horizontally, within 1.0E-5.
            helper.m_246336_(
                    data.getCurrentQi() == 76L
                            && Math.abs(MirrorWaterCloneGameTestSupport.horizontalDistance(ownerStart, anchor)
                            - 1.5) < 1.0E-5D,
                    "A production cast must spend exactly 24 Qi and anchor 1.5 blocks aside"
            );

            // Every one of the five calls must come back false, including the hurt call with 999
            // damage, for the clone to count as having no target, hit, push or collision surface.
            helper.m_246336_(
                    !clone.m_6087_()
                            && !clone.m_6097_()
                            && !clone.m_6094_()
                            && !clone.m_5829_()
                            && !clone.m_6469_(level.m_269111_().m_269264_(), 999.0F),
                    "The clone must expose no target, hit, push, or collision surface"
            );
        } catch (RuntimeException | Error failure) {
            // The cleanup lambda and tick loop are only built after this try, so a failure inside
            // it must release the clone and player here before rethrowing.
            MirrorWaterCloneEntity spawned = MirrorWaterCloneHandler.activeEffect(caster);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, caster);
            if (spawned != null && !spawned.m_213877_()) {
                spawned.m_146870_();
            }
            throw failure;
        }
        // The probe records the clone's lifecycle while ticks run; it is attached before runUntil
        // and detached in cleanup.
        MirrorWaterCloneGameTestSupport.LifecycleProbe probe =
                new MirrorWaterCloneGameTestSupport.LifecycleProbe(null);
        clone.addLifecycleListenerForGameTest(probe);
        // A one-element array acts as a mutable flag that can be shared with runUntil and its
        // lambdas.
        boolean[] finished = {false};
        // Detaches the probe before cleaning up the player, then removes the clone only when the
        // m_213877_ check is false.
        Runnable cleanup = () -> {
            clone.removeLifecycleListenerForGameTest(probe);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, caster);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        };
        MirrorWaterCloneGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            // Keeps returning false until the probe has seen at least five ages, so the checks
            // below run only after five ticks.
            if (probe.lastAge < 5) {
                return false;
            }
            // Requires exactly five contiguous transitions with both clone and owner still within
            // 1.0E-6 of their recorded positions, proving the clone stays fixed and the owner is
            // not moved.
            helper.m_246336_(
                    clone.isActivePhase()
                            && !probe.nonContiguous
                            && probe.transitionCount == 5
                            && clone.m_20182_().m_82557_(anchor) < 1.0E-6D
                            && caster.m_20182_().m_82557_(ownerStart) < 1.0E-6D,
                    "Five authoritative ticks must keep owner and fixed clone stationary"
            );
            return true;
        });
    }

    /**
     * Checks the spell's enum facts, including lookup by id and a zero damage value, and that the
     * entity registration's path is mirror_water_clone.
     */
    private static void assertDefinition(GameTestHelper helper) {
        helper.m_246336_(
                Spell.byId("mirror_water_clone") == Spell.MIRROR_WATER_CLONE
                        && Spell.MIRROR_WATER_CLONE.type() == SpellType.ACTIVE
                        && Spell.MIRROR_WATER_CLONE.element() == SpellElement.WATER
                        && Spell.MIRROR_WATER_CLONE.tier() == ItemTier.HIGH
                        && Spell.MIRROR_WATER_CLONE.damage() == 0
                        && Spell.MIRROR_WATER_CLONE.qiCost() == 24,
                "Mirror Water Clone enum facts must match SPEC 09"
        );
        helper.m_246336_(
                ModEntities.MIRROR_WATER_CLONE.getId() != null
                        && "mirror_water_clone".equals(ModEntities.MIRROR_WATER_CLONE.getId().m_135815_()),
                "The saveable Mirror Water Clone controller must be registered"
        );
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneCoreBatch",
            m_177042_ = 35,
            m_177047_ = 2L
    )
    public static void recastReplacesOldCloneAndLeavesExactlyOneActive(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer caster = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011422", "MirrorRecast",
                new BlockPos(5, 3, 7), 0.0F
        );
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, caster, 100L, Spell.MIRROR_WATER_CLONE
        );
        // Null until assigned so the finally block can skip clones that were never created when an
        // earlier step fails.
        MirrorWaterCloneEntity first = null;
        MirrorWaterCloneEntity second = null;
        try {
            // The spell-book item may be null; both cooldown checks require it to be non-null
            // before passing.
            Item book = ModItems.spellBookItem(Spell.MIRROR_WATER_CLONE);
            helper.m_246336_(
                    CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MIRROR_WATER_CLONE),
                    "The first paid cast must succeed"
            );
            first = MirrorWaterCloneGameTestSupport.requireEffect(helper, caster, "The first clone must exist");
            MirrorWaterCloneGameTestSupport.markEffect(helper, first);
            // Sampled between the two casts so the test shows the first cast left no spell-book
            // cooldown, not just the final state.
            boolean clearAfterFirstCast = book != null && !caster.m_36335_().m_41519_(book);

            helper.m_246336_(
                    CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MIRROR_WATER_CLONE),
                    "Recast must succeed"
            );
            second = MirrorWaterCloneGameTestSupport.requireEffect(helper, caster, "The replacement clone must exist");
            MirrorWaterCloneGameTestSupport.markEffect(helper, second);
            // Worked numbers: two paid casts take 24 each, so 100 becomes 52; the first clone must
            // be marked REPLACED while the second is active and is the handler's single current
            // effect.
            helper.m_246336_(
                    first != second
                            && first.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.REPLACED
                            && second.isActivePhase()
                            && MirrorWaterCloneHandler.activeEffect(caster) == second
                            && data.getCurrentQi() == 52L
                            && clearAfterFirstCast
                            && !caster.m_36335_().m_41519_(book),
                    "Consecutive casts must spend again, replace the old clone, keep one active,"
                            + " and never apply a spell-book cooldown"
            );
            // Reached only after every check above has been made.
            helper.m_177412_();
        } finally {
            // Player cleanup runs before either clone is removed, and each clone is handled on its
            // own so one missing clone does not stop the other.
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, caster);
            if (first != null && !first.m_213877_()) {
                first.m_146870_();
            }
            if (second != null && !second.m_213877_()) {
                second.m_146870_();
            }
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch",
            m_177042_ = 35,
            m_177047_ = 2L
    )
    public static void externalDamageBelowThirtySwapsThenAllowsImmediateRecast(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        // A threshold player is built with the argument 5; health checks below show the owner
        // starting at 20.
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.thresholdPlayer(
                helper, level, "00000000-0000-0000-0000-000000011423", "MirrorExternal", 5
        );
        // A separate player stands as the external attacker so the damage source is attributed to
        // someone other than the owner.
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper, level, "00000000-0000-0000-0000-000000011434",
                "MirrorExternalActor", new BlockPos(7, 3, 7)
        );
        // Both start positions are taken after the cast so the swap check can compare each one
        // against the other's start.
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        Vec3 ownerStart = owner.m_20182_();
        Vec3 cloneStart = clone.m_20182_();
        try {
            // A 9-point hit would project 20 to 11, which is 27.5% of 40 and below the 30% line,
            // so the swap should fire and health should stay at 20.
            boolean hurtApplied = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 9.0F);
            Item book = ModItems.spellBookItem(Spell.MIRROR_WATER_CLONE);
            // Sampled before recasting so the test shows the swap itself left no spell-book
            // cooldown.
            boolean clearAfterTrigger = book != null && !owner.m_36335_().m_41519_(book);
            boolean recastSucceeded =
                    CastSpellPacket.tryExecuteActiveSpell(owner, Spell.MIRROR_WATER_CLONE);
            // Read after the recast; it must be a new, active clone distinct from the triggered
            // one.
            MirrorWaterCloneEntity replacement = MirrorWaterCloneHandler.activeEffect(owner);
            // The owner must now stand where the clone was and the clone where the owner was,
            // within 1.0E-6, and health must stay at 20 within 0.035.
            helper.m_246336_(
                    Math.abs(owner.m_21223_() - 20.0F) < 0.035F
                            && owner.m_20182_().m_82557_(cloneStart) < 1.0E-6D
                            && clone.m_20182_().m_82557_(ownerStart) < 1.0E-6D
                            && clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.TRIGGERED
                            && clearAfterTrigger
                            && recastSucceeded
                            && replacement != null
                            && replacement != clone
                            && replacement.isActivePhase()
                            && !owner.m_36335_().m_41519_(book),
                    "An external hit projecting to 27.5% health must swap once, preserve health,"
                            + " and permit an immediate cooldown-free recast; "
                            + diagnostic(owner, clone, hurtApplied)
            );
            helper.m_177412_();
        } finally {
            // The attacker is cleaned up first, then the owner, then the triggered clone only if
            // the m_213877_ check is false.
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch",
            m_177042_ = 35,
            m_177047_ = 2L
    )
    public static void lethalExternalDamageAlsoSwapsAndCannotKillOwner(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.thresholdPlayer(
                helper, level, "00000000-0000-0000-0000-000000011433", "MirrorLethal", 5
        );
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper, level, "00000000-0000-0000-0000-000000011435",
                "MirrorLethalActor", new BlockPos(7, 3, 7)
        );
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        Vec3 cloneStart = clone.m_20182_();
        try {
            // 100 points would take any 20-health owner to zero, so this checks that the same swap
            // cancels lethal damage rather than only hits that leave health above zero.
            boolean hurtApplied = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            // The owner must still pass m_6084_, keep 20 health, and stand at the clone's start,
            // with the clone marked TRIGGERED.
            helper.m_246336_(
                    owner.m_6084_()
                            && Math.abs(owner.m_21223_() - 20.0F) < 0.035F
                            && owner.m_20182_().m_82557_(cloneStart) < 1.0E-6D
                            && clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.TRIGGERED,
                    "A lethal external hit must be canceled by the same one-shot swap; "
                            + diagnostic(owner, clone, hurtApplied)
            );
            helper.m_177412_();
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch",
            m_177042_ = 35,
            m_177047_ = 2L
    )
    public static void aboveAndExactlyThirtyPercentBothPreserveClone(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.thresholdPlayer(
                helper, level, "00000000-0000-0000-0000-000000011424",
                "MirrorExactThirty", 5
        );
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper, level, "00000000-0000-0000-0000-000000011436",
                "MirrorExactThirtyActor", new BlockPos(7, 3, 7)
        );
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        Vec3 ownerStart = owner.m_20182_();
        try {
            // 4 points take 20 to 16, which is 40% of 40, so the clone stays active and the owner
            // does not move.
            boolean firstHurt = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 4.0F);
            helper.m_246336_(
                    Math.abs(owner.m_21223_() - 16.0F) < 0.035F
                            && owner.m_20182_().m_82557_(ownerStart) < 1.0E-6D
                            && clone.isActivePhase(),
                    "A projected 40% health result must not trigger; "
                            + diagnostic(owner, clone, firstHurt)
            );

            // Zeroed between the two 4-point hits; the check after the second hit expects health
            // to fall from 16 to 12.
            owner.f_19802_ = 0;
            // 16 minus 4 is 12, exactly 30% of 40; the threshold is strict, so landing on it must
            // not swap.
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 4.0F);
            Item book = ModItems.spellBookItem(Spell.MIRROR_WATER_CLONE);
            // The clone must still be the handler's current effect, and the spell book must be
            // non-null with its cooldown check negative.
            helper.m_246336_(
                    Math.abs(owner.m_21223_() - 12.0F) < 0.035F
                            && owner.m_20182_().m_82557_(ownerStart) < 1.0E-6D
                            && clone.isActivePhase()
                            && MirrorWaterCloneHandler.activeEffect(owner) == clone
                            && book != null
                            && !owner.m_36335_().m_41519_(book),
                    "Landing exactly at 30% must not trigger the strict threshold or a cooldown"
            );
            helper.m_177412_();
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch",
            m_177042_ = 35,
            m_177047_ = 2L
    )
    public static void selfDamageDoesNotTrigger(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.thresholdPlayer(
                helper, level, "00000000-0000-0000-0000-000000011425", "MirrorSelf", 5
        );
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        Vec3 ownerStart = owner.m_20182_();
        try {
            // The damage source here takes the owner as its argument; per the message it is
            // owner-attributed, so the 9 points apply, leaving 11, and the clone stays active.
            boolean hurtApplied = owner.m_6469_(level.m_269111_().m_269075_(owner), 9.0F);
            helper.m_246336_(
                    Math.abs(owner.m_21223_() - 11.0F) < 0.035F
                            && owner.m_20182_().m_82557_(ownerStart) < 1.0E-6D
                            && clone.isActivePhase(),
                    "Owner-attributed self damage must apply and preserve the clone; "
                            + diagnostic(owner, clone, hurtApplied)
            );
            helper.m_177412_();
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch",
            m_177042_ = 35,
            m_177047_ = 2L
    )
    public static void ownerlessEnvironmentalDamageDoesNotTrigger(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.thresholdPlayer(
                helper, level, "00000000-0000-0000-0000-000000011426", "MirrorEnvironment", 5
        );
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        Vec3 ownerStart = owner.m_20182_();
        try {
            // A source built without any entity argument; the 9 points apply, leaving 11, and the
            // owner stays in place.
            boolean hurtApplied = owner.m_6469_(level.m_269111_().m_268989_(), 9.0F);
            helper.m_246336_(
                    Math.abs(owner.m_21223_() - 11.0F) < 0.035F
                            && owner.m_20182_().m_82557_(ownerStart) < 1.0E-6D
                            && clone.isActivePhase(),
                    "Ownerless environmental damage must apply and preserve the clone; "
                            + diagnostic(owner, clone, hurtApplied)
            );
            helper.m_177412_();
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch",
            m_177042_ = 35,
            m_177047_ = 2L
    )
    public static void rawHealthHookSwapsBeforeCallerAppliesLoss(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.thresholdPlayer(
                helper, level, "00000000-0000-0000-0000-000000011427", "MirrorRawHook", 5
        );
        // A mob attacker is used here instead of a player, exercising the raw-health seam with a
        // non-player entity.
        Zombie attacker = MirrorWaterCloneGameTestFixtures.spawnHusk(helper, level, new BlockPos(7, 3, 7), "raw-health actor");
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        Vec3 ownerStart = owner.m_20182_();
        Vec3 cloneStart = clone.m_20182_();
        try {
            // Calls the handler's interception directly with 9 points instead of going through the
            // hurt call, and requires it to report that it committed.
            helper.m_246336_(
                    MirrorWaterCloneHandler.tryInterceptExternalHealthLoss(owner, attacker, 9.0F),
                    "The shared raw-health seam must commit"
            );
            // Health is unchanged at 20 because the seam does not apply the loss itself; the
            // swapped positions and the same-tick marker let a caller detect the swap and skip its
            // own deduction.
            helper.m_246336_(
                    Math.abs(owner.m_21223_() - 20.0F) < 0.035F
                            && owner.m_20182_().m_82557_(cloneStart) < 1.0E-6D
                            && clone.m_20182_().m_82557_(ownerStart) < 1.0E-6D
                            && MirrorWaterCloneHandler.wasMirrorSwapTriggeredThisTick(owner, attacker),
                    "Raw-health callers must see the same-tick marker and skip their loss"
            );
            helper.m_177412_();
        } finally {
            // The mob is removed unconditionally before the owner and clone cleanup.
            attacker.m_146870_();
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    /**
     * Builds the failure detail appended to check messages: the hurt call's result, health, both
     * positions, the release reason, and whether this clone is still the owner's active effect.
     */
    private static String diagnostic(ServerPlayer owner, MirrorWaterCloneEntity clone, boolean hurtApplied) {
        return "hurt=" + hurtApplied
                + ", health=" + owner.m_21223_()
                + ", ownerPos=" + owner.m_20182_()
                + ", clonePos=" + clone.m_20182_()
                + ", release=" + clone.releaseReason()
                + ", current=" + (MirrorWaterCloneHandler.activeEffect(owner) == clone);
    }

}
