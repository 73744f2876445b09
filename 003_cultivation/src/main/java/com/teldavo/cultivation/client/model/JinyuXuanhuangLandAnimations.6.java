package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe tables for three tail bones, each running from 0.0 to 2.4. Up to 1.5 the values repeat
 * every 1.3: the rows at 1.3, 1.4 and 1.5 equal the rows at 0.0, 0.1 and 0.2. From 1.53333 on,
 * each table leaves that cycle, and its third component, which was 0 until then, turns non-zero.
 * Every time is a step of 0.1 or of 1/30; for example, 0.06667 is 2/30 and 1.53333 is 46/30. All
 * rows in the three tables use the same interpolation constant.
 */
public final class JinyuXuanhuangLandAnimations {

    /**
     * The third component stays 0 through 1.5, rises to 0.48007 at 2.0, then falls back to 0.19538
     * at 2.4. In the cycle the first component swings between about +3.0 (2.99613 at 0.2) and -3.0
     * (-2.99867 at 0.86667). The second swings between about +2.0 (1.98735 at 0.3) and -2.0
     * (-1.99898 at 0.93333).
     */
    private static void addLandTailTip4Rotation(AnimationDefinition.Builder builder) {
        // The rows from 1.3 through 1.5 copy the rows from 0.0 through 0.2 value for value, so
        // edit both sets together or the repeat at 1.3 will no longer match the start. Rows are
        // listed in ascending time; insert new ones in place to keep that order.
        builder.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(2.30376F, 1.05488F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(2.93291F, 1.72370F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(2.98177F, 1.95618F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(2.72373F, 1.98735F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(2.48677F, 1.92560F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(1.82736F, 1.65535F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.51236F, 0.94412F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.92002F, 0.01661F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-2.14163F, -0.91471F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-2.69669F, -1.43087F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-2.87261F, -1.63648F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-2.99867F, -1.91636F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-2.94552F, -1.98335F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-2.81610F, -1.99898F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-2.34364F, -1.87586F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-1.20487F, -1.33863F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.20993F, -0.49474F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.36667F, KeyframeAnimations.m_253186_(2.30376F, 1.05488F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667F, KeyframeAnimations.m_253186_(2.93291F, 1.72370F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(2.93766F, 1.92542F, 0.00630F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667F, KeyframeAnimations.m_253186_(2.72455F, 1.87696F, 0.02425F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(2.38178F, 1.72652F, 0.05228F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333F, KeyframeAnimations.m_253186_(1.94194F, 1.48911F, 0.08863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(0.92106F, 0.83844F, 0.17856F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(-0.04357F, 0.11627F, 0.27787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.43048F, -0.21359F, 0.32591F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(-0.72968F, -0.49859F, 0.37027F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-1.04964F, -0.89484F, 0.44084F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-1.01001F, -1.07190F, 0.48007F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.86327F, -1.02640F, 0.43163F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.72224F, -0.95188F, 0.36112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.56344F, -0.85392F, 0.28172F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.39076F, -0.73493F, 0.19538F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * At every time both tables list, this table's second and third components are identical to
     * those of tail_tip_5; only the first component differs. A change to either component here
     * must be copied into tail_tip_5 to keep that match.
     */
    private static void addLandTail5Rotation(AnimationDefinition.Builder builder) {
        // From 2.1 on, the third component is the first component with its sign flipped: -0.51833
        // and 0.51833 at 2.1, and -0.32463 and 0.32463 at 2.4. At 2.0 this does not hold, since
        // -0.58488 is paired with 0.54620. As in the other tables, rows 1.3 to 1.5 repeat rows 0.0
        // to 0.2.
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(1.58795F, 1.99185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(1.23780F, 1.83222F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.48870F, 1.24971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.37236F, 0.38091F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-1.14812F, -0.57515F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-1.66085F, -1.39946F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-1.79311F, -1.90316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-1.65098F, -1.99990F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-1.51458F, -1.97088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.88908F, -1.58709F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.05991F, -0.83971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.78299F, 0.10003F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(1.56523F, 1.96323F, 0.00593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(1.07936F, 1.60289F, 0.05057F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(0.16242F, 0.60139F, 0.17941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(-0.33084F, -0.10068F, 0.28637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.50111F, -0.39983F, 0.34025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(-0.61483F, -0.64688F, 0.39168F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.68891F, -0.96758F, 0.47930F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.58488F, -1.09802F, 0.54620F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.51833F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.46467F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.39957F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.32463F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Up to 1.5, the first component here is five thirds of tail_5's at the same time; for
     * example, 1.44652 × 5/3 = 2.41087 at 0.0. From 2.1 on, it is twice tail_5's, as in -0.51833 ×
     * 2 = -1.03665 at 2.1. Between 1.53333 and 2.0 neither ratio holds, for example 2.60674
     * against 1.56523 at 1.53333. Scaling tail_5's first component therefore means redoing these
     * rows by the matching ratio for each span.
     */
    private static void addLandTailTip5Rotation(AnimationDefinition.Builder builder) {
        // This table has rows that tail_5 lacks: 0.06667, 0.13333, 0.66667, 0.76667, 0.83333,
        // 0.93333, 1.26667, 1.36667 and 1.43333. It has no row at 0.86667, which tail_5 does. Its
        // second components at the extra times fit the same curve; the row at 1.36667 copies the
        // row at 0.06667, and the row at 1.43333 copies the row at 0.13333. Keep those copies
        // paired with their earlier rows, just as 1.3 through 1.5 are paired with 0.0 through 0.2.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(2.85219F, 1.50991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333F, KeyframeAnimations.m_253186_(2.99993F, 1.84751F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(2.83890F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(2.64658F, 1.99185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(2.06300F, 1.83222F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.81449F, 1.24971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.62061F, 0.38091F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-1.91353F, -0.57515F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-2.54674F, -1.15216F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-2.76809F, -1.39946F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-2.99189F, -1.77991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-2.98851F, -1.90316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-2.90775F, -1.97713F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-2.52430F, -1.97088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-2.23161F, -1.89081F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-1.48181F, -1.58709F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.09984F, -0.83971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(1.30499F, 0.10003F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667F, KeyframeAnimations.m_253186_(2.09328F, 0.72745F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.36667F, KeyframeAnimations.m_253186_(2.85219F, 1.50991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333F, KeyframeAnimations.m_253186_(2.99993F, 1.84751F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(2.83890F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(2.60674F, 1.96323F, 0.00593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(1.78207F, 1.60289F, 0.05057F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(0.21090F, 0.60139F, 0.17941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(-0.64686F, -0.10068F, 0.28637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.94861F, -0.39983F, 0.34025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(-1.15528F, -0.64688F, 0.39168F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-1.30795F, -0.96758F, 0.47930F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-1.15687F, -1.09802F, 0.54620F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-1.03665F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.92934F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.79914F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.64926F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
