package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the death animation as a single shared constant. The class has no instance state, and
 * every channel is built from literal keyframe data.
 */
public final class QingxiaoYulinDeathAnimations {
    /**
     * Built once, eagerly, when this class is first initialized. Every use shares this one
     * instance, so a change to the data here shows up everywhere DEATH is read.
     */
    public static final AnimationDefinition DEATH = createDeath();

    /**
     * Private so the class stays a constant holder and is never instantiated.
     */
    private QingxiaoYulinDeathAnimations() {
    }

    /**
     * Passes one builder through every per-bone method, then finishes it. Each method adds a
     * channel for its own named bone. The curve data for each bone lives in its own method so the
     * large arrays stay separate and readable.
     */
    private static AnimationDefinition createDeath() {
        // The 1.8 passed here matches the timestamp of the final keyframe in each channel below.
        // If the length changes, move those closing keyframes with it, or the end hold will no
        // longer line up with the end of the animation.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.8f);
        addDeathRootPosition(builder);
        addDeathBodyRotation(builder);
        addDeathBodyPosition(builder);
        addDeathNeckRotation(builder);
        addDeathHeadRotation(builder);
        addDeathJawRotation(builder);
        addDeathManeRotation(builder);
        addDeathEarLRotation(builder);
        addDeathEarRRotation(builder);
        addDeathFrontLegLRotation(builder);
        addDeathFrontShinLRotation(builder);
        addDeathFrontHoofLRotation(builder);
        addDeathHindLegLRotation(builder);
        addDeathHindShinLRotation(builder);
        addDeathHindHoofLRotation(builder);
        addDeathFrontLegRRotation(builder);
        addDeathFrontShinRRotation(builder);
        addDeathFrontHoofRRotation(builder);
        addDeathHindLegRRotation(builder);
        addDeathHindShinRRotation(builder);
        addDeathHindHoofRRotation(builder);
        addDeathTail1Rotation(builder);
        addDeathTail2Rotation(builder);
        addDeathTail3Rotation(builder);
        addDeathTail4Rotation(builder);
        // Called only after every channel has been added. The result is the value stored in DEATH.
        return builder.m_232282_();
    }

    /**
     * Adds the "root" channel. Only the second component ever changes; the first and third are 0
     * in every keyframe.
     */
    private static void addDeathRootPosition(AnimationDefinition.Builder builder) {
        // The second component rises to a peak of about 4.600 at 0.55, then falls below zero after
        // 0.9. It dips to its lowest point, about -10.243, at 1.133333. It settles at -10.086565
        // at 1.183333. The last keyframe at 1.8 repeats that same value, so the pose is held for
        // 1.8 - 1.183333 = 0.616667 with no motion. Keyframes are mostly 0.016667 apart (about
        // 1/60). Timestamps strictly increase through the array, so keep that order when inserting
        // or removing a frame.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667f, KeyframeAnimations.m_253126_(0.0f, 0.021791f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.033333f, KeyframeAnimations.m_253126_(0.0f, 0.083506f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253126_(0.0f, 0.179337f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.066667f, KeyframeAnimations.m_253126_(0.0f, 0.303219f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.083333f, KeyframeAnimations.m_253126_(0.0f, 0.449019f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253126_(0.0f, 0.610704f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253126_(0.0f, 1.134844f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.166667f, KeyframeAnimations.m_253126_(0.0f, 1.305842f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.183333f, KeyframeAnimations.m_253126_(0.0f, 1.467784f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253126_(0.0f, 1.617079f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.216667f, KeyframeAnimations.m_253126_(0.0f, 1.750572f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.233333f, KeyframeAnimations.m_253126_(0.0f, 1.865471f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.0f, 1.95924f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.266667f, KeyframeAnimations.m_253126_(0.0f, 2.029458f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.283333f, KeyframeAnimations.m_253126_(0.0f, 2.073643f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253126_(0.0f, 2.089056f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.316667f, KeyframeAnimations.m_253126_(0.0f, 2.126013f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.333333f, KeyframeAnimations.m_253126_(0.0f, 2.230749f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.0f, 2.39182f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.366667f, KeyframeAnimations.m_253126_(0.0f, 2.595619f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.383333f, KeyframeAnimations.m_253126_(0.0f, 2.827321f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, 3.071756f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.433333f, KeyframeAnimations.m_253126_(0.0f, 3.555817f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253126_(0.0f, 3.805969f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.466667f, KeyframeAnimations.m_253126_(0.0f, 4.031101f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.483333f, KeyframeAnimations.m_253126_(0.0f, 4.223823f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253126_(0.0f, 4.378891f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.516667f, KeyframeAnimations.m_253126_(0.0f, 4.493342f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.533333f, KeyframeAnimations.m_253126_(0.0f, 4.566535f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253126_(0.0f, 4.600087f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.566667f, KeyframeAnimations.m_253126_(0.0f, 4.597728f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.583333f, KeyframeAnimations.m_253126_(0.0f, 4.565049f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253126_(0.0f, 4.50919f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.0f, 4.288518f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.666667f, KeyframeAnimations.m_253126_(0.0f, 4.227387f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.683333f, KeyframeAnimations.m_253126_(0.0f, 4.186327f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, 4.171612f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.716667f, KeyframeAnimations.m_253126_(0.0f, 4.153772f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.733333f, KeyframeAnimations.m_253126_(0.0f, 4.09994f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.0f, 4.007234f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.766667f, KeyframeAnimations.m_253126_(0.0f, 3.870332f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.783333f, KeyframeAnimations.m_253126_(0.0f, 3.682427f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253126_(0.0f, 3.436109f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.816667f, KeyframeAnimations.m_253126_(0.0f, 3.124176f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.833333f, KeyframeAnimations.m_253126_(0.0f, 2.740356f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253126_(0.0f, 2.279924f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.866667f, KeyframeAnimations.m_253126_(0.0f, 1.740195f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.883333f, KeyframeAnimations.m_253126_(0.0f, 1.120898f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, 0.424398f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.916667f, KeyframeAnimations.m_253126_(0.0f, -0.344222f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.933333f, KeyframeAnimations.m_253126_(0.0f, -1.177209f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253126_(0.0f, -2.064328f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.966667f, KeyframeAnimations.m_253126_(0.0f, -2.993152f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.983333f, KeyframeAnimations.m_253126_(0.0f, -3.949443f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, -4.917582f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.016667f, KeyframeAnimations.m_253126_(0.0f, -5.881033f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.033333f, KeyframeAnimations.m_253126_(0.0f, -6.822787f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.0f, -7.725783f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.066667f, KeyframeAnimations.m_253126_(0.0f, -8.473469f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.083333f, KeyframeAnimations.m_253126_(0.0f, -9.128529f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253126_(0.0f, -9.710394f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.116667f, KeyframeAnimations.m_253126_(0.0f, -10.105248f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.133333f, KeyframeAnimations.m_253126_(0.0f, -10.242678f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.0f, -10.210413f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.166667f, KeyframeAnimations.m_253126_(0.0f, -10.111556f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.183333f, KeyframeAnimations.m_253126_(0.0f, -10.086565f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253126_(0.0f, -10.086565f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the "body" channel. The second component is 0 in every keyframe, so only the first and
     * third components move.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        // The first and third components stay in a fixed ratio of 2 / 82 ≈ 0.02439 throughout. For
        // example, 0.16 / 6.56 at 0.3 and 0.84 / 34.44 at 0.7 both give that ratio. Editing one
        // component without scaling the other by the same factor breaks that coupling. The third
        // component eases from 0 up to 82 at 1.183333. Small flattenings near 0.3 and 0.7 (6.56
        // and 34.44) break the climb into stages. The final keyframe at 1.8 repeats (2, 0, 82), so
        // the body holds its end pose for the same 0.616667 as the root channel. Timestamps
        // strictly increase; the spacing is uneven, with wider gaps such as 0.1 to 0.2 and 0.45 to
        // 0.55 where the curve is close to straight.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.001427f, 0.0f, 0.058491f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.011852f, 0.0f, 0.485926f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.066667f, KeyframeAnimations.m_253186_(0.020192f, 0.0f, 0.827874f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.041481f, 0.0f, 1.700741f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.118518f, 0.0f, 4.859259f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.233333f, KeyframeAnimations.m_253186_(0.139808f, 0.0f, 5.732126f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.148148f, 0.0f, 6.074074f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.283333f, KeyframeAnimations.m_253186_(0.158573f, 0.0f, 6.501509f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.16f, 0.0f, 6.56f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.316667f, KeyframeAnimations.m_253186_(0.163443f, 0.0f, 6.701175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.333333f, KeyframeAnimations.m_253186_(0.17338f, 0.0f, 7.108565f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.189219f, 0.0f, 7.757969f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.366667f, KeyframeAnimations.m_253186_(0.21037f, 0.0f, 8.625185f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.383333f, KeyframeAnimations.m_253186_(0.236244f, 0.0f, 9.686013f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.26625f, 0.0f, 10.91625f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.416667f, KeyframeAnimations.m_253186_(0.299797f, 0.0f, 12.291696f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.375156f, 0.0f, 15.381406f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.624844f, 0.0f, 25.618593f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.583333f, KeyframeAnimations.m_253186_(0.700202f, 0.0f, 28.708303f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.73375f, 0.0f, 30.08375f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.616667f, KeyframeAnimations.m_253186_(0.763756f, 0.0f, 31.313988f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.633333f, KeyframeAnimations.m_253186_(0.78963f, 0.0f, 32.374817f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.810781f, 0.0f, 33.24203f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.666667f, KeyframeAnimations.m_253186_(0.82662f, 0.0f, 33.891434f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.683333f, KeyframeAnimations.m_253186_(0.836557f, 0.0f, 34.298824f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.84f, 0.0f, 34.44f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.716667f, KeyframeAnimations.m_253186_(0.844098f, 0.0f, 34.60804f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.733333f, KeyframeAnimations.m_253186_(0.856005f, 0.0f, 35.096222f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.875138f, 0.0f, 35.880665f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.766667f, KeyframeAnimations.m_253186_(0.900914f, 0.0f, 36.93747f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.783333f, KeyframeAnimations.m_253186_(0.93275f, 0.0f, 38.24275f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.970064f, 0.0f, 39.77261f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.816667f, KeyframeAnimations.m_253186_(1.012272f, 0.0f, 41.50316f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.833333f, KeyframeAnimations.m_253186_(1.058793f, 0.0f, 43.410507f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_(1.109043f, 0.0f, 45.47076f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.866667f, KeyframeAnimations.m_253186_(1.16244f, 0.0f, 47.66003f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(1.276343f, 0.0f, 52.330048f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.456229f, 0.0f, 59.70539f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.983333f, KeyframeAnimations.m_253186_(1.575376f, 0.0f, 64.59043f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.632969f, 0.0f, 66.95172f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.016667f, KeyframeAnimations.m_253186_(1.688463f, 0.0f, 69.227f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.033333f, KeyframeAnimations.m_253186_(1.741277f, 0.0f, 71.39237f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_(1.790828f, 0.0f, 73.42396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.066667f, KeyframeAnimations.m_253186_(1.836533f, 0.0f, 75.29786f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.083333f, KeyframeAnimations.m_253186_(1.877809f, 0.0f, 76.99018f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(1.914074f, 0.0f, 78.477036f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.116667f, KeyframeAnimations.m_253186_(1.944745f, 0.0f, 79.734535f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.133333f, KeyframeAnimations.m_253186_(1.969238f, 0.0f, 80.73878f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(1.986973f, 0.0f, 81.46588f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.166667f, KeyframeAnimations.m_253186_(1.997364f, 0.0f, 81.891945f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.183333f, KeyframeAnimations.m_253186_(2.0f, 0.0f, 82.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(2.0f, 0.0f, 82.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Holds the death-pose channels for the "jaw", "mane", "ear_l", "ear_r" and "front_leg_l" parts,
 * one private static method per part. Every channel starts at 0 with a value of (0, 0, 0) and ends
 * at 1.8 with a held pose. Keep 1.8 as the shared end time when editing, or one part will stop
 * moving before the others. All five curves are one normalised shape scaled to each part's final
 * value. At time 0.3 every channel sits at 0.08 of its end value; for example the ears are at 0.64
 * of 8 and the leg's x is at 2.56 of 32. If you retarget a part, multiply every key by the same
 * factor rather than editing only the last keys. Otherwise the timing of that part drifts out of
 * step with the rest.
 */
    /**
     * The jaw keys are the ear keys multiplied by 9/8. For example 0.64 × 1.125 = 0.72 at time
     * 0.3, and 3.500553 × 1.125 = 3.938122 at time 0.75. The jaw reaches 9 at 1.183333 and stays
     * at 9 until 1.8.
     */
    private static void addDeathJawRotation(AnimationDefinition.Builder builder) {
        // Keyframes must be listed in ascending time order, because values are interpolated
        // between neighbouring entries. Only the first component of each value changes; the other
        // two stay at 0 throughout. The part name string must match a part in the model, otherwise
        // this channel changes nothing on screen.
        builder.m_232279_("jaw",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.053333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.186667f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.533333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.666667f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.72f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.851484f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.198125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.688203f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.811797f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(3.301875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.648516f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.938122f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(4.365286f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.990693f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.743542f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(7.348359f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(8.058727f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(8.613333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(8.941377f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(9f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(9f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * The mane moves on two components at once, always in the fixed ratio x : z = -0.4 : 1. For
     * example (-0.64, 1.6) at 0.3 and (-8, 20) at 1.183333. The x values are the ear curve
     * negated, and the z values are the ear curve times 2.5. Keep that ratio when editing, or the
     * tilt direction will change partway through.
     */
    private static void addDeathManeRotation(AnimationDefinition.Builder builder) {
        // This channel has extra keys at 0.316667, 0.683333, 0.716667, 0.766667 and 1.133333 that
        // the ears do not have. The values at those times still lie on the same scaled curve, so
        // they can be removed or added without changing the shape much.
        builder.m_232279_("mane",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.047407f, 0f, 0.118518f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.165926f, 0f, 0.414815f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.474074f, 0f, 1.185185f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.592593f, 0f, 1.481481f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.64f, 0f, 1.6f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.316667f, KeyframeAnimations.m_253186_(-0.653773f, 0f, 1.634433f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(-0.756875f, 0f, 1.892187f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-1.065f, 0f, 2.6625f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(-1.500625f, 0f, 3.751562f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(-2.499375f, 0f, 6.248437f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.935f, 0f, 7.3375f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(-3.243125f, 0f, 8.107812f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.683333f, KeyframeAnimations.m_253186_(-3.346227f, 0f, 8.365567f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(-3.36f, 0f, 8.4f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.716667f, KeyframeAnimations.m_253186_(-3.376394f, 0f, 8.440985f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(-3.500553f, 0f, 8.751382f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-3.603656f, 0f, 9.009139f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.880255f, 0f, 9.700637f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(-4.436172f, 0f, 11.09043f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(-5.10537f, 0f, 12.763426f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(-6.531875f, 0f, 16.329687f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(-7.163313f, 0f, 17.908283f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(-7.656296f, 0f, 19.140741f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.133333f, KeyframeAnimations.m_253186_(-7.876954f, 0f, 19.692385f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(-7.947891f, 0f, 19.869726f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(-8f, 0f, 20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-8f, 0f, 20f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * The ear curve is the unscaled reference for the other parts: it ends at 8. Unlike the jaw,
     * mane and leg, it has no key at 1.183333. It therefore keeps rising slowly from 7.947891 at
     * 1.15 to 8 at 1.8, instead of holding still for the final stretch.
     */
    private static void addDeathEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.047407f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.474074f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.592593f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.64f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.756875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.065f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.500625f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.499375f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(2.935f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.243125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.500553f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.880255f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.436172f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.10537f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(6.531875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(7.163313f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(7.656296f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(7.947891f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * These keys are identical to "ear_l", so both ears fold together. Any change to one ear's
     * keys has to be copied to the other, or the ears will visibly diverge. The two ears also
     * share the slow creep from 1.15 to 1.8 described for the left ear.
     */
    private static void addDeathEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.047407f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.474074f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.592593f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.64f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.756875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.065f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.500625f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.499375f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(2.935f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.243125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.500553f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.880255f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.436172f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.10537f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(6.531875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(7.163313f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(7.656296f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(7.947891f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * The front leg uses the ear curve scaled by 4 on x and by 1.25 on z. This gives a constant x
     * : z ratio of 3.2 : 1, for example (2.56, 0.8) at 0.3 and (32, 10) at 1.183333. Its keys are
     * spaced more densely, roughly every 0.0167 between 0.3 and 1.183333. That density keeps the
     * large swing up to 32 from showing visible corners.
     */
    private static void addDeathFrontLegLRotation(AnimationDefinition.Builder builder) {
        // The final key at 1.8 repeats (32, 0, 10). This makes the leg hold its end pose from
        // 1.183333 onward instead of interpolating toward any other value.
        builder.m_232279_("front_leg_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.18963f, 0f, 0.059259f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.663704f, 0f, 0.207407f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.896296f, 0f, 0.592593f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(2.37037f, 0f, 0.740741f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(2.56f, 0f, 0.8f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.316667f, KeyframeAnimations.m_253186_(2.615093f, 0f, 0.817216f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(3.0275f, 0f, 0.946094f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.366667f, KeyframeAnimations.m_253186_(3.365926f, 0f, 1.051852f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(4.26f, 0f, 1.33125f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(6.0025f, 0f, 1.875781f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(9.9975f, 0f, 3.124219f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(11.74f, 0f, 3.66875f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.633333f, KeyframeAnimations.m_253186_(12.634074f, 0f, 3.948148f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(12.9725f, 0f, 4.053906f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.683333f, KeyframeAnimations.m_253186_(13.384907f, 0f, 4.182784f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(13.44f, 0f, 4.2f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.716667f, KeyframeAnimations.m_253186_(13.505576f, 0f, 4.220492f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.733333f, KeyframeAnimations.m_253186_(13.696087f, 0f, 4.280027f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.002211f, 0f, 4.375691f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667f, KeyframeAnimations.m_253186_(14.414623f, 0f, 4.50457f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(15.521019f, 0f, 4.850318f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.816667f, KeyframeAnimations.m_253186_(16.196356f, 0f, 5.061361f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(17.744688f, 0f, 5.545215f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(20.42148f, 0f, 6.381713f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(23.299664f, 0f, 7.281145f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(26.1275f, 0f, 8.164844f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(28.653252f, 0f, 8.954141f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.083333f, KeyframeAnimations.m_253186_(30.044949f, 0f, 9.389047f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(30.625185f, 0f, 9.57037f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.133333f, KeyframeAnimations.m_253186_(31.507814f, 0f, 9.846192f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(31.791563f, 0f, 9.934863f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.166667f, KeyframeAnimations.m_253186_(31.957832f, 0f, 9.986823f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(32f, 0f, 10f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(32f, 0f, 10f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

// Adds the death animation rotation channels for the hind leg, hind shin and hind hoof
// on the right side.
    /**
     * Death pose channel for "hind_leg_r". The three channels in this class follow one shared
     * curve, each scaled to its own end value. At any time two channels share, each value is the
     * same fraction of its end value. This leg ends at -33, so it is -2.64 at 0.3 (0.08 of -33),
     * -13.86 at 0.7 (0.42 of -33), -26.943983 at 1.0 (0.816484 of -33) and the full -33.0 at
     * 1.183333. The shin uses 62 and the hoof uses -25 with the same fractions, which keeps the
     * three bones moving in step.
     */
    private static void addDeathHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "hind_leg_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        -0.195556F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        -0.684444F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        -1.955556F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        -2.444444F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        -2.64F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        -2.696814F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        -3.122109F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        -3.471111F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        -4.393125F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        -6.190078F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        -10.309922F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        -12.106875F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        -13.028889F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        -13.377891F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        -13.803186F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        -13.86F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        -13.927625F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.733333F,
                                KeyframeAnimations.m_253186_(
                                        -14.12409F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        -14.43978F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        -14.86508F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        -16.00605F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        -16.702492F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        -18.29921F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        -21.059652F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        -24.027779F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        -26.943983F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.033333F,
                                KeyframeAnimations.m_253186_(
                                        -28.731077F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        -29.548666F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        -30.983854F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        -31.582222F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.116667F,
                                KeyframeAnimations.m_253186_(
                                        -32.088287F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        -32.492435F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        -32.78505F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.166667F,
                                KeyframeAnimations.m_253186_(
                                        -32.956516F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        -33.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        -33.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Death pose channel for "hind_shin_r". It bends with the opposite sign to the leg and hoof
     * and ends at 62. The same fractions as the other channels give 4.96 at 0.3, 26.04 at 0.7 and
     * 62.0 from 1.183333 on. This channel is sampled more densely than the leg, with extra keys at
     * 0.016667, 0.283333, 0.333333, 0.383333 and 0.416667 among others. Key times therefore differ
     * from channel to channel and cannot be copied between them as matched sets. Values at shared
     * times still agree as fractions: at 0.45, 11.629844 / 62, 6.190078 / 33 and 4.689453 / 25 all
     * come to 0.187578.
     */
    private static void addDeathHindShinRRotation(AnimationDefinition.Builder builder) {
        // The first sample after zero, at 0.016667 (1/60), follows the same stage formula. With s
        // = 1/18 of the 0.0 to 0.3 stage, 3s² − 2s³ is 0.008916, and 0.008916 × 4.96 gives
        // 0.044225. Within the 0.3 to 0.7 stage the values mirror around the stage midpoint 15.5,
        // which is (4.96 + 26.04) / 2. At 0.45 the value is 3.870156 below that midpoint and at
        // 0.55 it is 3.870155 above it, so an edit on one side needs the matching edit on the
        // other. The third stage starts at 0.7 and lasts 0.483333 seconds (29/60), longer than the
        // 0.3 and 0.4 of the first two stages. Its steps shrink toward the end, from 61.9183 at
        // 1.166667 to 62.0 at 1.183333, so the bend comes to rest before the hold at 62.0 that
        // lasts until 1.8.
        builder.m_232279_(
                "hind_shin_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.016667F,
                                KeyframeAnimations.m_253186_(
                                        0.044225F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        0.367407F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        1.285926F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        3.674074F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        4.592593F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.283333F,
                                KeyframeAnimations.m_253186_(
                                        4.915775F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        4.96F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        5.066742F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.333333F,
                                KeyframeAnimations.m_253186_(
                                        5.374769F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        5.865781F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        6.521482F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.383333F,
                                KeyframeAnimations.m_253186_(
                                        7.323571F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        8.25375F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.416667F,
                                KeyframeAnimations.m_253186_(
                                        9.293721F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        11.629844F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        19.370155F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.583333F,
                                KeyframeAnimations.m_253186_(
                                        21.70628F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        22.74625F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.616667F,
                                KeyframeAnimations.m_253186_(
                                        23.67643F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        24.478518F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        25.134218F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.666667F,
                                KeyframeAnimations.m_253186_(
                                        25.625233F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        25.933258F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        26.04F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        26.167053F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.733333F,
                                KeyframeAnimations.m_253186_(
                                        26.53617F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        27.129284F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        27.928331F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.783333F,
                                KeyframeAnimations.m_253186_(
                                        28.91525F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        30.071974F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        31.380438F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.833333F,
                                KeyframeAnimations.m_253186_(
                                        32.82258F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        34.380333F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.866667F,
                                KeyframeAnimations.m_253186_(
                                        36.035633F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        39.56662F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        45.1431F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        50.622032F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.033333F,
                                KeyframeAnimations.m_253186_(
                                        53.9796F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        55.515675F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.066667F,
                                KeyframeAnimations.m_253186_(
                                        56.932526F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        58.21209F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        59.336296F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.116667F,
                                KeyframeAnimations.m_253186_(
                                        60.287086F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        61.046394F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        61.596153F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.166667F,
                                KeyframeAnimations.m_253186_(
                                        61.9183F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        62.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        62.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Death pose channel for "hind_hoof_r". At -25 it has the smallest end value of the three. The
     * shared fractions give -2.0 at 0.3 (0.08 × 25), -10.5 at 0.7 (0.42 × 25) and -20.41211 at 1.0
     * (0.816484 × 25). This channel has the sparsest keys, with none at 0.95, 1.033333 or
     * 1.116667. Between 0.9 and 1.0 its value therefore comes from blending -15.954282 and
     * -20.41211, not from a sample of the curve. Adding a key there should use the curve value,
     * which is 25 times the shared fraction, rather than the midpoint of its neighbours.
     */
    private static void addDeathHindHoofRRotation(AnimationDefinition.Builder builder) {
        // As in the other two channels, the keys at 1.183333 and 1.8 both hold -25.0, so the hoof
        // keeps its final pose for the rest of the animation. The approach to that value slows
        // down, from -24.837158 at 1.15 to -25.0 at 1.183333. Any change to the end value has to
        // scale the whole list by new/old, as with the leg, to avoid a step at the start of the
        // hold.
        builder.m_232279_(
                "hind_hoof_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        -0.148148F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        -0.518518F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        -1.481481F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        -1.851852F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        -2.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        -2.043041F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        -2.365234F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        -2.62963F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        -3.328125F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        -4.689453F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        -7.810547F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        -9.171875F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        -9.87037F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        -10.134766F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        -10.456959F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        -10.5F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        -10.551231F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        -10.939227F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        -11.261424F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        -12.125796F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        -12.653402F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        -13.863037F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        -15.954282F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        -20.41211F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        -22.385353F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        -23.472616F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        -23.925926F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        -24.61548F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        -24.837158F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        -25.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        -25.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }
}
