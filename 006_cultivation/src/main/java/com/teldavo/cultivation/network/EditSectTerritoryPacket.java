/*
 * Client-to-server sect territory edit: a block position, dimension and id strings, a revision, an
 * action string, x and z, and a name. All of it is forwarded with the sender to
 * SectCoreService.edit on the main thread. String limits are 128 for dimension and id, 16 for
 * action and 48 for name, identical in encode and decode.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectCoreService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record EditSectTerritoryPacket(BlockPos pos, String dimension, String id, long revision, String action, int x,
        int z, String name) {
    public static void encode(EditSectTerritoryPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.pos);
        buffer.m_130072_(packet.dimension, 128);
        buffer.m_130072_(packet.id, 128);
        buffer.writeLong(packet.revision);
        buffer.m_130072_(packet.action, 16);
        buffer.writeInt(packet.x);
        buffer.writeInt(packet.z);
        buffer.m_130072_(packet.name, 48);
    }
    public static EditSectTerritoryPacket decode(FriendlyByteBuf buffer) {
        return new EditSectTerritoryPacket(buffer.m_130135_(), buffer.m_130136_(128), buffer.m_130136_(128),
                buffer.readLong(), buffer.m_130136_(16), buffer.readInt(), buffer.readInt(), buffer.m_130136_(48));
    }
    public static void handle(EditSectTerritoryPacket packet, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        // Every field, revision included, is handed over unchanged; the packet itself performs no
        // checks.
        ctx.enqueueWork(() -> SectCoreService.edit(ctx.getSender(), packet.pos, packet.dimension, packet.id,
                packet.revision, packet.action, packet.x, packet.z, packet.name));
        ctx.setPacketHandled(true);
    }
}
