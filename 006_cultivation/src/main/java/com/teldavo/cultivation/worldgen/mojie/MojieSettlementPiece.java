/*
 * A structure piece that keeps an anchor, a kind, a quarter-turn count and a seed, saves them to
 * NBT and restores them from it. On placement it rebuilds a MojieSettlementPlan from kind and seed
 * and writes the plan's blocks rotated around the anchor, clipped to the given box. Two passes
 * run: ground-level entries first get filler below and cleared space above, then every entry is
 * written and listed containers receive a loot table. Nothing is placed outside the MOJIE
 * dimension.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModStructurePieces;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** 魔界聚落结构件：按类型、朝向与种子放置聚落图纸。 */
public final class MojieSettlementPiece extends StructurePiece {
    private final BlockPos anchor;
    private final int kind;
    private final int turn;
    private final long seed;
    /**
     * Not saved. The plan is rebuilt from kind and seed after loading.
     */
    private MojieSettlementPlan cached;

    public MojieSettlementPiece(BlockPos anchor, int kind, int turn, long seed) {
        super(ModStructurePieces.MOJIE_SETTLEMENT.get(), 0, bounds(anchor, kind, turn));
        this.anchor = anchor.m_7949_(); this.kind = kind; this.turn = turn; this.seed = seed;
        m_73519_(null);
    }

    private static BoundingBox bounds(BlockPos a, int kind, int turn) {
        // Half-sizes by kind: 6 is 9 by 8, 1 is 7 by 7, 7 is 4 by 2, 8 is 2 by 2, and every other
        // kind is 5 by 6. An odd turn swaps them, so kind 7 with turn 1 gives 2 by 4. The vertical
        // range of 12 below to 18 above covers the filler and clearing loops.
        int rx = kind == 6 ? 9 : kind == 1 ? 7 : kind == 7 ? 4 : kind == 8 ? 2 : 5;
        int rz = kind == 6 ? 8 : kind == 1 ? 7 : kind == 7 ? 2 : kind == 8 ? 2 : 6;
        if ((turn & 1) != 0) { int t = rx; rx = rz; rz = t; }
        return new BoundingBox(a.m_123341_() - rx, a.m_123342_() - 12, a.m_123343_() - rz,
                a.m_123341_() + rx, a.m_123342_() + 18, a.m_123343_() + rz);
    }

    public MojieSettlementPiece(CompoundTag tag) { super(ModStructurePieces.MOJIE_SETTLEMENT.get(), tag);
        // Kind is clamped to 0..8 and Turn is masked to 0..3, so a stored Turn of 5 loads as 1.
        this.anchor = BlockPos.m_122022_(tag.m_128454_("Anchor")); this.kind = Math.max(0, Math.min(8, tag.m_128451_("Kind")));
        this.turn = tag.m_128451_("Turn") & 3; this.seed = tag.m_128454_("Seed"); }

    @Override protected void m_183620_(StructurePieceSerializationContext c, CompoundTag tag) {
        tag.m_128356_("Anchor", anchor.m_121878_()); tag.m_128405_("Kind", kind); tag.m_128405_("Turn", turn);
        tag.m_128356_("Seed", seed); }

    public BlockPos anchor() { return anchor; } public int kind() { return kind; } public int turn() { return turn; }
    public long seed() { return seed; }
    /**
     * Built lazily once per piece instance and reused across the chunks this piece is placed into.
     */
    public MojieSettlementPlan plan() { if (cached == null) cached = new MojieSettlementPlan(kind, seed); return cached; }

    @Override public void m_213694_(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource r,
            BoundingBox clip, ChunkPos pos, BlockPos central) {
        if (!level.m_6018_().m_46472_().equals(ModDimensions.MOJIE)) return;
        MojieSettlementPlan plan = plan();
        // 底层方块下方填土直到实地，再清空其上方空间。
        for (Map.Entry<BlockPos, BlockState> e : plan.blocks().entrySet()) {
            // Only ground-level entries get foundation work.
            if (e.getKey().m_123342_() != 0) continue;
            BlockPos wp = anchor.m_121955_(RealmGateRuinPlan.rotate(e.getKey(), turn));
            if (!clip.m_71051_(wp)) continue;
            for (int y = 1; y <= 12; y++) { BlockPos below = wp.m_6625_(y);
                // The filler walks down at most 12 blocks. It stops at the first position outside
                // the clip, at ground the existing comment calls solid, or at a block entity.
                if (!clip.m_71051_(below) || level.m_8055_(below).m_60804_(level, below) || level.m_7702_(below) != null) break;
                level.m_7731_(below, MojieContent.LOAM.get().m_49966_(), 18); }
            // Clears 17 blocks above, or only 2 for kind 8, and leaves block entities alone.
            for (int y = 1; y <= (kind == 8 ? 2 : 17); y++) { BlockPos up = wp.m_6630_(y);
                if (clip.m_71051_(up) && level.m_7702_(up) == null) level.m_7731_(up, Blocks.f_50016_.m_49966_(), 18); }
        }
        for (Map.Entry<BlockPos, BlockState> e : plan.blocks().entrySet()) {
            BlockPos p = anchor.m_121955_(RealmGateRuinPlan.rotate(e.getKey(), turn));
            // Skipping positions that already hold a block entity keeps existing containers from
            // being overwritten.
            if (!clip.m_71051_(p) || level.m_7702_(p) != null) continue;
            // Rotating the state by the same turn keeps facings aligned with the rotated position.
            level.m_7731_(p, e.getValue().m_60717_(RealmGateRuinPlan.rotation(turn)), 18);
            // Containers are keyed by plan coordinates, so the lookup uses the entry key, not the
            // world position.
            if (plan.containers().contains(e.getKey()) && level.m_7702_(p) instanceof RandomizableContainerBlockEntity box) {
                // Mixing the piece seed with the world position gives each container its own loot
                // seed. The same table and seed are passed to LootrCompat.
                long s = RealmGateRuinPlan.mix(seed ^ p.m_121878_());
                box.m_59626_(MojieRuinPiece.LOOT, s); LootrCompat.convertTable(level, p, MojieRuinPiece.LOOT, s);
            }
        }
    }
}
