package com.teldavo.cultivation;

import host.Launcher;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;

/** Loads the mod once per test run by the launcher's own path; the game's state is global, as in the game. */
public final class TestHost {
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Launcher host;

    private TestHost() {
    }

    public static synchronized Launcher get() {
        if (host == null) {
            // The client jobs' tests run in a JVM of their own whose host starts as the client (see the pom).
            Dist dist = "CLIENT".equals(System.getProperty("host.dist")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
            host = Launcher.start(dist, new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
            // The world's own wild births (a chance roll every 100 ticks) are held still; a test that is about them turns them on.
            com.teldavo.cultivation.config.ModCommonConfig.NATURAL_RESPAWN_ENABLED.set(false);
            HostReset.snapshot(host);
        }
        return host;
    }

    /** The host if a test has started it, else null. */
    static synchronized Launcher current() {
        return host;
    }

    /** Loads and keeps the chunks of the box and two around them, as the game keeps a game test's structure loaded. */
    public static void keepLoaded(ServerLevel level, BlockPos from, BlockPos to) {
        for (int x = (from.m_123341_() >> 4) - 2; x <= (to.m_123341_() >> 4) + 2; x++) {
            for (int z = (from.m_123343_() >> 4) - 2; z <= (to.m_123343_() >> 4) + 2; z++) {
                level.m_7726_().keepChunk(x, z);
            }
        }
    }

    /** What the host printed since the last call. */
    public static synchronized String output() {
        String text = OUTPUT.toString(StandardCharsets.UTF_8);
        OUTPUT.reset();
        return text;
    }
}
