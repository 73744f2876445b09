/*
 * Game tests for how the mirror-water clone interacts with the personal spirit shield, an enemy
 * protection dome and NPC combat routing. Each test builds players, attackers or an NPC through
 * the support and fixture helpers and sends one hit or one combat start through the production
 * damage or targeting path. It then checks health, position, Qi, shield value and the clone's
 * release reason together in a single assertion, so any one wrong value fails the test. Finally
 * blocks or a cleanup runnable remove the spawned entities, players and dome state so tests in a
 * shared batch start from an empty world.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MirrorWaterCloneInteractionGameTests {

    private MirrorWaterCloneInteractionGameTests() {
    }

    /**
     * The owner has the real 100-Qi maximum and 200 health and takes a 150-point hit. The shield
     * can absorb only 100 of it, so 50 reaches the body and health ends at 150. Qi must fall from
     * 100 to 0 exactly once, and the shield must end at 0.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void playerPersonalShieldCapUsesCultivationMaximumAndPaysOnce(
            GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.shieldPlayer(helper, level,
                "00000000-0000-0000-0000-000000011438", "PlayerShieldCap", 4);
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper, level, "00000000-0000-0000-0000-000000011441",
                "PlayerShieldCapAttacker", new BlockPos(5, 3, 7));
        try {
            CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(helper, owner,
                    100L, Spell.PERSONAL_SPIRIT_SHIELD);
            // This guards the arithmetic below: if the fixture gave a different Qi maximum, the
            // expected 100/50 split would no longer hold.
            helper.m_246336_(data.getMaxQi() == 100L && data.getCurrentQi() == 100L,
                    "The player cap fixture must use the real Mortal 100-Qi maximum");
            AttributeInstance maxHealth = owner.m_21051_(Attributes.f_22276_);
            helper.m_246336_(maxHealth != null,
                    "The player cap fixture requires a max-health attribute");
            // Raising max health before setting health to 200 lets the 150-point hit land without
            // killing the owner, so the 50-point remainder can be seen in health.
            if (maxHealth != null) {
                maxHealth.m_22100_(200.0D);
            }
            owner.m_21153_(200.0F);
            // Invulnerability ticks are reset so the hit is not dropped as falling inside an
            // earlier damage cooldown.
            owner.f_19802_ = 0;

            boolean hurtApplied = owner.m_6469_(level.m_269111_().m_269075_(attacker), 150.0F);
            // The 0.035 tolerance absorbs float rounding in health; Qi and shield are compared
            // exactly because a double charge would show as a whole-number difference.
            helper.m_246336_(hurtApplied
                            && Math.abs(owner.m_21223_() - 150.0F) < 0.035F
                            && data.getCurrentQi() == 0L
                            && PersonalSpiritShieldHandler.shieldValueForTest(owner) == 0.0D,
                    "The 100-max player shield must absorb 100, pass 50 body damage, and pay once; health="
                            + owner.m_21223_() + ", qi=" + data.getCurrentQi()
                            + ", shield=" + PersonalSpiritShieldHandler.shieldValueForTest(owner));
            helper.m_177412_();
        } finally {
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
        }
    }

    /**
     * Two owners test the two sides of the shield-before-clone ordering. For the full-cover owner,
     * the shield absorbs the whole 35-point hit and the clone stays active. For the partial owner,
     * the shield is first worn down to 1 point, so the next 35-point hit leaves a 34-point
     * remainder that must trigger the clone.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneRulingBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void personalShieldFullCoverPreservesCloneAndPartialRemainderTriggers(
            GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer full = MirrorWaterCloneGameTestSupport.shieldPlayer(helper, level,
                "00000000-0000-0000-0000-000000011428", "MirrorShieldFull", 4);
        ServerPlayer partial = MirrorWaterCloneGameTestSupport.shieldPlayer(helper, level,
                "00000000-0000-0000-0000-000000011429", "MirrorShieldPartial", 17);
        Zombie fullAttacker = MirrorWaterCloneGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(6, 3, 7), "full-cover attacker");
        Zombie partialAttacker = MirrorWaterCloneGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(19, 3, 7), "partial-cover attacker");
        MirrorWaterCloneEntity fullClone = null;
        MirrorWaterCloneEntity partialClone = null;
        try {
            CultivationData fullData = activateShield(
                    helper, level, full, fullAttacker);
            CultivationData partialData = activateShield(
                    helper, level, partial, partialAttacker);
            // Zeroing Qi after activation means the later checks run with a shield that is already
            // built and an empty Qi pool.
            fullData.setCurrentQi(0L);
            partialData.setCurrentQi(0L);
            fullClone = assertFullCover(helper, level, full, fullAttacker);
            partialClone = assertPartialRemainder(
                    helper, level, partial, partialAttacker);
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
     * Gives the owner 1000 Qi, both spells and the Foundation Building realm, then lands a small
     * 4-point hit to activate the real shield. The shield must exceed 990 before either clone is
     * cast, or the later arithmetic does not hold.
     */
    private static CultivationData activateShield(
            GameTestHelper helper, ServerLevel level, ServerPlayer owner, Zombie attacker) {
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, owner, 1000L, Spell.MIRROR_WATER_CLONE,
                Spell.PERSONAL_SPIRIT_SHIELD);
        data.setRealm(Realm.FOUNDATION_BUILDING);
        data.setCurrentQi(1000L);
        boolean hurtApplied = owner.m_6469_(
                level.m_269111_().m_269333_(attacker), 4.0F);
        helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(owner) > 990.0D,
                "The real personal shield must activate before clone deployment; hurt="
                        + hurtApplied + ", health=" + owner.m_21223_()
                        + ", shield=" + PersonalSpiritShieldHandler.shieldValueForTest(owner));
        return data;
    }

    /**
     * Health is set to 20 and the clone is cast before a 35-point hit. Since the shield starts
     * above 990, absorbing 35 leaves it above 955, which clears the 950 bound. Health stays at 20,
     * the owner does not move, and the clone stays in its active phase.
     */
    private static MirrorWaterCloneEntity assertFullCover(
            GameTestHelper helper, ServerLevel level, ServerPlayer owner, Zombie attacker) {
        owner.m_21153_(20.0F);
        owner.f_19802_ = 0;
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        Vec3 ownerStart = owner.m_20182_();
        owner.m_6469_(level.m_269111_().m_269333_(attacker), 35.0F);
        helper.m_246336_(Math.abs(owner.m_21223_() - 20.0F) < 0.035F
                        && owner.m_20182_().m_82557_(ownerStart) < 0.000001D
                        && clone.isActivePhase()
                        && PersonalSpiritShieldHandler.shieldValueForTest(owner) > 950.0D,
                "Full HIGHEST Attack cover must stop before LivingDamage and preserve clone");
        return clone;
    }

    /**
     * A 995-point setup hit must leave exactly 1 shield point. After the clone is cast, a 35-point
     * hit uses that last point, and the 34-point remainder triggers the clone. The owner then ends
     * at the clone's position with health still 20 and the shield at 0.
     */
    private static MirrorWaterCloneEntity assertPartialRemainder(
            GameTestHelper helper, ServerLevel level, ServerPlayer owner, Zombie attacker) {
        owner.f_19802_ = 0;
        owner.m_6469_(level.m_269111_().m_269333_(attacker), 995.0F);
        helper.m_246336_(Math.abs(PersonalSpiritShieldHandler
                        .shieldValueForTest(owner) - 1.0D) < 0.035F,
                "The setup hit must leave exactly one shield point without body damage");
        owner.m_21153_(20.0F);
        owner.f_19802_ = 0;
        MirrorWaterCloneEntity clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
        // The clone's position is taken before the hit because a triggered clone moves the owner
        // there. Comparing against it proves that the swap happened.
        Vec3 cloneStart = clone.m_20182_();
        owner.m_6469_(level.m_269111_().m_269333_(attacker), 35.0F);
        helper.m_246336_(Math.abs(owner.m_21223_() - 20.0F) < 0.035F
                        && owner.m_20182_().m_82557_(cloneStart) < 0.000001D
                        && clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.TRIGGERED
                        && PersonalSpiritShieldHandler.shieldValueForTest(owner) == 0.0D,
                "Partial HIGHEST Hurt absorption must pay once before clone judges remainder");
        return clone;
    }

    /**
     * An enemy dome sits between the owner and their clone. A direct spell hit must release the
     * clone as DOME_BLOCKED instead of moving the owner. The owner keeps the full 9 damage (20 to
     * 11) and stays in place, and the dome's Qi is unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneDomeBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void enemyDomeCrossingConsumesCloneWithoutImmunityOrDomeQi(
            GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        ServerPlayer owner = MirrorWaterCloneGameTestSupport.thresholdPlayer(helper, level,
                "00000000-0000-0000-0000-000000011432", "MirrorDome", 15);
        // Yaw is fixed at 180 before the cast. The sweep assertion further down is what proves
        // that the resulting clone offset really crosses the dome.
        owner.m_146922_(180.0F);
        owner.m_5616_(180.0F);
        owner.m_5618_(180.0F);
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(
                helper, level, "00000000-0000-0000-0000-000000011437",
                "MirrorDomeActor", new BlockPos(20, 3, 8));
        MirrorWaterCloneEntity clone = null;
        FormationCorePlateBlockEntity core = null;
        try {
            clone = MirrorWaterCloneGameTestSupport.requireCast(helper, owner);
            // The owner and attacker are placed 2.5 and -1.5 blocks from the core along the same z
            // line, on opposite sides of it. This happens before the dome exists.
            owner.m_7678_(corePos.m_123341_() + 2.5D, owner.m_20186_(),
                    corePos.m_123343_() + 0.5D, 180.0F, 0.0F);
            attacker.m_7678_(corePos.m_123341_() - 1.5D, attacker.m_20186_(),
                    corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
            core = MirrorWaterCloneGameTestFixtures
                    .prepareProtectionDome(helper, level, corePos, flagPos, 4);
            Vec3 ownerStart = owner.m_20182_();
            long domeQiBefore = core.getCurrentQi();
            helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                    "The enemy dome must be registered before the hit");
            Vec3 centerStart = owner.m_20191_().m_82399_();
            // The sweep end is the owner's bounding-box center shifted by the owner-to-clone
            // offset. This mirrors the path a swap would move the owner's body along.
            Vec3 centerEnd = centerStart.m_82549_(
                    clone.m_20182_().m_82546_(owner.m_20182_()));
            // The larger half-extent of the owner's box is used as the sweep radius. For example,
            // a box 0.6 wide and 1.8 tall gives 0.9.
            double reachRadius = Math.max(owner.m_20205_() * 0.5D,
                    owner.m_20206_() * 0.5D);
            helper.m_246336_(SectProtectionDomeHandler.findLivingMovementBarrier(
                            level, owner, centerStart, centerEnd, reachRadius) != null,
                    "The fixture must prove that the owner-to-clone sweep crosses the dome");

            // The damage source is a direct spell from the attacker, so the hit goes through the
            // spell damage path with the dome already registered.
            boolean hurtApplied = owner.m_6469_(
                    SpellDamageSourceHelper.directSpell(attacker), 9.0F);
            helper.m_246336_(Math.abs(owner.m_21223_() - 11.0F) < 0.035F
                            && owner.m_20182_().m_82557_(ownerStart) < 0.000001D
                            && clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.DOME_BLOCKED
                            && MirrorWaterCloneHandler.activeEffect(owner) == null
                            && core.getCurrentQi() == domeQiBefore,
                    "Dome failure must consume clone, keep damage/position, and spend no dome Qi; hurt="
                            + hurtApplied + ", health=" + owner.m_21223_()
                            + ", release=" + clone.releaseReason()
                            + ", ownerPos=" + owner.m_20182_()
                            + ", clonePos=" + clone.m_20182_()
                            + ", qi=" + core.getCurrentQi() + "/" + domeQiBefore);
            helper.m_177412_();
        } finally {
            if (core != null) {
                core.deactivate();
            }
            // Dome registrations are cleared for the level as well as the core being deactivated,
            // so no dome from this test stays active for later tests in the batch.
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, attacker);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, owner);
            if (clone != null && !clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    /**
     * An NPC with 100 Qi must deploy the clone on its own as soon as it gains a target, leaving 76
     * Qi (100 minus 24). The spell must be known and castable but listed as non-combat, so it is
     * never picked as a random attack.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "mirrorWaterCloneNpcBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void npcCombatStartAutomaticallyDeploysAndPaysTwentyFour(
            GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = MirrorWaterCloneGameTestFixtures.createNpc(
                helper, level, new BlockPos(5, 3, 7), "mirror-water NPC",
                100L, Spell.MIRROR_WATER_CLONE);
        Zombie target = MirrorWaterCloneGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 7), "NPC combat target");
        // One-element arrays let the polling and cleanup lambdas share and change the clone
        // reference and the finished flag.
        MirrorWaterCloneEntity[] cloneRef = {null};
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            MirrorWaterCloneHandler.resetOwnerForGameTest(npc);
            target.m_146870_();
            npc.m_146870_();
            if (cloneRef[0] != null && !cloneRef[0].m_213877_()) {
                cloneRef[0].m_146870_();
            }
        };
        try {
            helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.MIRROR_WATER_CLONE)
                            && NpcSpellCaster.NON_COMBAT.contains(Spell.MIRROR_WATER_CLONE)
                            && NpcSpellCaster.knows(npc, Spell.MIRROR_WATER_CLONE)
                            && NpcSpellCaster.canCastAtTarget(
                                    npc, Spell.MIRROR_WATER_CLONE, target),
                    "NPC routing must know the spell but exclude it from random attacks");
            // The NPC's own logic must be enabled so that setting a target can start combat
            // through the production path.
            npc.m_21557_(false);
            npc.m_6710_(target);
            helper.m_246336_(npc.m_5448_() == target,
                    "The fixture must enter combat through the production target seam");
            // The condition is polled each tick until the handler reports an active clone for the
            // NPC. The Qi and owner checks run only once a clone exists.
            MirrorWaterCloneGameTestSupport.runUntil(helper, finished, cleanup, () -> {
                cloneRef[0] = MirrorWaterCloneHandler.activeEffect(npc);
                if (cloneRef[0] == null) {
                    return false;
                }
                MirrorWaterCloneGameTestSupport.markEffect(helper, cloneRef[0]);
                helper.m_246336_(npc.getCurrentQi() == 76L
                                && cloneRef[0].ownerUuid() != null
                                && cloneRef[0].ownerUuid().equals(npc.m_20148_()),
                        "Combat-start edge must deploy transactionally and deduct exactly 24 Qi");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // If a failure escapes before the polling helper has finished and run cleanup, cleanup
            // runs here, so the NPC, target and clone are not left in the world. The failure is
            // then rethrown.
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }
}
