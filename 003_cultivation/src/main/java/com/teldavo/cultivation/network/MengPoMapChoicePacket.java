/*
 * Carries a client's map choice or cancellation, identified by a nonce, to the server, which
 * routes it to MengPoMapHandler on the main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.MengPoMapHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record MengPoMapChoicePacket(UUID nonce, int x, int z, boolean pan, boolean cancel) {
    /**
     * Shorter constructor for a choice, with cancel set to false.
     */
    public MengPoMapChoicePacket(UUID nonce, int x, int z, boolean pan) {
        this(nonce, x, z, pan, false);
    }

    public static void encode(MengPoMapChoicePacket m, FriendlyByteBuf b) {
        b.m_130077_(m.nonce);b.writeInt(m.x);b.writeInt(m.z);b.writeBoolean(m.pan);b.writeBoolean(m.cancel);
    }

    public static MengPoMapChoicePacket decode(FriendlyByteBuf b) {
        return new MengPoMapChoicePacket(b.m_130259_(),b.readInt(),b.readInt(),b.readBoolean(),b.readBoolean());
    }

    public static void handle(MengPoMapChoicePacket m, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get();
        c.enqueueWork(() -> {
            // Ignored when there is no sending player. With cancel set only the nonce is used;
            // otherwise x, z and pan go to choose.
            if (c.getSender() != null) {
                if (m.cancel) MengPoMapHandler.cancel(c.getSender(), m.nonce);
                else MengPoMapHandler.choose(c.getSender(), m.nonce, m.x, m.z, m.pan);
            }
        });
        c.setPacketHandled(true);
    }
}
