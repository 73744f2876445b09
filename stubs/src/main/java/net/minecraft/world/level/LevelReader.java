// Stand-in for Minecraft's LevelReader: the read-only level view (blocks, fluids, light, sea level, loaded chunks).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

public interface LevelReader extends BlockGetter, BlockAndTintGetter {
    /** isLoaded: whether the block's chunk is loaded (every chunk is, unless a level says otherwise) */
    default boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** getSeaLevel */
    default int m_5736_() {
        return 63;
    }

    /** getFluidState: the fluid of the block there */
    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getRawBrightness: the stand-in world is in full daylight everywhere */
    default int m_45524_(BlockPos pos, int skyDarken) {
        return 15;
    }

    /** getBiome: the stand-in world has no biome map, so every position is in one plain default biome */
    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        return DefaultBiome.HOLDER;
    }

    /** The one biome of positions in the stand-in world. */
    final class DefaultBiome {
        static final net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> HOLDER =
                new net.minecraft.core.Holder.Reference<>(net.minecraft.world.level.biome.Biomes.f_48202_, new net.minecraft.world.level.biome.Biome());

        private DefaultBiome() {
        }
    }

    /** Host use: the one biome of the stand-in world (the host binds it to the vanilla plains). */
    static net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> hostDefaultBiome() {
        return DefaultBiome.HOLDER;
    }

    /** isEmptyBlock: air there */
    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** getChunk(x, z, status, required): views without chunks of their own have none to give */
    default net.minecraft.world.level.chunk.ChunkAccess m_6522_(int chunkX, int chunkZ,
            net.minecraft.world.level.chunk.ChunkStatus status, boolean required) {
        throw new UnsupportedOperationException("no chunks behind this view");
    }

    /** getChunk(x, z): the full chunk */
    default net.minecraft.world.level.chunk.ChunkAccess m_6325_(int chunkX, int chunkZ) {
        return m_6522_(chunkX, chunkZ, net.minecraft.world.level.chunk.ChunkStatus.f_62326_, true);
    }

    /** getChunk(pos): the chunk holding the block */
    default net.minecraft.world.level.chunk.ChunkAccess m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** hasChunk: every chunk is there, unless a level says otherwise */
    default boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    /** hasChunkAt */
    default boolean m_46749_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** hasChunkAt (readable name). */
    default boolean hasChunkAt(BlockPos pos) {
        return m_46749_(pos);
    }

    /** hasChunksAt: every chunk between the two corners is there */
    default boolean m_46832_(BlockPos from, BlockPos to) {
        for (int x = from.m_123341_() >> 4; x <= to.m_123341_() >> 4; x++) {
            for (int z = from.m_123343_() >> 4; z <= to.m_123343_() >> 4; z++) {
                if (!m_7232_(x, z)) return false;
            }
        }
        return true;
    }

    /** Forge isAreaLoaded: the chunks within the block radius are there */
    default boolean isAreaLoaded(BlockPos center, int range) {
        return m_46832_(center.m_7918_(-range, -range, -range), center.m_7918_(range, range, range));
    }

    /** isLoaded (readable name). */
    default boolean isLoaded(BlockPos pos) {
        return m_46805_(pos);
    }

    /** isEmptyBlock (readable name). */
    default boolean isEmptyBlock(BlockPos pos) {
        return m_46859_(pos);
    }

    /** getMaxLocalRawBrightness: the light level there (full daylight in the stand-in world) */
    default int m_46803_(BlockPos pos) {
        return m_45524_(pos, 0);
    }

    /** containsAnyLiquid: some block inside the box holds a fluid */
    default boolean m_46855_(net.minecraft.world.phys.AABB box) {
        int minX = (int) Math.floor(box.f_82288_), maxX = (int) Math.ceil(box.f_82291_);
        int minY = (int) Math.floor(box.f_82289_), maxY = (int) Math.ceil(box.f_82292_);
        int minZ = (int) Math.floor(box.f_82290_), maxZ = (int) Math.ceil(box.f_82293_);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(0, 0, 0);
        for (int x = minX; x < maxX; x++) for (int y = minY; y < maxY; y++) for (int z = minZ; z < maxZ; z++) {
            if (!m_8055_(cursor.m_122178_(x, y, z)).m_60819_().m_76178_()) return true;
        }
        return false;
    }

    /** containsAnyLiquid (readable name). */
    default boolean containsAnyLiquid(net.minecraft.world.phys.AABB box) {
        return m_46855_(box);
    }

    /** getSeaLevel (readable name). */
    default int getSeaLevel() {
        return m_5736_();
    }

    /** getHeight(type, x, z): one above the column's top block (views without their own say: the min build height) */
    default int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return m_141937_();
    }

    /** getHeight(type, x, z) (readable name). */
    default int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    /** getHeightmapPos: the column's position at the height the heightmap gives */
    default BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** registryAccess: views without registries of their own have none */
    default net.minecraft.core.RegistryAccess m_9598_() {
        throw new UnsupportedOperationException("no registries behind this view");
    }

    /** holderLookup: looks the registry's entries up by key */
    default <T> net.minecraft.core.HolderLookup<T> m_246945_(
            net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        net.minecraft.core.Registry<T> registry = m_9598_().m_175515_(key);
        return registry.m_255303_();
    }

    /** getWorldBorder: views without a border of their own have an unbounded one */
    default net.minecraft.world.level.border.WorldBorder m_6857_() {
        return new net.minecraft.world.level.border.WorldBorder();
    }

    /** isUnobstructed: views without entities of their own see nothing in the way */
    default boolean m_45784_(net.minecraft.world.entity.Entity entity) {
        return true;
    }

    /** isStateAtPosition: the state there passes the test */
    default boolean m_7433_(BlockPos pos, java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> test) {
        return test.test(m_8055_(pos));
    }

    /** isFluidAtPosition: the fluid there passes the test */
    default boolean m_142433_(BlockPos pos, java.util.function.Predicate<FluidState> test) {
        return test.test(m_6425_(pos));
    }

    /** dimensionType: views without their own say: open sky, the stand-in world's height */
    default net.minecraft.world.level.dimension.DimensionType m_6042_() {
        return new net.minecraft.world.level.dimension.DimensionType(false, m_141928_());
    }

    /** getBrightness(layer, pos): the stand-in world is fully lit by the sky and has no block light */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }
}
