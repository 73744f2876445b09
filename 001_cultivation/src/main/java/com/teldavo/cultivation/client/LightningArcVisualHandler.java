/*
 * Draws short-lived, client-only lightning arcs that chain from a caster's hand through up to
 * three target points, with glow discs, spark rays and a one-off particle burst at each hit.
 * onCast cleans up the incoming data, stores an immutable ArcVisual in a shared list and spawns
 * its particles. The client tick removes visuals once their age reaches DURATION_TICKS. The
 * render-stage handler rebuilds each live arc's geometry every frame from its seed and age. The
 * list, the remembered level and the per-tick particle counter are shared static state, and all of
 * it is cleared whenever the client level changes or goes away.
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

/**
 * 雷遁术 短暂交流电：纯客户端的光链效果层。
 *
 * 性能约束：
 *  - 活动效果硬上限 {@value #MAX_ACTIVE_CASTS}，按 FIFO 淘汰；
 *  - 每个 game tick 固定粒子预算；
 *  - 生命周期 {@link #DURATION_TICKS} tick 后自动回收；
 *  - 距离剔除检查起点与各目标节点。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class LightningArcVisualHandler {
  private static final ResourceLocation WHITE_TEXTURE =
      ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
  /**
   * The same RENDER_TYPE is used both to fetch the vertex consumer and to flush the batch at the
   * end of rendering, so the two must stay identical.
   */
  private static final RenderType RENDER_TYPE = RenderType.m_234338_(WHITE_TEXTURE);
  private static final DustParticleOptions WHITE_SPARK =
      new DustParticleOptions(new Vector3f(0.96f, 0.98f, 1.0f), 0.58f);
  private static final DustParticleOptions VIOLET_SPARK =
      new DustParticleOptions(new Vector3f(0.57f, 0.34f, 1.0f), 0.64f);

  /**
   * Lifetime in game ticks. It also drives fade-out timing, where fading starts at age 5 and lasts
   * 3 ticks, ending exactly at 8. It is also used to reject casts that arrive already expired.
   */
  private static final int DURATION_TICKS = 8;
  private static final int MAX_TARGET_NODES = 3;
  private static final int MAX_ACTIVE_CASTS = 64;
  /**
   * Shared by every burst spawned within one game tick. A full three-node cast asks for 10 + 8 + 6
   * = 24 particles, so about four such casts fit in one tick.
   */
  private static final int MAX_PARTICLES_PER_GAME_TICK = 96;
  /**
   * Squared so it can be compared with squared distances without a square root; 96 blocks gives
   * 9216.
   */
  private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
  private static final int CORE_WHITE = 0xF8FFFF;
  private static final int GLOW_VIOLET = 0x8068FF;

  /**
   * Kept in insertion order, so index 0 always holds the oldest visual, which is the one onCast
   * evicts first.
   */
  private static final List<ArcVisual> ACTIVE_CASTS = new ArrayList<>();
  /**
   * Compared by identity in ensureLevel to detect a level switch.
   */
  private static ClientLevel currentLevel;
  /**
   * Long.MIN_VALUE guarantees that the first budget request differs from any real game time, so
   * the counter resets on that first call.
   */
  private static long particleBudgetGameTime = Long.MIN_VALUE;
  private static int particlesThisGameTick;

  private LightningArcVisualHandler() {}

  /**
   * 最多保留 {@link #MAX_TARGET_NODES} 个有效目标坐标；客户端不会自行重新搜索目标。
   */
  public static void onCast(int casterId, Vec3 fallbackOrigin, Vec3 direction,
      List<Vec3> targetNodes, int visualSeed, long startGameTime) {
    // Nothing is stored when there is no level or the fallback origin is not finite. A null or
    // degenerate direction becomes +Z, and a null target list becomes an empty one, which renders
    // as a miss.
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (level == null || !isFinite(fallbackOrigin)) {
      return;
    }
    ensureLevel(level);
    Vec3 safeDirection = safeDirection(direction);
    List<Vec3> safeTargets = sanitizeTargetNodes(targetNodes);
    // Drops casts that are already at least DURATION_TICKS old by local game time, such as ones
    // received late. For example, a start of 100 seen at game time 108 is discarded.
    if (level.m_46467_() - startGameTime >= DURATION_TICKS) {
      return;
    }
    // FIFO eviction keeps the list below 64 entries before the new visual is added.
    while (ACTIVE_CASTS.size() >= MAX_ACTIVE_CASTS) {
      ACTIVE_CASTS.remove(0);
    }
    ArcVisual visual = new ArcVisual(casterId, fallbackOrigin, safeDirection, safeTargets,
        visualSeed, startGameTime);
    ACTIVE_CASTS.add(visual);
    // Particles are spawned only here, once per cast, never per frame.
    spawnInitialParticles(minecraft, level, visual);
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (level == null) {
      // With no level loaded, all stored visuals and the particle budget are dropped.
      clear();
      return;
    }
    // Runs before the phase check so a level switch is caught in either tick phase.
    ensureLevel(level);
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    // Uses a partial tick of 0, so a visual expires once whole ticks reach 8. Example: start 100
    // is removed at game time 108.
    ACTIVE_CASTS.removeIf(visual -> age(level, visual, 0.0f) >= DURATION_TICKS);
  }

  @SubscribeEvent
  public static void onRenderLevelStage(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
        || ACTIVE_CASTS.isEmpty()) {
      return;
    }
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (level == null || minecraft.f_91074_ == null) {
      return;
    }
    ensureLevel(level);
    Camera camera = event.getCamera();
    Vec3 cameraPosition = camera.m_90583_();
    // The negated and normalised m_252775_ vector serves as screen-right. Together with cameraUp,
    // it spans the plane in which glow discs face the camera.
    Vec3 cameraRight = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
    Vec3 cameraUp = toVec3(camera.m_253028_()).m_82541_();
    PoseStack pose = event.getPoseStack();
    MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
    VertexConsumer consumer = buffers.m_6299_(RENDER_TYPE);

    pose.m_85836_();
    // Translating by minus the camera position lets every vertex below be given in world
    // coordinates.
    pose.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
    Matrix4f matrix = pose.m_85850_().m_252922_();
    Matrix3f normal = pose.m_85850_().m_252943_();

    for (ArcVisual visual : ACTIVE_CASTS) {
      float age = age(level, visual, event.getPartialTick());
      // Uses the partial tick for smooth fading. Visuals that have expired but are not yet removed
      // by the tick handler are skipped here.
      if (age < 0.0f || age >= DURATION_TICKS) {
        continue;
      }
      Vec3 start = resolveStart(minecraft, camera, visual, event.getPartialTick());
      // Culled only when the start point and every target node are all more than 96 blocks from
      // the camera.
      if (!isNearCamera(visual, start, cameraPosition)) {
        continue;
      }
      renderVisual(consumer, matrix, normal, visual, start, cameraRight, cameraUp, age);
    }

    pose.m_85849_();
    // 立即提交本层的顶点批次。
    buffers.m_109912_(RENDER_TYPE);
  }

  /**
   * Derives all animation from the age and seed alone, so redrawing the same frame gives the same
   * shape. A hit draws one jagged segment per node, chained from the previous point. A miss draws
   * a small spark at the aim point instead.
   */
  private static void renderVisual(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
      ArcVisual visual, Vec3 start, Vec3 cameraRight, Vec3 cameraUp, float age) {
    // The seed picks 2 or 3 flashes for the visual's whole lifetime.
    int flashCount = 2 + (hash01(visual.visualSeed ^ 0x51D7348D) >= 0.5f ? 1 : 0);
    float normalizedAge = Mth.m_14036_(age / DURATION_TICKS, 0.0f, 1.0f);
    // Example: age 6.5 gives (1.5 / 3) = 0.5, smooth(0.5) = 0.5 and a fade of 0.5. Below age 5 the
    // fade stays at 1.
    float fade = 1.0f - smooth((age - 5.0f) / 3.0f);
    float wave = Mth.m_14089_(normalizedAge * flashCount * Mth.f_14135_);
    // Because wave is squared, flicker never drops below 0.18 and reaches 1.0 when wave is at full
    // magnitude.
    float flicker = 0.18f + 0.82f * wave * wave;
    float energy = fade * flicker;
    // Turns the scaled age into an integer step clamped to 0 to flashCount-1. The jagged shape
    // holds steady within a step and re-rolls when the step changes, because the step is mixed
    // into phaseSeed.
    int geometryPhase = Math.min(flashCount - 1,
        Math.max(0, Mth.m_14143_(normalizedAge * flashCount + 0.5f)));
    if (energy <= 0.005f) {
      return;
    }

    if (visual.targetNodes.isEmpty()) {
      // A miss fades earlier than a hit: fully visible up to age 1.5 and gone by age 4.
      float missFade = 1.0f - smooth((age - 1.5f) / 2.5f);
      if (missFade <= 0.005f) {
        return;
      }
      // The miss spark sits 1.5 blocks ahead of the start along the unit cast direction.
      Vec3 center = start.m_82549_(visual.direction.m_82490_(1.5D));
      renderSparkBurst(consumer, matrix, normal, center, visual.visualSeed ^ 0x2C1B3C6D, 5,
          0.26f, energy * missFade);
      emitGlowDisc(consumer, matrix, normal, center, cameraRight, cameraUp, 0.13f, GLOW_VIOLET,
          alpha(energy * missFade * 0.42f));
      emitGlowDisc(consumer, matrix, normal, center, cameraRight, cameraUp, 0.055f, CORE_WHITE,
          alpha(energy * missFade * 0.92f));
      return;
    }

    Vec3 previous = start;
    for (int chainIndex = 0; chainIndex < visual.targetNodes.size(); chainIndex++) {
      Vec3 target = visual.targetNodes.get(chainIndex);
      // Each later link is dimmer and smaller: scales are 1.0, 0.84 and 0.68 for nodes 0, 1 and 2.
      float chainScale = 1.0f - chainIndex * 0.16f;
      renderArcSegment(consumer, matrix, normal, previous, target, visual.visualSeed, chainIndex,
          geometryPhase, energy * chainScale);
      float impactRadius = 0.30f * chainScale;
      emitGlowDisc(consumer, matrix, normal, target, cameraRight, cameraUp, impactRadius,
          GLOW_VIOLET, alpha(energy * chainScale * 0.36f));
      emitGlowDisc(consumer, matrix, normal, target, cameraRight, cameraUp, impactRadius * 0.38f,
          CORE_WHITE, alpha(energy * chainScale * 0.88f));
      // The spark rays taper as 4, 3, 2 along the chain. max(2, …) keeps at least two rays.
      renderSparkBurst(consumer, matrix, normal, target,
          visual.visualSeed ^ ((chainIndex + 1) * 0x6D2B79F5),
          Math.max(2, 4 - chainIndex), impactRadius * 0.82f,
          energy * chainScale * 0.72f);
      previous = target;
    }
  }

  /**
   * Splits the straight line into 3 to 5 jittered interior points, then draws each sub-segment as
   * a wide violet glow ribbon under a narrow white core ribbon.
   */
  private static void renderArcSegment(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
      Vec3 start, Vec3 end, int visualSeed, int chainIndex, int geometryPhase, float energy) {
    Vec3 delta = end.m_82546_(start);
    double length = delta.m_82553_();
    // Coincident endpoints give no direction to build a side frame from, so nothing is drawn.
    if (length < 0.00001D) {
      return;
    }
    Vec3 direction = delta.m_82490_(1.0D / length);
    Vec3 sideA = perpendicular(direction);
    // direction, sideA and sideB form an orthonormal frame, so jitter is applied only across the
    // line, never along it.
    Vec3 sideB = direction.m_82537_(sideA).m_82541_();
    // Depends only on the seed and chain index, so the number of points for a link stays fixed for
    // the visual's whole life.
    int countSeed = visualSeed ^ ((chainIndex + 1) * 0x9E3779B9);
    // hash01 lies in 0 to 1, so the added term is 0 to 2 and the count is 3 to 5. Example: a hash
    // of 0.5 gives 1, so 4 interior points, 6 points in total and 5 ribbons.
    int intermediateCount = 3 + Math.min(2, (int) (hash01(countSeed) * 3.0f));
    int phaseSeed = countSeed ^ (geometryPhase * 0x632BE5AB);
    Vec3[] points = new Vec3[intermediateCount + 2];
    points[0] = start;
    points[points.length - 1] = end;
    // Jitter grows with length but is clamped. A 5-block link gets 0.2, a 1-block link is raised
    // to 0.075, and a 10-block link is capped at 0.30.
    double amplitude = Mth.m_14036_((float) (length * 0.04D), 0.075f, 0.30f);
    for (int pointIndex = 1; pointIndex <= intermediateCount; pointIndex++) {
      double t = (double) pointIndex / (intermediateCount + 1);
      // sin(πt) is zero at the endpoints and largest mid-link, so the arc bulges in the middle
      // while staying anchored to start and end.
      double envelope = Math.sin(Math.PI * t);
      double jitterA = signedHash(phaseSeed + pointIndex * 0x1F123BB5) * amplitude * envelope;
      double jitterB = signedHash(phaseSeed + pointIndex * 0x3C6EF35F) * amplitude * 0.72D
          * envelope;
      points[pointIndex] = start.m_82549_(delta.m_82490_(t))
          .m_82549_(sideA.m_82490_(jitterA)).m_82549_(sideB.m_82490_(jitterB));
    }

    int glowAlpha = alpha(energy * 0.42f);
    int coreAlpha = alpha(energy * 0.96f);
    for (int pointIndex = 0; pointIndex < points.length - 1; pointIndex++) {
      emitRibbonCross(consumer, matrix, normal, points[pointIndex], points[pointIndex + 1],
          0.092f, GLOW_VIOLET, glowAlpha);
      emitRibbonCross(consumer, matrix, normal, points[pointIndex], points[pointIndex + 1],
          0.028f, CORE_WHITE, coreAlpha);
    }
  }

  /**
   * Draws rays out of one point. Each ray's direction and length come from seed + ray * constant,
   * so the burst shape is the same every frame.
   */
  private static void renderSparkBurst(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
      Vec3 center, int seed, int rays, float radius, float energy) {
    int glowAlpha = alpha(energy * 0.40f);
    int coreAlpha = alpha(energy * 0.88f);
    for (int ray = 0; ray < rays; ray++) {
      int raySeed = seed + ray * 0x4F1BBCDD;
      Vec3 direction = directionFromSeed(raySeed);
      // Each ray is 0.56 to 1.20 times the radius long.
      float length = radius * (0.56f + hash01(raySeed + 31) * 0.64f);
      Vec3 end = center.m_82549_(direction.m_82490_(length));
      emitRibbonCross(consumer, matrix, normal, center, end, 0.038f, GLOW_VIOLET, glowAlpha);
      emitRibbonCross(consumer, matrix, normal, center, end, 0.012f, CORE_WHITE, coreAlpha);
    }
  }

  /**
   * 一条线段渲染成两片交叉的四边形，第二片略窄略暗。
   */
  private static void emitRibbonCross(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
      Vec3 start, Vec3 end, float halfWidth, int color, int alpha) {
    // Skipping fully transparent or zero-width ribbons avoids emitting invisible quads.
    if (alpha <= 0 || halfWidth <= 0.0f) {
      return;
    }
    Vec3 delta = end.m_82546_(start);
    if (delta.m_82556_() < 0.00000001D) {
      return;
    }
    Vec3 direction = delta.m_82541_();
    Vec3 side = perpendicular(direction).m_82490_(halfWidth);
    // The second side is perpendicular to both the line and the first side, so the two quads cross
    // at right angles and the ribbon keeps some width from most viewing angles.
    Vec3 secondSide = direction.m_82537_(side.m_82541_()).m_82541_().m_82490_(halfWidth * 0.72f);
    emitQuad(consumer, matrix, normal, start.m_82549_(side), end.m_82549_(side),
        end.m_82546_(side), start.m_82546_(side), color, alpha);
    emitQuad(consumer, matrix, normal, start.m_82549_(secondSide), end.m_82549_(secondSide),
        end.m_82546_(secondSide), start.m_82546_(secondSide), color,
        alpha(alpha / 255.0f * 0.78f));
  }

  /**
   * Builds a flat 14-slice fan in the plane of the given right and up vectors. Because the caller
   * passes camera axes, the disc always faces the viewer.
   */
  private static void emitGlowDisc(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
      Vec3 center, Vec3 right, Vec3 up, float radius, int color, int centerAlpha) {
    if (centerAlpha <= 0 || radius <= 0.0f) {
      return;
    }
    final int segments = 14;
    for (int segment = 0; segment < segments; segment++) {
      float angle0 = Mth.f_14135_ * 2.0f * segment / segments;
      float angle1 = Mth.f_14135_ * 2.0f * (segment + 1) / segments;
      Vec3 edge0 = center.m_82549_(right.m_82490_(Mth.m_14089_(angle0) * radius))
          .m_82549_(up.m_82490_(Mth.m_14031_(angle0) * radius));
      Vec3 edge1 = center.m_82549_(right.m_82490_(Mth.m_14089_(angle1) * radius))
          .m_82549_(up.m_82490_(Mth.m_14031_(angle1) * radius));
      // Each slice is full alpha at the centre and 0 at the rim, giving a soft radial falloff.
      emitGradientTriangle(consumer, matrix, normal, center, centerAlpha, edge0, 0, edge1, 0,
          color);
    }
  }

  private static void emitGradientTriangle(VertexConsumer consumer, Matrix4f matrix,
      Matrix3f normal, Vec3 vertex0, int alpha0, Vec3 vertex1, int alpha1, Vec3 vertex2,
      int alpha2, int color) {
    emitVertex(consumer, matrix, normal, vertex0, 0.5f, 0.5f, color, alpha0);
    emitVertex(consumer, matrix, normal, vertex1, 0.0f, 1.0f, color, alpha1);
    emitVertex(consumer, matrix, normal, vertex2, 1.0f, 1.0f, color, alpha2);
    // 最后一顶点重复，组成退化四边形以画出三角形。
    emitVertex(consumer, matrix, normal, vertex2, 1.0f, 1.0f, color, alpha2);
  }

  /**
   * Vertices go in order around the quad's edge, a to b to c to d. Callers pass start+side,
   * end+side, end-side, start-side to match that order.
   */
  private static void emitQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
      Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha) {
    emitVertex(consumer, matrix, normal, a, 0.0f, 0.0f, color, alpha);
    emitVertex(consumer, matrix, normal, b, 1.0f, 0.0f, color, alpha);
    emitVertex(consumer, matrix, normal, c, 1.0f, 1.0f, color, alpha);
    emitVertex(consumer, matrix, normal, d, 0.0f, 1.0f, color, alpha);
  }

  private static void emitVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
      Vec3 point, float u, float v, int color, int alpha) {
    // The packed 0xRRGGBB colour is split into channels, and the alpha is clamped again to 0 to
    // 255. Every vertex carries the same fixed normal (0, 1, 0) transformed by the pose normal
    // matrix.
    consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_,
            (float) point.f_82481_)
        .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255))
        .m_7421_(u, v)
        .m_86008_(OverlayTexture.f_118083_)
        .m_85969_(0xF000F0)
        .m_252939_(normal, 0.0f, 1.0f, 0.0f)
        .m_5752_();
  }

  /**
   * A miss gets 6 particles at scale 0.68, 1.5 blocks ahead. Each hit node gets 10, 8 or 6
   * particles along the chain. The seeds match those used for the drawn spark bursts, so the first
   * particle and the first ray share a direction.
   */
  private static void spawnInitialParticles(Minecraft minecraft, ClientLevel level, ArcVisual visual) {
    if (visual.targetNodes.isEmpty()) {
      Vec3 start = resolveStart(minecraft, minecraft.f_91063_.m_109153_(), visual, 0.0f);
      spawnParticleBurst(level, start.m_82549_(visual.direction.m_82490_(1.5D)),
          visual.visualSeed ^ 0x2C1B3C6D, 6, 0.68f);
      return;
    }
    for (int chainIndex = 0; chainIndex < visual.targetNodes.size(); chainIndex++) {
      int count = 10 - chainIndex * 2;
      spawnParticleBurst(level, visual.targetNodes.get(chainIndex),
          visual.visualSeed ^ ((chainIndex + 1) * 0x6D2B79F5), count, 1.0f - chainIndex * 0.16f);
    }
  }

  private static void spawnParticleBurst(ClientLevel level, Vec3 center, int seed, int count,
      float scale) {
    for (int particle = 0; particle < count; particle++) {
      // Once the shared per-tick budget runs out, the rest of this burst is dropped rather than
      // delayed.
      if (!takeParticleBudget(level)) {
        return;
      }
      int particleSeed = seed + particle * 0x45D9F3B;
      Vec3 direction = directionFromSeed(particleSeed);
      // Speed ranges from 0.045 to 0.125 before scaling. Particles start 0.025 to 0.07 out from
      // the centre along their own direction.
      double speed = (0.045D + hash01(particleSeed + 17) * 0.080D) * scale;
      Vec3 position = center.m_82549_(direction.m_82490_(0.025D + hash01(particleSeed + 29) * 0.045D));
      Vec3 velocity = direction.m_82490_(speed);
      // Particle types rotate by index, so every third particle uses each of the three types.
      ParticleOptions type = switch (particle % 3) {
        case 0 -> ParticleTypes.f_175830_;
        case 1 -> VIOLET_SPARK;
        default -> WHITE_SPARK;
      };
      level.m_7106_(type, position.f_82479_, position.f_82480_, position.f_82481_,
          velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
    }
  }

  private static boolean takeParticleBudget(ClientLevel level) {
    long gameTime = level.m_46467_();
    // The count is per game time, not per frame, so several frames or casts within one tick share
    // the 96 particles.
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

  /** 本地玩家第一人称施法时由摄像机推算手部位置；其他活体从眼睛偏向手侧；否则使用回退起点。 */
  private static Vec3 resolveStart(Minecraft minecraft, Camera camera, ArcVisual visual, float partialTick) {
    Entity caster =
        minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(visual.casterId);
    if (caster == minecraft.f_91074_
        && minecraft.m_91288_() == minecraft.f_91074_
        && minecraft.f_91066_.m_92176_().m_90612_()) {
      // The same negated m_252775_ convention as in rendering gives the right vector. The point
      // sits 0.68 ahead of the camera, 0.31 toward the main hand and 0.29 down.
      Vec3 forward = toVec3(camera.m_253058_()).m_82541_();
      Vec3 up = toVec3(camera.m_253028_()).m_82541_();
      Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
      double handSide = minecraft.f_91074_.m_5737_() == HumanoidArm.LEFT ? -1.0D : 1.0D;
      return camera.m_90583_().m_82549_(forward.m_82490_(0.68D))
          .m_82549_(right.m_82490_(0.31D * handSide)).m_82546_(up.m_82490_(0.29D));
    }
    if (caster instanceof LivingEntity living) {
      // For other living casters, the side offset is taken in the horizontal plane of the cast
      // direction, not from the entity's own facing.
      Vec3 right = horizontalRight(visual.direction);
      double handSide = living.m_5737_() == HumanoidArm.LEFT ? -1.0D : 1.0D;
      return living.m_20299_(partialTick).m_82549_(visual.direction.m_82490_(0.48D))
          .m_82549_(right.m_82490_(0.27D * handSide)).m_82520_(0.0D, -0.23D, 0.0D);
    }
    // Used when the caster entity cannot be found in the current level, or is not living.
    return visual.fallbackOrigin;
  }

  private static boolean isNearCamera(ArcVisual visual, Vec3 start, Vec3 cameraPosition) {
    if (cameraPosition.m_82557_(start) <= MAX_RENDER_DISTANCE_SQR) {
      return true;
    }
    for (Vec3 targetNode : visual.targetNodes) {
      if (cameraPosition.m_82557_(targetNode) <= MAX_RENDER_DISTANCE_SQR) {
        return true;
      }
    }
    return false;
  }

  private static List<Vec3> sanitizeTargetNodes(List<Vec3> targetNodes) {
    if (targetNodes == null || targetNodes.isEmpty()) {
      return List.of();
    }
    // Non-finite and null points are skipped, and the first three valid ones are kept in order.
    // Example: with [NaN, a, b, c, d], the result is [a, b, c].
    List<Vec3> safeTargets = new ArrayList<>(Math.min(MAX_TARGET_NODES, targetNodes.size()));
    for (Vec3 targetNode : targetNodes) {
      if (!isFinite(targetNode)) {
        continue;
      }
      safeTargets.add(targetNode);
      if (safeTargets.size() == MAX_TARGET_NODES) {
        break;
      }
    }
    return List.copyOf(safeTargets);
  }

  private static float age(ClientLevel level, ArcVisual visual, float partialTick) {
    // Negative ages, as with a start time ahead of the local clock, are clamped to 0.
    return Math.max(0.0f, (float) (level.m_46467_() - visual.startGameTime + partialTick));
  }

  private static Vec3 directionFromSeed(int seed) {
    // y is limited to ±0.88, so rays avoid pointing straight up or down. The horizontal radius
    // sqrt(1 − y²) makes the vector unit length before the final normalisation.
    float y = signedHash(seed + 13) * 0.88f;
    float angle = hash01(seed + 17) * Mth.f_14135_ * 2.0f;
    float horizontal = (float) Math.sqrt(Math.max(0.0f, 1.0f - y * y));
    return new Vec3(Mth.m_14089_(angle) * horizontal, y, Mth.m_14031_(angle) * horizontal)
        .m_82541_();
  }

  private static Vec3 perpendicular(Vec3 direction) {
    // The world Y axis is crossed with the direction unless the direction is nearly vertical (|y|
    // ≥ 0.86). Then the X axis is used, so the cross product never collapses.
    Vec3 axis = Math.abs(direction.f_82480_) < 0.86D ? new Vec3(0.0D, 1.0D, 0.0D)
        : new Vec3(1.0D, 0.0D, 0.0D);
    Vec3 side = direction.m_82537_(axis);
    return side.m_82556_() < 0.00000001D ? new Vec3(1.0D, 0.0D, 0.0D) : side.m_82541_();
  }

  private static Vec3 horizontalRight(Vec3 direction) {
    // Example: a direction of (0, 0, 1) gives (−1, 0, 0). A vertical direction has no horizontal
    // part, so it falls back to +X.
    Vec3 right = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
    return right.m_82556_() < 0.00000001D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
  }

  private static Vec3 safeDirection(Vec3 direction) {
    if (!isFinite(direction) || direction.m_82556_() < 0.00000001D) {
      return new Vec3(0.0D, 0.0D, 1.0D);
    }
    return direction.m_82541_();
  }

  private static Vec3 toVec3(Vector3f value) {
    return new Vec3(value.x(), value.y(), value.z());
  }

  private static boolean isFinite(Vec3 value) {
    return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
        && Double.isFinite(value.f_82481_);
  }

  private static float smooth(float value) {
    float clamped = Mth.m_14036_(value, 0.0f, 1.0f);
    // Smoothstep on the clamped input: 0.5 maps to 0.5 and 0.25 maps to 0.15625, with a zero slope
    // at both ends.
    return clamped * clamped * (3.0f - 2.0f * clamped);
  }

  private static int alpha(float value) {
    // Example: 0.42 gives round(107.1) = 107. Inputs above 1 saturate at 255.
    return Mth.m_14045_(Math.round(value * 255.0f), 0, 255);
  }

  private static float hash01(int value) {
    int hash = value;
    hash ^= hash >>> 16;
    hash *= 0x7FEB352D;
    hash ^= hash >>> 15;
    hash *= 0x846CA68B;
    hash ^= hash >>> 16;
    // Keeps only the low 16 bits, so the result spans 0 to 1 inclusive.
    return (hash & 0xFFFF) / 65535.0f;
  }

  private static float signedHash(int value) {
    return hash01(value) * 2.0f - 1.0f;
  }

  /**
   * Visuals store positions and game times that only make sense in the level they came from, so
   * switching levels discards them.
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
    ACTIVE_CASTS.clear();
    currentLevel = null;
    particleBudgetGameTime = Long.MIN_VALUE;
    particlesThisGameTick = 0;
  }

  /**
   * An immutable snapshot of one cast. Geometry is not cached here and is rebuilt from these
   * fields every frame.
   */
  private static final class ArcVisual {
    private final int casterId;
    private final Vec3 fallbackOrigin;
    private final Vec3 direction;
    private final List<Vec3> targetNodes;
    private final int visualSeed;
    private final long startGameTime;

    private ArcVisual(int casterId, Vec3 fallbackOrigin, Vec3 direction, List<Vec3> targetNodes,
        int visualSeed, long startGameTime) {
      this.casterId = casterId;
      this.fallbackOrigin = fallbackOrigin;
      this.direction = direction;
      // List.copyOf rejects null elements. onCast passes the already-filtered list from
      // sanitizeTargetNodes, which contains none.
      this.targetNodes = List.copyOf(targetNodes);
      this.visualSeed = visualSeed;
      this.startGameTime = startGameTime;
    }
  }
}
