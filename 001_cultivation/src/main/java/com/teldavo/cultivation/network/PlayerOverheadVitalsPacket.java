/*
 * Sends a player's overhead display state to clients: a visibility flag plus current and maximum
 * qi. handle passes all four values to PersonalSpiritShieldStatusClient.onPlayerVitalsSync, the
 * same client class that receives shield status syncs.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-authoritative visibility and qi values for a player's overhead vitals. */
public final class PlayerOverheadVitalsPacket {
    private final int entityId;
    private final boolean visible;
    /**
     * Qi is a long on both ends, and encode and decode use writeLong and readLong. Values beyond
     * the int range therefore arrive intact.
     */
    private final long currentQi;
    private final long maxQi;

    public PlayerOverheadVitalsPacket(int entityId, boolean visible, long currentQi, long maxQi) {
        this.entityId = entityId;
        this.visible = visible;
        this.currentQi = currentQi;
        this.maxQi = maxQi;
    }

    public static void encode(PlayerOverheadVitalsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.visible);
        buf.writeLong(msg.currentQi);
        buf.writeLong(msg.maxQi);
    }

    public static PlayerOverheadVitalsPacket decode(FriendlyByteBuf buf) {
        return new PlayerOverheadVitalsPacket(buf.m_130242_(), buf.readBoolean(), buf.readLong(), buf.readLong());
    }

    public static void handle(PlayerOverheadVitalsPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The work is queued to the main thread, and the client-only runner skips it entirely on a
        // dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PersonalSpiritShieldStatusClient.onPlayerVitalsSync(
                        msg.entityId,
                        msg.visible,
                        msg.currentQi,
                        msg.maxQi)));
        ctx.setPacketHandled(true);
    }
}
