// Stand-in for Minecraft's GenerationStep: the steps of world generation (only the decoration step the mod reads is named).
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {
    }

    /** The decoration steps, in order, that a biome's features are listed by. */
    public enum Decoration {
        VEGETAL_DECORATION
    }
}
