/*
 * Finds the nearest tribulation stone deposit in a cube around a target and, on a random roll,
 * sends a strike to it. nearby walks only the chunk columns and vertical sections that overlap the
 * cube. It skips sections whose quick test rules out the deposit block and keeps the closest
 * match. tryRedirect then rolls against REDIRECT_CHANCE and notifies the deposit block.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.block.TribulationStoneDepositBlock;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/** Tribulation stone deposit proximity and probabilistic lightning capture. */
public final class TribulationStoneRules {
    public static final int RADIUS = 16;
    public static final float REDIRECT_CHANCE = 0.12F;

    private TribulationStoneRules() {}

    @Nullable public static BlockPos tryRedirect(ServerLevel level, BlockPos target, RandomSource random) {
        BlockPos stone = nearby(level, target);
        // The search runs before the roll; a float of 0.12 or more returns null and leaves the
        // strike where it was.
        if (stone == null || random.m_188501_() >= REDIRECT_CHANCE) return null;
        TribulationStoneDepositBlock.receiveStrike(level, stone);
        return stone;
    }

    @Nullable public static BlockPos nearby(ServerLevel level, BlockPos target) {
        BlockPos result = null;
        // Starting just above RADIUS squared admits squared distances up to 256, which trims the
        // cube's corners down to a sphere of radius 16.
        double best = RADIUS * RADIUS + 1.0;
        // The vertical range is clamped to the level's bounds so section indices stay valid.
        int minY = Math.max(level.m_141937_(), target.m_123342_() - RADIUS);
        int maxY = Math.min(level.m_151558_() - 1, target.m_123342_() + RADIUS);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // A target at x = 40 spans 24 to 56, giving chunk columns 1 through 3.
        for (int cx = (target.m_123341_() - RADIUS) >> 4; cx <= (target.m_123341_() + RADIUS) >> 4; cx++) {
            for (int cz = (target.m_123343_() - RADIUS) >> 4; cz <= (target.m_123343_() + RADIUS) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // Chunks returned as null are skipped.
                if (chunk == null) continue;
                for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                    LevelChunkSection section = chunk.m_183278_(level.m_151566_(sy));
                    if (!section.m_63002_(state -> state.m_60713_(ModBlocks.TRIBULATION_STONE_DEPOSIT.get()))) {
                        continue;
                    }
                    // Clips the scan to where this chunk overlaps the cube; for x = 40 and column
                    // 1 that is 24 to 31.
                    int lowX = Math.max(cx << 4, target.m_123341_() - RADIUS);
                    int highX = Math.min((cx << 4) + 15, target.m_123341_() + RADIUS);
                    int lowZ = Math.max(cz << 4, target.m_123343_() - RADIUS);
                    int highZ = Math.min((cz << 4) + 15, target.m_123343_() + RADIUS);
                    for (int y = Math.max(minY, sy << 4); y <= Math.min(maxY, (sy << 4) + 15); y++) {
                        for (int x = lowX; x <= highX; x++) for (int z = lowZ; z <= highZ; z++) {
                            if (!section.m_62982_(x & 15, y & 15, z & 15)
                                    .m_60713_(ModBlocks.TRIBULATION_STONE_DEPOSIT.get())) continue;
                            cursor.m_122178_(x, y, z);
                            double distance = cursor.m_123331_(target);
                            // The strict comparison keeps the first deposit found among equally
                            // near ones.
                            if (distance >= best) continue;
                            best = distance;
                            // The cursor is reused for every candidate, so the result is taken
                            // through m_7949_ instead of keeping the cursor itself.
                            result = cursor.m_7949_();
                        }
                    }
                }
            }
        }
        return result;
    }
}
