// Stand-in for Minecraft's AttributeSupplier: the base attribute values an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** getBaseValue: the value set for the attribute; an attribute not in the supplier is an error */
    public double m_22245_(Attribute attribute) {
        Double value = values.get(attribute);
        if (value == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return value;
    }

    /** hasAttribute */
    public boolean m_22258_(Attribute attribute) {
        return values.containsKey(attribute);
    }

    /** builder */
    public static Builder m_22244_() {
        return new Builder();
    }

    /** Collects attribute base values, later values replacing earlier ones. */
    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        /** add(attribute, value) */
        /** add (readable name) */
        public Builder add(Attribute attribute, double value) {
            return m_22268_(attribute, value);
        }

        /** add (readable name) */
        public Builder add(Attribute attribute) {
            return m_22266_(attribute);
        }

        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        /** add(attribute): at its default value */
        public Builder m_22266_(Attribute attribute) {
            values.put(attribute, attribute.defaultValue());
            return this;
        }

        /** build */
        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(values);
        }
    }

    /** Host use: the base values by attribute, in the order they were added. */
    public Map<Attribute, Double> baseValues() {
        return values;
    }
}
