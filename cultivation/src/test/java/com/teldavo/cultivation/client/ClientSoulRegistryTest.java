package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class ClientSoulRegistryTest {
    @Test
    void aPlayerIsASoulFromTheServersReportUntilItIsCleared() {
        UUID player = UUID.randomUUID();
        assertFalse(ClientSoulRegistry.isSoul(player));
        ClientSoulRegistry.update(player, true);
        assertTrue(ClientSoulRegistry.isSoul(player));
        ClientSoulRegistry.update(player, false);
        assertFalse(ClientSoulRegistry.isSoul(player));
        assertFalse(ClientSoulRegistry.isSoul(null));
    }
}
