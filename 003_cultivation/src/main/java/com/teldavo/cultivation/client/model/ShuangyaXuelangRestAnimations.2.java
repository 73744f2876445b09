package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the idle channels for this model. Each helper adds one channel to a builder the caller
 * owns, so the caller decides which channels are combined and when the definition is built.
 */
public final class ShuangyaXuelangRestAnimations {
    /**
     * Adds the slow vertical bob for "body". Only the middle coordinate changes; the first and
     * third stay at 0.0 in every key, so the part moves straight up and down.
     */
    private static void addRestBodyPosition(AnimationDefinition.Builder builder) {
        // The keys sample y = -9.25 + 0.04 * sin(2πt / 3) every 0.05 s from 0.0 to 3.0, which
        // makes 61 keys. For example, t = 0.25 gives -9.25 + 0.04 * 0.5 = -9.23. The peak is -9.21
        // at t = 0.75, the curve passes -9.25 again at 1.5, and the trough is -9.29 at 2.25. The
        // first and last keys are both -9.25, so one pass ends where the next begins and a repeat
        // has no jump. Edit the values as a set rather than one key at a time, because the
        // interpolation between keys only follows the sine while the keys are sampled from one
        // formula. Keep the keys in ascending time order, since the surrounding keys are looked up
        // by time. Every key uses the same interpolation constant, so the curve is a chain of
        // straight segments between close samples. To make the bob larger or smaller, change the
        // 0.04 amplitude and recompute all 61 values around -9.25.
        builder.m_232279_("body", new AnimationChannel(
            AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -9.25F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -9.24582F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -9.24168F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -9.23764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -9.23373F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -9.23F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -9.22649F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -9.22324F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -9.22027F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -9.21764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -9.21536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -9.21346F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -9.21196F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -9.21087F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -9.21022F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -9.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -9.21022F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -9.21087F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -9.21196F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -9.21346F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -9.21536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -9.21764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -9.22027F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -9.22324F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -9.22649F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, -9.23F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, -9.23373F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, -9.23764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, -9.24168F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, -9.24582F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -9.25F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, -9.25418F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, -9.25832F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, -9.26236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, -9.26627F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, -9.27F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, -9.27351F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, -9.27676F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, -9.27973F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, -9.28236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, -9.28464F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, -9.28654F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, -9.28804F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, -9.28913F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, -9.28978F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, -9.29F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, -9.28978F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, -9.28913F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, -9.28804F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, -9.28654F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, -9.28464F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, -9.28236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, -9.27973F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, -9.27676F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, -9.27351F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, -9.27F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, -9.26627F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, -9.26236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, -9.25832F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, -9.25418F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -9.25F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds a small breathing scale to "chest". The first two axes swell and shrink and the third
     * stays at 1.0 throughout. The second axis moves further than the first, so the chest changes
     * shape slightly instead of scaling evenly.
     */
    private static void addRestChestScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(
            AnimationChannel.Targets.f_232252_,
            new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253004_((double)1.00047F, (double)1.00063F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253004_((double)1.00094F, (double)1.00125F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253004_((double)1.0014F, (double)1.00187F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253004_((double)1.00185F, (double)1.00247F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253004_((double)1.0023F, (double)1.00306F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253004_((double)1.00272F, (double)1.00363F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253004_((double)1.00314F, (double)1.00418F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253004_((double)1.00353F, (double)1.00470F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253004_((double)1.0039F, (double)1.00520F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253004_((double)1.00424F, (double)1.00566F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253004_((double)1.00456F, (double)1.00608F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253004_((double)1.00485F, (double)1.00647F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253004_((double)1.00512F, (double)1.00682F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253004_((double)1.00535F, (double)1.00713F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253004_((double)1.00554F, (double)1.00739F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253004_((double)1.00571F, (double)1.00761F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253004_((double)1.00583F, (double)1.00778F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253004_((double)1.00593F, (double)1.0079F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253004_((double)1.00598F, (double)1.00798F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253004_((double)1.006F, (double)1.008F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253004_((double)1.00598F, (double)1.00798F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253004_((double)1.00593F, (double)1.0079F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253004_((double)1.00583F, (double)1.00778F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253004_((double)1.00571F, (double)1.00761F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253004_((double)1.00554F, (double)1.00739F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253004_((double)1.00535F, (double)1.00713F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253004_((double)1.00512F, (double)1.00682F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253004_((double)1.00485F, (double)1.00647F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253004_((double)1.00456F, (double)1.00608F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253004_((double)1.00424F, (double)1.00566F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253004_((double)1.0039F, (double)1.0052F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253004_((double)1.00353F, (double)1.00470F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253004_((double)1.00314F, (double)1.00418F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253004_((double)1.00272F, (double)1.00363F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253004_((double)1.0023F, (double)1.00306F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253004_((double)1.00185F, (double)1.00247F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253004_((double)1.0014F, (double)1.00187F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253004_((double)1.00094F, (double)1.00125F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253004_((double)1.00047F, (double)1.00063F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253004_((double)0.99953F, (double)0.99937F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253004_((double)0.99906F, (double)0.99875F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253004_((double)0.9986F, (double)0.99813F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253004_((double)0.99815F, (double)0.99753F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253004_((double)0.9977F, (double)0.99694F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253004_((double)0.99728F, (double)0.99637F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253004_((double)0.99687F, (double)0.99582F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253004_((double)0.99647F, (double)0.9953F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253004_((double)0.9961F, (double)0.9948F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253004_((double)0.99576F, (double)0.99434F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253004_((double)0.99544F, (double)0.99392F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253004_((double)0.99515F, (double)0.99353F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253004_((double)0.99488F, (double)0.99318F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253004_((double)0.99465F, (double)0.99287F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253004_((double)0.99446F, (double)0.99261F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253004_((double)0.99429F, (double)0.99239F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253004_((double)0.99417F, (double)0.99222F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253004_((double)0.99407F, (double)0.9921F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253004_((double)0.99402F, (double)0.99203F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.991667F, KeyframeAnimations.m_253004_((double)0.994F, (double)0.992F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
