package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the sect screen's same-sect immunity switch. With {@code immune} false the
 * member may start fights with fellow members. The screen is sent again so it shows the result.
 */
public record SetSectFriendlyFirePacket(boolean immune, int targetEntityId) {

    public static void encode(SetSectFriendlyFirePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.immune);
        buf.m_130130_(msg.targetEntityId);
    }

    public static SetSectFriendlyFirePacket decode(FriendlyByteBuf buf) {
        return new SetSectFriendlyFirePacket(buf.readBoolean(), buf.m_130242_());
    }

    public static void handle(SetSectFriendlyFirePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            SectSavedData.get(player.m_284548_()).setSameSectImmunity(player, msg.immune);
            RequestSectScreenPacket.sendScreen(player, msg.targetEntityId);
        });
        ctx.setPacketHandled(true);
    }
}
