package com.teldavo.cultivation.event;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Void Step: a short glide through space toward a point, carried over a few ticks. Another
 * movement technique taking hold of the body (a flame or blood-shadow dash) cancels a step in
 * progress so the two never pull the body at once.
 */
public final class VoidStepHandler {
    private VoidStepHandler() {}

    private record Step(Vec3 target, long until) {}

    private static final Map<UUID, Step> MOVING = new ConcurrentHashMap<>();

    public static void begin(ServerPlayer player, Vec3 target, int ticks) {
        MOVING.put(player.m_20148_(), new Step(target, player.m_9236_().m_46467_() + Math.max(1, ticks)));
    }

    public static boolean isMoving(ServerPlayer player) {
        return player != null && MOVING.containsKey(player.m_20148_());
    }

    /** Drops a void step in progress; true when one was. */
    public static boolean cancelMovementForFlameDash(ServerPlayer player) {
        if (player == null || MOVING.remove(player.m_20148_()) == null) return false;
        player.m_20256_(Vec3.f_82478_);
        return true;
    }
}
