package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final holder of static helpers for the cast mountain seal clip. Each helper adds one part's
 * channel to a builder passed in by the caller. Nothing here creates, builds or stores a
 * definition. All keyframe data is written inline as literal values, so retiming the clip means
 * editing each keyframe row by hand.
 */
public final class XuanyuanLongguiCastMountainSealAnimations {

    /**
     * Adds the rotation keyframes for the first tail segment.
     */
    private static void addCastMountainSealTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.0196f, -0.0392f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.0728f, -0.1456f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.1512f, -0.3024f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.2464f, -0.4928f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.35f, -0.7f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.4536f, -0.9072f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.5488f, -1.0976f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.6272f, -1.2544f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.6804f, -1.3608f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.7f, -1.4f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.72558f, -1.45116f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.7963f, -1.59259f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.90312f, -1.80625f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.03704f, -2.07407f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.18901f, -2.37801f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.35f, -2.7f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.511f, -3.02199f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.66296f, -3.32593f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.79688f, -3.59375f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.9037f, -3.80741f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253186_(-1.97442f, -3.94884f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.0f, -4.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253186_(-2.0f, -4.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.0f, -4.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253186_(-2.0f, -4.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.0f, -4.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253186_(-2.0f, -4.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.0f, -4.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253186_(-1.91852f, -3.83704f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.71481f, -3.42963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253186_(-1.45f, -2.9f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.18518f, -2.37037f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.98148f, -1.96296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.9f, -1.8f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.8957f, -1.79141f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.88438f, -1.76875f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.86836f, -1.73672f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.85f, -1.7f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.83164f, -1.66328f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.81563f, -1.63125f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.8043f, -1.60859f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.8f, -1.6f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.79654f, -1.59308f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.78653f, -1.57305f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.7705f, -1.54101f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.74902f, -1.49804f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.72262f, -1.44524f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.69185f, -1.3837f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.65726f, -1.31452f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.61939f, -1.23878f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253186_(-0.57879f, -1.15758f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.536f, -1.07201f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253186_(-0.49158f, -0.98316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.44606f, -0.89213f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.4f, -0.8f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.35394f, -0.70787f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253186_(-0.30842f, -0.61684f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.264f, -0.52799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.22121f, -0.44242f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.18061f, -0.36122f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.14274f, -0.28548f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.10815f, -0.21629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.07738f, -0.15476f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.05098f, -0.10196f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.25F, KeyframeAnimations.m_253186_(-0.0295f, -0.05899f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.01347f, -0.02695f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.35F, KeyframeAnimations.m_253186_(-0.00346f, -0.00692f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.45F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.55F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.65F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.85F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.95F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

}
