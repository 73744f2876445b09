package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds death animations; the helpers below add keyframed rotation channels for the chest,
 * neck and head bones.
 */
public final class JiaorenMaleDeathAnimations {

    /**
     * Adds the chest channel. The first value eases from 0 to -5 by 0.3 s. From 0.3 s to 1.6 s the
     * first value always equals -5 minus the third: at 0.4 s, -5.067365 pairs with 0.067365, and
     * at 1.6 s, -9 pairs with 4. Editing one of the two values alone breaks this link.
     */
    private static void addDeathChestRotation(AnimationDefinition.Builder builder) {
        // After 1.6 s only the first value changes, easing back from -9 to -8 by 2.5 s while the
        // third stays at 4. The keyframes at 2.6, 2.7 and 2.8 s repeat (-8, 0, 4). These repeats
        // keep the chest still until 2.8 s, the time at which the neck and head channels also end.
        // Timestamps must stay in ascending order.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.171468f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.631001f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.296296f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-3.703704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-4.368999f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-4.828532f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-5.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-5.067365f, 0.0f, 0.067365f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-5.254893f, 0.0f, 0.254893f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-5.540737f, 0.0f, 0.540737f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-5.90305f, 0.0f, 0.90305f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-6.319982f, 0.0f, 1.319982f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-6.769686f, 0.0f, 1.769686f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-7.230314f, 0.0f, 2.230314f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-7.680018f, 0.0f, 2.680018f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-8.09695f, 0.0f, 3.09695f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-8.459263f, 0.0f, 3.459263f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-8.745107f, 0.0f, 3.745107f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-8.932635f, 0.0f, 3.932635f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-9.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-8.961734f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-8.859963f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-8.714228f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-8.544067f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-8.369021f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-8.20863f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-8.082434f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-8.009974f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the neck channel. The first value eases from 0 to -4 by 0.6 s. From 0.6 s to 1.8 s the
     * third value is always 0.75 times the drop past -4. For example, at 1.2 s the first value is
     * -6, which is 2 past -4, so the third is 1.5. The channel ends at (-8, 0, 3) at 1.8 s.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder builder) {
        // The keyframes from 1.8 s to 2.8 s all repeat (-8, 0, 3). They hold the neck still while
        // the head is still moving, which it does until 2.1 s. The middle value is 0 in every neck
        // and chest keyframe. The close spacing early on, 0.033333 s and then 0.1 s, traces the
        // eased curve as samples, so adding or dropping a keyframe changes the shape of the
        // motion.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.035665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.296296f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-1.037037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-2.962963f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-3.703704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-3.964335f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-4.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-4.078704f, 0.0f, 0.059028f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-4.296296f, 0.0f, 0.222222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-4.625f, 0.0f, 0.46875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-5.037037f, 0.0f, 0.777778f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-5.50463f, 0.0f, 1.128472f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 1.5f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-6.49537f, 0.0f, 1.871528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-6.962963f, 0.0f, 2.222222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-7.375f, 0.0f, 2.53125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-7.703704f, 0.0f, 2.777778f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-7.921296f, 0.0f, 2.940972f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the head channel, which moves in three phases. Up to 0.233333 s the third value is
     * always minus half the first; for example, 0.313141 pairs with -0.156571. From 0.3 s to 0.9 s
     * all three values swing to (-4, -5, 7). From 0.9 s to 2.1 s they ease to (-13, -6, 10), and
     * the channel holds that pose to 2.8 s.
     */
    private static void addDeathHeadRotation(AnimationDefinition.Builder builder) {
        // The phase from 0.9 s to 2.1 s moves all three values by the same fraction at each step.
        // At 1.5 s, halfway through, the pose is (-8.5, -5.5, 8.5), which is exactly halfway from
        // (-4, -5, 7) to (-13, -6, 10). A retimed or rescaled value in one component must keep
        // this shared fraction, or the head drifts off its path.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.313141f, 0.0f, -0.156571f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(1.144585f, 0.0f, -0.572292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(2.332362f, 0.0f, -1.166181f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(5.129036f, 0.0f, -2.564518f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(6.413994f, 0.0f, -3.206997f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(7.407407f, 0.0f, -3.703704f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(7.947306f, 0.0f, -3.973653f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(7.963345f, -0.015273f, -3.966399f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(7.748888f, -0.10463f, -3.769814f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(7.362119f, -0.265784f, -3.415276f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(6.825417f, -0.48941f, -2.923299f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(6.16116f, -0.766183f, -2.314396f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(4.539492f, -1.441878f, -0.827867f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(1.709778f, -2.620926f, 1.766037f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.059515f, -3.774798f, 4.304555f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-2.573768f, -4.405737f, 5.69262f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.164177f, -4.65174f, 6.233829f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-3.613604f, -4.839002f, 6.645804f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(-3.899671f, -4.958196f, 6.908032f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-4.0f, -5.0f, 7.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-4.177083f, -5.019676f, 7.059028f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-4.666667f, -5.074074f, 7.222222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-5.40625f, -5.15625f, 7.46875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-6.333333f, -5.259259f, 7.777778f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-7.385417f, -5.376157f, 8.128472f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-8.5f, -5.5f, 8.5f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-9.614583f, -5.623843f, 8.871528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-10.666667f, -5.740741f, 9.222222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-11.59375f, -5.84375f, 9.53125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-12.333333f, -5.925926f, 9.777778f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-12.822917f, -5.980324f, 9.940972f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
