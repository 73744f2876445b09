/*
 * Game tests that drive inner-world trial returns through a shared fixture and check that an
 * accepted return waits on real server ticks until its destination footprint is ready, then
 * restores the saved position once. Most tests build the fixture with fixture(), run their
 * synchronous body through start() so a thrown failure closes it, and chain later checks with
 * scenario.after delays. Setting scenario.cold to false is the step that lets a waiting return
 * complete, so checks before it expect waiting and checks after it expect completion. The cases
 * cover duplicate callbacks, logout and relog, competing death and failure events, corrupt
 * origins, failed teleports, failed cell cleanup, ten concurrent owners, mobility reset, the
 * timeout, stale leases, server shutdown and the heart demon encounter.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldSessionData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialType;
import com.teldavo.cultivation.event.GoldenCoreDaoEffectHandler;
import com.teldavo.cultivation.event.QingdiLongevityHandler;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the mod namespace; with prefixing turned off, TEMPLATE is looked up by its
 * own name rather than with the class name in front.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class InnerWorldReturnReadinessGameTests {
    /**
     * Passed to every test's annotation, so all twelve tests share this one structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tests with suffixes _01 to _09 get their own batch from this prefix, while the fairness,
     * shutdown, restart and heart demon tests use separately named batches, so no two tests share
     * a batch.
     */
    private static final String BATCH = "innerWorldReturnReadiness1514Batch";
    private InnerWorldReturnReadinessGameTests() {}

    /**
     * Checks that the ready-gate wait count moves only with real ticks: 120 duplicate return
     * callbacks interleaved with fixture ticks must leave waited() unchanged, yet four scheduled
     * ticks later both the server value and waited() have advanced, and once warmed the return
     * lands on the snapshot without the ready_timeout fallback.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_01",
            m_177047_ = 2L, m_177042_ = 180)
    public static void ticketedNonFullFootprintWaitsOnRealTicksThenReturnsExactSnapshot(GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 1, false);
        start(scenario, () -> {
            // Shifts maskedChunk by +1 on its first coordinate and -1 on its second, so (4, 7)
            // becomes (5, 6); the hidden chunk is then a neighbour rather than the original one,
            // which the message below calls a non-full footprint.
            scenario.maskedChunk = new ChunkPos(scenario.maskedChunk.f_45578_ + 1,
                    scenario.maskedChunk.f_45579_ - 1);
            scenario.request("INTERRUPTED");
            // Baseline from the server before any waiting; the check after four scheduled ticks
            // needs it to have grown.
            int started = scenario.server.m_129921_();
            // Wait count right after the request; the duplicate loop must leave it exactly equal.
            int waited = InnerWorldReturnReadinessFixture.waited(scenario.player);
            // 120 rounds exceeds the 100-tick timeout checked in the _08 test, so if duplicate
            // callbacks counted as wait ticks the fallback would already have fired here.
            for (int duplicate = 0; duplicate < 120; duplicate++) {
                // Passes SOUL_WOUNDED while INTERRUPTED was the accepted outcome, so the loop also
                // exercises duplicates that carry a conflicting result.
                InnerWorldReturnReadinessFixture.invokeReturn(scenario.player, "SOUL_WOUNDED");
                InnerWorldReturnReadinessFixture.tick(scenario.server);
            }
            helper.m_246336_(InnerWorldReturnReadinessFixture.waited(scenario.player) == waited,
                    "Repeated callbacks in one real tick cannot spend the ready-gate timeout");
            // After four scheduled ticks the chunk is still masked and cold, so the return must
            // still be waiting.
            scenario.after(4L, () -> {
                scenario.assertWaiting();
                helper.m_246336_(scenario.server.m_129921_() > started
                        && InnerWorldReturnReadinessFixture.waited(scenario.player) > waited,
                        "The pending transaction must progress on actual server ticks while FULL is hidden");
                // Warming the footprint lets it become ready on its own; two ticks later the
                // return must be complete.
                scenario.cold = false;
                scenario.after(2L, () -> {
                    scenario.assertFinished();
                    assertPosition(scenario);
                    // No ready_timeout warning may appear, because readiness came from the
                    // footprint rather than from the timeout path.
                    helper.m_246336_(scenario.warnings.messages.stream()
                                    .noneMatch(s -> s.contains("ready_timeout")),
                            "An asynchronously ready footprint must not take the synchronous fallback");
                    scenario.finish();
                });
            });
        });
    }

    /**
     * Logs the player out while a SUCCESS return waits, reloads and logs in under maskAll(), then
     * checks that the old lease was dropped, a new one was built, replaying the old lease changes
     * nothing, and the final restore reports logout_restored with no Dao heart wound.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_02",
            m_177047_ = 2L, m_177042_ = 180)
    public static void waitingLogoutRelogDropsOldLeaseAndRestoresOnceWithoutWound(GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 2, true);
        start(scenario, () -> {
            scenario.request("SUCCESS");
            // The pre-logout lease object is kept so it can be replayed after relog.
            Object old = InnerWorldReturnReadinessFixture.pendingMap().get(scenario.player.m_20148_());
            // Logout must remove the pending map entry while the persisted session stays in
            // PENDING_RESTORE, so recovery is still possible on the next login.
            InnerWorldTrialManager.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(scenario.player));
            helper.m_246336_(!InnerWorldReturnReadinessFixture.pendingMap().containsKey(scenario.player.m_20148_())
                            && InnerWorldSessionData.read(scenario.player).orElseThrow().state()
                            == InnerWorldSessionData.State.PENDING_RESTORE,
                    "Logout must release the wait index while retaining the original recovery transaction");
            scenario.reloadPlayer();
            // Login runs inside the maskAll() window, so the resumed return cannot complete at
            // once and the check after it expects waiting.
            try (InnerWorldReturnReadinessFixture.VisibilityWindow ignored =
                         InnerWorldReturnReadinessFixture.maskAll()) {
                InnerWorldTrialManager.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(scenario.player));
            }
            scenario.assertWaiting();
            Object resumed = InnerWorldReturnReadinessFixture.pendingMap().get(scenario.player.m_20148_());
            // Compared by identity: getting the same object back would mean the old lease survived
            // logout.
            helper.m_246336_(resumed != old, "Relog must construct a new transient lease");
            // Replaying the stale lease must neither finish the return nor disturb the new wait,
            // as the following check confirms.
            InnerWorldReturnReadinessFixture.replay(old, true);
            scenario.assertWaiting();
            scenario.cold = false;
            scenario.after(2L, () -> {
                scenario.assertFinished();
                // Success was requested before logout, yet the settled outcome is the logout
                // restore; no wound may be applied in its place.
                helper.m_246336_(!scenario.player.m_21023_(ModEffects.DAO_HEART_WOUND.get())
                                && scenario.player.messages.stream().anyMatch(s -> s.contains("logout_restored")),
                        "Relog retains LOGOUT_ABORT and cannot turn the earlier success request into a wound");
                scenario.finish();
            });
        });
    }

    /**
     * Inside the Golden Core boss encounter, a one-point control hit first proves the player can
     * really be hurt; then a SUCCESS return is accepted and, three times over, lethal damage, the
     * Earth death prevention, the Qingdi handler plus the event bus, and a duplicate failTrial all
     * hit the waiting player. None may cost health, Qi, the Earth cooldown key or a wound, and
     * exactly one completion message may be sent.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_03",
            m_177047_ = 2L, m_177042_ = 180)
    public static void sameTickSuccessDeathAndFailureCannotReplaceAcceptedOutcome(GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 3, false);
        // The boss callback runs once the encounter is indexed, with shatterCoreBoss supplying the
        // boss entity.
        scenario.whenEncounterIndexed("Golden Core boss",
                () -> InnerWorldTrialManager.shatterCoreBoss(scenario.player), boss -> {
                    prepareUnshieldedDamageControl(scenario);
                    // Health before the control hit; the check needs it to drop by exactly 1.0,
                    // within 0.0001, proving no defense absorbed the point.
                    float beforeControl = scenario.player.m_21223_();
                    helper.m_246336_(scenario.player.m_6469_(
                                    scenario.player.m_269291_().m_287172_(), 1.0F)
                                    && Math.abs((scenario.player.m_21223_() - (beforeControl - 1.0F))) < 0.0001F,
                            "Active-trial control must really lose one health with body defense off; before="
                                    + beforeControl + ", after=" + scenario.player.m_21223_()
                                    + ", defense=" + BodyDefenseHelper.playerEffectiveBodyDefense(scenario.player)
                                    + ", qi=" + scenario.data.getCurrentQi());
                    scenario.player.f_19802_ = 0;
                    // Earth with 1,000 Qi is well above the 100 the next check demands, so if the
                    // Earth shield were allowed to run it would have Qi to spend and the
                    // unchanged-Qi check below would catch it.
                    scenario.data.setGoldenCoreDao(GoldenCoreDao.EARTH);
                    scenario.data.setCurrentQi(1_000L);
                    long qiBefore = scenario.data.getCurrentQi();
                    helper.m_246336_(qiBefore >= 100L,
                            "Earth life-save control needs a funded Qi pool");
                    String earthCooldown = "teldavo_cultivation.earth_golden_core_shield_ready";
                    // The cooldown key is removed first so that a shield firing during return
                    // would write it back, which the later key check would detect.
                    scenario.player.getPersistentData().m_128473_(earthCooldown);
                    scenario.request("SUCCESS");
                    // The boss must already be stopped by the request itself, before any tick
                    // passes.
                    helper.m_246336_(boss.m_213877_(),
                            "The accepted return must stop the live encounter controller before any ready wait");
                    float health = scenario.player.m_21223_();
                    // Three rounds of the same hostile sequence, matching the three wounds the
                    // final message rules out.
                    for (int repeat = 0; repeat < 3; repeat++) {
                        // 100,000 damage would kill outright, so the hit must be refused rather
                        // than merely reduced.
                        helper.m_246336_(!scenario.player.m_6469_(
                                        scenario.player.m_269291_().m_287172_(), 100_000.0F),
                                "Pending return rejects real damage before it can kill the waiting player");
                        LivingDeathEvent earthDeath = new LivingDeathEvent(scenario.player,
                                scenario.player.m_269291_().m_269264_());
                        // Called directly, ahead of the bus post below, to model the Earth
                        // listener running first.
                        GoldenCoreDaoEffectHandler.onPlayerDeathPrevention(earthDeath);
                        helper.m_246336_(earthDeath.isCanceled() && scenario.data.getCurrentQi() == qiBefore
                                        && !scenario.player.getPersistentData().m_128441_(earthCooldown),
                                "An EARTH HIGHEST listener running first cannot consume Qi or arm its cooldown during return");
                        LivingDeathEvent death = new LivingDeathEvent(scenario.player,
                                scenario.player.m_269291_().m_287172_());
                        // The Qingdi handler is called directly and the same event is then posted
                        // to the bus, so both paths see one event and it must stay cancelled with
                        // the player still alive.
                        QingdiLongevityHandler.onLivingDeath(death);
                        MinecraftForge.EVENT_BUS.post(death);
                        helper.m_246336_(death.isCanceled() && scenario.player.m_6084_(),
                                "A competing terminal event must remain a cancelled trial pseudo-death");
                        // failTrial returning true here means it reported the already accepted
                        // transaction, not that a new failure replaced it.
                        helper.m_246336_(InnerWorldTrialManager.failTrial(scenario.player),
                                "A duplicate failure reports the already accepted transaction");
                    }
                    // Health is compared with the value read just after the request, so equality
                    // means none of the three rounds cost any.
                    helper.m_246336_(scenario.player.m_21223_() == health
                                    && !scenario.player.m_21023_(ModEffects.DAO_HEART_WOUND.get())
                                    && scenario.player.messages.stream()
                                    .noneMatch(s -> s.contains("earth_shield_triggered")),
                            "Accepted success cannot be rewritten as three wounds or consume player health");
                    scenario.assertAccounting();
                    scenario.cold = false;
                    scenario.after(2L, () -> {
                        scenario.assertFinished();
                        helper.m_246336_(scenario.player.messages.stream()
                                        .filter(s -> s.contains("shatter_core_completed")).count() == 1L,
                                "Exactly one success announcement must settle this generation");
                        scenario.finish();
                    });
                });
    }

    /**
     * Checks the preconditions for the one-point control hit and then removes both defenses: the
     * player has a chosen identity, the session is ACTIVE and the damage source carries the
     * checked tag, and body defense starts at 1 or more so turning it off is observable.
     * Afterwards effective body defense and Qi must both be 0, so the control hit lands in full.
     */
    private static void prepareUnshieldedDamageControl(InnerWorldReturnReadinessFixture scenario) {
        DamageSource source = scenario.player.m_269291_().m_287172_();
        scenario.helper.m_246336_(scenario.data.hasChosenIdentity()
                        && InnerWorldSessionData.read(scenario.player)
                        .filter(session -> session.state() == InnerWorldSessionData.State.ACTIVE).isPresent()
                        && source.m_269533_(DamageTypeTags.f_268738_),
                "The ACTIVE control must bypass newcomer/login guards before H7 return");
        scenario.helper.m_246336_(BodyDefenseHelper.playerEffectiveBodyDefense(scenario.player) >= 1,
                "The original cultivator body defense must be able to absorb the one-point control");
        // Both are cleared because either a fixed body defense or a funded Qi shield could absorb
        // the single point.
        scenario.data.setBodyDefenseEnabled(false);
        scenario.data.setCurrentQi(0L);
        scenario.player.f_19802_ = 0;
        scenario.helper.m_246336_(BodyDefenseHelper.playerEffectiveBodyDefense(scenario.player) == 0
                        && scenario.data.getCurrentQi() == 0L,
                "The damage control must have no fixed body defense or funded Qi shield");
    }

    /**
     * Rewrites the session with a missing dimension and NaN and infinite horizontal coordinates,
     * then checks the session is kept, the return waits on the spawn footprint of the level from
     * m_129783_, the invalid-origin warning appears once, and the player finally lands at the
     * spawn block centre after exactly one transfer.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_04",
            m_177047_ = 2L, m_177042_ = 180)
    public static void missingDimensionAndInvalidCoordinatesGateSpawnFallbackWithoutLosingSession(
            GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 4, true);
        start(scenario, () -> {
            InnerWorldSessionData.Session session = scenario.snapshot;
            // y, yaw, pitch, trial, state and entry time are kept, so only the dimension and the
            // two horizontal coordinates are corrupt.
            InnerWorldSessionData.write(scenario.player, new InnerWorldSessionData.Session(
                    ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "missing_1514_fixture"),
                    Double.NaN, session.y(), Double.POSITIVE_INFINITY, session.yaw(), session.pitch(),
                    session.trial(), session.state(), session.enteredAt()));
            helper.m_246336_(InnerWorldSessionData.read(scenario.player).isPresent(),
                    "Corrupt numeric origin must retain a recoverable transaction instead of clearing it");
            // The fallback level is the one masked, so the spawn fallback faces the same readiness
            // gate as a normal origin.
            scenario.maskedLevel = scenario.server.m_129783_();
            BlockPos spawn = scenario.maskedLevel.m_220360_();
            InnerWorldReturnReadinessFixture.prepareFootprint(scenario.maskedLevel, spawn);
            scenario.maskedChunk = new ChunkPos(spawn);
            scenario.request("INTERRUPTED");
            scenario.after(3L, () -> {
                scenario.assertWaiting();
                // Counted after three ticks: the warning must appear once for the accepted
                // generation, not once per wait tick.
                helper.m_246336_(scenario.warnings.messages.stream()
                                .filter(message -> message.contains("origin unavailable/invalid")).count() == 1L,
                        "An invalid origin warning must be bounded to the accepted generation");
                scenario.cold = false;
                scenario.after(2L, () -> {
                    // Expected position is the spawn block centre, x + 0.5, y + 1.0, z + 0.5;
                    // spawn (10, 64, -3) gives (10.5, 65.0, -2.5), and the m_82531_ value against
                    // it must be under 1.0E-6.
                    helper.m_246336_(scenario.player.transfers == 1
                                    && scenario.player.m_284548_() == scenario.server.m_129783_()
                                    && InnerWorldSessionData.read(scenario.player).isEmpty()
                                    && scenario.player.m_20182_().m_82531_(spawn.m_123341_() + 0.5,
                                    spawn.m_123342_() + 1.0, spawn.m_123343_() + 0.5) < 1.0E-6,
                            "Spawn fallback must itself wait for FULL and then restore exactly once");
                    scenario.assertAccounting();
                    scenario.finish();
                });
            });
        });
    }

    /**
     * First the travel hook rejects the transfer, which must keep the session and announce
     * nothing; then the transfer is allowed but a callback throws after movement, and the return
     * must still finish with a recovery retained warning and no second teleport.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_05",
            m_177047_ = 2L, m_177042_ = 200)
    public static void failedTeleportRetainsTransactionAndRetriesWhenResident(GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 5, true);
        start(scenario, () -> {
            scenario.request("INTERRUPTED");
            // Set after the request but before cold is cleared, so the first real teleport attempt
            // is the one rejected.
            scenario.player.rejectTransfer = true;
            scenario.cold = false;
            scenario.after(2L, () -> {
                helper.m_246336_(scenario.player.transfers == 0
                                && InnerWorldSessionData.read(scenario.player).isPresent(),
                        "A travel hook rejection cannot clear the snapshot or announce completion");
                scenario.player.rejectTransfer = false;
                // Throwing after the move separates a failure after movement from the rejection
                // before it tested above.
                scenario.player.afterTransfer = () -> {
                    throw new IllegalStateException("Injected post-transfer dimension callback failure");
                };
                scenario.after(3L, () -> {
                    scenario.assertFinished();
                    helper.m_246336_(scenario.warnings.messages.stream()
                                    .anyMatch(s -> s.contains("recovery retained")),
                            "A callback failing after movement must retain recovery without teleporting twice");
                    scenario.finish();
                });
            });
        });
    }

    /**
     * The player returns to origin but cleanup of the inner-world cell is made to fail by masking
     * a chunk in the inner level and throwing on join. The session stays PENDING_RESTORE, the
     * owner keeps the same cell slot and cannot begin a new trial; once warmed, cleanup finishes
     * without moving the player and announces once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_06",
            m_177047_ = 2L, m_177042_ = 200)
    public static void returnedPlayerKeepsCellLeaseUntilFailedCleanupCanFinish(GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 6, false);
        start(scenario, () -> {
            scenario.request("INTERRUPTED");
            // Slot recorded before the failure so the later check can confirm the same slot is
            // still held.
            int slot = InnerWorldCellSavedData.get(scenario.server)
                    .slotOf(scenario.player.m_20148_()).orElseThrow();
            InnerWorldCellAllocator.CellCenter center = InnerWorldTrialManager.cellCenter(scenario.player);
            scenario.maskedLevel = scenario.inner;
            // Chunk of the point 32 blocks below the cell centre on both axes; the shift by 4
            // divides by 16, so centre (1000, 2000) gives chunk (60, 123).
            scenario.maskedChunk = new ChunkPos(center.x() - 32 >> 4, center.z() - 32 >> 4);
            scenario.throwMaskedJoin = true;
            scenario.after(2L, () -> {
                helper.m_246336_(scenario.player.m_284548_() == scenario.origin
                                && scenario.player.transfers == 1
                                && InnerWorldSessionData.read(scenario.player).orElseThrow().state()
                                == InnerWorldSessionData.State.PENDING_RESTORE,
                        "Cleanup failure must retain the lease after the player has already returned");
                // begin must refuse while the owner still holds the slot whose cleanup has not
                // committed.
                helper.m_246336_(InnerWorldCellSavedData.get(scenario.server)
                                        .slotOf(scenario.player.m_20148_()).orElseThrow() == slot
                                && !InnerWorldTrialManager.begin(scenario.player, scenario.data,
                                InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                        "The owner's existing cell cannot be reused before cleanup commits");
                // Moves the player 2 blocks along x off the snapshot; if the cleanup retry
                // teleported the player again, the x check afterwards would fail.
                scenario.player.m_7678_(scenario.snapshot.x() + 2.0, scenario.snapshot.y(),
                        scenario.snapshot.z(), 0.0F, 0.0F);
                scenario.cold = false;
                scenario.after(2L, () -> {
                    scenario.assertFinished();
                    helper.m_246336_(Math.abs(scenario.player.m_20185_() - (scenario.snapshot.x() + 2.0)) < 1.0E-5,
                            "Cleanup retry must not re-teleport or freeze the returned player");
                    // Only one interrupted message, even though cleanup needed two attempts.
                    helper.m_246336_(scenario.player.messages.stream()
                                    .filter(s -> s.contains("inner_world.interrupted")).count() == 1L,
                            "Cleanup completion must announce only once");
                    scenario.finish();
                });
            });
        });
    }

    /**
     * Ten fixtures with ids 30 to 39 request return together; after four ticks every one must be
     * waiting with at least 2 wait ticks, then the last five are warmed and must finish within two
     * ticks while the first five still wait, and finally all finish. Nested try blocks close all
     * fixtures on failure at every stage, because an after callback runs later, outside the
     * enclosing try.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = "innerWorldReturnFairness1514Batch", m_177047_ = 2L, m_177042_ = 200)
    public static void tenSimultaneousReturnsAdvanceFairlyAndRecheckUnloadedFootprints(GameTestHelper helper) {
        List<InnerWorldReturnReadinessFixture> fixtures = new ArrayList<>();
        try {
            // Ids 30 through 39 are distinct from the ids 1 to 12 used by the single-player tests.
            for (int index = 0; index < 10; index++) fixtures.add(fixture(helper, 30 + index, true));
            for (InnerWorldReturnReadinessFixture scenario : fixtures) scenario.request("INTERRUPTED");
            InnerWorldReturnReadinessFixture first = fixtures.get(0);
            // All group timing is scheduled through the first fixture only.
            first.after(4L, () -> {
                try {
                    for (InnerWorldReturnReadinessFixture entry : fixtures) {
                        entry.assertWaiting();
                        helper.m_246336_(InnerWorldReturnReadinessFixture.waited(entry.player) >= 2,
                                "Every one of ten queued owners must progress on the same real ticks");
                    }
                    // Warms indices 9 down to 5, the last five, which must finish while indices 0
                    // to 4 keep waiting.
                    for (int i = fixtures.size() - 1; i >= 5; i--) fixtures.get(i).cold = false;
                    first.after(2L, () -> {
                        try {
                            for (int i = 0; i < 5; i++) fixtures.get(i).assertWaiting();
                            for (int i = 5; i < 10; i++) fixtures.get(i).assertFinished();
                            for (InnerWorldReturnReadinessFixture entry : fixtures) entry.cold = false;
                            first.after(2L, () -> {
                                try {
                                    for (InnerWorldReturnReadinessFixture entry : fixtures) entry.assertFinished();
                                } finally {
                                    // Closed in finally because the checks above may throw and
                                    // this last callback has no outer handler.
                                    closeAll(fixtures);
                                }
                                helper.m_177412_();
                            });
                        } catch (RuntimeException | Error failure) {
                            closeAll(fixtures);
                            throw failure;
                        }
                    });
                } catch (RuntimeException | Error failure) {
                    closeAll(fixtures);
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            closeAll(fixtures);
            throw failure;
        }
    }

    /**
     * Starts a void escape, sets a velocity and a fall value, then fails the trial under
     * maskAll(); while waiting, the void escape, velocity and fall value must be cleared and one
     * wound applied, and five more failTrial calls must not replace or extend it. After warming,
     * the player is back at the snapshot with no mobility state restored.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_07",
            m_177047_ = 2L, m_177042_ = 200)
    public static void pendingReturnClearsMobilityAndPreservesExactSnapshotAndSingleWound(GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 7, true);
        start(scenario, () -> {
            scenario.data.startVoidEscape(100);
            scenario.player.m_20256_(new Vec3(9.0, -5.0, 3.0));
            scenario.player.f_19789_ = 40.0F;
            try (InnerWorldReturnReadinessFixture.VisibilityWindow ignored =
                         InnerWorldReturnReadinessFixture.maskAll()) {
                helper.m_246336_(InnerWorldTrialManager.failTrial(scenario.player),
                        "The real pseudo-death path must accept return");
            }
            scenario.assertWaiting();
            // Kept by reference so the later check can tell a replaced effect instance from the
            // same one.
            MobEffectInstance wound = scenario.player.m_21124_(ModEffects.DAO_HEART_WOUND.get());
            helper.m_246336_(wound != null && !scenario.data.isVoidEscapeActive()
                            && scenario.player.m_20184_().m_82556_() == 0.0 && scenario.player.f_19789_ == 0.0F,
                    "Waiting must clear mobility snapshots and falling momentum while keeping the existing wound");
            // Duration read once; no tick passes before the five extra failures, so any change
            // would mean a refresh.
            int duration = wound.m_19557_();
            for (int repeat = 0; repeat < 5; repeat++) InnerWorldTrialManager.failTrial(scenario.player);
            helper.m_246336_(scenario.player.m_21124_(ModEffects.DAO_HEART_WOUND.get()) == wound
                            && wound.m_19557_() == duration,
                    "A second pseudo-death must not replace or refresh the first wound");
            scenario.cold = false;
            scenario.after(2L, () -> {
                scenario.assertFinished();
                assertPosition(scenario);
                helper.m_246336_(!scenario.data.isVoidEscapeActive() && scenario.player.f_19789_ == 0.0F,
                        "Trial mobility cannot restore a stale inner-world snapshot after return");
                scenario.finish();
            });
        });
    }

    /**
     * With the origin left cold, the return is still waiting after 99 ticks and finished after 3
     * more; exactly one ready_timeout warning must name waitedTicks=100 and the origin dimension.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_08",
            m_177047_ = 2L, m_177042_ = 200)
    public static void coldReturnTimesOutAtOneHundredRealTicksAndWarnsOnce(GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 8, true);
        start(scenario, () -> {
            scenario.request("INTERRUPTED");
            int started = scenario.server.m_129921_();
            // 99 ticks is one short of the 100-tick timeout, so the return must still be waiting
            // here.
            scenario.after(99L, () -> {
                scenario.assertWaiting();
                // The server value must have advanced by exactly 99, tying the wait to real ticks
                // rather than to edits of game time.
                helper.m_246336_(scenario.server.m_129921_() - started == 99,
                        "The timeout observation must follow actual server ticks, not gameTime edits");
                // Three more ticks bring the total to 102, past the hundredth wait tick, so the
                // fallback has run by the next check.
                scenario.after(3L, () -> {
                    scenario.assertFinished();
                    List<String> timeout = scenario.warnings.messages.stream()
                            .filter(s -> s.contains("ready_timeout")).toList();
                    helper.m_246336_(timeout.size() == 1 && timeout.get(0).contains("waitedTicks=100")
                                    && timeout.get(0).contains(scenario.snapshot.originDimension().toString()),
                            "Only the hundredth real wait tick may use and log the original synchronous fallback");
                    scenario.finish();
                });
            });
        });
    }

    /**
     * A callback fired after transfer writes an ACTIVE replacement session with entry time one
     * higher, starting a new generation; neither the completing return nor a replay of the old
     * lease may clear it, teleport again or send a message.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH + "_09",
            m_177047_ = 2L, m_177042_ = 180)
    public static void teleportCallbackReplacingGenerationCannotBeClearedByOldReturn(GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 9, true);
        start(scenario, () -> {
            scenario.request("INTERRUPTED");
            Object old = InnerWorldReturnReadinessFixture.pendingMap().get(scenario.player.m_20148_());
            // enteredAt + 1 makes the replacement differ from the snapshot, so the equals checks
            // below identify it.
            InnerWorldSessionData.Session replacement = scenario.snapshot.withState(
                    InnerWorldSessionData.State.ACTIVE, scenario.snapshot.enteredAt() + 1L);
            scenario.player.afterTransfer = () -> InnerWorldSessionData.write(scenario.player, replacement);
            scenario.cold = false;
            scenario.after(1L, () -> {
                InnerWorldReturnReadinessFixture.tick(scenario.server);
                // Cleared so no later transfer writes the replacement again.
                scenario.player.afterTransfer = null;
                helper.m_246336_(InnerWorldSessionData.read(scenario.player).orElseThrow().equals(replacement),
                        "A synchronous dimension callback replacing the session cannot be cleared by stale completion");
                InnerWorldReturnReadinessFixture.replay(old, true);
                helper.m_246336_(InnerWorldSessionData.read(scenario.player).orElseThrow().equals(replacement)
                                && scenario.player.transfers == 1 && scenario.player.messages.isEmpty(),
                        "A stale lease cannot teleport or announce the replacement generation");
                scenario.finish();
            });
        });
    }

    /**
     * Calls onServerStopping twice under maskAll() while the return waits; it must settle the
     * return synchronously with exactly one server_stopping warning, and onServerStopped must then
     * drop the pending map entry.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = "innerWorldReturnShutdown1514Batch", m_177047_ = 2L, m_177042_ = 180)
    public static void stoppingServerSynchronouslySettlesWaitingReturnOnceThenDropsTransientIndex(
            GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 10, true);
        start(scenario, () -> {
            scenario.request("INTERRUPTED");
            try (InnerWorldReturnReadinessFixture.VisibilityWindow ignored =
                         InnerWorldReturnReadinessFixture.maskAll()) {
                InnerWorldTrialManager.onServerStopping(new ServerStoppingEvent(scenario.server));
                // The second call must find nothing left to settle, keeping the warning count at
                // one.
                InnerWorldTrialManager.onServerStopping(new ServerStoppingEvent(scenario.server));
            }
            scenario.assertFinished();
            helper.m_246336_(scenario.warnings.messages.stream()
                            .filter(s -> s.contains("server_stopping")).count() == 1L,
                    "ServerStopping must run the cold synchronous fallback once before player persistence");
            InnerWorldTrialManager.onServerStopped(new ServerStoppedEvent(scenario.server));
            helper.m_246336_(!InnerWorldReturnReadinessFixture.pendingMap()
                            .containsKey(scenario.player.m_20148_()),
                    "ServerStopped cannot retain a player/server from the completed generation");
            scenario.finish();
        });
    }

    /**
     * onServerStopped clears the pending entry while the persisted session survives; after reload
     * and login under maskAll() the return resumes waiting, a replayed old lease has no effect,
     * and warming completes it with the accounting check.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = "innerWorldReturnRestart1514Batch", m_177047_ = 2L, m_177042_ = 180)
    public static void stoppedServerIndexLossRecoversPersistedWaitWithoutReplayingOldPlayer(
            GameTestHelper helper) {
        InnerWorldReturnReadinessFixture scenario = fixture(helper, 11, true);
        start(scenario, () -> {
            scenario.request("INTERRUPTED");
            Object old = InnerWorldReturnReadinessFixture.pendingMap().get(scenario.player.m_20148_());
            // Called without onServerStopping first, so nothing settles the return and only the
            // transient index is lost.
            InnerWorldTrialManager.onServerStopped(new ServerStoppedEvent(scenario.server));
            helper.m_246336_(InnerWorldSessionData.read(scenario.player).isPresent()
                            && !InnerWorldReturnReadinessFixture.pendingMap().containsKey(scenario.player.m_20148_()),
                    "Stopping clears only transient work; an unsettled player NBT session must survive");
            scenario.reloadPlayer();
            try (InnerWorldReturnReadinessFixture.VisibilityWindow ignored =
                         InnerWorldReturnReadinessFixture.maskAll()) {
                InnerWorldTrialManager.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(scenario.player));
            }
            scenario.assertWaiting();
            InnerWorldReturnReadinessFixture.replay(old, true);
            scenario.assertWaiting();
            scenario.cold = false;
            scenario.after(2L, () -> {
                scenario.assertFinished();
                scenario.assertAccounting();
                scenario.finish();
            });
        });
    }

    /**
     * In the question-heart trial the heart demon targets the player, who also gets a 200-tick
     * effect at amplifier 1 and m_20254_(20); an INTERRUPTED request must remove the demon and
     * both of these at once. While waiting, questionHeartDemon must return empty and no wound may
     * appear; warming then restores the snapshot position.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = "innerWorldReturnHeartDemon1514Batch", m_177047_ = 2L, m_177042_ = 180)
    public static void waitingQuestionHeartReturnStopsDemonAndCleansTailEffectsWithoutReplayingAi(
            GameTestHelper helper) {
        // Built directly rather than through fixture() because this case needs the
        // QUESTION_HEART_TO_SOUL_FORMATION trial type.
        InnerWorldReturnReadinessFixture scenario = new InnerWorldReturnReadinessFixture(
                helper, 12, false, InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION);
        // Same deadline of 170 that fixture() sets.
        scenario.deadline(170L);
        scenario.whenEncounterIndexed("Heart demon",
                () -> InnerWorldTrialManager.questionHeartDemon(scenario.player), demon -> {
                    demon.m_6710_(scenario.player);
                    scenario.player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.f_19614_, 200, 1));
                    scenario.player.m_20254_(20);
                    scenario.request("INTERRUPTED");
                    helper.m_246336_(demon.m_213877_()
                                    && !scenario.player.m_21023_(net.minecraft.world.effect.MobEffects.f_19614_)
                                    && !scenario.player.m_6060_(),
                            "The live heart demon and its tail damage must stop before the cold-origin waiting window");
                    scenario.after(3L, () -> {
                        scenario.assertWaiting();
                        helper.m_246336_(InnerWorldTrialManager.questionHeartDemon(scenario.player).isEmpty()
                                        && !scenario.player.m_21023_(ModEffects.DAO_HEART_WOUND.get()),
                                "Waiting cannot re-admit an encounter or manufacture a failure wound");
                        scenario.cold = false;
                        scenario.after(2L, () -> {
                            scenario.assertFinished();
                            assertPosition(scenario);
                            scenario.finish();
                        });
                    });
                });
    }

    /**
     * Builds a fixture for the given id and recovery flag with a deadline of 170; every test
     * except the heart demon one goes through here.
     */
    private static InnerWorldReturnReadinessFixture fixture(
            GameTestHelper helper, int id, boolean recovery) {
        InnerWorldReturnReadinessFixture fixture = new InnerWorldReturnReadinessFixture(helper, id, recovery);
        fixture.deadline(170L);
        return fixture;
    }

    /**
     * Runs the synchronous part of a test, closes the fixture if it throws and rethrows so the
     * test still fails; callbacks scheduled with after() run later and are not covered by this
     * try.
     */
    private static void start(InnerWorldReturnReadinessFixture scenario, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | Error failure) {
            scenario.close();
            throw failure;
        }
    }

    /**
     * Compares position against the snapshot by the m_82531_ value under 1.0E-6 and both angles
     * within 0.0001, so fractional coordinates must come back exactly, not rounded to a block.
     */
    private static void assertPosition(InnerWorldReturnReadinessFixture scenario) {
        scenario.helper.m_246336_(scenario.player.m_20182_().m_82531_(
                        scenario.snapshot.x(), scenario.snapshot.y(), scenario.snapshot.z()) < 1.0E-6
                        && Math.abs(scenario.player.m_146908_() - scenario.snapshot.yaw()) < 0.0001F
                        && Math.abs(scenario.player.m_146909_() - scenario.snapshot.pitch()) < 0.0001F,
                "The original dimension, fractional position, yaw and pitch must survive the waiting transaction");
    }

    /**
     * Closes the fixtures in list order; the fairness test calls it on each failure path and in
     * its final finally.
     */
    private static void closeAll(List<InnerWorldReturnReadinessFixture> fixtures) {
        for (InnerWorldReturnReadinessFixture scenario : fixtures) scenario.close();
    }
}
