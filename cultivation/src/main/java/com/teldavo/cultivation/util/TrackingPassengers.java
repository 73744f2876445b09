package com.teldavo.cultivation.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.Entity;

/**
 * The passengers a tracked entity's tracking range is worked out from (used by
 * TrackedEntityPassengersMixin in place of the entity's indirect passengers): every passenger, and
 * the passengers' passengers, each once and never the entity itself, collected breadth-first
 * without recursion, so a passenger chain that loops back (a rider whose vehicle links were left
 * inconsistent by a cross-level move or a mounted seat) cannot send the tracker into endless
 * recursion.
 */
public final class TrackingPassengers {
    private TrackingPassengers() {}

    public static Iterable<Entity> forTracking(Entity entity) {
        if (entity == null || entity.m_20197_().isEmpty()) return Collections.emptyList();
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(entity);
        List<Entity> out = new ArrayList<>();
        Deque<Entity> queue = new ArrayDeque<>(entity.m_20197_());
        while (!queue.isEmpty()) {
            Entity passenger = queue.poll();
            if (passenger == null || !seen.add(passenger)) continue;
            out.add(passenger);
            queue.addAll(passenger.m_20197_());
        }
        return out;
    }
}
