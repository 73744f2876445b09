/*
 * Game tests that build wolf packs, pigs and fake players around the structure origin, then drive
 * each adult's tickGuardingForGameTest directly so that the shared per-pack guard state in
 * ShuangyaXuelangPackGuard can be checked against exact tick counts and work counters. pack and
 * pig spawn tagged fixtures, ticks advances every adult in list order, and cleanup clears each
 * pack's guard state before purging owned fixtures. Each test purges stale fixtures first and
 * calls cleanup in a finally block, so guard state and entities never leak into the next test of
 * the shared batch.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.ShuangyaXuelangPackGuard;
import com.teldavo.cultivation.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ShuangyaXuelangGuardAuditGameTests {
    /**
     * The template and batch are shared by every test here, so the purge at the start and the
     * cleanup at the end of each test keep runs from seeing each other's entities.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "shuangyaXuelangBatch";
    /**
     * Tag that GameTestEntityIsolationHooks.markFixture attaches to every entity placed by this
     * class.
     */
    private static final String TAG = "teldavo_gametest:shuangya_xuelang_fixture";

    private ShuangyaXuelangGuardAuditGameTests() {
    }

    /**
     * Moves an entity to (dx, dz) blocks from the helper-resolved position of relative (0,2,0),
     * keeping that y and a zero rotation, then tags it as a fixture; the tests also call it on
     * live fixtures to move intruders, pups and adults mid-test.
     */
    private static void place(GameTestHelper helper, Entity entity, double dx, double dz) {
        BlockPos origin = helper.m_177449_(new BlockPos(0, 2, 0));
        entity.m_7678_(origin.m_123341_() + dx, origin.m_123342_(), origin.m_123343_() + dz, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, entity, TAG);
    }

    /**
     * Spawns adults + pups wolves that share one pack UUID, with the first wolf's UUID as leader
     * for all of them. Entries with index below adults get age 0 and x offset 3, the rest get age
     * -24000 and x offset 6, all at z offset 6. Only adults are returned, so tests that need pups
     * re-find them with an area query filtered on m_6162_ and samePack. For example, pack(helper,
     * id, 20, 60) adds 80 wolves and returns 20.
     */
    private static List<ShuangyaXuelangEntity> pack(GameTestHelper helper, UUID pack, int adults, int pups) {
        List<ShuangyaXuelangEntity> result = new ArrayList<>();
        UUID leader = null;
        for (int i = 0; i < adults + pups; ++i) {
            ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get().m_20615_(helper.m_177100_());
            helper.m_246336_(wolf != null, "wolf factory");
            // The leader is taken before setPackIdentity, so even the first wolf is stamped with
            // its own UUID as leader.
            if (leader == null) {
                leader = wolf.m_20148_();
            }
            wolf.setPackIdentity(pack, leader);
            wolf.m_146762_(i < adults ? 0 : -24000);
            wolf.m_21557_(true);
            place(helper, wolf, i < adults ? 3.0 : 6.0, 6.0);
            helper.m_246336_(helper.m_177100_().m_7967_(wolf), "wolf fixture added");
            if (i < adults) {
                result.add(wolf);
            }
        }
        return result;
    }

    /**
     * Spawns one pig at (dx, dz) with the same true flag the wolves get and adds it as a tagged
     * fixture; most tests put it at (8, 6), two blocks beyond the pups' x offset of 6.
     */
    private static Pig pig(GameTestHelper helper, double dx, double dz) {
        Pig pig = EntityType.f_20510_.m_20615_(helper.m_177100_());
        helper.m_246336_(pig != null, "pig factory");
        pig.m_21557_(true);
        place(helper, pig, dx, dz);
        helper.m_246336_(helper.m_177100_().m_7967_(pig), "pig fixture added");
        return pig;
    }

    /**
     * A "tick" in these tests is one call to tickGuardingForGameTest on every adult in list order,
     * not a server tick, so the tick counts in the assertions below count these loop passes.
     */
    private static void ticks(List<ShuangyaXuelangEntity> adults, int count) {
        for (int tick = 0; tick < count; ++tick) {
            for (ShuangyaXuelangEntity adult : adults) {
                adult.tickGuardingForGameTest();
            }
        }
    }

    /**
     * Guard state is cleared per pack before fixtures are purged; also called mid-test to reset a
     * scene while keeping the pack UUID.
     */
    static void cleanup(GameTestHelper helper, UUID... packs) {
        for (UUID pack : packs) {
            ShuangyaXuelangPackGuard.clearForGameTest(helper.m_177100_(), pack);
        }
        GameTestEntityIsolationHooks.purgeOwnedFixtures(helper);
    }

    /**
     * Twenty adults, sixty pups and one pig over 20 ticks, with one pig, must produce 4 queries,
     * one per 5-tick pulse. Each pulse sees the 80 wolves plus the pig, so 81 × 4 = 324 raw and
     * unique candidates. The local witness figure follows the same shape: 20 adults × 2 lookups ×
     * 3 pulses after the first = 120.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void densePackGuardSharesOneQueryPerFiveTicks(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        UUID pack = UUID.randomUUID();
        try {
            List<ShuangyaXuelangEntity> adults = pack(helper, pack, 20, 60);
            Pig intruder = pig(helper, 8.0, 6.0);
            ticks(adults, 20);
            ShuangyaXuelangPackGuard.Counters counts = ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack);
            helper.m_246336_(counts.queries() == 4L, "20 adults and 60 pups require 4 queries per 20 ticks, not 4880");
            helper.m_246336_(counts.rawCandidates() == 324L && counts.uniqueCandidates() == 324L,
                    "same queried result supplies all adults, pups and intruders once per pulse");
            helper.m_246336_(counts.completedReviews() == 4L && counts.proximityChecks() == 84L,
                    "overlapping pups neither repeat the intruder query nor multiply its dwell clock");
            helper.m_246336_(counts.memberVisits() == 80L && counts.indexVisits() == 324L
                            && counts.witnessLookups() == 9L && counts.witnessChecks() == 6L
                            && counts.witnessUpdates() == 3L,
                    "linear member/index/witness work is counted separately from the heavy comparison budget");
            helper.m_246336_(counts.localWitnessLookups() == 120L && counts.localWitnessChecks() == 120L,
                    "one local pair per adult adds exactly two lookups and two checks on each subsequent pulse");
            // The pig's dwell equals the 20 ticks that passed, not 20 adults × 20, because all
            // adults advance one shared clock.
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, intruder.m_20148_()) == 20,
                    "twenty adults consume one shared twenty-tick dwell");
            helper.m_177412_();
        } finally {
            cleanup(helper, pack);
        }
    }

    /**
     * Two packs of different sizes (11 and 22 wolves) ticked together over 20 ticks: each pack's
     * counter must show 4 queries, so query count scales with packs, not members.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void separatePacksEachReceiveOneGuardQueryPerPulse(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        try {
            // Copied into a new list because the second pack's adults are appended to it.
            List<ShuangyaXuelangEntity> adults = new ArrayList<>(pack(helper, first, 3, 8));
            adults.addAll(pack(helper, second, 7, 15));
            ticks(adults, 20);
            helper.m_246336_(ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), first).queries() == 4L
                            && ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), second).queries() == 4L,
                    "two packs cost eight queries; adult and pup population does not multiply query count");
            helper.m_177412_();
        } finally {
            cleanup(helper, first, second);
        }
    }

    /**
     * Walks the dwell thresholds with 4 adults: no guarding at 55 ticks, all guarding at 60, no
     * target at 115, the first pig targeted at 120. A second pig added at tick 60 must then show
     * its own dwell of 60, not the first pig's 120.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void sharedGuardKeepsSixtyOneTwentyAndIndependentReentryClocks(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        UUID pack = UUID.randomUUID();
        try {
            List<ShuangyaXuelangEntity> adults = pack(helper, pack, 4, 60);
            Pig first = pig(helper, 8.0, 6.0);
            ticks(adults, 55);
            helper.m_246336_(adults.stream().noneMatch(ShuangyaXuelangEntity::isGuarding), "no warning at 55");
            ticks(adults, 5);
            helper.m_246336_(adults.stream().allMatch(ShuangyaXuelangEntity::isGuarding), "all adults warn at 60");
            Pig late = pig(helper, 8.0, 6.0);
            ticks(adults, 55);
            helper.m_246336_(adults.stream().allMatch(adult -> adult.m_5448_() == null), "no attack at 115");
            ticks(adults, 5);
            helper.m_246336_(adults.stream().allMatch(adult -> adult.m_5448_() == first), "same first intruder reaches 120");
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, late.m_20148_()) == 60,
                    "late arrival receives its own sixty ticks");
            // Both pigs go to (12, 12), which the assertion message places outside every pup
            // sphere but still inside the broad query box; targets are cleared so the later null
            // checks are meaningful.
            place(helper, first, 12.0, 12.0);
            place(helper, late, 12.0, 12.0);
            adults.forEach(adult -> adult.m_6710_(null));
            ticks(adults, 5);
            helper.m_246336_(adults.stream().allMatch(adult -> adult.guardingTicksForGameTest() == 0 && !adult.isGuarding()),
                    "leaving all pup spheres clears clocks even while remaining in the broad query box");
            // Reentry at the original spot must take a fresh 120 ticks: 115 with no target, then
            // the attack after 5 more.
            place(helper, first, 8.0, 6.0);
            ticks(adults, 115);
            helper.m_246336_(adults.stream().allMatch(adult -> adult.m_5448_() == null), "reentry cannot inherit old dwell");
            ticks(adults, 5);
            helper.m_246336_(adults.stream().allMatch(adult -> adult.m_5448_() == first), "reentry attacks only after another 120");
            helper.m_177412_();
        } finally {
            cleanup(helper, pack);
        }
    }

    /**
     * 300 pigs and 64 fake players crowd one spot, with the pigs added first. After 60 ticks every
     * player must have dwell exactly 60 and every pig some dwell, so no fixed first page of
     * candidates starves the rest. After 120 ticks the players must reach 120 and be the target of
     * every adult.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void guardPlayersBehindThreeHundredIntrudersAreNeverFirstThirtyTwoStarved(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        UUID pack = UUID.randomUUID();
        try {
            List<ShuangyaXuelangEntity> adults = pack(helper, pack, 2, 4);
            List<Pig> pigs = new ArrayList<>();
            for (int i = 0; i < 300; ++i) {
                pigs.add(pig(helper, 8.0, 6.0));
            }
            List<ServerPlayer> players = new ArrayList<>();
            for (int i = 0; i < 64; ++i) {
                // Player UUIDs derive from the pack UUID and index, so they are unique per pack
                // and per index within a run.
                UUID id = UUID.nameUUIDFromBytes((pack + ":guard-player:" + i).getBytes(StandardCharsets.UTF_8));
                ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                        helper, helper.m_177100_(), id.toString(), "Guard" + i, new BlockPos(8, 2, 6), 0.0F);
                place(helper, player, 8.0, 6.0);
                helper.m_177100_().m_8834_(player);
                players.add(player);
            }
            ticks(adults, 60);
            helper.m_246336_(players.stream()
                    .allMatch(player -> ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, player.m_20148_()) == 60),
                    "all sixty-four rear players warn exactly at 60");
            helper.m_246336_(pigs.stream()
                            .allMatch(pig -> ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, pig.m_20148_()) > 0),
                    "overflow animals rotate too; no fixed first page");
            ticks(adults, 60);
            helper.m_246336_(players.stream()
                    .allMatch(player -> ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, player.m_20148_()) == 120),
                    "rear players reach 120 without clock resets");
            helper.m_246336_(adults.stream().allMatch(adult -> adult.m_5448_() instanceof ServerPlayer),
                    "players retain the first eligible attack slot despite earlier insertion of hundreds of animals");
            ShuangyaXuelangPackGuard.Counters counts = ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack);
            // 120 ticks at one query per 5-tick pulse gives 24 queries; 256 reviews and 8192
            // checks are the per-pulse limits the test expects.
            helper.m_246336_(counts.queries() == 24L && counts.lastPulseReviews() <= 256
                            && counts.lastPulseChecks() <= 8192,
                    "query cadence and post-query work budgets remain bounded under overflow");
            helper.m_177412_();
        } finally {
            cleanup(helper, pack);
        }
    }

    /**
     * Dense near-miss scenes that exhaust the per-pulse comparison budget. They check that the
     * 8192 cap is hit exactly, that unfinished work resumes from its cursor on the next pulse,
     * that geometry changes invalidate a stale offset, and that expensive players leave reserved
     * work for a cheap animal.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void guardProximityBudgetStopsDenseNearMissComparisons(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        UUID pack = UUID.randomUUID();
        UUID adultContinuationPack = UUID.randomUUID();
        try {
            List<ShuangyaXuelangEntity> adults = pack(helper, pack, 20, 100);
            // 150 pigs at x 10.1 sit just past the pups at x 6, giving many comparisons that never
            // succeed.
            for (int i = 0; i < 150; ++i) {
                pig(helper, 10.1, 6.0);
            }
            ticks(adults, 5);
            ShuangyaXuelangPackGuard.Counters counts = ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack);
            helper.m_246336_(counts.queries() == 1L
                            && counts.lastPulseChecks() == 8192,
                    "twenty adults share one query and exactly the 8192-comparison cap in a dense near-miss scene");
            helper.m_246336_(counts.lastPulseReviews() <= 256
                            && adults.stream().allMatch(adult -> adult.guardingTicksForGameTest() == 0),
                    "exhausted work never grants unverified proximity or early warning");
            ticks(adults, 5);
            ShuangyaXuelangPackGuard.Counters resumed = ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack);
            // Two pulses at the full cap give 2 × 8192 = 16384 checks; the review count is only
            // compared with the expected value.
            helper.m_246336_(resumed.queries() == 2L
                            && resumed.proximityChecks() == 16384L
                            && resumed.completedReviews() == 163L,
                    "the next pulse resumes the unfinished ninety-two-of-one-hundred search instead of repeating its prefix");
            UUID pending = ShuangyaXuelangPackGuard.pendingIntruderForGameTest(helper.m_177100_(), pack);
            helper.m_246336_(pending != null, "comparison exhaustion preserves the actual unfinished candidate");
            // Pups are re-found by a 32-block area query around an adult, because pack returns
            // only adults.
            List<ShuangyaXuelangEntity> pups = helper.m_177100_().m_6443_(
                    ShuangyaXuelangEntity.class,
                    adults.get(0).m_20191_().m_82400_(32.0),
                    wolf -> wolf.m_6162_() && adults.get(0).samePack(wolf));
            // Moving one pup from x 6.0 to 6.2 changes geometry inside the prefix the resumed
            // search had already skipped, so the test expects an invalidation and a dwell of
            // exactly one pulse (5) for the pending pig.
            place(helper, pups.get(0), 6.2, 6.0);
            ticks(adults, 5);
            helper.m_246336_(ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack).invalidatedReviews() > 0L
                            && ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, pending) == 5,
                    "a pup moving into the skipped prefix invalidates the old offset and is found on the next pulse");
            // Clears the first scene, including its 150 pigs, before building the 50-adult scene
            // under a second pack UUID.
            cleanup(helper, pack);

            List<ShuangyaXuelangEntity> manyAdults = pack(helper, adultContinuationPack, 50, 100);
            // Forty-nine adults go to x -20, out of range, leaving only the last adult at x 3 near
            // the pig at (8, 6). The first pulse must spend the full cap and credit no dwell; the
            // second must resume and credit exactly 5.
            for (int i = 0; i < 49; ++i) {
                place(helper, manyAdults.get(i), -20.0, 6.0);
            }
            Pig guarded = pig(helper, 8.0, 6.0);
            ticks(manyAdults, 5);
            helper.m_246336_(ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), adultContinuationPack)
                            .lastPulseChecks() == 8192
                            && ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), adultContinuationPack, guarded.m_20148_()) == 0,
                    "the first pulse cannot finish forty-nine expensive out-of-range adult intersections");
            ticks(manyAdults, 5);
            ShuangyaXuelangPackGuard.Counters adultResume = ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), adultContinuationPack);
            helper.m_246336_(adultResume.adultResumes() > 0L
                            && adultResume.lastPulseChecks() <= 8192
                            && ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), adultContinuationPack, guarded.m_20148_()) == 5,
                    "the adult cursor resumes its completed prefix and reaches the valid rear adult without crediting unknown time");
            // The second scene reuses the same entities after a guard-state clear: pups at x -26,
            // the last adult at -23, the guarded pig at -24, 49 adults and one moving pup at 0,
            // and a rear pig at 2.
            ShuangyaXuelangPackGuard.clearForGameTest(helper.m_177100_(), adultContinuationPack);
            List<ShuangyaXuelangEntity> manyPups = helper.m_177100_().m_6443_(
                    ShuangyaXuelangEntity.class,
                    manyAdults.get(49).m_20191_().m_82400_(32.0),
                    wolf -> wolf.m_6162_() && manyAdults.get(49).samePack(wolf));
            helper.m_246336_(manyPups.size() == 100, "one hundred pups available for the moving-geometry overload scene");
            for (int i = 0; i < 49; ++i) {
                place(helper, manyAdults.get(i), 0.0, 6.0);
            }
            place(helper, manyAdults.get(49), -23.0, 6.0);
            for (ShuangyaXuelangEntity pup : manyPups) {
                place(helper, pup, -26.0, 6.0);
            }
            ShuangyaXuelangEntity movingPup = manyPups.get(0);
            place(helper, movingPup, 0.0, 6.0);
            place(helper, guarded, -24.0, 6.0);
            Pig rear = pig(helper, 2.0, 6.0);
            ticks(manyAdults, 5);
            helper.m_246336_(guarded.m_20148_().equals(ShuangyaXuelangPackGuard.pendingIntruderForGameTest(helper.m_177100_(), adultContinuationPack)),
                    "the expensive front candidate actually consumes the first pulse");
            // Shifting the moving pup by 0.01 and then 0.02 changes geometry on each pulse, and
            // the rear pig's dwell must still grow 5 then 10.
            place(helper, movingPup, 0.01, 6.0);
            ticks(manyAdults, 5);
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), adultContinuationPack, rear.m_20148_()) == 5,
                    "invalidating a dense front candidate yields its head slot so a cheap rear candidate is still discovered");
            place(helper, movingPup, 0.02, 6.0);
            ticks(manyAdults, 5);
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), adultContinuationPack, rear.m_20148_()) == 10
                            && ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), adultContinuationPack)
                            .lastPulseChecks() <= 8192,
                    "repeated geometry changes neither pin the queue nor reset a rear candidate's independently verified witness");

            // Third scene: the guarded pig is removed and two players take its old spot at x -24,
            // near the pups and the adult at -23.
            ShuangyaXuelangPackGuard.clearForGameTest(helper.m_177100_(), adultContinuationPack);
            guarded.m_146870_();
            for (int i = 0; i < 2; ++i) {
                UUID id = UUID.nameUUIDFromBytes((adultContinuationPack + ":budget-player:" + i).getBytes(StandardCharsets.UTF_8));
                ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                        helper, helper.m_177100_(), id.toString(), "GuardBudget" + i, new BlockPos(0, 2, 6), 0.0F);
                place(helper, player, -24.0, 6.0);
                helper.m_177100_().m_8834_(player);
            }
            for (int pulse = 1; pulse <= 2; ++pulse) {
                ticks(manyAdults, 5);
                ShuangyaXuelangPackGuard.Counters split = ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), adultContinuationPack);
                // 6144 is three quarters of the 8192 cap, and the remaining 51 checks go to other
                // candidates, so on each of the two pulses the rear pig's dwell grows by 5.
                helper.m_246336_(split.lastPulsePlayerChecks() == 6144
                                && split.lastPulseOtherChecks() == 51
                                && split.lastPulseChecks() <= 8192
                                && split.lastPulseReviews() <= 256,
                        "two expensive players saturate their phase on consecutive pulses while the cheap animal retains its reserved work");
                helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), adultContinuationPack, rear.m_20148_()) == pulse * 5,
                        "the animal progresses on both pulses rather than starving behind expensive players");
            }
            helper.m_177412_();
        } finally {
            cleanup(helper, pack, adultContinuationPack);
        }
    }

    /**
     * 512 players, more than one page of 256 reviews, near 3 adults and 2 pups. After 130 ticks
     * (26 pulses) every player must sit at the 120 deadline through elapsed-time credit rather
     * than take 240 ticks. The test then follows one player through leaving, returning and a
     * hand-off of the shared clock to another adult.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void guardOverflowUsesElapsedDeadlinesInsteadOfDoublingDwell(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        UUID pack = UUID.randomUUID();
        try {
            List<ShuangyaXuelangEntity> adults = pack(helper, pack, 3, 2);
            List<ServerPlayer> players = new ArrayList<>();
            for (int i = 0; i < 512; ++i) {
                UUID id = UUID.nameUUIDFromBytes((pack + ":overflow-player:" + i).getBytes(StandardCharsets.UTF_8));
                ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                        helper, helper.m_177100_(), id.toString(), "GuardOver" + i, new BlockPos(8, 2, 6), 0.0F);
                place(helper, player, 8.0, 6.0);
                helper.m_177100_().m_8834_(player);
                players.add(player);
            }
            ticks(adults, 115);
            helper.m_246336_(adults.stream().allMatch(adult -> adult.m_5448_() == null),
                    "no player is attacked before 120 elapsed ticks");
            ticks(adults, 15);
            helper.m_246336_(players.stream()
                    .allMatch(player -> ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, player.m_20148_()) == 120),
                    "all 512 players reach the 120-tick deadline within one ten-tick polling rotation, not 240 ticks");
            ShuangyaXuelangPackGuard.Counters counts = ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack);
            helper.m_246336_(counts.queries() == 26L
                            && counts.lastPulseReviews() == 256,
                    "two rotating pages preserve the exact per-pack query and update budget");
            helper.m_246336_(counts.witnessUpdates() > counts.completedReviews(),
                    "known witnesses advance on every pulse even when their heavy review page is skipped");
            // A player whose last review was at tick 130 falls on the other heavy page at the next
            // pulse, which the wasReviewedForGameTest check below relies on.
            ServerPlayer returning = players.stream()
                    .filter(player -> ShuangyaXuelangPackGuard.lastReviewedForGameTest(helper.m_177100_(), pack, player.m_20148_()) == 130L)
                    .findFirst()
                    .orElseThrow();
            // Pick the side that moves the player out of the pup sphere without leaving its 16-block cell.
            double awayZ = Math.floor((returning.m_20189_() + 4.0)
                    / 16.0)
                    == Math.floor(returning.m_20189_() / 16.0) ? 10.0 : 2.0;
            // With z 6 the pup sits at dz 6; the chosen z moves the player four blocks either way.
            place(helper, returning, 8.0, awayZ);
            ticks(adults, 5);
            helper.m_246336_(!ShuangyaXuelangPackGuard.wasReviewedForGameTest(helper.m_177100_(), pack, returning.m_20148_())
                            && ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) == 0,
                    "a player omitted from the heavy page still loses its clock immediately on leaving the pup sphere");
            // Coming back must restart the dwell at one pulse (5), then reach 115 and 120 after
            // 110 and 5 more ticks.
            place(helper, returning, 8.0, 6.0);
            ticks(adults, 5);
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) == 5,
                    "returning on the next page starts at five, never restores the old 120 or adds an unchecked elapsed gap");
            ticks(adults, 110);
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) == 115,
                    "the fresh continuous witness remains below the aggression threshold at 115");
            ticks(adults, 5);
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) == 120,
                    "the new episode reaches 120 after exactly another 120 verified ticks");

            // Guard state is cleared and all other players are moved to (12, 12), leaving the
            // returning player as the sole nearby intruder.
            ShuangyaXuelangPackGuard.clearForGameTest(helper.m_177100_(), pack);
            adults.forEach(adult -> adult.m_6710_(null));
            for (ServerPlayer player : players) {
                if (player != returning) {
                    place(helper, player, 12.0, 12.0);
                }
            }
            ticks(adults, 55);
            // The extra 5 ticks absorb a pulse phase in which 55 calls credit only 50; the
            // assertion then requires exactly 55.
            if (ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) < 55) {
                ticks(adults, 5);
            }
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) == 55
                            && adults.stream().noneMatch(ShuangyaXuelangEntity::isGuarding),
                    "the sole nearby player is still neutral at 55");
            UUID primaryId = ShuangyaXuelangPackGuard.primaryGuardForGameTest(
                    helper.m_177100_(), pack, returning.m_20148_());
            ShuangyaXuelangEntity primary = adults.stream()
                    .filter(adult -> adult.m_20148_().equals(primaryId))
                    .findFirst()
                    .orElseThrow();
            // The adult that owns the shared clock is moved 40 blocks away. The other two adults
            // must take over, reach guarding at 60 and deliver exactly one warning.
            place(helper, primary, 40.0, 6.0);
            ticks(adults, 5);
            helper.m_246336_(!ShuangyaXuelangPackGuard.wasReviewedForGameTest(helper.m_177100_(), pack, returning.m_20148_())
                            && !primary.isGuarding()
                            && adults.stream().filter(adult -> adult != primary).allMatch(ShuangyaXuelangEntity::isGuarding),
                    "valid local adults enter guarding at 60 on the other page even after the shared clock's old owner leaves");
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) == 60
                            && !primaryId.equals(ShuangyaXuelangPackGuard.primaryGuardForGameTest(
                            helper.m_177100_(), pack, returning.m_20148_()))
                            && ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack)
                            .warningDeliveries() == 1L,
                    "the second adult takes over same-pulse carry once, the third cannot double-credit it, and the player receives one immediate warning");
            // The primary returns, and eleven 5-tick pulses cover ticks 65 through 115 with
            // guarding held and no target.
            place(helper, primary, 3.0, 6.0);
            for (int i = 0; i < 11; ++i) {
                ticks(adults, 5);
                helper.m_246336_(adults.stream().allMatch(adult -> adult.isGuarding() && adult.m_5448_() == null),
                        "every pulse from 65 through 115 sustains guarding across the empty-nearby page");
            }
            place(helper, returning, 12.0, 12.0);
            ticks(adults, 5);
            helper.m_246336_(adults.stream().allMatch(adult -> !adult.isGuarding() && adult.guardingTicksForGameTest() == 0),
                    "the cached local pair clears immediately when its actual intruder leaves");
            place(helper, returning, 8.0, 6.0);
            ticks(adults, 10);
            // After returning, up to 22 further pulses run until the dwell reaches 115, whatever
            // the pulse phase; the attack must follow 5 ticks later.
            for (int i = 0; i < 22
                    && ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) < 115; ++i) {
                ticks(adults, 5);
            }
            helper.m_246336_(ShuangyaXuelangPackGuard.dwellForGameTest(helper.m_177100_(), pack, returning.m_20148_()) == 115
                            && adults.stream().allMatch(adult -> adult.isGuarding() && adult.m_5448_() == null),
                    "the returning local witness remains nonaggressive through another 115 verified ticks");
            ticks(adults, 5);
            helper.m_246336_(!ShuangyaXuelangPackGuard.wasReviewedForGameTest(helper.m_177100_(), pack, returning.m_20148_())
                            && adults.stream().allMatch(adult -> adult.m_5448_() == returning),
                    "the same local witness reaches aggression at 120 even on the other heavy page");
            helper.m_177412_();
        } finally {
            cleanup(helper, pack);
        }
    }

    /**
     * One adult at x 0 with pups at -25 and -23 and a player at -24.5, plus a second adult far off
     * at x 26. The adult must guard at 60 and attack at 120 from the pup at distance 23, not be
     * blocked by the first pup at 25. The far adult must never guard or target, and the warning
     * count must stay at 1.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void guardFindsTheSecondPupInsideEachAdultsProtectionRadius(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        UUID pack = UUID.randomUUID();
        try {
            List<ShuangyaXuelangEntity> adults = pack(helper, pack, 2, 2);
            ShuangyaXuelangEntity farCaller = adults.get(0);
            place(helper, farCaller, 26.0, 6.0);
            ShuangyaXuelangEntity adult = adults.get(1);
            place(helper, adult, 0.0, 6.0);
            List<ShuangyaXuelangEntity> pups = helper.m_177100_().m_6443_(
                    ShuangyaXuelangEntity.class,
                    adult.m_20191_().m_82400_(32.0),
                    wolf -> wolf.m_6162_() && adult.samePack(wolf));
            helper.m_246336_(pups.size() == 2, "two same-pack pups");
            place(helper, pups.get(0), -25.0, 6.0);
            place(helper, pups.get(1), -23.0, 6.0);
            UUID playerId = UUID.nameUUIDFromBytes((pack + ":second-pup-player").getBytes(StandardCharsets.UTF_8));
            ServerPlayer intruder = FrostMirrorArmorGameTestFixtures.fakePlayer(
                    helper, helper.m_177100_(), playerId.toString(), "GuardSecondPup", new BlockPos(0, 2, 6), 0.0F);
            place(helper, intruder, -24.5, 6.0);
            helper.m_177100_().m_8834_(intruder);

            ticks(adults, 60);
            helper.m_246336_(adult.isGuarding(),
                    "the first matching pup at distance25 cannot hide the valid pup at distance23");
            helper.m_246336_(!farCaller.isGuarding()
                            && ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack).warningDeliveries() == 1L,
                    "a distant scan caller cannot suppress the player's one shared warning from the actual nearby adult");
            ticks(adults, 60);
            helper.m_246336_(adult.m_5448_() == intruder,
                    "the adult protects the second pup after the real 120-tick dwell");
            helper.m_246336_(farCaller.m_5448_() == null
                            && ShuangyaXuelangPackGuard.countersForGameTest(helper.m_177100_(), pack).warningDeliveries() == 1L,
                    "only the adult with a legal pup intersection attacks and the shared warning is not delivered twice");
            helper.m_177412_();
        } finally {
            cleanup(helper, pack);
        }
    }
}
