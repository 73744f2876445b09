// Stand-in for Minecraft's FluidState: the fluid a block state holds (none for most blocks).
package net.minecraft.world.level.material;

public class FluidState {
    /** The state of no fluid. */
    public static final FluidState EMPTY = new FluidState(true);

    private final boolean empty;

    public FluidState(boolean empty) {
        this.empty = empty;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return empty;
    }

    /** getHeight: how full the block is with this fluid (a source fills 8/9 of it). */
    public float m_76155_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return empty ? 0.0F : 8.0F / 9.0F;
    }
}
