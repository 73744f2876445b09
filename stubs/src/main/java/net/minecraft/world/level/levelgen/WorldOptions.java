// Stand-in for Minecraft's WorldOptions: the options a world was created with.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final boolean generateStructures;

    public WorldOptions(boolean generateStructures) {
        this.generateStructures = generateStructures;
    }

    /** generateStructures */
    public boolean m_247749_() {
        return generateStructures;
    }

    private long seed;

    /** Options with the world seed. */
    public WorldOptions(long seed, boolean generateStructures) {
        this(generateStructures);
        this.seed = seed;
    }

    /** seed */
    public long m_245499_() {
        return seed;
    }
}
