/*
 * Fixes the textures, palette, profile heights and radii, and distance tiers for the spirit-altar
 * model, and exposes read-only lookups into the bagua trigram table and the plinth cap flags.
 * Heights climb from the plinth through the terrace, stem, lotus and pearl, with jade pillars, dew
 * plates, array rings and a ground sigil arranged around them. lodForDistanceSqr maps a squared
 * camera distance to a Lod, whose segment count and feature switches set how much of that geometry
 * is drawn.
 */
package com.teldavo.cultivation.visual;

import net.minecraft.resources.ResourceLocation;

/**
 * Shared dimensions, palette and LOD rules for the spirit-altar model.
 */
public final class SpiritAltarVisualContract {
    public static final ResourceLocation STONE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spirit_altar_stone.png"
    );
    public static final ResourceLocation JADE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spirit_altar_jade.png"
    );
    public static final int TEXTURE_SIZE = 64;

    public static final double NEAR_LOD_DISTANCE = 32.0;
    public static final double MEDIUM_LOD_DISTANCE = 64.0;
    public static final double MAX_RENDER_DISTANCE = 96.0;

    /**
     * The counts fall from 3356 to 2500 to 1200 from NEAR to FAR; CULLED has no count here.
     */
    public static final int NEAR_EXPECTED_QUADS = 3356;
    public static final int MEDIUM_EXPECTED_QUADS = 2500;
    public static final int FAR_EXPECTED_QUADS = 1200;

    // Stone and jade palette (RGB).
    public static final int STONE_DARK = 0x5A7367;
    public static final int STONE_MID = 0x8AA795;
    public static final int STONE_LIGHT = 0xC2D6C6;
    public static final int JADE_DEEP = 0x2E9E6C;
    public static final int JADE = 0x7DFFB0;
    public static final int JADE_WHITE = 0xE5FFE9;
    // Bronze shading, main gold and highlight, plus accent colours.
    public static final int GOLD_DARK = 0x9A6A20;
    public static final int GOLD = 0xF1C75B;
    public static final int GOLD_BRIGHT = 0xFFF0A3;
    public static final int CINNABAR = 0xC4452F;
    public static final int URGENT_RED = 0xFF3028;
    public static final int CRACK = 0xFFF2C2;

    /** Rotation of the octagonal rings, in radians. */
    public static final float OCTAGON_OFFSET = 0.3926991F;

    /**
     * The side profile consists of five stone belts: a plinth, a lower cyma,
     * a waist, an upper cyma, and the terrace.
     */
    public static final float Y_PLINTH_BOTTOM = 0.00F;
    /**
     * If each belt runs from the previous top to its own, the waist is the tallest belt at 0.30
     * units. It is also the narrowest, at radius 0.86.
     */
    public static final float Y_PLINTH_TOP = 0.14F;
    public static final float Y_LOWER_CYMA_TOP = 0.26F;
    public static final float Y_WAIST_TOP = 0.56F;
    public static final float Y_UPPER_CYMA_TOP = 0.70F;
    public static final float Y_TERRACE_TOP = 0.84F;
    public static final float R_PLINTH = 1.06F;
    public static final float R_CYMA_WAIST = 0.94F;
    public static final float R_WAIST = 0.86F;
    public static final float R_UPPER_CYMA = 0.88F;
    public static final float R_TERRACE = 1.00F;
    /**
     * The central stem rises above the terrace and carries the lotus bowl and pearl.
     */
    public static final float Y_STEM_TOP = 0.98F;
    /**
     * The stem tops out 0.14 above the terrace. The lotus flares from radius 0.22 at 1.10 to 0.40
     * at 1.40, so it is wider at its tip than at its base.
     */
    public static final float Y_LOTUS_BASE = 1.10F;
    public static final float Y_LOTUS_TIP = 1.40F;
    public static final float R_STEM_BOTTOM = 0.34F;
    public static final float R_STEM_TOP = 0.26F;
    public static final float R_LOTUS_BASE = 0.22F;
    public static final float R_LOTUS_TIP = 0.40F;
    /**
     * With its centre at 1.80 and radius 0.27, the pearl spans 1.53 to 2.07, clear of the lotus
     * tip at 1.40.
     */
    public static final float PEARL_CENTER_Y = 1.80F;
    public static final float PEARL_RADIUS = 0.27F;
    public static final float PEARL_CORE_RADIUS = 0.115F;
    public static final int PEARL_LATITUDE_BANDS = 8;

    /** Jade pillar placement and profile. */
    public static final float PILLAR_RADIUS_FROM_CENTER = 0.76F;
    /**
     * Pillars taper from 0.115 to 0.098 and stop at 1.52, below the dew plate top at 1.60 and the
     * pillar pearl centre at 1.70.
     */
    public static final float Y_PILLAR_TOP = 1.52F;
    public static final float R_PILLAR_BOTTOM = 0.115F;
    public static final float R_PILLAR_TOP = 0.098F;

    /** Height of the cloud boards. */
    public static final float Y_CLOUD_BOARD = 1.22F;
    /** Dew plates and small pearls above the jade pillars. */
    public static final float Y_DEW_PLATE_TOP = 1.60F;
    public static final float R_DEW_PLATE = 0.165F;
    public static final float PILLAR_PEARL_Y = 1.70F;
    public static final float PILLAR_PEARL_RADIUS = 0.075F;
    /**
     * Inner and outer formation array rings, the ground sigil and the taiji.
     */
    public static final float R_INNER_ARRAY = 1.50F;
    /**
     * The outer ring is both wider and higher than the inner one, and the ground sigil's 2.05
     * reaches just past the outer ring's 2.00.
     */
    public static final float Y_INNER_ARRAY = 1.10F;
    public static final float R_OUTER_ARRAY = 2.00F;
    public static final float Y_OUTER_ARRAY = 1.62F;
    public static final float GROUND_SIGIL_RADIUS = 2.05F;
    public static final float TAIJI_RADIUS = 0.52F;

    /**
     * Eight rows of three flags each; trigram hands out copies, so callers never change this
     * shared table.
     */
    private static final boolean[][] BAGUA = {
            {true, true, true}, {false, true, true},
            {true, false, true}, {false, false, true},
            {false, false, false}, {true, false, false},
            {false, true, false}, {true, true, false}
    };
    // Whether each plinth tier closes its top face.
    private static final boolean[] PLINTH_CAP_TOP = {false, false, false, false, true};

    private SpiritAltarVisualContract() { }

    public static Lod lodForDistanceSqr(final double distanceSqr) {
        // The squared cut-offs are 9216 for culling, 4096 for FAR and 1024 for MEDIUM. A 50-block
        // distance gives 2500, which passes 1024 but not 4096, so it is MEDIUM. The tests are
        // strict, so exactly 32 blocks stays NEAR.
        if (!Double.isFinite(distanceSqr) || distanceSqr > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
            return Lod.CULLED;
        }
        if (distanceSqr > MEDIUM_LOD_DISTANCE * MEDIUM_LOD_DISTANCE) {
            return Lod.FAR;
        }
        if (distanceSqr > NEAR_LOD_DISTANCE * NEAR_LOD_DISTANCE) {
            return Lod.MEDIUM;
        }
        return Lod.NEAR;
    }

    public static boolean[] trigram(final int index) {
        // Only indices 0 to 7 are accepted. The clone lets a caller alter the returned row without
        // touching the table.
        if (index < 0 || index >= BAGUA.length) {
            throw new IndexOutOfBoundsException("Bagua slot: " + index);
        }
        return BAGUA[index].clone();
    }

    public static int trigramCount() {
        return BAGUA.length;
    }

    /**
     * Accepts tiers 0 to 4 and throws for anything else. Only tier 4 returns true.
     */
    public static boolean plinthTierCapsTop(final int tier) {
        if (tier < 0 || tier >= PLINTH_CAP_TOP.length) {
            throw new IndexOutOfBoundsException("Plinth tier: " + tier);
        }
        return PLINTH_CAP_TOP[tier];
    }

    /** Distance tiers modulate both cylinder subdivision and decorative quad budget. */
    public enum Lod {
        /**
         * NEAR turns on all seven decorations. MEDIUM keeps only the terrace bagua, cloud boards
         * and array glyphs, and FAR and CULLED turn on none. Segment counts fall 32, 20, 12, 0.
         */
        NEAR(32, true, true, true, true, true, true, true),
        MEDIUM(20, false, false, false, false, true, true, true),
        FAR(12, false, false, false, false, false, false, false),
        CULLED(0, false, false, false, false, false, false, false);

        private final int segments;
        private final boolean waistMeander;
        private final boolean qiMotes;
        private final boolean pillarSpirals;
        private final boolean lotusVeins;
        private final boolean terraceBagua;
        private final boolean cloudBoards;
        private final boolean arrayGlyphs;

        Lod(
                final int segments,
                final boolean waistMeander,
                final boolean qiMotes,
                final boolean pillarSpirals,
                final boolean lotusVeins,
                final boolean terraceBagua,
                final boolean cloudBoards,
                final boolean arrayGlyphs
        ) {
            this.segments = segments;
            this.waistMeander = waistMeander;
            this.qiMotes = qiMotes;
            this.pillarSpirals = pillarSpirals;
            this.lotusVeins = lotusVeins;
            this.terraceBagua = terraceBagua;
            this.cloudBoards = cloudBoards;
            this.arrayGlyphs = arrayGlyphs;
        }

        public int segments() {
            return this.segments;
        }

        public boolean waistMeander() {
            return this.waistMeander;
        }

        public boolean qiMotes() {
            return this.qiMotes;
        }

        public boolean pillarSpirals() {
            return this.pillarSpirals;
        }

        public boolean lotusVeins() {
            return this.lotusVeins;
        }

        public boolean terraceBagua() {
            return this.terraceBagua;
        }

        public boolean cloudBoards() {
            return this.cloudBoards;
        }

        public boolean arrayGlyphs() {
            return this.arrayGlyphs;
        }
    }
}
