/*
 * Keeps a short-lived, bounded list of segment visuals that arrive through onSegment, and draws
 * each one through StormRiftVisualRenderer after translucent blocks. On the END phase of each
 * client tick, every new segment gets one burst of particles at its endpoint, and a segment is
 * dropped once it is 8 game ticks old. All state is static and belongs to a single ClientLevel.
 * When the level changes or there is no level, ensureLevel and clear wipe the segments and the
 * per-tick particle budget.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the Forge event bus for the client distribution only, so these handlers never run
 * on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class StormRiftVisualHandler {

    /**
     * Hard cap on stored segments; onSegment evicts the earliest-received entries to stay under
     * it.
     */
    private static final int MAX_ACTIVE_SEGMENTS = 64;
    /**
     * Shared by all segments in one game tick. An 11-particle burst means 8 full bursts fit (88),
     * and a ninth burst gets only 8 particles.
     */
    private static final int MAX_PARTICLES_PER_GAME_TICK = 96;
    /**
     * How far a start time may run ahead of the client's clock, allowing for clock skew between
     * server and client.
     */
    private static final long MAX_FUTURE_START_SKEW_TICKS = 20L;
    /**
     * 96 blocks, squared to 9216 so comparisons can use squared distances without a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0D * 96.0D;

    /**
     * Kept in arrival order, so index 0 is always the earliest-received segment still alive.
     */
    private static final List<SegmentVisual> ACTIVE_SEGMENTS = new ArrayList<>();

    /**
     * The level the stored segments belong to; null after clear.
     */
    private static ClientLevel currentLevel;
    /**
     * Game time that particlesThisGameTick counts for; Long.MIN_VALUE makes the first budget check
     * reset the counter.
     */
    private static long particleBudgetGameTime = Long.MIN_VALUE;
    private static int particlesThisGameTick;

    private StormRiftVisualHandler() {
    }

    /**
     * Stores a segment only if it passes isValid and fits the time window. At current time 100, a
     * start of 121 is rejected (beyond 100+20), 92 is rejected (age 8), and 93 is kept.
     */
    public static void onSegment(int casterId, boolean startAtCasterHand, Vec3 fallbackStart, Vec3 endpoint, int hopIndex,
                                 int visualSeed, long startGameTime, int coreRgb, int glowRgb, boolean barrierContact) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // The startAtCasterHand argument becomes the segment's anchorToCasterHand flag.
        if (level == null || !isValid(casterId, startAtCasterHand, fallbackStart, endpoint, hopIndex, visualSeed,
                startGameTime, coreRgb, glowRgb)) {
            return;
        }

        ensureLevel(level);
        long currentGameTime = level.m_46467_();
        if (startGameTime > currentGameTime + MAX_FUTURE_START_SKEW_TICKS
                || currentGameTime - startGameTime >= 8L) {
            return;
        }
        // A loop rather than one removal, so the list always ends up below the cap before the add.
        while (ACTIVE_SEGMENTS.size() >= MAX_ACTIVE_SEGMENTS) {
            ACTIVE_SEGMENTS.remove(0);
        }
        ACTIVE_SEGMENTS.add(new SegmentVisual(casterId, startAtCasterHand, fallbackStart, endpoint, hopIndex,
                visualSeed, startGameTime, coreRgb, glowRgb, barrierContact));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);

        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Iterator<SegmentVisual> iterator = ACTIVE_SEGMENTS.iterator();
        while (iterator.hasNext()) {
            SegmentVisual segment = iterator.next();
            // Uses partial tick 0, so age is whole game ticks since the start, clamped at zero.
            float age = age(level, segment, 0.0F);
            // The flag makes each segment emit its endpoint burst exactly once, even if the budget
            // cut the burst short or the segment expires in this same pass.
            if (!segment.impactParticlesEmitted) {
                spawnEndpointParticles(level, segment);
                segment.impactParticlesEmitted = true;
            }
            // The same 8-tick lifetime that onSegment and the render pass use.
            if (age >= 8.0F) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE_SEGMENTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        ensureLevel(minecraft.f_91073_);

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        // The camera axis is negated and normalized to act as the screen-right direction passed to
        // the renderer.
        Vec3 cameraRight = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
        Vec3 cameraUp = toVec3(camera.m_253028_()).m_82541_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(StormRiftVisualRenderer.RENDER_TYPE);

        // Push and pop bracket the pass, so any change the renderer makes to the pose stack stays
        // inside this frame's drawing.
        poseStack.m_85836_();
        // The renderer gets this frame's camera position as an offset; it is reset to zero once
        // the loop ends.
        StormRiftVisualRenderer.setFrameCameraOffset(cameraPosition);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        for (SegmentVisual segment : ACTIVE_SEGMENTS) {
            float age = age(minecraft.f_91073_, segment, event.getPartialTick());
            // Age includes the partial tick, so segments fade smoothly between game ticks;
            // anything outside 0 to 8 ticks is skipped.
            if (age < 0.0F || age >= 8.0F) {
                continue;
            }
            Vec3 start = resolveStart(minecraft, camera, segment, event.getPartialTick());
            // A segment is drawn when either end lies within 96 blocks of the camera, so long
            // segments that pass nearby still show.
            if (!isFinite(start) || !isNearCamera(start, segment.endpoint, cameraPosition)) {
                continue;
            }
            StormRiftVisualRenderer.renderSegment(consumer, pose, normal, minecraft, start, segment.endpoint,
                    segment.hopIndex, segment.visualSeed, segment.coreColor, segment.glowColor,
                    segment.barrierContact, cameraRight, cameraUp, age);
        }
        poseStack.m_85849_();
        StormRiftVisualRenderer.setFrameCameraOffset(Vec3.f_82478_);
        buffers.m_109912_(StormRiftVisualRenderer.RENDER_TYPE);
    }

    /**
     * Emits 11 particles, or 8 on barrier contact, only when the local player's eye is within 96
     * blocks of the endpoint.
     */
    private static void spawnEndpointParticles(ClientLevel level, SegmentVisual segment) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_146892_().m_82557_(segment.endpoint) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }
        DustParticleOptions core = dustFor(segment.coreColor, 0.6F);
        DustParticleOptions glow = dustFor(segment.glowColor, 0.68F);
        int count = segment.barrierContact ? 8 : 11;
        for (int index = 0; index < count; index++) {
            // Once the shared budget runs out, the rest of this burst is dropped and is not
            // retried later.
            if (!takeParticleBudget(level)) {
                return;
            }
            // Each index gets its own seed, so the burst is fixed for a given visualSeed.
            int seed = segment.visualSeed + index * 73_244_475;
            Vec3 raw = StormRiftVisualRenderer.directionFromSeed(seed);
            // The vertical part is forced to at least 0.10 before normalizing, so every particle
            // heads upward.
            Vec3 direction = new Vec3(raw.f_82479_, Math.abs(raw.f_82480_) * 0.72D + 0.10D, raw.f_82481_).m_82541_();
            double speed = 0.045D + StormRiftVisualRenderer.hash01(seed + 17) * 0.085D;
            Vec3 origin = segment.endpoint.m_82549_(direction.m_82490_(0.025D + StormRiftVisualRenderer.hash01(seed + 29) * 0.055D));
            Vec3 delta = direction.m_82490_(speed);
            // The index cycles the particle kind: with 11 particles, indices 0, 3, 6 and 9 use the
            // fixed particle type, 1, 4, 7 and 10 use glow dust, and 2, 5 and 8 use core dust.
            ParticleOptions base = index % 3 == 0 ? ParticleTypes.f_175830_ : index % 3 == 1 ? glow : core;
            level.m_7106_(base, origin.f_82479_, origin.f_82480_, origin.f_82481_, delta.f_82479_, delta.f_82480_, delta.f_82481_);
        }
    }

    /**
     * Returns true and counts one particle if this game tick still has room; the counter restarts
     * whenever the game time differs from the last one recorded.
     */
    private static boolean takeParticleBudget(ClientLevel level) {
        long gameTime = level.m_46467_();
        if (particleBudgetGameTime != gameTime) {
            particleBudgetGameTime = gameTime;
            particlesThisGameTick = 0;
        }
        if (particlesThisGameTick >= MAX_PARTICLES_PER_GAME_TICK) {
            return false;
        }
        particlesThisGameTick++;
        return true;
    }

    /**
     * Splits 24-bit RGB into 0 to 1 floats; for example, 0xFF8000 becomes (1.0, about 0.502, 0.0).
     */
    private static DustParticleOptions dustFor(int color, float scale) {
        return new DustParticleOptions(new Vector3f(((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F,
                (color & 255) / 255.0F), scale);
    }

    /**
     * Only hop 0 with the anchor flag follows the caster. Every other case, and any caster that is
     * missing or not living, falls back to fallbackStart.
     */
    private static Vec3 resolveStart(Minecraft minecraft, Camera camera, SegmentVisual segment, float partialTick) {
        if (!segment.anchorToCasterHand || segment.hopIndex != 0) {
            return segment.fallbackStart;
        }

        Entity caster = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(segment.casterId);
        // The first-person offset applies only when the caster is the local player, the camera
        // entity is that player, and the options' camera-type check passes.
        boolean firstPersonAnchor = caster == minecraft.f_91074_
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();

        if (firstPersonAnchor) {
            Vec3 forward = toVec3(camera.m_253058_()).m_82541_();
            Vec3 up = toVec3(camera.m_253028_()).m_82541_();
            Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
            // Side is -1 when the reported arm is LEFT, which mirrors the sideways offset.
            double side = minecraft.f_91074_.m_5737_() == HumanoidArm.LEFT ? -1.0D : 1.0D;
            return camera.m_90583_()
                    .m_82549_(forward.m_82490_(0.68D))
                    .m_82549_(right.m_82490_(0.31D * side))
                    .m_82546_(up.m_82490_(0.29D));
        }

        if (caster instanceof LivingEntity living) {
            Vec3 toEndpoint = segment.endpoint.m_82546_(living.m_20299_(partialTick));
            // If the endpoint lies within 1e-4 blocks of the eye (squared 1e-8), the entity's look
            // vector replaces the unusable direction.
            Vec3 forward = toEndpoint.m_82556_() < 1.0E-8D ? living.m_20154_() : toEndpoint.m_82541_();
            Vec3 right = horizontalRight(forward);
            double side = living.m_5737_() == HumanoidArm.LEFT ? -1.0D : 1.0D;
            return living.m_20299_(partialTick)
                    .m_82549_(forward.m_82490_(0.48D))
                    .m_82549_(right.m_82490_(0.27D * side))
                    .m_82520_(0.0D, -0.23D, 0.0D);
        }

        return segment.fallbackStart;
    }

    /**
     * Requires finite points at most 20 blocks apart (squared 400), hop 0 to 3, anchoring only on
     * hop 0, a nonzero seed, a non-negative start time, and 24-bit colors.
     */
    private static boolean isValid(int casterId, boolean anchorToCasterHand, Vec3 fallbackStart, Vec3 endpoint,
                                   int hopIndex, int visualSeed, long startedGameTime, int coreColor, int glowColor) {
        return casterId >= 0
                && isFinite(fallbackStart)
                && isFinite(endpoint)
                && fallbackStart.m_82557_(endpoint) <= 400.0D
                && hopIndex >= 0
                && hopIndex <= 3
                && (!anchorToCasterHand || hopIndex == 0)
                && visualSeed != 0
                && startedGameTime >= 0L
                && isRgb(coreColor)
                && isRgb(glowColor);
    }

    private static boolean isNearCamera(Vec3 start, Vec3 endpoint, Vec3 cameraPosition) {
        return cameraPosition.m_82557_(start) <= MAX_RENDER_DISTANCE_SQR
                || cameraPosition.m_82557_(endpoint) <= MAX_RENDER_DISTANCE_SQR;
    }

    private static float age(ClientLevel level, SegmentVisual segment, float partialTick) {
        // With game time 105, start 100 and partial 0.5, the age is 5.5. A start in the future
        // clamps to 0.
        return Math.max(0.0F, level.m_46467_() - segment.startedGameTime + partialTick);
    }

    private static Vec3 horizontalRight(Vec3 forward) {
        // Rotates forward a quarter turn in the XZ plane and drops Y; forward (0,0,1) gives
        // (-1,0,0). A vertical forward gives zero length, so +X is used instead.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        return right.m_82556_() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
    }

    private static Vec3 toVec3(Vector3f vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private static boolean isRgb(int color) {
        return color >= 0 && color <= 0x00FFFFFF;
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    /**
     * The first level seen is adopted. A different level instance clears all segments and the
     * budget before it is adopted.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_SEGMENTS.clear();
        currentLevel = null;
        particleBudgetGameTime = Long.MIN_VALUE;
        particlesThisGameTick = 0;
    }

    private static final class SegmentVisual {
        private final int casterId;
        private final boolean anchorToCasterHand;
        private final Vec3 fallbackStart;
        private final Vec3 endpoint;
        private final int hopIndex;
        private final int visualSeed;
        private final long startedGameTime;
        private final int coreColor;
        private final int glowColor;
        private final boolean barrierContact;
        /**
         * The only mutable field; set by onClientTick after the endpoint burst.
         */
        private boolean impactParticlesEmitted;

        private SegmentVisual(int casterId, boolean anchorToCasterHand, Vec3 fallbackStart, Vec3 endpoint, int hopIndex,
                              int visualSeed, long startedGameTime, int coreColor, int glowColor, boolean barrierContact) {
            this.casterId = casterId;
            this.anchorToCasterHand = anchorToCasterHand;
            this.fallbackStart = fallbackStart;
            this.endpoint = endpoint;
            this.hopIndex = hopIndex;
            this.visualSeed = visualSeed;
            this.startedGameTime = startedGameTime;
            this.coreColor = coreColor;
            this.glowColor = glowColor;
            this.barrierContact = barrierContact;
        }
    }
}
