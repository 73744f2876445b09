package com.teldavo.cultivation.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of SectShieldRipplePacket: the ripples a sect shield shows where it was hit, shown for
 * {@link #RIPPLE_TICKS} ticks of the client level after arrival so the shield renderer can draw
 * them spreading.
 */
public final class ClientShieldRippleHandler {
    /** How long a ripple is shown, in client ticks. */
    static final int RIPPLE_TICKS = 20;
    /** The most ripples kept at once; the oldest goes first. */
    static final int MAX_RIPPLES = 64;

    /** One ripple: where it was hit, how far it spreads, the surface normal and the shield cells it covers. */
    public record Ripple(BlockPos hitPos, int radius, Vec3 surfaceNormal, List<BlockPos> cells, long shownAt) {
    }

    private static final List<Ripple> RIPPLES = new ArrayList<>();

    private ClientShieldRippleHandler() {
    }

    /** A hit on the shield at the position, spreading over the radius. */
    public static void onHit(BlockPos hitPos, int radius) {
        onHit(hitPos, radius, Vec3.f_82478_, List.of());
    }

    /** A hit on the shield at the position, with the surface normal and the shield cells it covers. */
    public static synchronized void onHit(BlockPos hitPos, int radius, Vec3 surfaceNormal, List<BlockPos> cells) {
        if (hitPos == null) return;
        if (RIPPLES.size() >= MAX_RIPPLES) RIPPLES.remove(0);
        RIPPLES.add(new Ripple(hitPos.m_7949_(), Math.max(0, radius), surfaceNormal == null ? Vec3.f_82478_ : surfaceNormal,
                cells == null ? List.of() : List.copyOf(cells), now()));
    }

    /** The ripples shown at the given client level time, oldest first (older ones fade out). */
    public static synchronized List<Ripple> activeRipples(long now) {
        RIPPLES.removeIf(ripple -> now - ripple.shownAt() > RIPPLE_TICKS);
        return List.copyOf(RIPPLES);
    }

    private static long now() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }
}
