/*
 * Draws a spirit altar entirely from generated quads. Each call first reads the entity into a
 * Frame snapshot of ages, stage fractions and flashes, and picks a level of detail from the
 * squared camera distance. It then runs the same geometry code twice, once writing only to the
 * STONE_TEXTURE buffer and once only to the JADE_TEXTURE buffer. All shapes (rings, prisms,
 * frustums, discs, pearls, lines) go through quad, triangle and vertex, so those helpers are the
 * one place colour, light, UV and normal are written. Heights are set as fully built values and
 * mapped through mapBaseY or mapUpperY, so the model grows with its rise stages and sinks while
 * release progresses.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.visual.SpiritAltarVisualContract;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class SpiritAltarRenderer extends EntityRenderer<SpiritAltarEntity> {
    public SpiritAltarRenderer(final EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            @NotNull final SpiritAltarEntity altar,
            final float entityYaw,
            final float partialTick,
            @NotNull final PoseStack pose,
            @NotNull final MultiBufferSource buffers,
            final int packedLight
    ) {
        // The squared distance from the camera to the altar sets the level of detail; every
        // emitter below reads its segment counts and feature flags from lod.
        final Minecraft minecraft = Minecraft.m_91087_();
        final Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        final double distanceSqr = camera.m_82557_(altar.m_20182_());
        final SpiritAltarVisualContract.Lod lod = SpiritAltarVisualContract.lodForDistanceSqr(distanceSqr);
        // A CULLED level returns before the pose is touched and before the base-class call, so
        // nothing is drawn for this altar at all.
        if (lod == SpiritAltarVisualContract.Lod.CULLED) {
            return;
        }

        // A visually frozen altar animates with a zero partial tick, so every stage, flash and
        // rotation holds at its last whole-tick value. The unchanged partialTick is still passed
        // to the base-class call.
        final float animationPartial = TimeStasisClientEffects.isEntityVisuallyFrozen(altar)
                ? 0.0F
                : partialTick;
        // One Frame is built per call and shared by both passes and the pulse ring, so all parts
        // read the same ages and fractions.
        final Frame frame = frame(altar, animationPartial);
        // The offset runs from the altar to the camera, so a positive y means the camera is above
        // the altar's position. The horizontal test compares against 2.2 squared, and the height
        // window is 0.30 to 3.05.
        final Vec3 cameraOffset = camera.m_82546_(altar.m_20182_());
        // In first person close above the altar, the tall parts would block the view.
        final boolean firstPersonNear = minecraft.f_91066_.m_92176_().m_90612_()
                && cameraOffset.m_165925_() <= 2.2 * 2.2
                && cameraOffset.f_82480_ >= 0.30
                && cameraOffset.f_82480_ <= 3.05;

        // Paired with pose.m_85849_ on both return paths below; the hit-shake translation is
        // applied between the two calls.
        pose.m_85836_();
        // Shake only while hitFlash is positive, which frame() allows for the first 6 ticks after
        // a hit on an ACTIVE altar.
        if (frame.hitFlash() > 0.0F) {
            // Including hitSequence gives consecutive hits different wobble phases, and frame.age
            // keeps the wobble moving while the flash lasts.
            final float phase = altar.hitSequence() * 1.731F + frame.age() * 2.6F;
            // The hit amount sets the strength: an amount of 10 gives 0.5, and the clamp keeps the
            // factor between 0.25 and 1. With hitFlash 0.5 that makes strength 0.25. The
            // translation pushes the model away from lastHitDirection by up to 0.05 horizontally
            // and 0.018 vertically, plus a 0.018 sideways wobble.
            final float strength = Mth.m_14036_(altar.lastHitAmount() / 20.0F, 0.25F, 1.0F)
                    * frame.hitFlash();
            final Vec3 direction = altar.lastHitDirection();
            pose.m_85837_(
                    -direction.f_82479_ * 0.05F * strength + Mth.m_14031_(phase) * 0.018F * strength,
                    -direction.f_82480_ * 0.018F * strength,
                    -direction.f_82481_ * 0.05F * strength
                            + Mth.m_14089_(phase * 1.27F) * 0.018F * strength
            );
        }
        // Both matrices are read after the translation, so the shake reaches every vertex emitted
        // below.
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        final Matrix3f normal = pose.m_85850_().m_252943_();

        // A destroyed altar skips the whole altar model and draws only the shards and broken arcs,
        // through the JADE_TEXTURE buffer. It draws nothing when the first-person camera is close,
        // but it still reaches the base-class call.
        if (frame.reason() == SpiritAltarEntity.ReleaseReason.DESTROYED) {
            if (!firstPersonNear) {
                emitDestroyed(
                        buffers.m_6299_(RenderType.m_234338_(SpiritAltarVisualContract.JADE_TEXTURE)),
                        matrix,
                        normal,
                        frame,
                        lod.segments()
                );
            }
            pose.m_85849_();
            super.m_7392_(altar, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }

        // emitAltar runs twice with one consumer null each time. vertex() returns early for a null
        // consumer, so the first pass writes only stone parts and the second only glow parts,
        // while the geometry maths runs both times.
        final VertexConsumer solid = buffers.m_6299_(
                RenderType.m_110458_(SpiritAltarVisualContract.STONE_TEXTURE)
        );
        emitAltar(solid, null, matrix, normal, frame, lod, packedLight, firstPersonNear);
        final VertexConsumer glow = buffers.m_6299_(
                RenderType.m_234338_(SpiritAltarVisualContract.JADE_TEXTURE)
        );
        emitAltar(null, glow, matrix, normal, frame, lod, packedLight, firstPersonNear);

        // The expanding pulse ring is drawn only while the frame has an active pulse;
        // pulseProgress is -1 otherwise.
        if (frame.reason() == SpiritAltarEntity.ReleaseReason.ACTIVE && frame.pulseProgress() >= 0.0F) {
            // The eased pulse progress widens the ring from 0.45 to 8.0. At progress 0.5, smooth
            // gives 0.5, so the radius is 4.225 and the alpha is round(0.5 * 210) = 105. The 8.0
            // limit is what the wider bounds in the visibility check must cover.
            final float radius = Mth.m_14179_(smooth(frame.pulseProgress()), 0.45F, 8.0F);
            emitRing(
                    glow,
                    matrix,
                    normal,
                    radius,
                    0.10F,
                    0.025F,
                    0.0F,
                    Math.max(24, lod.segments() * 2),
                    0xE5FFE9,
                    Math.round((1.0F - frame.pulseProgress()) * 210.0F)
            );
        }

        pose.m_85849_();
        super.m_7392_(altar, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Turns the entity's tick counters into eased fractions. Only the clock that is currently
     * running gets the partial tick: activeAge while ACTIVE, releaseAge otherwise.
     */
    private static Frame frame(final SpiritAltarEntity altar, final float partialTick) {
        final SpiritAltarEntity.ReleaseReason reason = altar.releaseReason();
        final float activeAge = altar.activeAge()
                + (reason == SpiritAltarEntity.ReleaseReason.ACTIVE ? partialTick : 0.0F);
        final float releaseAge = altar.releaseAge()
                + (reason == SpiritAltarEntity.ReleaseReason.ACTIVE ? 0.0F : partialTick);
        // The reveals are staggered over the active age: the sigil from tick 0 to 40, the base
        // from 4 to 20, the pillars from 10 to 34 and the rings from 20 to 40. At age 12, baseRise
        // is smooth(0.5) = 0.5, while pillarRise is smooth(2/24) ≈ 0.020, so the pillars only just
        // begin.
        final float sigilReveal = smooth(Mth.m_14036_(activeAge / 40.0F, 0.0F, 1.0F));
        final float baseRise = smooth(Mth.m_14036_((activeAge - 4.0F) / 16.0F, 0.0F, 1.0F));
        final float pillarRise = smooth(Mth.m_14036_((activeAge - 10.0F) / 24.0F, 0.0F, 1.0F));
        final float ringReveal = smooth(Mth.m_14036_((activeAge - 20.0F) / 20.0F, 0.0F, 1.0F));
        // Release progress stays zero while ACTIVE. The lifetime is floored at 1, so a zero or
        // negative lifetime cannot divide by zero or flip the sign.
        final float releaseProgress = reason == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? 0.0F
                : smooth(Mth.m_14036_(
                        releaseAge / Math.max(1.0F, altar.releaseLifetimeTicks()),
                        0.0F,
                        1.0F
                ));

        // A hit fades out linearly over 6 ticks: hitAge 1.5 gives a flash of 0.75. A negative
        // hitAge, meaning a hit stamp ahead of the current age, gives no flash.
        final float hitAge = activeAge - altar.lastHitActiveAge();
        final float hitFlash = reason == SpiritAltarEntity.ReleaseReason.ACTIVE
                && hitAge >= 0.0F
                && hitAge < 6.0F
                ? 1.0F - hitAge / 6.0F
                : 0.0F;
        // A pulse lasts 14 ticks, so pulseAge 7 gives progress 0.5. Outside that window the value
        // is -1, and render and pulseFlash both test for that.
        final float pulseAge = activeAge - altar.lastPulseActiveAge();
        final float pulseProgress = reason == SpiritAltarEntity.ReleaseReason.ACTIVE
                && pulseAge >= 0.0F
                && pulseAge <= 14.0F
                ? pulseAge / 14.0F
                : -1.0F;
        // The flash is gone after the first 43% of the pulse: progress 0.215 scales to 0.5, smooth
        // gives 0.5, so the flash is 0.5. No pulse gives 0.
        final float pulseFlash = pulseProgress < 0.0F
                ? 0.0F
                : 1.0F - smooth(Mth.m_14036_(pulseProgress / 0.43F, 0.0F, 1.0F));

        // The field order must match the Frame record. The first field is the active age with its
        // interpolation, and every emitter reads it as frame.age().
        return new Frame(
                activeAge,
                releaseProgress,
                sigilReveal,
                baseRise,
                pillarRise,
                ringReveal,
                altar.healthFraction(),
                hitFlash,
                pulseProgress,
                pulseFlash,
                altar.lastBeneficiaryCount(),
                altar.visualSeed(),
                reason
        );
    }

    /**
     * Emits either the solid stone pass (when {@code solid} is set) or the glowing pass (when {@code glow} is set);
     * calls with a null consumer are skipped per vertex.
     */
    private static void emitAltar(
            final VertexConsumer solid,
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame,
            final SpiritAltarVisualContract.Lod lod,
            final int packedLight,
            final boolean firstPersonNear
    ) {
        // Once the altar is released, everything shrinks toward 2% of full size. At full progress
        // the alpha below is round(255 * 0.02) = 5, so released parts fade almost completely but
        // never reach zero scale.
        final float terminalScale = frame.reason() == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? 1.0F
                : Math.max(0.02F, 1.0F - frame.releaseProgress());
        // An EXPIRED altar sinks up to 0.72 as release completes; any other released reason that
        // reaches this method sinks up to 0.34.
        final float sink = frame.reason() == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? 0.0F
                : frame.reason() == SpiritAltarEntity.ReleaseReason.EXPIRED
                ? frame.releaseProgress() * 0.72F
                : frame.releaseProgress() * 0.34F;
        final int alpha = Math.round(255.0F * terminalScale);
        // The breath factor is a slow ±1.8% swell. The seed shifts its phase, so neighbouring
        // altars do not breathe in step.
        final float breath = 1.0F + Mth.m_14031_(frame.age() * 0.100F + frame.seed() * 0.001F) * 0.018F;

        // The ground sigil fades between active ages 38 and 50 and is never drawn once the altar
        // is released.
        final float sigilFade = frame.reason() == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? 1.0F - smooth(Mth.m_14036_((frame.age() - 38.0F) / 12.0F, 0.0F, 1.0F))
                : 0.0F;
        if (sigilFade > 0.01F) {
            // The sigil grows with sigilReveal from radius 0.28 to 2.05, while its rotation
            // follows the age.
            final float radius = Mth.m_14179_(frame.sigilReveal(), 0.28F, 2.05F);
            emitGroundSigil(glow, matrix, normal, radius, frame.age() * 0.018F, Math.round(255.0F * sigilFade), lod);
        }

        // Nothing above the ground sigil is drawn until the base stage passes 0.01. Because the
        // pillar and ring stages start later, this also covers them early in the rise.
        final float baseStage = frame.baseRise() * terminalScale;
        if (baseStage <= 0.01F) {
            return;
        }
        // The terrace top is the plinth's fully built top at 0.84 passed through the same mapping
        // as the plinth, so the pedestal, pillars, arrays and pearl all stand on the current
        // terrace. At base stage 0.5 with no sink it sits at 0.0.
        final float terraceTop = mapBaseY(
                0.84F,
                baseStage,
                sink
        );
        // The base ring takes -sink, and emitBaseRing adds it to its own 0.02, so the ring drops
        // with the altar as it sinks instead of staying at ground level.
        emitBaseRing(glow, matrix, normal, -sink, frame.age() * 0.0072F, Math.round(alpha * baseStage), lod.segments());
        emitPlinth(solid, glow, matrix, normal, baseStage, sink, alpha, packedLight, lod);
        if (lod.terraceBagua()) {
            emitTerraceInlay(glow, matrix, normal, terraceTop, Math.round(alpha * baseStage), lod.segments());
        }
        // The balustrade posts reach about 1.2 blocks when fully built, so they are left out along
        // with the other tall parts when the first-person camera is close.
        if (!firstPersonNear) {
            emitBalustrade(solid, glow, matrix, normal, baseStage, sink, alpha, packedLight, lod.segments());
        }

        final float pillarStage = frame.pillarRise() * terminalScale;
        // The pearl bob ranges from 0 to 0.075 above its rest height.
        final float bob = 0.075F * (0.5F + 0.5F * Mth.m_14031_(frame.age() * 0.095F));
        // Beneficiaries count up to 48: 12 beneficiaries give a boost of 1.06 and 48 or more give
        // 1.24. The boost enlarges the pulse swell and brightens the pulse halo.
        final float beneficiaryBoost = 1.0F + Math.min(48, frame.beneficiaryCount()) / 48.0F * 0.24F;
        // At full pulse flash with 48 beneficiaries the pearl swells to breath × 1.3224; with no
        // pulse only the breath factor applies.
        final float swell = breath * (1.0F + frame.pulseFlash() * 0.26F * beneficiaryBoost);
        // mapUpperY measures from the terrace, so the pearl rests 0.96 plus the bob above the
        // terrace at full pillar stage, and half of that at stage 0.5.
        final float pearlCenter = mapUpperY(
                1.8F + bob,
                terraceTop,
                pillarStage
        );
        final float pearlRadius = 0.27F * pillarStage * swell;

        // The pedestal, pillars, pearl and qi strands appear together once the pillar stage passes
        // 0.01, and all are hidden when the first-person camera is close.
        if (!firstPersonNear && pillarStage > 0.01F) {
            emitLotusPedestal(solid, glow, matrix, normal, terraceTop, pillarStage, alpha, packedLight, lod);
            emitPillars(solid, glow, matrix, normal, terraceTop, pillarStage, bob, alpha, packedLight, lod);
            if (lod.qiMotes()) {
                emitInternalQiMotes(glow, matrix, normal, frame, terraceTop, pillarStage, alpha);
            }

            // The outer pearl uses 8 bands blending deep green at the bottom to pale jade at the
            // top. The inner core uses 6 bands at a radius of 0.115, drawn at a higher alpha.
            emitPearl(glow, matrix, normal, 0.0F, pearlCenter, 0.0F,
                    pearlRadius, Math.round(alpha * 0.80F), 8, 0x2E9E6C, 0xE5FFE9);
            emitPearl(glow, matrix, normal, 0.0F, pearlCenter, 0.0F,
                    0.115F * pillarStage * swell, Math.round(alpha * 0.95F),
                    6, 0xE5FFE9, 0xE5FFE9);
            // The gold ring radius 0.3024 is 1.12 times the 0.27 pearl radius, and it sits 0.92
            // pearl radii below the pearl centre, both scaled by pillar stage. Swell and breath do
            // not change it.
            emitRing(glow, matrix, normal, 0.30240002F * pillarStage, 0.020F,
                    pearlCenter - 0.27F * pillarStage * 0.92F, 0.0F,
                    Math.max(12, lod.segments()), 0xFFF0A3, Math.round(alpha * 0.34F));
            emitQiConvergence(glow, matrix, normal, frame, pearlCenter, pillarStage, alpha, lod);

            if (frame.pulseFlash() > 0.0F) {
                // The halo widens from 0.34 to 1.12 as the pulse flash fades, at 62% of the way
                // from the terrace to the pearl. With flash 1 and boost 1.24 the alpha works out
                // to 285, which vertex() clamps to 255.
                final float haloRadius = Mth.m_14179_(1.0F - frame.pulseFlash(), 0.34F, 1.12F);
                emitRing(glow, matrix, normal, haloRadius, 0.055F,
                        Mth.m_14179_(0.62F, terraceTop, pearlCenter),
                        frame.age() * 0.080F, Math.max(24, lod.segments()), 0xE5FFE9,
                        Math.round(230.0F * frame.pulseFlash() * beneficiaryBoost));
            }
            // During a hit, a pale shell is drawn just outside the pearl, 0.035 plus up to 0.045
            // larger, and fades with the flash.
            if (frame.hitFlash() > 0.0F) {
                emitPearl(glow, matrix, normal, 0.0F, pearlCenter, 0.0F,
                        pearlRadius + 0.035F + frame.hitFlash() * 0.045F,
                        Math.round(205.0F * frame.hitFlash()), 8, 0xE5FFE9, 0xE5FFE9);
            }
        }

        final float ringStage = frame.ringReveal() * terminalScale;
        if (!firstPersonNear && ringStage > 0.01F) {
            // When health is at or below one half, the array alpha flickers between 0.62 and 1.0
            // of its value with the age; above that it holds at 0.90. The colour switches from
            // gold to red at the same threshold.
            final int ringAlpha = Math.round(alpha * frame.ringReveal()
                    * (frame.healthFraction() <= 0.5F
                    ? 0.62F + 0.38F * Math.abs(Mth.m_14031_(frame.age() * 0.420F))
                    : 0.90F));
            final int ringColor = frame.healthFraction() <= 0.5F ? 0xFF3028 : 0xF1C75B;
            emitArrays(
                    glow,
                    matrix,
                    normal,
                    terraceTop,
                    ringStage,
                    frame.age() * 0.035F,
                    -frame.age() * 0.024F + 0.37F,
                    ringColor,
                    ringAlpha,
                    lod
            );
        }

        // Cracks need a pillar stage above 0.20 and health below 0.999, so a full-health altar
        // shows none. The pearl radius is floored at 0.01 so the crack lines keep a size.
        if (!firstPersonNear && pillarStage > 0.20F
                && frame.healthFraction() < 0.999F) {
            emitCracks(
                    glow,
                    matrix,
                    normal,
                    frame,
                    pearlCenter,
                    Math.max(0.01F, pearlRadius),
                    alpha
            );
        }
    }

    /**
     * Ground seal shown while the altar forms. It has two gold rings, a rotated square of four
     * plates inside the inner ring, trigrams when the level of detail allows glyphs, and a taiji
     * disc in the centre, all slightly above y = 0.
     */
    private static void emitGroundSigil(
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float radius,
            final float rotation,
            final int alpha,
            final SpiritAltarVisualContract.Lod lod
    ) {
        final float y = 0.02F;
        final int segments = Math.max(16, lod.segments());
        emitRing(glow, matrix, normal, radius, 0.026F, y, 0.0F, segments, 0xF1C75B,
                Math.round(alpha * 0.88F));
        emitRing(glow, matrix, normal, radius * 0.84F, 0.016F, y, 0.0F, segments, 0x9A6A20,
                Math.round(alpha * 0.72F));

        // Each of the four plates sits `side` away from the centre and spans ±side along its
        // tangent, so together they close into a square. Their angles are 45° plus multiples of
        // 90°, so the square turns with the sigil.
        final float side = radius * 0.84F * Mth.m_14116_(2.0F) * 0.5F;
        for (int index = 0; index < 4; index++) {
            final float angle = rotation + 0.7853982F + index * 1.5707964F;
            emitRingPlate(glow, matrix, normal, angle, side, -side, side,
                    -0.016F, 0.016F, y, y + 0.006F, 0x7DFFB0,
                    Math.round(alpha * 0.78F), 0xF000F0);
        }

        if (lod.arrayGlyphs()) {
            for (int index = 0; index < SpiritAltarVisualContract.trigramCount(); index++) {
                // The trigrams turn the opposite way to the square, through -rotation, and are
                // spaced an eighth of a turn apart, starting a quarter turn in.
                final float angle = -rotation + index * 6.2831855F / 8.0F + 1.5707964F;
                emitTrigram(glow, matrix, normal, angle, radius * 0.66F,
                        SpiritAltarVisualContract.trigram(index), y, y + 0.005F,
                        0xF1C75B, Math.round(alpha * 0.85F), 0.30F, 0.034F, 0.058F);
            }
        }

        // The taiji radius follows the sigil at 0.52 × radius / 2.05, clamped between 0.20 and 1.
        // At the full radius of 2.05 it is 0.52. It spins 1.6 times faster than the square.
        emitTaiji(glow, matrix, normal, 0.0F, 0.0F,
                0.52F * Mth.m_14036_(radius / 2.05F, 0.20F, 1.0F), y + 0.008F,
                rotation * 1.60F + 0.7853982F,
                0xFFF0A3, 0x2E9E6C, 255,
                Math.max(12, segments));
    }

    /**
     * Ring band at the altar's foot: gold rings at radii 1.30 and 1.16 with 12 rotating plates
     * between them at 1.23. The caller passes a negated sink, so `y` goes down as the altar sinks.
     */
    private static void emitBaseRing(
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float sink,
            final float rotation,
            final int alpha,
            final int segments
    ) {
        final float y = 0.02F + sink;
        emitRing(glow, matrix, normal, 1.30F, 0.020F, y, 0.0F,
                Math.max(16, segments), 0xF1C75B, Math.round(alpha * 0.62F));
        emitRing(glow, matrix, normal, 1.16F, 0.012F, y, 0.0F,
                Math.max(16, segments), 0x9A6A20, Math.round(alpha * 0.48F));
        for (int index = 0; index < 12; index++) {
            final float angle = rotation + index * 6.2831855F / 12.0F;
            emitRingPlate(glow, matrix, normal, angle, 1.23F,
                    -0.016F, 0.016F, -0.075F, 0.075F, y, y + 0.004F,
                    0xF1C75B, Math.round(alpha * 0.55F), 0xF000F0);
        }
    }

    /**
     * Builds the plinth from five stacked octagonal tiers, read from parallel arrays indexed by
     * tier. The loop runs over y0.length, so radii0, radii1, y1 and colors must keep the same
     * length. Each tier runs from y0 to y1 between radii radii0 and radii1, and
     * SpiritAltarVisualContract decides which tiers get a top cap.
     */
    private static void emitPlinth(
            final VertexConsumer solid,
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float stage,
            final float sink,
            final int alpha,
            final int light,
            final SpiritAltarVisualContract.Lod lod
    ) {
        final float[] radii0 = {1.060F, 1.060F, 0.860F, 0.880F, 1.000F};
        final float[] radii1 = {1.060F, 0.940F, 0.860F, 1.000F, 1.000F};
        final float[] y0 = {0.00F, 0.14F, 0.26F, 0.56F, 0.70F};
        final float[] y1 = {0.14F, 0.26F, 0.56F, 0.70F, 0.84F};
        final int[] colors = {0x5A7367, 0x8AA795, 0x5A7367, 0x8AA795, 0xC2D6C6};
        for (int tier = 0; tier < y0.length; tier++) {
            emitOctagonalFrustum(
                    solid,
                    matrix,
                    normal,
                    0.0F,
                    0.0F,
                    radii0[tier],
                    radii1[tier],
                    mapBaseY(y0[tier], stage, sink),
                    mapBaseY(y1[tier], stage, sink),
                    colors[tier],
                    alpha,
                    light,
                    SpiritAltarVisualContract.plinthTierCapsTop(tier)
            );
        }

        // The decorative rings mark tier joints at fully built heights 0.14, 0.70 and 0.844; the
        // last sits 0.004 above the 0.84 terrace so it shows on the top surface.
        emitRing(glow, matrix, normal, 1.0639999F, 0.016F, mapBaseY(0.14F, stage, sink),
                0.0F, lod.segments(), 0x9A6A20, Math.round(alpha * 0.80F));
        emitRing(glow, matrix, normal, 1.004F, 0.020F, mapBaseY(0.70F, stage, sink),
                0.0F, lod.segments(), 0xF1C75B, Math.round(alpha * 0.82F));
        emitRing(glow, matrix, normal, 0.945F, 0.022F, mapBaseY(0.844F, stage, sink),
                0.0F, lod.segments(), 0x9A6A20, Math.round(alpha * 0.85F));

        // The waist is the tier from 0.26 to 0.56 with radius 0.86. The meander band is centred at
        // 0.410, and the green rings at ±0.104 frame it.
        final float waistMid = 0.410F;
        if (lod.waistMeander()) {
            final float centerY = mapBaseY(waistMid, stage, sink);
            // The meander height is 0.150 × stage, so the band shrinks vertically during the rise
            // in the same proportion as mapBaseY scales heights.
            final float verticalScale = 0.150F * stage;
            for (int face = 0; face < 8; face++) {
                // Octagon vertices lie at π/8 plus multiples of π/4, so adding two π/8 offsets
                // points each meander at the middle of a face. The radius 0.870 sits just outside
                // the 0.86 waist.
                final float angle = face * 6.2831855F / 8.0F + 0.3926991F + 0.3926991F;
                for (int cell = 0; cell < 2; cell++) {
                    // Two cells starting at u0 -0.262 and 0, each 0.262 wide, cover -0.262 to
                    // 0.262 along the face tangent.
                    final float u0 = -0.262F + cell * 0.262F;
                    emitMeanderCell(
                            glow, matrix, normal, angle, 0.870F, centerY,
                            u0, 0.262F, verticalScale, 0.026F,
                            0x7DFFB0, Math.round(alpha * 0.92F)
                    );
                }
            }
        }
        emitRing(glow, matrix, normal, 0.86800003F, 0.012F, mapBaseY(waistMid + 0.104F, stage, sink),
                0.0F, lod.segments(), 0x2E9E6C, Math.round(alpha * 0.85F));
        emitRing(glow, matrix, normal, 0.86800003F, 0.012F, mapBaseY(waistMid - 0.104F, stage, sink),
                0.0F, lod.segments(), 0x2E9E6C, Math.round(alpha * 0.85F));
        // Thin red lines at 0.276 and 0.544 sit just inside the waist tier's ends at 0.26 and
        // 0.56.
        emitRing(glow, matrix, normal, 0.866F, 0.007F, mapBaseY(0.276F, stage, sink),
                0.0F, lod.segments(), 0xC4452F, Math.round(alpha * 0.70F));
        emitRing(glow, matrix, normal, 0.866F, 0.007F, mapBaseY(0.544F, stage, sink),
                0.0F, lod.segments(), 0xC4452F, Math.round(alpha * 0.70F));
    }

    /**
     * Terrace top decoration: two rings at radii 0.90 and 0.54, with the trigrams laid on radius
     * 0.730 between them.
     */
    private static void emitTerraceInlay(
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float y,
            final int alpha,
            final int segments
    ) {
        final float inlayY = y + 0.005F;
        emitRing(glow, matrix, normal, 0.90F, 0.016F, inlayY, 0.0F, segments, 0x9A6A20, Math.round(alpha * 0.72F));
        emitRing(glow, matrix, normal, 0.54F, 0.014F, inlayY, 0.0F, segments, 0x9A6A20, Math.round(alpha * 0.64F));
        for (int index = 0; index < SpiritAltarVisualContract.trigramCount(); index++) {
            final float angle = index * 6.2831855F / 8.0F + 1.5707964F;
            emitTrigram(
                    glow, matrix, normal, angle, 0.730F,
                    SpiritAltarVisualContract.trigram(index), inlayY, inlayY + 0.012F,
                    0xF1C75B, Math.round(alpha * 0.94F), 0.260F, 0.036F, 0.062F
            );
        }
    }

    /**
     * Low wall around the terrace edge, from radius 0.915 to 1.000 and from 0.84 to 0.955 fully
     * built. Four posts stand in the wall, each a shaft, a wider cap block, a pointed octagonal
     * finial whose top radius 0 leaves no cap, and a gold collar.
     */
    private static void emitBalustrade(
            final VertexConsumer solid,
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float stage,
            final float sink,
            final int alpha,
            final int light,
            final int segments
    ) {
        final float y0 = mapBaseY(0.840F, stage, sink);
        final float y1 = mapBaseY(0.955F, stage, sink);
        emitRingWall(solid, matrix, normal, 1.000F, 0.915F, y0, y1, 0x8AA795, alpha, light);
        emitRing(glow, matrix, normal, 0.958F, 0.030F, mapBaseY(0.95799994F, stage, sink),
                0.0F, segments, 0x9A6A20, Math.round(alpha * 0.62F));
        for (int index = 0; index < 4; index++) {
            // The posts sit at π/8 plus multiples of a quarter turn, at radius 0.955, inside the
            // wall's thickness.
            final float angle = 0.3926991F + index * 1.5707964F;
            final float px = Mth.m_14089_(angle) * 0.955F;
            final float pz = Mth.m_14031_(angle) * 0.955F;
            emitBox(solid, matrix, normal, px - 0.072F, y0, pz - 0.072F,
                    px + 0.072F, mapBaseY(1.085F, stage, sink), pz + 0.072F,
                    0xC2D6C6, alpha, light);
            emitBox(solid, matrix, normal, px - 0.092F,
                    mapBaseY(1.085F, stage, sink), pz - 0.092F,
                    px + 0.092F, mapBaseY(1.135F, stage, sink), pz + 0.092F,
                    0x8AA795, alpha, light);
            emitOctagonalFrustum(solid, matrix, normal, px, pz, 0.070F, 0.0F,
                    mapBaseY(1.135F, stage, sink),
                    mapBaseY(1.2149999F, stage, sink),
                    0xC2D6C6, alpha, light, false);
            emitRingAt(glow, matrix, normal, px, pz, 0.082F, 0.014F,
                    mapBaseY(1.0899999F, stage, sink), 0.0F, 12,
                    0xF1C75B, Math.round(alpha * 0.72F));
        }
    }

    /**
     * Pedestal under the pearl: three octagonal frustums from the terrace up to 1.100 fully built,
     * eight petals spreading from radius 0.176 at 1.086 to 0.400 at 1.400, and a glowing disc and
     * ring across the petal tops.
     */
    private static void emitLotusPedestal(
            final VertexConsumer solid,
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float terraceTop,
            final float stage,
            final int alpha,
            final int light,
            final SpiritAltarVisualContract.Lod lod
    ) {
        // The bottom frustum starts at terraceTop itself, which equals mapUpperY(0.84, …), so the
        // pedestal is joined to the terrace at every stage.
        emitOctagonalFrustum(solid, matrix, normal, 0.0F, 0.0F, 0.340F, 0.2924F,
                terraceTop, mapUpperY(0.9F, terraceTop, stage),
                0x8AA795, alpha, light, false);
        emitOctagonalFrustum(solid, matrix, normal, 0.0F, 0.0F, 0.260F, 0.260F,
                mapUpperY(0.9F, terraceTop, stage),
                mapUpperY(0.980F, terraceTop, stage), 0x5A7367, alpha, light, false);
        emitOctagonalFrustum(solid, matrix, normal, 0.0F, 0.0F, 0.260F, 0.220F,
                mapUpperY(0.980F, terraceTop, stage),
                mapUpperY(1.100F, terraceTop, stage), 0x8AA795, alpha, light, true);
        emitRing(glow, matrix, normal, 0.26799998F, 0.012F, mapUpperY(0.96000004F, terraceTop, stage),
                0.0F, lod.segments(), 0x2E9E6C, Math.round(alpha * 0.70F));

        for (int index = 0; index < 8; index++) {
            final float angle = index * 6.2831855F / 8.0F + 0.3926991F;
            emitPetal(solid, matrix, normal, angle, 0.176F,
                    mapUpperY(1.086F, terraceTop, stage), 0.400F,
                    mapUpperY(1.400F, terraceTop, stage), 0.190F,
                    0xC2D6C6, alpha, light);
            if (lod.lotusVeins()) {
                // The veins run slightly inside the petal, from 1.110 to 1.392 and out to 0.376,
                // so they sit on the petal surface rather than past its tip.
                emitPetalVein(glow, matrix, normal, angle, 0.176F,
                        mapUpperY(1.110F, terraceTop, stage), 0.37600002F,
                        mapUpperY(1.392F, terraceTop, stage), 0.020F,
                        0x7DFFB0, Math.round(alpha * 0.78F));
            }
        }
        emitRing(glow, matrix, normal, 0.235F, 0.026F, mapUpperY(1.408F, terraceTop, stage),
                0.0F, lod.segments(), 0xFFF0A3, Math.round(alpha * 0.90F));
        // The disc at 1.405 lies just under the ring at 1.408, so the ring stays visible over the
        // disc.
        emitDisc(glow, matrix, normal, 0.0F, 0.0F, 0.210F,
                mapUpperY(1.405F, terraceTop, stage), 0x2E9E6C,
                Math.round(alpha * 0.55F), 16, 0.0F, 6.2831855F);
    }

    /**
     * Four corner pillars at 45° plus multiples of 90°, 0.760 from the centre. Each has a two-part
     * shaft, optional spiral glow and cloud boards, a flared capital with a gold collar, and a
     * small bobbing pearl above.
     */
    private static void emitPillars(
            final VertexConsumer solid,
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float terraceTop,
            final float stage,
            final float bob,
            final int alpha,
            final int light,
            final SpiritAltarVisualContract.Lod lod
    ) {
        for (int corner = 0; corner < 4; corner++) {
            final float angle = 0.7853982F + corner * 1.5707964F;
            final float px = Mth.m_14089_(angle) * 0.760F;
            final float pz = Mth.m_14031_(angle) * 0.760F;
            emitOctagonalFrustum(solid, matrix, normal, px, pz, 0.145F, 0.115F,
                    terraceTop, mapUpperY(0.895F, terraceTop, stage), 0x8AA795,
                    alpha, light, false);
            emitOctagonalFrustum(solid, matrix, normal, px, pz, 0.115F, 0.098F,
                    mapUpperY(0.895F, terraceTop, stage),
                    mapUpperY(1.520F, terraceTop, stage), 0xC2D6C6,
                    alpha, light, false);

            if (lod.pillarSpirals()) {
                for (int step = 0; step < 8; step++) {
                    // Eight arcs climb from 0.940 to 1.060 fully built as t goes from 0 to 1. Each
                    // is 2.20 radians long and starts 4.40 × t further round, and its radius
                    // narrows from 0.125 to 0.108, 0.010 outside the taper of the upper shaft.
                    final float t = step / 7.0F;
                    final float canonicalY = 0.940F + t * 0.120000064F;
                    final float radius = (0.115F + (0.098F - 0.115F) * t) + 0.010F;
                    final float start = angle + t * 4.40F;
                    emitRingArcAt(glow, matrix, normal, px, pz, radius, 0.015F,
                            mapUpperY(canonicalY, terraceTop, stage),
                            start, start + 2.20F, 8,
                            0x2E9E6C, Math.round(alpha * 0.52F));
                }
            }
            // The two boards face opposite ways, a quarter turn and three quarter turns from the
            // pillar's own angle, so they stick out sideways across the pillar rather than toward
            // the altar centre.
            if (lod.cloudBoards()) {
                emitCloudBoard(solid, glow, matrix, normal, px, pz,
                        angle + 1.5707964F, mapUpperY(1.220F, terraceTop, stage),
                        stage, alpha, light);
                emitCloudBoard(solid, glow, matrix, normal, px, pz,
                        angle + 1.5707964F + 3.1415927F,
                        mapUpperY(1.220F, terraceTop, stage), stage, alpha, light);
            }

            emitOctagonalFrustum(solid, matrix, normal, px, pz, 0.118F, 0.165F,
                    mapUpperY(1.520F, terraceTop, stage),
                    mapUpperY(1.5649999F, terraceTop, stage), 0x8AA795,
                    alpha, light, false);
            emitOctagonalFrustum(solid, matrix, normal, px, pz, 0.165F, 0.1419F,
                    mapUpperY(1.5649999F, terraceTop, stage),
                    mapUpperY(1.600F, terraceTop, stage), 0xC2D6C6,
                    alpha, light, true);
            emitRingAt(glow, matrix, normal, px, pz, 0.171F, 0.018F,
                    mapUpperY(1.5649999F, terraceTop, stage), 0.0F, 16,
                    0xF1C75B, Math.round(alpha * 0.82F));

            // Even corners get green-to-pale pearls and odd corners brown-to-cream ones, so
            // diagonal pillars match.
            final int low = corner % 2 == 0 ? 0x2E9E6C : 0x9A6A20;
            final int high = corner % 2 == 0 ? 0xE5FFE9 : 0xFFF0A3;
            // The corner pearls bob at 60% of the main pearl's bob, and their size scales with
            // stage.
            emitPearl(glow, matrix, normal, px,
                    mapUpperY(1.700F + bob * 0.6F, terraceTop, stage),
                    pz, 0.075F * stage, Math.round(alpha * 0.90F),
                    6,
                    low, high);
        }
    }

    /**
     * Cloud-shaped bracket of five stone bars plus one glowing edge strip. Bars are laid out in a
     * local frame: the first two numbers run along `angle` away from the pillar centre, and the
     * last two are vertical offsets scaled by verticalScale.
     */
    private static void emitCloudBoard(
            final VertexConsumer solid,
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float px,
            final float pz,
            final float angle,
            final float y,
            final float verticalScale,
            final int alpha,
            final int light
    ) {
        final float[][] bars = {
                {0.030F, 0.250F, -0.036F, 0.036F},
                {0.185F, 0.310F, 0.036F, 0.112F},
                {0.140F, 0.250F, 0.112F, 0.156F},
                {0.185F, 0.286F, -0.112F, -0.036F},
                {0.140F, 0.230F, -0.156F, -0.112F}
        };
        for (final float[] bar : bars) {
            // Rotating the footprint back by a quarter turn makes its tangential u axis point
            // along `angle`, so bar[0] and bar[1] measure distance out from the pillar and the
            // ±0.030 v range is the board's thickness.
            final float[][] foot = orientedFootprint(
                    px, pz, angle - 1.5707964F,
                    bar[0], bar[1], -0.030F, 0.030F
            );
            emitPrism(solid, matrix, normal, foot,
                    y + bar[2] * verticalScale,
                    y + bar[3] * verticalScale,
                    0x8AA795, alpha, light);
        }
        final float[][] edge = orientedFootprint(
                px, pz, angle - 1.5707964F,
                0.040F, 0.300F, -0.008F, 0.008F
        );
        emitPrism(glow, matrix, normal, edge,
                y + 0.036F * verticalScale,
                y + 0.048F * verticalScale,
                0x7DFFB0, Math.round(alpha * 0.88F), 0xF000F0);
    }

    /**
     * Two rotating glyph arrays over the altar: an inner pair of rings at 1.100 with trigrams on
     * radius 1.5 between them, and an outer pair at 1.620 with 12 cloud glyphs on radius 2.0.
     * Their radii and glyph sizes scale with stage, so the arrays spread outward as they appear,
     * and the two turn in opposite directions.
     */
    private static void emitArrays(
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float terraceTop,
            final float stage,
            final float innerRotation,
            final float outerRotation,
            final int color,
            final int alpha,
            final SpiritAltarVisualContract.Lod lod
    ) {
        final float innerY = mapUpperY(1.100F, terraceTop, stage);
        final float outerY = mapUpperY(1.620F, terraceTop, stage);
        emitRing(glow, matrix, normal, 1.395F * stage, 0.026F, innerY, 0.0F,
                lod.segments(), color, Math.round(alpha * 0.78F));
        emitRing(glow, matrix, normal, 1.605F * stage, 0.026F, innerY, 0.0F,
                lod.segments(), color, Math.round(alpha * 0.78F));
        emitRing(glow, matrix, normal, 1.880F * stage, 0.024F, outerY, 0.0F,
                lod.segments(), color, Math.round(alpha * 0.72F));
        emitRing(glow, matrix, normal, 2.120F * stage, 0.024F, outerY, 0.0F,
                lod.segments(), color, Math.round(alpha * 0.72F));
        // At levels of detail without glyphs only the four bare rings are drawn.
        if (!lod.arrayGlyphs()) {
            return;
        }

        for (int index = 0; index < SpiritAltarVisualContract.trigramCount(); index++) {
            final float angle = innerRotation + index * 6.2831855F / 8.0F + 1.5707964F;
            emitTrigram(glow, matrix, normal, angle, 1.500F * stage,
                    SpiritAltarVisualContract.trigram(index),
                    innerY - 0.008F * stage, innerY + 0.008F * stage,
                    color, Math.round(alpha * 0.94F), 0.300F * stage,
                    0.036F * stage, 0.062F * stage);
        }
        for (int index = 0; index < 12; index++) {
            final float angle = outerRotation + index * 6.2831855F / 12.0F;
            emitCloudGlyph(glow, matrix, normal, angle, 2.000F * stage,
                    outerY - 0.008F * stage, outerY + 0.008F * stage,
                    color, Math.round(alpha * 0.90F), 1.350F * stage);
        }
    }

    /**
     * Ten small cubes spiral up through the pillar space, in two strands half a turn apart.
     */
    private static void emitInternalQiMotes(
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame,
            final float terraceTop,
            final float stage,
            final int alpha
    ) {
        for (int index = 0; index < 10; index++) {
            // Each mote's phase advances 0.013 per tick and wraps, so it climbs from the terrace
            // to the pearl in about 77 ticks and starts again at the bottom. The index/10 offset
            // keeps the ten motes evenly spaced along the climb.
            final float t = fractional(index / 10.0F + frame.age() * 0.013F);
            final int strand = index % 2;
            final float angle = t * 6.2831855F * 1.60F + strand * 3.1415927F
                    + frame.age() * 0.013F * 6.2831855F * 0.35F;
            // The radius shrinks from 0.68 at the bottom to 0.06 at the top. At t = 0.5 it is 0.62
            // × 0.5^0.85 + 0.06 ≈ 0.404, and the height is 1.32 fully built.
            final float radius = 0.620F * (float) Math.pow(1.0F - t, 0.85D) + 0.060F;
            final float canonicalY = 0.940F + t * 0.760F;
            final float y = mapUpperY(canonicalY, terraceTop, stage);
            // Motes grow from 0.013 to 0.025 half-size and brighten from 0.30 to 0.92 of alpha as
            // they rise.
            final float size = (0.013F + t * 0.012F) * stage;
            final float x = Mth.m_14089_(angle) * radius;
            final float z = Mth.m_14031_(angle) * radius;
            emitBox(glow, matrix, normal, x - size, y - size, z - size,
                    x + size, y + size, z + size,
                    strand == 0 ? 0xE5FFE9 : 0xFFF0A3,
                    Math.round(alpha * (0.30F + 0.62F * t)), 0xF000F0);
        }
    }

    /**
     * Spiral ribbons of qi drawn in from the ground to the pearl. NEAR uses 3 strands of 48
     * segments with 8 motes each, MEDIUM uses 2 strands of 28 with 4, and any other level uses one
     * strand of 14 with none.
     */
    private static void emitQiConvergence(
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame,
            final float pearlCenter,
            final float stage,
            final int alpha,
            final SpiritAltarVisualContract.Lod lod
    ) {
        final int strands = lod == SpiritAltarVisualContract.Lod.NEAR ? 3
                : lod == SpiritAltarVisualContract.Lod.MEDIUM ? 2 : 1;
        final int segments = lod == SpiritAltarVisualContract.Lod.NEAR ? 48
                : lod == SpiritAltarVisualContract.Lod.MEDIUM ? 28 : 14;
        final int motes = lod == SpiritAltarVisualContract.Lod.NEAR ? 8
                : lod == SpiritAltarVisualContract.Lod.MEDIUM ? 4 : 0;
        for (int strand = 0; strand < strands; strand++) {
            for (int index = 0; index < segments; index++) {
                // Each segment joins neighbouring points on the strand's curve, at t0 and t0 +
                // 1/segments, both from convergencePoint.
                final float t0 = index / (float) segments;
                final float t1 = (index + 1.0F) / segments;
                final float[] start = convergencePoint(
                        frame, strand, strands, t0, pearlCenter
                );
                final float[] end = convergencePoint(
                        frame, strand, strands, t1, pearlCenter
                );
                // Shorten each segment slightly so neighbouring ribbon pieces leave small gaps.
                final float[] a = lerpPoint(start, end, 0.08F);
                final float[] b = lerpPoint(start, end, 0.92F);
                final float dx = b[0] - a[0];
                final float dz = b[2] - a[2];
                final float length = Mth.m_14116_(dx * dx + dz * dz);
                // Only horizontal length is measured, because the flat ribbon's width is set
                // sideways in the x-z plane. A segment with almost no horizontal run is skipped,
                // since dividing by its length would blow up.
                if (length < 1.0E-5F) {
                    continue;
                }
                // The ribbon widens from 0.020 at the outer end to 0.030 near the pearl, scaled by
                // stage.
                final float width = (0.020F + 0.010F * t0) * stage;
                final float ox = -dz / length * width;
                final float oz = dx / length * width;
                // A brightness wave runs along each strand: the index term shifts the phase per
                // segment, and the strand term offsets each strand. With pulse between 0.36 and
                // 1.0, ribbon alpha ranges from about 0.25 to 0.39 of alpha × stage.
                final float pulse = 0.68F + 0.32F * Mth.m_14031_(
                        frame.age() * 0.160F - index * 0.620F + strand
                );
                final int ribbonAlpha = Math.round(
                        alpha * stage * (42.0F + 58.0F * Math.max(0.0F, pulse)) / 255.0F
                );
                final int color = strand == 1 ? 0xF1C75B : 0x7DFFB0;
                // A flat horizontal quad and an upright quad are built on the same centre line, so
                // the ribbon has visible area from above and from the side; each is double sided.
                final float[] h0 = {a[0] + ox, a[1], a[2] + oz};
                final float[] h1 = {b[0] + ox, b[1], b[2] + oz};
                final float[] h2 = {b[0] - ox, b[1], b[2] - oz};
                final float[] h3 = {a[0] - ox, a[1], a[2] - oz};
                emitDoubleSidedQuad(glow, matrix, normal, h0, h1, h2, h3,
                        color, ribbonAlpha, 0.0F, 1.0F, 0.0F);

                final float vertical = width * 0.72F;
                final float[] v0 = {a[0], a[1] - vertical, a[2]};
                final float[] v1 = {b[0], b[1] - vertical, b[2]};
                final float[] v2 = {b[0], b[1] + vertical, b[2]};
                final float[] v3 = {a[0], a[1] + vertical, a[2]};
                emitDoubleSidedQuad(glow, matrix, normal, v0, v1, v2, v3,
                        color, Math.round(ribbonAlpha * 0.88F),
                        1.0F, 0.0F, 0.0F);
            }

            for (int mote = 0; mote < motes; mote++) {
                // Motes are spread every third segment, offset by two per strand. On NEAR, strand
                // 0 puts its 8 motes at t = 0, 3/48, … 21/48, all on the outer part of the spiral.
                final float t = ((mote * 3 + strand * 2) % segments) / (float) segments;
                final float[] point = convergencePoint(
                        frame, strand, strands, t, pearlCenter
                );
                final float size = (0.014F + 0.005F * (mote % 2)) * stage;
                emitBox(glow, matrix, normal, point[0] - size, point[1] - size,
                        point[2] - size, point[0] + size, point[1] + size,
                        point[2] + size, 0xE5FFE9,
                        Math.round(alpha * stage * 0.59F), 0xF000F0);
            }
        }
    }

    /** Point on a spiral strand that winds inward from the ground towards the pearl as {@code t} goes from 0 to 1. */
    private static float[] convergencePoint(
            final Frame frame,
            final int strand,
            final int strands,
            final float t,
            final float pearlCenter
    ) {
        // Strands are spread evenly around the circle, each winding 2.35 turns from t = 0 to 1,
        // and all rotate with the age.
        final float angle = strand * 6.2831855F / strands
                + t * 6.2831855F * 2.35F
                + frame.age() * 0.026F;
        // The radius shrinks from 2.975 at t = 0 to 0.055 at t = 1; at t = 0.5 it is 2.92 ×
        // 0.5^0.8 + 0.055 ≈ 1.73.
        final float radius = 2.92F * (float) Math.pow(1.0F - t, 0.80D) + 0.055F;
        // Height rises from 0.18 to 0.06 below the pearl centre, plus a two-wave ripple of up to
        // 0.045 that dies out toward the pearl.
        final float y = 0.18F + t * (pearlCenter - 0.24F)
                + Mth.m_14031_(t * 6.2831855F * 2.0F + strand) * 0.045F * (1.0F - t);
        return new float[] {
                Mth.m_14089_(angle) * radius,
                y,
                Mth.m_14031_(angle) * radius
        };
    }

    /**
     * Component-wise blend of two three-element points, used to trim each ribbon segment to its 8%
     * and 92% points.
     */
    private static float[] lerpPoint(
            final float[] from,
            final float[] to,
            final float amount
    ) {
        return new float[] {
                Mth.m_14179_(amount, from[0], to[0]),
                Mth.m_14179_(amount, from[1], to[1]),
                Mth.m_14179_(amount, from[2], to[2])
        };
    }

    /**
     * Crack lines drawn on a plane 0.004 in front of the pearl, on the +z side. Every value comes
     * from hash01 or hashSigned on the seed and branch, so the same altar shows the same cracks
     * every frame.
     */
    private static void emitCracks(
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame,
            final float centerY,
            final float radius,
            final int alpha
    ) {
        final float severity = 1.0F - frame.healthFraction();
        // More damage means more branches: health 0.4 gives a severity of 0.6, so 2 + 3 = 5
        // branches, drawn in red 0.0148 wide at 0.79 of alpha. Full-health altars never get here.
        final int branches = 2 + Math.round(severity * 5.0F);
        final int color = frame.healthFraction() <= 0.5F ? 0xFF3028 : 0xFFF2C2;
        final float bottom = centerY - radius * 0.86F;
        final float top = centerY + radius * 0.86F;
        for (int branch = 0; branch < branches; branch++) {
            // Each hash call uses its own salt (31, 37, 41, 43), so a branch's start height, x,
            // slant and drop are uncorrelated.
            final float startY = Mth.m_14179_(
                    hash01(frame.seed(), branch, 31), bottom, top
            );
            final float x0 = hashSigned(frame.seed(), branch, 37) * radius * 0.52F;
            // The end x is clamped to ±0.72 of the radius, so a crack stays on the pearl's face.
            final float x1 = Mth.m_14036_(
                    x0 + hashSigned(frame.seed(), branch, 41) * radius * 0.68F,
                    -radius * 0.72F,
                    radius * 0.72F
            );
            // Each crack runs downward by at least 0.08 plus up to one radius.
            final float y1 = startY - (0.08F + hash01(frame.seed(), branch, 43) * radius);
            emitLine(glow, matrix, normal, x0, startY, radius + 0.004F,
                    x1, y1, radius + 0.004F, 0.010F + severity * 0.008F,
                    color, Math.round(alpha * (0.55F + severity * 0.40F)));
        }
    }

    /**
     * Debris for a destroyed altar. All parts fade from alpha 230 to 0 as release progresses; at
     * progress 0.5 the alpha is 115.
     */
    private static void emitDestroyed(
            final VertexConsumer glow,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame,
            final int segments
    ) {
        final float progress = frame.releaseProgress();
        final int alpha = Math.round((1.0F - progress) * 230.0F);
        for (int index = 0; index < 14; index++) {
            // The angle, speed, start height, lift and size of each of the 14 shards are hashed
            // from the seed with separate salts, so the scatter is repeatable for a given altar.
            final float angle = 6.2831855F * hash01(frame.seed(), index, 67);
            final float speed = 0.55F + hash01(frame.seed(), index, 71) * 1.45F;
            final float x = Mth.m_14089_(angle) * speed * progress;
            final float z = Mth.m_14031_(angle) * speed * progress;
            // Height follows a throw curve: the start height, plus a hashed upward speed times
            // progress, minus 1.42 × progress². Each shard rises at first, then falls back as
            // progress nears 1.
            final float y = 0.24F + hash01(frame.seed(), index, 73) * 1.85F
                    + progress * (0.45F + hash01(frame.seed(), index, 79) * 1.35F)
                    - progress * progress * 1.42F;
            final float size = 0.055F + hash01(frame.seed(), index, 83) * 0.095F;
            emitBox(glow, matrix, normal, x - size, y - size, z - size,
                    x + size, y + size, z + size,
                    index % 3 == 0 ? 0xFFF0A3 : 0x7DFFB0, alpha, 0xF000F0);
        }

        // The broken ring uses half the LOD segments, but never fewer than 4.
        final int brokenSegments = Math.max(4, segments / 2);
        for (int segment = 0; segment < brokenSegments; segment++) {
            // Every third slot, chosen with the seed as offset, is left empty to form the gaps.
            // Java's remainder keeps the sign, but ==0 still matches multiples of three for
            // negative sums.
            if ((segment + frame.seed()) % 3 == 0) {
                continue;
            }
            // Each arc fills 72% of its slot and the whole ring turns 0.90 radians over the
            // release. Its radius grows from 1.5 to 2.35, while even arcs rise 0.65 and odd ones
            // drop 0.35 from a height of 1.1.
            final float a0 = 6.2831855F * segment / brokenSegments + progress * 0.90F;
            final float a1 = 6.2831855F * (segment + 0.72F) / brokenSegments
                    + progress * 0.90F;
            emitArcSegment(glow, matrix, normal, a0, a1, 1.5F + progress * 0.85F,
                    0.075F, 1.1F + progress * (segment % 2 == 0 ? 0.65F : -0.35F),
                    0xF1C75B, alpha);
        }
    }

    /**
     * One fret motif of five bars in a cell of the given width, spanning ±height/2 around centreY.
     * Bar columns are fractions of the width (0.06, 0.30, 0.80), so the pattern scales with the
     * cell.
     */
    private static void emitMeanderCell(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float angle,
            final float radius,
            final float centerY,
            final float u0,
            final float width,
            final float height,
            final float thick,
            final int color,
            final int alpha
    ) {
        final float half = height * 0.5F;
        final float[][] bars = {
                {u0 + width * 0.06F, u0 + width * 0.06F + thick, -half, half},
                {u0 + width * 0.06F, u0 + width * 0.80F, half - thick, half},
                {u0 + width * 0.80F - thick, u0 + width * 0.80F, -half * 0.10F, half},
                {u0 + width * 0.30F, u0 + width * 0.80F, -half * 0.10F - thick, -half * 0.10F},
                {u0 + width * 0.30F, u0 + width * 0.30F + thick, -half * 0.10F, half * 0.52F}
        };
        for (final float[] bar : bars) {
            emitFaceBar(consumer, matrix, normal, angle, radius, centerY,
                    bar[0], bar[1], bar[2], bar[3], color, alpha);
        }
    }

    /**
     * Flat bar on the vertical plane that faces outward at `angle` and `radius`. u moves along the
     * face tangent (-sin-like, cos-like components from the same angle) and v moves straight up
     * from centreY. The normal points outward along the angle, and the quad is emitted on both
     * sides.
     */
    private static void emitFaceBar(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float angle,
            final float radius,
            final float centerY,
            final float u0,
            final float u1,
            final float v0,
            final float v1,
            final int color,
            final int alpha
    ) {
        final float ca = Mth.m_14089_(angle);
        final float sa = Mth.m_14031_(angle);
        final float tx = -sa;
        final float tz = ca;
        final float[] a = {ca * radius + tx * u0, centerY + v0, sa * radius + tz * u0};
        final float[] b = {ca * radius + tx * u1, centerY + v0, sa * radius + tz * u1};
        final float[] c = {ca * radius + tx * u1, centerY + v1, sa * radius + tz * u1};
        final float[] d = {ca * radius + tx * u0, centerY + v1, sa * radius + tz * u0};
        emitDoubleSidedQuad(consumer, matrix, normal, a, b, c, d,
                color, alpha, ca, 0.0F, sa);
    }

    /** Draws a trigram whose lines are solid ({@code true}) or broken ({@code false}). */
    private static void emitTrigram(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float angle,
            final float radius,
            final boolean[] lines,
            final float y0,
            final float y1,
            final int color,
            final int alpha,
            final float span,
            final float thickness,
            final float gap
    ) {
        for (int index = 0; index < lines.length; index++) {
            // Lines are stacked radially: with three lines, index 0 is gap further out, index 1
            // sits on the radius and index 2 is gap further in.
            final float radial = (1 - index) * gap;
            if (lines[index]) {
                emitRingPlate(consumer, matrix, normal, angle, radius,
                        -span * 0.5F, span * 0.5F,
                        radial - thickness * 0.5F, radial + thickness * 0.5F,
                        y0, y1, color, alpha, 0xF000F0);
            } else {
                // A broken line is two pieces, each 38% of the span, leaving a 24% gap in the
                // middle; a span of 0.30 gives two 0.114 pieces with a 0.072 gap.
                final float half = span * 0.38F;
                emitRingPlate(consumer, matrix, normal, angle, radius,
                        -span * 0.5F, -span * 0.5F + half,
                        radial - thickness * 0.5F, radial + thickness * 0.5F,
                        y0, y1, color, alpha, 0xF000F0);
                emitRingPlate(consumer, matrix, normal, angle, radius,
                        span * 0.5F - half, span * 0.5F,
                        radial - thickness * 0.5F, radial + thickness * 0.5F,
                        y0, y1, color, alpha, 0xF000F0);
            }
        }
    }

    private static void emitCloudGlyph(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float angle,
            final float radius,
            final float y0,
            final float y1,
            final int color,
            final int alpha,
            final float scale
    ) {
        // Bars for a cloud-curl glyph, laid out in tangential u then radial v units and multiplied
        // by scale, so the glyph grows with the array stage.
        final float[][] bars = {
                {-0.105F, 0.105F, -0.014F, 0.014F},
                {0.062F, 0.105F, 0.014F, 0.058F},
                {0.020F, 0.070F, 0.058F, 0.082F},
                {-0.105F, -0.062F, -0.058F, -0.014F},
                {-0.070F, -0.020F, -0.082F, -0.058F}
        };
        for (final float[] bar : bars) {
            emitRingPlate(consumer, matrix, normal, angle, radius,
                    bar[0] * scale, bar[1] * scale,
                    bar[2] * scale, bar[3] * scale,
                    y0, y1, color, alpha, 0xF000F0);
        }
    }

    private static void emitTaiji(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float cx,
            final float cz,
            final float radius,
            final float y,
            final float rotation,
            final int lightColor,
            final int darkColor,
            final int alpha,
            final int segments
    ) {
        // Two half discs in the light and dark colours split the circle along `rotation`. Two
        // half-radius discs, centred half a radius either way along that direction, form the
        // swirl, and two small dots finish it. Each layer sits 0.002 higher than the one before,
        // so later discs draw over the layer beneath instead of fighting it for depth.
        final int halfSegments = Math.max(12, segments / 2);
        emitDisc(consumer, matrix, normal, cx, cz, radius, y, lightColor,
                alpha, halfSegments, rotation, rotation + 3.1415927F);
        emitDisc(consumer, matrix, normal, cx, cz, radius, y, darkColor,
                alpha, halfSegments, rotation + 3.1415927F, rotation + 6.2831855F);

        final float hx = Mth.m_14089_(rotation) * radius * 0.5F;
        final float hz = Mth.m_14031_(rotation) * radius * 0.5F;
        emitDisc(consumer, matrix, normal, cx + hx, cz + hz, radius * 0.5F,
                y + 0.002F, darkColor, alpha, 18, 0.0F, 6.2831855F);
        emitDisc(consumer, matrix, normal, cx - hx, cz - hz, radius * 0.5F,
                y + 0.002F, lightColor, alpha, 18, 0.0F, 6.2831855F);
        emitDisc(consumer, matrix, normal, cx + hx, cz + hz, radius * 0.20F,
                y + 0.004F, lightColor, alpha, 12, 0.0F, 6.2831855F);
        emitDisc(consumer, matrix, normal, cx - hx, cz - hz, radius * 0.20F,
                y + 0.004F, darkColor, alpha, 12, 0.0F, 6.2831855F);
    }

    /**
     * Flat kite-shaped petal from (r0, y0) out to a tip at (r1, y1). The base is 72% of the full
     * half-width, and the widest point is 55% of the way out and 62% of the way up. It is drawn as
     * three double-sided triangles with fixed up and down normals.
     */
    private static void emitPetal(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float angle,
            final float r0,
            final float y0,
            final float r1,
            final float y1,
            final float halfWidth,
            final int color,
            final int alpha,
            final int light
    ) {
        final float ca = Mth.m_14089_(angle);
        final float sa = Mth.m_14031_(angle);
        final float tx = -sa;
        final float tz = ca;
        final float rm = r0 + (r1 - r0) * 0.55F;
        final float ym = y0 + (y1 - y0) * 0.62F;
        final float[] bl = radialPoint(ca, sa, tx, tz, r0, y0, -halfWidth * 0.72F);
        final float[] br = radialPoint(ca, sa, tx, tz, r0, y0, halfWidth * 0.72F);
        final float[] ml = radialPoint(ca, sa, tx, tz, rm, ym, -halfWidth);
        final float[] mr = radialPoint(ca, sa, tx, tz, rm, ym, halfWidth);
        final float[] tip = radialPoint(ca, sa, tx, tz, r1, y1, 0.0F);
        emitDoubleSidedTriangle(consumer, matrix, normal, bl, br, mr,
                color, alpha, light);
        emitDoubleSidedTriangle(consumer, matrix, normal, bl, mr, ml,
                color, alpha, light);
        emitDoubleSidedTriangle(consumer, matrix, normal, ml, mr, tip,
                color, alpha, light);
    }

    /**
     * Thin double-sided strip along the middle of a petal, ±width across, from (r0, y0) to (r1,
     * y1).
     */
    private static void emitPetalVein(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float angle,
            final float r0,
            final float y0,
            final float r1,
            final float y1,
            final float width,
            final int color,
            final int alpha
    ) {
        final float ca = Mth.m_14089_(angle);
        final float sa = Mth.m_14031_(angle);
        final float tx = -sa;
        final float tz = ca;
        final float[] a = radialPoint(ca, sa, tx, tz, r0, y0, -width);
        final float[] b = radialPoint(ca, sa, tx, tz, r1, y1, -width);
        final float[] c = radialPoint(ca, sa, tx, tz, r1, y1, width);
        final float[] d = radialPoint(ca, sa, tx, tz, r0, y0, width);
        emitDoubleSidedQuad(consumer, matrix, normal, a, b, c, d,
                color, alpha, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Point `radius` along the direction (ca, sa), moved `tangent` along (tx, tz) at height y;
     * petals and veins use it to place corners around their centre line.
     */
    private static float[] radialPoint(
            final float ca,
            final float sa,
            final float tx,
            final float tz,
            final float radius,
            final float y,
            final float tangent
    ) {
        return new float[] {
                ca * radius + tx * tangent,
                y,
                sa * radius + tz * tangent
        };
    }

    /**
     * Faceted sphere built from latitude bands between the south and north poles, each split into
     * 8 sides. Band colours blend from lowColor to highColor by band centre: with 8 bands the
     * first uses 1/16 of the way. A radius at or below 0.001 or a non-positive alpha draws
     * nothing.
     */
    private static void emitPearl(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float cx,
            final float cy,
            final float cz,
            final float radius,
            final int alpha,
            final int bands,
            final int lowColor,
            final int highColor
    ) {
        if (radius <= 0.001F || alpha <= 0) {
            return;
        }
        final int sides = 8;
        for (int band = 0; band < bands; band++) {
            final float t0 = -1.5707964F + 3.1415927F * band / bands;
            final float t1 = -1.5707964F + 3.1415927F * (band + 1) / bands;
            final float r0 = radius * Mth.m_14089_(t0);
            final float r1 = radius * Mth.m_14089_(t1);
            final float y0 = cy + radius * Mth.m_14031_(t0);
            final float y1 = cy + radius * Mth.m_14031_(t1);
            final int bandColor = lerpRgb(lowColor, highColor,
                    (band + 0.5F) / bands);
            for (int side = 0; side < sides; side++) {
                final float a0 = side * 6.2831855F / sides;
                final float a1 = (side + 1) * 6.2831855F / sides;
                // One facet on the upper half keeps the highlight colour as a specular glint.
                final int tint = (band >= bands / 2 && side == 5) ? highColor : bandColor;
                final float[] p00 = {cx + Mth.m_14089_(a0) * r0, y0, cz + Mth.m_14031_(a0) * r0};
                final float[] p10 = {cx + Mth.m_14089_(a1) * r0, y0, cz + Mth.m_14031_(a1) * r0};
                final float[] p11 = {cx + Mth.m_14089_(a1) * r1, y1, cz + Mth.m_14031_(a1) * r1};
                final float[] p01 = {cx + Mth.m_14089_(a0) * r1, y1, cz + Mth.m_14031_(a0) * r1};
                final float mid = (a0 + a1) * 0.5F;
                // The normal points outward at the facet's middle angle with a fixed upward tilt
                // of 0.25 rather than following the latitude.
                quad(consumer, matrix, normal, p00, p10, p11, p01,
                        tint, alpha, 0xF000F0,
                        Mth.m_14089_(mid), 0.25F, Mth.m_14031_(mid));
            }
        }
    }

    /**
     * Blends two 0xRRGGBB colours channel by channel; bits above the low 24 are dropped. Halfway
     * from 0x2E9E6C to 0xE5FFE9, red is round(46 + 183 × 0.5) = 138.
     */
    private static int lerpRgb(final int from, final int to, final float amount) {
        final int red = Math.round(((from >> 16) & 0xFF)
                + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * amount);
        final int green = Math.round(((from >> 8) & 0xFF)
                + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * amount);
        final int blue = Math.round((from & 0xFF)
                + ((to & 0xFF) - (from & 0xFF)) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Octagonal wall between two radii: an outer face, an inner face with reversed corner order
     * and a negated normal, and a top face. No bottom face is emitted. The π/8 angle offset
     * matches emitOctagonalFrustum, so the wall lines up with the octagonal tiers.
     */
    private static void emitRingWall(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float outer,
            final float inner,
            final float y0,
            final float y1,
            final int color,
            final int alpha,
            final int light
    ) {
        for (int side = 0; side < 8; side++) {
            final float a0 = side * 6.2831855F / 8.0F + 0.3926991F;
            final float a1 = (side + 1) * 6.2831855F / 8.0F + 0.3926991F;
            final float[] o0 = point(a0, outer, y0);
            final float[] o1 = point(a1, outer, y0);
            final float[] o1t = point(a1, outer, y1);
            final float[] o0t = point(a0, outer, y1);
            final float[] i0 = point(a0, inner, y0);
            final float[] i1 = point(a1, inner, y0);
            final float[] i1t = point(a1, inner, y1);
            final float[] i0t = point(a0, inner, y1);
            final float mid = (a0 + a1) * 0.5F;
            quad(consumer, matrix, normal, o0, o1, o1t, o0t,
                    color, alpha, light, Mth.m_14089_(mid), 0.0F, Mth.m_14031_(mid));
            quad(consumer, matrix, normal, i1, i0, i0t, i1t,
                    color, alpha, light, -Mth.m_14089_(mid), 0.0F, -Mth.m_14031_(mid));
            quad(consumer, matrix, normal, i0t, i1t, o1t, o0t,
                    color, alpha, light, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Ring centred on the altar axis; the pulse, sigil, base, plinth and array rings all come
     * through here.
     */
    private static void emitRing(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float radius,
            final float width,
            final float y,
            final float rotation,
            final int segments,
            final int color,
            final int alpha
    ) {
        emitRingAt(consumer, matrix, normal, 0.0F, 0.0F, radius, width,
                y, rotation, segments, color, alpha);
    }

    private static void emitRingAt(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float cx,
            final float cz,
            final float radius,
            final float width,
            final float y,
            final float rotation,
            final int segments,
            final int color,
            final int alpha
    ) {
        // Each segment is one arc quad from emitArcSegmentAt, and `rotation` turns the whole ring.
        for (int segment = 0; segment < Math.max(3, segments); segment++) {
            final float a0 = rotation + 6.2831855F * segment / segments;
            final float a1 = rotation + 6.2831855F * (segment + 1) / segments;
            emitArcSegmentAt(consumer, matrix, normal, cx, cz, a0, a1,
                    radius, width, y, color, alpha);
        }
    }

    /**
     * Partial ring from angle start to end, split evenly into `segments` arc quads; the pillar
     * spirals use it.
     */
    private static void emitRingArcAt(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float cx,
            final float cz,
            final float radius,
            final float width,
            final float y,
            final float start,
            final float end,
            final int segments,
            final int color,
            final int alpha
    ) {
        for (int segment = 0; segment < segments; segment++) {
            final float a0 = Mth.m_14179_(segment / (float) segments, start, end);
            final float a1 = Mth.m_14179_((segment + 1.0F) / segments, start, end);
            emitArcSegmentAt(consumer, matrix, normal, cx, cz, a0, a1,
                    radius, width, y, color, alpha);
        }
    }

    /**
     * Arc piece centred on the altar axis; only the destroyed-altar ring fragments use it.
     */
    private static void emitArcSegment(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float a0,
            final float a1,
            final float radius,
            final float width,
            final float y,
            final int color,
            final int alpha
    ) {
        emitArcSegmentAt(consumer, matrix, normal, 0.0F, 0.0F, a0, a1,
                radius, width, y, color, alpha);
    }

    private static void emitArcSegmentAt(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float cx,
            final float cz,
            final float a0,
            final float a1,
            final float radius,
            final float width,
            final float y,
            final int color,
            final int alpha
    ) {
        // The band spans radius ± width, so its full thickness is twice width: radius 1.30 with
        // width 0.020 covers 1.28 to 1.32. The inner edge is floored at 0, so an over-wide band
        // fills in toward the centre. It always uses the 0xF000F0 light value and an upward
        // normal.
        final float inner = Math.max(0.0F, radius - width);
        final float outer = radius + width;
        quad(consumer, matrix, normal,
                pointAt(cx, cz, a0, inner, y), pointAt(cx, cz, a1, inner, y),
                pointAt(cx, cz, a1, outer, y), pointAt(cx, cz, a0, outer, y),
                color, alpha, 0xF000F0, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Triangle fan from the centre covering the angles start to end; the taiji passes π-wide
     * ranges for its halves.
     */
    private static void emitDisc(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float cx,
            final float cz,
            final float radius,
            final float y,
            final int color,
            final int alpha,
            final int segments,
            final float start,
            final float end
    ) {
        for (int segment = 0; segment < segments; segment++) {
            final float a0 = Mth.m_14179_(segment / (float) segments, start, end);
            final float a1 = Mth.m_14179_((segment + 1.0F) / segments, start, end);
            triangle(consumer, matrix, normal,
                    new float[] {cx, y, cz},
                    pointAt(cx, cz, a0, radius, y),
                    pointAt(cx, cz, a1, radius, y),
                    color, alpha, 0xF000F0, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Box whose footprint is centred `radius` out along `angle` and turned to face it, so u runs
     * around the circle and v runs outward.
     */
    private static void emitRingPlate(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float angle,
            final float radius,
            final float u0,
            final float u1,
            final float v0,
            final float v1,
            final float y0,
            final float y1,
            final int color,
            final int alpha,
            final int light
    ) {
        emitPrism(consumer, matrix, normal,
                orientedFootprint(Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius,
                        angle, u0, u1, v0, v1),
                y0, y1, color, alpha, light);
    }

    /** Rectangle footprint rotated by {@code angle}: {@code v} runs along the radial direction, {@code u} along the tangent. */
    private static float[][] orientedFootprint(
            final float cx,
            final float cz,
            final float angle,
            final float u0,
            final float u1,
            final float v0,
            final float v1
    ) {
        final float ca = Mth.m_14089_(angle);
        final float sa = Mth.m_14031_(angle);
        // Corners go round the rectangle, (u0,v0), (u1,v0), (u1,v1), (u0,v1), which emitPrism
        // needs to build side faces between consecutive corners.
        return new float[][] {
                {cx + ca * v0 - sa * u0, cz + sa * v0 + ca * u0},
                {cx + ca * v0 - sa * u1, cz + sa * v0 + ca * u1},
                {cx + ca * v1 - sa * u1, cz + sa * v1 + ca * u1},
                {cx + ca * v1 - sa * u0, cz + sa * v1 + ca * u0}
        };
    }

    /**
     * Vertical prism on a four-corner footprint given in order round its edge. The top face keeps
     * the corner order and the bottom reverses it, so the two have opposite windings.
     */
    private static void emitPrism(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[][] footprint,
            final float y0,
            final float y1,
            final int color,
            final int alpha,
            final int light
    ) {
        final float[][] bottom = new float[4][3];
        final float[][] top = new float[4][3];
        for (int index = 0; index < 4; index++) {
            bottom[index] = new float[] {
                    footprint[index][0], y0, footprint[index][1]
            };
            top[index] = new float[] {
                    footprint[index][0], y1, footprint[index][1]
            };
        }
        quad(consumer, matrix, normal, top[0], top[1], top[2], top[3],
                color, alpha, light, 0.0F, 1.0F, 0.0F);
        quad(consumer, matrix, normal, bottom[3], bottom[2], bottom[1], bottom[0],
                color, alpha, light, 0.0F, -1.0F, 0.0F);
        for (int index = 0; index < 4; index++) {
            final int next = (index + 1) % 4;
            final float dx = footprint[next][0] - footprint[index][0];
            final float dz = footprint[next][1] - footprint[index][1];
            final float length = Mth.m_14116_(dx * dx + dz * dz);
            // The side normal is the edge direction turned a quarter turn. For emitBox with x0 <
            // x1 and z0 < z1, the first side lies along z0 and gets (0, 0, -1), pointing away from
            // the box. A near-zero edge falls back to (0, 0, 1).
            final float nx = length < 1.0E-5F ? 0.0F : dz / length;
            final float nz = length < 1.0E-5F ? 1.0F : -dx / length;
            quad(consumer, matrix, normal,
                    bottom[index], bottom[next], top[next], top[index],
                    color, alpha, light, nx, 0.0F, nz);
        }
    }

    /**
     * Straight strip in the x-y plane from (x0, y0) to (x1, y1), offset ±width at right angles
     * within that plane. The z values are used only as vertex depth, and a strip with almost no
     * x-y length is skipped.
     */
    private static void emitLine(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float x0,
            final float y0,
            final float z0,
            final float x1,
            final float y1,
            final float z1,
            final float width,
            final int color,
            final int alpha
    ) {
        final float dx = x1 - x0;
        final float dy = y1 - y0;
        final float length = Mth.m_14116_(dx * dx + dy * dy);
        if (length < 1.0E-5F) {
            return;
        }
        final float ox = -dy / length * width;
        final float oy = dx / length * width;
        quad(consumer, matrix, normal,
                new float[] {x0 + ox, y0 + oy, z0},
                new float[] {x1 + ox, y1 + oy, z1},
                new float[] {x1 - ox, y1 - oy, z1},
                new float[] {x0 - ox, y0 - oy, z0},
                color, alpha, 0xF000F0, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Axis-aligned box built as a prism on its x-z rectangle.
     */
    private static void emitBox(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float x0,
            final float y0,
            final float z0,
            final float x1,
            final float y1,
            final float z1,
            final int color,
            final int alpha,
            final int light
    ) {
        emitPrism(consumer, matrix, normal,
                new float[][] {
                        {x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}
                },
                y0, y1, color, alpha, light);
    }

    /**
     * Eight-sided tapered column around (centerX, centerZ). Vertices sit at π/8 plus multiples of
     * π/4, so the face middles point along the axes and diagonals. Side normals carry a fixed
     * upward tilt of 0.18. The top cap is a fan of eight triangles, drawn only when capTop is set
     * and the top radius is not zero; no bottom cap is drawn.
     */
    private static void emitOctagonalFrustum(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float centerX,
            final float centerZ,
            final float bottomRadius,
            final float topRadius,
            final float bottomY,
            final float topY,
            final int color,
            final int alpha,
            final int light,
            final boolean capTop
    ) {
        for (int side = 0; side < 8; side++) {
            final float a0 = side * 6.2831855F / 8.0F + 0.3926991F;
            final float a1 = (side + 1) * 6.2831855F / 8.0F + 0.3926991F;
            final float[] b0 = pointAt(centerX, centerZ, a0, bottomRadius, bottomY);
            final float[] b1 = pointAt(centerX, centerZ, a1, bottomRadius, bottomY);
            final float[] t1 = pointAt(centerX, centerZ, a1, topRadius, topY);
            final float[] t0 = pointAt(centerX, centerZ, a0, topRadius, topY);
            final float mid = (a0 + a1) * 0.5F;
            quad(consumer, matrix, normal, b0, b1, t1, t0,
                    color, alpha, light, Mth.m_14089_(mid), 0.18F, Mth.m_14031_(mid));
            if (capTop && topRadius > 1.0E-5F) {
                triangle(consumer, matrix, normal,
                        new float[] {centerX, topY, centerZ}, t0, t1,
                        color, alpha, light, 0.0F, 1.0F, 0.0F);
            }
        }
    }

    private static void emitDoubleSidedTriangle(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[] a,
            final float[] b,
            final float[] c,
            final int color,
            final int alpha,
            final int light
    ) {
        triangle(consumer, matrix, normal, a, b, c, color, alpha, light, 0.0F, 1.0F, 0.0F);
        // The second triangle repeats the corners in reverse with the opposite normal, so the
        // shape has a face for each side.
        triangle(consumer, matrix, normal, c, b, a, color, alpha, light, 0.0F, -1.0F, 0.0F);
    }

    private static void emitDoubleSidedQuad(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[] a,
            final float[] b,
            final float[] c,
            final float[] d,
            final int color,
            final int alpha,
            final float nx,
            final float ny,
            final float nz
    ) {
        quad(consumer, matrix, normal, a, b, c, d, color, alpha, 0xF000F0, nx, ny, nz);
        // The mirrored copy uses reversed corner order and a negated normal, so the quad has a
        // face for each side. Both copies use the 0xF000F0 light value.
        quad(consumer, matrix, normal, d, c, b, a, color, alpha, 0xF000F0, -nx, -ny, -nz);
    }

    /**
     * Point on the circle around the altar axis at the given angle, radius and height.
     */
    private static float[] point(final float angle, final float radius, final float y) {
        return pointAt(0.0F, 0.0F, angle, radius, y);
    }

    private static float[] pointAt(
            final float cx,
            final float cz,
            final float angle,
            final float radius,
            final float y
    ) {
        return new float[] {
                cx + Mth.m_14089_(angle) * radius,
                y,
                cz + Mth.m_14031_(angle) * radius
        };
    }

    /** Maps a height on the fully built plinth to the current rise stage, keeping the terrace top anchored. */
    private static float mapBaseY(final float canonicalY, final float stage, final float sink) {
        // Fully built plinth heights run from 0 to 0.84. At stage 1 the mapping leaves heights as
        // they are, apart from the sink. At stage 0.5 with no sink, 0 maps to -0.42 and 0.84 maps
        // to 0.0, so the plinth is half as tall and rises from below ground.
        return (stage - 1.0F) * 0.84F
                - sink + canonicalY * stage;
    }

    /** Maps a height above the terrace to the current rise stage. */
    private static float mapUpperY(final float canonicalY, final float terraceTop, final float stage) {
        // A fully built height of 0.84 always lands on terraceTop, and anything above it is scaled
        // by stage: at stage 0.5 the pearl's 1.8 sits 0.48 above the terrace.
        return terraceTop + (canonicalY - 0.84F) * stage;
    }

    /** Emits a triangle as a quad with the last vertex repeated, since the buffers expect quads. */
    private static void triangle(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[] a,
            final float[] b,
            final float[] c,
            final int color,
            final int alpha,
            final int light,
            final float nx,
            final float ny,
            final float nz
    ) {
        vertex(consumer, matrix, normal, a, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, b, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, c, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, c, color, alpha, light, nx, ny, nz);
    }

    /**
     * Writes four vertices in the given order with the same colour, light and normal; the order
     * decides which way the face winds.
     */
    private static void quad(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[] a,
            final float[] b,
            final float[] c,
            final float[] d,
            final int color,
            final int alpha,
            final int light,
            final float nx,
            final float ny,
            final float nz
    ) {
        vertex(consumer, matrix, normal, a, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, b, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, c, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, d, color, alpha, light, nx, ny, nz);
    }

    private static void vertex(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[] point,
            final int color,
            final int alpha,
            final int light,
            final float nx,
            final float ny,
            final float nz
    ) {
        // A null consumer drops the vertex; that is how emitAltar's solid-only and glow-only
        // passes share one geometry routine.
        if (consumer == null) {
            return;
        }
        // UVs are derived from position so the tiling texture varies across surfaces.
        consumer.m_252986_(matrix, point[0], point[1], point[2])
                .m_6122_(
                        (color >> 16) & 0xFF,
                        (color >> 8) & 0xFF,
                        color & 0xFF,
                        Mth.m_14045_(alpha, 0, 255)
                )
                .m_7421_(
                        fractional(point[0] * 0.73F + point[2] * 0.31F + 0.5F),
                        fractional(point[1] * 0.61F - point[2] * 0.27F + 0.5F)
                )
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Smoothstep curve on a value clamped to 0–1, with zero slope at both ends: 0.25 gives 0.0625
     * × 2.5 = 0.15625, and 0.5 gives 0.5.
     */
    private static float smooth(final float value) {
        final float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Used to wrap the mote phase and the texture coordinates so they repeat instead of growing
     * without end.
     */
    private static float fractional(final float value) {
        return value - Mth.m_14143_(value);
    }

    /**
     * Integer scrambler of xor-shifts and multiplies. Java int multiplication wraps on overflow,
     * so the result depends only on the input.
     */
    private static int mix32(final int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    /** Deterministic pseudo-random value in [0, 1] derived from the given integers. */
    private static float hash01(final int... values) {
        // Values are folded in one after another, so (seed, 3, 67) and (seed, 67, 3) give
        // different results. Masking the sign bit and dividing by Integer.MAX_VALUE gives a result
        // between 0 and 1, both ends included.
        int hash = 0x51ED270B;
        for (final int value : values) {
            hash = mix32(hash ^ value * 0x9E3779B9);
        }
        return (hash & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
    }

    private static float hashSigned(final int... values) {
        // Spreads hash01 from 0–1 onto -1–1; the crack offsets use it to lean either way.
        return hash01(values) * 2.0F - 1.0F;
    }

    @Override
    public boolean m_5523_(
            @NotNull final SpiritAltarEntity entity,
            @NotNull final Frustum frustum,
            final double cameraX,
            final double cameraY,
            final double cameraZ
    ) {
        // Altars more than 96 blocks away (9216 squared) are not drawn, matching the distance
        // cutoff that sets the level of detail.
        final double maxRenderDistance = 96.0D * 96.0D;
        if (entity.m_20275_(cameraX, cameraY, cameraZ) > maxRenderDistance) {
            return false;
        }
        // The rings and pulse extend far beyond the entity's own bounding box.
        final AABB visualBounds = entity.m_20191_().m_82377_(8.25D, 0.25D, 8.25D);
        return frustum.m_113029_(visualBounds);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull final SpiritAltarEntity entity) {
        // The stone texture is also the one the solid pass binds in render.
        return SpiritAltarVisualContract.STONE_TEXTURE;
    }

    /**
     * Per-call snapshot of the altar's animation. `age` is the active age including the partial
     * tick, the reveal and rise fields are eased 0–1 fractions, hitFlash and pulseFlash fade from
     * 1 to 0, and pulseProgress is -1 when no pulse is active.
     */
    private record Frame(
            float age,
            float releaseProgress,
            float sigilReveal,
            float baseRise,
            float pillarRise,
            float ringReveal,
            float healthFraction,
            float hitFlash,
            float pulseProgress,
            float pulseFlash,
            int beneficiaryCount,
            int seed,
            SpiritAltarEntity.ReleaseReason reason
    ) {
    }
}
