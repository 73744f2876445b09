// Stand-in for Minecraft's SortedArraySet: a set kept in its elements' order.
package net.minecraft.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.TreeSet;

public class SortedArraySet<T> extends AbstractSet<T> {
    private final TreeSet<T> elements = new TreeSet<>();

    /** An empty set with room for the given count. */
    public static <T extends Comparable<T>> SortedArraySet<T> create(int capacity) {
        return new SortedArraySet<>();
    }

    @Override
    public boolean add(T element) {
        return elements.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return elements.remove(element);
    }

    /** The smallest element. */
    public T first() {
        return elements.first();
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
