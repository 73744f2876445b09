// Stand-in for Minecraft's PreparableReloadListener: reloads its data from resources (prepare, then apply).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
