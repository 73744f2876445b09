// Stand-in for Minecraft's WorldOptions: the options a world was created with.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final boolean generateStructures;

    public WorldOptions(boolean generateStructures) {
        this.generateStructures = generateStructures;
    }

    /** generateStructures */
    public boolean m_247749_() {
        return generateStructures;
    }
}
