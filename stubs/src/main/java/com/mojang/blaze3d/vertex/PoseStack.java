// Stand-in for Minecraft's PoseStack: a stack of pose (position) and normal matrices, computed with JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** pushPose */
    public void m_85836_() {
        Pose top = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** popPose */
    public void m_85849_() {
        stack.removeLast();
    }

    /** last: the pose on top of the stack */
    public Pose m_85850_() {
        return stack.getLast();
    }

    /** translate */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** translate (float) */
    public void m_252880_(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        Pose top = stack.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                top.normal.scale(-1.0F);
            }
        } else {
            float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
            float inv = (float) (1.0 / Math.cbrt(ix * iy * iz));
            top.normal.scale(inv * ix, inv * iy, inv * iz);
        }
    }

    /** setIdentity: resets the top pose */
    public void m_166856_() {
        Pose top = stack.getLast();
        top.pose.identity();
        top.normal.identity();
    }

    /** mulPose: rotate by a quaternion */
    public void m_252781_(Quaternionf rotation) {
        Pose top = stack.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** One entry of the stack: the pose matrix and its normal matrix. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose matrix */
        /** pose (readable name) */
        public Matrix4f pose() {
            return m_252922_();
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        /** normal matrix */
        public Matrix3f m_252943_() {
            return normal;
        }
    }

    /** mulPoseMatrix: multiplies the top pose by the matrix */
    public void m_252931_(Matrix4f matrix) {
        stack.getLast().pose.mul(matrix);
    }

    /** pushPose (readable name) */
    public void pushPose() {
        m_85836_();
    }

    /** popPose (readable name) */
    public void popPose() {
        m_85849_();
    }

    /** last (readable name) */
    public Pose last() {
        return m_85850_();
    }

    /** mulPose (readable name) */
    public void mulPose(Quaternionf rotation) {
        m_252781_(rotation);
    }

    /** translate (readable name) */
    public void translate(double x, double y, double z) {
        m_85837_(x, y, z);
    }

    /** translate (readable name, float) */
    public void translate(float x, float y, float z) {
        m_252880_(x, y, z);
    }

    /** scale (readable name) */
    public void scale(float x, float y, float z) {
        m_85841_(x, y, z);
    }
}
