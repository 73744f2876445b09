/*
 * Clears every persistent chunk ticket that Forge's ticket helper restored for a level, whether an
 * entity UUID or a block position owns it. It then logs each kind of owner separately and returns
 * the total number of owners dropped.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.TeldavoCultivationMod;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.world.ForgeChunkManager;

public final class PersistentChunkTicketBootPolicy {
    private PersistentChunkTicketBootPolicy() {}

    /**
     * Drops every persistent chunk-ticket owner the helper reports, for entities and blocks alike,
     * and returns how many owners were dropped.
     */
    public static int dropAll(ServerLevel level, ForgeChunkManager.TicketHelper tickets) {
        if (tickets == null) {
            return 0;
        }
        // Keys are snapshotted before removal so the loops below don't walk maps that
        // removeAllTickets may change. The sizes logged and returned are the counts from before
        // removal.
        List<UUID> entityOwners = List.copyOf(tickets.getEntityTickets().keySet());
        List<BlockPos> blockOwners = List.copyOf(tickets.getBlockTickets().keySet());
        entityOwners.forEach(tickets::removeAllTickets);
        blockOwners.forEach(tickets::removeAllTickets);
        // A null level still has its tickets dropped; only the dimension shown in the log falls
        // back to "?".
        String dimension = level == null ? "?" : level.m_46472_().m_135782_().toString();
        if (!blockOwners.isEmpty()) {
            TeldavoCultivationMod.LOGGER.warn(
                    "[{}] {} block-owned persistent chunk tickets found in {} on load; this mod never issues block tickets, dropping them",
                    "teldavo_cultivation",
                    blockOwners.size(),
                    dimension
            );
        }
        if (!entityOwners.isEmpty()) {
            TeldavoCultivationMod.LOGGER.info(
                    "[{}] dropped {} persistent chunk-ticket owners in {} on load; live controllers re-acquire their tickets when their chunk is next resident",
                    "teldavo_cultivation",
                    entityOwners.size(),
                    dimension
            );
        }
        // This counts owners, not tickets: for example, 2 entity UUIDs and 1 block position return
        // 3, however many tickets each one held.
        return entityOwners.size() + blockOwners.size();
    }
}
