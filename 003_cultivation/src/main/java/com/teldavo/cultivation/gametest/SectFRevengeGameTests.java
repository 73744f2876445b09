/*
 * Game tests that check how a sect records a member's murder, names a revenger, and later forgets
 * that grudge. Each test calls fixture(), which purges earlier isolated entities, gets or
 * generates a sect centred on the test structure, and places a fake killer player. The test then
 * spawns sect NPCs through Fixture.npc and either inflicts real lethal damage or calls
 * markMemberMurderAndAssignRevenge directly. It then checks SectSavedData queries, in some tests
 * after round-tripping the saved NBT through m_7176_ and SectSavedData.load. Every path ends in
 * Fixture.cleanup, which unregisters NPCs, clears the killer's hostility and retires fake players,
 * so sect state does not leak between tests.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MengPoReincarnationHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.ReincarnationManager;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectFRevengeGameTests {
    /**
     * Every test uses this one structure template, and all relative block positions below are
     * resolved against that template through the helper.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag handed to GameTestEntityIsolationHooks.markFixture for every NPC spawned by Fixture.npc.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_f_revenge_fixture";

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private SectFRevengeGameTests() {
    }

    @GameTest(
        m_177043_ = "sectFActualDeathBatch",
        templateNamespace = "teldavo_cultivation",
        m_177046_ = TEMPLATE,
        m_177047_ = 2L,
        m_177042_ = 120
    )
    public static void outsiderKillKeepsRevengeNarrativeInsideThreeResponderDeathCap(GameTestHelper helper) {
        // Each test passes its own seed and salt, so sect generation and the killer's name-derived
        // UUID differ between tests. Here the salt "actual" yields the UUID of
        // "sect-f:actual-killer".
        Fixture fixture = fixture(helper, 1178001L, "actual");
        // The three guards stand two blocks from the victim's spot at (8,3,8), one block nearer
        // than nothing else, which gives the responder cap exactly three guard-priority candidates
        // to pick.
        WanderingCultivatorEntity guardA = fixture.npc(SectRole.GUARD_DISCIPLE, new BlockPos(6, 3, 8), "guard-a", true);
        WanderingCultivatorEntity guardB = fixture.npc(SectRole.GUARD_DISCIPLE, new BlockPos(8, 3, 6), "guard-b", true);
        WanderingCultivatorEntity guardC = fixture.npc(SectRole.GUARD_DISCIPLE, new BlockPos(8, 3, 10), "guard-c", true);
        WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, new BlockPos(10, 3, 8), "elder", true);
        // The master stands at (3,3,3), about seven blocks diagonally from the victim. It is
        // expected to rally as part of the loaded roster, not as a responder.
        WanderingCultivatorEntity master = fixture.npc(SectRole.MASTER, new BlockPos(3, 3, 3), "stable-master", true);
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "victim", true);
        // Linking the victim to the elder as mentor makes the elder the sworn superior who must
        // carry the revenge oath.
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), elder.m_20148_());

        // The damage source is built from the killer and the amount is far beyond any health pool,
        // so the hit is lethal and attributed to the killer.
        victim.m_6469_(fixture.level.m_269111_().m_269075_(fixture.killer), 10000.0f);

        // The immediate checks are wrapped so that a failed check still cleans up the fixture
        // before being rethrown. The delayed block further down has its own finally.
        try {
            // The count must be exactly 3 and each guard must be in the set. A fourth responder,
            // or a different trio, fails this check.
            helper.m_246336_(
                fixture.data.defenseResponderCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 3
                    && fixture.data.isDefenseResponderForGameTest(fixture.sect.id, fixture.killer.m_20148_(), guardA.m_20148_())
                    && fixture.data.isDefenseResponderForGameTest(fixture.sect.id, fixture.killer.m_20148_(), guardB.m_20148_())
                    && fixture.data.isDefenseResponderForGameTest(fixture.sect.id, fixture.killer.m_20148_(), guardC.m_20148_()),
                "A committed death must dispatch exactly the three local guard-priority responders"
            );
            // The elder and the master must both target the killer through collective defense. The
            // elder must still be absent from the responder set, even though it holds the oath.
            helper.m_246336_(
                elder.m_5448_() == fixture.killer
                    && master.m_5448_() == fixture.killer
                    && fixture.killer.m_20148_().equals(elder.sectCollectiveDefenseTargetIdForGameTest())
                    && fixture.killer.m_20148_().equals(master.sectCollectiveDefenseTargetIdForGameTest())
                    && !fixture.data.isDefenseResponderForGameTest(fixture.sect.id, fixture.killer.m_20148_(), elder.m_20148_()),
                "The whole loaded roster must rally without turning the sworn superior into a fourth emergency responder"
            );
        } catch (RuntimeException | Error failure) {
            fixture.cleanup();
            throw failure;
        }
        // These checks are deferred three ticks so the death pipeline can cancel the death and
        // write the oath before they are inspected.
        helper.m_177306_(3L, () -> {
            try {
                helper.m_246336_(victim.isNpcSoulState(), "The real NPC death pipeline must cancel death and enter NPC soul state");
                // The oath is stored against the elder for this killer and victim pair, while
                // sect-wide enemy status stays false.
                helper.m_246336_(
                    !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                        && elder.m_20148_().equals(fixture.data.revengeActorForGameTest(
                            fixture.sect.id, fixture.killer.m_20148_(), victim.m_20148_())),
                    "Death must persist the revenge oath without creating sect-wide hostility"
                );
                // The elder and master still target the killer, yet a 128-block search finds no
                // stored sect enemy. Rallied combat is therefore transient and never reaches the
                // persistent enemy list.
                helper.m_246336_(
                    fixture.data.findNearestEnemyOfSect(
                        fixture.level, fixture.sect.id, elder.getSectRole(), elder, 128.0) == null
                        && elder.m_5448_() == fixture.killer && master.m_5448_() == fixture.killer,
                    "Transient whole-roster combat must not masquerade as persistent enemy awareness"
                );
                // Exactly one of each event is required, so a pipeline that logs the murder both
                // at damage time and at death time fails here.
                helper.m_246336_(
                    fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.MEMBER_MURDERED) == 1
                        && fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.REVENGE_SWORN) == 1,
                    "The dynamic log must record both the murder and revenge oath exactly once"
                );
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    @GameTest(
        m_177043_ = "sectFVacancyFallbackBatch",
        templateNamespace = "teldavo_cultivation",
        m_177046_ = TEMPLATE,
        m_177047_ = 2L,
        m_177042_ = 100
    )
    public static void playerMentorVacancyFallsThroughToGrandElderNpc(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1178002L, "fallback");
        // A player holding ELDER is set as mentor. Players are not valid revengers here, which
        // forces the fallback.
        ServerPlayer playerElder = fixture.extraPlayer("PlayerElder", "player-elder", new BlockPos(7, 3, 8));
        fixture.data.joinPlayer(playerElder, fixture.sect.id, SectRole.ELDER);
        WanderingCultivatorEntity grand = fixture.npc(SectRole.GRAND_ELDER, new BlockPos(10, 3, 8), "grand", true);
        WanderingCultivatorEntity victim = fixture.npc(SectRole.INNER_DISCIPLE, new BlockPos(8, 3, 8), "fallback-victim", true);
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), playerElder.m_20148_());

        // Called directly, with no damage, so only the assignment logic is exercised and no
        // death-time rally can set targets.
        SectSavedData.SectRevengeResult result =
            fixture.data.markMemberMurderAndAssignRevenge(fixture.level, victim, fixture.killer);
        try {
            // hasDirectSuperior stays true even though the named mentor is a player. The revenger
            // reported is the grand elder NPC.
            helper.m_246336_(
                result.recorded() && result.hasDirectSuperior()
                    && grand.m_20148_().equals(result.revengerId()),
                "A player mentor must be skipped and the nearest upward NPC role must be the grand elder"
            );
            // With the oath in place the grand elder still has no target (m_5448_ is null), so
            // fallback assignment does not dispatch a responder.
            helper.m_246336_(
                !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer) && grand.m_5448_() == null,
                "Vacancy fallback must preserve the oath without creating an immediate responder"
            );
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    @GameTest(
        m_177043_ = "sectFIntactReturnBatch",
        templateNamespace = "teldavo_cultivation",
        m_177046_ = TEMPLATE,
        m_177047_ = 2L,
        m_177042_ = 120
    )
    public static void deathAndIntactReturnPreserveRevengeAcrossSavedDataRoundTrip(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1178003L, "intact");
        WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, new BlockPos(10, 3, 8), "elder", true);
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "victim", true);
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), elder.m_20148_());
        // Model an unloaded vengeful superior by discarding the elder before the murder is recorded.
        elder.m_146870_();
        // The elder has already been discarded, yet the oath must still record the elder's UUID
        // from the mentor link.
        fixture.data.markMemberMurderAndAssignRevenge(fixture.level, victim, fixture.killer);

        // The capability may be absent, so the next check asserts it is present before cultivation
        // is dereferenced. If that check fails, the finally block still cleans up.
        CultivationData cultivation =
            CultivationCapability.get(fixture.killer).orElse(null);
        try {
            helper.m_246336_(cultivation != null, "The fake player must expose cultivation capability");
            // Enter soul state and resolve an intact return; the murder narrative must survive it.
            SoulStateHandler.enterSoulState(fixture.killer, false, false);
            // The pending flag is set before moving the soul to Difu and resolving, which is the
            // order the resolve step expects.
            cultivation.setReincarnationPending(true);
            moveSoulToDifu(helper, fixture.killer);
            ReincarnationManager.resolve(fixture.killer, false);
            // This snapshot is taken after the intact return and serves as the common base for
            // both legacy variants built from it below.
            CompoundTag narrativeSaved = fixture.data.m_7176_(new CompoundTag());
            helper.m_246336_(
                !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                    && fixture.data.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1
                    && elder.m_20148_().equals(fixture.data.revengeActorForGameTest(
                        fixture.sect.id, fixture.killer.m_20148_(), victim.m_20148_())),
                "An unloaded superior must remain booked through death and intact return"
            );
            // Murder-only legacy: provenance is stripped, the killer is added as a plain enemy,
            // the revenger is erased in favour of a retaliation role, and all array fields are
            // removed. No array sabotage can then explain the enemy row, so loading must drop the
            // enemy and the role but keep the single revenge record.
            CompoundTag murderOnlyLegacy = narrativeSaved.m_6426_();
            injectLegacyMurderEnemy(murderOnlyLegacy, fixture.sect.id, fixture.killer.m_20148_());
            injectLegacyNoSuperiorMurderRole(murderOnlyLegacy, fixture.sect.id, fixture.killer.m_20148_());
            makeArraySabotageImpossible(murderOnlyLegacy, fixture.sect.id);
            SectSavedData migratedMurderOnly = SectSavedData.load(murderOnlyLegacy);
            // Saving and reloading the migrated data must give the same result, which shows that
            // the migration is idempotent.
            SectSavedData murderOnlyRoundTrip =
                SectSavedData.load(migratedMurderOnly.m_7176_(new CompoundTag()));
            helper.m_246336_(
                !migratedMurderOnly.isEnemyOf(fixture.killer, fixture.sect.id)
                    && migratedMurderOnly.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1
                    && !migratedMurderOnly.hasEnemyRetaliationRoleForGameTest(
                        fixture.sect.id, fixture.killer.m_20148_())
                    && !murderOnlyRoundTrip.isEnemyOf(fixture.killer, fixture.sect.id)
                    && murderOnlyRoundTrip.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1,
                "A provably murder-only legacy enemy must be removed idempotently without deleting its narrative"
            );

            // Ambiguous legacy: the same injections, but the array fields are left as saved.
            // Sabotage cannot be ruled out, so enemy membership must stay while the murder-only
            // retaliation role is still removed.
            CompoundTag ambiguousLegacy = narrativeSaved.m_6426_();
            injectLegacyMurderEnemy(ambiguousLegacy, fixture.sect.id, fixture.killer.m_20148_());
            injectLegacyNoSuperiorMurderRole(ambiguousLegacy, fixture.sect.id, fixture.killer.m_20148_());
            SectSavedData migratedAmbiguous = SectSavedData.load(ambiguousLegacy);
            SectSavedData ambiguousRoundTrip =
                SectSavedData.load(migratedAmbiguous.m_7176_(new CompoundTag()));
            helper.m_246336_(
                migratedAmbiguous.isEnemyOf(fixture.killer, fixture.sect.id)
                    && !migratedAmbiguous.hasEnemyRetaliationRoleForGameTest(
                        fixture.sect.id, fixture.killer.m_20148_())
                    && migratedAmbiguous.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1
                    && ambiguousRoundTrip.isEnemyOf(fixture.killer, fixture.sect.id)
                    && !ambiguousRoundTrip.hasEnemyRetaliationRoleForGameTest(
                        fixture.sect.id, fixture.killer.m_20148_()),
                "An array-capable legacy save must preserve ambiguous enemy membership while removing murder-only role pursuit"
            );

            // The core sits four blocks along +z from the sect centre. It is registered with the
            // same 32 used when the sect was generated.
            BlockPos corePos = fixture.sect.center.m_7918_(0, 0, 4);
            fixture.data.registerCore(fixture.sect.id, corePos, 32);
            // Recording the killer as a saboteur of the core plate must return non-null, making
            // the murderer an enemy for a second, independent reason.
            helper.m_246336_(
                fixture.data.markArrayBlockSaboteur(
                    fixture.level,
                    corePos,
                    fixture.killer,
                    ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_()
                ) != null,
                "The same murderer must be recordable as a real formation-array saboteur"
            );
            CompoundTag explicitSabotageSaved = fixture.data.m_7176_(new CompoundTag());
            // Current saves must carry a provenance row for the killer with the low sources bit
            // set (see hasArraySabotageProvenance).
            helper.m_246336_(
                hasArraySabotageProvenance(explicitSabotageSaved, fixture.sect.id, fixture.killer.m_20148_()),
                "Current saves must persist array sabotage separately from the murder narrative"
            );
            // The array fields are then stripped, just as in the murder-only case. Because
            // explicit provenance now exists, enemy status and the retaliation role must survive
            // the load and a second round trip, whereas the murder-only case lost them.
            makeArraySabotageImpossible(explicitSabotageSaved, fixture.sect.id);
            SectSavedData explicitSabotageReloaded = SectSavedData.load(explicitSabotageSaved);
            SectSavedData explicitSabotageRoundTrip =
                SectSavedData.load(explicitSabotageReloaded.m_7176_(new CompoundTag()));
            helper.m_246336_(
                explicitSabotageReloaded.isEnemyOf(fixture.killer, fixture.sect.id)
                    && explicitSabotageReloaded.hasEnemyRetaliationRoleForGameTest(
                        fixture.sect.id, fixture.killer.m_20148_())
                    && explicitSabotageRoundTrip.isEnemyOf(fixture.killer, fixture.sect.id)
                    && explicitSabotageRoundTrip.hasEnemyRetaliationRoleForGameTest(
                        fixture.sect.id, fixture.killer.m_20148_()),
                "Explicit same-UUID sabotage hostility must survive migration and repeated round trips"
            );
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    @GameTest(
        m_177043_ = "sectFReincarnationBatch",
        templateNamespace = "teldavo_cultivation",
        m_177046_ = TEMPLATE,
        m_177047_ = 2L,
        m_177042_ = 640
    )
    public static void trueReincarnationClearsAllSectHostilityAndRevenge(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1178004L, "reincarnate");
        // Cleanup can be triggered from the catch block, from the final step and from the
        // lifecycle hook. The compare-and-set makes only the first call do any work.
        AtomicBoolean cleaned = new AtomicBoolean();
        // Starts as a no-op so that cleanup before the chunk ticket exists releases nothing. It is
        // replaced with the real release once the ticket is built.
        AtomicReference<Runnable> releaseTicket = new AtomicReference<>(() -> {
        });
        Runnable cleanup = () -> {
            if (!cleaned.compareAndSet(false, true)) {
                return;
            }
            try {
                // Travel and the Meng Po session are cancelled first, through a synthetic logout
                // event, so no handler keeps per-player state after the fixture's fake player is
                // retired.
                MengPoTravelHandler.cancel(fixture.killer);
                MengPoReincarnationHandler.onLogout(
                    new PlayerEvent.PlayerLoggedOutEvent(fixture.killer));
                fixture.cleanup();
            } finally {
                // Runs in finally so the chunk ticket is released even if cancelling or fixture
                // cleanup throws.
                releaseTicket.get().run();
            }
        };
        TalismanFixtureLifecycle.track(helper, fixture.killer);
        // Register cleanup so no test leaks active travel state.
        TalismanFixtureLifecycle.onCleanup(fixture.killer, cleanup);
        CultivationData cultivation =
            CultivationCapability.get(fixture.killer).orElse(null);
        // Declared outside the try and assigned once inside it. Because the catch block always
        // rethrows, both are definitely assigned and effectively final when the sequence lambdas
        // below read them.
        ServerLevel dialogueLevel;
        ChunkPos dialogueChunk;
        try {
            WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, new BlockPos(10, 3, 8), "elder", true);
            WanderingCultivatorEntity victim =
                fixture.npc(SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "victim", true);
            fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), elder.m_20148_());
            // Recorded directly, so this test needs no damage pipeline; the elder becomes the
            // revenger through the mentor link.
            fixture.data.markMemberMurderAndAssignRevenge(fixture.level, victim, fixture.killer);

            helper.m_246336_(cultivation != null, "Fixture must expose cultivation capability");
            helper.m_246336_(
                !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                    && fixture.data.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1,
                "Murder creates a revenge narrative before reincarnation"
            );
            SoulStateHandler.enterSoulState(fixture.killer, false, false);
            cultivation.setReincarnationPending(true);
            moveSoulToDifu(helper, fixture.killer);
            // Resolving with true takes the legacy-guidance branch. The killer stays in soul state
            // and the revenge count must remain 1.
            ReincarnationManager.resolve(fixture.killer, true);
            helper.m_246336_(
                cultivation.isSoulState()
                    && fixture.data.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1,
                "Legacy guidance cannot pardon previous-life hostility"
            );
            // Drinking the soup only readies the Meng Po path. It must not clear revenge by
            // itself.
            MengPoReincarnationHandler.drinkSoup(fixture.killer);
            helper.m_246336_(
                cultivation.isMengPoSoupReady()
                    && fixture.data.revengeCountForGameTest(fixture.sect.id, fixture.killer.m_20148_()) == 1,
                "Soup alone forgets the panel without issuing a completed reincarnation pardon"
            );
            // The killer now stands in Difu, so this level and chunk are where the dialogue NPC
            // will be spawned.
            dialogueLevel = fixture.killer.m_284548_();
            dialogueChunk = fixture.killer.m_146902_();
            // A custom ticket type keeps the killer's Difu chunk loaded for the dialogue steps,
            // using distance 2 and a per-run random UUID key. The release action is stored before
            // the ticket is added, so every later cleanup path removes it.
            TicketType<UUID> ticket = TicketType.m_9465_(
                "teldavo_sect_f_reincarnation_fixture",
                Comparator.comparing(UUID::toString),
                660);
            UUID ticketId = UUID.randomUUID();
            releaseTicket.set(() -> dialogueLevel.m_7726_().m_8438_(
                ticket, dialogueChunk, 2, ticketId));
            dialogueLevel.m_7726_().m_8387_(
                ticket, dialogueChunk, 2, ticketId);
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }

        // Wait for the Difu dialogue chunks and their entities to load before spawning Meng Po.
        AtomicReference<MengPoEntity> dialogueNpc = new AtomicReference<>();
        // This step repeats until each chunk in the 3x3 block around the dialogue chunk is
        // resident and has its entities loaded. Spawning earlier could place the NPC into an
        // unloaded entity section.
        helper.m_177425_().m_177552_(() -> {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Example: with dx = -1 and dz = 1, the key is built for the neighbour one
                    // chunk west and one chunk south of the dialogue chunk.
                    long chunkKey =
                        ChunkPos.m_45589_(dialogueChunk.f_45578_ + dx, dialogueChunk.f_45579_ + dz);
                    helper.m_246336_(
                        ChunkResidency.isResident(
                            dialogueLevel,
                            dialogueChunk.f_45578_ + dx,
                            dialogueChunk.f_45579_ + dz)
                            && dialogueLevel.m_143319_(chunkKey),
                        "Await the real Difu dialogue chunk entities before adding the NPC: "
                            + chunkKey
                    );
                }
            }
        }).m_177562_(() -> {
            // Meng Po is spawned one block along +x from the killer and bound to the level using a
            // position three below its own block and its own block position.
            MengPoEntity npc = ModEntities.MENG_PO.get().m_20615_(dialogueLevel);
            helper.m_246336_(npc != null, "Meng Po dialogue authority must be registered");
            npc.m_20219_(fixture.killer.m_20182_().m_82520_(1.0, 0.0, 0.0));
            npc.bindBridge(
                dialogueLevel, npc.m_20183_().m_6625_(3), npc.m_20183_());
            npc.m_21557_(true);
            // Adding it to the fixture list means Fixture.cleanup unregisters and discards it
            // along with the sect NPCs.
            fixture.npcs.add(npc);
            dialogueNpc.set(npc);
            helper.m_246336_(
                dialogueLevel.m_7967_(npc), "Dialogue NPC must enter the authoritative level");
        }).m_177552_(() -> {
            // Waits until the level resolves the NPC by both entity id and UUID, because the
            // dialogue handler looks it up by id. The failure message includes both lookups and
            // the entity-load state to help with diagnosis.
            MengPoEntity npc = dialogueNpc.get();
            helper.m_246336_(
                dialogueLevel.m_6815_(npc.m_19879_()) == npc
                    && dialogueLevel.m_8791_(npc.m_20148_()) == npc,
                "Await visible dialogue NPC by both ID and UUID: id="
                    + npc.m_19879_()
                    + ", uuid="
                    + npc.m_20148_()
                    + ", idVisible="
                    + (dialogueLevel.m_6815_(npc.m_19879_()) == npc)
                    + ", uuidVisible="
                    + (dialogueLevel.m_8791_(npc.m_20148_()) == npc)
                    + ", entitiesLoaded="
                    + dialogueLevel.m_143319_(npc.m_146902_().m_45588_())
            );
        }).m_177562_(() -> {
            MengPoEntity npc = dialogueNpc.get();
            // The physical interaction must issue a dialogue nonce. It is read through
            // MengPoNpc1642GameTests and passed back into resolve together with the NPC's id and
            // the "human" path.
            MengPoReincarnationHandler.interact(npc, fixture.killer);
            UUID nonce = MengPoNpc1642GameTests.dialogueNonce(fixture.killer);
            helper.m_246336_(nonce != null, "Physical dialogue grants a nonce after drinking soup");
            MengPoReincarnationHandler.resolve(fixture.killer, npc.m_19879_(), nonce, "human");
            // Right after resolve the path is still pending. The destination is prepared first and
            // the life is committed only when the arrival completes.
            helper.m_246336_(
                cultivation.isMengPoPathPending(),
                "Six-path transaction prepares destination before committing life"
            );
        }).m_177552_(() -> helper.m_246336_(
            !cultivation.isMengPoPathPending(),
            "Wait for the production asynchronous arrival callback"
        )).m_177562_(() -> {
            try {
                // The landing must consume the soup, record the "human" path and return the killer
                // to the fixture level.
                helper.m_246336_(
                    !cultivation.isMengPoSoupReady()
                        && "human".equals(cultivation.getReincarnationPath())
                        && fixture.killer.m_284548_() == fixture.level,
                    "Successful six-path landing consumes the qualification once"
                );
                // Only at this point may both enemy status and the revenge count drop to zero.
                helper.m_246336_(
                    !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                        && fixture.data.revengeCountForGameTest(
                            fixture.sect.id, fixture.killer.m_20148_()) == 0,
                    "Only completed reincarnation clears all sect hostility and revenge records"
                );
            } finally {
                cleanup.run();
            }
        }).m_177543_();
    }

    @GameTest(
        m_177043_ = "sectFSameSectBatch",
        templateNamespace = "teldavo_cultivation",
        m_177046_ = TEMPLATE,
        m_177047_ = 2L,
        m_177042_ = 100
    )
    public static void sameSectMurderRequiresDamageToggleButUsesSameRevengePipeline(GameTestHelper helper) {
        Fixture fixture = fixture(helper, 1178005L, "same-sect");
        WanderingCultivatorEntity elder = fixture.npc(SectRole.ELDER, new BlockPos(10, 3, 8), "elder", true);
        WanderingCultivatorEntity victim = fixture.npc(SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "victim", true);
        fixture.data.setMemberMentorForGameTest(fixture.sect.id, victim.m_20148_(), elder.m_20148_());
        // The killer joins the victim's own sect, which makes the default same-sect immunity
        // apply.
        fixture.data.joinPlayer(fixture.killer, fixture.sect.id, SectRole.INNER_DISCIPLE);
        try {
            helper.m_246336_(
                !SectCombatHandler.canTargetOffensiveEffect(fixture.killer, victim),
                "Same-sect damage must remain blocked while the player's sect-damage toggle is protected"
            );
            // Turning immunity off is the precondition; the murder below is then recorded
            // directly.
            fixture.data.setSameSectImmunity(fixture.killer, false);
            helper.m_246336_(
                SectCombatHandler.canTargetOffensiveEffect(fixture.killer, victim),
                "Disabling same-sect immunity must permit the precondition for internal murder"
            );
            SectSavedData.SectRevengeResult result =
                fixture.data.markMemberMurderAndAssignRevenge(fixture.level, victim, fixture.killer);
            helper.m_246336_(
                result.recorded()
                    && elder.m_20148_().equals(result.revengerId())
                    && !fixture.data.isEnemyOfSect(fixture.sect.id, fixture.killer)
                    && elder.m_5448_() == null,
                "An internal murderer keeps the same narrative without global or immediate retaliation"
            );
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Purges earlier isolated fixtures before anything is built, so leftover entities from another
     * test cannot join the roster. The sect centre is the absolute position of relative (8,3,8),
     * the same spot each test uses for the victim, and the killer is placed four blocks along +x
     * from it.
     */
    private static Fixture fixture(GameTestHelper helper, long seed, String salt) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, seed, center, true, 32);
        ServerPlayer killer = fakePlayer(level, "SectFKiller", salt + "-killer", center.m_7918_(4, 0, 0));
        return new Fixture(helper, level, data, sect, killer);
    }

    /**
     * Moves the player into Difu for the reincarnation steps. The explicit throw after the check
     * keeps difu non-null for the teleport even if the check does not stop execution.
     */
    private static void moveSoulToDifu(GameTestHelper helper, ServerPlayer player) {
        ServerLevel difu = player.m_20194_().m_129880_(ModDimensions.DIFU);
        helper.m_246336_(difu != null, "SECT-F reincarnation fixtures require the loaded Difu dimension");
        if (difu == null) {
            throw new IllegalStateException("Missing Difu dimension");
        }
        // Arrival is fixed at x = 48, z = 48, eight blocks above the level's m_5736_ value. The
        // +0.5 offsets centre the player on that block, with zero rotation.
        BlockPos arrival = new BlockPos(48, difu.m_5736_() + 8, 48);
        player.m_8999_(
            difu,
            arrival.m_123341_() + 0.5,
            arrival.m_123342_(),
            arrival.m_123343_() + 0.5,
            0.0f,
            0.0f
        );
    }

    /**
     * Makes a saved sect look like a legacy record by removing both provenance keys, then appends
     * the killer as a plain enemy row. The early return skips the append when a row with the
     * killer's id already exists, so calling this twice adds one row.
     */
    private static void injectLegacyMurderEnemy(CompoundTag saved, String sectId, UUID killerId) {
        CompoundTag sect = savedSect(saved, sectId);
        // Strip hostility provenance so the save looks like a legacy record.
        sect.m_128473_("enemyHostilityProvenanceSchemaVersion");
        sect.m_128473_("enemyHostilityProvenance");
        ListTag enemies = sect.m_128437_("enemies", Tag.TAG_COMPOUND);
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
     * Rewrites the first revenge row whose killer matches: the revenger UUID is removed, the name
     * is blanked, the role is set to NONE, and a retaliation role carrying the row's victimRole is
     * added for the killer. It throws when no row matches, so the murder must already have been
     * recorded in the snapshot.
     */
    private static void injectLegacyNoSuperiorMurderRole(CompoundTag saved, String sectId, UUID killerId) {
        CompoundTag sect = savedSect(saved, sectId);
        ListTag revenge = sect.m_128437_("revengeAssignments", Tag.TAG_COMPOUND);
        for (int index = 0; index < revenge.size(); index++) {
            CompoundTag row = revenge.m_128728_(index);
            if (row.m_128403_("killer") && killerId.equals(row.m_128342_("killer"))) {
                // Erase the revenging superior but keep a retaliation role for the killer.
                row.m_128473_("revenger");
                row.m_128359_("revengerName", "");
                row.m_128359_("revengerRole", SectRole.NONE.id());
                ListTag roles = sect.m_128437_("enemyRetaliationRoles", Tag.TAG_COMPOUND);
                CompoundTag role = new CompoundTag();
                role.m_128362_("id", killerId);
                role.m_128359_("role", row.m_128461_("victimRole"));
                roles.add(role);
                return;
            }
        }
        throw new IllegalStateException("Missing SECT-F revenge fixture for " + killerId);
    }

    /**
     * Clears the protection flag and removes the core position and array replacements, so the
     * loaded data has no array that could have been sabotaged.
     */
    private static void makeArraySabotageImpossible(CompoundTag saved, String sectId) {
        CompoundTag sect = savedSect(saved, sectId);
        sect.m_128379_("hasProtectionArray", false);
        sect.m_128473_("corePos");
        sect.m_128473_("arrayReplacements");
    }

    /**
     * Reports whether a provenance row for the killer has bit 1 set in sources. For example,
     * sources 3 gives 3 & 1 = 1 and returns true, while sources 2 gives 0 and returns false.
     */
    private static boolean hasArraySabotageProvenance(CompoundTag saved, String sectId, UUID killerId) {
        CompoundTag sect = savedSect(saved, sectId);
        ListTag provenance = sect.m_128437_("enemyHostilityProvenance", Tag.TAG_COMPOUND);
        for (int index = 0; index < provenance.size(); index++) {
            CompoundTag row = provenance.m_128728_(index);
            if (row.m_128403_("id")
                && killerId.equals(row.m_128342_("id"))
                && (row.m_128451_("sources") & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first saved sect compound whose id matches. Missing ids throw, so the helpers
     * above never silently edit nothing.
     */
    private static CompoundTag savedSect(CompoundTag saved, String sectId) {
        ListTag sects = saved.m_128437_("sects", Tag.TAG_COMPOUND);
        for (int index = 0; index < sects.size(); index++) {
            CompoundTag sect = sects.m_128728_(index);
            if (sectId.equals(sect.m_128461_("id"))) {
                return sect;
            }
        }
        throw new IllegalStateException("Missing SECT-F saved-data fixture " + sectId);
    }

    /**
     * The UUID is name-based on "sect-f:" plus the salt, so the same salt yields the same identity
     * on every run. Fixture.extraPlayer prefixes the salt with the sect id to keep extra players
     * distinct from the killer.
     */
    private static ServerPlayer fakePlayer(ServerLevel level, String name, String salt, BlockPos pos) {
        UUID id = UUID.nameUUIDFromBytes(("sect-f:" + salt).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        return player;
    }

    /**
     * Per-test holder for the level, saved data, sect and killer. It records every NPC and extra
     * player it creates so that cleanup can undo them.
     */
    private static final class Fixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final ServerPlayer killer;
        private final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        private final List<ServerPlayer> extraPlayers = new ArrayList<>();

        private Fixture(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            ServerPlayer killer
        ) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.killer = killer;
        }

        /**
         * Builds a sect NPC whose UUID is derived from the sect id and salt. It positions the NPC
         * at the block centre of the relative position and sets its AI flag and m_21530_. Sect
         * membership is assigned on the entity before it is added to the level, and the NPC is
         * registered in saved data only after it has been added.
         */
        private WanderingCultivatorEntity npc(SectRole role, BlockPos relativePos, String salt, boolean noAi) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            // The explicit throw after the check means a missing entity type can never reach the
            // setup calls below as null.
            helper.m_246336_(npc != null, "Expected SECT-F NPC fixture to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            npc.m_20084_(UUID.nameUUIDFromBytes(
                ("sect-f:npc:" + sect.id + ":" + salt).getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(relativePos);
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
            npc.m_21557_(noAi);
            npc.m_21530_();
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, sect.center);
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(npc), "SECT-F NPC fixture must enter the level");
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
            npcs.add(npc);
            return npc;
        }

        private ServerPlayer extraPlayer(String name, String salt, BlockPos relativePos) {
            ServerPlayer player = fakePlayer(level, name, sect.id + ":" + salt, helper.m_177449_(relativePos));
            extraPlayers.add(player);
            return player;
        }

        /**
         * NPCs are unregistered before the sect is checked for remaining members, so
         * markDestroyedIfNoNpcMembers sees the roster empty. Only NPCs not already reported
         * removed by m_213877_ are discarded. The killer's hostility is cleared before fake
         * players are retired.
         */
        private void cleanup() {
            for (WanderingCultivatorEntity npc : npcs) {
                data.removeNpcMember(npc);
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
            }
            data.clearPlayerHostility(killer.m_20148_());
            data.markDestroyedIfNoNpcMembers(sect.id);
            retireFakePlayer(killer);
            for (ServerPlayer player : extraPlayers) {
                retireFakePlayer(player);
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }

        /**
         * Removes the fake player with DISCARDED from every level whose player list contains it.
         * If no level lists it, the player is handed to the isolation hooks to be quarantined
         * instead.
         */
        private void retireFakePlayer(ServerPlayer player) {
            boolean registered = false;
            for (ServerLevel serverLevel : level.m_7654_().m_129785_()) {
                if (!serverLevel.m_6907_().contains(player)) {
                    continue;
                }
                registered = true;
                serverLevel.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
            if (!registered) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            }
        }
    }
}
