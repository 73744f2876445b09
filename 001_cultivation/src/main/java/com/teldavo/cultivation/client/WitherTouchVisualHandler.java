/*
 * Tracks wither touch grips reported through onGripSync and draws each one as an arm reaching from
 * the caster's hand to a claw that closes on the target. onGripSync inserts or extends entries in
 * a concurrent map keyed by caster and target ids. The client tick prunes expired entries and
 * wipes everything when the world is gone or the dimension changes. The render hook draws each
 * live grip after translucent blocks. Reach and clamp timing use wall-clock milliseconds measured
 * from the first active sync, not game ticks.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.WitherTouchHandModel;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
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

import org.joml.Vector3f;

/**
 * Client-side visuals for the wither touch grip: a reaching arm and a claw closing on the target.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class WitherTouchVisualHandler {
    /**
     * Keyed by gripKey, so a caster gripping two targets keeps two separate entries; entries are
     * added in onGripSync and removed in tick pruning, in render iteration and by clear.
     */
    private static final Map<Long, GripVisual> GRIPS = new ConcurrentHashMap<>();
    /**
     * Holds the dimension seen on the previous tick; when it changes, all grips are cleared.
     */
    private static ResourceKey<Level> currentDimension;
    private static final long REACH_MS = 450;
    private static final long CLAMP_MS = 220;

    private WitherTouchVisualHandler() {
    }

    public static void onGripSync(int casterId, int targetId, int durationTicks, boolean active) {
        long key = gripKey(casterId, targetId);
        if (active) {
            // A repeated active sync keeps the original start time, so the animation does not
            // restart, and only ever pushes the end later. For example, a prior end 2000 ms away
            // and a new 20-tick duration (1000 ms) keep the 2000 ms end.
            GRIPS.compute(key, (k, prev) -> new GripVisual(casterId, targetId,
                prev != null ? prev.startMs : System.currentTimeMillis(),
                prev != null ? Math.max(prev.endMs, endMs(durationTicks)) : endMs(durationTicks)));
        } else {
            GRIPS.remove(key);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }
        ResourceKey<Level> dimension = minecraft.f_91073_.m_46472_();
        if (currentDimension == null) {
            currentDimension = dimension;
        } else if (!currentDimension.equals(dimension)) {
            clear();
            currentDimension = dimension;
            return;
        }
        // The world and dimension checks run in both tick phases, but expiry pruning happens only
        // at END.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long now = System.currentTimeMillis();
        GRIPS.entrySet().removeIf(entry -> entry.getValue().endMs <= now);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        if (GRIPS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // Game time plus partial tick is passed to the model as its animation clock, separate from
        // the wall-clock timing used for reach and grip.
        float age = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        long now = System.currentTimeMillis();

        pose.m_85836_();
        // Shifts into camera-relative space so world positions can be handed to the model
        // directly; the matching pop comes after the loop.
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Iterator<Map.Entry<Long, GripVisual>> iterator = GRIPS.entrySet().iterator();
        while (iterator.hasNext()) {
            GripVisual visual = iterator.next().getValue();
            if (visual.endMs <= now) {
                iterator.remove();
                continue;
            }
            Entity casterEntity = minecraft.f_91073_.m_6815_(visual.casterId);
            Entity targetEntity = minecraft.f_91073_.m_6815_(visual.targetId);
            if (!(casterEntity instanceof LivingEntity caster) || !(targetEntity instanceof LivingEntity target)) {
                continue;
            }
            // A grip is skipped only when both the caster and the target are farther than 160
            // blocks, comparing squared distance against 25600.
            if (minecraft.f_91074_.m_20280_(caster) > 160 * 160 && minecraft.f_91074_.m_20280_(target) > 160 * 160) {
                continue;
            }
            float alpha = alpha(visual, now);
            long ageMs = now - visual.startMs;
            // Reach eases from 0 to 1 over the first 450 ms. Grip stays 0 until then and
            // smoothsteps to 1 over the next 220 ms; for example, at 560 ms t is 0.5 and grip is
            // 0.5.
            float reach = easeOutCubic(Mth.m_14036_(ageMs / (float) REACH_MS, 0, 1));
            float grip = ageMs <= REACH_MS ? 0 : smoothstep(Mth.m_14036_((ageMs - REACH_MS) / (float) CLAMP_MS, 0, 1));

            Vec3 start = casterHandPosition(minecraft, camera, caster, event.getPartialTick());
            Vec3 center = target.m_20318_(event.getPartialTick()).m_82520_(0, target.m_20206_() * 0.55, 0);
            Vec3 dir = center.m_82546_(start);
            dir = dir.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
            // The claw stops this far short of the target's center, scaled by its width; a
            // 0.6-wide target gives 0.59.
            double standoff = target.m_20205_() * 0.55 + 0.26;
            Vec3 arrive = center.m_82546_(dir.m_82490_(standoff));
            // The claw starts 0.25 along the direction from the hand and moves toward the arrival
            // point in proportion to reach.
            Vec3 clawPos = start.m_82549_(dir.m_82490_(0.25)).m_165921_(arrive, reach);

            // The arm ends 0.10 short of the claw, and its last argument falls to zero as reach
            // approaches 1.
            WitherTouchHandModel.renderArmBetween(pose, buffers, start, clawPos.m_82546_(dir.m_82490_(0.10)),
                age, alpha * 0.92F, 1.0F - reach);
            WitherTouchHandModel.renderClaw(pose, buffers, clawPos, dir, target.m_20205_(),
                target.m_20206_(), grip, age, alpha);
        }
        pose.m_85849_();
        // Flushes the geometry buffered under the model's render type once, after all grips are
        // drawn.
        buffers.m_109912_(WitherTouchHandModel.renderType());
    }

    private static Vec3 casterHandPosition(Minecraft minecraft, Camera camera, LivingEntity caster, float partialTick) {
        // For the local player in first-person view, the hand is placed from the camera's axes
        // instead, with the third axis negated to form the right vector.
        if (caster == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
            Vec3 forward = toVec3(camera.m_253058_()).m_82541_();
            Vec3 up = toVec3(camera.m_253028_()).m_82541_();
            Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1).m_82541_();
            return camera.m_90583_()
                .m_82549_(forward.m_82490_(0.62))
                .m_82549_(right.m_82490_(0.34))
                .m_82546_(up.m_82490_(0.26));
        }
        Vec3 look = caster.m_20154_();
        if (look.m_82556_() < 1.0E-6) {
            look = new Vec3(0, 0, 1);
        }
        look = look.m_82541_();
        // This is a horizontal perpendicular to the look direction; looking straight up or down
        // gives zero length, so the fallback applies.
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(1, 0, 0);
        }
        right = right.m_82541_();
        return caster.m_20299_(partialTick)
            .m_82549_(look.m_82490_(0.58))
            .m_82549_(right.m_82490_(0.24))
            .m_82520_(0, -0.18, 0);
    }

    private static Vec3 toVec3(Vector3f vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private static void clear() {
        GRIPS.clear();
        currentDimension = null;
    }

    private static long endMs(int durationTicks) {
        // Ticks are converted at 50 ms each, with a floor of one tick, so a zero or negative
        // duration still lasts 50 ms.
        return System.currentTimeMillis() + Math.max(1, durationTicks) * 50L;
    }

    private static long gripKey(int casterId, int targetId) {
        // The caster id goes in the high 32 bits and the target id in the low 32; the mask stops a
        // negative target id from sign-extending over the caster bits.
        return ((long) casterId << 32) ^ (targetId & 0xffffffffL);
    }

    /** Fade-in and fade-out alpha for a grip visual. */
    private static float alpha(GripVisual visual, long now) {
        long remaining = visual.endMs - now;
        if (remaining <= 0) {
            return 0;
        }
        // Alpha fades in over 120 ms and out over the last 280 ms, capped at 0.88; with 140 ms
        // left after a full fade-in, out is 0.5 and alpha is 0.44.
        float in = Math.min(1, (now - visual.startMs) / 120.0F);
        float out = remaining < 280 ? Math.max(0, remaining / 280.0F) : 1;
        return 0.88F * in * out;
    }

    /**
     * Starts fast and finishes slowly; t of 0.5 gives 0.875.
     */
    private static float easeOutCubic(float t) {
        float inv = 1 - t;
        return 1 - inv * inv * inv;
    }

    /**
     * A cubic curve with zero slope at both ends; 0.5 maps to 0.5.
     */
    private static float smoothstep(float t) {
        return t * t * (3 - 2 * t);
    }

    private record GripVisual(int casterId, int targetId, long startMs, long endMs) {
    }
}
