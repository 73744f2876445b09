package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Walk-cycle animation tracks for the Xuanyuan Longgui model.
public final class XuanyuanLongguiWalkAnimations {

    // Adds the right hind lower-leg rotation channel used by the walk loop.
    private static void addWalkHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-15.61087F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-15.37141F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-15.11896F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-14.85356F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-14.57521F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-14.28394F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-13.97975F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-13.66266F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-13.33267F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-12.98981F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-12.63407F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-12.26547F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-11.88401F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-11.48968F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-11.35538F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.683333F, KeyframeAnimations.m_253186_(-11.5043F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-12.46988F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667F, KeyframeAnimations.m_253186_(-14.19409F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-16.58272F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-19.51522F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-22.85568F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.783333F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.016667F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.033333F, KeyframeAnimations.m_253186_(-24.87071F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-22.31891F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.066667F, KeyframeAnimations.m_253186_(-19.85346F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.083333F, KeyframeAnimations.m_253186_(-17.51285F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-15.33773F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.116667F, KeyframeAnimations.m_253186_(-13.37264F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.133333F, KeyframeAnimations.m_253186_(-11.66572F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-10.2666F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.166667F, KeyframeAnimations.m_253186_(-9.22279F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.183333F, KeyframeAnimations.m_253186_(-8.57542F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-8.35503F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-9.04974F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-9.73975F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-10.42489F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-11.10498F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-11.77985F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-12.44932F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-13.11321F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-13.77134F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-14.42352F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-15.06959F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-15.70936F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-16.34265F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-16.96929F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.883333F, KeyframeAnimations.m_253186_(-17.32151F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-17.28816F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-17.17936F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-17.05743F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-16.92237F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-16.77421F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-16.61296F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-16.43863F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-16.25124F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-16.05081F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-15.83734F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-15.61087F, 0F, 0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    // Adds the right hind paw rotation channel used by the walk loop.
    private static void addWalkHindPawRRotation(AnimationDefinition.Builder builder) {
        // This paw channel mirrors hind_shin_r from 0.3 to 1.0, keeping shin angle plus paw angle
        // at -14. For example, at 0.75 the values are -19.51522 and 5.51522, and at 1.0 they are
        // -26 and 12. A change to either curve in that span needs the matching change in the
        // other. The end values match, 4.236 at 0.0 and at 2.4, so the cycle closes without a
        // jump. The paw reaches its lowest point, -2.64462, at 0.666667, the same time the shin
        // peaks. From there it rises to 12 by 0.783333 and holds 12 through 1.85. It starts to
        // drop only at 1.883333, the time the shin's late peak occurs. The 12 is repeated at every
        // 0.05 step so the hold stays exact between neighbouring keyframes. Like the shin, only
        // the first component moves, and the keys tighten to 0.016667 spacing around the fast
        // swing.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.236F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(3.46269F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.68514F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.90349F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.1179F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.32851F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.02025F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.33734F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.66733F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.01019F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.36593F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.73453F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.11599F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-2.51032F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-2.64462F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.683333F, KeyframeAnimations.m_253186_(-2.4957F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.53012F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667F, KeyframeAnimations.m_253186_(0.19409F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(2.58272F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(5.51522F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(8.85567F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.783333F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.883333F, KeyframeAnimations.m_253186_(11.93824F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(11.69906F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(10.97744F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(10.24987F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(9.51651F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(8.77755F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(8.03316F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(7.28353F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(6.52883F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(5.76923F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(5.0049F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(4.236F, 0F, 0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
