// Stand-in for Minecraft's RegistryLayer: the layers a server's registries are stacked in, oldest first.
package net.minecraft.server;

public enum RegistryLayer {
    STATIC,
    WORLDGEN,
    DIMENSIONS,
    RELOADABLE
}
