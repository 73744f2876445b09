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
 * the mod's maid extension is loaded (its own launcher, since the shared game runs without that mod); a cake makes the
 * giver her owner, her owner opens her cultivation book from her page, and her qi is saved with her.
 */
class LauncherMaidTest {
    @Test
    void withTouhouLittleMaidAMaidIsSummonedTakenWithACakeAndOpensHerBook(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config")); // the game's folders, as Forge makes them
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.append(File.pathSeparator).append(Path.of(url.toURI()));
            }
        }
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath.toString(), "host.Launcher", "--client", "--maid")
                .directory(game.toFile()).redirectErrorStream(true).start();
        launcher.getOutputStream().write(("close\n/tp Dev 2.5 65 4.5\n/summon touhou_little_maid:maid 2 65 2\ninteract\n"
                + "hold minecraft:cake\ninteract\nhold minecraft:air\ntick 2\ninteract 51\npress maid.teldavo_cultivation.open\ntick 1\n"
                + "/data get entity @e[type=touhou_little_maid:maid] MaidTaskDataMaps.\"teldavo_cultivation:maid_cultivation\".Cultivation.currentQi\n"
                + "quit\n").getBytes(StandardCharsets.UTF_8));
        launcher.getOutputStream().close();
        String output = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(launcher.waitFor(120, TimeUnit.SECONDS), output);
        assertTrue(output.contains("touhou_little_maid:maid, 1 extension(s)"), output);
        // The owner's later click names her by id, so a qi orb drifting nearer in the meantime does not take it.
        assertTrue(output.contains("commands.summon.success[entity.touhou_little_maid.maid (id 51)]"), output);
        assertTrue(output.contains(": PASS"), "an unowned maid passes on an empty hand: " + output);
        assertTrue(output.contains("(menu MaidMainContainer)"), output);
        assertTrue(output.contains("screen com.teldavo.cultivation.client.screen.MaidCultivationScreen"), output);
        assertTrue(output.contains("commands.data.entity.query[entity.touhou_little_maid.maid, 0L]"), output);
    }
}
