// Stand-in for Minecraft's GenerationStep: the steps of world generation (only the decoration step the mod reads is named).
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {
    }

    /** The decoration steps, in order, that a biome's features are listed by. */
    public enum Decoration {
        VEGETAL_DECORATION;

        /** CODEC: a step read by its name (only its identity is used here) */
        public static final com.mojang.serialization.Codec<Decoration> f_224188_ = new com.mojang.serialization.Codec<>() {
            @Override
            public String toString() {
                return "GenerationStep.Decoration.CODEC";
            }
        };
    }

    /** The carving steps: caves cut through air, then through liquid. */
    public enum Carving {
        AIR,
        LIQUID
    }
}
