package com.teldavo.cultivation;

import host.Launcher;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.minecraftforge.api.distmarker.Dist;

/** Loads the mod once per test run by the launcher's own path; the game's state is global, as in the game. */
public final class TestHost {
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Launcher host;

    private TestHost() {
    }

    public static synchronized Launcher get() {
        if (host == null) {
            host = Launcher.start(Dist.DEDICATED_SERVER, new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
            HostReset.snapshot(host);
        }
        return host;
    }

    /** The host if a test has started it, else null. */
    static synchronized Launcher current() {
        return host;
    }

    /** What the host printed since the last call. */
    public static synchronized String output() {
        String text = OUTPUT.toString(StandardCharsets.UTF_8);
        OUTPUT.reset();
        return text;
    }
}
