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
}
