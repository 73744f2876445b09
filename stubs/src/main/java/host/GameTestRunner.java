// Host part: runs the mod's game tests (@GameTestHolder classes, @GameTest methods, @BeforeBatch/@AfterBatch) in the stand-in level.
package host;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.gametest.GameTestHolder;

public final class GameTestRunner {
    /** Tests run one after another, each with its structure corner this far along x from the last. */
    private static final int SPACING = 64;
    /** How high a test's cleared space reaches from its origin (chosen). */
    private static final int CLEARED_HEIGHT = 64;

    private GameTestRunner() {
    }

    /** Whether a run has been made in this world already. */
    private static boolean runBefore;

    /** The running test's turn in the server tick under way (null while no test runs). */
    private static Runnable testTicker;

    /** The game's test ticker: called by the server tick after the levels and the player, before Forge's ServerTickEvent END. */
    static void tickTests() {
        if (testTicker != null) {
            testTicker.run();
        }
    }

    /**
     * Runs every @GameTest method of the @GameTestHolder classes, batch by batch: the batch's
     * @BeforeBatch methods, each test ticked (tick.run() advances the world one tick) until it passes,
     * fails or times out, then the batch's @AfterBatch methods. Prints one line per test; answers the
     * number of failed tests.
     */
    public static int run(List<Class<?>> classes, ServerLevel level, Runnable tick, PrintStream out) {
        Map<String, List<Method>> batches = new LinkedHashMap<>();
        Map<String, List<Method>> before = new LinkedHashMap<>();
        Map<String, List<Method>> after = new LinkedHashMap<>();
        for (Class<?> type : classes) {
            if (!type.isAnnotationPresent(GameTestHolder.class)) {
                continue;
            }
            for (Method method : type.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                GameTest test = method.getAnnotation(GameTest.class);
                if (test != null) {
                    batches.computeIfAbsent(batchOf(test), b -> new ArrayList<>()).add(method);
                }
                BeforeBatch b = method.getAnnotation(BeforeBatch.class);
                if (b != null) {
                    before.computeIfAbsent(first(b.m_177037_(), b.batch()), x -> new ArrayList<>()).add(method);
                }
                AfterBatch a = method.getAnnotation(AfterBatch.class);
                if (a != null) {
                    after.computeIfAbsent(first(a.m_177036_(), a.batch()), x -> new ArrayList<>()).add(method);
                }
            }
        }
        // A later run starts on fresh saved data and with no test space held, as the game's test server starts each
        // run on a new world (its tests are laid out again from the same origin).
        if (runBefore) {
            for (ServerLevel each : level.m_7654_().m_129785_()) {
                each.m_8895_().clearForNewWorld();
                each.m_7726_().releaseKeptChunks();
            }
        }
        runBefore = true;
        int failed = 0;
        int index = 0;
        for (Map.Entry<String, List<Method>> batch : batches.entrySet()) {
            for (Method m : before.getOrDefault(batch.getKey(), List.of())) {
                invoke(m, level, out);
            }
            for (Method method : batch.getValue()) {
                boolean passed;
                try {
                    passed = runOne(method, level, tick, new BlockPos(SPACING * index++, 0, 0), out);
                } catch (RuntimeException | LinkageError | AssertionError e) {
                    // A failure outside the test's own run (setup or world ticks) fails this test only.
                    out.println("FAIL " + method.getDeclaringClass().getSimpleName() + "." + method.getName() + ": " + e);
                    passed = false;
                }
                if (!passed) {
                    failed++;
                }
            }
            for (Method m : after.getOrDefault(batch.getKey(), List.of())) {
                invoke(m, level, out);
            }
        }
        out.println("Game tests: " + index + " run, " + failed + " failed");
        return failed;
    }

    private static boolean runOne(Method method, ServerLevel level, Runnable tick, BlockPos origin, PrintStream out) {
        GameTest test = method.getAnnotation(GameTest.class);
        int maxTicks = test.m_177042_() != 100 ? test.m_177042_() : test.timeoutTicks();
        long setup = test.m_177047_() != 0L ? test.m_177047_() : test.setupTicks();
        String name = method.getDeclaringClass().getSimpleName() + "." + method.getName();
        TestFunction function = new TestFunction(batchOf(test), name, first(test.m_177046_(), test.template()),
                maxTicks, setup, true, helper -> call(method, helper));
        GameTestInfo info = new GameTestInfo(function, Rotation.NONE, level);
        info.setOrigin(origin);
        clearSpace(level, origin);
        for (long i = 0; i < setup; i++) {
            tick.run();
        }
        // As the game's test ticker does: the test starts within the next server tick and runs its due work in each
        // tick after, in the tick's test-ticker turn (tickTests).
        boolean[] started = {false};
        testTicker = () -> {
            if (!started[0]) {
                started[0] = true;
                info.start();
                try {
                    function.run(new GameTestHelper(info));
                } catch (Throwable failure) {
                    info.m_127622_(failure);
                }
            }
            info.m_127628_();
        };
        try {
            for (long i = 0; !info.m_127641_() && i <= (long) Math.max(maxTicks, 0) + 1; i++) {
                tick.run();
            }
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            info.m_127622_(failure);
        } finally {
            testTicker = null;
        }
        boolean passed = info.m_127638_();
        Throwable error = info.m_127642_();
        out.println((passed ? "PASS " : "FAIL ") + name + (error == null ? "" : ": " + error));
        return passed;
    }

    /**
     * As the game's structure placement does before a test, the chunks of the test's space and two around them are
     * loaded and kept, and the test's space (SPACING square from its origin
     * and CLEARED_HEIGHT high, chosen: the host has no templates to size it) is cleared: the entities in it,
     * players aside, are discarded and its blocks set to air, so nothing an earlier test left there stays.
     */
    private static void clearSpace(ServerLevel level, BlockPos origin) {
        for (int x = (origin.m_123341_() >> 4) - 2; x <= ((origin.m_123341_() + SPACING - 1) >> 4) + 2; x++) {
            for (int z = (origin.m_123343_() >> 4) - 2; z <= ((origin.m_123343_() + SPACING - 1) >> 4) + 2; z++) {
                level.m_7726_().keepChunk(x, z);
            }
        }
        net.minecraft.world.phys.AABB bounds = new net.minecraft.world.phys.AABB(origin, origin.m_7918_(SPACING, CLEARED_HEIGHT, SPACING));
        for (net.minecraft.world.entity.Entity entity : level.m_6443_(net.minecraft.world.entity.Entity.class, bounds,
                entity -> !(entity instanceof net.minecraft.world.entity.player.Player))) {
            entity.m_146870_();
        }
        net.minecraft.world.level.block.state.BlockState air = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        for (BlockPos pos : BlockPos.m_121940_(origin, origin.m_7918_(SPACING - 1, CLEARED_HEIGHT - 1, SPACING - 1))) {
            if (!level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, air, 18);
            }
        }
        // The space stands on ground, as the game's test structures do: a stone floor one row under it (chosen), so
        // what falls in the space lands at the origin's height.
        net.minecraft.world.level.block.state.BlockState stone = net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7495_(), origin.m_7918_(SPACING - 1, -1, SPACING - 1))) {
            if (level.m_8055_(pos) != stone) {
                level.m_7731_(pos, stone, 18);
            }
        }
    }

    private static void call(Method method, GameTestHelper helper) {
        try {
            method.setAccessible(true);
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(Method method, ServerLevel level, PrintStream out) {
        try {
            method.setAccessible(true);
            method.invoke(null, level);
        } catch (ReflectiveOperationException e) {
            out.println("Batch hook " + method.getName() + " failed: " + e.getCause());
        } catch (LinkageError e) {
            out.println("Batch hook " + method.getName() + " failed: " + e);
        }
    }

    private static String batchOf(GameTest test) {
        return !"defaultBatch".equals(test.m_177043_()) ? test.m_177043_() : test.batch();
    }

    private static String first(String a, String b) {
        return a == null || a.isEmpty() ? b : a;
    }
}
