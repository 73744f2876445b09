package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe data for the parts "fin_r" and "fluke_r". Each method appends one channel to a builder
 * the caller supplies. Both channels share the same 4.8 second period and phase. They cross zero
 * at 0.0, 2.4 and 4.8 and reach their extremes at 1.2 and 3.6, so the fin and fluke move in step.
 * Changing the period of one without the other makes them drift apart.
 */
public final class JiaorenFemaleIdleAnimations {
    // Right fin rotation: one full sway cycle over 4.8 seconds, sampled every 0.1 seconds.
    private static void addIdleFinRRotation(AnimationDefinition.Builder builder) {
        // Every row is a sample of s = sin(2π·t/4.8), giving x = -0.7·s, y = 0 and z = 1.2·s. For
        // example, at t = 0.4, s = sin(π/6) = 0.5, which gives (-0.35, 0, 0.6). At t = 0.8, s ≈
        // 0.866025, which gives (-0.606218, 0, 1.03923). At t = 1.2, s = 1, which gives the peak
        // (-0.7, 0, 1.2). Because x and z come from the same s, z/x is -12/7 on every row. To
        // change the swing, scale each axis by one factor across all rows. Editing single rows
        // breaks the smooth curve. The times run in ascending 0.1 steps, 49 rows from 0.0 to 4.8.
        // A new period needs every value recomputed from the formula; moving the times alone would
        // stretch the wave unevenly. From 2.4 to 4.8 the rows repeat those from 0.0 to 2.4 with x
        // and z negated. The rows at 0.0 and 4.8 are both (0, 0, 0), so the cycle closes without a
        // jump when it repeats. Keep them equal if the amplitudes change.
        builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.091368f, 0.0f, 0.156631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.181173f, 0.0f, 0.310583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.267878f, 0.0f, 0.45922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.35f, 0.0f, 0.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.426133f, 0.0f, 0.730514f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.494975f, 0.0f, 0.848528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.555347f, 0.0f, 0.952024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.606218f, 0.0f, 1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.646716f, 0.0f, 1.108655f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.676148f, 0.0f, 1.159111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.694011f, 0.0f, 1.189734f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.7f, 0.0f, 1.2f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.694011f, 0.0f, 1.189734f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.676148f, 0.0f, 1.159111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.646716f, 0.0f, 1.108655f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.606218f, 0.0f, 1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.555347f, 0.0f, 0.952024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.494975f, 0.0f, 0.848528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.426133f, 0.0f, 0.730514f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.35f, 0.0f, 0.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.267878f, 0.0f, 0.45922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.181173f, 0.0f, 0.310583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.091368f, 0.0f, 0.156631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.091368f, 0.0f, -0.156631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.181173f, 0.0f, -0.310583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.267878f, 0.0f, -0.45922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.35f, 0.0f, -0.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.426133f, 0.0f, -0.730514f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.494975f, 0.0f, -0.848528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.555347f, 0.0f, -0.952024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.606218f, 0.0f, -1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.646716f, 0.0f, -1.108655f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.676148f, 0.0f, -1.159111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.694011f, 0.0f, -1.189734f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.7f, 0.0f, -1.2f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.694011f, 0.0f, -1.189734f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.676148f, 0.0f, -1.159111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.646716f, 0.0f, -1.108655f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.606218f, 0.0f, -1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1f, KeyframeAnimations.m_253186_(0.555347f, 0.0f, -0.952024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2f, KeyframeAnimations.m_253186_(0.494975f, 0.0f, -0.848528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.426133f, 0.0f, -0.730514f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.35f, 0.0f, -0.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.267878f, 0.0f, -0.45922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.181173f, 0.0f, -0.310583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.091368f, 0.0f, -0.156631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Right fluke rotation: one full sway cycle over 4.8 seconds, sampled every 0.1 seconds.
    private static void addIdleFlukeRRotation(AnimationDefinition.Builder builder) {
        // This channel uses the same s = sin(2π·t/4.8) as the fin, with x = -1.5·s, y = 0 and z =
        // 0.8·s. For example, at t = 0.4, s = 0.5, which gives (-0.75, 0, 0.4). At t = 0.6, s ≈
        // 0.707107, which gives (-1.06066, 0, 0.565685). At t = 1.2, s = 1, which gives the peak
        // (-1.5, 0, 0.8). Compared with the fin, the x swing is more than twice as wide (1.5
        // against 0.7) and the z swing is smaller (0.8 against 1.2), while the timing is
        // identical. The z/x ratio here is -8/15 on every row. The same rules apply as for the fin
        // channel: scale each axis uniformly, keep the second half as the negated first half, and
        // keep the first and last rows at (0, 0, 0).
        builder.m_232279_("fluke_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.195789f, 0.0f, 0.104421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.388229f, 0.0f, 0.207055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.574025f, 0.0f, 0.306147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.75f, 0.0f, 0.4f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.913142f, 0.0f, 0.487009f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.06066f, 0.0f, 0.565685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.19003f, 0.0f, 0.634683f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.299038f, 0.0f, 0.69282f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.385819f, 0.0f, 0.739104f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.448889f, 0.0f, 0.772741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.487167f, 0.0f, 0.793156f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, 0.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.487167f, 0.0f, 0.793156f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.448889f, 0.0f, 0.772741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.385819f, 0.0f, 0.739104f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.299038f, 0.0f, 0.69282f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.19003f, 0.0f, 0.634683f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.06066f, 0.0f, 0.565685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.913142f, 0.0f, 0.487009f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.75f, 0.0f, 0.4f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.574025f, 0.0f, 0.306147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.388229f, 0.0f, 0.207055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.195789f, 0.0f, 0.104421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.195789f, 0.0f, -0.104421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.388229f, 0.0f, -0.207055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.574025f, 0.0f, -0.306147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.75f, 0.0f, -0.4f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.913142f, 0.0f, -0.487009f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.06066f, 0.0f, -0.565685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(1.19003f, 0.0f, -0.634683f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(1.299038f, 0.0f, -0.69282f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253186_(1.385819f, 0.0f, -0.739104f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253186_(1.448889f, 0.0f, -0.772741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(1.487167f, 0.0f, -0.793156f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253186_(1.5f, 0.0f, -0.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7f, KeyframeAnimations.m_253186_(1.487167f, 0.0f, -0.793156f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8f, KeyframeAnimations.m_253186_(1.448889f, 0.0f, -0.772741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9f, KeyframeAnimations.m_253186_(1.385819f, 0.0f, -0.739104f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(1.299038f, 0.0f, -0.69282f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1f, KeyframeAnimations.m_253186_(1.19003f, 0.0f, -0.634683f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2f, KeyframeAnimations.m_253186_(1.06066f, 0.0f, -0.565685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.913142f, 0.0f, -0.487009f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.75f, 0.0f, -0.4f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.574025f, 0.0f, -0.306147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.388229f, 0.0f, -0.207055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.195789f, 0.0f, -0.104421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
