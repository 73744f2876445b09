/*
 * Game tests for the Nine-Heavens Thunder Prison spell and its domain and strike entities. They
 * cover Qi charging and Dharma activation on the first cast, how NPCs open combat with the prison,
 * what blocks or absorbs an impact (sect allies, personal shields, protection domes, roofs, Water
 * Prisons), and the domain's warning queue, expiry, saved data, owner grace and time stasis. Each
 * test builds its own players, NPCs, zombies, domains and strikes through the shared fixture and
 * support helpers. It drives the handler or ticks entities by hand, checks the result and removes
 * every entity it made in a finally block or a delayed callback. When checks are deferred to later
 * server ticks, a handedOff flag passes cleanup duty to the scheduled callbacks so the same
 * entities are not cleaned up twice.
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
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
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

import java.util.ArrayList;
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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NineHeavensThunderPrisonSafetyGameTests {
    /**
     * Batch name shared by most tests here, so they run together in one batch; the deferred-NPC
     * test uses a batch of its own.
     */
    private static final String BATCH = "nineHeavensThunderPrisonBatch";
    /**
     * Tolerance for comparing float health and damage values, so small rounding differences do not
     * fail an exact-value check.
     */
    private static final float EPSILON = 0.05F;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private NineHeavensThunderPrisonSafetyGameTests() {}

    /**
     * Checks a Dharma-eligible first cast three ways: the cost preflight must see 42 Qi, a
     * rejected placement must leave Qi and Dharma untouched, and an accepted cast must charge 42
     * Qi and activate Dharma before the domain stores its 1300 damage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 80, m_177047_ = 2L)
    public static void dharmaFirstCastIsProspectiveTransactionalAndPostAdmissionScaled(GameTestHelper helper) {
        // Prepares the level for this test and returns it; every later fixture and handler call
        // uses this level.
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        // The last argument, 42, is the caster's starting Qi; the later checks expect 42 before
        // the valid cast and 0 after it.
        ServerPlayer caster = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011810",
            "NineHeavensDharma",
            new BlockPos(6, 3, 7),
            42L);
        // Held outside the try so the finally block can clean up the domain if one was created, or
        // pass null if none was.
        NineHeavensThunderPrisonEntity domain = null;
        try {
            // The capability must be present for the test player, so a missing one fails the test
            // at once through orElseThrow.
            CultivationData data = CultivationCapability.get(caster).orElseThrow();
            data.setRealm(Realm.BODY_INTEGRATION);
            data.learnSpell(Spell.DHARMA_BODY_MANIFESTATION);
            // The spell-damage bonus is turned off so the test proves the 42 Qi price and 1300
            // damage do not depend on passive bonuses.
            data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, false);
            // The true argument asks for a prospective price. With Dharma due on the next spell,
            // the base cost must come out at exactly 42, the caster's whole pool.
            long prospective = TechniqueBonusHelper.applySpellQiCostMultiplier(
                caster,
                Spell.NINE_HEAVENS_THUNDER_PRISON,
                Spell.NINE_HEAVENS_THUNDER_PRISON.qiCost(),
                true);
            helper.m_246336_(
                !data.isBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE)
                    && prospective == 42L
                    && DharmaBodyManifestationHandler.willTriggerOnNextSpell(caster),
                "An eligible first cast must preflight at 42 Qi even with passive bonuses off");
            // The valid position and yaw are saved so the caster can be put back after the invalid
            // attempt.
            Vec3 validPosition = caster.m_20182_();
            float validYaw = caster.m_146908_();
            // Moves the caster 64 blocks above the level's height value and points it straight
            // down (pitch 90), which makes the cast target an invalid placement.
            caster.m_7678_(validPosition.f_82479_, level.m_151558_() + 64.0D, validPosition.f_82481_, validYaw, 90.0F);
            // The full cast path runs here. Rejecting the cast must happen before any Qi is spent
            // or Dharma starts, which the next check confirms.
            boolean invalidAccepted = CastSpellPacket.tryExecuteActiveSpell(caster, Spell.NINE_HEAVENS_THUNDER_PRISON);
            domain = NineHeavensThunderPrisonHandler.activeDomain(caster);
            helper.m_246336_(
                !invalidAccepted
                    && data.getCurrentQi() == 42L
                    && !DharmaBodyManifestationHandler.isActive(caster)
                    && domain == null,
                "Invalid placement must spend nothing and must not activate Dharma; accepted="
                    + invalidAccepted + ", qi=" + data.getCurrentQi()
                    + ", dharma=" + DharmaBodyManifestationHandler.isActive(caster)
                    + ", domain=" + domain);

            // Puts the caster back at its saved spot with pitch 80, so the aimed placement is
            // valid this time.
            caster.m_7678_(validPosition.f_82479_, validPosition.f_82480_, validPosition.f_82481_, validYaw, 80.0F);
            helper.m_246336_(
                CastSpellPacket.tryExecuteActiveSpell(caster, Spell.NINE_HEAVENS_THUNDER_PRISON),
                "The valid production transaction must accept exactly 42 Qi");
            // Read again after the valid cast; the finally cleanup now receives the live domain
            // instead of null.
            domain = NineHeavensThunderPrisonHandler.activeDomain(caster);
            // Qi going from 42 to 0 shows the whole prospective price was charged once. The 1300
            // snapshot shows Dharma was already active when damage was computed.
            helper.m_246336_(
                domain != null
                    && data.getCurrentQi() == 0L
                    && DharmaBodyManifestationHandler.isActive(caster)
                    && Math.abs(domain.attemptedDamage() - 1300.0F) <= EPSILON,
                "Admission must activate Dharma before committing the 1300 damage snapshot");
            // Marks the live domain as a test fixture so the isolation hooks treat it as owned by
            // this test.
            GameTestEntityIsolationHooks.markFixture(
                helper, domain, "teldavo_gametest:nine_heavens_thunder_prison_fixture");
            // Marks the test as passed; cleanup still runs in the finally block afterwards.
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, caster, domain);
        }
    }

    /**
     * Checks that a high-realm NPC keeps the prison out of its random attacks, reserves Qi during
     * the opener window, and casts the opener exactly once after its Qi becomes affordable, paying
     * 42 and snapshotting 1300 damage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 90, m_177047_ = 2L)
    public static void highRealmNpcUsesDedicatedPaidCombatOpener(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = NineHeavensThunderPrisonGameTestFixtures.npc(
            helper,
            level,
            new BlockPos(10, 3, 7),
            Realm.TRIBULATION_TRANSCENDENCE,
            "nine-heavens opener NPC");
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(14, 3, 7), "nine-heavens opener target");
        // One-element arrays let the delayed lambdas store the domain and read the hand-off flag,
        // since captured locals must be effectively final.
        NineHeavensThunderPrisonEntity[] domainRef = {null};
        boolean[] handedOff = {false};
        try {
            npc.forceLearnSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
            npc.forceLearnSpellForGameTest(Spell.FIREBALL);
            // The NPC starts with 0 of 42 Qi, so the opener cannot be afforded when combat begins
            // and has to wait for the Qi added at tick 2.
            npc.setCombatQiForGameTest(0L, 42L);
            // The prison is in the non-combat list and missing from the attack goal's candidates,
            // so it may only be cast through the dedicated opener, whose price must still be 42.
            helper.m_246336_(
                NpcSpellCaster.NON_COMBAT.contains(Spell.NINE_HEAVENS_THUNDER_PRISON)
                    && !new CultivatorSpellAttackGoal(npc).attackCandidatesForGameTest(target).contains(
                        Spell.NINE_HEAVENS_THUNDER_PRISON)
                    && NpcSpellCaster.spellCostForCast(npc, Spell.NINE_HEAVENS_THUNDER_PRISON) == 42L,
                "The prison must be excluded from random attacks and price its opener at 42 Qi");
            // Clearing this flag and then setting the zombie as target starts combat, which opens
            // the opener window the callbacks check.
            npc.m_21557_(false);
            npc.m_6710_(target);
            // From here on the delayed callbacks own cleanup; the outer catch cleans up only when
            // a failure happens before this line.
            handedOff[0] = true;
            // At tick 2 the opener must still be pending and the ordinary attack goal must refuse
            // to start, which shows the window keeps Qi for the opener. Qi is then filled to 42 so
            // a retry can succeed.
            helper.m_177306_(2L, () -> {
                try {
                    helper.m_246336_(npc.hasPendingNineHeavensCombatOpener()
                            && !new CultivatorSpellAttackGoal(npc).m_8036_(),
                        "The opener window must reserve Qi from the ordinary attack-spell goal");
                    npc.setCombatQiForGameTest(42L, 42L);
                } catch (RuntimeException | Error failure) {
                    // The tick-12 callback will not run after a failure here, so clean up now.
                    NineHeavensThunderPrisonGameTestSupport.cleanup(
                        level, npc, target, NineHeavensThunderPrisonHandler.activeDomain(npc));
                    throw failure;
                }
            });
            // By tick 12 the retry must have cast once. The domain must be the single active one
            // for this NPC, Qi must be 0 after paying 42, Dharma must be active and the snapshot
            // must be 1300.
            helper.m_177306_(12L, () -> {
                try {
                    domainRef[0] = NineHeavensThunderPrisonHandler.activeDomain(npc);
                    helper.m_246336_(
                        domainRef[0] != null
                            && NineHeavensThunderPrisonHandler.activeDomain(npc) == domainRef[0]
                            && npc.getCurrentQi() == 0L
                            && DharmaBodyManifestationHandler.isActive(npc)
                            && Math.abs(domainRef[0].attemptedDamage() - 1300.0F) <= EPSILON,
                        "Combat-start retry must cast once after transient Qi, pay 42, and snapshot 1300; domain="
                            + domainRef[0]
                            + ", activeForOwner=" + NineHeavensThunderPrisonHandler.activeDomain(npc)
                            + ", activeInLevel=" + NineHeavensThunderPrisonHandler.activeDomains(level).size()
                            + ", qi=" + npc.getCurrentQi()
                            + ", dharma=" + DharmaBodyManifestationHandler.isActive(npc)
                            + ", damage=" + (domainRef[0] == null ? "null" : domainRef[0].attemptedDamage()));
                    GameTestEntityIsolationHooks.markFixture(
                        helper, domainRef[0], "teldavo_gametest:nine_heavens_thunder_prison_fixture");
                    helper.m_177412_();
                } finally {
                    // Runs whether the assertion passed or failed, so the NPC, target and any
                    // domain are always removed at the end of this callback.
                    NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target, domainRef[0]);
                }
            });
        } catch (RuntimeException | Error failure) {
            // Skips cleanup after the hand-off, because the scheduled callbacks will remove the
            // same entities.
            if (!handedOff[0]) {
                NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target);
            }
            throw failure;
        }
    }

    /**
     * Uses its own batch name instead of BATCH, so it runs in a separate batch from the other
     * tests here.
     */
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = "nineHeavensThunderPrisonDeferredNpcBatch",
        m_177042_ = 100,
        m_177047_ = 2L
    )
    public static void unaffordableNineHeavensWindowDefersRatherThanDropsSupportOpener(
        GameTestHelper helper
    ) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = NineHeavensThunderPrisonGameTestFixtures.npc(
            helper,
            level,
            new BlockPos(5, 3, 8),
            Realm.TRIBULATION_TRANSCENDENCE,
            "deferred support-opener NPC");
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(12, 3, 8), "deferred support-opener target");
        boolean[] handedOff = {false};
        try {
            npc.forceLearnSpellForGameTest(Spell.FROST_MIRROR_ARMOR);
            // The prison is priced with the cast-specific cost function and the armor with the
            // plain one. These are the values the NPC's opener logic compares.
            long prisonCost = NpcSpellCaster.spellCostForCast(
                npc, Spell.NINE_HEAVENS_THUNDER_PRISON);
            long armorCost = NpcSpellCaster.spellCost(npc, Spell.FROST_MIRROR_ARMOR);
            // The deferral only means something when the armor is cheaper than the prison; if the
            // fixture ever made armor cost more, this guard fails instead of giving a false pass.
            helper.m_246336_(prisonCost > armorCost,
                "Prison opener must remain dearer than armor for this fixture; prison="
                    + prisonCost + ", armor=" + armorCost);
            // Sets Qi to one below the prison price. For example, a price of 42 gives 41 Qi,
            // enough for armor only if armor costs 41 or less, but not enough for the prison.
            npc.setCombatQiForGameTest(prisonCost - 1L, prisonCost - 1L);
            npc.m_21557_(false);
            npc.m_6710_(target);
            handedOff[0] = true;
            // At tick 2 the opener is pending while the NPC can afford armor but not the prison.
            // The armor must not have been cast and no domain may exist.
            helper.m_177306_(2L, () -> {
                try {
                    helper.m_246336_(
                        npc.hasPendingNineHeavensCombatOpener()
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
                    // Armor state is reset before the shared cleanup so a failed check at tick 2
                    // leaves no armor registration behind.
                    FrostMirrorArmorHandler.resetOwnerForGameTest(npc);
                    NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target);
                    throw failure;
                }
            });
            // Tick 45 is past the 40-tick prison window. The pending opener must be gone, no
            // domain created, and armor active, which shows the support opener was deferred and
            // not dropped.
            helper.m_177306_(45L, () -> {
                try {
                    helper.m_246336_(
                        !npc.hasPendingNineHeavensCombatOpener()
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
     * Checks that a strike which locks onto a hostile damages it by the full 1000 but leaves a
     * same-sect NPC at the impact point unharmed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 70, m_177047_ = 2L)
    public static void impactHardExcludesSameSectBystander(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = NineHeavensThunderPrisonGameTestFixtures.npc(
            helper,
            level,
            new BlockPos(5, 3, 7),
            Realm.TRIBULATION_TRANSCENDENCE,
            "impact sect owner");
        // The ally stands one block from the hostile, so it falls inside the impact area and only
        // sect membership can exclude it.
        WanderingCultivatorEntity ally = NineHeavensThunderPrisonGameTestFixtures.npc(
            helper,
            level,
            new BlockPos(13, 3, 8),
            Realm.QI_REFINING,
            "impact sect ally");
        Zombie hostile = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(13, 3, 7), "impact hostile");
        var sects = SectSavedData.get(level);
        // Creates or fetches a generated sect at the absolute position of local (12, 3, 7), the
        // domain's centre; the numeric arguments are passed as the fixture needs them.
        var sect = sects.getOrCreateGeneratedSect(
            level, 118_018L, helper.m_177449_(new BlockPos(12, 3, 7)), false, 32);
        // Membership is set both on each NPC and in the saved sect data, so both places agree on
        // who belongs to the sect.
        owner.assignSectMembershipForGameTest(
            sect.id, sect.name, SectRole.MASTER, owner.m_20183_());
        ally.assignSectMembershipForGameTest(
            sect.id, sect.name, SectRole.OUTER_DISCIPLE, ally.m_20183_());
        sects.registerNpcMember(owner, sect.id, SectRole.MASTER, owner.m_20183_(),
            null, null, null);
        sects.registerNpcMember(ally, sect.id, SectRole.OUTER_DISCIPLE, ally.m_20183_(),
            null, null, null);
        // The sect id given to the domain is what the impact checks against each entity's sect to
        // decide whether to spare it.
        NineHeavensThunderPrisonEntity domain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), 1_000.0F, sect.id);
        NineHeavensThunderStrikeEntity strike =
            NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, hostile, hostile.m_20182_(), 2, 1, 1_000.0F);
        try {
            float allyBefore = ally.m_21223_();
            // The support helper checks that the hostile takes exactly 1000 damage; ally health is
            // read before this call so the change caused by the impact can be measured.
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
     * Checks that one impact on a shielded NPC is taken in full by the personal shield: the target
     * is counted as shielded, the shield drops by at most 1000, and body health does not change.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 80, m_177047_ = 2L)
    public static void impactConsumesPersonalShieldOnceBeforeBody(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011819",
            "NineHeavensShieldOwner",
            new BlockPos(3, 3, 8),
            0L);
        WanderingCultivatorEntity shielded = NineHeavensThunderPrisonGameTestFixtures.npc(
            helper,
            level,
            new BlockPos(10, 3, 8),
            Realm.BODY_INTEGRATION,
            "nine-heavens personal-shield target");
        Zombie trigger = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(11, 3, 8), "nine-heavens personal-shield trigger");
        // The NPC learns the shield and gets 5000 Qi, so the setup hit below can deploy a real
        // barrier.
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        shielded.setCombatQiForGameTest(5_000L, 5_000L);
        NineHeavensThunderPrisonEntity domain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(10, 3, 8), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike =
            NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, shielded, shielded.m_20182_(), 2, 1, 1_000.0F);
        try {
            // A 4-damage hit from the trigger zombie must be rejected, because the shield took it;
            // that same hit deploys the barrier.
            helper.m_246336_(!shielded.m_6469_(
                    level.m_269111_().m_269333_(trigger), 4.0F),
                "The setup hit must deploy and enter the real personal barrier path");
            // The last barrier update has to be COMMITTED and own blocks, which proves the barrier
            // really exists before the thunder strike lands.
            PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            helper.m_246336_(deployment != null
                    && deployment.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                    && !deployment.activeBlocks().isEmpty(),
                "The shield fixture must own committed barrier blocks before the thunder hit");
            // The trigger zombie is removed so it cannot be counted as a strike target; the later
            // check expects exactly one considered target.
            trigger.m_146870_();

            // Qi drops to zero while the maximum stays the same; the shield value is read after
            // this so the measured drop comes only from the strike.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float healthBefore = shielded.m_21223_();
            NineHeavensThunderPrisonHandler.StrikeResult result =
                NineHeavensThunderPrisonHandler.resolveStrike(level, strike, owner);
            // Consumption is measured as shield before minus shield after; the check then compares
            // it with min(1000, shieldBefore).
            double consumed = shieldBefore
                - PersonalSpiritShieldHandler.shieldValueForTest(shielded);

            helper.m_246336_(result.consideredTargets() == 1
                    && result.hurtTargets() == 0
                    && result.shieldedTargets() == 1,
                "One Nine-Heavens impact must stop at the personal shield before body damage");
            // With a 600-point shield the expected consumption is 600; with 1500 it is 1000.
            // Either way the shield is charged once for the pulse, never once per check.
            helper.m_246336_(
                Math.abs(consumed - Math.min(1_000.0D, shieldBefore)) <= EPSILON,
                "The 1000-damage pulse must consume the personal shield exactly once");
            helper.m_246336_(Math.abs(shielded.m_21223_() - healthBefore) <= EPSILON,
                "A personal-shield interception must leave the protected body untouched");
            helper.m_177412_();
        } finally {
            // The shield is cleared before the entities are removed so no barrier state is left
            // for this NPC.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                level, owner, shielded, trigger, domain, strike);
        }
    }

    /**
     * Checks that a dome holding exactly one pulse worth of formation Qi protects both zombies hit
     * by the same strike, then runs empty and switches off once the pulse is over.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 80, m_177047_ = 2L)
    public static void oneLowQiDomeSnapshotProtectsEveryTargetInThePulse(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        // Core and flag are placed at absolute positions two blocks apart on the z axis, so the
        // flag belongs to this core.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = prepareProtectionDome(
            helper, level, corePos, flagPos);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011820",
            "NineHeavensDomeOwner",
            new BlockPos(15, 3, 9),
            0L);
        Zombie first = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(8, 3, 9), "first low-Qi dome target");
        Zombie second = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(9, 3, 9), "second low-Qi dome target");
        NineHeavensThunderPrisonEntity domain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(8, 3, 9), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike =
            NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, first, first.m_20182_(), 2, 1, 1_000.0F);
        try {
            // Configures the generated sect array with the flag position weighted 4 and a final
            // argument of 4; the check requires that this activates a real sect-protection dome.
            helper.m_246336_(core.configureGeneratedSectArray(
                    "nine-heavens low-Qi pulse dome",
                    Map.of(flagPos, 4),
                    4),
                "The Nine-Heavens fixture must activate a real sect-protection dome");
            helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                    && SectProtectionDomeHandler.isDomeRegistered(core),
                "The low-Qi fixture must be registered before strike resolution");
            // The per-damage Qi rate depends on the flag tier, so the tier is checked as IMMORTAL
            // before it is used in the cost formula.
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            helper.m_246336_(tier == ItemTier.IMMORTAL,
                "The test dome must retain its immortal flag tier");
            // Cost is the 1000 damage times the tier's Qi-per-damage rate, rounded up. For
            // example, a rate of 0.25 gives ceil(250.0) = 250 Qi.
            long expectedQiCost = (long) Math.ceil(1_000.0F
                * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));
            // Everything above one pulse's cost is drained, so the dome holds exactly one pulse
            // worth; consumeQi must report the full excess taken.
            long excessQi = core.getCurrentQi() - expectedQiCost;
            helper.m_246336_(expectedQiCost > 0L
                    && excessQi >= 0L
                    && core.consumeQi(excessQi) == excessQi
                    && core.getCurrentQi() == expectedQiCost,
                "The dome must begin with exactly one pulse worth of formation Qi");

            float firstBefore = first.m_21223_();
            float secondBefore = second.m_21223_();
            NineHeavensThunderPrisonHandler.StrikeResult result =
                NineHeavensThunderPrisonHandler.resolveStrike(level, strike, owner);
            // Both zombies are considered but neither is hurt nor counted as shielded, so the dome
            // covered them both from one snapshot taken at the start of the pulse.
            helper.m_246336_(result.consideredTargets() == 2
                    && result.hurtTargets() == 0
                    && result.shieldedTargets() == 0,
                "The one-pulse dome snapshot must protect both co-located AoE targets");
            helper.m_246336_(Math.abs(first.m_21223_() - firstBefore) <= EPSILON
                    && Math.abs(second.m_21223_() - secondBefore) <= EPSILON,
                "Dome depletion by the first target must not expose the second target mid-pulse");
            // Qi ends at 0 and the dome is inactive, showing one charge for the whole pulse
            // instead of one per target.
            helper.m_246336_(core.getCurrentQi() == 0L && !core.isActive(),
                "The shared pulse must charge the dome once, exhaust it, and then deactivate it");
            helper.m_177412_();
        } finally {
            // Switches the core off even on failure, so its dome does not carry into later tests
            // in the batch.
            core.deactivate();
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                level, owner, first, second, domain, strike);
        }
    }

    /**
     * Checks that a solid 3x3 roof three blocks above the target blocks the vertical lightning
     * ray. The target must still be counted as considered but must take no damage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 70, m_177047_ = 2L)
    public static void solidRoofBlocksTheSixteenBlockSkyStrike(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011821",
            "NineHeavensRoofOwner",
            new BlockPos(3, 3, 8),
            0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(10, 3, 8), "roof-protected target");
        NineHeavensThunderPrisonEntity domain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(10, 3, 8), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike =
            NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, target.m_20182_(), 2, 1, 1_000.0F);
        // The roof centre is three blocks above the target's block position, inside the ray's
        // fixed sixteen-block length.
        BlockPos roofCenter = target.m_20183_().m_6630_(3);
        List<BlockPos> roof = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // x and z run from -1 to 1, giving nine positions around the centre, which covers
                // the target's footprint even with small offsets.
                BlockPos pos = roofCenter.m_7918_(x, 0, z);
                roof.add(pos);
                // Flag 2 sends the change to clients without a neighbour update; each position is
                // also added to the list so finally can reset it.
                level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
            }
        }
        try {
            float healthBefore = target.m_21223_();
            NineHeavensThunderPrisonHandler.StrikeResult result =
                NineHeavensThunderPrisonHandler.resolveStrike(level, strike, owner);
            helper.m_246336_(result.consideredTargets() == 1
                    && result.hurtTargets() == 0
                    && result.shieldedTargets() == 0,
                "A solid roof must interrupt the fixed sixteen-block vertical lightning ray");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) <= EPSILON,
                "The body below a solid roof must take no Nine-Heavens impact damage");
            helper.m_177412_();
        } finally {
            // The roof blocks are reset before the entities go, so the blocks do not stay in the
            // shared structure for later tests.
            for (BlockPos pos : roof) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    /**
     * Checks that a strike on a zombie held in a Water Prison hits the prison instead: the hit
     * counts as one hurt target, the captive keeps its health, and the prison breaks with the
     * lightning release reason.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 70, m_177047_ = 2L)
    public static void waterPrisonAbsorbsLightningBeforeTheCaptiveBody(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011822",
            "NineHeavensWaterOwner",
            new BlockPos(3, 3, 8),
            0L);
        Zombie prisonCaster = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(15, 3, 8), "water-prison fixture caster");
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(10, 3, 8), "water-prison captive");
        // The prison is built from the other zombie as caster and the target as captive; the
        // numeric argument is passed as it stands.
        WaterPrisonEntity prison = new WaterPrisonEntity(
            level, prisonCaster, target, 1_615_842);
        GameTestEntityIsolationHooks.markFixture(
            helper, prison, "teldavo_gametest:nine_heavens_thunder_prison_fixture");
        try {
            // Spawning must succeed and the prison must be active. A failure here cleans up right
            // away, because the second try block that owns later cleanup has not started yet.
            helper.m_246336_(level.m_7967_(prison) && prison.isPrisonActive(),
                "The Nine-Heavens ruling fixture must own an active Water Prison");
        } catch (RuntimeException | Error failure) {
            prison.discardImmediately();
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, prisonCaster, target);
            throw failure;
        }
        NineHeavensThunderPrisonEntity domain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(10, 3, 8), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike =
            NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, target.m_20182_(), 2, 1, 1_000.0F);
        try {
            float targetBefore = target.m_21223_();
            float prisonBefore = prison.health();
            NineHeavensThunderPrisonHandler.StrikeResult result =
                NineHeavensThunderPrisonHandler.resolveStrike(level, strike, owner);
            // The redirected hit counts as hurt, which tells apart the prison absorbing the hit
            // from a shield interception that counts as shielded.
            helper.m_246336_(result.consideredTargets() == 1
                    && result.hurtTargets() == 1
                    && result.shieldedTargets() == 0,
                "The lightning pipeline must accept one redirected Water-Prison hit");
            helper.m_246336_(Math.abs(target.m_21223_() - targetBefore) <= EPSILON,
                "The captive body must remain untouched while its Water Prison absorbs lightning");
            // Prison health must fall from above zero to exactly zero, and the release reason must
            // be LIGHTNING_BROKEN rather than some other end.
            helper.m_246336_(prisonBefore > 0.0F
                    && prison.health() == 0.0F
                    && prison.releaseReason()
                        == WaterPrisonEntity.ReleaseReason.LIGHTNING_BROKEN,
                "A 1000-damage lightning pulse must break the prison through its lightning ruling");
            helper.m_177412_();
        } finally {
            prison.discardImmediately();
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                level, owner, prisonCaster, target, domain, strike);
        }
    }

    /**
     * Checks that replacing a domain clears its queued warnings and makes an already-warned strike
     * disappear on its next tick without resolving or doing damage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 50, m_177047_ = 2L)
    public static void replacingDomainCancelsAlreadyWarnedStrike(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011811",
            "NineHeavensReplaced",
            new BlockPos(5, 3, 7),
            0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(12, 3, 7), "replaced warning target");
        NineHeavensThunderPrisonEntity domain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), 1_000.0F, null);
        NineHeavensThunderStrikeEntity strike =
            NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, target.m_20182_(), 2, 1, 1_000.0F);
        try {
            float before = target.m_21223_();
            // Queues a warning that has not been admitted yet, so finishing the domain also has to
            // drop queued facts and not just the live strike.
            helper.m_246336_(domain.enqueuePendingWarning(
                    target.m_20148_(), target.m_20182_(), 2, 185),
                "The replaced-domain seam must include an unadmitted earned warning");
            // The strike is put nine ticks into its warning, so it is live but has not resolved
            // when the domain is replaced.
            strike.setActiveAgeForGameTest(9);
            // Finishing with REPLACED must return true and empty the pending queue in the same
            // call.
            helper.m_246336_(NineHeavensThunderPrisonHandler.finish(
                    domain, NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED)
                    && domain.pendingWarningCount() == 0,
                "The old authority must enter REPLACED");
            // A single strike tick after replacement must discard it, leave it unresolved and keep
            // target health the same.
            strike.m_8119_();
            helper.m_246336_(strike.m_213877_()
                    && !strike.resolved()
                    && Math.abs(target.m_21223_() - before) <= EPSILON,
                "A warned strike from a replaced domain must become harmless immediately");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    /**
     * Checks that 17 simultaneous due events are admitted at most eight per tick, and that the
     * rest are saved as fixed facts and all admitted before the domain expires at age 2400.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100, m_177047_ = 2L)
    public static void expiryDrainsEveryEarnedWarningWithinThePerTickCap(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011812",
            "NineHeavensExpiryQueue",
            new BlockPos(2, 3, 2),
            0L);
        NineHeavensThunderPrisonEntity domain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 12), 1_000.0F, null);
        List<Zombie> targets = new ArrayList<>();
        // Gathers every entity created here, including strikes found later, so the finally block
        // can remove all of them in one call.
        List<Entity> cleanup = new ArrayList<>(List.of(owner, domain));
        try {
            // Spreads 17 zombies on a grid two blocks apart: x runs 7, 9, 11, 13, 15 as index mod
            // 5, and z rows start at 7 every five indexes, giving rows of 5, 5, 5 and 2.
            for (int index = 0; index < 17; index++) {
                BlockPos local = new BlockPos(7 + (index % 5) * 2, 3, 7 + (index / 5) * 2);
                Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                    helper, level, local, "expiry queue target " + index);
                targets.add(target);
                cleanup.add(target);
                // A dwell state of 49 makes every target due on the next domain tick, so all 17
                // events fire at once.
                domain.putTargetState(
                    target.m_20148_(),
                    new NineHeavensThunderPrisonEntity.TargetStayState(49));
            }
            // One tick admits eight strikes and saves the other nine as pending facts, while the
            // sequence counter advances all 17.
            NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
            List<NineHeavensThunderPrisonEntity.PendingWarningFact> deferred =
                domain.pendingWarningsSnapshot();
            helper.m_246336_(deferred.size() == 9
                    && NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(
                        level, domain.m_20148_()).size() == 8
                    && domain.strikeSequence() == 17,
                "Seventeen simultaneous cadence events must save nine immutable overflow facts");

            // Each zombie is raised to y 24, out of the domain, so the next admissions cannot
            // depend on targets still being inside.
            for (int index = 0; index < targets.size(); index++) {
                Zombie target = targets.get(index);
                NineHeavensThunderPrisonGameTestFixtures.move(
                    helper,
                    target,
                    new BlockPos(7 + (index % 5) * 2, 24, 7 + (index / 5) * 2));
            }
            // The next tick admits eight more saved facts, leaving 17 - 8 - 8 = 1 pending.
            NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
            helper.m_246336_(domain.pendingWarningCount() == 1,
                "The next tick must admit eight old facts without requiring targets in-domain");

            // Age 2399 plus one tick reaches 2400, the expiry point; that tick must admit the last
            // fact and end with 17 strikes in total.
            domain.setActiveAgeForGameTest(2_399);
            domain.m_8119_();
            List<NineHeavensThunderStrikeEntity> strikes =
                NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(
                    level, domain.m_20148_());
            cleanup.addAll(strikes);
            helper.m_246336_(domain.releaseReason()
                    == NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED
                    && domain.activeAge() == 2_400
                    && domain.trackedTargetCount() == 0
                    && domain.pendingWarningCount() == 0
                    && strikes.size() == 17
                    && domain.strikeSequence() == 17,
                "Tick 2400 must preserve all 17 earned warnings without exceeding eight admissions per tick");
            // Each deferred fact is matched to its strike by target id. The strike must keep the
            // locked position and tier from when it fell due, and start a full warning at active
            // age 0.
            for (NineHeavensThunderPrisonEntity.PendingWarningFact fact : deferred) {
                NineHeavensThunderStrikeEntity strike = strikes.stream()
                    .filter(candidate -> fact.targetId().equals(candidate.targetUuid()))
                    .findFirst()
                    .orElseThrow();
                helper.m_246336_(strike.lockedPosition().m_82557_(fact.lockedPosition()) < 1e-12
                        && strike.threatTier() == fact.threatTier()
                        && strike.activeAge() == 0,
                    "Deferred admission must retain due-time position/tier and a full warning");
            }
            // Forty more ticks bring release age to 40; the domain must still be loaded because
            // impacts from those late strikes are unresolved.
            for (int tick = 0; tick < 40; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(domain.releaseAge() == 40
                    && !domain.m_213877_()
                    && NineHeavensThunderPrisonHandler.hasUnresolvedStrikes(level, domain),
                "Expired authority must stay invisibly loaded while delayed impacts are unresolved");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                level, cleanup.toArray(Entity[]::new));
        }
    }

    /**
     * Checks that saved data keeps the warning queue in FIFO order across a sequence wrap and
     * rebuilds a stale counter. It also checks that the owner-loss grace does not advance while
     * the domain is time-stopped and ends on the fortieth effective tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100, m_177047_ = 2L)
    public static void nbtQueueSurvivesAndStoppedOwnerGraceDoesNotAge(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011813",
            "NineHeavensOwnerGrace",
            new BlockPos(5, 3, 7),
            0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(12, 3, 7), "saved queue target");
        NineHeavensThunderPrisonEntity domain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), 1_000.0F, null);
        // A new entity of the same registered type receives the saved data, so the round trip runs
        // through real save and load.
        NineHeavensThunderPrisonEntity copy =
            ModEntities.NINE_HEAVENS_THUNDER_PRISON.get().m_20615_(level);
        try {
            helper.m_246336_(copy != null,
                "The registered authority must be recreatable");
            domain.putTargetState(target.m_20148_(),
                new NineHeavensThunderPrisonEntity.TargetStayState(123));
            Vec3 firstLock = target.m_20182_().m_82520_(0.25D, 0.0D, -0.5D);
            Vec3 secondLock = target.m_20182_().m_82520_(-0.75D, 0.0D, 0.5D);
            Vec3 thirdLock = target.m_20182_().m_82520_(1.25D, 0.0D, 0.25D);
            // Three warnings for one target with distinct offsets, tiers 0, 1, 2 and the values
            // 50, 80, 185, so each restored field can be checked by position.
            helper.m_246336_(
                domain.enqueuePendingWarning(target.m_20148_(), firstLock, 0, 50)
                    && domain.enqueuePendingWarning(target.m_20148_(), secondLock, 1, 80)
                    && domain.enqueuePendingWarning(target.m_20148_(), thirdLock, 2, 185),
                "The NBT fixture must own three distinct due-time warning facts");
            domain.setAmbientStrikePending(true);
            // The sequences are rewritten to MAX-1, MAX, then 1 to mimic a counter wrap, and
            // strike_sequence is set to a stale 7. Type 10 selects the compound entries in the
            // list.
            CompoundTag saved = domain.m_20240_(new CompoundTag());
            ListTag savedFacts = saved.m_128437_("pending_warning_facts", 10);
            ((CompoundTag) savedFacts.get(0)).m_128405_("sequence", Integer.MAX_VALUE - 1);
            ((CompoundTag) savedFacts.get(1)).m_128405_("sequence", Integer.MAX_VALUE);
            ((CompoundTag) savedFacts.get(2)).m_128405_("sequence", 1);
            saved.m_128405_("strike_sequence", 7);
            copy.m_20258_(saved);
            List<NineHeavensThunderPrisonEntity.PendingWarningFact> restored =
                copy.pendingWarningsSnapshot();
            // The order must stay as saved, not sorted by sequence. The next sequence must be 2,
            // rebuilt from the tail value 1 plus one and not from the stale 7.
            helper.m_246336_(copy.center().m_82557_(domain.center()) < 1e-12
                    && copy.targetState(target.m_20148_()).dwellTicks() == 123
                    && restored.size() == 3
                    && restored.get(0).lockedPosition().m_82557_(firstLock) < 1e-12
                    && restored.get(1).lockedPosition().m_82557_(secondLock) < 1e-12
                    && restored.get(2).lockedPosition().m_82557_(thirdLock) < 1e-12
                    && restored.get(0).threatTier() == 0
                    && restored.get(1).threatTier() == 1
                    && restored.get(2).threatTier() == 2
                    && restored.get(0).sequence() == Integer.MAX_VALUE - 1
                    && restored.get(1).sequence() == Integer.MAX_VALUE
                    && restored.get(2).sequence() == 1
                    && copy.ambientStrikePending()
                    && copy.nextStrikeSequence() == 2,
                "NBT must preserve ambient debt plus exact FIFO order across sequence wrap, positions, and tiers, then repair a stale counter from the FIFO tail");
            // Stops the domain for 100 ticks. The owner is then removed, so the following 60 ticks
            // are stopped time with the owner missing.
            helper.m_246336_(
                TimeStasisHandler.stopEntityForGameTest(domain, 100),
                "The fixture must stop the domain authority");
            owner.m_146870_();
            for (int tick = 0; tick < 60; tick++) {
                domain.m_8119_();
            }
            // After 60 stopped ticks the domain must still be active with age 0 and three
            // warnings, so no grace or aging happened.
            helper.m_246336_(domain.isActivePhase()
                    && domain.activeAge() == 0
                    && domain.pendingWarningCount() == 3,
                "Stopped time must freeze unresolved-owner grace and preserve queued warnings");

            // Clears the stasis so ticks count again; the grace then ends exactly on the 40th
            // effective tick.
            TimeStasisHandler.clearEntityRuntime(domain);
            for (int tick = 0; tick < 39; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(domain.isActivePhase(),
                "Owner grace must retain authority through the first 39 effective ticks");
            domain.m_8119_();
            // On tick 40 the domain must end as OWNER_LOST and drop all three queued warnings.
            helper.m_246336_(domain.releaseReason()
                    == NineHeavensThunderPrisonEntity.ReleaseReason.OWNER_LOST
                    && domain.pendingWarningCount() == 0,
                "The fortieth effective unresolved-owner tick must terminate safely");
            helper.m_177412_();
        } finally {
            // The copy may be null if creation failed, and it was never added to the level, so it
            // is removed here apart from the shared cleanup.
            if (copy != null) {
                copy.m_146870_();
            }
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Checks three ways an expired domain with a pending warning is closed out: a stopped then
     * missing owner, an owner with zero health, and strikes whose level joins are always
     * cancelled.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100, m_177047_ = 2L)
    public static void expiredBacklogFreezesAndFailsClosedWithoutOwner(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer missingOwner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011814",
            "NineHeavensExpiredMissing",
            new BlockPos(5, 3, 7),
            0L);
        Zombie missingTarget = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(12, 3, 7), "expired missing-owner target");
        NineHeavensThunderPrisonEntity missingDomain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, missingOwner, new BlockPos(12, 3, 7), 1_000.0F, null);

        ServerPlayer deadOwner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011815",
            "NineHeavensExpiredDead",
            new BlockPos(5, 3, 11),
            0L);
        Zombie deadTarget = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(12, 3, 11), "expired dead-owner target");
        NineHeavensThunderPrisonEntity deadDomain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, deadOwner, new BlockPos(12, 3, 11), 1_000.0F, null);

        ServerPlayer rejectedOwner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011816",
            "NineHeavensExpiredRejected",
            new BlockPos(5, 3, 15),
            0L);
        Zombie rejectedTarget = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(12, 3, 15), "expired rejected-join target");
        NineHeavensThunderPrisonEntity rejectedDomain =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, rejectedOwner, new BlockPos(12, 3, 15), 1_000.0F, null);
        // The listener is made up front but registered only after the first two cases, so it
        // affects only strikes from rejectedDomain.
        RejectDomainStrikeJoins rejector = new RejectDomainStrikeJoins(rejectedDomain.m_20148_());
        boolean rejectorRegistered = false;
        try {
            // The domain is expired with one pending warning and the owner is stopped for 100
            // ticks, which covers the 20 ticks below.
            helper.m_246336_(
                missingDomain.enqueuePendingWarning(missingTarget.m_20148_(), missingTarget.m_20182_(), 2, 185)
                    && NineHeavensThunderPrisonHandler.finish(
                        missingDomain, NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED)
                    && TimeStasisHandler.stopEntityForGameTest(missingOwner, 100),
                "The expiry fixture must begin with one saved warning and a stopped owner");
            for (int tick = 0; tick < 20; tick++) {
                missingDomain.m_8119_();
            }
            // During owner stasis the release age stays at 0, the warning stays queued and the
            // domain remains visually held.
            helper.m_246336_(missingDomain.releaseAge() == 0
                    && missingDomain.pendingWarningCount() == 1
                    && missingDomain.isVisuallyHeld(),
                "Owner stasis must freeze expiry retry, release age, and visual partial time");

            // Stasis is cleared and the owner removed, which starts the missing-owner grace that
            // counts effective ticks.
            TimeStasisHandler.clearEntityRuntime(missingOwner);
            missingOwner.m_146870_();
            for (int tick = 0; tick < 39; tick++) {
                missingDomain.m_8119_();
            }
            helper.m_246336_(missingDomain.pendingWarningCount() == 1
                    && missingDomain.releaseAge() == 0
                    && missingDomain.isVisuallyHeld(),
                "Missing-owner expiry grace must retain backlog for 39 effective ticks");
            // Tick 40 drops the queued warning while release age stays 0; the outro starts
            // counting only on the following tick.
            missingDomain.m_8119_();
            helper.m_246336_(missingDomain.pendingWarningCount() == 0
                    && missingDomain.releaseAge() == 0,
                "The fortieth missing-owner tick must fail closed instead of leaking tickets");
            missingDomain.m_8119_();
            helper.m_246336_(missingDomain.releaseAge() == 1
                    && !missingDomain.isVisuallyHeld(),
                "After fail-closed cleanup the normal forty-tick outro must resume");

            helper.m_246336_(
                deadDomain.enqueuePendingWarning(deadTarget.m_20148_(), deadTarget.m_20182_(), 1, 80)
                    && NineHeavensThunderPrisonHandler.finish(
                        deadDomain, NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED),
                "The dead-owner seam must begin with one saved warning");
            // Zero health marks the owner dead, so one tick must drop the backlog and start
            // release at age 1 with no grace.
            deadOwner.m_21153_(0.0F);
            deadDomain.m_8119_();
            helper.m_246336_(deadDomain.pendingWarningCount() == 0
                    && deadDomain.releaseAge() == 1
                    && !deadDomain.isVisuallyHeld(),
                "A confirmed-dead owner must cancel backlog immediately and release normally");

            helper.m_246336_(
                rejectedDomain.enqueuePendingWarning(rejectedTarget.m_20148_(), rejectedTarget.m_20182_(), 2, 185)
                    && NineHeavensThunderPrisonHandler.finish(
                        rejectedDomain, NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED),
                "The rejected-join seam must begin with one saved warning");
            // From now on every strike join from rejectedDomain is cancelled. The domain keeps
            // retrying for 40 ticks, then drops the warning and is removed.
            MinecraftForge.EVENT_BUS.register(rejector);
            rejectorRegistered = true;
            for (int tick = 0; tick < 40; tick++) {
                rejectedDomain.m_8119_();
            }
            helper.m_246336_(rejector.rejections == 40
                    && rejectedDomain.pendingWarningCount() == 0
                    && rejectedDomain.m_213877_(),
                "Permanent strike admission failure must retry boundedly then release tickets");
            helper.m_177412_();
        } finally {
            // Unregisters only if registration happened, so a failure before that line does not
            // try to unregister a listener that was never registered.
            if (rejectorRegistered) {
                MinecraftForge.EVENT_BUS.unregister(rejector);
            }
            NineHeavensThunderPrisonGameTestSupport.cleanup(
                level,
                missingOwner, missingTarget, missingDomain,
                deadOwner, deadTarget, deadDomain,
                rejectedOwner, rejectedTarget, rejectedDomain);
        }
    }

    /**
     * Checks that a domain loaded already EXPIRED with its release age at 40 stays until a strike
     * loaded on a later server tick has been handled, and is removed only once both its grace and
     * its strikes are gone.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 80, m_177047_ = 2L)
    public static void freshLoadedExpiredAuthorityWaitsForLateCarrier(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
            helper,
            level,
            "00000000-0000-0000-0000-000000011817",
            "NineHeavensLateLoad",
            new BlockPos(5, 3, 7),
            0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
            helper, level, new BlockPos(12, 3, 7), "late-loaded strike target");
        NineHeavensThunderPrisonEntity source =
            NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), 1_000.0F, null);
        NineHeavensThunderPrisonEntity copy =
            ModEntities.NINE_HEAVENS_THUNDER_PRISON.get().m_20615_(level);
        NineHeavensThunderStrikeEntity[] strike = {null};
        boolean[] handedOff = {false};
        try {
            helper.m_246336_(copy != null,
                "The fresh-load ordering seam requires a recreatable domain authority");
            CompoundTag saved = source.m_20240_(new CompoundTag());
            // The save is edited to EXPIRED with release age 40, so without the fresh-load grace
            // the domain would be discarded on its first ticks.
            saved.m_128344_("release_reason",
                NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED.networkId());
            saved.m_128405_("release_age", 40);
            // The source is removed before the copy is added; the copy then gets its own UUID so
            // the two do not clash in the level.
            source.m_146870_();
            copy.m_20258_(saved);
            copy.m_20084_(UUID.fromString("00000000-0000-0000-0000-000000011818"));
            helper.m_246336_(level.m_7967_(copy),
                "The EXPIRED authority must reload before its delayed carrier");
            GameTestEntityIsolationHooks.markFixture(
                helper, copy, "teldavo_gametest:nine_heavens_thunder_prison_fixture");
            // Twenty manual ticks happen while no strike exists; the domain must survive because
            // the fresh-load grace waits for strikes that load late.
            for (int tick = 0; tick < 20; tick++) {
                copy.m_8119_();
            }
            helper.m_246336_(!copy.m_213877_(),
                "A freshly loaded EXPIRED authority must not discard before carriers load");
            // From here the scheduled callbacks own cleanup, so the outer catch no longer removes
            // these entities.
            handedOff[0] = true;
            // Creates the strike one server tick later, imitating a strike that loads after its
            // domain.
            helper.m_177306_(1L, () -> strike[0] =
                NineHeavensThunderPrisonGameTestFixtures.strike(
                    helper, level, owner, copy, target, target.m_20182_(), 2, 1, 1_000.0F));
            helper.m_177306_(3L, () -> {
                try {
                    helper.m_246336_(strike[0] != null
                            && !copy.m_213877_()
                            && NineHeavensThunderPrisonHandler.hasUnresolvedStrikes(level, copy),
                        "A carrier loaded on a later server tick must retain its authority");
                    // Forty-five ticks run past the fresh-load grace, yet the unresolved strike
                    // must keep the domain loaded.
                    for (int tick = 0; tick < 45; tick++) {
                        copy.m_8119_();
                    }
                    helper.m_246336_(!copy.m_213877_(),
                        "An unresolved carrier must outlive the completed fresh-load grace");
                    // Removing the strike leaves nothing unresolved, so one more tick must remove
                    // the domain.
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
            if (!handedOff[0]) {
                NineHeavensThunderPrisonGameTestSupport.cleanup(
                    level, owner, target, source, copy, strike[0]);
            }
            throw failure;
        }
    }

    /**
     * Event listener that cancels every level join of a strike belonging to one domain and counts
     * the cancellations, so the test can confirm the domain retried exactly 40 times.
     */
    private static final class RejectDomainStrikeJoins {
        private final UUID domainId;
        private int rejections;

        private RejectDomainStrikeJoins(UUID domainId) {
            this.domainId = domainId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // Strikes from other domains and all other entities pass through untouched; only joins
            // tied to this domain's UUID are cancelled.
            if (event.getEntity() instanceof NineHeavensThunderStrikeEntity strike
                && domainId.equals(strike.domainUuid())) {
                rejections++;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Places the formation core and the sect-protection flag, each on a block below, and returns
     * the core's block entity; the test fails if the core position holds a different block entity.
     */
    private static FormationCorePlateBlockEntity prepareProtectionDome(
        GameTestHelper helper,
        ServerLevel level,
        BlockPos corePos,
        BlockPos flagPos
    ) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            return core;
        }
        // The throw after the failure call satisfies the return type and also stops the method if
        // that call returns without throwing.
        helper.m_177284_("Expected a formation core for Nine-Heavens dome coverage");
        throw new IllegalStateException("Missing Nine-Heavens formation core block entity");
    }

    /**
     * Places a block below pos first and then the given state at pos, both with flag 2.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }
}
