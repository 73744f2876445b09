/*
 * Builds one fixed keyframe clip when the class loads. createDeath makes a builder with
 * AnimationDefinition.Builder.m_232275_(1.2F), passes it to each private add… helper in turn, and
 * stores the result of m_232282_ in DEATH. Each helper adds one AnimationChannel to that builder.
 * The channel is keyed by a bone name string and a target constant, and its keyframes are literal
 * values that all use interpolation f_232229_. The builder is local to createDeath and is the only
 * state the helpers share. Most channels scale one shared normalized curve to their own final
 * value, reach it at 0.8 and hold it to 1.2; the ear and chest channels are shaped differently.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds death animations for a model.
 */
public final class ShuangyaXuelangDeathAnimations {
    /**
     * The whole Death clip: every channel helper of this class on one builder. Its length is the
     * last keyframe time among those channels (1.2F), so no channel is cut short.
     */
    public static final AnimationDefinition DEATH = createDeath();

    /**
     * Runs once, from the initializer of DEATH, so the builder it creates never leaves this method
     * and every helper writes into that same instance. The helpers are private and are called
     * nowhere else in the class, so a channel reaches the clip only if its helper is called here.
     * Nothing in this class checks which bones are covered, so dropping a call removes that bone's
     * motion without any error. The argument to m_232275_ and the final keyframe time in each
     * helper are written separately, so changing one means changing the other by hand.
     */
    private static AnimationDefinition createDeath() {
        // The builder is created with the float literal 1.2F. Every helper's last Keyframe is also
        // at 1.2, written as 1.200f, 1.2F, 1.2f or 1.2000F depending on the helper's formatting,
        // so all these literals denote the same float value.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.2F);
        // Adds the channel for "body" under target f_232251_, in which only the third value moves,
        // up to 82 by 0.8. The next call also uses the name "body", so the builder receives two
        // channels for one bone name, told apart only by their target constants.
        addDeathBodyRotation(builder);
        // Adds the second "body" channel, under target f_232250_. At every time the two body lists
        // share, this channel's second value equals the previous channel's third value times -0.1:
        // 14.760 at 0.2 gives -1.476, and 82 gives -8.2. Rescaling or retiming only one of the two
        // body helpers breaks that match.
        addDeathBodyPosition(builder);
        // Adds the only "chest" channel, and the only channel that uses target f_232252_ and value
        // helper m_253004_. Unlike the other channels it does not hold a final pose: its values
        // peak at 1.0 (first 1.006, second 1.008) and ease back slightly by 1.2.
        addDeathChestScale(builder);
        // Adds the left ear channel. Its third value falls to -0.5 at 1.0 and then recovers part
        // of the way, while its first value stays 0 until 1.15 and then climbs to 2.5 in the
        // clip's last 0.05. The right ear helper, called a few lines later, mirrors this on the
        // third value.
        addDeathEarLRotation(builder);
        // Adds the left front leg channel, whose first value rises from 0 to 22 by 0.8 and then
        // holds. addDeathFrontLegRRotation uses the same times and values, so a change meant to
        // keep both front legs in step has to be made in both helpers.
        addDeathFrontLegLRotation(builder);
        // Adds the left front shin channel, whose first value rises to 35 by 0.8.
        // addDeathFrontShinRRotation repeats this list keyframe for keyframe, so the two shins
        // move together only while both lists stay equal.
        addDeathFrontShinLRotation(builder);
        // Adds the left front paw channel. Its first value is negative throughout and falls to -40
        // by 0.8, the largest magnitude among the front limb channels added here.
        addDeathFrontPawLRotation(builder);
        // Adds the left hind leg channel, whose first value falls to -30 by 0.8. At 0.2 it reads
        // -5.4, which is 0.18 of -30. That is the same fraction every channel on the shared curve
        // reaches at 0.2; for example the body reaches 14.76 of 82 at that time.
        addDeathHindLegLRotation(builder);
        // Adds the right ear channel. It uses the left ear's times and first values with the sign
        // of the third value flipped, for example 0.35355 at 0.5 against the left ear's -0.35355.
        addDeathEarRRotation(builder);
        // Adds the right front leg channel, equal keyframe for keyframe to the left one, so both
        // legs reach 22 at 0.8 at the same moment.
        addDeathFrontLegRRotation(builder);
        // Adds the right front shin channel, a copy of the left shin's list that ends at 35 and
        // holds there from 0.8.
        addDeathFrontShinRRotation(builder);
        // Adds the right hind shin channel, whose first value rises to 58 by 0.8, the largest
        // final magnitude among the leg-named channels. Its list samples early times such as
        // 0.008333 and 0.033333 that the hind paw list below it does not have.
        addDeathHindShinRRotation(builder);
        // Adds the right hind paw channel, whose first value falls to -27 by 0.8. At 0.5 it reads
        // -14.98645, and dividing by -27 gives 0.55505, the same fraction the body rotation
        // reaches at 0.5 (45.5144 of 82).
        addDeathHindPawRRotation(builder);
        // Adds the tail_2 channel, which moves its first value toward 10 and its second toward -12
        // together. Both values are the shared curve scaled by their final values, so they keep a
        // fixed ratio of -1.2 at every keyframe, for example 0.9 and -1.08 at 0.1.
        addDeathTail2Rotation(builder);
        // Adds the last channel, for tail_3. It reaches 10 and -12 at 0.8 exactly as tail_2 does,
        // so from 0.8 to the end both tail bones hold the same final values.
        addDeathTail3Rotation(builder);
        // m_232282_ runs only after all fifteen helpers have added their channels, and its return
        // value is what DEATH holds for the life of the class.
        return builder.m_232282_();
    }


    /*
     * Adds the body rotation keyframes to an animation builder.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        // Only the third value moves: 7.38 at 0.1, 14.76 at 0.2, 45.5144 at 0.5 and 82 at 0.8,
        // which are 0.09, 0.18, 0.55505 and 1 times the final value. Keyframe gaps range from
        // 0.008333 to 0.05 and are closest where the curve bends. Near 0.2 the value flattens
        // (14.68526, 14.760, 14.83902), and it flattens again near 0.48 (45.07132 at 0.475,
        // 45.24357 at 0.491667). From 0.8, nine keyframes spaced 0.05 apart repeat 82, so the
        // value stays put until 1.2.
        builder.m_232279_("body", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.07474f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.29042f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.63422f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 1.09333f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 2.30625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 3.03443f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 4.67016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 7.380f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 10.08984f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.141667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 11.72557f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 12.45375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 13.66667f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.12578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.46958f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.68526f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.760f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.83902f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.216667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 15.06969f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 15.44242f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 15.94759f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.241667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 16.57561f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.250f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 17.3169f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 18.16184f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 20.1243f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 21.22263f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 23.60548f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 26.17262f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.350f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 31.55259f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 35.50023f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 37.94644f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 39.08507f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.416667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 41.14543f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 42.04796f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 42.85259f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.441667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 43.54973f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.450f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 44.12976f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.458333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 44.58311f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 44.90016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 45.07132f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.491667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 45.24357f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 45.5144f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.508333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 45.91662f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.516667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 46.44239f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 47.0839f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 47.83333f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.550f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 49.62466f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.558333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 50.65093f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 52.92554f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.583333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 54.15825f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 56.77539f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.616667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 59.54267f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 65.27743f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.675f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 69.50734f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 73.44165f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 75.79603f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.725f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 76.86921f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.741667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 78.76846f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 79.57889f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.758333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 80.28609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 80.88224f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 81.35953f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.783333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 81.71013f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.791667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 81.92623f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.950f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.050f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_)        ));
    }

/**
 * Helpers that add the body position and chest scale keyframe channels used by the death animation.
 */
    private static void addDeathBodyPosition(AnimationDefinition.Builder builder) {
        // Only the second value changes; the first and third stay 0.0F, and it falls to -8.2 at
        // 0.8. This list samples times the rotation list lacks, such as 0.041667, 0.158333,
        // 0.483333 and 0.541667, so compare the two helpers by time, not row by row. For example,
        // at 0.483333 it reads -4.51119, which lies between -4.50713 at 0.475 and -4.52436 at
        // 0.491667, the values that match the rotation channel's keyframes.
        builder.m_232279_(
                "body",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.008333F, KeyframeAnimations.m_253126_(0.0F, -0.00747F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.016667F, KeyframeAnimations.m_253126_(0.0F, -0.02904F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, -0.06342F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.033333F, KeyframeAnimations.m_253126_(0.0F, -0.10933F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.041667F, KeyframeAnimations.m_253126_(0.0F, -0.16550F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.23062F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.058333F, KeyframeAnimations.m_253126_(0.0F, -0.30344F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, -0.46702F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.73800F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.125F, KeyframeAnimations.m_253126_(0.0F, -1.00898F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.141667F, KeyframeAnimations.m_253126_(0.0F, -1.17256F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -1.24537F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.158333F, KeyframeAnimations.m_253126_(0.0F, -1.31051F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.166667F, KeyframeAnimations.m_253126_(0.0F, -1.36667F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.175F, KeyframeAnimations.m_253126_(0.0F, -1.41258F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.183333F, KeyframeAnimations.m_253126_(0.0F, -1.44696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.191667F, KeyframeAnimations.m_253126_(0.0F, -1.46853F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -1.47600F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.208333F, KeyframeAnimations.m_253126_(0.0F, -1.48390F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.216667F, KeyframeAnimations.m_253126_(0.0F, -1.50697F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, -1.54424F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.233333F, KeyframeAnimations.m_253126_(0.0F, -1.59476F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.241667F, KeyframeAnimations.m_253126_(0.0F, -1.65756F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -1.73169F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.258333F, KeyframeAnimations.m_253126_(0.0F, -1.81618F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.266667F, KeyframeAnimations.m_253126_(0.0F, -1.91008F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, -2.01243F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.283333F, KeyframeAnimations.m_253126_(0.0F, -2.12226F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -2.36055F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.316667F, KeyframeAnimations.m_253126_(0.0F, -2.61726F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -3.15526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, -3.55002F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.391667F, KeyframeAnimations.m_253126_(0.0F, -3.79464F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -3.90851F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.416667F, KeyframeAnimations.m_253126_(0.0F, -4.11454F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, -4.20480F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.433333F, KeyframeAnimations.m_253126_(0.0F, -4.28526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.441667F, KeyframeAnimations.m_253126_(0.0F, -4.35497F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -4.41298F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.458333F, KeyframeAnimations.m_253126_(0.0F, -4.45831F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.466667F, KeyframeAnimations.m_253126_(0.0F, -4.49002F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253126_(0.0F, -4.50713F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.483333F, KeyframeAnimations.m_253126_(0.0F, -4.51119F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.491667F, KeyframeAnimations.m_253126_(0.0F, -4.52436F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -4.55144F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.508333F, KeyframeAnimations.m_253126_(0.0F, -4.59166F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.516667F, KeyframeAnimations.m_253126_(0.0F, -4.64424F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525F, KeyframeAnimations.m_253126_(0.0F, -4.70839F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.533333F, KeyframeAnimations.m_253126_(0.0F, -4.78333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.541667F, KeyframeAnimations.m_253126_(0.0F, -4.86829F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -4.96247F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.558333F, KeyframeAnimations.m_253126_(0.0F, -5.06509F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.575F, KeyframeAnimations.m_253126_(0.0F, -5.29255F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.583333F, KeyframeAnimations.m_253126_(0.0F, -5.41582F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -5.67754F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.616667F, KeyframeAnimations.m_253126_(0.0F, -5.95427F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -6.52774F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.0F, -6.95073F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691667F, KeyframeAnimations.m_253126_(0.0F, -7.21761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -7.34417F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.716667F, KeyframeAnimations.m_253126_(0.0F, -7.57960F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.725F, KeyframeAnimations.m_253126_(0.0F, -7.68692F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.733333F, KeyframeAnimations.m_253126_(0.0F, -7.78626F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.741667F, KeyframeAnimations.m_253126_(0.0F, -7.87685F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -7.95789F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.758333F, KeyframeAnimations.m_253126_(0.0F, -8.02861F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667F, KeyframeAnimations.m_253126_(0.0F, -8.08822F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.775F, KeyframeAnimations.m_253126_(0.0F, -8.13595F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.783333F, KeyframeAnimations.m_253126_(0.0F, -8.17101F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.791667F, KeyframeAnimations.m_253126_(0.0F, -8.19262F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -8.20000F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Keyframes are exactly 0.05 apart, 25 in all from 0 to 1.2, and the third value stays 1.0, so
     * only the first two values change. The values are symmetric about 1.0: the value at 1.0 minus
     * d equals the value at 1.0 plus d, for example 1.0059800148010254 at both 0.95 and 1.05. As a
     * result the clip ends at 1.2 on the same values it had at 0.8.
     */
    private static void addDeathChestScale(AnimationDefinition.Builder builder) {
        // These long decimals are double literals, so m_253004_ must accept double or wider
        // arguments, because Java never narrows a double to float implicitly. The other value
        // helpers here are only given float or int literals. The change is small: the first value
        // grows by at most 0.006 and the second by at most 0.008, so after time 0 the second
        // always exceeds the first, for example 1.00094 against 1.00125 at 0.1.
        builder.m_232279_(
                "chest",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253004_(1.0004700422286987, 1.0006300210952759, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253004_(1.000939965248108, 1.0012500286102295, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253004_(1.0013999938964844, 1.001870036125183, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253004_(1.0018500089645386, 1.0024700164794922, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253004_(1.0023000240325928, 1.003059983253479, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253004_(1.0027199983596802, 1.0036300420761108, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253004_(1.0031399726867676, 1.0041799545288086, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253004_(1.0035300254821777, 1.004699945449829, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(1.0039000511169434, 1.0052000284194946, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253004_(1.0042400360107422, 1.005660057067871, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253004_(1.0045599937438965, 1.0060800313949585, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253004_(1.0048500299453735, 1.006469964981079, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253004_(1.005120038986206, 1.0068199634552002, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253004_(1.0053499937057495, 1.0071300268173218, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253004_(1.0055400133132935, 1.007390022277832, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253004_(1.0057100057601929, 1.0076099634170532, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253004_(1.0058300495147705, 1.0077799558639526, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253004_(1.005929946899414, 1.0078999996185303, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253004_(1.0059800148010254, 1.0079799890518188, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253004_(1.0060000419616699, 1.0080000162124634, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253004_(1.0059800148010254, 1.0079799890518188, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253004_(1.005929946899414, 1.0078999996185303, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253004_(1.0058300495147705, 1.0077799558639526, 1.0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253004_(1.0057100057601929, 1.0076099634170532, 1.0), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

/**
 * Holds only static keyframe data for three bones. Each method adds one channel to a builder the
 * caller owns. Every channel starts at 0 and ends at 1.2 with times in ascending order. Keep that
 * end time and order when adding or retiming a channel, so that all bones finish together.
 */
    // ======== 耳部旋转 ========
    private static void addDeathEarLRotation(AnimationDefinition.Builder builder) {
        // The third value equals -0.5 times the sine of (time times 90 degrees). For example, 0.5
        // times the sine of 4.5 degrees gives 0.03923 at 0.05, and 0.5 times the sine of 45
        // degrees gives 0.35355 at 0.5. The curve bottoms out at -0.5 at 1.0 and returns to
        // -0.47553 at 1.2. Keyframes are 0.05 apart until 1.15, then about 0.008333 apart for the
        // first value's ramp (0.09838, 0.37037, 0.78125, 1.2963). There is no keyframe at
        // 1.191667, so the last step to 2.5 spans twice that time. The int zeros widen to
        // m_253186_'s parameter type.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0, 0, -0.03923F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0, 0, -0.07822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0, 0, -0.11672F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0, 0, -0.15451F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0, 0, -0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0, 0, -0.227F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0, 0, -0.26125F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0, 0, -0.29389F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0, 0, -0.32472F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0, 0, -0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0, 0, -0.3802F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0, 0, -0.40451F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0, 0, -0.42632F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0, 0, -0.4455F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0, 0, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0, 0, -0.47553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0, 0, -0.48618F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0, 0, -0.49384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0, 0, -0.49846F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0, 0, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(0, 0, -0.49846F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0, 0, -0.49384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(0, 0, -0.48618F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.158333F, KeyframeAnimations.m_253186_(0.09838F, 0, -0.48462F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.166667F, KeyframeAnimations.m_253186_(0.37037F, 0, -0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.78125F, 0, -0.48123F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.183333F, KeyframeAnimations.m_253186_(1.2963F, 0, -0.47941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.5F, 0, -0.47553F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // ======== 前腿旋转 ========
    private static void addDeathFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Every keyframe time is a multiple of 0.025 except 0.466667. The first value runs 0.17016
        // at 0.025, 1.98 at 0.1 and 3.96 at 0.2. It then nearly pauses around 0.5 (12.04638 at
        // 0.466667, 12.21118 at 0.5) before reaching 22 at 0.8. The second and third values are
        // int literal zeros throughout, which widen to m_253186_'s parameter type as in the ear
        // helper.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.17016F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.61875F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.98F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(3.34125F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(3.78984F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.96F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.14309F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(4.646F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(5.3992F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(6.33318F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(8.46533F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(10.48624F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(11.28116F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(11.83969F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(12.04638F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(12.21118F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(12.63227F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(13.31393F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(14.19953F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(15.23242F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(17.51346F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(19.70386F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725F, KeyframeAnimations.m_253186_(20.62345F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(21.35043F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(21.82817F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // ======== 前胫旋转 ========
    private static void addDeathFrontShinLRotation(AnimationDefinition.Builder builder) {
        // The first value is the front leg's curve scaled by 35/22: 1.98 becomes 3.15 at 0.1, 3.96
        // becomes 6.3 at 0.2, and 22 becomes 35 at 0.8. This list also samples times the leg list
        // does not have (0.008333, 0.191667, 0.233333, 0.491667), so the two helpers line up only
        // at the times they share. All nine keyframes from 0.8 to 1.2 hold 35.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.008333F, KeyframeAnimations.m_253186_(0.0319F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.2707F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.98438F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(1.99336F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.15F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(4.30664F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(5.31562F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(6.0293F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.191667F, KeyframeAnimations.m_253186_(6.2681F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(6.3F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.208333F, KeyframeAnimations.m_253186_(6.33373F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(6.59128F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_(6.8069F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(7.39136F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(8.58964F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(10.07551F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(13.46757F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(15.15254F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(16.68265F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(17.9473F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(18.83587F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(19.1647F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.491667F, KeyframeAnimations.m_253186_(19.31128F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(19.42688F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.508333F, KeyframeAnimations.m_253186_(19.59856F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(20.09679F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(21.18126F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(22.59017F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(24.2334F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(27.86232F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(29.66777F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(31.34705F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725F, KeyframeAnimations.m_253186_(32.81003F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(33.9666F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(34.72663F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.791667F, KeyframeAnimations.m_253186_(34.96851F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Uses the left front shin's times plus two more, 0.441667 and 0.766667. At every shared time
     * its value is the shin's value times -40/35: 6.3 at 0.2 becomes -7.2, and 19.42688 at 0.5
     * becomes -22.20215. Keeping the shin and this paw in that ratio requires scaling both lists
     * together.
     */
    private static void addDeathFrontPawLRotation(AnimationDefinition.Builder builder) {
        // Only the first value moves, and it stays negative after time 0: -3.6 at 0.1, -7.2 at
        // 0.2, -22.20215 at 0.5 and -40 at 0.8. Nine keyframes then repeat -40 at 0.05 spacing up
        // to 1.2.
        builder.m_232279_("front_paw_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333f, KeyframeAnimations.m_253186_(-0.03646f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.30938f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(-1.125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(-2.27813f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-3.6f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125f, KeyframeAnimations.m_253186_(-4.92188f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(-6.075f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(-6.89062f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667f, KeyframeAnimations.m_253186_(-7.16354f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-7.2f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333f, KeyframeAnimations.m_253186_(-7.23855f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(-7.53289f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-7.77931f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-8.44727f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275f, KeyframeAnimations.m_253186_(-9.81673f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-11.51487f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(-15.39151f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(-17.31719f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-19.06589f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425f, KeyframeAnimations.m_253186_(-20.5112f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.441667f, KeyframeAnimations.m_253186_(-21.24377f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-21.52671f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-21.90252f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.491667f, KeyframeAnimations.m_253186_(-22.07003f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-22.20215f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.508333f, KeyframeAnimations.m_253186_(-22.39835f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(-22.96776f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(-24.20715f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575f, KeyframeAnimations.m_253186_(-25.81734f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-27.69531f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(-31.84265f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.675f, KeyframeAnimations.m_253186_(-33.90602f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-35.8252f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.725f, KeyframeAnimations.m_253186_(-37.49718f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(-38.81897f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-39.45475f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775f, KeyframeAnimations.m_253186_(-39.68758f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.791667f, KeyframeAnimations.m_253186_(-39.96402f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-40.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Samples fewer times than the front paw list between 0.2 and 0.8: there are no keyframes at
     * 0.233333, 0.441667, 0.491667, 0.508333 or 0.766667. Near 0.5 its curve therefore rests only
     * on the keyframes at 0.466667, 0.5 and 0.525.
     */
    private static void addDeathHindLegLRotation(AnimationDefinition.Builder builder) {
        // Only the first value moves: -2.7 at 0.1, -5.4 at 0.2, -16.65161 at 0.5 and -30 from 0.8
        // onward. Each is 30 times the negative of the fraction the body rotation reaches at that
        // time; at 0.5 that fraction is 0.55505, and 0.55505 times 30 gives 16.65.
        builder.m_232279_("hind_leg_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333f, KeyframeAnimations.m_253186_(-0.02734f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.23203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.84375f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(-1.70859f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-2.7f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125f, KeyframeAnimations.m_253186_(-3.69141f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(-4.55625f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(-5.16797f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667f, KeyframeAnimations.m_253186_(-5.37266f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-5.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333f, KeyframeAnimations.m_253186_(-5.42891f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(-5.64966f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-6.33545f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275f, KeyframeAnimations.m_253186_(-7.36255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-8.63615f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(-11.54363f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(-12.98789f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-14.29942f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425f, KeyframeAnimations.m_253186_(-15.3834f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-16.14504f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-16.42689f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-16.65161f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(-17.22582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(-18.15536f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575f, KeyframeAnimations.m_253186_(-19.363f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-20.77148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(-23.88199f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.675f, KeyframeAnimations.m_253186_(-25.42952f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-26.8689f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.725f, KeyframeAnimations.m_253186_(-28.12288f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(-29.11423f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775f, KeyframeAnimations.m_253186_(-29.76568f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.791667f, KeyframeAnimations.m_253186_(-29.97301f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-30.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Uses the same 29 keyframe times as the left ear helper, copies its first values and negates
     * its third values. The two ears therefore move in opposite directions on the third value and
     * together on the first. Editing the curve of one ear without the other breaks that mirror.
     */
    private static void addDeathEarRRotation(AnimationDefinition.Builder builder) {
        // The third value peaks at 0.5 at time 1.0 and is symmetric around that peak (0.49846 at
        // both 0.95 and 1.05), so it is back down to 0.47553 by 1.2. Meanwhile the first value,
        // still 0.0f at 1.15, climbs through 0.09838, 0.37037, 0.78125 and 1.2963 to 2.5 in the
        // final 0.05.
        builder.m_232279_(
                "ear_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.05f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.03923f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.1f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.07822f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.15f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.11672f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.2f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.15451f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.25f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.19134f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.3f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.227f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.35f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.26125f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.4f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.29389f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.45f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.32472f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.5f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.35355f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.55f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.3802f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.6f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.40451f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.65f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.42632f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.7f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.4455f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.75f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.46194f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.8f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.47553f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.85f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.48618f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.9f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.49384f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.95f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.49846f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.0f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.5f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.05f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.49846f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.1f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.49384f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.15f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.48618f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.158333f,
                                KeyframeAnimations.m_253186_(0.09838f, 0.0f, 0.48462f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.166667f,
                                KeyframeAnimations.m_253186_(0.37037f, 0.0f, 0.48296f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.175f,
                                KeyframeAnimations.m_253186_(0.78125f, 0.0f, 0.48123f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.183333f,
                                KeyframeAnimations.m_253186_(1.2963f, 0.0f, 0.47941f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.2f,
                                KeyframeAnimations.m_253186_(2.5f, 0.0f, 0.47553f),
                                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Every keyframe time and value matches addDeathFrontLegLRotation; the only difference is the
     * bone name, "front_leg_r", so changes to the left leg's curve must be copied here to keep
     * both legs equal.
     */
    private static void addDeathFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Keyframes are 0.05 apart over 0.05 to 0.15, 0.3 to 0.4 and 0.6 to 0.7, and 0.025 apart
        // elsewhere before 0.8. The one off-grid time, 0.466667, samples the near-pause around
        // 0.5. From 0.8, nine keyframes hold 22.0f to the end of the clip.
        builder.m_232279_(
                "front_leg_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.025f,
                                KeyframeAnimations.m_253186_(0.17016f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.05f,
                                KeyframeAnimations.m_253186_(0.61875f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.1f,
                                KeyframeAnimations.m_253186_(1.98f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.15f,
                                KeyframeAnimations.m_253186_(3.34125f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.175f,
                                KeyframeAnimations.m_253186_(3.78984f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.2f,
                                KeyframeAnimations.m_253186_(3.96f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.225f,
                                KeyframeAnimations.m_253186_(4.14309f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.25f,
                                KeyframeAnimations.m_253186_(4.646f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.275f,
                                KeyframeAnimations.m_253186_(5.3992f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.3f,
                                KeyframeAnimations.m_253186_(6.33318f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.35f,
                                KeyframeAnimations.m_253186_(8.46533f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.4f,
                                KeyframeAnimations.m_253186_(10.48624f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.425f,
                                KeyframeAnimations.m_253186_(11.28116f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.45f,
                                KeyframeAnimations.m_253186_(11.83969f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.466667f,
                                KeyframeAnimations.m_253186_(12.04638f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.5f,
                                KeyframeAnimations.m_253186_(12.21118f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.525f,
                                KeyframeAnimations.m_253186_(12.63227f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.55f,
                                KeyframeAnimations.m_253186_(13.31393f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.575f,
                                KeyframeAnimations.m_253186_(14.19953f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.6f,
                                KeyframeAnimations.m_253186_(15.23242f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.65f,
                                KeyframeAnimations.m_253186_(17.51346f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.7f,
                                KeyframeAnimations.m_253186_(19.70386f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.725f,
                                KeyframeAnimations.m_253186_(20.62345f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.75f,
                                KeyframeAnimations.m_253186_(21.35043f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.775f,
                                KeyframeAnimations.m_253186_(21.82817f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.8f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.85f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.9f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.95f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.0f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.05f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.1f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.15f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.2f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * A keyframe-for-keyframe copy of the left front shin's list, stored under the name
     * "front_shin_r"; both lists must change together for the shins to stay matched.
     */
    private static void addDeathFrontShinRRotation(AnimationDefinition.Builder builder) {
        // The first value is 3.15 at 0.1 and 6.3 at 0.2, which are 0.09 and 0.18 of 35. Between
        // 0.191667 and 0.208333 it moves only from 6.2681 to 6.33373. Every shared-curve channel
        // has this flat spot around 0.2, and the close keyframes here sample it.
        builder.m_232279_(
                "front_shin_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.008333f,
                                KeyframeAnimations.m_253186_(0.0319f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.025f,
                                KeyframeAnimations.m_253186_(0.2707f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.05f,
                                KeyframeAnimations.m_253186_(0.98438f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.075f,
                                KeyframeAnimations.m_253186_(1.99336f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.1f,
                                KeyframeAnimations.m_253186_(3.15f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.125f,
                                KeyframeAnimations.m_253186_(4.30664f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.15f,
                                KeyframeAnimations.m_253186_(5.31562f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.175f,
                                KeyframeAnimations.m_253186_(6.0293f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.191667f,
                                KeyframeAnimations.m_253186_(6.2681f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.2f,
                                KeyframeAnimations.m_253186_(6.3f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.208333f,
                                KeyframeAnimations.m_253186_(6.33373f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.225f,
                                KeyframeAnimations.m_253186_(6.59128f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.233333f,
                                KeyframeAnimations.m_253186_(6.8069f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.25f,
                                KeyframeAnimations.m_253186_(7.39136f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.275f,
                                KeyframeAnimations.m_253186_(8.58964f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.3f,
                                KeyframeAnimations.m_253186_(10.07551f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.35f,
                                KeyframeAnimations.m_253186_(13.46757f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.375f,
                                KeyframeAnimations.m_253186_(15.15254f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.4f,
                                KeyframeAnimations.m_253186_(16.68265f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.425f,
                                KeyframeAnimations.m_253186_(17.9473f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.45f,
                                KeyframeAnimations.m_253186_(18.83587f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.466667f,
                                KeyframeAnimations.m_253186_(19.1647f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.491667f,
                                KeyframeAnimations.m_253186_(19.31128f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.5f,
                                KeyframeAnimations.m_253186_(19.42688f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.508333f,
                                KeyframeAnimations.m_253186_(19.59856f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.525f,
                                KeyframeAnimations.m_253186_(20.09679f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.55f,
                                KeyframeAnimations.m_253186_(21.18126f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.575f,
                                KeyframeAnimations.m_253186_(22.59017f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.6f,
                                KeyframeAnimations.m_253186_(24.2334f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.65f,
                                KeyframeAnimations.m_253186_(27.86232f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.675f,
                                KeyframeAnimations.m_253186_(29.66777f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.7f,
                                KeyframeAnimations.m_253186_(31.34705f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.725f,
                                KeyframeAnimations.m_253186_(32.81003f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.75f,
                                KeyframeAnimations.m_253186_(33.9666f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.775f,
                                KeyframeAnimations.m_253186_(34.72663f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.791667f,
                                KeyframeAnimations.m_253186_(34.96851f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.8f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.85f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.9f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.95f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.0f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.05f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.1f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.15f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.2f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_)));
    }

// Helper methods that add rotation keyframe channels for the right hind leg
// to a death animation builder.
    private static void addDeathHindShinRRotation(AnimationDefinition.Builder builder) {
        // Only the first value moves: 5.22 at 0.1, 10.44 at 0.2, 32.19311 at 0.5 and 58 at 0.8,
        // which are 0.09, 0.18, 0.55505 and 1 times the final value. Compared with the right hind
        // paw list, this one adds times such as 0.008333, 0.033333, 0.166667, 0.258333, 0.533333
        // and 0.741667. For example, 9.66667 at 0.166667 and 33.83333 at 0.533333 fill in the
        // curve between the paw's coarser keyframes.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.008333f, KeyframeAnimations.m_253186_(0.05287f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.44859f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.77333f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(1.63125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(3.30328f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(5.22f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253186_(7.13672f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(8.80875f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667f, KeyframeAnimations.m_253186_(9.66667f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(9.99141f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.191667f, KeyframeAnimations.m_253186_(10.38714f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(10.44f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.208333f, KeyframeAnimations.m_253186_(10.49589f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.216667f, KeyframeAnimations.m_253186_(10.65905f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(10.92268f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333f, KeyframeAnimations.m_253186_(11.28f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(12.24854f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.258333f, KeyframeAnimations.m_253186_(12.84618f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(14.23426f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(16.69656f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.316667f, KeyframeAnimations.m_253186_(18.51234f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(22.31769f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(25.10992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(27.64554f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.416667f, KeyframeAnimations.m_253186_(29.10287f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(29.74124f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.441667f, KeyframeAnimations.m_253186_(30.80346f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(31.21373f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667f, KeyframeAnimations.m_253186_(31.75865f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.491667f, KeyframeAnimations.m_253186_(32.00155f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(32.19311f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.508333f, KeyframeAnimations.m_253186_(32.47761f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(33.30325f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333f, KeyframeAnimations.m_253186_(33.83333f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(35.10037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.558333f, KeyframeAnimations.m_253186_(35.82626f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575f, KeyframeAnimations.m_253186_(37.43514f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(40.1582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(46.17184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(49.16373f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(51.94653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725f, KeyframeAnimations.m_253186_(54.37091f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.741667f, KeyframeAnimations.m_253186_(55.71428f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(56.28751f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667f, KeyframeAnimations.m_253186_(57.20939f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775f, KeyframeAnimations.m_253186_(57.54699f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.791667f, KeyframeAnimations.m_253186_(57.94782f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Because both hind channels scale the shared curve, the paw's value at any time it shares
     * with the right hind shin is the shin's value times -27/58. For example, the shin's 10.44 at
     * 0.2 gives -4.86 here, and 58 at 0.8 gives -27.
     */
    private static void addDeathHindPawRRotation(AnimationDefinition.Builder builder) {
        // Keyframes are 0.025 apart from 0 to 0.3, with none at 0.008333, and coarser after that
        // (0.35, 0.375, and none at 0.675). The only time off the 0.025 grid is 0.466667. From 0.8
        // to 1.2, nine keyframes repeat -27f, so the paw holds its final value to the end of the
        // clip.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.20883f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.75938f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-1.53773f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-2.43f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253186_(-3.32227f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-4.10062f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-4.65117f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-4.86f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-5.0847f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-5.70191f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-6.62629f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-7.77254f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-10.38927f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(-11.6891f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-12.86947f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(-13.84506f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-14.53053f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-14.7842f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-14.98645f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-15.50324f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-16.33983f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575f, KeyframeAnimations.m_253186_(-17.4267f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-18.69434f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-21.49379f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-24.18201f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725f, KeyframeAnimations.m_253186_(-25.31059f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-26.20281f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775f, KeyframeAnimations.m_253186_(-26.78911f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Shares every keyframe time and value with addDeathTail3Rotation; only the bone name string
     * differs. Keeping the two helpers equal is what keeps both tail bones matched during the
     * clip.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder builder) {
        // The first value goes 0.9 at 0.1, 1.8 at 0.2, 5.55054 at 0.5 and 10 at 0.8. The second
        // goes -1.08, -2.16, -6.66064 and -12 at the same times. The third stays 0 throughout.
        // Every time in this list is a multiple of 0.025, and from 0.8 nine keyframes hold the
        // pair (10, -12).
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0250F, KeyframeAnimations.m_253186_(0.07734F, -0.09281F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.28125F, -0.33750F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.90000F, -1.08000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500F, KeyframeAnimations.m_253186_(1.51875F, -1.82250F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1750F, KeyframeAnimations.m_253186_(1.72266F, -2.06719F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000F, KeyframeAnimations.m_253186_(1.80000F, -2.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2250F, KeyframeAnimations.m_253186_(1.88322F, -2.25987F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500F, KeyframeAnimations.m_253186_(2.11182F, -2.53418F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000F, KeyframeAnimations.m_253186_(2.87872F, -3.45446F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500F, KeyframeAnimations.m_253186_(3.84788F, -4.61745F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000F, KeyframeAnimations.m_253186_(4.76647F, -5.71977F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4250F, KeyframeAnimations.m_253186_(5.12780F, -6.15336F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500F, KeyframeAnimations.m_253186_(5.38168F, -6.45801F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000F, KeyframeAnimations.m_253186_(5.55054F, -6.66064F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5250F, KeyframeAnimations.m_253186_(5.74194F, -6.89033F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500F, KeyframeAnimations.m_253186_(6.05179F, -7.26215F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000F, KeyframeAnimations.m_253186_(6.92383F, -8.30859F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6500F, KeyframeAnimations.m_253186_(7.96066F, -9.55279F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7000F, KeyframeAnimations.m_253186_(8.95630F, -10.74756F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7250F, KeyframeAnimations.m_253186_(9.37429F, -11.24915F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7500F, KeyframeAnimations.m_253186_(9.70474F, -11.64569F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7750F, KeyframeAnimations.m_253186_(9.92189F, -11.90627F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * A copy of the tail_2 list stored under "tail_3", so every edit to one tail helper's
     * keyframes must be repeated here to keep the two bones receiving identical values.
     */
    private static void addDeathTail3Rotation(AnimationDefinition.Builder builder) {
        // There are no keyframes at 0.075, 0.125 or 0.275, so early on the tail is sampled more
        // coarsely than most limb channels. For example, the first value goes from 0.28125 at 0.05
        // straight to 0.9 at 0.1, and the second from -0.3375 to -1.08.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0250F, KeyframeAnimations.m_253186_(0.07734F, -0.09281F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.28125F, -0.33750F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.90000F, -1.08000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500F, KeyframeAnimations.m_253186_(1.51875F, -1.82250F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1750F, KeyframeAnimations.m_253186_(1.72266F, -2.06719F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000F, KeyframeAnimations.m_253186_(1.80000F, -2.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2250F, KeyframeAnimations.m_253186_(1.88322F, -2.25987F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500F, KeyframeAnimations.m_253186_(2.11182F, -2.53418F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000F, KeyframeAnimations.m_253186_(2.87872F, -3.45446F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500F, KeyframeAnimations.m_253186_(3.84788F, -4.61745F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000F, KeyframeAnimations.m_253186_(4.76647F, -5.71977F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4250F, KeyframeAnimations.m_253186_(5.12780F, -6.15336F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500F, KeyframeAnimations.m_253186_(5.38168F, -6.45801F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000F, KeyframeAnimations.m_253186_(5.55054F, -6.66064F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5250F, KeyframeAnimations.m_253186_(5.74194F, -6.89033F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500F, KeyframeAnimations.m_253186_(6.05179F, -7.26215F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000F, KeyframeAnimations.m_253186_(6.92383F, -8.30859F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6500F, KeyframeAnimations.m_253186_(7.96066F, -9.55279F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7000F, KeyframeAnimations.m_253186_(8.95630F, -10.74756F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7250F, KeyframeAnimations.m_253186_(9.37429F, -11.24915F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7500F, KeyframeAnimations.m_253186_(9.70474F, -11.64569F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7750F, KeyframeAnimations.m_253186_(9.92189F, -11.90627F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
