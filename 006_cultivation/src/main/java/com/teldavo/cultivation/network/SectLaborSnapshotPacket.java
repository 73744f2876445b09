/*
 * Delivers a server-built CompoundTag to the client and routes it to the matching screen or HUD by
 * its kind string. The labor, member-command and treasury handlers here all reply with it, each
 * with its own kind, and pass the request id from the client's packet back unchanged. decode
 * substitutes an empty tag when the buffer yields null, so every receiver gets a non-null tag.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.SectPartyHud;
import com.teldavo.cultivation.client.screen.SectDuelInvitationScreen;
import com.teldavo.cultivation.client.screen.SectDuelScreen;
import com.teldavo.cultivation.client.screen.SectFacilitiesScreen;
import com.teldavo.cultivation.client.screen.SectMemberCommandScreen;
import com.teldavo.cultivation.client.screen.SectMiningScreen;
import com.teldavo.cultivation.client.screen.SectTowerTrialScreen;
import com.teldavo.cultivation.client.screen.SectTrainingScreen;
import com.teldavo.cultivation.client.screen.SectTreasuryExchangeScreen;
import com.teldavo.cultivation.client.screen.SectWorkSkillsScreen;
import com.teldavo.cultivation.client.screen.SectWorkforceScreen;
import com.teldavo.cultivation.client.screen.SectWorkshopOrderScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SectLaborSnapshotPacket(UUID request, String kind, CompoundTag data) {
    public static void encode(SectLaborSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.request);
        // Kind is capped at 8 characters here and in decode. Since "duelopen", "training" and
        // "facility" already use all 8, a longer kind needs both limits raised.
        buffer.m_130072_(packet.kind, 8);
        buffer.m_130079_(packet.data);
    }

    public static SectLaborSnapshotPacket decode(FriendlyByteBuf buffer) {
        UUID request = buffer.m_130259_();
        String kind = buffer.m_130136_(8);
        CompoundTag data = buffer.m_130260_();
        return new SectLaborSnapshotPacket(request, kind, data == null ? new CompoundTag() : data);
    }

    public static void handle(SectLaborSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor runs the body only on the client dist, so a dedicated server never touches
        // the screen classes. Kinds are compared exactly, and a kind with no branch is dropped
        // without error. The "duelopen" and "party" branches pass only the tag, without the
        // request id.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (packet.kind.equals("duelopen")) SectDuelInvitationScreen.open(packet.data);
            else if (packet.kind.equals("command")) SectMemberCommandScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("party")) SectPartyHud.receive(packet.data);
            else if (packet.kind.equals("treasury"))
                SectTreasuryExchangeScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("training"))
                SectTrainingScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("trial"))
                SectTowerTrialScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("duel"))
                SectDuelScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("orders"))
                SectWorkshopOrderScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("mine"))
                SectMiningScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("facility"))
                SectFacilitiesScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("skills"))
                SectWorkSkillsScreen.receive(packet.request, packet.data);
            else if (packet.kind.equals("pay")) SectWorkforceScreen.receive(packet.request, packet.data);
        }));
        context.setPacketHandled(true);
    }
}
