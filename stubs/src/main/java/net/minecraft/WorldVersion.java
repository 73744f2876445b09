// Stand-in for Minecraft's WorldVersion: the running game's version, with the data version saved files carry.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class WorldVersion {
    private final DataVersion dataVersion;

    public WorldVersion(DataVersion dataVersion) {
        this.dataVersion = dataVersion;
    }

    /** getDataVersion */
    public DataVersion m_183476_() {
        return dataVersion;
    }
}
