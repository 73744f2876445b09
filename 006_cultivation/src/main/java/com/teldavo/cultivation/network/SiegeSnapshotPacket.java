/*
 * Server-to-client siege menu state. It is applied only to the menu the receiving player currently
 * has open.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.siege.SiegeMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SiegeSnapshotPacket(int menu, UUID identity, CompoundTag state) {
    public static void encode(SiegeSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.menu);
        buffer.m_130077_(packet.identity);
        buffer.m_130079_(packet.state);
    }

    public static SiegeSnapshotPacket decode(FriendlyByteBuf buffer) {
        return new SiegeSnapshotPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130260_());
    }

    public static void handle(SiegeSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            var player = Minecraft.m_91087_().f_91074_;
            // The state is applied only when the open menu is a SiegeMenu whose f_38840_ equals
            // the packet's menu id and whose identity matches. A snapshot meant for a menu that
            // has since closed or been replaced is dropped.
            if (player != null && player.f_36096_ instanceof SiegeMenu menu
                    && menu.f_38840_ == packet.menu && menu.identity.equals(packet.identity)
                    && packet.state != null) {
                menu.accept(packet.state);
            }
        }));
        context.setPacketHandled(true);
    }
}
