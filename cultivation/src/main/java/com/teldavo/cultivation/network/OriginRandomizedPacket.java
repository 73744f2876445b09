package com.teldavo.cultivation.network;

import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client, the second half of the origin pair (after ChooseOriginPacket): the card the
 * server drew, as ids of the origin (identity), spirit root and physique. The client keeps it for
 * the draw screen: {@link #latest()}.
 */
public record OriginRandomizedPacket(String identityId, String spiritRootId, String physiqueId) {
    static final int MAX_ID_LENGTH = 64;

    /** Client side: the last card received (null before the first, and after a new open). */
    private static OriginRandomizedPacket latest;

    public OriginRandomizedPacket {
        identityId = identityId == null ? "" : identityId;
        spiritRootId = spiritRootId == null ? "" : spiritRootId;
        physiqueId = physiqueId == null ? "" : physiqueId;
    }

    public static void encode(OriginRandomizedPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.identityId, MAX_ID_LENGTH);
        buf.m_130072_(msg.spiritRootId, MAX_ID_LENGTH);
        buf.m_130072_(msg.physiqueId, MAX_ID_LENGTH);
    }

    public static OriginRandomizedPacket decode(FriendlyByteBuf buf) {
        return new OriginRandomizedPacket(buf.m_130136_(MAX_ID_LENGTH), buf.m_130136_(MAX_ID_LENGTH),
                buf.m_130136_(MAX_ID_LENGTH));
    }

    public static void handle(OriginRandomizedPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> latest = msg));
        ctx.setPacketHandled(true);
    }

    /** Client side: the last card received. */
    public static OriginRandomizedPacket latest() {
        return latest;
    }

    static void clearLatest() {
        latest = null;
    }
}
