/*
 * Carries a cultivator's favorability value and offer revision from the server to a client's open
 * WanderingCultivatorMenu. encode writes the four fields in a fixed order and decode reads them
 * back in that same order, so the two must change together. On the client, handle applies both
 * values only when the container id and the cultivator entity's UUID both match the message. A
 * packet for a menu that has closed or switched to another cultivator is dropped without any
 * effect.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * 把散修当前对本玩家的好感度与 offer revision 同步到客户端打开的散修菜单。
 */
public final class SyncCultivatorInteractionStatePacket {

    private final int containerId;
    private final UUID npcUuid;
    private final int favorability;
    private final int offerRevision;

    public SyncCultivatorInteractionStatePacket(int containerId, UUID npcUuid, int favorability, int offerRevision) {
        this.containerId = containerId;
        this.npcUuid = npcUuid;
        this.favorability = favorability;
        this.offerRevision = offerRevision;
    }

    public static void encode(SyncCultivatorInteractionStatePacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130077_(message.npcUuid);
        // favorability is written with writeInt while the other three ints use m_130130_; decode
        // reads them with readInt and m_130242_ in exactly these positions.
        buffer.writeInt(message.favorability);
        buffer.m_130130_(message.offerRevision);
    }

    public static SyncCultivatorInteractionStatePacket decode(FriendlyByteBuf buffer) {
        return new SyncCultivatorInteractionStatePacket(
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.readInt(),
                buffer.m_130242_()
        );
    }

    public static void handle(SyncCultivatorInteractionStatePacket message, java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork defers the menu update to the client's main thread, while setPacketHandled
        // below runs at once, before the queued work.
        context.enqueueWork(() -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null
                    || player.f_36096_.f_38840_ != message.containerId
                    || !(player.f_36096_ instanceof WanderingCultivatorMenu menu)
                    || menu.getCultivator() == null
                    || !menu.getCultivator().asEntity().m_20148_().equals(message.npcUuid)) {
                return;
            }
            menu.setViewerFavorability(message.favorability);
            menu.setOfferRevision(message.offerRevision);
        });
        context.setPacketHandled(true);
    }
}
