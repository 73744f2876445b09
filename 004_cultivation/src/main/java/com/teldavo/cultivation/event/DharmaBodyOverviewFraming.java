/*
 * Works out camera pitch for the Dharma Body overview. pitchDegreesTo turns the vector between two
 * points into a pitch angle. clampPitchToKeepBodyInFrame uses it to hold the crosshair pitch
 * within a fixed band around the line to a focus point above the navel. Per-scale distances are
 * multiplied by the caller's presentation scale, as the focus height is here.
 */
package com.teldavo.cultivation.event;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Camera framing geometry for the Dharma Body overview. */
public final class DharmaBodyOverviewFraming {
    public static final float OVERVIEW_BACK_DISTANCE_PER_SCALE = 22.0f;
    public static final float OVERVIEW_UP_DISTANCE_PER_SCALE = 28.0f;
    public static final float PLAYER_NAVEL_HEIGHT = 0.912f;
    public static final float BODY_HEIGHT_ABOVE_NAVEL_PER_SCALE = 12.0f;
    public static final float BODY_DEPTH_BELOW_NAVEL_PER_SCALE = 12.1f;
    public static final float OVERVIEW_HALF_FOV_DEGREES = 40.0f;
    public static final float BODY_FOCUS_HEIGHT_PER_SCALE = 4.0f;
    public static final float PITCH_BAND_DEGREES = 24.0f;

    private DharmaBodyOverviewFraming() {}

    /** Minecraft's camera pitch sign: positive looks toward negative Y. */
    public static float pitchDegreesTo(Vec3 from, Vec3 to) {
        Vec3 look = to.m_82546_(from);
        double horizontal = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // A near-zero look vector, as when the points coincide, or a non-finite horizontal
        // distance returns 0 instead of an undefined angle.
        if (look.m_82556_() <= 1.0e-8 || !Double.isFinite(horizontal)) return 0.0f;
        // The vertical component is negated so a target below the camera gives a positive pitch,
        // and the constant converts radians to degrees.
        return (float) (Mth.m_14136_(-look.f_82480_, horizontal) * 57.2957763671875);
    }

    /**
     * Clamps the pitch to within PITCH_BAND_DEGREES of the direction from the
     * camera to the Body's focus point above the navel.
     */
    public static float clampPitchToKeepBodyInFrame(
            Vec3 cameraPosition, Vec3 navel, float presentationScale, float crosshairPitch) {
        if (!Float.isFinite(crosshairPitch)) return crosshairPitch;
        // With scale 1 the focus sits 4 units above the navel. If its pitch is 10 degrees, the
        // band is -14 to 34, so a crosshair pitch of 50 becomes 34.
        Vec3 chest = navel.m_82520_(0.0, BODY_FOCUS_HEIGHT_PER_SCALE * presentationScale, 0.0);
        Vec3 look = chest.m_82546_(cameraPosition);
        double horizontal = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // Degenerate geometry returns the crosshair pitch unclamped, where pitchDegreesTo would
        // return 0 and centre the band on level.
        if (look.m_82556_() <= 1.0e-8 || !Double.isFinite(horizontal)) return crosshairPitch;
        float chestPitch = pitchDegreesTo(cameraPosition, chest);
        return Mth.m_14036_(crosshairPitch,
                chestPitch - PITCH_BAND_DEGREES, chestPitch + PITCH_BAND_DEGREES);
    }
}
