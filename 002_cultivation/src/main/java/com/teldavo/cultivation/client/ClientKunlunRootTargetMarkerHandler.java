/*
 * Keeps client-side strike target markers keyed by strike id and draws them in the world each
 * frame. onSync applies add, remove and clear-all messages to a concurrent map. onClientTick
 * empties the map when the level is gone or the dimension changes. onRenderLevelStage walks the
 * map once per frame, resolves each marker's position and emits camera-facing rings and brackets
 * into one quad batch.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** 渲染服务端同步过来的重击目标标记。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ClientKunlunRootTargetMarkerHandler {
    /**
     * Action codes read by onSync; any other value adds or replaces a marker.
     */
    private static final byte REMOVE = 1;
    private static final byte CLEAR_ALL = 2;
    private static final int RING_SEGMENTS = 28;
    /**
     * A concurrent map, so it can change while the render loop iterates it without a
     * ConcurrentModificationException.
     */
    private static final Map<Long, Marker> MARKERS = new ConcurrentHashMap<>();
    /**
     * Dimension recorded on the last tick. While it is null, the next tick adopts the current
     * dimension without clearing.
     */
    private static ResourceKey<Level> currentDimension;

    private ClientKunlunRootTargetMarkerHandler() {
    }

    public static void onSync(byte action, long strikeId, int lane, boolean blockTarget, int entityId,
                              BlockPos blockPos, Vec3 fallbackPosition) {
        if (action == CLEAR_ALL) {
            clear();
            return;
        }
        if (action == REMOVE) {
            MARKERS.remove(strikeId);
            return;
        }
        // An add needs a positive id and a finite fallback point, and bad input is dropped
        // silently. blockPos must be non-null here because it is dereferenced.
        if (strikeId <= 0L || !finite(fallbackPosition)) {
            return;
        }
        // Lane is clamped into 0..4, which bounds the radius and height offsets. A repeated id
        // replaces the earlier marker.
        MARKERS.put(strikeId, new Marker(Mth.m_14045_(lane, 0, 4), blockTarget, entityId,
                blockPos.m_7949_(), fallbackPosition));
    }

    public static void clear() {
        MARKERS.clear();
        currentDimension = null;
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
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing happens at one stage only, and all render state changes are skipped when no
        // marker is tracked.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || MARKERS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        Vector3f left3f = event.getCamera().m_252775_();
        Vector3f up3f = event.getCamera().m_253028_();
        // The normalized camera left and up axes span the plane every shape is laid in, so markers
        // always face the viewer.
        Vec3 left = new Vec3(left3f.x(), left3f.y(), left3f.z()).m_82541_();
        Vec3 up = new Vec3(up3f.x(), up3f.y(), up3f.z()).m_82541_();
        float partialTick = event.getPartialTick();
        // Only the low 24 bits of game time are kept, which a float can hold exactly, so the
        // angles stay smooth.
        float time = (mc.f_91073_.m_46467_() & 0xFFFFFFL) + partialTick;

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Shifting by the negative camera position lets vertices be given in world coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off, winding order does not matter. With depth test and depth writes off,
        // markers show through terrain and leave the depth buffer unchanged.
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Every marker goes into this single quad batch, which is drawn by the end call after the
        // loop.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (Map.Entry<Long, Marker> entry : MARKERS.entrySet()) {
            Marker marker = entry.getValue();
            Vec3 center = markerPosition(mc.f_91073_, marker, partialTick);
            if (!finite(center)) {
                continue;
            }
            renderMarker(buffer, matrix, center, left, up, time, entry.getKey(), marker.lane());
        }

        tesselator.m_85914_();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * Entity markers follow the living entity, interpolated by partialTick between its previous
     * and current position. They are lifted above its top by 0.42 plus 0.16 per lane; lane 2, for
     * example, gives 0.74. Block targets, and entities not found as living or rejected by the
     * state check, use the fallback point.
     */
    private static Vec3 markerPosition(Level level, Marker marker, float partialTick) {
        if (!marker.blockTarget() && marker.entityId() >= 0) {
            Entity entity = level.m_6815_(marker.entityId());
            if (entity instanceof LivingEntity living && !living.m_213877_()) {
                return new Vec3(Mth.m_14139_(partialTick, living.f_19790_, living.m_20185_()),
                        Mth.m_14139_(partialTick, living.f_19791_, living.m_20186_()) + living.m_20206_() + 0.42
                                + marker.lane() * 0.16,
                        Mth.m_14139_(partialTick, living.f_19792_, living.m_20189_()));
            }
        }
        return marker.fallbackPosition();
    }

    private static void renderMarker(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 left,
                                     Vec3 up, float time, long strikeId, int lane) {
        // strikeId shifts the phase so markers do not pulse in step, and pulse stays within 1 ±
        // 0.055. Example: lane 4 gives a base radius of 0.56 + 0.22 = 0.78.
        double pulse = 1.0 + 0.055 * Math.sin(time * 0.18 + strikeId * 0.71);
        double radius = (0.56 + lane * 0.055) * pulse;
        double rotation = time * 0.035 + strikeId * 0.91;
        addRing(buffer, matrix, center, left, up, radius, 0.065, rotation, 0x36F47B, 224);
        // The inner ring sits at 69% of the radius and spins the opposite way, 1.35 times as fast.
        addRing(buffer, matrix, center, left, up, radius * 0.69, 0.035, -rotation * 1.35, 0xB8FFD0, 190);

        // Four brackets sit 90 degrees apart and turn at about half the ring speed.
        for (int arm = 0; arm < 4; arm++) {
            double angle = rotation * 0.52 + arm * Math.PI * 0.5;
            addBracket(buffer, matrix, center, left, up, radius, angle, 0x70FF9C, 220);
        }
    }

    private static void addRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 left, Vec3 up,
                                double radius, double width, double rotation, int color, int alpha) {
        // The band spans radius ± width, and its inner edge never drops below 0.02. Example:
        // radius 0.56 and width 0.065 give 0.495 to 0.625.
        double inner = Math.max(0.02, radius - width);
        double outer = radius + width;
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double a0 = rotation + segment * Math.PI * 2.0 / RING_SEGMENTS;
            double a1 = rotation + (segment + 1) * Math.PI * 2.0 / RING_SEGMENTS;
            vertex(buffer, matrix, ringPoint(center, left, up, inner, a0), color, alpha);
            vertex(buffer, matrix, ringPoint(center, left, up, outer, a0), color, alpha);
            vertex(buffer, matrix, ringPoint(center, left, up, outer, a1), color, alpha);
            vertex(buffer, matrix, ringPoint(center, left, up, inner, a1), color, alpha);
        }
    }

    private static void addBracket(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 left, Vec3 up,
                                   double radius, double angle, int color, int alpha) {
        // radial points outward at the given angle and tangent is perpendicular to it, both in the
        // camera plane.
        Vec3 radial = left.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 tangent = left.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
        // The bracket quad reaches from 0.92 to 1.34 of the radius, straddling the outer ring, and
        // is 0.09 wide.
        Vec3 outer = center.m_82549_(radial.m_82490_(radius * 1.34));
        Vec3 inner = center.m_82549_(radial.m_82490_(radius * 0.92));
        double halfWidth = 0.045;
        vertex(buffer, matrix, outer.m_82549_(tangent.m_82490_(halfWidth)), color, alpha);
        vertex(buffer, matrix, outer.m_82546_(tangent.m_82490_(halfWidth)), color, alpha);
        vertex(buffer, matrix, inner.m_82546_(tangent.m_82490_(halfWidth)), color, alpha);
        vertex(buffer, matrix, inner.m_82549_(tangent.m_82490_(halfWidth)), color, alpha);
    }

    private static Vec3 ringPoint(Vec3 center, Vec3 left, Vec3 up, double radius, double angle) {
        return center.m_82549_(left.m_82490_(Math.cos(angle) * radius)).m_82549_(up.m_82490_(Math.sin(angle) * radius));
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, int color, int alpha) {
        // Splits 0xRRGGBB into three bytes and adds the given alpha.
        buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha)
                .m_5752_();
    }

    private static boolean finite(Vec3 value) {
        // Null counts as not finite, which also rejects a null fallback in onSync.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    private record Marker(int lane, boolean blockTarget, int entityId, BlockPos blockPos, Vec3 fallbackPosition) {
    }
}
