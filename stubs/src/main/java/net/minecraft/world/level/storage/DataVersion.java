// Stand-in for Minecraft's DataVersion: the number that saved data is stamped with.
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;

    public DataVersion(int version) {
        this.version = version;
    }

    /** getVersion */
    public int m_193006_() {
        return version;
    }
}
