/*
 * Game tests for how the mirror water clone works alongside other defences and callers: a player's
 * personal spirit shield, an enemy sect protection dome, and an NPC that deploys the clone on its
 * own when combat starts. Each test builds players, husks or an NPC through the shared support and
 * fixture classes. It then drives real damage or targeting through the game's own hurt and target
 * calls, and checks health, Qi, shield value, position and the clone's release reason. The shield
 * scenarios follow a fixed order: raise the shield, then cast the clone, then land the deciding
 * hit. Every test removes what it spawned in cleanup, whether it passes or fails, so later tests
 * in the same batch start from an empty template.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods, registered under the mod namespace. Template names are used as
 * written, without the class name as a prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MirrorWaterCloneInteractionGameTests {
    private MirrorWaterCloneInteractionGameTests() {
    }

    /**
     * Checks that the personal shield is capped by the real Foundation-Building maximum and
     * charges Qi once per hit. The owner has 100 of 150 Qi and 200 health, and takes one 150-point
     * hit. The shield absorbs 20 for a single 10-Qi payment, so 130 reaches the body. Health ends
     * at 200 - 130 = 70, Qi at 100 - 10 = 90, and the shield at zero.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch",
            m_177042_ = 40,
            m_177047_ = 2L
    )
    public static void playerPersonalShieldCapUsesCultivationMaximumAndPaysOnce(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.shieldPlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011438",
                "PlayerShieldCap",
                4);
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000011441",
                "PlayerShieldCapAttacker",
                new BlockPos(5, 3, 7));
        try {
            CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayerFoundation(
                    helper,
                    owner,
                    100L,
                    Spell.PERSONAL_SPIRIT_SHIELD);
            // Guards the premise of the test: unless the maximum is 150 with 100 current, the
            // expected health and Qi figures below do not follow.
            helper.m_246336_(
                    data.getMaxQi() == 150L && data.getCurrentQi() == 100L,
                    "The player cap fixture must use the real Foundation-Building 150-Qi maximum");
            // Max health is raised to 200 before health is set, so the 150-point hit cannot kill
            // the owner and the body damage can be measured. The guard skips the change when the
            // attribute is missing.
            AttributeInstance maxHealth = owner.m_21051_(Attributes.f_22276_);
            helper.m_246336_(maxHealth != null, "The player cap fixture requires a max-health attribute");
            if (maxHealth != null) {
                maxHealth.m_22100_(200.0D);
            }
            owner.m_21153_(200.0F);
            // Reset to zero before each hit in these tests, so the window left by an earlier hit
            // does not block this one.
            owner.f_19802_ = 0;

            // The 0.035 tolerance absorbs float rounding in the health comparison.
            boolean hurtApplied = owner.m_6469_(level.m_269111_().m_269075_(attacker), 150.0F);
            helper.m_246336_(hurtApplied
                            && Math.abs(owner.m_21223_() - 70.0F) < 0.035F
                            && data.getCurrentQi() == 90L
                            && PersonalSpiritShieldHandler.shieldValueForTest(owner) == 0.0D,
                    "The maxQi-capped shield must buy 20 with one 10-Qi payment and pass 130 body damage; health="
                            + owner.m_21223_()
                            + ", qi=" + data.getCurrentQi()
                            + ", shield=" + PersonalSpiritShieldHandler.shieldValueForTest(owner));
            helper.m_177412_();
        } finally {
            // Both players are removed in finally, so a failed assertion still leaves the template
            // empty for the next test.
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
        }
    }

    /**
     * Runs two owners side by side, each with its own husk at a separate position so the scenarios
     * never share an attacker. The full owner keeps 150 Qi, so its shield can be topped up and
     * cover a 35-point hit alone, leaving the clone untouched. The partial owner's Qi is zeroed
     * after activation, so its shield cannot refill and the clone must deal with what the shield
     * cannot cover.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch",
            m_177042_ = 55,
            m_177047_ = 2L
    )
    public static void personalShieldFullCoverPreservesCloneAndPartialRemainderTriggers(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer full = MirrorWaterCloneGameTestSupport.shieldPlayer(
                helper, level, "00000000-0000-0000-0000-000000011428", "MirrorShieldFull", 4);
        ServerPlayer partial = MirrorWaterCloneGameTestSupport.shieldPlayer(
                helper, level, "00000000-0000-0000-0000-000000011429", "MirrorShieldPartial", 17);
        Zombie fullAttacker = MirrorWaterCloneGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(6, 3, 7), "full-cover attacker");
        Zombie partialAttacker = MirrorWaterCloneGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(19, 3, 7), "partial-cover attacker");
        // Both clones stay null until a cast succeeds. The finally block discards only clones that
        // exist and are not already removed.
        MirrorWaterCloneEntity fullClone = null;
        MirrorWaterCloneEntity partialClone = null;
        try {
            activateShield(helper, level, full, fullAttacker);
            CultivationData partialData = activateShield(helper, level, partial, partialAttacker);
            // Zeroed only after the shield is up, so from here the partial owner's shield can
            // spend only what it already holds.
            partialData.setCurrentQi(0L);
            fullClone = assertFullCover(helper, level, full, fullAttacker);
            partialClone = assertPartialRemainder(helper, level, partial, partialAttacker);
            helper.m_177412_();
        } finally {
            fullAttacker.m_146870_();
            partialAttacker.m_146870_();
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, full);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, partial);
            if (fullClone != null && !fullClone.m_213877_()) {
                fullClone.m_146870_();
            }
            if (partialClone != null && !partialClone.m_213877_()) {
                partialClone.m_146870_();
            }
        }
    }

    /**
     * Gives the owner 150 Qi and both spells, then raises the real shield through a 4-point husk
     * hit. The assertion expects 16 shield points left, the figure both later helpers start from.
     * Returns the cultivation data so the caller can change the owner's Qi.
     */
    private static CultivationData activateShield(
            GameTestHelper helper,
            ServerLevel level,
            ServerPlayer owner,
            Zombie attacker) {
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayerFoundation(
                helper, owner, 150L, Spell.MIRROR_WATER_CLONE, Spell.PERSONAL_SPIRIT_SHIELD);
        boolean hurt = owner.m_6469_(level.m_269111_().m_269333_(attacker), 4.0F);
        helper.m_246336_(
                Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(owner) - 16.0D) < 0.035F,
                "The real personal shield must activate before clone deployment; hurt="
                        + hurt + ", health=" + owner.m_21223_()
                        + ", shield=" + PersonalSpiritShieldHandler.shieldValueForTest(owner));
        return data;
    }

    /**
     * Casts the clone after the shield is up, then lands 35 damage on an owner at 20 health.
     * Passes only if health stays 20, the owner has not moved, the clone is still active, and one
     * shield point remains. That outcome means the shield absorbed the whole hit before body
     * damage, so the clone never had to act.
     */
    private static MirrorWaterCloneEntity assertFullCover(
            GameTestHelper helper, ServerLevel level, ServerPlayer owner, Zombie attacker) {
        owner.m_21153_(20.0F);
        owner.f_19802_ = 0;
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        // Recorded before the hit. A squared distance under 0.000001 afterwards means the owner
        // was not moved by the clone.
        Vec3 ownerStart = owner.m_20182_();
        owner.m_6469_(level.m_269111_().m_269333_(attacker), 35.0F);
        helper.m_246336_(
                Math.abs(owner.m_21223_() - 20.0F) < 0.035F
                        && owner.m_20182_().m_82557_(ownerStart) < 0.000001D
                        && clone.isActivePhase()
                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(owner) - 1.0D) < 0.035F,
                "Full HIGHEST Attack cover must stop before LivingDamage and preserve clone");
        return clone;
    }

    /**
     * A first 15-point hit drains the 16-point shield to 1 with no body damage, and the owner's
     * zero Qi means nothing refills it. The 35-point hit then spends that last point, and the
     * clone judges the remainder. The clone triggers, moving the owner to its spot, while health
     * stays at 20 and the shield reaches zero.
     */
    private static MirrorWaterCloneEntity assertPartialRemainder(
            GameTestHelper helper, ServerLevel level, ServerPlayer owner, Zombie attacker) {
        owner.f_19802_ = 0;
        owner.m_6469_(level.m_269111_().m_269333_(attacker), 15.0F);
        helper.m_246336_(
                Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(owner) - 1.0D) < 0.035F,
                "The setup hit must leave exactly one shield point without body damage");
        owner.m_21153_(20.0F);
        owner.f_19802_ = 0;
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        // Captured before the hit. After triggering, the owner must stand where the clone stood.
        Vec3 cloneStart = clone.m_20182_();
        owner.m_6469_(level.m_269111_().m_269333_(attacker), 35.0F);
        helper.m_246336_(
                Math.abs(owner.m_21223_() - 20.0F) < 0.035F
                        && owner.m_20182_().m_82557_(cloneStart) < 0.000001D
                        && clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.TRIGGERED
                        && PersonalSpiritShieldHandler.shieldValueForTest(owner) == 0.0D,
                "Partial HIGHEST Hurt absorption must pay once before clone judges remainder");
        return clone;
    }

    /**
     * Checks that an enemy dome between owner and clone consumes the clone instead of granting
     * immunity. The owner is moved 2.5 blocks along x from the dome core and the attacker 1.5
     * blocks the other way, and then the dome is raised. After a 9-point spell hit, the clone must
     * be released as dome-blocked and the owner must keep the damage and stay put. The dome's Qi
     * must also be unchanged.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneDomeBatch",
            m_177042_ = 55,
            m_177047_ = 2L
    )
    public static void enemyDomeCrossingConsumesCloneWithoutImmunityOrDomeQi(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.thresholdPlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011432",
                "MirrorDome",
                15);
        // All three rotation setters get 180 before the cast, and the later move call passes 180
        // again, so the owner's facing is kept after repositioning.
        owner.m_146922_(180.0F);
        owner.m_5616_(180.0F);
        owner.m_5618_(180.0F);
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper,
                level,
                "00000000-0000-0000-0000-000000011437",
                "MirrorDomeActor",
                new BlockPos(20, 3, 8));
        // Declared outside the try so the later finally can use them. The first try rethrows on
        // failure, so any code after it runs with both assigned.
        MirrorWaterCloneEntity clone;
        FormationCorePlateBlockEntity core;
        try {
            clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
            owner.m_7678_(corePos.m_123341_() + 2.5D, owner.m_20186_(), corePos.m_123343_() + 0.5D,
                    180.0F, 0.0F);
            attacker.m_7678_(corePos.m_123341_() - 1.5D, attacker.m_20186_(), corePos.m_123343_() + 0.5D,
                    0.0F, 0.0F);
            core = MirrorWaterCloneGameTestFixtures.prepareProtectionDome(
                    helper, level, corePos, flagPos, 4);
        } catch (RuntimeException | Error failure) {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            throw failure;
        }
        Vec3 ownerStart = owner.m_20182_();
        long domeQiBefore = core.getCurrentQi();
        try {
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                    "The enemy dome must be registered before the hit");
            // Rebuilds the sweep a swap to the clone would make: the owner's box centre, shifted
            // by the clone-minus-owner offset, with half the larger body dimension as reach. For
            // example, a body 0.6 wide and 1.8 tall gives a reach of 0.9.
            Vec3 centerStart = owner.m_20191_().m_82399_();
            Vec3 centerEnd = centerStart.m_82549_(clone.m_20182_().m_82546_(owner.m_20182_()));
            double reachRadius = Math.max(owner.m_20205_() * 0.5D, owner.m_20206_() * 0.5D);
            helper.m_246336_(
                    SectProtectionDomeHandler.findLivingMovementBarrier(
                            level, owner, centerStart, centerEnd, reachRadius) != null,
                    "The fixture must prove that the owner-to-clone sweep crosses the dome");
            // A direct spell hit from the other player is the damage that would normally send the
            // owner to the clone.
            boolean hurt = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 9.0F);
            helper.m_246336_(
                    Math.abs(owner.m_21223_() - 11.0F) < 0.035F
                            && owner.m_20182_().m_82557_(ownerStart) < 0.000001D
                            && clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.DOME_BLOCKED
                            && MirrorWaterCloneHandler.activeEffect(owner) == null
                            && core.getCurrentQi() == domeQiBefore,
                    "Dome failure must consume clone, keep damage/position, and spend no dome Qi; hurt="
                            + hurt + ", health=" + owner.m_21223_()
                            + ", release=" + clone.releaseReason()
                            + ", ownerPos=" + owner.m_20182_()
                            + ", clonePos=" + clone.m_20182_()
                            + ", qi=" + core.getCurrentQi() + "/" + domeQiBefore);
            helper.m_177412_();
        } finally {
            // Deactivating the core and clearing the active-dome registry stops this dome from
            // affecting later tests in the batch.
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (!clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    /**
     * Gives an NPC 100 Qi and only the clone spell, checks that its spell routing knows the spell,
     * then sets a target. It polls until the handler reports an active clone, which must be owned
     * by the NPC's UUID, with Qi at 100 - 24 = 76.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneNpcBatch",
            m_177042_ = 55,
            m_177047_ = 2L
    )
    public static void npcCombatStartAutomaticallyDeploysAndPaysTwentyFour(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = MirrorWaterCloneGameTestFixtures.createNpc(
                helper, level, new BlockPos(5, 3, 7), "mirror-water NPC", 100L,
                Spell.MIRROR_WATER_CLONE);
        Zombie target = MirrorWaterCloneGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 7), "NPC combat target");
        // One-element arrays let the lambdas below write results, since captured locals must be
        // effectively final.
        MirrorWaterCloneEntity[] cloneRef = new MirrorWaterCloneEntity[1];
        boolean[] finished = new boolean[1];
        // Shared by runUntil and the catch block. It resets the handler's state for the NPC,
        // removes target and NPC, and discards the clone if one was made.
        Runnable cleanup = () -> {
            MirrorWaterCloneHandler.resetOwnerForGameTest(npc);
            target.m_146870_();
            npc.m_146870_();
            if (cloneRef[0] != null && !cloneRef[0].m_213877_()) {
                cloneRef[0].m_146870_();
            }
        };
        try {
            // The spell must appear in both the SUPPORTED and NON_COMBAT sets, be known to this
            // NPC, and be castable at the target.
            helper.m_246336_(
                    NpcSpellCaster.SUPPORTED.contains(Spell.MIRROR_WATER_CLONE)
                            && NpcSpellCaster.NON_COMBAT.contains(Spell.MIRROR_WATER_CLONE)
                            && NpcSpellCaster.knows(npc, Spell.MIRROR_WATER_CLONE)
                            && NpcSpellCaster.canCastAtTarget(npc, Spell.MIRROR_WATER_CLONE, target),
                    "NPC routing must know the spell but exclude it from random attacks");
            npc.m_21557_(false);
            npc.m_6710_(target);
            helper.m_246336_(npc.m_5448_() == target,
                    "The fixture must enter combat through the production target seam");
            // Polled until it returns true. It returns false while the handler has no active clone
            // for the NPC.
            MirrorWaterCloneGameTestSupport.runUntil(helper, finished, cleanup, () -> {
                cloneRef[0] = MirrorWaterCloneHandler.activeEffect(npc);
                if (cloneRef[0] == null) {
                    return false;
                }
                MirrorWaterCloneGameTestSupport.markEffect(helper, cloneRef[0]);
                helper.m_246336_(
                        npc.getCurrentQi() == 76L
                                && cloneRef[0].ownerUuid() != null
                                && cloneRef[0].ownerUuid().equals(npc.m_20148_()),
                        "Combat-start edge must deploy transactionally and deduct exactly 24 Qi");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // Runs cleanup only if runUntil has not already finished, so it does not run twice.
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }

}
