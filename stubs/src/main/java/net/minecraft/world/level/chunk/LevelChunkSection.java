// Stand-in for Minecraft's LevelChunkSection: one 16x16x16 slice of a chunk, read through its level.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int originX, originY, originZ;
    // A section made from its own containers (no level behind it) holds them here.
    private final PalettedContainer<BlockState> states;
    private final PalettedContainerRO<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes;

    public LevelChunkSection(Level level, int originX, int originY, int originZ) {
        this.level = level;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.states = null;
        this.biomes = null;
    }

    /** A section holding the given block states and biomes. */
    public LevelChunkSection(PalettedContainer<BlockState> states,
            PalettedContainerRO<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes) {
        this.level = null;
        this.originX = 0;
        this.originY = 0;
        this.originZ = 0;
        this.states = states;
        this.biomes = biomes;
    }

    /** getBlockState(x, y, z) from section-local coordinates (0..15) */
    public BlockState m_62982_(int x, int y, int z) {
        if (states != null) return states.m_63087_(x, y, z);
        return level.m_8055_(new BlockPos(originX + (x & 15), originY + (y & 15), originZ + (z & 15)));
    }

    /** maybeHas: whether any block state of the section passes the test (a level-backed section asks the states it holds) */
    public boolean m_63002_(Predicate<BlockState> test) {
        if (states == null) return level.sectionMaybeHas(originX, originY, originZ, test);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            if (test.test(m_62982_(x, y, z))) return true;
        }
        return false;
    }

    /** getStates: the section's block states (for a level-backed section, a view of the blocks set in the level) */
    public PalettedContainer<BlockState> m_63019_() {
        if (states != null) return states;
        if (levelStates == null) levelStates = new LevelStates();
        return levelStates;
    }

    private LevelStates levelStates;

    // A level-backed section's states: reads and writes go to the level, and maybeHas asks the states the section holds.
    private final class LevelStates extends PalettedContainer<BlockState> {
        LevelStates() {
            super(net.minecraft.world.level.block.Block.f_49791_, PalettedContainer.Strategy.f_188137_);
        }

        @Override
        public BlockState m_63087_(int x, int y, int z) {
            return m_62982_(x, y, z);
        }

        @Override
        public void m_63127_(int x, int y, int z, BlockState state) {
            m_62986_(x, y, z, state);
        }

        @Override
        public boolean m_63109_(Predicate<BlockState> test) {
            return m_63002_(test);
        }
    }

    /** getBiomes: the section's biomes (one per 4x4x4 blocks) */
    public PalettedContainerRO<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> m_187996_() {
        if (filledBiomes != null) return filledBiomes;
        if (biomes != null) return biomes;
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = level.m_204166_(new BlockPos(originX, originY, originZ));
        return new PalettedContainer<>(new net.minecraft.core.IdMapper<>(), biome, PalettedContainer.Strategy.BIOMES);
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        return !m_63002_(state -> !state.m_60795_());
    }

    /** write: the section's 4096 block-state ids, y-major, as var-ints */
    public void m_63011_(net.minecraft.network.FriendlyByteBuf buffer) {
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            buffer.m_130130_(net.minecraft.world.level.block.Block.m_49956_(m_62982_(x, y, z)));
        }
    }

    /** Whether the section holds its own states (made from containers) rather than reading its level. */
    public boolean holdsOwnStates() {
        return states != null;
    }

    // Biomes written by fillBiomesFromNoise; they replace what the section held before.
    private PalettedContainer<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> filledBiomes;

    /** fillBiomesFromNoise: asks the resolver for each of the 4x4x4 biome cells, starting at the quarter-block origin */
    public void m_280631_(net.minecraft.world.level.biome.BiomeResolver resolver,
            net.minecraft.world.level.biome.Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        PalettedContainerRO<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> before = m_187996_();
        PalettedContainer<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> filled =
                new PalettedContainer<>(new net.minecraft.core.IdMapper<>(), before.m_63087_(0, 0, 0), PalettedContainer.Strategy.BIOMES);
        for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) {
            filled.m_63127_(x, y, z, resolver.m_203406_(quartX + x, quartY + y, quartZ + z, sampler));
        }
        filledBiomes = filled;
    }

    /** setBlockState(x, y, z, state) from section-local coordinates: a raw write (no removal or neighbour callbacks); returns the state that was there */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        BlockState old = m_62982_(x, y, z);
        if (states != null) {
            states.m_63127_(x & 15, y & 15, z & 15, state);
        } else {
            level.m_7731_(new BlockPos(originX + (x & 15), originY + (y & 15), originZ + (z & 15)), state, 16);
        }
        return old;
    }

    /** setBlockState(x, y, z, state, useLocks): the same raw write; the stand-in's sections are never shared between threads, so no lock is taken */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        return m_62986_(x, y, z, state);
    }
}
