/*
 * Checks ClientDomeRegistry's geometry with one dome made of a single sphere of radius 10 around
 * its core, then clears the static registry so later tests start empty.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ClientDomeRegistryTest {
    @Test
    void aPointInsideASphereBelongsToItsDomeAndTheShellIsTheLastBlockRow() {
        // The registry is static and shared, so it is cleared before use as well as after.
        ClientDomeRegistry.clear();
        BlockPos core = new BlockPos(100, 64, 100);
        UUID owner = UUID.randomUUID();
        ClientDomeRegistry.put(core, owner, List.of(new ClientDomeRegistry.Sphere(core, 10)));

        // At x 105.5 the point is 5.5 blocks out, inside radius 10; at 111.5 it is past 10.
        assertEquals(core, ClientDomeRegistry.domeContaining(105.5, 64.5, 100.5));
        assertNull(ClientDomeRegistry.domeContaining(111.5, 64.5, 100.5));
        // Block x 110 is the outermost row at radius 10, so it is the shell; x 105 is deep inside.
        assertTrue(ClientDomeRegistry.isNearShell(new BlockPos(110, 64, 100), 0.0));
        assertFalse(ClientDomeRegistry.isNearShell(new BlockPos(105, 64, 100), 0.0));
        assertTrue(ClientDomeRegistry.isOwner(core, owner));
        assertFalse(ClientDomeRegistry.isOwner(core, UUID.randomUUID()));
        // With bounds up to 95 the query reaches the circle's near edge at 90; with bounds up to
        // 80 it stops short.
        assertEquals(1, ClientDomeRegistry.mapCircles(0, 0, 95, 95).size());
        assertEquals(0, ClientDomeRegistry.mapCircles(0, 0, 80, 80).size());
        ClientDomeRegistry.clear();
    }
}
