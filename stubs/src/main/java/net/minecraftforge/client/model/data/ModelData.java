// Stand-in for Forge's ModelData: extra per-block data handed to a model when it is drawn; EMPTY holds none.
package net.minecraftforge.client.model.data;

public final class ModelData {
    /** No data. */
    public static final ModelData EMPTY = new ModelData(java.util.Map.of());

    private final java.util.Map<ModelProperty<?>, Object> values;

    private ModelData(java.util.Map<ModelProperty<?>, Object> values) {
        this.values = values;
    }

    /** the value of a property, or null when unset */
    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    /** whether the property has a value */
    public boolean has(ModelProperty<?> property) {
        return values.containsKey(property);
    }

    /** a builder holding this data's values, to add more */
    public Builder derive() {
        return new Builder(new java.util.HashMap<>(values));
    }

    /** Collects property values into new model data. */
    public static final class Builder {
        private final java.util.Map<ModelProperty<?>, Object> values;

        private Builder(java.util.Map<ModelProperty<?>, Object> values) {
            this.values = values;
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(java.util.Collections.unmodifiableMap(new java.util.HashMap<>(values)));
        }
    }
}
