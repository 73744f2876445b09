/*
 * Draws a field entity as two tilted, counter-rotating banded rings with glowing dashes, drifting
 * sparks, dust motes and a pulse after each contact. Each call first derives a Frame, which holds
 * every time-dependent size, angle and fade factor, from the field's active age and seed. It then
 * writes the ring bands into one buffer and all coloured effects into a second buffer, requested
 * only after the bands are done. All randomness comes from integer hashes of the seed, so a given
 * field looks the same whenever it reaches the same age. When the local player owns the field and
 * views it in first person, pieces close in front of the view direction are skipped.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;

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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MagneticReversalFieldRenderer extends EntityRenderer<MagneticReversalFieldEntity> {
    private static final ResourceLocation RING_TEXTURE = new ResourceLocation(
            "teldavo_cultivation",
            "textures/entity/magnetic_reversal_ring.png"
    );
    private static final ResourceLocation FX_TEXTURE = new ResourceLocation(
            "teldavo_cultivation",
            "textures/entity/magnetic_reversal_fx.png"
    );
    private static final RenderType RING_TYPE = RenderType.m_110458_(RING_TEXTURE);
    private static final RenderType ACCENT_TYPE = RenderType.m_234338_(FX_TEXTURE);

    private static final int RING_SEGMENTS = 48;
    private static final int ACCENT_DASHES = 20;
    /**
     * Vertical offset of the ring centre above the entity origin. It is applied both to the pose
     * and to the world-space position, so the crosshair tests check the same points that are
     * drawn.
     */
    private static final double RING_CENTER_Y = 0.70D;
    /**
     * Radial half-width of each band at full formation, which makes the band 0.21 wide. It shrinks
     * to 55% while the field is forming.
     */
    private static final float BAND_HALF_WIDTH = 0.105F;
    private static final float BAND_HALF_THICKNESS = 0.035F;
    /**
     * Cosine of the cone around the look direction in which nearby geometry is hidden. Cos of
     * about 19.9 degrees is 0.94, so a point straight ahead (dot 1.0) is hidden and a point 30
     * degrees off (dot about 0.87) is kept.
     */
    private static final float FIRST_PERSON_CROSSHAIR_DOT = 0.94F;
    /**
     * Only points closer than this to the camera are tested against the crosshair cone. Farther
     * pieces are always drawn.
     */
    private static final double FIRST_PERSON_GATE_DISTANCE = 4.0D;

    public MagneticReversalFieldRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            @NotNull MagneticReversalFieldEntity fieldEntity,
            float entityYaw,
            float partialTick,
            @NotNull PoseStack poseStack,
            @NotNull MultiBufferSource bufferSource,
            int packedLight
    ) {
        // The owner can be absent on this client, so every later use tolerates a null owner.
        Entity ownerEntity = fieldEntity.m_9236_().m_6815_(fieldEntity.ownerEntityId());
        // A freeze on either the field or its owner stops the in-tick animation. Position
        // interpolation below still uses the real partialTick.
        boolean visualFrozen = TimeStasisClientEffects.isEntityVisuallyFrozen(fieldEntity)
                || ownerEntity != null && TimeStasisClientEffects.isEntityVisuallyFrozen(ownerEntity);
        float animationPartialTick = visualFrozen ? 0.0F : partialTick;
        // Example: activeAge 10 with partialTick 0.4 gives a frame at age 10.4. While frozen, the
        // frame stays at age 10 on every frame of that tick.
        Frame frame = frame(fieldEntity.activeAge() + animationPartialTick, fieldEntity.visualSeed());
        // The field is invisible at the very start (formation near 0, about the first 0.05 age
        // units) and at the end of collapse (age near 30). In those cases only the inherited
        // behaviour runs.
        if (frame.formation() <= 0.001F || frame.collapse() >= 0.999F) {
            super.m_7392_(fieldEntity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // True only when the owner id matches the local player, that player is the camera entity,
        // and the check on f_91066_ holds. It turns on crosshair gating for every piece drawn
        // below.
        boolean localFirstPerson = minecraft.f_91074_ != null
                && fieldEntity.ownerEntityId() == minecraft.f_91074_.m_19879_()
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
        Vec3 position = interpolatedPosition(fieldEntity, partialTick)
                .m_82520_(0.0D, RING_CENTER_Y, 0.0D);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, RING_CENTER_Y, 0.0D);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        VertexConsumer consumer = bufferSource.m_6299_(RING_TYPE);
        // Band pass. The accent consumer is passed as null, so emitRing writes only the textured
        // bands for ring 0 and then ring 1.
        emitRing(consumer, null, matrix, normalMatrix, position, minecraft, localFirstPerson,
                frame, 0, frame.radiusA(), frame.yawA(), frame.tiltA(), frame.texturePhaseA(), packedLight);
        emitRing(consumer, null, matrix, normalMatrix, position, minecraft, localFirstPerson,
                frame, 1, frame.radiusB(), frame.yawB(), frame.tiltB(), frame.texturePhaseB(), packedLight);
        // The accent buffer is requested only after every band is written, because the request
        // ends the ring batch.
        VertexConsumer accentConsumer = bufferSource.m_6299_(ACCENT_TYPE);
        // Accent pass. The band consumer is now null, so the same two rings contribute only their
        // dashes, positioned with the same frame values.
        emitRing(null, accentConsumer, matrix, normalMatrix, position, minecraft, localFirstPerson,
                frame, 0, frame.radiusA(), frame.yawA(), frame.tiltA(), frame.texturePhaseA(), packedLight);
        emitRing(null, accentConsumer, matrix, normalMatrix, position, minecraft, localFirstPerson,
                frame, 1, frame.radiusB(), frame.yawB(), frame.tiltB(), frame.texturePhaseB(), packedLight);
        // Time since the last contact, in the same units as the frame age. Example: activeAge 12,
        // partial 0.4 and last contact at 10 give 2.4, which falls inside the 5-unit pulse window.
        float contactAge = fieldEntity.activeAge() + animationPartialTick - fieldEntity.lastContactActiveAge();
        emitFieldEffects(accentConsumer, matrix, normalMatrix, position, minecraft, localFirstPerson,
                frame, contactAge, fieldEntity.lastContactWasReflection());
        poseStack.m_85849_();

        // The inherited call runs after the pose is restored, on both the early-exit path and the
        // normal path.
        super.m_7392_(fieldEntity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Writes the coloured effects that do not follow the ring bands: six sparks, eighteen dust
     * motes and an optional contact pulse. All of them scale with one intensity value.
     */
    private static void emitFieldEffects(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 position,
            Minecraft minecraft,
            boolean localFirstPerson,
            Frame frame,
            float contactAge,
            boolean reflectedContact
    ) {
        // Example: full formation with collapse 0.5 gives an intensity of 0.5. Both the spark and
        // dust alphas scale linearly with it.
        float intensity = (1.0F - frame.collapse()) * frame.formation();
        if (intensity <= 0.005F) return;

        for (int i = 0; i < 6; i++) {
            int sparkSeed = mix32(frame.seed() ^ (i * 0x45D9F3B));
            // Each spark loops on its own hashed phase, with a period of 1/0.085, about 11.8 age
            // units. It is visible only while life is at most 0.58 of that cycle, roughly 6.8
            // units.
            float life = fractional(hash01(sparkSeed, 13) + frame.age() * 0.085F);
            if (life > 0.58F) continue;
            float theta = hash01(sparkSeed, 17) * Mth.f_14134_ + frame.age() * 0.031F;
            // The spark starts on ring A's radius at a height from -0.24 to 0.58. Angles here are
            // in the field's horizontal plane, not the tilted ring planes.
            Vec3 a = new Vec3(
                    Mth.m_14089_(theta) * frame.radiusA(),
                    -0.24D + hash01(sparkSeed, 19) * 0.82D,
                    Mth.m_14031_(theta) * frame.radiusA()
            );
            // The end point lies 0.38 to 1.10 radians further around, on ring B's radius, at a
            // height from 0.12 to 1.08.
            float nextTheta = theta + 0.38F + hash01(sparkSeed, 23) * 0.72F;
            Vec3 b = new Vec3(
                    Mth.m_14089_(nextTheta) * frame.radiusB(),
                    0.12D + hash01(sparkSeed, 29) * 0.96D,
                    Mth.m_14031_(nextTheta) * frame.radiusB()
            );
            // The bend point is the midpoint pushed up or down by up to 0.38, so each spark is
            // drawn as two straight ribbons.
            Vec3 c = a.m_82549_(b).m_82490_(0.5D)
                    .m_82520_(0.0D, signedHash(sparkSeed, 31) * 0.38D, 0.0D);
            // The alpha fades from 220 times intensity at the start of life to zero at 0.58.
            // Example: life 0.29 at intensity 1 gives 110.
            int alpha = Math.round((1.0F - life / 0.58F) * intensity * 220.0F);
            // The first half of the spark is wider (0.035) and paler, the second half narrower
            // (0.026) and bluer. Both halves use the FX texture quarter with u from 0.5 to 1 and v
            // from 0 to 0.5.
            emitFxRibbon(consumer, matrix, normalMatrix, a, c, 0.035F,
                    0xBFF9FF, alpha, 0.50F, 0.00F, 1.00F, 0.50F);
            emitFxRibbon(consumer, matrix, normalMatrix, c, b, 0.026F,
                    0x54D6FF, alpha, 0.50F, 0.00F, 1.00F, 0.50F);
        }

        for (int i = 0; i < 18; i++) {
            int dustSeed = mix32(frame.seed() ^ (i * 0x27D4EB2D));
            // Each mote orbits at its own hashed angular speed, from 0.022 to 0.047 radians per
            // age unit.
            float theta = hash01(dustSeed, 41) * Mth.f_14134_
                    + frame.age() * (0.022F + hash01(dustSeed, 43) * 0.025F);
            // Motes are scattered between radius 0.85 and 3.30 and between heights -0.48 and 1.34,
            // so they fill the space around both rings.
            float radius = 0.85F + hash01(dustSeed, 47) * 2.45F;
            Vec3 local = new Vec3(
                    Mth.m_14089_(theta) * radius,
                    -0.48D + hash01(dustSeed, 53) * 1.82D,
                    Mth.m_14031_(theta) * radius
            );
            if (!crosshairSafe(minecraft, position.m_82549_(local), localFirstPerson)) continue;
            // The radial and tangent directions are horizontal unit vectors. The mote quad has a
            // half-length len along the tangent and a half-width wid along the radial, and it
            // faces straight up.
            Vec3 radial = new Vec3(Mth.m_14089_(theta), 0.0D, Mth.m_14031_(theta));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0.0D, radial.f_82479_);
            float len = 0.08F + hash01(dustSeed, 59) * 0.15F;
            float wid = 0.035F + hash01(dustSeed, 61) * 0.055F;
            emitFxQuad(consumer, matrix, normalMatrix,
                    local.m_82546_(tangent.m_82490_(len)).m_82546_(radial.m_82490_(wid)),
                    local.m_82549_(tangent.m_82490_(len)).m_82546_(radial.m_82490_(wid)),
                    local.m_82549_(tangent.m_82490_(len)).m_82549_(radial.m_82490_(wid)),
                    local.m_82546_(tangent.m_82490_(len)).m_82549_(radial.m_82490_(wid)),
                    0xCDE9EE, Math.round(intensity * 225.0F),
                    0.00F, 0.50F, 0.50F, 1.00F, new Vec3(0.0D, 1.0D, 0.0D));
        }

        // The pulse lasts 5 age units after a contact. A negative contactAge, which puts the
        // recorded contact ahead of the current age, draws nothing.
        if (contactAge >= 0.0F && contactAge < 5.0F) {
            float progress = smooth(contactAge / 5.0F);
            float alpha = 1.0F - progress;
            // The pulse ring expands from 1.20 to 4.15 after a reflection, or to 3.65 otherwise.
            // Example: contactAge 2.5 gives progress 0.5, so a reflected pulse has radius 2.675
            // and alpha round(0.5 × 255) = 128.
            float radius = Mth.m_14179_(progress, 1.20F, reflectedContact ? 4.15F : 3.65F);
            int color = reflectedContact ? 0xF4FFFF : 0x6EDCFF;
            int pulseAlpha = Math.round(alpha * (reflectedContact ? 255.0F : 205.0F));
            int arcSegments = 40;
            for (int i = 0; i < arcSegments; i++) {
                float t0 = Mth.f_14134_ * i / arcSegments;
                float t1 = Mth.f_14134_ * (i + 1) / arcSegments;
                // Each of the 40 arc pieces spans radius minus 0.08 to radius plus 0.08, at a
                // fixed height of 0.03 above the ring centre.
                Vec3 p0 = new Vec3(Mth.m_14089_(t0) * (radius - 0.08F), 0.03D,
                        Mth.m_14031_(t0) * (radius - 0.08F));
                Vec3 p1 = new Vec3(Mth.m_14089_(t1) * (radius - 0.08F), 0.03D,
                        Mth.m_14031_(t1) * (radius - 0.08F));
                Vec3 p2 = new Vec3(Mth.m_14089_(t1) * (radius + 0.08F), 0.03D,
                        Mth.m_14031_(t1) * (radius + 0.08F));
                Vec3 p3 = new Vec3(Mth.m_14089_(t0) * (radius + 0.08F), 0.03D,
                        Mth.m_14031_(t0) * (radius + 0.08F));
                emitFxQuad(consumer, matrix, normalMatrix, p0, p1, p2, p3,
                        color, pulseAlpha, 0.50F, 0.50F, 1.00F, 1.00F,
                        new Vec3(0.0D, 1.0D, 0.0D));
            }
        }
    }

    /**
     * Writes one ring. Bands go to consumer and dashes go to accentConsumer, and a null consumer
     * skips its part. The ring's size and band thickness come from formation and collapse, and its
     * orientation from the yaw and tilt angles.
     */
    private static void emitRing(
            VertexConsumer consumer,
            VertexConsumer accentConsumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 position,
            Minecraft minecraft,
            boolean localFirstPerson,
            Frame frame,
            int ringIndex,
            float radius,
            float yawDegrees,
            float tiltDegrees,
            float texturePhase,
            int packedLight
    ) {
        float yaw = yawDegrees * Mth.f_14133_;
        float tilt = tiltDegrees * Mth.f_14133_;
        // Rotating the unit axes by tilt and then yaw gives two in-plane axes and the plane
        // normal. The rings get tilts of +38 and -38 degrees, so their planes cross.
        Vec3 xAxis = rotateRingVector(new Vec3(1.0D, 0.0D, 0.0D), tilt, yaw);
        Vec3 zAxis = rotateRingVector(new Vec3(0.0D, 0.0D, 1.0D), tilt, yaw);
        Vec3 normal = rotateRingVector(new Vec3(0.0D, 1.0D, 0.0D), tilt, yaw);
        // Example: radius 3.65 at full formation with collapse 0.5 gives a collapse factor of 0.74
        // and a ringRadius of about 2.70. At formation 0 the ring starts at 70% of its radius.
        float openSize = Mth.m_14179_(frame.formation(), 0.70F, 1.0F);
        float collapseSize = Mth.m_14179_(frame.collapse(), 1.0F, 0.48F);
        float ringRadius = radius * openSize * collapseSize;
        float bandHalfWidth = BAND_HALF_WIDTH * Mth.m_14179_(frame.formation(), 0.55F, 1.0F);
        float bandHalfThickness = BAND_HALF_THICKNESS
                * Mth.m_14179_(frame.formation(), 0.45F, 1.0F);

        // Each segment emits four faces: top, bottom, outer wall and inner wall. Bottom and inner
        // use reversed winding and negated normals. A null consumer skips that part of the ring.
        for (int i = 0; consumer != null && i < RING_SEGMENTS; i++) {
            // Collapse removes segments in hashed order. A segment disappears once collapse
            // exceeds its fixed hash, so at collapse 0.5 about half are gone, and because collapse
            // only rises with age, a missing segment does not return.
            if (hash01(frame.seed(), ringIndex, i, 101) < frame.collapse()) continue;
            float a0 = Mth.f_14134_ * i / RING_SEGMENTS;
            float a1 = Mth.f_14134_ * (i + 1) / RING_SEGMENTS;
            // The centre angle of the slice is used both for the crosshair test and as the normal
            // of the outer and inner walls.
            float center = (a0 + a1) * 0.5F;
            Vec3 radial0 = radial(xAxis, zAxis, a0);
            Vec3 radial1 = radial(xAxis, zAxis, a1);
            Vec3 centerRadial = radial(xAxis, zAxis, center);
            Vec3 slicePosition = position.m_82549_(centerRadial.m_82490_(ringRadius));
            if (!crosshairSafe(minecraft, slicePosition, localFirstPerson)) continue;

            Vec3 outer0 = radial0.m_82490_(ringRadius + bandHalfWidth);
            Vec3 inner0 = radial0.m_82490_(ringRadius - bandHalfWidth);
            Vec3 outer1 = radial1.m_82490_(ringRadius + bandHalfWidth);
            Vec3 inner1 = radial1.m_82490_(ringRadius - bandHalfWidth);
            Vec3 top = normal.m_82490_(bandHalfThickness);
            Vec3 bottom = normal.m_82490_(-bandHalfThickness);
            // Texture u runs once around the ring, shifted by the frame's texture phase. Example:
            // phase 0.3 and i = 0 give u from 0.3 to about 0.321.
            float u0 = texturePhase + i / (float) RING_SEGMENTS;
            float u1 = texturePhase + (i + 1) / (float) RING_SEGMENTS;

            texturedQuad(consumer, matrix, normalMatrix,
                    outer0.m_82549_(top), outer1.m_82549_(top), inner1.m_82549_(top), inner0.m_82549_(top),
                    u0, 0.0F, u1, 1.0F, packedLight, normal);
            // The bottom and outer faces swap v0 and v1, which mirrors the texture vertically on
            // those faces.
            texturedQuad(consumer, matrix, normalMatrix,
                    inner0.m_82549_(bottom), inner1.m_82549_(bottom), outer1.m_82549_(bottom), outer0.m_82549_(bottom),
                    u0, 1.0F, u1, 0.0F, packedLight, normal.m_82490_(-1.0D));
            texturedQuad(consumer, matrix, normalMatrix,
                    outer0.m_82549_(bottom), outer1.m_82549_(bottom), outer1.m_82549_(top), outer0.m_82549_(top),
                    u0, 1.0F, u1, 0.0F, packedLight, centerRadial);
            texturedQuad(consumer, matrix, normalMatrix,
                    inner0.m_82549_(top), inner1.m_82549_(top), inner1.m_82549_(bottom), inner0.m_82549_(bottom),
                    u0, 0.0F, u1, 1.0F, packedLight, centerRadial.m_82490_(-1.0D));
        }

        // Dash alpha fades from 225 to 0 with collapse. Example: collapse 0.5 gives round(112.5) =
        // 113.
        int accentAlpha = Mth.m_14045_(Math.round((1.0F - frame.collapse()) * 225.0F), 0, 225);
        for (int i = 0; accentConsumer != null && i < ACCENT_DASHES; i++) {
            // The 20 dashes are evenly spaced at 2π/20 apart and rotate with texturePhase.
            // Example: i = 5 with phase 0 sits at π/2.
            float theta = Mth.f_14134_ * i / ACCENT_DASHES + texturePhase * Mth.f_14134_;
            Vec3 radial = radial(xAxis, zAxis, theta);
            Vec3 tangent = tangent(xAxis, zAxis, theta);
            Vec3 dashPosition = position.m_82549_(radial.m_82490_(ringRadius));
            if (!crosshairSafe(minecraft, dashPosition, localFirstPerson)) continue;
            // Dash half-length ranges from 0.075 to 0.160 and half-width from 0.018 to 0.030. Both
            // are hashed per ring and per dash, so they stay stable from frame to frame.
            float dashLength = 0.075F + hash01(frame.seed(), ringIndex, i, 131) * 0.085F;
            float dashWidth = 0.018F + hash01(frame.seed(), ringIndex, i, 137) * 0.012F;
            // The dash centre sits 0.012 beyond the band's top surface, so the dash quad does not
            // lie in the same plane as the band.
            Vec3 c = radial.m_82490_(ringRadius).m_82549_(normal.m_82490_(bandHalfThickness + 0.012F));
            Vec3 tangentHalf = tangent.m_82490_(dashLength);
            Vec3 radialHalf = radial.m_82490_(dashWidth);
            // Every fourth dash (i = 0, 4, 8, 12, 16, five of the twenty) uses the pale colour.
            int dashColor = (i & 3) == 0 ? 0xF4FFFF : 0x6EDCFF;
            coloredQuad(accentConsumer, matrix, normalMatrix,
                    c.m_82546_(tangentHalf).m_82546_(radialHalf),
                    c.m_82549_(tangentHalf).m_82546_(radialHalf),
                    c.m_82549_(tangentHalf).m_82549_(radialHalf),
                    c.m_82546_(tangentHalf).m_82549_(radialHalf),
                    dashColor, accentAlpha,
                    normal);
        }
    }

    /**
     * Derives every animated quantity from a clamped age and the seed. Formation eases in over age
     * 0 to 3 and collapse eases in over age 26 to 30. Example: age 1.5 gives formation 0.5, and
     * age 28 gives collapse 0.5.
     */
    static Frame frame(float age, int seed) {
        float safeAge = Math.max(0.0F, age);
        float phase = hash01(seed, 17) * Mth.f_14134_;
        float formation = smooth(Mth.m_14036_(safeAge / 3.0F, 0.0F, 1.0F));
        float collapse = smooth(Mth.m_14036_((safeAge - 26.0F) / 4.0F, 0.0F, 1.0F));
        // Both radii oscillate between 3.37 and 3.93 in opposite phase. When ring A is at its
        // widest, ring B is at its narrowest.
        float radiusA = 3.65F + 0.28F * Mth.m_14031_(safeAge * 0.43F + phase);
        float radiusB = 3.65F + 0.28F * Mth.m_14031_(safeAge * 0.43F + phase + 3.1415927F);
        // The rings turn in opposite directions at 8.5 and 9.25 degrees per age unit, each from a
        // hashed starting yaw.
        float yawA = safeAge * 8.5F + hash01(seed, 23) * 360.0F;
        float yawB = -safeAge * 9.25F + hash01(seed, 29) * 360.0F;
        float textureA = fractional(hash01(seed, 31) + safeAge * 0.026F);
        float textureB = fractional(hash01(seed, 37) - safeAge * 0.029F);
        // A shared hashed offset of up to ±1.5 degrees tilts both rings the same way, keeping them
        // symmetric about the horizontal.
        float tiltOffset = (hash01(seed, 41) - 0.5F) * 3.0F;
        // A zero seed is replaced by a fixed nonzero constant in the returned frame. The phase,
        // yaw, texture and tilt values above still use the original seed.
        return new Frame(safeAge, formation, collapse, radiusA, radiusB, yawA, yawB,
                38.0F + tiltOffset, -38.0F + tiltOffset, textureA, textureB,
                seed == 0 ? 0x4D475256 : seed);
    }

    private static Vec3 rotateRingVector(Vec3 vector, float tilt, float yaw) {
        // The order matters: tilt is applied before yaw, so the tilted plane is then spun about
        // the field's vertical.
        return vector.m_82496_(tilt).m_82524_(yaw);
    }

    private static Vec3 radial(Vec3 xAxis, Vec3 zAxis, float angle) {
        // The in-plane direction at the given angle, x·cos + z·sin. It has unit length because
        // both axes are unit vectors and perpendicular to each other.
        return xAxis.m_82490_(Mth.m_14089_(angle))
                .m_82549_(zAxis.m_82490_(Mth.m_14031_(angle)));
    }

    private static Vec3 tangent(Vec3 xAxis, Vec3 zAxis, float angle) {
        // The derivative of radial at the same angle. It is perpendicular to radial within the
        // ring plane and points toward increasing angle.
        return xAxis.m_82490_(-Mth.m_14031_(angle))
                .m_82549_(zAxis.m_82490_(Mth.m_14089_(angle)));
    }

    /**
     * Returns false only in local first person, for a point nearer than 4 to the camera and inside
     * the 0.94 cosine cone of the look direction. Points at the camera itself are always kept,
     * which also avoids dividing by zero.
     */
    private static boolean crosshairSafe(Minecraft minecraft, Vec3 point, boolean localFirstPerson) {
        if (!localFirstPerson) return true;
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        Vec3 offset = point.m_82546_(cameraPosition);
        double distance = offset.m_82553_();
        if (distance >= FIRST_PERSON_GATE_DISTANCE || distance < 0.00001D) return true;
        Vec3 look = new Vec3(camera.m_253058_().x(), camera.m_253058_().y(), camera.m_253058_().z())
                .m_82541_();
        return offset.m_82490_(1.0D / distance).m_82526_(look) < FIRST_PERSON_CROSSHAIR_DOT;
    }

    private static Vec3 interpolatedPosition(MagneticReversalFieldEntity entity, float partialTick) {
        // Interpolates by partialTick between f_19790_, f_19791_, f_19792_ and the three
        // coordinate getters. The result matches the smoothing of the drawn pose, so crosshair
        // tests land on what is seen.
        return new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
    }

    private static void texturedQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 p0,
            Vec3 p1,
            Vec3 p2,
            Vec3 p3,
            float u0,
            float v0,
            float u1,
            float v1,
            int packedLight,
            Vec3 normal
    ) {
        // The corners take UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1) in order, so callers flip the
        // texture by swapping the v arguments.
        texturedVertex(consumer, matrix, normalMatrix, p0, u0, v0, packedLight, normal);
        texturedVertex(consumer, matrix, normalMatrix, p1, u1, v0, packedLight, normal);
        texturedVertex(consumer, matrix, normalMatrix, p2, u1, v1, packedLight, normal);
        texturedVertex(consumer, matrix, normalMatrix, p3, u0, v1, packedLight, normal);
    }

    private static void texturedVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 point,
            float u,
            float v,
            int packedLight,
            Vec3 normal
    ) {
        // The vertex colour is opaque white, so only the ring texture and the entity's packedLight
        // decide how the band looks.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normalMatrix, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    private static void coloredQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 p0,
            Vec3 p1,
            Vec3 p2,
            Vec3 p3,
            int color,
            int alpha,
            Vec3 normal
    ) {
        // Dashes use the FX texture quarter with u and v from 0 to 0.5.
        coloredVertex(consumer, matrix, normalMatrix, p0, color, alpha, normal, 0.00F, 0.00F);
        coloredVertex(consumer, matrix, normalMatrix, p1, color, alpha, normal, 0.50F, 0.00F);
        coloredVertex(consumer, matrix, normalMatrix, p2, color, alpha, normal, 0.50F, 0.50F);
        coloredVertex(consumer, matrix, normalMatrix, p3, color, alpha, normal, 0.00F, 0.50F);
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
        // Uses a fixed light value instead of the entity's packedLight, so every effect and dash
        // vertex gets the same lighting wherever the field stands.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalMatrix, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    private static void emitFxRibbon(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 from,
            Vec3 to,
            float width,
            int color,
            int alpha,
            float u0,
            float v0,
            float u1,
            float v1
    ) {
        Vec3 direction = to.m_82546_(from);
        // Zero-length segments have no usable direction, and fully faded ones would draw nothing,
        // so both are skipped.
        if (direction.m_82556_() < 0.00000001D || alpha <= 0) return;
        // The side vector is perpendicular to the segment and to the vertical. A vertical segment
        // makes it vanish, and the x axis is used as a fallback.
        Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.00000001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        // Width is a half-width: the ribbon spans width on each side of the line from from to to.
        side = side.m_82541_().m_82490_(width);
        emitFxQuad(consumer, matrix, normalMatrix,
                from.m_82546_(side), to.m_82546_(side), to.m_82549_(side), from.m_82549_(side),
                color, alpha, u0, v0, u1, v1, side.m_82537_(direction).m_82541_());
    }

    private static void emitFxQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            Vec3 p0,
            Vec3 p1,
            Vec3 p2,
            Vec3 p3,
            int color,
            int alpha,
            float u0,
            float v0,
            float u1,
            float v1,
            Vec3 normal
    ) {
        coloredVertex(consumer, matrix, normalMatrix, p0, color, alpha, normal, u0, v0);
        coloredVertex(consumer, matrix, normalMatrix, p1, color, alpha, normal, u1, v0);
        coloredVertex(consumer, matrix, normalMatrix, p2, color, alpha, normal, u1, v1);
        coloredVertex(consumer, matrix, normalMatrix, p3, color, alpha, normal, u0, v1);
    }

    private static float signedHash(int... values) {
        // Maps the [0,1] hash to [-1,1]. Example: 0.25 becomes -0.5.
        return hash01(values) * 2.0F - 1.0F;
    }

    private static float smooth(float t) {
        // Smoothstep, meant for t between 0 and 1. Example: 0.25 gives 0.15625 and 0.5 gives 0.5.
        // Callers clamp or bound t before calling.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float fractional(float value) {
        // Wraps into [0,1), also for negative values. Example: -0.25 becomes 0.75, which is how
        // ring B's texture phase keeps running backwards.
        return value - (float) Mth.m_14143_(value);
    }

    private static int mix32(int value) {
        // Xor-shifts and multiplies so that nearby inputs give unrelated outputs. The result is
        // deterministic, so the same input always gives the same bits.
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    private static float hash01(int... values) {
        // Folds the values in the given order, so (seed, 17) and (17, seed) give different
        // results. Clearing the sign bit and dividing yields a value from 0 to 1 inclusive.
        int hash = 0x4D475256;
        for (int value : values)
            hash = mix32(hash ^ (value * 0x9E3779B9));
        return (hash & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
    }

    @Override
    public boolean m_5523_(
            @NotNull MagneticReversalFieldEntity fieldEntity,
            @NotNull Frustum frustum,
            double cameraX,
            double cameraY,
            double cameraZ
    ) {
        // The 4.35 inflation covers the widest drawn piece: the reflected pulse reaches 4.15 +
        // 0.08 = 4.23, beyond ring bands of at most 3.93 + 0.105.
        return fieldEntity.m_6000_(cameraX, cameraY, cameraZ)
                && frustum.m_113029_(fieldEntity.m_20191_().m_82400_(4.35D));
    }

    @Override
    public @NotNull ResourceLocation m_5478_(
            @NotNull MagneticReversalFieldEntity fieldEntity
    ) {
        return RING_TEXTURE;
    }

    /**
     * A snapshot of one animation moment. Formation and collapse lie in [0,1], yaw and tilt are in
     * degrees, the texture phases lie in [0,1), and seed is never zero.
     */
    record Frame(
            float age,
            float formation,
            float collapse,
            float radiusA,
            float radiusB,
            float yawA,
            float yawB,
            float tiltA,
            float tiltB,
            float texturePhaseA,
            float texturePhaseB,
            int seed
    ) {
    }
}
