/*
 * Builds texture-less vertex geometry (columns, rings, spirals, flat bands, helical ribbons and
 * spokes) for the visual events of a clone effect and for the clone's steady surface. renderEvent
 * picks an activation, swap or dissolve routine from the packet's Event value, while
 * renderCloneSurface draws the idle surface. Each routine turns an age value into 0..1 progress
 * factors with smooth and passes the resulting radii, heights and alphas to the draw helpers.
 * Every draw helper pairs its own buffer.m_166779_ call with a tesselator.m_85914_ call, so
 * helpers share no pending state and can run in any order. Variation comes from a seed run through
 * hash01, so a given seed always yields the same shapes.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.network.MirrorWaterCloneVisualPacket;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Texture-less geometry renderer for the Mirror Water Clone effects:
 * activation, swap, dissolve and the idle clone surface.
 */
final class MirrorWaterCloneGeometry {
    /**
     * Full column height for swap and dissolve; dissolve scales it by 1 - progress, so it shrinks
     * to zero.
     */
    private static final float COLUMN_HEIGHT = 3.5F;
    private static final float ACTIVATION_RADIUS = 1.25F;
    /**
     * Final reach of the swap shock ring and spokes around the player origin.
     */
    private static final float KNOCKBACK_RADIUS = 3.0F;
    /**
     * Length of the swap afterglow in age units; both swap columns fade over this span.
     */
    private static final int SWAP_VISUAL_TICKS = 20;
    private static final int DISSOLVE_VISUAL_TICKS = 22;

    private MirrorWaterCloneGeometry() {
    }

    /**
     * Only the swap uses playerOrigin, and any Event value without a case draws nothing. age is
     * passed through unchanged, so each routine measures its timings from its own event's start.
     */
    static void renderEvent(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix,
            MirrorWaterCloneVisualPacket.Event event, Vec3 playerOrigin, Vec3 cloneOrigin, int visualSeed, float age) {
        switch (event) {
        case ACTIVATED -> renderActivation(tesselator, buffer, matrix, cloneOrigin, visualSeed, age);
        case SWAPPED -> renderSwap(tesselator, buffer, matrix, playerOrigin, cloneOrigin, visualSeed, age);
        case DISSIPATED -> renderDissolve(tesselator, buffer, matrix, cloneOrigin, visualSeed, age);
        default -> {
        }
        }
    }

    static void renderCloneSurface(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 cloneOrigin,
            int visualSeed, float activeAge) {
        float formation = smooth(Mth.m_14036_(activeAge / 6.0F, 0.0F, 1.0F));
        // Nothing is drawn while formation is effectively zero; at activeAge 0, smooth(0) is 0, so
        // the surface appears only after the clone starts forming.
        if (formation <= 0.005F) {
            return;
        }
        // hash01 lies in 0..1, so phase is a seed-fixed angle in 0..2π that offsets the water-mark
        // pulse and rotation from one clone to the next.
        float phase = hash01(visualSeed) * 6.2831855F;
        drawWaterMark(tesselator, buffer, matrix, cloneOrigin, phase, activeAge, formation);
        for (int ribbon = 0; ribbon < 3; ribbon++) {
            // Each ribbon gets its own seed by xoring in the ribbon index times a constant. Ribbon
            // 0 keeps visualSeed unchanged, because 0 times the constant is 0.
            drawSurfaceRibbon(tesselator, buffer, matrix, cloneOrigin, visualSeed ^ ribbon * 0x6D2B79F5,
                    activeAge, formation, ribbon);
        }
    }

    private static void renderActivation(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 cloneOrigin,
            int visualSeed, float age) {
        // formation rises over age 0..6 and fade falls over age 6..12, so the spiral and rings
        // grow first and then vanish; the formation flash peaks where the two meet.
        float formation = smooth(Mth.m_14036_(age / 6.0F, 0.0F, 1.0F));
        // Worked value: at age 9 the ratio (9 - 6) / 6 is 0.5 and smooth(0.5) is 0.5, so fade is
        // 0.5 and the rings are at half their alpha.
        float fade = 1.0F - smooth(Mth.m_14036_((age - 6.0F) / 6.0F, 0.0F, 1.0F));
        Vec3 center = cloneOrigin.m_82520_(0.0D, 0.025D, 0.0D);
        // Spiral height grows from 0.18 to 1.88 as formation goes from 0 to 1.
        drawSpiral(tesselator, buffer, matrix, center, ACTIVATION_RADIUS, 0.18F + formation * 1.7F,
                visualSeed, age, 0.32F * fade);
        drawRing(tesselator, buffer, matrix, center, ACTIVATION_RADIUS, age * 0.10F,
                0.72F, 0.96F, 1.0F, 0.48F * fade, 56);
        // The upper ring climbs to 1.2 above the center and widens from 0.52 to 0.74 of
        // ACTIVATION_RADIUS; its negative rotation spins it opposite to the ground ring.
        drawRing(tesselator, buffer, matrix, center.m_82520_(0.0D, formation * 1.20D, 0.0D),
                ACTIVATION_RADIUS * (0.52F + formation * 0.22F), -age * 0.14F,
                0.25F, 0.84F, 0.96F, 0.28F * fade, 40);
        renderFormationFlash(tesselator, buffer, matrix, cloneOrigin, visualSeed, age);
    }

    /**
     * Short flash around the end of the formation: a narrow column plus a ground
     * ring and an upper ring that widen as the flash fades.
     */
    private static void renderFormationFlash(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 cloneOrigin,
            int visualSeed, float age) {
        // triangular pulse peaking at the formation end (~6 ticks)
        float flash = Mth.m_14036_(1.0F - Math.abs(age - 6.0F) / 1.35F, 0.0F, 1.0F);
        // Before smoothing, flash is 1 at age 6 and reaches 0 at 1.35 age units on either side.
        // For example, age 6.675 gives 1 - 0.675 / 1.35 = 0.5.
        flash = smooth(flash);
        if (flash <= 0.005F) {
            return;
        }
        // expansion is 0 at the peak and grows as the flash fades, so the column and both rings
        // widen while they dim.
        float expansion = 1.0F - flash;
        // Column radius goes from 0.39 at the peak to 0.71 when expansion reaches 1. Passing age *
        // 2 doubles its twist rate.
        drawColumn(tesselator, buffer, matrix, cloneOrigin, 0.39F + expansion * 0.32F, 2.05F,
                visualSeed ^ 0x2C9277B5, age * 2.0F, 0.38F * flash);
        drawRing(tesselator, buffer, matrix, cloneOrigin.m_82520_(0.0D, 0.08D, 0.0D), 0.54F + expansion * 0.48F,
                age * 0.24F, 0.8F, 1.0F, 1.0F, 0.82F * flash, 48);
        drawRing(tesselator, buffer, matrix, cloneOrigin.m_82520_(0.0D, 1.78D, 0.0D),
                0.43F + expansion * 0.28F, -age * 0.19F, 0.66F, 0.98F, 1.0F, 0.72F * flash, 40);
    }

    private static void drawWaterMark(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 base,
            float phase, float age, float formation) {
        float pulse = 0.5F + 0.5F * Mth.m_14031_(age * 0.09F + phase);
        // outerRadius runs from 0.48 to 0.56 as pulse goes from 0 to 1, and the annulus is a band
        // 0.12 wide inside it.
        float outerRadius = 0.48F + pulse * 0.08F;
        // The annulus and the ring sit at different small lifts (0.024 and 0.030) above base, so
        // the two layers never share a plane.
        drawAnnulus(tesselator, buffer, matrix, base.m_82520_(0.0D, 0.024D, 0.0D),
                outerRadius - 0.12F, outerRadius, phase - age * 0.015F, 0.20F, 0.82F, 0.94F, formation * (0.14F + pulse * 0.08F), 48);
        drawRing(tesselator, buffer, matrix, base.m_82520_(0.0D, 0.030D, 0.0D), 0.28F + pulse * 0.05F,
                -phase + age * 0.012F, 0.65F, 0.98F, 1.0F, formation * 0.34F, 40);
    }

    /**
     * Draws one helical band climbing the clone silhouette. Each of the 53 sample points adds a
     * lower and an upper vertex to a triangle strip, so the band is 2 * halfWidth thick.
     */
    private static void drawSurfaceRibbon(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 base,
            int seed, float age, float formation, int ribbon) {
        int segments = 52;
        // Higher ribbon indices turn faster and make more turns; for example, ribbon 2 has 1.79
        // turns and an age rate of 0.026.
        float phase = hash01(seed) * 6.2831855F + age * (0.018F + ribbon * 0.004F);
        float turns = 1.15F + ribbon * 0.32F;
        // Visible height scales with formation, so the ribbons grow upward from y 0.045 as the
        // clone forms.
        float visibleHeight = 1.82F * formation;
        float halfWidth = 0.016F + ribbon * 0.004F;

        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        for (int segment = 0; segment <= segments; segment++) {
            float t = segment / (float) segments;
            float y = 0.045F + t * visibleHeight;
            float angle = phase + t * 6.2831855F * turns;
            // Radius follows the stepped silhouette plus a per-ribbon offset, which keeps the
            // ribbons apart. For example, ribbon 1 at y 1.0 gets 0.31 + 0.018 + 0.008 = 0.336.
            float radius = silhouetteRadius(y) + 0.018F + ribbon * 0.008F;
            // traveling drives a bright band that shifts along the ribbon as age grows. Hashing
            // seed ^ segment * 31 adds a small, fixed per-segment jitter.
            float traveling = 0.5F + 0.5F * Mth.m_14031_(t * 6.2831855F * 3.0F - age * 0.16F + hash01(seed ^ segment * 31) * 0.25F);
            float alpha = formation * (0.20F + traveling * 0.38F);
            float red = 0.34F + traveling * 0.38F;
            float green = 0.84F + traveling * 0.14F;
            float x = (float) base.f_82479_ + Mth.m_14089_(angle) * radius;
            float z = (float) base.f_82481_ + Mth.m_14031_(angle) * radius;
            // The lower edge is darker and drawn at 45% alpha, which shades the band from bottom
            // to top.
            vertex(buffer, matrix, x, (float) base.f_82480_ + y - halfWidth, z, red * 0.55F, green * 0.77F, 0.94F, alpha * 0.45F);
            vertex(buffer, matrix, x, (float) base.f_82480_ + y + halfWidth, z, red, green, 1.0F, alpha);
        }
        tesselator.m_85914_();
    }

    /**
     * Three-step radius profile by height: 0.24 below 0.72, 0.31 below 1.42, and 0.34 from there
     * up.
     */
    private static float silhouetteRadius(float y) {
        if (y < 0.72F) {
            return 0.24F;
        }
        if (y < 1.42F) {
            return 0.31F;
        }
        return 0.34F;
    }

    private static void renderSwap(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 playerOrigin,
            Vec3 cloneOrigin, int visualSeed, float age) {
        // wrap fades the clone rings over 10 age units, afterglow fades both columns over
        // SWAP_VISUAL_TICKS, and rise brings the clone column to full height within 3.
        float wrap = 1.0F - smooth(Mth.m_14036_(age / 10.0F, 0.0F, 1.0F));
        float afterglow = 1.0F - smooth(Mth.m_14036_(age / SWAP_VISUAL_TICKS, 0.0F, 1.0F));
        float rise = smooth(Mth.m_14036_(age / 3.0F, 0.0F, 1.0F));
        drawColumn(tesselator, buffer, matrix, cloneOrigin, 0.72F + (1.0F - wrap) * 0.16F,
                COLUMN_HEIGHT * rise, visualSeed ^ 0x13A5B7D1, age, 0.34F * afterglow);
        // The player-side column widens by 0.025 per age unit; for example, it is 1.28 at age 20.
        drawColumn(tesselator, buffer, matrix, playerOrigin, 0.78F + age * 0.025F, COLUMN_HEIGHT,
                visualSeed ^ 0x6D2B79F5, age, 0.30F * afterglow);
        for (int ring = 0; ring < 3; ring++) {
            float y = 0.20F + ring * 1.15F + Mth.m_14031_(age * 0.30F + ring) * 0.12F;
            // Rings are stacked at base offsets of 0.2, 1.35 and 2.55 and widen by 0.10 per step.
            // Even and odd rings spin in opposite directions.
            drawRing(tesselator, buffer, matrix, cloneOrigin.m_82520_(0.0D, y, 0.0D), 0.86F + ring * 0.10F,
                    age * (ring % 2 == 0 ? 0.13F : -0.11F), 0.68F, 0.98F, 1.0F, 0.58F * wrap, 44);
        }
        // The shock ring grows from zero to KNOCKBACK_RADIUS over 8 age units while its alpha
        // falls with 1 - shockProgress. drawRing skips it while the radius is still 0.01 or less.
        float shockProgress = smooth(Mth.m_14036_(age / 8.0F, 0.0F, 1.0F));
        drawRing(tesselator, buffer, matrix, playerOrigin.m_82520_(0.0D, 0.06D, 0.0D), KNOCKBACK_RADIUS * shockProgress,
                0.0F, 0.82F, 1.0F, 1.0F, 0.62F * (1.0F - shockProgress), 64);
        // Spokes start at 35% of KNOCKBACK_RADIUS and reach the full radius together with the
        // shock ring.
        drawRadials(tesselator, buffer, matrix, playerOrigin.m_82520_(0.0D, 0.10D, 0.0D),
                KNOCKBACK_RADIUS * (0.35F + shockProgress * 0.65F),
                visualSeed, 0.52F * (1.0F - shockProgress));
    }

    private static void renderDissolve(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 cloneOrigin,
            int visualSeed, float age) {
        // Over DISSOLVE_VISUAL_TICKS the column widens from 0.66 to 1.0 while its height and alpha
        // go to zero. At progress 1, drawColumn returns early.
        float progress = smooth(Mth.m_14036_(age / DISSOLVE_VISUAL_TICKS, 0.0F, 1.0F));
        float height = COLUMN_HEIGHT * (1.0F - progress);
        drawColumn(tesselator, buffer, matrix, cloneOrigin, 0.66F + progress * 0.34F, height,
                visualSeed ^ 0x45D9F3B, age, 0.24F * (1.0F - progress));
        drawRing(tesselator, buffer, matrix, cloneOrigin.m_82520_(0.0D, 0.045D, 0.0D),
                0.75F + progress * 0.80F, -age * 0.08F, 0.60F, 0.94F, 1.0F, 0.34F * (1.0F - progress), 48);
    }

    /**
     * Open tube drawn as a triangle strip: each angle adds a base vertex and a top vertex. Segment
     * 32 repeats segment 0's angle, which closes the tube. Near-zero height or alpha returns
     * before anything is started.
     */
    private static void drawColumn(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 base,
            float radius, float height, int seed, float age, float alpha) {
        if (height <= 0.02F || alpha <= 0.005F) {
            return;
        }
        int segments = 32;
        float twist = age * 0.085F + hash01(seed) * 6.2831855F;
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        for (int segment = 0; segment <= segments; segment++) {
            float angle = 6.2831855F * segment / segments + twist;
            float ripple = 1.0F + Mth.m_14031_(angle * 3.0F + age * 0.22F) * 0.055F;
            float x = (float) base.f_82479_ + Mth.m_14089_(angle) * radius * ripple;
            float z = (float) base.f_82481_ + Mth.m_14031_(angle) * radius * ripple;
            // hash01 gives each segment a fixed shade between 0.76 and 1.0, producing vertical
            // streaks that stay the same for a given seed.
            float shade = 0.76F + hash01(seed ^ segment * 0x9E3779B9) * 0.24F;
            vertex(buffer, matrix, x, (float) base.f_82480_, z, 0.12F, 0.66F * shade, 0.92F * shade, alpha * 0.24F);
            vertex(buffer, matrix, x, (float) base.f_82480_ + height, z, 0.58F * shade, 0.96F * shade, 1.0F, alpha);
        }
        tesselator.m_85914_();
    }

    /**
     * Line strip of 73 points making three turns. The radius grows from 30% to 100% of radius as
     * it rises to height, and alpha ramps up with t.
     */
    private static void drawSpiral(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 base,
            float radius, float height, int seed, float age, float alpha) {
        if (alpha <= 0.005F) {
            return;
        }
        int points = 72;
        float rotation = age * 0.14F + hash01(seed) * 6.2831855F;
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINE_STRIP, DefaultVertexFormat.f_85815_);
        for (int point = 0; point <= points; point++) {
            float t = point / (float) points;
            float angle = rotation + t * 6.2831855F * 3.0F;
            float localRadius = radius * (0.30F + t * 0.70F);
            vertex(buffer, matrix, (float) base.f_82479_ + Mth.m_14089_(angle) * localRadius, (float) base.f_82480_ + t * height,
                    (float) base.f_82481_ + Mth.m_14031_(angle) * localRadius, 0.62F, 0.97F, 1.0F, alpha * (0.45F + t * 0.55F));
        }
        tesselator.m_85914_();
    }

    /**
     * Drawing segments + 1 points makes the last point land on the first, closing the loop;
     * rotation only offsets the start angle.
     */
    private static void drawRing(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 center,
            float radius, float rotation, float red, float green, float blue, float alpha, int segments) {
        if (radius <= 0.01F || alpha <= 0.005F) {
            return;
        }
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINE_STRIP, DefaultVertexFormat.f_85815_);
        for (int segment = 0; segment <= segments; segment++) {
            float angle = 6.2831855F * segment / segments + rotation;
            vertex(buffer, matrix, (float) center.f_82479_ + Mth.m_14089_(angle) * radius, (float) center.f_82480_,
                    (float) center.f_82481_ + Mth.m_14031_(angle) * radius, red, green, blue, alpha);
        }
        tesselator.m_85914_();
    }

    /**
     * Flat band between two radii, drawn as a triangle strip. The inner edge at 18% alpha fades
     * the band toward the center. It returns early when outerRadius is not larger than
     * innerRadius.
     */
    private static void drawAnnulus(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 center,
            float innerRadius, float outerRadius, float rotation, float red, float green, float blue,
            float alpha, int segments) {
        if (innerRadius <= 0.01F || outerRadius <= innerRadius || alpha <= 0.005F) {
            return;
        }
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        for (int segment = 0; segment <= segments; segment++) {
            float angle = 6.2831855F * segment / segments + rotation;
            float cos = Mth.m_14089_(angle);
            float sin = Mth.m_14031_(angle);
            vertex(buffer, matrix, (float) center.f_82479_ + cos * innerRadius, (float) center.f_82480_,
                    (float) center.f_82481_ + sin * innerRadius, red, green, blue, alpha * 0.18F);
            vertex(buffer, matrix, (float) center.f_82479_ + cos * outerRadius, (float) center.f_82480_,
                    (float) center.f_82481_ + sin * outerRadius, red, green, blue, alpha);
        }
        tesselator.m_85914_();
    }

    private static void drawRadials(Tesselator tesselator, BufferBuilder buffer, Matrix4f matrix, Vec3 center,
            float radius, int seed, float alpha) {
        if (alpha <= 0.005F) {
            return;
        }
        // DEBUG_LINES pairs vertices, so each spoke must emit exactly two.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        int spokes = 18;
        for (int spoke = 0; spoke < spokes; spoke++) {
            // Each of the 18 spokes gets an angle jitter of up to 0.1 radians from signedHash,
            // fixed by seed and spoke index.
            float angle = 6.2831855F * spoke / spokes + signedHash(seed ^ spoke) * 0.10F;
            // Spoke length is 72% to 100% of radius. Each spoke starts 0.24 out from the center,
            // and its tip is lifted or lowered by up to 0.18 and faded to 18% alpha.
            float length = radius * (0.72F + hash01(seed ^ spoke * 31) * 0.28F);
            vertex(buffer, matrix, (float) center.f_82479_ + Mth.m_14089_(angle) * 0.24F, (float) center.f_82480_,
                    (float) center.f_82481_ + Mth.m_14031_(angle) * 0.24F, 0.80F, 1.0F, 1.0F, alpha);
            vertex(buffer, matrix, (float) center.f_82479_ + Mth.m_14089_(angle) * length,
                    (float) center.f_82480_ + signedHash(seed ^ spoke * 17) * 0.18F,
                    (float) center.f_82481_ + Mth.m_14031_(angle) * length, 0.28F, 0.84F, 0.97F, alpha * 0.18F);
        }
        tesselator.m_85914_();
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, float x, float y, float z,
            float red, float green, float blue, float alpha) {
        buffer.m_252986_(matrix, x, y, z).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Smoothstep 3v² - 2v³, with a flat slope at both ends; it maps 0 to 0, 0.5 to 0.5 and 1 to 1.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Mixes the bits with xor-shifts and multiplies, then divides the low 24 bits by 16777215, so
     * results run from 0 to 1 inclusive. The same input always gives the same output.
     */
    private static float hash01(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        mixed ^= mixed >>> 16;
        return (mixed & 0x00FFFFFF) / 16_777_215.0F;
    }

    /**
     * Maps hash01's 0..1 range onto -1..1 for symmetric jitter.
     */
    private static float signedHash(int value) {
        return hash01(value) * 2.0F - 1.0F;
    }
}
