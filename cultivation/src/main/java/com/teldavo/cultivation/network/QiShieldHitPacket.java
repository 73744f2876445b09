package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the local player's qi shield took a hit and absorbed this much damage, for the
 * shield's hit indicator. The client remembers when the last hit came and how much it absorbed.
 */
public record QiShieldHitPacket(float absorbed) {
    private static long lastHitTick = Long.MIN_VALUE;
    private static float lastAbsorbed;

    public static void encode(QiShieldHitPacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.absorbed);
    }

    public static QiShieldHitPacket decode(FriendlyByteBuf buf) {
        return new QiShieldHitPacket(buf.readFloat());
    }

    public static void handle(QiShieldHitPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            lastHitTick = level.m_46467_();
            lastAbsorbed = Math.max(0.0F, msg.absorbed);
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: game ticks since the last shield hit, or -1 when there was none in this level. */
    public static long ticksSinceHit() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || lastHitTick == Long.MIN_VALUE) return -1L;
        long elapsed = level.m_46467_() - lastHitTick;
        if (elapsed < 0L) {
            lastHitTick = Long.MIN_VALUE;
            return -1L;
        }
        return elapsed;
    }

    /** Client side: damage the last hit's shield absorbed. */
    public static float lastAbsorbed() {
        return lastAbsorbed;
    }
}
