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

    /** The folder, absolute, under the working directory; made if missing, as the loader makes its folders at start. */
    public Path get() {
        Path path = Path.of(relative).toAbsolutePath();
        try {
            java.nio.file.Files.createDirectories(path);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return path;
    }
}
