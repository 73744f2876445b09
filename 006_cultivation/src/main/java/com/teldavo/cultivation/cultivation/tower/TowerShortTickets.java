/*
 * Holds one chunk ticket, tagged with this object's UUID, centred on a single chunk of one level.
 * warm moves the ticket when called with a different level or chunk, and close releases it.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class TowerShortTickets implements AutoCloseable {
    private static final TicketType<UUID> TYPE = TicketType.m_9465_(
            "sealed_tower274", Comparator.comparing(UUID::toString), 100);
    private final UUID id; private ServerLevel level; private ChunkPos center;
    public TowerShortTickets(UUID id) { this.id = id; }
    public boolean warm(ServerLevel next, BlockPos cell) {
        var chunk = new ChunkPos(cell);
        // Moving releases the old ticket before the new centre is stored. Warming the same chunk
        // adds the ticket again without closing.
        if (level != next || !chunk.equals(center)) { close(); level = next; center = chunk; }
        // The radius 2 must match the one used in close, or the release will not match this
        // ticket.
        level.m_7726_().m_8387_(TYPE, center, 2, id);
        // The ticket is added whatever the result. The return value only reports whether a
        // radius-17 halo around the cell is resident.
        return ChunkResidency.isHaloResident(level, cell, 17);
    }
    @Override public void close() {
        // The fields are nulled afterwards, so a second close does nothing.
        if (level != null && center != null) level.m_7726_().m_8438_(
                TYPE, center, 2, id); level = null; center = null;
    }
}
