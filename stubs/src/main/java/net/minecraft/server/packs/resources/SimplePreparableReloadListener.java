// Stand-in for Minecraft's SimplePreparableReloadListener: prepares a value from resources, then applies it.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    /** prepare */
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

    /** apply */
    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler);

    /** Host use: one reload, prepare then apply, on the calling thread. */
    public void hostReload(ResourceManager manager) {
        ProfilerFiller profiler = new ProfilerFiller() { };
        m_5787_(m_5944_(manager, profiler), manager, profiler);
    }
}
