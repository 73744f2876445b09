package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.IdentityDrawHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the origin chosen on the origin screen, or a request for a random draw. With
 * {@code reconfigure} the choice replaces an existing origin (the reconfiguration token). Race,
 * bloodline and innate origin are empty when the screen does not offer them.
 * {@link IdentityDrawHandler} decides what is allowed (for example no custom origin while the
 * server forces random origins).
 */
public record ChooseOriginPacket(boolean random, String identityId, String spiritRootId, String physiqueId,
                                 boolean reconfigure, String raceId, String bloodlineId, String innateOriginId) {
    static final int MAX_ID_LENGTH = 64;

    public ChooseOriginPacket(boolean random, String identityId, String spiritRootId, String physiqueId,
                              boolean reconfigure) {
        this(random, identityId, spiritRootId, physiqueId, reconfigure, "", "", "");
    }

    public ChooseOriginPacket {
        identityId = identityId == null ? "" : identityId;
        spiritRootId = spiritRootId == null ? "" : spiritRootId;
        physiqueId = physiqueId == null ? "" : physiqueId;
        raceId = raceId == null ? "" : raceId;
        bloodlineId = bloodlineId == null ? "" : bloodlineId;
        innateOriginId = innateOriginId == null ? "" : innateOriginId;
    }

    public static void encode(ChooseOriginPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.random);
        buf.m_130072_(msg.identityId, MAX_ID_LENGTH);
        buf.m_130072_(msg.spiritRootId, MAX_ID_LENGTH);
        buf.m_130072_(msg.physiqueId, MAX_ID_LENGTH);
        buf.writeBoolean(msg.reconfigure);
        buf.m_130072_(msg.raceId, MAX_ID_LENGTH);
        buf.m_130072_(msg.bloodlineId, MAX_ID_LENGTH);
        buf.m_130072_(msg.innateOriginId, MAX_ID_LENGTH);
    }

    public static ChooseOriginPacket decode(FriendlyByteBuf buf) {
        return new ChooseOriginPacket(buf.readBoolean(), buf.m_130136_(MAX_ID_LENGTH), buf.m_130136_(MAX_ID_LENGTH),
                buf.m_130136_(MAX_ID_LENGTH), buf.readBoolean(), buf.m_130136_(MAX_ID_LENGTH),
                buf.m_130136_(MAX_ID_LENGTH), buf.m_130136_(MAX_ID_LENGTH));
    }

    public static void handle(ChooseOriginPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (msg.raceId.isEmpty()) {
                IdentityDrawHandler.handleChooseOrigin(player, msg.random, msg.identityId, msg.spiritRootId,
                        msg.physiqueId, msg.reconfigure);
            } else {
                IdentityDrawHandler.handleChooseOriginV2(player, msg.random, msg.identityId, msg.spiritRootId,
                        msg.physiqueId, msg.reconfigure, msg.raceId, msg.bloodlineId, msg.innateOriginId);
            }
        });
        ctx.setPacketHandled(true);
    }
}
