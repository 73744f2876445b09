// Stand-in for Minecraft's ProfilerFiller: the profiler handed to reload steps (records nothing here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
