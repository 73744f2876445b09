package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: how far the local player's soul hook has pulled (ticks done of the total; a
 * total of 0 ends it), for the soul-hook progress bar. {@link #fraction()} answers the HUD.
 */
public record SoulHookProgressPacket(int progressTicks, int totalTicks) {
    private static int progress;
    private static int total;

    public static void encode(SoulHookProgressPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.progressTicks);
        buf.m_130130_(msg.totalTicks);
    }

    public static SoulHookProgressPacket decode(FriendlyByteBuf buf) {
        return new SoulHookProgressPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SoulHookProgressPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            total = Math.max(0, msg.totalTicks);
            progress = Math.max(0, Math.min(msg.progressTicks, total));
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: whether a soul hook is in progress. */
    public static boolean active() {
        return total > 0;
    }

    /** Client side: the share of the hook done, from 0 to 1 (0 when none is in progress). */
    public static float fraction() {
        return total > 0 ? (float) progress / total : 0.0F;
    }
}
