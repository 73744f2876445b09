// Stand-in for Minecraft's GameType: a player's game mode.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** isCreative */
    public boolean m_46408_() {
        return this == CREATIVE;
    }

    /** isSurvival: survival or adventure */
    public boolean m_46409_() {
        return this == SURVIVAL || this == ADVENTURE;
    }
}
