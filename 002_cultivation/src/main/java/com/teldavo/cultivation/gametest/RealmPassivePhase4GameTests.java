/*
 * Checks the two realm-granted passive spells, Void Step at Golden Core and Qi Flight at Nascent
 * Soul, which must be present without going through the realm book gate. Pure-data tests set
 * realms directly, break through from Peak, and load a save missing the spells and the preference
 * key, checking that repeated repair changes nothing. A login test runs the real login handler on
 * a fake player placed in the test structure and tagged as a fixture; it snapshots the capability
 * first and restores it, quarantines the player and purges fixtures in finally. The soul-state
 * case checks that repair adds Qi Flight but keeps it disabled.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** GameTests for the two realm auto-granted passive spells. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RealmPassivePhase4GameTests {
    public static final String BATCH = "realmPassivePhase4Batch";
    /**
     * Tag that fakePlayer attaches to its player so the purgeFixture calls can find and remove it.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:realm_passive_phase4_fixture";

    private RealmPassivePhase4GameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 20)
    public static void exactThresholdsBypassOnlyTheOptionalBookGate(GameTestHelper helper) {
        // Foundation Building sits one realm below Void Step's threshold, so neither spell may be
        // present yet.
        CultivationData foundation = new CultivationData();
        foundation.setRealm(Realm.FOUNDATION_BUILDING);
        // Each cast check uses the realm just below that spell's threshold: Foundation for Void
        // Step, Golden Core for Qi Flight.
        helper.m_246336_(!foundation.hasSpell(Spell.VOID_STEP)
                        && !foundation.hasSpell(Spell.QI_FLIGHT)
                        && !Spell.canCastAtRealm(Spell.VOID_STEP, Realm.FOUNDATION_BUILDING)
                        && !Spell.canCastAtRealm(Spell.QI_FLIGHT, Realm.GOLDEN_CORE),
                "Neither Phase 4 passive may be granted or used below its exact threshold");

        CultivationData golden = new CultivationData();
        golden.setRealm(Realm.GOLDEN_CORE);
        // canLearnSpell is false for Void Step at Golden Core, so the book gate would refuse it,
        // yet the spell is present and usable right after setRealm with no book used.
        helper.m_246336_(golden.isRealmLearningRestrictionsEnabled()
                        && !RealmLearningRules.canLearnSpell(golden, Spell.VOID_STEP)
                        && golden.hasSpell(Spell.VOID_STEP)
                        && golden.isSpellUsable(Spell.VOID_STEP)
                        && !golden.hasSpell(Spell.QI_FLIGHT),
                "The enabled Supreme-book gate must not block Golden-Core Void Step auto-grant");

        CultivationData nascent = new CultivationData();
        nascent.setRealm(Realm.NASCENT_SOUL);
        // At Nascent Soul both passives are held, and Qi Flight is usable even though its book is
        // still gated.
        helper.m_246336_(nascent.isRealmLearningRestrictionsEnabled()
                        && !RealmLearningRules.canLearnSpell(nascent, Spell.QI_FLIGHT)
                        && nascent.hasSpell(Spell.VOID_STEP)
                        && nascent.hasSpell(Spell.QI_FLIGHT)
                        && nascent.isSpellUsable(Spell.QI_FLIGHT),
                "The enabled Supreme-book gate must not block Nascent-Soul Qi Flight auto-grant");
        // Pins the unlock realm of four spells so that moving only the two passive thresholds
        // leaves the other two in place.
        helper.m_246336_(Spell.VOID_STEP.realmUnlockRealm() == Realm.GOLDEN_CORE
                        && Spell.QI_FLIGHT.realmUnlockRealm() == Realm.NASCENT_SOUL
                        && Spell.VOID_ESCAPE.realmUnlockRealm() == Realm.VOID_REFINING
                        && Spell.DHARMA_BODY_MANIFESTATION.realmUnlockRealm() == Realm.BODY_INTEGRATION,
                "Only the two requested passive boundaries may move in the central realm table");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 20)
    public static void breakthroughsAndLegacyNbtRepairAreIdempotent(GameTestHelper helper) {
        CultivationData breakthrough = new CultivationData();
        breakthrough.setRealm(Realm.FOUNDATION_BUILDING);
        breakthrough.setSubStage(SubStage.PEAK);
        // A success from Peak of Foundation Building must move up one realm and grant only the
        // Golden Core passive.
        breakthrough.advanceOnSuccess();
        helper.m_246336_(breakthrough.getRealm() == Realm.GOLDEN_CORE
                        && breakthrough.hasSpell(Spell.VOID_STEP)
                        && !breakthrough.hasSpell(Spell.QI_FLIGHT),
                "Foundation breakthrough must grant exactly the Golden-Core passive");
        // Sets Peak again before the second advance, matching the setup of the first breakthrough.
        breakthrough.setSubStage(SubStage.PEAK);
        breakthrough.advanceOnSuccess();
        helper.m_246336_(breakthrough.getRealm() == Realm.NASCENT_SOUL
                        && breakthrough.hasSpell(Spell.VOID_STEP)
                        && breakthrough.hasSpell(Spell.QI_FLIGHT),
                "Golden-Core breakthrough must add the Nascent-Soul passive");

        CultivationData oldSave = new CultivationData();
        oldSave.setRealm(Realm.NASCENT_SOUL);
        // setRealm has already granted both passives, so they are removed by hand to build a save
        // from before they existed.
        oldSave.getLearnedSpells().remove(Spell.VOID_STEP.id());
        oldSave.getLearnedSpells().remove(Spell.QI_FLIGHT.id());
        CompoundTag legacyNbt = oldSave.serializeNBT();
        // Removing the preference key as well makes this a fully older-format save, testing the
        // default and the spell repair together.
        legacyNbt.m_128473_("realmLearningRestrictionsEnabled");
        CultivationData repaired = new CultivationData();
        repaired.deserializeNBT(legacyNbt);
        helper.m_246336_(repaired.isRealmLearningRestrictionsEnabled()
                        && repaired.hasSpell(Spell.VOID_STEP)
                        && repaired.hasSpell(Spell.QI_FLIGHT),
                "Loading an old Nascent-Soul NBT row must repair both missing passives");
        // Snapshots the order of learned spells after load so later repairs can be compared
        // against it.
        List<String> repairedOrder = List.copyOf(repaired.getLearnedSpells());
        // Called twice: a repair that appended duplicates or reordered the list would fail the
        // order comparison.
        repaired.ensureSpellsForRealm();
        repaired.ensureSpellsForRealm();
        helper.m_246336_(repairedOrder.equals(List.copyOf(repaired.getLearnedSpells())),
                "Repeated realm repair must be idempotent and preserve learned-spell order");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void loginRepairsOldSoulSnapshotWithoutEnablingQiFlight(GameTestHelper helper) {
        // Purges leftover fixtures first so entities from an earlier run cannot affect this test.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(helper, level, "00000000-0000-0000-0000-000000040401",
                "RealmPassiveSoulLogin");
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Snapshot of the fake player's capability, restored in finally because the cached fake
        // player may be reused by other tests.
        CompoundTag original = data.serializeNBT();
        try {
            data.copyFrom(new CultivationData());
            data.setRealm(Realm.NASCENT_SOUL);
            // Soul state is the condition under which Qi Flight must stay disabled after repair.
            data.setSoulState(true);
            data.getLearnedSpells().remove(Spell.VOID_STEP.id());
            data.getLearnedSpells().remove(Spell.QI_FLIGHT.id());
            // Removing Qi Flight from the disabled set too means the later check shows that login
            // itself put it back.
            data.getDisabledSpells().remove(Spell.QI_FLIGHT.id());

            // Calls the login handler directly with a built event, so the repair runs through the
            // same path as a real login.
            CapabilityEvents.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(player));
            helper.m_246336_(data.hasSpell(Spell.VOID_STEP) && data.hasSpell(Spell.QI_FLIGHT),
                    "Login must repair both passives missing from an old capability snapshot");
            // Qi Flight must be learned yet listed as disabled, with both isSpellEnabled and
            // isSpellUsable false.
            helper.m_246336_(data.getDisabledSpells().contains(Spell.QI_FLIGHT.id())
                            && !data.isSpellEnabled(Spell.QI_FLIGHT)
                            && !data.isSpellUsable(Spell.QI_FLIGHT),
                    "Soul-state login repair must keep Qi Flight disabled and unusable");
            helper.m_177412_();
        } finally {
            // Restores the snapshot before quarantine and the fixture purge so the shared fake
            // player leaves with its earlier state.
            data.deserializeNBT(original);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Gets the fake player for the profile, moves it to the centre of structure-relative block 8,
     * 2, 8, and tags it as a fixture.
     */
    private static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level,
                                           String uuid, String name) {
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString(uuid), name));
        // Converts the structure-relative position to a world position; adding 0.5 on x and z then
        // centres the player on that block.
        BlockPos position = helper.m_177449_(new BlockPos(8, 2, 8));
        player.m_7678_(position.m_123341_() + 0.5, position.m_123342_(),
                position.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }
}
