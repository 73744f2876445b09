/*
 * Checks that fixture bodies are really published into and ticked by the world, that replaying a
 * fixed-UUID fixture seed never reuses the retained UUID, and that TalismanFixtureLifecycle scopes
 * retire exactly their own entities once per terminal outcome. Each test first purges leftover
 * fixtures and asserts the fixture cell can tick entities. Then it runs its body once and
 * finishes. The second test builds a synthetic nested GameTestInfo for each Terminal value and
 * drives it with its real tick. It checks that cleanup callbacks run before discard, that
 * listeners fire once and that an unrelated same-cell spectator stays published.
 */
package com.teldavo.cultivation.gametest;

import com.google.common.base.Stopwatch;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestTimeoutException;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Proof for reusable templates and terminal fixture scopes.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanFixtureHygieneGameTests {
    private static final String BATCH = "talismanFixtureHygieneBatch";
    /**
     * Template-local position, always turned into world coordinates through the helper before
     * spawning or checking ticking.
     */
    private static final BlockPos LOCAL_POS = new BlockPos(5, 3, 5);
    private static final int TIMEOUT_TICKS = 100;

    /**
     * Outcomes verifyTerminal forces, one fresh nested invocation each, in declaration order.
     */
    private enum Terminal {
        SUCCESS,
        FAILURE,
        TIMEOUT
    }

    private TalismanFixtureHygieneGameTests() {}

    /**
     * Spawns one retained cow under a fixed UUID, then two replays from the same seed, and
     * requires all three to be distinct, published bodies that advance their tick counter in a
     * later step.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = TIMEOUT_TICKS)
    public static void retainedFixedUuidFixtureReplayPublishesAndTicksNewBodies(GameTestHelper helper) {
        // Removes fixtures a previous run left in the shared cell, so the UUID and index checks
        // see only this run's bodies.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Cow[] cows = new Cow[3];
        // Holds each cow's tick counter at spawn, so the last step can prove a world tick advanced
        // it.
        int[] initialTicks = new int[cows.length];
        helper.m_177425_()
                .m_177552_(() -> assertCellReady(helper))
                .m_177562_(() -> {
                    // A name-based UUID from the origin's world position, so the same origin
                    // always gives the same seed UUID.
                    UUID fixedUuid = UUID.nameUUIDFromBytes(
                            ("retained-replay:" + helper.m_177449_(BlockPos.f_121853_)).getBytes(StandardCharsets.UTF_8));
                    cows[0] = createCow(helper, fixedUuid);
                    helper.m_246336_(
                            level.m_7967_(cows[0]),
                            "Retained fixed UUID must enter the level");
                    // Serializing the live retained cow proves the fixed UUID and the ownership
                    // tag written by mark survive a save, before any replay uses that UUID; list
                    // type 8 selects string entries.
                    CompoundTag saved = cows[0].m_20240_(new CompoundTag());
                    helper.m_246336_(
                            saved.m_128403_("UUID") && saved.m_128342_("UUID").equals(fixedUuid),
                            "The retained fixture must serialize its fixed UUID before replay");
                    helper.m_246336_(
                            saved.m_128437_("Tags", 8).stream()
                                    .anyMatch(tag -> tag.m_7916_().equals(
                                            "teldavo_gametest:talisman_runtime_fixture")),
                            "The retained fixture must serialize its fixture ownership tag");
                    // Indices 1 and 2 replay the seed while cows[0] already holds fixedUuid in the
                    // level, so each replay must come back with a fresh UUID.
                    for (int index = 1; index < cows.length; index++) {
                        cows[index] = TalismanExpandedRuntimeGameTestSupport.mob(
                                helper, EntityType.f_20557_, LOCAL_POS, "replayed retained-UUID cow", fixedUuid);
                        cows[index].m_20242_(true);
                        helper.m_246336_(
                                !fixedUuid.equals(cows[index].m_20148_()),
                                "Replaying a fixture seed must not reuse the retained entity UUID");
                    }
                    // Compares the two replays with each other, not only with the seed, so a
                    // shared fallback UUID would also fail.
                    helper.m_246336_(
                            !cows[1].m_20148_().equals(cows[2].m_20148_()),
                            "Two fixture creations in one game tick must receive different UUIDs");
                    for (int index = 0; index < cows.length; index++) {
                        assertPublished(helper, cows[index]);
                        initialTicks[index] = cows[index].f_19797_;
                    }
                })
                .m_177552_(() -> {
                    // Each counter must exceed its value recorded at spawn; an unpublished or
                    // non-ticking body keeps its old count and fails here.
                    for (int index = 0; index < cows.length; index++) {
                        assertPublished(helper, cows[index]);
                        helper.m_246336_(
                                cows[index].f_19797_ > initialTicks[index],
                                "Every retained and replayed body must receive a real world tick");
                    }
                })
                .m_177543_();
    }

    /**
     * Runs verifyTerminal once per outcome against nested invocations inside this test's cell,
     * while a spectator tracked by the outer invocation must survive all of them.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = TIMEOUT_TICKS)
    public static void terminalCallbacksDiscardExactScopeOnSuccessFailureAndTimeout(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        helper.m_177425_()
                .m_177552_(() -> assertCellReady(helper))
                .m_177562_(() -> {
                    // Spawned through the outer helper, so it belongs to the outer scope and not
                    // to any nested one.
                    Cow spectator = TalismanExpandedRuntimeGameTestSupport.mob(
                            helper, EntityType.f_20557_, LOCAL_POS, "same-cell unrelated invocation");
                    spectator.m_20242_(true);
                    List<Entity> owner = new ArrayList<>();
                    // Throws unless spectator is already tracked; the callback removes every
                    // reference collected in owner when the outer scope closes, as a fallback for
                    // anything a nested scope left behind.
                    TalismanFixtureLifecycle.onCleanup(
                            spectator,
                            () -> TalismanExpandedRuntimeGameTestSupport.cleanup(
                                    helper.m_177100_(), owner.toArray(Entity[]::new)));
                    for (Terminal terminal : Terminal.values()) {
                        verifyTerminal(helper, spectator, owner, terminal);
                    }
                })
                .m_177543_();
    }

    /**
     * Puts three kinds of reference into a nested scope: a published cow, a cow never added to the
     * level, and an inherited child. It ticks the nested invocation to its terminal result and
     * requires all three to be removed and no longer indexed, with one cleanup and one listener
     * call even after a second tick.
     */
    private static void verifyTerminal(
            GameTestHelper outer, Cow spectator, List<Entity> owner, Terminal terminal) {
        GameTestInfo info = syntheticInvocation(outer.m_177100_(), terminal);
        // Delegating the position mapping puts nested bodies in the outer test's cell while their
        // ownership follows the nested info.
        GameTestHelper nested = new GameTestHelper(info) {
            @Override
            public BlockPos m_177449_(BlockPos local) {
                return outer.m_177449_(local);
            }
        };
        Cow indexed = TalismanExpandedRuntimeGameTestSupport.mob(
                nested, EntityType.f_20557_, LOCAL_POS, "terminal callback cow");
        owner.add(indexed);
        // Stays out of the level, so it checks that the scope discards references the world does
        // not index.
        Cow unpublished = createCow(nested, UUID.randomUUID());
        owner.add(unpublished);
        Cow child = EntityType.f_20557_.m_20615_(outer.m_177100_());
        outer.m_246336_(child != null, "Inherited child must be creatable");
        owner.add(child);
        // The retirement assertion below expects child to go with indexed's scope, which relies on
        // this ownership link.
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(indexed, child);
        AtomicInteger cleanup = new AtomicInteger();
        // Asserting that no reference is removed yet proves Scope.close runs callbacks before
        // entity cleanup; the counter proves the callback runs once.
        TalismanFixtureLifecycle.onCleanup(indexed, () -> {
            outer.m_246336_(
                    !indexed.m_213877_() && !unpublished.m_213877_() && !child.m_213877_(),
                    "Probe callbacks must run before the scope discards its entity references");
            cleanup.incrementAndGet();
        });
        AtomicInteger listener = new AtomicInteger();
        info.m_127624_(terminalObserver(listener));
        // Before the tick, only indexed may be in the UUID index; unpublished must be absent.
        assertPublished(outer, indexed);
        outer.m_246336_(
                outer.m_177100_().m_8791_(unpublished.m_20148_()) == null,
                "The unpublished-reference control must never have entered the UUID index");
        // The first real tick reaches the terminal result: a zero-delay event for SUCCESS and
        // FAILURE, or the -1 tick limit for TIMEOUT.
        info.m_127628_();
        assertTerminalResult(outer, info, terminal, listener.get());
        for (Entity entity : List.of(indexed, unpublished, child)) {
            outer.m_246336_(
                    entity.m_213877_() && outer.m_177100_().m_8791_(entity.m_20148_()) != entity,
                    terminal + " must retire every exact indexed, unpublished, and child reference");
        }
        // The spectator belongs to the outer scope, so nested cleanup must not touch it.
        assertPublished(outer, spectator);
        // A second tick on the finished invocation must leave both counters at 1, proving that
        // close ignores repeat calls and that dispatch is not repeated.
        info.m_127628_();
        outer.m_246336_(
                cleanup.get() == 1 && listener.get() == 1,
                "Repeated terminal ticks must not repeat cleanup or listener delivery");
    }

    /**
     * Builds an invocation that reaches the requested terminal result on its first tick.
     */
    private static GameTestInfo syntheticInvocation(ServerLevel level, Terminal terminal) {
        // A limit of -1 is already exceeded on the first tick, which forces a timeout, while
        // Integer.MAX_VALUE never expires, so only the scheduled event decides SUCCESS or FAILURE.
        int maxTicks = terminal == Terminal.TIMEOUT ? -1 : Integer.MAX_VALUE;
        TestFunction function = new TestFunction(
                BATCH, "fixture-lifecycle-" + terminal, "sect_cleanup_empty", maxTicks, 0L, false, ignored -> {});
        GameTestInfo info = new GameTestInfo(function, Rotation.NONE, level);
        startSyntheticTimer(info);
        if (terminal == Terminal.SUCCESS) {
            // An event at delay 0 runs on the first tick; FAILURE throws its own exception type so
            // the result can be matched by type, and TIMEOUT schedules nothing.
            info.m_177472_(0L, info::m_177486_);
        } else if (terminal == Terminal.FAILURE) {
            info.m_177472_(0L, () -> {
                throw new ExpectedFixtureFailure();
            });
        }
        return info;
    }

    /**
     * Finds the timer by type, not name, and fails loudly unless exactly one non-static Stopwatch
     * field exists; starting it prepares the synthetic invocation for its real tick.
     */
    private static void startSyntheticTimer(GameTestInfo info) {
        List<Field> timers = new ArrayList<>();
        for (Field field : GameTestInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == Stopwatch.class) {
                timers.add(field);
            }
        }
        if (timers.size() != 1) {
            throw new IllegalStateException("Expected one GameTest timer");
        }
        try {
            Field field = timers.get(0);
            field.setAccessible(true);
            ((Stopwatch) field.get(info)).start();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot prepare the nested GameTest lifecycle", e);
        }
    }

    /**
     * Ignores the first callback and counts the other two alike, so a count of 1 means exactly one
     * terminal dispatch of either kind.
     */
    private static GameTestListener terminalObserver(AtomicInteger terminalCalls) {
        return new GameTestListener() {
            @Override
            public void m_8073_(GameTestInfo testInfo) {}

            @Override
            public void m_142378_(GameTestInfo testInfo) {
                terminalCalls.incrementAndGet();
            }

            @Override
            public void m_8066_(GameTestInfo testInfo) {
                terminalCalls.incrementAndGet();
            }
        };
    }

    private static void assertTerminalResult(
            GameTestHelper helper, GameTestInfo info, Terminal terminal, int listeners) {
        helper.m_246336_(
                info.m_127641_() && listeners == 1,
                "The real GameTestInfo.tick must dispatch exactly one terminal callback");
        // SUCCESS is read from the invocation's own flag; FAILURE and TIMEOUT are told apart by
        // the type of the recorded error.
        boolean expected = switch (terminal) {
            case SUCCESS -> info.m_127638_();
            case FAILURE -> info.m_127642_() instanceof ExpectedFixtureFailure;
            case TIMEOUT -> info.m_127642_() instanceof GameTestTimeoutException;
        };
        helper.m_246336_(expected, "Nested invocation must reach the expected " + terminal + " result");
    }

    /**
     * Builds a cow that is never added to the level, with the given UUID, centred on LOCAL_POS and
     * marked as a fixture; the explicit throw keeps null from going further even if the assertion
     * did not stop the test.
     */
    private static Cow createCow(GameTestHelper helper, UUID uuid) {
        Cow created = EntityType.f_20557_.m_20615_(helper.m_177100_());
        helper.m_246336_(created != null, "Hygiene cow must be creatable");
        if (created == null) {
            throw new IllegalStateException("Missing hygiene cow");
        }
        created.m_20084_(uuid);
        created.m_21557_(true);
        created.m_20242_(true);
        BlockPos world = helper.m_177449_(LOCAL_POS);
        // The 0.5 offsets centre the body on the block, for example world (105, 3, 205) becomes
        // (105.5, 3, 205.5).
        created.m_7678_(world.m_123341_() + 0.5D, world.m_123342_(), world.m_123343_() + 0.5D, 0.0F, 0.0F);
        TalismanRuntimeGameTestSupport.mark(helper, created);
        return created;
    }

    private static void assertCellReady(GameTestHelper helper) {
        BlockPos world = helper.m_177449_(LOCAL_POS);
        // Both the chunk holding the cell and the exact block position must tick entities before
        // any fixture is spawned.
        helper.m_246336_(
                helper.m_177100_().m_143319_(new ChunkPos(world).m_45588_())
                        && helper.m_177100_().m_143340_(world),
                "The fixture cell must publish and tick entities before admission");
    }

    private static void assertPublished(GameTestHelper helper, Entity entity) {
        ServerLevel level = helper.m_177100_();
        // Requires the same object under both the UUID and the numeric id, not just an equal one,
        // so a replacement body with a reused UUID fails.
        helper.m_246336_(
                entity != null
                        && !entity.m_213877_()
                        && level.m_8791_(entity.m_20148_()) == entity
                        && level.m_6815_(entity.m_19879_()) == entity
                        && level.m_143340_(entity.m_20183_()),
                "Every fixture must be the exact UUID/id indexed and ticking world entity");
    }

    /**
     * A private type, so a FAILURE result can be told apart from any other exception.
     */
    private static final class ExpectedFixtureFailure extends RuntimeException {}
}
