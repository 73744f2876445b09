// Stand-in for Minecraft's NormalNoise: a noise function; here only its registered parameters type is named.
package net.minecraft.world.level.levelgen.synth;

public final class NormalNoise {
    private NormalNoise() {
    }

    /** The parameters a noise is registered with (the stand-in samples no noise, so they carry nothing). */
    public static final class NoiseParameters {
    }
}
