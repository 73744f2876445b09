/*
 * Game tests for the Nine-Heavens thunder prison. They check the paid cast and the NPC combat
 * opener, how each strike impact is ruled against sect allies, personal shields, protection domes,
 * roofs and water prisons, and the domain's warning queue through expiry, saved data, time stasis,
 * lost owners and carriers that load late. Each test builds its fixtures through
 * NineHeavensThunderPrisonGameTestSupport.prepare and NineHeavensThunderPrisonGameTestFixtures,
 * drives the handlers or entity ticks directly, and checks the resulting state. Each test then
 * hands every entity it created to NineHeavensThunderPrisonGameTestSupport.cleanup in a finally
 * block or a scheduled callback. Where checks run in later-tick callbacks, a handedOff flag moves
 * cleanup from the outer catch to those callbacks, so each fixture set is cleaned once.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Static-only holder of Nine-Heavens game tests registered under the teldavo_cultivation
 * namespace; all tests use the sect_cleanup_empty template, and all but the deferred
 * support-opener test share one batch.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NineHeavensThunderPrisonSafetyGameTests {
    /**
     * Batch name shared by every test here except the deferred support-opener test, which names
     * its own batch.
     */
    private static final String BATCH = "nineHeavensThunderPrisonBatch";
    /**
     * Tolerance for every float comparison of health, damage and shield values; for example, a
     * quoted damage of 130.00 matches an expected 130.04 but not 130.06.
     */
    private static final float EPSILON = 0.05F;

    /**
     * Private constructor, so the class only carries the static test methods.
     */
    private NineHeavensThunderPrisonSafetyGameTests() {
    }

    /**
     * Checks that a player who turns on Dharma before casting is quoted boosted damage and a lower
     * Qi cost. A cast from an invalid position spends nothing and leaves Dharma on, and a valid
     * cast spends exactly the quote and stores the quoted damage on the domain.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void preActivatedDharmaStaysTransactionalAndScalesPostAdmission(
            GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer caster = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011810", "NineHeavensDharma",
                new BlockPos(6, 3, 7), 500L);
        NineHeavensThunderPrisonEntity domain = null;
        try {
            // Sets the caster to loose-immortal realm with Dharma learned and the spell-damage
            // bonus category switched off, so only realm and Dharma change the quotes compared
            // below.
            CultivationData data = CultivationCapability.get(caster).orElseThrow();
            data.setRealm(Realm.LOOSE_IMMORTAL);
            data.setLooseImmortalTribulations(81);
            data.setCurrentQi(500L);
            data.learnSpell(Spell.DHARMA_BODY_MANIFESTATION);
            data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, false);
            // Quotes damage with Dharma still inactive to get the baseline for the 30% comparison.
            float inactiveDamage = SpellScalingHelper.scaledDamageFloat(caster,
                    Spell.NINE_HEAVENS_THUNDER_PRISON, Spell.NINE_HEAVENS_THUNDER_PRISON.damage());
            helper.m_246336_(DharmaBodyManifestationHandler.activate(caster)
                            && DharmaBodyManifestationHandler.isActive(caster),
                    "The fixture must explicitly activate Dharma before quoting the prison cast");
            float activeDamage = SpellScalingHelper.scaledDamageFloat(caster,
                    Spell.NINE_HEAVENS_THUNDER_PRISON, Spell.NINE_HEAVENS_THUNDER_PRISON.damage());
            // Worked case: an inactive quote of 100.0 requires an active quote within EPSILON of
            // 130.0; the inactiveDamage > 0 guard stops a zero baseline from passing trivially.
            helper.m_246336_(inactiveDamage > 0.0F
                            && Math.abs(activeDamage - inactiveDamage * 1.30D) <= EPSILON,
                    "Explicit Dharma activation must raise the current production damage quote by 30%; inactive="
                            + inactiveDamage + ", active=" + activeDamage);
            long activeCost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                    caster, Spell.NINE_HEAVENS_THUNDER_PRISON,
                    Spell.NINE_HEAVENS_THUNDER_PRISON.qiCost());
            // Expected cost applies both reductions multiplicatively and rounds up; a base cost of
            // 2000 would give ceil(2000 × 0.90 × 0.70) = 1260.
            long expectedActiveCost = (long) Math.ceil(Spell.NINE_HEAVENS_THUNDER_PRISON.qiCost()
                    * 0.90D * 0.70D);
            // Rechecks that the spell-damage category is still off, so the cost quote cannot have
            // come from a bonus the test disabled.
            helper.m_246336_(!data.isBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE)
                            && activeCost == expectedActiveCost
                            && DharmaBodyManifestationHandler.isActive(caster),
                    "An explicitly active Dharma Body must quote the loose-immortal10percent and Dharma30percent Qi-cost reductions; expected="
                            + expectedActiveCost + ", actual=" + activeCost);
            // Leaves the caster with exactly the quoted cost, so a successful cast must end at
            // zero Qi and a refused one must leave this amount untouched.
            data.setCurrentQi(activeCost);
            Vec3 validPosition = caster.m_20182_();
            float validYaw = caster.m_146908_();
            // Moves the caster 64 blocks above the height m_151558_ returns, looking straight down
            // with pitch 90, which the message below treats as an invalid placement.
            caster.m_7678_(validPosition.f_82479_, level.m_151558_() + 64.0D,
                    validPosition.f_82481_, validYaw, 90.0F);
            boolean invalidAccepted = CastSpellPacket.tryExecuteActiveSpell(
                    caster, Spell.NINE_HEAVENS_THUNDER_PRISON);
            domain = NineHeavensThunderPrisonHandler.activeDomain(caster);
            // A refused cast must leave Qi, Dharma and the absence of a domain exactly as they
            // were, so placement is validated before anything is charged or dismissed.
            helper.m_246336_(!invalidAccepted && data.getCurrentQi() == activeCost
                            && DharmaBodyManifestationHandler.isActive(caster) && domain == null,
                    "Invalid placement must spend nothing and must not dismiss active Dharma; accepted="
                            + invalidAccepted + ", qi=" + data.getCurrentQi() + ", dharma="
                            + DharmaBodyManifestationHandler.isActive(caster)
                            + ", domain=" + domain);
            // Restores the original position and yaw with a pitch of 80 so the second attempt is a
            // valid placement.
            caster.m_7678_(validPosition.f_82479_, validPosition.f_82480_, validPosition.f_82481_,
                    validYaw, 80.0F);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            caster, Spell.NINE_HEAVENS_THUNDER_PRISON),
                    "The valid production transaction must accept exactly " + activeCost + " Qi");
            domain = NineHeavensThunderPrisonHandler.activeDomain(caster);
            // After admission Qi must be exactly zero and the domain's attemptedDamage must equal
            // the Dharma-active quote taken before casting, not a value recomputed later.
            helper.m_246336_(domain != null && data.getCurrentQi() == 0L
                            && DharmaBodyManifestationHandler.isActive(caster)
                            && Math.abs(domain.attemptedDamage() - activeDamage) <= EPSILON,
                    "Admission must preserve the pre-activated Dharma and commit its quoted damage snapshot; expected="
                            + activeDamage + ", actual=" + (domain == null ? "missing"
                                    : domain.attemptedDamage()));
            // Marks the live domain as a fixture so the isolation hooks attribute it to this test.
            GameTestEntityIsolationHooks.markFixture(helper, domain,
                    "teldavo_gametest:nine_heavens_thunder_prison_fixture");
            helper.m_177412_();
        } finally {
            // Runs whether a check passed or threw; domain is still null if the cast never
            // produced one.
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, caster, domain);
        }
    }

    /**
     * Checks that a true-immortal NPC keeps the prison out of its random attack list and prices it
     * as a dedicated opener. The opener waits while the NPC has no Qi, then casts once when
     * exactly the opener cost appears, without turning on Dharma.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 90)
    public static void highRealmNpcUsesDedicatedPaidCombatOpener(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = NineHeavensThunderPrisonGameTestFixtures.npc(helper, level,
                new BlockPos(10, 3, 7), Realm.TRUE_IMMORTAL, "nine-heavens opener NPC");
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level,
                new BlockPos(14, 3, 7), "nine-heavens opener target");
        // One-element arrays let the scheduled lambdas store the domain and the hand-off flag,
        // since lambdas can only capture effectively final locals.
        NineHeavensThunderPrisonEntity[] domainRef = new NineHeavensThunderPrisonEntity[1];
        boolean[] handedOff = new boolean[1];
        try {
            npc.forceLearnSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
            npc.forceLearnSpellForGameTest(Spell.FIREBALL);
            // Opener price with only the 10% reduction; for a base cost of 2000 this is ceil(2000
            // × 0.90) = 1800.
            long openerCost = (long) Math.ceil(
                    Spell.NINE_HEAVENS_THUNDER_PRISON.qiCost() * 0.90D);
            // The first argument is current Qi and the second the maximum, matching the later call
            // that passes getMaxQi second, so the NPC starts combat able to hold the opener cost
            // but owning none of it.
            npc.setCombatQiForGameTest(0L, openerCost);
            float expectedOpenerDamage = SpellScalingHelper.scaledDamageFloat(
                    npc, Spell.NINE_HEAVENS_THUNDER_PRISON,
                    Spell.NINE_HEAVENS_THUNDER_PRISON.damage());
            // Three conditions: the prison is listed as non-combat, the ordinary attack goal never
            // offers it against this target, and the NPC pricing path agrees with openerCost.
            helper.m_246336_(com.teldavo.cultivation.entity.npc.NpcSpellCaster.NON_COMBAT
                            .contains(Spell.NINE_HEAVENS_THUNDER_PRISON)
                            && !new CultivatorSpellAttackGoal(npc).attackCandidatesForGameTest(target)
                            .contains(Spell.NINE_HEAVENS_THUNDER_PRISON)
                            && com.teldavo.cultivation.entity.npc.NpcSpellCaster.spellCostForCast(
                            npc, Spell.NINE_HEAVENS_THUNDER_PRISON) == openerCost,
                    "The prison must be excluded from random attacks and price its opener at the Flawless-Body "
                            + openerCost + " Qi");
            npc.m_21557_(false);
            npc.m_6710_(target);
            // From here the tick-2 and tick-12 callbacks own cleanup, so the outer catch must not
            // clean the same entities again.
            handedOff[0] = true;
            helper.m_177306_(2L, () -> {
                try {
                    // While the opener is pending, the ordinary attack-spell goal must refuse to
                    // start, so no other spell can spend the Qi kept for the prison.
                    helper.m_246336_(npc.hasPendingNineHeavensCombatOpener()
                                    && !new CultivatorSpellAttackGoal(npc).m_8036_(),
                            "The opener window must reserve Qi from the ordinary attack-spell goal");
                } catch (RuntimeException | Error failure) {
                    // The tick-12 callback will not run after a failure here, so clean up now.
                    NineHeavensThunderPrisonGameTestSupport.cleanup(
                            level, npc, target, NineHeavensThunderPrisonHandler.activeDomain(npc));
                    throw failure;
                }
                // Grants exactly the opener cost only after the reservation was confirmed, so the
                // retry before tick 12 can cast once and must leave zero Qi.
                npc.setCombatQiForGameTest(openerCost, openerCost);
            });
            helper.m_177306_(12L, () -> {
                try {
                    domainRef[0] = NineHeavensThunderPrisonHandler.activeDomain(npc);
                    // Reads activeDomain twice to confirm a single stable domain; zero Qi and
                    // inactive Dharma show that the retry paid only the opener and did not
                    // escalate.
                    helper.m_246336_(domainRef[0] != null
                                    && NineHeavensThunderPrisonHandler.activeDomain(npc) == domainRef[0]
                                    && npc.getCurrentQi() == 0L
                                    && !DharmaBodyManifestationHandler.isActive(npc)
                                    && Math.abs(domainRef[0].attemptedDamage()
                                    - expectedOpenerDamage) <= EPSILON,
                            "Combat-start retry must cast once after transient Qi without prematurely activating the twelve-second Dharma escalation; domain="
                                    + domainRef[0] + ", activeForOwner="
                                    + NineHeavensThunderPrisonHandler.activeDomain(npc)
                                    + ", activeInLevel="
                                    + NineHeavensThunderPrisonHandler.activeDomains(level).size()
                                    + ", qi=" + npc.getCurrentQi()
                                    + ", dharma=" + DharmaBodyManifestationHandler.isActive(npc)
                                    + ", damage=" + (domainRef[0] == null ? "null"
                                            : domainRef[0].attemptedDamage()));
                    GameTestEntityIsolationHooks.markFixture(helper, domainRef[0],
                            "teldavo_gametest:nine_heavens_thunder_prison_fixture");
                    helper.m_177412_();
                } finally {
                    // This finally runs on success or failure of the tick-12 checks and is the
                    // last cleanup for this test.
                    NineHeavensThunderPrisonGameTestSupport.cleanup(
                            level, npc, target, domainRef[0]);
                }
            });
        } catch (RuntimeException | Error failure) {
            // Cleans here only when the failure happened before the callbacks were scheduled;
            // after hand-off, the callbacks clean up instead.
            if (!handedOff[0]) {
                NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target);
            }
            throw failure;
        }
    }

    /**
     * Checks that an NPC one Qi short of the prison opener keeps waiting instead of spending that
     * Qi on its armor opener. After the prison window closes, the armor opener runs once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "nineHeavensThunderPrisonDeferredNpcBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void unaffordableNineHeavensWindowDefersRatherThanDropsSupportOpener(
            GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = NineHeavensThunderPrisonGameTestFixtures.npc(helper, level,
                new BlockPos(5, 3, 8), Realm.TRUE_IMMORTAL, "deferred support-opener NPC");
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level,
                new BlockPos(12, 3, 8), "deferred support-opener target");
        boolean[] handedOff = new boolean[1];
        try {
            npc.forceLearnSpellForGameTest(Spell.FROST_MIRROR_ARMOR);
            // Compares the prison opener price with the armor's plain spell cost; the check below
            // requires the prison to cost more, or the one-short setup could not tell the two
            // apart.
            long prisonCost = com.teldavo.cultivation.entity.npc.NpcSpellCaster
                    .spellCostForCast(npc, Spell.NINE_HEAVENS_THUNDER_PRISON);
            long armorCost = com.teldavo.cultivation.entity.npc.NpcSpellCaster
                    .spellCost(npc, Spell.FROST_MIRROR_ARMOR);
            helper.m_246336_(prisonCost > armorCost,
                    "Prison opener must remain dearer than armor for this fixture; prison="
                            + prisonCost + ", armor=" + armorCost);
            // One Qi short of the prison but, because prisonCost > armorCost, still enough for the
            // armor; for a prison cost of 1800 the NPC holds 1799.
            npc.setCombatQiForGameTest(prisonCost - 1L, prisonCost - 1L);
            npc.m_21557_(false);
            npc.m_6710_(target);
            handedOff[0] = true;
            helper.m_177306_(2L, () -> {
                try {
                    // At tick 2 the opener must still be pending with neither armor nor domain, so
                    // the reserved Qi has not gone to the cheaper support spell.
                    helper.m_246336_(npc.hasPendingNineHeavensCombatOpener()
                                    && !FrostMirrorArmorHandler.isActive(npc)
                                    && NineHeavensThunderPrisonHandler.activeDomain(npc) == null,
                            "An unaffordable Nine-Heavens opener must defer, not prematurely spend, support Qi; pending="
                                    + npc.hasPendingNineHeavensCombatOpener()
                                    + ", target=" + npc.m_5448_()
                                    + ", armor=" + FrostMirrorArmorHandler.isActive(npc)
                                    + ", qi=" + npc.getCurrentQi()
                                    + ", prisonCost=" + prisonCost
                                    + ", armorCost=" + armorCost
                                    + ", domain=" + NineHeavensThunderPrisonHandler.activeDomain(npc));
                } catch (RuntimeException | Error failure) {
                    // The armor handler keeps per-owner state apart from the entities, so it is
                    // reset before the entities are cleaned up.
                    FrostMirrorArmorHandler.resetOwnerForGameTest(npc);
                    NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target);
                    throw failure;
                }
            });
            helper.m_177306_(45L, () -> {
                try {
                    // By tick 45 the pending opener must be gone with no domain, and the armor
                    // must be active, meaning the deferred opener ran instead of being dropped.
                    helper.m_246336_(!npc.hasPendingNineHeavensCombatOpener()
                                    && NineHeavensThunderPrisonHandler.activeDomain(npc) == null
                                    && FrostMirrorArmorHandler.isActive(npc),
                            "After the 40-tick prison window, the one-shot armor opener must run once; pending="
                                    + npc.hasPendingNineHeavensCombatOpener()
                                    + ", target=" + npc.m_5448_()
                                    + ", armor=" + FrostMirrorArmorHandler.isActive(npc)
                                    + ", qi=" + npc.getCurrentQi()
                                    + ", domain=" + NineHeavensThunderPrisonHandler.activeDomain(npc));
                    helper.m_177412_();
                } finally {
                    FrostMirrorArmorHandler.resetOwnerForGameTest(npc);
                    NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target);
                }
            });
        } catch (RuntimeException | Error failure) {
            if (!handedOff[0]) {
                FrostMirrorArmorHandler.resetOwnerForGameTest(npc);
                NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target);
            }
            throw failure;
        }
    }

    /**
     * Checks that a strike locked on a hostile deals exactly its damage to that hostile while an
     * NPC of the owner's sect, standing one block away, takes no damage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void impactHardExcludesSameSectBystander(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = NineHeavensThunderPrisonGameTestFixtures.npc(helper, level,
                new BlockPos(5, 3, 7), Realm.TRIBULATION_TRANSCENDENCE, "impact sect owner");
        WanderingCultivatorEntity ally = NineHeavensThunderPrisonGameTestFixtures.npc(helper, level,
                new BlockPos(13, 3, 8), Realm.QI_REFINING, "impact sect ally");
        Zombie hostile = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level,
                new BlockPos(13, 3, 7), "impact hostile");
        var sects = SectSavedData.get(level);
        // Creates or fetches a generated sect positioned at the domain's centre; owner and ally
        // are then recorded both on each NPC and in the saved sect data, so either lookup finds
        // them as members.
        var sect = sects.getOrCreateGeneratedSect(level,
                118018L, helper.m_177449_(new BlockPos(12, 3, 7)), false, 32);
        owner.assignSectMembershipForGameTest(sect.id, sect.name,
                SectRole.MASTER, owner.m_20183_());
        ally.assignSectMembershipForGameTest(sect.id, sect.name,
                SectRole.OUTER_DISCIPLE, ally.m_20183_());
        sects.registerNpcMember(owner, sect.id, SectRole.MASTER,
                owner.m_20183_(), null, null, null);
        sects.registerNpcMember(ally, sect.id, SectRole.OUTER_DISCIPLE,
                ally.m_20183_(), null, null, null);
        // The domain is tied to the sect id, which is what the impact ruling can compare against
        // the ally's membership.
        NineHeavensThunderPrisonEntity domain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner,
                        new BlockPos(12, 3, 7), 1_000.0F, sect.id);
        // Strike locked on the hostile's current position with 1000 damage; the ally stands at z 8
        // beside the hostile at z 7, inside the same impact.
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, hostile, hostile.m_20182_(), 2, 1, 1_000.0F);
        try {
            float allyBefore = ally.m_21223_();
            // The support helper checks the hostile's exact 1000-damage result; the next check
            // compares the ally's health with EPSILON.
            NineHeavensThunderPrisonGameTestSupport.assertExactImpact(
                    helper, strike, hostile, 1_000.0F);
            helper.m_246336_(Math.abs(ally.m_21223_() - allyBefore) <= EPSILON,
                    "A same-sect bystander entering the locked impact must remain untouched");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                    level, owner, ally, hostile, domain, strike);
        }
    }

    /**
     * Checks that a strike on an NPC with a deployed personal spirit shield is stopped by that
     * shield. The shield loses up to the strike's damage once, and the body keeps its health.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void impactConsumesPersonalShieldOnceBeforeBody(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011819", "NineHeavensShieldOwner",
                new BlockPos(3, 3, 8), 0L);
        WanderingCultivatorEntity shielded = NineHeavensThunderPrisonGameTestFixtures.npc(
                helper, level, new BlockPos(10, 3, 8), Realm.BODY_INTEGRATION,
                "nine-heavens personal-shield target");
        Zombie trigger = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(11, 3, 8), "nine-heavens personal-shield trigger");
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        shielded.setCombatQiForGameTest(5_000L, 5_000L);
        NineHeavensThunderPrisonEntity domain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner,
                        new BlockPos(10, 3, 8), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, shielded, shielded.m_20182_(),
                2, 1, 1_000.0F);
        try {
            // A 4-damage hit from the trigger zombie must return false, the result used here as
            // evidence that the barrier took the hit; this deploys the real shield before the
            // thunder strike.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                    "The setup hit must deploy and enter the real personal barrier path");
            PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            // The recorded barrier update must be COMMITTED and own at least one block, so the
            // later strike meets a shield that really exists.
            helper.m_246336_(deployment != null
                            && deployment.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                            && !deployment.activeBlocks().isEmpty(),
                    "The shield fixture must own committed barrier blocks before the thunder hit");
            // Removes the trigger so only the strike can change shield or health from here on.
            trigger.m_146870_();
            // Sets current Qi to zero while keeping the maximum, before the strike is resolved.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float healthBefore = shielded.m_21223_();
            NineHeavensThunderPrisonHandler.StrikeResult result =
                    NineHeavensThunderPrisonHandler.resolveStrike(level, strike, owner);
            // Shield use is measured as the before/after difference of the handler's shield value.
            double consumed = shieldBefore
                    - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            // The result counts one target considered, none hurt and one shielded, meaning the
            // impact stopped at the shield.
            helper.m_246336_(result.consideredTargets() == 1
                            && result.hurtTargets() == 0 && result.shieldedTargets() == 1,
                    "One Nine-Heavens impact must stop at the personal shield before body damage");
            // Expected use is the smaller of the damage and the shield; a 600 shield must lose
            // 600, and a 1500 shield must lose exactly 1000.
            helper.m_246336_(Math.abs(consumed - Math.min(1_000.0D, shieldBefore)) <= EPSILON,
                    "The 1000-damage pulse must consume the personal shield exactly once");
            helper.m_246336_(Math.abs(shielded.m_21223_() - healthBefore) <= EPSILON,
                    "A personal-shield interception must leave the protected body untouched");
            helper.m_177412_();
        } finally {
            // Shield state is held by the handler, so it is cleared explicitly alongside the
            // entity cleanup.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                    level, owner, shielded, trigger, domain, strike);
        }
    }

    /**
     * Checks that a sect protection dome holding Qi for one pulse protects both zombies in the
     * same strike. The dome is charged once, ends at zero Qi and shuts off, so the second target
     * is not exposed after the first one drains it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void oneLowQiDomeSnapshotProtectsEveryTargetInThePulse(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core =
                prepareProtectionDome(helper, level, corePos, flagPos);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011820", "NineHeavensDomeOwner",
                new BlockPos(15, 3, 9), 0L);
        Zombie first = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(8, 3, 9), "first low-Qi dome target");
        Zombie second = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(9, 3, 9), "second low-Qi dome target");
        NineHeavensThunderPrisonEntity domain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner,
                        new BlockPos(8, 3, 9), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, first, first.m_20182_(), 2, 1, 1_000.0F);
        try {
            // Configures the generated sect array with the single flag; the result must be true,
            // meaning a real dome is active.
            helper.m_246336_(core.configureGeneratedSectArray(
                            "nine-heavens low-Qi pulse dome", Map.of(flagPos, 4), 4),
                    "The Nine-Heavens fixture must activate a real sect-protection dome");
            helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                            && SectProtectionDomeHandler.isDomeRegistered(core),
                    "The low-Qi fixture must be registered before strike resolution");
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            helper.m_246336_(tier == ItemTier.IMMORTAL,
                    "The test dome must retain its immortal flag tier");
            // One pulse's cost is the damage times the tier's Qi per damage, rounded up; at 0.5 Qi
            // per damage, a 1000 pulse costs 500.
            long expectedQiCost = (long) Math.ceil(1_000.0F
                    * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));
            // Drains everything above one pulse; consumeQi must report the full excess and leave
            // exactly expectedQiCost, e.g. 2000 held minus 1500 drained leaves 500.
            long excessQi = core.getCurrentQi() - expectedQiCost;
            helper.m_246336_(expectedQiCost > 0L && excessQi >= 0L
                            && core.consumeQi(excessQi) == excessQi
                            && core.getCurrentQi() == expectedQiCost,
                    "The dome must begin with exactly one pulse worth of formation Qi");
            float firstBefore = first.m_21223_();
            float secondBefore = second.m_21223_();
            NineHeavensThunderPrisonHandler.StrikeResult result =
                    NineHeavensThunderPrisonHandler.resolveStrike(level, strike, owner);
            // Two targets considered and none hurt; the dome's protection is not counted in
            // shieldedTargets, which must stay zero.
            helper.m_246336_(result.consideredTargets() == 2
                            && result.hurtTargets() == 0 && result.shieldedTargets() == 0,
                    "The one-pulse dome snapshot must protect both co-located AoE targets");
            helper.m_246336_(Math.abs(first.m_21223_() - firstBefore) <= EPSILON
                            && Math.abs(second.m_21223_() - secondBefore) <= EPSILON,
                    "Dome depletion by the first target must not expose the second target mid-pulse");
            // Zero Qi plus inactive shows that the dome was charged once for the whole pulse, not
            // once per target.
            helper.m_246336_(core.getCurrentQi() == 0L && !core.isActive(),
                    "The shared pulse must charge the dome once, exhaust it, and then deactivate it");
            helper.m_177412_();
        } finally {
            // Deactivates the core first so the dome does not outlive the test's entity cleanup.
            core.deactivate();
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, first, second, domain, strike);
        }
    }

    /**
     * Checks that a 3×3 roof of solid blocks three blocks above the target blocks the strike's
     * vertical ray, leaving the target unhurt while still counted as considered.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void solidRoofBlocksTheSixteenBlockSkyStrike(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011821", "NineHeavensRoofOwner",
                new BlockPos(3, 3, 8), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(10, 3, 8), "roof-protected target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(10, 3, 8), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, target.m_20182_(),
                2, 1, 1_000.0F);
        // Roof layer three blocks above the target's block position; the nested loops over x and z
        // from -1 to 1 place 9 blocks centred over the target.
        BlockPos roofCenter = target.m_20183_().m_6630_(3);
        java.util.List<BlockPos> roof = new java.util.ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos pos = roofCenter.m_7918_(x, 0, z);
                roof.add(pos);
                // Uses the same block that placeSupported puts under fixtures; each position is
                // recorded in roof so the finally block can reset exactly these nine.
                level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 2);
            }
        }
        try {
            float healthBefore = target.m_21223_();
            NineHeavensThunderPrisonHandler.StrikeResult result =
                    NineHeavensThunderPrisonHandler.resolveStrike(level, strike, owner);
            // One target considered but none hurt and none shielded: the roof stops the ray before
            // any damage ruling.
            helper.m_246336_(result.consideredTargets() == 1
                            && result.hurtTargets() == 0 && result.shieldedTargets() == 0,
                    "A solid roof must interrupt the fixed sixteen-block vertical lightning ray");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) <= EPSILON,
                    "The body below a solid roof must take no Nine-Heavens impact damage");
            helper.m_177412_();
        } finally {
            // Resets all nine roof positions before entity cleanup, so the block changes do not
            // carry over to other tests in the batch.
            for (BlockPos pos : roof) {
                level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
            }
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    /**
     * Checks that when a zombie is held in a Water Prison, a 1000-damage strike hits the prison
     * instead of the body. The prison's health falls to zero with the LIGHTNING_BROKEN release
     * reason.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void waterPrisonAbsorbsLightningBeforeTheCaptiveBody(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011822", "NineHeavensWaterOwner",
                new BlockPos(3, 3, 8), 0L);
        Zombie prisonCaster = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(15, 3, 8), "water-prison fixture caster");
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(10, 3, 8), "water-prison captive");
        // The prison is cast by a separate zombie, so neither the strike owner nor the captive
        // owns it.
        WaterPrisonEntity prison = new WaterPrisonEntity(
                level, prisonCaster, target, 0x18A7E2);
        GameTestEntityIsolationHooks.markFixture(helper, prison,
                "teldavo_gametest:nine_heavens_thunder_prison_fixture");
        // The domain and strike are created only after the prison is confirmed, so this early
        // catch cleans up just the entities that exist so far.
        try {
            helper.m_246336_(level.m_7967_(prison) && prison.isPrisonActive(),
                    "The Nine-Heavens ruling fixture must own an active Water Prison");
        } catch (RuntimeException | Error failure) {
            prison.discardImmediately();
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, prisonCaster, target);
            throw failure;
        }
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(10, 3, 8), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, target.m_20182_(),
                2, 1, 1_000.0F);
        try {
            float targetBefore = target.m_21223_();
            float prisonBefore = prison.health();
            NineHeavensThunderPrisonHandler.StrikeResult result =
                    NineHeavensThunderPrisonHandler.resolveStrike(level, strike, owner);
            // The redirected hit counts as one hurt target even though the captive's health stays
            // unchanged.
            helper.m_246336_(result.consideredTargets() == 1
                            && result.hurtTargets() == 1 && result.shieldedTargets() == 0,
                    "The lightning pipeline must accept one redirected Water-Prison hit");
            helper.m_246336_(Math.abs(target.m_21223_() - targetBefore) <= EPSILON,
                    "The captive body must remain untouched while its Water Prison absorbs lightning");
            // prisonBefore > 0 proves the prison had health to lose, and the reason shows it broke
            // through the lightning ruling and not through a general release.
            helper.m_246336_(prisonBefore > 0.0F && prison.health() == 0.0F
                            && prison.releaseReason()
                            == WaterPrisonEntity.ReleaseReason.LIGHTNING_BROKEN,
                    "A 1000-damage lightning pulse must break the prison through its lightning ruling");
            helper.m_177412_();
        } finally {
            // Removed at once, in addition to the shared cleanup, since the prison was added to
            // the level by hand.
            prison.discardImmediately();
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                    level, owner, prisonCaster, target, domain, strike);
        }
    }

    /**
     * Checks that replacing a domain clears its queued warnings and makes its already-warned
     * strike harmless: the strike is removed on its next tick without resolving or damaging the
     * target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 50)
    public static void replacingDomainCancelsAlreadyWarnedStrike(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011811", "NineHeavensReplaced",
                new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(12, 3, 7), "replaced warning target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, target.m_20182_(),
                2, 1, 1_000.0F);
        try {
            float before = target.m_21223_();
            // Queues a warning that has not been admitted yet, so finish must also drop the queue
            // and not only live strikes.
            helper.m_246336_(domain.enqueuePendingWarning(
                            target.m_20148_(), target.m_20182_(), 2, 185),
                    "The replaced-domain seam must include an unadmitted earned warning");
            // Puts the strike in the middle of its warning, before impact, when the domain is
            // replaced.
            strike.setActiveAgeForGameTest(9);
            // finish with REPLACED must return true and empty the pending queue in the same call.
            helper.m_246336_(NineHeavensThunderPrisonHandler.finish(
                            domain, NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED)
                            && domain.pendingWarningCount() == 0,
                    "The old authority must enter REPLACED");
            strike.m_8119_();
            // After one tick the strike must be removed and still unresolved, with the target's
            // health unchanged.
            helper.m_246336_(strike.m_213877_() && !strike.resolved()
                            && Math.abs(target.m_21223_() - before) <= EPSILON,
                    "A warned strike from a replaced domain must become harmless immediately");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    /**
     * Checks the domain's cap of eight strike admissions per tick. Seventeen warnings become due
     * at once, and they are admitted over the next ticks and through expiry without losing any,
     * exceeding the cap, or changing each warning's saved position and tier.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void expiryDrainsEveryEarnedWarningWithinThePerTickCap(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011812", "NineHeavensExpiryQueue",
                new BlockPos(2, 3, 2), 0L);
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 12), 1_000.0F, null);
        List<Zombie> targets = new java.util.ArrayList<>();
        // Collects every entity the test creates, including strikes found later, so the finally
        // block cleans all of them.
        List<Entity> cleanup = new java.util.ArrayList<>(java.util.List.of(owner, domain));
        try {
            for (int index = 0; index < 17; index++) {
                // Grid of five columns and two-block spacing: index 0 sits at (7,3,7), index 4 at
                // (15,3,7), index 5 at (7,3,9), and index 16 at (9,3,13).
                BlockPos local = new BlockPos(7 + (index % 5) * 2, 3, 7 + (index / 5) * 2);
                Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                        helper, level, local, "expiry queue target " + index);
                targets.add(target);
                cleanup.add(target);
                // Every target gets the same stay state, so one domain tick makes all seventeen
                // due together.
                domain.putTargetState(target.m_20148_(),
                        new NineHeavensThunderPrisonEntity.TargetStayState(49));
            }
            NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
            java.util.List<NineHeavensThunderPrisonEntity.PendingWarningFact> deferred =
                    domain.pendingWarningsSnapshot();
            // Worked split: 17 due warnings, 8 admitted as strikes and 9 saved as pending facts,
            // with the strike sequence already at 17 because deferred facts also take a number.
            helper.m_246336_(deferred.size() == 9
                            && NineHeavensThunderPrisonHandler
                            .strikesForDomainForGameTest(level, domain.m_20148_()).size() == 8
                            && domain.strikeSequence() == 17,
                    "Seventeen simultaneous cadence events must save nine immutable overflow facts");
            // Moves every target up to y 24, out of the domain, to show that admission of saved
            // facts does not need the target to still be inside.
            for (int index = 0; index < targets.size(); index++) {
                Zombie target = targets.get(index);
                NineHeavensThunderPrisonGameTestFixtures.move(helper, target,
                        new BlockPos(7 + (index % 5) * 2, 24, 7 + (index / 5) * 2));
            }
            NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
            // The second tick admits 8 more of the 9 saved facts, leaving 1.
            helper.m_246336_(domain.pendingWarningCount() == 1,
                    "The next tick must admit eight old facts without requiring targets in-domain");
            // Ages the domain to one tick before the limit; the next tick reaches 2400, which must
            // expire it and admit the last fact: 8 + 8 + 1 = 17 strikes.
            domain.setActiveAgeForGameTest(2_399);
            domain.m_8119_();
            java.util.List<NineHeavensThunderStrikeEntity> strikes =
                    NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(
                            level, domain.m_20148_());
            cleanup.addAll(strikes);
            helper.m_246336_(domain.releaseReason() == NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED
                            && domain.activeAge() == 2_400 && domain.trackedTargetCount() == 0
                            && domain.pendingWarningCount() == 0
                            && strikes.size() == 17 && domain.strikeSequence() == 17,
                    "Tick 2400 must preserve all 17 earned warnings without exceeding eight admissions per tick");
            // Each deferred fact is matched to its strike by target UUID; the strike must carry
            // the locked position and tier saved when the warning fell due, and must start its
            // warning at age 0.
            for (NineHeavensThunderPrisonEntity.PendingWarningFact fact : deferred) {
                NineHeavensThunderStrikeEntity strike = strikes.stream()
                        .filter(candidate -> fact.targetId().equals(candidate.targetUuid()))
                        .findFirst().orElseThrow();
                helper.m_246336_(strike.lockedPosition().m_82557_(fact.lockedPosition()) < 1.0e-12D
                                && strike.threatTier() == fact.threatTier()
                                && strike.activeAge() == 0,
                        "Deferred admission must retain due-time position/tier and a full warning");
            }
            // Forty ticks of outro after expiry bring releaseAge to 40.
            for (int tick = 0; tick < 40; tick++) {
                domain.m_8119_();
            }
            // At releaseAge 40 the domain must still exist because its strikes are unresolved, so
            // delayed impacts keep their authority.
            helper.m_246336_(domain.releaseAge() == 40 && !domain.m_213877_()
                            && NineHeavensThunderPrisonHandler.hasUnresolvedStrikes(level, domain),
                    "Expired authority must stay invisibly loaded while delayed impacts are unresolved");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                    level, cleanup.toArray(Entity[]::new));
        }
    }

    /**
     * Checks that the pending warning queue, target stay state and ambient-strike flag survive a
     * save and load into a fresh domain. It also checks that a stopped domain does not age its
     * grace for a lost owner, and that the grace ends the domain on its fortieth effective tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void nbtQueueSurvivesAndStoppedOwnerGraceDoesNotAge(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011813", "NineHeavensOwnerGrace",
                new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(12, 3, 7), "saved queue target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), 1_000.0F, null);
        // A second domain made from the registered entity type receives the saved data; the
        // original keeps ticking for the stasis checks.
        NineHeavensThunderPrisonEntity copy = ModEntities.NINE_HEAVENS_THUNDER_PRISON.get()
                .m_20615_(level);
        try {
            helper.m_246336_(copy != null, "The registered authority must be recreatable");
            domain.putTargetState(target.m_20148_(),
                    new NineHeavensThunderPrisonEntity.TargetStayState(123));
            Vec3 firstLock = target.m_20182_().m_82520_(0.25D, 0.0D, -0.50D);
            Vec3 secondLock = target.m_20182_().m_82520_(-0.75D, 0.0D, 0.50D);
            Vec3 thirdLock = target.m_20182_().m_82520_(1.25D, 0.0D, 0.25D);
            // Three warnings for one target with distinct positions and tiers 0, 1 and 2, so order
            // and contents can be checked after loading.
            helper.m_246336_(domain.enqueuePendingWarning(target.m_20148_(), firstLock, 0, 50)
                            && domain.enqueuePendingWarning(target.m_20148_(), secondLock, 1, 80)
                            && domain.enqueuePendingWarning(target.m_20148_(), thirdLock, 2, 185),
                    "The NBT fixture must own three distinct due-time warning facts");
            domain.setAmbientStrikePending(true);
            CompoundTag saved = domain.m_20240_(new CompoundTag());
            // Rewrites the saved sequences to MAX_VALUE-1, MAX_VALUE and 1, imitating a counter
            // that wrapped, while the list order stays first, second, third.
            ListTag savedFacts = saved.m_128437_("pending_warning_facts", 10);
            ((CompoundTag) savedFacts.get(0)).m_128405_("sequence", Integer.MAX_VALUE - 1);
            ((CompoundTag) savedFacts.get(1)).m_128405_("sequence", Integer.MAX_VALUE);
            ((CompoundTag) savedFacts.get(2)).m_128405_("sequence", 1);
            // A strike_sequence of 7 is stale next to the list tail; loading must replace it with
            // the tail's sequence plus one, here 1 + 1 = 2.
            saved.m_128405_("strike_sequence", 7);
            copy.m_20258_(saved);
            List<NineHeavensThunderPrisonEntity.PendingWarningFact> restored =
                    copy.pendingWarningsSnapshot();
            // The restored queue must keep list order, not sort by sequence; sorting would put the
            // sequence-1 fact first.
            helper.m_246336_(copy.center().m_82557_(domain.center()) < 1.0E-12D
                            && copy.targetState(target.m_20148_()).dwellTicks() == 123
                            && restored.size() == 3
                            && restored.get(0).lockedPosition().m_82557_(firstLock) < 1.0e-12D
                            && restored.get(1).lockedPosition().m_82557_(secondLock) < 1.0e-12D
                            && restored.get(2).lockedPosition().m_82557_(thirdLock) < 1.0e-12D
                            && restored.get(0).threatTier() == 0
                            && restored.get(1).threatTier() == 1
                            && restored.get(2).threatTier() == 2
                            && restored.get(0).sequence() == Integer.MAX_VALUE - 1
                            && restored.get(1).sequence() == Integer.MAX_VALUE
                            && restored.get(2).sequence() == 1
                            && copy.ambientStrikePending() && copy.nextStrikeSequence() == 2,
                    "NBT must preserve ambient debt plus exact FIFO order across sequence wrap, positions, and tiers, then repair a stale counter from the FIFO tail");
            // Stops the original domain for 100 ticks; the 60 ticks below stay within that stop.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(domain, 100),
                    "The fixture must stop the domain authority");
            // Removes the owner so the domain enters its unresolved-owner grace while stopped.
            owner.m_146870_();
            for (int tick = 0; tick < 60; tick++) {
                domain.m_8119_();
            }
            // After 60 stopped ticks the domain is still active, its activeAge is still 0 and all
            // three warnings remain, so stasis froze both aging and grace.
            helper.m_246336_(domain.isActivePhase() && domain.activeAge() == 0
                            && domain.pendingWarningCount() == 3,
                    "Stopped time must freeze unresolved-owner grace and preserve queued warnings");
            // Once stasis is cleared, ticks count again; 39 effective ticks keep the domain active
            // and the fortieth ends it with OWNER_LOST.
            TimeStasisHandler.clearEntityRuntime(domain);
            for (int tick = 0; tick < 39; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(domain.isActivePhase(),
                    "Owner grace must retain authority through the first 39 effective ticks");
            domain.m_8119_();
            helper.m_246336_(domain.releaseReason()
                            == NineHeavensThunderPrisonEntity.ReleaseReason.OWNER_LOST
                            && domain.pendingWarningCount() == 0,
                    "The fortieth effective unresolved-owner tick must terminate safely");
            helper.m_177412_();
        } finally {
            // copy can be null if the type failed to create one, so it is only removed when
            // present.
            if (copy != null) {
                copy.m_146870_();
            }
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Runs the expired-backlog lifecycle only after all six fixture positions (x 5 or 12 by z 7,
     * 11 or 15) report a loaded chunk and entity ticking, because the lifecycle depends on strikes
     * joining the level.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void expiredBacklogFreezesAndFailsClosedWithoutOwner(
            GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        helper.m_177425_().m_177552_(() -> {
            for (int localX : new int[] {5, 12}) {
                for (int localZ : new int[] {7, 11, 15}) {
                    BlockPos pos = helper.m_177449_(new BlockPos(localX, 3, localZ));
                    // Block coordinates shifted right by 4 give chunk coordinates; e.g. block x 37
                    // lies in chunk x 2.
                    boolean full = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)
                            != null;
                    boolean entityTicking = level.m_143340_(pos);
                    helper.m_246336_(full && entityTicking,
                            "Expiry fixture must await FULL and entity-ticking chunks; pos="
                                    + pos + ", full=" + full
                                    + ", entityTicking=" + entityTicking);
                }
            }
        }).m_177562_(() -> assertExpiredBacklogLifecycle(helper, level))
                .m_177543_();
    }

    /**
     * Runs three expired domains that each hold one saved warning. One has a stopped and then
     * removed owner, one has a dead owner, and one is refused by a join listener. For each, the
     * test records when its backlog is kept, cancelled or cleared, and when its outro resumes.
     */
    private static void assertExpiredBacklogLifecycle(
            GameTestHelper helper, ServerLevel level) {
        ServerPlayer missingOwner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011814", "NineHeavensExpiredMissing",
                new BlockPos(5, 3, 7), 0L);
        Zombie missingTarget = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(12, 3, 7), "expired missing-owner target");
        NineHeavensThunderPrisonEntity missingDomain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, missingOwner,
                        new BlockPos(12, 3, 7), 1_000.0F, null);
        ServerPlayer deadOwner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011815", "NineHeavensExpiredDead",
                new BlockPos(5, 3, 11), 0L);
        Zombie deadTarget = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(12, 3, 11), "expired dead-owner target");
        NineHeavensThunderPrisonEntity deadDomain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, deadOwner,
                        new BlockPos(12, 3, 11), 1_000.0F, null);
        ServerPlayer rejectedOwner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011816", "NineHeavensExpiredRejected",
                new BlockPos(5, 3, 15), 0L);
        Zombie rejectedTarget = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(12, 3, 15), "expired rejected-join target");
        NineHeavensThunderPrisonEntity rejectedDomain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, rejectedOwner,
                        new BlockPos(12, 3, 15), 1_000.0F, null);
        // The rejector cancels joins only for strikes of rejectedDomain, so the other two domains
        // are unaffected.
        RejectDomainStrikeJoins rejector =
                new RejectDomainStrikeJoins(rejectedDomain.m_20148_());
        // Tracks registration so the finally block unregisters the listener only if it was
        // registered.
        boolean rejectorRegistered = false;
        try {
            // One call builds the missing-owner case: queue a warning, expire the domain, then
            // stop the owner for 100 ticks.
            helper.m_246336_(missingDomain.enqueuePendingWarning(
                            missingTarget.m_20148_(), missingTarget.m_20182_(), 2, 185)
                            && NineHeavensThunderPrisonHandler.finish(missingDomain,
                            NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED)
                            && TimeStasisHandler.stopEntityForGameTest(missingOwner, 100),
                    "The expiry fixture must begin with one saved warning and a stopped owner");
            for (int tick = 0; tick < 20; tick++) {
                missingDomain.m_8119_();
            }
            // Twenty ticks with a stopped owner must leave releaseAge 0, one pending warning and
            // the visual hold, so owner stasis freezes the domain's expiry too.
            helper.m_246336_(missingDomain.releaseAge() == 0
                            && missingDomain.pendingWarningCount() == 1
                            && missingDomain.isVisuallyHeld(),
                    "Owner stasis must freeze expiry retry, release age, and visual partial time");
            // Clears the owner's stasis and removes the owner, so the following ticks count as
            // missing-owner grace.
            TimeStasisHandler.clearEntityRuntime(missingOwner);
            missingOwner.m_146870_();
            for (int tick = 0; tick < 39; tick++) {
                missingDomain.m_8119_();
            }
            helper.m_246336_(missingDomain.pendingWarningCount() == 1
                            && missingDomain.releaseAge() == 0
                            && missingDomain.isVisuallyHeld(),
                    "Missing-owner expiry grace must retain backlog for 39 effective ticks");
            // The fortieth tick clears the backlog while releaseAge is still 0, so the clearing
            // happens before the outro counts.
            missingDomain.m_8119_();
            helper.m_246336_(missingDomain.pendingWarningCount() == 0
                            && missingDomain.releaseAge() == 0,
                    "The fortieth missing-owner tick must fail closed instead of leaking tickets");
            // One more tick starts the normal outro at releaseAge 1 and drops the visual hold.
            missingDomain.m_8119_();
            helper.m_246336_(missingDomain.releaseAge() == 1
                            && !missingDomain.isVisuallyHeld(),
                    "After fail-closed cleanup the normal forty-tick outro must resume");

            helper.m_246336_(deadDomain.enqueuePendingWarning(
                            deadTarget.m_20148_(), deadTarget.m_20182_(), 1, 80)
                            && NineHeavensThunderPrisonHandler.finish(deadDomain,
                            NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED),
                    "The dead-owner seam must begin with one saved warning");
            // Setting the owner's health to 0 makes a confirmed death; a single tick must then
            // cancel the backlog and start the outro, with no grace.
            deadOwner.m_21153_(0.0F);
            deadDomain.m_8119_();
            helper.m_246336_(deadDomain.pendingWarningCount() == 0
                            && deadDomain.releaseAge() == 1 && !deadDomain.isVisuallyHeld(),
                    "A confirmed-dead owner must cancel backlog immediately and release normally");

            helper.m_246336_(rejectedDomain.enqueuePendingWarning(
                            rejectedTarget.m_20148_(), rejectedTarget.m_20182_(), 2, 185)
                            && NineHeavensThunderPrisonHandler.finish(rejectedDomain,
                            NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED),
                    "The rejected-join seam must begin with one saved warning");
            MinecraftForge.EVENT_BUS.register(rejector);
            rejectorRegistered = true;
            // Each of the 40 outro ticks must retry admission once, so after tick n the rejector
            // has counted n.
            for (int tick = 0; tick < 40; tick++) {
                rejectedDomain.m_8119_();
                helper.m_246336_(rejector.rejections == tick + 1,
                        "Each effective outro tick must reach the rejecting join listener; tick="
                                + (tick + 1) + ", rejections=" + rejector.rejections
                                + ", entityTicking=" + level.m_143340_(
                                rejectedTarget.m_20183_()));
                // Through tick 39 the refused warning must stay queued and the domain must stay;
                // the limit applies only on the fortieth.
                if (tick + 1 < 40) {
                    helper.m_246336_(rejectedDomain.pendingWarningCount() == 1
                                    && !rejectedDomain.m_213877_(),
                            "Rejected admission must retain its saved warning until the outro limit");
                }
            }
            // At the fortieth tick both the backlog clear and the removal must happen, so retries
            // stop at the outro limit.
            helper.m_246336_(rejectedDomain.pendingWarningCount() == 0,
                    "Permanent admission failure must clear the backlog at the exact outro limit");
            helper.m_246336_(rejectedDomain.m_213877_(),
                    "Permanent admission failure must release its authority after bounded retries");
        } finally {
            // Unregistered before cleanup so the listener cannot affect later tests in the batch.
            if (rejectorRegistered) {
                MinecraftForge.EVENT_BUS.unregister(rejector);
            }
            NineHeavensThunderPrisonGameTestSupport.cleanup(level,
                    missingOwner, missingTarget, missingDomain,
                    deadOwner, deadTarget, deadDomain,
                    rejectedOwner, rejectedTarget, rejectedDomain);
        }
    }

    /**
     * Checks that a domain loaded already expired, with releaseAge at its 40-tick limit, stays
     * while its fresh-load grace runs. It also stays for as long as a strike carrier that joins on
     * a later server tick is unresolved, and is removed on the first tick after both have ended.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void freshLoadedExpiredAuthorityWaitsForLateCarrier(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011817", "NineHeavensLateLoad",
                new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                helper, level, new BlockPos(12, 3, 7), "late-loaded strike target");
        NineHeavensThunderPrisonEntity source =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner,
                        new BlockPos(12, 3, 7), 1_000.0F, null);
        NineHeavensThunderPrisonEntity copy = ModEntities.NINE_HEAVENS_THUNDER_PRISON.get()
                .m_20615_(level);
        NineHeavensThunderStrikeEntity[] strike = new NineHeavensThunderStrikeEntity[1];
        boolean[] handedOff = new boolean[1];
        try {
            helper.m_246336_(copy != null,
                    "The fresh-load ordering seam requires a recreatable domain authority");
            // The saved data is taken from a live domain and then marked EXPIRED at releaseAge 40,
            // so the copy loads already at the outro limit.
            CompoundTag saved = source.m_20240_(new CompoundTag());
            saved.m_128344_("release_reason",
                    NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED.networkId());
            saved.m_128405_("release_age", 40);
            // Removes the source so only the reloaded copy holds authority over the later strike.
            source.m_146870_();
            copy.m_20258_(saved);
            // Gives the copy its own fixed UUID before it joins the level; the later strike is
            // created for this copy.
            copy.m_20084_(UUID.fromString("00000000-0000-0000-0000-000000011818"));
            helper.m_246336_(level.m_7967_(copy),
                    "The EXPIRED authority must reload before its delayed carrier");
            GameTestEntityIsolationHooks.markFixture(helper, copy,
                    "teldavo_gametest:nine_heavens_thunder_prison_fixture");
            // Twenty ticks at the limit must not remove the copy, which shows a freshly loaded
            // authority waits before discarding.
            for (int tick = 0; tick < 20; tick++) {
                copy.m_8119_();
            }
            helper.m_246336_(!copy.m_213877_(),
                    "A freshly loaded EXPIRED authority must not discard before carriers load");
            // From here the scheduled callbacks own cleanup; the outer catch cleans only failures
            // before this point.
            handedOff[0] = true;
            // The strike is created on a later tick than the domain loaded, which is the
            // late-carrier order this test covers.
            helper.m_177306_(1L, () -> strike[0] = NineHeavensThunderPrisonGameTestFixtures.strike(
                    helper, level, owner, copy, target, target.m_20182_(),
                    2, 1, 1_000.0F));
            helper.m_177306_(3L, () -> {
                try {
                    helper.m_246336_(strike[0] != null && !copy.m_213877_()
                                    && NineHeavensThunderPrisonHandler.hasUnresolvedStrikes(level, copy),
                            "A carrier loaded on a later server tick must retain its authority");
                    // Forty-five more ticks pass any fresh-load grace; the copy must survive only
                    // because its carrier is unresolved.
                    for (int tick = 0; tick < 45; tick++) {
                        copy.m_8119_();
                    }
                    helper.m_246336_(!copy.m_213877_(),
                            "An unresolved carrier must outlive the completed fresh-load grace");
                    // Removing the carrier leaves nothing unresolved, so one tick must then remove
                    // the copy.
                    strike[0].m_146870_();
                    copy.m_8119_();
                    helper.m_246336_(copy.m_213877_(),
                            "Authority may leave only after grace and carriers both clear");
                    helper.m_177412_();
                } finally {
                    NineHeavensThunderPrisonGameTestSupport.cleanup(
                            level, owner, target, source, copy, strike[0]);
                }
            });
        } catch (RuntimeException | Error failure) {
            // Before hand-off no callback exists to clean up, so this catch cleans up; strike[0]
            // is still null at that point.
            if (!handedOff[0]) {
                NineHeavensThunderPrisonGameTestSupport.cleanup(
                        level, owner, target, source, copy, strike[0]);
            }
            throw failure;
        }
    }

    /**
     * Builds an immortal formation core plate and sect protection flag, each standing on a support
     * block, and returns the core's block entity; the test fails with the message if the core
     * position holds no such entity.
     */
    private static FormationCorePlateBlockEntity prepareProtectionDome(
            GameTestHelper helper, ServerLevel level, BlockPos corePos, BlockPos flagPos) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            return core;
        }
        helper.m_177284_("Expected a formation core for Nine-Heavens dome coverage");
        // The exception ensures the method never returns without a core even if the helper call
        // above returns normally.
        throw new IllegalStateException("Missing Nine-Heavens formation core block entity");
    }

    /**
     * Places the support block at the position below first, then the given state, both with flag
     * 2, so the fixture block always stands on a solid block.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Event listener that refuses every Nine-Heavens strike trying to join the level for one
     * domain and counts the refusals; the expired-backlog test uses this to make admission fail on
     * every tick.
     */
    private static final class RejectDomainStrikeJoins {
        /**
         * Domain whose strikes are refused; strikes of other domains join normally.
         */
        private final UUID domainId;
        /**
         * Counts cancelled joins; the test compares it with the tick count to confirm one retry
         * per effective tick.
         */
        private int rejections;

        private RejectDomainStrikeJoins(UUID domainId) {
            this.domainId = domainId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (event.getEntity() instanceof NineHeavensThunderStrikeEntity strike
                    && domainId.equals(strike.domainUuid())) {
                rejections++;
                event.setCanceled(true);
            }
        }
    }
}
