/*
 * Runs commands through the shared host as typed text and reads its captured output. Each test
 * first calls TestHost.output() to drain whatever earlier work printed, so the later read holds
 * only this test's replies.
 */
package com.teldavo.cultivation.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The commands the start registers, run through the host's command tree as a player would type them. */
class CommandsTest {
    @Test
    void physiqueCommandSetsAndReadsThePlayersPhysique() {
        Launcher host = TestHost.get();
        TestHost.output();
        try {
            // The command's return value is its result count: 1 on success, 0 when the body id is
            // unknown.
            assertEquals(1, host.command("teldavo_physique set Dev chaos_body"));
            host.command("teldavo_physique get Dev");
            assertTrue(TestHost.output().contains("physique.get[Dev, physique.teldavo_cultivation.chaos_body]"));
            assertEquals(0, host.command("teldavo_physique set Dev no_such_body"));
        } finally {
            // The finally puts mortal_body back, so later tests on the shared host do not see
            // chaos_body.
            host.command("teldavo_physique set Dev mortal_body");
        }
    }

    @Test
    void formationAndCityCommandsAnswer() {
        Launcher host = TestHost.get();
        TestHost.output();
        host.command("xxmem shells");
        host.command("xiaoxiangcity locate");
        String out = TestHost.output();
        assertTrue(out.contains("shells: loaded="), out);
        assertTrue(out.contains("command.xiaoxiangcity.searching"), out);
    }
}
