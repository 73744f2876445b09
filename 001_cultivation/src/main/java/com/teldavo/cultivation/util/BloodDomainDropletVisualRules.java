package com.teldavo.cultivation.util;

/** Pure sizing and billboard geometry rules for the blood domain droplets. */
public final class BloodDomainDropletVisualRules {
    /** Droplets are rendered as one camera-facing plane. */
    public static final int PLANES_PER_DROPLET = 1;
    public static final int NEAR_DROPLET_COUNT = 28;
    public static final int MID_DROPLET_COUNT = 16;
    public static final int FAR_DROPLET_COUNT = 8;
    public static final double MID_DISTANCE = 72.0D;
    public static final double FAR_DISTANCE = 128.0D;

    public static final float MIN_HALF_SIZE = 0.240F;
    public static final float MAX_HALF_SIZE = 0.420F;
    private static final double MIN_HORIZONTAL_DISTANCE_SQR = 1.0E-8D;

    private BloodDomainDropletVisualRules() {
    }

    /**
     * Squared distances avoid a square root. A distance of exactly 72 still counts as near, and
     * anything beyond 128 draws 8 droplets.
     */
    public static int dropletCountForDistanceSqr(double distanceSqr) {
        if (distanceSqr > FAR_DISTANCE * FAR_DISTANCE) return FAR_DROPLET_COUNT;
        if (distanceSqr > MID_DISTANCE * MID_DISTANCE) return MID_DROPLET_COUNT;
        return NEAR_DROPLET_COUNT;
    }

    /**
     * Returns two horizontal unit vectors spanning a single billboard plane.
     */
    public static BillboardBasis billboardBasis(double dropletX, double dropletZ, double cameraX, double cameraZ) {
        double towardCameraX = cameraX - dropletX;
        double towardCameraZ = cameraZ - dropletZ;
        double horizontalDistanceSqr = towardCameraX * towardCameraX + towardCameraZ * towardCameraZ;
        // With the camera almost straight above or below, normalizing would divide by nearly zero.
        // The fixed basis then puts right along X and the normal along Z.
        if (horizontalDistanceSqr < MIN_HORIZONTAL_DISTANCE_SQR) {
            return new BillboardBasis(1.0F, 0.0F, 0.0F, 1.0F);
        }

        double inverseDistance = 1.0D / Math.sqrt(horizontalDistanceSqr);
        float normalX = (float) (towardCameraX * inverseDistance);
        float normalZ = (float) (towardCameraZ * inverseDistance);
        // Right is the normal turned a quarter turn in X/Z, so it stays unit length and
        // perpendicular. A normal of (0, 1) gives a right of (1, 0), the same as the fallback.
        float rightX = normalZ;
        float rightZ = -normalX;
        return new BillboardBasis(rightX, rightZ, normalX, normalZ);
    }

    /** Horizontal right and camera-facing normal of a billboard plane, both represented as X/Z unit vectors. */
    public record BillboardBasis(float rightX, float rightZ, float normalX, float normalZ) {
    }
}
