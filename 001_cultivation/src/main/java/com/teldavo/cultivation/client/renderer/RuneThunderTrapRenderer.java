/*
 * Draws a rune-and-lightning ground trap whose look depends on its release reason: writing in and
 * pulsing while active, a sky strike with afterglow and chain beam when triggered, an outward
 * burst when dismantled, and a fading, sinking ring when it expires or is replaced. The main
 * render method picks a level of detail from camera distance and builds a camera-relative View. It
 * then sends every primitive into one vertex consumer in trap-local coordinates. Each state helper
 * turns the trap's ages into 0..1 progress curves and feeds them to ThunderBlinkGeometry. The
 * visibility override widens the trap's box so the tall pillar and chain beam are not culled
 * early.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RuneThunderTrapRenderer extends EntityRenderer<RuneThunderTrapEntity> {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    private static final int CORE_WHITE = 0xF7FFFF;
    private static final int VIOLET = 0x8A64FF;
    private static final int GOLD = 0xFFD56A;
    private static final int DIM_VIOLET = 0x493B73;
    /**
     * Sentinel gate id passed only by the ACTIVE state, in place of the local player's id that
     * every other state forwards to the geometry calls.
     */
    private static final int NO_CROSSHAIR_GATE_ID = Integer.MIN_VALUE;
    /**
     * Height of the pillar's sky end above the trap; the visibility check adds 0.5 to it so the
     * top of the strike stays inside the tested box.
     */
    public static final double SKY_STRIKE_HEIGHT = 16.0D;

    public RuneThunderTrapRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull RuneThunderTrapEntity trap, float entityYaw, float partialTicks,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffer, int light) {
        Minecraft minecraft = Minecraft.m_91087_();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        // The distance value is compared only against squared thresholds (96², 64², 32²), so no
        // square root is taken.
        double distanceSqr = cameraPos.m_82557_(trap.m_20182_());
        if (distanceSqr > 96.0D * 96.0D) {
            return;
        }
        // Level of detail: beyond 64 blocks gives 14 segments, beyond 32 gives 24, nearer gives
        // 40; a camera 50 blocks away has 2500 > 1024 but not > 4096, so 24.
        int segments = distanceSqr > 64.0D * 64.0D ? 14 : distanceSqr > 32.0D * 32.0D ? 24 : 40;
        // When the trap is shown as time-frozen, the partial tick is dropped, so every age-driven
        // animation below holds still between ticks instead of drifting.
        float frozenPartialTick = TimeStasisClientEffects.isEntityVisuallyFrozen(trap)
                ? 0.0F : partialTicks;
        // The View carries the camera position relative to the trap origin, so geometry helpers
        // work in the same local space as the vertices emitted here.
        ThunderBlinkVisualRenderer.View view = localView(minecraft, camera, trap.m_20182_());

        pose.m_85836_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(WHITE));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        int gateId = view.localPlayerId();

        // REPLACED and OWNER_LOST share the fast, brighter expiry (replaced = true), while EXPIRED
        // uses the slower dim one; any other reason draws nothing but still reaches the super
        // call.
        switch (trap.releaseReason()) {
            case ACTIVE -> renderActive(consumer, matrix, normal, trap, frozenPartialTick, segments,
                    view, NO_CROSSHAIR_GATE_ID);
            case TRIGGERED -> renderTriggered(consumer, matrix, normal, trap, frozenPartialTick,
                    segments, view, gateId);
            case DISMANTLED -> renderDismantled(consumer, matrix, normal, trap, frozenPartialTick,
                    segments, view, gateId);
            case EXPIRED -> renderExpired(consumer, matrix, normal, trap, frozenPartialTick,
                    segments, view, gateId, false);
            case REPLACED, OWNER_LOST -> renderExpired(consumer, matrix, normal, trap,
                    frozenPartialTick, segments, view, gateId, true);
            default -> {
            }
        }

        pose.m_85849_();
        super.m_7392_(trap, entityYaw, partialTicks, pose, buffer, light);
    }

    private static void renderActive(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            RuneThunderTrapEntity trap,
            float partial,
            int segments,
            ThunderBlinkVisualRenderer.View view,
            int gateId
    ) {
        // write ramps over the first 10 units of active age; at age 5 it is smooth(0.5) = 0.5.
        float age = trap.activeAge() + partial;
        float write = smooth(Mth.m_14036_(age / 10.0F, 0.0F, 1.0F));
        // An unarmed trap brightens with write, reaching 0.78 once fully written; an armed one
        // pulses around 0.72 with an amplitude of 0.28, offset per trap by its visual seed.
        float strength = trap.isArmed()
                ? 0.72F + 0.28F * Mth.m_14031_(age * 0.16F + trap.visualSeed() * 0.001F)
                : 0.48F + write * 0.30F;
        float radius = Mth.m_14179_(write, 0.12F, 0.60F);

        Vec3 center = new Vec3(0.0D, 0.018D, 0.0D);
        // Segment counts get floors of 16 and 12, so the far level of detail (14) still yields
        // rings with enough pieces.
        ThunderBlinkGeometry.renderBrokenRing(consumer, matrix, normal, center, radius, age * 0.025F,
                trap.visualSeed(), Math.max(16, segments), 0.032F, strength, view, gateId);
        // The inner ring uses a seed xor'd with a constant and a negated age term, so its gaps and
        // motion differ from the outer ring.
        ThunderBlinkGeometry.renderBrokenRing(consumer, matrix, normal, center.m_82520_(0.0D, 0.006D, 0.0D),
                radius * 0.62F, -age * 0.034F + 0.41F, trap.visualSeed() ^ 0x51ED270B,
                Math.max(12, segments - 8), 0.026F, strength * 0.82F, view, gateId);
        ThunderBlinkGeometry.emitGroundBand(consumer, matrix, normal, center.m_82520_(0.0D, 0.010D, 0.0D),
                radius * 0.82F, 0.012F, GOLD, alpha(write * strength * 0.62F),
                Math.max(12, segments / 2), view, gateId);
        emitRuneStrokes(consumer, matrix, normal, trap, age, write, strength, view, gateId);
        if (trap.isArmed()) {
            emitArmedSparks(consumer, matrix, normal, trap, age, strength, view, gateId);
        }
    }

    private static void emitRuneStrokes(
            VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, RuneThunderTrapEntity trap,
            float age, float write, float strength,
            ThunderBlinkVisualRenderer.View view, int gateId
    ) {
        // Strokes appear one by one as write grows, out of at most eight, with at least one shown
        // even at write 0.
        int strokes = Math.max(1, Mth.m_14167_(write * 8.0F));
        for (int i = 0; i < strokes; i++) {
            float angle = i * Mth.f_184457_ / 8.0F + 0.18F;
            // Alternating inner radii (even/odd) and a different outer pattern every third index
            // keep neighbouring strokes from looking identical.
            float inner = (i % 2 == 0) ? 0.16F : 0.26F;
            float outer = (i % 3 == 0) ? 0.54F : 0.45F;
            Vec3 from = new Vec3(Mth.m_14089_(angle) * inner, 0.030D,
                    Mth.m_14031_(angle) * inner);
            Vec3 bend = new Vec3(Mth.m_14089_(angle + 0.34F) * (inner + outer) * 0.52F, 0.034D,
                    Mth.m_14031_(angle + 0.34F) * (inner + outer) * 0.52F);
            Vec3 to = new Vec3(Mth.m_14089_(angle - 0.12F) * outer, 0.030D,
                    Mth.m_14031_(angle - 0.12F) * outer);
            // The seed mixes the stroke index and a term from age / 2, so each stroke's jitter
            // differs from its neighbours and is re-seeded as the age advances.
            int seed = trap.visualSeed() ^ (i * 0x9E3779B9) ^ Mth.m_14143_(age / 2.0F);
            // Each stroke is two two-segment arcs joined at the bend point, which sits about
            // halfway out and is turned 0.34 ahead of the start angle.
            ThunderBlinkGeometry.emitElectricArc(consumer, matrix, normal, from, bend, seed, 2, 0.024F,
                    strength, view, gateId);
            ThunderBlinkGeometry.emitElectricArc(consumer, matrix, normal, bend, to, seed ^ 0x6D2B79F5, 2,
                    0.024F, strength, view, gateId);
        }
    }

    private static void emitArmedSparks(
            VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, RuneThunderTrapEntity trap,
            float age, float strength, ThunderBlinkVisualRenderer.View view, int gateId
    ) {
        for (int i = 0; i < 4; i++) {
            // Each of the four sparks orbits at its own rate (0.08 + 0.011·i) from a per-trap
            // start angle, so they do not move in lockstep.
            float angle = age * (0.08F + i * 0.011F)
                    + hash01(trap.visualSeed(), i) * Mth.f_184457_;
            // The salts i, i + 17 and i + 31 draw separate hash values for angle, radius and
            // height; radius spans 0.28..0.56 and rise spans 0.08..0.21.
            float radius = 0.28F + hash01(trap.visualSeed(), i + 17) * 0.28F;
            Vec3 from = new Vec3(Mth.m_14089_(angle) * radius, 0.045D,
                    Mth.m_14031_(angle) * radius);
            Vec3 to = from.m_82520_(Mth.m_14089_(angle + 1.1F) * 0.09D,
                    0.08D + hash01(trap.visualSeed(), i + 31) * 0.13D,
                    Mth.m_14031_(angle + 1.1F) * 0.09D);
            ThunderBlinkGeometry.emitElectricArc(consumer, matrix, normal, from, to,
                    trap.visualSeed() ^ (i * 0x45D9F3B) ^ Mth.m_14143_(age), 2, 0.020F,
                    strength * 0.52F, view, gateId);
        }
    }

    private static void renderTriggered(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            RuneThunderTrapEntity trap,
            float partial,
            int segments,
            ThunderBlinkVisualRenderer.View view,
            int gateId
    ) {
        float age = trap.releaseAge() + partial;
        // The bolt falls over 2 units of release age; impact starts at age 2, and afterglow, flash
        // and markRadius are all timed from that moment.
        float fall = smooth(Mth.m_14036_(age / 2.0F, 0.0F, 1.0F));
        float impact = Math.max(0.0F, age - 2.0F);
        // hasImpact is a hard 0/1 switch, so afterglow and every impact decoration stay off during
        // the fall.
        float hasImpact = age >= 2.0F ? 1.0F : 0.0F;
        float afterglow = hasImpact * (1.0F - smooth(Mth.m_14036_(impact / 24.0F, 0.0F, 1.0F)));
        // Once impact passes 5 the flash fades out over 10 more units; at impact 10 the argument
        // is 0.5, giving flash 0.5.
        float flash = 1.0F - smooth(Mth.m_14036_((impact - 5.0F) / 10.0F, 0.0F, 1.0F));
        Vec3 impactPos = new Vec3(0.0D, 0.025D, 0.0D);
        float markRadius = Mth.m_14179_(smooth(Mth.m_14036_(impact / 8.0F, 0.0F, 1.0F)),
                0.42F, 2.0F);

        // In first person, skip the sky pillar when the camera stands almost inside it
        boolean firstPersonPillarFollowsHand = view.firstPerson()
                && view.cameraPosition().m_165925_() < 2.2D * 2.2D;
        if (!firstPersonPillarFollowsHand) {
            for (int i = 0; i < 7; i++) {
                float angle = i * Mth.f_184457_ / 7.0F;
                // Seven arcs start spread around a 0.22 ring at the sky height, with odd indices
                // 0.35 higher so the tops are staggered.
                Vec3 skyPoint = new Vec3(Mth.m_14089_(angle + 0.7F) * 0.22D,
                        SKY_STRIKE_HEIGHT + (i % 2) * 0.35D,
                        Mth.m_14031_(angle + 0.7F) * 0.22D);
                Vec3 ground = impactPos.m_82520_(Mth.m_14089_(angle) * 0.18D, 0.0D,
                        Mth.m_14031_(angle) * 0.18D);
                // The arc head is placed between skyPoint and its ground point by fall, so the
                // bolt appears to grow downward during the first two units.
                Vec3 head = skyPoint.m_165921_(ground, fall);
                // The seed term from age × 3 re-seeds the jitter faster than the rune strokes, and
                // brightness never drops below 1 − 0.18·fall while the flash is weaker.
                ThunderBlinkGeometry.emitElectricArc(consumer, matrix, normal, skyPoint, head,
                        trap.visualSeed() ^ (i * 0x45D9F3B) ^ Mth.m_14143_(age * 3.0F),
                        segments >= 24 ? 18 : 10, 0.085F,
                        Math.max(flash, 1.0F - fall * 0.18F), view, gateId);
            }
            if (hasImpact > 0.0F) {
                Vec3 center = new Vec3(0.0D, 1.20D, 0.0D);
                // The glow disc at chest height is drawn only when the View's crosshair check
                // passes for this gate id; it is built from the camera's right and up vectors so
                // it faces the viewer.
                if (view.crosshairSafe(center, gateId)) {
                    ThunderBlinkGeometry.emitGlowDisc(consumer, matrix, normal, center, view.right(), view.up(),
                            0.90F + flash * 0.35F, CORE_WHITE, alpha(flash * 0.92F),
                            Math.max(12, segments / 2));
                }
            }
        }

        if (hasImpact > 0.0F) {
            ThunderBlinkGeometry.emitGroundBand(consumer, matrix, normal, impactPos, markRadius, 0.085F,
                    VIOLET, alpha(afterglow * 0.72F), Math.max(16, segments), view, gateId);
            // The ring radius has a floor of 0.62 so it stays visible while markRadius is still
            // small just after impact.
            ThunderBlinkGeometry.renderBrokenRing(consumer, matrix, normal, impactPos,
                    Math.max(0.62F, markRadius * 0.72F), impact * 0.11F,
                    trap.visualSeed() ^ 0x01020304, Math.max(16, segments), 0.065F,
                    afterglow, view, gateId);
            // The radial arcs receive impact as their age and afterglow as their strength, so they
            // fade together with the scorch band.
            emitRadialGroundArcs(consumer, matrix, normal, trap, impact, afterglow, view, gateId);
            renderChainBeam(consumer, matrix, normal, trap, partial, view, gateId, segments);
        }
    }

    private static void emitRadialGroundArcs(
            VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, RuneThunderTrapEntity trap,
            float age, float strength, ThunderBlinkVisualRenderer.View view, int gateId
    ) {
        for (int i = 0; i < 10; i++) {
            // Ten arcs are spaced evenly with up to 0.24 of per-trap jitter, and run from 0.28 out
            // to a length of 1.25..2.0.
            float angle = i * Mth.f_184457_ / 10.0F
                    + hash01(trap.visualSeed(), i) * 0.24F;
            float length = 1.25F + hash01(trap.visualSeed(), i + 19) * 0.75F;
            Vec3 from = new Vec3(Mth.m_14089_(angle) * 0.28D, 0.045D,
                    Mth.m_14031_(angle) * 0.28D);
            Vec3 to = new Vec3(Mth.m_14089_(angle) * length, 0.055D,
                    Mth.m_14031_(angle) * length);
            ThunderBlinkGeometry.emitElectricArc(consumer, matrix, normal, from, to,
                    trap.visualSeed() ^ (i * 0x27D4EB2D) ^ Mth.m_14143_(age * 2.0F), 4,
                    0.036F, strength * 0.78F, view, gateId);
        }
    }

    private static void renderChainBeam(
            VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, RuneThunderTrapEntity trap,
            float partial, ThunderBlinkVisualRenderer.View view, int gateId, int segments
    ) {
        if (!trap.hasChainVisualTarget()) {
            return;
        }
        // Chain endpoints come in world space; subtracting the trap's position moves them into the
        // local space the vertices use, and both are lifted 0.12.
        Vec3 from = trap.chainOrigin().m_82546_(trap.m_20182_()).m_82520_(0.0D, 0.12D, 0.0D);
        Vec3 to = trap.chainTarget().m_82546_(trap.m_20182_()).m_82520_(0.0D, 0.12D, 0.0D);
        // The beam extends from origin to target over 6 units of chain interval age; at 3 units
        // phase is 0.5, the tip is halfway, and strength is 0.45 + 0.275 = 0.725.
        float phase = smooth(Mth.m_14036_((trap.chainIntervalAge() + partial) / 6.0F, 0.0F, 1.0F));
        Vec3 current = from.m_82549_(to.m_82546_(from).m_82490_(phase));
        ThunderBlinkGeometry.emitElectricArc(consumer, matrix, normal, from, current,
                trap.visualSeed() ^ (trap.chainIntervalAge() * 0x6D2B79F5),
                segments >= 24 ? 7 : 4, 0.075F, 0.45F + phase * 0.55F, view, gateId);
    }

    private static void renderDismantled(
            VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, RuneThunderTrapEntity trap,
            float partial, int segments, ThunderBlinkVisualRenderer.View view, int gateId
    ) {
        float age = trap.releaseAge() + partial;
        // The burst plays over 18 units of release age; strength falls to zero as progress reaches
        // 1.
        float progress = smooth(Mth.m_14036_(age / 18.0F, 0.0F, 1.0F));
        float strength = 1.0F - progress;
        for (int i = 0; i < 12; i++) {
            float angle = i * Mth.f_184457_ / 12.0F
                    + hash01(trap.visualSeed(), i) * 0.30F;
            Vec3 from = new Vec3(Mth.m_14089_(angle) * 0.18D, 0.035D,
                    Mth.m_14031_(angle) * 0.18D);
            // Arcs reach from 0.35 out to 1.10 at full progress, and lift by 0.12, 0.20 or 0.28
            // depending on i % 3.
            Vec3 to = new Vec3(Mth.m_14089_(angle) * (0.35D + progress * 0.75D),
                    0.05D + progress * (0.12D + i % 3 * 0.08D),
                    Mth.m_14031_(angle) * (0.35D + progress * 0.75D));
            ThunderBlinkGeometry.emitElectricArc(consumer, matrix, normal, from, to,
                    trap.visualSeed() ^ (i * 0x9E3779B9), 2, 0.025F,
                    strength * 0.55F, view, gateId);
        }
        ThunderBlinkGeometry.renderBrokenRing(consumer, matrix, normal, new Vec3(0.0D, 0.020D, 0.0D),
                Mth.m_14179_(progress, 0.60F, 0.92F), progress * 1.4F, trap.visualSeed(),
                Math.max(12, segments / 2), 0.026F, strength * 0.45F, view, gateId);
    }

    private static void renderExpired(
            VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, RuneThunderTrapEntity trap,
            float partial, int segments, ThunderBlinkVisualRenderer.View view, int gateId,
            boolean replaced
    ) {
        // Replaced traps collapse twice as fast (14 vs 28) into a smaller radius (0.16 vs 0.42)
        // with faster spin and brighter violet; at release age 7 a replaced ring has progress 0.5
        // and ring strength 0.5 × 0.56 = 0.28.
        float duration = replaced ? 14.0F : 28.0F;
        float progress = smooth(Mth.m_14036_((trap.releaseAge() + partial) / duration, 0.0F, 1.0F));
        float strength = 1.0F - progress;
        float radius = Mth.m_14179_(progress, 0.60F, replaced ? 0.16F : 0.42F);
        ThunderBlinkGeometry.renderBrokenRing(consumer, matrix, normal,
                new Vec3(0.0D, -progress * 0.055D, 0.0D), radius,
                progress * (replaced ? 2.0F : 0.35F), trap.visualSeed(),
                Math.max(12, segments / 2), 0.030F,
                strength * (replaced ? 0.56F : 0.34F), view, gateId);
        ThunderBlinkGeometry.emitGroundBand(consumer, matrix, normal,
                new Vec3(0.0D, -progress * 0.060D, 0.0D), radius * 0.68F, 0.026F,
                replaced ? VIOLET : DIM_VIOLET, alpha(strength * 0.32F),
                Math.max(12, segments / 2), view, gateId);
    }

    private static ThunderBlinkVisualRenderer.View localView(
            Minecraft minecraft, Camera camera, Vec3 origin
    ) {
        Vec3 look = toVec3(camera.m_253058_()).m_82541_();
        // The left vector read from the camera is negated so View.right points to the viewer's
        // right, matching the up vector for billboards.
        Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
        Vec3 up = toVec3(camera.m_253028_()).m_82541_();
        // First person holds only when a local player exists, is the camera entity, and the camera
        // option check passes.
        boolean firstPerson = minecraft.f_91074_ != null
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
        // -1 stands in when no local player exists, which differs from the ACTIVE sentinel.
        int playerId = minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_();
        return new ThunderBlinkVisualRenderer.View(camera.m_90583_().m_82546_(origin),
                look, right, up, firstPerson, playerId);
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Applies the smoothstep curve c²(3 − 2c) to the bounded input, easing both ends; 0.25 maps to
     * 0.15625.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Converts 0..1 strength to an 8-bit alpha bounded to 0..255; 0.5 gives round(127.5) = 128.
     */
    private static int alpha(float strength) {
        return Mth.m_14045_(Math.round(255.0F * strength), 0, 255);
    }

    // Deterministic integer hash mapped to [0, 1]
    private static float hash01(int seed, int salt) {
        // Alternating xor-shifts and multiplies spread every input bit across the result, so
        // consecutive salts give unrelated values while one seed and salt always give the same
        // value across frames.
        int v = seed ^ (salt * 0x9E3779B9);
        v ^= v >>> 16;
        v *= 0x7FEB352D;
        v ^= v >>> 15;
        v *= 0x846CA68B;
        v ^= v >>> 16;
        // Masking the sign bit leaves a nonnegative int, so dividing by Integer.MAX_VALUE keeps
        // the result inside 0..1.
        return (v & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
    }

    @Override
    public boolean m_5523_(@NotNull RuneThunderTrapEntity trap, @NotNull Frustum frustum,
                           double cameraX, double cameraY, double cameraZ) {
        // Uses the same 96-block cutoff as the render method, so culling and drawing agree on
        // range.
        if (trap.m_20275_(cameraX, cameraY, cameraZ) > 96.0D * 96.0D) {
            return false;
        }
        // The trap's box gets a 2.25 horizontal margin for ground arcs and the widest scorch
        // marks, and a vertical margin of SKY_STRIKE_HEIGHT + 0.5 so the sky pillar counts as
        // visible.
        AABB box = trap.m_20191_().m_82377_(2.25D, SKY_STRIKE_HEIGHT + 0.50D, 2.25D);
        if (trap.hasChainVisualTarget()) {
            Vec3 from = trap.chainOrigin();
            Vec3 to = trap.chainTarget();
            // When a chain target exists, the box also covers both chain endpoints with a 0.4
            // margin, so a beam crossing the view keeps the trap rendered even if the trap itself
            // is off screen.
            box = box.m_82367_(new AABB(from, to).m_82400_(0.4D));
        }
        return frustum.m_113029_(box);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull RuneThunderTrapEntity trap) {
        // Every primitive is drawn with the plain white texture, and colour comes only from vertex
        // colour and alpha.
        return WHITE;
    }
}
