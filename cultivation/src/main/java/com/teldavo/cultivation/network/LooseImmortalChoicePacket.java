package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.TribulationHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the player's answer to the loose-immortal offer. Accepting makes the player a
 * loose immortal with the next tribulation scheduled; declining fails the ascension: the realm is
 * demoted and the tribulation kills the player. Only a pending choice at Tribulation
 * Transcendence is answered, once (the flag is cleared before either branch).
 */
public record LooseImmortalChoicePacket(boolean becomeLooseImmortal) {

    public static void encode(LooseImmortalChoicePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.becomeLooseImmortal);
    }

    public static LooseImmortalChoicePacket decode(FriendlyByteBuf buf) {
        return new LooseImmortalChoicePacket(buf.readBoolean());
    }

    public static void handle(LooseImmortalChoicePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) resolve(player, msg.becomeLooseImmortal);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the answer; false when no choice was pending. */
    public static boolean resolve(ServerPlayer player, boolean becomeLooseImmortal) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isLooseImmortalChoicePending() || data.getRealm() != Realm.TRIBULATION_TRANSCENDENCE) {
            return false;
        }
        data.setLooseImmortalChoicePending(false);
        if (becomeLooseImmortal) {
            data.becomeLooseImmortal(LooseImmortalBonusHelper.nextTribulationTick(player.m_9236_().m_46467_()));
            CapabilityEvents.syncToClient(player);
            return true;
        }
        data.demoteOnFailure();
        CapabilityEvents.syncToClient(player);
        player.m_21153_(0f);
        player.m_6667_(TribulationHandler.createTribulationSource(player.m_284548_()));
        return true;
    }
}
