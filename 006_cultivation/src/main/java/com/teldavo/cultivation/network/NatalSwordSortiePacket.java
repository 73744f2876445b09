/*
 * Describes one natal-sword event for clients: a sortie from launch to target, a star value set on
 * a target, a star clear, or a recall. Static factories fill the fields each kind needs and zero
 * the rest, and the star kinds reuse launchTick to hold the target entity id. Packets go to one
 * viewer or to everyone tracking the owner. On the client, handle passes each packet to
 * NatalSwordClientState.acceptSortie on the main thread, and encode and decode must keep one field
 * order.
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
 * One sword leaving the owner, a star action on a target, or a recall.
 * The packet carries the endpoints and the sword itself for client rendering.
 */
public record NatalSwordSortiePacket(int ownerId, byte blade, int launchTick,
                                     double lx, double ly, double lz,
                                     double tx, double ty, double tz,
                                     byte side, byte kind, byte star, ItemStack sword) {

    /** A sword leaving for a target. */
    public static final byte KIND_SORTIE = 0;
    /** A star action on a target entity; {@code star} carries the star value. */
    public static final byte KIND_STAR = 1;
    /** Clears the stars on a target. */
    public static final byte KIND_STARS_CLEAR = 2;
    /** Recall every sword. */
    public static final byte KIND_RECALL = 3;

    public static NatalSwordSortiePacket recall(ServerPlayer owner) {
        // Only the owner id and kind carry meaning here. Every position and counter is zero, and
        // the sword slot holds the ItemStack.f_41583_ constant.
        return new NatalSwordSortiePacket(owner.m_19879_(), (byte) 0, 0,
                0, 0, 0, 0, 0, 0, (byte) 0, KIND_RECALL, (byte) 0, ItemStack.f_41583_);
    }

    public static void encode(NatalSwordSortiePacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.ownerId);
        buf.writeByte(m.blade);
        buf.writeInt(m.launchTick);
        buf.writeDouble(m.lx);
        buf.writeDouble(m.ly);
        buf.writeDouble(m.lz);
        buf.writeDouble(m.tx);
        buf.writeDouble(m.ty);
        buf.writeDouble(m.tz);
        buf.writeByte(m.side);
        buf.writeByte(m.kind);
        buf.writeByte(m.star);
        // A null sword is replaced by the same constant, so a stack is always written.
        buf.m_130055_(m.sword == null ? ItemStack.f_41583_ : m.sword);
    }

    public static NatalSwordSortiePacket decode(FriendlyByteBuf buf) {
        // Reads the arguments in exactly the order that encode writes them.
        return new NatalSwordSortiePacket(
                buf.m_130242_(), buf.readByte(), buf.readInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readByte(), buf.readByte(), buf.readByte(),
                buf.m_130267_());
    }

    public static void handle(NatalSwordSortiePacket m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs only on the client dist, so a server never references the client state class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                NatalSwordClientState.acceptSortie(m)));
        context.setPacketHandled(true);
    }

    public Vec3 launch() {
        return new Vec3(lx, ly, lz);
    }

    public Vec3 target() {
        return new Vec3(tx, ty, tz);
    }

    public static NatalSwordSortiePacket sortie(Entity owner, int blade, int launchTick,
                                                Vec3 launch, Vec3 target, int side, ItemStack sword) {
        // blade and side are narrowed to bytes, so values above 127 wrap; for example, 200 becomes
        // -56.
        return new NatalSwordSortiePacket(owner.m_19879_(), (byte) blade, launchTick,
                launch.f_82479_, launch.f_82480_, launch.f_82481_, target.f_82479_, target.f_82480_, target.f_82481_,
                (byte) side, KIND_SORTIE, (byte) 0,
                sword == null ? ItemStack.f_41583_ : sword.m_255036_(1));
    }

    public static NatalSwordSortiePacket star(Entity owner, Entity target, int star) {
        // Fixes side at 1 and narrows star to a byte, then withTarget places the target entity id
        // in launchTick.
        return new NatalSwordSortiePacket(owner.m_19879_(), (byte) 0, 0,
                0, 0, 0, 0, 0, 0, (byte) 1, KIND_STAR, (byte) star, ItemStack.f_41583_)
                .withTarget(target.m_19879_());
    }

    public static NatalSwordSortiePacket starsClear(Entity owner, Entity target) {
        return new NatalSwordSortiePacket(owner.m_19879_(), (byte) 0, 0,
                0, 0, 0, 0, 0, 0, (byte) 1, KIND_STARS_CLEAR, (byte) 0,
                ItemStack.f_41583_).withTarget(target.m_19879_());
    }

    /** Star packets reuse launchTick for the target entity id. */
    private NatalSwordSortiePacket withTarget(int targetEntityId) {
        // Keeps every field except launchTick, which takes the id.
        return new NatalSwordSortiePacket(ownerId, blade, targetEntityId,
                lx, ly, lz, tx, ty, tz, side, kind, star, sword);
    }

    public int starTargetId() {
        // Holds a target entity id only for KIND_STAR and KIND_STARS_CLEAR packets.
        return launchTick;
    }

    public static void sendToTrackers(Entity owner, NatalSwordSortiePacket packet) {
        // TRACKING_ENTITY_AND_SELF reaches the players tracking the owner, and the owner as well
        // when it is a player.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                packet);
    }

    public static void sendTo(ServerPlayer viewer, NatalSwordSortiePacket packet) {
        // Skips any viewer whose f_8906_ is null.
        if (viewer.f_8906_ == null) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }
}
