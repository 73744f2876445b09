// Stand-in for Minecraft's IntProvider: a source of whole numbers drawn at random.
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
    /** One number. */
    public abstract int sample(net.minecraft.util.RandomSource random);
}
