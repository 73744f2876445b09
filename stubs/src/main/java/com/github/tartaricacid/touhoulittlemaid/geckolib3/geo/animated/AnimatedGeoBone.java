// Stand-in for Touhou Little Maid's GeckoLib AnimatedGeoBone: a model bone with the rotation animations set on it.
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated;

public class AnimatedGeoBone {
    private final GeoBone geoBone;
    private float rotationX;
    private float rotationY;
    private float rotationZ;

    public AnimatedGeoBone(GeoBone geoBone) {
        this.geoBone = geoBone;
    }

    /** The built bone behind this animated one. */
    public GeoBone geoBone() {
        return geoBone;
    }

    public void setRotation(float x, float y, float z) {
        this.rotationX = x;
        this.rotationY = y;
        this.rotationZ = z;
    }
}
