// Stand-in for Minecraft's IntProvider: a source of whole numbers drawn at random.
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
    /** sample: one number */
    public abstract int m_214085_(net.minecraft.util.RandomSource random);
}
