/*
 * Carries a beast-spell visual effect from the server to clients near it. `send` builds the record
 * from the caster's id, the program's ordinal and the effect geometry. It then sends the record to
 * players within `TRACKING_RANGE` of the origin in the caster's level. `encode` and `decode` move
 * the fields in one fixed order, and `decode` replaces non-finite values so client effect code
 * always gets usable numbers. `handle` queues `acceptOnClient` on the client, which passes the
 * same message to each client effect listener in turn.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BeastCastSocketRegistry;
import com.teldavo.cultivation.client.JiaorenArtClientEffects;
import com.teldavo.cultivation.client.PhoenixArtClientEffects;
import com.teldavo.cultivation.client.QingxiaoYulinArtClientEffects;
import com.teldavo.cultivation.client.XuanyuanArtClientEffects;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record BeastSpellVfxPacket(int casterId, int program, Vec3 origin,
                                  Vec3 direction, float scalar, int variant) {
    /**
     * Radius around the origin that decides which clients receive the packet.
     */
    public static final double TRACKING_RANGE = 96.0;

    public static void send(ServerLevel level, LivingEntity caster,
                            BeastSpellVfx.Program program, Vec3 origin,
                            Vec3 direction, float scalar, int variant) {
        // A missing level, caster or program drops the effect silently rather than sending a
        // partial packet.
        if (level == null || caster == null || program == null) {
            return;
        }
        // The program travels as its ordinal, so `resolveProgram` on the receiving side only works
        // while both sides share the same constant order.
        BeastSpellVfxPacket packet = new BeastSpellVfxPacket(caster.m_19879_(), program.ordinal(),
                origin, direction, scalar, variant);
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        origin.f_82479_, origin.f_82480_, origin.f_82481_, TRACKING_RANGE, level.m_46472_())),
                packet);
    }

    /**
     * Field order here must match `decode` exactly; inserting or moving a write shifts every later
     * read.
     */
    public static void encode(BeastSpellVfxPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.casterId);
        buffer.m_130130_(message.program);
        buffer.writeDouble(message.origin.f_82479_);
        buffer.writeDouble(message.origin.f_82480_);
        buffer.writeDouble(message.origin.f_82481_);
        buffer.writeDouble(message.direction.f_82479_);
        buffer.writeDouble(message.direction.f_82480_);
        buffer.writeDouble(message.direction.f_82481_);
        buffer.writeFloat(message.scalar);
        buffer.m_130130_(message.variant);
    }

    public static BeastSpellVfxPacket decode(FriendlyByteBuf buffer) {
        int casterId = buffer.m_130242_();
        int program = buffer.m_130242_();
        // A non-finite origin is replaced with the zero vector instead of being passed to client
        // effects.
        Vec3 origin = finiteOrZero(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 direction = finiteDirection(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // A NaN or infinite scalar is read as 0.0f, so effects scaled by it collapse rather than
        // misbehave.
        float scalar = buffer.readFloat();
        return new BeastSpellVfxPacket(casterId, program, origin, direction,
                Float.isFinite(scalar) ? scalar : 0.0f, buffer.m_130242_());
    }

    /**
     * One bad component discards the whole vector, e.g. (1, NaN, 3) becomes the zero vector, not
     * (1, 0, 3).
     */
    private static Vec3 finiteOrZero(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                ? new Vec3(x, y, z)
                : Vec3.f_82478_;
    }

    /**
     * Falls back to (0, 0, 1) when any component is non-finite or the tested magnitude is below
     * 1.0E-8, so client effects never get a zero or NaN direction.
     */
    private static Vec3 finiteDirection(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 direction = new Vec3(x, y, z);
        return direction.m_82556_() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
    }

    /**
     * Out-of-range ordinals such as -1, or any value at or past the number of constants, give
     * null, so listeners must handle a null program.
     */
    public BeastSpellVfx.Program resolveProgram() {
        BeastSpellVfx.Program[] values = BeastSpellVfx.Program.values();
        return program >= 0 && program < values.length ? values[program] : null;
    }

    public static void handle(BeastSpellVfxPacket message,
                              Supplier<NetworkEvent.Context> context) {
        // Work is queued onto the main thread, and `DistExecutor` limits the client-only effect
        // classes to the client dist.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> acceptOnClient(message)));
        context.get().setPacketHandled(true);
    }

    /**
     * Every listener receives every message; each one decides for itself whether the program
     * concerns it.
     */
    private static void acceptOnClient(BeastSpellVfxPacket message) {
        BeastCastSocketRegistry.accept(message);
        XuanyuanArtClientEffects.accept(message);
        JiaorenArtClientEffects.accept(message);
        QingxiaoYulinArtClientEffects.accept(message);
        PhoenixArtClientEffects.accept(message);
    }
}
