package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: whether the local player has an immortal's dark vision (sees in the dark).
 * {@link #clientEnabled()} answers the client's lighting.
 */
public record SyncImmortalDarkVisionPacket(boolean enabled) {
    private static boolean shown;

    public static void encode(SyncImmortalDarkVisionPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    public static SyncImmortalDarkVisionPacket decode(FriendlyByteBuf buf) {
        return new SyncImmortalDarkVisionPacket(buf.readBoolean());
    }

    public static void handle(SyncImmortalDarkVisionPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> shown = msg.enabled));
        ctx.setPacketHandled(true);
    }

    /** Client side: whether the local player sees with dark vision. */
    public static boolean clientEnabled() {
        return shown;
    }
}
