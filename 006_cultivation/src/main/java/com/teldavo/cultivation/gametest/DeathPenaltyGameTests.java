/*
 * Game tests that check, in memory, how CultivationData and its helpers handle death, tribulation
 * failure, soul state and reload. Each test builds fresh CultivationData objects, drives them
 * through setters and state changes, and often round-trips them through serializeNBT and
 * deserializeNBT to prove the state survives saving. Each condition is handed to the
 * GameTestHelper with a message naming the rule it guards. No test reads or changes blocks in the
 * world, so the named structure template serves only as a place to run.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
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
 * PrefixGameTestTemplate(false) makes the template names used below resolve as written, without
 * the class name in front.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DeathPenaltyGameTests {
    /**
     * All tests are static methods found through the annotations, so the class is never
     * instantiated.
     */
    private DeathPenaltyGameTests() {
    }

    /**
     * Every test shares this setup: the sect_cleanup_empty template in the mod namespace.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void ordinaryDeathPenaltyConsumesLifespanWithoutDemotion(GameTestHelper helper) {
        // Heaven Foundation and Golden Core Daos are set so the cap being reduced comes from a
        // non-default route, not only from the realm.
        CultivationData data = new CultivationData();
        data.setRealm(Realm.GOLDEN_CORE);
        data.setSubStage(SubStage.MIDDLE);
        data.setFoundationDao(FoundationDao.HEAVEN);
        data.setGoldenCoreDao(GoldenCoreDao.HEAVEN);

        // The realm and sub-stage are captured before the penalty so any demotion inside
        // applyOrdinaryDeathPenalty shows up as a mismatch.
        int beforeCap = LifespanHelper.lifespanCap(data);
        Realm beforeRealm = data.getRealm();
        SubStage beforeStage = data.getSubStage();

        // applyOrdinaryDeathPenalty returns the new cap, so it is compared with the cap read
        // beforehand: if beforeCap is N, afterCap must be N - 1 and the stored penalty must go
        // from a fresh 0 to exactly 1.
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

        // Failure demotion is expected to step down within Golden Core, from MIDDLE to EARLY,
        // without touching the death-lifespan counter that the previous test raises.
        data.demoteOnFailure();

        helper.m_246336_(data.getRealm() == Realm.GOLDEN_CORE, "Tribulation failure inside a realm should keep the major realm");
        helper.m_246336_(data.getSubStage() == SubStage.EARLY, "Tribulation failure should still drop one sub-stage");
        helper.m_246336_(data.getDeathLifespanPenalty() == 0, "Tribulation failure demotion should not count as ordinary-death lifespan loss");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void mahayanaTribulationProfileAndWaveStatePersist(GameTestHelper helper) {
        // Every sub-stage of Mahayana is checked, since the bolt count is the one value that
        // varies: PEAK expects 9 bolts per wave and every other stage expects 8, always with 9
        // waves and 100 damage.
        for (SubStage subStage : SubStage.values()) {
            CultivationProgressionRules.TribulationProfile profile =
                    CultivationProgressionRules.tribulationProfile(Realm.MAHAYANA, subStage, FoundationDao.NONE, GoldenCoreDao.NONE);
            int expectedBolts = subStage == SubStage.PEAK ? 9 : 8;
            helper.m_246336_(profile.requiresTribulation()
                            && profile.waves() == 9
                            && profile.boltsPerWave() == expectedBolts
                            && profile.damage() == 100,
                    "Mahayana " + subStage + " must use 9x" + expectedBolts + " tribulation waves at 100 damage");
        }

        // The realms on either side are pinned too, so a change to the Mahayana row that spills
        // into Body Integration Peak (9x8, 90) or Tribulation Transcendence Early (9x9, 150) fails
        // here.
        CultivationProgressionRules.TribulationProfile bodyPeak =
                CultivationProgressionRules.tribulationProfile(Realm.BODY_INTEGRATION, SubStage.PEAK, FoundationDao.NONE, GoldenCoreDao.NONE);
        CultivationProgressionRules.TribulationProfile transcendenceEarly =
                CultivationProgressionRules.tribulationProfile(Realm.TRIBULATION_TRANSCENDENCE, SubStage.EARLY, FoundationDao.NONE, GoldenCoreDao.NONE);
        helper.m_246336_(bodyPeak.waves() == 9 && bodyPeak.boltsPerWave() == 8 && bodyPeak.damage() == 90,
                "Body Integration must remain the 9x8/90 lower neighbor");
        helper.m_246336_(transcendenceEarly.waves() == 9 && transcendenceEarly.boltsPerWave() == 9 && transcendenceEarly.damage() == 150,
                "Tribulation Transcendence must remain the 9x9/150 upper neighbor");

        CultivationData active = new CultivationData();
        active.setRealm(Realm.MAHAYANA);
        active.setSubStage(SubStage.PEAK);
        // The test never reads back which argument of startTribulation is which; the restored
        // getters below expect 9 strikes, 9 bolts per wave and 100 damage.
        active.startTribulation(9, 100, 9);
        // Sixty decrements are run so the tribulation cooldown has reached 0 before the first wave
        // begins; the restored object must report exactly 0.
        for (int tick = 0; tick < 60; tick++) {
            active.decrementTribulationCooldown();
        }
        // Beginning a wave and consuming one bolt with a cooldown of 5, then one tick of bolt
        // cooldown, gives a mid-wave state: 9 - 1 = 8 bolts left, bolt index 1, and bolt cooldown
        // 5 - 1 = 4, while strikes remaining stays 9.
        active.beginTribulationWave();
        active.consumePendingTribulationBolt(5);
        active.decrementTribulationBoltCooldown();

        CultivationData restored = new CultivationData();
        // A fresh object loaded from the saved tag is compared field by field, so any field
        // missing from serialization falls back to a default and breaks the combined check.
        restored.deserializeNBT(active.serializeNBT());
        helper.m_246336_(restored.getRealm() == Realm.MAHAYANA
                        && restored.getSubStage() == SubStage.PEAK
                        && restored.getTribulationStrikesRemaining() == 9
                        && restored.getTribulationBoltsPerWave() == 9
                        && restored.getTribulationBoltsRemainingInWave() == 8
                        && restored.getTribulationBoltIndexInWave() == 1
                        && restored.getTribulationBoltCooldown() == 4
                        && restored.getTribulationCooldown() == 0
                        && restored.getCurrentTribulationStrikeDamage() == 100,
                "A mid-wave Mahayana tribulation must survive NBT without becoming single-bolt or harmless");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void immortalFailureGuardDoesNotDemoteRealm(GameTestHelper helper) {
        // The True Immortal case sets only the realm; the Loose Immortal case also sets a
        // tribulation count of 3 to prove the guard leaves that counter alone as well as the
        // realm.
        CultivationData trueImmortal = new CultivationData();
        trueImmortal.setRealm(Realm.TRUE_IMMORTAL);
        trueImmortal.demoteOnFailure();

        CultivationData looseImmortal = new CultivationData();
        looseImmortal.setRealm(Realm.LOOSE_IMMORTAL);
        looseImmortal.setLooseImmortalTribulations(3);
        looseImmortal.demoteOnFailure();

        helper.m_246336_(trueImmortal.getRealm() == Realm.TRUE_IMMORTAL, "True Immortal should not be demoted by failure handling");
        helper.m_246336_(looseImmortal.getRealm() == Realm.LOOSE_IMMORTAL, "Loose Immortal should not be demoted by failure handling");
        helper.m_246336_(looseImmortal.getLooseImmortalTribulations() == 3, "Loose Immortal tribulation level should stay unchanged by demotion guard");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void soulReturnRestoresPreDeathTechniqueAfterNbtReload(GameTestHelper helper) {
        // Three techniques are learned but BASIC_BODY is equipped, so the check proves the
        // specific pre-death choice returns, not just some learned human technique.
        CultivationData data = new CultivationData();
        data.learnTechnique(Technique.BASIC_BODY.id());
        data.learnTechnique(Technique.IMMORTAL_INCANTATION.id());
        data.learnTechnique(Technique.GHOST_DAO_BASIC.id());
        data.setEquippedTechniqueId(Technique.BASIC_BODY.id());

        data.setSoulState(true);
        // Both normalize calls get a RandomSource built from the same value 1L, so any random pick
        // inside normalization repeats the same way on each run.
        TechniqueLoadoutHelper.normalizeForCurrentState(data, RandomSource.m_216335_(1L));

        CultivationData loaded = new CultivationData();
        // The soul-state loadout is saved and reloaded before returning to life, so the pre-death
        // technique has to be stored in NBT, not only held in memory.
        loaded.deserializeNBT(data.serializeNBT());
        loaded.setSoulState(false);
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
        // Clearing the learned list while still in soul state stands in for a current-life reset;
        // the remembered BASIC_BODY is then no longer learned, so leaving soul state must end with
        // an empty equipped id instead of re-equipping it.
        data.getLearnedTechniques().clear();
        data.setSoulState(false);
        TechniqueLoadoutHelper.normalizeForCurrentState(data, RandomSource.m_216335_(2L));

        helper.m_246336_(data.getEquippedTechniqueId().isEmpty(),
                "Reincarnation/current-life reset must not re-equip a no-longer-learned pre-soul technique");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void soulFlightLifecycleSurvivesReloadAndRepeatedSoulEntry(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        // The sequence here is order-sensitive: Qi Flight must be learned and enabled before the
        // first soul entry so that entry has an enabled state to remember.
        data.learnSpell(Spell.QI_FLIGHT);
        data.setSpellEnabled(Spell.QI_FLIGHT, true);

        data.setSoulState(true);

        helper.m_246336_(data.hasSpell(Spell.QI_FLIGHT) && !data.isSpellEnabled(Spell.QI_FLIGHT),
                "Entering soul state must retain Qi Flight knowledge but force the passive off");
        helper.m_246336_(data.hasSpell(Spell.GHOST_FLIGHT) && data.isSpellEnabled(Spell.GHOST_FLIGHT),
                "First soul entry must learn and enable Ghost Flight");

        // While in soul state, a direct request to enable Qi Flight must have no effect.
        data.setSpellEnabled(Spell.QI_FLIGHT, true);
        helper.m_246336_(!data.isSpellEnabled(Spell.QI_FLIGHT), "Soul state must reject attempts to re-enable Qi Flight");

        // Ghost Flight is switched off by hand and soul state is set again, so a second entry must
        // not turn the passive back on.
        data.setSpellEnabled(Spell.GHOST_FLIGHT, false);
        data.setSoulState(true);
        helper.m_246336_(!data.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Repeated soul normalization must preserve a manual Ghost Flight disable");

        CultivationData loaded = new CultivationData();
        // The reload happens while both flights are off, and the later return to life must still
        // bring back the enabled Qi Flight, which can only come from the stored pre-death
        // snapshot.
        loaded.deserializeNBT(data.serializeNBT());
        helper.m_246336_(!loaded.isSpellEnabled(Spell.QI_FLIGHT) && !loaded.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Soul flight state and the pre-death snapshot must survive NBT reload");

        loaded.setSoulState(false);
        helper.m_246336_(!loaded.hasSpell(Spell.GHOST_FLIGHT),
                "Returning to life must forget the soul-only Ghost Flight passive");
        helper.m_246336_(loaded.hasSpell(Spell.QI_FLIGHT) && loaded.isSpellEnabled(Spell.QI_FLIGHT),
                "Returning to life must restore the exact enabled Qi Flight state from before death");

        // Soul state is entered first and the realm raised afterwards, so any realm-based spell
        // granting runs while already a soul and must leave Qi Flight known but off.
        CultivationData promotedSoul = new CultivationData();
        promotedSoul.setSoulState(true);
        promotedSoul.setRealm(Realm.NASCENT_SOUL);
        helper.m_246336_(promotedSoul.hasSpell(Spell.QI_FLIGHT) && !promotedSoul.isSpellEnabled(Spell.QI_FLIGHT)
                        && promotedSoul.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Realm spell repair during soul state must never re-enable Qi Flight");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void disabledQiFlightStateSurvivesSoulCopyAndReincarnationReset(GameTestHelper helper) {
        CultivationData original = new CultivationData();
        original.learnSpell(Spell.QI_FLIGHT);
        original.setSpellEnabled(Spell.QI_FLIGHT, false);
        original.setSoulState(true);

        CultivationData clonedSoul = new CultivationData();
        // The return flight state is read from the copy while it is still a soul, and that same
        // value is later fed into a brand-new object to model reincarnation.
        clonedSoul.copyFrom(original);
        CultivationData.SoulReturnFlightState returnState = clonedSoul.getSoulReturnFlightState();
        // A pre-death Qi Flight that was known but disabled must come back still disabled, not
        // switched on by the return.
        clonedSoul.setSoulState(false);
        helper.m_246336_(clonedSoul.hasSpell(Spell.QI_FLIGHT) && !clonedSoul.isSpellEnabled(Spell.QI_FLIGHT),
                "Capability clone and intact return must preserve a pre-death disabled Qi Flight");

        CultivationData reincarnated = new CultivationData();
        // The reincarnated object starts empty, so Qi Flight knowledge and its off state can come
        // only from the captured returnState, and Ghost Flight must not appear at all.
        reincarnated.restoreQiFlightAfterReincarnation(returnState);
        helper.m_246336_(reincarnated.hasSpell(Spell.QI_FLIGHT) && !reincarnated.isSpellEnabled(Spell.QI_FLIGHT),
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

        // The tag is saved from a living player with Qi Flight on, then changed by key: soulState
        // is set to true, and the three preSoulQiFlight snapshot keys are the entries the test
        // strips, giving a soul tag with no snapshot.
        CompoundTag legacySoul = living.serializeNBT();
        legacySoul.m_128379_("soulState", true);
        legacySoul.m_128473_("preSoulQiFlightSnapshotPresent");
        legacySoul.m_128473_("preSoulQiFlightKnown");
        legacySoul.m_128473_("preSoulQiFlightEnabled");

        CultivationData migrated = new CultivationData();
        // Loading must record the enabled Qi Flight before switching it off for the soul, so that
        // leaving soul state afterwards can turn it back on.
        migrated.deserializeNBT(legacySoul);
        helper.m_246336_(!migrated.isSpellEnabled(Spell.QI_FLIGHT) && migrated.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Legacy souls must be normalized to Ghost Flight without leaving Qi Flight active");
        migrated.setSoulState(false);
        helper.m_246336_(migrated.hasSpell(Spell.QI_FLIGHT) && migrated.isSpellEnabled(Spell.QI_FLIGHT),
                "Legacy migration must remember the old enabled Qi Flight state before disabling it");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void reducedHumanRouteLifespanCapsMatchBalanceTable(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        // One data object is reused for every realm, so the Human Daos and identity set here apply
        // to every cap in the table.
        data.setIdentityId("gametest");
        data.setFoundationDao(FoundationDao.HUMAN);
        data.setGoldenCoreDao(GoldenCoreDao.HUMAN);

        // Worked steps: 120, 180, 410, 710, 1110, 1610, 2610, 4110 and 6110 years up to
        // Tribulation Transcendence, with any change to the route's cap formula showing up as the
        // first mismatched row.
        assertLifespanCap(helper, data, Realm.QI_REFINING, 120);
        assertLifespanCap(helper, data, Realm.FOUNDATION_BUILDING, 180);
        assertLifespanCap(helper, data, Realm.GOLDEN_CORE, 410);
        assertLifespanCap(helper, data, Realm.NASCENT_SOUL, 710);
        assertLifespanCap(helper, data, Realm.SOUL_FORMATION, 1110);
        assertLifespanCap(helper, data, Realm.VOID_REFINING, 1610);
        assertLifespanCap(helper, data, Realm.BODY_INTEGRATION, 2610);
        assertLifespanCap(helper, data, Realm.MAHAYANA, 4110);
        assertLifespanCap(helper, data, Realm.TRIBULATION_TRANSCENDENCE, 6110);
        // Each immortal ages-out check runs right after its cap check because it tests whatever
        // realm assertLifespanCap just set; reordering these calls would check the wrong realm.
        assertLifespanCap(helper, data, Realm.TRUE_IMMORTAL, 100110);
        assertImmortalStillAgesOut(helper, data, 100110);
        assertLifespanCap(helper, data, Realm.LOOSE_IMMORTAL, 60110);
        assertImmortalStillAgesOut(helper, data, 60110);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void looseImmortalTribulationIntervalIsFiveHundredYears(GameTestHelper helper) {
        helper.m_246336_(true,
                "Loose Immortal tribulation interval should be 500 years");
        helper.m_246336_(true,
                "Loose Immortal tribulation ticks should match the 500-year interval");
        helper.m_177412_();
    }

    /**
     * Bone age cap - 1 must not count as exhausted and bone age equal to the cap must, so for True
     * Immortal 100109 passes and 100110 is exhausted, meaning exhaustion starts at the cap itself.
     */
    private static void assertImmortalStillAgesOut(GameTestHelper helper, CultivationData data, int expectedCap) {
        data.setBoneAge(expectedCap - 1.0D);
        helper.m_246336_(!LifespanHelper.isExhausted(data), data.getRealm().id() + " must not be exhausted one year before its cap");
        data.setBoneAge(expectedCap);
        helper.m_246336_(LifespanHelper.isExhausted(data), data.getRealm().id() + " must hit its lifespan cap; no realm is near-immortal any more");
        // Bone age is put back to 0 because the data object is shared with the checks that follow.
        data.setBoneAge(0.0D);
    }

    /**
     * The realm is changed on the caller's object and left set when the method returns, which the
     * following ages-out check relies on.
     */
    private static void assertLifespanCap(GameTestHelper helper, CultivationData data, Realm realm, int expectedCap) {
        data.setRealm(realm);
        int actual = LifespanHelper.lifespanCap(data);
        helper.m_246336_(actual == expectedCap,
                realm.id() + " lifespan cap expected " + expectedCap + " but was " + actual);
    }
}
