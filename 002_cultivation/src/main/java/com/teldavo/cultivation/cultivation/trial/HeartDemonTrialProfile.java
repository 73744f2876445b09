/*
 * Turns a morality value and the player's realm into a heart-demon profile. The profile holds one
 * of five bands, a vitality multiplier from 0.5 to 1.5, and a realm moved -2 to +2 steps from the
 * player's realm, always at the PEAK sub-stage. resolve picks the band, and relative clamps the
 * realm and builds the record. The compact constructor rejects null fields and bad multipliers.
 * scaledHealth and scaledQi apply the multiplier to the player's own maxima with a floor of 1.
 * Band can be looked up by its string id or its byte id, and an unknown id falls back to NEUTRAL.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

/**
 * 心魔劫的投影：按业力划分的体量档位、体量倍率，以及心魔所用的境界与小境界。
 *
 * <p>业力越偏向恶，心魔的体量倍率越高、境界相对玩家越高；越偏向善则相反。
 * 心魔的境界总是由玩家当前境界平移得到，并固定为巅峰小境界。</p>
 */
public record HeartDemonTrialProfile(
        Band band,
        float vitalityMultiplier,
        Realm realm,
        SubStage subStage
) {

    /**
     * Runs for every construction, including those made by relative. NaN fails Float.isFinite, so
     * it is rejected along with zero and negative multipliers.
     */
    public HeartDemonTrialProfile {
        if (band == null || realm == null || subStage == null) {
            throw new IllegalArgumentException("Heart-demon profile fields must be non-null");
        }
        if (!Float.isFinite(vitalityMultiplier) || vitalityMultiplier <= 0.0F) {
            throw new IllegalArgumentException("Heart-demon multiplier must be positive");
        }
    }

    /**
     * 按原始业力投影心魔；玩家境界默认按元婴计算。
     */
    public static HeartDemonTrialProfile resolve(int rawMorality) {
        return resolve(rawMorality, Realm.NASCENT_SOUL);
    }

    /**
     * 按原始业力与玩家境界投影心魔。
     *
     * <p>业力先被截断到合法范围，再按档位选出体量倍率与境界偏移；
     * 玩家境界为 null 时按元婴计算。</p>
     */
    public static HeartDemonTrialProfile resolve(int rawMorality, Realm playerRealm) {
        int morality = MoralityHelper.clamp(rawMorality);
        // A null realm falls back to NASCENT_SOUL, which is the same default the one-argument
        // overload passes.
        Realm base = playerRealm == null ? Realm.NASCENT_SOUL : playerRealm;
        // Tests run from the top down, so each branch only sees values below the one before. 101
        // and up is GREAT_RIGHTEOUS, 51..100 RIGHTEOUS, -50..50 NEUTRAL, -100..-51 EVIL and
        // anything lower GREAT_EVIL. Example: -75 fails the first three tests and becomes EVIL
        // with 1.25x and one realm up.
        if (morality > 100) {
            return relative(Band.GREAT_RIGHTEOUS, 0.5F, base, -2);
        }
        if (morality >= 51) {
            return relative(Band.RIGHTEOUS, 0.75F, base, -1);
        }
        if (morality >= -50) {
            return relative(Band.NEUTRAL, 1.0F, base, 0);
        }
        if (morality >= -100) {
            return relative(Band.EVIL, 1.25F, base, 1);
        }
        return relative(Band.GREAT_EVIL, 1.5F, base, 2);
    }

    private static HeartDemonTrialProfile relative(
            Band band, float vitality, Realm base, int realmOffset
    ) {
        // The offset moves along Realm's declaration order and is held between the QI_REFINING and
        // TRIBULATION_TRANSCENDENCE ordinals, so the values() index cannot run off the array.
        // Example: TRIBULATION_TRANSCENDENCE with GREAT_EVIL's +2 stays TRIBULATION_TRANSCENDENCE.
        int ordinal = Math.max(Realm.QI_REFINING.ordinal(),
                Math.min(Realm.TRIBULATION_TRANSCENDENCE.ordinal(),
                        base.ordinal() + realmOffset));
        return new HeartDemonTrialProfile(
                band, vitality, Realm.values()[ordinal], SubStage.PEAK);
    }

    /** 按体量倍率缩放玩家最大生命，结果至少为 1；非有限输入按 1 计算。 */
    public float scaledHealth(float playerMaxHealth) {
        // NaN or infinite health becomes 1 before scaling. The floor then also covers zero or
        // negative input. Example: 20 at 0.5x gives 10, and 1 at 0.5x gives 0.5, which is raised
        // to 1.
        float finite = Float.isFinite(playerMaxHealth) ? playerMaxHealth : 1.0F;
        return Math.max(1.0F, finite * vitalityMultiplier);
    }

    /** 按体量倍率缩放玩家最大灵力，结果在 1 与 {@link Long#MAX_VALUE} 之间。 */
    public long scaledQi(long playerMaxQi) {
        // Zero or negative qi returns 1 without touching the multiplier.
        if (playerMaxQi <= 0L) {
            return 1L;
        }
        // The product is taken in double so that a large long times 1.5 cannot wrap. Anything at
        // or past Long.MAX_VALUE saturates. Example: 3 at 0.5x is 1.5, which Math.round turns into
        // 2.
        double scaled = (double) playerMaxQi * vitalityMultiplier;
        if (scaled >= (double) Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(1L, Math.round(scaled));
    }

    /**
     * Each band has a string id and a byte id. The byte ids run 0..4 in declaration order.
     */
    public enum Band {
        GREAT_RIGHTEOUS("great_righteous", (byte) 0),
        RIGHTEOUS("righteous", (byte) 1),
        NEUTRAL("neutral", (byte) 2),
        EVIL("evil", (byte) 3),
        GREAT_EVIL("great_evil", (byte) 4);

        private final String id;
        private final byte networkId;

        Band(String id, byte networkId) {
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
         * A null or unknown id matches nothing, because band.id.equals(null) is false, so the
         * lookup returns NEUTRAL instead of throwing.
         */
        public static Band byId(String id) {
            for (Band band : values()) {
                if (band.id.equals(id)) {
                    return band;
                }
            }
            return NEUTRAL;
        }

        /**
         * An unknown byte also falls back to NEUTRAL.
         */
        public static Band byNetworkId(byte networkId) {
            for (Band band : values()) {
                if (band.networkId == networkId) {
                    return band;
                }
            }
            return NEUTRAL;
        }
    }
}
