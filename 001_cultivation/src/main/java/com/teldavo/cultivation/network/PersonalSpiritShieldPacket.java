/*
 * Carries a one-off shield hit effect from the server to clients. It holds the target entity id, a
 * hit normal as three floats, an intensity, a duration in ticks and a shockwave flag. encode and
 * decode write and read these seven values in one fixed order. The public accessors let the client
 * visual handler read the whole message it is given. handle does nothing on a dedicated server.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.PersonalSpiritShieldVisualHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 护盾视觉脉冲，交给客户端的视觉处理器。 */
public class PersonalSpiritShieldPacket {
    private final int entityId;
    /**
     * The normal components are sent exactly as given; nothing in this class normalizes them.
     */
    private final float normalX;
    private final float normalY;
    private final float normalZ;
    private final float intensity;
    private final int durationTicks;
    private final boolean shockwave;

    public PersonalSpiritShieldPacket(int entityId, float normalX, float normalY,
            float normalZ, float intensity, int durationTicks, boolean shockwave) {
        this.entityId = entityId;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
        this.intensity = intensity;
        this.durationTicks = durationTicks;
        this.shockwave = shockwave;
    }

    /**
     * This field order is the wire format. If it changes without the same change in decode, every
     * later value is misread.
     */
    public static void encode(PersonalSpiritShieldPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeFloat(msg.normalX);
        buf.writeFloat(msg.normalY);
        buf.writeFloat(msg.normalZ);
        buf.writeFloat(msg.intensity);
        buf.m_130130_(msg.durationTicks);
        buf.writeBoolean(msg.shockwave);
    }

    public static PersonalSpiritShieldPacket decode(FriendlyByteBuf buf) {
        // Arguments are read in constructor order, which matches the write order in encode.
        return new PersonalSpiritShieldPacket(buf.m_130242_(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.m_130242_(), buf.readBoolean());
    }

    public int entityId() {
        return entityId;
    }

    public float normalX() {
        return normalX;
    }

    public float normalY() {
        return normalY;
    }

    public float normalZ() {
        return normalZ;
    }

    public float intensity() {
        return intensity;
    }

    public int durationTicks() {
        return durationTicks;
    }

    public boolean shockwave() {
        return shockwave;
    }

    public static void handle(PersonalSpiritShieldPacket msg,
            Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // unsafeRunWhenOn runs the inner supplier only on the client side. The nested lambda keeps
        // the client handler class from being loaded on a server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PersonalSpiritShieldVisualHandler
                        .onShieldPulse(msg)));
        ctx.setPacketHandled(true);
    }
}
