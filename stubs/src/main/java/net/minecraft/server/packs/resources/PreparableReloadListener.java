// Stand-in for Minecraft's PreparableReloadListener: reloads its data from resources (prepare, then apply).
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    /** Runs prepare and apply at once (the stand-in has no background executor). */
    default void reloadNow(ResourceManager manager, ProfilerFiller profiler) {
    }
}
