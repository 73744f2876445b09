package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * This class holds the rest keyframe data for "front_paw_l", with one method per channel. It keeps
 * no state of its own. Each method only appends one channel to the builder it is given, so the
 * caller owns that builder and every other setting on it.
 */
public final class ShuangyaXuelangRestAnimations {
    /**
     * Only the first component changes. The other two are 0 in every key. The first component
     * rises from 76.29092 at 0 to a peak of 76.58858 at 1.7, then falls to 75.89235 just before 3.
     * That is a total swing of about 0.7, so a one-digit change in any value here would show as a
     * visible jump rather than a slow drift.
     */
    private static void addRestFrontPawLRotation(AnimationDefinition.Builder builder) {
        // The table samples one curve every 0.05 from 0 to 2.95, then adds two more keys at
        // 2.991667 and 3, for 62 keys in all. The key at 3 repeats the first value, 76.29092. The
        // key at 2.991667 holds 75.89235, so in the last 0.008333 of the clip the angle jumps back
        // by about 0.4 (76.29092 − 75.89235 = 0.39857). Moving or dropping either tail key changes
        // where the clip ends and whether its end meets its start. Keep the times in ascending
        // order when editing.
        builder.m_232279_(
            "front_paw_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // @formatter:off
                new Keyframe(0,	KeyframeAnimations.m_253186_(76.29092F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F,	KeyframeAnimations.m_253186_(76.29204F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F,	KeyframeAnimations.m_253186_(76.2933F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F,	KeyframeAnimations.m_253186_(76.29484F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F,	KeyframeAnimations.m_253186_(76.29679F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F,	KeyframeAnimations.m_253186_(76.29927F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F,	KeyframeAnimations.m_253186_(76.30239F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F,	KeyframeAnimations.m_253186_(76.30624F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F,	KeyframeAnimations.m_253186_(76.31092F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F,	KeyframeAnimations.m_253186_(76.31649F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F,	KeyframeAnimations.m_253186_(76.323F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F,	KeyframeAnimations.m_253186_(76.3305F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F,	KeyframeAnimations.m_253186_(76.33899F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F,	KeyframeAnimations.m_253186_(76.34848F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F,	KeyframeAnimations.m_253186_(76.35894F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F,	KeyframeAnimations.m_253186_(76.37033F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F,	KeyframeAnimations.m_253186_(76.38259F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F,	KeyframeAnimations.m_253186_(76.39564F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F,	KeyframeAnimations.m_253186_(76.40939F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F,	KeyframeAnimations.m_253186_(76.4237F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1,	KeyframeAnimations.m_253186_(76.43845F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F,	KeyframeAnimations.m_253186_(76.45349F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F,	KeyframeAnimations.m_253186_(76.46865F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F,	KeyframeAnimations.m_253186_(76.48375F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F,	KeyframeAnimations.m_253186_(76.49861F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F,	KeyframeAnimations.m_253186_(76.51302F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F,	KeyframeAnimations.m_253186_(76.52678F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F,	KeyframeAnimations.m_253186_(76.53968F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F,	KeyframeAnimations.m_253186_(76.55151F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F,	KeyframeAnimations.m_253186_(76.56206F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F,	KeyframeAnimations.m_253186_(76.57112F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F,	KeyframeAnimations.m_253186_(76.57849F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F,	KeyframeAnimations.m_253186_(76.58397F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F,	KeyframeAnimations.m_253186_(76.58739F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F,	KeyframeAnimations.m_253186_(76.58858F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F,	KeyframeAnimations.m_253186_(76.58738F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F,	KeyframeAnimations.m_253186_(76.58368F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F,	KeyframeAnimations.m_253186_(76.57736F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F,	KeyframeAnimations.m_253186_(76.56833F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F,	KeyframeAnimations.m_253186_(76.55655F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2,	KeyframeAnimations.m_253186_(76.54198F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F,	KeyframeAnimations.m_253186_(76.52462F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F,	KeyframeAnimations.m_253186_(76.50451F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F,	KeyframeAnimations.m_253186_(76.48172F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F,	KeyframeAnimations.m_253186_(76.45633F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F,	KeyframeAnimations.m_253186_(76.42848F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F,	KeyframeAnimations.m_253186_(76.39833F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F,	KeyframeAnimations.m_253186_(76.36607F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F,	KeyframeAnimations.m_253186_(76.33193F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F,	KeyframeAnimations.m_253186_(76.29615F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F,	KeyframeAnimations.m_253186_(76.25902F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F,	KeyframeAnimations.m_253186_(76.22083F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F,	KeyframeAnimations.m_253186_(76.18191F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F,	KeyframeAnimations.m_253186_(76.1426F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F,	KeyframeAnimations.m_253186_(76.10325F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F,	KeyframeAnimations.m_253186_(76.06424F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F,	KeyframeAnimations.m_253186_(76.02593F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F,	KeyframeAnimations.m_253186_(75.9887F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F,	KeyframeAnimations.m_253186_(75.95292F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F,	KeyframeAnimations.m_253186_(75.91898F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.991667F,	KeyframeAnimations.m_253186_(75.89235F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3,	KeyframeAnimations.m_253186_(76.29092F, 0, 0), AnimationChannel.Interpolations.f_232229_)
                // @formatter:on
            )
        );
    }

    /**
     * The first component is 0 in every key. The second and third always have opposite signs, and
     * the third is about −4 times the second. For example, at 1 they are 0.00347 and −0.01428.
     * This keeps the offset moving back and forth along one line. The offset is largest at 1 and
     * crosses exactly zero at 2. It reaches the other side at 2.991667 with (0, −0.00233,
     * 0.00933), then returns to (0, 0, 0) at 3. So this channel has the same short snap in its
     * last 0.008333 as the angle channel, and both land on their first value at 3.
     */
    private static void addRestFrontPawLPosition(AnimationDefinition.Builder builder) {
        // This uses the same "front_paw_l" string and the same time grid as the angle table,
        // including the tail keys at 2.991667 and 3. If the string is renamed in only one method,
        // the two channels end up on different keys. If the grid is changed in only one method,
        // the two channels stop reaching their turning points and their final snap together.
        builder.m_232279_(
            "front_paw_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                // @formatter:off
                new Keyframe(0,	KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F,	KeyframeAnimations.m_253126_(0, 0.00028F, -0.00113F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F,	KeyframeAnimations.m_253126_(0, 0.00055F, -0.00225F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F,	KeyframeAnimations.m_253126_(0, 0.00082F, -0.00336F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F,	KeyframeAnimations.m_253126_(0, 0.00109F, -0.00444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F,	KeyframeAnimations.m_253126_(0, 0.00135F, -0.0055F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F,	KeyframeAnimations.m_253126_(0, 0.0016F, -0.00652F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F,	KeyframeAnimations.m_253126_(0, 0.00184F, -0.0075F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F,	KeyframeAnimations.m_253126_(0, 0.00206F, -0.00843F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F,	KeyframeAnimations.m_253126_(0, 0.00228F, -0.00932F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F,	KeyframeAnimations.m_253126_(0, 0.00248F, -0.01014F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F,	KeyframeAnimations.m_253126_(0, 0.00267F, -0.0109F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F,	KeyframeAnimations.m_253126_(0, 0.00283F, -0.01159F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F,	KeyframeAnimations.m_253126_(0, 0.00298F, -0.01221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F,	KeyframeAnimations.m_253126_(0, 0.00312F, -0.01275F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F,	KeyframeAnimations.m_253126_(0, 0.00323F, -0.01322F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F,	KeyframeAnimations.m_253126_(0, 0.00332F, -0.0136F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F,	KeyframeAnimations.m_253126_(0, 0.00339F, -0.0139F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F,	KeyframeAnimations.m_253126_(0, 0.00344F, -0.01411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F,	KeyframeAnimations.m_253126_(0, 0.00347F, -0.01424F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1,	KeyframeAnimations.m_253126_(0, 0.00347F, -0.01428F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F,	KeyframeAnimations.m_253126_(0, 0.00346F, -0.01423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F,	KeyframeAnimations.m_253126_(0, 0.00342F, -0.0141F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F,	KeyframeAnimations.m_253126_(0, 0.00336F, -0.01388F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F,	KeyframeAnimations.m_253126_(0, 0.00328F, -0.01357F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F,	KeyframeAnimations.m_253126_(0, 0.00318F, -0.01318F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F,	KeyframeAnimations.m_253126_(0, 0.00307F, -0.01271F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F,	KeyframeAnimations.m_253126_(0, 0.00293F, -0.01216F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F,	KeyframeAnimations.m_253126_(0, 0.00278F, -0.01154F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F,	KeyframeAnimations.m_253126_(0, 0.00261F, -0.01085F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F,	KeyframeAnimations.m_253126_(0, 0.00242F, -0.01009F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F,	KeyframeAnimations.m_253126_(0, 0.00222F, -0.00927F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F,	KeyframeAnimations.m_253126_(0, 0.00201F, -0.00839F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F,	KeyframeAnimations.m_253126_(0, 0.00179F, -0.00746F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F,	KeyframeAnimations.m_253126_(0, 0.00155F, -0.00649F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F,	KeyframeAnimations.m_253126_(0, 0.00131F, -0.00547F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F,	KeyframeAnimations.m_253126_(0, 0.00106F, -0.00442F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F,	KeyframeAnimations.m_253126_(0, 0.0008F, -0.00334F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F,	KeyframeAnimations.m_253126_(0, 0.00054F, -0.00224F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F,	KeyframeAnimations.m_253126_(0, 0.00027F, -0.00112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2,	KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F,	KeyframeAnimations.m_253126_(0, -0.00018F, 0.00073F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F,	KeyframeAnimations.m_253126_(0, -0.00035F, 0.00147F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F,	KeyframeAnimations.m_253126_(0, -0.00052F, 0.00219F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F,	KeyframeAnimations.m_253126_(0, -0.0007F, 0.0029F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F,	KeyframeAnimations.m_253126_(0, -0.00086F, 0.00359F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F,	KeyframeAnimations.m_253126_(0, -0.00103F, 0.00426F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F,	KeyframeAnimations.m_253126_(0, -0.00118F, 0.0049F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F,	KeyframeAnimations.m_253126_(0, -0.00134F, 0.00551F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F,	KeyframeAnimations.m_253126_(0, -0.00148F, 0.00609F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F,	KeyframeAnimations.m_253126_(0, -0.00161F, 0.00663F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F,	KeyframeAnimations.m_253126_(0, -0.00174F, 0.00713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F,	KeyframeAnimations.m_253126_(0, -0.00185F, 0.00758F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F,	KeyframeAnimations.m_253126_(0, -0.00196F, 0.00799F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F,	KeyframeAnimations.m_253126_(0, -0.00205F, 0.00834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F,	KeyframeAnimations.m_253126_(0, -0.00213F, 0.00865F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F,	KeyframeAnimations.m_253126_(0, -0.0022F, 0.0089F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F,	KeyframeAnimations.m_253126_(0, -0.00225F, 0.00909F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F,	KeyframeAnimations.m_253126_(0, -0.00229F, 0.00923F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F,	KeyframeAnimations.m_253126_(0, -0.00232F, 0.00931F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.991667F,	KeyframeAnimations.m_253126_(0, -0.00233F, 0.00933F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3,	KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
                // @formatter:on
            )
        );
    }

}
