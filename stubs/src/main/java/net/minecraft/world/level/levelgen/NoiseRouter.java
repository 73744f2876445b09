// Stand-in for Minecraft's NoiseRouter: the density functions a noise generator is built from (only the final density is read).
package net.minecraft.world.level.levelgen;

/** @param f_209390_ the final terrain density */
public record NoiseRouter(DensityFunction f_209390_) {
}
