package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds glide animation keyframes for the female Jiaoren model.
 */
public final class JiaorenFemaleGlideAnimations {

    // ==================== 动画定义 ====================

    private static void addGlideForearmLRotation(AnimationDefinition.Builder builder) {
        // Forearm_l has 33 keyframes, one every 0.1 from 0.0 to 3.2. The frame at 3.2 repeats the
        // frame at 0.0 exactly, so restarting from 0.0 does not jump. The frame at 1.6 also equals
        // the one at 0.0. The values mirror around 0.8 and 2.4: the frame at 0.8+t equals the one
        // at 0.8−t. For example, 0.7 and 0.9 both hold -112.69336. The third component swings from
        // -112.7138 at 0.8 to -110.38764 at 2.4, about 2.33. The first two components move less
        // than 0.08, so editing one mirrored frame without its partner makes the motion lopsided.
        builder.m_232279_("forearm_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.89101F, -1.881765F, -111.60079F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.898008F, -1.880436F, -111.82583F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.90462F, -1.879154F, -112.038605F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.910613F, -1.87797F, -112.231575F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.915785F, -1.876931F, -112.39824F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.919974F, -1.876079F, -112.53329F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.923054F, -1.875445F, -112.63262F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.924937F, -1.875055F, -112.69336F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.92557F, -1.874924F, -112.7138F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.924937F, -1.875055F, -112.69336F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.923054F, -1.875445F, -112.63262F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.919974F, -1.876079F, -112.53329F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.915785F, -1.876931F, -112.39824F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.910613F, -1.87797F, -112.231575F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.90462F, -1.879154F, -112.038605F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.898008F, -1.880436F, -111.82583F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.89101F, -1.881765F, -111.60079F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.883888F, -1.883088F, -111.37195F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.876923F, -1.884354F, -111.14831F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.870403F, -1.885514F, -110.939095F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.864608F, -1.886524F, -110.75327F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.859796F, -1.887348F, -110.59907F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.856189F, -1.887957F, -110.48348F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.853953F, -1.88833F, -110.41189F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.853196F, -1.888456F, -110.38764F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.853953F, -1.88833F, -110.41189F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.856189F, -1.887957F, -110.48348F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.859796F, -1.887348F, -110.59907F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.864608F, -1.886524F, -110.75327F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.870403F, -1.885514F, -110.939095F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.876923F, -1.884354F, -111.14831F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.883888F, -1.883088F, -111.37195F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.89101F, -1.881765F, -111.60079F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Hand_l uses the same 3.2 span and the same turning points, 0.8 and 2.4, as forearm_l.
     * Keeping these times equal keeps the two parts moving in step. Shifting one track's timing
     * alone would put them out of phase. Between 0.8 and 2.4, the first component falls from
     * 178.58566 to 177.12161, about 1.46. The second rises from -37.622448 to -35.053383, about
     * 2.57. The third rises from -98.21347 to -95.88574, about 2.33, close to the forearm's swing.
     */
    private static void addGlideHandLRotation(AnimationDefinition.Builder builder) {
        // As with forearm_l, the frame at 3.2 equals the one at 0.0, and the frames mirror around
        // 0.8 and 2.4. For example, 0.7 and 0.9 both hold 178.57019 in the first component, so
        // mirrored frames must be changed in pairs.
        builder.m_232279_("hand_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(177.81827F, -36.299866F, -96.98393F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(177.96213F, -36.55176F, -97.21331F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(178.10306F, -36.796745F, -97.43862F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(178.23524F, -37.02495F, -97.65043F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(178.353F, -37.22691F, -97.83939F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(178.45096F, -37.394016F, -97.996796F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(178.52454F, -37.51899F, -98.11513F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(178.57019F, -37.59629F, -98.188576F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(178.58566F, -37.622448F, -98.21347F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(178.57019F, -37.59629F, -98.188576F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(178.52454F, -37.51899F, -98.11513F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(178.45096F, -37.394016F, -97.996796F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(178.353F, -37.22691F, -97.83939F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(178.23524F, -37.02495F, -97.65043F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(178.10306F, -36.796745F, -97.43862F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(177.96213F, -36.55176F, -97.21331F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(177.81827F, -36.299866F, -96.98393F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(177.67711F, -36.050865F, -96.75955F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(177.54384F, -35.81413F, -96.54847F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(177.4231F, -35.59827F, -96.35796F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(177.31888F, -35.410873F, -96.19413F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(177.23447F, -35.258327F, -96.06186F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(177.17236F, -35.1457F, -95.96484F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(177.13438F, -35.07665F, -95.90565F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(177.12161F, -35.053383F, -95.88574F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(177.13438F, -35.07665F, -95.90565F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(177.17236F, -35.1457F, -95.96484F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(177.23447F, -35.258327F, -96.06186F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(177.31888F, -35.410873F, -96.19413F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(177.4231F, -35.59827F, -96.35796F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(177.54384F, -35.81413F, -96.54847F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(177.67711F, -36.050865F, -96.75955F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(177.81827F, -36.299866F, -96.98393F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mantle_l follows a different pattern from the other two tracks, and its frames are not
     * mirrored. The second component is 0.5 times the sine of one full turn spread over 3.2, so
     * each 0.1 step is 1/32 of a turn. For example, 0.1 gives 0.5·sin(11.25°) = 0.097545, 0.8
     * gives 0.5, 1.6 gives 0, and 2.4 gives -0.5. This puts its peaks at the same times as the
     * forearm_l and hand_l turning points.
     */
    private static void addGlideMantleLRotation(AnimationDefinition.Builder builder) {
        // The first and third components are tied to the frame half a span away, at t+1.6. The
        // third component simply changes sign, for example 0.149002 at 0.0 and -0.149002 at 1.6.
        // Its extremes are ±0.749995, at 0.9 and 2.5, which is 0.1 after the second component's.
        // The first component instead sums to -0.9 with its partner, for example 0.029426 +
        // -0.929426. So it is centred on -0.45 and runs from -1.446038 at 1.1 to 0.546038 at 2.7.
        // Changing a frame here means updating its partner at t±1.6 to keep these relations. The
        // frames at 0.0 and 3.2 must stay identical.
        builder.m_232279_("mantle_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.029426F, 0.0F, 0.149002F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.150994F, 0.097545F, 0.002738F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.342905F, 0.191342F, -0.143632F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.538931F, 0.277785F, -0.284481F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.73154F, 0.353553F, -0.414398F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.913329F, 0.415735F, -0.528391F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.077312F, 0.46194F, -0.622077F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.217189F, 0.490393F, -0.691857F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.327583F, 0.5F, -0.73505F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.404251F, 0.490393F, -0.749995F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.444249F, 0.46194F, -0.736118F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.446038F, 0.415735F, -0.693953F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.40955F, 0.353553F, -0.625119F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.336187F, 0.277785F, -0.532262F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.228768F, 0.191342F, -0.418951F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.091421F, 0.097545F, -0.28954F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.929426F, 0.0F, -0.149002F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.749006F, -0.097545F, -0.002738F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.557095F, -0.191342F, 0.143632F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.361069F, -0.277785F, 0.284481F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.16846F, -0.353553F, 0.414398F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.013329F, -0.415735F, 0.528391F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.177312F, -0.46194F, 0.622077F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.317189F, -0.490393F, 0.691857F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.427583F, -0.5F, 0.73505F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.504251F, -0.490393F, 0.749995F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.544249F, -0.46194F, 0.736118F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.546038F, -0.415735F, 0.693953F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.50955F, -0.353553F, 0.625119F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.436187F, -0.277785F, 0.532262F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.328768F, -0.191342F, 0.418951F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.191421F, -0.097545F, 0.28954F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.029426F, 0.0F, 0.149002F),
                AnimationChannel.Interpolations.f_232229_)));
    }

}
