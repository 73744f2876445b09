/*
 * Plans and then builds one extra building, with a short road, beside a site's existing area given
 * by its "LegacyBounds". findCandidate throttles attempts with a per-site retry time and an
 * advancing candidate counter, then picks one of 32 spots around those bounds. It checks loaded
 * chunks, near-flat soil and a walkable road back to the bounds, and returns a plan tag that
 * fingerprints the template and every block in the affected envelope. place rebuilds the same
 * geometry from that plan and refuses if anything has changed. Otherwise it places the template,
 * fills foundations, lays the road and returns a building piece tied to the site. An empty tag
 * from findCandidate or null from place means nothing was done.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.util.ChunkResidency;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

public final class QingqiuWarehouseUpgrade {
    /**
     * Site key holding the game time before which findCandidate returns nothing.
     */
    public static final String RETRY_AT = "WarehouseUpgradeRetry0229";
    /**
     * Site key for a counter that advances on every attempt, so consecutive attempts try different
     * spots.
     */
    public static final String CANDIDATE = "WarehouseUpgradeCandidate0229";
    private static final ResourceLocation TEMPLATE =
            new ResourceLocation("teldavo_cultivation", "qingqiu/warehouse_house");
    /**
     * Written into every plan; place rejects plans carrying any other value.
     */
    private static final int SCHEMA = 1;
    /**
     * Shared depth: how far support fills downward, how far the envelope reaches below ground, and
     * the minimum height the ground must sit above the level's bottom.
     */
    private static final int FOUNDATION_DEPTH = 3;

    private QingqiuWarehouseUpgrade() {
    }

    public static CompoundTag findCandidate(ServerLevel level, CompoundTag site) {
        int[] legacy = site.m_128465_("LegacyBounds");
        long now = level.m_46467_();
        // The bounds must be six ints, minimum x, y, z then maximum x, y, z. Until the stored
        // retry time is reached, each call returns an empty tag without touching the site.
        if (!validBounds(legacy) || now < site.m_128454_(RETRY_AT)) {
            return new CompoundTag();
        }
        // Sets the next attempt 1200 ticks ahead before any later check can fail, so a failed
        // attempt still waits. The counter is also advanced here; this attempt uses the value read
        // before the increment.
        site.m_128356_(RETRY_AT, now + 20L * 60L);
        long candidate = site.m_128454_(CANDIDATE);
        // Wraps to 0 at Long.MAX_VALUE rather than overflowing to a negative value.
        site.m_128356_(CANDIDATE, candidate == Long.MAX_VALUE ? 0L : candidate + 1L);
        StructureTemplate template = level.m_215082_().m_230407_(TEMPLATE).orElse(null);
        if (!validTemplate(template)) {
            return new CompoundTag();
        }

        BlockPos pivot = pivot(template);
        // floorMod keeps choice in 0..31 even when the sum is negative. The low two bits pick the
        // side and choice / 4 (0..7) gives a shift of -15..20 in steps of 5. For example, 13 gives
        // side 1 with shift 0, and 31 gives side 3 with shift 20.
        int choice = Math.floorMod(candidate + site.m_128454_("Site"), 32);
        int side = choice % 4;
        int shift = (choice / 4 - 3) * 5;
        int middleX = legacy[0] + (legacy[3] - legacy[0]) / 2;
        int middleZ = legacy[2] + (legacy[5] - legacy[2]) / 2;
        // Half the larger horizontal template size plus 8. A 20 by 14 template gives 18 blocks
        // between the bounds edge and the pivot.
        int clearance = Math.max(template.m_163801_().m_123341_(), template.m_163801_().m_123343_()) / 2 + 8;
        // Sides 1 and 3 sit past max and min X. Sides 0 and 2 use the middle X plus the shift,
        // clamped into the bounds' X range; Z below mirrors this.
        int x = switch (side) {
            case 1 -> legacy[3] + clearance;
            case 3 -> legacy[0] - clearance;
            default -> Math.max(legacy[0], Math.min(legacy[3], middleX + shift));
        };
        int z = switch (side) {
            case 0 -> legacy[2] - clearance;
            case 2 -> legacy[5] + clearance;
            default -> Math.max(legacy[2], Math.min(legacy[5], middleZ + shift));
        };
        // Each rotation turns the template's north side toward the bounds. For example, side 1
        // lies past max X and rotating north counter-clockwise faces west, back toward them.
        Rotation rotation = switch (side) {
            case 1 -> Rotation.COUNTERCLOCKWISE_90;
            case 2 -> Rotation.NONE;
            case 3 -> Rotation.CLOCKWISE_90;
            default -> Rotation.CLOCKWISE_180;
        };
        // Y is a placeholder: only the horizontal footprint is used until the ground height is
        // known.
        BlockPos flatOrigin = new BlockPos(x - pivot.m_123341_(), 0, z - pivot.m_123343_());
        StructurePlaceSettings settings = settings(rotation, pivot);
        BoundingBox flatBox = template.m_74633_(settings, flatOrigin);
        // Every chunk under the footprint plus one block must pass ChunkResidency.isResident
        // before any ground is read.
        if (!resident(level, expand(flatBox, 1, 0))) {
            return new CompoundTag();
        }

        // Tracks the lowest and highest usable surface over every footprint column; any column
        // without usable soil aborts.
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int bx = flatBox.m_162395_(); bx <= flatBox.m_162399_(); bx++) {
            for (int bz = flatBox.m_162398_(); bz <= flatBox.m_162401_(); bz++) {
                int surface = surface(level, bx, bz);
                if (surface == Integer.MIN_VALUE) {
                    return new CompoundTag();
                }
                low = Math.min(low, surface);
                high = Math.max(high, surface);
            }
        }
        // Allows at most 2 blocks of ground variation (64 to 66 passes, 64 to 67 fails), and needs
        // room for foundations below and the full template height below the top.
        if (high - low > 2 || high < level.m_141937_() + FOUNDATION_DEPTH
                || high + template.m_163801_().m_123342_() >= level.m_151558_()) {
            return new CompoundTag();
        }
        // The building rests on the highest surface; lower columns are filled later by support.
        BlockPos origin = new BlockPos(flatOrigin.m_123341_(), high, flatOrigin.m_123343_());
        BoundingBox building = template.m_74633_(settings, origin);
        // A 6-block horizontal margin around the building must stay clear of the bounds.
        if (overlapsHorizontal(expand(building, 6, 0), legacy)) {
            return new CompoundTag();
        }
        // The template's north-edge midpoint (pivot X, 0, 0), turned with the same rotation about
        // the pivot and then moved by origin, gives the world entrance.
        BlockPos entrance = StructureTemplate.m_74593_(
                new BlockPos(pivot.m_123341_(), 0, 0), Mirror.NONE, rotation, pivot).m_121955_(origin);
        Direction forward = rotation.m_55954_(Direction.NORTH);
        // Walks at most 20 steps forward from the entrance. Each step must sit in resident chunks,
        // have usable soil and differ by at most one block from the previous height (66 to 68
        // aborts). The walk stops once the next step would enter the bounds.
        List<BlockPos> road = new ArrayList<>();
        int previousY = origin.m_123342_();
        for (int distance = 1; distance <= 20; distance++) {
            BlockPos at = entrance.m_5484_(forward, distance);
            if (insideHorizontal(at, legacy)) {
                break;
            }
            if (!resident(level, new BoundingBox(
                    at.m_123341_() - 2, 0, at.m_123343_() - 2,
                    at.m_123341_() + 2, 0, at.m_123343_() + 2))) {
                return new CompoundTag();
            }
            int y = surface(level, at.m_123341_(), at.m_123343_());
            if (y == Integer.MIN_VALUE || Math.abs(y - previousY) > 1) {
                return new CompoundTag();
            }
            road.add(new BlockPos(at.m_123341_(), y, at.m_123343_()));
            previousY = y;
            if (insideHorizontal(at.m_121945_(forward), legacy)) {
                break;
            }
        }
        // Rejects an empty road, where the first step is already inside the bounds, and a road
        // that ran 20 steps without reaching them.
        if (road.isEmpty() || !insideHorizontal(road.get(road.size() - 1).m_121945_(forward), legacy)) {
            return new CompoundTag();
        }
        // The digest covers the building and road together; null means a block, entity or chunk in
        // that envelope is not allowed.
        BoundingBox envelope = envelope(building, road);
        String terrain = safeDigest(level, envelope, building.m_162396_());
        if (terrain == null) {
            return new CompoundTag();
        }

        // place reads back each of these keys and recomputes Bounds to cross-check them.
        CompoundTag plan = new CompoundTag();
        plan.m_128405_("Schema", SCHEMA);
        plan.m_128356_("Origin", origin.m_121878_());
        plan.m_128359_("Rotation", rotation.name());
        plan.m_128385_("Bounds", bounds(envelope));
        plan.m_128388_("Road", road.stream().mapToLong(BlockPos::m_121878_).toArray());
        plan.m_128359_("TerrainDigest", terrain);
        // Fingerprints the template's saved form, so a changed template invalidates old plans.
        plan.m_128359_("TemplateDigest", hash(template.m_74618_(new CompoundTag()).toString()));
        return plan;
    }

    /**
     * Only plans whose template, bounds and terrain digests still match the world are built; any
     * mismatch returns null before a block is changed.
     */
    public static QingqiuBuildingPiece place(ServerLevel level, CompoundTag site, CompoundTag plan) {
        if (plan.m_128451_("Schema") != SCHEMA || !plan.m_128425_("Origin", Tag.TAG_LONG)
                || plan.m_128461_("TerrainDigest").isEmpty()) {
            return null;
        }
        StructureTemplate template = level.m_215082_().m_230407_(TEMPLATE).orElse(null);
        if (!validTemplate(template) || !hash(template.m_74618_(new CompoundTag()).toString()).equals(plan.m_128461_("TemplateDigest"))) {
            return null;
        }
        Rotation rotation;
        try {
            rotation = Rotation.valueOf(plan.m_128461_("Rotation"));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        BlockPos origin = BlockPos.m_122022_(plan.m_128454_("Origin"));
        BlockPos pivot = pivot(template);
        StructurePlaceSettings settings = settings(rotation, pivot);
        BoundingBox building = template.m_74633_(settings, origin);
        long[] roadValues = plan.m_128467_("Road");
        // Same 1..20 limit as the walk in findCandidate.
        if (roadValues.length == 0 || roadValues.length > 20) {
            return null;
        }
        List<BlockPos> road = new ArrayList<>();
        for (long value : roadValues) {
            road.add(BlockPos.m_122022_(value));
        }
        BoundingBox envelope = envelope(building, road);
        // Rebuilding the envelope from origin, rotation and road must reproduce the stored bounds,
        // so these fields must agree with each other.
        if (!Arrays.equals(bounds(envelope), plan.m_128465_("Bounds"))) {
            return null;
        }
        // A fresh terrain digest must equal the planned one: any block changed since planning, or
        // an entity now in the area, cancels the build. The template's random is seeded from the
        // site's "Site" value.
        String terrain = safeDigest(level, envelope, building.m_162396_());
        if (terrain == null || !terrain.equals(plan.m_128461_("TerrainDigest"))
                || !template.m_230328_(level, origin, origin, settings,
                RandomSource.m_216335_(site.m_128454_("Site")), 2)) {
            return null;
        }
        // Under every footprint column whose block at the base height passes the same state test
        // support uses, fills downward so lower ground does not leave gaps.
        for (int x = building.m_162395_(); x <= building.m_162399_(); x++) {
            for (int z = building.m_162398_(); z <= building.m_162401_(); z++) {
                BlockPos base = new BlockPos(x, origin.m_123342_(), z);
                if (level.m_8055_(base).m_60804_(level, base)) {
                    support(level, base);
                }
            }
        }
        Direction facing = rotation.m_55954_(Direction.NORTH);
        // across is facing turned clockwise; together with side -1..1 it makes the road three
        // blocks wide.
        Direction across = facing.m_122427_();
        for (int index = 0; index < road.size(); index++) {
            BlockPos center = road.get(index);
            // The last step compares with itself, so it is always a flat block; other steps become
            // stairs facing up or down toward the next height.
            int nextY = index + 1 < road.size() ? road.get(index + 1).m_123342_() : center.m_123342_();
            for (int side = -1; side <= 1; side++) {
                BlockPos at = center.m_5484_(across, side);
                BlockState state = nextY == center.m_123342_()
                        ? Blocks.f_50387_.m_49966_()
                        : Blocks.f_50641_.m_49966_().m_61124_(StairBlock.f_56841_,
                        nextY > center.m_123342_() ? facing : facing.m_122424_());
                level.m_7731_(at, state, Block.UPDATE_CLIENTS);
                // Clears two blocks above each road block, matching the two blocks of headroom in
                // envelope.
                for (int up = 1; up <= 2; up++) {
                    level.m_7731_(at.m_6630_(up), Blocks.f_50016_.m_49966_(), Block.UPDATE_CLIENTS);
                }
                support(level, at);
            }
        }
        // Built with the same template, origin, rotation and pivot used for placement; settlement
        // data is copied from the site tag.
        QingqiuBuildingPiece piece = new QingqiuBuildingPiece(
                level.m_215082_(), TEMPLATE, origin, rotation, pivot);
        piece.setSettlement(BlockPos.m_122022_(site.m_128454_("Site")), site.m_128454_("Region"),
                site.m_128451_("Clan"), site.m_128471_("Ancestral"));
        return piece;
    }

    /**
     * Shared by findCandidate and place so both compute identical bounding boxes for the same
     * rotation and origin.
     */
    private static StructurePlaceSettings settings(Rotation rotation, BlockPos pivot) {
        return new StructurePlaceSettings().m_74379_(rotation).m_74385_(pivot)
                .m_74392_(true).m_74402_(true);
    }

    /**
     * Horizontal centre by integer division; a size of 15 gives 7.
     */
    private static BlockPos pivot(StructureTemplate template) {
        return new BlockPos(template.m_163801_().m_123341_() / 2, 0,
                template.m_163801_().m_123343_() / 2);
    }

    /**
     * Limits template size to 32 by 24 by 32, which also bounds the column scans and digest loops.
     */
    private static boolean validTemplate(StructureTemplate template) {
        return template != null && template.m_163801_().m_123341_() > 0
                && template.m_163801_().m_123341_() <= 32
                && template.m_163801_().m_123342_() > 0
                && template.m_163801_().m_123342_() <= 24
                && template.m_163801_().m_123343_() > 0
                && template.m_163801_().m_123343_() <= 32;
    }

    /**
     * Scans down from one below the heightmap top, at most 25 blocks and not below the level's
     * bottom, skipping soft blocks. The first other block must be soil with no fluid; otherwise
     * Integer.MIN_VALUE is the failure sentinel. A top of 70 scans 69 down to 45.
     */
    private static int surface(ServerLevel level, int x, int z) {
        int start = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        for (int y = start; y >= Math.max(level.m_141937_(), start - 24); y--) {
            BlockPos at = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(at);
            if (soft(state)) {
                continue;
            }
            return soil(state) && state.m_60819_().m_76178_() ? y : Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Fails unless the box is resident and within the height limits, holds no entity passing the
     * filter, and every block has no block entity and no fluid. Each block must also be soft, soil
     * at or below groundY, or one particular block below groundY.
     */
    private static String safeDigest(ServerLevel level, BoundingBox box, int groundY) {
        if (!resident(level, box) || box.m_162396_() < level.m_141937_()
                || box.m_162400_() >= level.m_151558_()) {
            return null;
        }
        // The entity search covers the whole box, foundation layers included. Max corners get +1
        // because block coordinates are inclusive.
        if (!level.m_6249_(null, new AABB(box.m_162395_(), box.m_162396_(),
                box.m_162398_(), box.m_162399_() + 1,
                box.m_162400_() + 1, box.m_162401_() + 1),
                entity -> !entity.m_213877_()).isEmpty()) {
            return null;
        }
        MessageDigest digest = sha256();
        for (BlockPos at : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            // Each position must also pass the level's border check.
            if (!level.m_6857_().m_61937_(at)) {
                return null;
            }
            BlockState state = level.m_8055_(at);
            if (state.m_155947_() || !state.m_60819_().m_76178_()
                    || !(soft(state)
                    || (at.m_123342_() <= groundY && soil(state))
                    || (at.m_123342_() < groundY && state.m_60713_(Blocks.f_50752_)))) {
                return null;
            }
            digest.update(state.toString().getBytes(StandardCharsets.UTF_8));
            // The zero byte separates consecutive state strings so their boundaries stay
            // unambiguous in the hash.
            digest.update((byte) 0);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Blocks that surface scans skip and that the digest accepts at any height.
     */
    private static boolean soft(BlockState state) {
        return state.m_60795_() || state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_) || state.m_60713_(Blocks.f_50360_)
                || state.m_60713_(Blocks.f_50036_) || state.m_60713_(Blocks.f_50125_)
                || state.m_60713_(Blocks.f_271445_) || state.m_60713_(Blocks.f_50191_);
    }

    /**
     * Blocks accepted as ground by surface and at or below groundY by safeDigest.
     */
    private static boolean soil(BlockState state) {
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50195_)
                || state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_50122_)
                || state.m_60713_(Blocks.f_50228_) || state.m_60713_(Blocks.f_50334_)
                || state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_152550_);
    }

    /**
     * Fills straight down at most FOUNDATION_DEPTH blocks, stopping at the first block that passes
     * the state test. Two open blocks above a solid one means two filled.
     */
    private static void support(ServerLevel level, BlockPos surface) {
        for (int depth = 1; depth <= FOUNDATION_DEPTH; depth++) {
            BlockPos below = surface.m_6625_(depth);
            if (level.m_8055_(below).m_60804_(level, below)) {
                return;
            }
            level.m_7731_(below, Blocks.f_50222_.m_49966_(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Road columns widen by one each side with two blocks of headroom, and the whole box is padded
     * by 1 sideways and upward and FOUNDATION_DEPTH downward, covering everything place changes.
     */
    private static BoundingBox envelope(BoundingBox building, List<BlockPos> road) {
        int minX = building.m_162395_();
        int minY = building.m_162396_();
        int minZ = building.m_162398_();
        int maxX = building.m_162399_();
        int maxY = building.m_162400_();
        int maxZ = building.m_162401_();
        for (BlockPos at : road) {
            minX = Math.min(minX, at.m_123341_() - 1);
            maxX = Math.max(maxX, at.m_123341_() + 1);
            minY = Math.min(minY, at.m_123342_());
            maxY = Math.max(maxY, at.m_123342_() + 2);
            minZ = Math.min(minZ, at.m_123343_() - 1);
            maxZ = Math.max(maxZ, at.m_123343_() + 1);
        }
        return new BoundingBox(minX - 1, minY - FOUNDATION_DEPTH,
                minZ - 1, maxX + 1, maxY + 1, maxZ + 1);
    }

    private static BoundingBox expand(BoundingBox box, int horizontal, int vertical) {
        return new BoundingBox(box.m_162395_() - horizontal, box.m_162396_() - vertical,
                box.m_162398_() - horizontal, box.m_162399_() + horizontal,
                box.m_162400_() + vertical, box.m_162401_() + horizontal);
    }

    /**
     * Converts block to chunk coordinates with an arithmetic shift, which floors negatives, so
     * block -1 maps to chunk -1.
     */
    private static boolean resident(ServerLevel level, BoundingBox box) {
        for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; x++) {
            for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; z++) {
                if (!ChunkResidency.isResident(level, x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same index order as validBounds and the LegacyBounds array.
     */
    private static int[] bounds(BoundingBox box) {
        return new int[]{box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_()};
    }

    private static boolean validBounds(int[] box) {
        return box.length == 6 && box[0] <= box[3] && box[1] <= box[4] && box[2] <= box[5];
    }

    /**
     * Inclusive on both ends in X and Z; Y is ignored.
     */
    private static boolean insideHorizontal(BlockPos at, int[] box) {
        return at.m_123341_() >= box[0] && at.m_123341_() <= box[3]
                && at.m_123343_() >= box[2] && at.m_123343_() <= box[5];
    }

    private static boolean overlapsHorizontal(BoundingBox box, int[] other) {
        return box.m_162395_() <= other[3] && box.m_162399_() >= other[0]
                && box.m_162398_() <= other[5] && box.m_162401_() >= other[2];
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Java requires every platform to support SHA-256, so this is not expected to happen.
            throw new IllegalStateException(impossible);
        }
    }

    private static String hash(String value) {
        return HexFormat.of().formatHex(sha256().digest(value.getBytes(StandardCharsets.UTF_8)));
    }
}
