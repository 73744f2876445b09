/*
 * Checks ProjectionTeleportGuard in two parts. mayTeleport allows only its single case of three
 * true flags and a false fourth. handle refuses a teleport-to-entity packet from a player who is
 * not a spectator, and writes the refusal notice only once for two refusals in a row.
 */
package com.teldavo.cultivation.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.UUID;
import net.minecraft.network.protocol.game.ServerboundTeleportToEntityPacket;
import org.junit.jupiter.api.Test;

class ProjectionTeleportGuardTest {
    @Test
    void onlyAnAuthenticatedSpectatorOperatorOutsideProjectionMayTeleportAndRefusalsAreNotedOncePerFiveSeconds() {
        Launcher host = TestHost.get();
        // Each assertion after this one changes one flag of this single allowed combination.
        assertTrue(ProjectionTeleportGuard.mayTeleport(true, true, true, false));
        assertFalse(ProjectionTeleportGuard.mayTeleport(true, true, true, true), "a Nascent Soul projection may not");
        assertFalse(ProjectionTeleportGuard.mayTeleport(false, true, true, false));
        assertFalse(ProjectionTeleportGuard.mayTeleport(true, false, true, false));
        assertFalse(ProjectionTeleportGuard.mayTeleport(true, true, false, false));

        ProjectionTeleportGuard.forget(host.player.m_20148_());
        // The output read here is dropped; the read after the refusals is the one that gets
        // checked.
        TestHost.output();
        ServerboundTeleportToEntityPacket packet = new ServerboundTeleportToEntityPacket(UUID.randomUUID());
        try {
            assertFalse(ProjectionTeleportGuard.handle(host.player, packet), "a player who is no spectator is refused");
            assertFalse(ProjectionTeleportGuard.handle(host.player, packet));
            String said = TestHost.output();
            // split with a limit of -1 keeps trailing empty parts, so the number of parts minus
            // one counts the notices even when one ends the output: "x" followed by the notice
            // splits into two parts, giving 1.
            assertEquals(1, said.split("Projection cannot use spectator teleport", -1).length - 1, "one notice for two refusals: " + said);
        } finally {
            // The player is forgotten again so this test's notice timing does not carry over into
            // other tests.
            ProjectionTeleportGuard.forget(host.player.m_20148_());
        }
    }
}
