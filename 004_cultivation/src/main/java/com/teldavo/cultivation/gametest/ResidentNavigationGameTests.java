/*
 * Runs three GameTests against the residency-guarded ground navigation of a wandering cultivator,
 * counting real A* runs through admittedSearchesForGameTest and checking chunk residency with
 * getChunkNow, which returns only already-loaded chunks and never loads one. The first test builds
 * its NPC inline; the other two use NavigationFixture, which lays terrain, spawns a no-AI NPC,
 * records every original block state and the game time, and rolls all of it back on close. The
 * tests move the world clock by writing it into the level data instead of waiting for ticks, so
 * per-tick admission and failure backoff can be driven tick by tick.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the residency-guarded ground navigation of sect NPCs: path requests toward
 * non-resident chunks are refused without loading them, and cached probe results and failure
 * backoff are reused only for matching queries.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ResidentNavigationGameTests {

    /**
     * All three tests share this batch and run inside the same structure template.
     */
    private static final String BATCH = "residentNavigationBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Never instantiated: the GameTest holder registers the static test methods.
     */
    private ResidentNavigationGameTests() {
    }

    /**
     * A wanderer is asked to navigate toward a position 1024 chunks away. The far chunk must not
     * exist before and must not exist after, the request must report failure, and only the
     * resident case may still compute a path.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, setupTicks = 2, timeoutTicks = 100)
    public static void pathRequestTowardANonResidentChunkNeitherLoadsItNorPaths(GameTestHelper helper) {
        // The NPC is created but not yet in the level; it only joins at addFreshEntity below.
        ServerLevel level = helper.getLevel();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().create(level);
        helper.assertTrue(npc != null, "The wanderer fixture must be constructible");
        try {
            BlockPos base = helper.absolutePos(new BlockPos(4, 2, 4));
            // Placed at the centre of the relative block (4,2,4), with AI off so no goal issues
            // its own navigation, and marked on-ground for the ground navigation.
            npc.moveTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
            npc.setRealmForGameTest(Realm.QI_REFINING);
            npc.setNoAi(true);
            npc.makeEphemeralForGameTest();
            npc.setOnGround(true);
            helper.assertTrue(level.addFreshEntity(npc), "The wanderer fixture must enter the level");
            // The instanceof check comes first so a different navigation type fails with this
            // message rather than a ClassCastException on the next line.
            helper.assertTrue(npc.getNavigation() instanceof ResidentGroundPathNavigation,
                    "Sect NPCs must navigate through the residency-guarded ground navigation");
            ResidentGroundPathNavigation navigation = (ResidentGroundPathNavigation) npc.getNavigation();

            // A chunk far enough away that nothing else keeps it loaded.
            ChunkPos cell = new ChunkPos(base);
            // Offset of 64*16 = 1024 chunks on each axis, which is 16384 blocks in x and in z from
            // the test cell.
            ChunkPos far = new ChunkPos(cell.x + 64 * 16, cell.z + 64 * 16);
            helper.assertTrue(level.getChunkSource().getChunkNow(far.x, far.z) == null,
                    "The far target chunk must start non-resident");

            // Aims at the middle of the far chunk (8 blocks in from its minimum corner) at y 64.
            BlockPos farTarget = new BlockPos(far.getMinBlockX() + 8, 64, far.getMinBlockZ() + 8);
            boolean started = navigation.moveTo(farTarget.getX() + 0.5D, farTarget.getY(),
                    farTarget.getZ() + 0.5D, 1.0D);
            // Both checks are needed: a false return alone would still pass if an older path were
            // left in place.
            helper.assertTrue(!started && navigation.getPath() == null,
                    "A path toward a non-resident chunk must be refused");
            helper.assertTrue(level.getChunkSource().getChunkNow(far.x, far.z) == null,
                    "Refusing the path must not have loaded the far chunk on the server thread");

            // Positive control: the same navigation still paths toward a resident target.
            BlockPos own = npc.blockPosition();
            // The NPC's own block is resident, so a path here shows that the refusal above comes
            // from residency and not from a broken navigation.
            helper.assertTrue(navigation.moveTo(own.getX() + 0.5D, own.getY(), own.getZ() + 0.5D, 1.0D)
                    && navigation.getPath() != null, "A resident target must still produce a path");

            // Recomputing the current path toward a non-resident target must clear it.
            navigation.recomputeTowardForGameTest(farTarget);
            // The resident path set just above is current when recomputeTowardForGameTest runs, so
            // a null path here means the recompute cleared it.
            helper.assertTrue(navigation.getPath() == null,
                    "recomputePath toward a non-resident target must clear the path, not walk it");
            helper.assertTrue(level.getChunkSource().getChunkNow(far.x, far.z) == null,
                    "recomputePath must not load the far chunk on the server thread");
            helper.succeed();
        } finally {
            // Discarding in finally keeps a failed assertion, which throws, from leaving the NPC
            // in the level.
            npc.discard();
        }
    }

    /**
     * A successful probe may be adopted by a matching moveTo, but never by another target,
     * follow range, precision or start position, nor after its path has been advanced.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, setupTicks = 2, timeoutTicks = 100)
    public static void successfulProbeAdoptionPreservesAccuracyStartAndConsumptionBounds(GameTestHelper helper) {
        // try-with-resources rolls back blocks, NPC and clock even when an assertion throws;
        // succeed is called only after that rollback.
        try (NavigationFixture fixture = new NavigationFixture(helper)) {
            fixture.flatFloor();
            ResidentGroundPathNavigation navigation = fixture.navigation();
            // Six blocks east lies inside flatFloor's x range of -2 to 8, so the target stands on
            // the stone floor.
            BlockPos target = fixture.start.east(6);
            // This probe is the first real A* of the test, so the counter is 1 afterwards.
            Path probed = navigation.createPath(target, 1);
            helper.assertTrue(probed != null && probed.canReach(), "A grounded probe must reach the flat target");

            // Reference equality with probed, together with a counter still at 1, shows moveTo
            // adopted the cached probe instead of searching again.
            helper.assertTrue(navigation.moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 1.0D)
                    && navigation.getPath() == probed && navigation.admittedSearchesForGameTest() == 1L,
                    "A successful accuracy=1 probe must satisfy accuracy=1 moveTo with exactly one A*");
            // stop drops the current path; nothing has been consumed yet, so the same probe is
            // adopted again.
            navigation.stop();
            helper.assertTrue(navigation.moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 1.0D)
                    && navigation.getPath() == probed && navigation.admittedSearchesForGameTest() == 1L,
                    "A stop before path consumption must allow the same-tick adoption to restart");
            navigation.stop();

            // Each query differs from the probe in one field: a neighbouring target, follow range
            // 9 against the fixture's 8, or accuracy 0. The counter still reads 1 at the advance
            // check below, so none of them ran a search in this tick.
            helper.assertTrue(navigation.createPath(target.north(), 1) == null
                    && navigation.createPath(target, 1, 9) == null && navigation.createPath(target, 0) == null,
                    "Another target, followRange or stricter precision must never borrow the cached query");

            Vec3 origin = fixture.npc.position();
            // Shifts the NPC 0.125 of a block east, staying in the same block; the original
            // position is restored before the next check.
            fixture.npc.setPos(origin.x + 0.125D, origin.y, origin.z);
            helper.assertTrue(navigation.createPath(target, 1) == null,
                    "Moving even within the same block invalidates the probe's exact start position");
            fixture.npc.setPos(origin);

            // advance moves the probe past its first node, so the cached path counts as consumed.
            probed.advance();
            helper.assertTrue(navigation.createPath(target, 1) == null && navigation.admittedSearchesForGameTest() == 1L,
                    "An already consumed node cannot be resurrected from the successful-probe cache");

            // One tick later the accuracy-0 query runs a search (counter 2), while the accuracy-1
            // query in that same tick returns null without a search.
            fixture.gameTime(fixture.savedGameTime + 1L);
            Path precise = navigation.createPath(target, 0);
            helper.assertTrue(precise != null && precise.canReach()
                    && navigation.createPath(target, 1) == null && navigation.admittedSearchesForGameTest() == 2L,
                    "Even 0-to-1 precision changes keep distinct query metadata; successes must not inherit failure backoff");

            // At tick +2 the accuracy-1 query is admitted once, bringing the counter to exactly 3,
            // with no extra search for the tick it skipped.
            fixture.gameTime(fixture.savedGameTime + 2L);
            Path loose = navigation.createPath(target, 1);
            helper.assertTrue(loose != null && loose.canReach() && navigation.admittedSearchesForGameTest() == 3L,
                    "The next real tick must admit the changed precision without any catch-up searches");
        }
        helper.succeed();
    }

    /**
     * A failed search backs off for the same query. Unrelated block updates keep that backoff;
     * a collision change near the route allows one new search on the next game tick, and a
     * non-resident target is still never loaded.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, setupTicks = 2, timeoutTicks = 100)
    public static void collisionChangeRevokesFailedBackoffOnlyForTheNextRealTick(GameTestHelper helper) {
        // Same fixture setup as above, but sealBody walls the NPC into its own cell before any
        // search.
        try (NavigationFixture fixture = new NavigationFixture(helper)) {
            fixture.flatFloor();
            fixture.sealBody();
            ResidentGroundPathNavigation navigation = fixture.navigation();
            BlockPos target = fixture.start.east(6);

            // The sealed cell cannot reach the target, so this first search fails or returns an
            // unreachable path, and the counter becomes 1.
            Path blocked = navigation.createPath(target, 0);
            helper.assertTrue(blocked == null || !blocked.canReach(), "The sealed body's first route must fail");
            helper.assertTrue(navigation.admittedSearchesForGameTest() == 1L, "The blocked route must run one real A*");
            // Twenty blocks above the start lies outside the floor's air layers (0 to 3), so this
            // is a loaded collision change away from the route. The block is set to the opposite
            // of its current collision, so the shape always changes.
            BlockPos unrelated = fixture.start.above(20);
            BlockState unrelatedBefore = fixture.level.getBlockState(unrelated);
            fixture.block(unrelated, unrelatedBefore.getCollisionShape(fixture.level, unrelated).isEmpty()
                    ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
            // One tick on, the unchanged query is still backed off: it returns null and runs no
            // search.
            fixture.gameTime(fixture.savedGameTime + 1L);
            helper.assertTrue(navigation.createPath(target, 0) == null && navigation.admittedSearchesForGameTest() == 1L,
                    "An unrelated loaded collision update must not erase same-target failure backoff");
            // By tick +20 the backoff has lapsed, and the retry runs one search that still fails.
            fixture.gameTime(fixture.savedGameTime + 20L);
            Path failedAgain = navigation.createPath(target, 0);
            helper.assertTrue((failedAgain == null || !failedAgain.canReach())
                    && navigation.admittedSearchesForGameTest() == 2L,
                    "An unchanged sealed body may retry only after its failure deadline");

            // Opens the east wall at feet and head height, a two-high gap; the stone at y 2 east
            // of the start stays as the gap's top. These changes land in the same tick as the
            // retry above, so no search is admitted.
            fixture.block(fixture.start.east(), Blocks.AIR.defaultBlockState());
            fixture.block(fixture.start.east().above(), Blocks.AIR.defaultBlockState());
            helper.assertTrue(navigation.createPath(target, 0) == null && navigation.admittedSearchesForGameTest() == 2L,
                    "Real sendBlockUpdated collision invalidation cannot buy a second A* in the same gameTime");

            // Tick +21 is the next tick after the last search, so the opened passage is searched
            // (counter 3) and reached.
            fixture.gameTime(fixture.savedGameTime + 20L + 1L);
            Path opened = navigation.createPath(target, 0);
            helper.assertTrue(opened != null && opened.canReach() && navigation.admittedSearchesForGameTest() == 3L,
                    "The next real tick must see the opened two-block passage instead of stale forty-tick backoff");

            // A chunk 1024 chunks away on both axes from the start's chunk, used as a cold
            // control.
            ChunkPos cold = new ChunkPos(new ChunkPos(fixture.start).x + 1024, new ChunkPos(fixture.start).z + 1024);
            helper.assertTrue(fixture.level.getChunkSource().getChunkNow(cold.x, cold.z) == null,
                    "The cold control must be non-resident before its request");
            // The counter staying at 3 shows the cold target was refused without an A*, even right
            // after the geometry change and a successful path.
            helper.assertTrue(navigation.createPath(new BlockPos(cold.getMinBlockX() + 8, fixture.start.getY(),
                    cold.getMinBlockZ() + 8), 0) == null
                    && fixture.level.getChunkSource().getChunkNow(cold.x, cold.z) == null
                    && navigation.admittedSearchesForGameTest() == 3L,
                    "Geometry invalidation and a successful cached probe must never load a cold target");
        }
        helper.succeed();
    }

    /** A private test cell whose NPC, block changes and game time are rolled back on close. */
    private static final class NavigationFixture implements AutoCloseable {
        /**
         * The level whose blocks and clock this fixture changes and restores.
         */
        private final ServerLevel level;
        /**
         * Game time at construction; close writes it back, and tests offset their clock writes
         * from it.
         */
        private final long savedGameTime;
        /**
         * Absolute position of relative (6,3,6); floor and seal layouts are offsets from it.
         */
        private final BlockPos start;
        private final WanderingCultivatorEntity npc;
        /**
         * Insertion order records the order of first changes, so close can restore in reverse.
         */
        private final Map<BlockPos, BlockState> originals = new LinkedHashMap<>();

        private NavigationFixture(GameTestHelper helper) {
            level = helper.getLevel();
            savedGameTime = level.getGameTime();
            // The NPC stands on the block centre of start, one block above the floor that
            // flatFloor lays at y-1.
            start = helper.absolutePos(new BlockPos(6, 3, 6));
            npc = ModEntities.WANDERING_CULTIVATOR.get().create(level);
            helper.assertTrue(npc != null, "Navigation fixture needs a real NPC");
            try {
                npc.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
                npc.setRealmForGameTest(Realm.QI_REFINING);
                npc.setNoAi(true);
                npc.makeEphemeralForGameTest();
                npc.setOnGround(true);
                // Follow range 8 is the baseline that the follow-range-9 query in the probe test
                // must not match.
                npc.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(8.0D);
                helper.assertTrue(level.addFreshEntity(npc), "Navigation fixture must be tracked for block updates");
            } catch (RuntimeException | Error failure) {
                npc.discard();
                throw failure;
            }
        }

        private ResidentGroundPathNavigation navigation() {
            return (ResidentGroundPathNavigation) npc.getNavigation();
        }

        /**
         * Writes the world clock directly, without ticking the level, so backoff and admission see
         * the new time at once.
         */
        private void gameTime(long value) {
            ((ServerLevelData) level.getLevelData()).setGameTime(value);
        }

        private void block(BlockPos pos, BlockState state) {
            // putIfAbsent keeps the state from before the first change, so positions touched by
            // both flatFloor and sealBody are restored to their true original.
            originals.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Flag 3 combines the block-update and client-sync flags, so neighbours and the
            // tracking NPC's navigation hear about the change.
            level.setBlock(pos, state, 3);
        }

        /**
         * Lays an 11 by 5 stone floor at y-1 (x -2 to 8, z -2 to 2), with four layers of air above
         * it.
         */
        private void flatFloor() {
            for (int x = -2; x <= 8; x++) {
                for (int z = -2; z <= 2; z++) {
                    block(start.offset(x, -1, z), Blocks.STONE.defaultBlockState());
                    for (int y = 0; y <= 3; y++) {
                        block(start.offset(x, y, z), Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        /**
         * Fills the 3x3x3 cube around the start with stone, except the centre column at y 0 and y
         * 1. That leaves a two-high pocket, capped at y 2, for the NPC: 25 of the 27 positions
         * become stone.
         */
        private void sealBody() {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    for (int y = 0; y <= 2; y++) {
                        if (x != 0 || z != 0 || y == 2) {
                            block(start.offset(x, y, z), Blocks.STONE.defaultBlockState());
                        }
                    }
                }
            }
        }

        @Override
        public void close() {
            Throwable failure = null;
            try {
                try {
                    npc.discard();
                } catch (RuntimeException | Error problem) {
                    failure = problem;
                }
                ArrayList<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(originals.entrySet());
                // Reverse order puts back the earliest-recorded states last.
                for (int index = entries.size() - 1; index >= 0; index--) {
                    Map.Entry<BlockPos, BlockState> entry = entries.get(index);
                    try {
                        level.setBlock(entry.getKey(), entry.getValue(), 3);
                    } catch (RuntimeException | Error problem) {
                        if (failure == null) {
                            failure = problem;
                        } else {
                            failure.addSuppressed(problem);
                        }
                    }
                }
            } finally {
                try {
                    gameTime(savedGameTime);
                } catch (RuntimeException | Error problem) {
                    if (failure == null) {
                        failure = problem;
                    } else {
                        failure.addSuppressed(problem);
                    }
                }
            }
            // Only RuntimeException or Error can be caught above, so these two rethrows cover
            // every recorded failure.
            if (failure instanceof Error error) {
                throw error;
            }
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
        }
    }
}
