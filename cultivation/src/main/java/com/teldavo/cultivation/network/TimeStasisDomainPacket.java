package com.teldavo.cultivation.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a time-stasis domain opened around its caster (centre, radius, how long), or
 * closed with a duration of 0. The client keeps the open domains until they end;
 * {@link #activeDomains()} lists them for the domain's visual.
 */
public record TimeStasisDomainPacket(int casterId, double x, double y, double z, float radius, int durationTicks) {
    /** Client side: the caster's domain and the game tick it ends. */
    private static final Map<Integer, Domain> DOMAINS = new HashMap<>();

    /** An open domain as the client draws it. */
    public record Domain(int casterId, double x, double y, double z, float radius, long until) {
    }

    public static void encode(TimeStasisDomainPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.casterId);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.radius);
        buf.m_130130_(msg.durationTicks);
    }

    public static TimeStasisDomainPacket decode(FriendlyByteBuf buf) {
        return new TimeStasisDomainPacket(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.m_130242_());
    }

    public static void handle(TimeStasisDomainPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null || msg.durationTicks <= 0) {
                DOMAINS.remove(msg.casterId);
                return;
            }
            DOMAINS.put(msg.casterId, new Domain(msg.casterId, msg.x, msg.y, msg.z, msg.radius,
                    level.m_46467_() + msg.durationTicks));
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: the domains still open now (ended ones are dropped). */
    public static List<Domain> activeDomains() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            DOMAINS.clear();
            return List.of();
        }
        long now = level.m_46467_();
        DOMAINS.values().removeIf(domain -> now >= domain.until());
        return new ArrayList<>(DOMAINS.values());
    }
}
