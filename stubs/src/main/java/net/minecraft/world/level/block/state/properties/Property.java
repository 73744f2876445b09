// Stand-in for Minecraft's Property: a named block-state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** getName */
    public String m_61708_() {
        return name;
    }

    /** getPossibleValues: in order; the first is the default of a fresh state */
    public abstract Collection<T> m_6908_();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + m_6908_() + "}";
    }
}
