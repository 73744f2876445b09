package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DharmaBodyClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: shows or hides an entity's manifested dharma body. Sent to everyone tracking
 * the entity (and the entity itself) when it changes, and to one viewer when it starts tracking.
 * The client keeps the shells in {@link DharmaBodyClientEffects}.
 */
public class DharmaBodyManifestationPacket {
    private final boolean active;
    private final int entityId;
    /** Ticks since the manifestation began, so a late viewer joins the animation where it is. */
    private final int presentationAgeTicks;
    private final int visualSeed;
    /** When hiding: fade out instead of vanishing at once. */
    private final boolean fadeOut;
    private final float presentationScale;
    private final float manifestationYaw;

    public DharmaBodyManifestationPacket(boolean active, int entityId, int presentationAgeTicks, int visualSeed,
                                         boolean fadeOut, float presentationScale, float manifestationYaw) {
        this.active = active;
        this.entityId = entityId;
        this.presentationAgeTicks = presentationAgeTicks;
        this.visualSeed = visualSeed;
        this.fadeOut = fadeOut;
        this.presentationScale = presentationScale;
        this.manifestationYaw = manifestationYaw;
    }

    public static void encode(DharmaBodyManifestationPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.m_130130_(msg.entityId);
        buf.m_130130_(msg.presentationAgeTicks);
        buf.writeInt(msg.visualSeed);
        buf.writeBoolean(msg.fadeOut);
        buf.writeFloat(msg.presentationScale);
        buf.writeFloat(msg.manifestationYaw);
    }

    public static DharmaBodyManifestationPacket decode(FriendlyByteBuf buf) {
        return new DharmaBodyManifestationPacket(buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.readInt(),
                buf.readBoolean(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(DharmaBodyManifestationPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                DharmaBodyClientEffects.onSync(msg.active, msg.entityId, msg.presentationAgeTicks, msg.visualSeed,
                        msg.fadeOut, msg.presentationScale, msg.manifestationYaw)));
        ctx.setPacketHandled(true);
    }
}
