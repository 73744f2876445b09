// Stand-in for Minecraft's TicketType: a named kind of chunk ticket with an ordering of its keys.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    /** create: a ticket type that never times out. */
    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    @Override
    public String toString() {
        return name;
    }

    /** create: a ticket type whose tickets time out after the given number of ticks. */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    /** A ticket kind keyed by a plain number. */
    public static final TicketType<Integer> f_9448_ = m_9462_("f_9448_", Integer::compare);

    /** A ticket kind keyed by a block position (a chunk held loaded around one block). */
    public static final TicketType<net.minecraft.core.BlockPos> f_9447_ = m_9462_("f_9447_",
            java.util.Comparator.comparingLong(net.minecraft.core.BlockPos::m_121878_));
}
