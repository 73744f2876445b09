/*
 * Draws a spell-reflection field entity as jade-coloured geometry whose shape depends on the
 * entity's phase. The shapes are a forming crescent curtain, a rune ring and tether around a
 * captured entity, an expanding release ring with a trail, a fading curtain with drifting grains,
 * or a burst of shards. The draw override looks up the owner and builds a Basis of axes and anchor
 * points, taken from the camera in local first person and from the owner's facing otherwise, then
 * hands it to one phase method. Each phase method places points relative to the entity position
 * and sends them through the emit helpers into coloredQuad and coloredVertex, all in one render
 * type. In local first person, crosshairSafe drops pieces that would sit near the crosshair close
 * to the camera.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.SpellReflectionGeometry;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SpellReflectionFieldRenderer extends EntityRenderer<SpellReflectionFieldEntity> {
    private static final ResourceLocation CURTAIN_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/spell_reflection.png");
    /**
     * One render type built from the curtain texture; every quad this renderer emits goes into its
     * buffer.
     */
    private static final RenderType TYPE = RenderType.m_234338_(CURTAIN_TEXTURE);
    /**
     * Colours are 0xRRGGBB with no alpha byte; each emit call supplies alpha separately as 0..255.
     */
    private static final int JADE = 0x75FFD6;
    private static final int PALE_JADE = 0xD9FFF2;
    private static final int ORANGE = 0xFFAD55;
    private static final int RED = 0xFF4A38;
    /**
     * Minimum cosine between the look direction and the direction to a point for crosshairSafe to
     * hide it; 0.955 is roughly 17 degrees off the look axis.
     */
    private static final float CROSSHAIR_DOT = 0.955F;
    /**
     * Points this many blocks or more from the camera are never hidden by crosshairSafe.
     */
    private static final double CROSSHAIR_GATE_DISTANCE = 4.0D;

    public SpellReflectionFieldRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    /**
     * Per-frame draw override. It resolves the owner by id, and if the owner is absent or not a
     * LivingEntity, only the inherited draw runs and no field geometry appears.
     */
    @Override
    public void m_7392_(@NotNull SpellReflectionFieldEntity field, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity rawOwner = field.m_9236_().m_6815_(field.ownerEntityId());
        if (!(rawOwner instanceof LivingEntity owner)) {
            super.m_7392_(field, yaw, partialTick, pose, buffers, packedLight);
            return;
        }

        // When the owner is visually frozen, the animation fraction is 0, so age-driven motion
        // halts between ticks, while the position at 58 still interpolates with the real partial
        // tick.
        float animationPartial = TimeStasisClientEffects.isEntityVisuallyFrozen(owner) ? 0 : partialTick;
        // Drives all timing below, in ticks plus the frame fraction; for example, phaseAge 3 with
        // fraction 0.5 gives 3.5.
        float age = field.phaseAge() + animationPartial;
        Vec3 entityPosition = interpolatedPosition(field, partialTick);
        // True only when the owner is the local player, the camera entity is that player, and the
        // camera-type check on the options passes.
        boolean localFirstPerson = minecraft.f_91074_ != null
                && owner.m_19879_() == minecraft.f_91074_.m_19879_()
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
        Basis basis = viewBasis(minecraft, owner, localFirstPerson, animationPartial);

        // Pushed here and popped at 85; the matrices taken from the top are used unchanged, so
        // every vertex is given relative to the entity position.
        pose.m_85836_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        VertexConsumer consumer = buffers.m_6299_(TYPE);

        // MANUAL_RELEASE and AUTO_RELEASE share one method, which tells them apart by phase; the
        // two lost phases need no first-person data; any other phase draws nothing.
        switch (field.phase()) {
            case WINDOW -> renderWindow(field, age, entityPosition, basis, localFirstPerson, minecraft,
                    consumer, matrix, normal);
            case HOLDING -> renderHolding(field, age, entityPosition, basis, localFirstPerson, minecraft,
                    consumer, matrix, normal);
            case MANUAL_RELEASE, AUTO_RELEASE -> renderRelease(field, age, entityPosition, basis,
                    localFirstPerson, minecraft, consumer, matrix, normal);
            case EMPTY -> renderEmpty(field, age, entityPosition, basis, localFirstPerson, minecraft,
                    consumer, matrix, normal);
            case OWNER_LOST, PROJECTILE_LOST -> renderLost(field, age, entityPosition, basis,
                    consumer, matrix, normal);
            default -> {
            }
        }

        pose.m_85849_();
        super.m_7392_(field, yaw, partialTick, pose, buffers, packedLight);
    }

    private static void renderWindow(
            SpellReflectionFieldEntity field,
            float age,
            Vec3 entityPosition,
            Basis basis,
            boolean localFirstPerson,
            Minecraft minecraft,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        // Eases from 0 to 1 over the first 3 ticks; for example, age 0.75 gives 0.25, then 0.15625
        // after smoothing, and age 1.5 gives 0.5.
        float formation = smooth(Mth.m_14036_(age / 3.0F, 0.0F, 1.0F));
        float scale = formation;
        // Oscillates 178 ± 12, so it stays within 166..190 and the clamp to 0..200 never bites.
        int alpha = Mth.m_14045_(Math.round(178 + Mth.m_14031_(age * 0.08F) * 12.0F), 0, 200);
        // Anchors are world positions, so they are shifted by the entity position to match the
        // pose space vertices are written in.
        Vec3 anchor = basis.curtainAnchor.m_82546_(entityPosition);
        emitCrescentCurtain(field, anchor, basis, scale, age, alpha, localFirstPerson, minecraft,
                entityPosition, consumer, matrix, normal);
        // A flash diamond shrinks and fades over the first 4 ticks; at age 1, flash is 0.75,
        // giving third-person radius 0.88, first-person radius 0.15, and alpha 165.
        if (age < 4.0F) {
            float flash = 1.0F - age / 4.0F;
            float radius = localFirstPerson ? 0.09F + flash * 0.08F : 0.34F + flash * 0.72F;
            if (crosshairSafe(minecraft, anchor.m_82549_(entityPosition), localFirstPerson)) {
                emitBillboardDiamond(anchor, basis.right, basis.up, radius, PALE_JADE, Math.round(flash * 220),
                        consumer, matrix, normal);
            }
        }
    }

    private static void renderHolding(
            SpellReflectionFieldEntity field,
            float age,
            Vec3 entityPosition,
            Basis basis,
            boolean localFirstPerson,
            Minecraft minecraft,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        // If the captured entity is not loaded on this client, the HOLDING phase draws nothing
        // this frame.
        Entity captured = field.m_9236_().m_6815_(field.capturedEntityId());
        if (captured == null) {
            return;
        }
        Vec3 projectileWorld = interpolatedPosition(captured, 0.0F);
        Vec3 projectile = projectileWorld.m_82546_(entityPosition);
        // Progress swings between 0.10 and 0.60, so the colour pulses between JADE and a partial
        // PALE_JADE.
        int color = lerpColor(JADE, PALE_JADE, 0.35F + 0.25F * Mth.m_14031_(age * 0.1F));
        // Ring detail comes from the camera's distance to the projectile, not to the field entity.
        int segments = lodSegments(minecraft.f_91063_.m_109153_().m_90583_().m_82554_(projectileWorld));
        emitRuneRing(projectile, basis, 0.34F, age * 0.17F, color, 205, segments,
                localFirstPerson, minecraft, entityPosition, consumer, matrix, normal);

        Vec3 hand = basis.handAnchor.m_82546_(entityPosition);
        // Pulse ranges from 0.30 to 1.0, giving a tether half-width of 0.0216 to 0.030 and alpha
        // of 156 to 205; the seed shifts the phase so fields pulse out of step.
        float pulse = 0.65F + 0.35F * Mth.m_14031_(age * 0.46F + field.visualSeed() * 0.001F);
        emitRibbon(hand, projectile, basis.cameraLook, 0.018F + pulse * 0.012F, color,
                Math.round(135 + pulse * 70), consumer, matrix, normal);

        // For the first 7 ticks, a reverse-spinning ring grows at the contact point (radius 0.22 +
        // 0.085 per tick, at least 14 segments), and three diamonds sit at 1/4, 1/2 and 3/4 of the
        // way toward the projectile, with alphas 90, 60 and 30 at age 0.
        if (age < 7.0F) {
            Vec3 contact = field.eventPosition().m_82546_(entityPosition);
            emitRuneRing(contact, basis, 0.22F + age * 0.085F, -age * 0.12F, PALE_JADE,
                    Math.round((1.0F - age / 7.0F) * 205), Math.max(14, segments / 2),
                    localFirstPerson, minecraft, entityPosition, consumer, matrix, normal);
            for (int ghost = 1; ghost <= 3; ghost++) {
                float t = ghost / 4.0F;
                Vec3 point = contact.m_165921_(projectile, t);
                emitBillboardDiamond(point, basis.cameraRight, basis.cameraUp, 0.09F + ghost * 0.015F,
                        JADE, Math.round((1.0F - t) * (1.0F - age / 7.0F) * 120),
                        consumer, matrix, normal);
            }
        }
    }

    private static void renderRelease(
            SpellReflectionFieldEntity field,
            float age,
            Vec3 entityPosition,
            Basis basis,
            boolean localFirstPerson,
            Minecraft minecraft,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        Vec3 origin = field.eventPosition().m_82546_(entityPosition);
        Vec3 direction = SpellReflectionGeometry.safeDirection(field.eventDirection());
        boolean automatic = field.phase() == SpellReflectionFieldEntity.Phase.AUTO_RELEASE;
        // The ring is red only during the first 4 ticks of an automatic release; otherwise it is
        // jade.
        int ringColor = automatic && age < 4.0F ? RED : JADE;
        // Fades from 1 to 0 over 14 ticks; from then on every alpha is 0 and each emitter returns
        // early.
        float fade = 1.0F - Mth.m_14036_(age / 14.0F, 0.0F, 1.0F);
        // Radius eases from 0.45 to 3.0 over 10 ticks; for example, age 5 gives 0.5, which smooths
        // to 0.5, giving radius 1.725.
        emitRuneRing(origin, basis,
                Mth.m_14179_(smooth(Mth.m_14036_(age / 10.0F, 0.0F, 1.0F)), 0.45F, 3.0F),
                age * 0.31F, ringColor, Math.round(fade * 215),
                lodSegments(minecraft.f_91063_.m_109153_().m_90583_().m_82554_(field.eventPosition())),
                localFirstPerson, minecraft, entityPosition, consumer, matrix, normal);

        // The head follows the released entity when it is loaded; otherwise it is extrapolated
        // from the origin at 0.35 per tick along the direction.
        Entity released = field.m_9236_().m_6815_(field.releasedEntityId());
        Vec3 head = released == null
                ? origin.m_82549_(direction.m_82490_(age * 0.35D))
                : interpolatedPosition(released, 0.0F).m_82546_(entityPosition);
        // The tail trails behind the head, starting 1.05 long and growing 0.055 per tick.
        Vec3 tailEnd = head.m_82546_(direction.m_82490_(1.05D + age * 0.055D));
        // The trail is drawn only when both of its ends pass the crosshair test.
        if (crosshairSafe(minecraft, head.m_82549_(entityPosition), localFirstPerson)
                && crosshairSafe(minecraft, tailEnd.m_82549_(entityPosition), localFirstPerson)) {
            emitRibbon(head, tailEnd, basis.cameraLook, 0.075F * fade + 0.014F, JADE,
                    Math.round(fade * 205), consumer, matrix, normal);
        }

        // Two ribbons start 0.48 above and below a point 0.18 behind the origin and meet at the
        // origin, forming a chevron.
        Vec3 bowCenter = origin.m_82546_(direction.m_82490_(0.18D));
        emitRibbon(bowCenter.m_82549_(basis.up.m_82490_(0.48D)), origin, basis.cameraLook,
                0.022F, ringColor, Math.round(fade * 190), consumer, matrix, normal);
        emitRibbon(bowCenter.m_82546_(basis.up.m_82490_(0.48D)), origin, basis.cameraLook,
                0.022F, ringColor, Math.round(fade * 190), consumer, matrix, normal);
        if (age < 4.5F) {
            float flash = 1.0F - age / 4.5F;
            float radius = localFirstPerson ? 0.14F + flash * 0.14F : 0.45F + flash * 0.55F;
            emitBillboardDiamond(origin, basis.cameraRight, basis.cameraUp, radius, PALE_JADE,
                    Math.round(flash * 235), consumer, matrix, normal);
        }
    }

    private static void renderEmpty(
            SpellReflectionFieldEntity field,
            float age,
            Vec3 entityPosition,
            Basis basis,
            boolean localFirstPerson,
            Minecraft minecraft,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        // Fades over 16 ticks, so the curtain alpha (at most 72) reaches 0 at age 16 and the
        // curtain is skipped; its scale shrinks from 0.70 by 0.016 per tick, and its age input is
        // offset by 20.
        float fade = 1.0F - Mth.m_14036_(age / 16.0F, 0.0F, 1.0F);
        Vec3 anchor = basis.curtainAnchor.m_82546_(entityPosition);
        emitCrescentCurtain(field, anchor, basis, 0.70F - age * 0.016F, 20.0F + age,
                Math.round(fade * 72), localFirstPerson, minecraft, entityPosition,
                consumer, matrix, normal);
        // Grain positions come from the seeded hash, so they stay the same across frames for one
        // seed. x spans -1.075..1.075, y starts in -0.4125..1.2375 and sinks 0.025 to 0.06 per
        // tick, and every third grain is orange.
        for (int grain = 0; grain < 28; grain++) {
            float x = (hash01(field.visualSeed(), grain, 11) - 0.5F) * 2.15F;
            float y = (hash01(field.visualSeed(), grain, 17) - 0.25F) * 1.65F
                    - age * (0.025F + hash01(field.visualSeed(), grain, 23) * 0.035F);
            Vec3 point = anchor
                    .m_82549_(basis.right.m_82490_(x))
                    .m_82549_(basis.up.m_82490_(y));
            if (!crosshairSafe(minecraft, point.m_82549_(entityPosition), localFirstPerson)) {
                continue;
            }
            emitBillboardDiamond(point, basis.cameraRight, basis.cameraUp,
                    0.025F + hash01(field.visualSeed(), grain, 29) * 0.045F,
                    grain % 3 == 0 ? ORANGE : JADE,
                    Math.round(fade * (70 + hash01(field.visualSeed(), grain, 31) * 85)),
                    consumer, matrix, normal);
        }
    }

    private static void renderLost(
            SpellReflectionFieldEntity field,
            float age,
            Vec3 entityPosition,
            Basis basis,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        // Fades over 8 ticks while 12 shards, spaced evenly around a circle in the camera plane,
        // spread outward at 0.055 per tick; at age 4, the radius is 0.22 and alpha is 73.
        float fade = 1.0F - Mth.m_14036_(age / 8.0F, 0.0F, 1.0F);
        Vec3 origin = field.eventPosition().m_82546_(entityPosition);
        for (int shard = 0; shard < 12; shard++) {
            float angle = shard * 6.2831855F / 12.0F;
            Vec3 point = origin
                    .m_82549_(basis.cameraRight.m_82490_(Mth.m_14089_(angle) * age * 0.055F))
                    .m_82549_(basis.cameraUp.m_82490_(Mth.m_14031_(angle) * age * 0.055F));
            emitBillboardDiamond(point, basis.cameraRight, basis.cameraUp, 0.055F, PALE_JADE,
                    Math.round(fade * 145), consumer, matrix, normal);
        }
    }

    /**
     * Builds an open crescent band in the basis right/up plane from per-segment quads, adds pale
     * beads along its outer edge, and lays short rune bars on an inner arc. Every piece is checked
     * with crosshairSafe before it is emitted.
     */
    private static void emitCrescentCurtain(
            SpellReflectionFieldEntity field,
            Vec3 anchor,
            Basis basis,
            float scale,
            float age,
            int alpha,
            boolean localFirstPerson,
            Minecraft minecraft,
            Vec3 entityPosition,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        // Nothing is drawn when the band has collapsed or is invisible.
        if (scale <= 0.001F || alpha <= 0) {
            return;
        }
        double distance = minecraft.f_91063_.m_109153_().m_90583_()
                .m_82554_(anchor.m_82549_(entityPosition));
        int segments = lodSegments(distance);
        // The band runs between 3.0 and 2.35 times the scale, and the inner edge is pushed 0.22
        // times the scale toward basis.right, so its thickness varies along the arc.
        float outer = 3.0F * scale;
        float inner = 2.35F * scale;
        // Arc start and span in radians
        float start = 1.012291F;
        // The span is under 2π, so the arc never closes into a ring.
        float span = 4.2586036F;
        for (int segment = 0; segment < segments; segment++) {
            // Each segment covers span / segments radians; with 40 segments, that is about 0.106
            // rad.
            float a0 = start + span * segment / segments;
            float a1 = start + span * (segment + 1) / segments;
            Vec3 outer0 = anchor.m_82549_(basis.right.m_82490_(Mth.m_14089_(a0) * outer))
                    .m_82549_(basis.up.m_82490_(Mth.m_14031_(a0) * outer));
            Vec3 outer1 = anchor.m_82549_(basis.right.m_82490_(Mth.m_14089_(a1) * outer))
                    .m_82549_(basis.up.m_82490_(Mth.m_14031_(a1) * outer));
            Vec3 inner1 = anchor.m_82549_(basis.right.m_82490_(Mth.m_14089_(a1) * inner + 0.22F * scale))
                    .m_82549_(basis.up.m_82490_(Mth.m_14031_(a1) * inner));
            Vec3 inner0 = anchor.m_82549_(basis.right.m_82490_(Mth.m_14089_(a0) * inner + 0.22F * scale))
                    .m_82549_(basis.up.m_82490_(Mth.m_14031_(a0) * inner));
            // The four corners are averaged and moved back to world space so the crosshair test
            // uses the centre of the quad.
            Vec3 worldMiddle = outer0.m_82549_(outer1).m_82549_(inner0).m_82549_(inner1)
                    .m_82490_(0.25D).m_82549_(entityPosition);
            if (!crosshairSafe(minecraft, worldMiddle, localFirstPerson)) {
                continue;
            }
            // Every seventh segment is pale, which gives the band a striped look.
            int color = segment % 7 == 0 ? PALE_JADE : JADE;
            coloredQuad(consumer, matrix, normal, outer0, outer1, inner1, inner0, color, alpha, basis.forward);
            // Even segments get a bead just outside the outer edge that drifts 0.018 rad per tick;
            // its size cycles through 0.035, 0.044 and 0.053, and its alpha is raised by 35 and
            // capped at 230.
            if ((segment & 1) == 0) {
                float middle = (a0 + a1) * 0.5F + age * 0.018F;
                Vec3 center = anchor.m_82549_(basis.right.m_82490_(Mth.m_14089_(middle) * (outer + 0.10F)))
                        .m_82549_(basis.up.m_82490_(Mth.m_14031_(middle) * (outer + 0.10F)));
                emitBillboardDiamond(center, basis.right, basis.up, 0.035F + (segment % 3) * 0.009F,
                        PALE_JADE, Math.min(230, alpha + 35), consumer, matrix, normal);
            }
        }

        // There are at least 16 runes; dividing by runes - 1 puts the first and last on the arc
        // ends before the age drift. They sit at 0.70 times the scale, plus a fixed 0.10 to the
        // right.
        int runes = Math.max(16, segments);
        for (int rune = 0; rune < runes; rune++) {
            float angle = start + span * rune / Math.max(1, runes - 1) + age * 0.025F;
            Vec3 center = anchor.m_82549_(basis.right.m_82490_(Mth.m_14089_(angle) * 0.70F * scale + 0.10F))
                    .m_82549_(basis.up.m_82490_(Mth.m_14031_(angle) * 0.70F * scale));
            if (!crosshairSafe(minecraft, center.m_82549_(entityPosition), localFirstPerson)) {
                continue;
            }
            // Each rune is a thin upright bar with half-height 0.055, 0.070 or 0.085 in rotation
            // and half-width 0.012.
            Vec3 along = basis.up.m_82490_(0.055D + (rune % 3) * 0.015D);
            Vec3 across = basis.right.m_82490_(0.012D);
            coloredQuad(consumer, matrix, normal,
                    center.m_82546_(along).m_82546_(across),
                    center.m_82549_(along).m_82546_(across),
                    center.m_82549_(along).m_82549_(across),
                    center.m_82546_(along).m_82549_(across),
                    PALE_JADE, Math.min(220, alpha + 28), basis.forward);
        }
    }

    /**
     * Draws a segmented ring in the camera plane, so it always faces the viewer, with gaps between
     * segments and every fifth segment pale.
     */
    private static void emitRuneRing(
            Vec3 center,
            Basis basis,
            float radius,
            float rotation,
            int color,
            int alpha,
            int segments,
            boolean localFirstPerson,
            Minecraft minecraft,
            Vec3 entityPosition,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        if (alpha <= 0) {
            return;
        }
        Vec3 axisX = basis.cameraRight;
        Vec3 axisY = basis.cameraUp;
        float width = 0.025F;
        for (int segment = 0; segment < segments; segment++) {
            // Each segment fills 0.64 of its angular slot; with 40 segments, the slot is 0.157 rad
            // and about 0.10 rad is drawn.
            float a0 = rotation + 6.2831855F * segment / segments;
            float a1 = rotation + 6.2831855F * (segment + 0.64F) / segments;
            Vec3 radial0 = axisX.m_82490_(Mth.m_14089_(a0)).m_82549_(axisY.m_82490_(Mth.m_14031_(a0)));
            Vec3 radial1 = axisX.m_82490_(Mth.m_14089_(a1)).m_82549_(axisY.m_82490_(Mth.m_14031_(a1)));
            // The band is 0.05 thick, centred on the radius.
            Vec3 outer0 = center.m_82549_(radial0.m_82490_(radius + width));
            Vec3 inner0 = center.m_82549_(radial0.m_82490_(radius - width));
            Vec3 outer1 = center.m_82549_(radial1.m_82490_(radius + width));
            Vec3 inner1 = center.m_82549_(radial1.m_82490_(radius - width));
            // The test uses the ring centre, so the whole ring is shown or hidden together.
            if (!crosshairSafe(minecraft, center.m_82549_(entityPosition), localFirstPerson)) {
                continue;
            }
            coloredQuad(consumer, matrix, normal, outer0, outer1, inner1, inner0,
                    segment % 5 == 0 ? PALE_JADE : color, alpha, basis.cameraLook);
        }
    }

    /**
     * Draws a flat strip from start to end that is turned toward the viewer.
     */
    private static void emitRibbon(
            Vec3 start,
            Vec3 end,
            Vec3 cameraLook,
            float halfWidth,
            int color,
            int alpha,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        Vec3 line = end.m_82546_(start);
        // A zero-length or fully transparent ribbon emits nothing.
        if (line.m_82556_() < 1.0E-8D || alpha <= 0) {
            return;
        }
        // The width axis is perpendicular to both the line and the view; when they are parallel,
        // the cross product vanishes and world up is used.
        Vec3 width = line.m_82537_(cameraLook);
        if (width.m_82556_() < 1.0E-8D) {
            width = new Vec3(0.0D, 1.0D, 0.0D);
        }
        // Scaled to the half-width, so the strip is twice halfWidth wide.
        width = width.m_82541_().m_82490_(halfWidth);
        coloredQuad(consumer, matrix, normal,
                start.m_82546_(width), end.m_82546_(width),
                end.m_82549_(width), start.m_82549_(width),
                color, alpha, cameraLook);
    }

    /**
     * Draws a square turned 45 degrees in the plane of right and up, with half-diagonal radius.
     */
    private static void emitBillboardDiamond(
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float radius,
            int color,
            int alpha,
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal
    ) {
        if (alpha <= 0 || radius <= 0.0F) {
            return;
        }
        // The corners go top, right, bottom, left, and the normal is right × up.
        coloredQuad(consumer, matrix, normal,
                center.m_82549_(up.m_82490_(radius)),
                center.m_82549_(right.m_82490_(radius)),
                center.m_82546_(up.m_82490_(radius)),
                center.m_82546_(right.m_82490_(radius)),
                color, alpha, right.m_82537_(up));
    }

    /**
     * Receives the animation fraction, which is 0 for a frozen owner, as its partial tick.
     */
    private static Basis viewBasis(Minecraft minecraft, LivingEntity owner, boolean localFirstPerson,
                                   float partialTick) {
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraLook = vector(camera.m_253058_()).m_82541_();
        Vec3 cameraUp = vector(camera.m_253028_()).m_82541_();
        // The third camera vector is negated to serve as the right axis.
        Vec3 cameraRight = vector(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
        // In first person, the field axes equal the camera axes, and the curtain (1.22 ahead, 0.58
        // down) and hand (0.68 ahead, 0.5 right, 0.4 down) are fixed relative to the camera.
        if (localFirstPerson) {
            Vec3 curtain = camera.m_90583_()
                    .m_82549_(cameraLook.m_82490_(1.22D))
                    .m_82546_(cameraUp.m_82490_(0.58D));
            Vec3 hand = camera.m_90583_()
                    .m_82549_(cameraLook.m_82490_(0.68D))
                    .m_82549_(cameraRight.m_82490_(0.5D))
                    .m_82546_(cameraUp.m_82490_(0.4D));
            return new Basis(cameraRight, cameraUp, cameraLook, cameraRight, cameraUp, cameraLook,
                    curtain, hand);
        }

        // In third person, the axes follow the owner's facing; up is right × forward, with a
        // world-up fallback when the result is degenerate.
        Vec3 forward = SpellReflectionGeometry.safeDirection(owner.m_20154_());
        Vec3 right = SpellReflectionGeometry.rightVector(forward);
        Vec3 up = right.m_82537_(forward);
        if (up.m_82556_() < 1.0E-8D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.m_82541_();
        }
        // The curtain sits 1.28 ahead of the owner position sampled at the given partial tick, and
        // 0.18 lower.
        Vec3 curtain = owner.m_20299_(partialTick)
                .m_82549_(forward.m_82490_(1.28D))
                .m_82520_(0.0D, -0.18D, 0.0D);
        Vec3 hand = SpellReflectionGeometry.handAnchor(owner);
        return new Basis(right, up, forward, cameraRight, cameraUp, cameraLook, curtain, hand);
    }

    // In first person, rejects points close to the camera that lie near the crosshair direction
    private static boolean crosshairSafe(Minecraft minecraft, Vec3 point, boolean localFirstPerson) {
        if (!localFirstPerson) {
            return true;
        }
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 offset = point.m_82546_(camera.m_90583_());
        double distance = offset.m_82553_();
        // Points 4 or more blocks away, or nearly at the camera where no direction can be formed,
        // are always kept.
        if (distance >= CROSSHAIR_GATE_DISTANCE || distance < 1.0E-5D) {
            return true;
        }
        Vec3 look = vector(camera.m_253058_()).m_82541_();
        // Compares the cosine of the angle to the look axis; a point 2 blocks straight ahead gives
        // 1.0 and is hidden, while one 30 degrees off gives about 0.87 and is kept.
        return offset.m_82490_(1.0D / distance).m_82526_(look) < CROSSHAIR_DOT;
    }

    private static int lodSegments(double distance) {
        // Under 20 blocks gives 40 segments, under 52 gives 24, and anything farther gives 14; for
        // example, 30 blocks yields 24.
        return distance < 20.0D ? 40 : distance < 52.0D ? 24 : 14;
    }

    /**
     * Blends each axis between the entity's older stored coordinate and its current one by
     * partialTick.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
    }

    private static Vec3 vector(Vector3f vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Writes four vertices with one shared normal and UVs at the texture corners, so each quad
     * maps the whole texture.
     */
    private static void coloredQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int color,
            int alpha,
            Vec3 normal
    ) {
        coloredVertex(consumer, matrix, normalMatrix, a, color, alpha, normal, 0.0F, 0.0F);
        coloredVertex(consumer, matrix, normalMatrix, b, color, alpha, normal, 1.0F, 0.0F);
        coloredVertex(consumer, matrix, normalMatrix, c, color, alpha, normal, 1.0F, 1.0F);
        coloredVertex(consumer, matrix, normalMatrix, d, color, alpha, normal, 0.0F, 1.0F);
    }

    private static void coloredVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 point,
            int color,
            int alpha,
            Vec3 normal,
            float u,
            float v
    ) {
        // A near-zero normal is replaced by world up so normalising cannot divide by zero.
        Vec3 safeNormal = normal.m_82556_() < 1.0E-8D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : normal.m_82541_();
        // The colour is split into red, green and blue bytes and alpha is clamped to 0..255; the
        // light value is a fixed packed constant, not the packedLight given to the draw override.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalMatrix, (float) safeNormal.f_82479_, (float) safeNormal.f_82480_,
                        (float) safeNormal.f_82481_)
                .m_5752_();
    }

    /**
     * Blends each channel separately with progress clamped to 0..1; halfway between JADE and
     * PALE_JADE, red goes from 117 and 217 to 167.
     */
    private static int lerpColor(int from, int to, float progress) {
        float t = Mth.m_14036_(progress, 0.0F, 1.0F);
        int r = Math.round(Mth.m_14179_(t, from >> 16 & 0xFF, to >> 16 & 0xFF));
        int g = Math.round(Mth.m_14179_(t, from >> 8 & 0xFF, to >> 8 & 0xFF));
        int b = Math.round(Mth.m_14179_(t, from & 0xFF, to & 0xFF));
        return (r << 16) | (g << 8) | b;
    }

    private static float smooth(float value) {
        // Smoothstep 3x² − 2x³ maps 0 to 0, 0.5 to 0.5 and 1 to 1; callers clamp the input to 0..1
        // first.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Spreads input bits with xor-shifts and multiplies; the unsigned shifts avoid smearing the
     * sign bit, and the multiplications wrap in 32 bits as Java defines.
     */
    private static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    // Deterministic pseudo-random value in [0, 1] derived from the given inputs
    private static float hash01(int... values) {
        // Folds each input into the running hash after multiplying it by a constant, so both the
        // values and their order change the result; callers pass seed, index and a distinct salt
        // per property.
        int hash = 0x53505246;
        for (int value : values) {
            hash = mix32(hash ^ (value * -0x61C88647));
        }
        // Keeps the low 31 bits and divides, giving a value from 0 to 1; float rounding lets the
        // largest hashes reach exactly 1.0.
        return (hash & 0x7FFFFFFF) / 2.1474836E9F;
    }

    /**
     * Requires the entity's own distance check and a frustum hit on its bounding box grown by 3.25
     * on every side, so geometry drawn away from the entity is not culled early.
     */
    @Override
    public boolean m_5523_(
            @NotNull SpellReflectionFieldEntity entity,
            @NotNull Frustum frustum,
            double cameraX,
            double cameraY,
            double cameraZ
    ) {
        return entity.m_6000_(cameraX, cameraY, cameraZ)
                && frustum.m_113029_(entity.m_20191_().m_82400_(3.25D));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull SpellReflectionFieldEntity entity) {
        return CURTAIN_TEXTURE;
    }

    /**
     * right, up and forward orient the curtain; the camera triple orients billboards, rings and
     * ribbons; the two anchors are world positions that callers shift into entity space.
     */
    private record Basis(
            Vec3 right,
            Vec3 up,
            Vec3 forward,
            Vec3 cameraRight,
            Vec3 cameraUp,
            Vec3 cameraLook,
            Vec3 curtainAnchor,
            Vec3 handAnchor
    ) {
    }
}
