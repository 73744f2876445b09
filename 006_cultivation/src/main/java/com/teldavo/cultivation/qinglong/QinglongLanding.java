/*
 * Chooses and checks where an azure dragon may land. find scans a column down from the dragon's
 * height to the first collidable block and hands the spot above it to safe. safe checks bounds,
 * collisions, nearby dragons, a square of firm landing terrain with headroom, and other dragons'
 * reserved landings. approach tries four headings for a straight body lying back from the head,
 * using bodySafe to test the footprint strip by strip and corridor to sample the flight path
 * through a gate above and behind the head. surface is the shared column reader, and its NaN
 * result rejects unloaded, fluid-filled or unsupported columns.
 */
package com.teldavo.cultivation.qinglong;

import com.teldavo.cultivation.entity.BaisheSpellCollision;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** Azure-dragon landing and approach solver. */
public final class QinglongLanding {
    /**
     * Block id paths in this mod's namespace that count as landing terrain, alongside the tags and
     * blocks checked in terrain.
     */
    private static final Set<String> SPIRIT_TERRAIN = Set.of("lingjie_cloudstone",
            "lingjie_glazestone", "lingjie_cinnabar_stone", "lingjie_jade_rock",
            "lingjie_jade_veined_rock", "lingjie_mossy_rock", "lingjie_reef_rock",
            "lingjie_crystal_rock", "lingjie_ash_rock");
    private QinglongLanding() {}
    /**
     * A block is landing ground when its id is in SPIRIT_TERRAIN under this mod's namespace, or
     * when it matches one of the listed tags or blocks.
     */
    private static boolean terrain(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id != null && id.m_135827_().equals("teldavo_cultivation")
                && SPIRIT_TERRAIN.contains(id.m_135815_())) return true;
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13062_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(MojieContent.SHALE.get()) || state.m_60713_(MojieContent.LOAM.get())
                || state.m_60713_(MojieContent.MOSS.get());
    }

    /** Body box from the head back along the heading to the tail, 26 blocks per unit of scale. */
    public static AABB bodyBox(Vec3 head, double yaw, double scale) {
        double radians = Math.toRadians(yaw);
        // The tail is offset by (sin, -cos) of yaw times 26 times scale; yaw 0 at scale 1 puts it
        // 26 blocks toward negative z.
        Vec3 tail = head.m_82520_(Math.sin(radians) * 26.0 * scale, 0.0,
                -Math.cos(radians) * 26.0 * scale);
        // Widens by 2.5 per unit of scale on each horizontal side and by 4 vertically, so the box
        // covers the body's thickness.
        return new AABB(head, tail).m_82377_(2.5 * scale, 4.0 * scale, 2.5 * scale);
    }

    public record Approach(Vec3 gate, float yaw) {}

    public static Approach approach(ServerLevel world, QinglongEntity dragon, Vec3 head) {
        // Tries straight ahead, then either side, then reversed; the first heading that passes
        // every check wins, and null means none did.
        for (int turn : new int[]{0, 90, -90, 180}) {
            float yaw = dragon.m_146908_() + turn;
            double radians = Math.toRadians(yaw);
            double height = Math.max(4.0, dragon.m_20186_() - head.f_82480_);
            Vec3 back = new Vec3(Math.sin(radians), 0.0, -Math.cos(radians));
            // The gate lies behind the head by height / 0.45, at least 10 blocks, and height above
            // it; a 9-block drop puts it 20 back and 9 up.
            Vec3 gate = head.m_82549_(back.m_82490_(Math.max(10.0, height / 0.45)))
                    .m_82520_(0.0, height, 0.0);
            // Both legs, dragon to gate and gate to head, must be clear.
            if (bodySafe(world, dragon, head, yaw)
                    && corridor(world, dragon, dragon.m_20182_(), gate)
                    && corridor(world, dragon, gate, head)) {
                return new Approach(gate, yaw);
            }
        }
        return null;
    }

    public static boolean bodySafe(ServerLevel world, QinglongEntity dragon, Vec3 head, float yaw) {
        double radians = Math.toRadians(yaw);
        double scale = QinglongPose.scale(dragon);
        // Reject overlap with other dragons' reserved bodies or grounded bodies.
        AABB box = bodyBox(head, yaw, scale);
        // The vicinity spans the full world height, so dragons at any altitude are considered.
        AABB vicinity = box.m_82377_(32.0, world.m_141928_(), 32.0);
        for (QinglongEntity other : world.m_6443_(QinglongEntity.class, vicinity,
                candidate -> candidate != dragon && candidate.m_6084_())) {
            AABB reserved = other.reservedWildBody();
            if (reserved != null && box.m_82381_(reserved)) return false;
            // A grounded dragon claims the body box laid from its position along its body yaw.
            if (other.m_20096_() && box.m_82381_(bodyBox(other.m_20182_(), other.f_20883_,
                    QinglongPose.scale(other)))) return false;
        }
        // Sample once per block of footprint along the heading, under each sample's own column.
        double previous = head.f_82480_;
        // With 1-block steps from 0 to 26 times scale, scale 1 gives 27 samples.
        for (double distance = 0.0; distance <= 26.0 * scale; distance += 1.0) {
            Vec3 sample = head.m_82520_(Math.sin(radians) * distance, 0.0,
                    -Math.cos(radians) * distance);
            double surfaceY = surface(world, sample.f_82479_, head.f_82480_, sample.f_82481_);
            // A sample fails if its column has no surface, differs by more than about one block
            // from the previous sample, or lies more than 2 blocks from the head height.
            if (!Double.isFinite(surfaceY) || Math.abs(surfaceY - previous) > 1.01
                    || Math.abs(surfaceY - head.f_82480_) > 2.0
                    || !stripSupport(world, dragon, sample.f_82479_, surfaceY, sample.f_82481_, radians)) {
                return false;
            }
            previous = surfaceY;
        }
        return true;
    }

    /** A cross strip of the footprint: level ground on firm landing terrain with clear space above. */
    private static boolean stripSupport(ServerLevel world, QinglongEntity dragon, double x,
                                        double y, double z, double yaw) {
        // Half the dragon width rounded up, and at least 2, sets how far the strip reaches to each
        // side.
        int radius = Math.max(2, (int) Math.ceil(dragon.m_20205_() / 2.0F));
        BlockPos center = BlockPos.m_274561_(x, y, z);
        if (!ChunkResidency.isHaloResident(world, center, radius + 1)) return false;
        for (int side = -radius; side <= radius; side++) {
            // (cos, sin) of yaw is perpendicular to the heading (sin, -cos), so side steps cross
            // the body.
            double sx = x + Math.cos(yaw) * side;
            double sz = z + Math.sin(yaw) * side;
            double top = surface(world, sx, y, sz);
            // Every cross sample must match the centre top within 0.01, so the strip is flat.
            if (!Double.isFinite(top) || Math.abs(top - y) > 0.01) return false;
            BlockPos foot = BlockPos.m_274561_(sx, top, sz);
            // The support block and the block beneath it must both be landing terrain.
            BlockPos support = foot.m_7495_();
            BlockState state = world.m_8055_(support);
            if (!terrain(state) || state.m_155947_() || !state.m_60819_().m_76178_()
                    || !state.m_60783_(world, support, Direction.UP)
                    || !terrain(world.m_8055_(support.m_7495_()))) return false;
            // Headroom is checked from the foot block up to the dragon height rounded up.
            for (int dy = 0; dy <= Math.ceil(dragon.m_20206_()); dy++) {
                BlockPos pos = foot.m_6630_(dy);
                BlockState air = world.m_8055_(pos);
                if (!air.m_60819_().m_76178_() || air.m_155947_()
                        || !air.m_60812_(world, pos).m_83281_()) return false;
            }
            // Each foot must be inside the world border, and the straight move from the dragon to
            // it must not meet a sect barrier.
            if (!world.m_6857_().m_61937_(foot)
                    || SectProtectionDomeHandler.findLivingMovementBarrier(world, dragon,
                    dragon.m_20182_(), Vec3.m_82539_(foot), dragon.m_20205_() * 0.5) != null) return false;
        }
        return true;
    }

    /** One bounded, chunk-aware supporting-top reader for a column; NaN when the chunk is not loaded,
     *  a fluid is met, or no supporting top lies within the range. */
    public static double surface(Level world, double x, double nearY, double z) {
        BlockPos column = BlockPos.m_274561_(x, nearY, z);
        // Shifting block x and z right by 4 gives chunk coordinates; a chunk that is not loaded
        // yields null, and the column is rejected without loading it.
        if (world.m_7726_().m_7131_(column.m_123341_() >> 4, column.m_123343_() >> 4) == null) {
            return Double.NaN;
        }
        // Scans six blocks from 2 above to 3 below nearY, top down, and any fluid met yields NaN;
        // a full block at y 64 returns 65.0.
        for (int y = column.m_123342_() + 2; y >= column.m_123342_() - 3; y--) {
            BlockPos pos = new BlockPos(column.m_123341_(), y, column.m_123343_());
            BlockState state = world.m_8055_(pos);
            if (!state.m_60819_().m_76178_()) return Double.NaN;
            VoxelShape shape = state.m_60812_(world, pos);
            if (!shape.m_83281_()) return y + shape.m_83297_(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    private static boolean corridor(ServerLevel world, QinglongEntity dragon, Vec3 from, Vec3 to) {
        // Takes one sample per block of distance, rounded up. A zero distance still takes one
        // sample, and Math.max prevents division by zero.
        int steps = (int) Math.ceil(from.m_82554_(to));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.m_165921_(to, (double) i / Math.max(1, steps));
            // The dragon's current box is moved to each sample point.
            AABB box = dragon.m_20191_().m_82383_(point.m_82546_(dragon.m_20182_()));
            if (!BaisheSpellCollision.resident(world, box) || !world.m_6857_().m_61935_(box)
                    || !world.m_45756_(dragon, box)
                    || SectProtectionDomeHandler.findLivingMovementBarrier(world, dragon, from, point,
                    dragon.m_20205_() * 0.5) != null) {
                return false;
            }
        }
        return true;
    }

    public static Vec3 find(ServerLevel world, QinglongEntity dragon, BlockPos column) {
        // Rejects a column whose 4-chunk halo is not resident, or that lies more than 80 blocks
        // horizontally from the dragon (6400 is 80 squared).
        if (!ChunkResidency.isHaloResident(world, column, 4)
                || dragon.m_20182_().m_82546_(Vec3.m_82512_(column)).m_165925_() > 6400.0) return null;
        // Starts at the dragon's block height, capped two below the build limit.
        int top = Math.min(world.m_151558_() - 2, dragon.m_146904_());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                column.m_123341_(), top, column.m_123343_());
        for (int y = top; y > world.m_141937_(); y--) {
            cursor.m_142448_(y);
            BlockState state = world.m_8055_(cursor);
            // Fluid met before solid ground means this column offers no landing.
            if (!state.m_60819_().m_76178_()) return null;
            if (!state.m_60812_(world, cursor).m_83281_()) {
                // The first collidable block is the ground, and only the block above it is tried.
                return safe(world, dragon, cursor.m_7494_()) ? Vec3.m_82539_(cursor.m_7494_()) : null;
            }
        }
        return null;
    }

    public static boolean safe(ServerLevel world, QinglongEntity dragon, BlockPos feet) {
        int radius = Math.max(2, (int) Math.ceil(dragon.m_20205_() / 2.0F));
        // The feet must be more than one block above the world floor, and the body plus one block
        // must stay under the build limit.
        if (feet.m_123342_() <= world.m_141937_() + 1
                || feet.m_123342_() + dragon.m_20206_() + 1.0F >= world.m_151558_()
                || !ChunkResidency.isHaloResident(world, feet, radius + 1)) return false;
        Vec3 point = Vec3.m_82539_(feet);
        // The dragon's box is moved to the feet and widened by 0.25 on each horizontal side.
        AABB box = dragon.m_20191_().m_82383_(point.m_82546_(dragon.m_20182_()))
                .m_82377_(0.25, 0.0, 0.25);
        if (!world.m_6857_().m_61935_(box)
                || !world.m_45756_(dragon, box)
                || !world.m_6443_(QinglongEntity.class, box.m_82400_(2.0),
                candidate -> candidate != dragon && candidate.m_6084_()).isEmpty()
                || SectProtectionDomeHandler.findLivingMovementBarrier(world, dragon,
                dragon.m_20182_(), point, dragon.m_20205_() * 0.5) != null) return false;
        // Checks a (2r+1) by (2r+1) square; radius 2 gives 25 columns, each needing two stacked
        // terrain blocks, a sturdy top face, no block entity or fluid, and open space up the
        // dragon's height.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                BlockPos support = feet.m_7918_(x, -1, z);
                BlockState state = world.m_8055_(support);
                if (!terrain(state) || state.m_155947_() || !state.m_60819_().m_76178_()
                        || !state.m_60783_(world, support, Direction.UP)
                        || !terrain(world.m_8055_(support.m_7495_()))) return false;
                for (int y = 0; y <= Math.ceil(dragon.m_20206_()); y++) {
                    BlockPos space = feet.m_7918_(x, y, z);
                    BlockState spaceState = world.m_8055_(space);
                    if (!spaceState.m_60819_().m_76178_()
                            || !spaceState.m_60812_(world, space).m_83281_()
                            || spaceState.m_155947_()) return false;
                }
            }
        }
        // Looks 96 blocks out horizontally, over the full height, for other dragons' reserved
        // landings.
        AABB vicinity = new AABB(feet.m_123341_() - 96, world.m_141937_(), feet.m_123343_() - 96,
                feet.m_123341_() + 97, world.m_151558_(), feet.m_123343_() + 97);
        for (QinglongEntity other : world.m_6443_(QinglongEntity.class, vicinity,
                candidate -> candidate != dragon && candidate.m_6084_())) {
            Vec3 reserved = other.reservedWildLanding();
            // Rejects a spot less than 6 blocks away horizontally (36 is 6 squared) and closer
            // vertically than the dragon height plus 2 to any reservation.
            if (reserved != null && Math.abs(reserved.f_82480_ - point.f_82480_) < dragon.m_20206_() + 2.0F
                    && reserved.m_82546_(point).m_165925_() < 36.0) return false;
        }
        return true;
    }
}
