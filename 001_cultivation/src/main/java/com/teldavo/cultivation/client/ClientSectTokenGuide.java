/*
 * Draws a temporary pulsing guide line with an arrowhead from the camera towards a target block on
 * the client. onGuide sets the shared static target and its wall-clock expiry. The client tick
 * clears that state when the level is gone or the dimension changes, and drops the target once it
 * expires. The render handler reads the same fields every frame and fades the line out over its
 * final 300 ms.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-only temporary guide line towards the sect token target.  It is
 * cleared when the effect expires, the level is gone or the dimension changes.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ClientSectTokenGuide {
    /**
     * Colours are packed 0xRRGGBB, which addLine unpacks into channels.
     */
    private static final int GOLD = 0xF4D06F;
    private static final int WHITE = 0xFFF7D6;
    /**
     * Drawn length is clamped to this range, so a near target still gets an 18-block line and a
     * far one is capped at 96.
     */
    private static final double MIN_LINE_LENGTH = 18.0;
    private static final double MAX_LINE_LENGTH = 96.0;

    /**
     * Shared by the tick and render handlers; a null target means no line is drawn.
     */
    private static BlockPos targetPos;
    private static long endMs;
    private static ResourceKey<Level> currentDimension;

    private ClientSectTokenGuide() {
    }

    /**
     * Expiry uses milliseconds, at 50 ms per tick, with at least one tick; 100 ticks gives 5000
     * ms. A null pos clears the target at once.
     */
    public static void onGuide(BlockPos pos, int durationTicks) {
        targetPos = pos == null ? null : pos.m_7949_();
        endMs = System.currentTimeMillis() + Math.max(1, durationTicks) * 50L;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        ResourceKey<Level> dimension = mc.f_91073_.m_46472_();
        if (currentDimension == null) {
            currentDimension = dimension;
        } else if (!currentDimension.equals(dimension)) {
            clear();
            currentDimension = dimension;
            return;
        }
        if (event.phase != TickEvent.Phase.END) return;
        if (targetPos != null && endMs <= System.currentTimeMillis()) {
            targetPos = null;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Runs at a single render stage so the line is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (targetPos == null || endMs <= System.currentTimeMillis()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        Vec3 target = Vec3.m_82512_(targetPos).m_82520_(0.0, 0.35, 0.0);
        Vec3 toTarget = target.m_82546_(cameraPos);
        double distance = toTarget.m_82553_();
        // Below half a block the direction would be unstable, so nothing is drawn.
        if (distance < 0.5) return;
        Vec3 direction = toTarget.m_82541_();
        // A target 5 blocks away gets an 18-block line that overshoots it, and one 200 blocks away
        // gets 96.
        double length = Math.min(distance, MAX_LINE_LENGTH);
        length = Math.max(MIN_LINE_LENGTH, length);
        // The line starts 1.2 blocks ahead of the camera rather than at the eye.
        Vec3 start = cameraPos.m_82549_(direction.m_82490_(1.2));
        Vec3 end = cameraPos.m_82549_(direction.m_82490_(length));
        float age = mc.f_91073_.m_46467_() + event.getPartialTick();
        // The pulse swings 0.18 either side of 0.78 with game time plus partial tick, so it moves
        // smoothly between frames.
        float pulse = 0.78F + 0.18F * Mth.m_14031_(age * 0.28F);
        float alpha = alpha() * pulse;
        if (alpha <= 0.0F) return;

        PoseStack pose = event.getPoseStack();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes and culling are turned off so the line does not hide later geometry and
        // shows from both sides; every state change here is undone after drawing.
        RenderSystem.depthMask(false);
        RenderSystem.lineWidth(3.0F);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        pose.m_85836_();
        // Vertices are given in world coordinates, so the pose is shifted by the negated camera
        // position and then popped afterwards.
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();

        addLine(buffer, matrix, start, end, GOLD, alpha);
        addLine(buffer, matrix, start.m_82520_(0.0, 0.04, 0.0), end.m_82520_(0.0, 0.04, 0.0), WHITE, alpha * 0.42F);
        renderArrowHead(buffer, matrix, camera, end, direction, alpha);

        tesselator.m_85914_();
        pose.m_85849_();
        RenderSystem.lineWidth(1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Draws four strokes from the tip back to a base 1.35 blocks behind it, two offset 0.52
     * sideways along the camera's horizontal axis and two offset 0.42 along its up axis, so the
     * head faces the viewer.
     */
    private static void renderArrowHead(BufferBuilder buffer, Matrix4f matrix, Camera camera, Vec3 tip, Vec3 direction, float alpha) {
        Vec3 back = direction.m_82490_(-1.35);
        Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0).m_82541_();
        Vec3 up = toVec3(camera.m_253028_()).m_82541_();
        Vec3 base = tip.m_82549_(back);
        addLine(buffer, matrix, tip, base.m_82549_(right.m_82490_(0.52)), WHITE, alpha * 0.92F);
        addLine(buffer, matrix, tip, base.m_82546_(right.m_82490_(0.52)), WHITE, alpha * 0.92F);
        addLine(buffer, matrix, tip, base.m_82549_(up.m_82490_(0.42)), GOLD, alpha * 0.70F);
        addLine(buffer, matrix, tip, base.m_82546_(up.m_82490_(0.42)), GOLD, alpha * 0.70F);
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix, Vec3 from, Vec3 to, int rgb, float alpha) {
        // GOLD 0xF4D06F unpacks to about 0.957, 0.816 and 0.435.
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        buffer.m_252986_(matrix, (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_).m_85950_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_).m_85950_(r, g, b, alpha).m_5752_();
    }

    private static Vec3 toVec3(Vector3f vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Holds at 0.95 until the last 300 ms, then fades linearly; with 150 ms left it gives 0.475.
     */
    private static float alpha() {
        long remaining = endMs - System.currentTimeMillis();
        if (remaining <= 0L) return 0.0F;
        if (remaining < 300L) return Math.max(0.0F, remaining / 300.0F) * 0.95F;
        return 0.95F;
    }

    /**
     * Also resets the dimension, so the next tick records the current one without treating it as a
     * change.
     */
    private static void clear() {
        targetPos = null;
        endMs = 0L;
        currentDimension = null;
    }
}
