// Stand-in for Minecraft's DensityFunction: terrain noise as a number at each block (positive means solid).
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    /** compute: the value at the position */
    double m_207386_(FunctionContext context);

    /** A position the function is computed at. */
    interface FunctionContext {
        /** blockX */
        int blockX();

        /** blockY */
        int blockY();

        /** blockZ */
        int blockZ();
    }

    /** One block position as a context. */
    record SinglePointContext(int x, int y, int z) implements FunctionContext {
        @Override
        public int blockX() {
            return x;
        }

        @Override
        public int blockY() {
            return y;
        }

        @Override
        public int blockZ() {
            return z;
        }
    }
}
