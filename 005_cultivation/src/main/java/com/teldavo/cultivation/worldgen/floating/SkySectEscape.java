/*
 * Picks a point from which a cultivator can climb straight up to cruise height. ascentClear tests
 * the vertical line from a point to cruise height. waypoint returns the NPC's own position when
 * that climb is clear. Otherwise it tries spots just outside the island's bounds at the NPC's
 * height, taking the nearest one that NpcFlightRoutePlanner can plan to and that has a clear
 * climb. As a last resort it returns a point six blocks down, or null.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class SkySectEscape {
    private SkySectEscape() {}

    public static boolean ascentClear(
        WanderingCultivatorEntity npc,
        Vec3 start,
        double cruise
    ) {
        if (start.f_82480_ >= cruise) return true;
        // Check the vertical climb in segments of at most 96 blocks
        Vec3 current = start;
        // The climb is checked in pieces of at most 96 blocks. For example, from y 10 to cruise
        // 200 it checks 10 to 106 and then 106 to 200.
        while (current.f_82480_ < cruise) {
            var next = new Vec3(
                start.f_82479_,
                Math.min(cruise, current.f_82480_ + 96.0),
                start.f_82481_
            );
            if (!NpcFlightRoutePlanner.isSegmentClear(npc, current, next)) return false;
            current = next;
        }
        return true;
    }

    public static Vec3 waypoint(
        WanderingCultivatorEntity npc,
        CompoundTag island,
        double cruise
    ) {
        var start = npc.m_20182_();
        if (ascentClear(npc, start, cruise)) return start;
        var bounds = SkyIslandKind.bounds(island);
        // Candidate points just outside the island's edges and corners
        var candidates = new ArrayList<Vec3>();
        // Each low or high X edge adds one point level with the NPC's Z and two corner points, and
        // the Z edges add two more, giving eight candidates at the NPC's height.
        for (double x : new double[]{
            bounds.m_162395_() - 5,
            bounds.m_162399_() + 6
        }) {
            candidates.add(new Vec3(x, start.f_82480_, start.f_82481_));
            for (double z : new double[]{
                bounds.m_162398_() - 5,
                bounds.m_162401_() + 6
            }) candidates.add(new Vec3(x, start.f_82480_, z));
        }
        for (double z : new double[]{
            bounds.m_162398_() - 5,
            bounds.m_162401_() + 6
        }) candidates.add(new Vec3(start.f_82479_, start.f_82480_, z));
        // Sorting by distance from the NPC makes the nearest acceptable candidate win.
        candidates.sort(Comparator.comparingDouble(start::m_82557_));
        for (Vec3 candidate : candidates) {
            if (NpcFlightRoutePlanner.plan(npc, candidate) != null
                && ascentClear(npc, candidate, cruise)) return candidate;
        }
        // When no edge candidate works, a drop of six blocks is the fallback, and null means no
        // escape point was found.
        var vertical = start.m_82520_(0, -6.0, 0);
        return NpcFlightRoutePlanner.isSegmentClear(npc, start, vertical)
            ? vertical : null;
    }
}
