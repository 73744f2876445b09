/*
 * Builds, once at class load, a map for each horizontal facing from block offset to collision
 * shape. It poses the fire trebuchet rig at time 0 of its `ready` clip, bounds each root, strut
 * and stringer mesh, rotates the bounds to the facing and slices each box into block cells.
 * `parts` and `shape` serve these maps to support blocks. For trebuchets, `canPlace` checks a
 * fixed footprint, `place` fills every offset except the origin with linked part blocks, and
 * `remove` clears them; other kinds only get a border check and no parts.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Collision bounds derive from the trebuchet rig's "ready" pose, split per block cell and facing. */
public final class SiegeStructure {
    /**
     * Holds only the four horizontal facings, and each inner map is an immutable copy.
     */
    private static final Map<Direction, Map<BlockPos, VoxelShape>> SHAPES =
            new EnumMap<>(Direction.class);

    static {
        MoyuanPose.Rig rig = MoyuanPose.loadResource("/assets/teldavo_cultivation/siege/fire_trebuchet.json");
        Matrix4f[] pose = MoyuanPose.sample(rig, "ready", 0.0f);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Map<BlockPos, VoxelShape> map = new LinkedHashMap<>();
            for (MoyuanPose.Mesh mesh : rig.meshes()) {
                String bone = rig.bones().get(mesh.bone()).name();
                // Only these bones produce collision; meshes of every other bone are skipped.
                if (!(bone.equals("root") || bone.contains("strut") || bone.contains("stringer"))) continue;
                // Per-mesh bounds start inverted so the first vertex sets them.
                double minX = 1e9, minY = 1e9, minZ = 1e9, maxX = -1e9, maxY = -1e9, maxZ = -1e9;
                for (MoyuanPose.Vertex v : mesh.vertices()) {
                    Vector3f posed = pose[mesh.bone()].transformPosition(new Vector3f(v.x(), v.y(), v.z()));
                    // Offsetting by 0.5 in x and z centres the rig on the main block.
                    Vec3 rotated = rotate(new Vec3(posed.x, posed.y, posed.z), d).m_82520_(0.5, 0.0, 0.5);
                    minX = Math.min(minX, rotated.f_82479_);
                    minY = Math.min(minY, rotated.f_82480_);
                    minZ = Math.min(minZ, rotated.f_82481_);
                    maxX = Math.max(maxX, rotated.f_82479_);
                    maxY = Math.max(maxY, rotated.f_82480_);
                    maxZ = Math.max(maxZ, rotated.f_82481_);
                }
                AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
                // Subtracting 1e-4 keeps a bound that lands exactly on a block edge from adding an
                // empty cell. For example, a maxX of 2.0 ends at cell 1, not cell 2.
                for (BlockPos pos : BlockPos.m_121976_((int) Math.floor(minX), (int) Math.floor(minY),
                        (int) Math.floor(minZ), (int) Math.floor(maxX - 1.0e-4),
                        (int) Math.floor(maxY - 1.0e-4), (int) Math.floor(maxZ - 1.0e-4))) {
                    // Cuts the box down to one cell and shifts it into that cell's local 0..1
                    // coordinates.
                    AABB part = box.m_82323_(new AABB(pos)).m_82386_(-pos.m_123341_(), -pos.m_123342_(), -pos.m_123343_());
                    // When several meshes cover one cell, their slices are unioned into a single
                    // shape.
                    map.merge(pos.m_7949_(), Shapes.m_83064_(part), Shapes::m_83110_);
                }
            }
            SHAPES.put(d, Map.copyOf(map));
        }
    }

    public static Vec3 rotate(Vec3 v, Direction d) {
        // Rotates about the vertical axis by 180 minus the facing's yaw. NORTH (yaw 180) leaves
        // the vector unchanged, and SOUTH (yaw 0) turns it 180 degrees.
        return v.m_82524_((float) Math.toRadians(180.0f - d.m_122435_()));
    }

    public static Map<BlockPos, VoxelShape> parts(BlockState state) {
        // Returns null for a non-horizontal facing, because only horizontal facings are stored.
        return SHAPES.get(state.m_61143_(SiegeBlock.FACING));
    }

    public static VoxelShape shape(BlockState state, BlockPos offset) {
        // Offsets outside the structure collide as empty.
        return parts(state).getOrDefault(offset, Shapes.m_83040_());
    }

    public static boolean canPlace(Level level, BlockPos pos, BlockState state, Player who) {
        if (((SiegeBlock) state.m_60734_()).kind != SiegeKind.TREBUCHET) {
            return level.m_6857_().m_61937_(pos);
        }
        // Checks a fixed rig-space box (x -4..4, y 0..11, z -5..11), rotated to the facing and
        // rounded to cells. Every cell must be within build height and the border, have a resident
        // 2-chunk halo on the server, and be replaceable unless it is the origin. When a player is
        // given, every cell must also be editable by them and allowed by sect territory.
        for (int x = -4; x <= 4; x++) for (int y = 0; y <= 11; y++) for (int z = -5; z <= 11; z++) {
            Vec3 rotated = rotate(new Vec3(x, y, z), state.m_61143_(SiegeBlock.FACING));
            BlockPos cell = pos.m_7918_((int) Math.round(rotated.f_82479_), y, (int) Math.round(rotated.f_82481_));
            if (level.m_151570_(cell) || !level.m_6857_().m_61937_(cell)
                    || level instanceof ServerLevel serverLevel
                    && !ChunkResidency.isHaloResident(serverLevel, cell, 2)) {
                return false;
            }
            if (!cell.equals(pos) && !level.m_8055_(cell).m_247087_()) return false;
            if (who != null && (!who.m_36204_(cell, Direction.UP, who.m_21205_())
                    || !SectTerritoryProtection.allowsBuild(level, cell, who))) {
                return false;
            }
        }
        return true;
    }

    public static void place(Level level, BlockPos base, BlockState state) {
        if (((SiegeBlock) state.m_60734_()).kind != SiegeKind.TREBUCHET
                || !(level.m_7702_(base) instanceof SiegeBlockEntity main)) {
            return;
        }
        // The origin is skipped because the main block occupies it.
        for (BlockPos offset : parts(state).keySet()) if (!offset.equals(BlockPos.f_121853_)) {
            BlockPos partPos = base.m_121955_(offset);
            level.m_7731_(partPos, SiegeContent.PART.get().m_49966_(), 3);
            if (level.m_7702_(partPos) instanceof SiegeSupportEntity support) {
                support.anchor = base;
                support.identity = main.identity;
                support.facing = state.m_61143_(SiegeBlock.FACING);
                support.m_6596_();
                // Sends a block update so clients get the anchor, identity and facing that their
                // collision shapes depend on.
                level.m_7260_(partPos, support.m_58900_(), support.m_58900_(), 3);
            }
        }
    }

    public static void remove(Level level, BlockPos base, BlockState state) {
        // Runs only on the server, and only for trebuchets.
        if (level.f_46443_ || ((SiegeBlock) state.m_60734_()).kind != SiegeKind.TREBUCHET) return;
        for (BlockPos offset : parts(state).keySet()) if (!offset.equals(BlockPos.f_121853_)) {
            BlockPos partPos = base.m_121955_(offset);
            // Only parts in a resident halo whose anchor points back to this base are removed, so
            // a neighbouring machine's parts are left alone. Setting `removing` first stops the
            // part's removal hook from breaking the main block again.
            if (level instanceof ServerLevel serverLevel
                    && ChunkResidency.isHaloResident(serverLevel, partPos, 2)
                    && level.m_7702_(partPos) instanceof SiegeSupportEntity support
                    && base.equals(support.anchor)) {
                support.removing = true;
                level.m_7471_(partPos, false);
            }
        }
    }
}
