package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientLooseImmortalHooks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a cultivator at Tribulation Transcendence may become a loose immortal
 * instead of ascending; opens the screen where the player chooses.
 */
public final class OpenLooseImmortalChoicePacket {

    public OpenLooseImmortalChoicePacket() {
    }

    public static void encode(OpenLooseImmortalChoicePacket msg, FriendlyByteBuf buf) {
        // No payload.
    }

    public static OpenLooseImmortalChoicePacket decode(FriendlyByteBuf buf) {
        return new OpenLooseImmortalChoicePacket();
    }

    public static void handle(OpenLooseImmortalChoicePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientLooseImmortalHooks::openChoice));
        ctx.setPacketHandled(true);
    }
}
