/*
 * Turns a Dun Guang state into a flat message, sends it to the entity and its trackers or to one
 * viewer, and on the client forwards the fields to DunGuangClientState.onSync. active and inactive
 * build the two message shapes, and the four send methods choose the recipients. The optional
 * target is flattened into a flag and three doubles, so encode can skip the coordinates when there
 * is none and handle can rebuild the target when there is.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DunGuangClientState;
import com.teldavo.cultivation.event.DunGuangHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Synchronises the Dun Guang state of an entity to the entity itself and its trackers,
 * or to a single viewer.
 */
public final class DunGuangStatePacket {
    private final int entityId;
    private final boolean active;
    /**
     * Ordinal of the state's phase, turned back into a phase on the client by Phase.byNetworkId.
     */
    private final byte phase;
    private final float speed;
    private final float scale;
    /**
     * Marks whether targetX, targetY and targetZ hold a target; when false, they hold 0.0 and are
     * not written to the buffer.
     */
    private final boolean hasTarget;
    private final double targetX;
    private final double targetY;
    private final double targetZ;
    private final boolean fadeOut;

    public DunGuangStatePacket(int entityId, boolean active, byte phase, float speed,
            float scale, @Nullable Vec3 target, boolean fadeOut) {
        this.entityId = entityId;
        this.active = active;
        this.phase = phase;
        this.speed = speed;
        this.scale = scale;
        // A null target becomes hasTarget false with zero coordinates, which keeps "no target"
        // distinct from a target at the origin.
        this.hasTarget = target != null;
        this.targetX = target == null ? 0.0D : target.f_82479_;
        this.targetY = target == null ? 0.0D : target.f_82480_;
        this.targetZ = target == null ? 0.0D : target.f_82481_;
        this.fadeOut = fadeOut;
    }

    private static DunGuangStatePacket active(LivingEntity entity, DunGuangHandler.State state) {
        // speed is narrowed to float and the phase ordinal to a byte before sending.
        return new DunGuangStatePacket(entity.m_19879_(), true,
                (byte) state.phase().ordinal(),
                (float) state.speed(), state.scale(), state.target(), false);
    }

    private static DunGuangStatePacket inactive(LivingEntity entity, boolean fadeOut) {
        // Inactive messages carry fixed placeholders: phase 0, speed 0, scale 1 and no target.
        // Only fadeOut varies.
        return new DunGuangStatePacket(entity.m_19879_(), false, (byte) 0,
                0.0F, 1.0F, null, fadeOut);
    }

    public static void sendActive(LivingEntity entity, DunGuangHandler.State state) {
        // Returns early for null arguments, or when the entity's level has its f_46443_ flag set.
        if (entity == null || state == null || entity.m_9236_().f_46443_) return;
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                active(entity, state));
    }

    public static void sendInactive(LivingEntity entity, boolean fadeOut) {
        if (entity == null || entity.m_9236_().f_46443_) return;
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                inactive(entity, fadeOut));
    }

    public static void sendActiveTo(ServerPlayer viewer, LivingEntity entity,
            DunGuangHandler.State state) {
        // Unlike sendActive and sendInactive, the two single-viewer sends do not check the level
        // flag.
        if (viewer == null || entity == null || state == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                active(entity, state));
    }

    public static void sendInactiveTo(ServerPlayer viewer, LivingEntity entity) {
        if (viewer == null || entity == null) return;
        // Always sends fadeOut as false to the single viewer.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                inactive(entity, false));
    }

    public static void encode(DunGuangStatePacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.writeBoolean(message.active);
        buffer.writeByte(message.phase);
        buffer.writeFloat(message.speed);
        buffer.writeFloat(message.scale);
        buffer.writeBoolean(message.hasTarget);
        // The coordinates are written only when present. decode reads the same flag to know
        // whether 24 more bytes follow, so the two methods must stay in step.
        if (message.hasTarget) {
            buffer.writeDouble(message.targetX);
            buffer.writeDouble(message.targetY);
            buffer.writeDouble(message.targetZ);
        }
        buffer.writeBoolean(message.fadeOut);
    }

    public static DunGuangStatePacket decode(FriendlyByteBuf buffer) {
        int entityId = buffer.m_130242_();
        boolean active = buffer.readBoolean();
        byte phase = buffer.readByte();
        float speed = buffer.readFloat();
        float scale = buffer.readFloat();
        Vec3 target = null;
        if (buffer.readBoolean()) {
            target = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        }
        boolean fadeOut = buffer.readBoolean();
        return new DunGuangStatePacket(entityId, active, phase, speed, scale, target, fadeOut);
    }

    public static void handle(DunGuangStatePacket message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The target is rebuilt from the three coordinates only when hasTarget is set; otherwise
        // onSync receives null.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                DunGuangClientState.onSync(message.entityId, message.active,
                        DunGuangHandler.Phase.byNetworkId(message.phase),
                        message.speed, message.scale,
                        message.hasTarget ? new Vec3(message.targetX, message.targetY, message.targetZ)
                                : null, message.fadeOut)));
        context.setPacketHandled(true);
    }
}
