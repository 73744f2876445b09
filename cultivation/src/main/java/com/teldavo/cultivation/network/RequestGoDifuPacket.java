package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server, the last message of the reincarnation flow: a player whose reincarnation
 * choice is still pending but who is no longer in Difu asks to go back there, where
 * ReincarnationManager takes the answer. The trip goes through MengPoTravelHandler, landing near
 * Difu's centre.
 */
public class RequestGoDifuPacket {
    /** Height asked for at Difu's centre; the travel handler lands near it. */
    static final double LANDING_Y = 64.0D;

    public RequestGoDifuPacket() {}

    public static void encode(RequestGoDifuPacket msg, FriendlyByteBuf buf) {
        // no fields
    }

    public static RequestGoDifuPacket decode(FriendlyByteBuf buf) {
        return new RequestGoDifuPacket();
    }

    public static void handle(RequestGoDifuPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> go(ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    /** Returns whether a trip to Difu was started. */
    static boolean go(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return false;
        if (player.m_9236_().m_46472_() == ModDimensions.DIFU) return false;
        boolean pending = CultivationCapability.get(player).map(data -> data.isReincarnationPending()).orElse(false);
        if (!pending || MengPoTravelHandler.isPending(player)) return false;
        ServerLevel difu = player.m_20194_().m_129880_(ModDimensions.DIFU);
        if (difu == null) return false;
        return MengPoTravelHandler.request(player, difu, new Vec3(0.5D, LANDING_Y, 0.5D), true);
    }
}
