package com.teldavo.cultivation.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Two-bone limb poses for the seated meditation stance. */
public final class MeditationPose {

    /**
     * The four limbs whose seated poses are defined below.
     */
    public enum Limb {
        RIGHT_LEG, LEFT_LEG, RIGHT_ARM, LEFT_ARM
    }

    /** One joint: the upper bone rotation and the lower bone rotation relative to it. */
    public record Joint(float cut, Quaternionf upper, Quaternionf lower) {
        /**
         * Gives the upper bone's ZYX Euler angles in a new vector on each call; lowerAngles does
         * the same for the lower bone, relative to the upper.
         */
        public Vector3f angles() {
            return upper.getEulerAnglesZYX(new Vector3f());
        }

        public Vector3f lowerAngles() {
            return lower.getEulerAnglesZYX(new Vector3f());
        }
    }

    private MeditationPose() {}

    /** Whole-limb blend: 0 = rest pose (identity), 1 = the full seated pose. */
    public static Joint joint(Limb limb, float blend) {
        return switch (limb) {
            // upper bone direction, then lower bone direction
            case LEFT_ARM -> joint(4f, +0.7f, 4f, -0.6f, -0.2f, +5.4f, -2.6f, blend);
            // The right arm mirrors the left by negating each x component. The right leg's lower
            // direction is not an exact mirror of the left leg's.
            case RIGHT_ARM -> joint(4f, -0.7f, 4f, -0.6f, +0.2f, +5.4f, -2.6f, blend);
            // hip → knee direction, then knee → ankle direction
            case LEFT_LEG -> joint(6f, +4.5f, +1f, -3.85f, -5.7f, +1.8f, -0.85f, blend);
            case RIGHT_LEG -> joint(6f, -4.5f, +1f, -3.85f, +5.7f, +0.8f, -1.7f, blend);
        };
    }

    /** Build a joint at blend b: the relative hinge angle slerped with identity. */
    private static Joint joint(float cut, float ux, float uy, float uz, float lx, float ly, float lz, float b) {
        // Rest bones point along +Y, so each rotation turns +Y onto the given direction.
        // Directions need not be unit length: (4, 0.7, 4) is normalized first.
        Quaternionf upper = new Quaternionf().rotationTo(
            new Vector3f(0, 1, 0), new Vector3f(ux, uy, uz).normalize());
        Quaternionf lowerAbs = new Quaternionf().rotationTo(
            new Vector3f(0, 1, 0), new Vector3f(lx, ly, lz).normalize());
        // Expresses the lower bone in the upper bone's frame. Applying upper and then rel gives
        // lowerAbs, so the lower bone is not rotated twice.
        Quaternionf rel = new Quaternionf(upper).invert().mul(lowerAbs);
        // Both rotations are slerped from identity: b = 0 gives the rest pose, b = 1 the full
        // pose. Blending rel rather than lowerAbs keeps the lower bone hinged to the upper while
        // blending.
        return new Joint(cut,
            new Quaternionf().slerp(upper, b),
            new Quaternionf().slerp(rel, b));
    }
}
