/*
 * Syncs per-strike target markers to the client using one packet type with three actions: upsert a
 * marker for a strike id and lane aimed at either an entity or a block, remove one strike's
 * marker, or clear all. The constructor is private, so messages are built through the four static
 * factories. encode writes only the fields an action needs, and decode branches on the same action
 * byte, rebuilding REMOVE and CLEAR_ALL through their factories with default values. On the
 * client, handle forwards every field, including the raw action byte, to
 * ClientKunlunRootTargetMarkerHandler.onSync.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientKunlunRootTargetMarkerHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class SyncKunlunRootTargetMarkerPacket {

    /**
     * These byte values are written as the first byte on the wire and are also passed unchanged to
     * onSync.
     */
    private static final byte UPSERT = 0;
    private static final byte REMOVE = 1;
    private static final byte CLEAR_ALL = 2;

    private final byte action;
    private final long strikeId;
    private final int lane;
    private final boolean blockTarget;
    private final int entityId;
    private final BlockPos blockPos;
    private final Vec3 fallbackPosition;

    private SyncKunlunRootTargetMarkerPacket(byte action, long strikeId, int lane,
                                             boolean blockTarget, int entityId,
                                             BlockPos blockPos, Vec3 fallbackPosition) {
        this.action = action;
        this.strikeId = strikeId;
        this.lane = lane;
        this.blockTarget = blockTarget;
        this.entityId = entityId;
        // Each factory supplies a non-null blockPos, using BlockPos.f_121853_ when no block is
        // targeted, because the constructor calls m_7949_ on it.
        this.blockPos = blockPos.m_7949_();
        this.fallbackPosition = fallbackPosition;
    }

    public static SyncKunlunRootTargetMarkerPacket entity(long strikeId, int lane,
                                                          int entityId, Vec3 fallbackPosition) {
        return new SyncKunlunRootTargetMarkerPacket(UPSERT, strikeId, lane,
                false, entityId, BlockPos.f_121853_, fallbackPosition);
    }

    public static SyncKunlunRootTargetMarkerPacket block(long strikeId, int lane,
                                                         BlockPos blockPos, Vec3 fallbackPosition) {
        return new SyncKunlunRootTargetMarkerPacket(UPSERT, strikeId, lane,
                true, -1, blockPos, fallbackPosition);
    }

    public static SyncKunlunRootTargetMarkerPacket remove(long strikeId) {
        return new SyncKunlunRootTargetMarkerPacket(REMOVE, strikeId, 0,
                false, -1, BlockPos.f_121853_, Vec3.f_82478_);
    }

    public static SyncKunlunRootTargetMarkerPacket clearAll() {
        return new SyncKunlunRootTargetMarkerPacket(CLEAR_ALL, 0L, 0,
                false, -1, BlockPos.f_121853_, Vec3.f_82478_);
    }

    public static void encode(SyncKunlunRootTargetMarkerPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        // CLEAR_ALL sends only the action byte and REMOVE adds only the strike id; for example
        // remove(7) encodes as one byte plus one long, nine bytes in all.
        if (msg.action == CLEAR_ALL) return;
        buf.writeLong(msg.strikeId);
        if (msg.action == REMOVE) return;
        buf.m_130130_(msg.lane);
        buf.writeBoolean(msg.blockTarget);
        // The blockTarget flag decides whether blockPos or entityId follows, so decode must read
        // this boolean before choosing what to read next.
        if (msg.blockTarget) {
            buf.m_130064_(msg.blockPos);
        } else {
            buf.m_130130_(msg.entityId);
        }
        // fallbackPosition is sent for both target kinds as three doubles in x, y, z order.
        buf.writeDouble(msg.fallbackPosition.f_82479_);
        buf.writeDouble(msg.fallbackPosition.f_82480_);
        buf.writeDouble(msg.fallbackPosition.f_82481_);
    }

    public static SyncKunlunRootTargetMarkerPacket decode(FriendlyByteBuf buf) {
        byte action = buf.readByte();
        // A byte that is neither CLEAR_ALL nor REMOVE, such as 5, falls through and is decoded as
        // an UPSERT with the remaining fields read.
        if (action == CLEAR_ALL) return clearAll();
        long strikeId = buf.readLong();
        if (action == REMOVE) return remove(strikeId);
        int lane = buf.m_130242_();
        boolean blockTarget = buf.readBoolean();
        BlockPos blockPos = blockTarget ? buf.m_130135_() : BlockPos.f_121853_;
        int entityId = blockTarget ? -1 : buf.m_130242_();
        Vec3 fallback = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        return new SyncKunlunRootTargetMarkerPacket(UPSERT, strikeId, lane,
                blockTarget, entityId, blockPos, fallback);
    }

    /** 双层 lambda 仅在客户端执行，避免在服务端加载客户端类 */
    public static void handle(SyncKunlunRootTargetMarkerPacket msg,
                               Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientKunlunRootTargetMarkerHandler.onSync(
                        msg.action, msg.strikeId, msg.lane, msg.blockTarget,
                        msg.entityId, msg.blockPos, msg.fallbackPosition
                )
        ));
        ctx.setPacketHandled(true);
    }
}
