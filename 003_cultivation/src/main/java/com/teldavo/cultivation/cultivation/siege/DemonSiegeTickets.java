/*
 * Keeps chunks loaded for siege work through region tickets, with one lease per string key and at
 * most 16 leases per server. A caller must request again within about 80 game ticks to keep its
 * lease. The server tick handler checks once every 20 ticks and releases stale leases, and server
 * shutdown releases all of them. Requesting a key with a different level, chunk or radius moves
 * its ticket rather than adding a second one.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Chunk tickets leased per owner key; a lease expires unless it is requested again. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeTickets {
    public static final int MAX_LEASES = 16;
    private static final int EXPIRE_TICKS = 80;
    /**
     * The comparator orders tickets by key, and 100 is the lifespan given to this ticket type.
     */
    private static final TicketType<String> TICKET = TicketType.m_9465_(
            "teldavo_demon_siege", String::compareTo, 100);
    /**
     * Weak server keys let a discarded server's leases be collected, though clear normally removes
     * them at shutdown; LinkedHashMap keeps leases in request order.
     */
    private static final Map<MinecraftServer, Map<String, Lease>> RUNTIMES = new WeakHashMap<>();

    private record Lease(ServerLevel level, ChunkPos chunk, int radius, long lastRequest) {}
    private DemonSiegeTickets() {}

    public static boolean request(ServerLevel level, ChunkPos chunk, String key) {
        return request(level, chunk, key, 2);
    }

    public static boolean requestTicking3x3(ServerLevel level, ChunkPos chunk, String key) {
        return request(level, chunk, key, 3);
    }

    private static boolean request(ServerLevel level, ChunkPos chunk, String key, int radius) {
        Map<String, Lease> leases = RUNTIMES.computeIfAbsent(level.m_7654_(), ignored -> new LinkedHashMap<>());
        Lease old = leases.get(key);
        // A changed lease is released first, which also frees its slot for the cap check below.
        if (old != null && (old.level != level || !old.chunk.equals(chunk) || old.radius != radius)) release(level.m_7654_(), key);
        // Refreshing an existing key is always allowed; only new keys are refused once 16 leases
        // exist.
        if (!leases.containsKey(key) && leases.size() >= MAX_LEASES) return false;
        // Re-adding an unchanged ticket is harmless.
        level.m_7726_().m_8387_(TICKET, chunk, radius, key);
        // Request time uses overworld game time, the same clock that tick compares against.
        leases.put(key, new Lease(level, chunk, radius, level.m_7654_().m_129783_().m_46467_()));
        return true;
    }

    /**
     * True only when all nine chunks of the 3x3 square around chunk are resident with their
     * entities loaded.
     */
    public static boolean ready3x3(ServerLevel level, ChunkPos chunk) {
        for (int x = chunk.f_45578_ - 1; x <= chunk.f_45578_ + 1; x++)
            for (int z = chunk.f_45579_ - 1; z <= chunk.f_45579_ + 1; z++)
                if (!ChunkResidency.isResident(level, x, z)
                        || !level.m_143319_(ChunkPos.m_45589_(x, z))) return false;
        return true;
    }

    public static void release(MinecraftServer server, String key) {
        Map<String, Lease> leases = RUNTIMES.get(server);
        Lease old = leases == null ? null : leases.remove(key);
        if (old != null) old.level.m_7726_().m_8438_(TICKET, old.chunk, old.radius, key);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // With EXPIRE_TICKS of 80, a lease last requested at game time 1000 is kept by a check
        // that sees 1080, and released by the first check that sees more than 1080.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        long now = event.getServer().m_129783_().m_46467_();
        Map<String, Lease> leases = RUNTIMES.get(event.getServer());
        if (leases == null) return;
        // Iterates over a copy because release removes entries from the map.
        for (String key : List.copyOf(leases.keySet())) {
            Lease lease = leases.get(key);
            if (now - lease.lastRequest > EXPIRE_TICKS) release(event.getServer(), key);
        }
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { clear(event.getServer()); }
    /**
     * Both events clear; after the first has run the runtime is gone, so the second returns at
     * once.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { clear(event.getServer()); }

    private static void clear(MinecraftServer server) {
        Map<String, Lease> leases = RUNTIMES.get(server);
        if (leases == null) return;
        for (String key : List.copyOf(leases.keySet())) release(server, key);
        RUNTIMES.remove(server);
    }
}
