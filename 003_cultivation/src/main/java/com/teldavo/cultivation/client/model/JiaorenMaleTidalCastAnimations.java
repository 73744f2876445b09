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
}
