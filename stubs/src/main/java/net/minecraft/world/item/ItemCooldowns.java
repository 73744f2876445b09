// Stand-in for Minecraft's ItemCooldowns: which items a player can't use again yet, counted in game ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

public class ItemCooldowns {
    private final LongSupplier clock;
    /** The game time at which each item's cooldown ends. */
    private final Map<Item, Long> ends = new HashMap<>();

    /** @param clock the current game time (the player's level time) */
    public ItemCooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        Long end = ends.get(item);
        return end != null && clock.getAsLong() < end;
    }

    /** addCooldown: the item can't be used for the next ticks game ticks */
    public void m_41524_(Item item, int ticks) {
        ends.put(item, clock.getAsLong() + ticks);
    }

    /** removeCooldown */
    public void m_41527_(Item item) {
        ends.remove(item);
    }

    /** addCooldown (readable name) */
    public void addCooldown(Item item, int ticks) {
        m_41524_(item, ticks);
    }
}
