// Stand-in for Minecraft's Fluid: one kind of fluid (water, lava, or none).
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;

    public Fluid(String name) {
        this.name = name;
    }

    /** The state holding this fluid. */
    public FluidState defaultFluidState() {
        return new FluidState(this);
    }

    @Override
    public String toString() {
        return name;
    }

    /** getSource(falling): the source state of this fluid */
    public FluidState m_76068_(boolean falling) {
        return defaultFluidState();
    }

    /** getTickDelay: ticks before the fluid flows on (the stand-in's fluids do not flow; 5 for all) */
    public int m_6718_(net.minecraft.world.level.LevelReader level) {
        return 5;
    }
}
