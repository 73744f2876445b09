package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Each method adds the channels for one part of the riving-peak clip to a shared builder. Every
 * channel starts at time 0 and ends at 1.3 on the same value it started with, so the parts finish
 * in step. If the end time changes, move it in every method.
 */
public final class XuantingSuanniCombatAnimations {

    /**
     * The root position is the only channel that does not start at zero. It starts and ends at y
     * 0.08, so the rest pose keeps that small lift instead of dropping to 0.
     */
    private static void addRivingPeakRootPosition(AnimationDefinition.Builder builder) {
        // Keep key times strictly ascending, as every channel here does. The keys are closely
        // spaced (0.025 apart) where the path turns: the first lift, the peak of y 4.48728 at
        // 0.275, and the low of y 0.40201 at 0.39167. Longer gaps appear only where the motion is
        // steady. z swings from +1.99656 at 0.275 to -4.50372 at 0.525, passing zero between 0.358
        // and 0.383.
        builder.m_232279_("root",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, 0.20229F, 0.04827F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.53629F, 0.18036F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, 1.02442F, 0.37723F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.175F, KeyframeAnimations.m_253126_(0.0F, 3.40503F, 1.43144F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.21667F, KeyframeAnimations.m_253126_(0.0F, 4.10942F, 1.79006F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 4.43754F, 1.9687F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 4.48728F, 1.99656F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 4.29355F, 1.88926F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 3.72343F, 1.48421F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.34167F, KeyframeAnimations.m_253126_(0.0F, 3.04156F, 0.97013F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35833F, KeyframeAnimations.m_253126_(0.0F, 2.22408F, 0.38513F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.38333F, KeyframeAnimations.m_253126_(0.0F, 0.74278F, -0.62019F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.39167F, KeyframeAnimations.m_253126_(0.0F, 0.40201F, -0.96928F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.41455F, -1.31796F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, 0.87272F, -2.27398F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253126_(0.0F, 1.55302F, -3.81724F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 1.78625F, -4.32844F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525F, KeyframeAnimations.m_253126_(0.0F, 1.88628F, -4.50372F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 1.8809F, -4.41267F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 1.73065F, -3.96019F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 1.66635F, -3.78667F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 1.48128F, -3.29813F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.775F, KeyframeAnimations.m_253126_(0.0F, 1.12066F, -2.38758F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 0.95313F, -1.98107F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.9F, -1.85416F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 0.82548F, -1.6777F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.19176F, -0.2423F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.1105F, -0.06584F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * "body" gets two separate channels, rotation here and position in the next method. They are
     * two calls on the same part name with different targets, and their key times match so the
     * tilt and the dip line up.
     */
    private static void addRivingPeakBodyRotation(AnimationDefinition.Builder builder) {
        // The tilt peaks at (4.99, 6.99, -3.99) at 0.275. All three axes then reverse sign,
        // crossing near zero at 0.4, and reach (-5.41, -7.20, 3.58) at 0.55. The y and z values
        // keep roughly the same ratio to x throughout, so editing one axis alone skews the pose.
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.94307F, 1.3203F, -0.75446F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.62963F, 6.48148F, -3.7037F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253186_(4.99139F, 6.98795F, -3.99312F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(3.94538F, 5.53919F, -3.18762F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.50902F, -0.5269F, 0.03577F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253186_(-3.98756F, -5.21221F, 2.4493F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.86063F, -6.40751F, 3.09377F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(-5.41184F, -7.20192F, 3.58016F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-4.73333F, -6.31111F, 3.15556F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(-2.47633F, -3.30178F, 1.65089F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * This uses the same key times as the body rotation except 0.4, which is replaced by 0.425.
     * Keep the two lists in step when retiming.
     */
    private static void addRivingPeakBodyPosition(AnimationDefinition.Builder builder) {
        // Only y moves. The body sinks to -0.99828 at 0.275, the same moment the root is highest.
        // It then rises to +0.52038 at 0.55 and settles back to 0 by 1.3.
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, -0.18861F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, -0.92593F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, -0.99828F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, -0.81256F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, -0.01704F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.37608F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.52038F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.47333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 0.24763F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * The chest follows the body's tilt with a larger y swing: about +9.98 at 0.275 and -10.82 at
     * 0.55. z stays 0 on every key.
     */
    private static void addRivingPeakChestRotation(AnimationDefinition.Builder builder) {
        // The keys at 0.95 and 1.2 hold the chest near -2.4 x and -4.2 y, then ease it back. This
        // ends its return later than the body, which has no keys between 0.825 and 1.3.
        builder.m_232279_("chest",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.75446F, 1.88615F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253186_(3.7037F, 9.25926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253186_(3.99312F, 9.98279F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.77852F, 9.44629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(3.07019F, 7.89076F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.425F, KeyframeAnimations.m_253186_(-2.88102F, -3.67634F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253186_(-5.22708F, -7.97511F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-6.07401F, -9.72126F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(-6.39008F, -10.82368F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-5.52222F, -9.46667F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(-2.88906F, -4.95267F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2.44664F, -4.19424F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.35336F, -0.60576F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * The neck rotates on x only. It follows the chest's x values up to 0.3 (3.7037 and 3.77852
     * match) and then pitches further, to -7.42493 at 0.525.
     */
    private static void addRivingPeakNeckRotation(AnimationDefinition.Builder builder) {
        // The string is the part name this channel is registered under. Nothing here checks it
        // against the model, so a misspelt name is not caught at compile time.
        builder.m_232279_("neck",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253186_(3.7037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.77852F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.65542F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253186_(-6.15301F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525F, KeyframeAnimations.m_253186_(-7.42493F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-6.31111F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(-3.30178F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * x and y are equal at 0.225 and 0.3, so the head turns on a diagonal during the lift. y then
     * flips sign to +5.22 while x deepens to -7.83 at 0.5.
     */
    private static void addRivingPeakHeadRotation(AnimationDefinition.Builder builder) {
        // The head has no key between 0.8 and 1.3, so its return is one long span from (-3.13,
        // 2.68) to zero.
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253186_(-3.7037F, -3.7037F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.77852F, -3.77852F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375F, KeyframeAnimations.m_253186_(-4.29663F, -0.50654F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-7.1345F, 3.28824F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-7.83377F, 5.0806F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.575F, KeyframeAnimations.m_253186_(-6.10022F, 5.21908F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-5.52222F, 4.73333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.12964F, 2.68255F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * The jaw rotates on x only and is pinned shut by two zero keys at 0 and 0.3. The opening
     * therefore starts only after the root has passed its peak. Removing the 0.3 key would spread
     * the opening across the whole lift.
     */
    private static void addRivingPeakJawRotation(AnimationDefinition.Builder builder) {
        // The jaw opens fastest between 0.375 and 0.45 (5.25 to 14.43). It peaks at 17.88144 at
        // 0.5 and eases shut in steps, reaching 1.36 at 1.175 and 0 at 1.3.
        builder.m_232279_("jaw",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.70457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375F, KeyframeAnimations.m_253186_(5.24781F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(14.43149F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253186_(16.66667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(17.88144F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525F, KeyframeAnimations.m_253186_(17.80317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(14.85072F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.675F, KeyframeAnimations.m_253186_(13.39678F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(7.429F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(6.29136F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.175F, KeyframeAnimations.m_253186_(1.35802F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Only the left ear has a channel in this clip. It rotates on z only, bending to -4.96707 at
     * 0.5, the same moment the jaw is near fully open.
     */
    private static void addRivingPeakEarLRotation(AnimationDefinition.Builder builder) {
        // The 0.325 key (-0.19571) is almost zero, so the ear stays nearly still until the jaw
        // starts opening.
        builder.m_232279_("ear_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.19571F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.96707F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.06361F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

}
