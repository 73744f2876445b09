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

    private final java.util.List<AnimatedGeoBone> children = new java.util.ArrayList<>();
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float scaleZ = 1.0F;
    private float positionX;
    private float positionY;
    private float positionZ;

    /** The bones hanging from this one. */
    public java.util.List<AnimatedGeoBone> children() {
        return children;
    }

    public float getRotationX() {
        return rotationX;
    }

    public float getRotationY() {
        return rotationY;
    }

    public float getRotationZ() {
        return rotationZ;
    }

    public void setRotationX(float value) {
        this.rotationX = value;
    }

    public void setRotationY(float value) {
        this.rotationY = value;
    }

    public void setRotationZ(float value) {
        this.rotationZ = value;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setScaleX(float value) {
        this.scaleX = value;
    }

    public void setScaleY(float value) {
        this.scaleY = value;
    }

    public void setScaleZ(float value) {
        this.scaleZ = value;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getPositionZ() {
        return positionZ;
    }

    public void setPositionX(float value) {
        this.positionX = value;
    }

    public void setPositionY(float value) {
        this.positionY = value;
    }

    public void setPositionZ(float value) {
        this.positionZ = value;
    }
}
