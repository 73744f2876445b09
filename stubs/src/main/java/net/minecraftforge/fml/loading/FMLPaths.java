// Stand-in for Forge's FMLPaths: the game's standard folders (the stand-in host runs in the working directory).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The folder, absolute, under the working directory. */
    public Path get() {
        return Path.of(relative).toAbsolutePath();
    }
}
