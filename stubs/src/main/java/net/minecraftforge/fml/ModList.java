// Stand-in for Forge's ModList: the loaded mod ids.
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new HashSet<>(Set.of("minecraft", "forge"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host use: records a mod it loaded. */
    public void add(String modId) {
        loaded.add(modId);
    }

    /** One loaded mod's description: its id and version. */
    public static final class ModInfo {
        private final String modId;
        private final String version;

        ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() {
            return modId;
        }

        /** The version text (the stand-in host records none, so "unknown"). */
        public String getVersion() {
            return version;
        }
    }

    /** One loaded mod's container. */
    public static final class ModContainer {
        private final ModInfo info;

        ModContainer(ModInfo info) {
            this.info = info;
        }

        public ModInfo getModInfo() {
            return info;
        }
    }

    /** getMods: the loaded mods */
    public java.util.List<ModInfo> getMods() {
        java.util.List<ModInfo> mods = new java.util.ArrayList<>();
        for (String id : loaded) mods.add(new ModInfo(id, "unknown"));
        return mods;
    }

    /** getModContainerById: the container of a loaded mod, or empty */
    public java.util.Optional<ModContainer> getModContainerById(String modId) {
        return isLoaded(modId) ? java.util.Optional.of(new ModContainer(new ModInfo(modId, "unknown"))) : java.util.Optional.empty();
    }

    /** Host use: forgets a mod again (a test that loaded an optional mod unloads it). */
    public void remove(String modId) {
        loaded.remove(modId);
    }
}
