// Stand-in for Minecraft's Transformation: an affine transform made of a translation, a left rotation, a scale and a right rotation (applied right to left).
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private final Matrix4f matrix;

    /** Any part may be null: no translation, no rotation, unit scale. */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        Matrix4f m = new Matrix4f();
        if (translation != null) {
            m.translate(translation);
        }
        if (leftRotation != null) {
            m.rotate(leftRotation);
        }
        if (scale != null) {
            m.scale(scale);
        }
        if (rightRotation != null) {
            m.rotate(rightRotation);
        }
        this.matrix = m;
    }

    /** a copy of the transform's matrix */
    public Matrix4f matrix() {
        return new Matrix4f(matrix);
    }
}
