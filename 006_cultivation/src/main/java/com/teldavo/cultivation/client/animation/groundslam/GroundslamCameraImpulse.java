/*
 * Samples a decaying camera shake at a given time, with every tuning value read from the
 * "camera_impulse" object of the shared groundslam data. A non-finite or negative time, or one at
 * or past "duration", yields an all-zero sample.
 */
package com.teldavo.cultivation.client.animation.groundslam;

import com.google.gson.JsonObject;

public final class GroundslamCameraImpulse {
    private GroundslamCameraImpulse() {
    }

    public static Sample sample(float seconds) {
        JsonObject camera = GroundslamImpactMesh.data().getAsJsonObject("camera_impulse");
        float duration = camera.get("duration").getAsFloat();
        if (!Float.isFinite(seconds) || seconds < 0f || seconds >= duration) {
            return new Sample(0f, 0f, 0f, 0f, 0f);
        }

        double omega = Math.PI * 2.0;
        // An exponential falloff is multiplied by a linear ramp that reaches zero at duration, so
        // the shake dies out exactly where sampling stops; halfway through, the exponential term
        // is halved.
        double decay = Math.exp(-seconds / camera.get("shake_decay").getAsFloat())
            * (1.0f - seconds / duration);
        double x = (Math.cos(seconds * omega * 17.0)
            + 0.28 * Math.sin(seconds * omega * 37.0)) * decay;
        double y = Math.sin(seconds * omega * 29.0) * decay;
        // Dividing by 16 converts pixels to blocks. The sideways offset reuses the yaw wave at
        // 0.55 strength, and the vertical offset uses the negated pitch wave.
        float movement = camera.get("translation_pixels").getAsFloat() / 16.0f;
        return new Sample(
            (float) x * camera.get("pitch_degrees").getAsFloat(),
            (float) y * camera.get("yaw_degrees").getAsFloat(),
            (float) (Math.sin(seconds * omega * 17.0 + 0.6) * decay)
                * camera.get("roll_degrees").getAsFloat(),
            (float) y * movement * 0.55f,
            -(float) x * movement);
    }

    public record Sample(float pitchDegrees, float yawDegrees, float rollDegrees,
                         float rightBlocks, float upBlocks) {
    }
}
