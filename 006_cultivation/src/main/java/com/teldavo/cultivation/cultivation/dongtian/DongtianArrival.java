/*
 * Keeps a 16×16 square of chunks around an island's center loaded while a player arrives. The
 * first call to ready creates a lease and adds a ticket for each chunk, and later calls report
 * whether all of them are loaded. tick ages every lease, re-adds its tickets and expires it after
 * a while. release and clear remove the tickets. All of this state lives in one unsynchronized
 * static map keyed by the arrival UUID.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.registry.ModDimensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** 初入动洞时强留目标区块，直到释放或超时。 */
final class DongtianArrival {
    /**
     * Ticket type ordered by UUID, with a lifespan of 100 ticks, so the tickets lapse unless tick
     * re-adds them.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
        "teldavo_dongtian_arrival", UUID::compareTo, 100);
    /**
     * Insertion-ordered map; the size check in ready caps it at two leases.
     */
    private static final Map<UUID, Lease> LEASES = new LinkedHashMap<>();

    private static final class Lease {
        final ServerLevel level;
        final List<ChunkPos> chunks;
        int age;
        Lease(ServerLevel level, DongtianSavedData.Island island) {
            this.level = level;
            BlockPos center = DongtianRules.center(island.slot);
            // Shifting right by 4 turns block coordinates into chunk coordinates, so block x=300
            // falls in chunk 18.
            int centerX = center.m_123341_() >> 4, centerZ = center.m_123343_() >> 4;
            List<ChunkPos> values = new ArrayList<>(256);
            // Offsets -8..7 on each axis give 256 chunks, so the center chunk sits just past the
            // middle; center chunk 18 covers chunks 10..25.
            for (int z = -8; z < 8; z++) for (int x = -8; x < 8; x++) {
                values.add(new ChunkPos(centerX + x, centerZ + z));
            }
            this.chunks = List.copyOf(values);
        }
    }

    /**
     * Callers poll this until it returns true. A false result can also mean the lease cap is
     * reached or the dimension is missing, and in those cases nothing is stored.
     */
    static boolean ready(MinecraftServer server, UUID ticket, DongtianSavedData.Island island) {
        Lease lease = LEASES.get(ticket);
        if (lease == null) {
            if (LEASES.size() >= 2) return false; // 最多同时保留两个租约。
            ServerLevel level = server.m_129880_(ModDimensions.SMALL_DONGTIAN);
            if (level == null) return false;
            lease = new Lease(level, island);
            LEASES.put(ticket, lease);
            for (ChunkPos chunk : lease.chunks) {
                lease.level.m_7726_().m_8387_(TICKET, chunk, 0, ticket);
            }
        }
        // Runs on every call, including the one that created the lease, so a fresh lease normally
        // answers false until its chunks have loaded.
        for (ChunkPos chunk : lease.chunks) {
            if (lease.level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) return false;
        }
        return true;
    }

    static void tick() {
        // Iterates over a copy because release removes entries from LEASES during the loop.
        for (Map.Entry<UUID, Lease> entry : new ArrayList<>(LEASES.entrySet())) {
            Lease lease = entry.getValue();
            // 20 * 30 = 600 ticks, so a lease that is never released lapses about 30 seconds after
            // it was created.
            if (++lease.age > 20 * 30) {
                release(entry.getKey());
            } else if (lease.age % 40 == 0) {
                for (ChunkPos chunk : lease.chunks) {
                    lease.level.m_7726_().m_8387_(TICKET, chunk, 0, entry.getKey());
                }
            }
        }
    }

    /**
     * Unknown or already released tickets are ignored, so calling this twice does nothing the
     * second time.
     */
    static void release(UUID ticket) {
        Lease lease = LEASES.remove(ticket);
        if (lease == null) return;
        for (ChunkPos chunk : lease.chunks) {
            lease.level.m_7726_().m_8438_(TICKET, chunk, 0, ticket);
        }
    }

    static void clear() {
        for (UUID id : List.copyOf(LEASES.keySet())) release(id);
    }
}
