/*
 * Places one of two fixed settlement layouts, an ordinary village or a larger ancestral court
 * selected by the ancestral flag, but only where the biome source is a QingqiuBiomeSource. The
 * region catalog picks a court site and a village site for a region, and accepts a site only if
 * planSite can fit every building and a lane there. A village site is also refused if it would
 * overlap the court. Generation begins only at the anchor the catalog chose. There, planSite's
 * building pieces and lane heights become lane paths, side paths, buildings and streetlights.
 * overlapsSettlement repeats the same site choice so ruins can keep their distance.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class QingqiuVillageStructure extends Structure {
    /**
     * The first group element supplies the StructureSettings for the constructor, then an optional
     * ancestral boolean that defaults to false when the field is absent, so one structure type
     * serves both layouts.
     */
    public static final Codec<QingqiuVillageStructure> CODEC = RecordCodecBuilder.create(instance -> instance.group(m_226567_(instance), Codec.BOOL.optionalFieldOf("ancestral", false).forGetter(structure -> structure.ancestral)).apply(instance, QingqiuVillageStructure::new));
    /**
     * True selects the court layout, its lane from z offset -116 to 10 and large streetlights;
     * false selects the village, lane -60 to 28, and small ones.
     */
    private final boolean ancestral;

    public QingqiuVillageStructure(StructureSettings settings, boolean ancestral) { super(settings); this.ancestral = ancestral; }

    /**
     * The WORLD_SURFACE_WG heightmap gives the first free y, so subtracting one yields the topmost
     * block; every planning and lane height uses this convention.
     */
    private static int height(GenerationContext context, int x, int z) { return context.f_226622_().m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_()) - 1; }

    /**
     * Each candidate position re-derives the region's site choice and proceeds only if it sits
     * exactly on the chosen anchor; the plan found there then drives every piece the stub places.
     */
    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        int cx = context.f_226628_().m_151390_(), cz = context.f_226628_().m_151393_();
        // Regions come only from a QingqiuBiomeSource, so any other biome source yields no
        // structure.
        if (!(context.f_226623_() instanceof QingqiuBiomeSource source)) return Optional.empty();
        var region = source.regionAt(cx, cz, context.f_226624_().m_224579_());
        if (region == null) return Optional.empty();
        // The court site is resolved even for a village, because villageAnchor needs it to keep
        // the village clear of the court.
        var ancestral = source.regionCatalog().ancestralSite(region, pos -> suitableAncestralSite(context, pos));
        var listedAnchor = this.ancestral
                ? ancestral
                : villageAnchor(context, source, region, ancestral);
        // Only the position equal to the chosen anchor on both x and z continues; every other
        // position returns empty.
        if (listedAnchor.isEmpty() || listedAnchor.get().m_123341_() != cx || listedAnchor.get().m_123343_() != cz) return Optional.empty();
        var planned = planSite(context, listedAnchor.get(), this.ancestral);
        if (planned == null) return Optional.empty();
        int anchorY = planned.y(); var plans = planned.buildings(); var lane = planned.lane();
        // These must equal the bounds planSite passed to planLane, since lane index i stands for z
        // = cz + frontZ + i.
        int frontZ = this.ancestral ? -116 : -60, rearZ = this.ancestral ? 10 : 28;
        var anchor = new BlockPos(cx, anchorY, cz);
        for (var plan : plans) plan.piece().setSettlement(anchor, region.id(), region.clan(), this.ancestral);
        // layout lists the bridge last in both variants, so the last plan is always the bridge.
        var bridge = plans.get(plans.size() - 1);
        // Lane index of the bridge entrance; the 25 entries from here hold the arch under the
        // bridge piece and get no path pieces.
        int bridgeIndex = bridge.entrance().m_123343_() - cz - frontZ;
        return Optional.of(new GenerationStub(new BlockPos(cx, anchorY, cz), builder -> {
            for (int i = 0; i < lane.length; i++) if (i < bridgeIndex || i >= bridgeIndex + 25) {
                int next = lane[Math.min(i + 1, lane.length - 1)];
                // Facing is south when the next entry is level or higher and north when it is
                // lower; the last entry compares with itself and faces south.
                var facing = next >= lane[i] ? Direction.SOUTH : Direction.NORTH;
                int z = cz + frontZ + i;
                // Flower beds are left off wherever any entrance lies within 4 blocks in z.
                boolean flowerBeds = plans.stream().noneMatch(plan -> Math.abs(plan.entrance().m_123343_() - z) <= 4);
                builder.m_142679_(new QingqiuPathPiece(cx, lane[i], z, facing, next != lane[i], flowerBeds));
            }
            for (var plan : plans) {
                var entrance = plan.entrance(); int z = entrance.m_123343_() - cz - frontZ;
                // Entrances beside the lane get a straight path along x from the lane at their own
                // z. Entrances past the rear go through connectRearCourt from the lane's last
                // entry at rearZ. The bridge and anything in front of frontZ get no path.
                if (!plan.name().equals("bridge") && z >= 0 && z < lane.length) connect(builder, new BlockPos(cx, lane[z], entrance.m_123343_()), entrance);
                else if (z >= lane.length) connectRearCourt(builder, new BlockPos(cx, lane[lane.length - 1], cz + rearZ), entrance);
            }
            for (var plan : plans) builder.m_142679_(plan.piece());
            // Lamp rows start 4 past frontZ and step by 20 up to 8 before rearZ, skipping rows
            // within 17 of offset -36, the bridge centre. A village gets rows at -56, -16 and 4; a
            // court at -112, -92, -72 and -12.
            for (int z = frontZ + 4; z <= rearZ - 8; z += 20) {
                if (Math.abs(z + 36) < 18) continue;
                for (int side : new int[]{-1, 1}) {
                    String lamp = this.ancestral ? "large_streetlight" : "small_streetlight";
                    var id = new ResourceLocation("teldavo_cultivation", "qingqiu/" + lamp);
                    var size = context.f_226625_().m_230359_(id).m_163801_();
                    var pivot = new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
                    // Each lamp is centred 6 blocks either side of the lane, one above the lane
                    // height at its row, and the east lamp is turned 180 degrees.
                    builder.m_142679_(new QingqiuBuildingPiece(context.f_226625_(), id, new BlockPos(cx + side * 6 - pivot.m_123341_(), lane[z - frontZ] + 1, cz + z - pivot.m_123343_()), side < 0 ? Rotation.NONE : Rotation.CLOCKWISE_180, pivot));
                }
            }
        }));
    }

    /// Whether a ruin of the given half extent would come within clearance of a nearby ancestral court or village.
    public static boolean overlapsSettlement(GenerationContext context, int ruinHalfExtent) {
        if (!(context.f_226623_() instanceof QingqiuBiomeSource source)) return false;
        // The test is a square: for a half extent of 20 the clearance is 196, and a settlement
        // counts only if both its x and z lie within 196.
        int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_(),
                clearance = 160 + ruinHalfExtent + 16;
        for (var region : source.regionCatalog().near(x, z, clearance, context.f_226624_().m_224579_())) {
            var ancestral = source.regionCatalog().ancestralSite(region, pos -> suitableAncestralSite(context, pos));
            var anchor = villageAnchor(context, source, region, ancestral);
            // Both the court and the village site of each nearby region are tested; an empty
            // Optional never matches.
            for (var settlement : java.util.List.of(ancestral, anchor)) {
                if (settlement.isPresent() && Math.abs(settlement.get().m_123341_() - x) <= clearance && Math.abs(settlement.get().m_123343_() - z) <= clearance) return true;
            }
        }
        return false;
    }

    /**
     * A court site counts only when the full court plan, every building and a valid lane, fits
     * there.
     */
    private static boolean suitableAncestralSite(GenerationContext context, BlockPos pos) {
        return planSite(context, pos, true) != null;
    }

    private static Optional<BlockPos> villageAnchor(GenerationContext context, QingqiuBiomeSource source, QingqiuRegionIdentity.Region region, Optional<BlockPos> ancestral) {
        return source.regionCatalog().villageSite(region, site -> {
            if (ancestral.isPresent()) {
                BlockPos origin = ancestral.get();
                // The village's z span, -84 to +80 about its anchor, and the court's, -140 to
                // +116, are compared as boxes; a site within 160 in x whose span overlaps the
                // court's is refused before planning.
                if (Math.abs(site.m_123341_() - origin.m_123341_()) < 160
                        && site.m_123343_() + 80 > origin.m_123343_() - 140
                        && site.m_123343_() - 84 < origin.m_123343_() + 116) return false;
            }
            return planSite(context, site, false) != null;
        });
    }

    /**
     * One layout entry: template name under qingqiu/, the offset of the template's centre from the
     * anchor, and its rotation.
     */
    private record House(String name, int dx, int dz, Rotation rotation) {}
    /**
     * The entrance is the middle of the template's first z row after rotation and placement, as
     * computed in planBuilding.
     */
    private record Planned(QingqiuBuildingPiece piece, BlockPos entrance, String name) {}
    /**
     * y is the surface height at the anchor; lane[i] is the path height at z offset frontZ + i.
     */
    private record Plan(int y, java.util.List<Planned> buildings, int[] lane) {}

    /**
     * Returns null if any check fails: anchor surface outside 63 to 210, anchor biome not Qingqiu,
     * any building unplaceable, or no valid lane.
     */
    private static Plan planSite(GenerationContext context, BlockPos pos, boolean ancestral) {
        int y = height(context, pos.m_123341_(), pos.m_123343_());
        if (y < 63 || y > 210) return null;
        // The biome is sampled with block coordinates shifted right by two, one sample per 4-block
        // cell.
        if (!QingqiuSpawnPolicy.isQingqiu(context.f_226623_().m_203407_(pos.m_123341_() >> 2, y >> 2, pos.m_123343_() >> 2, context.f_226624_().m_224579_()))) return null;
        var buildings = new java.util.ArrayList<Planned>();
        for (var house : layout(ancestral)) {
            var building = planBuilding(context, pos.m_123341_(), pos.m_123343_(), house);
            if (building == null) return null;
            buildings.add(building);
        }
        int[] lane = planLane(context, pos.m_123341_(), pos.m_123343_(), ancestral ? -116 : -60, ancestral ? 10 : 28, buildings);
        return lane == null ? null : new Plan(y, buildings, lane);
    }

    /**
     * Negative dz lies towards the mountain gate at the front. The bridge must stay the last
     * entry, since callers fetch it with get(size - 1).
     */
    private static java.util.List<House> layout(boolean ancestral) {
        if (ancestral) return java.util.List.of(new House("shrine", 0, 39, Rotation.NONE),
                new House("medium_house", -41, 13, Rotation.CLOCKWISE_90), new House("medium_house", 41, 13, Rotation.COUNTERCLOCKWISE_90),
                new House("medium_house", -41, 68, Rotation.CLOCKWISE_90), new House("medium_house", 41, 68, Rotation.COUNTERCLOCKWISE_90),
                new House("small_house", -41, -18, Rotation.CLOCKWISE_90), new House("small_house", 41, -18, Rotation.COUNTERCLOCKWISE_90),
                new House("small_house", -41, 44, Rotation.NONE), new House("small_house", 41, 44, Rotation.NONE),
                new House("pavilion", -27, -59, Rotation.CLOCKWISE_90), new House("pavilion", 27, -59, Rotation.COUNTERCLOCKWISE_90),
                new House("mountain_gate", 0, -110, Rotation.NONE), new House("bridge", 0, -36, Rotation.NONE));
        return java.util.List.of(new House("medium_house", 0, 39, Rotation.NONE),
                new House("small_house", -26, 12, Rotation.CLOCKWISE_90), new House("small_house", 26, 10, Rotation.COUNTERCLOCKWISE_90),
                new House("small_house", -26, -17, Rotation.CLOCKWISE_90), new House("pavilion", 25, -8, Rotation.NONE),
                new House("mountain_gate", 0, -54, Rotation.NONE), new House("bridge", 0, -36, Rotation.NONE));
    }

    private static Planned planBuilding(GenerationContext context, int cx, int cz, House house) {
        var id = new ResourceLocation("teldavo_cultivation", "qingqiu/" + house.name());
        var template = context.f_226625_().m_230359_(id); var size = template.m_163801_();
        if (size.m_123341_() == 0) return null;
        var pivot = new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
        int bx = cx + house.dx(), bz = cz + house.dz(), low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        // Nine footprint points are sampled: corners, edge midpoints and centre. For a 21 by 15
        // template the offsets are x -10, 0, 10 and z -7, 0, 7, each rotated before use.
        for (int dx : new int[]{-size.m_123341_() / 2, 0, size.m_123341_() / 2}) for (int dz : new int[]{-size.m_123343_() / 2, 0, size.m_123343_() / 2}) {
            var rotated = StructureTemplate.m_74593_(new BlockPos(dx, 0, dz), Mirror.NONE, house.rotation(), BlockPos.f_121853_);
            int sx = bx + rotated.m_123341_(), sz = bz + rotated.m_123343_();
            // Each sample must fall in a patch when the source is a QingqiuBiomeSource, and must
            // sample as a Qingqiu biome at its own surface height.
            if (context.f_226623_() instanceof QingqiuBiomeSource source && source.patchAt(sx, sz) == null) return null;
            int y = height(context, sx, sz); low = Math.min(low, y); high = Math.max(high, y);
            if (!QingqiuSpawnPolicy.isQingqiu(context.f_226623_().m_203407_(sx >> 2, y >> 2, sz >> 2, context.f_226624_().m_224579_()))) return null;
        }
        // Ground under the footprint may vary by at most 12 blocks. The building stands on the
        // highest sample, and high plus the template height must stay below the bound read from
        // the context.
        if (high - low > 12 || high + size.m_123342_() >= context.f_226629_().m_151558_() || low < 60) return null;
        var origin = new BlockPos(bx - pivot.m_123341_(), high, bz - pivot.m_123343_());
        // For an unrotated building this gives (bx, high, bz - size z / 2), the middle of its
        // front edge.
        var entrance = StructureTemplate.m_74593_(new BlockPos(pivot.m_123341_(), 0, 0), Mirror.NONE, house.rotation(), pivot).m_121955_(origin);
        return new Planned(new QingqiuBuildingPiece(context.f_226625_(), id, origin, house.rotation(), pivot), entrance, house.name());
    }

    /// Smooths the terrain height along the central lane to steps of one block, fixes the bridge
    /// span, and rejects sites whose entrances can't be reached from the lane.
    private static int[] planLane(GenerationContext context, int cx, int cz, int frontZ, int rearZ, java.util.List<Planned> plans) {
        // Village lanes get 89 entries, courts 127.
        int[] lane = new int[rearZ - frontZ + 1];
        for (int i = 0; i < lane.length; i++) lane[i] = height(context, cx, cz + frontZ + i);
        // Forward pass: each entry is clamped to within one block of the one before.
        for (int i = 1; i < lane.length; i++) lane[i] = Math.max(lane[i - 1] - 1, Math.min(lane[i - 1] + 1, lane[i]));
        var bridge = plans.get(plans.size() - 1); int bridgeStart = bridge.entrance().m_123343_() - cz - frontZ;
        // The span over the bridge is a fixed arch above the entrance height: offsets 0,0,1,1,2,2,
        // then 3 for i from 6 to 18, then back down.
        for (int i = 0; i < 25; i++) lane[bridgeStart + i] = bridge.entrance().m_123342_() + Math.min(Math.min(i, 24 - i), 6) / 2;
        // Both sides are re-clamped outward from the fixed span so the arch meets the ground in
        // one-block steps.
        for (int i = bridgeStart - 1; i >= 0; i--) lane[i] = Math.max(lane[i + 1] - 1, Math.min(lane[i + 1] + 1, lane[i]));
        for (int i = bridgeStart + 25; i < lane.length; i++) lane[i] = Math.max(lane[i - 1] - 1, Math.min(lane[i - 1] + 1, lane[i]));
        for (var plan : plans) {
            if (plan.name().equals("bridge")) continue;
            var entrance = plan.entrance(); int z = entrance.m_123343_() - cz - frontZ;
            // A path may climb one block per block of x distance.
            // Entrances within that allowance leave the lane unchanged.
            if (z < 0 || z >= lane.length || Math.abs(entrance.m_123342_() - lane[z]) <= Math.abs(entrance.m_123341_() - cx)) continue;
            // An entrance on the centre line pins the lane to its height; one off the line rejects the site.
            if (entrance.m_123341_() != cx) return null;
            lane[z] = entrance.m_123342_();
            // Re-clamping outward from a pinned entry can shift the bridge span and earlier
            // entrances, so the checks below repeat on the final lane.
            for (int i = z - 1; i >= 0; i--) lane[i] = Math.max(lane[i + 1] - 1, Math.min(lane[i + 1] + 1, lane[i]));
            for (int i = z + 1; i < lane.length; i++) lane[i] = Math.max(lane[i - 1] - 1, Math.min(lane[i - 1] + 1, lane[i]));
        }
        // Reject entrances still too far above or below the lane for a path to reach them.
        for (var plan : plans) {
            if (plan.name().equals("bridge")) continue;
            int z = plan.entrance().m_123343_() - cz - frontZ;
            if (z >= 0 && z < lane.length && Math.abs(plan.entrance().m_123342_() - lane[z]) > Math.abs(plan.entrance().m_123341_() - cx)) return null;
            // An entrance past the rear may climb at most one block per block of combined x and z
            // distance from the lane's end at rearZ.
            if (z >= lane.length && Math.abs(plan.entrance().m_123342_() - lane[lane.length - 1]) > Math.abs(plan.entrance().m_123341_() - cx) + Math.abs(plan.entrance().m_123343_() - cz - rearZ)) return null;
            // On the centre line connectRearCourt's first leg of up to 3 blocks is level, so only
            // the rest of the distance may climb.
            if (z >= lane.length && plan.entrance().m_123341_() == cx && Math.abs(plan.entrance().m_123342_() - lane[lane.length - 1]) > Math.max(0, Math.abs(plan.entrance().m_123343_() - cz - rearZ) - 3)) return null;
        }
        // A pin may have re-clamped the bridge span; the arch must still match exactly.
        for (int i = 0; i < 25; i++) if (lane[bridgeStart + i] != bridge.entrance().m_123342_() + Math.min(Math.min(i, 24 - i), 6) / 2) return null;
        return lane;
    }

    /// Lays a straight path from a to b along one axis, interpolating the height between them.
    private static void connect(StructurePiecesBuilder builder, BlockPos a, BlockPos b) {
        // Points that share z run along x; otherwise the run goes along z at a's x.
        boolean alongX = a.m_123343_() == b.m_123343_();
        int distance = alongX ? Math.abs(a.m_123341_() - b.m_123341_()) : Math.abs(a.m_123343_() - b.m_123343_());
        // Coincident points place no piece.
        if (distance == 0) return;
        int direction = alongX ? Integer.signum(b.m_123341_() - a.m_123341_()) : Integer.signum(b.m_123343_() - a.m_123343_());
        for (int i = 0; i <= distance; i++) {
            // Heights are rounded interpolations: from y 70 to 73 over 6 blocks the steps are 70,
            // 71, 71, 72, 72, 73, 73.
            int here = a.m_123342_() + Math.round((b.m_123342_() - a.m_123342_()) * i / (float) distance);
            int next = a.m_123342_() + Math.round((b.m_123342_() - a.m_123342_()) * Math.min(i + 1, distance) / (float) distance);
            // Facing points uphill, east or south when the next step is level or higher in the
            // travel direction, otherwise west or north; a level step faces the way of travel.
            var facing = alongX ? (next >= here ? 1 : 0) == (direction > 0 ? 1 : 0) ? Direction.EAST : Direction.WEST
                    : (next >= here ? 1 : 0) == (direction > 0 ? 1 : 0) ? Direction.SOUTH : Direction.NORTH;
            // The last flag is set only for i from 5 to distance - 5, keeping five plain blocks at
            // each end.
            builder.m_142679_(new QingqiuPathPiece(a.m_123341_() + (alongX ? direction * i : 0), here,
                    a.m_123343_() + (alongX ? 0 : direction * i), facing, next != here, i > 4 && i < distance - 4));
        }
    }

    /**
     * For spine (cx, 70, cz+28) and an off-centre court (cx+30, 74, cz+50), the legs run to
     * (cx+24, 72, cz+28), then (cx+24, 72, cz+50), then 6 blocks east.
     */
    private static void connectRearCourt(StructurePiecesBuilder builder, BlockPos spine, BlockPos court) {
        if (spine.m_123341_() == court.m_123341_()) {
            // On the centre line a level lead of up to 3 blocks comes first, the allowance
            // planLane reserves.
            var offset = spine.m_7918_(0, 0, Integer.signum(court.m_123343_() - spine.m_123343_()) * Math.min(3, Math.abs(court.m_123343_() - spine.m_123343_())));
            connect(builder, spine, offset);
            connect(builder, offset, court);
            return;
        }
        // Off-centre courts: step 24 blocks to the side at mid height, run along to the court's z, then turn in.
        int sideX = Integer.signum(court.m_123341_() - spine.m_123341_()) * 24;
        int height = (spine.m_123342_() + court.m_123342_()) / 2;
        var offset = new BlockPos(spine.m_123341_() + sideX, height, spine.m_123343_());
        var beyond = new BlockPos(spine.m_123341_() + sideX, height, court.m_123343_());
        connect(builder, spine, offset);
        connect(builder, offset, beyond);
        connect(builder, beyond, court);
    }

    @Override public StructureType<?> m_213658_() { return ModStructures.QINGQIU_VILLAGE.get(); }
}
