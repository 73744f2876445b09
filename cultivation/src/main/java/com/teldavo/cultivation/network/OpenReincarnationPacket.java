package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientReincarnationHooks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: asks the player in the underworld to choose between reincarnating and
 * departing; opens the reincarnation screen (once, however often it is asked).
 */
public final class OpenReincarnationPacket {

    public OpenReincarnationPacket() {
    }

    public static void encode(OpenReincarnationPacket msg, FriendlyByteBuf buf) {
        // No payload.
    }

    public static OpenReincarnationPacket decode(FriendlyByteBuf buf) {
        return new OpenReincarnationPacket();
    }

    public static void handle(OpenReincarnationPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientReincarnationHooks.open()));
        ctx.setPacketHandled(true);
    }
}
