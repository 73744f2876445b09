/*
 * Builds one fixed 3.2-second keyframe animation and exposes it as the constant TIDAL_ROAR, which
 * is built once when the class initialises. createTidalRoar makes one builder and passes it
 * through eleven add methods. Each method adds one channel for a named part: body, neck (twice),
 * head, jaw, two whiskers and four tail segments. The builder is then finished. The body, neck,
 * head and whisker channels share one timeline: they ease to 35% of their peak by 0.80s, reach
 * 100% at 1.55s, hold until 2.05s, drop to 65% by 2.45s and return to zero at 3.20s. The jaw has
 * its own stages, and the tail segments trace one wave that passes down the tail.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * 轩辕龙龟 - 潮啸技能动画
 *
 * 时长：3.2秒
 * 循环：否
 *
 * 骨骼动画包括：
 * - body: 整个身体的位移（上抬再恢复）
 * - neck: 颈部向后高举再低下
 * - head: 头部向上倾斜
 * - jaw: 下颌张开，模拟吼声
 * - whisker_l, whisker_r: 胡须摆动（左右镜像）
 * - tail_1, tail_2, tail_3: 尾巴摇摆
 * - tail_tip: 尾尖摆动
 */
public final class XuanyuanLongguiTidalRoarAnimations {

    /**
     * Private and empty, so no instance can be made. The class only holds the static TIDAL_ROAR,
     * whose initializer runs createTidalRoar during class initialisation. The builder work
     * therefore happens once, and every reader of TIDAL_ROAR shares the same definition object.
     */
    private XuanyuanLongguiTidalRoarAnimations() {
    }

    /**
     * 潮啸动画定义
     */
    public static final AnimationDefinition TIDAL_ROAR = createTidalRoar();

    /**
     * 创建潮啸动画
     */
    private static AnimationDefinition createTidalRoar() {
        // The 3.2F passed here equals the time of the final keyframe in every channel below. Each
        // channel ends at 3.20 with all three values zero, so the pose ends where it started at
        // 0.0. If the length changes, the last keyframe of all eleven channels has to move with
        // it, along with the closing stages that lead to it (2.45s to 3.20s for the shared
        // timeline, and 2.90s to 3.20s for the tail). Otherwise the final zero keyframes would no
        // longer sit at the end of the length.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.2F);

        // 1. Body - 身体上抬
        addTidalRoarBodyPosition(builder);

        // 2. Neck - 颈部旋转和位移
        addTidalRoarNeckRotation(builder);
        // The neck gets two channels under the same key "neck". The call above uses target
        // f_232251_ with m_253186_ values, and this one uses f_232250_ with m_253126_ values, the
        // same pair as the body channel. Both channels peak at 1.55s, hold to 2.05s and settle to
        // 65% at 2.45s, so the neck's tilt and shift stay in step. Retiming one without the other
        // would pull them apart.
        addTidalRoarNeckPosition(builder);

        // 3. Head - 头部倾斜
        addTidalRoarHeadRotation(builder);

        // 4. Jaw - 下颌张开吼叫
        addTidalRoarJawRotation(builder);

        // 5. Whisker - 胡须摆动
        addTidalRoarWhiskerLRotation(builder);
        // whisker_r repeats whisker_l with the second and third values negated at every keyframe,
        // while the first value stays the same. At 1.55s, for example, the left side is (-3, -9,
        // 4) and the right is (-3, 9, -4). Any edit to one whisker channel has to be mirrored in
        // the other, or the two sides will stop matching.
        addTidalRoarWhiskerRRotation(builder);

        // 6. Tail - 尾巴摇摆
        addTidalRoarTail1Rotation(builder);
        // The tail channels form a chain. The second value of tail_1 reaches its extreme of -1.3
        // at 1.25s, and tail_2 reaches the same extreme at 1.65s, 0.4s later. This delay is what
        // makes the swing appear to pass down the tail.
        addTidalRoarTail2Rotation(builder);
        // tail_3 reaches its extreme second value of about -1.3 at 2.05s, a further 0.4s behind
        // tail_2. Its opening swing in the opposite direction is also larger: it peaks at 0.82332,
        // against 0.28668 for tail_2.
        addTidalRoarTail3Rotation(builder);
        // tail_tip is last in the chain. Its extreme of about -1.3 comes at 2.45s, 1.2s after
        // tail_1. Its opening counter-swing is the largest of the four, reaching 1.20486 at 0.25s,
        // and it is pulled back to zero over the final 0.3 seconds.
        addTidalRoarTailTipRotation(builder);

        // All eleven add calls above must run before this line. Each helper only adds a channel to
        // the builder passed to it, so a channel added after the builder is finished would not be
        // part of the returned definition. The result is what TIDAL_ROAR holds.
        return builder.m_232282_();
    }

    /**
     * Adds the "body" channel as m_253126_ values in which only the second value moves. The
     * keyframes are 0.05s samples of the shared envelope, with a peak of 0.45, 35% (0.1575) at
     * 0.80s and 65% (0.2925) at 2.45s. Each stage follows the curve 3t²−2t³. For example, at
     * 0.20s, t = 0.20/0.80 = 0.25, the curve gives 0.15625, and 0.15625 × 0.1575 = 0.02461, which
     * is the listed value. Midpoints land halfway: at 2.25s the value is 0.45 − 0.1575/2 =
     * 0.37125.
     */
    private static void addTidalRoarBodyPosition(AnimationDefinition.Builder builder) {
        // Body 随抬头上升，结束时回落
        builder.m_232279_("body", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                // 初始站立
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 逐渐上升（0s-1.55s）
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0, 0.00177F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253126_(0, 0.00677F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0, 0.01453F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253126_(0, 0.02461F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0, 0.03653F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253126_(0, 0.04983F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0, 0.06406F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253126_(0, 0.07875F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0, 0.09344F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253126_(0, 0.10767F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0, 0.12097F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253126_(0, 0.13289F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0, 0.14297F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253126_(0, 0.15073F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253126_(0, 0.15573F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253126_(0, 0.15750F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0, 0.16123F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253126_(0, 0.17171F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253126_(0, 0.18792F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253126_(0, 0.20881F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253126_(0, 0.23333F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253126_(0, 0.26046F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253126_(0, 0.28915F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253126_(0, 0.31835F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253126_(0, 0.34704F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253126_(0, 0.37417F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253126_(0, 0.39869F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253126_(0, 0.41958F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253126_(0, 0.43579F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253126_(0, 0.44627F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                // 保持 0.45（1.55s-2.05s）
                new Keyframe( 1.60F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.65F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.70F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.75F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.80F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.85F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.90F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.95F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253126_(0, 0.45000F, 0), AnimationChannel.Interpolations.f_232229_),
                // 第一次回落（2.05s-2.45s）
                 new Keyframe( 2.10F, KeyframeAnimations.m_253126_(0, 0.44323F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 0.42539F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.20F, KeyframeAnimations.m_253126_(0.0F, 0.40017F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, 0.37125F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.30F, KeyframeAnimations.m_253126_(0.0F, 0.34233F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, 0.31711F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.40F, KeyframeAnimations.m_253126_(0.0F, 0.29927F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, 0.29250F, 0), AnimationChannel.Interpolations.f_232229_),
                // 回落至原位（2.45s-3.2s）
                new Keyframe( 2.50F, KeyframeAnimations.m_253126_(0.0F, 0.28877F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, 0.27829F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.60F, KeyframeAnimations.m_253126_(0.0F, 0.26208F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, 0.24119F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.70F, KeyframeAnimations.m_253126_(0.0F, 0.21667F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, 0.18954F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.80F, KeyframeAnimations.m_253126_(0.0F, 0.16085F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, 0.13165F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.90F, KeyframeAnimations.m_253126_(0.0F, 0.10296F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, 0.07583F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(3.00F, KeyframeAnimations.m_253126_(0.0F, 0.05131F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(3.05F, KeyframeAnimations.m_253126_(0.0F, 0.03042F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(3.10F, KeyframeAnimations.m_253126_(0.0F, 0.01421F, 0), AnimationChannel.Interpolations.f_232229_),
                 new Keyframe(3.15F, KeyframeAnimations.m_253126_(0.0F, 0.00373F, 0), AnimationChannel.Interpolations.f_232229_),
                // 恢复站立
                new Keyframe(3.20F, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the neck tilt, with only the first value non-zero. It follows the shared envelope with
     * a peak of -17: 35% gives -5.95 at 0.80s and 65% gives -11.05 at 2.45s. Two extra keyframes,
     * at 2.066667 and 2.433333, sit on the same 2.05–2.45 curve. For example, t = 0.016667/0.4 ≈
     * 0.0417 gives 3t²−2t³ ≈ 0.00506, and -17 + 0.00506 × 5.95 ≈ -16.96987. This adds density
     * without changing the shape.
     */
    private static void addTidalRoarNeckRotation(AnimationDefinition.Builder builder) {
        // The key "neck" is shared with addTidalRoarNeckPosition. The two channels are told apart
        // only by their target constants: f_232251_ here and f_232250_ there. The value helper
        // also differs, m_253186_ here against m_253126_ there.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始站立
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 逐渐抬起（0s-1.55s）
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.06682F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.25566F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.54910F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.92969F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-1.38000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-1.88262F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-2.42009F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-2.97500F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-3.52991F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-4.06738F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-4.56999F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(-5.02031F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-5.40090F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-5.69434F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-5.88318F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-5.95000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-6.09079F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-6.48695F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-7.09920F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-7.88825F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-8.81481F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-9.83960F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-10.92332F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-12.02668F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-13.11040F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-14.13518F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-15.06175F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-15.85080F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-16.46305F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-16.85921F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 保持最大角度（1.55s-2.05s）
                new Keyframe( 1.60F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.65F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.70F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.75F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.80F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.85F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.90F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.95F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-17.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.066667F, KeyframeAnimations.m_253186_(-16.96987F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-16.74434F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-16.07031F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-15.11738F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-14.02500F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-12.93262F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-11.97969F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-11.30566F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.433333F, KeyframeAnimations.m_253186_(-11.08013F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-11.05000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(-10.90921F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-10.51305F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-9.90080F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-9.11175F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-8.18519F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-7.16040F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-6.07668F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-4.97332F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(-3.88960F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-2.86482F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(-1.93825F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-1.14920F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(-0.53695F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.14078F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Moves the neck along one fixed direction. The second and third values keep a ratio of 3 to
     * -4 at every keyframe, so the offset only grows or shrinks along that line. The peak (0, 0.6,
     * -0.8) has length √(0.36 + 0.64) = 1.0. The envelope gives 35% = (0.21, -0.28) at 0.80s and
     * 65% = (0.39, -0.52) at 2.45s. Any new value should keep the 3:-4 ratio, or the path will
     * bend.
     */
    private static void addTidalRoarNeckPosition(AnimationDefinition.Builder builder) {
        // This channel uses the same target constant, f_232250_, and the same value helper,
        // m_253126_, as the body channel. That pairing separates it from the "neck" channel with
        // f_232251_ that addTidalRoarNeckRotation adds.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                // 初始站立
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 后仰时略微上升
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0, 0.00236F, -0.00314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253126_(0, 0.00902F, -0.01203F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0, 0.01938F, -0.02584F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253126_(0, 0.03281F, -0.04375F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0, 0.04871F, -0.06494F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253126_(0, 0.06645F, -0.08859F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0, 0.08542F, -0.11389F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253126_(0, 0.10500F, -0.14000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0, 0.12459F, -0.16611F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253126_(0, 0.14355F, -0.19141F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0, 0.16129F, -0.21506F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253126_(0, 0.17719F, -0.23625F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0, 0.19062F, -0.25416F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253126_(0, 0.20098F, -0.26797F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253126_(0, 0.20764F, -0.27686F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253126_(0, 0.21000F, -0.28000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0, 0.21497F, -0.28663F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253126_(0, 0.22895F, -0.30527F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253126_(0, 0.25056F, -0.33408F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253126_(0, 0.27841F, -0.37121F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253126_(0, 0.31111F, -0.41481F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253126_(0, 0.34728F, -0.46304F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253126_(0, 0.38553F, -0.51404F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253126_(0, 0.42447F, -0.56596F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253126_(0, 0.46272F, -0.61696F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253126_(0, 0.49889F, -0.66519F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253126_(0, 0.53159F, -0.70879F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253126_(0, 0.55944F, -0.74592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253126_(0, 0.58105F, -0.77473F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253126_(0, 0.59503F, -0.79338F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                // 保持位置（1.55s-2.05s）
                new Keyframe( 1.60F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.65F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.70F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.75F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.80F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.85F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.90F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.95F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 2.00F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253126_(0, 0.60000F, -0.80000F), AnimationChannel.Interpolations.f_232229_),
                // 第一次回落（2.05s-2.45s）
                new Keyframe(2.10F, KeyframeAnimations.m_253126_(0, 0.59098F, -0.78797F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253126_(0, 0.56719F, -0.75625F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253126_(0, 0.53356F, -0.71141F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253126_(0, 0.49500F, -0.66000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253126_(0, 0.45644F, -0.60859F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253126_(0, 0.42281F, -0.56375F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253126_(0, 0.39902F, -0.53203F), AnimationChannel.Interpolations.f_232229_),
                // 回落至原位（2.45s-3.2s）
                new Keyframe(2.45F, KeyframeAnimations.m_253126_(0, 0.39000F, -0.52000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253126_(0, 0.38503F, -0.51338F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253126_(0, 0.37105F, -0.49473F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253126_(0, 0.34944F, -0.46592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253126_(0, 0.32159F, -0.42879F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253126_(0, 0.28889F, -0.38518F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253126_(0, 0.25272F, -0.33696F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253126_(0, 0.21447F, -0.28596F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253126_(0, 0.17553F, -0.23404F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253126_(0, 0.13728F, -0.18304F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253126_(0, 0.10111F, -0.13481F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253126_(0, 0.06841F, -0.09121F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253126_(0, 0.04056F, -0.05408F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253126_(0, 0.01895F, -0.02527F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253126_(0, 0.00497F, -0.00662F), AnimationChannel.Interpolations.f_232229_),
                // 恢复站立
                new Keyframe(3.20F, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Tilts the head with only the first value non-zero, on the same envelope as the neck tilt. At
     * every listed time its value is the neck tilt scaled by 7/17. For example, at 0.05s, -0.06682
     * × 7/17 ≈ -0.02752, and at the peak, -17 × 7/17 = -7. Keeping this ratio when editing either
     * channel keeps the head and neck moving in the same proportion. The stage values are 35% =
     * -2.45 at 0.80s and 65% = -4.55 at 2.45s.
     */
    private static void addTidalRoarHeadRotation(AnimationDefinition.Builder builder) {
        // Only the first of the three values changes here. The second and third stay zero for the
        // whole 3.2 seconds.
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始正常
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 后仰时向上倾斜（0s-1.55s）
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.02752F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.10527F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.22610F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.38281F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.56824F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.77519F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.99651F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-1.22500F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.45349F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-1.67481F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.88176F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(-2.06719F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-2.22390F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-2.34473F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-2.42248F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-2.45000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-2.50797F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-2.67110F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2.92320F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-3.24810F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-3.62963F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-4.05160F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-4.49784F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-4.95216F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-5.39840F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-5.82037F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-6.20190F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-6.52680F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-6.77890F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-6.94203F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 保持最大角度（1.55s-2.05s）
                new Keyframe( 1.60F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.65F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.70F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.75F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.80F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.85F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.90F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.95F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-7.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 第一次回落（2.05s-2.45s）
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(-6.89473F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-6.61719F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-6.22480F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-5.77500F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-5.32519F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-4.93281F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-4.65527F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 回落至原位（2.45s-3.2s）
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-4.55000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(-4.49203F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-4.32890F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-4.07680F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-3.75190F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-3.37037F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-2.94840F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-2.50216F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-2.04784F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(-1.60160F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-1.17963F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(-0.79810F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.47320F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(-0.22110F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.05797F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Unlike the other parts, the jaw value is positive and runs through five stages. Each stage
     * is an S curve: 0→8 by 0.80s, 8→33 by 1.60s, 33→35 by 2.00s, 35→22 by 2.45s and 22→0 by
     * 3.20s. Each midpoint lands halfway; for example, 1.20s is halfway through 0.80–1.60 and
     * gives (8 + 33)/2 = 20.5. The keyframes at 1/60-second offsets, such as 0.816667 (8.0321),
     * are extra samples on the same curves. The drop to 22 leaves the jaw at about 63% of its peak
     * (22/35), not the 65% used by the shared envelope.
     */
    private static void addTidalRoarJawRotation(AnimationDefinition.Builder builder) {
        // 下颌张开吼叫
        builder.m_232279_("jaw", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始关闭
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),

                // 逐步张开（0s-0.8s）
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.08984F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.34375F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.73828F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(1.25000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.85547F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(2.53125F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(3.25391F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(4.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.74609F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(5.46875F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(6.14453F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(6.75000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(7.26172F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(7.65625F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(7.91016F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(8.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.816667F, KeyframeAnimations.m_253186_(8.03210F, 0, 0), AnimationChannel.Interpolations.f_232229_),

                // 继续张大（0.8s-2.0s）
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(8.28076F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_(8.49190F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(9.07422F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(10.30713F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(11.90625F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(13.79834F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(15.91016F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(18.16846F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(20.50000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(22.83154F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(25.08984F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(27.20166F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(29.09375F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(30.69287F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(31.92578F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(32.50810F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.55F, KeyframeAnimations.m_253186_(32.71924F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.583333F, KeyframeAnimations.m_253186_(32.96790F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60f, KeyframeAnimations.m_253186_(33.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(33.08594F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(33.31250F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(33.63281F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(34.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(34.36719F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(34.68750F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(34.91406F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(35.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),

                // 第一次闭合（2.0s-2.45s）
                new Keyframe(2.016667f, KeyframeAnimations.m_253186_(34.94782F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253186_(34.55418F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.066667f, KeyframeAnimations.m_253186_(34.22857f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10f, KeyframeAnimations.m_253186_(33.35940F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253186_(31.62963F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20f, KeyframeAnimations.m_253186_(29.57888F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(27.42112F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30f, KeyframeAnimations.m_253186_(25.37037F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253186_(23.64060F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.383333f, KeyframeAnimations.m_253186_(22.77143F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40f, KeyframeAnimations.m_253186_(22.44582f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.433333f, KeyframeAnimations.m_253186_(22.05218f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(22.00000F, 0, 0), AnimationChannel.Interpolations.f_232229_),

                // 完全闭合（2.45s-3.2s）
                new Keyframe(2.466667f, KeyframeAnimations.m_253186_(21.96789f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(21.71970f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 2.516667f, KeyframeAnimations.m_253186_(21.50942f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253186_(20.93096f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60f, KeyframeAnimations.m_253186_(19.71200f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253186_(18.14104f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70f, KeyframeAnimations.m_253186_(16.29630f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(14.25600f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80f, KeyframeAnimations.m_253186_(12.09837f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85f, KeyframeAnimations.m_253186_(9.90163f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90f, KeyframeAnimations.m_253186_(7.74400f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95f, KeyframeAnimations.m_253186_(5.70370f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00f, KeyframeAnimations.m_253186_(3.85896f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05f, KeyframeAnimations.m_253186_(2.28800f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10f, KeyframeAnimations.m_253186_(1.06904f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.133333f, KeyframeAnimations.m_253186_(0.49058f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.28030f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.183333F, KeyframeAnimations.m_253186_(0.03211f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The left whisker moves all three values on the shared envelope. It keeps the ratio -3 : -9 :
     * 4 at every keyframe, so it swings about one fixed axis and only the amount changes. The peak
     * is (-3, -9, 4), 35% gives (-1.05, -3.15, 1.4) at 0.80s and 65% gives (-1.95, -5.85, 2.6) at
     * 2.45s. Values are sampled every 0.05s on the 3t²−2t³ curve, as in the body channel.
     */
    private static void addTidalRoarWhiskerLRotation(AnimationDefinition.Builder builder) {
        // 左胡须摆动
        builder.m_232279_("whisker_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始静止
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 逐渐摆动（0s-1.55s）
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.01179F, -0.03538F, 0.01572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.04512F, -0.13535F, 0.06016F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.09690F, -0.29070F, 0.12920F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.16406F, -0.49219F, 0.21875F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.24353F, -0.73059F, 0.32471F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.33223F, -0.99668F, 0.44297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.42707F, -1.28123F, 0.56943F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.52500F, -1.57500F, 0.70000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.62292F, -1.86877F, 0.83057F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.71777F, -2.15332F, 0.95703F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.80647F, -2.41941F, 1.07529F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(-0.88594F, -2.65781F, 1.18125F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.95310F, -2.85930F, 1.27080F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-1.00488F, -3.01465F, 1.33984F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.03821F, -3.11462F, 1.38428F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-1.05000F, -3.15000F, 1.40000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.07484F, -3.22453F, 1.43313F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-1.14476F, -3.43427F, 1.52634F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.25280F, -3.75840F, 1.67040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-1.39204F, -4.17613F, 1.85606F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-1.55556F, -4.66667F, 2.07407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-1.73640F, -5.20920F, 2.31520F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-1.92764F, -5.78293F, 2.57019F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-2.12236F, -6.36707F, 2.82981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-2.31360F, -6.94080F, 3.08480F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-2.49444F, -7.48333F, 3.32593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-2.65796F, -7.97387F, 3.54394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-2.79720F, -8.39160F, 3.72960F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-2.90524F, -8.71573F, 3.87366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-2.97516F, -8.92547F, 3.96687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                // 保持最大角度（1.55s-2.05s）
                new Keyframe( 1.60F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.65F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.70F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.75F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.80F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.85F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.90F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.95F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-3.00000F, -9.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                // 第一次回摆（2.05s-2.45s）
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(-2.95488F, -8.86465F, 3.93984F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-2.83594F, -8.50781F, 3.78125F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-2.66777F, -8.00332F, 3.55703F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-2.47500F, -7.42500F, 3.30000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-2.28223F, -6.84668F, 3.04297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-2.11406F, -6.34219F, 2.81875F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-1.99512F, -5.98535F, 2.66016F), AnimationChannel.Interpolations.f_232229_),
                // 回摆至原位（2.45s-3.2s）
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-1.95000F, -5.85000F, 2.60000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(-1.92516F, -5.77547F, 2.56687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-1.85524F, -5.56573F, 2.47366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-1.74720F, -5.24160F, 2.32960F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-1.60796F, -4.82387F, 2.14394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-1.44444F, -4.33333F, 1.92593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-1.26360F, -3.79080F, 1.68480F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-1.07236F, -3.21707F, 1.42981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-0.87764F, -2.63293F, 1.17019F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(-0.68640F, -2.05920F, 0.91520F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.50556F, -1.51667F, 0.67407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(-0.34204F, -1.02613F, 0.45606F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.20280F, -0.60840F, 0.27040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(-0.09476F, -0.28427F, 0.12634F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.02484F, -0.07453F, 0.03313F), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Each keyframe matches the same time in whisker_l. The first value is copied unchanged, while
     * the second and third are negated. For example, at 0.40s the left side is (-0.525, -1.575,
     * 0.7) and the right side is (-0.525, 1.575, -0.7). If only the first value were changed on
     * one side, both whiskers would tilt differently on that axis instead of mirroring.
     */
    private static void addTidalRoarWhiskerRRotation(AnimationDefinition.Builder builder) {
        // 右胡须摆动 - 与左对称
        builder.m_232279_("whisker_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始静止
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 逐渐摆动（0s-1.55s）- 镜像左侧
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.01179F, 0.03538F, -0.01572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.04512F, 0.13535F, -0.06016F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.09690F, 0.29070F, -0.12920F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.16406F, 0.49219F, -0.21875F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.24353F, 0.73059F, -0.32471F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.33223F, 0.99668F, -0.44297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.42707F, 1.28123F, -0.56943F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.52500F, 1.57500F, -0.70000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.62292F, 1.86877F, -0.83057F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.71777F, 2.15332F, -0.95703F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.80647F, 2.41941F, -1.07529F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(-0.88594F, 2.65781F, -1.18125F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.95310F, 2.85930F, -1.27080F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-1.00488F, 3.01465F, -1.33984F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.03821F, 3.11462F, -1.38428F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-1.05000F, 3.15000F, -1.40000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.07484F, 3.22453F, -1.43313F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-1.14476F, 3.43427F, -1.52634F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.25280F, 3.75840F, -1.67040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-1.39204F, 4.17613F, -1.85606F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-1.55556F, 4.66667F, -2.07407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-1.73640F, 5.20920F, -2.31520F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-1.92764F, 5.78293F, -2.57019F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-2.12236F, 6.36707F, -2.82981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-2.31360F, 6.94080F, -3.08480F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-2.49444F, 7.48333F, -3.32593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-2.65796F, 7.97387F, -3.54394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-2.79720F, 8.39160F, -3.72960F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-2.90524F, 8.71573F, -3.87366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-2.97516F, 8.92547F, -3.96687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                // 保持最大角度（1.55s-2.05s）
                new Keyframe( 1.60F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.65F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.70F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.75F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.80F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.85F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.90F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.95F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-3.00000F, 9.00000F, -4.00000F), AnimationChannel.Interpolations.f_232229_),
                // 第一次回摆（2.05s-2.45s）
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(-2.95488F, 8.86465F, -3.93984F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-2.83594F, 8.50781F, -3.78125F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-2.66777F, 8.00332F, -3.55703F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-2.47500F, 7.42500F, -3.30000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-2.28223F, 6.84668F, -3.04297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-2.11406F, 6.34219F, -2.81875F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-1.99512F, 5.98535F, -2.66016F), AnimationChannel.Interpolations.f_232229_),
                // 回摆至原位（2.45s-3.2s）
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-1.95000F, 5.85000F, -2.60000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(-1.92516F, 5.77547F, -2.56687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-1.85524F, 5.56573F, -2.47366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-1.74720F, 5.24160F, -2.32960F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-1.60796F, 4.82387F, -2.14394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-1.44444F, 4.33333F, -1.92593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-1.26360F, 3.79080F, -1.68480F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-1.07236F, 3.21707F, -1.42981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-0.87764F, 2.63293F, -1.17019F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(-0.68640F, 2.05920F, -0.91520F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.50556F, 1.51667F, -0.67407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(-0.34204F, 1.02613F, -0.45606F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.20280F, 0.60840F, -0.27040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(-0.09476F, 0.28427F, -0.12634F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.02484F, 0.07453F, -0.03313F), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * In the base tail segment, the second value is 2.6 times the first at every keyframe
     * (1.3/0.5). From 0.25s to 2.90s the values follow a wave that peaks at (-0.5, -1.3) at 1.25s
     * and crosses zero at 2.50s. Values 2.5s apart are negatives of each other; for example,
     * (-0.15451, -0.40172) at 0.25s and (0.15451, 0.40172) at 2.75s. Before 0.25s the values start
     * below the wave to ease in from rest. After 2.90s, the small rise to 0.24807 at 2.95s is
     * followed by a fall to zero at 3.20s.
     */
    private static void addTidalRoarTail1Rotation(AnimationDefinition.Builder builder) {
        // 尾部1节 - 摇摆
        builder.m_232279_("tail_1", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始静止
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 逐渐摆出（0s-1.25s）
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.00327F, -0.00849F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.02206F, -0.05735F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.06071F, -0.15785F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.11141F, -0.28967F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.15451F, -0.40172F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.18406F, -0.47856F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.21289F, -0.55351F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.24088F, -0.62628F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.26791F, -0.69658F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.29389F, -0.76412F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.31871F, -0.82865F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(-0.34227F, -0.88991F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.36448F, -0.94766F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-0.38526F, -1.00167F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.40451F, -1.05172F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-0.42216F, -1.09763F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.43815F, -1.13920F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-0.45241F, -1.17627F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.46489F, -1.20871F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-0.47553F, -1.23637F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.48429F, -1.25916F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-0.49114F, -1.27697F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.49606F, -1.28975F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-0.49901F, -1.29743F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.50000F, -1.30000F, 0), AnimationChannel.Interpolations.f_232229_),
                // 回摆至反向（1.25s-2.95s）
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.49901F, -1.29743F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.49606F, -1.28975F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.49114F, -1.27697F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.48429F, -1.25916F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.47553F, -1.23637F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.46489F, -1.20871F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.45241F, -1.17627F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.43815F, -1.13920F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.42216F, -1.09763F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.40451F, -1.05172F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(-0.38526F, -1.00167F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.36448F, -0.94766F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(-0.34227F, -0.88991F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.31871F, -0.82865F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.29389F, -0.76412F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.26791F, -0.69658F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.24088F, -0.62628F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.21289F, -0.55351F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-0.18406F, -0.47856F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.15451F, -0.40172F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-0.12434F, -0.32330F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.09369F, -0.24360F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-0.06267F, -0.16293F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.03139F, -0.08163F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(0.03139F, 0.08163F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(0.06267F, 0.16293F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(0.09369F, 0.24360F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(0.12434F, 0.32330F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.15451F, 0.40172F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(0.18406F, 0.47856F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.21289F, 0.55351F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(0.24088F, 0.62628F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.24807F, 0.64498F, 0), AnimationChannel.Interpolations.f_232229_),
                // 回到原位（2.95s-3.2s）
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.21770F, 0.56602F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.15936F, 0.41433F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(0.08874F, 0.23072F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.02700F, 0.07020F, 0), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * tail_2 first swings to the positive side, with its second value peaking at 0.28668 at 0.20s,
     * and crosses zero near 0.40s (-0.00345). It then reaches -1.3 at 1.65s. The first value has
     * its extreme of -0.49987 at 1.55s, so unlike tail_1 the two values are not in fixed
     * proportion. It shares tail_1's half-period of 2.5s; for example, (0.04287, 0.24021) at 0.25s
     * and (-0.04287, -0.24021) at 2.75s. A small positive bump near 3.00s is the wave fading
     * before the final zero.
     */
    private static void addTidalRoarTail2Rotation(AnimationDefinition.Builder builder) {
        // 尾部2节 - 摇摆
        builder.m_232279_("tail_2", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始静止
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 逐渐摆动
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.01720F, 0.05724F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.04768F, 0.16732F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.06802F, 0.25819F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.06636F, 0.28668F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.04287F, 0.24021F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.01150F, 0.15951F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.01991F, 0.07818F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.05124F, -0.00345F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.08237F, -0.08507F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.11317F, -0.16636F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.14353F, -0.24699F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(-0.17332F, -0.32664F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.20242F, -0.40500F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-0.23073F, -0.48177F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.25813F, -0.55663F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-0.28451F, -0.62930F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.30976F, -0.69949F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-0.33380F, -0.76691F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.35651F, -0.83131F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-0.37782F, -0.89242F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.39764F, -0.95002F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-0.41589F, -1.00386F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.43250F, -1.05375F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-0.44740F, -1.09947F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.46053F, -1.14086F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.47185F, -1.17774F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.48130F, -1.20998F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.48886F, -1.23744F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.49448F, -1.26001F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.49816F, -1.27762F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.49987F, -1.29018F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.49960F, -1.29765F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.49737F, -1.30000F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.49317F, -1.29721F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.48702F, -1.28931F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(-0.47896F, -1.27632F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.46900F, -1.25829F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(-0.45719F, -1.23530F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.44358F, -1.20744F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.42822F, -1.17480F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.41116F, -1.13753F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.39249F, -1.09577F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.37226F, -1.04969F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-0.35057F, -0.99946F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.32749F, -0.94529F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-0.30312F, -0.88739F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.27755F, -0.82599F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-0.25089F, -0.76133F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.22324F, -0.69366F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(-0.19471F, -0.62325F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-0.16541F, -0.55039F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-0.13545F, -0.47535F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-0.10497F, -0.39844F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-0.07406F, -0.31995F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.04287F, -0.24021F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-0.01150F, -0.15951F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.01991F, -0.07818F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(0.05124F, 0.00345F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.07626F, 0.07877F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.08383F, 0.12323F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.07176F, 0.12349F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(0.04493F, 0.08468F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.01499F, 0.03000F, 0), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The opening positive swing here reaches 0.82332 at 0.25s. The second value crosses zero near
     * 0.80s (-0.0069) and reaches its extreme of about -1.3 at 2.05s, while the first value peaks
     * earlier, at 1.90s (-0.49993). Values 2.5s apart are negated, for example 0.30s (0.20525,
     * 0.75853) and 2.80s (-0.20525, -0.75853). From 2.95s the values are eased to zero rather than
     * following the wave, leaving only tiny residues such as 0.00062 at 3.15s.
     */
    private static void addTidalRoarTail3Rotation(AnimationDefinition.Builder builder) {
        // 尾部3节 - 摇摆
        builder.m_232279_("tail_3", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始静止
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 逐渐摆动
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.03495F, 0.10896F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.10989F, 0.35103F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.18601F, 0.61101F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.23366F, 0.79284F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.23348F, 0.82332F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.20525F, 0.75853F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.17622F, 0.69074F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.14649F, 0.62022F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.11618F, 0.54726F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.08542F, 0.47214F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.05432F, 0.39515F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.02300F, 0.31661F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.00841F, 0.23681F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-0.03978F, 0.15608F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.07100F, 0.07474F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-0.10193F, -0.00690F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.13247F, -0.08851F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-0.16248F, -0.16978F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.19185F, -0.25037F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-0.22047F, -0.32998F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.24821F, -0.40828F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-0.27497F, -0.48497F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.30065F, -0.55975F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-0.32514F, -0.63232F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.34835F, -0.70239F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.37019F, -0.76969F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.39056F, -0.83396F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.40939F, -0.89493F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.42661F, -0.95237F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.44214F, -1.00605F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.45593F, -1.05576F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.46792F, -1.10131F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.47806F, -1.14251F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.48631F, -1.17920F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.49265F, -1.21123F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(-0.49704F, -1.23849F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.49947F, -1.26086F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(-0.49993F, -1.27825F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.49841F, -1.29060F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.49493F, -1.29785F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.48950F, -1.29998F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.48213F, -1.29698F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.47286F, -1.28887F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-0.46173F, -1.27566F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.44877F, -1.25742F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-0.43404F, -1.23422F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.41760F, -1.20615F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-0.39951F, -1.17332F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.37984F, -1.13586F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(-0.35868F, -1.09391F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-0.33610F, -1.04765F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-0.31219F, -0.99725F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-0.28705F, -0.94292F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-0.26078F, -0.88487F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.23348F, -0.82332F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-0.20525F, -0.75853F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-0.17622F, -0.69074F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(-0.14649F, -0.62022F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.10758F, -0.50672F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(-0.06327F, -0.34973F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.02716F, -0.19758F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(-0.00596F, -0.08208F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.00062F, -0.01754F, 0), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The tip has the largest opening swing, with its second value at 1.20486 at 0.25s. It crosses
     * zero between 1.15s (0.07129) and 1.20s (-0.01035), and its extreme of about -1.3 falls at
     * 2.45s, the latest in the chain. The first value peaks earlier, at 2.20s (-0.49999). Values
     * 2.5s apart are negated, for example 0.40s (0.32109, 1.09204) and 2.90s (-0.32109, -1.09204).
     * Because the tip is still near its extreme at 2.90s, it has to return to zero faster than any
     * other tail segment.
     */
    private static void addTidalRoarTailTipRotation(AnimationDefinition.Builder builder) {
        // 尾尖 - 摇摆
        builder.m_232279_("tail_tip", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // 初始静止
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                // 逐渐摆动
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.04719F, 0.13400F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.15475F, 0.44880F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.27463F, 0.81424F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.36406F, 1.10489F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.38722F, 1.20486F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.36660F, 1.17183F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.34453F, 1.13417F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.32109F, 1.09204F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.29639F, 1.04560F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.27052F, 0.99504F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.24359F, 0.94054F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.21569F, 0.88233F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.18694F, 0.82065F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.15745F, 0.75572F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.12734F, 0.68781F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(0.09673F, 0.61719F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.06574F, 0.54413F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(0.03449F, 0.46892F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.00310F, 0.39186F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-0.02830F, 0.31326F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.05959F, 0.23342F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-0.09065F, 0.15266F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.12134F, 0.07129F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-0.15156F, -0.01035F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.18118F, -0.09196F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.21008F, -0.17320F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.23816F, -0.25376F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.26529F, -0.33331F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.29138F, -0.41156F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.31632F, -0.48817F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.34001F, -0.56286F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.36236F, -0.63533F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.38327F, -0.70530F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.40268F, -0.77247F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.75F, KeyframeAnimations.m_253186_(-0.42050F, -0.83660F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.80F, KeyframeAnimations.m_253186_(-0.43665F, -0.89743F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.45109F, -0.95472F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.90F, KeyframeAnimations.m_253186_(-0.46374F, -1.00823F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 1.95F, KeyframeAnimations.m_253186_(-0.47456F, -1.05777F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 2.00F, KeyframeAnimations.m_253186_(-0.48351F, -1.10314F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 2.05F, KeyframeAnimations.m_253186_(-0.49055F, -1.14415F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 2.10F, KeyframeAnimations.m_253186_(-0.49566F, -1.18065F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.49881F, -1.21248F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 2.20F, KeyframeAnimations.m_253186_(-0.49999F, -1.23953F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.49920F, -1.26169F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-0.49644F, -1.27887F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.49172F, -1.29101F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-0.48505F, -1.29804F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.47648F, -1.29996F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe( 2.50F, KeyframeAnimations.m_253186_(-0.46602F, -1.29674F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-0.45372F, -1.28841F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-0.43964F, -1.27499F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-0.42382F, -1.25654F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-0.40632F, -1.23314F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.38722F, -1.20486F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-0.36660F, -1.17183F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-0.34453F, -1.13417F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(-0.32109F, -1.09204F, 0), AnimationChannel.Interpolations.f_232229_),
                // 快速回到原位（2.9s-3.2s）
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.27444F, -0.96815F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(-0.20039F, -0.73706F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.12179F, -0.47027F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(-0.05592F, -0.22875F, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.01385F, -0.06079F, 0), AnimationChannel.Interpolations.f_232229_),
                // 恢复正常
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
