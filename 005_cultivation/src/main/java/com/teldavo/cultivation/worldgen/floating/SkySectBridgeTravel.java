/*
 * Moves a wandering cultivator between floating islands on foot along bridge links, keeping all
 * progress in a caller-supplied state tag. begin finds a route from the start island to the end
 * island with a breadth-first search, but it loads only the first bridge: that bridge's point list
 * goes into "Walk", and "Target" is set to the next island with Phase 7. walk is then called each
 * tick. It advances "WalkIndex" past points the NPC has reached and steers toward a look-ahead
 * point. It ends with Phase 0 when the list is done, or when no progress is made for 160 ticks.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

final class SkySectBridgeTravel {
    private SkySectBridgeTravel() {}

    static boolean begin(
        WanderingCultivatorEntity npc,
        CompoundTag state,
        SectSavedData.SectRecord sect,
        int start,
        int end
    ) {
        CompoundTag layout = sect.floatingIsland;
        // Sects whose layout lacks the "Bridges" flag never use bridge travel.
        if (!layout.m_128471_("Bridges")) return false;
        // List type 10 is the NBT compound tag id, so only compound entries are read.
        List<CompoundTag> links = layout.m_128437_("Links", 10)
            .stream().map(value -> (CompoundTag) value).toList();
        // Breadth-first search over the bridge graph
        Map<Integer, Integer> parent = new HashMap<>();
        ArrayDeque<Integer> frontier = new ArrayDeque<>();
        parent.put(start, start);
        frontier.add(start);
        // The parent map doubles as the visited set, with start as its own parent to mark the
        // root, and the search stops as soon as end is discovered.
        while (!frontier.isEmpty() && !parent.containsKey(end)) {
            int previous = frontier.remove();
            for (CompoundTag link : links) {
                int from = link.m_128451_("From");
                int to = link.m_128451_("To");
                // Links are undirected: either end may match the current island, and -1 means the
                // link does not touch it, so island indices must be non-negative.
                int next = from == previous ? to : to == previous ? from : -1;
                if (next >= 0 && !parent.containsKey(next)) {
                    parent.put(next, previous);
                    frontier.add(next);
                }
            }
        }
        if (!parent.containsKey(end)) return false;
        // Walk back to the first island reached from the start
        int firstBridge = end;
        // Walking parents back stops at the child of start. For example, with parents {0:0, 3:0,
        // 5:3} and start 0, end 5 steps to 3, whose parent is 0. If end equals start, the loop
        // exits at once and the start-to-start lookup in append usually finds nothing, so begin
        // returns false.
        while (parent.get(firstBridge) != start) {
            firstBridge = parent.get(firstBridge);
        }
        List<Long> walk = new ArrayList<>();
        // Only the single bridge to the next island is loaded; later hops need a new begin once
        // Phase returns to 0.
        append(walk, links, start, firstBridge, false);
        if (walk.isEmpty()) return false;
        state.m_128388_("Walk", walk.stream().mapToLong(Long::longValue).toArray());
        state.m_128405_("WalkIndex", 0);
        state.m_128405_("Target", firstBridge);
        // WalkProgress starts the stall timer, and clearing WalkDistance makes the first walk tick
        // record a fresh baseline.
        state.m_128356_("WalkProgress", npc.m_9236_().m_46467_());
        state.m_128473_("WalkDistance");
        phase(state, 7);
        return true;
    }

    private static void append(
        List<Long> output,
        List<CompoundTag> links,
        int from,
        int to,
        boolean reverse
    ) {
        for (CompoundTag link : links) {
            int linkFrom = link.m_128451_("From");
            int linkTo = link.m_128451_("To");
            if ((linkFrom != from || linkTo != to)
                && (linkFrom != to || linkTo != from)) continue;
            long[] path = link.m_128467_("Path");
            // The stored path is read backwards when the link is saved in the opposite direction
            // or a reverse is asked for; only the first matching link is used.
            boolean flip = reverse || linkFrom != from;
            for (int index = 0; index < path.length; index++) {
                output.add(path[flip ? path.length - 1 - index : index]);
            }
            return;
        }
    }

    static boolean walk(
        WanderingCultivatorEntity npc,
        CompoundTag state,
        List<CompoundTag> islands
    ) {
        npc.groundFloatingSectFlight();
        npc.setFloatingSectActivity(false);
        if (npc.m_20159_()) npc.m_8127_();
        // While trading, the NPC only stops navigating, and the walk state is kept so it resumes
        // afterwards.
        if (npc.isTradingFreeze()) {
            npc.m_21573_().m_26573_();
            return true;
        }
        long[] walk = state.m_128467_("Walk");
        int index = state.m_128451_("WalkIndex");
        // Up to six points from the current index are checked, and the index jumps past the
        // furthest one within 2.25 by m_20238_. For example, at index 3 with the NPC near point 5,
        // the index becomes 6, so points it cut past are skipped.
        for (int index2 = index, end = Math.min(index + 6, walk.length);
             index2 < end; index2++) {
            if (npc.m_20238_(walkPoint(walk[index2])) < 2.25) {
                index = index2 + 1;
                state.m_128356_("WalkProgress", npc.m_9236_().m_46467_());
                state.m_128473_("WalkDistance");
            }
        }
        state.m_128405_("WalkIndex", index);
        if (index >= walk.length) {
            phase(state, 0);
            state.m_128473_("Walk");
            npc.m_21573_().m_26573_();
            return true;
        }
        double distance = npc.m_20238_(walkPoint(walk[index]));
        // Progress counts only when the distance to the current point drops by more than 0.1, so
        // jitter in place does not reset the stall timer.
        if (!state.m_128441_("WalkDistance")
            || distance < state.m_128459_("WalkDistance") - 0.1) {
            state.m_128347_("WalkDistance", distance);
            state.m_128356_("WalkProgress", npc.m_9236_().m_46467_());
        }
        // Give up when no progress was made for a while
        if (npc.m_9236_().m_46467_() - state.m_128454_("WalkProgress") > 160) {
            phase(state, 0);
            state.m_128473_("Walk");
            state.m_128356_("NextTrip", npc.m_9236_().m_46467_() + 200);
            return true;
        }
        Vec3 destination = walkPoint(walk[lookAhead(walk, index)]);
        // A new path is requested only every tenth tick and only when the destination's chunk is
        // resident.
        if (ChunkResidency.isResident(
            (ServerLevel) npc.m_9236_(),
            BlockPos.m_274446_(destination)
        ) && npc.f_19797_ % 10 == 0) {
            npc.m_21573_().m_26519_(
                destination.f_82479_,
                destination.f_82480_,
                destination.f_82481_,
                0.85
            );
        }
        return true;
    }

    /**
     * Returns the furthest index, up to four ahead, reached while the horizontal step between
     * points stays the same, ignoring Y. For example, with points (0,0) (1,0) (2,0) (2,1) and
     * start 0, the limit is 3 and the step from index 2 turns, so it returns 2, the corner. When
     * start is the last index, it is returned as is.
     */
    private static int lookAhead(long[] walk, int start) {
        int limit = Math.min(start + 4, walk.length - 1);
        if (start == limit) return limit;
        BlockPos first = BlockPos.m_122022_(walk[start]);
        BlockPos direction = BlockPos.m_122022_(walk[start + 1]).m_121996_(first);
        for (int index = start + 1; index < limit; index++) {
            BlockPos upcoming = BlockPos.m_122022_(walk[index + 1])
                .m_121996_(BlockPos.m_122022_(walk[index]));
            if (upcoming.m_123341_() != direction.m_123341_()
                || upcoming.m_123343_() != direction.m_123343_()) return index;
        }
        return limit;
    }

    private static Vec3 walkPoint(long key) {
        BlockPos stored = BlockPos.m_122022_(key);
        // Y is stored in half-block steps
        return new Vec3(
            stored.m_123341_() + 0.5,
            stored.m_123342_() / 2.0,
            stored.m_123343_() + 0.5
        );
    }

    /**
     * Any phase change also clears RouteValid and Hovering, so the next flight or walk tick plans
     * afresh.
     */
    private static void phase(CompoundTag state, int value) {
        state.m_128405_("Phase", value);
        state.m_128379_("RouteValid", false);
        state.m_128379_("Hovering", false);
    }
}
