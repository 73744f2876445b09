// Stand-in for Minecraft's SharedConstants: the game's version information.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion(new net.minecraft.world.level.storage.DataVersion(3465));

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}
