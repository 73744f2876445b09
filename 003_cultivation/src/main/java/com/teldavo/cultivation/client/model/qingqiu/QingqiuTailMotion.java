/*
 * Adds per-frame sway to the tail chains tail_01_1 through tail_09_6 on top of sampled keyframes.
 * Only actor animation ids record joints, each holding its tail, its segment and the highest
 * segment present in that tail. apply then offsets those parts with an amplitude that grows along
 * the chain and a phase lag per segment and per tail.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** 只改层级 tail_xx_1.._6 的尾链；每段摆幅逐段增大，各尾各段用相位差形成流动。 */
public final class QingqiuTailMotion {
    private static final float DEG = ((float) Math.PI) / 180F;
    /**
     * One full sway cycle takes 96 ticks of age, so age 48 gives a phase of pi.
     */
    private static final double PERIOD_TICKS = 96.0D;

    private record Joint(ModelPart part, int tail, int segment, int activeCount) {}

    private final List<Joint> joints = new ArrayList<>();
    private final boolean daughter; private final boolean attachment;

    public QingqiuTailMotion(QingqiuRig rig, String animationId) {
        daughter = animationId.equals("qingqiu/daughter");
        attachment = animationId.startsWith("qingqiu/player_");
        boolean actor = daughter || attachment || animationId.equals("qingqiu/mistress")
                || animationId.matches("qingqiu/beast_[1-9]");
        if (!actor) return;
        for (int tail = 1; tail <= 9; tail++) {
            int active = 0;
            for (int segment = 1; segment <= 6; segment++) {
                // active ends as the highest existing segment number, not a count, so segments 1
                // to 4 present give 4.
                if (rig.m_233393_(String.format(Locale.ROOT, "tail_%02d_%d", tail, segment)).isPresent()) active = segment;
            }
            for (int segment = 1; segment <= 6; segment++) {
                String name = String.format(Locale.ROOT, "tail_%02d_%d", tail, segment);
                Optional<ModelPart> part = rig.m_233393_(name);
                if (part.isPresent()) joints.add(new Joint(part.get(), tail, segment, active));
            }
        }
    }

    public void apply(String clip, float age) {
        // Unlisted clips get zero intensity and no sway, while cast and greeting get 65 percent.
        float intensity = switch (clip) {
            case "idle", "walk", "run", "sprint", "hover", "fly", "fall", "meditate" -> 1.0F;
            case "cast", "greeting" -> 0.65F;
            default -> 0F;
        };
        if (intensity == 0F || joints.isEmpty() || !Float.isFinite(age)) return;
        double phase = age * Math.PI * 2.0D / PERIOD_TICKS;
        for (Joint joint : joints) {
            ModelPart part = joint.part();
            // t runs from 0 at the first segment to 1 at the last. With active 4, segment 3 gives
            // 2/3, and a one-segment tail gives 0 through the max guard.
            float t = (joint.segment() - 1.0F) / Math.max(1, joint.activeCount() - 1);
            // Later segments lag by up to 2.6 radians, and each further tail is offset by 0.08
            // radians, so the tails ripple out of step.
            double stagger = phase - t * 2.6D + (joint.tail() - 1) * 0.08D;
            double flow = Math.sin(stagger), aftercurl = Math.sin(stagger - 0.55D);
            float scale = daughter ? 0.85F : 1.0F;
            // Amplitudes are in degrees and grow with t squared. At the tip, side is 12 and bend
            // is 10, or 10.2 and 8.5 for the daughter.
            float side = (3.0F + 9.0F * t * t) * scale, bend = (1.0F + 9.0F * t * t) * scale;
            float turn = 4.0F + 24.0F * t * t;
            if (attachment || daughter) {
                PartPose rest = part.m_233566_();
                float pin = daughter ? 0.15F : 0.25F;
                // Pushes each value further from the m_233566_ pose by 25 percent of its current
                // offset (15 percent for the daughter), scaled by intensity, before the sway is
                // added.
                part.f_104203_ += (part.f_104203_ - rest.f_171408_) * pin * intensity;
                part.f_104204_ += (part.f_104204_ - rest.f_171409_) * pin * intensity;
                part.f_104205_ += (part.f_104205_ - rest.f_171410_) * pin * intensity;
            }
            part.f_104204_ += (float) flow * side * intensity * DEG;
            part.f_104203_ += (float) aftercurl * bend * intensity * DEG;
            double roll = Math.sin(stagger + 0.40D) * turn + Math.sin(stagger * 2.0D - 0.8D) * 3.0D * t * t;
            part.f_104205_ += (float) roll * scale * intensity * DEG;
        }
    }
}
