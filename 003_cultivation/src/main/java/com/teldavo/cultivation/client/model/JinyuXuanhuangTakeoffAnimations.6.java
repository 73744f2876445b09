package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that each add one takeoff rotation channel, with its keyframes,
// to a given animation builder for the tail segments of the model.
public final class JinyuXuanhuangTakeoffAnimations {

    /**
     * Adds the channel for "tail_3" to the builder passed in. It writes only to that builder and
     * keeps no state, so calling it twice on one builder adds the same keyframes twice.
     */
    private static void addTakeoffTail3Rotation(AnimationDefinition.Builder builder) {
        // Keyframe times must stay in ascending order, from 0.0 to 2.4. A new keyframe has to be
        // inserted at its place in time, not appended. From 0.9 on, the curve repeats every 1.3 s:
        // the keyframes at 2.2, 2.3 and 2.4 copy those at 0.9, 1.0 and 1.1, for example (1.63554,
        // 1.56665, 0.0) at both 0.9 and 2.2. If one of a pair is edited, edit its twin too, or the
        // second swing drifts from the first. In the first four keyframes the first and third
        // values are equal and opposite (0.39563 and -0.39563 at 0.0) and shrink toward zero by
        // 0.3. The third value reaches 0.0 at 0.9 and stays there to the end. The last keyframe
        // does not equal the first, so the channel ends on the value held at 1.1, not the value at
        // 0.0.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.32019F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.23687F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.14772F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.03675F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.00962F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0539F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.33233F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.01577F, 1.31190F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.76667F, KeyframeAnimations.m_253186_(1.45779F, 1.67400F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.61413F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.71279F, 1.72343F, 0.00380F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.54905F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.28279F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.72267F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.43333F, KeyframeAnimations.m_253186_(-1.78408F, -1.98858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.76790F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.40813F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.72577F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.12285F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.94333F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.54771F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.06667F, KeyframeAnimations.m_253186_(1.75909F, 1.99930F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.79752F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Adds the channel for "tail_tip_3". Its values track those of "tail_3", so an edit to one
     * channel usually needs the matching edit in the other.
     */
    private static void addTakeoffTailTip3Rotation(AnimationDefinition.Builder builder) {
        // At every time both channels share, the second and third values equal those of "tail_3".
        // Only the first value differs. It starts at about twice the "tail_3" value (0.79126
        // against 0.39563 at 0.0). Later the ratio is smaller (2.72590 against 1.63554 at 0.9,
        // about 1.67). This channel also has extra keyframes that "tail_3" lacks, such as 0.46667,
        // 0.83333 and 1.36667, which give its larger swing a finer curve. The same 1.3 s repeat
        // holds here: 2.2, 2.23333, 2.3 and 2.4 copy 0.9, 0.93333, 1.0 and 1.1, and times must
        // stay ascending.
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.79126F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.64039F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.47375F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.29544F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.07913F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-0.04605F, 0.30925F, 0.00692F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.02672F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.07242F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.52882F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.67068F, 1.31190F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.76667F, KeyframeAnimations.m_253186_(2.41589F, 1.67400F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.68130F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.83333F, KeyframeAnimations.m_253186_(2.83448F, 1.79086F, 0.01351F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(2.85339F, 1.72343F, 0.00380F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.72590F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.93333F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.91508F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.13799F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.36667F, KeyframeAnimations.m_253186_(-2.69442F, -1.95383F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.87111F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-2.99882F, -1.92858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.94650F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-2.81789F, -1.66163F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.34688F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.20962F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.20476F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.57222F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.96667F, KeyframeAnimations.m_253186_(2.30043F, 1.79481F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.57951F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.06667F, KeyframeAnimations.m_253186_(2.93181F, 1.99930F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.99586F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.13333F, KeyframeAnimations.m_253186_(2.98234F, 1.87973F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.72590F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.23333F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Adds the channel for "tail_4". Unlike "tail_tip_3", its values are not tied to "tail_3", so
     * the two can be edited on their own.
     */
    private static void addTakeoffTail4Rotation(AnimationDefinition.Builder builder) {
        // Keep times ascending from 0.0 to 2.4. Here too, 2.2, 2.3 and 2.4 copy 0.9, 1.0 and 1.1,
        // for example (1.79768, 1.86408, 0.0) at both 0.9 and 2.2, so the swing repeats every 1.3
        // s. As in "tail_3", the opening keyframes have equal and opposite first and third values
        // (0.49151 and -0.49151 at 0.0). These start larger than the "tail_3" values at the same
        // times. The third value settles at 0.0 from 0.9 on. The second value ranges from about
        // -1.99898 at 1.46667 to 1.99764 at 2.13333.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.49151F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.43163F, 1.02640F, -0.43163F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.36112F, 0.95188F, -0.36112F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.28172F, 0.85392F, -0.28172F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.16090F, 0.69651F, -0.19083F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.01558F, 0.49173F, -0.08520F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.03402F, 0.54991F, -0.02751F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.13878F, 0.66122F, -0.00597F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.74183F, 1.24300F, 0.02508F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.47652F, 1.82404F, 0.01529F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.76767F, 1.93549F, 0.00248F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.12596F, -0.49474F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.72292F, -1.33863F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.40619F, -1.87586F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-1.68966F, -1.99898F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.76731F, -1.98335F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.72357F, -1.63648F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.28498F, -0.91471F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.55201F, 0.01661F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.30741F, 0.94412F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.09641F, 1.65535F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.63424F, 1.98735F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.13333F, KeyframeAnimations.m_253186_(1.73410F, 1.99764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }
}
