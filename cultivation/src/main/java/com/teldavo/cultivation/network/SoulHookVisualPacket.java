package com.teldavo.cultivation.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a soul hook links a caster to its target, or the link ends. The client keeps
 * each caster's hooked target; {@link #hookedTarget(int)} answers the chain's renderer.
 */
public record SoulHookVisualPacket(int casterId, int targetId, boolean active) {
    /** Client side: caster entity id to the hooked target's id. */
    private static final Map<Integer, Integer> LINKS = new HashMap<>();

    public static void encode(SoulHookVisualPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.casterId);
        buf.m_130130_(msg.targetId);
        buf.writeBoolean(msg.active);
    }

    public static SoulHookVisualPacket decode(FriendlyByteBuf buf) {
        return new SoulHookVisualPacket(buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(SoulHookVisualPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (msg.active) LINKS.put(msg.casterId, msg.targetId);
            else LINKS.remove(msg.casterId);
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: the id of the target this caster has hooked, or -1. */
    public static int hookedTarget(int casterId) {
        return LINKS.getOrDefault(casterId, -1);
    }
}
