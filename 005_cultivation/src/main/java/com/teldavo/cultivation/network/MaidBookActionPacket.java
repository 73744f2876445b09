/*
 * Lets a maid's cultivation screen reuse fifteen player packet types. wrap encodes the inner
 * packet into a byte payload, tagged with a kind from 0 to 14 and with the open menu's entity id,
 * UUID and container id. send ships that envelope to the server. On the server, handle queues
 * apply, which checks the sender and the open menu against the envelope before passing kind and
 * payload to MaidBookActions.apply.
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

/**
 * 把玩家修炼界面的动作包封装后转发给女仆修炼菜单；
 * 未知 kind、旧容器或不匹配的女仆在服务端丢弃。
 */
public record MaidBookActionPacket(int entityId, UUID uuid, int containerId, int kind, byte[] payload) {
    /** 把白名单内的玩家包编码进当前打开容器；其他类型或超长负载返回 null。 */
    public static MaidBookActionPacket wrap(MaidCultivationMenu menu, Object packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // These kind numbers are the dispatch key that MaidBookActions.apply receives, so this
            // mapping must stay in step with it.
            int kind;
            if (packet instanceof EquipTechniquePacket p) { kind = 0; EquipTechniquePacket.encode(p, buffer); }
            else if (packet instanceof TechniqueSlotActionPacket p) { kind = 1; TechniqueSlotActionPacket.encode(p, buffer); }
            else if (packet instanceof EquipSpellPacket p) { kind = 2; EquipSpellPacket.encode(p, buffer); }
            else if (packet instanceof InsertSpellWheelSlotPacket p) { kind = 3; InsertSpellWheelSlotPacket.encode(p, buffer); }
            else if (packet instanceof ToggleSpellPacket p) { kind = 4; ToggleSpellPacket.encode(p, buffer); }
            else if (packet instanceof SetEscapeWheelSlotPacket p) { kind = 5; SetEscapeWheelSlotPacket.encode(p, buffer); }
            else if (packet instanceof EquipEscapeTechniquePacket p) { kind = 6; EquipEscapeTechniquePacket.encode(p, buffer); }
            else if (packet instanceof SelectSpellWheelPagePacket p) { kind = 7; SelectSpellWheelPagePacket.encode(p, buffer); }
            else if (packet instanceof SetCultivationNamePacket p) { kind = 8; SetCultivationNamePacket.encode(p, buffer); }
            else if (packet instanceof SpendZhenyuanPacket p) { kind = 9; SpendZhenyuanPacket.encode(p, buffer); }
            else if (packet instanceof SetSpellTerrainDestructionPacket p) { kind = 10; SetSpellTerrainDestructionPacket.encode(p, buffer); }
            else if (packet instanceof ToggleBonusCategoryPacket p) { kind = 11; ToggleBonusCategoryPacket.encode(p, buffer); }
            else if (packet instanceof SetBonusCategoryIntensityPacket p) { kind = 12; SetBonusCategoryIntensityPacket.encode(p, buffer); }
            else if (packet instanceof EquipmentSlotActionPacket p) {
                kind = 13;
                EquipmentSlotActionPacket.encode(p, buffer);
            }
            else if (packet instanceof CycleGenderPacket p) { kind = 14; CycleGenderPacket.encode(p, buffer); }
            else return null;
            // Payloads over 30,000 bytes are refused; decode reads with the same limit.
            if (buffer.readableBytes() > 30_000) return null;
            // The bytes are copied out before the finally block releases the buffer. The release
            // happens on every path, including the null returns.
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return new MaidBookActionPacket(menu.entityId, menu.entityUuid, menu.f_38840_, kind, bytes);
        } finally { buffer.release(); }
    }

    /**
     * Returns false and sends nothing when wrap refuses the packet.
     */
    public static boolean send(MaidCultivationMenu menu, Object packet) {
        MaidBookActionPacket envelope = wrap(menu, packet);
        if (envelope != null) ModNetwork.CHANNEL.sendToServer(envelope);
        return envelope != null;
    }

    public static void encode(MaidBookActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.uuid);
        buffer.m_130130_(packet.containerId);
        buffer.m_130130_(packet.kind);
        // The field order must match decode: entity id, UUID, container id, kind, then payload.
        buffer.m_130087_(packet.payload);
    }

    public static MaidBookActionPacket decode(FriendlyByteBuf buffer) {
        return new MaidBookActionPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130101_(30_000));
    }

    public static void handle(MaidBookActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The sender is read inside the queued work, and a null sender makes apply return false.
        ctx.enqueueWork(() -> apply(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }

    /**
     * Rejects an owner that is null, fails m_6084_ or passes m_5833_. It also rejects an open menu
     * of another type, a different container id, a failed matches call or a failed m_6875_ check.
     * Only then does it return MaidBookActions.apply's result.
     */
    public static boolean apply(ServerPlayer owner, MaidBookActionPacket envelope) {
        // 先校验玩家状态、容器 id 与女仆身份，再派发到对应的业务处理。
        if (owner == null || !owner.m_6084_() || owner.m_5833_()
                || !(owner.f_36096_ instanceof MaidCultivationMenu menu)
                || menu.f_38840_ != envelope.containerId || !menu.matches(envelope.entityId, envelope.uuid)
                || !menu.m_6875_(owner)) return false;
        return MaidBookActions.apply(owner, menu, envelope.kind, envelope.payload);
    }
}
