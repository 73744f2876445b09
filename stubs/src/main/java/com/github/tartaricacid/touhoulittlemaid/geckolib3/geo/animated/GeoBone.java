// Stand-in for Touhou Little Maid's GeckoLib GeoBone: one bone of a built Gecko model, linked to its parent.
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated;

public class GeoBone {
    private final GeoBone parent;

    public GeoBone(GeoBone parent) {
        this.parent = parent;
    }

    /** The bone this one hangs from, or null for a root bone. */
    public GeoBone parent() {
        return parent;
    }
}
