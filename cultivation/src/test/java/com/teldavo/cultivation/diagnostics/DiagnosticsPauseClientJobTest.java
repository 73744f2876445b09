package com.teldavo.cultivation.diagnostics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client tick hands the pause state to the diagnostics: a paused single-player world's silence is no server stall. */
class DiagnosticsPauseClientJobTest {
    @Test
    void aPausedWorldIsNotWrittenAsAServerStall(@TempDir Path game) throws Exception {
        Launcher host = TestHost.get();
        Minecraft minecraft = Minecraft.m_91087_();
        boolean hostSession = Diagnostics.isActive();
        Diagnostics.stop();
        try {
            host.tick(3); // warm: a host tick runs well inside the stall limit
            // Stall after 500 ms of silence on either side; slow ticks are out of the way (100 s).
            Diagnostics.start(game, new Diagnostics.Settings(true, 500, 500, 2, 100_000, 64, 5), "pause");
            Path session = Diagnostics.sessionDirectory();
            java.util.function.BooleanSupplier stalled = () -> {
                try (var files = Files.list(session)) {
                    return files.anyMatch(file -> file.getFileName().toString().startsWith("server-stall-"));
                } catch (java.io.IOException e) {
                    return false;
                }
            };
            host.tick(1); // both sides beat
            minecraft.m_91152_(new Screen(Component.m_237113_("menu.game")) { }); // the pause menu
            host.tick(1); // the client tick reads the pause
            assertTrue(Diagnostics.isPaused(), "the open pause screen pauses the world");
            Thread.sleep(1200); // a paused single-player server does not tick
            assertFalse(stalled.getAsBoolean(), "the paused world's silence is not written as a server stall");

            minecraft.m_91152_(null);
            host.tick(1);
            assertFalse(Diagnostics.isPaused(), "closing the screen resumes the world");
            for (int i = 0; i < 200 && !stalled.getAsBoolean(); i++) {
                Thread.sleep(25); // now the same silence is a stall
            }
            assertTrue(stalled.getAsBoolean(), "an unpaused silence is captured");
        } finally {
            minecraft.m_91152_(null);
            Diagnostics.stop();
            if (hostSession) {
                Diagnostics.start(FMLPaths.GAMEDIR.get(), DiagnosticsEvents.settings(), "restored after a test");
            }
        }
    }
}
