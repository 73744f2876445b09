// Stand-in for Minecraft's DifficultyInstance: the local difficulty at a place (the stand-in keeps a plain value).
package net.minecraft.world;

public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }

    /** getEffectiveDifficulty */
    public float m_19056_() {
        return effectiveDifficulty;
    }

    /** The local difficulty from the game difficulty, day time, chunk inhabited time and moon brightness
     *  (the stand-in keeps the plain difficulty level, 0 peaceful to 3 hard). */
    public DifficultyInstance(Difficulty difficulty, long dayTime, long inhabitedTime, float moonBrightness) {
        this(difficulty.ordinal());
    }
}
