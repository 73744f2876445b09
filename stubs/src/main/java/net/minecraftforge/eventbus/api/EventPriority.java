// Stand-in for Forge's EventBus API: listener order, first to last.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST,
    /** Runs after every other priority, to observe the final outcome. */
    MONITOR
}
