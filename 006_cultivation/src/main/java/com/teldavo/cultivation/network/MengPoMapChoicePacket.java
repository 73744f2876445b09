/*
 * Carries a client reply to a Meng Po map prompt, tied to that prompt by a nonce. One packet shape
 * holds three kinds of reply: a cancel, a pupil choice, or a coordinate choice with a pan flag.
 * The handler picks cancel first, then pupil, then coordinates.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.MengPoMapHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record MengPoMapChoicePacket(UUID nonce, int x, int z, boolean pan, boolean cancel,
                                    UUID pupil) {
    /**
     * Shorthand for a coordinate reply that is not a cancel and has no pupil.
     */
    public MengPoMapChoicePacket(UUID n, int x, int z, boolean pan) { this(n, x, z, pan, false); }
    public MengPoMapChoicePacket(UUID n, int x, int z, boolean pan, boolean cancel) {
        this(n, x, z, pan, cancel, null);
    }
    /**
     * Builds a pupil reply with zero coordinates and both flags false; the handler ignores the
     * coordinates on this path.
     */
    public static MengPoMapChoicePacket pupil(UUID n, UUID id) {
        return new MengPoMapChoicePacket(n, 0, 0, false, false, id);
    }
    public static void encode(MengPoMapChoicePacket p, FriendlyByteBuf b) {
        b.m_130077_(p.nonce); b.writeInt(p.x); b.writeInt(p.z); b.writeBoolean(p.pan);
        // The pupil is optional, so a presence flag comes before it and decode reads the UUID only
        // when that flag is true.
        b.writeBoolean(p.cancel); b.writeBoolean(p.pupil != null); if (p.pupil != null) b.m_130077_(p.pupil);
    }
    public static MengPoMapChoicePacket decode(FriendlyByteBuf b) {
        UUID nonce = b.m_130259_(); int x = b.readInt(), z = b.readInt();
        boolean pan = b.readBoolean(); boolean cancel = b.readBoolean();
        // Reads in encode's order; the trailing boolean decides whether a pupil UUID follows.
        return new MengPoMapChoicePacket(nonce, x, z, pan, cancel, b.readBoolean() ? b.m_130259_() : null);
    }
    public static void handle(MengPoMapChoicePacket m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> { if (c.getSender() == null) return;
            if (m.cancel) MengPoMapHandler.cancel(c.getSender(), m.nonce);
            else if (m.pupil != null) { if (!m.pan) MengPoMapHandler.choosePupil(c.getSender(), m.nonce, m.pupil); }
            else MengPoMapHandler.choose(c.getSender(), m.nonce, m.x, m.z, m.pan);
        });
        c.setPacketHandled(true);
    }
}
