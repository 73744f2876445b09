package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: whether a player is in soul state (out of the body), for the players who
 * see them. A player's own client learns it with the full cultivation sync; other clients keep it
 * on that player's capability, which the renderers read (data.isSoulState()).
 */
public record SoulStatePacket(int entityId, boolean soulState) {

    public static void encode(SoulStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.soulState);
    }

    public static SoulStatePacket decode(FriendlyByteBuf buf) {
        return new SoulStatePacket(buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(SoulStatePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            Entity entity = level.m_6815_(msg.entityId);
            if (entity instanceof Player player) {
                CultivationCapability.get(player).ifPresent(data -> data.setSoulState(msg.soulState));
            }
        }));
        ctx.setPacketHandled(true);
    }
}
