package com.teldavo.cultivation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher started with --maid, as the game with Touhou Little Maid installed: the maid type answers /summon and
 * the mod's maid extension is loaded (its own launcher, since the shared game runs without that mod).
 */
class LauncherMaidTest {
    @Test
    void withTouhouLittleMaidAMaidIsSummoned(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config")); // the game's folders, as Forge makes them
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.append(File.pathSeparator).append(Path.of(url.toURI()));
            }
        }
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath.toString(), "host.Launcher", "--maid")
                .directory(game.toFile()).redirectErrorStream(true).start();
        launcher.getOutputStream().write("/summon touhou_little_maid:maid 2 65 2\nquit\n".getBytes(StandardCharsets.UTF_8));
        launcher.getOutputStream().close();
        String output = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(launcher.waitFor(120, TimeUnit.SECONDS), output);
        assertTrue(output.contains("touhou_little_maid:maid, 1 extension(s)"), output);
        assertTrue(output.contains("commands.summon.success[EntityMaid"), output);
    }
}
