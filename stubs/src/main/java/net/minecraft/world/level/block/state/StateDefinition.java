// Stand-in for Minecraft's StateDefinition: the properties a block's states have, gathered by its builder.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final S any;

    StateDefinition(O owner, List<Property<?>> properties, S any) {
        this.owner = owner;
        this.properties = Collections.unmodifiableList(new ArrayList<>(properties));
        this.any = any;
    }

    /** any: the state with every property at its first value */
    public S m_61090_() {
        return any;
    }

    /** Gathers the properties a block declares in createBlockStateDefinition. */
    public static class Builder<O, S> {
        private final O owner;
        final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.stream().anyMatch(p -> p.m_61708_().equals(property.m_61708_()))) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + property.m_61708_());
                }
                properties.add(property);
            }
            return this;
        }

        O owner() {
            return owner;
        }

        /** Host use: the definition with its "any" state made by the given factory. */
        public StateDefinition<O, S> create(java.util.function.Function<List<Property<?>>, S> anyState) {
            return new StateDefinition<>(owner, properties, anyState.apply(properties));
        }
    }
}
