package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.DharmaSkyEffects;
import com.teldavo.cultivation.client.NatalSwordClientState;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.entity.NatalSwordEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The natal-sword body: a single blade item placed at the entity position and
 * aimed along its flight direction, with secondary blades, the trail and the
 * mode overlays queued for the glow pass. MYRIAD mode is drawn by
 * {@code NatalMyriadRenderer}.
 */
public class NatalSwordEntityRenderer extends EntityRenderer<NatalSwordEntity> {

    // Texture reported as this entity's texture.
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    /** Item scale of the blade (ItemDisplayContext.FIXED). */
    public static final float ITEM_SCALE = 1.4F;

    /** Blade length in blocks per unit of item scale. */
    public static final double ITEM_LENGTH_PER_SCALE = 1.24;

    /** Gold used by the mode overlays. */
    private static final float[] GOLD = {1.0F, 0.85F, 0.45F};

    /** Warm white used by the mode overlays. */
    private static final float[] WHITE_RGB = {1.0F, 0.98F, 0.92F};

    /** Resolved per-frame body placement. */
    private record Frame(
            Vec3 center,        // item center, world space
            Vec3 dir,           // facing unit dir
            float itemScale,    // item render scale
            float auraAlpha,    // glow-envelope alpha
            double dharmaScale, // always 1.0 here
            double holdWeight   // 1.0 at the command hold point, 0.0 from 4 blocks away
    ) {}

    public NatalSwordEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean m_5523_(@NotNull NatalSwordEntity entity,
                           @NotNull Frustum frustum, double x, double y, double z) {
        // Distance-only check; MYRIAD swords get a wider range.
        double range = entity.mode() == NatalSwordEntity.Mode.MYRIAD ? 192.0 : 64.0;
        // Squared distance against squared range, for example 64 blocks gives 4096.
        return entity.m_20275_(x, y, z) < range * range;
    }

    @Override
    public void m_7392_(@NotNull NatalSwordEntity entity, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buf, int light) {
        // The Dharma Sky visual stage draws the sword itself while it owns it.
        if (DharmaSkyEffects.ownsVisual(entity)) {
            return;
        }
        if (entity.mode() == NatalSwordEntity.Mode.MYRIAD) {
            NatalMyriadRenderer.render(entity, partialTick, pose, buf, light);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Vec3 renderPos = entity.m_20318_(partialTick);
        NatalSwordEntity.Mode mode = entity.mode();
        NatalSwordEntity.Phase phase = entity.phase();
        int tier = entity.tierIndex();
        int blades = entity.bladeCount();
        double stageTick = entity.stageTick(partialTick);
        NatalSwordClientState.Stage stage = NatalSwordClientState.stage(entity.m_19879_());
        // With no living owner, renderPos and yaw 0 stand in for the owner.
        LivingEntity owner = mc.f_91073_.m_6815_(entity.ownerEntityId()) instanceof LivingEntity livingOwner ? livingOwner : null;
        Vec3 ownerPos = owner == null ? renderPos : owner.m_20318_(partialTick);
        float ownerYaw = owner == null ? 0 : Mth.m_14189_(partialTick, owner.f_20884_, owner.f_20883_);
        float[] mainRgb = NatalSwordGlow.mainColor(tier);
        float[] haloRgb = NatalSwordGlow.haloColor(tier);

        // Fall back to an iron sword when the entity carries no stack.
        ItemStack sword = entity.swordStack();
        // An empty stack falls back to an iron sword, so the item draw never gets an empty stack.
        if (sword.m_41619_()) {
            sword = new ItemStack(Items.f_42383_);
        }

        Frame f = frame(mc, entity, stage, owner, mode, phase, stageTick, renderPos, ownerPos, ownerYaw,
                blades, partialTick);
        boolean withheld = phase == NatalSwordEntity.Phase.LOCK_PREP || phase == NatalSwordEntity.Phase.PRELUDE;
        // Jitter of up to 0.04 blocks on x and z, at 9 and 7 radians per tick. Height is
        // unchanged.
        Vec3 shake = withheld
                ? new Vec3(java.lang.Math.sin(stageTick * 9.0) * 0.04, 0, java.lang.Math.cos(stageTick * 7.0) * 0.04)
                : Vec3.f_82478_;
        Vec3 centerWorld = f.center().m_82549_(shake);
        Vec3 centerRel = centerWorld.m_82546_(cam);
        Vec3 face = NatalSwordGlow.faceTowardCamera(centerRel, f.dir());
        // Half of ITEM_LENGTH_PER_SCALE per unit of scale. With the default 1.4 scale this gives
        // 0.868 blocks.
        double halfLen = 0.62 * f.itemScale();
        boolean charging = phase == NatalSwordEntity.Phase.PRELUDE || phase == NatalSwordEntity.Phase.DEPART
                || entity.hasFlag(1);
        // Copied because sword is reassigned above, and the queued lambda can only capture a
        // variable that is never reassigned.
        ItemStack swordStack = sword;

        // Secondary blade items, drawn in camera-relative space.
        pose.m_85836_();
        // The incoming pose sits at the entity's render position relative to the camera; adding
        // cam minus renderPos moves the origin back to the camera, so blade positions given as
        // world minus cam land in place.
        pose.m_85837_(-renderPos.f_82479_ + cam.f_82479_, -renderPos.f_82480_ + cam.f_82480_,
                -renderPos.f_82481_ + cam.f_82481_);
        // Items pass: only the blade models are drawn here, so the no-op consumer and the shared
        // identity matrix receive nothing. The glow pass below repeats this call with the same
        // arguments, which keeps each secondary blade and its aura in the same place.
        drawShadows(NatalSwordGlow.NOOP, IDENTITY, entity, stage, mode, phase, stageTick,
                ownerPos, ownerYaw, blades, tier, sword, cam,
                pose, buf, partialTick, true);
        pose.m_85849_();

        // Glow geometry (aura, trail, secondary-blade auras, mode overlays),
        // queued under this entity's id for the glow pass.
        Frame fr = f;
        // The lambda runs later, in the glow pass. Values computed here are frozen, but drawTrail
        // and drawModeGeometry read entity state such as the phase, trail history and flags when
        // the lambda runs.
        NatalSwordGlowQueue.put(entity.m_19879_(), (glow, m) -> {
            NatalSwordGlow.bladeAura(glow, m, centerRel, fr.dir(), face, halfLen,
                    mainRgb, haloRgb, fr.auraAlpha(), charging);
            drawTrail(glow, m, entity, renderPos, cam, mainRgb, haloRgb, fr, partialTick);
            drawShadows(glow, m, entity, stage, mode, phase, stageTick,
                    ownerPos, ownerYaw, blades, tier, swordStack, cam,
                    null, null, partialTick, false);
            drawModeGeometry(glow, m, entity, stage, mode, phase, stageTick,
                    ownerPos, cam, mainRgb, haloRgb, partialTick);
        });

        // Tier 1 and above render at full brightness; tier 0 uses world light.
        int packed = tier >= 1 ? 0x00F000F0 : light;
        pose.m_85836_();
        // The pose origin is renderPos, so only the offset to the shaken center is applied. In
        // COMMAND seek that offset is just the shake.
        pose.m_85837_(centerWorld.f_82479_ - renderPos.f_82479_,
                centerWorld.f_82480_ - renderPos.f_82480_,
                centerWorld.f_82481_ - renderPos.f_82481_);
        orientItem(pose, f.dir(), face);
        pose.m_85841_(f.itemScale(), f.itemScale(), f.itemScale());
        mc.m_91291_().m_269128_(sword, ItemDisplayContext.FIXED, packed,
                OverlayTexture.f_118083_, pose, buf, entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buf, light);
    }

    /**
     * Shared and used only with the no-op consumer.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /** Where the blade is and which way it points this frame. */
    private Frame frame(Minecraft mc, NatalSwordEntity e, @Nullable NatalSwordClientState.Stage stage,
                        @Nullable LivingEntity owner, NatalSwordEntity.Mode mode, NatalSwordEntity.Phase phase,
                        double t, Vec3 renderPos, Vec3 ownerPos, float ownerYaw, int blades, float pt) {
        float scale = e.renderScale();

        Vec3 dir = orientation(e, phase, e.m_20184_(), ownerPos, ownerYaw, t, blades);
        // COMMAND seek: the blade points along the owner's view, at a fixed scale,
        // with a weaker aura when the owner is viewing in first person.
        if (mode == NatalSwordEntity.Mode.COMMAND && phase == NatalSwordEntity.Phase.SEEK && owner != null) {
            Vec3 view = owner.m_20252_(pt);
            Vec3 hold = NatalSwordChoreography.commandHoldPoint(owner.m_20299_(pt), view, owner.m_5675_(pt));
            // Falls off linearly with distance from the hold point. At 2 blocks the weight is 0.5,
            // and from 4 blocks on it is 0.
            double w = Mth.m_14008_(1.0 - renderPos.m_82554_(hold) / 4.0, 0.0, 1.0);
            Vec3 d = view;
            boolean firstPerson = mc.f_91066_.m_92176_().m_90612_()
                    && mc.m_91288_() == owner;
            float itemScale = 1.12F;
            // Stays at renderPos but points along the view at a fixed 1.12 scale, so renderScale
            // is ignored.
            return new Frame(renderPos, d, itemScale, firstPerson ? 0.55F : 1.0F, 1.0, w);
        }

        // holdWeight is 0 everywhere outside COMMAND seek.
        return new Frame(renderPos, dir, ITEM_SCALE * scale, 1.0F, 1.0, 0.0);
    }

    /**
     * Blade direction: straight up while docking or in prelude, tangent to the
     * split ring in RING, otherwise the velocity direction (up when nearly still).
     */
    private static Vec3 orientation(NatalSwordEntity e, NatalSwordEntity.Phase phase,
                                    Vec3 vel, Vec3 ownerPos, float ownerYaw, double t, int blades) {
        Vec3 up = new Vec3(0, 1, 0);
        return switch (phase) {
            case PRELUDE, DOCKING -> up;
            // Tangent from the shared ring formula, one tick ahead.
            case RING -> {
                // Uses blade index 0 with no surge, and the tick truncated to a whole number, so
                // the tangent changes once per tick.
                Vec3 a = NatalSwordChoreography.splitRingPoint(
                        ownerPos, ownerYaw, (int) t, 0, blades, false, 0);
                Vec3 b = NatalSwordChoreography.splitRingPoint(
                        ownerPos, ownerYaw, (int) t + 1, 0, blades, false, 0);
                Vec3 d = b.m_82546_(a);
                // Squared length under 1e-6 means the two ring points are less than 0.001 blocks
                // apart, so up is used instead.
                yield d.m_82556_() < 1.0e-6 ? up : d.m_82541_();
            }
            // A squared speed of 0.0025 equals 0.05 blocks per tick.
            default -> vel.m_82556_() > 0.0025 ? vel.m_82541_() : up;
        };
    }

    /**
     * Rigid-body orientation: builds a basis with {@code dir} as Z and the
     * camera-facing vector (made perpendicular to it) as X, then applies the
     * item model's fixed quarter turn about Y and eighth turn about Z.
     */
    public static void orientItem(PoseStack pose, Vec3 dir, Vec3 face) {
        Vec3 z = NatalSwordSteering.normalizeOr(dir, new Vec3(0, 1, 0));
        // Removes the part of face that lies along z, leaving a vector perpendicular to the blade.
        Vec3 x = face.m_82546_(z.m_82490_(face.m_82526_(z)));
        if (x.m_82556_() < 1.0E-8) {
            // face is parallel to the blade, so z cross up is used. If the blade is vertical as
            // well, this falls back to +X.
            x = z.m_82537_(new Vec3(0, 1, 0));
            if (x.m_82556_() < 1.0E-8) {
                x = new Vec3(1, 0, 0);
            }
        }
        x = x.m_82541_();
        // z cross x completes a right-handed basis. It is unit length when z is unit and
        // perpendicular to x.
        Vec3 y = z.m_82537_(x);
        // JOML takes these values column by column, so the local X, Y and Z axes map onto x, y and
        // z.
        Matrix3f basis = new Matrix3f((float) x.f_82479_, (float) x.f_82480_, (float) x.f_82481_,
                (float) y.f_82479_, (float) y.f_82480_, (float) y.f_82481_,
                (float) z.f_82479_, (float) z.f_82480_, (float) z.f_82481_);
        // setFromNormalized expects an orthonormal matrix.
        pose.m_252781_(new Quaternionf().setFromNormalized(basis));
        pose.m_252781_(new Quaternionf().rotationY((float) (Math.PI / 2.0)));
        pose.m_252781_(new Quaternionf().rotationZ((float) (Math.PI / 4.0)));
    }

    private static float[] blend(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /** The velocity trail behind the blade, built from the entity's trail history. */
    private static void drawTrail(VertexConsumer c, Matrix4f m, NatalSwordEntity entity, Vec3 renderPos,
                                  Vec3 cam, float[] mainRgb, float[] haloRgb, Frame f, float partialTick) {
        // No trail in the stationary phases.
        NatalSwordEntity.Phase phase = entity.phase();
        if (switch (phase) {
            case PRELUDE, DOCKING, DHARMA_CHARGE, DHARMA_HOLD, GUARD, LOCK_PREP -> true;
            default -> false;
        }) {
            return;
        }
        // Works on a copy of the history.
        List<Vec3> history = new ArrayList<>(entity.getTrailHistory());
        if (history.isEmpty()) {
            return;
        }
        List<Vec3> points = new ArrayList<>();
        List<Float> ages = new ArrayList<>();
        // The first point is the blade center, at full age.
        points.add(f.center().m_82546_(cam));
        ages.add(1.0F);
        // At most 12 history points are used. With n = 12 the ages run from 1 at i = 0 down to
        // about 0.083 at i = 11.
        int n = Math.min(12, history.size());
        for (int i = 0; i < n; i++) {
            Vec3 p = history.get(i);
            // Skip points too close to the previous one.
            if (points.get(points.size() - 1).m_82549_(cam).m_82557_(p) < 0.0025) {
                continue;
            }
            points.add(p.m_82546_(cam));
            ages.add(1.0F - (float) i / n);
        }
        // Shorter, narrower trail when the owner is viewing in first person.
        boolean firstPerson = Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()
                && Minecraft.m_91087_().m_91288_() != null
                && Minecraft.m_91087_().m_91288_().m_19879_() == entity.ownerEntityId();
        // The width factor equals renderScale outside COMMAND seek, capped at 2.5. During seek it
        // is 1.12 / 1.4 = 0.8.
        NatalSwordGlow.trail(c, m, points, ages, mainRgb, haloRgb, Math.min(2.5F, f.itemScale() / ITEM_SCALE),
                firstPerson ? 1.1 : 1.5, firstPerson ? 2.2 : 6.0);
    }

    /**
     * Secondary blades of SPLIT, CAGE and COMMAND modes. With {@code itemsPass}
     * the blade items are drawn through {@code pose}/{@code buf}; otherwise
     * their auras are drawn into {@code glow}.
     */
    private static void drawShadows(VertexConsumer glow, Matrix4f m, NatalSwordEntity entity,
                                    @Nullable NatalSwordClientState.Stage stage, NatalSwordEntity.Mode mode,
                                    NatalSwordEntity.Phase phase, double t, Vec3 ownerPos, float ownerYaw,
                                    int blades, int tier, ItemStack sword, Vec3 cam,
                                    @Nullable PoseStack pose, @Nullable MultiBufferSource buf,
                                    float partialTick, boolean itemsPass) {
        // COMMAND draws its wing blades only while the phase reports the wings as flying.
        if (mode == NatalSwordEntity.Mode.COMMAND && !phase.commandWingsFlying()) {
            return;
        }
        // Index 0 is the main blade, so a single blade has no secondaries.
        if (blades <= 1 || !(mode == NatalSwordEntity.Mode.SPLIT || mode == NatalSwordEntity.Mode.CAGE
                || mode == NatalSwordEntity.Mode.COMMAND)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float[] mainRgb = NatalSwordGlow.mainColor(tier);
        float[] haloRgb = NatalSwordGlow.haloColor(tier);
        boolean surge = entity.hasFlag(1);
        // SPLIT stages use their seed; otherwise the ticks between stage start and receipt.
        int surgeTick = stage == null ? 0
                : (stage.mode() == NatalSwordEntity.Mode.SPLIT && stage.seed() >= 0
                ? stage.seed()
                : (int) Math.max(0, stage.receivedTick() - stage.stageStart()));
        for (int i = 1; i < blades; i++) {
            Vec3 p = null;
            Vec3 p2 = null;
            float alpha = 0.7F;
            if (mode == NatalSwordEntity.Mode.COMMAND) {
                if (entity.commandWingObstructed(i)) {
                    continue;
                }
                p = entity.commandWingPosition(i, partialTick);
                // The wing blade points the same way as the main blade computed for this frame.
                p2 = p.m_82549_(orientation(entity, phase, entity.m_20184_(),
                        ownerPos, ownerYaw, t, blades));
            } else if (mode == NatalSwordEntity.Mode.SPLIT) {
                if (phase == NatalSwordEntity.Phase.RING) {
                    p = NatalSwordChoreography.splitRingPoint(
                            ownerPos, ownerYaw, (int) t, i, blades, surge, surgeTick);
                    p2 = NatalSwordChoreography.splitRingPoint(
                            ownerPos, ownerYaw, (int) t + 1, i, blades, surge, surgeTick);
                } else if (phase == NatalSwordEntity.Phase.FLIGHT && stage != null
                        && stage.points().size() > i) {
                    // Start from the staged origin if present, else from the ring
                    // position at tick 20, then move toward the staged endpoint.
                    Vec3 from = stage.points().size() >= blades + i
                            ? stage.points().get(blades + i - 1)
                            : NatalSwordChoreography.splitRingPoint(
                            ownerPos, ownerYaw, 20, i, blades, surge, surgeTick);
                    p = NatalSwordChoreography.splitFlightPoint(from, stage.points().get(i), (int) t);
                    p2 = NatalSwordChoreography.splitFlightPoint(from, stage.points().get(i), (int) t + 1);
                    // Fade out over the 8 ticks after tick 12.
                    double over = t - 12;
                    if (over > 0) {
                        // Example: at t = 16 alpha is 0.35. From t = 20 it is 0, and the blade is
                        // skipped below.
                        alpha = (float) java.lang.Math.max(0.0, 0.7 * (1.0 - over / 8.0));
                    }
                }
            } else {
                // Cage blades ride the live cage anchor.
                if (!(phase == NatalSwordEntity.Phase.CAGE && stage != null)) {
                    continue;
                }
                Vec3 anchor = liveAnchor(mc, stage, (int) t);
                p = NatalSwordChoreography.cagePoint(ownerPos, anchor, ownerYaw, (int) t, i, blades);
                p2 = NatalSwordChoreography.cagePoint(ownerPos, anchor, ownerYaw, (int) t + 1, i, blades);
            }
            if (p == null || alpha <= 0.01F) {
                continue;
            }
            Vec3 dir = p2 == null ? new Vec3(0, 1, 0) : p2.m_82546_(p);
            dir = dir.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : dir.m_82541_();
            Vec3 rel = p.m_82546_(cam);
            Vec3 face = NatalSwordGlow.faceTowardCamera(rel, dir);
            float s = ITEM_SCALE * 0.95F;
            if (!itemsPass) {
                NatalSwordGlow.bladeAura(glow, m, rel, dir, face, 0.62 * s,
                        mainRgb, haloRgb, alpha, surge);
            } else if (pose != null && buf != null) {
                pose.m_85836_();
                pose.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
                orientItem(pose, dir, face);
                pose.m_85841_(s, s, s);
                mc.m_91291_().m_269128_(sword, ItemDisplayContext.FIXED, 0x00F000F0,
                        OverlayTexture.f_118083_, pose, buf, entity.m_9236_(), entity.m_19879_() + 31 * i);
                pose.m_85849_();
            }
        }
    }

    /**
     * The cage anchor: before cage stage 3 it follows the live target while it
     * is alive; otherwise the stage's stored anchor.
     */
    private static Vec3 liveAnchor(Minecraft mc, NatalSwordClientState.Stage stage, int tick) {
        // Before cage stage 3 the anchor follows the target. If the target is gone or dead, the
        // stored anchor is used.
        int st = NatalSwordChoreography.cageStageOf(tick);
        if (st < 3 && mc.f_91073_ != null) {
            Entity target = mc.f_91073_.m_6815_(stage.targetId());
            if (target != null && target.m_6084_()) {
                return target.m_20182_();
            }
        }
        return stage.anchor();
    }

    /** Mode overlays: the CAGE ground rings and seal, the COMMAND guard ring and target marker. */
    private static void drawModeGeometry(VertexConsumer c, Matrix4f m, NatalSwordEntity entity,
                                         @Nullable NatalSwordClientState.Stage stage, NatalSwordEntity.Mode mode,
                                         NatalSwordEntity.Phase phase, double t, Vec3 ownerPos, Vec3 cam,
                                         float[] mainRgb, float[] haloRgb, float partialTick) {
        Vec3 up = new Vec3(0, 1, 0);
        switch (mode) {
            case CAGE -> {
                if (!(phase == NatalSwordEntity.Phase.CAGE && stage != null)) {
                    break;
                }
                // Overlays start at cage stage 3 and use the entity's anchorData, not liveAnchor.
                int st = NatalSwordChoreography.cageStageOf((int) t);
                if (st < 3) {
                    break;
                }
                // Concentric ground rings rotating in alternating directions, with spokes.
                Vec3 anchor = entity.anchorData().m_82520_(0, 0.05, 0).m_82546_(cam);
                // The outer ring turns at 0.02 rad per tick, the middle at -0.032 and the inner at
                // 0.052.
                double spin = t * 0.02;
                NatalSwordGlow.ring(c, m, anchor, up, 3.2F, 3.4F, GOLD, 0.55F, 32, spin);
                NatalSwordGlow.ring(c, m, anchor, up, 2.2F, 2.3F, GOLD, 0.4F, 32, -spin * 1.6);
                NatalSwordGlow.ring(c, m, anchor, up, 1.0F, 1.08F, WHITE_RGB, 0.5F, 24, spin * 2.6);
                for (int i = 0; i < 8; i++) {
                    // Eight spokes, 45 degrees apart, span radii 2.3 to 3.2, from the middle ring
                    // to the outer ring.
                    double a = spin + 2 * java.lang.Math.PI * i / 8.0;
                    Vec3 d = new Vec3(java.lang.Math.cos(a), 0, java.lang.Math.sin(a));
                    float[] col = {GOLD[0], GOLD[1], GOLD[2], 0.5F};
                    NatalSwordGlow.line(c, m, anchor.m_82549_(d.m_82490_(2.3)),
                            anchor.m_82549_(d.m_82490_(3.2)), 0.06F, col, col);
                }
                // Stage 4: a diamond seal that rises, holds, then sinks back.
                if (st == 4) {
                    int local = (int) t - NatalSwordChoreography.cageStageStart(4);
                    // Rises linearly over local ticks 0 to 7 (2.25 at tick 4), holds at 4.5 over
                    // ticks 8 to 13, falls over ticks 14 to 22 (2.25 at tick 18, 0 at tick 22),
                    // then stays at 0.
                    double h = local < 8 ? 4.5 * (local / 8.0) : (local < 14 ? 4.5 : (local <= 22 ? 4.5 * (1.0 - (local - 14) / 8.0) : 0));
                    Vec3 seal = entity.anchorData().m_82520_(0, 1.2 + h, 0).m_82546_(cam);
                    float sz = 1.4F;
                    // Four segments turned by a quarter pi.
                    NatalSwordGlow.ring(c, m, seal, up, sz * 0.9F, sz, WHITE_RGB, 0.8F, 4, java.lang.Math.PI / 4);
                    NatalSwordGlow.ring(c, m, seal, up, sz * 0.5F, sz * 0.6F, GOLD, 0.8F, 4, java.lang.Math.PI / 4);
                    NatalSwordGlow.disc(c, m, seal, sz * 0.5F, GOLD, 0.35F, 8);
                }
            }
            case COMMAND -> {
                if (phase == NatalSwordEntity.Phase.GUARD) {
                    // Ring around the owner at shoulder height.
                    Vec3 center = ownerPos.m_82520_(0, 1.05, 0).m_82546_(cam);
                    float r = 1.55F;
                    NatalSwordGlow.ring(c, m, center, up, r * 0.94F, r, haloRgb, 0.3F, 32, t * 0.05);
                }
                // Marker ring above the target's interpolated head position.
                if (entity.hasFlag(8) && Minecraft.m_91087_().f_91073_ != null) {
                    Entity target = Minecraft.m_91087_().f_91073_.m_6815_(entity.targetEntityId());
                    if (target != null) {
                        // 0.4 above the target's height, measured from its interpolated feet.
                        Vec3 head = target.m_20318_(partialTick).m_82520_(0, target.m_20206_() + 0.4, 0).m_82546_(cam);
                        NatalSwordGlow.ring(c, m, head, up, 0.22F, 0.3F, GOLD, 0.8F, 12, t * 0.2);
                    }
                }
            }
            default -> {
                // Other modes have no overlay here.
            }
        }
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull NatalSwordEntity entity) {
        // The blade is drawn through its item model. This texture is only what the entity reports.
        return WHITE;
    }

}
