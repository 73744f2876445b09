/*
 * Maps a morality score to one of five heart-demon bands, each fixing a realm at the peak
 * sub-stage and a vitality multiplier, then applies that multiplier to a player's maximum health
 * and Qi. resolve clamps the score and walks the thresholds from highest to lowest, so the first
 * matching branch wins. The canonical constructor rejects null fields and non-positive or
 * non-finite multipliers.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

/**
 * Inner-world heart-demon profile. Morality chooses both the displayed realm
 * and a deterministic vitality multiplier used to scale health and Qi.
 */
public record HeartDemonTrialProfile(Band band, float vitalityMultiplier, Realm realm, SubStage subStage) {
    public HeartDemonTrialProfile {
        if (band == null || realm == null || subStage == null) {
            throw new IllegalArgumentException("Heart-demon profile fields must be non-null");
        }
        if (!Float.isFinite(vitalityMultiplier) || vitalityMultiplier <= 0.0F) {
            throw new IllegalArgumentException("Heart-demon multiplier must be positive");
        }
    }

    /**
     * Higher morality gives a weaker demon: for example 60 falls in RIGHTEOUS with multiplier
     * 0.75, while -51 falls in EVIL with multiplier 1.25.
     */
    public static HeartDemonTrialProfile resolve(final int rawMorality) {
        final int morality = MoralityHelper.clamp(rawMorality);
        // Strictly above 100, so exactly 100 drops through to RIGHTEOUS.
        if (morality > 100) {
            return new HeartDemonTrialProfile(
                    Band.GREAT_RIGHTEOUS,
                    0.50f,
                    Realm.FOUNDATION_BUILDING,
                    SubStage.PEAK);
        }
        if (morality >= 51) {
            return new HeartDemonTrialProfile(
                    Band.RIGHTEOUS,
                    0.75f,
                    Realm.GOLDEN_CORE,
                    SubStage.PEAK);
        }
        // NEUTRAL covers -50 through 50 inclusive.
        if (morality >= -50) {
            return new HeartDemonTrialProfile(
                    Band.NEUTRAL,
                    1.00f,
                    Realm.NASCENT_SOUL,
                    SubStage.PEAK);
        }
        if (morality >= -100) {
            return new HeartDemonTrialProfile(
                    Band.EVIL,
                    1.25f,
                    Realm.SOUL_FORMATION,
                    SubStage.PEAK);
        }
        // Anything below -100 ends here.
        return new HeartDemonTrialProfile(
                Band.GREAT_EVIL,
                1.50f,
                Realm.VOID_REFINING,
                SubStage.PEAK);
    }

    /**
     * Non-finite input falls back to 1, and the result is floored at 1. A 20-health player against
     * a RIGHTEOUS demon gives 15, and zero or negative input gives 1.
     */
    public float scaledHealth(final float playerMaxHealth) {
        final float base = Float.isFinite(playerMaxHealth) ? playerMaxHealth : 1.0f;
        return Math.max(1.0f, base * vitalityMultiplier);
    }

    public long scaledQi(final long playerMaxQi) {
        if (playerMaxQi <= 0L) {
            return 1L;
        }
        // Multiplies in double and caps at Long.MAX_VALUE before rounding; for example 1,000 Qi at
        // 1.50 gives 1,500.
        final double scaled = playerMaxQi * (double) vitalityMultiplier;
        return scaled >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(1L, Math.round(scaled));
    }

    public enum Band {
        GREAT_RIGHTEOUS("great_righteous", (byte) 0),
        RIGHTEOUS("righteous", (byte) 1),
        NEUTRAL("neutral", (byte) 2),
        EVIL("evil", (byte) 3),
        GREAT_EVIL("great_evil", (byte) 4);

        private final String id;
        private final byte networkId;

        Band(final String id, final byte networkId) {
            this.id = id;
            this.networkId = networkId;
        }

        public String id() {
            return id;
        }

        public byte networkId() {
            return networkId;
        }

        /**
         * Unknown or null ids fall back to NEUTRAL rather than failing, and byNetworkId does the
         * same for unmatched bytes.
         */
        public static Band byId(final String id) {
            for (final Band band : values()) {
                if (band.id.equals(id)) {
                    return band;
                }
            }
            return NEUTRAL;
        }

        public static Band byNetworkId(final byte networkId) {
            for (final Band band : values()) {
                if (band.networkId == networkId) {
                    return band;
                }
            }
            return NEUTRAL;
        }
    }
}
