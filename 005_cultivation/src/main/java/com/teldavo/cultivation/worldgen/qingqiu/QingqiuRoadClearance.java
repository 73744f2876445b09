/*
 * Turns a structure's path pieces, plus fixed bridge-deck and gate footprints, into per-chunk
 * lists of road columns, then clears foliage above those columns in later calls. plan builds a
 * list of {Chunk, Columns} rows once. advance consumes rows from a site's RoadClearance0231 list,
 * at most 8 chunks per call, and removes each chunk as soon as it has been processed.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Plans road columns grouped by chunk and clears leaves and similar blocks above them in budgeted batches.
 */
final class QingqiuRoadClearance {
    private QingqiuRoadClearance() {}

    static ListTag plan(StructureStart start) {
        Map<Long, Map<Long, BlockPos>> byChunk = new LinkedHashMap<>();
        List<BlockPos> effective = new ArrayList<>();
        for (var piece : start.m_73602_()) {
            if (piece instanceof QingqiuPathPiece path) effective.addAll(path.clearanceColumns());
        }
        // Without any path column the result is empty, so bridges and gates alone never schedule
        // clearance.
        if (effective.isEmpty()) return new ListTag();
        for (var piece : start.m_73602_()) {
            if (!(piece instanceof QingqiuBuildingPiece building)) continue;
            if (building.buildingName().equals("bridge")) {
                for (int z=0; z<25; ++z) for (int x=1; x<=5; ++x) {
                    // Deck height rises by one every two blocks from each end and is capped at 4:
                    // z=0 gives 1, z=4 gives 1+4/2=3, and z=12 gives 1+6/2=4.
                    int deck = 1 + (Math.min(Math.min(z, 24 - z), 6) / 2);
                    effective.add(building.worldPosition(new BlockPos(x, deck, z)));
                }
            }
            if (building.buildingName().equals("mountain_gate")) {
                for (int z=0; z<5; ++z) for (int x=6; x<=10; ++x) effective.add(building.worldPosition(new BlockPos(x, 0, z)));
            }
        }
        for (BlockPos road : effective) {
            Map<Long, BlockPos> columns = byChunk.computeIfAbsent(ChunkPos.m_45589_(road.m_123341_()>>4, road.m_123343_()>>4), ignored -> new LinkedHashMap<>());
            // Columns are keyed by x and z with y zeroed. On a clash the higher road wins, and on
            // equal height the later one does.
            columns.merge(BlockPos.m_121882_(road.m_123341_(),0,road.m_123343_()), road, (a,b)->a.m_123342_()>b.m_123342_()?a:b);
        }
        ListTag out = new ListTag();
        byChunk.forEach((packed, columns) -> {
            CompoundTag row = new CompoundTag();
            row.m_128356_("Chunk", packed);
            row.m_128388_("Columns", columns.values().stream().mapToLong(BlockPos::m_121878_).toArray());
            out.add(row);
        });
        return out;
    }

    static boolean advance(ServerLevel level, CompoundTag site) {
        // Type 10 selects a list of compound rows. Removing from it below edits the list the site
        // holds, so finished chunks stay gone.
        ListTag pending = site.m_128437_("RoadClearance0231", 10);
        int completed = 0;
        // index only advances past skipped chunks; after a removal, the next row slides into the
        // same index.
        for (int index=0; index < pending.size() && completed < 8;) {
            CompoundTag work = pending.m_128728_(index);
            ChunkPos chunk = new ChunkPos(work.m_128454_("Chunk"));
            boolean ready = true;
            // A chunk is processed only when it and all eight neighbouring chunks are resident.
            for (int dx=-1; dx<=1; ++dx) for (int dz=-1; dz<=1; ++dz) {
                ready &= ChunkResidency.isResident(level, chunk.f_45578_+dx, chunk.f_45579_+dz);
            }
            if (!ready) { ++index; continue; }
            for (long raw : work.m_128467_("Columns")) {
                BlockPos foundation = BlockPos.m_122022_(raw);
                BlockState base = level.m_8055_(foundation);
                // Columns whose base block is none of the three accepted blocks are left alone.
                if (!(base.m_60713_(Blocks.f_50387_) || base.m_60713_(Blocks.f_50641_) || base.m_60713_(Blocks.f_50602_))) continue;
                for (int y=1; y<=4; ++y) {
                    BlockPos pos = foundation.m_6630_(y);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_155947_()) continue;
                    // Leaves count only when the boolean LeavesBlock property read here is false;
                    // the two further blocks always count.
                    boolean leaf = state.m_60734_() instanceof LeavesBlock && !state.m_61143_(LeavesBlock.f_54419_);
                    leaf |= state.m_60713_(Blocks.f_271170_) || state.m_60713_(Blocks.f_271348_);
                    // Matching blocks up to four above the base are replaced with a fixed block's
                    // default state.
                    if (leaf) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                }
            }
            pending.remove(index);
            ++completed;
        }
        // True means at least one chunk was finished, so the caller can tell whether the list
        // changed.
        return completed > 0;
    }
}
