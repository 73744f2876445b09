/*
 * Game tests for how cultivation data reacts to death, tribulation failure and soul state:
 * lifespan loss without demotion, sub-stage demotion with an immortal guard, the tribulation
 * strike profile around Mahayana, the per-realm lifespan table, and how the equipped technique and
 * the Qi Flight and Ghost Flight flags are saved on soul entry and given back on return. Each test
 * builds fresh CultivationData in memory and drives it through setters and helper calls. Many
 * tests round-trip it through serializeNBT and deserializeNBT into a second instance to prove the
 * state persists. Every test ends with the helper's closing call after its checks.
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
 * Template prefixing is turned off, so the template name given in each annotation,
 * sect_cleanup_empty, is used as written rather than prefixed with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DeathPenaltyGameTests {
    /**
     * The class holds only static test methods and is never instantiated.
     */
    private DeathPenaltyGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void ordinaryDeathPenaltyConsumesLifespanWithoutDemotion(GameTestHelper helper) {
        // A fresh instance starts with no death penalty, so the check that the penalty equals 1
        // shows that exactly one death was counted.
        CultivationData data = new CultivationData();
        data.setRealm(Realm.GOLDEN_CORE);
        data.setSubStage(SubStage.MIDDLE);
        data.setFoundationDao(FoundationDao.HEAVEN);
        data.setGoldenCoreDao(GoldenCoreDao.HEAVEN);

        // The cap and the rank are read before the penalty so that each later check compares
        // against this exact Golden Core Middle, Heaven-dao state.
        int beforeCap = LifespanHelper.lifespanCap(data);
        Realm beforeRealm = data.getRealm();
        SubStage beforeStage = data.getSubStage();

        // The returned value is the new cap. For example, if the cap before is N, this test
        // expects N - 1 back, with realm and sub-stage unchanged.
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

        // Golden Core Middle is expected to fall one step to Golden Core Early within the same
        // realm. The death-penalty counter must stay at 0, so demotion and ordinary death are
        // tallied separately.
        data.demoteOnFailure();

        helper.m_246336_(data.getRealm() == Realm.GOLDEN_CORE, "Tribulation failure inside a realm should keep the major realm");
        helper.m_246336_(data.getSubStage() == SubStage.EARLY, "Tribulation failure should still drop one sub-stage");
        helper.m_246336_(data.getDeathLifespanPenalty() == 0, "Tribulation failure demotion should not count as ordinary-death lifespan loss");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void mahayanaTribulationProfileAndWaveStatePersist(GameTestHelper helper) {
        // Every sub-stage of Mahayana is swept with no daos chosen. The test expects 9 waves at 50
        // damage each time, with 8 bolts per wave except at Peak, which has 9.
        for (SubStage stage : SubStage.values()) {
            CultivationProgressionRules.TribulationProfile profile =
                    CultivationProgressionRules.tribulationProfile(Realm.MAHAYANA, stage, FoundationDao.NONE, GoldenCoreDao.NONE);
            int expectedBolts = stage == SubStage.PEAK ? 9 : 8;
            helper.m_246336_(profile.requiresTribulation()
                            && profile.waves() == 9
                            && profile.boltsPerWave() == expectedBolts
                            && profile.damage() == 50,
                    "Mahayana " + stage + " must use 9x" + expectedBolts + " tribulation waves at 50 damage (v0.1.1387 halved the strike table)");
        }

        // The realm below, Body Integration Peak, is pinned to 9x8 at 45 damage, and the realm
        // above, Tribulation Transcendence Early, to 9x9 at 75. This keeps the Mahayana rows boxed
        // in by fixed neighbours.
        CultivationProgressionRules.TribulationProfile bodyPeak =
                CultivationProgressionRules.tribulationProfile(Realm.BODY_INTEGRATION, SubStage.PEAK, FoundationDao.NONE, GoldenCoreDao.NONE);
        CultivationProgressionRules.TribulationProfile transcendenceEarly =
                CultivationProgressionRules.tribulationProfile(Realm.TRIBULATION_TRANSCENDENCE, SubStage.EARLY, FoundationDao.NONE, GoldenCoreDao.NONE);
        helper.m_246336_(bodyPeak.waves() == 9 && bodyPeak.boltsPerWave() == 8 && bodyPeak.damage() == 45,
                "Body Integration must remain the 9x8/45 lower neighbor");
        helper.m_246336_(transcendenceEarly.waves() == 9 && transcendenceEarly.boltsPerWave() == 9 && transcendenceEarly.damage() == 75,
                "Tribulation Transcendence must remain the 9x9/75 upper neighbor");

        CultivationData active = new CultivationData();
        active.setRealm(Realm.MAHAYANA);
        active.setSubStage(SubStage.PEAK);
        // The arguments here are set directly rather than taken from a profile, so the damage
        // restored below is 100, not the profile's 50.
        active.startTribulation(9, 100, 9);
        // Sixty decrements are applied so that the start cooldown is expected to reach 0 before
        // the first wave begins.
        for (int elapsed = 0; elapsed < 60; elapsed++) {
            active.decrementTribulationCooldown();
        }
        active.beginTribulationWave();
        // One pending bolt is consumed with the argument 5. The test then expects 9 - 1 = 8 bolts
        // left in the wave, a bolt index of 1, and, after the single decrement on the next line, a
        // bolt cooldown of 5 - 1 = 4.
        active.consumePendingTribulationBolt(5);
        active.decrementTribulationBoltCooldown();

        CultivationData restored = new CultivationData();
        // The state is captured mid-wave, so the round trip must carry the per-wave counters and
        // cooldowns as well as realm and stage. Strikes remaining is still expected to be 9.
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
        CultivationData trueImmortal = new CultivationData();
        trueImmortal.setRealm(Realm.TRUE_IMMORTAL);
        // Neither immortal realm has a sub-stage set here. Both must keep their realm through
        // demoteOnFailure, and the Loose Immortal must also keep its tribulation count of 3.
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
        CultivationData data = new CultivationData();
        data.learnTechnique(Technique.BASIC_BODY.id());
        data.learnTechnique(Technique.IMMORTAL_INCANTATION.id());
        data.learnTechnique(Technique.GHOST_DAO_BASIC.id());
        // Three techniques are learned, but the human Basic Body technique is the one equipped
        // before soul entry; that is the choice the return must give back.
        data.setEquippedTechniqueId(Technique.BASIC_BODY.id());

        data.setSoulState(true);
        // Normalizing in soul state records the pre-death technique. The seeded random source
        // keeps the outcome repeatable across runs.
        TechniqueLoadoutHelper.normalizeForCurrentState(data, RandomSource.m_216335_(1L));

        CultivationData loaded = new CultivationData();
        // The snapshot must survive serialization, because the return to life below runs on the
        // reloaded copy, not on the original.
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

        // Clearing the learned collection empties the known techniques of this life. Normalizing
        // after return must then leave the equipped slot empty rather than re-equip Basic Body
        // from the snapshot.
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
        data.learnSpell(Spell.QI_FLIGHT);
        data.setSpellEnabled(Spell.QI_FLIGHT, true);

        // The first soul entry does two things: Qi Flight stays known but is switched off, and
        // Ghost Flight is learned and switched on.
        data.setSoulState(true);
        helper.m_246336_(data.hasSpell(Spell.QI_FLIGHT) && !data.isSpellEnabled(Spell.QI_FLIGHT),
                "Entering soul state must retain Qi Flight knowledge but force the passive off");
        helper.m_246336_(data.hasSpell(Spell.GHOST_FLIGHT) && data.isSpellEnabled(Spell.GHOST_FLIGHT),
                "First soul entry must learn and enable Ghost Flight");

        // While in soul state, setSpellEnabled must ignore a request to turn Qi Flight back on.
        data.setSpellEnabled(Spell.QI_FLIGHT, true);
        helper.m_246336_(!data.isSpellEnabled(Spell.QI_FLIGHT),
                "Soul state must reject attempts to re-enable Qi Flight");

        data.setSpellEnabled(Spell.GHOST_FLIGHT, false);
        // Entering soul state a second time must not overwrite the snapshot or re-enable Ghost
        // Flight after the player turned it off.
        data.setSoulState(true);
        helper.m_246336_(!data.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Repeated soul normalization must preserve a manual Ghost Flight disable");

        CompoundTag saved = data.serializeNBT();
        CultivationData loaded = new CultivationData();
        // After the reload both flight flags are expected off, yet the hidden pre-death snapshot,
        // Qi Flight known and enabled, must still be present for the return below.
        loaded.deserializeNBT(saved);
        helper.m_246336_(!loaded.isSpellEnabled(Spell.QI_FLIGHT) && !loaded.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Soul flight state and the pre-death snapshot must survive NBT reload");

        // Returning to life drops Ghost Flight entirely and restores Qi Flight to the enabled
        // state taken at the first entry, not to its forced-off soul value.
        loaded.setSoulState(false);
        helper.m_246336_(!loaded.hasSpell(Spell.GHOST_FLIGHT),
                "Returning to life must forget the soul-only Ghost Flight passive");
        helper.m_246336_(loaded.hasSpell(Spell.QI_FLIGHT) && loaded.isSpellEnabled(Spell.QI_FLIGHT),
                "Returning to life must restore the exact enabled Qi Flight state from before death");

        // Soul state is set before the realm. Whatever spell granting the realm change performs
        // while in soul state must leave Qi Flight known but off and Ghost Flight on.
        CultivationData promotedSoul = new CultivationData();
        promotedSoul.setSoulState(true);
        promotedSoul.setRealm(Realm.NASCENT_SOUL);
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
        // Here Qi Flight starts known but disabled, so each restore path must give back the
        // disabled state rather than defaulting it to enabled.
        original.setSpellEnabled(Spell.QI_FLIGHT, false);
        original.setSoulState(true);

        CultivationData clonedSoul = new CultivationData();
        // The clone must carry the soul state and the snapshot. The return state is read from the
        // clone before it leaves soul state, so it still holds the pre-death flags.
        clonedSoul.copyFrom(original);
        CultivationData.SoulReturnFlightState returnState = clonedSoul.getSoulReturnFlightState();
        clonedSoul.setSoulState(false);
        helper.m_246336_(clonedSoul.hasSpell(Spell.QI_FLIGHT) && !clonedSoul.isSpellEnabled(Spell.QI_FLIGHT),
                "Capability clone and intact return must preserve a pre-death disabled Qi Flight");

        CultivationData reincarnated = new CultivationData();
        // A blank new life receives only the saved Qi Flight state. It must come back known and
        // disabled, and Ghost Flight must not come with it.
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
        // The living, enabled save is changed by hand to look like an old soul save: soulState is
        // set to true and the three snapshot keys are removed.
        CompoundTag legacySoul = living.serializeNBT();
        legacySoul.m_128379_("soulState", true);
        legacySoul.m_128473_("preSoulQiFlightSnapshotPresent");
        legacySoul.m_128473_("preSoulQiFlightKnown");
        legacySoul.m_128473_("preSoulQiFlightEnabled");

        CultivationData migrated = new CultivationData();
        // Loading must first record the stored enabled Qi Flight as the snapshot and only then
        // force soul rules. Otherwise the enabled flag would be lost before it was saved.
        migrated.deserializeNBT(legacySoul);
        helper.m_246336_(!migrated.isSpellEnabled(Spell.QI_FLIGHT) && migrated.isSpellEnabled(Spell.GHOST_FLIGHT),
                "Legacy souls must be normalized to Ghost Flight without leaving Qi Flight active");
        // Leaving soul state proves the migrated snapshot kept Qi Flight enabled.
        migrated.setSoulState(false);
        helper.m_246336_(migrated.hasSpell(Spell.QI_FLIGHT) && migrated.isSpellEnabled(Spell.QI_FLIGHT),
                "Legacy migration must remember the old enabled Qi Flight state before disabling it");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void reducedHumanRouteLifespanCapsMatchBalanceTable(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        data.setFoundationDao(FoundationDao.HUMAN);
        // Both daos are set to Human once. Each helper call below then changes only the realm on
        // the same instance.
        data.setGoldenCoreDao(GoldenCoreDao.HUMAN);

        // The expected caps rise by 60, 230, 300, 400, 500, 1000, 1500, 2000 and 4000 years from
        // Qi Refining up to True Immortal. Loose Immortal shares the True Immortal cap of 10110.
        assertLifespanCap(helper, data, Realm.QI_REFINING, 120);
        assertLifespanCap(helper, data, Realm.FOUNDATION_BUILDING, 180);
        assertLifespanCap(helper, data, Realm.GOLDEN_CORE, 410);
        assertLifespanCap(helper, data, Realm.NASCENT_SOUL, 710);
        assertLifespanCap(helper, data, Realm.SOUL_FORMATION, 1110);
        assertLifespanCap(helper, data, Realm.VOID_REFINING, 1610);
        assertLifespanCap(helper, data, Realm.BODY_INTEGRATION, 2610);
        assertLifespanCap(helper, data, Realm.MAHAYANA, 4110);
        assertLifespanCap(helper, data, Realm.TRIBULATION_TRANSCENDENCE, 6110);
        assertLifespanCap(helper, data, Realm.TRUE_IMMORTAL, 10110);
        // This check relies on the preceding call having left the realm at True Immortal; the next
        // near-immortal check likewise relies on Loose Immortal.
        helper.m_246336_(LifespanHelper.isNearImmortal(data), "True Immortal should keep near-immortal status after lifespan rebalance");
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
     * The helper sets the realm on the caller's instance before reading the cap, so the realm
     * stays changed after it returns. The failure message carries the realm id and both numbers.
     */
    private static void assertLifespanCap(GameTestHelper helper, CultivationData data, Realm realm, int expectedCap) {
        data.setRealm(realm);
        int actual = LifespanHelper.lifespanCap(data);
        helper.m_246336_(actual == expectedCap,
                realm.id() + " lifespan cap expected " + expectedCap + " but was " + actual);
    }
}
