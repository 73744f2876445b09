// Stand-in for Minecraft's FeatureSize: the clear space a tree needs around each layer of its height.
package net.minecraft.world.level.levelgen.feature.featuresize;

public abstract class FeatureSize {
    /** The id this size is saved under. */
    public abstract String typeId();

    /** getSizeAtHeight: the clear radius needed at layer y of a tree of that height */
    public abstract int m_6133_(int height, int y);
}
