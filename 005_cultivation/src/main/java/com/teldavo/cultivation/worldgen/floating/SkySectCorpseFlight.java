/*
 * Drives a floating-sect NPC to a corpse, keeping its state in the persistent tag
 * "FloatingCorpseFlight". approach resets that tag whenever its Schema is not 2 and starts a
 * flight from the island nearest the NPC to the island nearest the corpse. In the early phases it
 * walks straight to the corpse when a ground path exists. Otherwise phases below 8 are flown by
 * SkySectTravel.fly. If the corpse lies more than 12 blocks below the target dock once the flight
 * reaches phase 4, it switches to descend: phase 8 flies at cruise height to a point beside the
 * island, 9 drops toward the corpse, and 10 closes in or walks. Phase 0 removes the tag and
 * returns false.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class SkySectCorpseFlight {
    private SkySectCorpseFlight() {}

    public static boolean approach(
        WanderingCultivatorEntity npc,
        SectSavedData.SectRecord sect,
        Entity corpse
    ) {
        var islands = SkySectPlan.islands(sect.floatingIsland);
        var tag = npc.getPersistentData().m_128469_("FloatingCorpseFlight");
        // Putting the tag back under the same key keeps later writes in the NPC's persistent data
        // even when the tag was just created.
        npc.getPersistentData().m_128365_("FloatingCorpseFlight", tag);
        double cruise = SkySectTravel.cruise(sect);
        int targetIsland = SkySectTravel.nearest(islands, corpse.m_20182_());
        var dock = SkySectTravel.dock(islands.get(targetIsland));
        // A corpse counts as below the island when it is more than 12 blocks under the target
        // island's dock height.
        boolean belowIsland = corpse.m_20186_() < dock.f_82480_ - 12.0;
        if (tag.m_128451_("Schema") != 2) {
            tag.m_128431_().clear();
            tag.m_128405_("Schema", 2);
            int startIsland = SkySectTravel.nearest(islands, npc.m_20182_());
            // The NPC starts in below mode when it is off the ground or more than 12 blocks under
            // its own start island's dock.
            boolean below = !npc.m_20096_()
                || npc.m_20186_() < SkySectTravel.dock(islands.get(startIsland)).f_82480_ - 12.0;
            SkySectTravel.beginFlight(
                npc,
                tag,
                islands,
                startIsland,
                targetIsland,
                false,
                below
            );
        }
        if (tag.m_128451_("Phase") <= 1 && !belowIsland) {
            var directPath = npc.m_21573_().m_7864_(corpse.m_20183_(), 1);
            // A reachable ground path in phase 0 or 1 overrides flying, and the path is handed to
            // navigation only every 20 ticks.
            if (directPath != null && directPath.m_77403_()) {
                npc.groundFloatingSectFlight();
                npc.setFloatingSectActivity(true);
                if (npc.f_19797_ % 20 == 0) npc.m_21573_().m_26536_(directPath, 0.8);
                return true;
            }
        }
        // Corpse fell below the island: switch to a descent beside it
        if (belowIsland && tag.m_128451_("Phase") == 4) {
            var outside = outside(islands.get(targetIsland), corpse.m_20182_(), cruise);
            tag.m_128347_("DescentX", outside.f_82479_);
            tag.m_128347_("DescentZ", outside.f_82481_);
            tag.m_128405_("Phase", 8);
            tag.m_128379_("RouteValid", false);
        }
        // Phases 1 to 7 belong to the shared sect flight, and phase 0 means that flight has ended,
        // so the corpse state is dropped.
        if (tag.m_128451_("Phase") < 8) {
            if (tag.m_128451_("Phase") == 0) {
                npc.getPersistentData().m_128473_("FloatingCorpseFlight");
                return false;
            }
            return SkySectTravel.fly(npc, sect, tag, islands, cruise);
        }
        return descend(npc, tag, corpse, cruise);
    }

    private static boolean descend(
        WanderingCultivatorEntity npc,
        CompoundTag tag,
        Entity corpse,
        double cruise
    ) {
        int phase = tag.m_128451_("Phase");
        // The descent aims two blocks above the corpse.
        double y = corpse.m_20186_() + 2.0;
        ServerLevel level = (ServerLevel) npc.m_9236_();
        BlockPos site = BlockPos.m_274561_(
            tag.m_128459_("DescentX"),
            y,
            tag.m_128459_("DescentZ")
        );
        var chunk = level.m_7726_().m_7131_(
            site.m_123341_() >> 4,
            site.m_123343_() >> 4
        );
        // If the chunk under the descent column yields null, the descent gives up by returning
        // false.
        if (chunk == null) return false;
        // The floor height is computed on first use and again every 40 ticks, not on every tick.
        if (!tag.m_128441_("FloorY") || npc.f_19797_ % 40 == 0) {
            int floor = chunk.m_5885_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                site.m_123341_(),
                site.m_123343_()
            );
            // Step down past blocks without collision
            while (floor > level.m_141937_()
                && chunk.m_8055_(site.m_175288_(floor)).m_60742_(
                    level,
                    site.m_175288_(floor),
                    CollisionContext.m_82750_(npc)
                ).m_83281_()) floor--;
            tag.m_128405_("FloorY", floor);
        }
        // Raising y to at least two above the floor keeps the target out of the ground even if the
        // corpse sits lower.
        y = Math.max(y, tag.m_128451_("FloorY") + 2);
        // In phase 10, a walkable path to the corpse is checked every 20 ticks and, if found,
        // replaces flight.
        if (phase == 10 && npc.f_19797_ % 20 == 0) {
            var walkPath = npc.m_21573_().m_7864_(corpse.m_20183_(), 1);
            if (walkPath != null && walkPath.m_77403_()) {
                npc.groundFloatingSectFlight();
                npc.m_21573_().m_26536_(walkPath, 0.8);
                return true;
            }
        }
        // Once walking in phase 10, the running navigation is left alone until it finishes or the
        // NPC is lifted again.
        if (phase == 10 && !npc.m_20068_()
            && !npc.m_21573_().m_26571_()) return true;
        // If flight cannot be kept up, the descent fails and the caller gets false.
        if (!npc.maintainFloatingSectFlight()) return false;
        npc.setFloatingSectActivity(true);
        npc.m_21573_().m_26573_();
        // Phase 8 targets the descent point at cruise height, phase 9 the same column at y, and
        // phase 10 half a block above the corpse.
        var target = phase == 8
            ? new Vec3(tag.m_128459_("DescentX"), cruise, tag.m_128459_("DescentZ"))
            : phase == 9
            ? new Vec3(tag.m_128459_("DescentX"), y, tag.m_128459_("DescentZ"))
            : corpse.m_20182_().m_82520_(0, 0.5, 0);
        // Reaching a target advances the phase by one, up to 10, and forces a new route.
        if (npc.m_20238_(target) < 2.0 && phase < 10) {
            tag.m_128405_("Phase", phase + 1);
            tag.m_128379_("RouteValid", false);
        }
        FloatingSectFlight.move(npc, tag, target);
        // A blocked route starts a timer; after more than 160 ticks blocked, the NPC lands and
        // FloatingCorpseRetry delays another attempt by 200 ticks.
        if (tag.m_128471_("RouteValid")) {
            tag.m_128473_("CorpseBlocked");
        } else if (!tag.m_128441_("CorpseBlocked")) {
            tag.m_128356_("CorpseBlocked", level.m_46467_());
        } else if (level.m_46467_()
            - tag.m_128454_("CorpseBlocked") > 160) {
            npc.groundFloatingSectFlight();
            npc.getPersistentData().m_128356_(
                "FloatingCorpseRetry",
                level.m_46467_() + 200
            );
            return false;
        }
        return true;
    }

    /**
     * Clamps the corpse's X and Z into the island bounds widened by 6 on the low sides and 7 on
     * the high sides, then pushes the point onto the nearest widened edge. For example, with
     * bounds 0..20 on both axes and a corpse at (5, 18), the distances are west 5, east 15, north
     * 18 and south 2. South is nearest, so the result is (5, y, 27). Ties favour west, then east,
     * then north.
     */
    private static Vec3 outside(
        CompoundTag island,
        Vec3 corpse,
        double y
    ) {
        var bounds = SkyIslandKind.bounds(island);
        double x = Math.max(bounds.m_162395_() - 6,
            Math.min(bounds.m_162399_() + 7, corpse.f_82479_));
        double z = Math.max(bounds.m_162398_() - 6,
            Math.min(bounds.m_162401_() + 7, corpse.f_82481_));
        double west = Math.abs(x - bounds.m_162395_());
        double east = Math.abs(x - bounds.m_162399_());
        double north = Math.abs(z - bounds.m_162398_());
        double south = Math.abs(z - bounds.m_162401_());
        double nearest = Math.min(
            Math.min(west, east),
            Math.min(north, south)
        );
        if (nearest == west) x = bounds.m_162395_() - 6;
        else if (nearest == east) x = bounds.m_162399_() + 7;
        else if (nearest == north) z = bounds.m_162398_() - 6;
        else z = bounds.m_162401_() + 7;
        return new Vec3(x, y, z);
    }
}
