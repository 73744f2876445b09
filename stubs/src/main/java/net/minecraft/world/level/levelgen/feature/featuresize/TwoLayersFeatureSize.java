// Stand-in for Minecraft's TwoLayersFeatureSize: one clear radius below a layer limit, another from it up.
package net.minecraft.world.level.levelgen.feature.featuresize;

public class TwoLayersFeatureSize extends FeatureSize {
    private final int limit;
    private final int lowerSize;
    private final int upperSize;

    public TwoLayersFeatureSize(int limit, int lowerSize, int upperSize) {
        this.limit = limit;
        this.lowerSize = lowerSize;
        this.upperSize = upperSize;
    }

    @Override
    public String typeId() {
        return "minecraft:two_layers_feature_size";
    }

    /** Layers below the limit need the lower size, the rest the upper size. */
    @Override
    public int m_6133_(int height, int y) {
        return y < limit ? lowerSize : upperSize;
    }

    public int limit() {
        return limit;
    }

    public int lowerSize() {
        return lowerSize;
    }

    public int upperSize() {
        return upperSize;
    }
}
