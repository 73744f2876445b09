/*
 * Runs five in-world game tests of how a sect handles a player murdering one of its members: which
 * NPCs respond, who inherits the revenge oath, how that oath survives death, intact return, true
 * reincarnation and saved-data reloads, and how same-sect killing is gated. Each test builds a
 * Fixture through fixture(), which purges earlier fixture entities, fetches or generates a sect
 * from a per-test seed and creates a fake-player killer with a name-derived UUID. Fixture.npc then
 * spawns and registers the sect NPCs. Tests read SectSavedData through its game-test accessors,
 * and the migration test edits saved compound tags before reloading them. Every test ends in
 * Fixture.cleanup, which undoes the NPC registrations, killer hostility and fake players that the
 * fixture added.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.ReincarnationManager;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectFRevengeGameTests {
    /**
     * Structure template shared by all five tests. The sect itself is generated at run time by
     * fixture(), not taken from the template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag given to every spawned NPC through GameTestEntityIsolationHooks.markFixture, so
     * purgeFixture can find them before the next fixture is built and during cleanup.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_f_revenge_fixture";

    private SectFRevengeGameTests() {
    }

    /**
     * Drives a real lethal hit instead of calling the murder API directly. Responder dispatch, NPC
     * soul state and the revenge oath must then all come from the death handling that the hit
     * triggers.
     */
    @GameTest(m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177043_ = "sectFActualDeathBatch", m_177042_ = 120, m_177047_ = 2L)
    public static void outsiderKillKeepsRevengeNarrativeInsideThreeResponderDeathCap(GameTestHelper helper) {
        // Each test passes its own seed and salt. Sects and the killer's name-based UUID therefore
        // differ between tests, even though the saved data is shared per level.
        Fixture fixture = fixture(helper, 1_178_001L, "actual");
        // The three guards sit two blocks west, north and south of the victim at (8,3,8), and the
        // elder sits two blocks east. The responder cap of three is reached by the guards alone.
        WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, new BlockPos(6, 3, 8), "guard-a", true);
        WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, new BlockPos(8, 3, 6), "guard-b", true);
        WanderingCultivatorEntity guardC = fixture.npc(SectRole.GUARD_DISCIPLE, new BlockPos(8, 3, 10), "guard-c", true);
        WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, new BlockPos(10, 3, 8), "elder", true);
        // The master is placed away from the victim at (3,3,3). It is never checked; it only adds
        // an upward NPC role to the sect.
        fixture.npc(SectRole.MASTER, new BlockPos(3, 3, 3), "stable-master", true);
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "victim", true);
        // Makes the elder the victim's direct superior, so the elder is the expected revenge actor
        // even though it must not respond.
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), elder.m_20148_());

        // Damage of 10,000 from a source built with the killer. The immediate checks below rely on
        // the responders being booked synchronously by this call.
        victim.m_6469_(fixture.level.m_269111_().m_269075_(fixture.killer), 10_000.0F);
        // The immediate checks run before the deferred callback exists. A failure here would
        // otherwise never reach the callback's finally, so the catch cleans up itself and then
        // rethrows the same failure.
        try {
            // Exactly three responders are booked against the killer's UUID, and each guard is one
            // of them.
            helper.m_246336_(
                    fixture.data.defenseResponderCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 3
                            && fixture.data.isDefenseResponderForGameTest(fixture.sect.id, fixture.killer.m_20148_(), guardA.m_20148_())
                            && fixture.data.isDefenseResponderForGameTest(fixture.sect.id, fixture.killer.m_20148_(), guardB.m_20148_())
                            && fixture.data.isDefenseResponderForGameTest(fixture.sect.id, fixture.killer.m_20148_(), guardC.m_20148_()),
                    "A committed death must dispatch exactly the three local guard-priority responders");
            // The elder's m_5448_ must be null and the elder must not be booked. A fourth
            // responder would break the cap even though the elder holds the oath.
            helper.m_246336_(elder.m_5448_() == null
                            && !fixture.data.isDefenseResponderForGameTest(fixture.sect.id, fixture.killer.m_20148_(), elder.m_20148_()),
                    "The sworn direct superior must remain narrative-only and never become a fourth responder");
        } catch (RuntimeException | Error failure) {
            fixture.cleanup();
            throw failure;
        }
        // Remaining checks run in the callback passed to m_177306_ with 3L. From this point
        // cleanup is owned by that callback's finally block.
        helper.m_177306_(3L, () -> {
            try {
                helper.m_246336_(victim.isNpcSoulState(),
                        "The real NPC death pipeline must cancel death and enter NPC soul state");
                // The oath is tied to the victim's UUID and names the elder, yet the killer must
                // not be a sect-wide enemy.
                helper.m_246336_(!fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                                && elder.m_20148_().equals(fixture.data.revengeActorForGameTest(
                                        fixture.sect.id, fixture.killer.m_20148_(), victim.m_20148_())),
                        "Death must persist the revenge oath without creating sect-wide hostility");
                // findNearestEnemyOfSect searches 128 blocks around the elder using the elder's
                // role. It must find nothing, because no sect-wide enemy was created.
                helper.m_246336_(fixture.data.findNearestEnemyOfSect(
                                fixture.level, fixture.sect.id, elder.getSectRole(), elder, 128.0D) == null
                                && elder.m_5448_() == null,
                        "Enemy awareness must not diffuse a murder narrative beyond incident responders");
                // Each event type must be logged exactly once. A count of 2 would mean the death
                // was processed twice, for example by both the damage path and the soul-state
                // path.
                helper.m_246336_(fixture.data.eventCountForGameTest(
                                fixture.sect.id, SectSavedData.SectEventType.MEMBER_MURDERED) == 1
                                && fixture.data.eventCountForGameTest(
                                        fixture.sect.id, SectSavedData.SectEventType.REVENGE_SWORN) == 1,
                        "The dynamic log must record both the murder and revenge oath exactly once");
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * A player holds the elder seat that acts as the victim's mentor. The revenge oath must skip
     * that player and land on the next NPC in an upward role.
     */
    @GameTest(m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177043_ = "sectFVacancyFallbackBatch", m_177042_ = 100, m_177047_ = 2L)
    public static void playerMentorVacancyFallsThroughToGrandElderNpc(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_178_002L, "fallback");
        ServerPlayer playerElder = fixture.extraPlayer(
                "PlayerElder", "player-elder", new BlockPos(7, 3, 8));
        // The player joins as ELDER, so the seat is filled by a non-NPC. That is the vacancy case
        // the fallback must skip.
        fixture.data.joinPlayer(playerElder, fixture.sect.id, SectRole.ELDER);
        WanderingCultivatorEntity grand = fixture.npc(
                SectRole.GRAND_ELDER, new BlockPos(10, 3, 8), "grand", true);
        WanderingCultivatorEntity victim = fixture.npc(
                SectRole.INNER_DISCIPLE, new BlockPos(8, 3, 8), "fallback-victim", true);
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), playerElder.m_20148_());

        // Called directly rather than through a hit. The returned SectRevengeResult reports
        // whether the murder was recorded, whether a direct superior existed, and who took the
        // oath.
        SectSavedData.SectRevengeResult result = fixture.data.markMemberMurderAndAssignRevenge(
                fixture.level, victim, fixture.killer);
        try {
            // hasDirectSuperior stays true even though the superior is a player, while revengerId
            // must be the grand elder NPC.
            helper.m_246336_(result.recorded()
                            && result.hasDirectSuperior()
                            && grand.m_20148_().equals(result.revengerId()),
                    "A player mentor must be skipped and the nearest upward NPC role must be the grand elder");
            helper.m_246336_(!fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                            && grand.m_5448_() == null,
                    "Vacancy fallback must preserve the oath without creating an immediate responder");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks that the oath survives the killer's death and intact return. It then checks three
     * saved-data migration cases that separate murder-only legacy hostility from recorded array
     * sabotage.
     */
    @GameTest(m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177043_ = "sectFIntactReturnBatch", m_177042_ = 120, m_177047_ = 2L)
    public static void deathAndIntactReturnPreserveRevengeAcrossSavedDataRoundTrip(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_178_003L, "intact");
        WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, new BlockPos(10, 3, 8), "elder", true);
        WanderingCultivatorEntity victim = fixture.npc(
                SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "victim", true);
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), elder.m_20148_());
        // The elder entity is removed with m_146870_ before the murder is recorded. This is the
        // case the check message calls an unloaded superior, whose booking must still hold.
        elder.m_146870_();

        fixture.data.markMemberMurderAndAssignRevenge(fixture.level, victim, fixture.killer);
        // Null when the fake player has no cultivation capability. The check below reports that
        // before cultivation is dereferenced.
        CultivationData cultivation = CultivationCapability.get(fixture.killer).orElse(null);
        try {
            helper.m_246336_(cultivation != null, "The fake player must expose cultivation capability");
            // The killer is put into soul state, flagged pending and moved to Difu before resolve.
            // These are the same preconditions the reincarnation test uses.
            SoulStateHandler.enterSoulState(fixture.killer, false, false);
            cultivation.setReincarnationPending(true);
            moveSoulToDifu(helper, fixture.killer);
            // The false flag is the intact-return path. Compare resolve(…, true) in the
            // reincarnation test, which must clear every record.
            ReincarnationManager.resolve(fixture.killer, false);

            // Saved before any core or sabotage is registered, so the two legacy scenarios below
            // start from a save with only the murder narrative.
            CompoundTag narrativeSaved = fixture.data.m_7176_(new CompoundTag());
            helper.m_246336_(!fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                            && fixture.data.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1
                            && elder.m_20148_().equals(fixture.data.revengeActorForGameTest(
                                    fixture.sect.id, fixture.killer.m_20148_(), victim.m_20148_())),
                    "An unloaded superior must remain booked through death and intact return");

            // Turn the narrative-only save into provably murder-only legacy rows, with no
            // protection array left that could explain the hostility.
            CompoundTag murderOnlyLegacy = narrativeSaved.m_6426_();
            // Together these calls rebuild an old-format save. The killer sits in the enemy list
            // with no provenance, and the revenge row has no revenger but has a matching
            // retaliation role.
            injectLegacyMurderEnemy(murderOnlyLegacy, fixture.sect.id, fixture.killer.m_20148_());
            injectLegacyNoSuperiorMurderRole(murderOnlyLegacy, fixture.sect.id, fixture.killer.m_20148_());
            // With no array, no core position and no replacements, the array can't be the reason
            // for the enemy row. Loading may therefore treat the row as murder-only.
            makeArraySabotageImpossible(murderOnlyLegacy, fixture.sect.id);
            SectSavedData migratedMurderOnly = SectSavedData.load(murderOnlyLegacy);
            // Saving the migrated data and loading it again must give the same answer. This proves
            // the migration is idempotent rather than tied to the legacy shape.
            SectSavedData murderOnlyRoundTrip = SectSavedData.load(
                    migratedMurderOnly.m_7176_(new CompoundTag()));
            // The enemy row and the retaliation role must be dropped, but revengeCount must still
            // be 1. Migration removes hostility, not the oath.
            helper.m_246336_(!migratedMurderOnly.isEnemyOf(fixture.killer, fixture.sect.id)
                            && migratedMurderOnly.revengeCountForGameTest(
                                    fixture.sect.id, fixture.killer.m_20148_()) == 1
                            && !migratedMurderOnly.hasEnemyRetaliationRoleForGameTest(
                                    fixture.sect.id, fixture.killer.m_20148_())
                            && !murderOnlyRoundTrip.isEnemyOf(fixture.killer, fixture.sect.id)
                            && murderOnlyRoundTrip.revengeCountForGameTest(
                                    fixture.sect.id, fixture.killer.m_20148_()) == 1,
                    "A provably murder-only legacy enemy must be removed idempotently without deleting its narrative");

            // With the protection array still present, legacy enemy membership is ambiguous
            // and must be kept, while the murder-only role pursuit is removed.
            CompoundTag ambiguousLegacy = narrativeSaved.m_6426_();
            // Same injection without makeArraySabotageImpossible. The protection array data left
            // in the save keeps the enemy row open to another explanation.
            injectLegacyMurderEnemy(ambiguousLegacy, fixture.sect.id, fixture.killer.m_20148_());
            injectLegacyNoSuperiorMurderRole(ambiguousLegacy, fixture.sect.id, fixture.killer.m_20148_());
            SectSavedData migratedAmbiguous = SectSavedData.load(ambiguousLegacy);
            SectSavedData ambiguousRoundTrip = SectSavedData.load(
                    migratedAmbiguous.m_7176_(new CompoundTag()));
            // Here enemy membership survives both load and round trip, while the murder-only
            // retaliation role is still removed.
            helper.m_246336_(migratedAmbiguous.isEnemyOf(fixture.killer, fixture.sect.id)
                            && !migratedAmbiguous.hasEnemyRetaliationRoleForGameTest(
                                    fixture.sect.id, fixture.killer.m_20148_())
                            && migratedAmbiguous.revengeCountForGameTest(
                                    fixture.sect.id, fixture.killer.m_20148_()) == 1
                            && ambiguousRoundTrip.isEnemyOf(fixture.killer, fixture.sect.id)
                            && !ambiguousRoundTrip.hasEnemyRetaliationRoleForGameTest(
                            fixture.sect.id, fixture.killer.m_20148_()),
                    "An array-capable legacy save must preserve ambiguous enemy membership while removing murder-only role pursuit");

            // Recorded same-UUID array sabotage must stay independent of the revenge
            // narrative and survive migration and round trips.
            BlockPos corePos = fixture.sect.center.m_7918_(0, 0, 4);
            // Registers a core four blocks from the sect centre on the z axis, so the killer can
            // be recorded as a saboteur of an existing array.
            fixture.data.registerCore(fixture.sect.id, corePos, 32);
            // A non-null result means the sabotage was recorded against the killer's UUID, the
            // same UUID that holds the revenge oath.
            helper.m_246336_(fixture.data.markArrayBlockSaboteur(
                            fixture.level, corePos, fixture.killer,
                            ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_()) != null,
                    "The same murderer must be recordable as a real formation-array saboteur");
            CompoundTag explicitSabotageSaved = fixture.data.m_7176_(new CompoundTag());
            // The current save must carry a provenance row for the killer with the lowest bit of
            // sources set. This is the flag hasArraySabotageProvenance tests.
            helper.m_246336_(hasArraySabotageProvenance(
                            explicitSabotageSaved, fixture.sect.id, fixture.killer.m_20148_()),
                    "Current saves must persist array sabotage separately from the murder narrative");
            // The array data is stripped as in the murder-only case. Only the recorded provenance
            // can now keep the hostility, so a pass shows provenance, not the array fields, is
            // what preserves it.
            makeArraySabotageImpossible(explicitSabotageSaved, fixture.sect.id);
            SectSavedData explicitSabotageReloaded = SectSavedData.load(explicitSabotageSaved);
            SectSavedData explicitSabotageRoundTrip = SectSavedData.load(
                    explicitSabotageReloaded.m_7176_(new CompoundTag()));
            helper.m_246336_(explicitSabotageReloaded.isEnemyOf(fixture.killer, fixture.sect.id)
                            && explicitSabotageReloaded.hasEnemyRetaliationRoleForGameTest(
                                    fixture.sect.id, fixture.killer.m_20148_())
                            && explicitSabotageRoundTrip.isEnemyOf(fixture.killer, fixture.sect.id)
                            && explicitSabotageRoundTrip.hasEnemyRetaliationRoleForGameTest(
                                    fixture.sect.id, fixture.killer.m_20148_()),
                    "Explicit same-UUID sabotage hostility must survive migration and repeated round trips");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Same setup as the intact-return test, but resolve is called with true. Every enemy and
     * revenge record for the killer's UUID must then be gone.
     */
    @GameTest(m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177043_ = "sectFReincarnationBatch", m_177042_ = 120, m_177047_ = 2L)
    public static void trueReincarnationClearsAllSectHostilityAndRevenge(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_178_004L, "reincarnate");
        WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, new BlockPos(10, 3, 8), "elder", true);
        WanderingCultivatorEntity victim = fixture.npc(
                SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "victim", true);
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), elder.m_20148_());
        fixture.data.markMemberMurderAndAssignRevenge(fixture.level, victim, fixture.killer);

        CultivationData cultivation = CultivationCapability.get(fixture.killer).orElse(null);
        try {
            helper.m_246336_(cultivation != null, "The fake player must expose cultivation capability");
            // Before reincarnation, the murder must have produced exactly one oath and no
            // sect-wide enemy. The later count of 0 then shows a real clearing.
            helper.m_246336_(!fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                            && fixture.data.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1,
                    "Murder must create only a revenge narrative before reincarnation");
            SoulStateHandler.enterSoulState(fixture.killer, false, false);
            cultivation.setReincarnationPending(true);
            moveSoulToDifu(helper, fixture.killer);
            ReincarnationManager.resolve(fixture.killer, true);
            helper.m_246336_(!fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                            && fixture.data.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 0,
                    "Only true reincarnation may clear all sect enemy and revenge records for the player UUID");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * The killer is a member of the victim's sect. Offensive targeting must stay blocked until
     * same-sect immunity is turned off, and the murder must then follow the same revenge rules as
     * an outsider's.
     */
    @GameTest(m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177043_ = "sectFSameSectBatch", m_177042_ = 100, m_177047_ = 2L)
    public static void sameSectMurderRequiresDamageToggleButUsesSameRevengePipeline(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1_178_005L, "same-sect");
        WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, new BlockPos(10, 3, 8), "elder", true);
        WanderingCultivatorEntity victim = fixture.npc(
                SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "victim", true);
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), elder.m_20148_());
        // Joined as INNER_DISCIPLE after the NPCs, so the player is a same-sect member when
        // canTargetOffensiveEffect is first checked.
        fixture.data.joinPlayer(fixture.killer, fixture.sect.id, SectRole.INNER_DISCIPLE);
        try {
            helper.m_246336_(!SectCombatHandler.canTargetOffensiveEffect(fixture.killer, victim),
                    "Same-sect damage must remain blocked while the player's sect-damage toggle is protected");
            // Turns off the killer's same-sect immunity. canTargetOffensiveEffect is expected to
            // flip on this alone, without changing the membership.
            fixture.data.setSameSectImmunity(fixture.killer, false);
            helper.m_246336_(SectCombatHandler.canTargetOffensiveEffect(fixture.killer, victim),
                    "Disabling same-sect immunity must permit the precondition for internal murder");
            SectSavedData.SectRevengeResult result = fixture.data.markMemberMurderAndAssignRevenge(
                    fixture.level, victim, fixture.killer);
            helper.m_246336_(result.recorded()
                            && elder.m_20148_().equals(result.revengerId())
                            && !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                            && elder.m_5448_() == null,
                    "An internal murderer keeps the same narrative without global or immediate retaliation");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * The purge runs first, so fixture-tagged entities left by an earlier test are not counted as
     * members or responders here.
     */
    private static Fixture fixture(GameTestHelper helper, long seed, String salt) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Every NPC offset in the tests is relative to this centre at (8,3,8). The killer stands
        // four blocks along x from it.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        // The seed, the true flag and 32 go unchanged to getOrCreateGeneratedSect. Reusing a seed
        // may return the sect already stored in the level's saved data.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, seed, center, true, 32);
        ServerPlayer killer = fakePlayer(level, "SectFKiller", salt + "-killer", center.m_7918_(4, 0, 0));
        return new Fixture(helper, level, data, sect, killer);
    }

    /**
     * Teleports the player to a fixed column in the Difu level. The reincarnation tests do this
     * before ReincarnationManager.resolve.
     */
    private static void moveSoulToDifu(GameTestHelper helper, ServerPlayer player) {
        ServerLevel difu = player.m_20194_().m_129880_(ModDimensions.DIFU);
        helper.m_246336_(difu != null, "SECT-F reincarnation fixtures require the loaded Difu dimension");
        // The explicit throw keeps difu non-null for the teleport below, whatever the check above
        // does on failure.
        if (difu == null) {
            throw new IllegalStateException("Missing Difu dimension");
        }
        // x=48 and z=48 with a height based on difu.m_5736_() plus 8. The 0.5 offsets put the
        // player in the centre of that block.
        BlockPos arrival = new BlockPos(48, difu.m_5736_() + 8, 48);
        player.m_8999_(difu, arrival.m_123341_() + 0.5D, arrival.m_123342_(),
                arrival.m_123343_() + 0.5D, 0.0F, 0.0F);
    }

    /**
     * Strips the sect's hostility provenance and adds the killer to its enemy list,
     * as a save written before provenance existed. The enemy row is only added once.
     */
    private static void injectLegacyMurderEnemy(CompoundTag saved, String sectId, UUID killerId) {
        CompoundTag sect = savedSect(saved, sectId);
        sect.m_128473_("enemyHostilityProvenanceSchemaVersion");
        sect.m_128473_("enemyHostilityProvenance");
        ListTag enemies = sect.m_128437_("enemies", 10);
        // If a row for the killer already exists, nothing is added. Running this twice on one tag
        // gives a single enemy row.
        for (int index = 0; index < enemies.size(); index++) {
            if (enemies.m_128728_(index).m_128403_("id")
                    && killerId.equals(enemies.m_128728_(index).m_128342_("id"))) {
                return;
            }
        }
        CompoundTag row = new CompoundTag();
        row.m_128362_("id", killerId);
        enemies.add(row);
    }

    /**
     * Clears the revenger of the killer's first revenge row and adds a legacy
     * retaliation role for the victim's role; fails if the killer has no revenge row.
     */
    private static void injectLegacyNoSuperiorMurderRole(CompoundTag saved, String sectId, UUID killerId) {
        // Only the first revenge row whose killer matches is changed, and the method returns right
        // after.
        CompoundTag sect = savedSect(saved, sectId);
        ListTag revenge = sect.m_128437_("revengeAssignments", 10);
        for (int index = 0; index < revenge.size(); index++) {
            CompoundTag row = revenge.m_128728_(index);
            if (row.m_128403_("killer") && killerId.equals(row.m_128342_("killer"))) {
                // The revenger UUID is removed, the name is emptied and the role is set to
                // SectRole.NONE, so the row looks like an oath with no superior.
                row.m_128473_("revenger");
                row.m_128359_("revengerName", "");
                row.m_128359_("revengerRole", SectRole.NONE.id());
                // The legacy role row copies the victim's role from the revenge row. Migration has
                // to recognise and remove this murder-only role pursuit.
                ListTag roles = sect.m_128437_("enemyRetaliationRoles", 10);
                CompoundTag role = new CompoundTag();
                role.m_128362_("id", killerId);
                role.m_128359_("role", row.m_128461_("victimRole"));
                roles.add(role);
                return;
            }
        }
        // Reached only when no revenge row names the killer. This means the murder was not
        // recorded before the save was taken.
        throw new IllegalStateException("Missing SECT-F revenge fixture for " + killerId);
    }

    /**
     * Removes every saved field that could show a protection array: the flag is set false, and the
     * core position and replacements are deleted.
     */
    private static void makeArraySabotageImpossible(CompoundTag saved, String sectId) {
        CompoundTag sect = savedSect(saved, sectId);
        sect.m_128379_("hasProtectionArray", false);
        sect.m_128473_("corePos");
        sect.m_128473_("arrayReplacements");
    }

    private static boolean hasArraySabotageProvenance(
            CompoundTag saved, String sectId, UUID killerId) {
        CompoundTag sect = savedSect(saved, sectId);
        ListTag provenance = sect.m_128437_("enemyHostilityProvenance", 10);
        for (int index = 0; index < provenance.size(); index++) {
            CompoundTag row = provenance.m_128728_(index);
            // A row matches only with the killer's UUID and the lowest bit of sources set. Rows
            // with other bits alone return false.
            if (row.m_128403_("id") && killerId.equals(row.m_128342_("id"))
                    && (row.m_128451_("sources") & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search of the saved sect list by string id. A missing sect throws instead of letting
     * a helper edit a detached tag.
     */
    private static CompoundTag savedSect(CompoundTag saved, String sectId) {
        ListTag sects = saved.m_128437_("sects", 10);
        for (int index = 0; index < sects.size(); index++) {
            CompoundTag sect = sects.m_128728_(index);
            if (sectId.equals(sect.m_128461_("id"))) {
                return sect;
            }
        }
        throw new IllegalStateException("Missing SECT-F saved-data fixture " + sectId);
    }

    private static ServerPlayer fakePlayer(ServerLevel level, String name, String salt, BlockPos pos) {
        // Type 3 name-based UUID from the salted text. The same salt always gives the same UUID,
        // so runs are repeatable and tests with different salts never share a killer.
        UUID id = UUID.nameUUIDFromBytes(("sect-f:" + salt).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        // Places the player at the centre of the given block, with both rotation values at 0.
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * Per-test state. The npcs and extraPlayers lists record exactly what cleanup must deregister
     * and retire, and the killer is always retired as well.
     */
    private static final class Fixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final ServerPlayer killer;
        private final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        private final List<ServerPlayer> extraPlayers = new ArrayList<>();

        private Fixture(GameTestHelper helper, ServerLevel level, SectSavedData data,
                        SectSavedData.SectRecord sect, ServerPlayer killer) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.killer = killer;
        }

        /**
         * Spawns one sect NPC with a UUID derived from the sect id and salt, then registers it
         * both in the level and in the saved data.
         */
        private WanderingCultivatorEntity npc(SectRole role, BlockPos relativePos, String salt, boolean noAi) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected SECT-F NPC fixture to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            // The UUID is set before the NPC enters the level and is registered. Every later UUID
            // lookup then sees this stable value.
            npc.m_20084_(UUID.nameUUIDFromBytes(
                    ("sect-f:npc:" + sect.id + ":" + salt).getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(relativePos);
            npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The noAi argument is passed straight through. Every call in these tests passes true.
            npc.m_21557_(noAi);
            npc.m_21530_();
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, sect.center);
            // The NPC is marked before it is added to the level, so even an NPC that is added but
            // fails a later step is still found by purgeFixture.
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            // A false result from m_7967_ fails the test. The NPC is still registered and tracked
            // afterwards.
            helper.m_246336_(level.m_7967_(npc), "SECT-F NPC fixture must enter the level");
            // The absolute position is registered, and the three trailing arguments are null for
            // every fixture NPC.
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
            npcs.add(npc);
            return npc;
        }

        /**
         * The sect id goes into the salt, so an extra player's UUID differs between sects even
         * when the same salt string is reused.
         */
        private ServerPlayer extraPlayer(String name, String salt, BlockPos relativePos) {
            ServerPlayer player = fakePlayer(level, name, sect.id + ":" + salt,
                    helper.m_177449_(relativePos));
            extraPlayers.add(player);
            return player;
        }

        private void cleanup() {
            // Each NPC is removed from the sect data first, and its entity is removed only if
            // m_213877_ is false. This skips entities that a test already took out, such as the
            // elder in the intact-return test.
            for (WanderingCultivatorEntity npc : npcs) {
                data.removeNpcMember(npc);
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
            }
            // Clears the killer's enemy, revenge and sabotage records. Tests that reload saved
            // data work on separate SectSavedData objects, which this call does not touch.
            data.clearPlayerHostility(killer.m_20148_());
            // Runs after every fixture NPC has been deregistered, so the check sees the sect
            // without this test's members.
            data.markDestroyedIfNoNpcMembers(sect.id);
            // Fake players are retired after the data is cleared, and the final purge removes any
            // remaining tagged entities.
            retireFakePlayer(killer);
            for (ServerPlayer player : extraPlayers) {
                retireFakePlayer(player);
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }

        private void retireFakePlayer(ServerPlayer player) {
            boolean registered = false;
            // Searches every server level, not only the test level, because moveSoulToDifu may
            // have moved the killer into Difu.
            for (ServerLevel serverLevel : level.m_7654_().m_129785_()) {
                if (!serverLevel.m_6907_().contains(player)) {
                    continue;
                }
                registered = true;
                serverLevel.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
            // A player found in no level's player list can't be removed by the DISCARDED path, so
            // it is handed to quarantineFakePlayer instead.
            if (!registered) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            }
        }
    }
}
