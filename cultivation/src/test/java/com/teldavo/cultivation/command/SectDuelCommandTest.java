package com.teldavo.cultivation.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** /sectduel opens a duel only for a member of one of its sects; anything else answers "expired" or nothing. */
class SectDuelCommandTest {
    @Test
    void anUnknownInvitationIsExpiredAndAMalformedOneIsSilent() {
        Launcher host = TestHost.get();
        TestHost.output();
        assertEquals(0, host.command("sectduel " + UUID.randomUUID()));
        assertTrue(TestHost.output().contains("sect_duel.result.expired"));
        assertEquals(0, host.command("sectduel not-a-uuid"));
        assertFalse(TestHost.output().contains("sect_duel.result.expired"));
    }
}
