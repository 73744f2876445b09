// Stand-in for Minecraft's Ticket: one reason (type and key) a chunk is held at a ticket level.
package net.minecraft.server.level;

import java.util.Objects;

public final class Ticket<T> implements Comparable<Ticket<?>> {
    private final TicketType<T> type;
    private final int ticketLevel;
    private final T key;
    private final boolean forceTicks;
    /** createdTick (private, as mods read it by reflection) */
    private long f_9423_;

    Ticket(TicketType<T> type, int ticketLevel, T key, boolean forceTicks, long createdTick) {
        this.type = type;
        this.ticketLevel = ticketLevel;
        this.key = key;
        this.forceTicks = forceTicks;
        this.f_9423_ = createdTick;
    }

    /** getType */
    public TicketType<T> m_9428_() {
        return type;
    }

    /** getTicketLevel */
    public int m_9433_() {
        return ticketLevel;
    }

    /** Forge: whether the ticket makes the chunk tick even without players near. */
    public boolean isForceTicks() {
        return forceTicks;
    }

    T key() {
        return key;
    }

    @Override
    public int compareTo(Ticket<?> other) {
        int byLevel = Integer.compare(ticketLevel, other.ticketLevel);
        if (byLevel != 0) {
            return byLevel;
        }
        int byType = type.toString().compareTo(other.type.toString());
        if (byType != 0) {
            return byType;
        }
        return String.valueOf(key).compareTo(String.valueOf(other.key));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ticket<?> t && t.type == type && t.ticketLevel == ticketLevel && Objects.equals(t.key, key)
                && t.forceTicks == forceTicks;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, ticketLevel, key, forceTicks);
    }

    @Override
    public String toString() {
        return "Ticket[" + type + " " + ticketLevel + " (" + key + ")]";
    }
}
