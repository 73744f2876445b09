// Stand-in for Minecraft's RangedAttribute: an attribute whose value is clamped to [min, max].
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min;
    private final double max;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.min = min;
        this.max = max;
    }

    /** maxValue once raised at runtime (NaN while it is still the constructor's max); not final, so it can be lifted by reflection */
    private double f_22308_ = Double.NaN;

    /** getMaxValue */
    public double m_147362_() {
        return Double.isNaN(f_22308_) ? max : f_22308_;
    }

    /** sanitizeValue: clamps into [min, max]. */
    public double m_6740_(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(m_147362_(), value));
    }
}
