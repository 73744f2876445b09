/*
 * One record carries three kinds of server-to-client natal sword events, told apart by kind: a
 * blade sortie from a launch point to a target point, a star over a target entity, or clearing a
 * target's stars. sortie, star and starsClear build each kind. Star packets reuse launchTick for
 * the target entity id through withTarget and starTargetId. Packets go out through
 * ModNetwork.CHANNEL via sendToTrackers or sendTo, and handle passes them to
 * NatalSwordClientState.acceptSortie on the client main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.NatalSwordClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server → client: a natal sword blade sortie, or a star shown over a target entity.
 * Sent to everyone tracking the owner and the owner itself, or to a single player.
 */
public record NatalSwordSortiePacket(int ownerId, byte blade, int launchTick,
        double lx, double ly, double lz, double tx, double ty, double tz,
        byte side, byte kind, byte star, ItemStack sword) {
    /**
     * Kind value for a blade flying from launch() to target(); sortie() is the only factory here
     * that sets it.
     */
    public static final byte KIND_SORTIE = 0;
    /** A star shown over the target entity. */
    public static final byte KIND_STAR = 1;
    /** Clears every star on the target entity. */
    public static final byte KIND_STARS_CLEAR = 2;

    public static void encode(NatalSwordSortiePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.ownerId);
        buffer.writeByte(packet.blade);
        buffer.writeInt(packet.launchTick);
        buffer.writeDouble(packet.lx);
        buffer.writeDouble(packet.ly);
        buffer.writeDouble(packet.lz);
        buffer.writeDouble(packet.tx);
        buffer.writeDouble(packet.ty);
        buffer.writeDouble(packet.tz);
        buffer.writeByte(packet.side);
        buffer.writeByte(packet.kind);
        buffer.writeByte(packet.star);
        // A null sword is written as f_41583_, so a record built with no item can still be
        // encoded.
        buffer.m_130055_(packet.sword == null ? ItemStack.f_41583_ : packet.sword);
    }

    /**
     * Reads components in exactly the order encode writes them. The layout is the same for every
     * kind, so star packets still carry six coordinate doubles, all zero.
     */
    public static NatalSwordSortiePacket decode(FriendlyByteBuf buffer) {
        return new NatalSwordSortiePacket(buffer.m_130242_(), buffer.readByte(), buffer.readInt(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readByte(), buffer.readByte(), buffer.readByte(), buffer.m_130267_());
    }

    public static void handle(NatalSwordSortiePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> NatalSwordClientState.acceptSortie(packet)));
        context.setPacketHandled(true);
    }

    public Vec3 launch() { return new Vec3(lx, ly, lz); }

    public Vec3 target() { return new Vec3(tx, ty, tz); }

    public static NatalSwordSortiePacket sortie(Entity owner, int blade, int launchTick,
            Vec3 launch, Vec3 target, int side, ItemStack sword) {
        // blade and side are narrowed with byte casts, so values outside -128..127 wrap; for
        // example, 200 becomes -56.
        return new NatalSwordSortiePacket(owner.m_19879_(), (byte) blade, launchTick,
                launch.f_82479_, launch.f_82480_, launch.f_82481_,
                target.f_82479_, target.f_82480_, target.f_82481_,
                (byte) side, KIND_SORTIE, (byte) 0,
                sword == null ? ItemStack.f_41583_ : sword.m_255036_(1));
    }

    public static NatalSwordSortiePacket star(Entity owner, Entity target, int star) {
        // Star packets leave both positions at zero and side at 1. launchTick is 0 only until
        // withTarget replaces it with the target's entity id.
        return new NatalSwordSortiePacket(owner.m_19879_(), (byte) 0, 0,
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, (byte) 1, KIND_STAR, (byte) star,
                ItemStack.f_41583_).withTarget(target.m_19879_());
    }

    public static NatalSwordSortiePacket starsClear(Entity owner, Entity target) {
        return new NatalSwordSortiePacket(owner.m_19879_(), (byte) 0, 0,
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, (byte) 1, KIND_STARS_CLEAR,
                (byte) 0, ItemStack.f_41583_).withTarget(target.m_19879_());
    }

    /** launchTick carries the target entity id for star packets. */
    private NatalSwordSortiePacket withTarget(int targetId) {
        // Every other component passes through unchanged, so the kind and star set by the calling
        // factory survive.
        return new NatalSwordSortiePacket(ownerId, blade, targetId, lx, ly, lz,
                tx, ty, tz, side, kind, star, sword);
    }

    /**
     * Meaningful only for KIND_STAR and KIND_STARS_CLEAR packets; on a sortie packet it returns
     * the launch tick.
     */
    public int starTargetId() { return launchTick; }

    public static void sendToTrackers(Entity entity, NatalSwordSortiePacket packet) {
        // TRACKING_ENTITY_AND_SELF reaches the players tracking the entity, plus the entity itself
        // when it is a player.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    public static void sendTo(ServerPlayer viewer, NatalSwordSortiePacket packet) {
        if (viewer.f_8906_ == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }
}
