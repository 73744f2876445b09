// Stand-in for Minecraft's IdMap: values numbered by int ids.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    /** getId: the value's id (-1 when it has none) */
    int m_7447_(T value);

    /** The value with the id, or null. */
    T byId(int id);
}
