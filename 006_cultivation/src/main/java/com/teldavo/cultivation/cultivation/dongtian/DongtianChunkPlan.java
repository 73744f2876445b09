/*
 * Precomputes the blocks of a 256×256 island map as 256 per-chunk plans, writes a plan into a live
 * chunk, and resends the chunk to players. compile puts the six plain block types into per-section
 * containers for heights 8..121 and records every other block as a Cell with an optional loot
 * seed. place swaps whole all-air sections in directly, repairs heightmaps and light itself, sets
 * the remaining blocks one at a time, fills loot containers, and returns the chunk's light future.
 * publish then resends the loaded chunk to the players tracking it.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.worldgen.CultivationChestLoot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

/** 一个地图区块内要写入的方块。 */
final class DongtianChunkPlan {
    /**
     * Eight sections cover heights 0..127; an entry stays null when no plain block falls into that
     * section.
     */
    private final PalettedContainer<BlockState>[] stone;
    private final List<Cell> details;

    /**
     * local holds x and z relative to the chunk and an absolute y; loot is a random seed, or null
     * for no loot.
     */
    private record Cell(BlockPos local, BlockState state, Long loot) {}

    private DongtianChunkPlan(PalettedContainer<BlockState>[] stone, List<Cell> details) {
        this.stone = stone; this.details = List.copyOf(details);
    }

    /**
     * Only these six block types go into the bulk section containers, and every other non-air
     * state becomes a Cell.
     */
    private static boolean inert(BlockState state) {
        return state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50440_)
            || state.m_60713_(Blocks.f_50334_) || state.m_60713_(Blocks.f_50228_) || state.m_60713_(Blocks.f_50122_);
    }

    /** 把整张地图按 16×16 个区块编译：简单方块装入区段容器，其余逐个记录。 */
    static List<DongtianChunkPlan> compile(int[] heights, Map<Long, BlockState> replacements,
                                           Map<Long, Long> loot) {
        List<DongtianChunkPlan> result = new ArrayList<>(256);
        // Plans are ordered row by row, with ordinal % 16 as the chunk column and ordinal / 16 as
        // the row. Plan 17 covers dx and dz from -112 to -97 in a map that spans -128..127.
        for (int ordinal = 0; ordinal < 256; ordinal++) {
            // Checked once per chunk, so an interrupted background compile stops with
            // CancellationException.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            @SuppressWarnings("unchecked")
            PalettedContainer<BlockState>[] sections = new PalettedContainer[8];
            List<Cell> details = new ArrayList<>();
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
                for (int y = 8; y <= 121; y++) {
                    int dx = ordinal % 16 * 16 - 128 + x;
                    int dz = ordinal / 16 * 16 - 128 + z;
                    long key = BlockPos.m_121882_(dx, y, dz);
                    BlockState state = replacements.get(key);
                    // An entry in replacements overrides the generated terrain at the same packed
                    // position.
                    if (state == null) state = DongtianHabitat.terrain(heights, dx, y, dz);
                    if (state.m_60795_()) continue;
                    if (inert(state)) {
                        // y >> 4 picks the section and y & 15 the height inside it, so y 40 goes
                        // to section 2 at local height 8.
                        int sy = y >> 4;
                        if (sections[sy] == null) sections[sy] = new PalettedContainer<>(Block.f_49791_,
                            Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
                        sections[sy].m_63127_(x, y & 15, z, state);
                    } else details.add(new Cell(new BlockPos(x, y, z), state, loot.get(key)));
                }
            result.add(new DongtianChunkPlan(sections, details));
        }
        return List.copyOf(result);
    }

    /** 空区段直接整段替换并手动更新高度图与光照，其余方块逐个写入。 */
    CompletableFuture<ChunkAccess> place(ServerLevel level, LevelChunk chunk) {
        ChunkPos cp = chunk.m_7697_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // changed marks each column (index z*16+x) that got blocks through a swapped section, and
        // fast records that any swap happened.
        boolean[] changed = new boolean[256]; boolean fast = false;
        for (int sy = 0; sy < stone.length; sy++) {
            PalettedContainer<BlockState> states = stone[sy]; if (states == null) continue;
            // Converts the section's bottom block height into the chunk's own section index.
            int index = chunk.m_151564_(sy << 4); LevelChunkSection old = chunk.m_183278_(index);
            // Only an all-air section is replaced wholesale, and it keeps the old section's biome
            // data.
            if (old.m_188008_()) {
                chunk.m_7103_()[index] = new LevelChunkSection(states, old.m_187996_()); fast = true;
                for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++)
                    if (!states.m_63087_(x, y, z).m_60795_()) { changed[z * 16 + x] = true; break; }
                // Tells the light engine that this section is no longer empty.
                level.m_7726_().m_7827_().m_6191_(SectionPos.m_123196_(cp, sy), false);
                continue;
            }
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) {
                BlockState state = states.m_63087_(x, y, z);
                // Only air positions are filled, so blocks already in the section are left as they
                // are.
                if (!state.m_60795_() && old.m_62982_(x, y, z).m_60795_()) {
                    pos.m_122178_(cp.m_45604_() + x, (sy << 4) + y, cp.m_45605_() + z);
                    level.m_7731_(pos, state, 2 | 16); // 区段已有方块时只逐个填入空位。
                }
            }
        }
        if (fast) {
            // 区段被直接替换，需要手动重建四种高度图。
            Heightmap.m_64256_(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
            chunk.m_284190_();
            // Marks the chunk unsaved so the swapped sections get written to disk.
            chunk.m_8092_(true);
            // In each column that received blocks, the light engine checks the new surface
            // position.
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) if (changed[z * 16 + x]) {
                pos.m_122178_(cp.m_45604_() + x, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z), cp.m_45605_() + z);
                level.m_7726_().m_7827_().m_7174_(pos);
            }
        }
        for (Cell cell : details) {
            BlockPos p = cell.local.m_7918_(cp.m_45604_(), 0, cp.m_45605_());
            // A Cell is placed only into air. Loot is rolled only if the set succeeded and left a
            // randomizable container there, and the stored seed makes its contents repeatable.
            if (chunk.m_8055_(p).m_60795_() && level.m_7731_(p, cell.state, 2 | 16) && cell.loot != null
                    && level.m_7702_(p) instanceof RandomizableContainerBlockEntity box)
                CultivationChestLoot.fillFloatingSectContainer(box,
                    RandomSource.m_216335_(cell.loot), false);
        }
        // The returned future completes once the light engine has processed the chunk, so callers
        // can wait on it before calling publish.
        return level.m_7726_().m_7827_().m_9353_(chunk, false);
    }

    /** 把区块连同光照重新发送给正在观看它的玩家。 */
    static void publish(ServerLevel level, ChunkPos pos) {
        // Only a chunk that is already loaded is resent.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
        if (chunk == null) return;
        // These are the players currently tracking the chunk, and with none the packet is never
        // built.
        List<ServerPlayer> viewers = level.m_7726_().f_8325_
            .m_183262_(pos, false);
        if (viewers.isEmpty()) return;
        var packet = new ClientboundLevelChunkWithLightPacket(
            chunk, level.m_7726_().m_7827_(), null, null);
        for (ServerPlayer viewer : viewers) viewer.f_8906_.m_9829_(packet);
    }
}
