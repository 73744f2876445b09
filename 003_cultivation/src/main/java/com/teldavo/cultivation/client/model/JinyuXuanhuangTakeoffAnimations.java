package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

public final class JinyuXuanhuangTakeoffAnimations {
    /**
     * Built once when the class initialises, and every user shares this one instance.
     * createTakeoff reads no other static field. A static field declared below this line and used
     * inside it would still hold its default value at that point.
     */
    public static final AnimationDefinition TAKEOFF = createTakeoff();

    /**
     * Holds only the TAKEOFF constant, so it is never instantiated.
     */
    private JinyuXuanhuangTakeoffAnimations() {
    }

    /**
     * Assembles the full takeoff clip from one channel per part. Every channel is written as a
     * fixed table of keyframes, so changing the motion means editing the numbers, not any logic.
     */
    private static AnimationDefinition createTakeoff() {
        // The 2.4 here is the time of the last keyframe in both the root and body channels. If a
        // channel is lengthened, keep this in step with it.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.4F);
        addTakeoffRootPosition(builder);
        addTakeoffBodyRotation(builder);
        addTakeoffNeckRotation(builder);
        addTakeoffHeadRotation(builder);
        addTakeoffCrestRotation(builder);
        addTakeoffMantleRotation(builder);
        addTakeoffWingLRotation(builder);
        addTakeoffForewingLRotation(builder);
        addTakeoffHandwingLRotation(builder);
        addTakeoffThighLRotation(builder);
        addTakeoffShinLRotation(builder);
        addTakeoffFootLRotation(builder);
        addTakeoffWingRRotation(builder);
        addTakeoffForewingRRotation(builder);
        addTakeoffHandwingRRotation(builder);
        addTakeoffThighRRotation(builder);
        addTakeoffShinRRotation(builder);
        addTakeoffFootRRotation(builder);
        addTakeoffTailBaseRotation(builder);
        addTakeoffTail1Rotation(builder);
        addTakeoffTailTip1Rotation(builder);
        addTakeoffTail2Rotation(builder);
        addTakeoffTailTip2Rotation(builder);
        addTakeoffTail3Rotation(builder);
        addTakeoffTailTip3Rotation(builder);
        addTakeoffTail4Rotation(builder);
        addTakeoffTailTip4Rotation(builder);
        addTakeoffTail5Rotation(builder);
        addTakeoffTailTip5Rotation(builder);
        // Called only after every add method above has run.
        return builder.m_232282_();
    }

    /**
     * Only the second component moves, and it is sampled about every 1/30 s (0.03333). That dense
     * sampling is what gives the curve its shape. Where a sample is skipped, the neighbours lie
     * close to a straight line. For example, 1.8 to 1.9 climbs about 14.2 per second and 1.9 to
     * 1.96667 climbs about 14.1 per second, so dropping 1.83333, 1.86667 and 1.93333 changes
     * little. The same holds at 0.16667 and 1.36667. If you add keyframes, keep the times rising
     * and keep the same interpolation constant as the others.
     */
    private static void addTakeoffRootPosition(AnimationDefinition.Builder builder) {
        // Three phases. First it dips to -1.69806 at 0.33333 s. It crosses zero just after 0.5 s
        // and reaches exactly 4.0 at 0.8 s. It then climbs to exactly 31.0 at 2.4 s, slowing over
        // the last few samples (30.97041 then 31.0). The round 4.0 and 31.0 are the fixed points.
        // Scaling the rise means rescaling every sample between them, or the slope will jump.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253126_(0.0F, -0.04581F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253126_(0.0F, -0.17046F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.35467F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13333F, KeyframeAnimations.m_253126_(0.0F, -0.57924F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -1.07266F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333F, KeyframeAnimations.m_253126_(0.0F, -1.303F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253126_(0.0F, -1.49688F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -1.63495F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253126_(0.0F, -1.69806F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667F, KeyframeAnimations.m_253126_(0.0F, -1.66442F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -1.5336F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333F, KeyframeAnimations.m_253126_(0.0F, -1.33052F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253126_(0.0F, -1.05408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.58731F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253126_(0.0F, 0.03112F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253126_(0.0F, 0.73462F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 1.45594F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253126_(0.0F, 2.12847F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0.0F, 2.70084F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 3.207F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253126_(0.0F, 3.61988F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253126_(0.0F, 3.89809F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 4.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253126_(0.0F, 4.17972F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253126_(0.0F, 4.68883F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 5.48159F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333F, KeyframeAnimations.m_253126_(0.0F, 6.51273F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667F, KeyframeAnimations.m_253126_(0.0F, 7.73723F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 9.10894F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333F, KeyframeAnimations.m_253126_(0.0F, 10.58281F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253126_(0.0F, 12.11391F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 13.6559F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253126_(0.0F, 15.16383F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667F, KeyframeAnimations.m_253126_(0.0F, 16.59273F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 17.89632F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333F, KeyframeAnimations.m_253126_(0.0F, 19.02964F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667F, KeyframeAnimations.m_253126_(0.0F, 19.94754F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 20.60406F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333F, KeyframeAnimations.m_253126_(0.0F, 20.9541F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 21.06587F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333F, KeyframeAnimations.m_253126_(0.0F, 21.17895F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667F, KeyframeAnimations.m_253126_(0.0F, 21.34295F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 21.55394F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253126_(0.0F, 21.8081F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253126_(0.0F, 22.1017F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 22.43073F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253126_(0.0F, 22.79143F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667F, KeyframeAnimations.m_253126_(0.0F, 23.18007F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 23.59259F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333F, KeyframeAnimations.m_253126_(0.0F, 24.02527F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667F, KeyframeAnimations.m_253126_(0.0F, 24.47439F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 24.93586F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 26.35687F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253126_(0.0F, 27.29626F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 27.75197F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333F, KeyframeAnimations.m_253126_(0.0F, 28.19328F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253126_(0.0F, 28.61649F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 29.01749F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333F, KeyframeAnimations.m_253126_(0.0F, 29.39259F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667F, KeyframeAnimations.m_253126_(0.0F, 29.73803F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 30.04978F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333F, KeyframeAnimations.m_253126_(0.0F, 30.3241F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.26667F, KeyframeAnimations.m_253126_(0.0F, 30.55722F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, 30.74517F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333F, KeyframeAnimations.m_253126_(0.0F, 30.88417F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667F, KeyframeAnimations.m_253126_(0.0F, 30.97041F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Only the first component moves. Its lowest early value, -2.99658, falls at 0.33333 s, the
     * same moment the root reaches its lowest point. Retime one and the other should move with it.
     * After 0.9 s the values swing around -8.0 by about 1.49 either way, repeating every 1.3 s.
     * For example, 0.9 and 2.2 are both -8.0, 1.0 and 2.3 are both -8.69708, and 1.1 and 2.4 are
     * both -9.23448. The swing runs from -9.48906 at 1.2 to -6.51094 at 1.9, whose midpoint is
     * -8.0.
     */
    private static void addTakeoffBodyRotation(AnimationDefinition.Builder builder) {
        // The clip ends mid-swing at -9.23448, not back at 0. Anything that follows this clip
        // starts from that tilt.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.08084F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-0.30082F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.62589F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.89294F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-2.64155F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.8852F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-2.99658F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.86951F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.63194F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-2.64793F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-2.76567F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.02172F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(-3.45367F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-4.73231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-6.66645F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-7.67737F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-8.69708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-9.23448F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-9.48906F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-9.40252F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-8.99468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-8.35897F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-7.64103F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-7.00532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-6.59748F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-6.51094F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-6.76552F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-7.30292F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-8.69708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-9.23448F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
