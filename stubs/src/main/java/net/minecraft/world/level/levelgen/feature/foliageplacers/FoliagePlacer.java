// Stand-in for Minecraft's FoliagePlacer: the crown of leaves a tree gets (its radius and offset).
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class FoliagePlacer {
    protected final int radius;
    protected final int offset;

    protected FoliagePlacer(int radius, int offset) {
        this.radius = radius;
        this.offset = offset;
    }

    /** The id this placer is saved under. */
    public abstract String typeId();

    /** foliageHeight: how many layers tall the crown is for a trunk of that height */
    public abstract int m_214116_(RandomSource random, int trunkHeight, TreeConfiguration config);

    public int radius() {
        return radius;
    }

    public int offset() {
        return offset;
    }
}
