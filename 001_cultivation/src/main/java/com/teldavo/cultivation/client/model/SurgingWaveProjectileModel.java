/*
 * Builds the vertex geometry for a four-wave water spell effect in several stages: travelling
 * waves, later waves approaching an impact point, impact splashes, a single terrain pulse and a
 * dissipating tail. Each public entry point reads the pose and normal matrices once. It then runs
 * its pass twice, first with only a body consumer and then with only a foam or splash consumer,
 * and the shared emitters skip whichever consumer is null. Per-wave sizes, positions and timings
 * come from SurgingWaveVfxTimeline, and optional caller arrays can replace some of them for a
 * single wave. All quads end in vertex(), and hash noise keyed by the visual seed keeps the jitter
 * identical from frame to frame.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.SurgingWaveVfxTimeline;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds only static state and static methods; the private constructor prevents instances.
 */
public final class SurgingWaveProjectileModel {
    /**
     * Every texture resolves under one spell folder through texture(); the body, foam and impact
     * render types below are built from these locations.
     */
    public static final ResourceLocation BODY_TEXTURE = texture("body_flow.png");
    public static final ResourceLocation FOAM_TEXTURE = texture("foam_flow.png");
    public static final ResourceLocation WET_TRACE_TEXTURE = texture("wet_trace.png");
    public static final ResourceLocation CAST_SIGIL_TEXTURE = texture("cast_sigil.png");
    public static final ResourceLocation IMPACT_TEXTURE = texture("impact_splash.png");
    public static final RenderType WET_TRACE_RENDER_TYPE = RenderType.m_110473_(WET_TRACE_TEXTURE);
    private static final RenderType BODY = RenderType.m_110458_(BODY_TEXTURE);
    private static final RenderType FOAM = RenderType.m_110458_(FOAM_TEXTURE);
    private static final RenderType IMPACT = RenderType.m_110458_(IMPACT_TEXTURE);
    /**
     * Colours are packed as 0xRRGGBB without alpha; waterColor blends DEEP_WATER to MID_WATER to
     * LIGHT_WATER by height, and darken scales them channel by channel.
     */
    private static final int DEEP_WATER = 0x126E88;
    private static final int MID_WATER = 0x249BB8;
    private static final int LIGHT_WATER = 0x8BDCE8;
    private static final int FOAM_WHITE = 0xF4FBFD;
    private static final int UNTINTED_WHITE = 0xFFFFFF;
    /**
     * Per-wave impact scale in hundredths, indexed by wave 0 to 3; emitImpactPulse divides by 100,
     * so wave 3 gets a strength of 3.13, or about 3.32 when heavy.
     */
    private static final int[] IMPACT_RADII = {125, 165, 205, 313};

    private SurgingWaveProjectileModel() {
    }

    /**
     * Builds a location in the teldavo_cultivation namespace under the surging wave texture
     * folder; name must include the file extension.
     */
    private static ResourceLocation texture(String name) {
        return new ResourceLocation("teldavo_cultivation",
                "textures/entity/spell/surging_wave/" + name);
    }

    /**
     * Returns before requesting any buffer when globalFade is 0.01 or below, so a fully faded
     * projectile asks for no vertex consumers. The three arrays are optional per-wave overrides
     * indexed by wave 0 to 3; a null or short array falls back to timeline values through
     * arrayValue.
     */
    public static void renderTravel(PoseStack pose, MultiBufferSource buffers, float travelAge,
            float fade, int packedLight, int visualSeed, int detailLevel,
            float[] groundOffsets, float[] waveVisibility, float[] centerZOverrides) {
        float globalFade = Mth.m_14036_(fade, 0.0F, 1.0F);
        if (globalFade <= 0.01F) {
            return;
        }
        // All geometry below is built in local coordinates, and these matrices map it through
        // whatever transform the caller has already applied to the pose.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // Body geometry goes into the body buffer first, then foam into its own buffer.
        renderTravelPass(buffers.m_6299_(BODY), null, matrix, normal, travelAge, globalFade,
                packedLight, visualSeed, detailLevel, groundOffsets, waveVisibility, centerZOverrides);
        renderTravelPass(null, buffers.m_6299_(FOAM), matrix, normal, travelAge, globalFade,
                packedLight, visualSeed, detailLevel, groundOffsets, waveVisibility, centerZOverrides);
    }

    private static void renderTravelPass(VertexConsumer body, VertexConsumer foam, Matrix4f matrix,
            Matrix3f normal, float travelAge, float globalFade, int packedLight, int visualSeed,
            int detailLevel, float[] groundOffsets, float[] waveVisibility, float[] centerZOverrides) {
        // Waves are handled independently; a wave whose timeline localAge is still negative has
        // not been born yet and draws nothing, not even its birth ring.
        for (int wave = 0; wave < 4; ++wave) {
            float localAge = SurgingWaveVfxTimeline.localAge(travelAge, wave);
            if (localAge < 0.0F) {
                continue;
            }
            // Per-wave visibility multiplies the global fade; a missing entry counts as 1.0, so
            // only an explicit near-zero entry hides a single wave.
            float visibility = globalFade * arrayValue(waveVisibility, wave, 1.0F);
            if (visibility <= 0.01F) {
                continue;
            }
            // rise scales the three dimensions differently: width starts at 16% and thickness at
            // 40%, while height starts at zero, so a newly risen wave is a low, narrow sheet. With
            // rise 0.5, width is 0.58, height 0.5 and thickness 0.70 of the timeline values.
            float rise = SurgingWaveVfxTimeline.riseProgress(travelAge, wave);
            // -0.96 is the ground height used when no per-wave offset is given; centerZ likewise
            // falls back to the timeline travel position only when there is no override.
            float ground = arrayValue(groundOffsets, wave, -0.96F);
            float centerZ = arrayValue(centerZOverrides, wave,
                    SurgingWaveVfxTimeline.travelLocalZ(travelAge, wave));
            float width = SurgingWaveVfxTimeline.width(wave) * (0.16F + rise * 0.84F);
            float height = SurgingWaveVfxTimeline.height(wave) * rise;
            float thickness = SurgingWaveVfxTimeline.thickness(wave) * (0.40F + rise * 0.60F);
            // curl eases in as localAge goes from 0 to 18; localAge 9 gives a ratio of 0.5, which
            // smoothstep keeps at 0.5.
            float curl = smoothstep(Mth.m_14036_(localAge / 18.0F, 0.0F, 1.0F));
            // The ring is emitted before the height test, so a wave still too low for a wall can
            // still show its birth ring in the foam pass.
            if (foam != null) {
                emitBirthRing(foam, matrix, normal, ground, centerZ, width, localAge,
                        alpha(visibility), packedLight, visualSeed, wave);
            }
            // Walls of height 0.025 or less are skipped, because their quads would lie almost flat
            // on the ground.
            if (height <= 0.025F) {
                continue;
            }
            // The same alpha goes to body and foam; emitWaveWall writes only to whichever consumer
            // is non-null in this pass.
            emitWaveWall(body, foam, matrix, normal, ground, centerZ, width, height, thickness, curl,
                    travelAge, visualSeed, wave, alpha(visibility), alpha(visibility), packedLight,
                    detailLevel);
        }
    }

    /**
     * Draws waves 1 to 3 as they close in on the impact point; travelAgeAtImpact fixes the travel
     * clock, and stateAge is compared against each wave's delay.
     */
    public static void renderImpactApproaches(PoseStack pose, MultiBufferSource buffers,
            float travelAgeAtImpact, float stateAge, int packedLight, int visualSeed, int detailLevel,
            float[] delays, float[] groundOffsets, float[] waveVisibility, float[] centerZOverrides) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // As in travel, the wave loop runs once per consumer, so each wave's timeline values are
        // computed twice per frame.
        renderImpactApproachPass(buffers.m_6299_(BODY), null, matrix, normal, travelAgeAtImpact,
                stateAge, packedLight, visualSeed, detailLevel, delays, groundOffsets,
                waveVisibility, centerZOverrides);
        renderImpactApproachPass(null, buffers.m_6299_(FOAM), matrix, normal, travelAgeAtImpact,
                stateAge, packedLight, visualSeed, detailLevel, delays, groundOffsets,
                waveVisibility, centerZOverrides);
    }

    private static void renderImpactApproachPass(VertexConsumer body, VertexConsumer foam,
            Matrix4f matrix, Matrix3f normal, float travelAgeAtImpact, float stateAge,
            int packedLight, int visualSeed, int detailLevel, float[] delays, float[] groundOffsets,
            float[] waveVisibility, float[] centerZOverrides) {
        // Wave 0 is never drawn here; waves 1 to 3 take their delays from the array, or 5, 10 and
        // 15 by default.
        for (int wave = 1; wave < 4; ++wave) {
            float delay = arrayValue(delays, wave, wave * defaultImpactSpacing());
            // A wave stops drawing once stateAge passes its delay, and a delay of zero or less
            // skips it, which also keeps stateAge / delay below from dividing by zero.
            if (delay <= 0.0F || stateAge > delay) {
                continue;
            }
            float visibility = arrayValue(waveVisibility, wave, 1.0F);
            if (visibility <= 0.01F) {
                continue;
            }
            float rise = SurgingWaveVfxTimeline.impactApproachRise(travelAgeAtImpact, stateAge, wave, delay);
            // arrival eases from 0 to 1 across the delay; compression stays 0 until arrival
            // reaches 0.70 and then eases up over the last 0.30. For arrival 0.85 the ratio is
            // 0.5, and compression is 0.5.
            float arrival = smoothstep(Mth.m_14036_(stateAge / delay, 0.0F, 1.0F));
            float compression = smoothstep(Mth.m_14036_((arrival - 0.70F) / 0.30F, 0.0F, 1.0F));
            float ground = arrayValue(groundOffsets, wave, -0.96F);
            float centerZ = arrayValue(centerZOverrides, wave,
                    SurgingWaveVfxTimeline.impactApproachLocalZ(travelAgeAtImpact, stateAge, wave, delay));
            float width = SurgingWaveVfxTimeline.width(wave) * (0.16F + rise * 0.84F);
            // Near arrival the wall is squashed and thickened: the m_14179_ factors, keyed on
            // compression, run between 1.0 and 0.46 for height and between 1.0 and 1.65 for
            // thickness.
            float height = SurgingWaveVfxTimeline.height(wave) * rise * Mth.m_14179_(compression, 1.0F, 0.46F);
            float thickness = SurgingWaveVfxTimeline.thickness(wave) * (0.40F + rise * 0.60F) * Mth.m_14179_(compression, 1.0F, 1.65F);
            // localAge continues the travel timeline instead of restarting it: a wave not yet born
            // at impact starts from 0, then stateAge is added, so curl and the birth ring keep
            // progressing.
            float localAge = Math.max(0.0F, SurgingWaveVfxTimeline.localAge(travelAgeAtImpact, wave)) + stateAge;
            float curl = smoothstep(Mth.m_14036_(localAge / 18.0F, 0.0F, 1.0F));
            if (foam != null) {
                emitBirthRing(foam, matrix, normal, ground, centerZ, width, localAge, alpha(visibility),
                        packedLight, visualSeed, wave);
            }
            if (height <= 0.025F) {
                continue;
            }
            // Passing travelAgeAtImpact + stateAge as the age keeps texture scrolling continuous
            // at the switch from travel to approach, since the travel pass passes travelAge
            // itself.
            emitWaveWall(body, foam, matrix, normal, ground, centerZ, width, height, thickness, curl,
                    travelAgeAtImpact + stateAge, visualSeed, wave, alpha(visibility), alpha(visibility),
                    packedLight, detailLevel);
        }
    }

    /**
     * Returns early when visibility is 0.01 or below; heavy raises impact strength by 6%, and
     * delays give each wave's start time, defaulting to 5 units per wave index.
     */
    public static void renderImpact(PoseStack pose, MultiBufferSource buffers, float stateAge,
            boolean heavy, int visualSeed, float visibility, int packedLight, float[] delays) {
        float globalVisibility = Mth.m_14036_(visibility, 0.0F, 1.0F);
        if (globalVisibility <= 0.01F) {
            return;
        }
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // The body consumer gets the upright sheet and the water fan, and the IMPACT consumer gets
        // the flipbook card.
        renderImpactPass(buffers.m_6299_(BODY), null, matrix, normal, stateAge, heavy, visualSeed,
                globalVisibility, packedLight, delays);
        renderImpactPass(null, buffers.m_6299_(IMPACT), matrix, normal, stateAge, heavy, visualSeed,
                globalVisibility, packedLight, delays);
    }

    /**
     * Renders a single impact pulse for one wave; nothing is drawn outside the
     * 0 to 9 tick window.
     */
    public static void renderTerrainImpact(PoseStack pose, MultiBufferSource buffers, float age,
            int wave, int visualSeed, int packedLight) {
        // Outside the 0 to 9 window nothing is requested from the buffers; inside it, progress is
        // age / 9, so age 4.5 gives 0.5. heavy is always false here and visibility always 1.0.
        if (age < 0.0F || age > 9.0F) {
            return;
        }
        float progress = Mth.m_14036_(age / 9.0F, 0.0F, 1.0F);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // wave goes through m_14045_ with bounds 0 and 3 before reaching emitImpactPulse, where it
        // indexes the four-entry IMPACT_RADII array.
        emitImpactPulse(buffers.m_6299_(BODY), null, matrix, normal, progress,
                Mth.m_14045_(wave, 0, 3), false, visualSeed, 1.0F, packedLight);
        emitImpactPulse(null, buffers.m_6299_(IMPACT), matrix, normal, progress,
                Mth.m_14045_(wave, 0, 3), false, visualSeed, 1.0F, packedLight);
    }

    /**
     * Runs each wave's pulse on its own clock, starting at that wave's delay; waves outside their
     * nine-unit window are skipped.
     */
    private static void renderImpactPass(VertexConsumer body, VertexConsumer splash, Matrix4f matrix,
            Matrix3f normal, float stateAge, boolean heavy, int visualSeed, float globalVisibility,
            int packedLight, float[] delays) {
        for (int wave = 0; wave < 4; ++wave) {
            float delay = arrayValue(delays, wave, wave * defaultImpactSpacing());
            // With the default spacing, wave 0 pulses from 0 to 9, wave 1 from 5 to 14, wave 2
            // from 10 to 19 and wave 3 from 15 to 24, so the pulses overlap.
            float local = stateAge - delay;
            if (local < 0.0F || local > 9.0F) {
                continue;
            }
            // Progress inside the window comes from the timeline, not from local / 9 as in
            // renderTerrainImpact.
            float progress = SurgingWaveVfxTimeline.impactPulseProgress(stateAge, delay);
            emitImpactPulse(body, splash, matrix, normal, progress, wave, heavy, visualSeed,
                    globalVisibility, packedLight);
        }
    }

    /**
     * Collapses the four walls in place; unlike travel there is no global fade gate and no centre
     * override, and each wave's position is fixed at the travel position for age 52.
     */
    public static void renderDissipate(PoseStack pose, MultiBufferSource buffers, float stateAge,
            int packedLight, int visualSeed, int detailLevel, float[] groundOffsets, float[] waveVisibility) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        renderDissipatePass(buffers.m_6299_(BODY), null, matrix, normal, stateAge,
                packedLight, visualSeed, detailLevel, groundOffsets, waveVisibility);
        renderDissipatePass(null, buffers.m_6299_(FOAM), matrix, normal, stateAge,
                packedLight, visualSeed, detailLevel, groundOffsets, waveVisibility);
    }

    private static void renderDissipatePass(VertexConsumer body, VertexConsumer foam, Matrix4f matrix,
            Matrix3f normal, float stateAge, int packedLight, int visualSeed, int detailLevel,
            float[] groundOffsets, float[] waveVisibility) {
        for (int wave = 0; wave < 4; ++wave) {
            float progress = SurgingWaveVfxTimeline.dissipateProgress(stateAge, wave);
            // A wave at progress 0.999 or beyond is finished and skipped.
            if (progress >= 0.999F) {
                continue;
            }
            // fade follows smoothstep of the remaining progress: progress 0.25 gives
            // smoothstep(0.75) = 0.84375, before the visibility factor is applied.
            float fade = smoothstep(1.0F - progress) * arrayValue(waveVisibility, wave, 1.0F);
            if (fade <= 0.01F) {
                continue;
            }
            float ground = arrayValue(groundOffsets, wave, -0.96F);
            // Over the dissipation the wall drifts forward by 0.54, widens by up to 24% and
            // thickens to 2.45 times, while its height factor runs between 1.0 and 0.055 with
            // progress; curl is held at 1.0.
            float centerZ = SurgingWaveVfxTimeline.travelLocalZ(52.0F, wave) + progress * 0.54F;
            float width = SurgingWaveVfxTimeline.width(wave) * (1.0F + progress * 0.24F);
            float height = SurgingWaveVfxTimeline.height(wave) * Mth.m_14179_(progress, 1.0F, 0.055F);
            float thickness = SurgingWaveVfxTimeline.thickness(wave) * (1.0F + progress * 1.45F);
            emitWaveWall(body, foam, matrix, normal, ground, centerZ, width, height, thickness,
                    1.0F, stateAge, visualSeed, wave, alpha(fade), alpha(fade), packedLight,
                    detailLevel);
            // A widening foam ring sits 0.025 above ground and drifts 0.28 further forward than
            // the wall; offsetting the seed by wave * 71 gives each wave a different gap pattern.
            if (foam != null) {
                emitFoamRing(foam, matrix, normal, width * (0.28F + progress * 0.30F),
                        0.10F + progress * 0.12F, ground + 0.025F, centerZ + progress * 0.28F,
                        alpha(fade), packedLight, visualSeed + wave * 71, 28);
            }
        }
    }

    /**
     * Standalone wall draw: it returns without requesting buffers when height is 0.025 or below or
     * alpha is 2 or below, and otherwise makes the body and foam passes itself.
     */
    public static void renderWaveWall(MultiBufferSource buffers, PoseStack pose, float ground,
            float centerZ, float width, float height, float thickness, float curl, float age,
            int seed, int wave, int alpha, int packedLight, int detailLevel) {
        if (height <= 0.025F || alpha <= 2) {
            return;
        }
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        emitWaveWall(buffers.m_6299_(BODY), null, matrix, normal, ground, centerZ, width, height,
                thickness, curl, age, seed, wave, alpha, alpha, packedLight, detailLevel);
        emitWaveWall(null, buffers.m_6299_(FOAM), matrix, normal, ground, centerZ, width, height,
                thickness, curl, age, seed, wave, alpha, alpha, packedLight, detailLevel);
    }

    /**
     * These report the timeline dimensions of wave index 3 at full size, with no rise, compression
     * or dissipation scaling.
     */
    public static float largestWaveHeight() {
        return SurgingWaveVfxTimeline.height(3);
    }

    public static float largestWaveWidth() {
        return SurgingWaveVfxTimeline.width(3);
    }

    public static float largestWaveThickness() {
        return SurgingWaveVfxTimeline.thickness(3);
    }

    private static void emitWaveWall(VertexConsumer body, VertexConsumer foam, Matrix4f matrix,
            Matrix3f normal, float ground, float centerZ, float width, float height,
            float thickness, float curl, float age, int seed, int wave, int bodyAlpha,
            int foamAlpha, int packedLight, int detailLevel) {
        // detailLevel 0 gives a 12 by 7 wall grid with 5 crest arcs, 1 gives 8 by 5 with 4, and
        // any other value gives 6 by 3 with 3; at level 0 the front and back faces alone make 168
        // quads.
        int lateral = detailLevel == 0 ? 12 : detailLevel == 1 ? 8 : 6;
        int vertical = detailLevel == 0 ? 7 : detailLevel == 1 ? 5 : 3;
        int crestSegments = detailLevel == 0 ? 5 : detailLevel == 1 ? 4 : 3;
        // Texture V on the body faces is shifted by age * 0.085, so the flow texture scrolls as
        // the wave ages.
        float scroll = age * 0.085F;

        // 正面与背面：按网格生成竖墙，背面颜色压暗。
        if (body != null) {
        for (int ix = 0; ix < lateral; ++ix) {
            // u runs from -1 to 1 across the wave (ix 0 gives -1, and the last column's u1 gives
            // 1), and v runs from 0 at the ground to 1 at the top.
            float u0 = (float) ix / lateral * 2.0F - 1.0F;
            float u1 = (float) (ix + 1) / lateral * 2.0F - 1.0F;
            for (int iy = 0; iy < vertical; ++iy) {
                float v0 = (float) iy / vertical;
                float v1 = (float) (iy + 1) / vertical;
                WallPoint a = frontPoint(u0, v0, ground, centerZ, width, height, thickness,
                        curl, seed, wave);
                WallPoint b = frontPoint(u1, v0, ground, centerZ, width, height, thickness,
                        curl, seed, wave);
                WallPoint c = frontPoint(u1, v1, ground, centerZ, width, height, thickness,
                        curl, seed, wave);
                WallPoint d = frontPoint(u0, v1, ground, centerZ, width, height, thickness,
                        curl, seed, wave);
                // Colours are taken per grid vertex, so adjacent cells give their shared corner
                // the same salt and the same jitter, leaving no seams in the gradient; the salt
                // 0x1357 keeps these values apart from the side caps.
                int colorA = ditheredWaterColor(v0, seed, wave, ix, iy, 0x1357);
                int colorB = ditheredWaterColor(v0, seed, wave, ix + 1, iy, 0x1357);
                int colorC = ditheredWaterColor(v1, seed, wave, ix + 1, iy + 1, 0x1357);
                int colorD = ditheredWaterColor(v1, seed, wave, ix, iy + 1, 0x1357);
                quadGradient(body, matrix, normal, a, b, c, d, colorA, colorB, colorC, colorD,
                        bodyAlpha, (u0 + 1.0F) * 0.5F, v0 * 2.1F - scroll, (u1 + 1.0F) * 0.5F,
                        v1 * 2.1F - scroll, 0.0F, 0.28F, 0.96F, packedLight);
                // The back face uses a shallower arch and no forward curl, so the gap between the
                // two faces widens toward the top as curl grows.
                WallPoint backA = backPoint(u0, v0, ground, centerZ, width, height, thickness,
                        seed, wave);
                WallPoint backB = backPoint(u1, v0, ground, centerZ, width, height, thickness,
                        seed, wave);
                WallPoint backC = backPoint(u1, v1, ground, centerZ, width, height, thickness,
                        seed, wave);
                WallPoint backD = backPoint(u0, v1, ground, centerZ, width, height, thickness,
                        seed, wave);
                // Vertices go in reverse order, D, C, B, A, with a backward normal, so the back
                // face winds opposite to the front; its colours are darkened to 64%.
                quadGradient(body, matrix, normal, backD, backC, backB, backA, darken(colorD, 0.64F),
                        darken(colorC, 0.64F), darken(colorB, 0.64F), darken(colorA, 0.64F), bodyAlpha,
                        (u0 + 1.0F) * 0.5F, v1 * 2.1F - scroll, (u1 + 1.0F) * 0.5F, v0 * 2.1F - scroll,
                        0.0F, 0.18F, -0.98F, packedLight);
            }
        }

        // Side caps close the two ends of the wall and, like the front and back grids, run only
        // when body is non-null.
        emitSideCaps(body, matrix, normal, ground, centerZ, width, height, thickness, curl, seed,
                wave, bodyAlpha, packedLight, vertical);
        }

        // The crest runs in both passes, emitting body quads when body is non-null and foam
        // highlights when foam is non-null.
        emitCurlingCrest(body, foam, matrix, normal, ground, centerZ, width, height, thickness, curl,
                age, seed, wave, bodyAlpha, foamAlpha, packedLight, lateral, crestSegments);
        if (foam != null) {
            emitFoamSkirt(foam, matrix, normal, ground, centerZ, width, height, thickness, seed,
                    wave, foamAlpha, packedLight, lateral);
        }
    }

    private static void emitSideCaps(VertexConsumer body, Matrix4f matrix, Matrix3f normal,
            float ground, float centerZ, float width, float height, float thickness, float curl,
            int seed, int wave, int alpha, int light, int vertical) {
        // side takes only -1 and 1; it is used directly as u, placing the caps at the wall's two
        // ends, and as the x of their normal.
        for (int side = -1; side <= 1; side += 2) {
            float u = side;
            for (int iy = 0; iy < vertical; ++iy) {
                float v0 = (float) iy / vertical;
                float v1 = (float) (iy + 1) / vertical;
                WallPoint front0 = frontPoint(u, v0, ground, centerZ, width, height, thickness,
                        curl, seed, wave);
                WallPoint front1 = frontPoint(u, v1, ground, centerZ, width, height, thickness,
                        curl, seed, wave);
                WallPoint back1 = backPoint(u, v1, ground, centerZ, width, height, thickness,
                        seed, wave);
                WallPoint back0 = backPoint(u, v0, ground, centerZ, width, height, thickness,
                        seed, wave);
                // Cap colours use their own salt and are darkened to 78%.
                int lowerColor = darken(ditheredWaterColor(v0, seed, wave, side, iy, 0x5D31), 0.78F);
                int upperColor = darken(ditheredWaterColor(v1, seed, wave, side, iy + 1, 0x5D31), 0.78F);
                // For side -1 the back and front points swap places, so the quad winds to match
                // the -x normal.
                quadGradient(body, matrix, normal, side < 0 ? back0 : front0, side < 0 ? back1 : front1,
                        side < 0 ? front1 : back1, side < 0 ? front0 : back0, lowerColor, upperColor,
                        upperColor, lowerColor, alpha, 0.0F, v0, 1.0F, v1, side, 0.0F,
                        0.0F, light);
            }
        }
    }

    private static void emitCurlingCrest(VertexConsumer body, VertexConsumer foam, Matrix4f matrix,
            Matrix3f normal, float ground, float centerZ, float width, float height, float thickness,
            float curl, float age, int seed, int wave, int bodyAlpha, int foamAlpha, int packedLight,
            int lateral, int arcs) {
        // maxAngle is the sweep of the crest profile in radians: 2.75 with no curl, rising to 3.80
        // at curl 1.
        float maxAngle = 2.75F + curl * 1.05F;
        for (int ix = 0; ix < lateral; ++ix) {
            float u0 = (float) ix / lateral * 2.0F - 1.0F;
            float u1 = (float) (ix + 1) / lateral * 2.0F - 1.0F;
            // 逐格抖动白边和内壁，避免整条顶部像一根挤出的白色硬线。
            if (foam != null) {
                // The noise salts use ix and ix + 1, so neighbouring cells share the band height
                // along their common edge, and the foam band stays continuous while its edge
                // wanders.
                float bandNoise0 = noise01(seed, wave * 1741 + ix * 61);
                float bandNoise1 = noise01(seed, wave * 1741 + (ix + 1) * 61);
                // The band runs from 82–89% of the way up the front face to 34–50% along the crest
                // arc, nudged up and forward so it sits over the body surface.
                WallPoint bandLower0 = frontPoint(u0, 0.82F + bandNoise0 * 0.07F, ground,
                        centerZ, width, height, thickness, curl, seed, wave).offset(0.0F, 0.006F, 0.018F);
                WallPoint bandLower1 = frontPoint(u1, 0.82F + bandNoise1 * 0.07F, ground,
                        centerZ, width, height, thickness, curl, seed, wave).offset(0.0F, 0.006F, 0.018F);
                WallPoint bandUpper0 = crestPoint(u0, 0.34F + bandNoise0 * 0.16F, ground,
                        centerZ, width, height, thickness, maxAngle, seed, wave).offset(0.0F, 0.018F, 0.024F);
                WallPoint bandUpper1 = crestPoint(u1, 0.34F + bandNoise1 * 0.16F, ground,
                        centerZ, width, height, thickness, maxAngle, seed, wave).offset(0.0F, 0.018F, 0.024F);
                // Foam U shifts by age * 0.024 so the band scrolls sideways; V runs from 1 at the
                // lower edge to 0 at the upper.
                quad(foam, matrix, normal, bandLower0, bandLower1, bandUpper1, bandUpper0,
                        FOAM_WHITE, foamAlpha, (u0 + 1.0F) * 0.5F + age * 0.024F, 1.0F,
                        (u1 + 1.0F) * 0.5F + age * 0.024F, 0.0F, 0.0F, 0.58F, 0.82F, packedLight);
            }
            for (int arc = 0; arc < arcs; ++arc) {
                // t splits the crest sweep into equal steps from 0 to 1 of maxAngle.
                float t0 = (float) arc / arcs;
                float t1 = (float) (arc + 1) / arcs;
                WallPoint a = crestPoint(u0, t0, ground, centerZ, width, height, thickness,
                        maxAngle, seed, wave);
                WallPoint b = crestPoint(u1, t0, ground, centerZ, width, height, thickness,
                        maxAngle, seed, wave);
                WallPoint c = crestPoint(u1, t1, ground, centerZ, width, height, thickness,
                        maxAngle, seed, wave);
                WallPoint d = crestPoint(u0, t1, ground, centerZ, width, height, thickness,
                        maxAngle, seed, wave);
                if (body != null) {
                    quad(body, matrix, normal, a, b, c, d, LIGHT_WATER, bodyAlpha,
                            (u0 + 1.0F) * 0.5F, t0 - age * 0.10F,
                            (u1 + 1.0F) * 0.5F, t1 - age * 0.10F, 0.0F, 0.74F, 0.67F, packedLight);
                    // The inner wall reuses each outer crest point, lowered and pulled back by
                    // insetCrestPoint, and winds D, C, B, A with a downward, backward normal so it
                    // closes the underside of the curl.
                    WallPoint ia = insetCrestPoint(a, centerZ, thickness);
                    WallPoint ib = insetCrestPoint(b, centerZ, thickness);
                    WallPoint ic = insetCrestPoint(c, centerZ, thickness);
                    WallPoint id = insetCrestPoint(d, centerZ, thickness);
                    quad(body, matrix, normal, id, ic, ib, ia, darken(MID_WATER, 0.62F), bodyAlpha,
                            (u0 + 1.0F) * 0.5F, t1, (u1 + 1.0F) * 0.5F, t0, 0.0F, -0.62F, -0.78F,
                            packedLight);
                }

                float foamNoise = noise01(seed, wave * 701 + ix * 31 + arc * 17);
                // Crest foam skips the first arc step; after that it appears where the hashed
                // noise is above 0.18, and on every step for wave 3.
                if (foam == null || arc < 1 || (!(foamNoise > 0.18F) && wave != 3)) {
                    continue;
                }
                // The lift of 0.018 to 0.043 above the crest uses the same noise value that
                // decided whether this cell gets foam.
                float lift = 0.018F + foamNoise * 0.025F;
                quad(foam, matrix, normal, a.offset(0.0F, lift, 0.016F), b.offset(0.0F, lift, 0.016F),
                        c.offset(0.0F, lift, 0.016F), d.offset(0.0F, lift, 0.016F), FOAM_WHITE, foamAlpha,
                        (u0 + 1.0F) * 0.5F + age * 0.035F, t0,
                        (u1 + 1.0F) * 0.5F + age * 0.035F, t1, 0.0F, 0.76F, 0.65F, packedLight);
            }
        }
    }

    private static void emitFoamSkirt(VertexConsumer foam, Matrix4f matrix, Matrix3f normal,
            float ground, float centerZ, float width, float height, float thickness, int seed,
            int wave, int alpha, int light, int lateral) {
        for (int ix = 0; ix < lateral; ++ix) {
            float u0 = (float) ix / lateral * 2.0F - 1.0F;
            float u1 = (float) (ix + 1) / lateral * 2.0F - 1.0F;
            // Edge noise is shared with the neighbouring cell through ix + 1, giving a ragged but
            // unbroken outline; each reach varies by up to ±0.09.
            float n0 = noiseSigned(seed, wave * 919 + ix * 53) * 0.09F;
            float n1 = noiseSigned(seed, wave * 919 + (ix + 1) * 53) * 0.09F;
            WallPoint f0 = frontPoint(u0, 0.0F, ground, centerZ, width, height, thickness, 1.0F, seed, wave);
            WallPoint f1 = frontPoint(u1, 0.0F, ground, centerZ, width, height, thickness, 1.0F, seed, wave);
            // 正面前端：低矮白水层紧跟波浪前缘；每格宽度变化，使边界不成直线。
            float reach0 = 0.36F + n0 + wave * 0.035F;
            // Larger waves reach further: wave 3 adds 0.105, for a base reach of 0.465 before
            // noise.
            float reach1 = 0.36F + n1 + wave * 0.035F;
            // The front strip starts 0.06 behind the wall base and extends forward by the reach,
            // raised 0.025 above it.
            quad(foam, matrix, normal,
                    f0.offset(0.0F, 0.025F, -0.06F), f1.offset(0.0F, 0.025F, -0.06F),
                    f1.offset(0.0F, 0.025F, reach1), f0.offset(0.0F, 0.025F, reach0),
                    FOAM_WHITE, alpha, (u0 + 1.0F) * 0.5F, 0.0F, (u1 + 1.0F) * 0.5F, 1.0F,
                    0.0F, 1.0F, 0.0F, light);

            // The back strip sits 0.023 up and extends backward by 72% of the front reach,
            // starting 0.05 ahead of the back base; its corner order is mirrored to match.
            WallPoint b0 = backPoint(u0, 0.0F, ground, centerZ, width, height, thickness, seed, wave);
            WallPoint b1 = backPoint(u1, 0.0F, ground, centerZ, width, height, thickness, seed, wave);
            // 背面较短，沿相反方向铺开。
            quad(foam, matrix, normal,
                    b1.offset(0.0F, 0.023F, 0.05F), b0.offset(0.0F, 0.023F, 0.05F),
                    b0.offset(0.0F, 0.023F, -reach0 * 0.72F), b1.offset(0.0F, 0.023F, -reach1 * 0.72F),
                    FOAM_WHITE, alpha, (u1 + 1.0F) * 0.5F, 0.0F, (u0 + 1.0F) * 0.5F, 1.0F,
                    0.0F, 1.0F, 0.0F, light);
        }
    }

    /**
     * A ring shows only in the first 4.5 age units: progress eases over the first 4, the radius is
     * keyed between 0.10 and 52% of the width, the band narrows from 0.15 to 0.08, and fade starts
     * falling once progress passes 0.58.
     */
    private static void emitBirthRing(VertexConsumer foam, Matrix4f matrix, Matrix3f normal,
            float ground, float centerZ, float width, float localAge, int alpha, int light,
            int seed, int wave) {
        if (localAge > 4.5F) {
            return;
        }
        float progress = smoothstep(Mth.m_14036_(localAge / 4.0F, 0.0F, 1.0F));
        float radius = Mth.m_14179_(progress, 0.10F, width * 0.52F);
        float fade = 1.0F - smoothstep(Mth.m_14036_((progress - 0.58F) / 0.42F, 0.0F, 1.0F));
        // The alpha passed on is alpha * fade, truncated; with alpha 255, emitFoamRing drops the
        // ring only once that value truncates to zero.
        emitFoamRing(foam, matrix, normal, radius, 0.08F + (1.0F - progress) * 0.07F, ground + 0.022F,
                centerZ, (int) (alpha * fade), light, seed + wave * 113, 24);
    }

    /**
     * strength scales every splash size; bodyEnvelope ramps the sheet in over progress 0 to 0.08
     * and out from 0.24 to 0.48, while compression reaches 1 at progress 0.28.
     */
    private static void emitImpactPulse(VertexConsumer body, VertexConsumer splash, Matrix4f matrix,
            Matrix3f normal, float progress, int wave, boolean heavy, int seed, float visibility,
            int light) {
        // For example, wave 1 without heavy gives 165 / 100 = 1.65, and with heavy 1.749.
        float strength = IMPACT_RADII[wave] / 100.0F * (heavy ? 1.06F : 1.0F);
        float compression = Mth.m_14036_(progress / 0.28F, 0.0F, 1.0F);
        float bodyEnvelope = smoothstep(Mth.m_14036_(progress / 0.08F, 0.0F, 1.0F))
                * smoothstep(Mth.m_14036_((0.48F - progress) / 0.24F, 0.0F, 1.0F));

        if (body != null && bodyEnvelope > 0.001F) {
            emitImpactSheet(body, matrix, normal,
                    SurgingWaveVfxTimeline.width(wave) * (0.40F + compression * 0.14F),
                    SurgingWaveVfxTimeline.height(wave) * (0.34F - compression * 0.20F),
                    (1.0F - compression) * 0.48F, alpha(visibility * bodyEnvelope * 0.95F), light);
        }

        // The burst starts at progress 0.14 and fills the rest of the pulse; the 2.4 exponent
        // front-loads it, so burst 0.5 already gives eased of about 0.81. Before 0.14 only the
        // sheet can draw.
        float burst = Mth.m_14036_((progress - 0.14F) / 0.86F, 0.0F, 1.0F);
        if (burst <= 0.0F) {
            return;
        }
        float eased = 1.0F - (float) Math.pow(1.0F - burst, 2.4D);
        float burstFade = smoothstep(1.0F - burst);

        // The water fan goes to the body pass and the flipbook card to the splash pass.
        if (body != null) {
            emitImpactWaterFan(body, matrix, normal, eased, burstFade, strength, wave, seed,
                    alpha(visibility), light);
        }
        if (splash != null) {
            emitImpactFragments(splash, matrix, normal, eased, strength, wave,
                    alpha(visibility), light);
        }
    }

    private static void emitImpactSheet(VertexConsumer body, Matrix4f matrix, Matrix3f normal,
            float width, float height, float normalOffset, int alpha, int light) {
        // Six columns; the top edge bows up to the full height at the centre and 42% of it at the
        // ends, while the bottom edge sits 18% of the height below zero.
        int horizontal = 6;
        for (int ix = 0; ix < horizontal; ++ix) {
            float u0 = (float) ix / horizontal * 2.0F - 1.0F;
            float u1 = (float) (ix + 1) / horizontal * 2.0F - 1.0F;
            float z0 = height * (0.42F + 0.58F * (1.0F - u0 * u0));
            float z1 = height * (0.42F + 0.58F * (1.0F - u1 * u1));
            // Every point shares y = normalOffset, which sinks from 0.48 to 0 as compression
            // grows.
            quad(body, matrix, normal,
                    new WallPoint(u0 * width * 0.5F, normalOffset, -height * 0.18F),
                    new WallPoint(u1 * width * 0.5F, normalOffset, -height * 0.18F),
                    new WallPoint(u1 * width * 0.5F, normalOffset, z1),
                    new WallPoint(u0 * width * 0.5F, normalOffset, z0),
                    MID_WATER, alpha, (u0 + 1.0F) * 0.5F, 1.0F, (u1 + 1.0F) * 0.5F, 0.0F,
                    0.0F, 1.0F, 0.0F, light);
        }
    }

    /**
     * Draws a single flat splash card that steps through an eight-frame strip
     * of the impact texture as the burst progresses.
     */
    private static void emitImpactFragments(VertexConsumer splash, Matrix4f matrix, Matrix3f normal,
            float progress, float radius, int wave, int alpha, int light) {
        // The burst picks one of eight frames laid across the texture width: progress 0.5 gives
        // frame 4, with U from 0.5 to 0.625.
        int frame = Mth.m_14045_((int) (progress * 8.0F), 0, 7);
        float frameU0 = frame / 8.0F;
        float frameU1 = (frame + 1) / 8.0F;
        // The card is a square of side 2 * extent at y 0.035; for wave 3 without heavy, extent is
        // 3.13 * 1.23, about 3.85.
        float extent = radius * (wave == 3 ? 1.23F : 1.18F);
        // foamNormal is the up vector carried through the inverse of the pose normal matrix; only
        // a copy is inverted, so the shared normal matrix stays unchanged.
        Vector3f foamNormal = new Matrix3f(normal).invert()
                .transform(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        quad(splash, matrix, normal, new WallPoint(-extent, 0.035F, -extent),
                new WallPoint(extent, 0.035F, -extent),
                new WallPoint(extent, 0.035F, extent),
                new WallPoint(-extent, 0.035F, extent),
                UNTINTED_WHITE, alpha, frameU0, 1.0F, frameU1, 0.0F,
                foamNormal.x(), foamNormal.y(), foamNormal.z(), light);
    }

    private static void emitImpactWaterFan(VertexConsumer body, Matrix4f matrix, Matrix3f normal,
            float progress, float fade, float radius, int wave, int seed, int alpha, int light) {
        // Wave 0 gets 14 wedges and each later wave two more, up to 20 for wave 3.
        int segments = 14 + wave * 2;
        // The inner edge is 5.5% of the current spread, so the wedges nearly meet at the centre.
        float inner = radius * progress * 0.055F;
        float waterFade = Mth.m_14036_(fade * 1.45F, 0.0F, 1.0F);
        for (int segment = 0; segment < segments; ++segment) {
            float noise0 = noise01(seed, wave * 2029 + segment * 73);
            float noise1 = noise01(seed, wave * 2029 + (segment + 1) * 73);
            // 随机缺口避免底面变成规则星形。
            if (noise0 < 0.20F && noise1 < 0.20F) {
                continue;
            }
            // 6.2831855 is a full turn in radians, so the wedges split the circle evenly.
            float a0 = segment * 6.2831855F / segments;
            float a1 = (segment + 1) * 6.2831855F / segments;
            // Each edge reaches 46% to 96% of radius * progress, depending on its noise; adjacent
            // wedges share an edge's noise, so the outline is continuous.
            float reach0 = radius * progress * (0.46F + noise0 * 0.50F);
            float reach1 = radius * progress * (0.46F + noise1 * 0.50F);
            // Every third wedge uses the lighter colour.
            int color = segment % 3 == 0 ? LIGHT_WATER : MID_WATER;
            quad(body, matrix, normal,
                    new WallPoint(Mth.m_14089_(a0) * inner, 0.012F, Mth.m_14031_(a0) * inner),
                    new WallPoint(Mth.m_14089_(a1) * inner, 0.012F, Mth.m_14031_(a1) * inner),
                    new WallPoint(Mth.m_14089_(a1) * reach1, 0.012F, Mth.m_14031_(a1) * reach1),
                    new WallPoint(Mth.m_14089_(a0) * reach0, 0.012F, Mth.m_14031_(a0) * reach0),
                    color, (int) (alpha * waterFade * 0.92F), (float) segment / segments, 0.0F,
                    (float) (segment + 1) / segments, 1.0F, 0.0F, 1.0F, 0.0F, light);
        }
    }

    /** Renders a broken foam annulus; segments with low noise are left out. */
    private static void emitFoamRing(VertexConsumer foam, Matrix4f matrix, Matrix3f normal,
            float radius, float width, float y, float centerZ, int alpha, int light, int seed,
            int segments) {
        // A ring with no radius or with zero alpha emits nothing.
        if (radius <= 0.0F || alpha <= 0) {
            return;
        }
        for (int segment = 0; segment < segments; ++segment) {
            float noise = noise01(seed, segment * 83);
            if (noise < 0.22F) {
                continue;
            }
            float a0 = segment * 6.2831855F / segments;
            float a1 = (segment + 1) * 6.2831855F / segments;
            // Each kept segment's band width varies from 70% to 130% of width with its noise; the
            // inner radius is floored at zero, so a ring smaller than its band fills in toward the
            // centre.
            float localWidth = width * (0.70F + noise * 0.60F);
            float inner = Math.max(0.0F, radius - localWidth);
            float outer = radius + localWidth;
            // The ring is centred at x = 0 and z = centerZ, lies flat at height y and faces up.
            quad(foam, matrix, normal,
                    new WallPoint(Mth.m_14089_(a0) * inner, y, centerZ + Mth.m_14031_(a0) * inner),
                    new WallPoint(Mth.m_14089_(a1) * inner, y, centerZ + Mth.m_14031_(a1) * inner),
                    new WallPoint(Mth.m_14089_(a1) * outer, y, centerZ + Mth.m_14031_(a1) * outer),
                    new WallPoint(Mth.m_14089_(a0) * outer, y, centerZ + Mth.m_14031_(a0) * outer),
                    FOAM_WHITE, alpha, (float) segment / segments, 0.0F,
                    (float) (segment + 1) / segments, 1.0F, 0.0F, 1.0F, 0.0F, light);
        }
    }

    /**
     * x is u times half the width, y is keyed by v between ground and topY, and z adds half the
     * thickness, an arch of 0.10 at the centre falling to 0 at the ends, and a forward curl of up
     * to 12% of height times curl near the top.
     */
    private static WallPoint frontPoint(float u, float v, float ground, float centerZ, float width,
            float height, float thickness, float curl, int seed, int wave) {
        float top = topY(u, ground, height, seed, wave);
        float y = Mth.m_14179_(v, ground, top);
        float arch = (1.0F - u * u) * 0.10F;
        float forwardCurl = smoothstep(v) * curl * height * 0.12F;
        return new WallPoint(u * width * 0.5F, y, centerZ + thickness * 0.5F + arch + forwardCurl);
    }

    /**
     * Mirrors frontPoint behind the centre, with a smaller 0.035 arch and no curl.
     */
    private static WallPoint backPoint(float u, float v, float ground, float centerZ, float width,
            float height, float thickness, int seed, int wave) {
        float top = topY(u, ground, height, seed, wave);
        float y = Mth.m_14179_(v, ground, top);
        float arch = (1.0F - u * u) * 0.035F;
        return new WallPoint(u * width * 0.5F, y, centerZ - thickness * 0.5F + arch);
    }

    /**
     * t of 0 starts at the top edge at baseZ; the y and z offsets from the two Mth calls on angle
     * are scaled by radius, so the crest sweeps forward over the front face. For height 2, radius
     * is about 0.26 to 0.35.
     */
    private static WallPoint crestPoint(float u, float t, float ground, float centerZ, float width,
            float height, float thickness, float maxAngle, int seed, int wave) {
        float top = topY(u, ground, height, seed, wave);
        float baseZ = centerZ + thickness * 0.5F + (1.0F - u * u) * 0.10F;
        // The salt rounds (u + 1) * 97, so every crest point at the same u gets the same radius,
        // and crest quads from adjacent cells meet.
        float radius = (0.105F + height * 0.105F)
                * (0.82F + noise01(seed, wave * 401 + Math.round((u + 1.0F) * 97.0F)) * 0.30F);
        float angle = t * maxAngle;
        return new WallPoint(u * width * 0.5F, top + Mth.m_14031_(angle) * radius,
                baseZ + (1.0F - Mth.m_14089_(angle)) * radius);
    }

    /**
     * Lowers the point by 18% of thickness; z comes from m_14179_ with 0.24, between the outer z
     * and a point 16% of thickness behind centerZ.
     */
    private static WallPoint insetCrestPoint(WallPoint outer, float centerZ, float thickness) {
        float z = Mth.m_14179_(0.24F, outer.z, centerZ - thickness * 0.16F);
        return new WallPoint(outer.x, outer.y - thickness * 0.18F, z);
    }

    /**
     * The jag sample rounds (u + 1) * 61, so front, back and crest points at the same u share one
     * top height. crown is 1.0 at the centre and 0.88 at the ends, plus or minus 0.045 of noise,
     * so with height 2 and u 0 the top sits about 2.0 above ground.
     */
    private static float topY(float u, float ground, float height, int seed, int wave) {
        int sample = Math.round((u + 1.0F) * 61.0F);
        float jagged = noiseSigned(seed, wave * 593 + sample * 37) * 0.045F;
        float crown = 0.88F + (1.0F - u * u) * 0.12F + jagged;
        return ground + height * crown;
    }

    /**
     * Two bands: below 0.58 the colour runs from deep to mid water, above it from mid to light; v
     * 0.29 gives a blend parameter of 0.5 between DEEP_WATER and MID_WATER.
     */
    private static int waterColor(float vertical) {
        float v = Mth.m_14036_(vertical, 0.0F, 1.0F);
        return v < 0.58F ? lerpColor(DEEP_WATER, MID_WATER, v / 0.58F)
                : lerpColor(MID_WATER, LIGHT_WATER, (v - 0.58F) / 0.42F);
    }

    /**
     * Water gradient colour with a small hashed jitter per grid vertex, so
     * neighbouring cells do not share one smooth band.
     */
    private static int ditheredWaterColor(float vertical, int seed, int wave, int gridX,
            int gridY, int surfaceSalt) {
        // The jitter is at most ±0.026 of the vertical coordinate; surfaceSalt keeps faces that
        // share grid indices from sharing noise.
        int salt = surfaceSalt + wave * 1601 + gridX * 131 + gridY * 313;
        return waterColor(vertical + noiseSigned(seed, salt) * 0.026F);
    }

    /**
     * Scales each channel and truncates, so darken(MID_WATER, 0.62) gives 0x166072; every amount
     * used in this class is below 1.
     */
    private static int darken(int color, float amount) {
        return ((int) (((color >> 16) & 0xFF) * amount) << 16)
                | ((int) (((color >> 8) & 0xFF) * amount) << 8)
                | (int) ((color & 0xFF) * amount);
    }

    /**
     * Blends each 8-bit channel separately, using t from m_14036_ on progress, then repacks the
     * result without alpha.
     */
    private static int lerpColor(int first, int second, float progress) {
        float t = Mth.m_14036_(progress, 0.0F, 1.0F);
        int red = Mth.m_269140_(t, (first >> 16) & 0xFF, (second >> 16) & 0xFF);
        int green = Mth.m_269140_(t, (first >> 8) & 0xFF, (second >> 8) & 0xFF);
        int blue = Mth.m_269140_(t, first & 0xFF, second & 0xFF);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Deterministic hash: the same seed and salt always give the same value from 0 to 1, so jitter
     * does not shimmer between frames. Java int multiplication wraps on overflow, so large salts
     * still give a defined value, and only the low 16 bits feed the result, in steps of 1/65535.
     */
    private static float noise01(int seed, int salt) {
        int hash = seed ^ (salt * 0x9E3779B9);
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;
        return (hash & 0xFFFF) / 65535.0F;
    }

    /**
     * Maps noise01 to the range -1 to 1.
     */
    private static float noiseSigned(int seed, int salt) {
        return noise01(seed, salt) * 2.0F - 1.0F;
    }

    /**
     * Returns the fallback for a null array or any index outside it, so callers may pass null or
     * fewer than four per-wave entries.
     */
    private static float arrayValue(float[] values, int index, float fallback) {
        return values != null && index >= 0 && index < values.length
                ? values[index] : fallback;
    }

    /**
     * Default gap between the waves' impact delays: wave n defaults to n * 5.
     */
    private static float defaultImpactSpacing() {
        return 5.0F;
    }

    /**
     * Cubic ease 3v² − 2v³ on v from m_14036_; 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        float v = Mth.m_14036_(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * All or nothing: anything above 0.01 becomes 255 and anything else 0, so the fades here only
     * decide whether quads are emitted.
     */
    private static int alpha(float value) {
        return value > 0.01F ? 255 : 0;
    }

    /**
     * Single-colour shortcut for quadGradient; a null consumer or an alpha of zero or less emits
     * nothing, which is how each pass ignores the consumer it was not given.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            WallPoint a, WallPoint b, WallPoint c, WallPoint d, int color, int alpha, float u0,
            float v0, float u1, float v1, float nx, float ny, float nz, int light) {
        if (consumer == null || alpha <= 0) {
            return;
        }
        quadGradient(consumer, matrix, normal, a, b, c, d, color, color, color, color,
                alpha, u0, v0, u1, v1, nx, ny, nz, light);
    }

    /**
     * Emits corners in the order a, b, c, d with UV (u0,v0), (u1,v0), (u1,v1), (u0,v1), so the
     * order of the points sets both facing and texture direction.
     */
    private static void quadGradient(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            WallPoint a, WallPoint b, WallPoint c, WallPoint d, int colorA, int colorB,
            int colorC, int colorD, int alpha, float u0, float v0, float u1, float v1,
            float nx, float ny, float nz, int light) {
        if (consumer == null || alpha <= 0) {
            return;
        }
        vertex(consumer, matrix, normal, a, colorA, alpha, u0, v0, nx, ny, nz, light);
        vertex(consumer, matrix, normal, b, colorB, alpha, u1, v0, nx, ny, nz, light);
        vertex(consumer, matrix, normal, c, colorC, alpha, u1, v1, nx, ny, nz, light);
        vertex(consumer, matrix, normal, d, colorD, alpha, u0, v1, nx, ny, nz, light);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            WallPoint point, int color, int alpha, float u, float v, float nx, float ny, float nz,
            int light) {
        // The pose matrix goes with the position and the normal matrix with the normal; colour
        // channels are unpacked from 0xRRGGBB, the fourth channel is fixed at 255, and every
        // vertex shares the same overlay constant and the caller's packed light.
        consumer.m_252986_(matrix, point.x, point.y, point.z)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 255)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(normal, nx, ny, nz).m_5752_();
    }

    /**
     * Immutable point in pose-local space; offset returns a new point, so a crest point can be
     * lifted for foam while the original still drives the body quads.
     */
    private record WallPoint(float x, float y, float z) {
        private WallPoint offset(float dx, float dy, float dz) {
            return new WallPoint(x + dx, y + dy, z + dz);
        }
    }
}
