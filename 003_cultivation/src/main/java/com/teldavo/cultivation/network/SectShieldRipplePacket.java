/*
 * Tells clients that a sect shield was hit, carrying the hit position, a radius clamped to 1..8, a
 * surface normal and at most 129 cell positions. The constructors normalize every input, and
 * decode passes back through the full constructor, so values arriving from the network get the
 * same clamping. handle forwards everything to ClientShieldRippleHandler only on the client side.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientShieldRippleHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SectShieldRipplePacket {

    private final BlockPos hitPos;
    private final int radius;
    private final Vec3 surfaceNormal;
    private final List<BlockPos> cells;

    /**
     * Uses radius 2 and the constant Vec3.f_82478_ as the surface normal when only a position is
     * given.
     */
    public SectShieldRipplePacket(BlockPos hitPos) {
        this(hitPos, 2, Vec3.f_82478_);
    }

    public SectShieldRipplePacket(BlockPos hitPos, int radius) {
        this(hitPos, radius, Vec3.f_82478_);
    }

    public SectShieldRipplePacket(BlockPos hitPos, int radius, Vec3 surfaceNormal) {
        this(hitPos, radius, surfaceNormal, List.of());
    }

    public SectShieldRipplePacket(BlockPos hitPos, int radius, Vec3 surfaceNormal, List<BlockPos> cells) {
        this.hitPos = hitPos;
        // Clamps the radius to 1..8, so 0 becomes 1 and 20 becomes 8.
        this.radius = Math.max(1, Math.min(8, radius));
        this.surfaceNormal = finiteNormal(surfaceNormal);
        // Keeps at most the first 129 cells, each mapped through m_7949_, and toList gives an
        // unmodifiable list.
        this.cells = cells.stream().limit(129L)
                .map(BlockPos::m_7949_).toList();
    }

    public static void encode(SectShieldRipplePacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.hitPos);
        buf.m_130130_(msg.radius);
        // The normal is sent as three floats, so precision is reduced to float on the wire.
        buf.writeFloat((float) msg.surfaceNormal.f_82479_);
        buf.writeFloat((float) msg.surfaceNormal.f_82480_);
        buf.writeFloat((float) msg.surfaceNormal.f_82481_);
        // The cell count goes before the cells so decode knows how many positions to read.
        buf.m_130130_(msg.cells.size());
        for (BlockPos cell : msg.cells) buf.m_130064_(cell);
    }

    public static SectShieldRipplePacket decode(FriendlyByteBuf buf) {
        BlockPos hitPos = buf.m_130135_();
        int radius = buf.m_130242_();
        Vec3 surfaceNormal = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
        int size = buf.m_130242_();
        // Rejects sizes outside 0..129 before allocating the list, matching the constructor's cap,
        // so a bad size cannot force a huge allocation.
        if (size < 0 || size > 129) {
            throw new IllegalArgumentException("Invalid shield cell snapshot size");
        }
        List<BlockPos> cells = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) cells.add(buf.m_130135_());
        // Going through the full constructor re-clamps the radius and re-checks the normal read
        // from the wire.
        return new SectShieldRipplePacket(hitPos, radius, surfaceNormal, cells);
    }

    public static void handle(SectShieldRipplePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // DistExecutor runs the client handler only on the client side, so a server never touches
        // the client-only class.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientShieldRippleHandler.onHit(msg.hitPos, msg.radius,
                        msg.surfaceNormal, msg.cells)));
        ctx.setPacketHandled(true);
    }

    /**
     * Falls back to the constant Vec3.f_82478_ for a null vector, any non-finite component, or an
     * m_82556_ value of at most 1e-08; any other vector is returned through m_82541_.
     */
    private static Vec3 finiteNormal(Vec3 candidate) {
        if (candidate == null || !Double.isFinite(candidate.f_82479_) || !Double.isFinite(candidate.f_82480_)
                || !Double.isFinite(candidate.f_82481_) || candidate.m_82556_() <= 1e-08) {
            return Vec3.f_82478_;
        }
        return candidate.m_82541_();
    }
}
