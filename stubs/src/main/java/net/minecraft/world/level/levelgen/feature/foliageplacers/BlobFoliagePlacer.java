// Stand-in for Minecraft's BlobFoliagePlacer: a round crown of a fixed height.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public class BlobFoliagePlacer extends FoliagePlacer {
    protected final int height;

    public BlobFoliagePlacer(int radius, int offset, int height) {
        super(radius, offset);
        this.height = height;
    }

    @Override
    public String typeId() {
        return "minecraft:blob_foliage_placer";
    }

    /** The crown is always its fixed height. */
    @Override
    public int m_214116_(RandomSource random, int trunkHeight, TreeConfiguration config) {
        return height;
    }

    public int height() {
        return height;
    }
}
