/*
 * Sends a short cosmetic effect to clients when an equipped item procs, naming the owner, an
 * optional target, the item, a visual style, a random seed, a start tick and a duration. send
 * builds the packet on the server, clamps the duration and delivers it to players tracking the
 * owner. It sends again to players tracking the target when the target is a separate entity in the
 * same level. decode validates every field and throws on anything out of range, and handle passes
 * the message to the client-side visual handler only on the client dist.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.EquipmentProcVisualHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public record EquipmentProcVisualPacket(UUID ownerUuid, int ownerEntityId, int targetEntityId,
                                        ResourceLocation itemId, EquipmentProcVisualPacket.VisualStyle style,
                                        int seed, long startGameTime, int durationTicks, UUID procToken) {

    /**
     * Lower bound shared by the clamp in send and the check in decode.
     */
    public static final int MIN_DURATION_TICKS = 6;
    /**
     * Upper bound shared by the clamp in send and the check in decode.
     */
    public static final int MAX_DURATION_TICKS = 40;

    /**
     * A style's wire id is its ordinal, so inserting or reordering constants changes which style a
     * number decodes to; each constant carries a packed color value returned by color().
     */
    public enum VisualStyle {
        WATER(0x63C7E8), EARTH(0xC89A55), WIND(0x74E0B4), SPIRIT(0xB6E8FF),
        CLEANSE(0xEAF8D8), GUARD(0x8CC7B0), THUNDER(0xB47CFF), QI(0x70D9D0),
        BIND(0xD2B48C), FIRE(0xFF6B32), UMBRELLA(0xE8D37A), SHUTTLE(0x9B77E8),
        WOOD(0x6FCF78), PEERLESS(0xA8E8FF), SPIRIT_SEIZING(0xD29BFF),
        ORIGIN_RETURNING(0x7FE39A), UNDYING(0xF1D06B), THREE_TALENTS(0xE8C55B),
        FOUR_SYMBOLS(0x8BD8FF), BASTION(0xD7C29A), METAL(0xD9E0E8);

        private final int color;

        VisualStyle(int color) {
            this.color = color;
        }

        public int color() {
            return color;
        }

        /**
         * Retired styles remain constants, so the ordinals after them are unchanged. send refuses
         * them, but decode still accepts their wire ids.
         */
        public boolean isRetired() {
            return this == UMBRELLA || this == SHUTTLE
                    || this == UNDYING || this == THREE_TALENTS;
        }

        /**
         * Out-of-range ids, including the -1 that encode writes for a null style, map to null,
         * which decode then rejects.
         */
        private static VisualStyle byWireId(int wireId) {
            VisualStyle[] values = values();
            return wireId >= 0 && wireId < values.length ? values[wireId] : null;
        }
    }

    public static void send(LivingEntity owner, LivingEntity target, ItemStack stack, VisualStyle style,
                            int durationTicks) {
        // Nothing is sent when the owner is not in a server level, there is no usable stack, or
        // the style is null or retired.
        if (!(owner.m_9236_() instanceof ServerLevel level) || stack == null || stack.m_41619_() || style == null
                || style.isRetired()) {
            return;
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item without a registry key produces no packet.
        if (itemId == null) {
            return;
        }
        // For example, 100 ticks becomes 40, 2 becomes 6 and 20 stays 20, so send only produces
        // durations that decode accepts.
        int clampedDuration = Math.max(MIN_DURATION_TICKS, Math.min(MAX_DURATION_TICKS, durationTicks));
        int seed = owner.m_217043_().m_188502_();
        // A zero seed is rejected on decode, so substitute a fixed non-zero one.
        if (seed == 0) {
            seed = 0x45515056;
        }
        // The target id is -1 when there is no target or the target is in another level; decode
        // accepts -1 as the only negative target id.
        EquipmentProcVisualPacket packet = new EquipmentProcVisualPacket(
                owner.m_20148_(), owner.m_19879_(),
                target != null && target.m_9236_() == level ? target.m_19879_() : -1,
                itemId, style, seed, level.m_46467_(), clampedDuration, UUID.randomUUID());
        // Both sends carry the same packet object, so a player who tracks both entities receives
        // the same procToken twice.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner), packet);
        if (target != null && target != owner && target.m_9236_() == level) {
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target), packet);
        }
    }

    public static void encode(EquipmentProcVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.ownerUuid);
        buffer.m_130130_(message.ownerEntityId);
        buffer.m_130130_(message.targetEntityId);
        buffer.m_130085_(message.itemId);
        // A null style is written as -1 rather than failing here, and decode turns that into an
        // exception.
        buffer.m_130130_(message.style == null ? -1 : message.style.ordinal());
        buffer.writeInt(message.seed);
        buffer.writeLong(message.startGameTime);
        buffer.m_130130_(message.durationTicks);
        buffer.m_130077_(message.procToken);
    }

    public static EquipmentProcVisualPacket decode(FriendlyByteBuf buffer) {
        UUID ownerUuid = buffer.m_130259_();
        int ownerEntityId = buffer.m_130242_();
        int targetEntityId = buffer.m_130242_();
        ResourceLocation itemId = buffer.m_130281_();
        VisualStyle style = VisualStyle.byWireId(buffer.m_130242_());
        int seed = buffer.readInt();
        long startGameTime = buffer.readLong();
        int durationTicks = buffer.m_130242_();
        UUID procToken = buffer.m_130259_();
        // Any rejected field fails the whole packet with IllegalArgumentException, and the item id
        // must resolve to a non-null registry value.
        if (ownerEntityId < 0 || targetEntityId < -1 || style == null || seed == 0
                || durationTicks < MIN_DURATION_TICKS || durationTicks > MAX_DURATION_TICKS
                || ForgeRegistries.ITEMS.getValue(itemId) == null) {
            throw new IllegalArgumentException("Invalid teldavo_cultivation equipment proc packet");
        }
        return new EquipmentProcVisualPacket(ownerUuid, ownerEntityId, targetEntityId, itemId, style, seed,
                startGameTime, durationTicks, procToken);
    }

    public static void handle(EquipmentProcVisualPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client handler is referenced only inside the Dist.CLIENT supplier, so a dedicated
        // server does not reach that class here.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EquipmentProcVisualHandler.onProc(message)));
        context.setPacketHandled(true);
    }
}
