/*
 * Stamps a ruin layout from MojieRuinPlan around an anchor, turned by a quarter-turn count, while
 * chunks of the Mojie dimension generate. The variant, turn and seed are saved to NBT and read
 * back. Each placement call rebuilds the plan from variant and seed, so every clipped chunk sees
 * the same layout. Placement makes two passes: first it props up and clears space over each floor
 * cell, then it places all blocks and seeds loot in the plan's containers.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModStructurePieces;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class MojieRuinPiece extends StructurePiece {
    public static final ResourceLocation LOOT = new ResourceLocation("teldavo_cultivation", "chests/mojie_ruin");

    private final BlockPos anchor;
    private final int variant;
    private final int turn;
    private final long seed;

    public MojieRuinPiece(BlockPos pos, int variant, int turn, long seed) {
        // The box spans 16 blocks each way horizontally, from 12 below to 20 above, e.g. a pos of
        // 100, 64, 200 gives x 84..116, y 52..84, z 184..216.
        super(ModStructurePieces.MOJIE_RUIN.get(), 0, new BoundingBox(pos.m_123341_() - 16, pos.m_123342_() - 12, pos.m_123343_() - 16, pos.m_123341_() + 16, pos.m_123342_() + 20, pos.m_123343_() + 16));
        this.anchor = pos.m_7949_();
        this.variant = variant; this.turn = turn; this.seed = seed;
        this.m_73519_(null);
    }

    public MojieRuinPiece(CompoundTag tag) {
        super(ModStructurePieces.MOJIE_RUIN.get(), tag);
        this.anchor = BlockPos.m_122022_(tag.m_128454_("Anchor"));
        // Reloaded values are reduced to 0..3: a stored variant of 5 becomes 1 and -1 becomes 3,
        // and a turn of 6 becomes 2.
        this.variant = Math.floorMod(tag.m_128451_("Variant"), 4);
        this.turn = tag.m_128451_("Turn") & 3;
        this.seed = tag.m_128454_("Seed");
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128356_("Anchor", this.anchor.m_121878_()); tag.m_128405_("Variant", this.variant);
        tag.m_128405_("Turn", this.turn); tag.m_128356_("Seed", this.seed);
    }

    public BlockPos anchor() { return this.anchor; }
    public int variant() { return this.variant; }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        if (!level.m_6018_().m_46472_().equals(ModDimensions.MOJIE)) return;
        MojieRuinPlan plan = new MojieRuinPlan(this.variant, this.seed);
        // Fill shale below the floor layer and clear the space above it
        for (var entry : plan.blocks().entrySet()) if (entry.getKey().m_123342_() == 0) {
            BlockPos p = anchor.m_121955_(RealmGateRuinPlan.rotate(entry.getKey(), this.turn));
            // Each call only writes inside its clip box, so the ruin is filled in piece by piece
            // as each overlapping chunk runs.
            if (!clip.m_71051_(p)) continue;
            for (int y = 1; y <= 11; y++) {
                BlockPos b = p.m_6625_(y);
                // The downward column goes at most 11 deep. It stops at the first block outside
                // the clip, one where m_60804_ holds, or one with a block entity.
                if (!clip.m_71051_(b) || level.m_8055_(b).m_60804_(level, b) || level.m_7702_(b) != null) break;
                level.m_7731_(b, MojieContent.SHALE.get().m_49966_(), 18);
            }
            for (int y = 1; y <= 19; y++) {
                BlockPos b = p.m_6630_(y);
                if (clip.m_71051_(b) && level.m_7702_(b) == null) level.m_7731_(b, Blocks.f_50016_.m_49966_(), 18);
            }
        }
        for (var entry : plan.blocks().entrySet()) {
            BlockPos p = anchor.m_121955_(RealmGateRuinPlan.rotate(entry.getKey(), this.turn));
            if (!clip.m_71051_(p) || level.m_7702_(p) != null) continue;
            level.m_7731_(p, entry.getValue().m_60717_(RealmGateRuinPlan.rotation(this.turn)), 18);
            if (plan.containers().contains(entry.getKey()) && level.m_7702_(p) instanceof RandomizableContainerBlockEntity box) {
                // XOR with the packed position gives each container its own loot seed, which stays
                // the same whenever the same ruin is generated again.
                long loot = RealmGateRuinPlan.mix(this.seed ^ p.m_121878_());
                box.m_59626_(LOOT, loot); LootrCompat.convertTable(level, p, LOOT, loot);
            }
        }
    }
}
