/*
 * Turns elapsed seconds into forward travel: it finds the keyframe pair around the time, eases
 * between their values with smoothstep and divides the result by 16.
 */
package com.teldavo.cultivation.cultivation.animation;

public final class ChongquanTravel {
    private static final float[][] KEYS = {
        {0f, 0f}, {.24f, 0f}, {.30f, 6f}, {.38f, 22f}, {.42f, 24f}, {1.60f, 24f}
    };

    private ChongquanTravel() {
    }

    public static float forwardBlocks(float seconds) {
        // Non-finite or negative time gives no travel instead of being read against the first
        // segment.
        if (!Float.isFinite(seconds) || seconds < 0f) return 0f;
        for (int i = 0; i < KEYS.length - 1; i++) {
            float[] a = KEYS[i], b = KEYS[i + 1];
            if (seconds <= b[0]) {
                float u = Math.max(0f, Math.min(1f, (seconds - a[0]) / (b[0] - a[0])));
                // Smoothstep easing; at 0.34 s the segment .30 to .38 gives u 0.5, value 14, so
                // 0.875.
                u = u * u * (3f - 2f * u);
                return (a[1] + (b[1] - a[1]) * u) / 16f;
            }
        }
        // Past the last key at 1.60 s, travel holds at 1.5.
        return 24f / 16f;
    }
}
