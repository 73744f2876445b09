/*
 * Sends a fixed set of cultivation-book action packets through one packet while a maid's
 * cultivation menu is open. On the client, wrap encodes the inner packet with that packet's own
 * encoder into bytes tagged with a kind number. On the server, apply checks that the sender's open
 * menu is the one the packet names and then passes kind and bytes to MaidBookActions. The kind
 * numbers go through unchanged, so they must agree with what MaidBookActions reads.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.compat.maid.MaidBookActions;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;

import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record MaidBookActionPacket(int entityId, UUID uuid, int containerId, int kind, byte[] payload) {
    /**
     * Applied in wrap before sending and again as the read limit in decode.
     */
    private static final int MAX_PAYLOAD = 30_000;

    /**
     * Returns null for an inner packet type not listed or for a payload over MAX_PAYLOAD. Kinds 0
     * to 15 follow the branch order, so a ToggleSpellPacket is kind 4. SedimentationPacket writes
     * no fields, so its payload is empty.
     */
    public static MaidBookActionPacket wrap(MaidCultivationMenu menu, Object packet) {
        // The temporary buffer is released in the finally block on every return, including the
        // null ones.
        FriendlyByteBuf payload = new FriendlyByteBuf(Unpooled.buffer());
        try {
            int kind; if (packet instanceof EquipTechniquePacket m) { kind = 0; EquipTechniquePacket.encode(m, payload); }
            else if (packet instanceof TechniqueSlotActionPacket m) { kind = 1; TechniqueSlotActionPacket.encode(m, payload); }
            else if (packet instanceof EquipSpellPacket m) { kind = 2; EquipSpellPacket.encode(m, payload); }
            else if (packet instanceof InsertSpellWheelSlotPacket m) { kind = 3; InsertSpellWheelSlotPacket.encode(m, payload); }
            else if (packet instanceof ToggleSpellPacket m) { kind = 4; ToggleSpellPacket.encode(m, payload); }
            else if (packet instanceof SetEscapeWheelSlotPacket m) { kind = 5; SetEscapeWheelSlotPacket.encode(m, payload); }
            else if (packet instanceof EquipEscapeTechniquePacket m) { kind = 6; EquipEscapeTechniquePacket.encode(m, payload); }
            else if (packet instanceof SelectSpellWheelPagePacket m) { kind = 7; SelectSpellWheelPagePacket.encode(m, payload); }
            else if (packet instanceof SetCultivationNamePacket m) { kind = 8; SetCultivationNamePacket.encode(m, payload); }
            else if (packet instanceof SpendZhenyuanPacket m) { kind = 9; SpendZhenyuanPacket.encode(m, payload); }
            else if (packet instanceof SetSpellTerrainDestructionPacket m) { kind = 10; SetSpellTerrainDestructionPacket.encode(m, payload); }
            else if (packet instanceof ToggleBonusCategoryPacket m) { kind = 11; ToggleBonusCategoryPacket.encode(m, payload); }
            else if (packet instanceof SetBonusCategoryIntensityPacket m) { kind = 12; SetBonusCategoryIntensityPacket.encode(m, payload); }
            else if (packet instanceof EquipmentSlotActionPacket m) { kind = 13; EquipmentSlotActionPacket.encode(m, payload); }
            else if (packet instanceof CycleGenderPacket m) { kind = 14; CycleGenderPacket.encode(m, payload); }
            else if (packet instanceof SedimentationPacket) { kind = 15; }
            else return null;
            if (payload.readableBytes() > MAX_PAYLOAD) return null;
            // The bytes are copied out before the finally block releases the buffer.
            byte[] bytes = new byte[payload.readableBytes()]; payload.readBytes(bytes);
            return new MaidBookActionPacket(menu.entityId, menu.entityUuid, menu.f_38840_, kind, bytes);
        } finally { payload.release(); }
    }

    /** Use only on the physical client. */
    public static boolean send(MaidCultivationMenu menu, Object packet) {
        // When wrap returns null nothing is sent, and the false result tells the caller so.
        MaidBookActionPacket proxy = wrap(menu, packet);
        if (proxy != null) ModNetwork.CHANNEL.sendToServer(proxy);
        return proxy != null;
    }

    public static void encode(MaidBookActionPacket packet, FriendlyByteBuf buf) {
        // Field order must match decode exactly: entity id, UUID, container id, kind, payload.
        buf.m_130130_(packet.entityId); buf.m_130077_(packet.uuid); buf.m_130130_(packet.containerId);
        buf.m_130130_(packet.kind); buf.m_130087_(packet.payload);
    }

    public static MaidBookActionPacket decode(FriendlyByteBuf buf) {
        return new MaidBookActionPacket(buf.m_130242_(), buf.m_130259_(), buf.m_130242_(), buf.m_130242_(), buf.m_130101_(MAX_PAYLOAD));
    }

    public static void handle(MaidBookActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> apply(context.getSender(), packet));
        context.setPacketHandled(true);
    }

    public static boolean apply(ServerPlayer player, MaidBookActionPacket packet) {
        // Refuses unless the player is alive, passes the m_5833_ check, has a MaidCultivationMenu
        // open whose container id, entity id and UUID match the packet, and passes the menu's
        // m_6875_ check. A stale packet for a closed or replaced menu is dropped.
        if (player == null || !player.m_6084_() || player.m_5833_()
            || !(player.f_36096_ instanceof MaidCultivationMenu menu)
            || menu.f_38840_ != packet.containerId || !menu.matches(packet.entityId, packet.uuid)
            || !menu.m_6875_(player)) return false;
        return MaidBookActions.apply(player, menu, packet.kind, packet.payload);
    }
}
