package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe data for the death animation as a single shared constant. There is no state
 * beyond DEATH.
 */
public final class JiaorenMaleDeathAnimations {
    /**
     * Built once when the class initializes. Every caller gets the same AnimationDefinition
     * instance.
     */
    public static final AnimationDefinition DEATH = createDeath();

    /**
     * Private so the class is only used through its static constant.
     */
    private JiaorenMaleDeathAnimations() {
    }

    /**
     * Each addDeath helper adds one channel for one named part. All channels end at 2.8, matching
     * the length passed to the builder below.
     */
    private static AnimationDefinition createDeath() {
        // 2.8F equals the last keyframe time in the channels. If frames are added past 2.8, raise
        // this value too, or the later frames will fall outside the animation.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.8F);
        addDeathRootPosition(builder);
        addDeathBodyRotation(builder);
        addDeathChestRotation(builder);
        addDeathNeckRotation(builder);
        addDeathHeadRotation(builder);
        addDeathHair1Rotation(builder);
        addDeathHair2Rotation(builder);
        addDeathArmLRotation(builder);
        addDeathForearmLRotation(builder);
        addDeathHandLRotation(builder);
        addDeathArmRRotation(builder);
        addDeathForearmRRotation(builder);
        addDeathHandRRotation(builder);
        addDeathMantleLRotation(builder);
        addDeathSashLRotation(builder);
        addDeathSashRRotation(builder);
        addDeathTail1Rotation(builder);
        addDeathTail2Rotation(builder);
        addDeathTail3Rotation(builder);
        addDeathTail4Rotation(builder);
        addDeathFinLRotation(builder);
        addDeathFlukeLRotation(builder);
        addDeathFinRRotation(builder);
        addDeathFlukeRRotation(builder);
        // Besides the position and rotation channels above, this adds a scale channel for the
        // weapon root.
        addDeathWeaponRootScale(builder);
        // Builds the definition only after every channel has been added. A channel added after
        // this call would not be part of DEATH.
        return builder.m_232282_();
    }

    /**
     * Vertical offset of the root over the whole 2.8 units of time. X and Z stay 0 throughout, so
     * the figure only rises and sinks.
     */
    private static void addDeathRootPosition(AnimationDefinition.Builder builder) {
        // "root" must match the name of the part this channel drives. Keyframes are listed in
        // ascending time, and that order must be kept when frames are inserted. Every frame uses
        // the same interpolation, f_232229_.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0F, KeyframeAnimations.m_253126_( 0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253126_( 0.0F, 0.002951F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_( 0.0F, 0.023437F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_( 0.0F, 0.075F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_( 0.0F, 0.126562F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253126_( 0.0F, 0.147049F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_( 0.0F, 0.15F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_( 0.0F, 0.141719F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_( 0.0F, 0.118415F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_( 0.0F, 0.0824F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253126_( 0.0F, 0.035985F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253126_( 0.0F, -0.018519F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253126_( 0.0F, -0.0788F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_( 0.0F, -0.142548F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253126_( 0.0F, -0.207452F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253126_( 0.0F, -0.2712F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253126_( 0.0F, -0.331481F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253126_( 0.0F, -0.385985F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253126_( 0.0F, -0.4324F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253126_( 0.0F, -0.468415F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253126_( 0.0F, -0.491719F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253126_( 0.0F, -0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253126_( 0.0F, -0.511111F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253126_( 0.0F, -0.538889F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253126_( 0.0F, -0.575F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253126_( 0.0F, -0.611111F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253126_( 0.0F, -0.638889F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253126_( 0.0F, -0.65F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253126_( 0.0F, -0.65F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253126_( 0.0F, -0.65F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253126_( 0.0F, -0.65F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Rotation of the body part in three axes. The frames are spaced 1/30 apart (for example
     * 0.033333, 0.066667) through most of the first 1.8. Spacing widens to 0.1 in some stretches.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        // "body" must match the part name, as with "root" above. The frame order and the single
        // interpolation type follow the same rules as the root channel.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_( 0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_( -0.313141F, 0.0F, -0.195713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_( -1.144585F, 0.0F, -0.715366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_( -2.332362F, 0.0F, -1.457726F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667F, KeyframeAnimations.m_253186_( -5.129036F, 0.0F, -3.205647F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_( -6.413994F, 0.0F, -4.008746F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_( -7.407407F, 0.0F, -4.62963F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667F, KeyframeAnimations.m_253186_( -7.947306F, 0.0F, -4.967066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_( -8.014428F, 0.018035F, -4.906217F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.333333F, KeyframeAnimations.m_253186_( -8.098505F, 0.123131F, -4.35972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253186_( -8.249298F, 0.311623F, -3.379561F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_( -8.45721F, 0.571512F, -2.028138F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.433333F, KeyframeAnimations.m_253186_( -8.712639F, 0.890798F, -0.367848F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_( -9.005986F, 1.257483F, 1.538911F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_( -9.327653F, 1.659566F, 3.629743F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_( -10.366569F, 2.958211F, 10.382698F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_( -10.705515F, 3.381893F, 12.585845F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_( -11.024781F, 3.780976F, 14.661078F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_( -11.314769F, 4.143461F, 16.545998F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_( -11.565878F, 4.457348F, 18.17821F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667F, KeyframeAnimations.m_253186_( -11.76851F, 4.710637F, 19.495314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_( -11.913064F, 4.89133F, 20.434914F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_( -11.98994F, 4.987426F, 20.934612F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_( -12.002738F, 5.002738F, 21.02464F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_( -12.024056F, 5.024056F, 21.216503F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_( -12.065202F, 5.065202F, 21.58682F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667F, KeyframeAnimations.m_253186_( -12.124621F, 5.124621F, 22.121592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_( -12.200758F, 5.200758F, 22.806824F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333F, KeyframeAnimations.m_253186_( -12.292057F, 5.292057F, 23.628517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_( -12.396964F, 5.396964F, 24.572678F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_( -12.513923F, 5.513923F, 25.62531F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.133333F, KeyframeAnimations.m_253186_( -12.64138F, 5.64138F, 26.772415F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_( -12.921563F, 5.921563F, 29.294065F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_( -13.381688F, 6.381688F, 33.435196F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_( -13.852311F, 6.852311F, 37.670795F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_( -14.151156F, 7.151156F, 40.3604F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_( -14.291442F, 7.291442F, 41.62298F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667F, KeyframeAnimations.m_253186_( -14.545966F, 7.545966F, 43.91369F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_( -14.657093F, 7.657093F, 44.913837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.633333F, KeyframeAnimations.m_253186_( -14.75539F, 7.75539F, 45.79851F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.666667F, KeyframeAnimations.m_253186_( -14.839303F, 7.839303F, 46.553726F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_( -14.907275F, 7.907275F, 47.165478F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.733333F, KeyframeAnimations.m_253186_( -14.957752F, 7.957752F, 47.61977F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.766667F, KeyframeAnimations.m_253186_( -14.989179F, 7.989179F, 47.90261F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 48.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.833333F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 48.03952F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 48.332363F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 49.189503F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 50.361515F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 51.638485F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 52.810497F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 53.667637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 53.96048F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 54.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 54.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 54.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 54.0F), AnimationChannel.Interpolations.f_232229_)));
    }

}
