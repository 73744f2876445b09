/*
 * Draws short-lived lightning arcs and spark bursts on the client from cast events, and spawns a
 * one-time particle burst when each cast arrives. onCast cleans the input and queues an ArcVisual
 * in the shared ACTIVE_CASTS list. The client tick prunes casts older than DURATION_TICKS. The
 * render-stage handler turns each live cast into camera-relative quads and triangle fans through
 * one vertex consumer. Casts, the tracked level and the per-tick particle budget are static state,
 * and all of it is wiped whenever the client level changes or goes away.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class LightningArcVisualHandler {
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    /**
     * Built once from the plain white texture, so every ribbon, disc and spark takes its color
     * only from vertex color and alpha.
     */
    private static final RenderType RENDER_TYPE = RenderType.m_234338_(WHITE_TEXTURE);
    private static final DustParticleOptions WHITE_SPARK = new DustParticleOptions(new Vector3f(0.96F, 0.98F, 1.0F), 0.58F);
    private static final DustParticleOptions VIOLET_SPARK = new DustParticleOptions(new Vector3f(0.57F, 0.34F, 1.0F), 0.64F);
    /**
     * Lifetime of every cast in game ticks; used for rejecting late casts, pruning, and scaling
     * the flash and fade curves.
     */
    private static final int DURATION_TICKS = 8;
    // Camera position of the frame being rendered; vertices are emitted relative to it.
    private static Vec3 frameCameraPosition = Vec3.f_82478_;
    private static final int MAX_TARGET_NODES = 3;
    /**
     * Cap on queued casts; when it is reached, onCast drops the oldest entries first.
     */
    private static final int MAX_ACTIVE_CASTS = 64;
    /**
     * Shared across all bursts in one game tick. For example, one three-node cast asks for
     * 10+8+6=24 particles, so a fifth such cast in the same tick gets none.
     */
    private static final int MAX_PARTICLES_PER_GAME_TICK = 96;
    /**
     * Squared so it can be compared with squared distances without a square root; the radius is
     * 256 blocks.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 256.0 * 256.0;
    private static final int CORE_WHITE = 0xF8FFFF;
    private static final int GLOW_VIOLET = 0x8068FF;

    /**
     * Kept in insertion order, so index 0 is always the oldest cast.
     */
    private static final List<ArcVisual> ACTIVE_CASTS = new ArrayList<>();
    private static ClientLevel currentLevel;
    /**
     * Long.MIN_VALUE makes the first takeParticleBudget call see a new tick and reset the counter.
     */
    private static long particleBudgetGameTime = Long.MIN_VALUE;
    private static int particlesThisGameTick;

    private LightningArcVisualHandler() {
    }

    /**
     * Passes 0 for both colors, which the full overload replaces with CORE_WHITE and GLOW_VIOLET.
     */
    public static void onCast(int casterId, Vec3 fallbackOrigin, Vec3 direction, List<Vec3> targetNodes, int visualSeed, long startGameTime) {
        onCast(casterId, fallbackOrigin, direction, targetNodes, visualSeed, startGameTime, 0, 0);
    }

    /**
     * A color argument of 0 selects the default, so pure black cannot be requested. The call is
     * ignored when there is no level or the fallback origin is null or non-finite.
     */
    public static void onCast(int casterId, Vec3 fallbackOrigin, Vec3 direction, List<Vec3> targetNodes, int visualSeed, long startGameTime, int coreRgb, int glowRgb) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || !isFinite(fallbackOrigin)) {
            return;
        }
        ensureLevel(level);

        // A bad direction becomes +Z. Target nodes are trimmed to at most MAX_TARGET_NODES finite
        // points.
        Vec3 safeDirection = safeDirection(direction);
        List<Vec3> safeTargets = sanitizeTargetNodes(targetNodes);
        long now = level.m_46467_();
        // Casts that arrive after their whole lifetime has passed are dropped. A start time in the
        // future is allowed, and age treats it as 0.
        if (now - startGameTime >= DURATION_TICKS) {
            return;
        }
        while (ACTIVE_CASTS.size() >= MAX_ACTIVE_CASTS) {
            ACTIVE_CASTS.remove(0);
        }

        ArcVisual visual = new ArcVisual(casterId, fallbackOrigin, safeDirection, safeTargets, visualSeed, startGameTime,
                coreRgb == 0 ? CORE_WHITE : coreRgb,
                glowRgb == 0 ? GLOW_VIOLET : glowRgb);
        ACTIVE_CASTS.add(visual);
        // Particles are spawned only here, once per cast; rendering afterwards adds only geometry.
        spawnInitialParticles(minecraft, level, visual);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Leaving the world drops all queued casts, so none carry over into the next level.
            clear();
            return;
        }
        // Runs in both tick phases, so a level switch is noticed early. Pruning below happens only
        // in the END phase.
        ensureLevel(level);
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Uses partial tick 0, so a cast is removed once whole ticks since its start reach 8.
        ACTIVE_CASTS.removeIf(visual -> age(level, visual, 0.0F) >= DURATION_TICKS);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE_CASTS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Both the level and minecraft.f_91074_ must be present. resolveStart compares casters
        // against the latter.
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }
        ensureLevel(level);

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        // Negated before normalising; the result is used as the horizontal axis of the glow discs.
        Vec3 cameraRight = toVec3(camera.m_252775_()).m_82490_(-1.0).m_82541_();
        Vec3 cameraUp = toVec3(camera.m_253028_()).m_82541_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RENDER_TYPE);

        pose.m_85836_();
        // Must be set before any vertex is emitted, because emitVertex subtracts it from every
        // world position.
        frameCameraPosition = cameraPosition;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        for (ArcVisual visual : ACTIVE_CASTS) {
            // Includes the partial tick so fades and flashes move smoothly between game ticks.
            float age = age(level, visual, event.getPartialTick());
            if (age < 0.0F || age >= DURATION_TICKS) {
                continue;
            }

            Vec3 start = resolveStart(minecraft, camera, visual, event.getPartialTick());
            // A cast is drawn if its start or any target node is within 256 blocks of the camera.
            if (!isNearCamera(visual, start, cameraPosition)) {
                continue;
            }
            renderVisual(consumer, matrix, normal, visual, start, cameraRight, cameraUp, age);
        }
        pose.m_85849_();
        // Called once after all casts are emitted, since every vertex went through the single
        // consumer taken for RENDER_TYPE.
        buffers.m_109912_(RENDER_TYPE);
    }

    private static void renderVisual(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, ArcVisual visual, Vec3 start, Vec3 right, Vec3 up, float age) {
        // flashCount is 2 or 3, chosen from the seed so the same cast flickers the same way on
        // every frame.
        int flashCount = 2 + (hash01(visual.visualSeed ^ 0x51D7348D) >= 0.5F ? 1 : 0);
        float s = Mth.m_14036_(age / DURATION_TICKS, 0.0F, 1.0F);
        // Fades over the last three ticks. At age 6.5, (6.5−5)/3 = 0.5, smooth gives 0.5, so decay
        // is 0.5.
        float decay = 1.0F - smooth((age - 5.0F) / 3.0F);
        float wave = Mth.m_14089_(s * flashCount * 3.1415927F);
        // pulse = 0.18 + 0.82·wave², so it never drops below 0.18 and the arc flickers rather than
        // vanishing between flashes.
        float pulse = 0.18F + 0.82F * wave * wave;
        float alphaScale = decay * pulse;
        // Forced into 0..flashCount−1 by min and max. It is mixed into the segment seed, so the
        // jagged path is re-rolled each time this index changes.
        int visibleSegmentIndex = Math.min(flashCount - 1, Math.max(0, Mth.m_14143_(s * flashCount + 0.5F)));
        if (alphaScale <= 0.005F) {
            return;
        }

        int core = visual.coreRgb;
        int glow = visual.glowRgb;
        if (visual.targetNodes.isEmpty()) {
            // With no targets, a small fizzle is drawn 1.5 along the direction and fades between
            // ages 1.5 and 4. At age 2.75, x = 0.5, smooth gives 0.5, so miss is 0.5.
            float miss = 1.0F - smooth((age - 1.5F) / 2.5F);
            if (miss <= 0.005F) {
                return;
            }
            Vec3 end = start.m_82549_(visual.direction.m_82490_(1.5));
            renderSparkBurst(consumer, matrix, normal, end, visual.visualSeed ^ 0x2C1B3C6D, 5, 0.26F, alphaScale * miss, core, glow);
            emitGlowDisc(consumer, matrix, normal, end, right, up, 0.13F, glow, alpha(alphaScale * miss * 0.42F));
            emitGlowDisc(consumer, matrix, normal, end, right, up, 0.055F, core, alpha(alphaScale * miss * 0.92F));
            return;
        }

        // Segments are chained: each one starts at the previous target node, so the arc hops from
        // the caster through the nodes in list order.
        Vec3 segmentStart = start;
        for (int i = 0; i < visual.targetNodes.size(); i++) {
            Vec3 segmentEnd = visual.targetNodes.get(i);
            // Later hops are dimmer and smaller: with at most three nodes, the boost is 1, 0.84
            // and 0.68.
            float branchBoost = 1.0F - i * 0.16F;
            renderArcSegment(consumer, matrix, normal, segmentStart, segmentEnd, visual.visualSeed, i, visibleSegmentIndex, alphaScale * branchBoost, core, glow);
            float endpointRadius = 0.30F * branchBoost;
            emitGlowDisc(consumer, matrix, normal, segmentEnd, right, up, endpointRadius, glow, alpha(alphaScale * branchBoost * 0.36F));
            emitGlowDisc(consumer, matrix, normal, segmentEnd, right, up, endpointRadius * 0.38F, core, alpha(alphaScale * branchBoost * 0.88F));
            // Spark counts are 4, 3 and 2 for the three possible nodes, never fewer than 2.
            renderSparkBurst(consumer, matrix, normal, segmentEnd, visual.visualSeed ^ ((i + 1) * 0x6D2B79F5), Math.max(2, 4 - i), endpointRadius * 0.82F, alphaScale * branchBoost * 0.72F, core, glow);
            segmentStart = segmentEnd;
        }
    }

    private static void renderArcSegment(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 start, Vec3 end, int visualSeed, int segmentIndex, int visibleSegmentIndex, float alphaScale, int core, int glow) {
        Vec3 delta = end.m_82546_(start);
        double distance = delta.m_82553_();
        // Start and end coincide, so there is no axis to build a bend around and nothing is drawn.
        if (distance < 0.00001) {
            return;
        }

        Vec3 axis = delta.m_82490_(1.0 / distance);
        Vec3 side = perpendicular(axis);
        // side and altitude give two offset directions across the segment, so the zigzag bends in
        // both.
        Vec3 altitude = axis.m_82537_(side).m_82541_();
        int segmentSeed = visualSeed ^ ((segmentIndex + 1) * 0x9E3779B9);
        // hash01 lies in [0,1], so the cast to int gives 0..3. min caps it at 2, leaving 3 to 5
        // inner points.
        int intermediateCount = 3 + Math.min(2, (int) (hash01(segmentSeed) * 3.0F));
        int segmentSeedWithVisibleLength = segmentSeed ^ (visibleSegmentIndex * 0x632BE5AB);
        Vec3[] points = new Vec3[intermediateCount + 2];
        points[0] = start;
        points[points.length - 1] = end;
        // Longer segments get larger offsets. For a 5-block gap, 5·0.04 = 0.2, inside the
        // 0.075–0.30 bounds.
        double jaggedness = Mth.m_14036_((float) (distance * 0.04), 0.075F, 0.30F);
        for (int i = 1; i <= intermediateCount; i++) {
            double t = (double) i / (intermediateCount + 1);
            // Sine of π·t is zero at both ends and 1 at the middle. With 3 inner points (t = 0.25,
            // 0.5, 0.75) the offsets scale by 0.707, 1 and 0.707, so the ends stay fixed.
            double mid1 = Math.sin(Math.PI * t);
            double lateral1 = signedHash(segmentSeedWithVisibleLength + i * 0x1F123BB5) * jaggedness * mid1;
            double lateral2 = signedHash(segmentSeedWithVisibleLength + i * 0x3C6EF35F) * jaggedness * 0.72 * mid1;
            points[i] = start.m_82549_(delta.m_82490_(t))
                .m_82549_(side.m_82490_(lateral1))
                .m_82549_(altitude.m_82490_(lateral2));
        }

        int glowAlpha = alpha(alphaScale * 0.42F);
        int coreAlpha = alpha(alphaScale * 0.96F);
        // Each piece is drawn twice: a wide, faint glow ribbon under a narrow, bright core ribbon.
        for (int i = 0; i < points.length - 1; i++) {
            emitRibbonCross(consumer, matrix, normal, points[i], points[i + 1], 0.092F, glow, glowAlpha);
            emitRibbonCross(consumer, matrix, normal, points[i], points[i + 1], 0.028F, core, coreAlpha);
        }
    }

    private static void renderSparkBurst(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 center, int seed, int count, float radius, float alphaScale, int core, int glow) {
        int glowAlpha = alpha(alphaScale * 0.40F);
        int coreAlpha = alpha(alphaScale * 0.88F);
        for (int i = 0; i < count; i++) {
            // Each ray gets its own hash, so the sparks point in fixed but different directions
            // from frame to frame.
            int rayHash = seed + i * 0x4F1BBCDD;
            Vec3 direction = directionFromSeed(rayHash);
            // Ray length varies between 0.56 and 1.2 times the radius.
            float length = radius * (0.56F + hash01(rayHash + 31) * 0.64F);
            Vec3 point = center.m_82549_(direction.m_82490_(length));
            emitRibbonCross(consumer, matrix, normal, center, point, 0.038F, glow, glowAlpha);
            emitRibbonCross(consumer, matrix, normal, center, point, 0.012F, core, coreAlpha);
        }
    }

    /**
     * Two quads crossed along the segment, so the ribbon still shows when seen edge-on. The second
     * quad is 0.72 as wide and 0.78 as opaque; for example, alpha 200 becomes 156.
     */
    private static void emitRibbonCross(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 a, Vec3 b, float width, int rgb, int alpha) {
        if (alpha <= 0 || width <= 0.0F) {
            return;
        }
        Vec3 axis = b.m_82546_(a);
        // A zero-length segment has no tangent, so nothing is emitted.
        if (axis.m_82556_() < 0.00000001) {
            return;
        }
        Vec3 tangent = axis.m_82541_();
        Vec3 side = perpendicular(tangent).m_82490_(width);
        Vec3 altitude = tangent.m_82537_(side.m_82541_()).m_82541_().m_82490_(width * 0.72F);
        emitQuad(consumer, matrix, normal, a.m_82549_(side), b.m_82549_(side), b.m_82546_(side), a.m_82546_(side), rgb, alpha);
        emitQuad(consumer, matrix, normal, a.m_82549_(altitude), b.m_82549_(altitude), b.m_82546_(altitude), a.m_82546_(altitude), rgb, alpha(alpha / 255.0F * 0.78F));
    }

    /**
     * A 14-slice fan in the plane of the given right and up vectors. Alpha runs from centerAlpha
     * at the middle to 0 at the rim, giving a soft falloff.
     */
    private static void emitGlowDisc(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 center, Vec3 right, Vec3 up, float radius, int rgb, int centerAlpha) {
        if (centerAlpha <= 0 || radius <= 0.0F) {
            return;
        }
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            float angle0 = i * 6.2831855F / segments;
            float angle1 = (i + 1) * 6.2831855F / segments;
            Vec3 a = center.m_82549_(right.m_82490_(Mth.m_14089_(angle0) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(angle0) * radius));
            Vec3 b = center.m_82549_(right.m_82490_(Mth.m_14089_(angle1) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(angle1) * radius));
            emitGradientTriangle(consumer, matrix, normal, center, centerAlpha, a, 0, b, 0, rgb);
        }
    }

    /**
     * The fourth vertex repeats c, so the triangle takes the same four-vertex slot as a quad from
     * emitQuad.
     */
    private static void emitGradientTriangle(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 a, int aAlpha, Vec3 b, int bAlpha, Vec3 c, int cAlpha, int rgb) {
        emitVertex(consumer, matrix, normal, a, 0.5F, 0.5F, rgb, aAlpha);
        emitVertex(consumer, matrix, normal, b, 0.0F, 1.0F, rgb, bAlpha);
        emitVertex(consumer, matrix, normal, c, 1.0F, 1.0F, rgb, cAlpha);
        emitVertex(consumer, matrix, normal, c, 1.0F, 1.0F, rgb, cAlpha);
    }

    private static void emitQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int alpha) {
        emitVertex(consumer, matrix, normal, a, 0.0F, 0.0F, rgb, alpha);
        emitVertex(consumer, matrix, normal, b, 1.0F, 0.0F, rgb, alpha);
        emitVertex(consumer, matrix, normal, c, 1.0F, 1.0F, rgb, alpha);
        emitVertex(consumer, matrix, normal, d, 0.0F, 1.0F, rgb, alpha);
    }

    /**
     * Positions are sent relative to frameCameraPosition, so onRenderLevelStage must set it first.
     * The rgb value is unpacked as 0xRRGGBB, and alpha is bounded to 0..255.
     */
    private static void emitVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 world, float u, float v, int rgb, int alpha) {
        Vec3 local = frameCameraPosition;
        consumer.m_252986_(matrix, (float) (world.f_82479_ - local.f_82479_), (float) (world.f_82480_ - local.f_82480_), (float) (world.f_82481_ - local.f_82481_))
            .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Mth.m_14045_(alpha, 0, 255))
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(normal, 0.0F, 1.0F, 0.0F)
            .m_5752_();
    }

    private static void spawnInitialParticles(Minecraft minecraft, ClientLevel level, ArcVisual visual) {
        DustParticleOptions core = dustFor(visual.coreRgb, CORE_WHITE, WHITE_SPARK, 0.58F);
        DustParticleOptions glow = dustFor(visual.glowRgb, GLOW_VIOLET, VIOLET_SPARK, 0.64F);
        if (visual.targetNodes.isEmpty()) {
            // The camera comes from minecraft.f_91063_ here because onCast runs outside a render
            // event.
            Vec3 start = resolveStart(minecraft, minecraft.f_91063_.m_109153_(), visual, 0.0F);
            spawnParticleBurst(level, start.m_82549_(visual.direction.m_82490_(1.5)), visual.visualSeed ^ 0x2C1B3C6D, 6, 0.68F, core, glow);
            return;
        }
        for (int i = 0; i < visual.targetNodes.size(); i++) {
            // Nodes later in the chain get fewer and slower particles: counts 10, 8 and 6, with
            // scales 1, 0.84 and 0.68.
            int count = 10 - i * 2;
            spawnParticleBurst(level, visual.targetNodes.get(i), visual.visualSeed ^ ((i + 1) * 0x6D2B79F5), count, 1.0F - i * 0.16F, core, glow);
        }
    }

    private static DustParticleOptions dustFor(int packed, int defaultRgb, DustParticleOptions defaultOption, float size) {
        // When the color is the default, the prebuilt static option is returned instead of
        // allocating a new one.
        if (packed == defaultRgb) {
            return defaultOption;
        }
        return new DustParticleOptions(new Vector3f(((packed >> 16) & 0xFF) / 255.0F, ((packed >> 8) & 0xFF) / 255.0F, (packed & 0xFF) / 255.0F), size);
    }

    private static void spawnParticleBurst(ClientLevel level, Vec3 center, int seed, int count, float scale, DustParticleOptions coreSpark, DustParticleOptions glowSpark) {
        for (int i = 0; i < count; i++) {
            // Once the per-tick budget is used up, the rest of this burst is skipped.
            if (!takeParticleBudget(level)) {
                return;
            }
            int hash = seed + i * 0x45D9F3B;
            Vec3 direction = directionFromSeed(hash);
            // Speed runs from 0.045 to 0.125 before scaling, and particles start 0.025 to 0.07 out
            // from the center.
            double speed = (0.045 + hash01(hash + 17) * 0.080) * scale;
            Vec3 position = center.m_82549_(direction.m_82490_(0.025 + hash01(hash + 29) * 0.045));
            Vec3 velocity = direction.m_82490_(speed);
            // The three particle types take turns by index, so a burst mixes them in roughly equal
            // parts.
            ParticleOptions type = switch (i % 3) {
                case 0 -> ParticleTypes.f_175830_;
                case 1 -> glowSpark;
                default -> coreSpark;
            };
            level.m_7106_(type, position.f_82479_, position.f_82480_, position.f_82481_, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        }
    }

    private static boolean takeParticleBudget(ClientLevel level) {
        long gameTime = level.m_46467_();
        // The first request in a new game time resets the counter, so the budget refills once per
        // tick.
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
     * Picks the arc's start point. If the caster is minecraft.f_91074_, is also what m_91288_
     * returns and the m_90612_ check holds, the start is taken from the camera. Otherwise a living
     * caster gives a point from its own position. Otherwise fallbackOrigin is used.
     */
    private static Vec3 resolveStart(Minecraft minecraft, Camera camera, ArcVisual visual, float partialTick) {
        Entity caster = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(visual.casterId);
        if (caster == minecraft.f_91074_ && minecraft.m_91288_() == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
            Vec3 forward = toVec3(camera.m_253058_()).m_82541_();
            Vec3 up = toVec3(camera.m_253028_()).m_82541_();
            Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0).m_82541_();
            // side is −1 when the caster's m_5737_ arm is LEFT, which moves the start to the other
            // side.
            double side = minecraft.f_91074_.m_5737_() == HumanoidArm.LEFT ? -1.0 : 1.0;
            return camera.m_90583_()
                .m_82549_(forward.m_82490_(0.68))
                .m_82549_(right.m_82490_(0.31 * side))
                .m_82546_(up.m_82490_(0.29));
        }
        if (caster instanceof LivingEntity living) {
            // Uses the cast direction rather than the caster's facing, so the offset matches the
            // direction sent with the cast.
            Vec3 right = horizontalRight(visual.direction);
            double side = living.m_5737_() == HumanoidArm.LEFT ? -1.0 : 1.0;
            return living.m_20299_(partialTick)
                .m_82549_(visual.direction.m_82490_(0.48))
                .m_82549_(right.m_82490_(0.27 * side))
                .m_82520_(0.0, -0.23, 0.0);
        }
        return visual.fallbackOrigin;
    }

    private static boolean isNearCamera(ArcVisual visual, Vec3 start, Vec3 cameraPosition) {
        if (cameraPosition.m_82557_(start) <= MAX_RENDER_DISTANCE_SQR) {
            return true;
        }
        for (Vec3 target : visual.targetNodes) {
            if (cameraPosition.m_82557_(target) <= MAX_RENDER_DISTANCE_SQR) {
                return true;
            }
        }
        return false;
    }

    private static List<Vec3> sanitizeTargetNodes(List<Vec3> targetNodes) {
        // A null or empty list becomes an immutable empty list, which makes rendering take the
        // miss branch.
        if (targetNodes == null || targetNodes.isEmpty()) {
            return List.of();
        }
        List<Vec3> safe = new ArrayList<>(Math.min(MAX_TARGET_NODES, targetNodes.size()));
        for (Vec3 node : targetNodes) {
            if (!isFinite(node)) {
                continue;
            }
            safe.add(node);
            // Only the first three finite nodes are kept, in their original order.
            if (safe.size() == MAX_TARGET_NODES) {
                break;
            }
        }
        return List.copyOf(safe);
    }

    private static float age(ClientLevel level, ArcVisual visual, float partialTick) {
        // Game time minus start plus partial tick, never below 0. Start 100, now 103 and partial
        // 0.5 give 3.5.
        return Math.max(0.0F, level.m_46467_() - visual.startGameTime + partialTick);
    }

    private static Vec3 directionFromSeed(int seed) {
        // y stays within ±0.88, and ring = √(1−y²) keeps the point on the unit sphere. For y =
        // 0.6, ring is 0.8. Straight up and down are never chosen.
        float y = signedHash(seed + 13) * 0.88F;
        float angle = hash01(seed + 17) * 6.2831855F;
        float ring = (float) Math.sqrt(Math.max(0.0F, 1.0F - y * y));
        return new Vec3(Mth.m_14089_(angle) * ring, y, Mth.m_14031_(angle) * ring).m_82541_();
    }

    private static Vec3 perpendicular(Vec3 direction) {
        // The reference axis is switched when the direction is within |y| ≥ 0.86, so it is never
        // close to parallel to the direction. The +X result below covers any leftover degenerate
        // case.
        Vec3 reference = Math.abs(direction.f_82480_) < 0.86 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 result = direction.m_82537_(reference);
        return result.m_82556_() < 0.00000001 ? new Vec3(1.0, 0.0, 0.0) : result.m_82541_();
    }

    private static Vec3 horizontalRight(Vec3 direction) {
        // (−z, 0, x) is horizontal and perpendicular to the direction's horizontal part. For
        // (0,0,1) it is (−1,0,0). A vertical direction gives zero length and falls back to +X.
        Vec3 result = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        return result.m_82556_() < 0.00000001 ? new Vec3(1.0, 0.0, 0.0) : result.m_82541_();
    }

    private static Vec3 safeDirection(Vec3 direction) {
        if (!isFinite(direction) || direction.m_82556_() < 0.00000001) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return direction.m_82541_();
    }

    private static Vec3 toVec3(Vector3f vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private static boolean isFinite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_);
    }

    private static float smooth(float x) {
        float t = Mth.m_14036_(x, 0.0F, 1.0F);
        // Smoothstep: t²(3−2t). For t = 0.5 it gives 0.5, and the slope is flat at both ends.
        return t * t * (3.0F - 2.0F * t);
    }

    private static int alpha(float value) {
        // Turns 0..1 into a 0..255 byte; 0.42 becomes round(107.1) = 107.
        return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
    }

    private static float hash01(int value) {
        int hash = value;
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;
        // Only the low 16 bits are used, so the result spans [0,1] inclusive in steps of 1/65535.
        return (hash & 0xFFFF) / 65535.0F;
    }

    private static float signedHash(int value) {
        // Maps [0,1] onto [−1,1].
        return hash01(value) * 2.0F - 1.0F;
    }

    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == null) {
            currentLevel = level;
        } else if (currentLevel != level) {
            // A different level object means a new world or dimension, so old casts and the
            // particle budget are dropped first.
            clear();
            currentLevel = level;
        }
    }

    private static void clear() {
        ACTIVE_CASTS.clear();
        currentLevel = null;
        particleBudgetGameTime = Long.MIN_VALUE;
        particlesThisGameTick = 0;
    }

    /**
     * Immutable record of one cast. The position is not stored; it is worked out again each frame
     * in resolveStart.
     */
    private static final class ArcVisual {
        private final int casterId;
        private final Vec3 fallbackOrigin;
        private final Vec3 direction;
        private final List<Vec3> targetNodes;
        private final int visualSeed;
        private final long startGameTime;
        private final int coreRgb;
        private final int glowRgb;

        private ArcVisual(int casterId, Vec3 fallbackOrigin, Vec3 direction, List<Vec3> targetNodes, int visualSeed, long startGameTime, int coreRgb, int glowRgb) {
            this.casterId = casterId;
            this.fallbackOrigin = fallbackOrigin;
            this.direction = direction;
            this.targetNodes = List.copyOf(targetNodes);
            this.visualSeed = visualSeed;
            this.startGameTime = startGameTime;
            this.coreRgb = coreRgb;
            this.glowRgb = glowRgb;
        }
    }
}
