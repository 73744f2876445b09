package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Helpers that add the body position and chest scale keyframe channels used by the death animation.
 */
public final class ShuangyaXuelangDeathAnimations {

    /**
     * Lowers the "body" part along y only, from 0 at 0.0 s to -8.2 at 0.8 s, then holds -8.2 until
     * 1.2 s. The x and z offsets are 0 in every key. The drop runs in three eased stages, each
     * starting and ending slowly: to -1.476 by 0.2 s, to about -4.51 near 0.48 s, and to -8.2 by
     * 0.8 s. The first stage is symmetric, so its midpoint key at 0.1 s is exactly half of -1.476,
     * which is -0.738. In the middle of that stage the part falls at a steady rate: the keys at
     * 0.075 s (-0.46702), 0.1 s (-0.738) and 0.125 s (-1.00898) are each 0.27098 apart over 0.025
     * s, about 10.84 units per second.
     */
    private static void addDeathBodyPosition(AnimationDefinition.Builder builder) {
        // Key times step by 1/120 s (0.008333) where the speed changes quickly, and by 0.016667 to
        // 0.05 s where it is nearly steady. Every key uses the same interpolation mode, so the
        // curve's shape comes from these sampled points. Times must stay strictly ascending when
        // keys are inserted or removed. The 0.05 s keys after 0.8 s all repeat -8.2 and add no
        // motion; they carry the channel out to 1.2 s, the same end time as the chest channel. The
        // name "body" must match the model part this channel is meant to move, because nothing
        // else in the keyframes ties them to a part.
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
     * Swells the "chest" part slightly on x and y, with keys every 0.05 s from 0.0 to 1.2 s. The z
     * scale is 1.0 in every key. Both axes rise smoothly to a peak at 1.0 s, x to 1.006 and y to
     * 1.008, so y grows by 4/3 of x's growth. Even at the peak the change is under 1 percent.
     * After the peak the keys mirror those before it: 1.05 s equals 0.95 s, 1.1 s equals 0.9 s,
     * and so on. The channel therefore ends at 1.2 s on the 0.8 s values, about 1.0057 and 1.0076,
     * not back at 1.0.
     */
    private static void addDeathChestScale(AnimationDefinition.Builder builder) {
        // These scale factors are doubles, while the body offsets are floats. The long decimals
        // are float values such as 1.006 or 1.00047 widened to double, so rewriting them as short
        // literals changes them only in the last digits. Both channels end at 1.2 s, and moving
        // the end key of only one gives them different lengths. "chest" must match the name of the
        // part this channel is meant to scale.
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

}
