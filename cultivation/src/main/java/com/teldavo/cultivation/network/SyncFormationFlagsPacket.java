package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a snapshot of the flags linked to the formation core whose menu the player has
 * open (FormationMenu.writeFlags: positions, kinds, tiers and radii), which the client keeps;
 * {@link #latest()} answers the client's FormationMenu.
 */
public record SyncFormationFlagsPacket(CompoundTag snapshot) {
    /** Client side: the last snapshot received (empty before the first). */
    private static CompoundTag latest = new CompoundTag();

    public static void encode(SyncFormationFlagsPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.snapshot);
    }

    public static SyncFormationFlagsPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        return new SyncFormationFlagsPacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SyncFormationFlagsPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> latest = msg.snapshot));
        ctx.setPacketHandled(true);
    }

    /** Client side: the last snapshot received. */
    public static CompoundTag latest() {
        return latest;
    }
}
