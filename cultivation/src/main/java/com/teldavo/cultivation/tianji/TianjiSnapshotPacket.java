package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.client.screen.TianjiClient;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a Tianji snapshot. Kind 0 carries a session for the open screen, kind 1 a
 * page, kind 2 an event notice; {@link TianjiClient#receive} reads the tag by kind.
 */
public record TianjiSnapshotPacket(int kind, CompoundTag data) {

    public static void encode(TianjiSnapshotPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.kind);
        buf.m_130079_(msg.data);
    }

    public static TianjiSnapshotPacket decode(FriendlyByteBuf buf) {
        int kind = buf.m_130242_();
        CompoundTag tag = buf.m_130260_();
        return new TianjiSnapshotPacket(kind, tag == null ? new CompoundTag() : tag);
    }

    public static void handle(TianjiSnapshotPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TianjiClient.receive(msg)));
        ctx.setPacketHandled(true);
    }
}
