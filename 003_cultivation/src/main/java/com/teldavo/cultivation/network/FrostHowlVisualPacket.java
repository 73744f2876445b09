/*
 * Carries frost howl cast visuals from the server to nearby clients. send builds the packet from a
 * caster on a server level, computing the cast origin there, and broadcasts it to players within
 * 64 blocks in the caster's dimension. handle forwards it to FrostHowlClientEffects on the client
 * only. phase is one of CHARGE, RELEASE or CANCEL, and token is passed through unchanged for the
 * client side.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.FrostHowlClientEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record FrostHowlVisualPacket(long token, int entityId, byte phase, Vec3 origin, Vec3 direction,
                                    float range) {
    public static final byte CHARGE = 0;
    public static final byte RELEASE = 1;
    public static final byte CANCEL = 2;
    public static final double TRACKING_RANGE = 64D;

    public static void send(LivingEntity caster, long token, byte phase, Vec3 direction, double range) {
        // Returns without sending unless the caster is in a ServerLevel.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        FrostHowlVisualPacket packet = new FrostHowlVisualPacket(token, caster.m_19879_(), phase,
                BeastCastGeometry.castOrigin(caster, Spell.FROST_HOWL), direction, (float) range);
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), TRACKING_RANGE, level.m_46472_())), packet);
    }

    /**
     * Field order here must match decode exactly: token, entity id, phase, origin and direction as
     * three doubles each, then range as a float, which send already narrowed from double.
     */
    public static void encode(FrostHowlVisualPacket message, FriendlyByteBuf buffer) {
        buffer.writeLong(message.token);
        buffer.m_130130_(message.entityId);
        buffer.writeByte(message.phase);
        buffer.writeDouble(message.origin.f_82479_);
        buffer.writeDouble(message.origin.f_82480_);
        buffer.writeDouble(message.origin.f_82481_);
        buffer.writeDouble(message.direction.f_82479_);
        buffer.writeDouble(message.direction.f_82480_);
        buffer.writeDouble(message.direction.f_82481_);
        buffer.writeFloat(message.range);
    }

    public static FrostHowlVisualPacket decode(FriendlyByteBuf buffer) {
        return new FrostHowlVisualPacket(buffer.readLong(), buffer.m_130242_(), buffer.readByte(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat());
    }

    public static void handle(FrostHowlVisualPacket message, Supplier<NetworkEvent.Context> context) {
        // DistExecutor runs the client effect only on the client dist, so a server that receives
        // this packet does nothing with it.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FrostHowlClientEffects.accept(message)));
        context.get().setPacketHandled(true);
    }
}
