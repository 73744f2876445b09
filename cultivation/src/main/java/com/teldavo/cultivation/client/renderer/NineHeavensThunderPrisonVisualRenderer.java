package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The geometry of the Nine Heavens Thunder Prison: the domain's nine lightning columns, its cage
 * rings, ground sparks and ionised motes, and each strike's column, ground rune and impact burst.
 * Everything is drawn as camera-facing glowing ribbons in world coordinates (the caller has
 * moved the pose to the camera). Shapes come from each entity's visual seed, so a domain or a
 * strike looks the same every frame; a higher LOD (0 near, 2 far) draws fewer segments and
 * leaves out the small details.
 */
public final class NineHeavensThunderPrisonVisualRenderer {
    public static final RenderType LIGHTNING_COLUMN_GLOW = Glow.create("teldavo_nine_heavens_columns");
    public static final RenderType IMPACT_GLOW = Glow.create("teldavo_nine_heavens_impacts");
    public static final RenderType PRISON_CAGE_GLOW = Glow.create("teldavo_nine_heavens_cage");
    public static final RenderType THUNDER_RUNE_GLOW = Glow.create("teldavo_nine_heavens_runes");

    /** Nine heavens: nine columns stand around the domain's rim. */
    private static final int COLUMNS = 9;

    /** Where the camera is and how it is turned; firstPerson when the player looks from their own eyes. */
    public record View(Vec3 cameraPosition, Vec3 look, Vec3 right, Vec3 up, boolean firstPerson) {}

    /** What a domain frame draws from: ages carry the partial tick; seed is never 0. */
    public record DomainFacts(int entityId, Vec3 center, float activeAge, float releaseAge, int seed, boolean active) {}

    /** What a strike frame draws from: tier 0..2, sequence from 1, hitCount of the resolved strike. */
    public record StrikeFacts(int entityId, Vec3 position, float activeAge, int seed, int threatTier,
                              int sequence, boolean resolved, int hitCount) {}

    private NineHeavensThunderPrisonVisualRenderer() {
    }

    // ---- domain ------------------------------------------------------------------------------

    public static void renderPrisonColumns(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                           DomainFacts facts, View view, int lod) {
        float alpha = domainAlpha(facts);
        if (alpha <= 0.0F) return;
        int segments = lod == 0 ? 10 : lod == 1 ? 5 : 1;
        // The bolts change shape every 2 ticks.
        int frame = (int) (facts.activeAge() / 2.0F);
        for (int i = 0; i < COLUMNS; i++) {
            double angle = Math.PI * 2.0 * i / COLUMNS + (facts.seed() & 0xFF) / 255.0 * 0.3;
            double x = facts.center().f_82479_ + Math.cos(angle) * NineHeavensThunderPrisonEntity.RADIUS;
            double z = facts.center().f_82481_ + Math.sin(angle) * NineHeavensThunderPrisonEntity.RADIUS;
            Vec3 bottom = new Vec3(x, facts.center().f_82480_ + NineHeavensThunderPrisonEntity.LOWER_Y, z);
            Vec3 top = new Vec3(x, facts.center().f_82480_ + NineHeavensThunderPrisonEntity.UPPER_Y, z);
            float flicker = 0.75F + 0.25F * unit(facts.seed(), i, frame);
            bolt(consumer, matrix, view, top, bottom, segments, 0.9, facts.seed() ^ i * 0x9E3779B9, frame,
                    0.22F, 0.70F, 0.62F, 1.0F, alpha * flicker);
        }
    }

    public static void renderDomainGroundSparks(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                                DomainFacts facts, View view, int lod) {
        float alpha = domainAlpha(facts);
        if (alpha <= 0.0F || lod >= 2) return;
        int sparks = lod == 0 ? 3 : 1;
        int frame = (int) (facts.activeAge() / 3.0F);
        double groundY = facts.center().f_82480_ + NineHeavensThunderPrisonEntity.LOWER_Y + 2.05;
        for (int i = 0; i < COLUMNS; i++) {
            double angle = Math.PI * 2.0 * i / COLUMNS + (facts.seed() & 0xFF) / 255.0 * 0.3;
            Vec3 foot = new Vec3(facts.center().f_82479_ + Math.cos(angle) * NineHeavensThunderPrisonEntity.RADIUS,
                    groundY, facts.center().f_82481_ + Math.sin(angle) * NineHeavensThunderPrisonEntity.RADIUS);
            for (int s = 0; s < sparks; s++) {
                double a = unit(facts.seed(), i * 7 + s, frame) * Math.PI;
                double reach = 1.0 + 1.5 * Math.abs(unit(facts.seed(), i * 11 + s, frame));
                Vec3 tip = foot.m_82520_(Math.cos(a) * reach, 0.15, Math.sin(a) * reach);
                ribbon(consumer, matrix, view, foot, tip, 0.06F, 0.85F, 0.80F, 1.0F, alpha);
            }
        }
    }

    public static void renderPrisonCage(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                        DomainFacts facts, View view, int lod) {
        float alpha = domainAlpha(facts) * 0.6F;
        if (alpha <= 0.0F) return;
        int steps = lod == 0 ? 72 : lod == 1 ? 36 : 18;
        double radius = NineHeavensThunderPrisonEntity.RADIUS;
        // Two rings, at the top of the columns and at the ground, slowly turning opposite ways.
        double[] heights = {NineHeavensThunderPrisonEntity.UPPER_Y, NineHeavensThunderPrisonEntity.LOWER_Y + 2.0};
        for (int ring = 0; ring < heights.length; ring++) {
            double turn = facts.activeAge() * 0.004 * (ring == 0 ? 1 : -1);
            Vec3 previous = null;
            for (int s = 0; s <= steps; s++) {
                double angle = Math.PI * 2.0 * s / steps + turn;
                Vec3 point = facts.center().m_82520_(Math.cos(angle) * radius, heights[ring], Math.sin(angle) * radius);
                if (previous != null) ribbon(consumer, matrix, view, previous, point, 0.12F, 0.55F, 0.50F, 1.0F, alpha);
                previous = point;
            }
        }
    }

    public static void renderAmbientIonization(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                               DomainFacts facts, View view, int lod) {
        float alpha = domainAlpha(facts) * 0.5F;
        if (alpha <= 0.0F || lod >= 2) return;
        int motes = lod == 0 ? 24 : 8;
        for (int i = 0; i < motes; i++) {
            // Each mote keeps its place and drifts slowly upward, wrapping within the domain's height.
            double angle = (unit(facts.seed(), i, 0) + 1.0) * Math.PI;
            double dist = Math.abs(unit(facts.seed(), i, 1)) * NineHeavensThunderPrisonEntity.RADIUS;
            double span = NineHeavensThunderPrisonEntity.UPPER_Y - NineHeavensThunderPrisonEntity.LOWER_Y;
            double rise = ((Math.abs(unit(facts.seed(), i, 2)) * span) + facts.activeAge() * 0.05) % span;
            Vec3 at = facts.center().m_82520_(Math.cos(angle) * dist, NineHeavensThunderPrisonEntity.LOWER_Y + rise,
                    Math.sin(angle) * dist);
            ribbon(consumer, matrix, view, at, at.m_82520_(0.0, 0.25, 0.0), 0.05F, 0.75F, 0.75F, 1.0F,
                    alpha * (0.5F + 0.5F * Mth.m_14031_(facts.activeAge() * 0.3F + i)));
        }
    }

    // ---- strikes -----------------------------------------------------------------------------

    public static void renderStrikeColumn(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                          StrikeFacts facts, View view, int lod) {
        Vec3 ground = facts.position();
        Vec3 sky = ground.m_82520_(0.0, NineHeavensThunderStrikeEntity.SKY_STRIKE_HEIGHT, 0.0);
        if (facts.activeAge() < NineHeavensThunderStrikeEntity.WARNING_TICKS) {
            // Warning: a thin faint line that brightens toward the strike.
            float warn = facts.activeAge() / NineHeavensThunderStrikeEntity.WARNING_TICKS;
            ribbon(consumer, matrix, view, sky, ground, 0.03F, 0.80F, 0.70F, 1.0F, 0.15F + 0.35F * warn);
            return;
        }
        float alpha = strikeFade(facts);
        if (alpha <= 0.0F) return;
        int segments = lod == 0 ? 12 : lod == 1 ? 6 : 2;
        float width = 0.18F + 0.08F * facts.threatTier();
        int frame = (int) facts.activeAge();
        bolt(consumer, matrix, view, sky, ground, segments, 0.7, facts.seed(), frame, width, 0.90F, 0.85F, 1.0F, alpha);
        if (lod == 0 && facts.threatTier() > 0) {
            // Higher tiers fork: one side branch per tier from the upper half.
            for (int f = 0; f < facts.threatTier(); f++) {
                Vec3 from = sky.m_82520_(0.0, -NineHeavensThunderStrikeEntity.SKY_STRIKE_HEIGHT * (0.3 + 0.2 * f), 0.0);
                Vec3 to = from.m_82520_(2.5 * unit(facts.seed(), f, 7), -3.0, 2.5 * unit(facts.seed(), f, 9));
                bolt(consumer, matrix, view, from, to, 4, 0.4, facts.seed() ^ f, frame, width * 0.5F, 0.80F, 0.75F, 1.0F, alpha * 0.7F);
            }
        }
    }

    public static void renderStrikeRune(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                        StrikeFacts facts, View view, int lod) {
        // The rune shows during the warning and fades once the strike resolves.
        float alpha = facts.resolved() ? strikeFade(facts) * 0.6F : 0.8F;
        if (alpha <= 0.0F) return;
        double radius = 1.5 + 0.5 * facts.threatTier();
        int points = lod >= 2 ? 6 : 12;
        double turn = facts.activeAge() * 0.08 + facts.sequence() * 0.7;
        Vec3 center = facts.position().m_82520_(0.0, 0.05, 0.0);
        Vec3 previous = null;
        for (int s = 0; s <= points; s++) {
            double angle = Math.PI * 2.0 * s / points + turn;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            if (previous != null) ribbon(consumer, matrix, view, previous, point, 0.06F, 0.70F, 0.55F, 1.0F, alpha);
            previous = point;
        }
        if (lod == 0) {
            // A star inside the ring: every fifth point of twelve joined.
            for (int s = 0; s < 12; s++) {
                double a0 = Math.PI * 2.0 * s / 12 + turn;
                double a1 = Math.PI * 2.0 * (s + 5) / 12 + turn;
                ribbon(consumer, matrix, view,
                        center.m_82520_(Math.cos(a0) * radius * 0.8, 0.0, Math.sin(a0) * radius * 0.8),
                        center.m_82520_(Math.cos(a1) * radius * 0.8, 0.0, Math.sin(a1) * radius * 0.8),
                        0.04F, 0.80F, 0.65F, 1.0F, alpha * 0.8F);
            }
        }
    }

    public static void renderStrikeImpact(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                          StrikeFacts facts, View view, int lod) {
        if (facts.activeAge() < NineHeavensThunderStrikeEntity.WARNING_TICKS) return;
        float alpha = strikeFade(facts);
        if (alpha <= 0.0F) return;
        // A strike that hit something bursts brighter and wider.
        float boost = facts.hitCount() > 0 ? 1.0F : 0.6F;
        float since = facts.activeAge() - NineHeavensThunderStrikeEntity.WARNING_TICKS;
        double reach = (1.0 + 0.5 * facts.threatTier()) * (0.5 + Math.min(1.0, since / 6.0)) * (facts.hitCount() > 0 ? 1.4 : 1.0);
        int rays = lod == 0 ? 10 : lod == 1 ? 6 : 3;
        Vec3 center = facts.position().m_82520_(0.0, 0.2, 0.0);
        for (int r = 0; r < rays; r++) {
            double angle = Math.PI * 2.0 * r / rays + unit(facts.seed(), r, 3) * 0.3;
            double lift = 0.3 + 0.6 * Math.abs(unit(facts.seed(), r, 5));
            Vec3 tip = center.m_82520_(Math.cos(angle) * reach, lift * reach, Math.sin(angle) * reach);
            ribbon(consumer, matrix, view, center, tip, 0.10F, 0.95F, 0.90F, 1.0F, alpha * boost);
        }
    }

    // ---- shared ------------------------------------------------------------------------------

    /** Full while active; over the release outro it fades out. */
    private static float domainAlpha(DomainFacts facts) {
        if (facts.active()) return 0.85F;
        return 0.85F * Mth.m_14036_(1.0F - facts.releaseAge() / NineHeavensThunderPrisonEntity.OUTRO_TICKS, 0.0F, 1.0F);
    }

    /** A strike is brightest as it lands and fades to nothing at the end of its visual time. */
    private static float strikeFade(StrikeFacts facts) {
        float span = NineHeavensThunderStrikeEntity.VISUAL_TICKS - NineHeavensThunderStrikeEntity.WARNING_TICKS;
        float since = facts.activeAge() - NineHeavensThunderStrikeEntity.WARNING_TICKS;
        return Mth.m_14036_(1.0F - since / span, 0.0F, 1.0F);
    }

    /** A jagged bolt from {@code from} to {@code to}: inner points pushed sideways by up to {@code jag} blocks. */
    private static void bolt(VertexConsumer consumer, Matrix4f matrix, View view, Vec3 from, Vec3 to, int segments,
                             double jag, int seed, int frame, float width, float r, float g, float b, float a) {
        Vec3 previous = from;
        for (int s = 1; s <= segments; s++) {
            double t = (double) s / segments;
            Vec3 point = from.m_82549_(to.m_82546_(from).m_82490_(t));
            if (s < segments) {
                point = point.m_82520_(jag * unit(seed, s, frame * 2), 0.0, jag * unit(seed, s, frame * 2 + 1));
            }
            // A wide faint glow under a narrow bright core.
            ribbon(consumer, matrix, view, previous, point, width * 2.5F, r * 0.6F, g * 0.6F, b, a * 0.35F);
            ribbon(consumer, matrix, view, previous, point, width, r, g, b, a);
            previous = point;
        }
    }

    /** One camera-facing quad along the segment, {@code halfWidth} each side of it. */
    private static void ribbon(VertexConsumer consumer, Matrix4f matrix, View view, Vec3 from, Vec3 to,
                               float halfWidth, float r, float g, float b, float a) {
        Vec3 along = to.m_82546_(from);
        Vec3 toCamera = view.cameraPosition().m_82546_(from);
        Vec3 side = along.m_82537_(toCamera);
        if (side.m_82556_() < 1.0E-10) side = view.right();
        side = side.m_82541_().m_82490_(halfWidth);
        vertex(consumer, matrix, from.m_82549_(side), r, g, b, a);
        vertex(consumer, matrix, from.m_82546_(side), r, g, b, a);
        vertex(consumer, matrix, to.m_82546_(side), r, g, b, a);
        vertex(consumer, matrix, to.m_82549_(side), r, g, b, a);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 at, float r, float g, float b, float a) {
        consumer.m_252986_(matrix, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a, 0.0F, 1.0F)).m_5752_();
    }

    /** A repeatable value in -1..1 from a seed and two indices. */
    private static float unit(int seed, int a, int b) {
        int h = seed ^ a * 0x27D4EB2D ^ b * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return ((h & 0xFFFF) / 32767.5F) - 1.0F;
    }

    /** Additive, unlit, colour-only glow that writes no depth and is seen from both sides. */
    private static final class Glow extends RenderType {
        private Glow() {
            super("teldavo_nine_heavens_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256,
                    false, true, () -> {}, () -> {});
        }

        static RenderType create(String name) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
