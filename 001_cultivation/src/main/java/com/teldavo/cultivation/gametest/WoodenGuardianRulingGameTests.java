/*
 * Checks how Wooden Guardian summons follow the rules of the cultivators who own them, through
 * five Forge game tests. The tests cover sect-based whip targeting, interception by a deployed
 * Personal Spirit Shield, release when the owner dies, passage through a sect protection dome, and
 * an NPC summoning on its own when it enters combat. Each test builds its level, sects and
 * entities through the shared fixture and support helpers, then drives the same handler and entity
 * methods the game uses, and checks the resulting state. Tests that finish at once clean up in a
 * finally block. The two tests that wait across ticks hand a cleanup Runnable and a shared
 * finished flag to runUntil.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.item.SectTokenItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static game tests, registered under one namespace; the private constructor below
 * keeps the class from being instantiated.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WoodenGuardianRulingGameTests {
    private WoodenGuardianRulingGameTests() {
    }

    /**
     * Whips one NPC from the owner's sect and one from another sect with the same guardian. The
     * ally whip must be refused, and the enemy whip must land.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianRulingBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void guardianCannotHurtSameSectButCanHurtEnemySect(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        // Two generated sects with different ids and origins, so the owner and the enemy never
        // share a sect record.
        SectSavedData.SectRecord ownerSect = sects.getOrCreateGeneratedSect(
                level, 114_801L, helper.m_177449_(new BlockPos(4, 3, 5)), false, 32);
        SectSavedData.SectRecord enemySect = sects.getOrCreateGeneratedSect(
                level, 114_802L, helper.m_177449_(new BlockPos(20, 3, 12)), false, 32);
        WanderingCultivatorEntity owner = WoodenGuardianGameTestFixtures.createSectNpc(
                helper, level, sects, ownerSect, SectRole.MASTER, new BlockPos(6, 3, 8),
                "Wood Guardian sect owner", 80L, Spell.WOODEN_GUARDIAN);
        WanderingCultivatorEntity ally = WoodenGuardianGameTestFixtures.createSectNpc(
                helper, level, sects, ownerSect, SectRole.OUTER_DISCIPLE, new BlockPos(10, 3, 7),
                "Wood Guardian same-sect control", 80L);
        WanderingCultivatorEntity enemy = WoodenGuardianGameTestFixtures.createSectNpc(
                helper, level, sects, enemySect, SectRole.MASTER, new BlockPos(10, 3, 9),
                "Wood Guardian enemy-sect target", 80L);
        // The guardian is tied to the owner here and gets no sect of its own, so any sect check in
        // tryWhip has to go through the owner.
        WoodenGuardianEntity guardian = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, owner, new BlockPos(8, 3, 8), 1L, 289931270);
        guardian.setActiveAgeForGameTest(8);
        // Both readings are taken before any whip, so each check compares against an untouched
        // value with a 0.01 tolerance.
        float allyHealth = ally.m_21223_();
        float enemyHealth = enemy.m_21223_();
        try {
            // Each attempt's return value is kept so the checks can test the refusal or acceptance
            // together with the health change. The ally must return false and keep its health
            // within 0.01; the enemy must return true and end lower.
            boolean allyAttempt = guardian.tryWhip(level, ally);
            boolean enemyAttempt = guardian.tryWhip(level, enemy);
            helper.m_246336_(!allyAttempt && Math.abs(ally.m_21223_() - allyHealth) < 0.01f,
                    "Owner-sect identity must project through the summon and reject friendly fire");
            helper.m_246336_(enemyAttempt && enemy.m_21223_() < enemyHealth,
                    "An enemy-sect entity must remain a valid guardian damage target");
            helper.m_177412_();
        } finally {
            // Runs whether the checks pass or throw, so all four entities are removed either way.
            WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, enemy, ally, owner);
        }
    }

    /**
     * Deploys a real personal shield on an NPC, then makes one guardian whip contact. The whip
     * must take exactly one scaled hit off the shield and leave the body alone, and a second whip
     * in the same tick must change nothing.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianRulingBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void personalShieldConsumesOneWhipExactlyOnceAndProtectsBody(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = WoodenGuardianGameTestFixtures.createNpc(
                helper, level, new BlockPos(3, 3, 8), "Wood Guardian shield-route owner",
                80L, Spell.WOODEN_GUARDIAN);
        WanderingCultivatorEntity shielded = WoodenGuardianGameTestFixtures.createNpc(
                helper, level, new BlockPos(11, 3, 8), "Wood Guardian shield target",
                2_000L, Spell.PERSONAL_SPIRIT_SHIELD);
        // The husk is used only as the damage source for the setup hit that deploys the shield.
        Zombie activationTrigger = WoodenGuardianGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(12, 3, 8), "Wood Guardian shield activation trigger", 100.0);
        // The guardian sits at x=5 and the shielded NPC at x=11 on the same row. That puts them
        // 6.0 apart, the distance the reach check below requires.
        WoodenGuardianEntity guardian = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, owner, new BlockPos(5, 3, 8), 1L, 289931274);
        guardian.setActiveAgeForGameTest(8);
        try {
            long qiBeforeDeployment = shielded.getCurrentQi();
            float healthBeforeDeployment = shielded.m_21223_();
            // The setup hit of 4.0 must come back refused, because the shield deploys on this hit
            // and absorbs all of it.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(activationTrigger), 4.0f),
                    "The production LivingAttackEvent path must deploy and fully absorb the shield setup hit");
            PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            // Deployment must cost exactly 100 Qi, leave health within 0.01 and show a shield
            // value of 996. The recorded update must be COMMITTED with at least one active barrier
            // block. Otherwise the later whip would be measured against a shield that does not
            // exist.
            helper.m_246336_(shielded.getCurrentQi() == qiBeforeDeployment - 100L
                    && Math.abs(shielded.m_21223_() - healthBeforeDeployment) < 0.01f
                    && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shielded) - 996.0) < 0.01
                    && deployment != null
                    && deployment.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                    && !PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded).isEmpty(),
                    "The fixture must pay once and expose a real 996-value physical Personal Spirit Shield");
            // Empty the combat Qi pool; the deployed barrier verified above stays in place.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            // The segment runs from a point raised above the guardian to a point raised above the
            // target, each by a fraction of a height value. The same segment is handed to
            // findSpellBarrier.
            Vec3 start = guardian.m_20182_().m_82520_(0.0, guardian.m_20206_() * 0.62, 0.0);
            Vec3 end = shielded.m_20182_().m_82520_(0.0, shielded.m_20206_() * 0.55, 0.0);
            // The owner is passed as the caster. The hit must exist and be the personal shield
            // rather than some other barrier.
            SectProtectionDomeHandler.BarrierHit contact =
                    SectProtectionDomeHandler.findSpellBarrier(level, owner, start, end);
            helper.m_246336_(contact != null && contact.isPersonalShield(),
                    "The exact production whip segment must select the deployed personal-shield geometry");
            // Shield value, body reading, attack sequence and attempted damage are captured before
            // the whip so the change can be measured exactly.
            double shieldBeforeWhip = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBeforeWhip = shielded.m_21223_();
            int sequenceBeforeWhip = guardian.attackSequence();
            float expectedConsumption = guardian.attemptedDamage();
            helper.m_246336_(Math.abs(guardian.m_20270_(shielded) - 6.0) < 0.01,
                    "The guardian must prove shield contact from the real outside-edge whip reach");
            boolean hurtAccepted = guardian.tryWhip(level, shielded);
            double shieldAfterWhip = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            int sequenceAfterWhip = guardian.attackSequence();
            // Three conditions must hold: the hurt is refused, the sequence rises by exactly one,
            // and the shield drop matches attemptedDamage within 0.05. For example, a shield of
            // 996 and an attempted 7.0 must leave 989 ± 0.05.
            helper.m_246336_(!hurtAccepted && sequenceAfterWhip == sequenceBeforeWhip + 1
                            && Math.abs(shieldBeforeWhip - shieldAfterWhip - expectedConsumption) < 0.05,
                    "One production vine-whip contact must consume exactly one scaled personal-shield hit");
            // The body reading must not move, and the effect queried through f_19597_ must be
            // absent, since the shield took the contact.
            helper.m_246336_(Math.abs(shielded.m_21223_() - bodyBeforeWhip) < 0.01f
                            && shielded.m_21124_(MobEffects.f_19597_) == null,
                    "Shield interception must prevent body damage and the vine-whip slow effect");
            // A second tryWhip straight after must return false, keep the sequence where it was
            // and leave the shield value within 0.01. This shows one committed tick settles the
            // shield only once.
            helper.m_246336_(!guardian.tryWhip(level, shielded)
                            && guardian.attackSequence() == sequenceAfterWhip
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shielded) - shieldAfterWhip) < 0.01,
                    "The same committed whip tick must not consume or settle the personal shield twice");
            helper.m_177412_();
        } finally {
            WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, activationTrigger, shielded, owner);
        }
    }

    /**
     * Kills the guardian's owner through a real damage event. The guardian must then leave its
     * active state with OWNER_DIED, no cooldown and no further attacks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianRulingBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void ownerDeathImmediatelyEarthFadesGuardianWithoutDeathCooldown(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        Zombie owner = WoodenGuardianGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 8), "Wood Guardian mortal owner", 20.0);
        Zombie killer = WoodenGuardianGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(11, 3, 8), "owner killer", 100.0);
        WoodenGuardianEntity guardian = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, owner, new BlockPos(7, 3, 8), 1L, 289931271);
        // Captured before the death so the final check can prove the guardian made no attack
        // afterwards.
        int attackSequence = guardian.attackSequence();
        // One-element arrays let the lambdas change state across ticks, since Java lambdas capture
        // only effectively final locals.
        boolean[] finished = {false};
        Runnable cleanup = () -> WoodenGuardianGameTestSupport.cleanup(helper, level, guardian, killer, owner);
        try {
            // The owner is set to 1.0 just before the 10.0 hit from killer. The check then
            // requires the hit to be accepted and the owner to be dead.
            owner.m_21153_(1.0f);
            helper.m_246336_(owner.m_6469_(level.m_269111_().m_269333_(killer), 10.0f) && !owner.m_6084_(),
                    "The owner fixture must die through the real LivingDeath event chain");
            // Returns false while the guardian is still active. Once it is not, the check requires
            // reason OWNER_DIED, no active guardian recorded for the owner, zero cooldown ticks
            // and an unchanged attack sequence.
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 85, () -> {
                if (WoodenGuardianGameTestSupport.isActive(guardian)) {
                    return false;
                }
                helper.m_246336_(guardian.releaseReason() == WoodenGuardianEntity.ReleaseReason.OWNER_DIED
                                && WoodenGuardianHandler.activeGuardian(owner) == null
                                && WoodenGuardianHandler.cooldownRemainingTicks(owner) == 0
                                && guardian.attackSequence() == attackSequence,
                        "Owner death must terminate guardian AI immediately without a guardian-death cooldown");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // Cleanup runs here only while finished[0] is still false. runUntil gets the same flag
            // and Runnable, so both paths rely on one record of whether cleanup has happened. The
            // failure is rethrown unchanged.
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }

    /**
     * Builds one dome for a sect and sweeps two guardians toward its core. The guardian whose
     * owner belongs to the dome's sect must pass, and the guardian of an enemy sect must collide.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianDomeBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void ownerFactionPassesOwnDomeWhileEnemyGuardianIsBlocked(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        BlockPos localCore = new BlockPos(10, 3, 8);
        SectSavedData.SectRecord domeSect = sects.getOrCreateGeneratedSect(
                level, 114_803L, helper.m_177449_(localCore), false, 32);
        SectSavedData.SectRecord enemySect = sects.getOrCreateGeneratedSect(
                level, 114_804L, helper.m_177449_(new BlockPos(22, 3, 14)), false, 32);
        // The dome core is placed at localCore and tied to domeSect's name, so membership in that
        // sect decides who may pass.
        FormationCorePlateBlockEntity core = WoodenGuardianGameTestFixtures.prepareProtectionDome(
                helper, level, localCore, new BlockPos(10, 3, 5), 4, domeSect.name);
        WanderingCultivatorEntity allyOwner = WoodenGuardianGameTestFixtures.createSectNpc(
                helper, level, sects, domeSect, SectRole.MASTER, new BlockPos(17, 3, 8),
                "allied dome summon owner", 80L, Spell.WOODEN_GUARDIAN);
        WanderingCultivatorEntity enemyOwner = WoodenGuardianGameTestFixtures.createSectNpc(
                helper, level, sects, enemySect, SectRole.MASTER, new BlockPos(17, 3, 10),
                "enemy dome summon owner", 80L, Spell.WOODEN_GUARDIAN);
        // Only the ally owner gets a sect token linked to the core position and the dome sect's
        // name. The enemy owner gets none.
        allyOwner.m_35311_().m_6836_(0, SectTokenItem.createLinked(level, helper.m_177449_(localCore),
                domeSect.name, allyOwner.getCultivatorName().getString(), false, 1));
        // Both guardians sit at x=16, six along x from the core at x=10, at z=8 and z=10. Both
        // sweeps therefore cross the dome toward the same end point.
        WoodenGuardianEntity allyGuardian = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, allyOwner, new BlockPos(16, 3, 8), 1L, 289931272);
        WoodenGuardianEntity enemyGuardian = WoodenGuardianGameTestFixtures.directGuardian(
                helper, level, enemyOwner, new BlockPos(16, 3, 10), 1L, 289931273);
        try {
            // The end point is built from the core's absolute position, so both sweeps aim at one
            // shared target.
            Vec3 end = Vec3.m_82512_(helper.m_177449_(localCore));
            // Each sweep radius is half of that guardian's m_20205_ value, so both guardians are
            // swept with the same shape.
            double allyRadius = allyGuardian.m_20205_() * 0.5;
            double enemyRadius = enemyGuardian.m_20205_() * 0.5;
            SectProtectionDomeHandler.BarrierHit allyBarrier = SectProtectionDomeHandler.findLivingMovementBarrier(
                    level, allyGuardian, allyGuardian.m_20191_().m_82399_(), end, allyRadius);
            SectProtectionDomeHandler.BarrierHit enemyBarrier = SectProtectionDomeHandler.findLivingMovementBarrier(
                    level, enemyGuardian, enemyGuardian.m_20191_().m_82399_(), end, enemyRadius);
            // A null hit means no barrier was found along the sweep.
            helper.m_246336_(allyBarrier == null,
                    "A guardian must inherit its owner's faction and pass that faction's dome");
            helper.m_246336_(enemyBarrier != null,
                    "A guardian owned by an enemy sect must collide with the same dome sweep");
            helper.m_177412_();
        } finally {
            // The core is switched off and the dome state this test created is cleared before the
            // entities are removed.
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            WoodenGuardianGameTestSupport.cleanup(helper, level, enemyGuardian, allyGuardian, enemyOwner, allyOwner);
        }
    }

    /**
     * Lets an NPC enter combat the normal way and waits for it to summon on its own. It then
     * requires one guardian, one payment of the spell cost, and the same guardian surviving to
     * active age 40–60 without a recast.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "woodenGuardianNpcBatch", m_177047_ = 2L, m_177042_ = 230)
    public static void naturalNpcCombatEntrySummonsOnePersistentGuardianAndPaysOnce(GameTestHelper helper) {
        ServerLevel level = WoodenGuardianGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord casterSect = sects.getOrCreateGeneratedSect(
                level, 114_805L, helper.m_177449_(new BlockPos(4, 3, 5)), false, 32);
        SectSavedData.SectRecord threatSect = sects.getOrCreateGeneratedSect(
                level, 114_806L, helper.m_177449_(new BlockPos(22, 3, 14)), false, 32);
        WanderingCultivatorEntity caster = WoodenGuardianGameTestFixtures.createSectNpc(
                helper, level, sects, casterSect, SectRole.MASTER, new BlockPos(8, 3, 8),
                "Wood Guardian NPC caster", 200L, Spell.WOODEN_GUARDIAN);
        WanderingCultivatorEntity threat = WoodenGuardianGameTestFixtures.createSectNpc(
                helper, level, sects, threatSect, SectRole.MASTER, new BlockPos(15, 3, 8),
                "Wood Guardian NPC threat", 200L);
        // The expected cost comes from NpcSpellCaster.spellCost for this caster, so the check
        // follows whatever that method charges.
        long qiBefore = caster.getCurrentQi();
        long expectedCost = NpcSpellCaster.spellCost(caster, Spell.WOODEN_GUARDIAN);
        // Long.MIN_VALUE and null mark "not yet seen" until the first tick that finds a guardian
        // fills them in.
        WoodenGuardianEntity[] guardianRef = {null};
        long[] qiAfterSummon = {Long.MIN_VALUE};
        long[] lastObservedQi = {Long.MIN_VALUE};
        long[] summonGameTime = {Long.MIN_VALUE};
        UUID[] summonUuid = {null};
        long[] summonGeneration = {Long.MIN_VALUE};
        boolean[] finished = {false};
        // Cleanup collects every guardian the level holds for the caster's UUID, not just the
        // recorded one, so an extra summon would also be removed.
        Runnable cleanup = () -> {
            List<Entity> entities = new ArrayList<>(WoodenGuardianGameTestSupport
                    .allOwnerGuardians(level, caster.m_20148_()));
            entities.add(guardianRef[0]);
            entities.add(threat);
            entities.add(caster);
            WoodenGuardianGameTestSupport.cleanup(helper, level, entities.toArray(Entity[]::new));
        };
        try {
            // The production preflight must admit the spell before the NPC enters combat.
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(caster, Spell.WOODEN_GUARDIAN, threat),
                    "NPC production preflight must admit Wooden Guardian at combat entry");
            caster.m_21557_(false);
            caster.m_6710_(threat);
            // The check confirms that the target set through m_6710_ is reported back by m_5448_,
            // so the runUntil phase starts from a real combat entry.
            helper.m_246336_(caster.m_5448_() == threat,
                    "The NPC fixture must enter combat through the production target seam");
            WoodenGuardianGameTestSupport.runUntil(helper, finished, cleanup, 225, () -> {
                WoodenGuardianEntity active = WoodenGuardianHandler.activeGuardian(caster);
                // First phase: no guardian has been recorded yet. The check returns false until
                // the handler reports one, then records its handle, Qi, game time, UUID and
                // generation.
                if (guardianRef[0] == null) {
                    if (active == null) {
                        return false;
                    }
                    guardianRef[0] = active;
                    WoodenGuardianGameTestSupport.mark(helper, active);
                    qiAfterSummon[0] = caster.getCurrentQi();
                    lastObservedQi[0] = qiAfterSummon[0];
                    summonGameTime[0] = level.m_46467_();
                    summonUuid[0] = active.m_20148_();
                    summonGeneration[0] = active.generation();
                    // Payment must be exact. For example, with qiBefore 200 and cost 50,
                    // qiAfterSummon must be 150. The guardian must also pass m_21532_, belong to
                    // the caster and be the only active one.
                    helper.m_246336_(qiAfterSummon[0] == qiBefore - expectedCost
                                    && active.m_21532_()
                                    && caster.m_20148_().equals(active.ownerUuid())
                                    && WoodenGuardianGameTestSupport.activeOwnerGuardianCount(
                                    level, caster.m_20148_()) == 1,
                            "Natural combat entry must pay once and expose one production-persistent summon");
                    return false;
                }

                WoodenGuardianEntity current = WoodenGuardianHandler.activeGuardian(caster);
                long currentQi = caster.getCurrentQi();
                // Every later tick must see the same handle, UUID and generation, and one active
                // guardian. Qi must never fall below the last reading or rise above qiBefore. For
                // example, after 150 a reading of 152 passes, but 140 would show a second charge.
                helper.m_246336_(current == guardianRef[0]
                                && current != null
                                && current.m_20148_().equals(summonUuid[0])
                                && current.generation() == summonGeneration[0]
                                && WoodenGuardianGameTestSupport.activeOwnerGuardianCount(
                                level, caster.m_20148_()) == 1
                                && currentQi >= lastObservedQi[0]
                                && currentQi <= qiBefore,
                        "Waiting for the persistence window must retain the same UUID/generation, one summon, "
                                + "and one payment; sameHandle=" + (current == guardianRef[0])
                                + ", generation=" + (current == null ? -1 : current.generation())
                                + ", activeCount=" + WoodenGuardianGameTestSupport.activeOwnerGuardianCount(
                                level, caster.m_20148_())
                                + ", qi=" + currentQi + ", previousQi=" + lastObservedQi[0]
                                + ", paidQi=" + qiAfterSummon[0]);
                // Updated only after the check passes, so each tick compares against the one
                // before it.
                lastObservedQi[0] = currentQi;
                // Keeps waiting until the guardian reaches active age 40.
                if (current.activeAge() < 40) {
                    return false;
                }
                // Between active age 40 and 60 the same summon must remain, with no retry or second payment.
                helper.m_246336_(level.m_46467_() > summonGameTime[0]
                                && current.activeAge() <= 60
                                && WoodenGuardianHandler.activeGuardian(caster) == guardianRef[0]
                                && WoodenGuardianGameTestSupport.activeOwnerGuardianCount(level, caster.m_20148_()) == 1
                                && currentQi >= qiAfterSummon[0]
                                && currentQi <= qiBefore,
                        "At active age 40-60 the combat edge must retain the same summon without retry, duplication, or another payment");
                // Reaching here with active age at most 60 ends the wait with success.
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // Same guarded cleanup as the owner-death test: it runs only if runUntil has not
            // marked the test finished, and the failure is then rethrown.
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }
}
