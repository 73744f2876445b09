// Stand-in for Minecraft's WeightedRandomList: a fixed list of weighted entries.
package net.minecraft.util.random;

import java.util.List;

public class WeightedRandomList<E> {
    private final List<E> items;

    private WeightedRandomList(List<E> items) {
        this.items = List.copyOf(items);
    }

    /** create */
    public static <E> WeightedRandomList<E> m_146328_(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    /** create: an empty list */
    public static <E> WeightedRandomList<E> m_146332_() {
        return new WeightedRandomList<>(List.of());
    }

    /** unwrap (readable name): the entries */
    public List<E> unwrap() {
        return items;
    }
}
