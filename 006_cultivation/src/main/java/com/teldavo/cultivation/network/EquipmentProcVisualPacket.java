/*
 * Broadcasts a short, client-only visual when an equipment effect triggers. On the server, send
 * checks its inputs, clamps the duration into 6–40 ticks and forces a non-zero seed. It stamps the
 * packet with the level's game time and a random procToken, then sends it to everyone tracking the
 * owner, including the owner. When a separate target sits in the same level, the same packet,
 * token included, also goes to that target's trackers, so a client tracking both can receive it
 * twice. decode throws on any value outside those rules, and handle passes accepted packets to
 * EquipmentProcVisualHandler on the client only.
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

/**
 * 装备自动触发效果的视觉数据包；持续时间有界，仅用于客户端表现。
 */
public record EquipmentProcVisualPacket(UUID ownerUuid, int ownerEntityId, int targetEntityId,
                                        ResourceLocation itemId, VisualStyle style, int seed,
                                        long startGameTime, int durationTicks, UUID procToken) {
    /**
     * These bounds are shared: send clamps to them and decode rejects anything outside them.
     */
    public static final int MIN_DURATION_TICKS = 6;
    public static final int MAX_DURATION_TICKS = 40;

    public enum VisualStyle {
        // 以 ordinal 作为 wire id 传输，不得复用或重排。
        WATER(0x63C7E8), EARTH(0xC89A55), WIND(0x74E0B4),
        SPIRIT(0xB6E8FF), CLEANSE(0xEAF8D8), GUARD(0x8CC7B0),
        THUNDER(0xB47CFF), QI(0x70D9D0), BIND(0xD2B48C), FIRE(0xFF6B32),
        UMBRELLA(0xE8D37A), SHUTTLE(0x9B77E8), WOOD(0x6FCF78),
        PEERLESS(0xA8E8FF), SPIRIT_SEIZING(0xD29BFF), ORIGIN_RETURNING(0x7FE39A),
        UNDYING(0xF1D06B), THREE_TALENTS(0xE8C55B), FOUR_SYMBOLS(0x8BD8FF),
        BASTION(0xD7C29A), METAL(0xD9E0E8);

        private final int color;

        VisualStyle(int color) {
            this.color = color;
        }

        public int color() { return color; }

        /**
         * send drops these styles, but decode still accepts their ordinals, because byWireId only
         * checks the range.
         */
        public boolean isRetired() {
            return this == UMBRELLA || this == SHUTTLE || this == UNDYING
                    || this == THREE_TALENTS || this == BASTION;
        }

        /**
         * Returns null for an id outside the enum, such as the -1 that encode writes for a null
         * style; decode then rejects the packet.
         */
        private static VisualStyle byWireId(int id) {
            VisualStyle[] values = values();
            return id >= 0 && id < values.length ? values[id] : null;
        }
    }

    public static void send(LivingEntity owner, LivingEntity target, ItemStack source,
                            VisualStyle style, int durationTicks) {
        // Runs only when the owner's level is a ServerLevel; a null or empty source, a null style
        // or a retired style sends nothing.
        if (!(owner.m_9236_() instanceof ServerLevel level) || source == null || source.m_41619_()
                || style == null || style.isRetired()) return;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(source.m_41720_());
        // An item without a registry key cannot be named on the wire, so nothing is sent.
        if (itemId == null) return;

        // Clamp examples: 3 becomes 6, 100 becomes 40, and 20 stays 20.
        int safeDuration = Math.max(MIN_DURATION_TICKS,
                Math.min(MAX_DURATION_TICKS, durationTicks));
        int seed = owner.m_217043_().m_188502_();
        // decode rejects a zero seed, so a zero roll is swapped for a fixed non-zero constant.
        if (seed == 0) seed = 0x45515056; // "EQPV"
        EquipmentProcVisualPacket packet = new EquipmentProcVisualPacket(
                owner.m_20148_(), owner.m_19879_(),
                target != null && target.m_9236_() == level ? target.m_19879_() : -1,
                itemId, style, seed, level.m_46467_(), safeDuration, UUID.randomUUID());

        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner), packet);
        // Skipped when the target is the owner, because the first send already reached those
        // players.
        if (target != null && target != owner && target.m_9236_() == level) {
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                    packet);
        }
    }

    /**
     * The field order here must match the read order in decode exactly.
     */
    public static void encode(EquipmentProcVisualPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.ownerUuid);
        buffer.m_130130_(message.ownerEntityId);
        buffer.m_130130_(message.targetEntityId);
        buffer.m_130085_(message.itemId);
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

        // An unknown item id, an out-of-range duration, a zero seed or a bad entity id makes
        // decode throw instead of returning a packet.
        if (ownerEntityId < 0 || targetEntityId < -1 || style == null || seed == 0
                || durationTicks < MIN_DURATION_TICKS || durationTicks > MAX_DURATION_TICKS
                || ForgeRegistries.ITEMS.getValue(itemId) == null) {
            throw new IllegalArgumentException("Invalid teldavo_cultivation equipment proc packet");
        }
        return new EquipmentProcVisualPacket(ownerUuid, ownerEntityId, targetEntityId, itemId,
                style, seed, startGameTime, durationTicks, procToken);
    }

    public static void handle(EquipmentProcVisualPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The inner supplier runs only on the client dist; on a dedicated server the queued work
        // does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EquipmentProcVisualHandler.onProc(message)));
        context.setPacketHandled(true);
    }
}
