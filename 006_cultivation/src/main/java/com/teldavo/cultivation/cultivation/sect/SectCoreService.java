/*
 * Gates remote use of a two-block sect core. valid checks the player and the stacked lower and
 * upper core blocks; edit and open run only after it passes. Each is throttled per player through
 * a game-time stamp in the player's persistent data and replies with a management snapshot packet.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectCoreSnapshotPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

/** Revalidates the physical core blocks on every remote interaction. */
public final class SectCoreService {
    private SectCoreService() {}

    /**
     * Fails for a null player, failed player-state checks, a container denial from territory
     * protection, an m_20275_ value above 64 measured to (x+0.5, y+1, z+0.5), or either block not
     * resident. Residency is checked before any block state is read. It then requires a lower
     * SECT_CORE half at pos, an upper half at pos.m_7494_(), and equal f_54117_ values on both.
     */
    public static boolean valid(ServerPlayer player, BlockPos pos) {
        if (player == null || !player.m_6084_() || player.m_213877_()
                || !SectTerritoryProtection.containerAllows(player.m_9236_(), pos, player)
                || player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5) > 64.0
                || !ChunkResidency.isResident(player.m_284548_(), pos)
                || !ChunkResidency.isResident(player.m_284548_(), pos.m_7494_())) return false;
        BlockState state = player.m_284548_().m_8055_(pos);
        BlockState upper = player.m_284548_().m_8055_(pos.m_7494_());
        return state.m_60713_(ModBlocks.SECT_CORE.get())
                && !state.m_61143_(SectCoreBlock.UPPER)
                && upper.m_60713_(ModBlocks.SECT_CORE.get())
                && upper.m_61143_(SectCoreBlock.UPPER)
                && state.m_61143_(SectCoreBlock.f_54117_)
                == upper.m_61143_(SectCoreBlock.f_54117_);
    }

    public static void edit(ServerPlayer player, BlockPos pos, String dimension, String id, long revision,
                            String action, int x, int z, String name) {
        // The stamp is written before the edit runs, so rejected edits still start the 4-tick
        // window. With last=100, edits at 101 to 103 are ignored and 104 proceeds; a stored time
        // ahead of now fails the now >= last test, so that edit goes through.
        if (!valid(player, pos)) return;
        long now = player.m_284548_().m_46467_();
        CompoundTag transientTag = player.getPersistentData();
        long last = transientTag.m_128454_("SectTerritoryLastEdit");
        if (transientTag.m_128441_("SectTerritoryLastEdit") && now >= last && now - last < 4L) return;
        transientTag.m_128356_("SectTerritoryLastEdit", now);
        SectSavedData data = SectSavedData.get(player.m_284548_());
        // The snapshot is built after the edit so it shows the new state, with the result string
        // attached; a "dissolved" result also sends the player a chat message.
        String result = data.editTerritory(player, pos, dimension, id, revision, action, x, z, name);
        if ("dissolved".equals(result)) player.m_5661_(Component.m_237115_("sect_dashboard.result.dissolved"), false);
        CompoundTag snapshot = data.managementCoreSnapshot(player, pos);
        snapshot.m_128359_("Result", result);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SectCoreSnapshotPacket(snapshot));
    }

    /**
     * Same throttle as edit but with its own key and a 10-tick window, so opening and editing do
     * not block each other.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        if (!valid(player, pos)) return;
        long now = player.m_284548_().m_46467_();
        CompoundTag transientTag = player.getPersistentData();
        long last = transientTag.m_128454_("SectCoreLastOpen337");
        if (transientTag.m_128441_("SectCoreLastOpen337") && now >= last && now - last < 10L) return;
        transientTag.m_128356_("SectCoreLastOpen337", now);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SectCoreSnapshotPacket(SectSavedData.get(player.m_284548_())
                        .managementCoreSnapshot(player, pos)));
    }
}
