/*
 * Tells a client to guide the player toward a target block position for a number of ticks, through
 * ClientSectTokenGuide.onGuide. The constructor normalizes both values. decode also goes through
 * it, so the client sees the same normalized data.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientSectTokenGuide;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SectTokenGuidePacket {
    private final BlockPos targetPos;
    private final int durationTicks;

    public SectTokenGuidePacket(BlockPos targetPos, int durationTicks) {
        // A null target is replaced by BlockPos.f_121853_; otherwise m_7949_ is applied to the
        // given position.
        this.targetPos = targetPos == null ? BlockPos.f_121853_ : targetPos.m_7949_();
        // Duration is at least 1, so 0 or -20 both become 1.
        this.durationTicks = Math.max(1, durationTicks);
    }

    public static void encode(SectTokenGuidePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.targetPos);
        buf.m_130130_(msg.durationTicks);
    }

    public static SectTokenGuidePacket decode(FriendlyByteBuf buf) {
        return new SectTokenGuidePacket(buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(SectTokenGuidePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSectTokenGuide.onGuide(msg.targetPos, msg.durationTicks)));
        ctx.setPacketHandled(true);
    }
}
