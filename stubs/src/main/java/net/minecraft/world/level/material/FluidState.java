// Stand-in for Minecraft's FluidState: the fluid a block state holds (none for most blocks).
package net.minecraft.world.level.material;

public class FluidState {
    /** The state of no fluid. */
    public static final FluidState EMPTY = new FluidState(Fluids.f_76191_);

    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** getType */
    public Fluid m_76152_() {
        return fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** getOwnHeight: a still (source) fluid fills 8/9 of its block; no fluid fills nothing */
    public float m_76182_() {
        return m_76178_() ? 0.0F : 8.0F / 9.0F;
    }

    /** getHeight: a full block when the same fluid continues above, else its own height */
    public float m_76155_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        if (!m_76178_() && level.m_8055_(pos.m_7494_()).m_60819_().m_76152_() == fluid) {
            return 1.0F;
        }
        return m_76182_();
    }

    /** is(tag): whether the fluid is in the tag */
    public boolean m_205070_(net.minecraft.tags.TagKey<Fluid> tag) {
        return tag.contains(fluid);
    }

    /** isSource: a still, full fluid (every fluid the stand-in holds is one) */
    public boolean m_76170_() {
        return !m_76178_();
    }



    /** createLegacyBlock: the block that holds this fluid on its own (water, lava), or air */
    public net.minecraft.world.level.block.state.BlockState m_76188_() {
        if (fluid == Fluids.f_76193_) return net.minecraft.world.level.block.Blocks.f_49990_.m_49966_();
        if (fluid == Fluids.f_76195_) return net.minecraft.world.level.block.Blocks.f_49991_.m_49966_();
        return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    /** isEmpty (readable name) */
    public boolean isEmpty() {
        return m_76178_();
    }

    /** is(tag) (readable name) */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return m_205070_(tag);
    }

    /**
     * tick: the stand-in's fluid flow is one step straight down. The cell below takes the fluid's
     * own block when it is air, a plant (plants do not block motion in the game) or a state the
     * block lets the fluid wash away; a plant or other washed-away block is destroyed with drops.
     */
    public void m_76163_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        if (m_76178_() || level == null || pos == null) return;
        net.minecraft.core.BlockPos below = pos.m_7495_();
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(below);
        if (!state.m_60819_().m_76178_()) return;
        boolean open = state.m_60795_()
                || state.m_60734_() instanceof net.minecraft.world.level.block.BushBlock
                || state.m_60722_(fluid);
        if (!open) return;
        if (!state.m_60795_()) level.m_46961_(below, true);
        level.m_7731_(below, m_76188_(), 3);
    }
}
