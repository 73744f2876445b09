// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that does its whole reload in one step.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager manager);
}
