/*
 * Turns an age in seconds into a decaying camera shake of pitch, yaw and roll angles plus a
 * right/up offset in blocks, with the duration, decay time and every amplitude read from the
 * impact data's camera_impulse section.
 */
package com.teldavo.cultivation.client.animation.shockwave;

import com.google.gson.JsonObject;

/** Camera shake sampled from the impact data's camera_impulse section. */
public final class ShockwaveCameraImpulse {
    public record Sample(float pitchDegrees, float yawDegrees, float rollDegrees, float rightBlocks, float upBlocks) {}
    public static Sample sample(float age) {
        JsonObject c = ShockwaveImpactMesh.data().getAsJsonObject("camera_impulse");
        float life = c.get("duration").getAsFloat();
        if (!Float.isFinite(age) || age < 0 || age >= life) return new Sample(0,0,0,0,0);
        // The envelope is exponential decay times a linear ramp, so the shake reaches zero exactly
        // at duration; for example, with shake_decay equal to duration, half the duration gives
        // exp(-0.5)*0.5 ≈ 0.30.
        double w=Math.PI*2, env=Math.exp(-age/c.get("shake_decay").getAsFloat()) * (1-age/life);
        double px=(Math.cos(age*w*17)+.28*Math.sin(age*w*37))*env, py=Math.sin(age*w*29)*env;
        float movement=c.get("translation_pixels").getAsFloat()/16f;
        // The right offset reuses the yaw wave and the up offset reuses the negated pitch wave, so
        // the view shifts in step with its rotation.
        return new Sample((float)px*c.get("pitch_degrees").getAsFloat(),(float)py*c.get("yaw_degrees").getAsFloat(),(float)(Math.sin(age*w*17+.6)*env)*c.get("roll_degrees").getAsFloat(),(float)py*movement*.55f,-(float)px*movement);
    }
    private ShockwaveCameraImpulse() {}
}
