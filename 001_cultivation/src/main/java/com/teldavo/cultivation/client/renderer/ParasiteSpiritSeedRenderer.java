/*
 * Draws a ParasiteSpiritSeedEntity entirely from procedural vertex geometry on a white texture.
 * The entry method first rejects the seed if it is too far away, outside a nearest-carriers
 * budget, or aimed at the local first-person player. It then picks a detail level from the camera
 * distance and runs two passes, each with exactly one of the body or glow consumers non-null.
 * Active seeds draw a cast animation plus an orbiting pool of buds and pollen, while released
 * seeds draw a damage bloom, healing bloom or wither sequence chosen by release reason. Every
 * scene is built from shared primitives that end in emitQuad, and each one is animated from an age
 * value and hashes of the entity's visual seed, so a given seed looks the same on every frame.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds no per-entity state: all geometry is recomputed each frame from the entity's getters, and
 * every helper is static.
 */
public final class ParasiteSpiritSeedRenderer extends EntityRenderer<ParasiteSpiritSeedEntity> {
    public static final float PLAYER_HEIGHT_BLOCKS = 2.0F;
    /**
     * Margin added on every side of the entity box for frustum culling; the farthest damage-bloom
     * blade reaches about 0.58 + 2.15 + 1.05 = 3.78 blocks radially, plus its forward point, which
     * stays under 4.5.
     */
    public static final float DAMAGE_FLOWER_SPAN_BLOCKS = 4.5F;
    /**
     * Top of the healing pollen cloud relative to its base, so puffs reach up to -0.55 + 4.0 =
     * 3.45 at full bloom.
     */
    public static final float HEAL_CLOUD_HEIGHT_BLOCKS = 4.0F;
    /**
     * Bud slots are spaced 2π/5 apart whatever the stack count, and index 4 is the red warning bud
     * that appears only when five layers are shown.
     */
    public static final int MAX_VISIBLE_LAYERS = 5;
    /**
     * Upper bound on healing pollen puffs even at the nearest detail level; the count otherwise
     * grows by 7 per terminal layer.
     */
    public static final int MAX_POLLEN_PUFFS = 48;
    public static final int MAX_HEAL_RIBBONS = 48;
    /**
     * Seeds ranked below this many closer seeds are skipped by withinGlobalVisualBudget.
     */
    public static final int MAX_RENDERED_CARRIERS = 48;
    /**
     * Distances are kept squared so they compare directly with squared camera distances without a
     * square root; detail 0 applies within 32 blocks, 1 within 64 and 2 up to 96.
     */
    public static final double NEAR_LOD_DISTANCE_SQR = 32.0D * 32.0D;
    public static final double MID_LOD_DISTANCE_SQR = 64.0D * 64.0D;
    public static final double MAX_RENDER_DISTANCE_SQR = 96.0D * 96.0D;

    /**
     * Every vertex samples UV (0.5, 0.5) of this texture, so the visible color comes from the
     * vertex color alone.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    private static final RenderType BODY_TYPE = RenderType.m_110458_(WHITE);
    private static final RenderType GLOW_TYPE = RenderType.m_234338_(WHITE);

    /**
     * Colors are packed 0xRRGGBB with alpha passed separately; emitVertex and darken unpack them
     * by shifting 16 and 8 bits.
     */
    private static final int DEEP_GREEN = 0x0C5A31;
    private static final int EMERALD = 0x22B95E;
    private static final int BRIGHT_GREEN = 0x63F08A;
    private static final int PALE_GREEN = 0xB8FFD0;
    private static final int GOLD = 0xF2CE62;
    private static final int PALE_GOLD = 0xFFF0A0;
    private static final int WARNING_RED = 0xFF594E;
    private static final int OLIVE = 0x777A3E;
    private static final int WITHER_BROWN = 0x514529;
    private static final float TWO_PI = (float) (Math.PI * 2.0D);

    public ParasiteSpiritSeedRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            @NotNull ParasiteSpiritSeedEntity entity,
            float entityYaw,
            float partialTicks,
            @NotNull PoseStack poseStack,
            @NotNull MultiBufferSource buffers,
            int packedLight
    ) {
        // The camera position is read from the client here instead of using poseStack, because
        // culling and detail level both need world-space distances.
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double cameraDistanceSqr = camera.m_82557_(entity.m_20182_());
        // A culled seed still reaches the superclass call before returning, so only this class's
        // own geometry is skipped.
        if (cameraDistanceSqr > MAX_RENDER_DISTANCE_SQR
                || !withinGlobalVisualBudget(entity, minecraft, camera)
                || suppressForLocalFirstPerson(entity, minecraft)) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
            return;
        }

        // When the entity is visually frozen the partial tick is dropped, so the active pool holds
        // still between ticks; release-phase ages below still add partialTicks and keep moving.
        float stableAnimationTicks = TimeStasisClientEffects.isEntityVisuallyFrozen(entity) ? 0.0F : partialTicks;
        // Example: a seed 40 blocks away has squared distance 1600, which exceeds 1024 but not
        // 4096, so lod is 1.
        int lod = cameraDistanceSqr <= NEAR_LOD_DISTANCE_SQR ? 0 : cameraDistanceSqr <= MID_LOD_DISTANCE_SQR ? 1 : 2;
        // The matrices are read once without pushing the stack, so all geometry is placed in the
        // entity's local space, relative to its origin.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normalPose = poseStack.m_85850_().m_252943_();

        // Body and glow are drawn in separate passes, so all writes for one render type finish
        // before the other type's buffer is requested.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 requests only the body buffer and pass 1 only the glow buffer, so every scene
            // function runs twice and emitQuad drops the writes aimed at the null consumer.
            VertexConsumer body = pass == 0 ? buffers.m_6299_(BODY_TYPE) : null;
            VertexConsumer glow = pass == 1 ? buffers.m_6299_(GLOW_TYPE) : null;
            // The active branch draws the cast first and then the pool, and both scenes read the
            // same age so the newly cast bud and its pool slot stay in step.
            if (entity.isActivePhase()) {
                float age = entity.getVisualAge() + stableAnimationTicks;
                renderCastSeed(body, glow, pose, normalPose, entity, age);
                renderActivePool(body, glow, pose, normalPose, entity, age, lod);
            } else {
                float phaseAge = entity.getReleaseAge() + partialTicks;
                switch (entity.getReleaseReason()) {
                    case DAMAGE_BLOOM -> renderDamageBloom(body, glow, pose, normalPose, entity, phaseAge, lod);
                    case HEALING_BLOOM -> renderHealingBloom(body, glow, pose, normalPose, entity, phaseAge, lod);
                    case NATURAL_WITHER -> renderWither(body, glow, pose, normalPose, entity, phaseAge);
                    // Any other release reason draws nothing for this seed.
                    default -> {
                    }
                }
            }
        }

        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    private static void renderActivePool(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            ParasiteSpiritSeedEntity entity,
            float age,
            int lod
    ) {
        // Stacks beyond five still show only five buds.
        int activeLayers = Math.min(MAX_VISIBLE_LAYERS, entity.getLayers());
        // The seed hash turns each pool by up to ±1.4 radians, so neighbouring seeds do not line
        // up, and the pool then turns 0.055 radians per tick.
        float poolYaw = age * 0.055F + signedHash(entity.getVisualSeed()) * 1.4F;
        int groundRingSegments = lod == 0 ? 36 : lod == 1 ? 24 : 16;
        // Ground ring of radius 0.96, 0.05 wide, sitting 0.60 below the origin, turning at about a
        // third of the pool's speed.
        emitRing(glow, pose, normalPose, 0.96F, -0.60F, 0.025F, BRIGHT_GREEN, 62, groundRingSegments, poolYaw * 0.35F);

        for (int layer = 0; layer < activeLayers; layer++) {
            // Slots are fixed fractions of a full turn, so adding a layer fills the next slot and
            // leaves existing buds in place.
            float slot = layer * TWO_PI / MAX_VISIBLE_LAYERS;
            float angle = poolYaw + slot;
            float radius = 0.72F + layer * 0.055F;
            float height = -0.03F + Mth.m_14031_(age * 0.09F + slot * 1.7F) * 0.34F;
            Vec3 center = new Vec3(Mth.m_14089_(angle) * radius, height, Mth.m_14031_(angle) * radius);
            // Only the newest bud grows in, over 4 ticks from the last stack; the 0.18 floor keeps
            // it visible at once. Example: 1 tick after stacking gives 0.25, which clamps to 0.25,
            // and easeOut makes 1 − 0.75³ ≈ 0.58 of full size.
            float layerEntrance = layer == activeLayers - 1
                    ? Mth.m_14036_((age - entity.getLastStackVisualAge()) / 4.0F, 0.18F, 1.0F)
                    : 1.0F;
            float scale = (0.15F + layer * 0.018F) * easeOut(layerEntrance);
            // Only the fifth layer, index 4, is the terminal bud, so the red pulsing warning
            // appears only once the pool is full.
            boolean terminal = layer == MAX_VISIBLE_LAYERS - 1;
            int primary = terminal ? WARNING_RED : layer >= 3 ? BRIGHT_GREEN : EMERALD;
            int core = terminal ? PALE_GOLD : GOLD;
            int alpha = 235;
            // The terminal bud's size swings between 0.76 and 1.0 of normal.
            float warningPulse = terminal ? 0.88F + 0.12F * Mth.m_14031_(age * 0.45F) : 1.0F;
            emitBud(body, glow, pose, normalPose, center, scale * warningPulse, primary, core, alpha,
                    entity.getVisualSeed() ^ layer * 0x45D9F3B);
        }

        int pollenPulseCount = lod == 0 ? 15 : lod == 1 ? 9 : 5;
        for (int i = 0; i < pollenPulseCount; i++) {
            // loop runs from 0 up to 1 and then wraps, so each puff rises from y = -0.72 to 0.80
            // and restarts; the hash staggers the start and the small i term varies the speed.
            float loop = positiveModulo(
                    age * (0.026F + i * 0.001F) + hash01(entity.getVisualSeed() + i * 31),
                    1.0F
            );
            // Even and odd puffs orbit in opposite directions, and the fixed 2.39996 step per
            // index spreads their starting angles around the pool.
            float angle = poolYaw * (i % 2 == 0 ? 0.72F : -0.58F) + i * 2.39996F;
            float radius = 0.42F + hash01(entity.getVisualSeed() ^ i * 0x0B344F) * 0.82F;
            Vec3 point = new Vec3(
                    Mth.m_14089_(angle) * radius,
                    -0.72F + loop * 1.52F,
                    Mth.m_14031_(angle) * radius
            );
            float glowRadius = 0.018F + (i % 3) * 0.007F;
            emitCrossGlow(glow, pose, normalPose, point, glowRadius,
                    i % 4 == 0 ? GOLD : BRIGHT_GREEN,
                    (int) (92.0F * Mth.m_14031_(loop * Mth.f_14156_)));
        }
    }

    private static void renderCastSeed(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            ParasiteSpiritSeedEntity entity,
            float age
    ) {
        // The cast bud is drawn only during the 7 ticks after the latest stack, and not at all if
        // the stack age is ahead of age.
        float castAge = age - entity.getLastStackVisualAge();
        if (castAge < 0.0F || castAge > 7.0F) {
            return;
        }
        // flight reaches 1 at 6 ticks, so for the last tick the bud sits at the pool centre.
        float flight = easeOut(Mth.m_14036_(castAge / 6.0F, 0.0F, 1.0F));
        Vec3 castOffset = entity.getCastOffset();
        // side is a horizontal direction across the flight path; a vertical or zero cast offset
        // gives a near-zero vector, so the x axis is used instead.
        Vec3 side = castOffset.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0e-8) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82541_();
        // The bud moves from castOffset to the origin as flight goes 0 to 1, with a sideways
        // wiggle of sin(5π·flight) damped by sin(π·flight), so the wiggle is 0 at both ends.
        Vec3 center = castOffset.m_82490_(1.0F - flight)
                .m_82549_(side.m_82490_(Mth.m_14031_(flight * Mth.f_14156_ * 5.0F) * 0.10F * Mth.m_14031_(flight * Mth.f_14156_)));
        emitBud(body, glow, pose, normalPose, center, 0.105F + 0.025F * Mth.m_14031_(castAge * 1.7F),
                BRIGHT_GREEN, PALE_GOLD, 245, entity.getCastVisualSeed());
        // The trail reaches 0.34 blocks from the bud back toward where the cast began.
        Vec3 trailEnd = center.m_82549_(castOffset.m_82546_(center).m_82541_().m_82490_(0.34D));
        // A wide dim ribbon and a narrow bright ribbon on the same line form a trail with a bright
        // core.
        emitRibbon(glow, pose, normalPose, center, trailEnd, 0.035F, BRIGHT_GREEN, 145);
        emitRibbon(glow, pose, normalPose, center, trailEnd, 0.012F, PALE_GOLD, 235);
    }

    private static void renderDamageBloom(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            ParasiteSpiritSeedEntity entity,
            float age,
            int lod
    ) {
        // The full five-bud pool is redrawn first so it fades out while the bloom opens.
        renderTerminalFiveBudWarning(body, glow, pose, normalPose, entity, age);
        // The flash falls from 1 at age 0 to 0 at age 6 while its radius grows from 0.55 to 1.70.
        float flash = Mth.m_14036_(1.0F - age / 6.0F, 0.0F, 1.0F);
        if (flash > 0.0F) {
            emitCrossGlow(glow, pose, normalPose, Vec3.f_82478_, 0.55F + (1.0F - flash) * 1.15F,
                    PALE_GREEN, (int) (210.0F * flash));
        }

        // Petals start opening at age 2 and are fully open at 9; they stay fully opaque until 11
        // and fade to nothing by 23.
        float bloom = easeOut(Mth.m_14036_((age - 2.0F) / 7.0F, 0.0F, 1.0F));
        float persistence = age <= 11.0F
                ? 1.0F
                : Mth.m_14036_(1.0F - (age - 11.0F) / 12.0F, 0.0F, 1.0F);
        float petalSpan = 2.25F * bloom;
        // Far seeds get 10 outer petals instead of 14.
        int petalCount = lod == 2 ? 10 : 14;
        for (int i = 0; i < petalCount; i++) {
            // Each petal sits at an even slot nudged by up to ±0.055 radians from the seed hash.
            float angle = i * TWO_PI / petalCount
                    + signedHash(entity.getVisualSeed() ^ i * 7919) * 0.055F;
            float length = petalSpan;
            float width = 0.34F + (i % 3) * 0.055F;
            float height = -0.45F + (i % 2) * 0.08F;
            // Indices divisible by 3 are gold, other even ones bright green, the rest emerald; for
            // example 0 gold, 2 bright, 5 emerald.
            int petalColor = i % 3 == 0 ? GOLD : i % 2 == 0 ? BRIGHT_GREEN : EMERALD;
            emitPetal(body, glow, pose, normalPose, angle, length, width, height, petalColor,
                    (int) (235.0F * persistence));
        }

        // Eight shorter gold petals sit halfway between even slots and turn slowly backwards.
        for (int i = 0; i < 8; i++) {
            float angle = (i + 0.5F) * TWO_PI / 8.0F - age * 0.018F;
            float length = petalSpan * 0.68F;
            emitPetal(body, glow, pose, normalPose, angle, length, 0.28F, -0.25F,
                    GOLD, (int) (225.0F * persistence));
        }

        // The shock ring grows from radius 0.35 to 2.45 as the bloom opens.
        float shockRadius = 0.35F + bloom * 2.1F;
        emitRing(glow, pose, normalPose, shockRadius, -0.60F, 0.045F, BRIGHT_GREEN,
                (int) (145.0F * persistence), lod == 0 ? 40 : 24, age * 0.08F);

        // Blades start at age 8 and reach full spread at 26, long after the petals have faded at
        // 23.
        float criticalSequence = Mth.m_14036_((age - 8.0F) / 18.0F, 0.0F, 1.0F);
        if (criticalSequence > 0.0F) {
            int bladeCount = lod == 2 ? 12 : 20;
            for (int i = 0; i < bladeCount; i++) {
                float angle = i * TWO_PI / bladeCount + signedHash(entity.getVisualSeed() + i * 0x127409F) * 0.12F;
                // Each blade flies outward from 0.58 to between 2.73 and 3.78 blocks, with the
                // hash setting its spread.
                float radial = 0.58F + criticalSequence * (2.15F + hash01(entity.getVisualSeed() ^ i * 0x4F9FFB7) * 1.05F);
                float height = -0.35F + hash01(entity.getVisualSeed() + i * 0x7A69) * 1.75F
                        + criticalSequence * 0.42F;
                Vec3 bladeCenter = new Vec3(Mth.m_14089_(angle) * radial, height, Mth.m_14031_(angle) * radial);
                float bladeLength = 0.24F + criticalSequence * 0.22F;
                int color = i % 4 == 0 ? GOLD : BRIGHT_GREEN;
                // Alpha drops from 220 to 220 × 0.28 = 61 as the sequence completes, but blades
                // never fully vanish.
                int alpha = (int) (220.0F * (1.0F - criticalSequence * 0.72F));
                emitBlade(body, glow, pose, normalPose, bladeCenter, angle, bladeLength, 0.055F, color, alpha);
            }
        }
    }

    private static void renderTerminalFiveBudWarning(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            ParasiteSpiritSeedEntity entity,
            float age
    ) {
        // Runs only for seeds that released with five or more terminal layers, and only during the
        // first 5 ticks after release.
        if (entity.getTerminalLayers() < MAX_VISIBLE_LAYERS || age > 5.0F) {
            return;
        }
        float fade = Mth.m_14036_(1.0F - age / 5.0F, 0.0F, 1.0F);
        // Reuses the pool placement from renderActivePool with an extra spin of 0.11 radians per
        // release tick.
        float poolYaw = entity.getVisualAge() * 0.055F + signedHash(entity.getVisualSeed()) * 1.4F + age * 0.11F;
        for (int layer = 0; layer < MAX_VISIBLE_LAYERS; layer++) {
            float slot = layer * TWO_PI / MAX_VISIBLE_LAYERS;
            float angle = poolYaw + slot;
            float radius = 0.72F + layer * 0.055F;
            float height = -0.03F + Mth.m_14031_(entity.getVisualAge() * 0.09F + slot * 1.7F) * 0.34F;
            Vec3 center = new Vec3(Mth.m_14089_(angle) * radius, height, Mth.m_14031_(angle) * radius);
            boolean outer = layer == MAX_VISIBLE_LAYERS - 1;
            // Buds shrink linearly to nothing over the 5 ticks, and the outer bud pulses faster
            // than in the active pool.
            float size = (0.15F + layer * 0.018F) * fade * (outer ? 0.88F + 0.12F * Mth.m_14031_(age * 1.7F) : 1.0F);
            int primary = outer ? WARNING_RED : layer >= 3 ? BRIGHT_GREEN : EMERALD;
            int core = outer ? PALE_GOLD : GOLD;
            emitBud(body, glow, pose, normalPose, center, size, primary, core, (int) (245.0F * fade),
                    entity.getVisualSeed() ^ layer * 0x45D9F3B);
        }
    }

    private static void renderHealingBloom(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            ParasiteSpiritSeedEntity entity,
            float age,
            int lod
    ) {
        // The healing cloud rises fully in 8 ticks, stays opaque until age 20 and fades out by 32.
        float bloom = easeOut(Mth.m_14036_(age / 8.0F, 0.0F, 1.0F));
        float persistence = age <= 20.0F
                ? 1.0F
                : Mth.m_14036_(1.0F - (age - 20.0F) / 12.0F, 0.0F, 1.0F);
        // Example with 5 terminal layers: 51 are requested; detail 0 takes min(48, 51) = 48,
        // detail 1 takes max(18, 34) = 34, detail 2 takes max(12, 25) = 25.
        int requestedPollen = 16 + entity.getTerminalLayers() * 7;
        int pollenCount = Math.min(MAX_POLLEN_PUFFS,
                lod == 0 ? requestedPollen : lod == 1 ? Math.max(18, requestedPollen * 2 / 3) : Math.max(12, requestedPollen / 2));
        for (int i = 0; i < pollenCount; i++) {
            // The hash fixes each puff's relative height in the cloud for the whole animation.
            float normalizedHeight = hash01(entity.getVisualSeed() ^ i * 0x45D9F3B);
            float angle = i * 2.39996F + age * (i % 2 == 0 ? 0.018F : -0.014F);
            // The cloud is widest at mid-height and narrow at top and bottom; the 0.05–0.95 clamp
            // keeps the envelope at least sin(0.05π) ≈ 0.16.
            float envelope = Mth.m_14031_(Mth.m_14036_(normalizedHeight, 0.05F, 0.95F) * Mth.f_14156_);
            // At full bloom the radius spans about 0.58 to 2.08 blocks; before that it shrinks by
            // up to 28%.
            float radial = (0.30F + envelope * 1.78F) * (0.72F + 0.28F * bloom);
            float height = -0.55F + normalizedHeight * HEAL_CLOUD_HEIGHT_BLOCKS * bloom;
            Vec3 center = new Vec3(Mth.m_14089_(angle) * radial, height, Mth.m_14031_(angle) * radial);
            float eccentricity = 0.065F + hash01(entity.getVisualSeed() + i * 0x10001) * 0.115F;
            float size = eccentricity;
            int color = i % 3 == 0 ? PALE_GOLD : i % 2 == 0 ? GOLD : BRIGHT_GREEN;
            emitCrossGlow(glow, pose, normalPose, center, size, color, (int) (155.0F * persistence));
        }

        // One ribbon per heal recipient, up to 48; with zero recipients the loop never runs, so
        // the division by ribbonCount never happens.
        int ribbonCount = Math.min(MAX_HEAL_RIBBONS, entity.getHealRecipientCount());
        for (int i = 0; i < ribbonCount; i++) {
            float angle = i * TWO_PI / ribbonCount + entity.getVisualSeed() * 0.00007F;
            float length = 2.2F + hash01(entity.getVisualSeed() ^ i * 0x17CFB) * 1.1F;
            // Ribbon starts are stacked 0.04 blocks apart so many ribbons do not leave from one
            // point.
            Vec3 start = new Vec3(0.0D, 0.15D + i * 0.04D, 0.0D);
            Vec3 end = new Vec3(
                    Mth.m_14089_(angle) * length,
                    0.70D + Mth.m_14031_(age * 0.12F + i) * 0.22D,
                    Mth.m_14031_(angle) * length
            );
            float width = 0.035F;
            int color = i % 2 == 0 ? GOLD : BRIGHT_GREEN;
            // Far seeds use 6 segments per curve instead of 10.
            emitCurvedRibbon(glow, pose, normalPose, start, end, width, color,
                    (int) (165.0F * persistence), lod == 2 ? 6 : 10);
        }

        // The gold ring grows from 0.60 to 2.75 and turns in the opposite direction to the damage
        // ring.
        emitRing(glow, pose, normalPose, 0.60F + bloom * 2.15F, -0.62F, 0.055F, GOLD,
                (int) (128.0F * persistence), lod == 0 ? 40 : 24, -age * 0.045F);
    }

    private static void renderWither(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            ParasiteSpiritSeedEntity entity,
            float age
    ) {
        // collapse falls from 1 to 0 over 18 ticks, shrinking and fading the buds together.
        float collapse = Mth.m_14036_(1.0F - age / 18.0F, 0.0F, 1.0F);
        int frozenLayers = Math.min(MAX_VISIBLE_LAYERS, entity.getTerminalLayers());
        for (int layer = 0; layer < frozenLayers; layer++) {
            // Wither buds use their own slot layout, turned by the seed and drifting 0.018 radians
            // per tick, not the active pool's yaw.
            float angle = layer * TWO_PI / MAX_VISIBLE_LAYERS + entity.getVisualSeed() * 0.00011F + age * 0.018F;
            float radius = 0.72F + layer * 0.055F + age * 0.014F;
            // Outer layers sink slightly faster, so the ring tilts apart while falling.
            float sink = age * (0.035F + layer * 0.002F);
            Vec3 center = new Vec3(Mth.m_14089_(angle) * radius, -0.10F - sink, Mth.m_14031_(angle) * radius);
            float size = (0.15F + layer * 0.018F) * collapse;
            int color = layer % 2 == 0 ? OLIVE : WITHER_BROWN;
            emitBud(body, glow, pose, normalPose, center, size, color, OLIVE,
                    (int) (210.0F * collapse), entity.getVisualSeed() ^ layer * 0x45D9F3B);
        }
    }

    private static void emitBud(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            Vec3 center,
            float scale,
            int primary,
            int core,
            int alpha,
            int visualSeed
    ) {
        // Skips buds too small or fully transparent, such as wither buds at age 18 and warning
        // buds at age 5.
        if (scale <= 0.002F || alpha <= 0) {
            return;
        }
        // The tip sits 1.45×scale above the centre and the base 1.05×scale below, giving a
        // six-sided double pyramid that is taller above.
        Vec3 top = center.m_82520_(0.0D, scale * 1.45F, 0.0D);
        Vec3 bottom = center.m_82520_(0.0D, -scale * 1.05F, 0.0D);
        int segments = 6;
        for (int i = 0; i < segments; i++) {
            // The seed adds a fixed twist so buds sharing a layout do not face the same way.
            float angleA = i * TWO_PI / segments + visualSeed * 0.00009F;
            float angleB = (i + 1) * TWO_PI / segments + visualSeed * 0.00009F;
            Vec3 pointA = center.m_82520_(Mth.m_14089_(angleA) * scale, 0.0D, Mth.m_14031_(angleA) * scale);
            Vec3 pointB = center.m_82520_(Mth.m_14089_(angleB) * scale, 0.0D, Mth.m_14031_(angleB) * scale);
            // Alternate faces are darkened to 78% so the facets read as separate.
            int color = (i & 1) == 0 ? primary : darken(primary, 0.78F);
            emitQuad(body, pose, normalPose, top, pointA, bottom, pointB, color, alpha);
            // The same face is sent again with its vertices in reverse order, so it exists with
            // both windings.
            emitQuad(body, pose, normalPose, pointB, bottom, pointA, top, color, alpha);
        }
        // The glow core is 74% of the bud's width and uses the same alpha.
        emitCrossGlow(glow, pose, normalPose, center, scale * 0.74F, core, Math.min(255, alpha));
    }

    private static void emitPetal(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            float angle,
            float length,
            float width,
            float initialHeight,
            int color,
            int alpha
    ) {
        if (length <= 0.01F || alpha <= 0) {
            return;
        }
        // outward is the horizontal unit direction of the petal and side its horizontal
        // perpendicular.
        Vec3 outward = new Vec3(Mth.m_14089_(angle), 0.0D, Mth.m_14031_(angle));
        Vec3 side = new Vec3(-outward.f_82481_, 0.0D, outward.f_82479_);
        // The petal base starts 0.08 out and 0.18 up; the widest point is at 56% of the length,
        // 0.04 up; the tip sits at initialHeight, so petals droop toward their tips.
        Vec3 base = outward.m_82490_(0.08D).m_82520_(0.0D, initialHeight + 0.18D, 0.0D);
        Vec3 left = outward.m_82490_(length * 0.56D).m_82549_(side.m_82490_(width)).m_82520_(0.0D, initialHeight + 0.04D, 0.0D);
        Vec3 tip = outward.m_82490_(length).m_82520_(0.0D, initialHeight, 0.0D);
        Vec3 right = outward.m_82490_(length * 0.56D).m_82546_(side.m_82490_(width)).m_82520_(0.0D, initialHeight + 0.04D, 0.0D);
        emitQuad(body, pose, normalPose, base, left, tip, right, color, alpha);
        emitQuad(body, pose, normalPose, right, tip, left, base, color, alpha);

        // A narrower highlight strip is drawn on the glow consumer from 42% to 88% of the length,
        // capped at alpha 225.
        Vec3 highlightLeft = outward.m_82490_(length * 0.42D).m_82549_(side.m_82490_(width * 0.18D)).m_82520_(0.0D, initialHeight + 0.055D, 0.0D);
        Vec3 highlightTip = outward.m_82490_(length * 0.88D).m_82520_(0.0D, initialHeight + 0.02D, 0.0D);
        Vec3 highlightRight = outward.m_82490_(length * 0.42D).m_82546_(side.m_82490_(width * 0.18D)).m_82520_(0.0D, initialHeight + 0.055D, 0.0D);
        emitQuad(glow, pose, normalPose, base, highlightLeft, highlightTip, highlightRight, PALE_GREEN, Math.min(225, alpha));
    }

    private static void emitBlade(
            VertexConsumer body,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normalPose,
            Vec3 center,
            float angle,
            float length,
            float halfWidth,
            int color,
            int alpha
    ) {
        // The blade direction tilts slightly upward before normalising, so the blades angle toward
        // the sky as they fly out.
        Vec3 forward = new Vec3(Mth.m_14089_(angle), 0.16D, Mth.m_14031_(angle)).m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        Vec3 point = center.m_82549_(forward.m_82490_(length));
        // The point extends the full length ahead of the centre and the hilt 0.48 of it behind,
        // giving an asymmetric diamond.
        Vec3 hilt = center.m_82546_(forward.m_82490_(length * 0.48D));
        Vec3 a = center.m_82549_(side.m_82490_(halfWidth));
        Vec3 b = center.m_82546_(side.m_82490_(halfWidth));
        emitQuad(body, pose, normalPose, point, a, hilt, b, color, alpha);
        emitQuad(body, pose, normalPose, b, hilt, a, point, color, alpha);
        emitRibbon(glow, pose, normalPose, point, hilt, halfWidth * 0.32F, PALE_GOLD, Math.min(235, alpha));
    }

    private static void emitRing(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normalPose,
            float radius,
            float height,
            float thickness,
            int color,
            int alpha,
            int segments,
            float phase
    ) {
        // A radius no larger than the half-thickness would give the ring an inner edge at or past
        // the centre, so such rings are skipped along with invisible ones.
        if (alpha <= 0 || radius <= thickness) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            float a0 = phase + i * TWO_PI / segments;
            float a1 = phase + (i + 1) * TWO_PI / segments;
            // Each segment is a flat trapezoid between the inner and outer circles, 2×thickness
            // wide.
            Vec3 inner0 = new Vec3(Mth.m_14089_(a0) * (radius - thickness), height, Mth.m_14031_(a0) * (radius - thickness));
            Vec3 inner1 = new Vec3(Mth.m_14089_(a1) * (radius - thickness), height, Mth.m_14031_(a1) * (radius - thickness));
            Vec3 outer1 = new Vec3(Mth.m_14089_(a1) * (radius + thickness), height, Mth.m_14031_(a1) * (radius + thickness));
            Vec3 outer0 = new Vec3(Mth.m_14089_(a0) * (radius + thickness), height, Mth.m_14031_(a0) * (radius + thickness));
            emitQuad(consumer, pose, normalPose, inner0, inner1, outer1, outer0, color, alpha);
        }
    }

    private static void emitCurvedRibbon(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normalPose,
            Vec3 start,
            Vec3 end,
            float halfWidth,
            int color,
            int alpha,
            int segments
    ) {
        // Consecutive segments share endpoints, so the straight path from start to end arcs upward
        // by up to 0.65 blocks at its midpoint.
        Vec3 previous = start;
        for (int i = 1; i <= segments; i++) {
            float t = i / (float) segments;
            Vec3 direct = start.m_82549_(end.m_82546_(start).m_82490_(t));
            double lift = Mth.m_14031_(t * Mth.f_14156_) * 0.65D;
            Vec3 current = direct.m_82520_(0.0D, lift, 0.0D);
            emitRibbon(consumer, pose, normalPose, previous, current, halfWidth, color, alpha);
            previous = current;
        }
    }

    private static void emitRibbon(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normalPose,
            Vec3 start,
            Vec3 end,
            float halfWidth,
            int color,
            int alpha
    ) {
        // A zero-length or invisible ribbon writes nothing.
        Vec3 forward = end.m_82546_(start);
        if (forward.m_82556_() < 1.0e-8 || alpha <= 0) {
            return;
        }
        // A near-zero side vector, as for a vertical ribbon, falls back to the x axis so the quad
        // still has width.
        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0e-8) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82541_().m_82490_(halfWidth);
        // The result is a single flat strip 2×halfWidth wide, with no second winding as emitBud
        // and emitPetal add.
        emitQuad(consumer, pose, normalPose, start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), start.m_82546_(side), color, alpha);
    }

    private static void emitCrossGlow(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normalPose,
            Vec3 center,
            float radius,
            int color,
            int alpha
    ) {
        // Glows smaller than 0.001 or fully transparent are skipped.
        if (radius <= 0.001F || alpha <= 0) {
            return;
        }
        // Three square quads through the centre, one in each axis plane and 2×radius across, so
        // the glow shows from any viewing angle without facing the camera.
        emitQuad(consumer, pose, normalPose,
                center.m_82520_(-radius, radius, 0.0D), center.m_82520_(radius, radius, 0.0D),
                center.m_82520_(radius, -radius, 0.0D), center.m_82520_(-radius, -radius, 0.0D),
                color, alpha);
        emitQuad(consumer, pose, normalPose,
                center.m_82520_(0.0D, radius, -radius), center.m_82520_(0.0D, radius, radius),
                center.m_82520_(0.0D, -radius, radius), center.m_82520_(0.0D, -radius, -radius),
                color, alpha);
        emitQuad(consumer, pose, normalPose,
                center.m_82520_(-radius, 0.0D, radius), center.m_82520_(radius, 0.0D, radius),
                center.m_82520_(radius, 0.0D, -radius), center.m_82520_(-radius, 0.0D, -radius),
                color, alpha);
    }

    private static void emitQuad(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normalPose,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int color,
            int alpha
    ) {
        // A null consumer marks the render type that is not drawn in the current pass.
        if (consumer == null) {
            return;
        }
        // Vertices go out in the order given; callers choose that order to set the winding.
        emitVertex(consumer, pose, normalPose, a, color, alpha);
        emitVertex(consumer, pose, normalPose, b, color, alpha);
        emitVertex(consumer, pose, normalPose, c, color, alpha);
        emitVertex(consumer, pose, normalPose, d, color, alpha);
    }

    private static void emitVertex(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normalPose,
            Vec3 point,
            int color,
            int alpha
    ) {
        // Alpha is clamped to 0–255, so scaled alphas that fall outside that range cannot spill
        // into other bits. Every vertex gets the same fixed UV, overlay, light constant and upward
        // normal, whatever packedLight was passed in.
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalPose, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * True only when a local player exists, this seed's target id equals that player's id, that
     * player is the camera entity, and the final options camera check holds.
     */
    private static boolean suppressForLocalFirstPerson(ParasiteSpiritSeedEntity entity, Minecraft minecraft) {
        return minecraft.f_91074_ != null
                && entity.getTargetId() == minecraft.f_91074_.m_19879_()
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
    }

    // Only the closest carriers (ties broken by entity id) are drawn, capped at MAX_RENDERED_CARRIERS.
    private static boolean withinGlobalVisualBudget(
            ParasiteSpiritSeedEntity entity,
            Minecraft minecraft,
            Vec3 camera
    ) {
        // With no client level nothing can be counted, so the seed is allowed to draw.
        if (minecraft.f_91073_ == null) {
            return true;
        }
        double ownDistance = camera.m_82557_(entity.m_20182_());
        int closer = 0;
        // Every client entity is scanned once for each seed drawn, so frame cost grows with the
        // square of the number of nearby seeds.
        for (Entity candidate : minecraft.f_91073_.m_104735_()) {
            if (!(candidate instanceof ParasiteSpiritSeedEntity other)
                    || other == entity
                    || other.m_213877_()) {
                continue;
            }
            double distance = camera.m_82557_(other.m_20182_());
            // Seeds beyond the render range are not counted, matching the cull in the entry
            // method.
            if (distance > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            // Strictly nearer by more than 1e-6, or within 1e-6 with a lower entity id, gives a
            // total order with no ties. Example: with 60 seeds in range, the 49th nearest finds 48
            // nearer ones and returns false, so only the nearest 48 draw.
            if (distance < ownDistance - 1.0e-6
                    || Math.abs(distance - ownDistance) <= 1.0e-6
                    && other.m_19879_() < entity.m_19879_()) {
                closer++;
                if (closer >= MAX_RENDERED_CARRIERS) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean m_5523_(
            @NotNull ParasiteSpiritSeedEntity entity,
            @NotNull Frustum frustum,
            double camX,
            double camY,
            double camZ
    ) {
        // Squared distance to the camera is checked before the frustum, so far seeds are rejected
        // without building a box.
        double distance = entity.m_20275_(camX, camY, camZ);
        if (distance > MAX_RENDER_DISTANCE_SQR) {
            return false;
        }
        // The small entity box is grown by 4.5 blocks on each side so the effect still draws when
        // the entity itself is off-screen but its petals or blades are not.
        AABB bounds = entity.m_20191_().m_82377_(DAMAGE_FLOWER_SPAN_BLOCKS, DAMAGE_FLOWER_SPAN_BLOCKS, DAMAGE_FLOWER_SPAN_BLOCKS);
        return frustum.m_113029_(bounds);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull ParasiteSpiritSeedEntity entity) {
        return WHITE;
    }

    /**
     * Cubic ease-out, 1 − (1 − x)³, clamped first; for example 0.5 gives 1 − 0.125 = 0.875, so
     * motion is fast early and slows near the end.
     */
    private static float easeOut(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        float inverse = 1.0F - clamped;
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Java's % keeps the sign of the dividend, so -0.3 % 1 gives -0.3, which is then shifted to
     * 0.7.
     */
    private static float positiveModulo(float value, float modulus) {
        float result = value % modulus;
        return result < 0.0F ? result + modulus : result;
    }

    // Integer bit-mixing hash mapped to [0, 1].
    private static float hash01(int value) {
        // The same input always gives the same output, which keeps layouts stable from frame to
        // frame.
        int hash = value;
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;
        // The low 24 bits fit exactly in a float's significand, and dividing by 2^24 − 1 gives
        // values from 0 to 1 inclusive.
        return (hash & 0x00FFFFFF) / 16_777_215.0F;
    }

    private static float signedHash(int value) {
        // Maps the same hash to the range -1 to 1.
        return hash01(value) * 2.0F - 1.0F;
    }

    private static int darken(int color, float multiplier) {
        // Each channel is scaled, rounded and clamped separately; for example EMERALD 0x22B95E at
        // 0.78 gives 34→27, 185→144, 94→73.
        int red = Mth.m_14045_(Math.round(((color >> 16) & 255) * multiplier), 0, 255);
        int green = Mth.m_14045_(Math.round(((color >> 8) & 255) * multiplier), 0, 255);
        int blue = Mth.m_14045_(Math.round((color & 255) * multiplier), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }
}
