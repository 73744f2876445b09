/*
 * Turns a realm gate and its surroundings into a block plan, checks whether a destination can hold
 * that plan, and builds it there over several calls. capture records ruin blocks, the scanned
 * frame, the cleared interior and a floor, all keyed by offset from the source core. fits tests
 * every planned position against a chosen root. Builder then writes the plan bottom-up in batches
 * through repeated step calls. finish links the new core to the source core, and rollback restores
 * the recorded states if finish never completed.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.util.ChunkResidency;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Instances only come from capture, because the constructor is private.
 */
public final class RealmGateBlueprint {
    /**
     * Keys are offsets from the source core and keep insertion order. Ruin blocks are put first,
     * frames and interior air then overwrite them, and floor or clearance blocks only fill offsets
     * that are still free.
     */
    public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    /**
     * Holds frame offsets from the core; a finished plan always contains the zero offset.
     */
    public final Set<BlockPos> frames = new LinkedHashSet<>();
    /**
     * Assigned at the end of capture and encloses every key in blocks.
     */
    public BoundingBox bounds;
    /**
     * Holds a copy of the core's ruin descriptor, or an empty tag when the core has none.
     */
    public CompoundTag ruin = new CompoundTag();

    private RealmGateBlueprint() {
    }

    /**
     * Returns null if the core is not on a server level, has no region, any scanned position is
     * not resident, or the core's own position is not a frame block.
     */
    public static RealmGateBlueprint capture(RealmGateCore local) {
        if (!(local.m_58904_() instanceof ServerLevel level) || local.region == null) {
            return null;
        }
        RealmGateBlueprint plan = new RealmGateBlueprint();
        RealmGateRegion region = local.region;
        // Must run before the descriptor is read, so that a core missing its descriptor can still
        // pick up its ruin.
        recoverRuin(local);
        if (!local.ruinDescriptor.m_128456_()) {
            plan.ruin = local.ruinDescriptor.m_6426_();
            RealmGateRuinPlan ruin = new RealmGateRuinPlan(
                    plan.ruin.m_128451_("Variant"),
                    plan.ruin.m_128454_("Seed"));
            int turn = plan.ruin.m_128451_("Turn");
            // Rebuilds the ruin from its variant and seed, then rotates each offset from the ruin
            // core and each state by the stored turn, so the plan matches the ruin's placed
            // orientation.
            for (Map.Entry<BlockPos, BlockState> entry : ruin.blocks().entrySet()) {
                // Ruin frame blocks are skipped because the frame comes from the live world scan
                // below.
                if (RealmGateRegion.frame(entry.getValue())) {
                    continue;
                }
                BlockPos offset = RealmGateRuinPlan.rotate(entry.getKey().m_121996_(ruin.core()), turn);
                plan.blocks.put(offset, entry.getValue().m_60717_(RealmGateRuinPlan.rotation(turn)));
            }
        }
        // Scans the region padded by one cell on each side; for example, u 0..2 scans u -1..3,
        // which is five columns.
        for (int u = region.minU() - 1; u <= region.maxU() + 1; ++u) {
            for (int v = region.minV() - 1; v <= region.maxV() + 1; ++v) {
                BlockPos p = region.at(local.m_58899_(), u, v);
                // A single unloaded position aborts the whole capture rather than yielding a
                // partial plan.
                if (!ChunkResidency.isResident(level, p)) {
                    return null;
                }
                BlockState state = level.m_8055_(p);
                if (RealmGateRegion.frame(state)) {
                    BlockPos rel = p.m_121996_(local.m_58899_());
                    plan.frames.add(rel);
                    // Copies are stored as inactive and marked generated; finish later clears the
                    // generated flag at the destination.
                    plan.blocks.put(rel, state.m_61124_(RealmGateBlock.ACTIVE, false).m_61124_(RealmGateBlock.GENERATED, true));
                }
            }
        }
        // The core sits at offset zero, so this rejects regions whose scan did not include the
        // core as a frame block.
        if (!plan.frames.contains(BlockPos.f_121853_)) {
            return null;
        }
        for (RealmGateRegion.Cell cell : region.cells()) {
            // Interior cells are forced to air, overriding any ruin block at the same offset.
            plan.blocks.put(region.at(local.m_58899_(), cell.u(), cell.v()).m_121996_(local.m_58899_()), Blocks.f_50016_.m_49966_());
        }
        // This cannot throw, because frames contains at least the zero offset.
        BoundingBox enclosed = BoundingBox.m_162378_(plan.frames).orElseThrow();
        // For a Y-axis region the floor lies one layer below the lowest frame and extends one
        // block past the frame in x and z; frames spanning x 0..3 give floor x -1..4.
        if (region.axis() == Direction.Axis.Y) {
            for (int x = enclosed.m_162395_() - 1; x <= enclosed.m_162399_() + 1; ++x) {
                for (int z = enclosed.m_162398_() - 1; z <= enclosed.m_162401_() + 1; ++z) {
                    plan.blocks.putIfAbsent(new BlockPos(x, enclosed.m_162396_() - 1, z), Blocks.f_50222_.m_49966_());
                }
            }
        } else {
            // The padding is 2 blocks only along the region's horizontal axis; for example, with
            // axis X and frames at x 0, the floor runs over x -2..2.
            int ex = region.axis() == Direction.Axis.X ? 2 : 0;
            int ez = region.axis() == Direction.Axis.Z ? 2 : 0;
            for (int x = enclosed.m_162395_() - ex; x <= enclosed.m_162399_() + ex; ++x) {
                for (int z = enclosed.m_162398_() - ez; z <= enclosed.m_162401_() + ez; ++z) {
                    plan.blocks.putIfAbsent(new BlockPos(x, enclosed.m_162396_(), z), Blocks.f_50222_.m_49966_());
                }
            }
            for (int x = enclosed.m_162395_() - ex; x <= enclosed.m_162399_() + ex; ++x) {
                for (int z = enclosed.m_162398_() - ez; z <= enclosed.m_162401_() + ez; ++z) {
                    // Reserves two layers of air above the floor, but only where no frame or ruin
                    // block is already planned.
                    for (int y = 1; y <= 2; ++y) {
                        plan.blocks.putIfAbsent(new BlockPos(x, enclosed.m_162396_() + y, z), Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }
        // Recomputed after every addition, so the bounds include the floor and any ruin blocks.
        plan.bounds = BoundingBox.m_162378_(plan.blocks.keySet()).orElseThrow();
        return plan;
    }

    /**
     * Acts only when the descriptor is empty. It searches the structure references of the core's
     * chunk for a ruin piece whose core position equals this core, then copies its descriptor and
     * marks the core changed. If nothing matches, the descriptor stays empty.
     */
    private static void recoverRuin(RealmGateCore local) {
        if (!local.ruinDescriptor.m_128456_() || !(local.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        // Shifting right by 4 converts block coordinates to chunk coordinates, so x 37 becomes
        // chunk 2 and x -1 becomes chunk -1. Chunks that are not already loaded return null
        // instead of being loaded.
        LevelChunk center = level.m_7726_().m_7131_(local.m_58899_().m_123341_() >> 4, local.m_58899_().m_123343_() >> 4);
        if (center == null) {
            return;
        }
        for (Map.Entry<Structure, LongSet> refs : center.m_62769_().entrySet()) {
            for (long packed : refs.getValue()) {
                ChunkPos pos = new ChunkPos(packed);
                LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                if (chunk == null) {
                    continue;
                }
                StructureStart start = chunk.m_213652_(refs.getKey());
                if (start == null) {
                    continue;
                }
                for (StructurePiece piece : start.m_73602_()) {
                    if (piece instanceof RealmGateRuinPiece ruin && ruin.corePos().equals(local.m_58899_())) {
                        local.ruinDescriptor = ruin.descriptor();
                        local.m_6596_();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns false on the first planned position that is outside the build height margin, not
     * resident, outside the world border, holding a block entity, not replaceable, holding fluid,
     * or under sect protection. An empty plan returns true.
     */
    public boolean fits(ServerLevel level, BlockPos root) {
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos p = root.m_121955_(entry.getKey());
            // Keeps a one-block margin at both ends; with a build range of -64 to 320, y must lie
            // between -63 and 318.
            if (p.m_123342_() < level.m_141937_() + 1
                    || p.m_123342_() >= level.m_151558_() - 1
                    || !ChunkResidency.isResident(level, p)
                    || !level.m_6857_().m_61937_(p)) {
                return false;
            }
            BlockState state = level.m_8055_(p);
            if (level.m_7702_(p) != null || !state.m_247087_() || !state.m_60819_().m_76178_()
                    || SectTerritoryProtection.protectedAt(level, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds progress between calls. The expected order is construction, step until it returns
     * true, then finish; rollback is used if anything throws first.
     */
    public static final class Builder {
        private final ServerLevel level;
        private final BlockPos root;
        private final RealmGateBlueprint plan;
        /**
         * Plan entries are sorted by y, and foundation entries are appended after them, so the
         * foundation is placed last.
         */
        private final List<Map.Entry<BlockPos, BlockState>> todo;
        /**
         * Records the world state at each absolute position before it was overwritten, which
         * rollback uses to restore it.
         */
        private final Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        private final Map<BlockPos, BlockState> written = new LinkedHashMap<>();
        private int cursor;
        private boolean committed;

        public Builder(ServerLevel level, BlockPos root, RealmGateBlueprint plan) {
            this.level = level;
            this.root = root;
            this.plan = plan;
            todo = new ArrayList<>(plan.blocks.entrySet());
            // Sorting ascending by y places lower layers first. List.sort is stable, so entries
            // within a layer keep the plan's order.
            todo.sort(Comparator.comparingInt(e -> e.getKey().m_123342_()));
            Map<BlockPos, Integer> bases = new HashMap<>();
            for (Map.Entry<BlockPos, BlockState> entry : todo) {
                BlockPos p = entry.getKey();
                // Collects each x,z column that has a non-air block on the plan's lowest layer,
                // keyed with y set to 0.
                if (!entry.getValue().m_60795_() && p.m_123342_() == plan.bounds.m_162396_()) {
                    bases.merge(new BlockPos(p.m_123341_(), 0, p.m_123343_()), p.m_123342_(), Math::min);
                }
            }
            // Extend foundation columns down through air, up to 16 blocks
            for (Map.Entry<BlockPos, Integer> base : bases.entrySet()) {
                // Starting one block under the base, each column can extend down at most 16
                // blocks. For a base at offset y 0 and a root at y 70, it checks y 69 down to 54
                // and stops at the first position that is not free air.
                for (int depth = 1; depth <= 16; ++depth) {
                    BlockPos p = root.m_121955_(base.getKey()).m_6630_(base.getValue() - depth);
                    if (p.m_123342_() < level.m_141937_() + 1
                            || !ChunkResidency.isResident(level, p)
                            || !level.m_8055_(p).m_60795_()
                            || level.m_7702_(p) != null
                            || SectTerritoryProtection.protectedAt(level, p)) {
                        break;
                    }
                    // Stored relative to root so that step treats these entries exactly like plan
                    // entries.
                    todo.add(Map.entry(p.m_121996_(root), Blocks.f_50222_.m_49966_()));
                }
            }
        }

        public boolean step() {
            int end = Math.min(todo.size(), cursor + 384);
            while (cursor < end) {
                Map.Entry<BlockPos, BlockState> entry = todo.get(cursor++);
                BlockPos p = root.m_121955_(entry.getKey());
                BlockState old = level.m_8055_(p);
                if (level.m_7702_(p) != null || !old.m_247087_() || !old.m_60819_().m_76178_()) {
                    throw new IllegalStateException("Gate destination changed while building");
                }
                before.put(p, old);
                // Flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(p, entry.getValue(), 3);
                written.put(p, entry.getValue());
            }
            return cursor == todo.size();
        }

        /**
         * The plan's zero offset holds the core, so the block entity at root must be the new gate
         * core. Fields are copied and changed() is called before active is checked; a throw here
         * leaves committed false, so rollback still works.
         */
        public RealmGateCore finish(RealmGateCore local) {
            if (!(level.m_7702_(root) instanceof RealmGateCore remote)) {
                throw new IllegalStateException("Missing counterpart core");
            }
            remote.owner = local.owner;
            remote.returnTo = local.address();
            remote.ruinDescriptor = plan.ruin.m_6426_();
            remote.enabled = true;
            remote.changed();
            if (!remote.active) {
                throw new IllegalStateException("Counterpart is not an enclosed gate");
            }
            // Pairing happens before the generated flag is cleared from each placed frame block.
            RealmGateEcho.get(level.m_7654_()).pair(local, remote, plan.frames);
            for (BlockPos f : plan.frames) {
                BlockPos p = root.m_121955_(f);
                BlockState s = level.m_8055_(p);
                level.m_7731_(p, s.m_61124_(RealmGateBlock.GENERATED, false), 3);
            }
            // Only two container block types receive loot, and only if a randomizable container
            // block entity exists at that position.
            for (Map.Entry<BlockPos, BlockState> blockEntry : plan.blocks.entrySet()) {
                if (!blockEntry.getValue().m_60713_(Blocks.f_50087_)
                        && !blockEntry.getValue().m_60713_(Blocks.f_50618_)) {
                    continue;
                }
                if (level.m_7702_(root.m_121955_(blockEntry.getKey())) instanceof RandomizableContainerBlockEntity chest) {
                    // XORs the ruin seed with the packed root position, so the same ruin built at
                    // different roots gets different loot.
                    long seed = RealmGateRuinPlan.mix(plan.ruin.m_128454_("Seed") ^ root.m_121878_());
                    chest.m_59626_(RealmGateRuinPiece.LOOT, seed);
                    LootrCompat.convertTable(level, root.m_121955_(blockEntry.getKey()), RealmGateRuinPiece.LOOT, seed);
                }
            }
            // The source core is pointed at the new core only after the destination is fully set
            // up.
            local.destination = remote.address();
            local.changed();
            committed = true;
            return remote;
        }

        /**
         * Does nothing after a successful finish. Otherwise it restores states in reverse write
         * order, skipping positions that are not resident or whose block type no longer matches
         * what was written.
         */
        public void rollback() {
            if (committed) {
                return;
            }
            List<Map.Entry<BlockPos, BlockState>> undo = new ArrayList<>(before.entrySet());
            Collections.reverse(undo);
            for (Map.Entry<BlockPos, BlockState> entry : undo) {
                if (ChunkResidency.isResident(level, entry.getKey())
                        && level.m_8055_(entry.getKey()).m_60713_(written.get(entry.getKey()).m_60734_())) {
                    RealmGateEcho.quietSet(level, entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
