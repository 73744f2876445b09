// Stand-in for Minecraft's FlowingFluid: a fluid that spreads (the stand-in has no flowing fluids).
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    public FlowingFluid(String name) {
        super(name);
    }
}
