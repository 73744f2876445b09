package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds idle animations for the female Jiaoren model.
 * Includes the left and right sash rotation channels.
 */
public final class JiaorenFemaleIdleAnimations {

    /**
     * Adds one channel for "sash_l" to the builder it is given and returns nothing, so the result
     * exists only inside that builder. A null builder fails with a NullPointerException on the
     * first call, because nothing is checked beforehand. Building the key list fresh on each call
     * means every builder gets its own channel object.
     */
    private static void addIdleSashLRotation(AnimationDefinition.Builder b) {
        // Forty-nine keys run from 0.0 to 4.8 in even 0.1 steps, in ascending time order, and all
        // use the same interpolation constant. The first and last keys are both (0, 0, 0), so the
        // channel ends where it began and a repeat of the clip starts with no jump. Changing the
        // last key's time or value breaks that match. Between the ends the values do not peak
        // together. The first value dips to its lowest, -2.407312, at 1.9, turns positive between
        // 3.7 and 3.8, and peaks at 0.292329 at 4.3. The second value peaks at 0.757453 at 1.4 and
        // bottoms out at -0.411694 at 3.8. The third value bottoms out at -0.875317 at 1.5 and
        // tops out at 0.38465 at 3.9.
        b.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.118581F, 0.074426F, -0.077839F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.253227F, 0.150537F, -0.158544F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.401635F, 0.227031F, -0.240734F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.561264F, 0.302597F, -0.323003F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.729383F, 0.375945F, -0.403942F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.903117F, 0.445817F, -0.482168F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.079492F, 0.51102F, -0.556342F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.255491F, 0.570437F, -0.625194F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.428102F, 0.623052F, -0.687547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.594372F, 0.667964F, -0.742333F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.751455F, 0.704405F, -0.788615F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.896665F, 0.731751F, -0.825602F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.027516F, 0.749535F, -0.85266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.14177F, 0.757453F, -0.869327F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.237471F, 0.755368F, -0.875317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.312983F, 0.743316F, -0.870528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.367012F, 0.721504F, -0.855041F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.398636F, 0.690306F, -0.829122F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.407312F, 0.650253F, -0.793215F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.392892F, 0.602033F, -0.747933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.355624F, 0.54647F, -0.694051F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.296144F, 0.484515F, -0.632492F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.21547F, 0.417227F, -0.564308F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.114983F, 0.345759F, -0.490667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.996402F, 0.271332F, -0.412828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.861755F, 0.195221F, -0.332123F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.713348F, 0.118728F, -0.249933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.553719F, 0.043161F, -0.167664F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.385599F, -0.030186F, -0.086725F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.211865F, -0.100059F, -0.008499F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.03549F, -0.165261F, 0.065675F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.859491F, -0.224678F, 0.134527F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.686881F, -0.277293F, 0.196879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.520611F, -0.322205F, 0.251666F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.363527F, -0.358646F, 0.297948F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.218318F, -0.385993F, 0.334935F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.087467F, -0.403777F, 0.361993F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.026787F, -0.411694F, 0.37866F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.122488F, -0.409609F, 0.38465F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.198F, -0.397558F, 0.37986F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.25203F, -0.375746F, 0.364374F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.283653F, -0.344547F, 0.338455F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.292329F, -0.304495F, 0.302548F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.27791F, -0.256274F, 0.257266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.240641F, -0.200711F, 0.203384F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.181161F, -0.138756F, 0.141825F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.100487F, -0.071468F, 0.073641F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same contract as the left-sash method: it writes one channel under "sash_r" into the given
     * builder and returns nothing. Its key times and its zero first and last keys match the left
     * channel exactly, so both sashes reach 4.8 at the same moment and return to rest together.
     * Changing the spacing or count of keys in only one of the two methods breaks that match.
     */
    private static void addIdleSashRRotation(AnimationDefinition.Builder b) {
        // The right channel mirrors the left one key for key. The first value is the same, and the
        // second and third values have their signs flipped. For example, at 1.4 the left sash has
        // (-2.14177, 0.757453, -0.869327) and this one has (-2.14177, -0.757453, 0.869327). Any
        // edit to one channel needs the same edit here, with those signs, or the two sashes stop
        // moving as a pair.
        b.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.118581F, -0.074426F, 0.077839F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.253227F, -0.150537F, 0.158544F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.401635F, -0.227031F, 0.240734F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.561264F, -0.302597F, 0.323003F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.729383F, -0.375945F, 0.403942F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.903117F, -0.445817F, 0.482168F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.079492F, -0.51102F, 0.556342F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.255491F, -0.570437F, 0.625194F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.428102F, -0.623052F, 0.687547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.594372F, -0.667964F, 0.742333F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.751455F, -0.704405F, 0.788615F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.896665F, -0.731751F, 0.825602F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.027516F, -0.749535F, 0.85266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.14177F, -0.757453F, 0.869327F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.237471F, -0.755368F, 0.875317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.312983F, -0.743316F, 0.870528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.367012F, -0.721504F, 0.855041F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.398636F, -0.690306F, 0.829122F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.407312F, -0.650253F, 0.793215F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.392892F, -0.602033F, 0.747933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.355624F, -0.54647F, 0.694051F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.296144F, -0.484515F, 0.632492F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.21547F, -0.417227F, 0.564308F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.114983F, -0.345759F, 0.490667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.996402F, -0.271332F, 0.412828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.861755F, -0.195221F, 0.332123F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.713348F, -0.118728F, 0.249933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.553719F, -0.043161F, 0.167664F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.385599F, 0.030186F, 0.086725F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.211865F, 0.100059F, 0.008499F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.03549F, 0.165261F, -0.065675F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.859491F, 0.224678F, -0.134527F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.686881F, 0.277293F, -0.196879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.520611F, 0.322205F, -0.251666F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.363527F, 0.358646F, -0.297948F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.218318F, 0.385993F, -0.334935F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.087467F, 0.403777F, -0.361993F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.026787F, 0.411694F, -0.37866F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.122488F, 0.409609F, -0.38465F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.198F, 0.397558F, -0.37986F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.25203F, 0.375746F, -0.364374F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.283653F, 0.344547F, -0.338455F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.292329F, 0.304495F, -0.302548F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.27791F, 0.256274F, -0.257266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.240641F, 0.200711F, -0.203384F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.181161F, 0.138756F, -0.141825F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.100487F, 0.071468F, -0.073641F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
