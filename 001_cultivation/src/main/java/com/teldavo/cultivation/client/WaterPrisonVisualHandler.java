/*
 * Draws a client-side water-sphere effect around each nearby WaterPrisonEntity, spawns its
 * particles, and stops the local player's movement while an active prison holds it. Each client
 * tick gathers prisons near the player, fires particles gated by per-entity ParticleStamp records
 * in PARTICLE_STAMPS, and sets trappedPlayer, which the movement-input handler reads on later
 * ticks. At the after-translucent-blocks stage, prisons near the camera are sorted far to near,
 * turned into Frame snapshots, and drawn as a translucent triangle-strip shell plus one batch of
 * line features. Every random-looking detail comes from hash01 on the prison's visual seed, so a
 * prison looks the same frame after frame.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the client event bus for this mod id, so the three static handlers receive tick,
 * movement-input and render-stage events. All state is static, and the private constructor
 * prevents instances.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class WaterPrisonVisualHandler {
    /**
     * Length of the formation animation in ticks. frame, drawFormationStreams and spawnFormingMist
     * all measure formation against it; for example, at age 3 formation is smooth(3/6) = 0.5.
     */
    private static final int FORM_TICKS = 6;
    /**
     * Shell tessellation uses 16 latitude bands, each drawn as a strip of 41 longitude pairs,
     * where the last pair repeats angle 2π to close the seam.
     */
    private static final int SHELL_LATITUDES = 16;
    private static final int SHELL_LONGITUDES = 40;
    /**
     * Segment counts for each flow ribbon, and for the foam crown and hit-ripple rings.
     */
    private static final int FLOW_SEGMENTS = 48;
    private static final int RING_SEGMENTS = 48;
    /**
     * Upper bounds: at most 64 prisons are collected per tick or per frame, and the stamp map is
     * trimmed to 128 entries.
     */
    private static final int MAX_RENDERED_PRISONS = 64;
    private static final int MAX_PARTICLE_TRACKS = 128;
    /**
     * Prisons beyond 112 blocks of the player (tick) or the camera (render) are ignored. Particles
     * need the closer 72-block range, measured from the player.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 112.0 * 112.0;
    private static final double MAX_PARTICLE_DISTANCE_SQR = 72.0 * 72.0;
    /**
     * Squared minimum distance between the camera and a particle spawn point; spawnIfCameraSafe
     * skips closer spawns.
     */
    private static final double CAMERA_CLEARANCE_SQR = 0.17639999999999997;
    /**
     * Replaces a visual seed of 0. frame and emitBoundedParticles both use it, so the drawing and
     * the particles derive the same pattern.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x57505253;
    /**
     * Float full turn, used for every angle and seeded phase below.
     */
    private static final float TWO_PI = 6.2831855F;

    /**
     * Shell gradient endpoints; addShellVertex blends from the deep colour toward the bright one
     * by an amount between 0.28 and 0.80.
     */
    private static final int SHELL_DEEP = 0x157BA4;
    private static final int SHELL_BRIGHT = 0x47DCEB;
    /**
     * Line colours for ribbons and formation streams, for foam rings, bubbles and streaks, for
     * cracks, and for lightning effects.
     */
    private static final int FLOW_CORE = 0xB9FBFF;
    private static final int FOAM = 0xECFFFF;
    private static final int CRACK = 0xD8FFFF;
    private static final int LIGHTNING = 0xDCCBFF;

    /**
     * Particle bookkeeping keyed by prison entity id. Insertion order lets trimParticleState drop
     * the earliest-added entries first. An entry lives only while its id stays among the prisons
     * collected each tick.
     */
    private static final Map<Integer, ParticleStamp> PARTICLE_STAMPS = new LinkedHashMap<>();
    /**
     * Level the stamps belong to; ensureLevel wipes them when a different ClientLevel appears.
     */
    private static ClientLevel trackedLevel;
    /** The local player an active prison held when the last client tick with a player ended, or null. */
    private static LocalPlayer trappedPlayer;

    private WaterPrisonVisualHandler() {
    }

    /**
     * Runs once per client tick at END. It collects up to 64 prisons within range of the player,
     * emits particles for those within 72 blocks, prunes stamps for prisons no longer collected,
     * and decides whether the local player is held.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer localPlayer = minecraft.f_91074_;
        if (level == null || localPlayer == null) {
            clearParticleState();
            return;
        }
        ensureLevel(level);
        List<WaterPrisonEntity> prisons = collectPrisons(
                level,
                localPlayer.m_20182_(),
                MAX_RENDERED_PRISONS,
                MAX_RENDER_DISTANCE_SQR);
        boolean localPlayerTrapped = false;
        Set<Integer> liveIds = new HashSet<>();
        // Camera position, not player position, is what spawnIfCameraSafe checks particle spawn
        // points against.
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        for (WaterPrisonEntity prison : prisons) {
            liveIds.add(prison.m_19879_());
            // Identity comparison: only an active prison whose target is this exact player object
            // counts.
            if (prison.isPrisonActive() && prison.target() == localPlayer) {
                localPlayerTrapped = true;
            }
            // Particle emission uses the player's distance to the prison centre. A prison 80
            // blocks away is still collected and keeps its stamp, but spawns nothing.
            if (localPlayer.m_20182_().m_82557_(center(prison)) <= MAX_PARTICLE_DISTANCE_SQR) {
                emitBoundedParticles(level, prison, cameraPos);
            }
        }
        // Stamps for prisons that dropped out of the collected list are removed, so a prison that
        // comes back starts again with a fresh stamp.
        PARTICLE_STAMPS.entrySet().removeIf(entry -> !liveIds.contains(entry.getKey()));
        trimParticleState();

        // A trapped local player gets no movement input and no motion.
        if (localPlayerTrapped) {
            localPlayer.f_108618_.f_108566_ = 0.0F;
            localPlayer.f_108618_.f_108567_ = 0.0F;
            localPlayer.f_108618_.f_108572_ = false;
            localPlayer.f_108618_.f_108573_ = false;
            localPlayer.m_6858_(false);
            localPlayer.m_20256_(Vec3.f_82478_);
        }
        // Read by onMovementInput on following ticks. It is set back to null on the first tick
        // when no active prison targets the player.
        trappedPlayer = localPlayerTrapped ? localPlayer : null;
    }

    /** Clears a held local player's movement input as its tick reads it. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Returns early for any entity other than the held player, so free players keep their
        // input.
        if (event.getEntity() != trappedPlayer) {
            return;
        }
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
    }

    /**
     * Draws all prison visuals after translucent blocks, feeding vertices in world coordinates
     * through a camera-relative pose.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer localPlayer = minecraft.f_91074_;
        if (level == null || localPlayer == null) {
            return;
        }
        ensureLevel(level);
        Vec3 cameraPos = event.getCamera().m_90583_();
        // Collected again, this time around the camera rather than the player, because the camera
        // position can differ from the player's.
        List<WaterPrisonEntity> prisons = collectPrisons(
                level,
                cameraPos,
                MAX_RENDERED_PRISONS,
                MAX_RENDER_DISTANCE_SQR);
        if (prisons.isEmpty()) {
            return;
        }
        // Re-sorted farthest first so nearer translucent shells blend over farther ones. Equal
        // distances fall back to ascending entity id, which keeps the order stable.
        prisons.sort(Comparator
                .comparingDouble((WaterPrisonEntity prison) -> cameraPos.m_82557_(center(prison)))
                .reversed()
                .thenComparingInt(Entity::m_19879_));

        PoseStack poseStack = event.getPoseStack();
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Blending is on for translucency. Culling is off so the shell's inside faces show when
        // seen from within. Depth writes are off so overlapping translucent surfaces do not hide
        // each other. The finally block restores each of these.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        // The pose is pushed and shifted by the negated camera position once. Every vertex below
        // can then be given in world coordinates, and the same matrix serves all prisons.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        try {
            for (WaterPrisonEntity prison : prisons) {
                Entity target = prison.target();
                // When the prison or its target is visually frozen by time stasis, the partial
                // tick is forced to 0, so the animation holds still between ticks.
                boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(prison)
                        || (target != null && TimeStasisClientEffects.isEntityVisuallyFrozen(target));
                float partialTick = frozen ? 0.0F : event.getPartialTick();
                Frame frame = frame(prison, partialTick);
                // Invisible frames are skipped. For example, a BROKEN prison at release progress 1
                // has alpha 0.25 × (1 − 1) = 0, and any other reason falls to the default case
                // with alpha 0.
                if (frame.radius() <= 0.01 || frame.alpha() <= 0.005F) {
                    continue;
                }
                drawShell(tesselator, buffer, matrix, frame);
                drawLineGeometry(tesselator, buffer, matrix, frame);
            }
        } finally {
            // Pops the pose and restores render state even if drawing throws. Line width goes back
            // to 1 after drawLineGeometry raised it.
            poseStack.m_85849_();
            RenderSystem.lineWidth(1.0F);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Scans every entity of the client level for prisons within the given squared distance of
     * origin. It sorts them nearest first with entity id as the tie-break and keeps the first
     * limit entries, so which prisons survive the cap is deterministic.
     */
    private static List<WaterPrisonEntity> collectPrisons(
            ClientLevel level,
            Vec3 origin,
            int limit,
            double maxDistanceSqr) {
        List<WaterPrisonEntity> prisons = new ArrayList<>();
        for (Entity entity : level.m_104735_()) {
            // Skips non-prison entities and prisons for which the entity's own flag check returns
            // true.
            if (!(entity instanceof WaterPrisonEntity prison) || prison.m_213877_()) {
                continue;
            }
            if (origin.m_82557_(center(prison)) > maxDistanceSqr) {
                continue;
            }
            prisons.add(prison);
        }
        prisons.sort(Comparator
                .comparingDouble((WaterPrisonEntity prison) -> origin.m_82557_(center(prison)))
                .thenComparingInt(Entity::m_19879_));
        if (prisons.size() > limit) {
            // Copies the sublist so the caller can re-sort the result without touching the full
            // list.
            return new ArrayList<>(prisons.subList(0, limit));
        }
        return prisons;
    }

    /**
     * Builds the per-prison snapshot for one partial tick. Formation ramps in over FORM_TICKS
     * while ACTIVE; release ramps over the prison's release lifetime otherwise. The switch turns
     * these into size, squash, downward sink and alpha. Example: ACTIVE at age 3 gives formation
     * 0.5, radiusScale 0.92, verticalScale 0.94 and alpha 0.18.
     */
    private static Frame frame(WaterPrisonEntity prison, float partialTick) {
        // Negative state ages are clamped to 0, so the ramps start at their first value.
        float localAge = Math.max(0.0F, prison.stateAge(partialTick));
        WaterPrisonEntity.ReleaseReason reason = prison.releaseReason();
        int seed = prison.visualSeed() == 0 ? NON_ZERO_SEED_FALLBACK : prison.visualSeed();
        // The 0.28 radius floor keeps a tiny or zero-size prison visible; sphereRadius 0.1 renders
        // at 0.28.
        double nominalRadius = Math.max(0.28, prison.sphereRadius());
        float formation = reason == WaterPrisonEntity.ReleaseReason.ACTIVE
                ? smooth(Mth.m_14036_(localAge / FORM_TICKS, 0.0F, 1.0F))
                : 1.0F;
        // The divisor is at least one tick, so a zero or negative release lifetime cannot divide
        // by zero; such a release completes after one tick.
        float release = reason == WaterPrisonEntity.ReleaseReason.ACTIVE
                ? 0.0F
                : smooth(Mth.m_14036_(localAge / Math.max(1.0F, prison.releaseLifetimeTicks()), 0.0F, 1.0F));
        double radiusScale;
        double verticalScale;
        double sink;
        float alpha;
        switch (reason) {
            case ACTIVE -> {
                radiusScale = 0.84 + formation * 0.16;
                verticalScale = 0.88 + formation * 0.12;
                sink = 0.0;
                alpha = 0.08F + formation * 0.20F;
            }
            case DRAINED -> {
                // Draining waits until release passes 0.18, then shrinks over the remaining range.
                // Release 0.59 gives drain smooth(0.5) = 0.5, radiusScale 0.68, verticalScale
                // 0.59, a sink of 0.26 radii and alpha 0.27 × 0.41 ≈ 0.11.
                float drain = smooth(Mth.m_14036_((release - 0.18F) / 0.82F, 0.0F, 1.0F));
                radiusScale = 1.0 - drain * 0.64;
                verticalScale = 1.0 - drain * 0.82;
                sink = nominalRadius * drain * 0.52;
                alpha = 0.27F * (1.0F - release);
            }
            case BROKEN -> {
                // Broken shells swell as they fade: at release 0.5 the radius is 1.08 times
                // nominal with alpha 0.125. Lightning breaks swell further (1.12 at 0.5) and start
                // brighter.
                radiusScale = 1.0 + release * 0.16;
                verticalScale = 1.0 + release * 0.06;
                sink = nominalRadius * release * 0.08;
                alpha = 0.25F * (1.0F - release);
            }
            case LIGHTNING_BROKEN -> {
                radiusScale = 1.0 + release * 0.24;
                verticalScale = 1.0 + release * 0.10;
                sink = nominalRadius * release * 0.06;
                alpha = 0.30F * (1.0F - release);
            }
            default -> {
                radiusScale = 1.0;
                verticalScale = 1.0;
                sink = 0.0;
                alpha = 0.0F;
            }
        }
        float hitAge = hitAge(prison, partialTick);
        // The hit direction is sanitised so the ripple, shard and arc maths get a unit vector.
        Vec3 hitDirection = safeDirection(prison.lastHitDirection(), seed);
        return new Frame(
                center(prison).m_82520_(0.0, -sink, 0.0),
                nominalRadius * radiusScale,
                verticalScale,
                localAge,
                formation,
                release,
                Mth.m_14036_(prison.healthFraction(), 0.0F, 1.0F),
                alpha,
                seed,
                reason,
                hitAge,
                prison.hitSequence(),
                prison.lastHitKind(),
                hitDirection);
    }

    /**
     * Returns ticks since the last hit plus the partial tick. It returns positive infinity when
     * there has been no hit or the gap lies outside −1 to 32 ticks, and infinity fails every
     * below-8 check. Example: a hit 3 ticks ago at partial 0.25 gives 3.25; a gap of −1 at partial
     * 0.25 gives max(0, −0.75) = 0.
     */
    private static float hitAge(WaterPrisonEntity prison, float partialTick) {
        if (prison.hitSequence() <= 0 || prison.lastHitGameTime() < 0L) {
            return Float.POSITIVE_INFINITY;
        }
        long gameTick = prison.m_9236_().m_46467_();
        long deltaTicks = gameTick - prison.lastHitGameTime();
        if (deltaTicks < -1L || deltaTicks > 32L) {
            return Float.POSITIVE_INFINITY;
        }
        return Math.max(0.0F, deltaTicks + partialTick);
    }

    /**
     * Each latitude band is its own triangle strip, flushed through the tesselator before the next
     * band begins. Vertices alternate between the band's upper and lower edge, and the longitude
     * loop runs to 40 inclusive so the last pair closes the seam.
     */
    private static void drawShell(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        for (int latitude = 0; latitude < SHELL_LATITUDES; latitude++) {
            double theta0 = Math.PI * latitude / SHELL_LATITUDES;
            double theta1 = Math.PI * (latitude + 1) / SHELL_LATITUDES;
            buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            for (int longitude = 0; longitude <= SHELL_LONGITUDES; longitude++) {
                double phi = TWO_PI * longitude / SHELL_LONGITUDES;
                addShellVertex(buffer, matrix, frame, theta0, phi, latitude, longitude);
                addShellVertex(buffer, matrix, frame, theta1, phi, latitude + 1, longitude);
            }
            tesselator.m_85914_();
        }
    }

    /**
     * Computes one shell vertex from three terms. A reveal factor fades in from the bottom while
     * forming and drains away from the top while DRAINED. A small radial ripple adds crack wobble.
     * A glow term sets both colour and alpha.
     */
    private static void addShellVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            Frame frame,
            double theta,
            double phi,
            int latitude,
            int longitude) {
        // vertical is 1 at the top pole (theta 0) and 0 at the bottom, so the formation front
        // climbs upward. At formation 0.5, a vertex at vertical 0.3 gives (0.62 − 0.3)/0.18, which
        // clamps to 1 and is fully shown; vertical 0.8 gives a negative value, clamped to 0, so it
        // is hidden.
        double vertical = (Math.cos(theta) + 1.0) * 0.5;
        float revealed = frame.reason() == WaterPrisonEntity.ReleaseReason.ACTIVE
                ? smooth(Mth.m_14036_((frame.formation() + 0.12F - (float) vertical) / 0.18F, 0.0F, 1.0F))
                : 1.0F;
        // While draining, vertices with theta below releaseProgress × 0.58 vanish and the next
        // 0.24 radians fade in, so the top opens first. At release 0.5 the cut sits at theta 0.29,
        // and theta 0.53 is fully visible.
        if (frame.reason() == WaterPrisonEntity.ReleaseReason.DRAINED) {
            double drainedVertical = frame.releaseProgress() * 0.58;
            revealed *= smooth(Mth.m_14036_((float) ((theta - drainedVertical) / 0.24), 0.0F, 1.0F));
        }

        // A per-band phase from the seed offsets each latitude's wave, and the negative age term
        // makes the wave travel over time.
        double flow = Math.sin(phi * 3.0 + theta * 2.0
                - frame.age() * 0.085
                + hash01(frame.seed(), latitude, 17) * TWO_PI);
        // Crack wobble appears only below half health and grows to 0.012 radii at zero health; at
        // health 0.25 its amplitude is 0.006.
        double crack = frame.healthFraction() < 0.5F
                ? Math.sin(phi * 7.0 - theta * 5.0 + frame.age() * 0.19)
                        * 0.012 * (0.5 - frame.healthFraction()) / 0.5
                : 0.0;
        double radialBias = frame.radius() * (0.010 * flow + crack);
        Vec3 position = spherePoint(frame, theta, phi, radialBias);
        // shellGlow lies in 0..1, which gives a colour mix of 0.28 to 0.80 and an alpha factor of
        // 0.82 to 1.0.
        float shellGlow = (float) (0.5 + 0.5 * Math.sin(phi * 4.0
                - frame.age() * 0.12
                + theta * 3.0));
        int color = mixColor(SHELL_DEEP, SHELL_BRIGHT, 0.28F + shellGlow * 0.52F);
        float alpha = frame.alpha() * revealed * (0.82F + shellGlow * 0.18F);
        putColorVertex(buffer, matrix, position, color, alpha);
    }

    /**
     * Every line feature for a prison goes into one DEBUG_LINES batch that is flushed once at the
     * end, and each addLine call adds a two-vertex segment. Bubbles, formation streams and cracks
     * draw only while ACTIVE. The ripple shows for 8 ticks after a hit, and each release reason
     * adds its own effect.
     */
    private static void drawLineGeometry(
            Tesselator tesselator,
            BufferBuilder buffer,
            Matrix4f matrix,
            Frame frame) {
        // All line features share one DEBUG_LINES batch at this width; the caller resets the width to 1.
        RenderSystem.lineWidth(2.2F);
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        drawFlowRibbons(buffer, matrix, frame);
        drawFoamCrown(buffer, matrix, frame);
        if (frame.reason() == WaterPrisonEntity.ReleaseReason.ACTIVE) {
            drawInteriorBubbles(buffer, matrix, frame);
        }
        // Formation streams show only during the first FORM_TICKS ticks of age.
        if (frame.reason() == WaterPrisonEntity.ReleaseReason.ACTIVE && frame.age() < FORM_TICKS) {
            drawFormationStreams(buffer, matrix, frame);
        }
        if (frame.reason() == WaterPrisonEntity.ReleaseReason.ACTIVE && frame.healthFraction() < 0.5F) {
            drawCracks(buffer, matrix, frame);
        }
        // hitAge is infinite when there is no recent hit, so this test also covers the no-hit
        // case.
        if (frame.hitAge() < 8.0F) {
            drawHitRipple(buffer, matrix, frame);
        }
        switch (frame.reason()) {
            case DRAINED -> drawDrainingRelease(buffer, matrix, frame);
            case BROKEN -> drawBrokenRelease(buffer, matrix, frame, false);
            case LIGHTNING_BROKEN -> drawBrokenRelease(buffer, matrix, frame, true);
            default -> {
            }
        }
        tesselator.m_85914_();
    }

    /**
     * Five ribbons spiral 1.35 turns around the shell from theta 0.12π to 0.88π, a fifth of a turn
     * apart, each drifting at a slightly different speed. They fade out with release progress.
     * While forming, each segment takes the lower reveal of its two endpoints, so a segment shows
     * only once both ends are revealed.
     */
    private static void drawFlowRibbons(BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        float releaseAlpha = 1.0F - frame.releaseProgress();
        for (int ribbon = 0; ribbon < 5; ribbon++) {
            double ribbonPhase = hash01(frame.seed(), ribbon, 101) * TWO_PI
                    + frame.age() * (0.025 + ribbon * 0.002);
            for (int segment = 0; segment < FLOW_SEGMENTS; segment++) {
                double progress0 = segment / (double) FLOW_SEGMENTS;
                double progress1 = (segment + 1) / (double) FLOW_SEGMENTS;
                double theta0 = Math.PI * (0.12 + 0.76 * progress0);
                double theta1 = Math.PI * (0.12 + 0.76 * progress1);
                double phi0 = ribbonPhase + ribbon * TWO_PI / 5.0
                        + progress0 * TWO_PI * 1.35;
                double phi1 = ribbonPhase + ribbon * TWO_PI / 5.0
                        + progress1 * TWO_PI * 1.35;
                Vec3 a = spherePoint(frame, theta0, phi0, frame.radius() * 0.012);
                Vec3 b = spherePoint(frame, theta1, phi1, frame.radius() * 0.012);
                float revealed = frame.reason() == WaterPrisonEntity.ReleaseReason.ACTIVE
                        ? Math.min(shellReveal(frame, theta0), shellReveal(frame, theta1))
                        : 1.0F;
                // The 1.65 factor makes ribbons brighter than the shell: at ACTIVE alpha 0.28, a
                // fully revealed segment gets about 0.46.
                float alpha = frame.alpha() * 1.65F * releaseAlpha * revealed;
                addLine(buffer, matrix, a, b, FLOW_CORE, alpha);
            }
        }
    }

    /**
     * Draws a 48-segment ring near the top, 0.73 of the scaled radius up and 0.67 radii out, with
     * a six-lobed 3.5% wobble and a slight vertical ripple. While ACTIVE it appears only after
     * formation 0.72 (formation 0.86 gives smooth(0.5) = 0.5). Otherwise it fades with release
     * progress.
     */
    private static void drawFoamCrown(BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        float alpha = frame.reason() == WaterPrisonEntity.ReleaseReason.ACTIVE
                ? smooth(Mth.m_14036_((frame.formation() - 0.72F) / 0.28F, 0.0F, 1.0F))
                : 1.0F - frame.releaseProgress();
        if (alpha <= 0.01F) {
            return;
        }
        double topY = frame.radius() * frame.verticalScale() * 0.73;
        double radius = frame.radius() * 0.67;
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double phi0 = TWO_PI * segment / RING_SEGMENTS;
            double phi1 = TWO_PI * (segment + 1) / RING_SEGMENTS;
            double local0 = 1.0 + 0.035 * Math.sin(phi0 * 6.0
                    - frame.age() * 0.10
                    + hash01(frame.seed(), 301, 1) * TWO_PI);
            double local1 = 1.0 + 0.035 * Math.sin(phi1 * 6.0
                    - frame.age() * 0.10
                    + hash01(frame.seed(), 301, 1) * TWO_PI);
            Vec3 a = frame.center().m_82520_(
                    Math.cos(phi0) * radius * local0,
                    topY + Math.sin(phi0 * 5.0 + frame.age() * 0.08) * 0.018,
                    Math.sin(phi0) * radius * local0);
            Vec3 b = frame.center().m_82520_(
                    Math.cos(phi1) * radius * local1,
                    topY + Math.sin(phi1 * 5.0 + frame.age() * 0.08) * 0.018,
                    Math.sin(phi1) * radius * local1);
            addLine(buffer, matrix, a, b, FOAM, 0.72F * alpha);
        }
    }

    /**
     * Nine seeded bubbles rise through the interior on a looping cycle. Each is drawn as an
     * octagon in a plane fixed by its own seeded normal.
     */
    private static void drawInteriorBubbles(BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        float alpha = smooth(Mth.m_14036_((frame.formation() - 0.28F) / 0.42F, 0.0F, 1.0F));
        if (alpha <= 0.01F) {
            return;
        }
        for (int bubble = 0; bubble < 9; bubble++) {
            // fractional wraps the cycle into 0..1, so a bubble reaching the top reappears at the
            // bottom; y then spans −0.58 to 0.58 of the radius.
            double riseCycle = fractional(hash01(frame.seed(), bubble, 337) + frame.age() * (0.010 + bubble * 0.0007));
            double y = -0.58 + riseCycle * 1.16;
            // sqrt(1 − y²) narrows the horizontal offset near the top and bottom so bubbles stay
            // inside the sphere; at y = 0.58 it is about 0.81.
            double horizontalRange = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = hash01(frame.seed(), bubble, 347) * TWO_PI
                    + frame.age() * (0.006 + bubble * 0.0004);
            double radial = frame.radius() * horizontalRange
                    * (0.12 + hash01(frame.seed(), bubble, 349) * 0.38);
            Vec3 center = frame.center().m_82520_(
                    Math.cos(angle) * radial,
                    y * frame.radius() * frame.verticalScale(),
                    Math.sin(angle) * radial);
            double size = frame.radius() * (0.022 + hash01(frame.seed(), bubble, 353) * 0.038);
            Vec3 normal = unitVector(frame.seed(), bubble, 359);
            Vec3 tangent = tangent(normal);
            Vec3 bitangent = normal.m_82537_(tangent).m_82541_();
            for (int side = 0; side < 8; side++) {
                double angle0 = TWO_PI * side / 8.0;
                double angle1 = TWO_PI * (side + 1) / 8.0;
                Vec3 a = center.m_82549_(tangent.m_82490_(Math.cos(angle0) * size))
                        .m_82549_(bitangent.m_82490_(Math.sin(angle0) * size));
                Vec3 b = center.m_82549_(tangent.m_82490_(Math.cos(angle1) * size))
                        .m_82549_(bitangent.m_82490_(Math.sin(angle1) * size));
                // Brightness falls as the bubble rises, from 0.58 at the bottom of its cycle to
                // 0.34 at the top, times the formation fade-in.
                addLine(buffer, matrix, a, b, FOAM, alpha * (0.34F + (float) (1.0 - riseCycle) * 0.24F));
            }
        }
    }

    /**
     * Six seeded helical streams climb from the bottom pole to the top as formation advances.
     * Segments draw until their start passes formation + 0.10, and the leading ones fade. At
     * formation 0.5, segments 0 to 7 draw (8/13 ≈ 0.615 breaks the loop), and segment 7 fades to
     * about 0.62.
     */
    private static void drawFormationStreams(BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        for (int stream = 0; stream < 6; stream++) {
            double phase = hash01(frame.seed(), stream, 401) * TWO_PI;
            for (int segment = 0; segment < 13; segment++) {
                double progress0 = segment / 13.0;
                double progress1 = (segment + 1) / 13.0;
                if (progress0 > frame.formation() + 0.10) {
                    break;
                }
                Vec3 a = formationPoint(frame, stream, phase, progress0);
                Vec3 b = formationPoint(frame, stream, phase, progress1);
                float fade = 1.0F - Math.max(0.0F, (float) (progress0 - frame.formation()) / 0.10F);
                addLine(buffer, matrix, a, b, FLOW_CORE, 0.76F * fade);
            }
        }
    }

    /**
     * y climbs from center − radius to center + radius, ignoring the vertical scale. The radial
     * distance follows a circle profile: zero at both poles and 0.82 to 0.94 radii at progress
     * 0.5. The angle turns 1.18 times over the climb.
     */
    private static Vec3 formationPoint(Frame frame, int stream, double phase, double progress) {
        double y = frame.center().f_82480_ - frame.radius() + frame.radius() * 2.0 * progress;
        double local = Math.sqrt(Math.max(0.0, 1.0 - Math.pow(2.0 * progress - 1.0, 2.0)));
        double radial = frame.radius() * local * (0.82 + hash01(frame.seed(), stream, 403) * 0.12);
        double angle = phase + stream * TWO_PI / 6.0
                + progress * TWO_PI * 1.18;
        return new Vec3(
                frame.center().f_82479_ + Math.cos(angle) * radial,
                y,
                frame.center().f_82481_ + Math.sin(angle) * radial);
    }

    /**
     * Draws 4 to 7 seeded crack branches once health is below half, more as health falls: health
     * 0.25 gives severity 0.5 and 4 + round(1.5) = 6 branches. Each branch random-walks 5 segments
     * from a seeded start. The walk depends only on seed, branch and segment, so the pattern stays
     * fixed between frames.
     */
    private static void drawCracks(BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        float severity = Mth.m_14036_((0.5F - frame.healthFraction()) / 0.5F, 0.0F, 1.0F);
        int branches = 4 + Math.round(severity * 3.0F);
        for (int branch = 0; branch < branches; branch++) {
            double theta = 0.36 + hash01(frame.seed(), branch, 501) * 2.18;
            double phi = hash01(frame.seed(), branch, 503) * TWO_PI;
            Vec3 previous = spherePoint(frame, theta, phi, frame.radius() * 0.018);
            for (int segment = 0; segment < 5; segment++) {
                // Theta is clamped to 0.16 to π − 0.16 so cracks stay off the poles. Each phi step
                // lies between −0.10 and 0.34, so branches drift mostly one way.
                theta = Mth.m_14008_(
                        theta + hashSigned(frame.seed(), branch, segment, 509) * 0.16,
                        0.16,
                        Math.PI - 0.16);
                phi += 0.12 + hashSigned(frame.seed(), branch, segment, 521) * 0.22;
                Vec3 current = spherePoint(frame, theta, phi, frame.radius() * 0.020);
                addLine(buffer, matrix, previous, current, CRACK, 0.42F + severity * 0.42F);
                previous = current;
            }
        }
    }

    /**
     * Draws a ring around the hit direction that spreads over 8 ticks. The cone offset grows from
     * 0.05 to 0.67 while alpha fades from 0.92 (0.42 for struggle hits) to 0, and lightning hits
     * use the lightning colour. Ring directions are renormalised and placed on the scaled
     * ellipsoid just outside the shell.
     */
    private static void drawHitRipple(BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        float progress = smooth(Mth.m_14036_(frame.hitAge() / 8.0F, 0.0F, 1.0F));
        float alpha = (1.0F - progress)
                * (frame.hitKind() == WaterPrisonEntity.HitKind.STRUGGLE ? 0.42F : 0.92F);
        Vec3 normal = frame.hitDirection();
        Vec3 tangent = tangent(normal);
        Vec3 bitangent = normal.m_82537_(tangent).m_82541_();
        double cone = 0.05 + progress * 0.62;
        int color = frame.hitKind() == WaterPrisonEntity.HitKind.LIGHTNING ? LIGHTNING : FOAM;
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double angle0 = TWO_PI * segment / RING_SEGMENTS;
            double angle1 = TWO_PI * (segment + 1) / RING_SEGMENTS;
            Vec3 direction0 = normal.m_82549_(tangent.m_82490_(Math.cos(angle0) * cone))
                    .m_82549_(bitangent.m_82490_(Math.sin(angle0) * cone)).m_82541_();
            Vec3 direction1 = normal.m_82549_(tangent.m_82490_(Math.cos(angle1) * cone))
                    .m_82549_(bitangent.m_82490_(Math.sin(angle1) * cone)).m_82541_();
            Vec3 a = ellipsoidSurface(frame, direction0, frame.radius() * 0.028);
            Vec3 b = ellipsoidSurface(frame, direction1, frame.radius() * 0.028);
            addLine(buffer, matrix, a, b, color, alpha);
        }
    }

    /**
     * Eight streaks hang from just below the crown, evenly spaced with a small seeded jitter. They
     * lengthen downward from 0.28 to 1.40 radii while fading with release progress.
     */
    private static void drawDrainingRelease(BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        float progress = frame.releaseProgress();
        double topY = frame.center().f_82480_ + frame.radius() * frame.verticalScale() * 0.72;
        for (int stream = 0; stream < 8; stream++) {
            double angle = stream * TWO_PI / 8.0
                    + hash01(frame.seed(), stream, 601) * 0.18;
            double radial = frame.radius() * (0.24 + hash01(frame.seed(), stream, 603) * 0.36);
            Vec3 start = new Vec3(
                    frame.center().f_82479_ + Math.cos(angle) * radial,
                    topY,
                    frame.center().f_82481_ + Math.sin(angle) * radial);
            Vec3 end = start.m_82520_(
                    Math.cos(angle) * frame.radius() * 0.10,
                    -frame.radius() * (0.28 + progress * 1.12),
                    Math.sin(angle) * frame.radius() * 0.10);
            addLine(buffer, matrix, start, end, FOAM, 0.72F * (1.0F - progress));
        }
    }

    /**
     * Shards burst from the surface along seeded directions pulled toward the hit direction
     * (weights 0.58 and 0.72). They grow longer and sag by progress² × 0.28 radii. Lightning
     * breaks use 18 brighter shards and add electric arcs; ordinary breaks use 14.
     */
    private static void drawBrokenRelease(
            BufferBuilder buffer,
            Matrix4f matrix,
            Frame frame,
            boolean lightning) {
        float progress = frame.releaseProgress();
        Vec3 hitBias = frame.hitDirection();
        int shards = lightning ? 18 : 14;
        for (int shard = 0; shard < shards; shard++) {
            Vec3 random = unitVector(frame.seed(), shard, 701);
            Vec3 direction = random.m_82490_(0.58).m_82549_(hitBias.m_82490_(0.72)).m_82541_();
            Vec3 start = ellipsoidSurface(frame, direction, frame.radius() * 0.020);
            double length = frame.radius() * (0.12 + progress * (0.42 + hash01(frame.seed(), shard, 709) * 0.70));
            Vec3 end = start.m_82549_(direction.m_82490_(length))
                    .m_82520_(0.0, -frame.radius() * progress * progress * 0.28, 0.0);
            addLine(
                    buffer,
                    matrix,
                    start,
                    end,
                    lightning ? LIGHTNING : FOAM,
                    (1.0F - progress) * (lightning ? 0.92F : 0.76F));
        }
        if (lightning) {
            drawElectricArcs(buffer, matrix, frame);
        }
    }

    /**
     * Five arcs run from 0.72 radii inside the shell out to 1.32 to 1.78 radii, bent toward the
     * hit direction. Each is a 7-segment polyline whose seeded jitter shrinks as alpha fades.
     */
    private static void drawElectricArcs(BufferBuilder buffer, Matrix4f matrix, Frame frame) {
        float alpha = 1.0F - frame.releaseProgress();
        for (int arc = 0; arc < 5; arc++) {
            Vec3 source = unitVector(frame.seed(), arc, 751);
            Vec3 start = frame.center().m_82549_(source.m_82490_(frame.radius() * 0.72));
            Vec3 end = frame.center().m_82549_(source.m_82549_(frame.hitDirection().m_82490_(0.65))
                    .m_82541_().m_82490_(frame.radius() * (1.32 + frame.releaseProgress() * 0.46)));
            Vec3 previous = start;
            for (int segment = 1; segment <= 7; segment++) {
                double progress = segment / 7.0;
                Vec3 next = start.m_82549_(end.m_82546_(start).m_82490_(progress));
                // Jitter every point except the last so the arc ends on its target.
                if (segment < 7) {
                    Vec3 offset = unitVector(frame.seed(), arc * 17 + segment, 761)
                            .m_82490_(frame.radius() * 0.075 * alpha);
                    next = next.m_82549_(offset);
                }
                addLine(buffer, matrix, previous, next, LIGHTNING, 0.95F * alpha);
                previous = next;
            }
        }
    }

    /**
     * Returns the point on the vertically scaled sphere at polar angle theta from the top and
     * azimuth phi. The radial bias is added before the vertical scale, so it is squashed on the y
     * axis as well.
     */
    private static Vec3 spherePoint(Frame frame, double theta, double phi, double radialBias) {
        double sine = Math.sin(theta);
        double horizontalRadius = frame.radius() + radialBias;
        return new Vec3(
                frame.center().f_82479_ + horizontalRadius * sine * Math.cos(phi),
                frame.center().f_82480_ + horizontalRadius * frame.verticalScale() * Math.cos(theta),
                frame.center().f_82481_ + horizontalRadius * sine * Math.sin(phi));
    }

    /**
     * Uses the same formation reveal as addShellVertex's ACTIVE branch, shared with the ribbons so
     * their fade tracks the shell.
     */
    private static float shellReveal(Frame frame, double theta) {
        double vertical = (Math.cos(theta) + 1.0) * 0.5;
        return smooth(Mth.m_14036_((frame.formation() + 0.12F - (float) vertical) / 0.18F, 0.0F, 1.0F));
    }

    /**
     * Maps a direction onto the scaled shell surface plus an offset; a near-zero direction falls
     * back to straight up.
     */
    private static Vec3 ellipsoidSurface(Frame frame, Vec3 direction, double offset) {
        Vec3 normalized = direction.m_82556_() < 1.0e-10 ? new Vec3(0.0, 1.0, 0.0) : direction.m_82541_();
        double radius = frame.radius() + offset;
        return frame.center().m_82520_(
                normalized.f_82479_ * radius,
                normalized.f_82480_ * radius * frame.verticalScale(),
                normalized.f_82481_ * radius);
    }

    /**
     * Each effect fires once per change recorded in the prison's stamp, so ticks that repeat the
     * same state spawn nothing extra. Periodic foam and forming mist key on the whole-tick state
     * age, hit particles on a new hit sequence, and release bursts on a change of release reason.
     */
    private static void emitBoundedParticles(ClientLevel level, WaterPrisonEntity prison, Vec3 cameraPos) {
        ParticleStamp stamp = PARTICLE_STAMPS.computeIfAbsent(prison.m_19879_(), ignored -> new ParticleStamp());
        // Age is read without a partial tick and floored, so it changes at most once per state
        // tick.
        int age = Math.max(0, Mth.m_14143_(prison.stateAge(0.0F)));
        int seed = prison.visualSeed() == 0 ? NON_ZERO_SEED_FALLBACK : prison.visualSeed();

        // If a prison's age stops advancing, it spawns nothing, and a fresh stamp's −1 lets the
        // first observed age fire. Top foam fires on ages divisible by 5; forming mist fires on
        // ages 0 to 5.
        if (prison.isPrisonActive() && age != stamp.lastActiveAge) {
            stamp.lastActiveAge = age;
            if (age % 5 == 0) {
                spawnTopFoam(level, prison, cameraPos, seed, age);
            }
            if (age < FORM_TICKS) {
                spawnFormingMist(level, prison, cameraPos, seed, age);
            }
        }

        if (prison.hitSequence() > 0 && prison.hitSequence() != stamp.lastHitSequence) {
            stamp.lastHitSequence = prison.hitSequence();
            // A hit that is already 8 or more ticks old when first seen only updates the stamp, so
            // it spawns no impact.
            if (hitAge(prison, 0.0F) < 8.0F) {
                spawnHitParticles(level, prison, cameraPos, seed);
            }
        }

        // Release bursts fire once, when the release reason first changes.
        WaterPrisonEntity.ReleaseReason reason = prison.releaseReason();
        if (reason != WaterPrisonEntity.ReleaseReason.ACTIVE && reason != stamp.lastReleaseReason) {
            spawnReleaseParticles(level, prison, cameraPos, seed, reason);
        }
        // Recorded on every call, so returning to ACTIVE and then releasing again fires a new
        // burst.
        stamp.lastReleaseReason = reason;
    }

    /**
     * Spawns one foam fleck at a seeded angle on the crown ring, 0.66 radii out and 0.73 up,
     * drifting outward and upward. The angle is hashed with the age, so successive flecks land at
     * different points.
     */
    private static void spawnTopFoam(
            ClientLevel level,
            WaterPrisonEntity prison,
            Vec3 cameraPos,
            int seed,
            int age) {
        Vec3 center = center(prison);
        double radius = Math.max(0.28, prison.sphereRadius());
        double angle = hash01(seed, age, 827) * TWO_PI;
        Vec3 position = center.m_82520_(
                Math.cos(angle) * radius * 0.66,
                radius * 0.73,
                Math.sin(angle) * radius * 0.66);
        Vec3 velocity = new Vec3(Math.cos(angle) * 0.014, 0.018, Math.sin(angle) * 0.014);
        spawnIfCameraSafe(level, cameraPos, ModParticles.WAVE_FOAM_FLECK.get(), position, velocity);
    }

    /**
     * Spawns one mist particle per formation tick, 0.78 radii out, raised with formation progress
     * from the bottom at age 0 toward the top. It drifts slightly inward and upward; age 3 puts it
     * at centre height.
     */
    private static void spawnFormingMist(
            ClientLevel level,
            WaterPrisonEntity prison,
            Vec3 cameraPos,
            int seed,
            int age) {
        Vec3 center = center(prison);
        double radius = Math.max(0.28, prison.sphereRadius());
        double angle = hash01(seed, age, 829) * TWO_PI;
        double progress = Mth.m_14008_(age / (double) FORM_TICKS, 0.0, 1.0);
        Vec3 position = center.m_82520_(
                Math.cos(angle) * radius * 0.78,
                -radius + radius * 2.0 * progress,
                Math.sin(angle) * radius * 0.78);
        Vec3 velocity = new Vec3(
                Math.cos(angle) * -0.008,
                0.025,
                Math.sin(angle) * -0.008);
        spawnIfCameraSafe(level, cameraPos, ModParticles.WAVE_MIST.get(), position, velocity);
    }

    /**
     * Sprays foam from the impact point on the sphere along the hit direction: 3 flecks for
     * struggle hits, 10 for lightning and 7 otherwise, plus 8 ParticleTypes.f_175830_ particles
     * for lightning. Folding hitSequence into the hash index gives each hit a different spray.
     */
    private static void spawnHitParticles(
            ClientLevel level,
            WaterPrisonEntity prison,
            Vec3 cameraPos,
            int seed) {
        Vec3 center = center(prison);
        double radius = Math.max(0.28, prison.sphereRadius());
        Vec3 direction = safeDirection(prison.lastHitDirection(), seed);
        Vec3 impact = center.m_82549_(direction.m_82490_(radius));
        int foamCount = switch (prison.lastHitKind()) {
            case STRUGGLE -> 3;
            case LIGHTNING -> 10;
            default -> 7;
        };
        for (int index = 0; index < foamCount; index++) {
            Vec3 random = unitVector(seed, prison.hitSequence() * 31 + index, 839);
            Vec3 velocity = random.m_82490_(0.028 + hash01(seed, index, 853) * 0.050)
                    .m_82549_(direction.m_82490_(0.035));
            // Each fleck starts a quarter of its velocity beyond the impact point.
            spawnIfCameraSafe(
                    level,
                    cameraPos,
                    ModParticles.WAVE_FOAM_FLECK.get(),
                    impact.m_82549_(velocity.m_82490_(0.25)),
                    velocity);
        }
        if (prison.lastHitKind() == WaterPrisonEntity.HitKind.LIGHTNING) {
            for (int index = 0; index < 8; index++) {
                Vec3 velocity = unitVector(seed, prison.hitSequence() * 41 + index, 857)
                        .m_82490_(0.045 + hash01(seed, index, 859) * 0.055);
                spawnIfCameraSafe(
                        level,
                        cameraPos,
                        ParticleTypes.f_175830_,
                        impact,
                        velocity.m_82549_(direction.m_82490_(0.035)));
            }
        }
    }

    /**
     * Fires a one-shot burst when the release reason changes. DRAINED spills 18 foam flecks from
     * the upper half downward and adds 8 sinking mist puffs. Broken releases throw 26 flecks (30
     * for lightning) outward, biased toward the hit, with 12 mist puffs, and lightning adds 16
     * f_175830_ particles.
     */
    private static void spawnReleaseParticles(
            ClientLevel level,
            WaterPrisonEntity prison,
            Vec3 cameraPos,
            int seed,
            WaterPrisonEntity.ReleaseReason reason) {
        Vec3 center = center(prison);
        double radius = Math.max(0.28, prison.sphereRadius());
        Vec3 hitDirection = safeDirection(prison.lastHitDirection(), seed);
        int foamCount = reason == WaterPrisonEntity.ReleaseReason.DRAINED ? 18
                : reason == WaterPrisonEntity.ReleaseReason.LIGHTNING_BROKEN ? 30 : 26;
        int mistCount = reason == WaterPrisonEntity.ReleaseReason.DRAINED ? 8 : 12;
        for (int index = 0; index < foamCount; index++) {
            Vec3 random = unitVector(seed, index, 877);
            Vec3 position;
            Vec3 velocity;
            if (reason == WaterPrisonEntity.ReleaseReason.DRAINED) {
                Vec3 drainDirection = new Vec3(
                        random.f_82479_ * 0.42,
                        -0.48 - hash01(seed, index, 881) * 0.32,
                        random.f_82481_ * 0.42).m_82541_();
                position = center.m_82520_(
                        random.f_82479_ * radius * 0.58,
                        radius * (0.42 + hash01(seed, index, 883) * 0.40),
                        random.f_82481_ * radius * 0.58);
                velocity = drainDirection;
            } else {
                Vec3 outward = random.m_82490_(0.58).m_82549_(hitDirection.m_82490_(0.78)).m_82541_();
                position = center.m_82549_(outward.m_82490_(radius * 0.82));
                velocity = outward;
            }
            // Speeds range from 0.065 to 0.155 before an extra vertical push: 0.025 downward when
            // draining, 0.018 upward otherwise.
            velocity = velocity.m_82490_(0.065 + hash01(seed, index, 887) * 0.090)
                    .m_82520_(
                            0.0,
                            reason == WaterPrisonEntity.ReleaseReason.DRAINED ? -0.025 : 0.018,
                            0.0);
            spawnIfCameraSafe(level, cameraPos, ModParticles.WAVE_FOAM_FLECK.get(), position, velocity);
        }
        for (int index = 0; index < mistCount; index++) {
            Vec3 random = unitVector(seed, index, 907);
            Vec3 position = center.m_82549_(random.m_82490_(radius * 0.72));
            Vec3 velocity = reason == WaterPrisonEntity.ReleaseReason.DRAINED
                    ? new Vec3(random.f_82479_ * 0.012, -0.020, random.f_82481_ * 0.012)
                    : random.m_82490_(0.022).m_82549_(hitDirection.m_82490_(0.018));
            spawnIfCameraSafe(level, cameraPos, ModParticles.WAVE_MIST.get(), position, velocity);
        }
        if (reason == WaterPrisonEntity.ReleaseReason.LIGHTNING_BROKEN) {
            for (int index = 0; index < 16; index++) {
                Vec3 direction = unitVector(seed, index, 919)
                        .m_82490_(0.62).m_82549_(hitDirection.m_82490_(0.58)).m_82541_();
                spawnIfCameraSafe(
                        level,
                        cameraPos,
                        ParticleTypes.f_175830_,
                        center.m_82549_(direction.m_82490_(radius * 0.78)),
                        direction.m_82490_(0.075 + hash01(seed, index, 929) * 0.060));
            }
        }
    }

    /**
     * Adds a particle to the client level unless its spawn point lies within the clearance
     * distance of the camera.
     */
    private static void spawnIfCameraSafe(
            ClientLevel level,
            Vec3 cameraPos,
            ParticleOptions options,
            Vec3 position,
            Vec3 velocity) {
        if (cameraPos.m_82557_(position) < CAMERA_CLEARANCE_SQR) {
            return;
        }
        level.m_7106_(
                options,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                velocity.f_82479_,
                velocity.f_82480_,
                velocity.f_82481_);
    }

    /**
     * Visual centre: the entity position raised by the prison's own centre offset. Drawing,
     * distance checks and particles all measure from it.
     */
    private static Vec3 center(WaterPrisonEntity prison) {
        return prison.m_20182_().m_82520_(0.0, prison.centerOffsetY(), 0.0);
    }

    /**
     * Falls back to a seed-fixed direction for null, non-finite or near-zero vectors, so a given
     * prison gets the same fallback in every frame and particle burst.
     */
    private static Vec3 safeDirection(Vec3 raw, int seed) {
        if (raw == null
                || !Double.isFinite(raw.f_82479_)
                || !Double.isFinite(raw.f_82480_)
                || !Double.isFinite(raw.f_82481_)
                || raw.m_82556_() < 1.0e-10) {
            return unitVector(seed, 0, 947);
        }
        return raw.m_82541_();
    }

    /**
     * Returns a unit vector perpendicular to normal. It crosses with the up axis, or with the x
     * axis when |y| ≥ 0.85, to avoid a near-parallel pair, and uses z as the last resort.
     */
    private static Vec3 tangent(Vec3 normal) {
        Vec3 helper = Math.abs(normal.f_82480_) < 0.85 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 tangent = helper.m_82537_(normal);
        return tangent.m_82556_() < 1.0e-10 ? new Vec3(0.0, 0.0, 1.0) : tangent.m_82541_();
    }

    /**
     * Returns a seeded direction: y uniform in −1..1 plus a uniform azimuth spread points evenly
     * over the unit sphere. The same seed, index and salt always give the same vector, and
     * distinct salts keep different features independent.
     */
    private static Vec3 unitVector(int seed, int index, int salt) {
        double y = hashSigned(seed, index, salt);
        double angle = hash01(seed, index, salt + 1) * TWO_PI;
        double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    /**
     * Writes two consecutive vertices, which form one segment in a DEBUG_LINES batch.
     */
    private static void addLine(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            int color,
            float alpha) {
        putColorVertex(buffer, matrix, a, color, alpha);
        putColorVertex(buffer, matrix, b, color, alpha);
    }

    /**
     * Unpacks 0xRRGGBB into channels and converts alpha to a byte after clamping; for example,
     * alpha 0.18 gives round(45.9) = 46. Positions pass through the camera-relative matrix.
     */
    private static void putColorVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 position,
            int color,
            float alpha) {
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        int alphaByte = Mth.m_14045_(Math.round(Mth.m_14036_(alpha, 0.0F, 1.0F) * 255.0F), 0, 255);
        buffer.m_252986_(
                        matrix,
                        (float) position.f_82479_,
                        (float) position.f_82480_,
                        (float) position.f_82481_)
                .m_6122_(red, green, blue, alphaByte)
                .m_5752_();
    }

    /**
     * Blends linearly per channel with the amount clamped to 0..1, so 0 returns from and 1 returns
     * to.
     */
    private static int mixColor(int from, int to, float amount) {
        float clamped = Mth.m_14036_(amount, 0.0F, 1.0F);
        int red = Math.round(Mth.m_14179_(clamped, from >> 16 & 0xFF, to >> 16 & 0xFF));
        int green = Math.round(Mth.m_14179_(clamped, from >> 8 & 0xFF, to >> 8 & 0xFF));
        int blue = Math.round(Mth.m_14179_(clamped, from & 0xFF, to & 0xFF));
        return red << 16 | green << 8 | blue;
    }

    /**
     * Smoothstep 3x² − 2x³ on the clamped input: 0.5 stays 0.5 and 0.25 becomes about 0.156,
     * giving every ramp an eased start and end.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Takes the fractional part via floor, so negative values also map into 0..1 (−0.25 becomes
     * 0.75).
     */
    private static double fractional(double value) {
        return value - Math.floor(value);
    }

    // Integer bit mixer; gives deterministic per-prison visual variation.
    private static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7feb352d;
        mixed ^= mixed >>> 15;
        mixed *= 0x846ca68b;
        return mixed ^ mixed >>> 16;
    }

    /**
     * Starts from a fixed constant and folds in each input by multiply and xor followed by mix32,
     * so argument order matters. Clearing the sign bit and dividing by Integer.MAX_VALUE yields a
     * float in 0..1.
     */
    private static float hash01(int... values) {
        int value = 0x51ED270B;
        for (int input : values) {
            value = mix32(value ^ input * 0x9E3779B9);
        }
        return (value & 0x7fffffff) / 2_147_483_647.0F;
    }

    /**
     * Maps hash01 into −1..1.
     */
    private static double hashSigned(int... values) {
        return hash01(values) * 2.0 - 1.0;
    }

    /**
     * Called from both the tick and render handlers, so a level change clears the stamps before
     * either handler uses them.
     */
    private static void ensureLevel(ClientLevel level) {
        if (trackedLevel != level) {
            clearParticleState();
            trackedLevel = level;
        }
    }

    /**
     * Removes entries in insertion order, oldest first, until no more than 128 remain.
     */
    private static void trimParticleState() {
        Iterator<Integer> iterator = PARTICLE_STAMPS.keySet().iterator();
        while (PARTICLE_STAMPS.size() > MAX_PARTICLE_TRACKS && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Also forgets the tracked level, so the next ensureLevel call records the current level
     * afresh.
     */
    private static void clearParticleState() {
        PARTICLE_STAMPS.clear();
        trackedLevel = null;
    }

    /**
     * Immutable per-prison snapshot built by frame for one partial tick. The radius is already
     * scaled, the centre already sunk, and hitAge is infinite when there is no recent hit.
     */
    private record Frame(
            Vec3 center,
            double radius,
            double verticalScale,
            float age,
            float formation,
            float releaseProgress,
            float healthFraction,
            float alpha,
            int seed,
            WaterPrisonEntity.ReleaseReason reason,
            float hitAge,
            int hitSequence,
            WaterPrisonEntity.HitKind hitKind,
            Vec3 hitDirection) {}

    /**
     * Last state emitBoundedParticles saw for one prison. The −1 sentinels make the first observed
     * age and hit count as changes, and the ACTIVE default makes a prison first seen mid-release
     * burst once.
     */
    private static final class ParticleStamp {
        private int lastActiveAge = -1;
        private int lastHitSequence = -1;
        private WaterPrisonEntity.ReleaseReason lastReleaseReason = WaterPrisonEntity.ReleaseReason.ACTIVE;
    }
}
