package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a snapshot of the sect protection domes around the player, which the client
 * keeps for drawing them; {@link #latest()} answers the dome renderer.
 */
public record SyncDomePacket(CompoundTag snapshot) {
    /** Client side: the last snapshot received (empty before the first). */
    private static CompoundTag latest = new CompoundTag();

    public static void encode(SyncDomePacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.snapshot);
    }

    public static SyncDomePacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        return new SyncDomePacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SyncDomePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> latest = msg.snapshot));
        ctx.setPacketHandled(true);
    }

    /** Client side: the last snapshot received. */
    public static CompoundTag latest() {
        return latest;
    }
}
