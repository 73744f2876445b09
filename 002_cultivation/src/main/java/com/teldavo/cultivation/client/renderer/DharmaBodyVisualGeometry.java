/*
 * Computes where the Dharma body's anchor, head and internal star points sit for a given pose.
 * articulatedFrame evaluates DharmaBodyPoseRig once. It chains joint matrices from a root, through
 * the body to the head and arms, and from the root to the legs. Each matrix is frozen into a
 * SegmentFrame holding an origin and three axis vectors already in render space.
 * ArticulatedFrame.sampleBodyVolume then maps normalized star coordinates into the inset box of
 * one of twelve segments, so a frame built once per pose can serve every star. headFrame and the
 * anchor helpers use closed-form leg and torso lengths instead of the matrix chain.
 */
package com.teldavo.cultivation.client.renderer;

import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Geometry shared by the Dharma body model and the stars sampled inside it.
 * <p>
 * Star positions are transformed by the posed segment matrices of the body model, so every star
 * follows the same limb chain and model-to-render scale as the body itself.
 */
public final class DharmaBodyVisualGeometry {
    /**
     * Upright navel height in model units; playerToAnchorY multiplies it by the presentation
     * scale, and casterPlaneY subtracts a scale-dependent drop from it.
     */
    public static final float UPRIGHT_NAVEL_Y = 12.012F;
    public static final float PLAYER_NAVEL_HEIGHT = 0.912F;
    private static final float CASTER_PLANE_INSET = 0.03F;
    /**
     * Shared by headFrame's hip height and renderPoint, so closed-form head placement and sampled
     * stars use the same model-to-render factor.
     */
    private static final float MODEL_TO_RENDER = 0.75F;
    /** Inset from every box face so sampled stars stay inside the skin volume. */
    private static final float STAR_VOLUME_INSET_PIXELS = 0.46F;

    private DharmaBodyVisualGeometry() {
    }

    /** Vertical offset from the player position to the body anchor for the given scale. */
    public static double playerToAnchorY(float presentationScale) {
        // Example: scale 0.05 gives 0.912 - 12.012 × 0.05 = 0.3114, so a larger scale moves the
        // anchor further below the player's navel height.
        return PLAYER_NAVEL_HEIGHT - UPRIGHT_NAVEL_Y * presentationScale;
    }

    /** Body plane height in presentation-scaled model space. */
    public static float casterPlaneY(float presentationScale) {
        // The 0.001 floor keeps a zero or negative scale from dividing by zero; scale 0 yields
        // 12.012 - 882 = -869.988, while scale 0.5 yields 12.012 - 1.764 = 10.248.
        float safeScale = Math.max(0.001F, presentationScale);
        return UPRIGHT_NAVEL_Y - 0.882F / safeScale;
    }

    /**
     * Head height, forward offset and halo pitch for the given pose, derived from the leg chain,
     * torso pitch and head pitch.
     */
    public static HeadFrame headFrame(DharmaBodyAnimationTimeline.PoseFrame pose) {
        // The thigh pitch is the negated hip pitch, and the shin adds knee pitch on top of it, so
        // the shin angle is absolute rather than relative to the thigh.
        float leftThighAbsolutePitch = -pose.hipPitch();
        float leftShinAbsolutePitch = leftThighAbsolutePitch + pose.kneePitch();
        // Foot height is the 12-unit hip pivot plus two 6-unit leg segments, matching the thigh
        // and shin pivot lengths used in articulatedFrame.
        float leftFootY = 12.0F + 6.0F * Mth.m_14089_(leftThighAbsolutePitch)
                + 6.0F * Mth.m_14089_(leftShinAbsolutePitch);
        // rootOffset is how far the foot falls short of 24; leftFootY 24 gives offset 0 and hip
        // height (12 - 0) × 0.75 = 9, while leftFootY 22 gives offset 2 and hip height 7.5.
        float rootOffset = 24.0F - leftFootY;
        float hipHeight = (12.0F - rootOffset) * MODEL_TO_RENDER;

        // Stacks a 9-unit torso term and a 3-unit head term above the hip, each driven by its own
        // pitch; headZ below uses the same two lengths plus a fixed 0.82 forward offset.
        float headY = hipHeight
                + 9.0F * Mth.m_14089_(pose.torsoPitch())
                + 3.0F * Mth.m_14089_(pose.headAbsolutePitch());
        float headZ = -9.0F * Mth.m_14031_(pose.torsoPitch())
                - 3.0F * Mth.m_14031_(pose.headAbsolutePitch()) + 0.82F;
        // Halo pitch follows the head at 42% with the opposite sign, e.g. a head pitch of 0.5
        // gives -0.21.
        return new HeadFrame(headY, headZ, -pose.headAbsolutePitch() * 0.42F);
    }

    public record HeadFrame(float y, float z, float haloPitch) {
    }

    /**
     * Legs hang from the root, and the head and both arm chains hang from body, so torso rotation
     * carries the head and arms but not the legs; only the root's height comes from the rig rather
     * than a fixed pivot.
     */
    static ArticulatedFrame articulatedFrame(DharmaBodyAnimationTimeline.PoseFrame pose) {
        DharmaBodyPoseRig.RigPose rig = DharmaBodyPoseRig.evaluate(pose);
        Matrix4f root = new Matrix4f().translation(0.0F, rig.rootY(), 0.0F);
        Matrix4f body = joint(root, 0.0F, 12.0F, 0.0F, rig.body());
        Matrix4f head = joint(body, 0.0F, -12.0F, 0.0F, rig.head());
        Matrix4f leftUpperArm = joint(body, 5.0F, -10.0F, 0.0F, rig.leftUpperArm());
        Matrix4f leftForearm = joint(leftUpperArm, 0.0F, 3.0F, 0.0F, rig.leftForearm());
        Matrix4f leftHand = joint(leftForearm, 0.0F, 4.0F, 0.0F, rig.leftHand());
        Matrix4f rightUpperArm = joint(body, -5.0F, -10.0F, 0.0F, rig.rightUpperArm());
        Matrix4f rightForearm = joint(rightUpperArm, 0.0F, 3.0F, 0.0F, rig.rightForearm());
        Matrix4f rightHand = joint(rightForearm, 0.0F, 4.0F, 0.0F, rig.rightHand());
        Matrix4f leftThigh = joint(root, 1.9F, 12.0F, 0.0F, rig.leftThigh());
        Matrix4f leftShin = joint(leftThigh, 0.0F, 6.0F, 0.0F, rig.leftShin());
        Matrix4f rightThigh = joint(root, -1.9F, 12.0F, 0.0F, rig.rightThigh());
        Matrix4f rightShin = joint(rightThigh, 0.0F, 6.0F, 0.0F, rig.rightShin());
        return new ArticulatedFrame(
                SegmentFrame.from(head),
                SegmentFrame.from(body),
                SegmentFrame.from(leftUpperArm),
                SegmentFrame.from(leftForearm),
                SegmentFrame.from(leftHand),
                SegmentFrame.from(rightUpperArm),
                SegmentFrame.from(rightForearm),
                SegmentFrame.from(rightHand),
                SegmentFrame.from(leftThigh),
                SegmentFrame.from(leftShin),
                SegmentFrame.from(rightThigh),
                SegmentFrame.from(rightShin));
    }

    /**
     * Copies the parent, so sibling joints built from the same parent stay independent. It
     * translates to the pivot first, then applies the Z, Y and X rotations in that order;
     * reordering them would change every posed limb.
     */
    private static Matrix4f joint(Matrix4f parent, float pivotX, float pivotY, float pivotZ,
                                  DharmaBodyPoseRig.Rotation rotation) {
        return new Matrix4f(parent)
                .translate(pivotX, pivotY, pivotZ)
                .rotateZ(rotation.z())
                .rotateY(rotation.y())
                .rotateX(rotation.x());
    }

    /** Root-to-local segment matrices sampled once per frame instead of once per star. */
    static final class ArticulatedFrame {
        private final SegmentFrame head;
        private final SegmentFrame body;
        private final SegmentFrame leftUpperArm;
        private final SegmentFrame leftForearm;
        private final SegmentFrame leftHand;
        private final SegmentFrame rightUpperArm;
        private final SegmentFrame rightForearm;
        private final SegmentFrame rightHand;
        private final SegmentFrame leftThigh;
        private final SegmentFrame leftShin;
        private final SegmentFrame rightThigh;
        private final SegmentFrame rightShin;

        private ArticulatedFrame(SegmentFrame head, SegmentFrame body,
                                 SegmentFrame leftUpperArm, SegmentFrame leftForearm, SegmentFrame leftHand,
                                 SegmentFrame rightUpperArm, SegmentFrame rightForearm, SegmentFrame rightHand,
                                 SegmentFrame leftThigh, SegmentFrame leftShin,
                                 SegmentFrame rightThigh, SegmentFrame rightShin) {
            this.head = head;
            this.body = body;
            this.leftUpperArm = leftUpperArm;
            this.leftForearm = leftForearm;
            this.leftHand = leftHand;
            this.rightUpperArm = rightUpperArm;
            this.rightForearm = rightForearm;
            this.rightHand = rightHand;
            this.leftThigh = leftThigh;
            this.leftShin = leftShin;
            this.rightThigh = rightThigh;
            this.rightShin = rightShin;
        }

        /** Maps normalized coordinates into the inset volume of the given segment. */
        void sampleBodyVolume(int segment, float x, float y, float z, float[] output) {
            // Indices 0–11 select body, head, upper arms, forearms, hands, thighs and shins, and
            // any other index throws. The bounds are the segment's local box in model pixels,
            // mirrored in X between the left and right arm pieces.
            switch (segment) {
                case 0 -> sample(body,
                        -4.0F, 4.0F, -12.0F, 0.0F, -2.0F, 2.0F, x, y, z, output);
                case 1 -> sample(head,
                        -4.0F, 4.0F, -8.0F, 0.0F, -4.0F, 4.0F, x, y, z, output);
                case 2 -> sample(leftUpperArm,
                        -1.0F, 3.0F, -2.0F, 3.0F, -2.0F, 2.0F, x, y, z, output);
                case 3 -> sample(rightUpperArm,
                        -3.0F, 1.0F, -2.0F, 3.0F, -2.0F, 2.0F, x, y, z, output);
                case 4 -> sample(leftForearm,
                        -1.0F, 3.0F, 0.0F, 4.0F, -2.0F, 2.0F, x, y, z, output);
                case 5 -> sample(rightForearm,
                        -3.0F, 1.0F, 0.0F, 4.0F, -2.0F, 2.0F, x, y, z, output);
                case 6 -> sample(leftHand,
                        -1.0F, 3.0F, 0.0F, 3.0F, -2.0F, 2.0F, x, y, z, output);
                case 7 -> sample(rightHand,
                        -3.0F, 1.0F, 0.0F, 3.0F, -2.0F, 2.0F, x, y, z, output);
                case 8 -> sample(leftThigh,
                        -2.0F, 2.0F, 0.0F, 6.0F, -2.0F, 2.0F, x, y, z, output);
                case 9 -> sample(rightThigh,
                        -2.0F, 2.0F, 0.0F, 6.0F, -2.0F, 2.0F, x, y, z, output);
                case 10 -> sample(leftShin,
                        -2.0F, 2.0F, 0.0F, 6.0F, -2.0F, 2.0F, x, y, z, output);
                case 11 -> sample(rightShin,
                        -2.0F, 2.0F, 0.0F, 6.0F, -2.0F, 2.0F, x, y, z, output);
                default -> throw new IllegalArgumentException("invalid Dharma star segment " + segment);
            }
        }
    }

    /**
     * Places a normalized point inside a segment's box, inset independently on every local axis,
     * and transforms it into render space.
     */
    private static void sample(SegmentFrame segment, float minX, float maxX, float minY, float maxY,
                               float minZ, float maxZ, float u, float v, float w, float[] output) {
        // Each axis is pulled in by 0.46 at both ends, e.g. the body's X range -4..4 becomes
        // -3.54..3.54, and a hand's Y range 0..3 becomes 0.46..2.54.
        float localX = Mth.m_14179_(u, minX + STAR_VOLUME_INSET_PIXELS, maxX - STAR_VOLUME_INSET_PIXELS);
        float localY = Mth.m_14179_(v, minY + STAR_VOLUME_INSET_PIXELS, maxY - STAR_VOLUME_INSET_PIXELS);
        float localZ = Mth.m_14179_(w, minZ + STAR_VOLUME_INSET_PIXELS, maxZ - STAR_VOLUME_INSET_PIXELS);
        // output must hold at least three floats; transform overwrites indices 0–2 and leaves the
        // rest untouched.
        segment.transform(localX, localY, localZ, output);
    }

    private record SegmentFrame(float originX, float originY, float originZ,
                                float xAxisX, float xAxisY, float xAxisZ,
                                float yAxisX, float yAxisY, float yAxisZ,
                                float zAxisX, float zAxisY, float zAxisZ) {
        /**
         * Pushes the origin and the three unit points through renderPoint and keeps the
         * differences as axes. Because renderPoint only scales, negates and offsets, the mapping
         * stays affine. transform therefore reproduces renderPoint for any local point with nine
         * multiply-adds instead of a matrix product.
         */
        private static SegmentFrame from(Matrix4f localToPlayer) {
            Vector3f origin = renderPoint(localToPlayer, 0.0F, 0.0F, 0.0F);
            Vector3f x = renderPoint(localToPlayer, 1.0F, 0.0F, 0.0F).sub(origin, new Vector3f());
            Vector3f y = renderPoint(localToPlayer, 0.0F, 1.0F, 0.0F).sub(origin, new Vector3f());
            Vector3f z = renderPoint(localToPlayer, 0.0F, 0.0F, 1.0F).sub(origin, new Vector3f());
            return new SegmentFrame(
                    origin.x, origin.y, origin.z,
                    x.x, x.y, x.z,
                    y.x, y.y, y.z,
                    z.x, z.y, z.z);
        }

        private void transform(float x, float y, float z, float[] output) {
            // Origin plus each local coordinate times its axis vector; these axes already include
            // the render flip and the 0.75 scale.
            output[0] = originX + xAxisX * x + yAxisX * y + zAxisX * z;
            output[1] = originY + xAxisY * x + yAxisY * y + zAxisY * z;
            output[2] = originZ + xAxisZ * x + yAxisZ * y + zAxisZ * z;
        }
    }

    private static Vector3f renderPoint(Matrix4f localToPlayer, float x, float y, float z) {
        Vector3f point = localToPlayer.transformPosition(new Vector3f(x, y, z));
        // Negates X, flips Y around 18.012 and scales by 0.75; a model Y of 24 lands at 0.012, and
        // a Y of 0 lands at 18.012.
        point.set(-point.x * MODEL_TO_RENDER,
                18.012001F - point.y * MODEL_TO_RENDER,
                point.z * MODEL_TO_RENDER);
        return point;
    }
}
