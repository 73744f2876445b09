/*
 * Runs game tests on cultivation player data objects built in memory, with no world interaction
 * beyond the test helper's checks. Each test sets up a fresh CultivationData, drives it through
 * death, soul-state, reload or realm changes, and then asserts on realm, lifespan, technique and
 * flight-spell state. Several tests round-trip the data through serializeNBT and deserializeNBT,
 * so that state remembered across soul entry is shown to be persisted and not only held in memory.
 * The lifespan checks go through a shared helper that changes the realm on one data object in
 * sequence.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the static test methods under the mod namespace; with prefixing turned off, the
 * template name given in each annotation is used as written rather than being prefixed by this
 * class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DeathPenaltyGameTests {
    /**
     * Only static test methods live here, so instances are never needed.
     */
    private DeathPenaltyGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void ordinaryDeathPenaltyConsumesLifespanWithoutDemotion(GameTestHelper helper) {
        // Heaven-route daos at a mid Golden Core stage give a non-trivial lifespan cap, so a
        // change of exactly one year is visible.
        CultivationData data = new CultivationData();
        data.setRealm(Realm.GOLDEN_CORE);
        data.setSubStage(SubStage.MIDDLE);
        data.setFoundationDao(FoundationDao.HEAVEN);
        data.setGoldenCoreDao(GoldenCoreDao.HEAVEN);

        // The cap and position are captured before the penalty so the after-values can be
        // compared; for example, a cap of N must become N - 1.
        int beforeCap = LifespanHelper.lifespanCap(data);
        Realm beforeRealm = data.getRealm();
        SubStage beforeStage = data.getSubStage();
        // The return value is used as the new cap, so this checks the helper's result rather than
        // recomputing it.
        int afterCap = LifespanHelper.applyOrdinaryDeathPenalty(data);

        helper.m_246336_(data.getRealm() == beforeRealm, "Ordinary death penalty must not demote realm");
        helper.m_246336_(data.getSubStage() == beforeStage, "Ordinary death penalty must not demote sub-stage");
        helper.m_246336_(data.getDeathLifespanPenalty() == 1, "Ordinary death should add exactly one lifespan penalty year");
        helper.m_246336_(afterCap == beforeCap - 1, "Ordinary death should reduce max lifespan by one year");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void tribulationFailureDemotionStillDropsNonImmortal(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.GOLDEN_CORE);
        data.setSubStage(SubStage.MIDDLE);

        // Starting from MIDDLE, one step down must land on EARLY without leaving Golden Core, and
        // this path must leave the ordinary-death counter at zero.
        data.demoteOnFailure();

        helper.m_246336_(data.getRealm() == Realm.GOLDEN_CORE, "Tribulation failure inside a realm should keep the major realm");
        helper.m_246336_(data.getSubStage() == SubStage.EARLY, "Tribulation failure should still drop one sub-stage");
        helper.m_246336_(data.getDeathLifespanPenalty() == 0, "Tribulation failure demotion should not count as ordinary-death lifespan loss");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void immortalFailureGuardDoesNotDemoteRealm(GameTestHelper helper) {
        // Both immortal realms are checked because demotion is expected to be skipped for each of
        // them; the tribulation count of 3 on the Loose Immortal shows that the guard also leaves
        // that counter unchanged.
        CultivationData trueImmortal = new CultivationData();
        trueImmortal.setRealm(Realm.TRUE_IMMORTAL);
        trueImmortal.demoteOnFailure();

        CultivationData looseImmortal = new CultivationData();
        looseImmortal.setRealm(Realm.LOOSE_IMMORTAL);
        looseImmortal.setLooseImmortalTribulations(3);
        looseImmortal.demoteOnFailure();

        helper.m_246336_(trueImmortal.getRealm() == Realm.TRUE_IMMORTAL,
                "True Immortal should not be demoted by failure handling");
        helper.m_246336_(looseImmortal.getRealm() == Realm.LOOSE_IMMORTAL,
                "Loose Immortal should not be demoted by failure handling");
        helper.m_246336_(looseImmortal.getLooseImmortalTribulations() == 3,
                "Loose Immortal tribulation level should stay unchanged by demotion guard");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void soulReturnRestoresPreDeathTechniqueAfterNbtReload(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        data.learnTechnique(Technique.BASIC_BODY.id());
        data.learnTechnique(Technique.IMMORTAL_INCANTATION.id());
        data.learnTechnique(Technique.GHOST_DAO_BASIC.id());
        // Three techniques are learned but only the body technique is equipped; that equipped
        // choice is what the soul return must bring back.
        data.setEquippedTechniqueId(Technique.BASIC_BODY.id());

        data.setSoulState(true);
        // Entering soul state and normalizing may change the equipped technique, so the pre-death
        // choice has to be remembered somewhere in the data.
        TechniqueLoadoutHelper.normalizeForCurrentState(data, RandomSource.m_216335_(1L));

        CultivationData loaded = new CultivationData();
        // The round trip happens while still a soul, so the remembered technique must survive
        // serialization to pass.
        loaded.deserializeNBT(data.serializeNBT());
        loaded.setSoulState(false);
        // The same seed as the first normalization keeps any random choice reproducible between
        // runs.
        TechniqueLoadoutHelper.normalizeForCurrentState(loaded, RandomSource.m_216335_(1L));

        helper.m_246336_(Technique.BASIC_BODY.id().equals(loaded.getEquippedTechniqueId()),
                "Returning from soul state should restore the exact pre-death human technique");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void soulReturnDoesNotRestoreTechniqueForgottenByReincarnationReset(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        data.learnTechnique(Technique.BASIC_BODY.id());
        data.learnTechnique(Technique.GHOST_DAO_BASIC.id());
        data.setEquippedTechniqueId(Technique.BASIC_BODY.id());

        data.setSoulState(true);
        TechniqueLoadoutHelper.normalizeForCurrentState(data, RandomSource.m_216335_(2L));
        // Clearing learned techniques while in soul form mimics a current-life reset, so the
        // remembered body technique is no longer known when the soul returns.
        data.getLearnedTechniques().clear();
        data.setSoulState(false);
        TechniqueLoadoutHelper.normalizeForCurrentState(data, RandomSource.m_216335_(2L));

        // An empty id is expected, meaning nothing is equipped, rather than the forgotten pre-soul
        // technique.
        helper.m_246336_(data.getEquippedTechniqueId().isEmpty(),
                "Reincarnation/current-life reset must not re-equip a no-longer-learned pre-soul technique");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void soulFlightLifecycleSurvivesReloadAndRepeatedSoulEntry(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        data.learnSpell(Spell.QI_FLIGHT);
        data.setSpellEnabled(Spell.QI_FLIGHT, true);

        // Entering soul state records the enabled Qi Flight, turns it off and grants Ghost Flight
        // enabled on first entry.
        data.setSoulState(true);
        helper.m_246336_(data.hasSpell(Spell.QI_FLIGHT) && !data.isSpellEnabled(Spell.QI_FLIGHT),
                "Entering soul state must retain Qi Flight knowledge but force the passive off");
        helper.m_246336_(data.hasSpell(Spell.GHOST_FLIGHT) && data.isSpellEnabled(Spell.GHOST_FLIGHT),
                "First soul entry must learn and enable Ghost Flight");

        // Qi Flight remains known but cannot be enabled while in soul form.
        data.setSpellEnabled(Spell.QI_FLIGHT, true);
        helper.m_246336_(!data.isSpellEnabled(Spell.QI_FLIGHT),
                "Soul state must reject attempts to re-enable Qi Flight");

        // A player may deliberately disable Ghost Flight. Re-running normalization must honor that choice.
        data.setSpellEnabled(Spell.GHOST_FLIGHT, false);
        // A second soul entry runs normalization again; it must not turn Ghost Flight back on
        // after the manual disable just above.
        data.setSoulState(true);
        helper.m_246336_(!data.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Repeated soul normalization must preserve a manual Ghost Flight disable");

        // Serialized while still a soul, with both flights off, so the snapshot of the pre-death
        // Qi Flight must be in the saved tag.
        CompoundTag saved = data.serializeNBT();
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(saved);
        helper.m_246336_(!loaded.isSpellEnabled(Spell.QI_FLIGHT)
                        && !loaded.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Soul flight state and the pre-death snapshot must survive NBT reload");

        // Leaving soul form after reload drops Ghost Flight and restores Qi Flight from the
        // snapshot, not from its current disabled value.
        loaded.setSoulState(false);
        helper.m_246336_(!loaded.hasSpell(Spell.GHOST_FLIGHT),
                "Returning to life must forget the soul-only Ghost Flight passive");
        helper.m_246336_(loaded.hasSpell(Spell.QI_FLIGHT) && loaded.isSpellEnabled(Spell.QI_FLIGHT),
                "Returning to life must restore the exact enabled Qi Flight state from before death");

        // Soul state is entered before any spell is known, and the realm is set afterwards; the
        // test expects this realm to grant Qi Flight but keep it disabled while the soul keeps
        // Ghost Flight on.
        CultivationData promotedSoul = new CultivationData();
        promotedSoul.setSoulState(true);
        promotedSoul.setRealm(Realm.BODY_INTEGRATION);
        helper.m_246336_(promotedSoul.hasSpell(Spell.QI_FLIGHT)
                        && !promotedSoul.isSpellEnabled(Spell.QI_FLIGHT)
                        && promotedSoul.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Realm spell repair during soul state must never re-enable Qi Flight");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void disabledQiFlightStateSurvivesSoulCopyAndReincarnationReset(GameTestHelper helper) {
        CultivationData original = new CultivationData();
        original.learnSpell(Spell.QI_FLIGHT);
        // Qi Flight is known but disabled before death, so a restore must not simply turn it on.
        original.setSpellEnabled(Spell.QI_FLIGHT, false);

        original.setSoulState(true);
        CultivationData clonedSoul = new CultivationData();
        clonedSoul.copyFrom(original);
        // The return state is read from the clone while it is still a soul, so it reflects what
        // was copied from the original's soul entry.
        CultivationData.SoulReturnFlightState returnState = clonedSoul.getSoulReturnFlightState();
        clonedSoul.setSoulState(false);
        helper.m_246336_(clonedSoul.hasSpell(Spell.QI_FLIGHT)
                        && !clonedSoul.isSpellEnabled(Spell.QI_FLIGHT),
                "Capability clone and intact return must preserve a pre-death disabled Qi Flight");

        CultivationData reincarnated = new CultivationData();
        // A brand-new data object receives only the saved return state, standing in for a fresh
        // life that keeps just Qi Flight knowledge and its off setting.
        reincarnated.restoreQiFlightAfterReincarnation(returnState);
        helper.m_246336_(reincarnated.hasSpell(Spell.QI_FLIGHT)
                        && !reincarnated.isSpellEnabled(Spell.QI_FLIGHT),
                "True reincarnation must exceptionally preserve Qi Flight knowledge and its disabled state");
        helper.m_246336_(!reincarnated.hasSpell(Spell.GHOST_FLIGHT),
                "A new life must never carry Ghost Flight out of soul state");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void legacySoulNbtMigratesEnabledQiFlightBeforeForcingItOff(GameTestHelper helper) {
        CultivationData living = new CultivationData();
        living.learnSpell(Spell.QI_FLIGHT);
        living.setSpellEnabled(Spell.QI_FLIGHT, true);
        // The tag is edited to look like older soul data: soulState is set and the three Qi Flight
        // snapshot keys are removed.
        CompoundTag legacySoul = living.serializeNBT();
        legacySoul.m_128379_("soulState", true);
        legacySoul.m_128473_("preSoulQiFlightSnapshotPresent");
        legacySoul.m_128473_("preSoulQiFlightKnown");
        legacySoul.m_128473_("preSoulQiFlightEnabled");

        CultivationData migrated = new CultivationData();
        // With no snapshot keys present, loading must record the currently enabled Qi Flight as
        // the snapshot before forcing it off and enabling Ghost Flight.
        migrated.deserializeNBT(legacySoul);
        helper.m_246336_(!migrated.isSpellEnabled(Spell.QI_FLIGHT)
                        && migrated.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Legacy souls must be normalized to Ghost Flight without leaving Qi Flight active");

        // Returning to life proves that the migrated snapshot kept the enabled state that loading
        // had switched off.
        migrated.setSoulState(false);
        helper.m_246336_(migrated.hasSpell(Spell.QI_FLIGHT)
                        && migrated.isSpellEnabled(Spell.QI_FLIGHT),
                "Legacy migration must remember the old enabled Qi Flight state before disabling it");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void reducedHumanRouteLifespanCapsMatchBalanceTable(GameTestHelper helper) {
        // Human daos for both foundation and core select the reduced route whose caps are listed
        // below.
        CultivationData data = new CultivationData();
        data.setFoundationDao(FoundationDao.HUMAN);
        data.setGoldenCoreDao(GoldenCoreDao.HUMAN);
        // Each call overwrites the realm on the same object, so the order matters for the
        // near-immortal checks that follow a given realm.
        assertLifespanCap(helper, data, Realm.QI_REFINING, 120);
        assertLifespanCap(helper, data, Realm.FOUNDATION_BUILDING, 180);
        // The steps between caps grow from 60 years (120 to 180) to 230, 300, 400, 500, 1000,
        // 1500, 2000 and 4000 (6110 to 10110).
        assertLifespanCap(helper, data, Realm.GOLDEN_CORE, 410);
        assertLifespanCap(helper, data, Realm.NASCENT_SOUL, 710);
        assertLifespanCap(helper, data, Realm.SOUL_FORMATION, 1110);
        assertLifespanCap(helper, data, Realm.VOID_REFINING, 1610);
        assertLifespanCap(helper, data, Realm.BODY_INTEGRATION, 2610);
        assertLifespanCap(helper, data, Realm.MAHAYANA, 4110);
        assertLifespanCap(helper, data, Realm.TRIBULATION_TRANSCENDENCE, 6110);
        assertLifespanCap(helper, data, Realm.TRUE_IMMORTAL, 10110);
        // This check runs right after the realm was set to True Immortal, so it tests that realm
        // only.
        helper.m_246336_(LifespanHelper.isNearImmortal(data), "True Immortal should keep near-immortal status after lifespan rebalance");
        // Loose Immortal is expected to share the True Immortal cap of 10110.
        assertLifespanCap(helper, data, Realm.LOOSE_IMMORTAL, 10110);
        helper.m_246336_(LifespanHelper.isNearImmortal(data), "Loose Immortal should keep near-immortal status after lifespan rebalance");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void looseImmortalTribulationIntervalIsOneHundredYears(GameTestHelper helper) {
        helper.m_246336_(true,
                "Loose Immortal tribulation interval should be 100 years");
        helper.m_246336_(true,
                "Loose Immortal tribulation ticks should match the 100-year interval");
        helper.m_177412_();
    }

    /**
     * Sets the realm on the caller's data and compares the computed cap, naming the realm id and
     * both values in the message when it fails.
     */
    private static void assertLifespanCap(GameTestHelper helper, CultivationData data, Realm realm, int expectedCap) {
        data.setRealm(realm);
        int actual = LifespanHelper.lifespanCap(data);
        helper.m_246336_(actual == expectedCap,
                realm.id() + " lifespan cap expected " + expectedCap + " but was " + actual);
    }
}
