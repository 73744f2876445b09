/*
 * Holds the fixed texture, sizes, durations, frame budgets and distance tiers for the poison-mist
 * effect, along with static helpers that keep caller-supplied values inside those limits. A caller
 * clamps radius and duration, picks a tier from the squared camera distance, and reads per-tier
 * counts from Lod; nothing here holds mutable state.
 */
package com.teldavo.cultivation.visual;

import net.minecraft.resources.ResourceLocation;

/**
 * Shared constants and rules for the poison-mist renderer. The clamping and LOD
 * rules are plain static functions.
 */
public final class PoisonMistVisualContract {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/effect/poison_mist_vfx.png"
    );
    public static final int TEXTURE_WIDTH = 256;
    public static final int TEXTURE_HEIGHT = 64;

    /**
     * The spell and talisman radii and durations all sit inside the clamp ranges below, so
     * clamping leaves them unchanged.
     */
    public static final float SPELL_RADIUS = 4.0F;
    public static final int SPELL_DURATION_TICKS = 100;
    public static final float TALISMAN_RADIUS = 1.6F;
    public static final int TALISMAN_DURATION_TICKS = 48;

    public static final int MAX_ACTIVE_PRESENTATIONS = 48;
    /**
     * Equals the fog budget plus the glow budget, 1200 + 600.
     */
    public static final int MAX_FRAME_QUADS = 1800;
    public static final int MAX_FOG_FRAME_QUADS = 1200;
    public static final int MAX_GLOW_FRAME_QUADS = 600;

    public static final float MIN_RADIUS = 0.45F;
    public static final float MAX_RADIUS = 8.0F;
    public static final int MIN_DURATION_TICKS = 8;
    public static final int MAX_DURATION_TICKS = 300;

    public static final double MEDIUM_LOD_DISTANCE = 48.0;
    public static final double FAR_LOD_DISTANCE = 80.0;
    public static final double MAX_RENDER_DISTANCE = 96.0;
    public static final double FIRST_PERSON_CLEAR_RADIUS = 1.45;
    public static final double GROUND_SCAN_DEPTH = 16.0;
    public static final float MIN_GROUND_OFFSET = -16.0F;
    public static final float MAX_GROUND_OFFSET = 1.0F;

    public static final int FOG_TILE_SOFT = 0;
    public static final int FOG_TILE_DENSE = 1;
    public static final int DROP_TILE = 2;
    public static final int CORROSION_TILE = 3;

    private PoisonMistVisualContract() { }

    public static float clampRadius(final float radius) {
        // Math.max and Math.min pass NaN straight through, so any non-finite radius is sent to the
        // minimum here instead.
        if (!Float.isFinite(radius)) {
            return MIN_RADIUS;
        }
        // For example, 10 becomes 8 and 0.2 becomes 0.45.
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
    }

    public static int clampDuration(final int durationTicks) {
        // Zero or negative input becomes 8 ticks, and 500 becomes 300.
        return Math.max(MIN_DURATION_TICKS, Math.min(MAX_DURATION_TICKS, durationTicks));
    }

    /** Picks the LOD tier for a squared distance; non-finite or too-distant values are culled. */
    public static Lod lodForDistanceSqr(final double distanceSqr) {
        // The cut-offs are compared as squares to avoid a square root: 9216, 6400 and 2304. A
        // 60-block distance gives 3600, which is above 2304 but not above 6400, so it is MEDIUM.
        // Each test is strict, so exactly 48 blocks stays NEAR.
        if (!Double.isFinite(distanceSqr) || distanceSqr > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
            return Lod.CULLED;
        }
        if (distanceSqr > FAR_LOD_DISTANCE * FAR_LOD_DISTANCE) {
            return Lod.FAR;
        }
        if (distanceSqr > MEDIUM_LOD_DISTANCE * MEDIUM_LOD_DISTANCE) {
            return Lod.MEDIUM;
        }
        return Lod.NEAR;
    }

    /**
     * Each tier carries how many fog cards, droplets and ground spots to draw, falling from 22, 18
     * and 9 at NEAR to zero when culled.
     */
    public enum Lod {
        NEAR(22, 18, 9),
        MEDIUM(14, 10, 6),
        FAR(7, 4, 3),
        CULLED(0, 0, 0);

        private final int fogCards;
        private final int droplets;
        private final int groundSpots;

        Lod(final int fogCards, final int droplets, final int groundSpots) {
            this.fogCards = fogCards;
            this.droplets = droplets;
            this.groundSpots = groundSpots;
        }

        public int fogCards() {
            return this.fogCards;
        }

        public int droplets() {
            return this.droplets;
        }

        public int groundSpots() {
            return this.groundSpots;
        }
    }
}
