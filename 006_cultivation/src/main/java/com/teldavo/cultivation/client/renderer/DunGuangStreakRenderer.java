/*
 * Draws glowing streak trails and head glows for entities in an active or reforming state, reading
 * both lists from the client state on each call. For each entity, buildPolyline turns its recorded
 * samples (plus the interpolated body centre when active) into a length-capped, camera-relative
 * polyline with normalized arc length and per-point age alpha. drawRibbons then emits three
 * layered, two-sided quad strips through drawRibbon, and drawGlowDisc adds camera-facing radial
 * discs at the head or reform centre. ink() splits entities into an ink group and the rest, and
 * the inkOnly flag picks which group one call draws. The buffer is asked to finish both render
 * types at the end, only if something was drawn.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;
import com.teldavo.cultivation.cultivation.spell.DunGuangRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * 遁光流光尾迹 + 发光头点渲染。
 *
 * 坐标系：所有点先减去相机位置，在相机系下绘制。
 *
 * 人称调制：第一人称（看自己，非镜像视角）时不画头部发光，尾迹不做近处收窄/淡出，
 * 但端点离相机过近的段不画。
 */
public final class DunGuangStreakRenderer {
    private DunGuangStreakRenderer() {}

    /** 尾迹三层：halo 外晕、main 主带、core 内核（头部宽度，格）；halo 另乘 HALO_ALPHA。 */
    public static final float TAIL_HEAD_WIDTH = 0.34F;
    public static final float HALO_WIDTH = 0.80F;
    /**
     * Example: a halo point at the head, where tailColor alpha is 0.95, with full near fade and
     * age alpha gets 0.95 × 0.28 = 0.266.
     */
    public static final float HALO_ALPHA = 0.28F;
    public static final float CORE_WIDTH = 0.10F;
    /**
     * 带面朝向感知：线宽乘 FACING_MIN_WIDTH + (1 - FACING_MIN_WIDTH)×|切线×视线|，
     * 正看时不低于此比例，侧看满宽。
     */
    public static final float FACING_MIN_WIDTH = 0.35F;
    /** 近处淡出：点距相机 NEAR_FADE_START 以内全透明，到 NEAR_FADE_END 线性增至不透明。 */
    public static final float NEAR_FADE_START = 1.5F;
    /**
     * Example: a point 3.75 blocks away keeps (3.75 − 1.5) / 4.5 = 0.5 of its alpha. At 1.5 or
     * closer it keeps 0, and at 6 or farther it keeps 1.
     */
    public static final float NEAR_FADE_END = 6.0F;
    /** 近处按点距相机连续收细：NEAR_WIDTH_FULL_DISTANCE 处满宽，最细为全宽的 NEAR_WIDTH_MIN。 */
    public static final float NEAR_WIDTH_FULL_DISTANCE = 5.0F;
    /**
     * Example: a point 2.5 blocks away is scaled by 2.5 / 5 = 0.5. One 0.5 blocks away would give
     * 0.1, which is raised to the 0.25 floor.
     */
    public static final float NEAR_WIDTH_MIN = 0.25F;
    /** 交叉翼宽度 = 主带的此比例。 */
    public static final float CROSS_WIDTH_RATIO = 0.7F;
    /** 交叉翼透明度 = 主带的此比例。 */
    public static final float CROSS_ALPHA_RATIO = 0.6F;
    /** 头部发光盘：外晕与内芯的半径（格）及中心透明度。 */
    public static final float HEAD_GLOW_RADIUS = 0.85F;
    public static final float HEAD_CORE_RADIUS = 0.42F;
    public static final float HEAD_GLOW_ALPHA = 0.55F;
    public static final float HEAD_CORE_ALPHA = 0.95F;

    /**
     * 重整包络发光盘：半径为 HEAD_GLOW_RADIUS×REFORM_ENVELOPE_RADIUS_RATIO，
     * 随重整进度膨胀到 (1+REFORM_ENVELOPE_EXPAND) 倍后消散。
     */
    public static final float REFORM_ENVELOPE_RADIUS_RATIO = 1.35F;

    /**
     * Example: with scale 1 the envelope disc is 1.1475 blocks at fade 1. It grows to 1.1475 × 1.5
     * ≈ 1.72 blocks as fade reaches 0.
     */
    public static final float REFORM_ENVELOPE_EXPAND = 0.5F;
    /**
     * 近裁剪距离（格，相机系）：第一人称时端点比此更近的段不画；重整包络在此距离内也不画。
     */
    public static final float NEAR_CLIP = 1.1F;
    /** 宽度沿尾迹按 (1-along) 的此幂次收细（0=匀宽，1=线性）。 */
    public static final float WIDTH_FALLOFF_POWER = 0.55F;
    /** 老化 alpha = (1-age) 的此幂次，age 为样本存在时间归一值。 */
    public static final float AGE_FADE_POWER = 1.30F;
    /** 发光盘圆周分段数。 */
    public static final int GLOW_SEGMENTS = 18;

    /** 尾迹颜色渐变的 4 个色标（头→尾，RGBA）：暖白 → 金 → 紫 → 暗紫。 */
    public static final float[][] TAIL_STOPS = {
            {1.00F, 0.98F, 0.86F, 0.95F},
            {1.00F, 0.80F, 0.28F, 0.85F},
            {0.85F, 0.45F, 1.00F, 0.60F},
            {0.40F, 0.18F, 0.9F, 0.10F}};
    /** 内核颜色（alpha 沿尾迹线性淡出）。 */
    public static final float[] CORE_COLOR = {1.00F, 1.00F, 0.94F, 0.90F};
    /** 头部外晕颜色。 */
    public static final float[] GLOW_COLOR = {1.00F, 0.9F, 0.55F};
    /** 头部内芯颜色。 */
    public static final float[] CORE_GLOW_COLOR = {1.00F, 0.99F, 0.92F};
    /** 墨色变体的外晕与内芯颜色。 */
    private static final float[] INK_GLOW = {0.38F, 0.40F, 0.46F};

    /**
     * The CORE layer of a non-blood ink ribbon uses the same 0.012 grey level in drawRibbon, so it
     * matches this disc.
     */
    private static final float[] INK_CORE = {0.012F, 0.016F, 0.024F};
    /** 墨色渲染类型（DharmaCloudShader 版本）。 */
    private static final RenderType INK_TYPE = InkRenderType.make(true);
    /** 墨色渲染类型（原版着色器版本）。 */
    private static final RenderType INK_VANILLA_TYPE = InkRenderType.make(false);
    /** 墨色专用 buffer：inkOnly 且 lateInk 时使用。 */
    private static final MultiBufferSource.BufferSource INK_BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(32768));
    /** 侧向长度平方低于此值视为退化（切线与视线近乎共线）。 */
    private static final double DEGENERATE_SIDE_SQR = 0.0025000000000000005;

    /**
     * RenderType 的构造与状态分片为 protected——借子类访问。late=true 使用 DharmaCloudShader::color
     * 与自定义混合，false 使用原版着色器与半透明混合。
     */
    private static final class InkRenderType extends RenderType {
        private InkRenderType() {
            super("moyuan_light_access", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256,
                    false, false, () -> {}, () -> {});
        }

        /**
         * Setup enables blending with the given equation and the default function. Clear disables
         * blending and restores the default function for whatever renders next.
         */
        private static RenderStateShard.TransparencyStateShard inkBlend() {
            return new RenderStateShard.TransparencyStateShard("moyuan_light_alpha",
                    () -> {
                        new com.mojang.blaze3d.shaders.BlendMode().m_85526_();
                        RenderSystem.enableBlend();
                        RenderSystem.blendEquation(32774);
                        RenderSystem.defaultBlendFunc();
                    }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
        }

        /**
         * onLate picks the shader (DharmaCloudShader::color or the stock one) and the transparency
         * (inkBlend or a stock shard). The name passed to OptionalShaders.create differs per
         * variant, and the last argument repeats the same shader choice.
         */
        static RenderType make(boolean onLate) {
            return OptionalShaders.create(onLate ? "moyuan_ink_light" : "moyuan_ink_vanilla",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 2048, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(onLate ? new RenderStateShard.ShaderStateShard(DharmaCloudShader::color) : RenderStateShard.f_173104_)
                            .m_110685_(onLate ? inkBlend() : RenderStateShard.f_110139_).m_110663_(RenderStateShard.f_110113_)
                            .m_110661_(RenderStateShard.f_110110_).m_110687_(RenderStateShard.f_110115_)
                            .m_110675_(RenderStateShard.f_110123_).m_110691_(false),
                    onLate ? DharmaCloudShader::color : GameRenderer::m_172811_);
        }
    }

    /** 是否有墨色遁光（进行中或重整中）在场。 */
    public static boolean hasInk() {
        // Returns at the first ink entity found, scanning active entries before reforming ones. An
        // id that no longer resolves gives null, which ink() treats as not ink.
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return false;
        for (var e : com.teldavo.cultivation.client.DunGuangClientState.activeEntries()) {
            if (ink(level.m_6815_(e.entityId))) return true;
        }
        for (var ref : com.teldavo.cultivation.client.DunGuangClientState.reforming()) {
            if (ink(level.m_6815_(ref.entityId))) return true;
        }
        return false;
    }

    /** 墨色认定：MoyuanEntity，或 TiankuRules.main 成立的生物。 */
    private static boolean ink(net.minecraft.world.entity.Entity entity) {
        // instanceof is false for null, so an unresolved entity counts as not ink. Every living
        // entity for which TiankuRules.main holds is ink, so the blood colours in renderAll and
        // drawRibbon only appear on ink trails.
        return entity instanceof com.teldavo.cultivation.entity.npc.MoyuanEntity
                || (entity instanceof net.minecraft.world.entity.LivingEntity l
                        && com.teldavo.cultivation.tianku.TiankuRules.main(l));
    }

    /**
     * Draws the non-ink group. lateInk is still true here, but only its flush is affected because
     * no ink entity passes the filter.
     */
    public static void renderAll(PoseStack ps, Camera camera, float partialTick) {
        renderAll(ps, camera, partialTick, false);
    }

    /** inkOnly：true 只画墨色遁光，false 只画其余遁光。 */
    public static void renderAll(PoseStack ps, Camera camera, float partialTick, boolean inkOnly) {
        // Defaults lateInk to true, so an inkOnly call writes to the separate INK_BUFFERS.
        renderAll(ps, camera, partialTick, inkOnly, true);
    }

    /**
     * lateInk：墨色遁光是否使用 DharmaCloudShader 版本的渲染类型；inkOnly 且 lateInk 时
     * 改用独立的墨色 buffer。
     */
    public static void renderAll(PoseStack ps, Camera camera, float partialTick, boolean inkOnly, boolean lateInk) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level no entity can be looked up, so nothing is drawn or flushed.
        if (level == null) return;

        var entries = com.teldavo.cultivation.client.DunGuangClientState.activeEntries();
        var reforms = com.teldavo.cultivation.client.DunGuangClientState.reforming();
        // This early exit also skips the final flush.
        if (entries.isEmpty() && reforms.isEmpty()) return;

        // inkOnly 且 lateInk 时用独立的 INK_BUFFERS，否则用主 buffer。
        MultiBufferSource.BufferSource buffer = inkOnly && lateInk
                ? INK_BUFFERS : mc.m_91269_().m_110104_();
        RenderType mainType = RenderType.m_110502_();
        RenderType inkType = lateInk ? INK_TYPE : INK_VANILLA_TYPE;
        Matrix4f mat = ps.m_85850_().m_252922_();
        Vec3 cam = camera.m_90583_();
        // Fractional game time drives sample ageing in buildPolyline and the head pulse.
        float gameTime = level.m_46467_() + partialTick;
        boolean drewAny = false;
        for (var e : entries) {
            net.minecraft.world.entity.Entity entity = level.m_6815_(e.entityId);
            // Active entries whose id does not resolve to a living entity are skipped entirely.
            if (!(entity instanceof net.minecraft.world.entity.LivingEntity living)) continue;
            boolean ink = ink(entity);
            boolean blood = com.teldavo.cultivation.tianku.TiankuRules.main(living);
            // Group filter: an ink entity is drawn only when inkOnly is true, and any other entity
            // only when it is false.
            if (ink != inkOnly) continue;
            VertexConsumer vc = buffer.m_6299_(ink ? inkType : mainType);
            // The head point is the interpolated position raised by half the entity height.
            Vec3 head = living.m_20318_(partialTick).m_82520_(0.0, living.m_20206_() * 0.5, 0.0);
            // Scale is held to 0.5..4 before it feeds trail length, widths and radii.
            float scale = Mth.m_14036_(e.scale, 0.5F, 4.0F);
            // Pulse swings between 0.92 and 1.08. It scales the halo and main widths and both head
            // discs, but not the core ribbon.
            float pulse = 1.0F + 0.08F * Mth.m_14031_(gameTime * 0.60F);
            // Hovering only enlarges the outer head disc, by a factor of 1.25.
            boolean hovering = e.phase == com.teldavo.cultivation.event.DunGuangHandler.Phase.HOVER;
            Polyline poly = buildPolyline(head, e.direction, e.trail, gameTime, scale, cam);
            // This is the first-person case from the class note. It disables head discs and near
            // fade and narrowing, and turns on the near-clip segment skip.
            boolean firstPerson = camera.m_90592_() == entity && !camera.m_90594_();
            drawRibbons(vc, mat, poly, scale, pulse, firstPerson, ink, blood);
            if (!firstPerson) {
                Vec3 headRel = head.m_82546_(cam);
                // Outer radius example: scale 1, pulse 1 and hovering give 0.85 × 1.25 ≈ 1.06
                // blocks. Colour priority is blood red, then ink grey, then gold.
                drawGlowDisc(vc, mat, headRel, HEAD_GLOW_RADIUS * scale * pulse * (hovering ? 1.25F : 1.0F),
                        blood
                                ? new float[]{0.70F, 0.025F, 0.035F, 1.0F}
                                : ink ? INK_GLOW : GLOW_COLOR, HEAD_GLOW_ALPHA);
                drawGlowDisc(vc, mat, headRel, HEAD_CORE_RADIUS * scale * pulse,
                        blood ? new float[]{0.20F, 0.005F, 0.015F, 1.0F}
                                : ink ? INK_CORE : CORE_GLOW_COLOR, HEAD_CORE_ALPHA);
            }
            // Set for every entity that passed the filters, even one whose polyline had fewer than
            // two points and emitted nothing.
            drewAny = true;
        }
        for (var ref : reforms) {
            // A reforming entry may have no loaded entity. ink() and the blood test then give
            // false, so such an entry falls into the non-ink group.
            net.minecraft.world.entity.Entity entity = level.m_6815_(ref.entityId);
            boolean ink = ink(entity);
            boolean blood = entity instanceof net.minecraft.world.entity.LivingEntity reformLiving
                    && com.teldavo.cultivation.tianku.TiankuRules.main(reformLiving);
            if (ink != inkOnly) continue;
            VertexConsumer vc = buffer.m_6299_(ink ? inkType : mainType);
            float scale = Mth.m_14036_(ref.scale, 0.5F, 4.0F);
            Polyline poly = buildPolyline(null, null, ref.trail, gameTime, scale, cam);
            // Reform trails use pulse 1 and never take the first-person path, so near fade and
            // near narrowing always apply to them.
            drawRibbons(vc, mat, poly, scale, 1.0F, false, ink, blood);
            // The envelope discs below are drawn only while this value is above 0.
            float fade = ref.remaining(partialTick);
            // The centre follows the entity when it is loaded, and otherwise uses the stored
            // reform position.
            Vec3 centerRel = (entity != null
                    ? entity.m_20318_(partialTick)
                            .m_82520_(0.0, entity.m_20206_() * 0.5, 0.0)
                    : ref.position)
                    .m_82546_(cam);
            boolean refFirstPerson = entity != null && camera.m_90592_() == entity && !camera.m_90594_();
            // The envelope is skipped in the own-view case or when its centre is within NEAR_CLIP
            // of the camera. Comparing squared lengths avoids a square root.
            if (fade > 0.0F && !refFirstPerson && centerRel.m_82556_() >= (double) (NEAR_CLIP * NEAR_CLIP)) {
                // The squared fade makes alpha drop faster than the disc grows: fade 0.5 keeps
                // 0.25 of the base alpha.
                float quad = fade * fade;
                // 1.1475 = HEAD_GLOW_RADIUS × REFORM_ENVELOPE_RADIUS_RATIO
                float eggR = 1.1475F * scale * (1.0F + REFORM_ENVELOPE_EXPAND * (1.0F - fade));
                drawGlowDisc(vc, mat, centerRel, eggR,
                        blood
                                ? new float[]{0.70F, 0.025F, 0.035F, 1.0F}
                                : ink ? INK_GLOW : GLOW_COLOR, HEAD_GLOW_ALPHA * quad);
                // The inner disc shrinks from the full core radius at fade 1 to half of it at fade
                // 0, while the outer disc expands.
                drawGlowDisc(vc, mat, centerRel, HEAD_CORE_RADIUS * scale * (0.5F + 0.5F * fade),
                        blood ? new float[]{0.20F, 0.005F, 0.015F, 1.0F}
                                : ink ? INK_CORE : CORE_GLOW_COLOR, HEAD_CORE_ALPHA * quad);
            }
            drewAny = true;
        }
        // Both render types are finished only after this call wrote something.
        if (drewAny) {
            buffer.m_109912_(mainType);
            buffer.m_109912_(inkType);
        }
    }

    /** 相机系折线 + 归一弧长（0=头 … 1=尾）+ 逐点老化 alpha。 */
    private record Polyline(List<Vec3> pts, List<Float> along, List<Float> ageAlpha) {
        /**
         * Fewer than two points gives no segment, so drawRibbons returns before doing any work.
         */
        boolean drawable() {
            return pts.size() >= 2;
        }
    }

    /**
     * 构造尾迹折线：有头点时以头点为首点，沿轨迹累计弧长，超过长度上限（按 scale）时截断；
     * 有头点但样本不足时沿 dir 反向补一段尾。输出点均减去 cam 转为相机系。
     */
    private static Polyline buildPolyline(@Nullable Vec3 head, @Nullable Vec3 dir,
                                          java.util.Deque<com.teldavo.cultivation.client.DunGuangClientState.Sample> trail,
                                          float gameTime, float scale, Vec3 cam) {
        // The cap comes from DunGuangRules and depends on scale. arc accumulates world-space
        // distance along the kept points.
        double maxLen = DunGuangRules.trailLengthBlocks(scale);
        List<Vec3> pts = new ArrayList<>();
        List<Float> arcs = new ArrayList<>();
        List<Float> ages = new ArrayList<>();
        // prev stays in world coordinates while the stored points are camera-relative, so segment
        // lengths do not depend on the camera.
        Vec3 prev = null;
        double arc = 0.0;
        // 头点作为折线首点，弧长 0、不老化。
        if (head != null) {
            pts.add(head.m_82546_(cam));
            arcs.add(0.0F);
            ages.add(1.0F);
            prev = head;
        }
        for (var s : trail) {
            // Age goes from 0 to 1 over 36 game-time units after the sample's tick, and ignite =
            // (1 − age)^1.3. For example, age 0.5 gives about 0.41 and age 1 gives 0.
            float age = Mth.m_14036_((gameTime - s.tick()) / 36.0F, 0.0F, 1.0F);
            float ignite = (float) Math.pow(1.0 - age, AGE_FADE_POWER);
            // Without a head, the first sample starts at arc 0 with no length check.
            if (prev != null) {
                double seg = s.position().m_82554_(prev);
                // 跳过与上一点几乎重合的样本。
                if (seg < 0.001) {
                    // A sample under 0.001 from the previous kept point is dropped without
                    // advancing prev, so no zero-length segment appears.
                    continue;
                }
                // The trail ends here: the sample that crosses the cap is replaced by an
                // interpolated tip or dropped.
                if (arc + seg > maxLen) {
                    // 超出长度上限：在本段内插出终点后停止。
                    double take = maxLen - arc;
                    // A leftover of 0.02 or less adds no tip. The polyline then ends at the
                    // previous point and arc keeps its smaller value.
                    if (take > 0.02) {
                        Vec3 tip = prev.m_82549_(s.position().m_82546_(prev).m_82490_(take / seg));
                        pts.add(tip.m_82546_(cam));
                        arcs.add((float) maxLen);
                        ages.add(ignite);
                        arc = maxLen;
                    }
                    // Samples after the cap are never visited.
                    break;
                }
                arc += seg;
            }
            pts.add(s.position().m_82546_(cam));
            arcs.add((float) arc);
            ages.add(ignite);
            prev = s.position();
        }
        // 样本不足两点时兜底尾部：沿 dir 反向退 1.5×scale 格（不超过长度上限）。
        if (head != null && pts.size() < 2 && dir != null) {
            // Example: scale 1 with a cap of at least 1.5 puts the tail point at the head minus
            // dir × 1.5. Polylines without a head never get this tail.
            double fallback = Math.min(maxLen, 1.5 * scale);
            // pts.get(0) is already camera-relative, so the offset point needs no further cam
            // subtraction.
            Vec3 startPosition = pts.get(0);
            pts.add(startPosition.m_82546_(dir.m_82490_(fallback)));
            arcs.add((float) fallback);
            ages.add(0.6F); // 兜底尾巴给中等老化 alpha
            arc = fallback;
        }
        // The 0.001 floor keeps the division finite when every point has arc 0, such as a single
        // sample; those points then all get along 0.
        float total = (float) Math.max(arc, 0.001);
        List<Float> normalized = new ArrayList<>(arcs.size());
        for (float ignitedAlong : arcs) {
            // Example: arcs 0, 1 and 3 with total 3 give along 0, 0.33 and 1.
            normalized.add(Mth.m_14036_(ignitedAlong / total, 0.0F, 1.0F));
        }
        // The three lists are index-aligned: entry i of along and of ageAlpha belongs to point i.
        return new Polyline(pts, normalized, ages);
    }

    /**
     * Emits halo, then main, then core into the same consumer, each as a full pass over the
     * polyline.
     */
    private static void drawRibbons(VertexConsumer vc, Matrix4f mat, Polyline poly,
                                    float scale, float pulse, boolean firstPerson,
                                    boolean ink, boolean blood) {
        if (!poly.drawable()) return;
        drawRibbon(vc, mat, poly, HALO_WIDTH * scale * pulse, RibbonKind.HALO, firstPerson, ink, blood);
        drawRibbon(vc, mat, poly, TAIL_HEAD_WIDTH * scale * pulse, RibbonKind.MAIN, firstPerson, ink, blood);
        drawRibbon(vc, mat, poly, CORE_WIDTH * scale, RibbonKind.CORE, firstPerson, ink, blood);
    }

    /**
     * Sets the layer's role. HALO takes the HALO_ALPHA factor and gets no cross wings. CORE uses
     * CORE_COLOR instead of tailColor.
     */
    private enum RibbonKind { HALO, MAIN, CORE }

    /**
     * 逐点计算面向相机的侧向、宽度与颜色，再逐段画双面四边形；非 HALO 层另画一组
     * 与侧向垂直的交叉翼。
     */
    private static void drawRibbon(VertexConsumer vc, Matrix4f mat, Polyline poly,
                                   float width, RibbonKind kind,
                                   boolean firstPerson, boolean ink, boolean blood) {
        List<Vec3> pts = poly.pts();
        int n = pts.size();
        // 逐点侧向 + 交叉方向 + 半宽 + 颜色。
        Vec3[] lateral = new Vec3[n];
        Vec3[] vertical = new Vec3[n];
        float[] halfWidth = new float[n];
        float[][] colors = new float[n][];
        // The first pass fills per-point arrays so that neighbouring segments share edge positions
        // and colours.
        for (int i = 0; i < n; i++) {
            Vec3 pos = pts.get(i);
            // Indices are clamped, so end points use a one-sided difference and interior points a
            // central one.
            Vec3 prev = pts.get(Math.max(0, i - 1));
            Vec3 next = pts.get(Math.min(n - 1, i + 1));
            // 切线取前后点之差。
            Vec3 tangent = DunGuangRules.safeNormalize(next.m_82546_(prev));
            // Coincident neighbours give no tangent, so straight up is used instead.
            if (tangent == null) {
                tangent = new Vec3(0.0D, 1.0D, 0.0D);
            }
            // 面向相机的横向：切向 × 视线，宽度乘 |切线×视线| 做带面朝向感知。
            Vec3 view = DunGuangRules.safeNormalize(pos);
            // A point at the camera origin has no view direction, so +Z is used.
            if (view == null) {
                view = new Vec3(0.0D, 0.0D, 1.0D);
            }
            // Both vectors are unit length, so the length of the cross product is the sine of the
            // angle between trail and view: 1 side-on and 0 when looking along the trail.
            Vec3 side = tangent.m_82537_(view);
            // face is taken before the fallback below, so a near-degenerate point keeps its width
            // close to the FACING_MIN_WIDTH share.
            float face = (float) Mth.m_14008_(side.m_82553_(), 0.0D, 1.0D);
            // The threshold 0.0025 means a side vector shorter than 0.05, too short to give a
            // reliable direction.
            if (side.m_82556_() < DEGENERATE_SIDE_SQR) {
                // 视线与切线近乎共线时，改用固定参考轴求侧向。
                Vec3 fallback = Math.abs(tangent.f_82480_) < 0.90D
                        ? new Vec3(0.0D, 1.0D, 0.0D)
                        : new Vec3(1.0D, 0.0D, 0.0D);
                // The reference axis is up unless the tangent is itself nearly vertical, in which
                // case X is used, so the cross product cannot vanish.
                side = tangent.m_82537_(fallback);
            }
            Vec3 sideUnit = side.m_82541_();
            lateral[i] = sideUnit;
            // vertical is perpendicular to both the tangent and side, and defines the plane of the
            // cross wings.
            vertical[i] = tangent.m_82537_(sideUnit).m_82541_();
            float along = poly.along().get(i);
            // 近处按点距相机连续收细（第一人称不收）。
            float near = firstPerson ? 1.0F : (float) Mth.m_14008_(pos.m_82553_() / NEAR_WIDTH_FULL_DISTANCE, NEAR_WIDTH_MIN, 1.0D);
            // Example: face 1, near 1 and along 0.5 give a half-width of width × 0.5^0.55 ≈ 0.68 ×
            // width. At along 1 the half-width is 0.
            halfWidth[i] = width * (FACING_MIN_WIDTH + (1.0F - FACING_MIN_WIDTH) * face)
                    * near
                    * (float) Math.pow(1.0 - along, WIDTH_FALLOFF_POWER);
            // CORE 用固定颜色、alpha 沿弧长淡出；其余层按 tailColor 渐变。
            float[] base = kind == RibbonKind.CORE
                    ? new float[]{CORE_COLOR[0], CORE_COLOR[1], CORE_COLOR[2], CORE_COLOR[3] * (1.0F - along)}
                    : tailColor(along);
            if (ink) {
                // 墨色：按层取灰阶（MAIN 沿弧长略微变亮），血煞为暗红；alpha 沿用原色。
                float g = kind == RibbonKind.HALO ? 0.38F
                        : kind == RibbonKind.CORE ? 0.012F : 0.035F + 0.045F * along;
                // Blood replaces the grey with red: 0.65 on the halo and 0.30 on the other layers.
                // Alpha keeps the base value, so fading along the trail is unchanged.
                base = blood
                        ? new float[]{kind == RibbonKind.HALO ? 0.65F : 0.30F, 0.008F, 0.025F, base[3]}
                        : new float[]{g, g * 1.04F, g * 1.13F, base[3]};
            }
            // 近处淡出：点距相机 NEAR_FADE_START 起到 NEAR_FADE_END 线性增至不透明（第一人称不淡）。
            float nearFade = firstPerson ? 1.0F : (float) Mth.m_14008_(
                    (pos.m_82553_() - NEAR_FADE_START) / (NEAR_FADE_END - NEAR_FADE_START), 0.0D, 1.0D);
            // Example: a main-layer head point (alpha 0.95) with nearFade 0.5 and age alpha 0.41
            // ends near 0.19.
            float keep = (kind == RibbonKind.HALO ? HALO_ALPHA : 1.0F) * nearFade * poly.ageAlpha().get(i);
            colors[i] = new float[]{base[0], base[1], base[2], base[3] * keep};
        }
        // The second pass draws one segment per consecutive pair of points, so n points give n − 1
        // segments.
        for (int i = 0; i + 1 < n; i++) {
            Vec3 a = pts.get(i);
            Vec3 b = pts.get(i + 1);
            // In first person a segment is dropped whenever either end lies inside NEAR_CLIP. This
            // takes the place of the near fade used in other views.
            if (firstPerson && (a.m_82556_() < (double) (NEAR_CLIP * NEAR_CLIP)
                    || b.m_82556_() < (double) (NEAR_CLIP * NEAR_CLIP))) continue;
            if (colors[i][3] <= 0.004F && colors[i + 1][3] <= 0.004F) continue; // 彻底淡的跳过，省顶点
            // Each end is offset by its own side vector and half-width, so adjacent segments share
            // edges and the ribbon tapers without gaps.
            Vec3 a1 = a.m_82549_(lateral[i].m_82490_(halfWidth[i]));
            Vec3 a2 = a.m_82546_(lateral[i].m_82490_(halfWidth[i]));
            Vec3 b1 = b.m_82549_(lateral[i + 1].m_82490_(halfWidth[i + 1]));
            Vec3 b2 = b.m_82546_(lateral[i + 1].m_82490_(halfWidth[i + 1]));
            // The order a1, b1, b2, a2 walks around the quad's rim.
            quadBothSides(vc, mat, a1, colors[i], b1, colors[i + 1], b2, colors[i + 1], a2, colors[i]);
            if (kind == RibbonKind.HALO) continue;
            // 垂直交叉翼：与主面片交成十字截面，使尾迹从各方向看都有体积。
            float crossAlpha = CROSS_ALPHA_RATIO;
            float[] ca = {colors[i][0], colors[i][1], colors[i][2], colors[i][3] * crossAlpha};
            float[] cb = {colors[i + 1][0], colors[i + 1][1], colors[i + 1][2], colors[i + 1][3] * crossAlpha};
            Vec3 a3 = a.m_82549_(vertical[i].m_82490_(halfWidth[i] * CROSS_WIDTH_RATIO));
            Vec3 a4 = a.m_82546_(vertical[i].m_82490_(halfWidth[i] * CROSS_WIDTH_RATIO));
            Vec3 b3 = b.m_82549_(vertical[i + 1].m_82490_(halfWidth[i + 1] * CROSS_WIDTH_RATIO));
            Vec3 b4 = b.m_82546_(vertical[i + 1].m_82490_(halfWidth[i + 1] * CROSS_WIDTH_RATIO));
            quadBothSides(vc, mat, a3, ca, b3, cb, b4, cb, a4, ca);
        }
    }

    /** 面向相机的放射状发光盘：中心为 centerAlpha，边缘为 0，分 GLOW_SEGMENTS 段拼成。 */
    private static void drawGlowDisc(VertexConsumer vc, Matrix4f mat, Vec3 center,
                                     float radius, float[] rgb, float centerAlpha) {
        // A disc with near-zero radius or alpha emits nothing.
        if (radius <= 0.001 || centerAlpha <= 0.001) return;
        // The normal points from the camera to the centre, so the disc plane faces the viewer.
        Vec3 normal = DunGuangRules.safeNormalize(center);
        if (normal == null) {
            normal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // The helper axis is chosen the same way as the fallback in drawRibbon, which keeps the
        // cross product away from zero.
        Vec3 helper = Math.abs(normal.f_82480_) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 u = helper.m_82537_(normal).m_82541_();
        // u and v form an orthonormal basis of the disc plane.
        Vec3 v = normal.m_82537_(u).m_82541_();
        float[] hot = new float[]{rgb[0], rgb[1], rgb[2], centerAlpha};
        float[] rim = new float[]{rgb[0], rgb[1], rgb[2], 0.0F};
        // The disc is built from 18 slices of 20 degrees each.
        for (int i = 0; i < GLOW_SEGMENTS; i++) {
            double ang0 = 2.0 * Math.PI * i / GLOW_SEGMENTS;
            double ang1 = 2.0 * Math.PI * (i + 1) / GLOW_SEGMENTS;
            Vec3 p0 = center.m_82549_(u.m_82490_(Math.cos(ang0) * radius)).m_82549_(v.m_82490_(Math.sin(ang0) * radius));
            Vec3 p1 = center.m_82549_(u.m_82490_(Math.cos(ang1) * radius)).m_82549_(v.m_82490_(Math.sin(ang1) * radius));
            // The last two vertices coincide, so each quad reduces to a triangle from the centre
            // to two rim points. This gives a radial gradient from centerAlpha to 0.
            quadBothSides(vc, mat, center, hot, p0, rim, p1, rim, p1, rim);
        }
    }

    /** 尾迹颜色：disp 为 0→1 弧长进度（0=头 1=尾），在 TAIL_STOPS 相邻色标间线性插值。 */
    public static float[] tailColor(float disp) {
        int last = TAIL_STOPS.length - 1;
        float scaled = Mth.m_14036_(disp, 0.0F, 1.0F) * last;
        // Example: disp 0.5 gives scaled 1.5, segment 1 and k 0.5, mixing stops 1 and 2 to about
        // (0.925, 0.625, 0.64, 0.725). At disp 1, the min keeps seg at 2 with k 1, which returns
        // the last stop.
        int seg = Math.min(last - 1, (int) Math.floor(scaled));
        float k = scaled - seg;
        float[] c0 = TAIL_STOPS[seg];
        float[] c1 = TAIL_STOPS[seg + 1];
        return new float[]{
                Mth.m_14179_(k, c0[0], c1[0]), Mth.m_14179_(k, c0[1], c1[1]),
                Mth.m_14179_(k, c0[2], c1[2]), Mth.m_14179_(k, c0[3], c1[3])};
    }

    /** 按正反两种顶点顺序各写一遍，使四边形双面可见。 */
    private static void quadBothSides(VertexConsumer vc, Matrix4f mat,
                                      Vec3 a, float[] ca, Vec3 b, float[] cb,
                                      Vec3 c, float[] cc, Vec3 d, float[] cd) {
        v(vc, mat, a, ca); v(vc, mat, b, cb); v(vc, mat, c, cc); v(vc, mat, d, cd);
        // The same four vertices in reverse order, so the quad is written with both windings.
        v(vc, mat, d, cd); v(vc, mat, c, cc); v(vc, mat, b, cb); v(vc, mat, a, ca);
    }

    /**
     * Writes one vertex: its position transformed by mat, then the RGBA colour, then the end of
     * the vertex.
     */
    private static void v(VertexConsumer vc, Matrix4f mat, Vec3 p, float[] rgba) {
        vc.m_252986_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(rgba[0], rgba[1], rgba[2], rgba[3]).m_5752_();
    }
}
