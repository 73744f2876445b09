package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe data for the cast jade lances animation, one helper per channel, each adding
 * its channel to a builder passed in by the caller. The class keeps no state of its own.
 */
public final class XuanyuanLongguiCastJadeLancesAnimations {

    /**
     * Adds the left whisker rotation channel to the cast jade lances animation definition.
     */
    private static void addCastJadeLancesWhiskerLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-0.03822F, 0.08919F, -0.03822F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-0.14578F, 0.34015F, -0.14578F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.312F, 0.728F, -0.312F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-0.52622F, 1.22785F, -0.52622F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.056F, 2.464F, -1.056F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-1.944F, 4.536F, -1.944F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333F, KeyframeAnimations.m_253186_(-2.47378F, 5.77215F, -2.47378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-2.688F, 6.272F, -2.688F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.216667F, KeyframeAnimations.m_253186_(-2.85422F, 6.65985F, -2.85422F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-2.96178F, 6.91082F, -2.96178F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.05F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.15F, KeyframeAnimations.m_253186_(-3.0F, 7.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-2.98796F, 6.9719F, -2.98796F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(-2.89712F, 6.75995F, -2.89712F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.25F, KeyframeAnimations.m_253186_(-2.6214F, 6.1166F, -2.6214F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(-2.22222F, 5.18518F, -2.22222F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.35F, KeyframeAnimations.m_253186_(-1.74897F, 4.08093F, -1.74897F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.25103F, 2.91907F, -1.25103F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.45F, KeyframeAnimations.m_253186_(-0.77778F, 1.81482F, -0.77778F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.3786F, 0.8834F, -0.3786F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.55F, KeyframeAnimations.m_253186_(-0.10288F, 0.24005F, -0.10288F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.583333F, KeyframeAnimations.m_253186_(-0.01204F, 0.02809F, -0.01204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
