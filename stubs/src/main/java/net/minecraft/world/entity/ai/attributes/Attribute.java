// Stand-in for Minecraft's Attribute: a named entity stat with a default value.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** The value an entity starts with. */
    public double defaultValue() {
        return defaultValue;
    }

    /** getDescriptionId */
    public String m_22087_() {
        return descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    /** sanitizeValue: the value this attribute accepts for the given one (any value, for an unbounded attribute) */
    public double m_6740_(double value) {
        return value;
    }

}
