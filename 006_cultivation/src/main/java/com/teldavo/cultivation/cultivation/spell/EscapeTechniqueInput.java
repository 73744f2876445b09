package com.teldavo.cultivation.cultivation.spell;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Movement-only Dun Guang Duan Shan input: direction bit mask and resolution on the server. */
public final class EscapeTechniqueInput {
    public static final int HOLD_LEASE_TTL_TICKS = 20;
    public static final int FORWARD = 1;
    public static final int BACK = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int DOWN = 16;
    public static final int UP = 32;

    /** All direction bits. */
    private static final int DIRECTION_MASK = FORWARD | BACK | LEFT | RIGHT | DOWN | UP;
    /**
     * Squared threshold, so a length up to 1e-4 counts as no direction.
     */
    private static final double NORMALIZE_EPSILON_SQR = 1.0E-8;

    /** Ordinals are the protocol values and therefore must remain append-only. */
    public enum Action {
        PRESS,
        HOLD,
        RELEASE;

        private static final Action[] VALUES = values();

        public static Action byNetworkId(int id) {
            // Out-of-range ids decode as RELEASE, so an unknown value ends a hold instead of
            // starting one.
            return id >= 0 && id < VALUES.length ? VALUES[id] : RELEASE;
        }
    }

    private EscapeTechniqueInput() {
    }

    /** Keeps only the direction bits. */
    public static byte sanitize(byte rawMask) {
        // Drops the top two bits. Any other bits in the byte are discarded.
        return (byte) (Byte.toUnsignedInt(rawMask) & DIRECTION_MASK);
    }

    public static boolean hasDirectionalInput(byte rawMask) {
        return (Byte.toUnsignedInt(sanitize(rawMask)) & DIRECTION_MASK) != 0;
    }

    /**
     * Resolves the mask relative to the player's current yaw, falling back to the horizontal yaw
     * direction when the mask yields no direction (for example when opposing keys cancel out).
     */
    public static Vec3 resolveDirection(ServerPlayer player, byte rawMask) {
        if (player == null) {
            return Vec3.f_82478_;
        }
        Vec3 explicit = resolveMovementIntent(player, rawMask);
        // Opposing keys such as FORWARD|BACK cancel to zero and fall back to the yaw direction.
        return explicit.m_82556_() > NORMALIZE_EPSILON_SQR
            ? explicit
            : horizontalYawDirection(player);
    }

    /** Normalized direction requested by the mask, or zero if there is none. */
    public static Vec3 resolveMovementIntent(ServerPlayer player, byte rawMask) {
        if (player == null) {
            return Vec3.f_82478_;
        }
        int mask = sanitize(rawMask) & 0xFF;
        Vec3 forward = horizontalYawDirection(player);
        // Forward turned a quarter around the vertical axis. It stays unit length because forward
        // is horizontal and unit.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 requested = Vec3.f_82478_;
        if ((mask & FORWARD) != 0) {
            requested = requested.m_82549_(forward);
        }
        if ((mask & BACK) != 0) {
            requested = requested.m_82546_(forward);
        }
        if ((mask & LEFT) != 0) {
            requested = requested.m_82546_(right);
        }
        if ((mask & RIGHT) != 0) {
            requested = requested.m_82549_(right);
        }
        if ((mask & DOWN) != 0) {
            requested = requested.m_82520_(0.0, -1.0, 0.0);
        }
        if ((mask & UP) != 0) {
            requested = requested.m_82520_(0.0, 1.0, 0.0);
        }
        // Normalizing keeps diagonals at length 1. FORWARD|RIGHT would otherwise have length √2.
        if (!Double.isFinite(requested.f_82479_)
            || !Double.isFinite(requested.f_82480_)
            || !Double.isFinite(requested.f_82481_)
            || requested.m_82556_() <= NORMALIZE_EPSILON_SQR) {
            return Vec3.f_82478_;
        }
        return requested.m_82541_();
    }

    private static Vec3 horizontalYawDirection(ServerPlayer player) {
        // A non-finite yaw counts as 0 so the direction stays finite.
        float yaw = Float.isFinite(player.m_146908_()) ? player.m_146908_() : 0.0f;
        float yawRadians = yaw * 0.017453292F;
        return new Vec3(-Mth.m_14031_(yawRadians), 0.0, Mth.m_14089_(yawRadians));
    }
}
