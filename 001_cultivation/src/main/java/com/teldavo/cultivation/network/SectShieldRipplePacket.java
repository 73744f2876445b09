/*
 * Server-to-client notice that a sect shield was hit at a block position, with a ripple radius.
 * handle passes the position and radius to ClientShieldRippleHandler.onHit, on clients only.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientShieldRippleHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SectShieldRipplePacket {
    private final BlockPos hitPos;
    private final int radius;

    public SectShieldRipplePacket(BlockPos hitPos) {
        this(hitPos, 2);
    }

    /**
     * Radius is clamped to 1..4, and the one-argument constructor uses 2. Because decode also
     * builds through this constructor, a received 7 becomes 4 and a received 0 becomes 1.
     */
    public SectShieldRipplePacket(BlockPos hitPos, int radius) {
        this.hitPos = hitPos;
        this.radius = Math.max(1, Math.min(4, radius));
    }

    public static void encode(SectShieldRipplePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.hitPos);
        buf.m_130130_(msg.radius);
    }

    public static SectShieldRipplePacket decode(FriendlyByteBuf buf) {
        return new SectShieldRipplePacket(buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(SectShieldRipplePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientShieldRippleHandler.onHit(msg.hitPos, msg.radius)));
        ctx.setPacketHandled(true);
    }
}
