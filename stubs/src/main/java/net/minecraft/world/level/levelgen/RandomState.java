// Stand-in for Minecraft's RandomState: the seeded noise state a chunk generator works with.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    /** Host use: the world seed the state was made from. */
    public long seed() {
        return seed;
    }
}
