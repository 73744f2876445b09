/*
 * Carves and builds a canyon around a fixed anchor, one chunk at a time. The tag constructor and
 * the save method carry only the anchor, and bounds fixes the box the piece claims. For each
 * column in the current chunk, the placement method blends the shape from height into the existing
 * ground near the box edges. It fills rock from rock below that level and air above it, and lets
 * any block returned by architecture override the terrain. It then sinks a seam with an open
 * channel near the anchor level. The shape functions work in coordinates relative to the anchor
 * and are pure arithmetic with no randomness.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.registry.ModStructurePieces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class TaotieCanyonPiece extends StructurePiece {

    public final BlockPos anchor;

    public static BoundingBox bounds(BlockPos anchor) {
        // Box reaching 128 blocks each way horizontally, 48 below and 140 above the anchor; the
        // edge fade in the placement loop reaches zero exactly at the ±128 horizontal limits.
        return new BoundingBox(anchor.m_123341_() - 128, anchor.m_123342_() - 48, anchor.m_123343_() - 128,
                anchor.m_123341_() + 128, anchor.m_123342_() + 140, anchor.m_123343_() + 128);
    }

    public TaotieCanyonPiece(BlockPos anchor) {
        super(ModStructurePieces.TAOTIE_CANYON_PIECE.get(), 0, bounds(anchor));
        this.anchor = anchor.m_7949_();
    }

    public TaotieCanyonPiece(CompoundTag tag) {
        super(ModStructurePieces.TAOTIE_CANYON_PIECE.get(), tag);
        this.anchor = BlockPos.m_122022_(tag.m_128454_("Anchor"));
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // Only the anchor is written, under "Anchor"; the tag constructor reads it back, and every
        // block is recomputed from it.
        tag.m_128356_("Anchor", anchor.m_121878_());
    }

    public static double noise(int x, int z) {
        // Sum of three waves with amplitudes 3, 1.5 and 1, so results stay between -5.5 and 5.5;
        // callers scale it for small irregularities or compare it against thresholds.
        return Math.sin(x * 0.071 + z * 0.021) * 3.0
                + Math.sin(x * 0.159 - z * 0.113) * 1.5
                + Math.cos(z * 0.237 + x * 0.231);
    }

    /**
     * Shaped terrain height relative to the anchor: a ring of mountains,
     * opened by a valley and flattened towards the north side.
     */
    public static int height(int x, int z) {
        // Distance from a centre 30 blocks towards negative z, with the z term weighted by 0.9.
        double apex = Math.sqrt(x * x + (z + 30.0) * (z + 30.0) * 0.9);
        // dome is 1 where apex is 92 and falls to 0 at 58 and 126, which forms the ring; x = 92, z
        // = -30 gives apex 92, dome 1 and a base height of 72 before noise.
        double dome = Math.max(0.0, 1.0 - Math.abs(apex - 92.0) / 34.0);
        double h = 72.0 * Math.pow(dome, 0.48) + Math.max(0.0, noise(x / 2, z / 2)) * 3.0;
        // Cut the valley through the ring, fading in from the mouth.
        double code = Math.abs(x - 7.0 * Math.sin(z * 0.025));
        // enclosure is 0 for z up to -120 and 1 from z = -85, so the valley cut fades in over that
        // span.
        double enclosure = Math.max(0.0, Math.min(1.0, (z + 120.0) / 35.0));
        // valley is 0 within about 34 blocks of the wavy centre line and 1 beyond about 62; at x =
        // 0, z = 0, code is 0, valley is 0 and enclosure is 1, so the next line sets h to 0.
        double valley = Math.min(1.0, Math.max(0.0, (code - 34.0 - noise(x, z) * 0.8) / 28.0));
        h *= 1.0 - enclosure * (1.0 - valley);
        // Past z = 32 the height falls linearly to zero at z = 56; z = 44 halves it.
        if (z > 32) h *= Math.max(0.0, 1.0 - (z - 32.0) / 24.0);
        // Multiplier between 0.55 and 1.15 adds broad undulation on top of the shape.
        h *= 0.85 + 0.18 * Math.sin(z * 0.12 + x * 0.051) + 0.12 * Math.cos(z * 0.27 - x * 0.08);
        return (int) Math.floor(h + noise(x, z) * 0.45);
    }

    private static BlockState rock(int x, int y, int z) {
        // Bands repeat every 19 blocks of relative y and are shifted by up to 9 blocks by noise;
        // bands 0–1 and 2–4 get fixed blocks, and the rest pick about one block in 13 by the
        // position hash, otherwise a block chosen by a noise threshold.
        int strata = Math.floorMod(y + (int) (noise(x / 3, z / 3) * 1.7), 19);
        long hash = x * 73428767L ^ z * 912931L ^ y * 31;
        return (strata < 2 ? Blocks.f_152496_
                : strata < 5 ? Blocks.f_50334_
                : Math.floorMod(hash, 13) == 0 ? Blocks.f_152551_
                : noise(x / 2, z / 2) > 1.0 ? Blocks.f_50069_ : Blocks.f_152550_).m_49966_();
    }

    /** Non-null where built structures override the terrain. */
    public static BlockState architecture(int x, int y, int z) {
        // Boxes are tested in order and the first match wins, so this wall box (|x| up to 126, z
        // 57–74, y up to 28) overrides the bridge, gate and stair boxes where they overlap; gate
        // blocks at y 25–28 inside z 57–74 come from here.
        if (Math.abs(x) <= 126 && z >= 57 && z <= 74 && y >= -8 && y <= 28) {
            if (y <= 25) return (Math.floorMod(x * 17 + y * 7 + z, 19) == 0
                    ? Blocks.f_50224_ : Blocks.f_50222_).m_49966_();
            if (y == 26) return Blocks.f_50470_.m_49966_();
            // Openings on the z = 57 face above the wall top: for |x| up to 62, each 20-block
            // period leaves 9 columns empty, such as x = -4 to 4.
            if (z == 57 && Math.abs(x) <= 62 && Math.floorMod(x + 4, 20) <= 8) return Blocks.f_50016_.m_49966_();
            // The z = 74 face stays open within 5 of x = 0 and within 2 of x = ±22, where the
            // bridge and the stair ramps meet it; y 27 is a full course, and y 28 is filled only
            // where floorMod(x, 4) < 2, two columns on and two off.
            if ((z == 57 || z == 74) && !(z == 74 && (Math.abs(x) <= 5 || Math.abs(x - 22) <= 2
                            || Math.abs(x + 22) <= 2)) && (y == 27 || Math.floorMod(x, 4) < 2)) {
                return Blocks.f_50222_.m_49966_();
            }
            return Blocks.f_50016_.m_49966_();
        }
        // Bridge deck; it is reached only at z 55–56 and 75–86, because the wall box handles z
        // 57–74 first; at y 27 it gets an edge row at |x| = 10 and at the far end, z = 86.
        if (Math.abs(x) <= 10 && z >= 55 && z <= 86 && y >= 24 && y <= 28) {
            if (y <= 26) return Blocks.f_50222_.m_49966_();
            if (y == 27 && (Math.abs(x) == 10 || z == 86)) return Blocks.f_50609_.m_49966_();
            return Blocks.f_50016_.m_49966_();
        }
        for (int gate : new int[]{-112, -80, 80, 112}) {
            if (Math.abs(x - gate) <= 7 && Math.abs(z - 65) <= 11 && y >= 25 && y <= 40) {
                if (y == 25 || y == 26) return Blocks.f_50222_.m_49966_();
                if (y >= 37) {
                    // Stepped roof: r is 9, 7, 5 and 3 for y 37 to 40, so each layer narrows by 2
                    // in x, with a z reach of r + 4.
                    int r = 9 - (y - 37) * 2;
                    return Math.abs(x - gate) <= r && Math.abs(z - 65) <= r + 4
                            ? Blocks.f_152589_.m_49966_() : Blocks.f_50016_.m_49966_();
                }
                // Tower walls on the box faces, with slot openings at every fourth x for y 29–33.
                if ((Math.abs(x - gate) == 7 || Math.abs(z - 65) == 11)
                        && !(Math.floorMod(x - gate, 4) == 0 && y >= 29 && y <= 33)) {
                    return Blocks.f_50222_.m_49966_();
                }
                if (Math.abs(x - gate) == 6 && Math.abs(z - 65) == 10) return Blocks.f_50004_.m_49966_();
                return Blocks.f_50016_.m_49966_();
            }
        }
        if ((Math.abs(x - 22) <= 2 || Math.abs(x + 22) <= 2) && z >= 75 && z <= 101 && y >= 0 && y <= 27) {
            // Ramp rising one block per z step: z = 101 gives deck 0 and z = 75 gives deck 26, the
            // top course of the wall box; solid below the deck, one north-facing stair at it, air
            // above.
            int deck = 101 - z;
            if (y < deck) return Blocks.f_50222_.m_49966_();
            if (y == deck) return Blocks.f_50194_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, Direction.NORTH);
            return Blocks.f_50016_.m_49966_();
        }
        for (int hall : new int[]{-60, 60}) {
            if (Math.abs(x - hall) <= 10 && z >= 98 && z <= 118 && y >= 0 && y <= 12) {
                if (y == 0) return Blocks.f_50222_.m_49966_();
                if (y >= 8) {
                    // Gable: roofY is 12 on the centre line and 8 at |x - hall| of 8 or 9; at 10
                    // it would be 7, so those columns stay air for y 8–12, because this branch
                    // runs before the wall check.
                    int roofY = 12 - Math.abs(x - hall) / 2;
                    return y == roofY ? Blocks.f_152559_.m_49966_() : Blocks.f_50016_.m_49966_();
                }
                if (Math.abs(x - hall) == 10 || z == 98 || z == 118) {
                    // Doorway three wide (|x - hall| < 2) and three high (y 1–3) in the z = 98
                    // wall.
                    if (z == 98 && Math.abs(x - hall) < 2 && y < 4) return Blocks.f_50016_.m_49966_();
                    if (y == 4 && Math.floorMod(x - hall, 5) == 0) return Blocks.f_50185_.m_49966_();
                    return Math.abs(x - hall) == 10 ? Blocks.f_50009_.m_49966_() : Blocks.f_50705_.m_49966_();
                }
                if (y == 1 && z == 115) return Blocks.f_50108_.m_49966_();
                return Blocks.f_50016_.m_49966_();
            }
        }
        return null;
    }

    @Override
    public void m_213694_(WorldGenLevel world, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos centre) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Visits only the columns shared by the chunk box and f_73383_, so each call writes inside
        // the current chunk alone.
        for (int wx = Math.max(chunk.m_162395_(), f_73383_.m_162395_());
             wx <= Math.min(chunk.m_162399_(), f_73383_.m_162399_()); wx++) {
            for (int wz = Math.max(chunk.m_162398_(), f_73383_.m_162398_());
                 wz <= Math.min(chunk.m_162401_(), f_73383_.m_162401_()); wz++) {
                int x = wx - anchor.m_123341_();
                int z = wz - anchor.m_123343_();
                int surfaceY = world.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, wx, wz) - 1;
                // Fade the shaped terrain into the existing ground near the
                // edges of the piece.
                double edge = Math.min(1.0, Math.min((128 - Math.abs(x)) / 18.0,
                        Math.min((z + 128) / 18.0, (128 - z) / 18.0)));
                // edge rises from 0 at the box border to 1 after 18 blocks inwards; columns where
                // it is 0 or less are left untouched.
                if (edge <= 0) continue;
                // Linear blend of the existing surface and the shaped height: surfaceY 70, anchor
                // y 90, height 40 and edge 0.5 give round(35 + 65) = 100.
                int target = (int) Math.round(surfaceY * (1.0 - edge)
                        + (anchor.m_123342_() + height(x, z)) * edge);
                int decoratedTop = world.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz);
                // Clears up to one above the higher of the two surfaces, or up to the
                // WORLD_SURFACE reading if that is higher, so anything standing above a lowered
                // target becomes air; capped one below the level's m_151558_ value.
                int fill = Math.min(world.m_151558_() - 1,
                        Math.max(Math.max(surfaceY, target) + 1, decoratedTop));
                // From z = 50 onwards the loop reaches at least anchor + 42, so architecture,
                // which goes up to relative y 40, is placed even above low terrain.
                if (Math.abs(x) < 136 && z >= 50) fill = Math.max(fill, anchor.m_123342_() + 42);
                // Starts 48 below the lower of the two surfaces, but no lower than the level's
                // m_141937_ value plus one.
                for (int y = Math.max(world.m_141937_() + 1, Math.min(surfaceY, target) - 48); y <= fill; y++) {
                    // Heights outside the vertical range of the chunk box are skipped.
                    if (y < chunk.m_162396_() || y > chunk.m_162400_()) continue;
                    BlockState m;
                    if (y > target) {
                        m = Blocks.f_50016_.m_49966_();
                    } else {
                        m = rock(x, y - anchor.m_123342_(), z);
                        // Past z = 76, the top block of the column and the two below it are
                        // replaced by surface blocks.
                        if (z > 76 && y <= target && y > target - 3) {
                            m = (y == target ? Blocks.f_50440_ : Blocks.f_50493_).m_49966_();
                        }
                    }
                    BlockState over = architecture(x, y - anchor.m_123342_(), z);
                    // Architecture replaces both rock and air.
                    if (over != null) m = over;
                    // A winding seam sunk just below the anchor level, with an
                    // open channel along its middle that deepens inwards.
                    double phase = 3.0 * Math.sin(z * 0.18);
                    double code = Math.abs(x - phase);
                    // The seam is applied after architecture and regardless of target, so inside
                    // its band it replaces whatever was chosen, even filling solid where the
                    // terrain lies lower.
                    if (z > -26 && z < 12 && code < 12.0 + noise(x, z)
                            && y <= anchor.m_123342_() && y >= anchor.m_123342_() - 6) {
                        // Channel depth: 6 for z from -16 to 0, tapering to 0 at z = 12 and at z =
                        // -26; z = 6 gives 3.
                        double cut = 6.0 * Math.min(1.0, (12 - z) / 12.0)
                                * Math.min(1.0, (z + 26) / 10.0);
                        // The channel half-width varies between 3 and 7 along z; within it, blocks
                        // above anchor y minus cut become air.
                        boolean river = code < 5.0 + 2.0 * Math.cos(z * 0.25)
                                && y > anchor.m_123342_() - cut;
                        m = river ? Blocks.f_50016_.m_49966_()
                                : (noise(x * 3, z * 3) > 3.0 ? Blocks.f_50079_ : Blocks.f_152550_).m_49966_();
                    }
                    cursor.m_122178_(wx, y, wz);
                    // Where edge is below 0.5, only blocks above the lower surface or from
                    // architecture are written, so the original ground below is kept in the outer
                    // fade ring.
                    if (edge >= 0.5 || over != null || y > Math.min(surfaceY, target)) {
                        world.m_7731_(cursor, m, 2);
                    }
                }
            }
        }

    }
}
