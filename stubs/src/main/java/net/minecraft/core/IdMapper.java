// Stand-in for Minecraft's IdMapper: a two-way table of values and their int ids.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    /** Gives the value the id. */
    public void addMapping(T value, int id) {
        ids.put(value, id);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
    }

    @Override
    public int m_7447_(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().filter(java.util.Objects::nonNull).iterator();
    }
}
