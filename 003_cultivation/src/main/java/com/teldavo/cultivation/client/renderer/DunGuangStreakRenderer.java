/*
 * Draws glowing streak trails behind every entity listed as active in DunGuangClientState, plus
 * fading trails and a shrinking glow for entries that are reforming. renderAll is the entry point.
 * For each entry it calls buildPolyline, which turns the head position and stored trail samples
 * into camera-relative points, each with a normalised arc length and an age alpha. drawRibbons
 * then emits three layered ribbons, and drawGlowDisc adds the head discs. Every quad goes through
 * quadBothSides into a single consumer of one render type, and that buffer is flushed once at the
 * end if any entry was processed.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.DunGuangClientState;
import com.teldavo.cultivation.cultivation.spell.DunGuangRules;
import com.teldavo.cultivation.event.DunGuangHandler;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * 遁光痕迹渲染：沿逝去轨迹采样折线展开为双面四边形带，提交到引擎 BufferSource。
 *
 * <p>形态：按视线叉积决定侧向宽度并做距离补偿 + 年龄淡出 + 外层宽光晕 + 头部光斑；
 * 第一人称跳过近体段；化形中残留痕迹继续淡出，并在本体处绘制汇聚光晕。</p>
 */
public final class DunGuangStreakRenderer {

    // ---- 形态常数 ----
    /** 主带头部粗细。 */
    public static final float TAIL_HEAD_WIDTH = 0.34F;
    /** 外层宽光晕粗细。 */
    public static final float HALO_WIDTH = 0.80F;
    /** 光晕整体透明度系数（相对自身四色渐变）。 */
    public static final float HALO_ALPHA = 0.28F;
    /** 强发光白炽核心粗细。 */
    public static final float CORE_WIDTH = 0.10F;
    /** 朝向粗度下限：宽度系数 = 该比例 + (1 - 该比例) × 侧向分量。 */
    public static final float FACING_MIN_WIDTH = 0.35F;
    /** 距相机淡出起点与终点（格）。 */
    public static final float NEAR_FADE_START = 1.5F;
    /**
     * Alpha ramps linearly from 0 at NEAR_FADE_START to 1 at this distance. For example, a point
     * 3.75 blocks from the camera gets (3.75 - 1.5) / 4.5 = 0.5.
     */
    public static final float NEAR_FADE_END = 6.0F;
    /** 距相机达到满宽的距离（格），更近则按比例收窄。 */
    public static final float NEAR_WIDTH_FULL_DISTANCE = 5.0F;
    /** 近处收窄下限。 */
    public static final float NEAR_WIDTH_MIN = 0.25F;
    /** 交叉片粗度/透明度倍率（相对主片）。 */
    public static final float CROSS_WIDTH_RATIO = 0.7F;
    public static final float CROSS_ALPHA_RATIO = 0.6F;
    /** 头部外光晕半径。 */
    public static final float HEAD_GLOW_RADIUS = 0.85F;
    /** 头部核心亮盘半径。 */
    public static final float HEAD_CORE_RADIUS = 0.42F;
    /**
     * Centre alpha of the outer and core head discs, whose rims fade to zero. While reforming,
     * both are also multiplied by the square of the remaining fraction.
     */
    public static final float HEAD_GLOW_ALPHA = 0.55F;
    public static final float HEAD_CORE_ALPHA = 0.95F;
    /** 化形汇聚包络半径相对头部光晕半径的倍率。 */
    public static final float REFORM_ENVELOPE_RADIUS_RATIO = 1.35F;
    /** 化形包络随进度外扩的比例（剩余度降到 0 时放大到 1 + 该值）。 */
    public static final float REFORM_ENVELOPE_EXPAND = 0.50F;
    /** 近剪裁距离：第一人称跳过更近的段，化形光晕在此距离内不画。 */
    public static final float NEAR_CLIP = 1.10F;
    /** 宽度按弧长的衰减指数。 */
    public static final float WIDTH_FALLOFF_POWER = 0.55F;
    /** 透明度随年龄的消散指数（值>1 → 中段保持浓、尾端加速消散）。 */
    public static final float AGE_FADE_POWER = 1.3F;
    /** 圆形光晕分段数。 */
    public static final int GLOW_SEGMENTS = 18;

    /** 轴向渐变四锚点 {头, u1, u2, 尾}：RGBA。暖白→橙金→紫→尾端淡紫。 */
    public static final float[][] TAIL_STOPS = {
            {1.00F, 0.98F, 0.86F, 0.95F},
            {1.00F, 0.80F, 0.28F, 0.85F},
            {0.85F, 0.45F, 1.00F, 0.60F},
            {0.40F, 0.18F, 0.90F, 0.10F}
    };
    /** 强发光核心（接近全白）。 */
    public static final float[] CORE_COLOR = {1.0F, 1.0F, 0.94F, 0.90F};
    /** 外层光晕色（橙金）。 */
    public static final float[] GLOW_COLOR = {1.0F, 0.90F, 0.55F};
    /** 头部心核：接近纯白的暖白。 */
    public static final float[] CORE_GLOW_COLOR = {1.0F, 0.99F, 0.92F};

    /** 切线与视线接近共线时的退化阈值（叉积模平方）。 */
    private static final double DEGENERATE_SIDE_SQR = 0.0025000000000000005;

    /** 三层带：外光晕、主带、核心。 */
    private enum RibbonKind { HALO, MAIN, CORE }

    /**
     * Holds only static members and is never instantiated.
     */
    private DunGuangStreakRenderer() {
    }

    /** 渲染所有活跃遁光痕迹与化形光晕。 */
    public static void renderAll(PoseStack pose, Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level, or with both the active and reforming collections empty, the method
        // returns before fetching any buffer.
        if (level == null) {
            return;
        }
        if (DunGuangClientState.activeEntries().isEmpty() && DunGuangClientState.reforming().isEmpty()) {
            return;
        }

        // All ribbon layers and all glow discs write to this one consumer, so the single flush at
        // the end covers everything emitted this frame.
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        RenderType renderType = RenderType.m_110502_();
        VertexConsumer consumer = buffers.m_6299_(renderType);
        // World positions have cam subtracted before use, so vertices are camera-relative and are
        // transformed only by the current pose matrix.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Vec3 cam = camera.m_90583_();
        // Game time plus the partial tick gives a fractional clock, so the breathing pulse and
        // sample ages advance smoothly between ticks.
        float time = level.m_46467_() + partialTick;
        boolean drew = false;

        // 成形态：活跃遁光
        for (DunGuangClientState.Entry entry : DunGuangClientState.activeEntries()) {
            // Ids that no longer resolve to a living entity are skipped without setting drew.
            Entity entity = level.m_6815_(entry.entityId);
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            // The head sits at the interpolated position raised by half the entity's height, which
            // is its body centre.
            Vec3 origin = living.m_20318_(partialTick).m_82520_(0.0, living.m_20206_() * 0.5, 0.0);
            // The entry counts as first person when the camera follows this entity and is not
            // detached.
            boolean firstPerson = camera.m_90592_() == entity && !camera.m_90594_();
            // Scale is bounded to 0.5..4, which also bounds the ribbon widths and the trail length
            // budget.
            float scale = Mth.m_14036_(entry.scale, 0.5F, 4.0F);
            // 轻微呼吸（±8%）
            float bob = 1.0F + 0.08F * Mth.m_14031_(time * 0.6F);
            // 悬停时头部外光晕放大
            boolean hover = entry.phase == DunGuangHandler.Phase.HOVER;

            // Passing origin and direction makes the polyline start exactly at the entity's head.
            // They also allow buildPolyline to synthesise a short tail when the history is too
            // short.
            Polyline line = buildPolyline(origin, entry.direction, entry.trail, time, scale, cam);
            drawRibbons(consumer, matrix, line, scale, bob, firstPerson);

            // In first person the head discs are skipped, because they would sit on the camera.
            if (!firstPerson) {
                Vec3 headRel = origin.m_82546_(cam);
                // While hovering, the outer disc is 25% larger. With scale 1 and bob 1 the radius
                // is 0.85 × 1.25 = 1.0625.
                float hg = HEAD_GLOW_RADIUS * scale * bob * (hover ? 1.25F : 1.0F);
                drawGlowDisc(consumer, matrix, headRel, hg, GLOW_COLOR, HEAD_GLOW_ALPHA);
                drawGlowDisc(consumer, matrix, headRel, HEAD_CORE_RADIUS * scale * bob, CORE_GLOW_COLOR, HEAD_CORE_ALPHA);
            }
            drew = true;
        }

        // 化形中：残留痕迹与本体处的汇聚光晕
        if (!DunGuangClientState.reforming().isEmpty()) {
            for (DunGuangClientState.Reform reform : DunGuangClientState.reforming()) {
                float scale = Mth.m_14036_(reform.scale, 0.5F, 4.0F);
                // A reforming entry has no head or facing direction, so its polyline comes only
                // from stored samples and never gets a synthetic tail.
                Polyline line = buildPolyline(null, null, reform.trail, time, scale, cam);
                // 无呼吸脉动
                drawRibbons(consumer, matrix, line, scale, 1.0F, false);
                // 光晕锚点：实体在则取其身体中心，否则取记录位置
                float p = reform.remaining(partialTick);
                Entity re = level.m_6815_(reform.entityId);
                // If the entity still resolves, the glow follows its interpolated body centre;
                // otherwise it stays at the recorded position.
                Vec3 anchor = re != null
                        ? re.m_20318_(partialTick).m_82520_(0.0, re.m_20206_() * 0.5, 0.0)
                        : reform.position;
                Vec3 headRel = anchor.m_82546_(cam);
                // The glow is suppressed when the camera views from inside this entity in first
                // person.
                boolean reFirstPerson = re != null && camera.m_90592_() == re && !camera.m_90594_();
                if (p > 0.0F && !reFirstPerson) {
                    float near = NEAR_CLIP * NEAR_CLIP;
                    // Glows closer than NEAR_CLIP to the camera are skipped; comparing squared
                    // lengths avoids a square root.
                    if (headRel.m_82556_() >= near) {
                        // 透明度按 p² 衰减；包络随进度外扩
                        float envelope = HEAD_GLOW_RADIUS * REFORM_ENVELOPE_RADIUS_RATIO * scale
                                * (1.0F + REFORM_ENVELOPE_EXPAND * (1.0F - p));
                        float ga = p * p;
                        drawGlowDisc(consumer, matrix, headRel, envelope, GLOW_COLOR, HEAD_GLOW_ALPHA * ga);
                        drawGlowDisc(consumer, matrix, headRel, HEAD_CORE_RADIUS * scale * (0.5F + 0.5F * p), CORE_GLOW_COLOR, HEAD_CORE_ALPHA * ga);
                    }
                }
                // drew is set even when the glow is skipped, because the trail ribbons may have
                // emitted quads.
                drew = true;
            }
        }
        // The flush is skipped when every active entry was filtered out and nothing was reforming.
        if (drew) {
            buffers.m_109912_(renderType);
        }
    }

    /** 构造折线：头点 → 轨迹采样，按弧长预算截断。 */
    private static Polyline buildPolyline(@Nullable Vec3 head, @Nullable Vec3 facingDir,
                                          Deque<DunGuangClientState.Sample> trail, float time, float scale,
                                          Vec3 cam) {
        // budget caps the total world-space arc length of the polyline, starting from the head.
        double budget = DunGuangRules.trailLengthBlocks(scale);

        List<Vec3> points = new ArrayList<>();
        List<Float> along = new ArrayList<>();
        List<Float> ageAlpha = new ArrayList<>();
        double traveled = 0.0;
        Vec3 prev = null;

        // The head point gets arc length 0 and full age alpha. prev keeps the world position, not
        // the camera-relative one, so segment lengths are measured in world space.
        if (head != null) {
            points.add(head.m_82546_(cam));
            along.add(0.0F);
            ageAlpha.add(1.0F);
            prev = head;
        }
        for (DunGuangClientState.Sample sample : trail) {
            // Age is ticks since the sample divided by 36, limited to 0..1, and alpha is (1 -
            // age)^1.3. An 18-tick-old sample gives 0.5^1.3 ≈ 0.406. Samples 36 or more ticks old
            // still add points, but with alpha 0.
            float age = Mth.m_14036_((time - sample.tick()) / 36.0F, 0.0F, 1.0F);
            float a = (float) Math.pow(1.0 - age, AGE_FADE_POWER);
            if (prev != null) {
                double len = sample.position().m_82554_(prev);
                // A sample within 0.001 of the previous kept point is dropped so that no
                // zero-length segment is created. When there is no head, the first sample is
                // always kept because prev is null.
                if (len < 0.001) {
                    continue;
                }
                // When a segment would cross the budget, a cut point is interpolated at the exact
                // remaining length and the loop stops. For example, with budget 6, traveled 5 and
                // len 2, partial is 1, so the cut lies halfway and gets along = 6. If 0.02 or less
                // remains, no cut point is added.
                if (traveled + len > budget) {
                    double partial = budget - traveled;
                    if (partial > 0.02) {
                        Vec3 cut = prev.m_82549_(sample.position().m_82546_(prev).m_82490_(partial / len));
                        points.add(cut.m_82546_(cam));
                        along.add((float) budget);
                        ageAlpha.add(a);
                        traveled = budget;
                    }
                    break;
                }
                traveled += len;
            }
            points.add(sample.position().m_82546_(cam));
            along.add((float) traveled);
            ageAlpha.add(a);
            prev = sample.position();
        }
        // 历史不足时沿反方向合成短尾，避免缺口
        if (head != null && points.size() < 2 && facingDir != null) {
            double tail = Math.min(budget, 1.5 * scale);
            points.add(points.get(0).m_82546_(facingDir.m_82490_(tail)));
            along.add((float) tail);
            ageAlpha.add(0.6F);
            traveled = tail;
        }

        // Arc lengths are divided by the final travelled length, so the head gets 0 and the last
        // point 1. For example, along values 0, 2, 6 become 0, 0.333, 1. The 0.001 floor prevents
        // division by zero when only one point exists.
        float total = (float) Math.max(traveled, 0.001);
        List<Float> norm = new ArrayList<>(along.size());
        for (float t : along) {
            norm.add(Mth.m_14036_(t / total, 0.0F, 1.0F));
        }
        return new Polyline(points, norm, ageAlpha);
    }

    /** 折线：点序列（相对相机）+ 归一化弧长 t(0头~1尾) + 年龄透明度。 */
    private record Polyline(List<Vec3> points, List<Float> u, List<Float> ageAlpha) {
        /**
         * At least two points are needed to form a segment; shorter lines draw nothing.
         */
        boolean drawable() {
            return points.size() >= 2;
        }
    }

    /** 依次绘制光晕、主带与核心三层。 */
    private static void drawRibbons(VertexConsumer consumer, Matrix4f matrix, Polyline line, float scale,
                                    float pulse, boolean firstPerson) {
        // A line with fewer than two points produces no ribbons.
        if (!line.drawable()) {
            return;
        }
        // The halo is drawn first and the core last, so the core is emitted on top. The breathing
        // pulse widens the halo and main layers but not the core.
        drawRibbon(consumer, matrix, line, HALO_WIDTH * scale * pulse, RibbonKind.HALO, firstPerson);
        drawRibbon(consumer, matrix, line, TAIL_HEAD_WIDTH * scale * pulse, RibbonKind.MAIN, firstPerson);
        drawRibbon(consumer, matrix, line, CORE_WIDTH * scale, RibbonKind.CORE, firstPerson);
    }

    /** 一条带：逐点按视线展开侧向宽度，附加正交交叉片；透明度含年龄与近体淡出。 */
    private static void drawRibbon(VertexConsumer consumer, Matrix4f matrix, Polyline line,
                                   float headHalf, RibbonKind kind, boolean firstPerson) {
        List<Vec3> points = line.points();
        int count = points.size();
        Vec3[] side = new Vec3[count];
        Vec3[] cross = new Vec3[count];
        float[] half = new float[count];
        float[][] col = new float[count][];
        // The first pass computes side axes, half-widths and colours for every point. The second
        // pass joins neighbouring points into quads.
        for (int i = 0; i < count; i++) {
            Vec3 point = points.get(i);
            // Clamping the indices makes the endpoints use one-sided differences, while inner
            // points use a central difference.
            Vec3 prev = points.get(Math.max(0, i - 1));
            Vec3 next = points.get(Math.min(count - 1, i + 1));
            // If prev and next coincide there is no direction, so straight up is used as the
            // tangent.
            Vec3 tangent = DunGuangRules.safeNormalize(next.m_82546_(prev));
            if (tangent == null) {
                tangent = new Vec3(0, 1, 0);
            }
            // Points are already camera-relative, so the normalised point is the direction from
            // the camera to the point.
            Vec3 toCam = DunGuangRules.safeNormalize(point);
            if (toCam == null) {
                toCam = new Vec3(0, 0, 1);
            }
            // The cross product's length is the sine of the angle between the tangent and the view
            // ray: 1 when they are perpendicular, 0 when the trail runs along the view.
            Vec3 s = tangent.m_82537_(toCam);
            // 侧向分量：切线越垂直于视线越宽
            float facing = (float) Mth.m_14008_(s.m_82553_(), 0.0, 1.0);
            // Below 0.0025, which is a side length of 0.05, s is too short to normalise reliably.
            // A fixed helper axis is used instead, switching to X when the tangent is nearly
            // vertical. facing was taken earlier, so the width still drops to its minimum.
            if (s.m_82556_() < DEGENERATE_SIDE_SQR) {
                Vec3 aux = Math.abs(tangent.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
                s = tangent.m_82537_(aux);
            }
            side[i] = s.m_82541_();
            // cross is perpendicular to both the tangent and side, giving the plane of the second
            // sheet.
            cross[i] = tangent.m_82537_(side[i]).m_82541_();
            // Worked width example: facing 0, a point 2.5 blocks away and u 0.5 give headHalf ×
            // 0.35 × max(0.25, 2.5 / 5) × 0.5^0.55 ≈ headHalf × 0.35 × 0.5 × 0.683 ≈ 0.12 ×
            // headHalf. At u = 1 the width is 0, so the ribbon tapers to a point.
            float u = line.u().get(i);
            // 正对视线时保留最小宽度
            float facingWidth = FACING_MIN_WIDTH + (1.0F - FACING_MIN_WIDTH) * facing;
            // 距相机越近宽度越窄（第一人称不收窄）
            float distanceScale = firstPerson ? 1.0F : Math.min(1.0F,
                    (float) Math.max(NEAR_WIDTH_MIN, point.m_82553_() / NEAR_WIDTH_FULL_DISTANCE));
            // 沿弧长向尾部收窄
            half[i] = headHalf * facingWidth * distanceScale
                    * (float) Math.pow(1.0 - u, WIDTH_FALLOFF_POWER);

            // The core keeps its near-white colour and loses alpha linearly toward the tail, while
            // the halo and main layers follow the tailColor gradient.
            float[] base = kind == RibbonKind.CORE
                    ? new float[]{CORE_COLOR[0], CORE_COLOR[1], CORE_COLOR[2], CORE_COLOR[3] * (1.0F - u)}
                    : tailColor(u);
            // In first person there is no distance fade; nearby segments are dropped whole in the
            // segment loop instead.
            float near = firstPerson ? 1.0F
                    : (float) Mth.m_14008_((point.m_82553_() - NEAR_FADE_START) / (NEAR_FADE_END - NEAR_FADE_START), 0.0, 1.0);
            // Final alpha is the gradient alpha × the halo factor (for the halo only) × the near
            // fade × the sample's age alpha.
            float alpha = base[3] * ((kind == RibbonKind.HALO ? HALO_ALPHA : 1.0F)
                    * near * line.ageAlpha().get(i));
            col[i] = new float[]{base[0], base[1], base[2], alpha};
        }

        for (int i = 0; i + 1 < count; i++) {
            Vec3 pa = points.get(i);
            Vec3 pb = points.get(i + 1);
            // In first person, any segment with an endpoint within NEAR_CLIP of the camera is
            // dropped, so the trail does not cover the view.
            if (firstPerson && (pa.m_82556_() < NEAR_CLIP * NEAR_CLIP || pb.m_82556_() < NEAR_CLIP * NEAR_CLIP)) {
                continue;
            }
            // Segments whose both ends are nearly transparent are skipped to save vertices.
            if (col[i][3] <= 0.004F && col[i + 1][3] <= 0.004F) {
                continue;
            }
            Vec3 aL = pa.m_82549_(side[i].m_82490_(half[i]));
            Vec3 aR = pa.m_82549_(side[i].m_82490_(-half[i]));
            Vec3 bL = pb.m_82549_(side[i + 1].m_82490_(half[i + 1]));
            Vec3 bR = pb.m_82549_(side[i + 1].m_82490_(-half[i + 1]));
            // The order aL, bL, bR, aR walks around the quad's edge, so the two triangles do not
            // cross.
            quadBothSides(consumer, matrix, aL, col[i], bL, col[i + 1], bR, col[i + 1], aR, col[i]);

            // 交叉片：与主片正交的第二片，从侧面看也有厚度；光晕不带。
            if (kind != RibbonKind.HALO) {
                // The crossing sheet reuses the point colours at 60% alpha and 70% width.
                float[] ca = {col[i][0], col[i][1], col[i][2], col[i][3] * CROSS_ALPHA_RATIO};
                float[] cb = {col[i + 1][0], col[i + 1][1], col[i + 1][2], col[i + 1][3] * CROSS_ALPHA_RATIO};
                float ha = half[i] * CROSS_WIDTH_RATIO;
                float hb = half[i + 1] * CROSS_WIDTH_RATIO;
                Vec3 caL = pa.m_82549_(cross[i].m_82490_(ha));
                Vec3 caR = pa.m_82549_(cross[i].m_82490_(-ha));
                Vec3 cbL = pb.m_82549_(cross[i + 1].m_82490_(hb));
                Vec3 cbR = pb.m_82549_(cross[i + 1].m_82490_(-hb));
                quadBothSides(consumer, matrix, caL, ca, cbL, cb, cbR, cb, caR, ca);
            }
        }
    }

    /** 面向相机的圆形径向光斑（中心→边缘 alpha 衰减，三角扇）。 */
    private static void drawGlowDisc(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                                     float radius, float[] rgb, float centerAlpha) {
        // Discs with a negligible radius or centre alpha are not emitted.
        if (radius <= 0.001 || centerAlpha <= 0.001) {
            return;
        }
        // n is the direction from the camera to the centre; u and v span the plane perpendicular
        // to it, so the disc faces the camera. Switching the helper axis avoids crossing n with a
        // nearly parallel vector.
        Vec3 n = DunGuangRules.safeNormalize(center);
        if (n == null) {
            n = new Vec3(0, 0, 1);
        }
        Vec3 aux = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = aux.m_82537_(n).m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        float[] inner = {rgb[0], rgb[1], rgb[2], centerAlpha};
        float[] outer = {rgb[0], rgb[1], rgb[2], 0.0F};
        // Each of the 18 wedges is sent as a quad with p1 repeated, which makes a degenerate quad
        // acting as a triangle. The centre carries centerAlpha and the rim 0, so interpolation
        // gives the radial fade.
        for (int i = 0; i < GLOW_SEGMENTS; i++) {
            double a0 = (Math.PI * 2.0) * i / GLOW_SEGMENTS;
            double a1 = (Math.PI * 2.0) * (i + 1) / GLOW_SEGMENTS;
            Vec3 p0 = center.m_82549_(u.m_82490_(Math.cos(a0) * radius)).m_82549_(v.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = center.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius));
            quadBothSides(consumer, matrix, center, inner, p0, outer, p1, outer, p1, outer);
        }
    }

    /** 头(0) → u1 → u2 → 尾(1) 四锚点线性插值。 */
    public static float[] tailColor(float t) {
        // Example: t = 0.5 gives scaled 1.5, segment 1 and f 0.5, the midpoint of stops 1 and 2,
        // which is (0.925, 0.625, 0.64, 0.725). At t = 1, seg is limited to 2 with f = 1, so the
        // result is exactly the tail stop.
        int last = TAIL_STOPS.length - 1;
        float scaled = Mth.m_14036_(t, 0.0F, 1.0F) * last;
        int seg = Math.min(last - 1, (int) Math.floor(scaled));
        float f = scaled - seg;
        float[] x = TAIL_STOPS[seg];
        float[] y = TAIL_STOPS[seg + 1];
        return new float[]{
                Mth.m_14179_(f, x[0], y[0]), Mth.m_14179_(f, x[1], y[1]),
                Mth.m_14179_(f, x[2], y[2]), Mth.m_14179_(f, x[3], y[3])};
    }

    /** 正反两种绕序各提交一次，两面都可见。 */
    private static void quadBothSides(VertexConsumer consumer, Matrix4f matrix,
                                      Vec3 p1, float[] c1, Vec3 p2, float[] c2,
                                      Vec3 p3, float[] c3, Vec3 p4, float[] c4) {
        vertex(consumer, matrix, p1, c1);
        vertex(consumer, matrix, p2, c2);
        vertex(consumer, matrix, p3, c3);
        vertex(consumer, matrix, p4, c4);

        vertex(consumer, matrix, p4, c4);
        vertex(consumer, matrix, p3, c3);
        vertex(consumer, matrix, p2, c2);
        vertex(consumer, matrix, p1, c1);
    }

    /**
     * Only a transformed position and an RGBA colour are written per vertex before it is ended.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 p, float[] c) {
        consumer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(c[0], c[1], c[2], c[3]).m_5752_();
    }
}
