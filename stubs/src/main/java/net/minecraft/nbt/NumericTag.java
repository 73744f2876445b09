// Stand-in for Minecraft's NumericTag: the common base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** getAsLong */
    public abstract long m_7046_();

    /** getAsFloat */
    public abstract float m_7057_();

    /** getAsDouble */
    public abstract double m_7061_();

    /** The boxed value. */
    abstract Number number();

    @Override
    public String m_7916_() {
        return String.valueOf(number());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).number().equals(number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }
}
