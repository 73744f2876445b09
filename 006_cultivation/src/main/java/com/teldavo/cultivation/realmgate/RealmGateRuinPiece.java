/*
 * Places one realm gate ruin during world generation, taking its block layout from a
 * RealmGateRuinPlan rebuilt from variant and seed, then rotated by turn and moved to the anchor.
 * Each footing column is raised or lowered by at most four blocks to follow the surface, and these
 * offsets are cached in a map that is written to and read back from the piece's tag. Placement
 * fills under footings, clears above them and then sets the ruin blocks. The core block entity
 * gets an origin item picked by weighted roll, and the chest gets a seeded loot table.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.cultivation.world.WorldRealmConfig;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** Structure piece for a realm gate ruin. All geometry is derived from {@link RealmGateRuinPlan} on each
 * invocation; only the per-column terrain offsets are kept so every chunk places the ruin consistently. */
public final class RealmGateRuinPiece extends StructurePiece {
    public static final ResourceLocation LOOT = new ResourceLocation("teldavo_cultivation", "chests/realm_gate_ruin");
    /**
     * These four values and the terrain offsets are all the piece stores, and every placement and
     * position query is computed again from them.
     */
    private final BlockPos anchor; private final int variant, turn; private final long seed;
    /**
     * A concurrent map lets chunk placements that may run on separate threads share one set of
     * column offsets.
     */
    private final ConcurrentMap<BlockPos, Integer> terrainOffsets = new ConcurrentHashMap<>();

    public RealmGateRuinPiece(BlockPos anchor, int variant, int turn, long seed) {
        super(ModStructurePieces.REALM_GATE_RUIN.get(), 0, bounds(anchor));
        this.anchor = anchor.m_7949_(); this.variant = variant; this.turn = turn; this.seed = seed; m_73519_(null);
    }

    public RealmGateRuinPiece(CompoundTag tag) {
        super(ModStructurePieces.REALM_GATE_RUIN.get(), tag);
        // Reading clamps variant to 0..2 and turn to 0..3, so bad tag data still picks a real
        // layout and rotation.
        anchor = BlockPos.m_122022_(tag.m_128454_("Anchor")); variant = Math.floorMod(tag.m_128451_("Variant"), 3);
        turn = tag.m_128451_("Turn") & 3; seed = tag.m_128454_("Seed");
        int[] values = tag.m_128465_("Terrain191");
        // Terrain data is stored as flat (x, z, dy) triples. A triple that lies outside the ±10
        // footprint is dropped, a trailing partial triple is ignored, and dy is clamped to ±4.
        for (int i = 0; i + 2 < values.length; i += 3) if (Math.abs(values[i]) <= 10 && Math.abs(values[i + 1]) <= 10) {
            terrainOffsets.put(new BlockPos(values[i], 0, values[i + 1]), Math.max(-4, Math.min(4, values[i + 2])));
        }
    }

    public static net.minecraft.world.level.levelgen.structure.BoundingBox bounds(BlockPos a) {
        // Gives a 21 by 26 by 21 box: ±10 horizontally, with 12 blocks below the anchor and 13
        // above.
        return new net.minecraft.world.level.levelgen.structure.BoundingBox(a.m_123341_() - 10, a.m_123342_() - 12,
                a.m_123343_() - 10, a.m_123341_() + 10, a.m_123342_() + 13, a.m_123343_() + 10);
    }

    public enum CoreResult {
        /**
         * A non-negative number indexes RealmGateContent.ORIGINS. LINK_STONE and EMPTY carry -1,
         * but stack() handles them before any lookup.
         */
        LINGJIE(5), DIFU(3), MOJIE(4), OVERWORLD(0), NETHER(1), END(2), LINK_STONE(-1), EMPTY(-1);
        private final int origin;
        CoreResult(int origin) { this.origin = origin; }
        public ItemStack stack() {
            return this == EMPTY ? ItemStack.f_41583_ : new ItemStack(this == LINK_STONE ? (ItemLike) RealmGateContent.STONE.get()
                    : (ItemLike) RealmGateContent.ORIGINS.get(origin).get());
        }
    }

    private record WeightedResult(CoreResult result, int weight) { }

    public static CoreResult originForRoll(int roll) {
        return originForRoll(roll, WorldRealmConfig.LINGJIE_ORIGIN_PERCENT.get());
    }

    public static CoreResult originForRoll(int roll, int lingjiePercent) {
        if (roll < 0 || roll >= 100) throw new IllegalArgumentException("roll must be in [0,100)");
        // The clamp to 0..50 keeps MOJIE's weight of 50 - p non-negative, and the weights always
        // total p + 25 + (50 - p) + 5 * 5 = 100.
        lingjiePercent = Math.max(0, Math.min(50, lingjiePercent));
        // Order matters because ranges are taken in sequence. With p = 10, rolls 0-9 give LINGJIE,
        // 10-34 DIFU, 35-74 MOJIE, 75-79 OVERWORLD, 80-84 NETHER, 85-89 END, 90-94 LINK_STONE and
        // 95-99 EMPTY.
        List<WeightedResult> results = List.of(new WeightedResult(CoreResult.LINGJIE, lingjiePercent),
                new WeightedResult(CoreResult.DIFU, 25), new WeightedResult(CoreResult.MOJIE, 50 - lingjiePercent),
                new WeightedResult(CoreResult.OVERWORLD, 5), new WeightedResult(CoreResult.NETHER, 5),
                new WeightedResult(CoreResult.END, 5), new WeightedResult(CoreResult.LINK_STONE, 5),
                new WeightedResult(CoreResult.EMPTY, 5));
        for (WeightedResult result : results) {
            // Subtracting each weight walks the roll down through the cumulative ranges.
            if (roll < result.weight()) return result.result();
            roll -= result.weight();
        }
        throw new IllegalStateException("Ruin core weights must total 100");
    }

    public BlockPos corePos() { return world(new RealmGateRuinPlan(variant, seed).core()); }
    public BlockPos chestPos() { return world(new RealmGateRuinPlan(variant, seed).chest()); }
    public CompoundTag descriptor() {
        CompoundTag tag = new CompoundTag(); tag.m_128405_("Variant", variant); tag.m_128405_("Turn", turn); tag.m_128356_("Seed", seed); return tag;
    }
    public int variant() { return variant; }
    public BlockPos anchor() { return anchor; }
    /**
     * Rotates the plan-local offset by the stored turn before adding the anchor, so plan and piece
     * agree on positions.
     */
    private BlockPos world(BlockPos local) { return anchor.m_121955_(RealmGateRuinPlan.rotate(local, turn)); }

    @Override protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128356_("Anchor", anchor.m_121878_()); tag.m_128405_("Variant", variant); tag.m_128405_("Turn", turn); tag.m_128356_("Seed", seed);
        java.util.ArrayList<Integer> terrain = new java.util.ArrayList<>();
        // Writes the triples in the same x, z, dy order that the tag constructor reads.
        terrainOffsets.forEach((pos, dy) -> { terrain.add(pos.m_123341_()); terrain.add(pos.m_123343_()); terrain.add(dy); });
        tag.m_128408_("Terrain191", terrain);
    }

    @Override public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                    RandomSource upstreamRandom, BoundingBox clip, ChunkPos chunk, BlockPos chunkOrigin) {
        ResourceKey<Level> dimension = level.m_6018_().m_46472_();
        // Places nothing in any dimension other than the overworld, MOJIE and LINGJIE, though the
        // piece is still kept.
        if (!dimension.equals(Level.f_46428_) && !dimension.equals(ModDimensions.MOJIE)
                && !dimension.equals(LingjieContent.WORLD)) return;
        RealmGateRuinPlan plan = new RealmGateRuinPlan(variant, seed);
        // Per-column height offsets follow the terrain, clamped to four blocks and cached so later chunks reuse them.
        Map<BlockPos, Integer> columnOffsets = new HashMap<>();
        for (BlockPos local : plan.blocks().keySet()) {
            if (local.m_123342_() != 0) continue;
            BlockPos p = world(local); if (!clip.m_71051_(p)) continue;
            // Only ground-layer plan blocks inside this chunk's clip get an offset. Fixed columns
            // stay at 0. Other columns take surface height minus one minus anchor Y, so a surface
            // at 70 with an anchor at 64 gives 5, clamped to 4.
            int offset = plan.fixedColumn(local.m_123341_(), local.m_123343_()) ? 0
                    : Math.max(-4, Math.min(4, level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, p.m_123341_(), p.m_123343_()) - 1 - anchor.m_123342_()));
            // putIfAbsent keeps any cached or loaded offset, so placing the same column again
            // reuses the first value instead of measuring the changed terrain.
            terrainOffsets.putIfAbsent(local, offset); columnOffsets.put(local, terrainOffsets.get(local));
        }
        // Fill the gaps beneath each footing column and clear the space above it.
        for (Map.Entry<BlockPos, BlockState> entry : plan.blocks().entrySet()) {
            if (entry.getKey().m_123342_() != 0) continue;
            BlockPos footing = world(entry.getKey()).m_6630_(columnOffsets.getOrDefault(entry.getKey(), 0));
            if (!clip.m_71051_(footing)) continue;
            for (int depth = 1; depth <= 8; depth++) {
                BlockPos below = footing.m_6625_(depth);
                // Fills at most eight blocks below the footing, stopping at the clip edge or the
                // first block that passes the state test.
                if (!clip.m_71051_(below) || level.m_8055_(below).m_60804_(level, below)) break;
                place(level, clip, below, Blocks.f_50222_.m_49966_());
            }
            for (int height = 1; height <= 12; height++) place(level, clip, footing.m_6630_(height), Blocks.f_50016_.m_49966_());
        }
        for (Map.Entry<BlockPos, BlockState> entry : plan.blocks().entrySet()) {
            BlockPos local = entry.getKey();
            // Every plan block, at any height, uses the offset of its own column's ground-layer
            // position, so the whole column moves as one.
            BlockPos pos = world(local).m_6630_(columnOffsets.getOrDefault(new BlockPos(local.m_123341_(), 0, local.m_123343_()), 0));
            // The core and chest are set up only when their block was actually placed in this
            // call.
            if (!place(level, clip, pos, entry.getValue().m_60717_(RealmGateRuinPlan.rotation(turn)))) continue;
            if (entry.getKey().equals(plan.core())) initializeCore(level, pos);
            if (entry.getKey().equals(plan.chest())) initializeChest(level, pos);
        }
    }

    private static boolean place(WorldGenLevel level, BoundingBox clip, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Never replaces a position that already holds a block entity, and never writes outside
        // the clip.
        if (!clip.m_71051_(pos) || level.m_7702_(pos) != null) return false;
        // Flag 18 is the sum of flags 2 and 16.
        boolean changed = level.m_7731_(pos, state, 18);
        // Frame blocks are marked for post-processing in their chunk.
        if (changed && state.m_60713_(RealmGateContent.FRAME.get())) level.m_46865_(pos).m_8114_(pos);
        return changed;
    }

    private void initializeCore(WorldGenLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof RealmGateCore core)) return;
        CompoundTag tag = new CompoundTag();
        // Identity comes from the seed mixed with the core's packed position, so the same piece
        // always gives the core the same UUID.
        tag.m_128362_("Identity", new UUID(RealmGateRuinPlan.mix(seed ^ pos.m_121878_()), RealmGateRuinPlan.mix(seed + 191L)));
        // The roll depends only on the seed, so a ruin's origin result is reproducible, though the
        // configured LINGJIE percent can change which band a roll falls in.
        CoreResult result = originForRoll(Math.floorMod(RealmGateRuinPlan.mix(seed ^ 0x191a7eL), 100));
        ItemStack origin = result.stack();
        // EMPTY gives an empty stack, so its tag has no Input entry.
        if (!origin.m_41619_()) tag.m_128365_("Input", origin.m_41739_(new CompoundTag()));
        // The core starts disabled and inactive, with the ruin descriptor attached.
        tag.m_128365_("Ruin193", descriptor()); tag.m_128379_("Enabled", false); tag.m_128379_("Active", false);
        core.m_142466_(tag); core.m_6596_();
    }

    private void initializeChest(WorldGenLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest)) return;
        // Ties the loot seed to the ruin seed and chest position, and passes the same table and
        // seed to LootrCompat.
        long chestSeed = RealmGateRuinPlan.mix(seed ^ pos.m_121878_());
        chest.m_59626_(LOOT, chestSeed); LootrCompat.convertTable(level, pos, LOOT, chestSeed);
    }
}
