// Stand-in for Minecraft's PalettedContainerRO: a read-only cube of values (block states or biomes) of a chunk section.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    /** get(x, y, z): the value at section-local coordinates */
    T m_63087_(int x, int y, int z);

    /** maybeHas: whether some value passes the test */
    boolean m_63109_(java.util.function.Predicate<T> test);
}
