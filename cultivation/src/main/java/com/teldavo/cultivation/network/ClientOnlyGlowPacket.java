package com.teldavo.cultivation.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server to client: makes some entities glow for one player only (a divine-sense reveal, a soul
 * mark). Only entity ids go over the wire and only to that player; the server never sets the glow.
 * The client remembers until which game tick each id glows; {@link #isGlowing(int)} answers the
 * outline render.
 */
public class ClientOnlyGlowPacket {
    /** Most ids one packet carries. */
    static final int MAX_ENTITIES = 512;
    /** Client side: entity id to the game tick its glow ends. */
    private static final Map<Integer, Long> GLOW_UNTIL = new HashMap<>();

    private final List<Integer> entityIds;
    private final int durationTicks;

    public ClientOnlyGlowPacket(List<Integer> entityIds, int durationTicks) {
        this.entityIds = List.copyOf(entityIds.size() > MAX_ENTITIES ? entityIds.subList(0, MAX_ENTITIES) : entityIds);
        this.durationTicks = durationTicks;
    }

    /** Sends one glowing entity to this player. */
    public static void send(ServerPlayer player, int entityId, int durationTicks) {
        send(player, List.of(entityId), durationTicks);
    }

    /** Sends the glowing entities to this player; nothing is sent for an empty list. */
    public static void send(ServerPlayer player, Collection<Integer> entityIds, int durationTicks) {
        if (player == null || entityIds == null || entityIds.isEmpty() || durationTicks <= 0) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientOnlyGlowPacket(new ArrayList<>(entityIds), durationTicks));
    }

    public List<Integer> entityIds() {
        return entityIds;
    }

    public int durationTicks() {
        return durationTicks;
    }

    public static void encode(ClientOnlyGlowPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityIds.size());
        for (int id : msg.entityIds) buf.m_130130_(id);
        buf.m_130130_(msg.durationTicks);
    }

    public static ClientOnlyGlowPacket decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_ENTITIES) throw new IllegalArgumentException("Too many glowing entities: " + count);
        List<Integer> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) ids.add(buf.m_130242_());
        return new ClientOnlyGlowPacket(ids, buf.m_130242_());
    }

    public static void handle(ClientOnlyGlowPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            long until = level.m_46467_() + msg.durationTicks;
            for (int id : msg.entityIds) GLOW_UNTIL.merge(id, until, Math::max);
        }));
        ctx.setPacketHandled(true);
    }

    /** Client side: whether this entity glows for the local player now. */
    public static boolean isGlowing(int entityId) {
        Long until = GLOW_UNTIL.get(entityId);
        if (until == null) return false;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || level.m_46467_() >= until) {
            GLOW_UNTIL.remove(entityId);
            return false;
        }
        return true;
    }
}
