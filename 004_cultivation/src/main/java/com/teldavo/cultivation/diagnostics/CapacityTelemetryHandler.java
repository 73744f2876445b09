package com.teldavo.cultivation.diagnostics;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Level-capacity telemetry: periodic censuses so ticket sources are
 * attributable, not just consequences.
 *
 * <ul>
 *   <li><b>ENTITY census</b> — every 60s, entities by type per dimension:
 *       the cost side ({@code [CAP]}).</li>
 *   <li><b>TICKET census</b> — each level's ticket state via
 *       {@link ChunkTicketCensus}. Two modes:
 *       <ul>
 *         <li><b>cadence</b> ({@code [CAP-TICKET]}) rides the 60s entity
 *             census;</li>
 *         <li><b>burst</b> ({@code [CAP-BURST]}) — ≥{@link #BURST_HOLDER_DELTA}
 *             holder growth once the last census is at least
 *             {@link #BURST_MIN_INTERVAL_TICKS} old, or no census yet.</li>
 *       </ul></li>
 *   <li><b>SECT census</b> ({@code [CAP-SECT]}) — deferred sect work queues,
 *       ledger states, forced chunks and mod-owned tickets.</li>
 * </ul>
 *
 * <p>Additive observation only.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CapacityTelemetryHandler {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 1200 ticks, which is 60 s at 20 ticks per second.
     */
    private static final long INTERVAL_TICKS = 20L * 60L;

    /**
     * Burst trigger: a dimension whose ticket holders grew by at least this
     * since the last ticket census gets an immediate {@code [CAP-BURST]} +
     * {@code [CAP-TICKET]}.
     */
    private static final int BURST_HOLDER_DELTA = 256;
    /** Min age of the last census before a burst may fire. */
    private static final long BURST_MIN_INTERVAL_TICKS = 40L;

    private static boolean censusFailureLogged;

    private CapacityTelemetryHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only on END gives one pass per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long timeOfDay = server.m_129783_().m_46467_();
        // True when that time is a multiple of 1200, e.g. 1200 or 2400. The one flag governs every
        // level and the sect census.
        boolean cadence = timeOfDay % INTERVAL_TICKS == 0;

        Runtime runtime = Runtime.getRuntime();
        // Shifting by 20 turns bytes into MiB. Used heap is total minus free.
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) >> 20;
        long maxMb = runtime.maxMemory() >> 20;

        for (ServerLevel level : server.m_129785_()) {
            // A level without a previous census always gets one, so later
            // bursts have a baseline to compare against.
            ChunkTicketCensus.Snapshot lastTicket = ChunkTicketCensus.latest(level);
            int holdersNow = level.m_7726_().f_8325_.m_140394_();
            // && binds before ||, so this reads as: no prior snapshot, or old enough and grown
            // enough. With a last census at game time 1000 and 300 holders, 556 holders at 1040
            // fires, since growth is 256 and age is 40. At 1039 it does not fire.
            boolean burst = lastTicket == null
                    || level.m_46467_() - lastTicket.gameTime() >= BURST_MIN_INTERVAL_TICKS
                    && holdersNow - lastTicket.holders() >= BURST_HOLDER_DELTA;
            if (cadence || burst) {
                ChunkTicketCensus.Snapshot ticket;
                try {
                    ticket = ChunkTicketCensus.census(level);
                } catch (RuntimeException t) {
                    // First failure logs once with the stack trace.
                    if (!censusFailureLogged) {
                        censusFailureLogged = true;
                        LOGGER.warn("[DIAG] chunk ticket census failed; telemetry continues without it", t);
                    }
                    // Skips this level for this tick only. The other levels still get their
                    // census.
                    continue;
                }
                String dimName = level.m_46472_().m_135782_().m_135815_();
                // A burst-only tick logs ticket state without walking entities. When cadence and
                // burst coincide, the full cadence lines below cover both. -1 marks no earlier
                // snapshot.
                if (!cadence) {
                    LOGGER.info("[CAP-BURST] {} holders={} (was {} at gameTime {}) promisedFull={} genRing={} "
                                    + "full={} ticking={} pendingFull={} heap={}/{}MB",
                            dimName, ticket.holders(),
                            lastTicket == null ? -1 : lastTicket.holders(),
                            lastTicket == null ? -1L : lastTicket.gameTime(),
                            ticket.promisedFull(), ticket.genRing(), ticket.fullNow(),
                            ticket.tickingNow(), ticket.pendingFull(),
                            usedMb, maxMb);
                    LOGGER.info("[CAP-TICKET] {} {}", dimName, ChunkTicketCensus.describe(ticket));
                    continue;
                }
                Map<EntityType<?>, Integer> counts = new HashMap<>();
                int total = 0;
                for (Entity entity : level.m_8583_()) {
                    total++;
                    counts.merge(entity.m_6095_(), 1, Integer::sum);
                }
                // Eight most numerous entity types, largest first.
                String top = counts.entrySet().stream()
                        .sorted((a, b) -> b.getValue() - a.getValue())
                        .limit(8)
                        .map(e -> EntityType.m_20613_(e.getKey()).m_135815_() + ":" + e.getValue())
                        .collect(Collectors.joining(","));
                LOGGER.info("[CAP] {} holders={} promisedFull={} genRing={} full={} ticking={} entityTicking={} "
                                + "pendingFull={} promoted={} entities={} top=[{}] heap={}/{}MB",
                        dimName, ticket.holders(), ticket.promisedFull(), ticket.genRing(),
                        ticket.fullNow(), ticket.tickingNow(), ticket.entityTickingNow(),
                        ticket.pendingFull(), ticket.promoted(), total, top,
                        usedMb, maxMb);
                // The ticket line is left out only when tickets are available and none exist.
                if (ticket.ticketTotal() > 0 || !ticket.ticketsAvailable()) {
                    LOGGER.info("[CAP-TICKET] {} {}", dimName, ChunkTicketCensus.describe(ticket));
                }
            }
        }
        // The sect census runs only on cadence ticks, and once for the server rather than once per
        // level.
        if (!cadence) return;
        // The indexes below need at least seven queue entries and five ledger entries. Shorter
        // arrays throw out of the tick handler.
        int[] queues = SectSettlementFeature.DeferredSectNpcSpawner.queueSizesForTelemetry();
        int[] ledger = SectSavedData.get(server.m_129783_()).deferredSectWorkStateCountsForTelemetry();
        // Forced chunks per level plus the in-memory block/entity ticket
        // counts held by the forced-chunks saved data.
        int forcedChunks = 0;
        int modTickets = 0;
        for (ServerLevel level : server.m_129785_()) {
            forcedChunks += level.m_8902_().size();
            ForcedChunksSavedData forcedData = level.m_8895_()
                    .m_164858_(ForcedChunksSavedData::m_151483_, "chunks");
            // When a level has no such saved data, it adds nothing to modTickets.
            if (forcedData != null) {
                modTickets += forcedData.getBlockForcedChunks().getChunks().size()
                        + forcedData.getBlockForcedChunks().getTickingChunks().size()
                        + forcedData.getEntityForcedChunks().getChunks().size()
                        + forcedData.getEntityForcedChunks().getTickingChunks().size();
            }
        }
        // queues: init/npc/validate/delayed loadedLocs intentLocs parkWarned;
        // ledger: incomplete/parked/completed/orphanCompleted/verified
        LOGGER.info("[CAP-SECT] queues init={} npc={} validate={} delayed={} loadedLocs={} intentLocs={} "
                        + "parkWarned={} | ledger incomplete={} parked={} completed={} orphanCompleted={} "
                        + "verified={} | forcedChunks={} modTickets={} journeyWindows={}",
                queues[0], queues[1], queues[2], queues[3], queues[4],
                queues[5], queues[6],
                ledger[0], ledger[1], ledger[2], ledger[3], ledger[4],
                forcedChunks, modTickets,
                SectSavedData.journeyTicketWindowCountForTelemetry(server));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // With snapshots cleared, every level of the next server has no baseline and gets a census
        // on its first END tick.
        ChunkTicketCensus.clear();
        censusFailureLogged = false;
    }
}
