/*
 * Builds the keyframe channels for two model parts, "hair_1" and "hair_2", and adds each one to an
 * AnimationDefinition.Builder that the caller passes in. Each helper only changes that builder and
 * returns nothing, so a channel is added only when its helper runs on the builder. The two helpers
 * share no state and write under different part names, so either one can be edited without
 * affecting the other. Both channels run from time 0.0 to 4.0 and start and end at (0, 0, 0).
 * Keyframes are mostly 0.1 apart, with extra ones at thirds where the values change fastest, and
 * every keyframe uses the same interpolation constant.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframed animations of the male jiaoren tidal cast; these members add the hair rotation channels.
 */
public final class JiaorenMaleTidalCastAnimations {
    /**
     * The whole TidalCast clip: every channel helper of this class on one builder. Its length is the
     * last keyframe time among those channels (4.0F), so no channel is cut short.
     */
    public static final AnimationDefinition TIDAL_CAST = createTidalCast();

    private static AnimationDefinition createTidalCast() {
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0F);
        addTidalCastHair1Rotation(builder);
        addTidalCastHair2Rotation(builder);
        addTidalCastEarLRotation(builder);
        addTidalCastArmLRotation(builder);
        addTidalCastForearmLRotation(builder);
        addTidalCastHandLRotation(builder);
        addTidalCastEarRRotation(builder);
        addTidalCastArmRRotation(builder);
        addTidalCastForearmRRotation(builder);
        addTidalCastHandRRotation(builder);
        addTidalCastMantleLRotation(builder);
        addTidalCastSashLRotation(builder);
        addTidalCastSashRRotation(builder);
        addTidalCastTail1Rotation(builder);
        addTidalCastTail4Rotation(builder);
        addTidalCastFinLRotation(builder);
        addTidalCastFlukeLRotation(builder);
        addTidalCastFinRRotation(builder);
        addTidalCastFlukeRRotation(builder);
        addTidalCastWeaponRootScale(builder);
        return builder.m_232282_();
    }


    /**
     * Adds 44 keyframes under "hair_1": 41 at every 0.1 step plus extra ones at 2.166667, 2.233333
     * and 2.566667. If builder is null, the first call throws a NullPointerException before
     * anything is added. The third value is mirrored around time 2.0, so z(2 + d) equals minus z(2
     * - d). For example, z is 0.4 at 1.0 and -0.4 at 3.0, 0.482843 at 1.5 and -0.482843 at 2.5,
     * and exactly 0 at 2.0. The second value shows the same mirror at the 1.0 and 3.0 frames
     * (-0.668736 and 0.668736). Keep that pairing when editing, or the two halves will no longer
     * match.
     */
    private static void addTidalCastHair1Rotation(AnimationDefinition.Builder builder) {
        // The list must stay in ascending time order because the channel is sampled by searching
        // the timestamps. The first and last frames are both zero, so the part ends exactly at
        // rest and a restart at 0.0 begins without a jump. The extra frame at 2.166667 holds this
        // channel's largest first value, 2.215917. The frame at 2.2 already falls back to
        // 2.188959, so removing 2.166667 would lose that peak. After 2.233333 the first value
        // swings from 2.058985 down to -1.209619 by 2.6, and the extra frame at 2.566667 fills in
        // the shape of that swing.
        builder.m_232279_("hair_1",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.024272F, 0.001228F, 0.00077F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.088596F, -0.000485F, 0.00605F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.178885F, -0.013001F, 0.019793F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.280526F, -0.043108F, 0.044903F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.379949F, -0.095657F, 0.082843F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.466048F, -0.172894F, 0.133395F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.5313F, -0.27406F, 0.194599F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.572478F, -0.395298F, 0.262866F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.590893F, -0.529879F, 0.333272F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.592131F, -0.668736F, 0.4F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.585324F, -0.801251F, 0.456879F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.582032F, -0.91622F, 0.49798F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.594836F, -1.002908F, 0.518206F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.635814F, -1.052083F, 0.513818F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.715023F, -1.056942F, 0.482843F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.83917F, -1.013826F, 0.425325F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.010603F, -0.922654F, 0.3434F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.226718F, -0.787037F, 0.241164F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.47987F, -0.614058F, 0.124377F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.757787F, -0.413728F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.044461F, -0.198181F, -0.124377F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.166667F, KeyframeAnimations.m_253186_(2.215917F, -0.052557F, -0.203528F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.188959F, 0.019337F, -0.241164F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.233333F, KeyframeAnimations.m_253186_(2.058985F, 0.089968F, -0.277173F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.559087F, 0.225564F, -0.3434F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.469079F, 0.408325F, -0.425325F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.611627F, 0.557528F, -0.482843F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.566667F, KeyframeAnimations.m_253186_(-1.093347F, 0.634655F, -0.506488F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.209619F, 0.66596F, -0.513818F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.120008F, 0.729806F, -0.518206F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.762714F, 0.748863F, -0.49798F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.289716F, 0.726405F, -0.456879F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.165565F, 0.668736F, -0.4F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.47451F, 0.584475F, -0.333272F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.512026F, 0.48364F, -0.262866F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.229942F, 0.376617F, -0.194599F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.003623F, 0.273138F, -0.133395F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.132888F, 0.181343F, -0.082843F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.175556F, 0.107033F, -0.044903F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.153669F, 0.05318F, -0.019793F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.094431F, 0.019743F, -0.00605F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.030542F, 0.003803F, -0.00077F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Adds 48 keyframes under "hair_2": the 41 tenth steps plus seven extras at 2.166667,
     * 2.233333, 2.466667, 2.533333, 2.566667, 2.633333 and 3.166667. Unlike "hair_1", the third
     * value is not mirrored around 2.0. It is 0.48267 at 1.0 and -0.48267 at 3.0, but 0.045354 at
     * 0.5 against -0.154575 at 3.5. Only the second value matches at ±1.0 (-0.592201 and
     * 0.592201). The first value reaches -6.304666 at 2.6, about 2.8 times the largest first value
     * of "hair_1" (2.215917), so this part swings much further.
     */
    private static void addTidalCastHair2Rotation(AnimationDefinition.Builder builder) {
        // The first value first falls to -2.987115 at 1.8 and then rises to -2.287317 at 2.166667.
        // After that it drops to -2.327022 at 2.2 and -2.501225 at 2.233333. Without the frame at
        // 2.166667, that brief rise between 2.1 and 2.2 would be lost. The four extra frames from
        // 2.466667 to 2.633333 surround the lowest point at 2.6 (-6.304666), so the fast dip keeps
        // its shape. The frame at 3.166667 adds detail as the value eases back toward -1.0. When
        // editing, keep the timestamps sorted and keep both ends at (0, 0, 0).
        builder.m_232279_("hair_2",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.015443F, 0.006274F, -0.002277F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.053667F, 0.019426F, -0.004974F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.099361F, 0.029912F, -0.001724F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.134509F, 0.027733F, 0.013442F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.14048F, 0.003635F, 0.045354F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.10023F, -0.049753F, 0.097076F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.000375F, -0.136957F, 0.169455F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.167077F, -0.258975F, 0.26089F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.403498F, -0.412945F, 0.367355F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.703074F, -0.592201F, 0.48267F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.052948F, -0.786718F, 0.599007F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.434068F, -0.98391F, 0.707563F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.822683F, -1.169701F, 0.799364F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.192332F, -1.329777F, 0.866102F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.516148F, -1.450886F, 0.90093F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.76926F, -1.522084F, 0.899138F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.93106F, -1.535775F, 0.858653F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.987115F, -1.488479F, 0.78029F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.930547F, -1.381217F, 0.667752F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.762743F, -1.219505F, 0.527368F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.493315F, -1.012936F, 0.367586F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-2.287317F, -0.85656F, 0.255128F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.327022F, -0.774392F, 0.198276F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-2.501225F, -0.690341F, 0.141532F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-3.155177F, -0.518968F, 0.029909F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-4.533538F, -0.262694F, -0.127322F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-5.43275F, -0.099141F, -0.221404F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-5.803234F, -0.021187F, -0.26434F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.533333F, KeyframeAnimations.m_253186_(-6.088381F, 0.053557F, -0.304207F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.566667F, KeyframeAnimations.m_253186_(-6.263703F, 0.124637F, -0.340795F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-6.304666F, 0.191641F, -0.373922F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.633333F, KeyframeAnimations.m_253186_(-6.195684F, 0.254195F, -0.403442F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-5.762809F, 0.364708F, -0.451249F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-4.79092F, 0.49061F, -0.494238F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-3.624559F, 0.566102F, -0.503603F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-2.473523F, 0.592201F, -0.48267F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.539984F, 0.573874F, -0.436948F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-1.135071F, 0.540942F, -0.396139F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.019068F, 0.519371F, -0.373497F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.993878F, 0.439252F, -0.300181F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.954035F, 0.345232F, -0.224854F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.827556F, 0.248933F, -0.154575F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.642515F, 0.160691F, -0.094925F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.42946F, 0.088519F, -0.049491F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.223259F, 0.037339F, -0.019574F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.064456F, 0.008555F, -0.004136F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

/*
 * Adds one hand-written keyframe channel to an AnimationDefinition.Builder that the caller
 * supplies. The single static method changes that builder in place and returns nothing, so
 * creating the builder, adding other channels and finishing it are all left to the caller. Every
 * keyframe value is a literal sampled at fixed 0.1-second steps, not computed at run time.
 */
/**
 * The class holds only a static helper and no fields, so calls share no state and can be made in
 * any order or more than once on different builders.
 */
    /**
     * Adds the left ear rotation channel to a tidal cast animation builder.
     */
    private static void addTidalCastEarLRotation(AnimationDefinition.Builder builder) {
        // Passes the key "ear_l" with one AnimationChannel of 41 keyframes, at 0.0 to 4.0 seconds
        // in 0.1 steps, all using the same f_232229_ interpolation, to m_232279_. The first
        // component is always 0. The third follows an odd curve around 2.0 seconds: the value at
        // 2.0+t is the negative of the value at 2.0−t, for example −0.7 at 1.0 and 0.7 at 3.0,
        // with extremes of about ±0.907 at 1.3 and 2.7. The second component is not symmetric: it
        // falls to about −1.229 at 1.5 and rises to about 0.687 at 2.9. Both components are zero
        // at 0.0 and 4.0, so the end matches the start.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.003105f, -0.001348f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 0.006783f, -0.010587f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.002351f, -0.034637f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -0.01833f, -0.07858f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, -0.061846f, -0.144975f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.132377f, -0.233442f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, -0.231076f, -0.340549f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, -0.355759f, -0.460015f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, -0.500938f, -0.583226f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -0.658187f, -0.7f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, -0.816827f, -0.799538f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, -0.964858f, -0.871464f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, -1.090042f, -0.906861f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, -1.181048f, -0.899182f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, -1.22854f, -0.844975f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, -1.226098f, -0.744319f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, -1.170891f, -0.600949f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -1.064031f, -0.422037f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, -0.910571f, -0.21766f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, -0.719138f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, -0.501254f, 0.21766f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, -0.270377f, 0.422037f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, -0.040785f, 0.600949f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.17362f, 0.744319f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 0.360464f, 0.844975f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.509893f, 0.899182f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.61534f, 0.906861f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.67396f, 0.871464f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.0f, 0.686731f, 0.799538f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.658187f, 0.7f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.0f, 0.595838f, 0.583226f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.0f, 0.509314f, 0.460015f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.0f, 0.409338f, 0.340549f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.0f, 0.306619f, 0.233442f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.0f, 0.210784f, 0.144975f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.0f, 0.129443f, 0.07858f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.0f, 0.067488f, 0.034637f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.0f, 0.026692f, 0.010587f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.0f, 0.00564f, 0.001348f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

/*
 * Registers one channel of keyframes for the part named "arm_l" on an AnimationDefinition.Builder
 * that the caller supplies and owns. The builder is changed in place, and nothing is returned. The
 * keyframes run from 0.0 to 4.0 seconds and start and end at (0, 0, 0), so the part begins and
 * finishes the cycle at the same pose. The helper is private and static, and it keeps no state of
 * its own. It is only reached through a call made from inside this class.
 */
/**
 * Tidal-cast animation definitions.
 */
    /**
     * Adds the left arm rotation keyframes to the given animation builder.
     */
    private static void addTidalCastArmLRotation(AnimationDefinition.Builder builder) {
        // Timestamps must stay in ascending order, because playback finds the two keyframes around
        // the current time by their timestamps. Every keyframe uses the same f_232229_
        // interpolation. Most keyframes are 1/30 s apart, but a few are 0.1 s apart, such as 0.3
        // to 0.4 and 1.0 to 1.4. Between 0 and 0.7 s the values are point-symmetric about 0.35 s:
        // at 0.3 the first component is -8.658892 and at 0.4 it is -13.341108, and these add to
        // -22, which is the first component at 0.7 s. The second component holds at -3 from
        // 2.466667 to 2.733333 s. A null builder throws on this call.
        builder.m_232279_("arm_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-0.144909F, 0.046107F, -0.22395F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-0.560631F, 0.178382F, -0.866429F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.218659F, 0.387755F, -1.883382F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-2.090487F, 0.665155F, -3.230753F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-3.147608F, 1.001512F, -4.864485F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-4.361516F, 1.387755F, -6.740525F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-5.703704F, 1.814815F, -8.814815F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-7.145665F, 2.273621F, -11.0433F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-8.658892F, 2.755102F, -13.381924F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-13.341108F, 4.244898F, -20.618076F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-14.854335F, 4.726379F, -22.9567F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-16.296295F, 5.185185F, -25.185184F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-17.638483F, 5.612245F, -27.259476F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-18.852392F, 5.998488F, -29.135515F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-19.909513F, 6.334845F, -30.769247F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-20.781342F, 6.612245F, -32.11662F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-21.43937F, 6.821618F, -33.13357F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-21.855091F, 6.953893F, -33.77605F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-22.0F, 7.0F, -34.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-22.057713F, 7.010821F, -33.97836F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-22.225323F, 7.042248F, -33.915504F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-22.494534F, 7.092725F, -33.81455F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-22.857052F, 7.160697F, -33.678604F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-23.828838F, 7.342907F, -33.314186F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.933333F, KeyframeAnimations.m_253186_(-24.421516F, 7.454034F, -33.09193F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-25.778976F, 7.708558F, -32.582886F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-28.12101F, 8.147689F, -31.704622F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-30.630997F, 8.618312F, -30.763376F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-33.085F, 9.078437F, -29.843126F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-35.259075F, 9.486077F, -29.027847F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.466667F, KeyframeAnimations.m_253186_(-36.44236F, 9.707943F, -28.584114F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-36.92929F, 9.799242F, -28.401516F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.566667F, KeyframeAnimations.m_253186_(-37.652256F, 9.934798F, -28.130404F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-37.8717F, 9.975944F, -28.048113F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-38.084F, 9.972F, -27.916F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-38.648F, 9.784F, -27.352F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-39.5F, 9.5F, -26.5F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-40.352F, 9.216F, -25.648F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-40.916F, 9.028F, -25.084F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.133333F, KeyframeAnimations.m_253186_(-40.990223F, 9.003259F, -25.009777F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-41.292625F, 8.899671F, -24.866228F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-43.437817F, 8.164177F, -23.885569F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-47.227802F, 6.864754F, -22.153006F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-52.14042F, 5.180427F, -19.907236F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-57.65352F, 3.290222F, -17.386963F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.333333F, KeyframeAnimations.m_253186_(-63.24494F, 1.373163F, -14.830884F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.366667F, KeyframeAnimations.m_253186_(-68.39253F, -0.391725F, -12.4777F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-72.574135F, -1.825417F, -10.566111F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.433333F, KeyframeAnimations.m_253186_(-75.267586F, -2.748888F, -9.334817F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-75.994865F, -3.0F, -9.002568F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-75.828125F, -3.0F, -9.085938F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.533333F, KeyframeAnimations.m_253186_(-75.46607F, -3.0F, -9.266963F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-74.37305F, -3.0F, -9.813477F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.666667F, KeyframeAnimations.m_253186_(-73.14981F, -3.0F, -10.425094F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-72.625F, -3.0F, -10.6875F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.733333F, KeyframeAnimations.m_253186_(-72.23039F, -3.0F, -10.884802F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-71.837685F, -2.978358F, -11.018035F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.833333F, KeyframeAnimations.m_253186_(-70.89182F, -2.852243F, -11.123131F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.866667F, KeyframeAnimations.m_253186_(-69.1954F, -2.626053F, -11.311623F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-66.85639F, -2.314186F, -11.571512F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.933333F, KeyframeAnimations.m_253186_(-63.982815F, -1.931042F, -11.890798F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.966667F, KeyframeAnimations.m_253186_(-60.682655F, -1.49102F, -12.257483F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-57.063908F, -1.008521F, -12.659566F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.033333F, KeyframeAnimations.m_253186_(-53.23457F, -0.497942F, -13.085048F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-45.3761F, 0.549853F, -13.958211F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.133333F, KeyframeAnimations.m_253186_(-41.56296F, 1.058272F, -14.381893F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-37.97121F, 1.537172F, -14.780976F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-34.70885F, 1.972153F, -15.143461F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.233333F, KeyframeAnimations.m_253186_(-31.88387F, 2.348817F, -15.457348F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.266667F, KeyframeAnimations.m_253186_(-29.604265F, 2.652765F, -15.710637F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-27.978033F, 2.869596F, -15.89133F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.333333F, KeyframeAnimations.m_253186_(-27.11317F, 2.984911F, -15.987426F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.366667F, KeyframeAnimations.m_253186_(-26.947657F, 2.994184F, -15.968981F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-26.545288F, 2.949477F, -15.730542F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.433333F, KeyframeAnimations.m_253186_(-25.78243F, 2.864715F, -15.278477F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.466667F, KeyframeAnimations.m_253186_(-24.702778F, 2.744753F, -14.638682F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-23.350023F, 2.594447F, -13.837051F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.533333F, KeyframeAnimations.m_253186_(-21.767864F, 2.418652F, -12.899476F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.566667F, KeyframeAnimations.m_253186_(-20.0F, 2.222222F, -11.851852F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-18.090122F, 2.010014F, -10.720073F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-11.94538F, 1.327264F, -7.078744F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.766667F, KeyframeAnimations.m_253186_(-7.939918F, 0.882213F, -4.705137F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-6.095585F, 0.677287F, -3.612198F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.833333F, KeyframeAnimations.m_253186_(-4.415112F, 0.490568F, -2.616362F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.866667F, KeyframeAnimations.m_253186_(-2.942194F, 0.32691F, -1.743522F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-1.720528F, 0.19117F, -1.019572F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.933333F, KeyframeAnimations.m_253186_(-0.79381F, 0.088201F, -0.470406F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.966667F, KeyframeAnimations.m_253186_(-0.205735F, 0.022859F, -0.121917F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

/*
 * Builds a keyframed motion track for the "forearm_l" bone and adds it to an animation builder
 * that the caller supplies. The caller creates the builder, passes it to the single helper, and
 * later builds the finished definition from it. No state is kept between calls. Each call appends
 * one channel holding the same fixed list of keyframes, spanning 0 to 4 seconds of animation time.
 */
/**
 * Holds no fields or instances: its only member is a static helper, and the keyframe values are
 * fixed in the code instead of being read from a resource. A change to the motion is therefore
 * made by editing the numbers in place.
 */
    /**
     * Mutates the given builder and returns nothing. It must be called before the caller builds
     * the definition, or the forearm channel will be missing from the result. A second call on the
     * same builder passes the same bone name and an identical channel again. What the builder does
     * with that repeat is decided by the library, not by this code. A null builder fails with a
     * NullPointerException on the first call made through it.
     */
    private static void addTidalCastForearmLRotation(AnimationDefinition.Builder animation) {
        // Keyframes are listed in ascending timestamp order, mostly 1/30 s apart, with 0.1 s gaps
        // where the curve is nearly straight (for example, 1.9 gives -64.5, the exact midpoint of
        // -64.028 at 1.7 and -64.972 at 2.1). New keys should be inserted in time order. The track
        // starts and ends at (0, 0, 0), so the bone returns to its rest pose. The first component
        // falls to about -65 at 2.133 s, snaps back to about -6 by 2.467 s (roughly 59 units in a
        // third of a second), dips again to about -24 near 3.35 s, and then eases to zero at 4.0
        // s. The third component stays at 0 from 2.467 s onward. Every key uses the same
        // interpolation, f_232229_.
        animation.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-0.197603F, 0.052694F, 0.039521F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-0.764496F, 0.203866F, 0.152899F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.661808F, 0.443149F, 0.332362F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-2.850664F, 0.760177F, 0.570133F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-4.292193F, 1.144585F, 0.858439F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-5.947522F, 1.586006F, 1.189504F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-7.777778F, 2.074074F, 1.555556F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-11.80758F, 3.148688F, 2.361516F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-18.19242F, 4.851312F, 3.638484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-22.222221F, 5.925926F, 4.444444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-24.052479F, 6.413994F, 4.810496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-25.707808F, 6.855415F, 5.141561F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-27.149336F, 7.239823F, 5.429867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-28.338192F, 7.556851F, 5.667638F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-29.235504F, 7.796134F, 5.847101F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-29.802397F, 7.947306F, 5.960479F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-30.0F, 8.0F, 6.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-30.12264F, 8.025249F, 6.021642F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-30.47881F, 8.098578F, 6.084496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-31.050882F, 8.216358F, 6.18545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-31.821236F, 8.37496F, 6.321394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_(-32.772243F, 8.570756F, 6.489219F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-33.88628F, 8.800117F, 6.685814F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_(-35.145725F, 9.059414F, 6.908069F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667F, KeyframeAnimations.m_253186_(-36.532948F, 9.345018F, 7.152873F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-38.030327F, 9.653302F, 7.417116F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333F, KeyframeAnimations.m_253186_(-39.620235F, 9.980636F, 7.697688F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-43.007145F, 10.677941F, 8.295378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-48.340866F, 11.776061F, 9.236623F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-53.55562F, 12.849687F, 10.156874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(-56.731033F, 13.503448F, 10.717241F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-58.175537F, 13.800846F, 10.972153F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(-59.501072F, 14.07375F, 11.206072F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(-60.690014F, 14.318533F, 11.415885F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-61.724743F, 14.531564F, 11.598484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(-62.587624F, 14.709217F, 11.750757F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667F, KeyframeAnimations.m_253186_(-63.26104F, 14.847861F, 11.869596F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-63.727367F, 14.943869F, 11.951888F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.633333F, KeyframeAnimations.m_253186_(-63.96897F, 14.993612F, 11.994525F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-64.028F, 15.028F, 12.028F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-64.216F, 15.216F, 12.216F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-64.5F, 15.5F, 12.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-64.784F, 15.784F, 12.784F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-64.972F, 15.972F, 12.972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.133333F, KeyframeAnimations.m_253186_(-64.99674F, 15.996741F, 12.996741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-64.50672F, 15.866229F, 12.891311F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-60.890537F, 14.885569F, 12.094525F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-54.50171F, 13.153005F, 10.686817F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-46.220432F, 10.907236F, 8.86213F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-36.926926F, 8.386963F, 6.814407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.333333F, KeyframeAnimations.m_253186_(-27.501383F, 5.830884F, 4.737593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.366667F, KeyframeAnimations.m_253186_(-18.824017F, 3.4777F, 2.825631F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-11.775033F, 1.566111F, 1.272465F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.433333F, KeyframeAnimations.m_253186_(-7.234636F, 0.334817F, 0.272038F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-6.0026F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-6.088201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.533333F, KeyframeAnimations.m_253186_(-6.278322F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-6.882213F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-8.010014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.766667F, KeyframeAnimations.m_253186_(-8.647621F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-8.864715F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.866667F, KeyframeAnimations.m_253186_(-9.048889F, 0.013037F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-9.42F, 0.112F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.933333F, KeyframeAnimations.m_253186_(-10.111111F, 0.296296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.966667F, KeyframeAnimations.m_253186_(-11.068889F, 0.551704F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-12.24F, 0.864F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.033333F, KeyframeAnimations.m_253186_(-13.571111F, 1.218963F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-16.5F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-19.428888F, 2.781037F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-20.76F, 3.136F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.233333F, KeyframeAnimations.m_253186_(-21.93111F, 3.448296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.266667F, KeyframeAnimations.m_253186_(-22.88889F, 3.703704F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-23.58F, 3.888F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.333333F, KeyframeAnimations.m_253186_(-23.95111F, 3.986963F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.366667F, KeyframeAnimations.m_253186_(-23.953472F, 3.992245F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-23.595812F, 3.932635F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.433333F, KeyframeAnimations.m_253186_(-22.917715F, 3.819619F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.466667F, KeyframeAnimations.m_253186_(-21.958023F, 3.659671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(-20.755575F, 3.459263F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.533333F, KeyframeAnimations.m_253186_(-19.349215F, 3.224869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.566667F, KeyframeAnimations.m_253186_(-17.777779F, 2.962963F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(-16.080109F, 2.680018F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(-10.618116F, 1.769686F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.766667F, KeyframeAnimations.m_253186_(-7.057705F, 1.176284F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(-5.418298F, 0.90305F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.833333F, KeyframeAnimations.m_253186_(-3.924544F, 0.654091F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.866667F, KeyframeAnimations.m_253186_(-2.615283F, 0.435881F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(-1.529358F, 0.254893F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.933333F, KeyframeAnimations.m_253186_(-0.705609F, 0.117601F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.966667F, KeyframeAnimations.m_253186_(-0.182876F, 0.030479F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

/*
 * Builds keyframe channels for a four-second cast animation and adds them to an
 * AnimationDefinition.Builder that the caller supplies. Each private helper adds exactly one
 * channel, keyed by a single part name. The builder therefore collects state across calls, and
 * nothing is returned. All values sit inline as Keyframe arrays spanning 0 to 4 seconds, and every
 * channel starts and ends at (0, 0, 0), so both channels sit at zero at the same two instants. The
 * helpers share no fields, and calling them in either order adds the same values.
 */
/**
 * Holds only static channel data and no instance state, so the helpers can fill any number of
 * builders without one call affecting another. Both channels use the same target,
 * AnimationChannel.Targets.f_232251_, and every keyframe uses
 * AnimationChannel.Interpolations.f_232229_. Changing either one in a single helper makes the two
 * channels differ in kind, and changing it on only some keyframes mixes interpolation within one
 * channel.
 */
    /**
     * Adds the channel for the part named "hand_l" with a single m_232279_ call on the builder,
     * and the string is the key that channel is stored under. The keyframes are unevenly spaced.
     * They are about 0.1 seconds apart where the values change slowly, and one thirtieth of a
     * second apart near the start, around 0.7 seconds, and through the sharp swing between
     * 2.133333 and 2.466667 seconds. That keeps the fastest change sampled closely. New keyframes
     * must be inserted at their place in time order, because the array is listed by ascending
     * time.
     */
    private static void addTidalCastHandLRotation(AnimationDefinition.Builder builder) {
        // The first two values keep a fixed 3:4 ratio from 0 up to (9, 12, 0) at 0.7 seconds, for
        // example 0.498542 and 0.664723 at 0.1, while the third stays 0. The third then climbs to
        // 3 by 1.7 and holds until 2.133333. Between 1.7 and 2.1 the first two rise by 1.888 and
        // 2.832, a 2:3 ratio, passing (19, 20.5) at 1.9, midway between both ends. The first value
        // then drops from about 19.99 to about -83.99 within a third of a second, works back
        // toward zero, and all three reach 0 at 4 seconds.
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.059281f, 0.079041f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.066667f, KeyframeAnimations.m_253186_(0.229349f, 0.305799f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.498542f, 0.664723f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.133333f, KeyframeAnimations.m_253186_(0.855199f, 1.140266f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.784257f, 2.379009f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(3.542274f, 4.723032f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(5.457726f, 7.276968f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(7.215743f, 9.620991f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.566667f, KeyframeAnimations.m_253186_(8.144801f, 10.859734f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(8.501458f, 11.335277f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.633333f, KeyframeAnimations.m_253186_(8.770651f, 11.694201f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.666667f, KeyframeAnimations.m_253186_(8.940719f, 11.920959f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(9f, 12f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.733333f, KeyframeAnimations.m_253186_(9.032463f, 12.025249f, 0.010821f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(9.278175f, 12.216358f, 0.092725f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(10.028721f, 12.800117f, 0.342907f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1f, KeyframeAnimations.m_253186_(11.125674f, 13.653302f, 0.708558f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(12.443068f, 14.677941f, 1.147689f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(13.854935f, 15.776061f, 1.618312f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(15.235311f, 16.849688f, 2.078437f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(16.45823f, 17.800846f, 2.486077f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(17.397726f, 18.531565f, 2.799242f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.566667f, KeyframeAnimations.m_253186_(17.804394f, 18.84786f, 2.934798f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(17.927832f, 18.943869f, 2.975944f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(18.056f, 19.084f, 3f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(18.432f, 19.648f, 3f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(19f, 20.5f, 3f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2f, KeyframeAnimations.m_253186_(19.568f, 21.352f, 3f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(19.944f, 21.916f, 3f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.133333f, KeyframeAnimations.m_253186_(19.99348f, 21.990223f, 3f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.166667f, KeyframeAnimations.m_253186_(19.130486f, 21.849506f, 2.974918f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(12.756202f, 20.746265f, 2.791044f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.233333f, KeyframeAnimations.m_253186_(1.494535f, 18.79713f, 2.466189f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.266667f, KeyframeAnimations.m_253186_(-13.102963f, 16.270641f, 2.045107f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(-29.484743f, 13.435333f, 1.572555f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.333333f, KeyframeAnimations.m_253186_(-46.09926f, 10.559744f, 1.093291f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.366667f, KeyframeAnimations.m_253186_(-61.394955f, 7.912412f, 0.652069f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(-73.82028f, 5.761874f, 0.293646f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.433333f, KeyframeAnimations.m_253186_(-81.82369f, 4.376669f, 0.062778f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.466667f, KeyframeAnimations.m_253186_(-83.99179f, 4.000913f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(-83.721825f, 4.030908f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.533333f, KeyframeAnimations.m_253186_(-83.123825f, 4.097352f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.566667f, KeyframeAnimations.m_253186_(-82.27069f, 4.192145f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(-81.23531f, 4.307188f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(-77.76469f, 4.692812f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.733333f, KeyframeAnimations.m_253186_(-76.72931f, 4.807855f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.766667f, KeyframeAnimations.m_253186_(-75.876175f, 4.902648f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(-75.278175f, 4.969092f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.833333f, KeyframeAnimations.m_253186_(-75.00821f, 4.999087f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.866667f, KeyframeAnimations.m_253186_(-74.50129f, 4.96042f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(-72.58926f, 4.808671f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.933333f, KeyframeAnimations.m_253186_(-69.4424f, 4.558921f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.966667f, KeyframeAnimations.m_253186_(-65.271805f, 4.227921f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3f, KeyframeAnimations.m_253186_(-60.288555f, 3.832425f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.033333f, KeyframeAnimations.m_253186_(-54.703724f, 3.389184f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.066667f, KeyframeAnimations.m_253186_(-48.728394f, 2.914952f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(-42.573647f, 2.42648f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.133333f, KeyframeAnimations.m_253186_(-36.45056f, 1.940521f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.166667f, KeyframeAnimations.m_253186_(-30.57022f, 1.473827f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(-25.1437f, 1.043151f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.233333f, KeyframeAnimations.m_253186_(-20.382084f, 0.665245f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.266667f, KeyframeAnimations.m_253186_(-16.496449f, 0.356861f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3f, KeyframeAnimations.m_253186_(-13.697876f, 0.134752f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.333333f, KeyframeAnimations.m_253186_(-12.197448f, 0.01567f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4f, KeyframeAnimations.m_253186_(-11.797906f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.433333f, KeyframeAnimations.m_253186_(-11.458858f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.466667f, KeyframeAnimations.m_253186_(-10.979012f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5f, KeyframeAnimations.m_253186_(-10.377788f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.533333f, KeyframeAnimations.m_253186_(-9.674607f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6f, KeyframeAnimations.m_253186_(-8.040055f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7f, KeyframeAnimations.m_253186_(-5.309058f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8f, KeyframeAnimations.m_253186_(-2.709149f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.866667f, KeyframeAnimations.m_253186_(-1.307642f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9f, KeyframeAnimations.m_253186_(-0.764679f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.933333f, KeyframeAnimations.m_253186_(-0.352804f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.966667f, KeyframeAnimations.m_253186_(-0.091438f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the channel for the part named "ear_r" the same way, with one keyframe every 0.1
     * seconds from 0 to 4, which makes 41 in all. Its first component is 0 in every keyframe, so
     * only the second and third vary. Any motion on the first component would mean editing every
     * entry. The values stay small, under about 1.23 in magnitude, while the first component of
     * hand_l reaches about -84.
     */
    private static void addTidalCastEarRRotation(AnimationDefinition.Builder builder) {
        // The third component is mirrored about 2 seconds: the value at 2 + t is the negative of
        // the value at 2 - t. For example, it is 0.21766 at 1.9 and -0.21766 at 2.1, peaks at
        // 0.906861 at 1.3 and -0.906861 at 2.7, and is exactly 0 at 2.0. The second component is
        // not mirrored. It peaks at 1.22854 at 1.5, crosses zero between 2.3 and 2.4, bottoms out
        // at -0.686731 at 2.9, and returns to 0 at 4 seconds. Editing one side of the third
        // component without its mirror entry breaks that symmetry.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, -0.003105f, 0.001348f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, -0.006783f, 0.010587f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, -0.002351f, 0.034637f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, 0.01833f, 0.07858f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, 0.061846f, 0.144975f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, 0.132377f, 0.233442f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0f, 0.231076f, 0.340549f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0f, 0.355759f, 0.460015f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(0f, 0.500938f, 0.583226f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1f, KeyframeAnimations.m_253186_(0f, 0.658187f, 0.7f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(0f, 0.816827f, 0.799538f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(0f, 0.964858f, 0.871464f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 1.090042f, 0.906861f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(0f, 1.181048f, 0.899182f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, 1.22854f, 0.844975f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(0f, 1.226098f, 0.744319f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 1.170891f, 0.600949f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, 1.064031f, 0.422037f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, 0.910571f, 0.21766f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2f, KeyframeAnimations.m_253186_(0f, 0.719138f, 0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, 0.501254f, -0.21766f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0.270377f, -0.422037f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, 0.040785f, -0.600949f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, -0.17362f, -0.744319f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(0f, -0.360464f, -0.844975f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(0f, -0.509893f, -0.899182f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(0f, -0.61534f, -0.906861f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(0f, -0.67396f, -0.871464f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(0f, -0.686731f, -0.799538f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3f, KeyframeAnimations.m_253186_(0f, -0.658187f, -0.7f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(0f, -0.595838f, -0.583226f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(0f, -0.509314f, -0.460015f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3f, KeyframeAnimations.m_253186_(0f, -0.409338f, -0.340549f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4f, KeyframeAnimations.m_253186_(0f, -0.306619f, -0.233442f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5f, KeyframeAnimations.m_253186_(0f, -0.210784f, -0.144975f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6f, KeyframeAnimations.m_253186_(0f, -0.129443f, -0.07858f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7f, KeyframeAnimations.m_253186_(0f, -0.067488f, -0.034637f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8f, KeyframeAnimations.m_253186_(0f, -0.026692f, -0.010587f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9f, KeyframeAnimations.m_253186_(0f, -0.00564f, -0.001348f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)}));
    }

/*
 * Adds one keyframed channel for the bone named arm_r to a caller-supplied
 * AnimationDefinition.Builder, describing a four-second tidal cast arm motion. The helper builds a
 * single AnimationChannel from keyframes listed in ascending time order and hands it to the
 * builder. The class keeps no state, so the builder is what holds the result. The helper must run
 * before the builder produces its definition, or the channel is left out. The arm_r string has to
 * match a part name in the model the animation is played on, or nothing there follows these
 * keyframes.
 */
/**
 * The keyframes fall into phases. From 0 to 0.7 s the vector eases out to (-22, -7, 34). It then
 * drifts slowly to about (-41, -9, 25) by 2.133 s. A fast swing follows, reaching roughly (-76, 3,
 * 9) by 2.467 s, where the second component stays at 3 until 2.733 s. The first component climbs
 * back to about -27 by 3.33 s, and everything settles to (0, 0, 0) at 4.0 s. Since the first and
 * last keyframes are both zero vectors, the arm starts and ends the clip in its unrotated pose.
 */
    /*
     * Keyframe data that rotates the right arm during the tidal cast animation.
     */
    private static void addTidalCastArmRRotation(AnimationDefinition.Builder builder) {
        // Keyframes are spaced 1/30 s apart where the vector changes quickly and 0.1 s apart where
        // it changes slowly, and they must stay in ascending time order. In the opening ramp all
        // three components are the same fraction of (-22, -7, 34): at 0.3 s each is about 0.3936
        // of its target. That ramp is symmetric about 0.35 s, since the 0.3 s and 0.4 s values sum
        // to the 0.7 s value. From 3.37 s to 4.0 s the second component is always x/9 and the
        // third is -16x/27. For example, at 3.566667 s, x = -20 gives -2.222222 and 11.851852.
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.144909f, -0.046107f, 0.223950f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.560631f, -0.178382f, 0.866429f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-1.218659f, -0.387755f, 1.883382f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333f, KeyframeAnimations.m_253186_(-2.090487f, -0.665155f, 3.230753f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-3.147608f, -1.001512f, 4.864485f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-4.361516f, -1.387755f, 6.740525f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-5.703704f, -1.814815f, 8.814815f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-7.145665f, -2.273621f, 11.043300f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300000f, KeyframeAnimations.m_253186_(-8.658892f, -2.755102f, 13.381924f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-13.341108f, -4.244898f, 20.618076f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-14.854335f, -4.726379f, 22.956700f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-16.296295f, -5.185185f, 25.185184f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-17.638483f, -5.612245f, 27.259476f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-18.852392f, -5.998488f, 29.135515f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-19.909513f, -6.334845f, 30.769247f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-20.781342f, -6.612245f, 32.116620f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-21.439370f, -6.821618f, 33.133570f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-21.855091f, -6.953893f, 33.77605f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-22.000000f, -7.000000f, 34.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-22.057713f, -7.010821f, 33.97836f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-22.225323f, -7.042248f, 33.915504f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-22.494534f, -7.092725f, 33.81455f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-22.857052f, -7.160697f, 33.678604f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-23.828838f, -7.342907f, 33.314186f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333f, KeyframeAnimations.m_253186_(-24.421516f, -7.454034f, 33.091930f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-25.778976f, -7.708558f, 32.582886f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-28.121010f, -8.147689f, 31.704622f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-30.630997f, -8.618312f, 30.763376f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-33.085000f, -9.078437f, 29.843126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-35.259075f, -9.486077f, 29.027847f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667f, KeyframeAnimations.m_253186_(-36.442360f, -9.707943f, 28.584114f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-36.929290f, -9.799242f, 28.401516f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-37.652256f, -9.934798f, 28.130404f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-37.871700f, -9.975944f, 28.048113f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-38.084000f, -9.972000f, 27.916000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.800000f, KeyframeAnimations.m_253186_(-38.648000f, -9.784000f, 27.352000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.900000f, KeyframeAnimations.m_253186_(-39.500000f, -9.500000f, 26.500000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.000000f, KeyframeAnimations.m_253186_(-40.352000f, -9.216000f, 25.648000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.100000f, KeyframeAnimations.m_253186_(-40.916000f, -9.028000f, 25.084000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.133333f, KeyframeAnimations.m_253186_(-40.990223f, -9.003259f, 25.009777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667f, KeyframeAnimations.m_253186_(-41.292625f, -8.899671f, 24.866228f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.200000f, KeyframeAnimations.m_253186_(-43.437817f, -8.164177f, 23.885569f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.233333f, KeyframeAnimations.m_253186_(-47.227802f, -6.864754f, 22.153006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.266667f, KeyframeAnimations.m_253186_(-52.140420f, -5.180427f, 19.907236f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.300000f, KeyframeAnimations.m_253186_(-57.653520f, -3.290222f, 17.386963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.333333f, KeyframeAnimations.m_253186_(-63.244940f, -1.373163f, 14.830884f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.366667f, KeyframeAnimations.m_253186_(-68.392530f,  0.391725f, 12.477700f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.400000f, KeyframeAnimations.m_253186_(-72.574135f,  1.825417f, 10.566111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.433333f, KeyframeAnimations.m_253186_(-75.267586f,  2.748888f,  9.334817f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667f, KeyframeAnimations.m_253186_(-75.994865f,  3.000000f,  9.002568f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.500000f, KeyframeAnimations.m_253186_(-75.828125f,  3.000000f,  9.085938f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.533333f, KeyframeAnimations.m_253186_(-75.466070f,  3.000000f,  9.266963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.600000f, KeyframeAnimations.m_253186_(-74.373050f,  3.000000f,  9.813477f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.666667f, KeyframeAnimations.m_253186_(-73.149810f,  3.000000f, 10.425094f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.700000f, KeyframeAnimations.m_253186_(-72.625000f,  3.000000f, 10.687500f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.733333f, KeyframeAnimations.m_253186_(-72.230390f,  3.000000f, 10.884802f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.800000f, KeyframeAnimations.m_253186_(-71.837685f,  2.978358f, 11.018035f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.833333f, KeyframeAnimations.m_253186_(-70.891820f,  2.852243f, 11.123131f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.866667f, KeyframeAnimations.m_253186_(-69.195400f,  2.626053f, 11.311623f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.900000f, KeyframeAnimations.m_253186_(-66.856390f,  2.314186f, 11.571512f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.933333f, KeyframeAnimations.m_253186_(-63.982815f,  1.931042f, 11.890798f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.966667f, KeyframeAnimations.m_253186_(-60.682655f,  1.491020f, 12.257483f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.000000f, KeyframeAnimations.m_253186_(-57.063908f,  1.008521f, 12.659566f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.033333f, KeyframeAnimations.m_253186_(-53.234570f,  0.497942f, 13.085048f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.100000f, KeyframeAnimations.m_253186_(-45.376100f, -0.549853f, 13.958211f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.133333f, KeyframeAnimations.m_253186_(-41.562960f, -1.058272f, 14.381893f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.166667f, KeyframeAnimations.m_253186_(-37.971210f, -1.537172f, 14.780976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.200000f, KeyframeAnimations.m_253186_(-34.708850f, -1.972153f, 15.143461f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.233333f, KeyframeAnimations.m_253186_(-31.883870f, -2.348817f, 15.457348f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.266667f, KeyframeAnimations.m_253186_(-29.604265f, -2.652765f, 15.710637f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.300000f, KeyframeAnimations.m_253186_(-27.978033f, -2.869596f, 15.891330f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.333333f, KeyframeAnimations.m_253186_(-27.113170f, -2.984911f, 15.987426f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.366667f, KeyframeAnimations.m_253186_(-26.947657f, -2.994184f, 15.968981f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.400000f, KeyframeAnimations.m_253186_(-26.545288f, -2.949477f, 15.730542f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.433333f, KeyframeAnimations.m_253186_(-25.782430f, -2.864715f, 15.278477f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.466667f, KeyframeAnimations.m_253186_(-24.702778f, -2.744753f, 14.638682f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.500000f, KeyframeAnimations.m_253186_(-23.350023f, -2.594447f, 13.837051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.533333f, KeyframeAnimations.m_253186_(-21.767864f, -2.418652f, 12.899476f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.566667f, KeyframeAnimations.m_253186_(-20.000000f, -2.222222f, 11.851852f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.600000f, KeyframeAnimations.m_253186_(-18.090122f, -2.010014f, 10.720073f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.700000f, KeyframeAnimations.m_253186_(-11.945380f, -1.327264f,  7.078744f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.766667f, KeyframeAnimations.m_253186_( -7.939918f, -0.882213f,  4.705137f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.800000f, KeyframeAnimations.m_253186_( -6.095585f, -0.677287f,  3.612198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.833333f, KeyframeAnimations.m_253186_( -4.415112f, -0.490568f,  2.616362f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.866667f, KeyframeAnimations.m_253186_( -2.942194f, -0.326910f,  1.743522f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.900000f, KeyframeAnimations.m_253186_( -1.720528f, -0.191170f,  1.019572f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.933333f, KeyframeAnimations.m_253186_( -0.793810f, -0.088201f,  0.470406f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.966667f, KeyframeAnimations.m_253186_( -0.205735f, -0.022859f,  0.121917f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.000000f, KeyframeAnimations.m_253186_( 0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/*
 * Builds one keyframe channel of a tidal cast animation for the part keyed "forearm_r" and adds it
 * to an AnimationDefinition.Builder supplied by the caller. The timeline runs from 0 to 4.0
 * seconds and starts and ends at (0, 0, 0). Every keyframe uses the same interpolation constant
 * f_232229_ and passes its three values through KeyframeAnimations.m_253186_, so the shape of the
 * motion is carried entirely by the numbers. The helper keeps no state of its own and only adds to
 * the builder the caller passes in.
 */
/**
 * The class is final and has no public members. Its only method is private and static, so the
 * channel can only be added from code inside this class, and there is no instance to construct or
 * set up first. A channel for another part would follow the same pattern: one builder call with a
 * part key, the target constant f_232251_ and a list of keyframes in ascending time order.
 */
    /**
     * Adds the right forearm rotation keyframes of the tidal cast animation to the builder.
     */
    private static void addTidalCastForearmRRotation(AnimationDefinition.Builder builder) {
        // The triples move in phases. Up to 0.7 s they keep one ratio: (-7.777778, -2.074074,
        // -1.555556) at 0.233333 s is (-30, -8, -6) at 0.7 s scaled by about 0.259. From 1.7 to
        // 2.1 s, y stays 49 above x and z stays 52 above x, as in (-64.5, -15.5, -12.5) at 1.9 s.
        // The values then drop from about (-65, -16, -13) at 2.133333 s to (-6.0026, 0, 0) by
        // 2.466667 s. After a second dip to about -23.95 near 3.37 s, they ease back to zero at
        // 4.0 s. Curved stretches step by 0.033333 s and straighter ones by 0.1 s.
        builder.m_232279_("forearm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.197603f, -0.052694f, -0.039521f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.764496f, -0.203866f, -0.152899f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.661808f, -0.443149f, -0.332362f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333f, KeyframeAnimations.m_253186_(-2.850664f, -0.760177f, -0.570133f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-4.292193f, -1.144585f, -0.858439f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-5.947522f, -1.586006f, -1.189504f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-7.777778f, -2.074074f, -1.555556f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-11.80758f, -3.148688f, -2.361516f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-18.19242f, -4.851312f, -3.638484f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-22.222221f, -5.925926f, -4.444444f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-24.052479f, -6.413994f, -4.810496f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-25.707808f, -6.855415f, -5.141561f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-27.149336f, -7.239823f, -5.429867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-28.338192f, -7.556851f, -5.667638f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-29.235504f, -7.796134f, -5.847101f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-29.802397f, -7.947306f, -5.960479f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-30.0f, -8.0f, -6.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-30.12264f, -8.025249f, -6.021642f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-30.47881f, -8.098578f, -6.084496f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-31.050882f, -8.216358f, -6.18545f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-31.821236f, -8.37496f, -6.321394f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667f, KeyframeAnimations.m_253186_(-32.772243f, -8.570756f, -6.489219f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-33.88628f, -8.800117f, -6.685814f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333f, KeyframeAnimations.m_253186_(-35.145725f, -9.059414f, -6.908069f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667f, KeyframeAnimations.m_253186_(-36.532948f, -9.345018f, -7.152873f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-38.030327f, -9.653302f, -7.417116f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333f, KeyframeAnimations.m_253186_(-39.620235f, -9.980636f, -7.697688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-43.007145f, -10.677941f, -8.295378f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-48.340866f, -11.776061f, -9.236623f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-53.55562f, -12.849687f, -10.156874f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667f, KeyframeAnimations.m_253186_(-56.731033f, -13.503448f, -10.717241f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-58.175537f, -13.800846f, -10.972153f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333f, KeyframeAnimations.m_253186_(-59.501072f, -14.07375f, -11.206072f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667f, KeyframeAnimations.m_253186_(-60.690014f, -14.318533f, -11.415885f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-61.724743f, -14.531564f, -11.598484f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333f, KeyframeAnimations.m_253186_(-62.587624f, -14.709217f, -11.750757f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-63.26104f, -14.847861f, -11.869596f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-63.727367f, -14.943869f, -11.951888f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.633333f, KeyframeAnimations.m_253186_(-63.96897f, -14.993612f, -11.994525f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-64.028f, -15.028f, -12.028f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-64.216f, -15.216f, -12.216f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-64.5f, -15.5f, -12.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-64.784f, -15.784f, -12.784f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-64.972f, -15.972f, -12.972f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.133333f, KeyframeAnimations.m_253186_(-64.99674f, -15.996741f, -12.996741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667f, KeyframeAnimations.m_253186_(-64.50672f, -15.866229f, -12.891311f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-60.890537f, -14.885569f, -12.094525f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.233333f, KeyframeAnimations.m_253186_(-54.50171f, -13.153005f, -10.686817f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.266667f, KeyframeAnimations.m_253186_(-46.220432f, -10.907236f, -8.86213f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-36.926926f, -8.386963f, -6.814407f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.333333f, KeyframeAnimations.m_253186_(-27.501383f, -5.830884f, -4.737593f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.366667f, KeyframeAnimations.m_253186_(-18.824017f, -3.4777f, -2.825631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-11.775033f, -1.566111f, -1.272465f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.433333f, KeyframeAnimations.m_253186_(-7.234636f, -0.334817f, -0.272038f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667f, KeyframeAnimations.m_253186_(-6.0026f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-6.088201f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.533333f, KeyframeAnimations.m_253186_(-6.278322f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-6.882213f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-8.010014f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.766667f, KeyframeAnimations.m_253186_(-8.647621f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-8.864715f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.866667f, KeyframeAnimations.m_253186_(-9.048889f, -0.013037f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-9.42f, -0.112f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.933333f, KeyframeAnimations.m_253186_(-10.111111f, -0.296296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.966667f, KeyframeAnimations.m_253186_(-11.068889f, -0.551704f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(-12.24f, -0.864f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.033333f, KeyframeAnimations.m_253186_(-13.571111f, -1.218963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-16.5f, -2.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.166667f, KeyframeAnimations.m_253186_(-19.428888f, -2.781037f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-20.76f, -3.136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.233333f, KeyframeAnimations.m_253186_(-21.93111f, -3.448296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.266667f, KeyframeAnimations.m_253186_(-22.88889f, -3.703704f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-23.58f, -3.888f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.333333f, KeyframeAnimations.m_253186_(-23.95111f, -3.986963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.366667f, KeyframeAnimations.m_253186_(-23.953472f, -3.992245f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253186_(-23.595812f, -3.932635f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.433333f, KeyframeAnimations.m_253186_(-22.917715f, -3.819619f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.466667f, KeyframeAnimations.m_253186_(-21.958023f, -3.659671f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-20.755575f, -3.459263f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.533333f, KeyframeAnimations.m_253186_(-19.349215f, -3.224869f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.566667f, KeyframeAnimations.m_253186_(-17.777779f, -2.962963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253186_(-16.080109f, -2.680018f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7f, KeyframeAnimations.m_253186_(-10.618116f, -1.769686f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.766667f, KeyframeAnimations.m_253186_(-7.057705f, -1.176284f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8f, KeyframeAnimations.m_253186_(-5.418298f, -0.90305f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.833333f, KeyframeAnimations.m_253186_(-3.924544f, -0.654091f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.866667f, KeyframeAnimations.m_253186_(-2.615283f, -0.435881f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9f, KeyframeAnimations.m_253186_(-1.529358f, -0.254893f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.933333f, KeyframeAnimations.m_253186_(-0.705609f, -0.117601f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.966667f, KeyframeAnimations.m_253186_(-0.182876f, -0.030479f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/*
 * Builds one keyframe channel for a part named "hand_r" and appends it to an
 * AnimationDefinition.Builder that the caller supplies. All of the data sits in a single private
 * static helper. The class keeps no state, so each call adds a newly built AnimationChannel and
 * keyframe array to whatever builder it is given. The channel spans 0 to 4 seconds, starts and
 * ends at (0, 0, 0), and uses the same interpolation constant on every keyframe. Clip length,
 * looping and the movement of other parts are not set here; they come from whoever builds the
 * definition.
 */
/**
 * Has no fields and no instance state, so one call cannot affect what another call adds. Each call
 * builds its own keyframe array instead of reusing a shared one.
 */
   /**
    * Adds the channel to the given builder and returns nothing, so the caller keeps the builder
    * and must still finish building it. The three values of each keyframe move in phases. First
    * comes a slow wind-up to about (20, -22, -3) by 2.133 s. Then the first value swings sharply
    * down to about -84 by 2.467 s and settles between about -75 and -84 until roughly 2.83 s.
    * Finally all values glide back to zero by 4 s. The second and third values lag behind the
    * first.
    */
   private static void addTidalCastHandRRotation(AnimationDefinition.Builder builder) {
      // Keyframes must stay in ascending time order, because sampling between neighbouring
      // keyframes depends on it; a keyframe inserted out of order would break playback. Spacing is
      // 1/30 s where values change quickly and 0.1 s where they change slowly. For example, from
      // 2.2 s to 2.233 s the first value drops from 12.756 to 1.495, about 11.3 in one step, while
      // from 1.8 s to 1.9 s it rises only 0.568. The third value holds exactly -3.0 from 1.7 s to
      // 2.133 s and is 0 from 2.467 s on; the second reaches 0 at 3.4 s. Since the first and last
      // keyframes are both (0, 0, 0), a restarted or looped clip shows no jump.
      builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.059281F, -0.079041F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(0.229349F, -0.305799F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.498542F, -0.664723F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(0.855199F, -1.140266F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.784257F, -2.379009F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.542274F, -4.723032F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.457726F, -7.276968F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(7.215743F, -9.620991F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(8.144801F, -10.859734F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(8.501458F, -11.335277F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(8.770651F, -11.694201F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(8.940719F, -11.920959F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(9.0F, -12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.733333F, KeyframeAnimations.m_253186_(9.032463F, -12.025249F, -0.010821F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(9.278175F, -12.216358F, -0.092725F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(10.028721F, -12.800117F, -0.342907F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1F, KeyframeAnimations.m_253186_(11.125674F, -13.653302F, -0.708558F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(12.443068F, -14.677941F, -1.147689F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(13.854935F, -15.776061F, -1.618312F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(15.235311F, -16.849688F, -2.078437F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(16.45823F, -17.800846F, -2.486077F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(17.397726F, -18.531565F, -2.799242F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.566667F, KeyframeAnimations.m_253186_(17.804394F, -18.84786F, -2.934798F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(17.927832F, -18.943869F, -2.975944F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(18.056F, -19.084F, -3.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(18.432F, -19.648F, -3.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(19.0F, -20.5F, -3.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2F, KeyframeAnimations.m_253186_(19.568F, -21.352F, -3.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(19.944F, -21.916F, -3.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.133333F, KeyframeAnimations.m_253186_(19.99348F, -21.990223F, -3.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.166667F, KeyframeAnimations.m_253186_(19.130486F, -21.849506F, -2.974918F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(12.756202F, -20.746265F, -2.791044F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.233333F, KeyframeAnimations.m_253186_(1.494535F, -18.79713F, -2.466189F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-13.102963F, -16.270641F, -2.045107F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(-29.484743F, -13.435333F, -1.572555F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.333333F, KeyframeAnimations.m_253186_(-46.09926F, -10.559744F, -1.093291F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.366667F, KeyframeAnimations.m_253186_(-61.394955F, -7.912412F, -0.652069F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(-73.82028F, -5.761874F, -0.293646F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.433333F, KeyframeAnimations.m_253186_(-81.82369F, -4.376669F, -0.062778F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-83.99179F, -4.000913F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(-83.721825F, -4.030908F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.533333F, KeyframeAnimations.m_253186_(-83.123825F, -4.097352F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.566667F, KeyframeAnimations.m_253186_(-82.27069F, -4.192145F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(-81.23531F, -4.307188F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(-77.76469F, -4.692812F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.733333F, KeyframeAnimations.m_253186_(-76.72931F, -4.807855F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.766667F, KeyframeAnimations.m_253186_(-75.876175F, -4.902648F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(-75.278175F, -4.969092F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.833333F, KeyframeAnimations.m_253186_(-75.00821F, -4.999087F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.866667F, KeyframeAnimations.m_253186_(-74.50129F, -4.96042F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(-72.58926F, -4.808671F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.933333F, KeyframeAnimations.m_253186_(-69.4424F, -4.558921F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.966667F, KeyframeAnimations.m_253186_(-65.271805F, -4.227921F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3F, KeyframeAnimations.m_253186_(-60.288555F, -3.832425F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.033333F, KeyframeAnimations.m_253186_(-54.703724F, -3.389184F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-48.728394F, -2.914952F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(-42.573647F, -2.42648F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.133333F, KeyframeAnimations.m_253186_(-36.45056F, -1.940521F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-30.57022F, -1.473827F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(-25.1437F, -1.043151F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.233333F, KeyframeAnimations.m_253186_(-20.382084F, -0.665245F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.266667F, KeyframeAnimations.m_253186_(-16.496449F, -0.356861F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3F, KeyframeAnimations.m_253186_(-13.697876F, -0.134752F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.333333F, KeyframeAnimations.m_253186_(-12.197448F, -0.01567F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4F, KeyframeAnimations.m_253186_(-11.797906F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.433333F, KeyframeAnimations.m_253186_(-11.458858F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.466667F, KeyframeAnimations.m_253186_(-10.979012F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5F, KeyframeAnimations.m_253186_(-10.377788F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.533333F, KeyframeAnimations.m_253186_(-9.674607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6F, KeyframeAnimations.m_253186_(-8.040055F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7F, KeyframeAnimations.m_253186_(-5.309058F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8F, KeyframeAnimations.m_253186_(-2.709149F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.866667F, KeyframeAnimations.m_253186_(-1.307642F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.764679F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.933333F, KeyframeAnimations.m_253186_(-0.352804F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.966667F, KeyframeAnimations.m_253186_(-0.091438F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
   }

/*
 * Adds keyframe channels for two model parts, "mantle_l" and "sash_l", to an
 * AnimationDefinition.Builder that the caller supplies. Each helper hands the builder one part
 * name and one AnimationChannel through m_232279_. The builder is the only state they share, and
 * it collects whatever is added to it. The two helpers write under different part names, so they
 * can be called in either order. Both channels use target f_232251_ and interpolation f_232229_ on
 * every key, and both run from timestamp 0 to 4 with all-zero arguments at each end, so each part
 * finishes with the same values it started with.
 */
/**
 * The class has only private static helpers and no fields, so it keeps no state between calls.
 * Every result goes into the builder argument. Calling one helper twice on the same builder passes
 * that builder the same part name twice, because nothing here checks what the builder already
 * holds.
 */
    /**
     * Builds the "mantle_l" channel from keys spaced 0.1 apart, with extra keys a third of that
     * spacing apart near sharp turns. Around 2.2 the first argument rises from 0.470861 at
     * 2.166667 to 0.519476 at 2.2 and falls back to 0.483081 at 2.233333, so the 2.166667 and
     * 2.233333 keys pin that brief peak in place. A second turn shows up the same way at 2.566667
     * and 2.6, where the first argument reaches -1.467992 and then -1.509068 before it climbs to
     * -1.286226 at 2.7. If a key is removed or moved in these short stretches, the turn is sampled
     * at different times and its peak value can change.
     */
    private static void addTidalCastMantleLRotation(AnimationDefinition.Builder builder) {
        // The keys must stay in ascending time order, and the zero keys at 0 and 4 must stay
        // matched, or the part will not end where it began. The second and third arguments at 1.0
        // and 3.0 are exact negatives of each other: (-0.650116, -1.013167) against (0.650116,
        // 1.013167). The first argument does not mirror this way: it is -0.716374 at 1.0 and
        // 0.047787 at 3.0. Any edit meant to keep that pairing has to change both keys. The
        // largest values of the second and third arguments come near 1.5 and 1.6, where the third
        // reaches -1.740077.
        builder.m_232279_("mantle_l",
            new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe((0f), KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.100000f), KeyframeAnimations.m_253186_(0.013596f, 0.005407f, 0.003258f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.200000f), KeyframeAnimations.m_253186_(0.042931f, 0.015656f, 0.004616f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.300000f), KeyframeAnimations.m_253186_(0.070098f, 0.021009f, -0.008534f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.400000f), KeyframeAnimations.m_253186_(0.077931f, 0.011626f, -0.047550f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.500000f), KeyframeAnimations.m_253186_(0.052044f, -0.021235f, -0.121117f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.600000f), KeyframeAnimations.m_253186_(-0.017424f, -0.084130f, -0.234091f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.700000f), KeyframeAnimations.m_253186_(-0.134545f, -0.180543f, -0.386721f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.800000f), KeyframeAnimations.m_253186_(-0.296929f, -0.310309f, -0.574351f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.900000f), KeyframeAnimations.m_253186_(-0.495737f, -0.469403f, -0.787623f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.000000f), KeyframeAnimations.m_253186_(-0.716374f, -0.650116f, -1.013167f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.100000f), KeyframeAnimations.m_253186_(-0.939794f, -0.841622f, -1.234729f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.200000f), KeyframeAnimations.m_253186_(-1.144306f, -1.030864f, -1.434617f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.300000f), KeyframeAnimations.m_253186_(-1.307689f, -1.203695f, -1.595333f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.400000f), KeyframeAnimations.m_253186_(-1.409426f, -1.346152f, -1.701238f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.500000f), KeyframeAnimations.m_253186_(-1.432816f, -1.445753f, -1.740077f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.600000f), KeyframeAnimations.m_253186_(-1.366785f, -1.492682f, -1.704230f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.700000f), KeyframeAnimations.m_253186_(-1.207177f, -1.480749f, -1.591547f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.800000f), KeyframeAnimations.m_253186_(-0.957428f, -1.408041f, -1.405698f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.900000f), KeyframeAnimations.m_253186_(-0.628528f, -1.277177f, -1.156001f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.000000f), KeyframeAnimations.m_253186_(-0.238277f, -1.095170f, -0.856720f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.100000f), KeyframeAnimations.m_253186_(0.190106f, -0.872879f, -0.525927f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.166667f), KeyframeAnimations.m_253186_(0.470861f, -0.709039f, -0.297911f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.200000f), KeyframeAnimations.m_253186_(0.519476f, -0.624119f, -0.184002f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.233333f), KeyframeAnimations.m_253186_(0.483081f, -0.537988f, -0.071198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.300000f), KeyframeAnimations.m_253186_(0.211096f, -0.364502f, 0.148059f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.400000f), KeyframeAnimations.m_253186_(-0.484675f, -0.110128f, 0.450398f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.500000f), KeyframeAnimations.m_253186_(-1.186842f, 0.123766f, 0.705924f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.566667f), KeyframeAnimations.m_253186_(-1.467992f, 0.261715f, 0.843667f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.600000f), KeyframeAnimations.m_253186_(-1.509068f, 0.324055f, 0.901680f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.700000f), KeyframeAnimations.m_253186_(-1.286226f, 0.480775f, 1.029814f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.800000f), KeyframeAnimations.m_253186_(-0.871042f, 0.587858f, 1.088066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.900000f), KeyframeAnimations.m_253186_(-0.390154f, 0.643499f, 1.079743f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.000000f), KeyframeAnimations.m_253186_(0.047787f, 0.650116f, 1.013167f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.100000f), KeyframeAnimations.m_253186_(0.340132f, 0.613924f, 0.900678f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.200000f), KeyframeAnimations.m_253186_(0.388476f, 0.544156f, 0.757283f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.300000f), KeyframeAnimations.m_253186_(0.159022f, 0.452017f, 0.599087f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.400000f), KeyframeAnimations.m_253186_(-0.035433f, 0.349483f, 0.441669f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.500000f), KeyframeAnimations.m_253186_(-0.143436f, 0.248052f, 0.298550f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.600000f), KeyframeAnimations.m_253186_(-0.176451f, 0.157587f, 0.179920f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.700000f), KeyframeAnimations.m_253186_(-0.151629f, 0.085347f, 0.091733f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.800000f), KeyframeAnimations.m_253186_(-0.092658f, 0.035322f, 0.035263f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.900000f), KeyframeAnimations.m_253186_(-0.029926f, 0.007911f, 0.007160f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((4.000000f), KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Builds the "sash_l" channel in the same shape as the mantle channel but with larger swings.
     * The first argument falls from -0.112223 at 2.2 to -4.926586 at 2.6 and climbs back to
     * -1.373796 by 3.0. That is a drop of about 4.8 in 0.4, far steeper than anywhere else in
     * either channel. This is why keys from 2.166667 to 2.633333 come every third of a tenth
     * instead of every tenth. A shorter dense run at 3.166667 marks the turn where the first
     * argument goes from -0.556998 at 3.1 up to -0.214825 at 3.2 and back down to -0.433246 at
     * 3.3.
     */
    private static void addTidalCastSashLRotation(AnimationDefinition.Builder builder) {
        // The third argument is mirrored around timestamp 2.0. It is exactly 0 at 2.0, and each
        // key before 2.0 is matched by the negated value at the same distance after it. For
        // example, -0.248754 at 1.9 pairs with 0.248754 at 2.1, -0.965685 at 1.5 pairs with
        // 0.965685 at 2.5, and -0.001541 at 0.1 pairs with 0.001541 at 3.9. The second argument
        // also flips sign between 1.0 and 3.0 (-1.194171 against 1.194171), but not at every pair.
        // An edit to the third argument on one side of 2.0 has to be copied, negated, to the other
        // side to keep this pattern. As with the mantle, the keys must stay in ascending time and
        // the all-zero keys at 0 and 4 must remain.
        builder.m_232279_("sash_l",
            new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe((0f), KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.100000f), KeyframeAnimations.m_253186_(0.024840f, 0.002192f, -0.001541f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.200000f), KeyframeAnimations.m_253186_(0.085374f, -0.000866f, -0.012099f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.300000f), KeyframeAnimations.m_253186_(0.158076f, -0.023216f, -0.039586f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.400000f), KeyframeAnimations.m_253186_(0.218248f, -0.076979f, -0.089806f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.500000f), KeyframeAnimations.m_253186_(0.242872f, -0.170816f, -0.165685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.600000f), KeyframeAnimations.m_253186_(0.213287f, -0.308739f, -0.266791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.700000f), KeyframeAnimations.m_253186_(0.117412f, -0.489394f, -0.389198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.800000f), KeyframeAnimations.m_253186_(-0.048700f, -0.705889f, -0.525731f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.900000f), KeyframeAnimations.m_253186_(-0.280146f, -0.946212f, -0.666544f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.000000f), KeyframeAnimations.m_253186_(-0.563378f, -1.194171f, -0.800000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.100000f), KeyframeAnimations.m_253186_(-0.877300f, -1.430805f, -0.913757f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.200000f), KeyframeAnimations.m_253186_(-1.195173f, -1.636107f, -0.995959f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.300000f), KeyframeAnimations.m_253186_(-1.487133f, -1.790906f, -1.036412f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.400000f), KeyframeAnimations.m_253186_(-1.723083f, -1.878719f, -1.027636f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.500000f), KeyframeAnimations.m_253186_(-1.875679f, -1.887397f, -0.965685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.600000f), KeyframeAnimations.m_253186_(-1.923105f, -1.810404f, -0.850651f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.700000f), KeyframeAnimations.m_253186_(-1.851388f, -1.647596f, -0.686799f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.800000f), KeyframeAnimations.m_253186_(-1.655984f, -1.405423f, -0.482328f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.900000f), KeyframeAnimations.m_253186_(-1.342517f, -1.096532f, -0.248754f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.000000f), KeyframeAnimations.m_253186_(-0.926555f, -0.738801f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.100000f), KeyframeAnimations.m_253186_(-0.432463f, -0.353894f, 0.248754f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.166667f), KeyframeAnimations.m_253186_(-0.100635f, -0.093852f, 0.407055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.200000f), KeyframeAnimations.m_253186_(-0.112223f, 0.034531f, 0.482328f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.233333f), KeyframeAnimations.m_253186_(-0.288822f, 0.160657f, 0.554347f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.266667f), KeyframeAnimations.m_253186_(-0.601829f, 0.283681f, 0.622647f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.300000f), KeyframeAnimations.m_253186_(-1.022646f, 0.402792f, 0.686799f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.400000f), KeyframeAnimations.m_253186_(-2.645698f, 0.729151f, 0.850651f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.466667f), KeyframeAnimations.m_253186_(-3.741322f, 0.914346f, 0.933113f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.500000f), KeyframeAnimations.m_253186_(-4.206839f, 0.995586f, 0.965685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.533333f), KeyframeAnimations.m_253186_(-4.578930f, 1.068685f, 0.992325f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.566667f), KeyframeAnimations.m_253186_(-4.828558f, 1.133312f, 1.012976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.600000f), KeyframeAnimations.m_253186_(-4.926586f, 1.189214f, 1.027636f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.633333f), KeyframeAnimations.m_253186_(-4.854363f, 1.236215f, 1.036355f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.700000f), KeyframeAnimations.m_253186_(-4.474079f, 1.303226f, 1.036412f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.800000f), KeyframeAnimations.m_253186_(-3.560258f, 1.337256f, 0.995959f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.900000f), KeyframeAnimations.m_253186_(-2.449321f, 1.297151f, 0.913757f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.000000f), KeyframeAnimations.m_253186_(-1.373796f, 1.194171f, 0.800000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.100000f), KeyframeAnimations.m_253186_(-0.556998f, 1.043706f, 0.666544f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.166667f), KeyframeAnimations.m_253186_(-0.263054f, 0.925800f, 0.572741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.200000f), KeyframeAnimations.m_253186_(-0.214825f, 0.863642f, 0.525731f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.300000f), KeyframeAnimations.m_253186_(-0.433246f, 0.672530f, 0.389198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.400000f), KeyframeAnimations.m_253186_(-0.602673f, 0.487746f, 0.266791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.500000f), KeyframeAnimations.m_253186_(-0.632458f, 0.323826f, 0.165685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.600000f), KeyframeAnimations.m_253186_(-0.553055f, 0.191129f, 0.089806f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.700000f), KeyframeAnimations.m_253186_(-0.401102f, 0.094964f, 0.039586f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.800000f), KeyframeAnimations.m_253186_(-0.221175f, 0.035256f, 0.012099f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.900000f), KeyframeAnimations.m_253186_(-0.066709f, 0.006792f, 0.001541f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((4.000000f), KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

/*
 * Holds fixed keyframe tables for a four-second motion of two model parts, "sash_r" and "tail_1",
 * and writes them into an AnimationDefinition.Builder that the caller supplies. Each private
 * static method adds one AnimationChannel to that builder. The class keeps no state of its own, so
 * the only shared object is the builder, which the caller owns and later builds. Both channels
 * start and end on an all-zero vector at times 0.0 and 4.0, so a looping playback returns to rest
 * without a jump at the seam.
 */
/**
 * Final and made only of static members, so there is nothing to construct or reset. Every call
 * with a builder writes the same literal keyframe data into it, and the output depends only on
 * which builder is passed. To change the motion, edit the Keyframe arrays themselves. Keep the
 * first and last entries of each array at zero so the start and end still match.
 */
    /**
     * Adds the "sash_r" channel, in which all three components change at once. The second
     * component rises to about 2.05 near 1.5 and falls to about -1.14 near 2.9. The first
     * component swings hardest, reaching its extreme of -5.557933 at 2.6. The values at 1.0 and
     * 3.0 share the same magnitudes in the second and third components with opposite signs
     * (1.096978 and 0.784053), so the sash mirrors itself across the middle of the cast. After 3.2
     * every component eases toward zero in shrinking steps, down to (-0.064082, -0.0094,
     * -0.003443) at 3.9.
     */
    private static void addTidalCastSashRRotation(AnimationDefinition.Builder body) {
        // Keyframes sit every 0.1 in ascending time, except between 2.1 and 2.7, where extra
        // entries such as 2.166667, 2.233333 and 2.466667 bring the spacing down to one thirtieth.
        // That is where the first component changes fastest: from -1.724267 at 2.3 to -3.350422 at
        // 2.4. A sparser table would blunt the peak at 2.6, and the curve would no longer reach
        // -5.557933. All entries use the same interpolation constant f_232229_. Any keyframe added
        // here should keep the array in ascending time order and reuse that constant to match its
        // neighbours.
        body.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.028622F, -0.005175F, -0.000423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.10218F, -0.011304F, 0.004460F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.198516F, -0.003918F, 0.023362F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.292648F, 0.030549F, 0.063459F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.359591F, 0.103076F, 0.129466F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.377195F, 0.220628F, 0.222964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.328697F, 0.385126F, 0.342043F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.204732F, 0.592932F, 0.481315F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.004597F, 0.834897F, 0.632284F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.263366F, 1.096978F, 0.784053F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.582306F, 1.361379F, 0.924296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.928283F, 1.608097F, 1.040397F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.272435F, 1.816736F, 1.120666F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.583673F, 1.968414F, 1.155483F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.83167F, 2.047567F, 1.138288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.989816F, 2.043496F, 1.066301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.037889F, 1.951484F, 0.940899F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.964145F, 1.773385F, 0.767628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.766643F, 1.517618F, 0.555821F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.453662F, 1.198564F, 0.317871F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.043162F, 0.835423F, 0.068229F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-0.753759F, 0.579836F, -0.097133F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.782144F, 0.450628F, -0.177798F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-0.972464F, 0.321663F, -0.256394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-1.296052F, 0.193823F, -0.332399F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.724267F, 0.067975F, -0.405319F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-3.350422F, -0.289367F, -0.601088F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-4.432663F, -0.503191F, -0.708627F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-4.887122F, -0.600773F, -0.754584F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.533333F, KeyframeAnimations.m_253186_(-5.24542F, -0.69138F, -0.795035F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.566667F, KeyframeAnimations.m_253186_(-5.478677F, -0.774533F, -0.829817F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-5.557933F, -0.849822F, -0.858821F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.633333F, KeyframeAnimations.m_253186_(-5.464731F, -0.916915F, -0.881989F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-5.03672F, -1.025567F, -0.91084F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-4.040366F, -1.123267F, -0.911816F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-2.839672F, -1.144551F, -0.866791F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.673807F, -1.096978F, -0.784053F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.772182F, -0.993063F, -0.674231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-0.427282F, -0.900316F, -0.591813F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.355706F, -0.848856F, -0.549188F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.513871F, -0.68223F, -0.420838F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.638866F, -0.511032F, -0.299982F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.640009F, -0.351307F, -0.195299F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.546012F, -0.215738F, -0.112572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.390352F, -0.112479F, -0.054231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.213445F, -0.044486F, -0.019256F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.064082F, -0.0094F, -0.003443F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the "tail_1" channel, in which only the first component ever changes; the second and
     * third are zero in every keyframe, so the tail moves in a single plane. The curve climbs
     * smoothly to 0.8 at 0.9 and then rises more slowly to a hold near 1.1 at 2.1. It then whips
     * through zero to -1.5 at 2.5, overshoots back to 0.35 at 3.2, and decays to 0.0 at 4.0. That
     * gives a wind-up, a strike and a settle.
     */
    private static void addTidalCastTail1Rotation(AnimationDefinition.Builder body) {
        // The denser entries at 2.133333 and 2.466667 frame the strike, where the value moves 2.6
        // units in 0.4 time, from 1.1 at 2.1 to -1.5 at 2.5. At its fastest it passes 0.69375 at
        // 2.2 and -0.2 at 2.3, so it crosses zero within one 0.1 step. Removing those extra points
        // would flatten the turn at each end of the swing. The settle after 3.2 is nearly
        // symmetric: the steps from 0.35 go 0.015039, 0.039648, 0.056055, 0.064258, then shrink in
        // mirror order to the last step, from 0.015039 at 3.9 to zero.
        body.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.027435F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.10096F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.207407F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.333608F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.466392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.592593F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.69904F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.772565F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.8F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.805903F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.822222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.846875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.877778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.912847F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.95F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.987153F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.022222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.053125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.077778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.094097F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.1F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.133333F, KeyframeAnimations.m_253186_(1.048843F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.69375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.2F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.09375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-1.448843F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.397522F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.133236F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.771866F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.378134F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.016764F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.247522F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.35F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.334961F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.295313F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.239258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.175F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.110742F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.054688F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.015039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

/*
 * Builds the keyframe channels for two bones, "tail_4" and "fin_l", of a single four-second
 * animation. Each private static method takes a caller-supplied AnimationDefinition.Builder and
 * registers one AnimationChannel on it through m_232279_, keyed by bone name. The caller therefore
 * owns the builder and decides when to finish it, and calling both methods on one builder puts
 * both bones into the same definition. Every keyframe uses target f_232251_ and interpolation
 * f_232229_. Each channel starts and ends at the triple (0, 0, 0), at 0.0 and 4.0 seconds, so both
 * bones finish where they began.
 */
/**
 * Has no fields and only static helpers, so nothing carries over between calls. The two channels
 * share one timing: a gradual build-up until about 2.1 to 2.3 seconds, a fast reversal within the
 * next 0.4 seconds, then a damped return to zero by 4.0. When changing either channel, keep its
 * first and last keyframes at 0.0 and 4.0 seconds with zero values. Otherwise that bone will end
 * on a different value from the other while the overall length stays the same.
 */
    /**
     * Adds the rotation channel of the "tail_4" bone for the tidal cast, from 0 to 4 seconds.
     */
    private static void addTidalCastTail4Rotation(AnimationDefinition.Builder builder) {
        // Only the first component of each triple moves; the other two stay 0.0. It rises from 0.0
        // to a peak of 4.395166 at 2.3 s, then falls to -5.998873 at 2.7 s. That is a change of
        // about 10.39 in 0.4 s, which is why keyframes there are spaced about 1/30 s apart
        // (2.333333, 2.366667, ...) instead of the 0.1 s used elsewhere. Afterwards it passes
        // almost through zero (-0.002823 at 3.2 s), overshoots to 1.399715 at 3.4 s and eases back
        // to 0.0 at 4.0 s. Keep timestamps ascending, since values between them come from the
        // neighbouring pair.
        builder.m_232279_("tail_4",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.07519F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.281264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.588972F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.969067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.392303F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.829432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.251205F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.628376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.931697F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(3.131921F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(3.200062F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(3.225955F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.293097F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.393156F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(3.517798F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(3.658691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(3.8075F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(3.955892F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(4.095535F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(4.218094F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(4.315236F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(4.378628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(4.395166F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.333333F, KeyframeAnimations.m_253186_(4.131765F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.366667F, KeyframeAnimations.m_253186_(3.518087F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.626353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.433333F, KeyframeAnimations.m_253186_(1.528786F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.994959F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.566667F, KeyframeAnimations.m_253186_(-3.475371F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-4.518772F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.633333F, KeyframeAnimations.m_253186_(-5.334672F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.666667F, KeyframeAnimations.m_253186_(-5.850851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-5.998873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.733333F, KeyframeAnimations.m_253186_(-5.935856F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-5.55045F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.833333F, KeyframeAnimations.m_253186_(-5.247239F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-4.467742F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-3.00964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.435036F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.002823F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.266667F, KeyframeAnimations.m_253186_(0.745031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.028107F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.366667F, KeyframeAnimations.m_253186_(1.364611F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.399715F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.28813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.02671F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.691323F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.357831F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.102102F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Adds the rotation channel of the "fin_l" bone for the tidal cast, from 0 to 4 seconds.
     */
    private static void addTidalCastFinLRotation(AnimationDefinition.Builder builder) {
        // From 0.0 to 0.8 s only the first and third components move, keeping a 2:5 ratio: -1.0
        // and -2.5 at 0.4 s, and -2.0 and -5.0 at 0.8 s. The second component then grows to
        // 1.991973 at 2.1 s and is back to 0.0 at 2.5 s, where it stays. The swing from about
        // (-4.99, 1.99, -8.98) at 2.1 s to (4.0, 0.0, 4.0) at 2.5 s is sampled mostly every 1/30
        // s. After the low point of (-2.0, 0.0, -3.0) at 3.1 s, the first and third components
        // keep a 2:3 ratio until they reach zero. For example, they are -1.481481 and -2.222222 at
        // 3.4 s.
        builder.m_232279_("fin_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.085938F, 0.0F, -0.214844F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.3125F, 0.0F, -0.78125F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.632812F, 0.0F, -1.582031F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.367188F, 0.0F, -3.417969F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.6875F, 0.0F, -4.21875F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.914062F, 0.0F, -4.785156F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, -5.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.046944F, 0.031296F, -5.062592F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.178022F, 0.118681F, -5.237362F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.378601F, 0.252401F, -5.504801F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.63405F, 0.4227F, -5.8454F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.929736F, 0.619824F, -6.239648F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.251029F, 0.834019F, -6.668038F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.583295F, 1.05553F, -7.11106F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.911904F, 1.274602F, -7.549205F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.222222F, 1.481481F, -7.962963F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.499619F, 1.666413F, -8.332825F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.729462F, 1.819641F, -8.639283F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-4.897119F, 1.931413F, -8.862826F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-4.987959F, 1.991973F, -8.983946F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-4.940719F, 1.986826F, -8.914372F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-4.501458F, 1.889213F, -8.279883F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-3.712342F, 1.713854F, -7.14005F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-2.666667F, 1.481481F, -5.62963F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.457726F, 1.212828F, -3.883382F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.366667F, KeyframeAnimations.m_253186_(1.076774F, 0.649606F, -0.222438F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.215743F, 0.396501F, 1.422741F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.433333F, KeyframeAnimations.m_253186_(3.144801F, 0.190044F, 2.764712F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.466667F, KeyframeAnimations.m_253186_(3.770651F, 0.050966F, 3.668718F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 4.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.533333F, KeyframeAnimations.m_253186_(3.946502F, 0.0F, 3.937586F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.566667F, KeyframeAnimations.m_253186_(3.794239F, 0.0F, 3.759945F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(3.555556F, 0.0F, 3.481481F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.633333F, KeyframeAnimations.m_253186_(3.242798F, 0.0F, 3.116598F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.444444F, 0.0F, 2.185185F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.0F, 0.0F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.444444F, 0.0F, -1.185185F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.966667F, KeyframeAnimations.m_253186_(-1.242798F, 0.0F, -2.116598F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.555556F, 0.0F, -2.481481F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.033333F, KeyframeAnimations.m_253186_(-1.794239F, 0.0F, -2.759945F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-1.946502F, 0.0F, -2.937586F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.931413F, 0.0F, -2.897119F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-1.747599F, 0.0F, -2.621399F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.481481F, 0.0F, -2.222222F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-1.165981F, 0.0F, -1.748971F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.834019F, 0.0F, -1.251029F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.518519F, 0.0F, -0.777778F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.252401F, 0.0F, -0.378601F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.068587F, 0.0F, -0.102881F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

/*
 * Two private helpers each add one named channel to a caller-supplied AnimationDefinition.Builder:
 * "fluke_l" and "fin_r". Each channel is a fixed table of keyframes spanning 0.0 to 4.0, and each
 * keyframe has a time, a three-component value built by KeyframeAnimations.m_253186_ and the
 * interpolation f_232229_. Both channels start and end at (0, 0, 0). Each builds slowly to an
 * extreme near time 2.1, swings fast across zero to an opposite peak, then eases back to rest by
 * 4.0. The helpers share no state, so they can be called in either order on the same builder.
 */
/**
 * Builds the keyframe channels of the tidal cast animation.
 */
	/**
	 * Writes the "fluke_l" channel into the given builder through m_232279_; nothing is returned,
	 * and a null builder fails on the first call. The Y component is 0.0 in every keyframe, so
	 * only X and Z move. From 0.0 to 1.0, X and Z follow the ease curve 3t²−2t³ scaled to −2. At
	 * 0.1, t=0.1 gives 0.03−0.002=0.028, and ×(−2)=−0.056. At 0.5 the curve gives half of the
	 * target, −1.0. After 1.0, Z pulls ahead of X, reaching about (−3.989, 0, −4.983) at 2.1.
	 */
	private static void addTidalCastFlukeLRotation(AnimationDefinition.Builder builder) {
		// Keyframes are listed in ascending time, and each pairs with the next one in the list, so
		// a new keyframe must be inserted in time order. Spacing narrows from 0.1 to about 1/30
		// between 2.166667 and 2.6, where the values fall from about (−3.96, 0, −4.97) to a peak
		// of (5.0, 0, 2.0); the extra samples follow that fast swing. From 3.2 to 4.0, Z is
		// already 0 and X eases from −1.0 to 0 on the same curve. At 3.3, t=0.125 leaves
		// 1−0.042969, giving −0.957031, and at 3.6 the midpoint is −0.5.
		builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.056F, 0.0F, -0.056F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.208F, 0.0F, -0.208F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.432F, 0.0F, -0.432F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.704F, 0.0F, -0.704F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.296F, 0.0F, -1.296F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.568F, 0.0F, -1.568F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.792F, 0.0F, -1.792F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.944F, 0.0F, -1.944F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.042739F, 0.0F, -2.064108F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.160434F, 0.0F, -2.240651F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.337306F, 0.0F, -2.505959F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.557574F, 0.0F, -2.836361F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.805457F, 0.0F, -3.208186F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.065176F, 0.0F, -3.597764F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.32095F, 0.0F, -3.981425F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F, KeyframeAnimations.m_253186_(-3.556998F, 0.0F, -4.335498F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F, KeyframeAnimations.m_253186_(-3.757541F, 0.0F, -4.636311F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.906797F, 0.0F, -4.860196F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.988987F, 0.0F, -4.98348F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-3.963877F, 0.0F, -4.971905F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F, KeyframeAnimations.m_253186_(-3.691358F, 0.0F, -4.759945F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-3.188386F, 0.0F, -4.368745F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-2.498857F, 0.0F, -3.832444F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.666667F, 0.0F, -3.185185F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.246914F, 0.0F, -0.919067F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.466667F, KeyframeAnimations.m_253186_(3.097851F, 0.0F, 0.520551F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F, KeyframeAnimations.m_253186_(3.864198F, 0.0F, 1.116598F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.533333F, KeyframeAnimations.m_253186_(4.465935F, 0.0F, 1.584616F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.566667F, KeyframeAnimations.m_253186_(4.859168F, 0.0F, 1.890464F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 2.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.633333F, KeyframeAnimations.m_253186_(4.946502F, 0.0F, 1.982167F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.555556F, 0.0F, 1.851852F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.733333F, KeyframeAnimations.m_253186_(4.242798F, 0.0F, 1.747599F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F, KeyframeAnimations.m_253186_(3.444444F, 0.0F, 1.481481F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.9F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 1.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.555556F, 0.0F, 0.518519F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-0.242798F, 0.0F, 0.252401F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.555556F, 0.0F, 0.148148F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-0.946502F, 0.0F, 0.017833F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.957031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.84375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.683594F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.316406F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.15625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.042969F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
		));
	}

	/**
	 * Writes the "fin_r" channel into the given builder through m_232279_, in the same pattern as
	 * the fluke channel but with its own values. From 0.0 to 0.8 it eases from rest to (−2, 0, 5).
	 * At 0.4, t=0.5 gives half of that, (−1, 0, 2.5). At 0.1, t=0.125 gives 0.042969, so X is
	 * −0.085938 and Z is 0.214844. Y is nonzero only from 0.9 to 2.466667, bottoming near −1.992
	 * at 2.1. Y is exactly 0 again from 2.5 onward.
	 */
	private static void addTidalCastFinRRotation(AnimationDefinition.Builder builder) {
		// The extreme near 2.1 is about (−4.988, −1.992, 8.984). X and Z then swing past zero to
		// the opposite peak (4.0, 0, −4.0) at 2.5, sampled about every 1/30 while changing
		// fastest. They rebound through (1.0, 0, −0.5) at 2.8 to a smaller counter-peak of (−2, 0,
		// 3) at 3.1. The last stretch eases back to rest on the 3t²−2t³ curve. At 3.4, t=1/3 gives
		// about 0.259, and (1−0.259)×(−2, 3) yields (−1.481, 0, 2.222). The final keyframe at 4.0
		// returns to (0, 0, 0), matching 0.0, so the end pose equals the start pose.
		builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.085938F, 0.0F, 0.214844F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.3125F, 0.0F, 0.78125F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.632812F, 0.0F, 1.582031F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 2.5F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.367188F, 0.0F, 3.417969F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.6875F, 0.0F, 4.21875F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.914062F, 0.0F, 4.785156F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, 5.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.046944F, -0.031296F, 5.062592F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.178022F, -0.118681F, 5.237362F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.378601F, -0.252401F, 5.504801F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.63405F, -0.4227F, 5.8454F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.929736F, -0.619824F, 6.239648F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.251029F, -0.834019F, 6.668038F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.583295F, -1.05553F, 7.11106F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.911904F, -1.274602F, 7.549205F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.222222F, -1.481481F, 7.962963F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.499619F, -1.666413F, 8.332825F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.729462F, -1.819641F, 8.639283F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F, KeyframeAnimations.m_253186_(-4.897119F, -1.931413F, 8.862826F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F, KeyframeAnimations.m_253186_(-4.987959F, -1.991973F, 8.983946F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-4.940719F, -1.986826F, 8.914372F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F, KeyframeAnimations.m_253186_(-4.501458F, -1.889213F, 8.279883F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-3.712342F, -1.713854F, 7.14005F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-2.666667F, -1.481481F, 5.62963F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.457726F, -1.212828F, 3.883382F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.366667F, KeyframeAnimations.m_253186_(1.076774F, -0.649606F, 0.222438F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.215743F, -0.396501F, -1.422741F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.433333F, KeyframeAnimations.m_253186_(3.144801F, -0.190044F, -2.764712F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.466667F, KeyframeAnimations.m_253186_(3.770651F, -0.050966F, -3.668718F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F, KeyframeAnimations.m_253186_(4.0F, 0.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.533333F, KeyframeAnimations.m_253186_(3.946502F, 0.0F, -3.937586F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.566667F, KeyframeAnimations.m_253186_(3.794239F, 0.0F, -3.759945F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F, KeyframeAnimations.m_253186_(3.555556F, 0.0F, -3.481481F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.633333F, KeyframeAnimations.m_253186_(3.242798F, 0.0F, -3.116598F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.444444F, 0.0F, -2.185185F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.0F, 0.0F, -0.5F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.444444F, 0.0F, 1.185185F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.966667F, KeyframeAnimations.m_253186_(-1.242798F, 0.0F, 2.116598F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.555556F, 0.0F, 2.481481F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.033333F, KeyframeAnimations.m_253186_(-1.794239F, 0.0F, 2.759945F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-1.946502F, 0.0F, 2.937586F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.1F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.931413F, 0.0F, 2.897119F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.3F, KeyframeAnimations.m_253186_(-1.747599F, 0.0F, 2.621399F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.481481F, 0.0F, 2.222222F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.5F, KeyframeAnimations.m_253186_(-1.165981F, 0.0F, 1.748971F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.834019F, 0.0F, 1.251029F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.518519F, 0.0F, 0.777778F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.252401F, 0.0F, 0.378601F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.068587F, 0.0F, 0.102881F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
		));
	}

/*
 * Builds two keyframe channels and attaches them to an AnimationDefinition.Builder supplied by the
 * caller: one for the part named "fluke_r" and one for "weapon_root". Each private static helper
 * takes the builder and creates one AnimationChannel from a fixed, ascending list of Keyframe
 * objects. It passes that channel and the part name to builder.m_232279_ and returns nothing, so
 * the builder is the only state either helper touches. Both channels span 0 to 4.0 seconds, so
 * they share one timeline when added to the same definition. The class has no fields, and neither
 * helper reads anything the other writes.
 */
/**
 * Helper methods that add keyframe channels for the tidal cast pose, covering
 * the right fluke rotation and the weapon root scale, to an animation builder.
 */
    /**
     * Adds the fluke_r channel to the given builder in place. A null builder throws
     * NullPointerException at the m_232279_ call, before any channel is added. Keyframes are
     * spaced 0.1 s apart, except from about 2.13 s to 3.2 s, where the gap drops to about 0.033 s.
     * That is where the first component changes fastest: for example, it goes from -1.666667 at
     * 2.3 s to 1.246914 at 2.4 s. Any keyframe inserted here must keep the times in ascending
     * order, as the existing list does.
     */
    private static void addTidalCastFlukeRRotation(AnimationDefinition.Builder builder) {
        // Every keyframe uses the Targets constant f_232251_ and the interpolation constant
        // f_232229_. Its value is m_253186_ applied to three floats, and the middle one is always
        // 0. From 0 to 1.0 s, the first and third components mirror each other as -v and v, with v
        // = 2(3t² − 2t³). For example, t = 0.1 gives 2(0.03 − 0.002) = 0.056, and t = 0.5 gives
        // 1.0. They then peak near (-3.99, 4.98) at 2.1 s, swing to (5, -2) at 2.6 s and reach
        // (-1, 0) at 3.2 s. From there the first component eases to 0 by 4.0 s along the same
        // cubic. At 3.3 s, t = 0.125 gives s ≈ 0.042969, and -(1 − s) = -0.957031. That ending
        // matches the first keyframe's (0, 0, 0).
        builder.m_232279_(
                "fluke_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.000F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.056F, 0.000F, 0.056F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.208F, 0.000F, 0.208F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.432F, 0.000F, 0.432F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.704F, 0.000F, 0.704F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.000F, 0.000F, 1.000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.296F, 0.000F, 1.296F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.568F, 0.000F, 1.568F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.792F, 0.000F, 1.792F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.944F, 0.000F, 1.944F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.000F, 0.000F, 2.000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.042739F, 0.000F, 2.064108F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.160434F, 0.000F, 2.240651F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.337306F, 0.000F, 2.505959F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.557574F, 0.000F, 2.836361F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.805457F, 0.000F, 3.208186F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.065176F, 0.000F, 3.597764F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.320950F, 0.000F, 3.981425F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-3.556998F, 0.000F, 4.335498F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-3.757541F, 0.000F, 4.636311F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.906797F, 0.000F, 4.860196F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.988987F, 0.000F, 4.983480F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-3.963877F, 0.000F, 4.971905F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-3.691358F, 0.000F, 4.759945F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-3.188386F, 0.000F, 4.368745F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-2.498857F, 0.000F, 3.832444F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.666667F, 0.000F, 3.185185F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.246914F, 0.000F, 0.919067F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.466667F, KeyframeAnimations.m_253186_(3.097851F, 0.000F, -0.520551F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(3.864198F, 0.000F, -1.116598F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.533333F, KeyframeAnimations.m_253186_(4.465935F, 0.000F, -1.584616F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.566667F, KeyframeAnimations.m_253186_(4.859168F, 0.000F, -1.890464F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(5.000000F, 0.000F, -2.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.633333F, KeyframeAnimations.m_253186_(4.946502F, 0.000F, -1.982167F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.555556F, 0.000F, -1.851852F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.733333F, KeyframeAnimations.m_253186_(4.242798F, 0.000F, -1.747599F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(3.444444F, 0.000F, -1.481481F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(2.000000F, 0.000F, -1.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.555556F, 0.000F, -0.518519F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-0.242798F, 0.000F, -0.252401F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.555556F, 0.000F, -0.148148F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-0.946502F, 0.000F, -0.017833F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.000000F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.957031F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.843750F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.683594F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.500000F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.316406F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.156250F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.042969F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.000000F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }


    /**
     * Adds the weapon_root channel to the given builder in place, with the Targets constant
     * f_232252_. As with the fluke helper, a null builder throws NullPointerException before
     * anything is added. The keyframes run from 0 to 4.0 s in fixed 0.1 s steps, 41 in all, so
     * this channel ends at the same time as the fluke_r channel.
     */
    private static void addTidalCastWeaponRootScale(AnimationDefinition.Builder builder) {
        // Every keyframe passes the same double triple (0.00, 0.00, 0.00) to m_253004_ and uses
        // the interpolation constant f_232229_. Because all neighbouring values are identical,
        // blending between any two keyframes yields that same triple. The channel therefore stays
        // flat for the whole 4 s, and the many intermediate keyframes do not change the result. To
        // give this part motion, change the triples at the chosen times and keep the times
        // ascending.
        builder.m_232279_(
                "weapon_root",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }
}
