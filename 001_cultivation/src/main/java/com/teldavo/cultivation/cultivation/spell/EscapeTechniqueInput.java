/*
 * Decodes a networked key bit mask into a server-side direction vector. sanitize drops bits
 * outside the six direction flags, and resolveMovementIntent builds a unit vector from the
 * remaining flags relative to the player's yaw. resolveDirection falls back to the yaw direction
 * when the keys give no net movement. Action maps a network id to press, hold or release.
 */
package com.teldavo.cultivation.cultivation.spell;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Network encoding for a six-way direction bit mask plus press/hold/release state.
 * Horizontal bits are relative to the player's yaw; vertical bits are explicit.
 */
public final class EscapeTechniqueInput {
    public static final int FORWARD = 1;
    public static final int BACK = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int DOWN = 1 << 4;
    public static final int UP = 1 << 5;

    private static final int DIRECTION_MASK = FORWARD | BACK | LEFT | RIGHT | DOWN | UP;
    private static final double NORMALIZE_EPSILON_SQR = 1.0E-8D;

    private EscapeTechniqueInput() {}

    /**
     * Keeps only the low six bits: a raw byte of 0xFF becomes 0x3F.
     */
    public static byte sanitize(byte raw) { return (byte) (Byte.toUnsignedInt(raw) & DIRECTION_MASK); }

    public static boolean hasDirectionalInput(byte raw) { return Byte.toUnsignedInt(sanitize(raw)) != 0; }

    public static Vec3 resolveDirection(ServerPlayer player, byte raw) {
        if (player == null) return Vec3.f_82478_;
        Vec3 explicit = resolveMovementIntent(player, raw);
        // Opposing keys such as FORWARD|BACK cancel to zero, so the yaw direction is used instead.
        return explicit.m_82556_() > NORMALIZE_EPSILON_SQR ? explicit : horizontalYawDirection(player);
    }

    /**
     * Returns a normalized intent only when a horizontal or vertical direction bit is set.
     * Unlike {@link #resolveDirection}, it never falls back to yaw.
     */
    public static Vec3 resolveMovementIntent(ServerPlayer player, byte raw) {
        if (player == null) return Vec3.f_82478_;
        int bits = Byte.toUnsignedInt(sanitize(raw));
        Vec3 forward = horizontalYawDirection(player);
        // Turns forward (x, 0, z) a quarter turn in the horizontal plane to (-z, 0, x); RIGHT adds
        // this vector and LEFT subtracts it.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 threeD = Vec3.f_82478_;
        if ((bits & FORWARD) != 0) threeD = threeD.m_82549_(forward);
        if ((bits & BACK) != 0) threeD = threeD.m_82546_(forward);
        if ((bits & LEFT) != 0) threeD = threeD.m_82546_(right);
        if ((bits & RIGHT) != 0) threeD = threeD.m_82549_(right);
        if ((bits & DOWN) != 0) threeD = threeD.m_82520_(0.0D, -1.0D, 0.0D);
        if ((bits & UP) != 0) threeD = threeD.m_82520_(0.0D, 1.0D, 0.0D);
        // A cancelled or non-finite sum returns zero instead of being normalized.
        if (!Double.isFinite(threeD.f_82479_) || !Double.isFinite(threeD.f_82480_)
                || !Double.isFinite(threeD.f_82481_) || threeD.m_82556_() <= NORMALIZE_EPSILON_SQR) {
            return Vec3.f_82478_;
        }
        // Normalizing keeps a diagonal such as FORWARD|UP at unit length rather than about 1.41.
        return threeD.m_82541_();
    }

    private static Vec3 horizontalYawDirection(ServerPlayer player) {
        // A NaN or infinite yaw is read as 0.
        float yaw = Float.isFinite(player.m_146908_()) ? player.m_146908_() : 0.0F;
        float rad = yaw * ((float) Math.PI / 180F);
        return new Vec3(-Mth.m_14031_(rad), 0.0D, Mth.m_14089_(rad));
    }

    public enum Action {
        PRESS, HOLD, RELEASE;
        /**
         * values() returns a new array on each call, so the array is cached once here.
         */
        private static final Action[] VALUES = values();
        public static Action byNetworkId(int id) {
            // Out-of-range ids such as -1 or 3 decode as RELEASE.
            return id >= 0 && id < VALUES.length ? VALUES[id] : RELEASE;
        }
    }
}
