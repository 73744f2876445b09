/*
 * Draws a procedural spirit altar each frame from a snapshot of the entity. The altar is skipped
 * beyond 96 blocks, and ring detail drops with distance. The draw method builds an immutable Frame
 * of staged progress values from the entity's ages and its hit and pulse timestamps. It then draws
 * either the debris burst for a destroyed altar, or the layered altar plus an expanding pulse
 * ring. Helpers build boxes, rings, frustums and bipyramids from quad, triangle and vertex, which
 * write into a stone-textured or a jade-textured buffer. A bit-mixing hash keyed by the entity
 * seed places motes, cracks and debris so they hold still from frame to frame.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.SpiritAltarEntity;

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

/**
 * Client-only procedural presentation for the Spirit Altar entity.
 *
 * <p>Draws a rune sigil, tiered pedestal, octagonal jade pillar, receiver rune band and the
 * lifecycle stages of the altar using distinct layers.</p>
 */
public final class SpiritAltarRenderer extends EntityRenderer<SpiritAltarEntity> {
    /**
     * Texture for the solid layer; the texture override at the end reports it as the entity's
     * texture.
     */
    private static final ResourceLocation STONE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spirit_altar_stone.png");
    /**
     * Texture for the glow layer, which carries runes, rings, crystals, motes, cracks and debris.
     */
    private static final ResourceLocation JADE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spirit_altar_jade.png");

    /**
     * Colours are packed as 0xRRGGBB with no alpha byte; vertex unpacks the three channels and
     * takes alpha as a separate argument.
     */
    private static final int JADE_BRIGHT = 0x7DFFB0;
    private static final int JADE_WHITE = 0xE5FFE9;
    private static final int STONE_DARK = 0x344A45;
    private static final int STONE_MID = 0x60786F;
    private static final int GOLD_DARK = 0x8A5A18;
    private static final int GOLD = 0xF1C75B;
    private static final int GOLD_BRIGHT = 0xFFF0A3;
    /**
     * Replaces GOLD on the receiver rings and CRACK on the cracks once health falls to half or
     * below.
     */
    private static final int URGENT_RED = 0xFF3028;
    private static final int CRACK = 0xFFF2C2;

    public SpiritAltarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    /**
     * Per-frame draw: culls by distance, picks detail, builds the Frame, applies a hit shake
     * inside a pushed pose, and emits the layers for the current lifecycle state. It pops the pose
     * before handing on to the superclass.
     */
    @Override
    public void m_7392_(@NotNull SpiritAltarEntity entity, float entityYaw, float partialTick,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource,
                        int packedLight) {
        Vec3 cameraPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double distanceSquared = cameraPos.m_82557_(entity.m_20182_());
        // Squared distances avoid a square root; beyond 96 blocks nothing is drawn, the same cut
        // the culling override uses.
        if (distanceSquared > 96.0D * 96.0D) {
            return;
        }
        // Ring detail by distance: at 40 blocks the squared distance is 1600, above 32² = 1024 but
        // not above 64² = 4096, so 20 segments. Within 32 blocks it is 32 segments, beyond 64
        // blocks 12.
        int segments = distanceSquared > 64.0D * 64.0D ? 12 : distanceSquared > 32.0D * 32.0D ? 20 : 32;
        // A visually frozen altar uses 0 here, so its animation holds on the last tick instead of
        // interpolating between ticks.
        float effectivePartialTick = TimeStasisClientEffects.isEntityVisuallyFrozen(entity) ? 0.0F : partialTick;
        Frame frame = frame(entity, effectivePartialTick);
        Vec3 cameraFromAltar = cameraPos.m_82546_(entity.m_20182_());
        // Close-up test: it needs the options check to pass and the camera within 2.2 blocks
        // horizontally and 0.3 to 3.05 blocks above the altar origin. When true, the crystal,
        // columns, receiver rings and cracks are skipped, and a destroyed altar draws nothing.
        boolean firstPersonCloseUp = Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()
                && cameraFromAltar.m_165925_() <= 2.2D * 2.2D
                && cameraFromAltar.f_82480_ >= 0.3D && cameraFromAltar.f_82480_ <= 3.05D;

        // The push keeps the shake translation local to this altar; it must be matched by the pop
        // before the superclass call.
        poseStack.m_85836_();
        if (frame.hitFlash() > 0.0F) {
            // Shake away from the last hit direction while the hit flash fades.
            float phase = entity.hitSequence() * 1.731F + frame.age() * 2.6F;
            // Hit strength scales the shake: lastHitAmount 10 gives 0.5, 5 or less gives the floor
            // 0.25, and 20 or more gives 1. The result is then multiplied by the fading hit flash.
            float amount = Mth.m_14036_(entity.lastHitAmount() / 20.0F, 0.25F, 1.0F) * frame.hitFlash();
            Vec3 hitDirection = entity.lastHitDirection();
            poseStack.m_85837_(
                    -hitDirection.f_82479_ * 0.05F * amount + Mth.m_14031_(phase) * 0.018F * amount,
                    -hitDirection.f_82480_ * 0.018F * amount,
                    -hitDirection.f_82481_ * 0.05F * amount + Mth.m_14089_(phase * 1.27F) * 0.018F * amount);
        }

        // Matrices are read after the shake translation, so every emitted vertex carries it.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Stone-textured geometry goes to the pedestal and columns; everything that glows goes
        // through the jade-textured buffer.
        VertexConsumer solid = bufferSource.m_6299_(RenderType.m_110458_(STONE_TEXTURE));
        VertexConsumer glow = bufferSource.m_6299_(RenderType.m_234338_(JADE_TEXTURE));

        // A destroyed altar draws only the debris burst; every other state, including release,
        // still draws the shrinking altar.
        if (frame.reason() == SpiritAltarEntity.ReleaseReason.DESTROYED) {
            if (!firstPersonCloseUp) {
                emitDestroyed(glow, matrix, normal, frame, segments);
            }
        } else {
            emitAltar(solid, glow, matrix, normal, frame, segments, packedLight, firstPersonCloseUp);
            if (frame.reason() == SpiritAltarEntity.ReleaseReason.ACTIVE && frame.pulseProgress() >= 0.0F) {
                // At pulse progress 0.5 the smoothed value is 0.5, so the radius is 0.45 + 0.5 ×
                // 7.55 ≈ 4.23 and alpha is round(0.5 × 210) = 105. The ring reaches 8 blocks as
                // alpha reaches 0, using twice the detail count but never fewer than 24 segments.
                float pulseRadius = Mth.m_14179_(smooth(frame.pulseProgress()), 0.45F, 8.0F);
                int pulseAlpha = Math.round((1.0F - frame.pulseProgress()) * 210.0F);
                emitRing(glow, matrix, normal, pulseRadius, 0.10F, 0.025F, 0.0F,
                        Math.max(24, segments * 2), JADE_WHITE, pulseAlpha);
            }
        }
        poseStack.m_85849_();
        // Called after the pop, so the superclass sees the unshaken pose.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Turns entity state into staged 0..1 progress values. Only one of the two ages takes the
     * partial tick: age while active, releaseAge otherwise, so the phase that is no longer
     * advancing does not drift.
     */
    private static Frame frame(SpiritAltarEntity entity, float partialTick) {
        SpiritAltarEntity.ReleaseReason reason = entity.releaseReason();
        float age = entity.activeAge()
                + (reason == SpiritAltarEntity.ReleaseReason.ACTIVE ? partialTick : 0.0F);
        float releaseAge = entity.releaseAge()
                + (reason == SpiritAltarEntity.ReleaseReason.ACTIVE ? 0.0F : partialTick);

        // Staggered build timeline in ticks: sigil over 0–40, pedestal 4–20, pillar 10–34, rings
        // 20–40. At age 20 the sigil is smooth(0.5) = 0.5, the pedestal is complete, the pillar is
        // smooth(0.417) ≈ 0.38 and the rings are 0.
        float runes = smooth(Mth.m_14036_(age / 40.0F, 0.0F, 1.0F));
        float base = smooth(Mth.m_14036_((age - 4.0F) / 16.0F, 0.0F, 1.0F));
        float pillar = smooth(Mth.m_14036_((age - 10.0F) / 24.0F, 0.0F, 1.0F));
        float rings = smooth(Mth.m_14036_((age - 20.0F) / 20.0F, 0.0F, 1.0F));
        // The lifetime is floored at 1 tick, so a zero lifetime cannot divide by zero. For
        // example, releaseAge 10 of 40 gives smooth(0.25) ≈ 0.16.
        float release = reason == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? 0.0F
                : smooth(Mth.m_14036_(releaseAge / Math.max(1.0F, entity.releaseLifetimeTicks()), 0.0F, 1.0F));

        // Hit flash fades linearly over 6 ticks after the last hit, so hitAge 3 gives 0.5. A
        // negative hitAge and any non-active state give 0.
        float hitAge = age - entity.lastHitActiveAge();
        float hitFlash = reason != SpiritAltarEntity.ReleaseReason.ACTIVE || hitAge < 0.0F || hitAge >= 6.0F
                ? 0.0F
                : 1.0F - hitAge / 6.0F;

        // Pulse progress runs from 0 to 1 over 14 ticks and is -1 when no pulse is in flight;
        // callers test it with >= 0 or < 0.
        float pulseAge = age - entity.lastPulseActiveAge();
        float pulseProgress = reason == SpiritAltarEntity.ReleaseReason.ACTIVE && pulseAge >= 0.0F && pulseAge <= 14.0F
                ? pulseAge / 14.0F
                : -1.0F;
        // The inner flash covers the first 43% of the pulse. At pulseAge 3, progress is ≈0.214,
        // the ratio ≈0.498 and the flash ≈0.50; from about pulseAge 6 on it is 0.
        float pulseFlash = pulseProgress < 0.0F
                ? 0.0F
                : 1.0F - smooth(Mth.m_14036_(pulseProgress / 0.43F, 0.0F, 1.0F));

        return new Frame(age, release, runes, base, pillar, rings, entity.healthFraction(), hitFlash,
                pulseProgress, pulseFlash, entity.lastBeneficiaryCount(), entity.visualSeed(), reason);
    }

    /**
     * Draws the standing altar from the bottom up: fading sigil rings, a three-tier pedestal with
     * gold bands, the crystal and four columns, the receiver rings, then cracks. Each layer's
     * height is derived from the one below, so baseTop and pillarBase must be known before the
     * later layers.
     */
    private static void emitAltar(VertexConsumer solid, VertexConsumer glow, Matrix4f matrix,
                                  Matrix3f normal, Frame frame, int segments, int packedLight,
                                  boolean firstPersonCloseUp) {
        // While releasing, finish shrinks heights and alpha together: releaseProgress 0.5 gives
        // finish 0.5 and alpha round(127.5) = 128. The 0.02 floor keeps a sliver visible until the
        // end.
        float finish = frame.reason() == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? 1.0F
                : Math.max(0.02F, 1.0F - frame.releaseProgress());
        // Sink lowers the whole altar during release: an expired altar drops 0.72 blocks at full
        // progress, any other released altar 0.34.
        float sink = frame.reason() == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? 0.0F
                : frame.reason() == SpiritAltarEntity.ReleaseReason.EXPIRED
                ? frame.releaseProgress() * 0.72F
                : frame.releaseProgress() * 0.34F;
        int alpha = Math.round(255.0F * finish);
        // pace is a breathing scale of ±1.8%, and energy is an alpha factor between 0.70 and 1.0.
        // The seed offsets both phases so separate altars do not pulse in step.
        float pace = 1.0F + Mth.m_14031_(frame.age() * 0.10F + frame.seed() * 0.001F) * 0.018F;
        float energy = 0.70F + 0.30F * (0.5F + 0.5F * Mth.m_14031_(frame.age() * 0.095F + frame.seed() * 0.002F));

        // Sigil rings fade out between ages 38 and 50, so age 44 gives 0.5; outside the active
        // state they are not drawn.
        float buildRunes = frame.reason() == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? 1.0F - smooth(Mth.m_14036_((frame.age() - 38.0F) / 12.0F, 0.0F, 1.0F))
                : 0.0F;
        if (buildRunes > 0.01F) {
            // The sigil grows from 0.28 to 2.0 blocks as sigilReveal goes from 0 to 1.
            float runeRadius = Mth.m_14179_(frame.sigilReveal(), 0.28F, 2.0F);
            int runeAlpha = Math.round(225.0F * buildRunes);
            emitRing(glow, matrix, normal, runeRadius, 0.055F, 0.018F, frame.age() * 0.018F,
                    Math.max(24, segments), GOLD_BRIGHT, runeAlpha);
            emitRing(glow, matrix, normal, runeRadius * 0.72F, 0.035F, 0.025F, -frame.age() * 0.014F,
                    Math.max(20, segments), JADE_BRIGHT, Math.round(runeAlpha * 0.84F));
            emitRunes(glow, matrix, normal, runeRadius * 0.88F, 0.030F, frame.age() * 0.018F,
                    12, GOLD, Math.round(runeAlpha * 0.88F));
        }

        // The pedestal is scaled by baseProgress and starts buried. At progress 0.5 its bottom
        // sits at -0.24 and its top at 0.01; at 1 they sit at 0 and 0.5, before sink.
        float baseProgress = frame.baseRise() * finish;
        float baseBaseY = (baseProgress - 1.0F) * 0.48F - sink;
        float baseTop = baseBaseY + 0.50F * baseProgress;
        if (baseProgress > 0.01F) {
            // Three stacked octagonal tiers, each narrower than the last, split at 16% and 34% of
            // the pedestal height.
            emitOctagonalFrustum(solid, matrix, normal, 0.0F, 0.0F, 1.04F, 0.91F, baseBaseY,
                    baseBaseY + 0.16F * baseProgress, STONE_DARK, alpha, packedLight);
            emitOctagonalFrustum(solid, matrix, normal, 0.0F, 0.0F, 0.86F, 0.73F,
                    baseBaseY + 0.16F * baseProgress, baseBaseY + 0.34F * baseProgress,
                    STONE_MID, alpha, packedLight);
            emitOctagonalFrustum(solid, matrix, normal, 0.0F, 0.0F, 0.68F, 0.55F,
                    baseBaseY + 0.34F * baseProgress, baseTop, STONE_DARK, alpha, packedLight);
            // Gold bands sit just above each tier seam and on the top face; only the top band
            // breathes with pace and energy.
            emitRing(glow, matrix, normal, 0.97F, 0.025F, baseBaseY + 0.165F * baseProgress,
                    frame.age() * 0.006F, Math.max(24, segments), GOLD, Math.round(alpha * 0.72F));
            emitRing(glow, matrix, normal, 0.79F, 0.022F, baseBaseY + 0.345F * baseProgress,
                    -frame.age() * 0.005F, Math.max(24, segments), GOLD_DARK, Math.round(alpha * 0.68F));
            emitRing(glow, matrix, normal, 0.57F * pace, 0.070F, baseBaseY + 0.49F * baseProgress,
                    frame.age() * 0.012F, segments, GOLD_BRIGHT, Math.round(alpha * energy));
        }

        float pillarProgress = frame.pillarRise() * finish;
        float pillarBase = baseTop;
        // The gem centre bobs by up to ±0.075 around 0.83 above the pedestal, scaled by
        // pillarProgress; pillarTop is 0.56 above it.
        float gemCenterY = pillarBase + (0.83F + Mth.m_14031_(frame.age() * 0.095F + frame.seed() * 0.001F) * 0.075F) * pillarProgress;
        float pillarTop = gemCenterY + 0.56F * pillarProgress;
        // More beneficiaries enlarge the pulse: 24 gives 1.12, and 48 or more caps it at 1.24.
        float beneficiaryFactor = 1.0F
                + (Math.min(48, frame.beneficiaryCount()) / 48.0F) * 0.24F;
        float glowRadius = 0.29F * pace * (1.0F + frame.pulseFlash() * 0.26F * beneficiaryFactor);
        if (!firstPersonCloseUp && pillarProgress > 0.01F) {
            // An outer jade crystal and a narrower white core, both octagonal bipyramids centred
            // on the gem.
            emitCrystal(glow, matrix, normal, 0.0F, gemCenterY, 0.0F, glowRadius, 0.56F * pillarProgress,
                    JADE_BRIGHT, Math.round(alpha * (0.82F + frame.pulseFlash() * 0.18F)));
            emitCrystal(glow, matrix, normal, 0.0F, gemCenterY, 0.0F, glowRadius * 0.32F, 0.46F * pillarProgress,
                    JADE_WHITE, Math.round(alpha * 0.92F));

            for (int sideIndex = 0; sideIndex < 4; sideIndex++) {
                // Corner columns stand at 45°, 135°, 225° and 315°, 0.73 from the axis. Each is
                // topped by a bobbing crystal that alternates between gold and jade.
                float angle = (float) Math.PI * 0.25F + sideIndex * (float) Math.PI * 0.5F;
                float sx = Mth.m_14089_(angle) * 0.73F;
                float sz = Mth.m_14031_(angle) * 0.73F;
                float columnTop = pillarBase + 0.58F * pillarProgress;
                emitOctagonalFrustum(solid, matrix, normal, sx, sz, 0.13F, 0.10F, pillarBase,
                        columnTop, STONE_MID, alpha, packedLight);
                emitCrystal(glow, matrix, normal, sx, columnTop + 0.13F + Mth.m_14031_(frame.age() * 0.16F + sideIndex) * 0.025F,
                        sz, 0.11F, 0.18F, sideIndex % 2 == 0 ? GOLD_BRIGHT : JADE_BRIGHT,
                        Math.round(alpha * (0.76F + frame.pulseFlash() * 0.24F)));
            }

            // Drifting motes inside the crystal, between pillarBase and pillarTop.
            emitInternalFlow(glow, matrix, normal, frame, pillarBase, pillarTop, alpha);
            if (frame.pulseFlash() > 0.0F) {
                // The inner pulse ring expands from 0.34 to 1.12 as pulseFlash falls, at 62% of
                // the pillar height. With beneficiaryFactor its alpha can exceed 255 until vertex
                // clamps it.
                float pulseRadius = Mth.m_14179_(1.0F - frame.pulseFlash(), 0.34F, 1.12F);
                emitRing(glow, matrix, normal, pulseRadius, 0.085F, Mth.m_14179_(0.62F, pillarBase, pillarTop),
                        frame.age() * 0.08F, Math.max(24, segments), JADE_WHITE,
                        Math.round(230.0F * frame.pulseFlash() * beneficiaryFactor));
            }
            if (frame.hitFlash() > 0.0F) {
                // The hit shell sits just outside the glow crystal and shrinks back toward it as
                // the flash fades.
                float shellRadius = glowRadius + 0.035F + frame.hitFlash() * 0.045F;
                emitCrystal(glow, matrix, normal, 0.0F, gemCenterY, 0.0F, shellRadius, 0.62F * pillarProgress,
                        JADE_WHITE, Math.round(205.0F * frame.hitFlash()));
            }
        }

        // At half health or below, alpha throbs between 62% and 100% of alpha × ringReveal; above
        // half it holds steady at 90%.
        int receiverAlpha = Math.round(alpha * frame.ringReveal()
                * (frame.healthFraction() <= 0.5F ? 0.62F + 0.38F * Math.abs(Mth.m_14031_(frame.age() * 0.42F)) : 0.90F));
        int receiverColor = frame.healthFraction() <= 0.5F ? URGENT_RED : GOLD;
        float ringProgress = frame.ringReveal() * finish;
        if (!firstPersonCloseUp && ringProgress > 0.01F) {
            // The receiver ring climbs from 0.54 to 1.12 above the pedestal bottom, and the outer
            // ring from 0.66 to 1.66, as ringProgress rises. Both offsets are scaled down by
            // finish during release.
            float receiverY = baseBaseY + Mth.m_14179_(ringProgress, 0.54F, 1.12F) * finish;
            float outerY = baseBaseY + Mth.m_14179_(ringProgress, 0.66F, 1.66F) * finish;
            emitRing(glow, matrix, normal, 1.50F * ringProgress, 0.065F, receiverY, frame.age() * 0.035F,
                    segments, receiverColor, receiverAlpha);
            emitRing(glow, matrix, normal, 2.00F * ringProgress, 0.075F, outerY, -frame.age() * 0.024F + 0.37F,
                    segments, receiverColor, receiverAlpha);
            emitRunes(glow, matrix, normal, 1.50F * ringProgress, receiverY, frame.age() * 0.035F,
                    8, receiverColor, receiverAlpha);
            // Outer-ring runes are dropped at the coarsest detail, that is, beyond 64 blocks.
            if (segments >= 20) {
                emitRunes(glow, matrix, normal, 2.00F * ringProgress, outerY, -frame.age() * 0.024F + 0.37F,
                        12, receiverColor, receiverAlpha);
            }
        }

        // Cracks need the pillar at least 20% risen and some missing health.
        if (!firstPersonCloseUp && pillarProgress > 0.20F && frame.healthFraction() < 0.999F) {
            emitCracks(glow, matrix, normal, frame, pillarBase, pillarTop, glowRadius + 0.004F, alpha);
        }
    }

    /**
     * Five seeded motes rise through the crystal and wrap from top back to bottom. Each index gets
     * its own speed, orbit angle, radius and size from the hash. Nothing is drawn when the span is
     * under 0.20, where the margins would leave almost no room.
     */
    private static void emitInternalFlow(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                         Frame frame, float bottom, float top, int alpha) {
        float height = top - bottom;
        if (height < 0.20F) {
            return;
        }
        for (int index = 0; index < 5; index++) {
            // The hashed start plus a per-index rate, taken modulo 1, loops the height fraction;
            // at 0.013 per tick, index 0 loops about every 77 ticks.
            float u = (hash01(frame.seed(), index, 17) + frame.age()
                    * (0.013F + index * 0.0017F)) % 1.0F;
            // Keeps each mote 0.08 from both ends of the span.
            float y = bottom + 0.08F + u * Math.max(0.01F, height - 0.16F);
            float angle = frame.age() * (0.045F + index * 0.004F)
                    + hash01(frame.seed(), index, 19) * 6.2831855F;
            float radius = 0.045F + hash01(frame.seed(), index, 23) * 0.075F;
            float cx = Mth.m_14089_(angle) * radius;
            float cz = Mth.m_14031_(angle) * radius;
            float size = 0.018F + hash01(frame.seed(), index, 29) * 0.016F;
            emitBox(consumer, matrix, normal, cx - size, y - size, cz - size, cx + size, y + size, cz + size,
                    index % 2 == 0 ? JADE_WHITE : GOLD_BRIGHT, Math.round(alpha * 0.82F), 0xF000F0);
        }
    }

    /**
     * Crack count grows with damage: health 0.4 gives damage 0.6 and 2 + 3 = 5 cracks, drawn in
     * red. Each crack is one strip on the plane z = faceRadius, running from a hashed start down
     * and sideways to a clamped end, thickening and brightening as damage grows.
     */
    private static void emitCracks(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                   Frame frame, float bottom, float top, float faceRadius, int alpha) {
        float damage = 1.0F - frame.healthFraction();
        int crackCount = 2 + Math.round(damage * 5.0F);
        int color = frame.healthFraction() <= 0.50F ? URGENT_RED : CRACK;
        for (int index = 0; index < crackCount; index++) {
            // Start heights keep 0.16 from each end of the pillar span.
            float y = Mth.m_14179_(hash01(frame.seed(), index, 31), bottom + 0.16F, top - 0.16F);
            float x = hashSigned(frame.seed(), index, 37) * 0.13F;
            // The horizontal end is held within ±0.19, so each crack stays on the crystal face.
            float midX = Mth.m_14036_(x + hashSigned(frame.seed(), index, 41) * 0.18F, -0.19F, 0.19F);
            float endY = y - (0.12F + hash01(frame.seed(), index, 43) * 0.24F);
            emitLine(consumer, matrix, normal, x, y, faceRadius, midX, endY, faceRadius,
                    0.012F + damage * 0.009F, color, Math.round(alpha * (0.55F + damage * 0.40F)));
        }
    }

    /**
     * Debris burst for a destroyed altar: 14 seeded boxes fly outward on arcs while a broken gold
     * ring spins and widens, all fading out as progress reaches 1.
     */
    private static void emitDestroyed(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                      Frame frame, int segments) {
        float progress = frame.releaseProgress();
        // Alpha is 230 at the start, 115 at progress 0.5 and 0 at the end.
        int alpha = Math.round((1.0F - progress) * 230.0F);
        for (int index = 0; index < 14; index++) {
            float angle = 6.2831855F * hash01(frame.seed(), index, 67);
            float distance = 0.55F + hash01(frame.seed(), index, 71) * 1.45F;
            float x = Mth.m_14089_(angle) * distance * progress;
            float z = Mth.m_14031_(angle) * distance * progress;
            // Height follows a parabola: a hashed start, plus a hashed upward term proportional to
            // progress, minus 1.42 × progress², so pieces rise and then fall.
            float y = 0.24F + hash01(frame.seed(), index, 73) * 1.85F
                    + progress * (0.45F + hash01(frame.seed(), index, 79) * 1.35F)
                    - progress * progress * 1.42F;
            float size = 0.055F + hash01(frame.seed(), index, 83) * 0.095F;
            emitBox(consumer, matrix, normal, x - size, y - size, z - size, x + size, y + size, z + size,
                    index % 3 == 0 ? GOLD_BRIGHT : JADE_BRIGHT, alpha, 0xF000F0);
        }

        // Half the detail count, at least 4, gives 16 arcs at close range; arcs whose index plus
        // seed is a multiple of 3 are skipped to leave gaps.
        int arcSegments = Math.max(4, segments / 2);
        for (int index = 0; index < arcSegments; index++) {
            if ((index + frame.seed()) % 3 == 0) {
                continue;
            }
            float start = 6.2831855F * index / arcSegments + progress * 0.90F;
            // Each arc covers 72% of its slot; the set rotates 0.90 radians and widens to radius
            // 2.35 over the burst.
            float end = 6.2831855F * (index + 0.72F) / arcSegments + progress * 0.90F;
            // Even arcs rise by up to 0.65 while odd arcs sink by up to 0.35, breaking the ring
            // apart.
            float y = 1.10F + progress * (index % 2 == 0 ? 0.65F : -0.35F);
            emitArcSegment(consumer, matrix, normal, start, end, 1.50F + progress * 0.85F,
                    0.075F, y, GOLD, alpha);
        }
    }

    private static void emitPillarCap(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                      float y, float radius, int color, int alpha) {
        float[] apex = {0.0F, y + 0.30F, 0.0F};
        float[][] corners = {
                {-radius, y, -radius}, {radius, y, -radius}, {radius, y, radius}, {-radius, y, radius}
        };
        for (int index = 0; index < 4; index++) {
            triangle(consumer, matrix, normal, corners[index], corners[(index + 1) % 4], apex,
                    color, alpha, 0xF000F0, 0.0F, 0.70F, 0.70F);
        }
    }

    /**
     * Spaces runeCount small flat boxes evenly around a circle starting at phase. Every third one
     * is larger (half-size 0.105 instead of 0.075), and all sit 0.015 to 0.060 above y.
     */
    private static void emitRunes(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                  float radius, float y, float phase, int runeCount,
                                  int color, int alpha) {
        for (int index = 0; index < runeCount; index++) {
            float angle = phase + 6.2831855F * index / runeCount;
            float x = Mth.m_14089_(angle) * radius;
            float z = Mth.m_14031_(angle) * radius;
            float size = index % 3 == 0 ? 0.105F : 0.075F;
            emitBox(consumer, matrix, normal, x - size, y + 0.015F, z - size,
                    x + size, y + 0.060F, z + size, color, alpha, 0xF000F0);
        }
    }

    /**
     * Builds a flat horizontal ring from segments arc pieces; phase rotates the whole ring, and
     * callers advance it with age to spin the ring.
     */
    private static void emitRing(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 float radius, float width, float y, float phase, int segments,
                                 int color, int alpha) {
        for (int index = 0; index < segments; index++) {
            float a0 = phase + 6.2831855F * index / segments;
            float a1 = phase + 6.2831855F * (index + 1) / segments;
            emitArcSegment(consumer, matrix, normal, a0, a1, radius, width, y, color, alpha);
        }
    }

    /**
     * One flat upward-facing trapezoid spanning radius - width to radius + width. The inner edge
     * is held at 0, so a width larger than the radius fills toward a disc instead of crossing the
     * centre.
     */
    private static void emitArcSegment(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                       float a0, float a1, float radius, float width, float y,
                                       int color, int alpha) {
        float inner = Math.max(0.0F, radius - width);
        float outer = radius + width;
        quad(consumer, matrix, normal,
                point(a0, inner, y), point(a1, inner, y), point(a1, outer, y), point(a0, outer, y),
                color, alpha, 0xF000F0, 0.0F, 1.0F, 0.0F);
    }

    /**
     * A flat strip from (x0,y0) to (x1,y1), offset by width on each side perpendicular to it
     * within the XY plane. z only places the ends, so the strip faces along z; zero-length input
     * is skipped to avoid dividing by zero.
     */
    private static void emitLine(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 float width, int color, int alpha) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = Mth.m_14116_(dx * dx + dy * dy);
        if (length < 0.00001F) {
            return;
        }
        float px = -dy / length * width;
        float py = dx / length * width;
        quad(consumer, matrix, normal,
                new float[]{x0 + px, y0 + py, z0}, new float[]{x1 + px, y1 + py, z1},
                new float[]{x1 - px, y1 - py, z1}, new float[]{x0 - px, y0 - py, z0},
                color, alpha, 0xF000F0, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Axis-aligned box built from six quads, each carrying its own outward axis normal.
     */
    private static void emitBox(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                int color, int alpha, int light) {
        quad(consumer, matrix, normal, new float[]{minX, minY, maxZ}, new float[]{maxX, minY, maxZ},
                new float[]{maxX, maxY, maxZ}, new float[]{minX, maxY, maxZ}, color, alpha, light, 0.0F, 0.0F, 1.0F);
        quad(consumer, matrix, normal, new float[]{maxX, minY, minZ}, new float[]{minX, minY, minZ},
                new float[]{minX, maxY, minZ}, new float[]{maxX, maxY, minZ}, color, alpha, light, 0.0F, 0.0F, -1.0F);
        quad(consumer, matrix, normal, new float[]{maxX, minY, maxZ}, new float[]{maxX, minY, minZ},
                new float[]{maxX, maxY, minZ}, new float[]{maxX, maxY, maxZ}, color, alpha, light, 1.0F, 0.0F, 0.0F);
        quad(consumer, matrix, normal, new float[]{minX, minY, minZ}, new float[]{minX, minY, maxZ},
                new float[]{minX, maxY, maxZ}, new float[]{minX, maxY, minZ}, color, alpha, light, -1.0F, 0.0F, 0.0F);
        quad(consumer, matrix, normal, new float[]{minX, maxY, maxZ}, new float[]{maxX, maxY, maxZ},
                new float[]{maxX, maxY, minZ}, new float[]{minX, maxY, minZ}, color, alpha, light, 0.0F, 1.0F, 0.0F);
        quad(consumer, matrix, normal, new float[]{minX, minY, minZ}, new float[]{maxX, minY, minZ},
                new float[]{maxX, minY, maxZ}, new float[]{minX, minY, maxZ}, color, alpha, light, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Eight side quads plus an eight-triangle top cap, with no bottom face. Starting at π/8 puts
     * vertices at 22.5° + 45° steps, so flat faces point along 0°, 90°, 180° and 270°. Side
     * normals tilt upward by 0.18.
     */
    private static void emitOctagonalFrustum(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                             float centerX, float centerZ, float bottomRadius,
                                             float topRadius, float bottomY, float topY,
                                             int color, int alpha, int light) {
        for (int index = 0; index < 8; index++) {
            float angle0 = 6.2831855F * index / 8.0F + (float) Math.PI / 8.0F;
            float angle1 = 6.2831855F * (index + 1) / 8.0F + (float) Math.PI / 8.0F;
            float[] bottom0 = {
                    centerX + Mth.m_14089_(angle0) * bottomRadius, bottomY, centerZ + Mth.m_14031_(angle0) * bottomRadius
            };
            float[] bottom1 = {
                    centerX + Mth.m_14089_(angle1) * bottomRadius, bottomY, centerZ + Mth.m_14031_(angle1) * bottomRadius
            };
            float[] top1 = {
                    centerX + Mth.m_14089_(angle1) * topRadius, topY, centerZ + Mth.m_14031_(angle1) * topRadius
            };
            float[] top0 = {
                    centerX + Mth.m_14089_(angle0) * topRadius, topY, centerZ + Mth.m_14031_(angle0) * topRadius
            };
            float angle = (angle0 + angle1) * 0.5F;
            quad(consumer, matrix, normal, bottom0, bottom1, top1, top0,
                    color, alpha, light, Mth.m_14089_(angle), 0.18F, Mth.m_14031_(angle));
            triangle(consumer, matrix, normal,
                    new float[]{centerX, topY, centerZ}, top0, top1,
                    color, alpha, light, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Octagonal bipyramid with eight facets to the top apex and eight to the bottom. Upper facets
     * alternate between color and JADE_WHITE; lower facets use 88% alpha and reversed winding.
     */
    private static void emitCrystal(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                    float centerX, float centerY, float centerZ, float radius,
                                    float halfHeight, int color, int alpha) {
        float[] top = {centerX, centerY + halfHeight, centerZ};
        float[] bottom = {centerX, centerY - halfHeight, centerZ};
        for (int index = 0; index < 8; index++) {
            float angle0 = 6.2831855F * index / 8.0F;
            float angle1 = 6.2831855F * (index + 1) / 8.0F;
            float[] p0 = {centerX + Mth.m_14089_(angle0) * radius, centerY, centerZ + Mth.m_14031_(angle0) * radius};
            float[] p1 = {centerX + Mth.m_14089_(angle1) * radius, centerY, centerZ + Mth.m_14031_(angle1) * radius};
            float angle = (angle0 + angle1) * 0.5F;
            int shadedColor = index % 2 == 0 ? color : JADE_WHITE;
            triangle(consumer, matrix, normal, top, p0, p1, shadedColor, alpha, 0xF000F0,
                    Mth.m_14089_(angle), 0.35F, Mth.m_14031_(angle));
            triangle(consumer, matrix, normal, bottom, p1, p0, color, Math.round(alpha * 0.88F), 0xF000F0,
                    Mth.m_14089_(angle), -0.35F, Mth.m_14031_(angle));
        }
    }

    /**
     * A point on a horizontal circle of the given radius at height y.
     */
    private static float[] point(float angle, float radius, float y) {
        return new float[]{Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius};
    }

    /**
     * Emits a triangle as four vertices by repeating c, so it uses the same four-vertex layout as
     * quad.
     */
    private static void triangle(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                 float[] a, float[] b, float[] c, int color, int alpha,
                                 int light, float nx, float ny, float nz) {
        vertex(consumer, matrix, normal, a, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, b, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, c, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, c, color, alpha, light, nx, ny, nz);
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                             float[] a, float[] b, float[] c, float[] d, int color, int alpha,
                             int light, float nx, float ny, float nz) {
        vertex(consumer, matrix, normal, a, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, b, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, c, color, alpha, light, nx, ny, nz);
        vertex(consumer, matrix, normal, d, color, alpha, light, nx, ny, nz);
    }

    /**
     * Writes one vertex: the transformed position, unpacked RGB with alpha clamped to 0–255, a UV
     * derived from position and wrapped to 0..1, the overlay constant, the given light and the
     * transformed normal. The planar UVs texture every procedural shape without per-shape mapping.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                               float[] point, int color, int alpha, int light,
                               float nx, float ny, float nz) {
        float u = fractional(point[0] * 0.73F + point[2] * 0.31F + 0.5F);
        float v = fractional(point[1] * 0.61F - point[2] * 0.27F + 0.5F);
        consumer.m_252986_(matrix, point[0], point[1], point[2])
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Smoothstep on the clamped input: 0.25 gives 0.0625 × 2.5 = 0.15625, while 0, 0.5 and 1 map
     * to themselves.
     */
    private static float smooth(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Keeps only the fractional part, so UVs repeat across the texture.
     */
    private static float fractional(float value) {
        return value - Mth.m_14143_(value);
    }

    /**
     * Scrambles all 32 bits with alternating xor-shifts and multiplies, so nearby inputs give
     * unrelated outputs.
     */
    private static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7feb352d;
        mixed ^= mixed >>> 15;
        mixed *= 0x846ca68b;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * Deterministic value in 0..1 from the keys in order: each key is multiplied, xored into the
     * running value and mixed, then the sign bit is masked off before dividing. Callers pass seed,
     * index and a distinct salt per property, so values stay stable across frames but uncorrelated
     * with each other.
     */
    private static float hash01(int... keys) {
        int value = 0x51ed270b;
        for (int key : keys) {
            value = mix32(value ^ (key * 0x9e3779b9));
        }
        return (value & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
    }

    /**
     * The same hash remapped to -1..1.
     */
    private static float hashSigned(int... keys) {
        return hash01(keys) * 2.0F - 1.0F;
    }

    /**
     * Culling test with the same 96-block cut as the draw. The horizontal 8.25 margin covers the
     * pulse ring, whose outer edge reaches 8.0 + 0.10 = 8.1.
     */
    @Override
    public boolean m_5523_(@NotNull SpiritAltarEntity entity, @NotNull Frustum frustum,
                           double cameraX, double cameraY, double cameraZ) {
        if (entity.m_20275_(cameraX, cameraY, cameraZ) > 96.0D * 96.0D) {
            return false;
        }
        AABB visualBounds = entity.m_20191_().m_82377_(8.25D, 0.25D, 8.25D);
        return frustum.m_113029_(visualBounds);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull SpiritAltarEntity entity) {
        // Only the stone texture is reported; the jade texture is requested directly in the draw
        // method.
        return STONE_TEXTURE;
    }

    /**
     * Per-frame snapshot passed to every emitter, so all layers use the same progress values; a
     * pulseProgress of -1 means no pulse is running.
     */
    private record Frame(float age, float releaseProgress, float sigilReveal, float baseRise,
                         float pillarRise, float ringReveal, float healthFraction, float hitFlash,
                         float pulseProgress, float pulseFlash, int beneficiaryCount, int seed,
                         SpiritAltarEntity.ReleaseReason reason) {}
}
