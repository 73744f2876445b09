package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the idle keyframe channels. Each method keeps no state of its own and changes only the
 * builder passed in. Both channels use the same timing: 49 keys, one every 0.1 s from 0.0 to 4.8.
 * The two parts therefore stay in step, and retiming one channel without the other makes them
 * drift apart.
 */
public final class JiaorenFemaleIdleAnimations {

    // Adds the idle rotation channel for the left mantle.
    private static void addIdleMantleLRotation(AnimationDefinition.Builder builder) {
        // The first key (0.0 s) and the last key (4.8 s) are both (0, 0, 0), so replaying from the
        // start does not jump. Keep that pair equal if the values are edited. Times must stay
        // ascending with no duplicates. Adding or dropping a key in the middle changes the speed
        // of that stretch of the motion, because every neighbouring pair is 0.1 s apart. The
        // middle component follows 0.45 * sin(2 * pi * t / 4.8). For example, at t = 0.4 it is
        // 0.45 * sin(30 degrees) = 0.225. It peaks at 0.45 at 1.2 s, crosses zero at 2.4 s and
        // bottoms at -0.45 at 3.6 s. The first component does not centre on zero: it runs from
        // -1.331232 at 1.6 s up to 0.468266 at 4.0 s. Most of the swing is therefore on the
        // negative side. The last component runs from -0.807813 at 1.4 s to 0.53961 at 3.8 s. All
        // keys use the same interpolation constant, so no segment is eased differently from its
        // neighbours.
        builder.m_232279_("mantle_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.106784F, 0.058737F, -0.087496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.219124F, 0.116469F, -0.17579F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.335097F, 0.172208F, -0.26337F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.45272F, 0.225F, -0.348739F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.569979F, 0.273943F, -0.430435F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.684869F, 0.318198F, -0.50706F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.795423F, 0.357009F, -0.577305F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.899749F, 0.389711F, -0.639966F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.996064F, 0.415746F, -0.693971F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.082719F, 0.434667F, -0.738397F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.15823F, 0.44615F, -0.772483F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.221307F, 0.45F, -0.795647F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.27087F, 0.44615F, -0.807491F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.306071F, 0.434667F, -0.807813F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.326307F, 0.415746F, -0.796608F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.331232F, 0.389711F, -0.774067F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.320763F, 0.357009F, -0.740577F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.295078F, 0.318198F, -0.696709F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.254616F, 0.273943F, -0.643215F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.20007F, 0.225F, -0.58101F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.132374F, 0.172208F, -0.511158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.052685F, 0.116469F, -0.434855F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.962367F, 0.058737F, -0.353405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.862966F, 0.0F, -0.268204F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.756182F, -0.058737F, -0.180707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.643842F, -0.116469F, -0.092414F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.527869F, -0.172208F, -0.004833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.410246F, -0.225F, 0.080535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.292987F, -0.273943F, 0.162231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.178097F, -0.318198F, 0.238857F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.067543F, -0.357009F, 0.309101F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.036783F, -0.389711F, 0.371762F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.133098F, -0.415746F, 0.425767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.219753F, -0.434667F, 0.470193F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.295264F, -0.44615F, 0.50428F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.358341F, -0.45F, 0.527443F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.407904F, -0.44615F, 0.539287F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.443105F, -0.434667F, 0.53961F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.463341F, -0.415746F, 0.528405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.468266F, -0.389711F, 0.505864F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.457797F, -0.357009F, 0.472373F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.432112F, -0.318198F, 0.428505F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.39165F, -0.273943F, 0.375011F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.337104F, -0.225F, 0.312806F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.269408F, -0.172208F, 0.242954F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.189719F, -0.116469F, 0.166651F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.099401F, -0.058737F, 0.085202F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the idle rotation channel for the right ear on the same 4.8 s, 0.1 s step grid as the
     * mantle channel above.
     */
    private static void addIdleEarRRotation(AnimationDefinition.Builder builder) {
        // The first component is 0 at every key, so this channel never moves the part on that
        // axis. The last component follows 0.405 * sin(2 * pi * t / 4.8), which is 0.9 times the
        // mantle's middle component and in the same phase. For example, at t = 0.4 it is 0.405 *
        // 0.5 = 0.2025, and it peaks at 0.405 at 1.2 s. Scaling one of these without the other
        // breaks that ratio. The middle component is not centred on zero: it runs from -0.465931
        // at 1.6 s to 0.163893 at 4.0 s. Its low and high points fall at the same times as the
        // mantle's first component. Both ends are (0, 0, 0), so a restart from 0.0 s lines up with
        // the final key.
        builder.m_232279_("ear_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.037374F, 0.052863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.076693F, 0.104822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.117284F, 0.154987F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.158452F, 0.2025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -0.199493F, 0.246548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -0.239704F, 0.286378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -0.278398F, 0.321308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -0.314912F, 0.35074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -0.348622F, 0.374171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -0.378952F, 0.3912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -0.405381F, 0.401535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -0.427458F, 0.405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -0.444805F, 0.401535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -0.457125F, 0.3912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -0.464207F, 0.374171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -0.465931F, 0.35074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -0.462267F, 0.321308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -0.453277F, 0.286378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -0.439116F, 0.246548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -0.420025F, 0.2025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -0.396331F, 0.154987F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -0.36844F, 0.104822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -0.336829F, 0.052863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -0.302038F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -0.264664F, -0.052863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, -0.225345F, -0.104822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, -0.184754F, -0.154987F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, -0.143586F, -0.2025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, -0.102545F, -0.246548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, -0.062334F, -0.286378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, -0.02364F, -0.321308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.012874F, -0.35074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.046584F, -0.374171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.076913F, -0.3912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.103343F, -0.401535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.125419F, -0.405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.142766F, -0.401535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.155087F, -0.3912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.162169F, -0.374171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.163893F, -0.35074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.0F, 0.160229F, -0.321308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.0F, 0.151239F, -0.286378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.0F, 0.137078F, -0.246548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.0F, 0.117987F, -0.2025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.0F, 0.094293F, -0.154987F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.0F, 0.066402F, -0.104822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.0F, 0.03479F, -0.052863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
