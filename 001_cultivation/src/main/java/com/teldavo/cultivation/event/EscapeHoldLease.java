/*
 * Tracks a short, renewable hold per player, keyed by UUID, with a deadline, the latest sanitized
 * direction mask and the last usable direction. begin opens the lease, heartbeat renews it only
 * while it is unexpired, and isHolding ends it once the deadline passes or the player fails its
 * checks. liveIntent recomputes the direction from the stored mask on each call.
 * lastEffectiveDirection returns the last stored direction.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class EscapeHoldLease {
    /**
     * Intent vectors whose m_82556_ value is at or below this threshold count as no direction, so
     * the previous direction is kept.
     */
    private static final double NORMALIZE_EPSILON_SQR = 1.0E-8D;

    private final int ttlTicks;
    /**
     * The three maps are written and cleared together for each player.
     */
    private final Map<UUID, Long> expiresAtGameTime = new ConcurrentHashMap<>();
    private final Map<UUID, Vec3> lastDirection = new ConcurrentHashMap<>();
    private final Map<UUID, Byte> latestMask = new ConcurrentHashMap<>();

    public EscapeHoldLease(int ttlTicks) {
        // A ttl of zero or less becomes 1, so a lease lasts at least one tick.
        this.ttlTicks = Math.max(1, ttlTicks);
    }

    public void begin(ServerPlayer player, byte directionMask) {
        if (player == null) {
            return;
        }

        UUID ownerId = player.m_20148_();
        expiresAtGameTime.put(ownerId, player.m_284548_().m_46467_() + ttlTicks);
        latestMask.put(ownerId, EscapeTechniqueInput.sanitize(directionMask));
        // Unlike heartbeat, begin stores the direction even when it is near zero.
        lastDirection.put(ownerId, EscapeTechniqueInput.resolveDirection(player, directionMask));
    }

    // Extends a still-valid lease; an expired or missing lease is dropped instead.
    public boolean heartbeat(ServerPlayer player, byte directionMask) {
        if (player == null) {
            return false;
        }

        UUID ownerId = player.m_20148_();
        long now = player.m_284548_().m_46467_();
        Long expiry = expiresAtGameTime.get(ownerId);
        // The deadline tick itself counts as expired: with ttl 20 and begin at 100, a heartbeat at
        // 119 extends to 139, but one at 120 clears the lease.
        if (expiry == null || now >= expiry) {
            clear(ownerId);
            return false;
        }

        expiresAtGameTime.put(ownerId, now + ttlTicks);
        latestMask.put(ownerId, EscapeTechniqueInput.sanitize(directionMask));
        Vec3 intent = EscapeTechniqueInput.resolveMovementIntent(player, directionMask);
        if (intent.m_82556_() > NORMALIZE_EPSILON_SQR) {
            lastDirection.put(ownerId, intent);
        }
        return true;
    }

    public boolean isHolding(@Nullable ServerPlayer player) {
        if (player == null) {
            return false;
        }

        Long expiry = expiresAtGameTime.get(player.m_20148_());
        if (expiry == null) {
            return false;
        }

        // A player failing the m_6084_ or m_213877_ check also loses the lease here, so later
        // calls see none.
        if (!player.m_6084_() || player.m_213877_() || player.m_284548_().m_46467_() >= expiry) {
            clear(player.m_20148_());
            return false;
        }

        return true;
    }

    public @Nullable Vec3 liveIntent(ServerPlayer player) {
        if (!isHolding(player)) {
            return null;
        }

        Byte mask = latestMask.get(player.m_20148_());
        if (mask == null) {
            return null;
        }

        // The intent is rebuilt from the stored mask each call, and a usable result also refreshes
        // lastDirection.
        Vec3 intent = EscapeTechniqueInput.resolveMovementIntent(player, mask);
        if (intent.m_82556_() <= NORMALIZE_EPSILON_SQR) {
            return null;
        }

        lastDirection.put(player.m_20148_(), intent);
        return intent;
    }

    public @Nullable Vec3 lastEffectiveDirection(@Nullable ServerPlayer player) {
        if (player == null) {
            return null;
        }
        // This is not checked against the deadline, so an expired entry stays readable until
        // isHolding or heartbeat clears it.
        return lastDirection.get(player.m_20148_());
    }

    public void clear(@Nullable ServerPlayer player) {
        if (player != null) {
            clear(player.m_20148_());
        }
    }

    public void clear(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return;
        }

        expiresAtGameTime.remove(ownerId);
        lastDirection.remove(ownerId);
        latestMask.remove(ownerId);
    }

    /**
     * Drops every lease at once.
     */
    public void clearAll() {
        expiresAtGameTime.clear();
        lastDirection.clear();
        latestMask.clear();
    }
}
