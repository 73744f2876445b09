// Stand-in for Minecraft's PalettedContainer: a cube of values (block states or biomes) of a chunk section; the stand-in keeps one value per cell.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.core.IdMap;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private final Object[] values;

    public PalettedContainer(IdMap<T> registry, T defaultValue, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.values = new Object[strategy.size * strategy.size * strategy.size];
        Arrays.fill(values, defaultValue);
    }

    /** Host use: a container whose subclass keeps its values elsewhere (it holds no cells of its own). */
    protected PalettedContainer(IdMap<T> registry, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.values = null;
    }

    private int index(int x, int y, int z) {
        int size = strategy.size;
        return ((y & (size - 1)) * size + (z & (size - 1))) * size + (x & (size - 1));
    }

    /** get(x, y, z) */
    @Override
    @SuppressWarnings("unchecked")
    public T m_63087_(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    /** set(x, y, z, value) */
    public void m_63127_(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean m_63109_(Predicate<T> test) {
        for (Object value : values) {
            if (test.test((T) value)) return true;
        }
        return false;
    }

    /** The id table values are numbered by. */
    public IdMap<T> registry() {
        return registry;
    }

    /** How many cells a side of the cube has. */
    public static class Strategy {
        /** SECTION_STATES: 16 cells a side, one per block */
        public static final Strategy f_188137_ = new Strategy(16);
        /** Biomes: 4 cells a side, one per 4x4x4 blocks. */
        public static final Strategy BIOMES = new Strategy(4);

        final int size;

        protected Strategy(int size) {
            this.size = size;
        }
    }

    /** getAndSetUnchecked: stores the value at the cell and answers what was there */
    public T m_156470_(int x, int y, int z, T value) {
        T previous = m_63087_(x, y, z);
        m_63127_(x, y, z, value);
        return previous;
    }
}
