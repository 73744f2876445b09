/*
 * Collects sword impacts that arrive in packets and draws them in the world as short-lived glow
 * effects. accept turns each packet into an Impact stamped with the current m_46467_ value of
 * f_91073_, keeps at most MAX of them in a shared deque, and plays a sound for kinds 0 and 1.
 * onRenderStage runs in the after-particles stage and ages each entry by that same counter plus
 * the partial tick. It removes expired entries, draws kind 2 as a burst and any other kind as a
 * hit through NatalSwordGlow, then flushes the glow buffer. Both paths call refreshWorldBoundary
 * first, so entries from an earlier f_91073_ are dropped once a different one is seen.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.NatalSwordGlow;
import com.teldavo.cultivation.network.NatalSwordImpactPacket;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class NatalSwordImpactEffects {

    /**
     * Lifetime of hit effects (every kind except 2), counted in m_46467_ units; kind 2 uses
     * BURST_LIFE instead.
     */
    private static final int LIFE = 11;
    private static final int BURST_LIFE = 32;
    /**
     * Capacity of IMPACTS; when it is full, accept evicts from the front, so the oldest entry goes
     * first.
     */
    private static final int MAX = 48;
    // 超出此距离（格）的命中不显示。
    private static final double MAX_DISTANCE = 64.0;

    /**
     * One queued effect: world position, flight direction, kind (2 is a burst, 1 a blocked hit,
     * anything else an unblocked hit), start counter value, and burst radius, where a value of 0
     * or less means 7.
     */
    private record Impact(Vec3 pos, Vec3 dir, byte kind, long start, float radius) {
    }

    /**
     * Ordered oldest first, because accept appends at the back and evicts from the front.
     */
    private static final Deque<Impact> IMPACTS = new ArrayDeque<>();
    /**
     * The f_91073_ value recorded by clear, compared by reference to detect a level change; it is
     * set to null on logout.
     */
    private static Object levelIdentity;

    private NatalSwordImpactEffects() {
    }

    // ---------- ingress ----------

    public static void accept(NatalSwordImpactPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // Runs before appending, so a level switch discards old entries instead of mixing them
        // with new ones whose start values come from a different counter.
        refreshWorldBoundary(mc);
        Vec3 pos = new Vec3(packet.x(), packet.y(), packet.z());
        // Compares squared distances (64² = 4096) to avoid a square root.
        if (pos.m_82557_(mc.f_91074_.m_20182_()) > MAX_DISTANCE * MAX_DISTANCE) {
            return;
        }
        // 超出上限时挤掉最旧的，保证同屏 ≤MAX。
        while (IMPACTS.size() >= MAX) {
            IMPACTS.pollFirst();
        }
        IMPACTS.addLast(new Impact(pos, new Vec3(packet.dx(), packet.dy(), packet.dz()),
                packet.kind(), mc.f_91073_.m_46467_(), packet.radius()));
        // Kind 2 plays no sound here; kinds 0 and 1 differ in sound, volume and pitch.
        switch (packet.kind()) {
            case 0 -> mc.f_91073_.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12514_,
                    SoundSource.PLAYERS, 0.42F, 1.35F, false);
            case 1 -> mc.f_91073_.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12346_,
                    SoundSource.PLAYERS, 0.5F, 1.4F, false);
            default -> {
            }
        }
    }

    // ---------- render ----------

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (IMPACTS.isEmpty()) {
            return; // 空闲热路径：早退在任何分配/世界查询之前。
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // A level change can empty the deque here, hence the second emptiness check.
        refreshWorldBoundary(mc);
        if (IMPACTS.isEmpty()) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        float pt = event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // One consumer serves every impact this frame, and it is flushed once at the end.
        VertexConsumer consumer = NatalSwordGlow.live(buffers);
        Matrix4f matrix = pose.m_85850_().m_252922_();

        Iterator<Impact> it = IMPACTS.iterator();
        boolean any = false;
        while (it.hasNext()) {
            Impact impact = it.next();
            int life = impact.kind() == 2 ? BURST_LIFE : LIFE;
            // Example: start 100, counter 105, pt 0.5 gives age 5.5, so with LIFE 11 p is 0.5. An
            // age below -1 means the start lies ahead of the counter, and that entry is removed as
            // well.
            float age = (now - impact.start()) + pt;
            if (age > life || age < -1F) {
                it.remove();
                continue;
            }
            float p = Mth.m_14036_(age / life, 0F, 1F);
            // Positions are made camera-relative before they are passed to NatalSwordGlow with the
            // pose matrix.
            Vec3 center = impact.pos().m_82546_(cam);
            if (impact.kind() == 2) {
                drawBurst(consumer, matrix, center, p, impact.radius() > 0 ? impact.radius() : 7F);
            } else {
                drawHit(consumer, matrix, center, impact.dir(), p, impact.kind() == 1);
            }
            any = true;
        }
        // Flushes only when at least one impact was drawn this frame.
        if (any) {
            buffers.m_109912_(NatalSwordGlow.GLOW);
        }
    }

    /** 命中星芒：扩张外环 + 内核环 + 十字冲击线；未被格挡且 dir≠0 时沿飞行方向扎出一根定向刺。 */
    private static void drawHit(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 dir,
                                float p, boolean blocked) {
        // Quadratic fade: p = 0.5 gives 0.25.
        float fade = (1F - p) * (1F - p);
        float[] outer = blocked ? new float[]{0.55F, 0.75F, 1F} : new float[]{1F, 0.86F, 0.45F};
        float[] core = {1F, 1F, 0.96F};
        // Direction from the camera to the impact; if the impact sits at the camera, +Z is used so
        // a zero vector is never normalized.
        Vec3 view = center.m_82556_() < 1.0e-8 ? new Vec3(0, 0, 1) : center.m_82541_();
        // Outer radius grows from 0.14 at p = 0 to 1.06 at p = 1; the core grows from 0.07 to
        // 0.43.
        float rOuter = 0.14F + 0.92F * p;
        float rCore = 0.07F + 0.36F * p;
        NatalSwordGlow.ring(consumer, matrix, center, view, rOuter * 0.82F, rOuter, outer, 0.8F * fade, 14, 0);
        NatalSwordGlow.ring(consumer, matrix, center, view, rCore * 0.7F, rCore, core, 0.95F * fade, 10, 0);
        // 十字冲击线（垂直于视线的四向刺）；视线接近竖直时改用 X 轴避免退化。
        Vec3 up = Math.abs(view.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // u and v are unit vectors perpendicular to each other and to view, so the four arms lie
        // flat in the screen plane.
        Vec3 u = up.m_82537_(view).m_82541_();
        Vec3 v = view.m_82537_(u).m_82541_();
        float arm = 0.18F + 0.38F * p;
        float[] armCol = {core[0], core[1], core[2], 0.7F * fade};
        float[] armTip = {outer[0], outer[1], outer[2], 0F};
        NatalSwordGlow.line(consumer, matrix, center, center.m_82549_(u.m_82490_(arm)), 0.05F, armCol, armTip);
        NatalSwordGlow.line(consumer, matrix, center, center.m_82546_(u.m_82490_(arm)), 0.05F, armCol, armTip);
        NatalSwordGlow.line(consumer, matrix, center, center.m_82549_(v.m_82490_(arm)), 0.05F, armCol, armTip);
        NatalSwordGlow.line(consumer, matrix, center, center.m_82546_(v.m_82490_(arm)), 0.05F, armCol, armTip);
        // The spike runs from len behind the centre to 2·len ahead of it; at p = 0.5, len is 0.22,
        // so it spans −0.22 to +0.44 along d.
        if (!blocked && dir.m_82556_() > 1.0e-6) {
            // 沿飞行方向的定向刺。
            Vec3 d = dir.m_82541_();
            float len = 0.1F + 0.24F * p;
            float[] pierce = {1F, 0.95F, 0.8F, 0.85F * fade};
            NatalSwordGlow.line(consumer, matrix, center.m_82546_(d.m_82490_(len)),
                    center.m_82549_(d.m_82490_(len * 2F)), 0.08F, pierce, armTip);
        }
    }

    /** 余波：扩张的暖金大环 + 内侧白环 + 放射光刺 + 白色光盘。 */
    private static void drawBurst(VertexConsumer consumer, Matrix4f matrix, Vec3 center, float p, float radius) {
        // The fade exponent is 1.5 rather than drawHit's 2, so bursts stay brighter for longer,
        // e.g. 0.35 versus 0.25 at p = 0.5.
        float fade = (float) Math.pow(1.0 - p, 1.5);
        float[] gold = {1F, 0.85F, 0.45F};
        float[] white = {1F, 0.98F, 0.9F};
        // 扩张环面（大圆环）。
        Vec3 up = new Vec3(0, 1, 0);
        // Cubic ease-out from 0.5 to radius; with radius 7 at p = 0.5: 1 − 0.125 = 0.875, so r =
        // 0.5 + 6.5·0.875 ≈ 6.19.
        float r = 0.5F + (radius - 0.5F) * (float) (1.0 - Math.pow(1.0 - p, 3.0));
        NatalSwordGlow.ring(consumer, matrix, center, up, r * 0.86F, r, gold, 0.75F * fade, 36, 0);
        NatalSwordGlow.ring(consumer, matrix, center, up, r * 0.55F, r * 0.62F, white, 0.5F * fade, 36, 0.3);
        // 放射光刺。
        for (int i = 0; i < 18; i++) {
            // There are 18 spikes spaced 20° apart in the horizontal plane, each running from
            // 0.35·r to 1.08·r.
            double a = Math.PI * 2.0 * i / 18.0;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            float[] col = {gold[0], gold[1], gold[2], 0.55F * fade};
            float[] tip = {gold[0], gold[1], gold[2], 0F};
            NatalSwordGlow.line(consumer, matrix, center.m_82549_(d.m_82490_(r * 0.35)),
                    center.m_82549_(d.m_82490_(r * 1.08)), 0.08F, col, tip);
        }
        // The disc sits 0.6 above the centre; its size is scaled by radius/7, capped at 1, so a
        // radius of 3.5 halves it.
        NatalSwordGlow.disc(consumer, matrix, center.m_82520_(0, 0.6, 0), (1.2F + 1.5F * p)
                * Math.min(1F, radius / 7F), white, 0.6F * fade, 18);
    }

    // ---------- housekeeping ----------

    public static void clear() {
        IMPACTS.clear();
        // Records the current f_91073_, so later refreshWorldBoundary calls stop clearing until it
        // changes.
        levelIdentity = Minecraft.m_91087_().f_91073_;
    }

    private static void refreshWorldBoundary(Minecraft mc) {
        if (levelIdentity != mc.f_91073_) {
            clear();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        IMPACTS.clear();
        // With null stored, the first non-null f_91073_ seen afterwards counts as a change and
        // triggers clear.
        levelIdentity = null;
    }
}
