package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Physiques (body constitutions). Each has a rarity, a draw weight in the weighted pool, its
 * demon-blood share in eighths (non-zero only for the five-member half-demon line) and the bonus
 * it grants. Keys: "physique.teldavo_cultivation.&lt;id&gt;" plus ".intro", ".effects", ".tooltip".
 */
public enum Physique {
    MORTAL_BODY(Rarity.LOW, 12, 0, new Bonus(0, 1.0, 1.0, 1.0, 1.0, 1.0, 0, false)),
    TOUGH_BONE_BODY(Rarity.LOW, 60, 0, new Bonus(4, 1.0, 1.05, 1.0, 0.95, 1.0, 0, false)),
    OPEN_APERTURE_BODY(Rarity.LOW, 60, 0, new Bonus(0, 1.0, 1.0, 1.0, 1.0, 1.1, 1, false)),
    SWIFT_WIND_BODY(Rarity.LOW, 60, 0, new Bonus(0, 1.0, 1.05, 1.0, 1.0, 1.0, 0, false)),
    IRON_MARROW_BODY(Rarity.LOW, 60, 0, new Bonus(0, 1.15, 1.0, 1.0, 0.95, 1.0, 0, false)),
    LINGQIAO_BODY(Rarity.MID, 30, 0, new Bonus(0, 1.0, 1.0, 1.0, 1.0, 1.15, 1, false)),
    SPIRIT_BATHED_BODY(Rarity.MID, 30, 0, new Bonus(0, 1.0, 1.0, 1.0, 1.0, 1.2, 1, false)),
    DARK_GOLD_BONE(Rarity.MID, 30, 0, new Bonus(8, 1.05, 1.1, 1.0, 0.9, 1.0, 0, false)),
    IMMOVABLE_BODY(Rarity.MID, 30, 0, new Bonus(10, 1.05, 1.0, 1.0, 0.85, 1.0, 0, false)),
    SPIRIT_SEA_BODY(Rarity.HIGH, 15, 0, new Bonus(0, 1.0, 1.0, 1.0, 1.0, 1.3, 2, false)),
    BALANCED_ELEMENTS_BODY(Rarity.HIGH, 15, 0, new Bonus(0, 1.0, 1.0, 1.0, 1.0, 1.2, 1, false)),
    SWORD_EMBRYO(Rarity.HIGH, 15, 0, new Bonus(0, 1.0, 1.1, 1.15, 1.0, 1.0, 0, false)),
    MYSTIC_ICE_BODY(Rarity.HIGH, 15, 0, new Bonus(0, 1.0, 1.0, 1.0, 1.0, 1.2, 1, false)),
    HEAVENLY_FIRE_BODY(Rarity.HIGH, 15, 0, new Bonus(0, 1.0, 1.0, 1.0, 1.0, 1.2, 1, false)),
    HEAVENLY_THUNDER_BODY(Rarity.SUPREME, 6, 0, new Bonus(0, 1.0, 1.1, 1.0, 1.0, 1.25, 1, false)),
    BLOOD_FIEND_BODY(Rarity.SUPREME, 6, 0, new Bonus(10, 1.1, 1.15, 1.0, 1.0, 1.0, 0, true)),
    IMMORTAL_BLOOD_BODY(Rarity.SUPREME, 6, 0, new Bonus(20, 1.15, 1.0, 1.0, 0.9, 1.0, 0, true)),
    INNATE_SWORD_BODY(Rarity.IMMORTAL, 2, 0, new Bonus(0, 1.0, 1.15, 1.3, 1.0, 1.1, 1, false)),
    HONGMENG_SWORD_BODY(Rarity.IMMORTAL, 2, 0, new Bonus(0, 1.0, 1.2, 1.4, 1.0, 1.1, 1, false)),
    CHAOS_BODY(Rarity.IMMORTAL, 2, 0, new Bonus(10, 1.1, 1.1, 1.0, 0.9, 1.3, 2, false)),
    TAIXUAN_EXTINCTION_BODY(Rarity.IMMORTAL, 2, 0, new Bonus(0, 1.0, 1.2, 1.2, 1.0, 1.1, 1, false)),
    HANTIAN_MARTIAL_BODY(Rarity.IMMORTAL, 2, 0, new Bonus(30, 1.2, 1.3, 1.0, 0.85, 1.0, 0, true)),
    IMMORTAL_BODY(Rarity.SPECIAL, 0, 0, new Bonus(40, 1.25, 1.2, 1.0, 0.8, 1.2, 1, true)),
    HALF_DEMON_FAINT(Rarity.LOW, 40, 1, new Bonus(2, 1.0, 1.05, 1.0, 1.0, 1.0, 0, false)),
    HALF_DEMON_THIN(Rarity.MID, 25, 2, new Bonus(4, 1.05, 1.05, 1.0, 1.0, 1.0, 0, false)),
    HALF_DEMON_AWAKENED(Rarity.HIGH, 15, 3, new Bonus(6, 1.05, 1.1, 1.0, 0.95, 1.0, 0, false)),
    HALF_DEMON_TRUE(Rarity.SUPREME, 10, 3, new Bonus(8, 1.1, 1.1, 1.0, 0.95, 1.0, 0, true)),
    HALF_DEMON_HARMONIZED(Rarity.IMMORTAL, 6, 4, new Bonus(10, 1.1, 1.15, 1.0, 0.9, 1.1, 1, true));

    /** Rarity grades in rising order (callers compare ordinals). */
    public enum Rarity {
        LOW,
        MID,
        HIGH,
        SUPREME,
        IMMORTAL,
        SPECIAL;

        public String translationKey() {
            return "physique_rarity.teldavo_cultivation." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * What a physique grants: flat max health, health / melee / sword-spell multipliers, the
     * multiplier on damage taken, qi absorption multiplier and extra absorption range, and whether
     * the body regenerates resistance.
     */
    public record Bonus(double maxHpBonus, double hpMult, double meleeDmgMult, double swordSpellMult,
                        double damageTakenMult, double qiAbsorbMult, int qiAbsorbRange,
                        boolean resistanceRegen) {
    }

    private final String id = name().toLowerCase(Locale.ROOT);
    private final Rarity rarity;
    private final int drawWeight;
    private final int demonBloodEighths;
    private final Bonus bonus;

    Physique(Rarity rarity, int drawWeight, int demonBloodEighths, Bonus bonus) {
        this.rarity = rarity;
        this.drawWeight = drawWeight;
        this.demonBloodEighths = demonBloodEighths;
        this.bonus = bonus;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "physique.teldavo_cultivation." + id;
    }

    public String introKey() {
        return translationKey() + ".intro";
    }

    public String effectsKey() {
        return translationKey() + ".effects";
    }

    public String tooltipKey() {
        return translationKey() + ".tooltip";
    }

    public Rarity rarity() {
        return rarity;
    }

    public Bonus bonus() {
        return bonus;
    }

    /** The half-demon line: physiques that carry demon blood. */
    public boolean isHalfDemon() {
        return demonBloodEighths > 0;
    }

    /** Demon-blood share in eighths: faint 1, thin 2, awakened 3, true 3, harmonized 4. */
    public int demonBloodEighths() {
        return demonBloodEighths;
    }

    private static final List<Physique> WEIGHTED_POOL;
    private static final List<Physique> SELECTABLE;

    static {
        List<Physique> pool = new ArrayList<>();
        List<Physique> selectable = new ArrayList<>();
        for (Physique physique : values()) {
            for (int i = 0; i < physique.drawWeight; i++) pool.add(physique);
            if (physique.drawWeight > 0) selectable.add(physique);
        }
        WEIGHTED_POOL = Collections.unmodifiableList(pool);
        SELECTABLE = Collections.unmodifiableList(selectable);
    }

    /** Every physique repeated by its draw weight (571 entries). */
    public static List<Physique> weightedPool() {
        return WEIGHTED_POOL;
    }

    /** Share of the weighted pool held by the half-demon line. */
    public static double halfDemonPoolShare() {
        long halfDemon = WEIGHTED_POOL.stream().filter(Physique::isHalfDemon).count();
        return WEIGHTED_POOL.isEmpty() ? 0.0 : (double) halfDemon / WEIGHTED_POOL.size();
    }

    /** Physiques a player may pick or be drawn: every one with a draw weight. */
    public static List<Physique> selectableValues() {
        return SELECTABLE;
    }

    /**
     * The physique an old save's spirit-root id became when those roots moved to physiques, or
     * null when the id is an ordinary spirit root.
     */
    public static Physique fromLegacySpiritRootId(String spiritRootId) {
        if (spiritRootId == null) return null;
        return switch (spiritRootId) {
            case "heavenly_sword" -> INNATE_SWORD_BODY;
            case "five_element_chaos" -> CHAOS_BODY;
            case "broken_vein_body" -> MORTAL_BODY;
            default -> null;
        };
    }

    // The race's draw pool: half-demons draw only the half-demon line, everyone else the rest.
    public static List<Physique> weightedPoolFor(Race race) {
        boolean halfDemon = race == Race.HALF_DEMON;
        return WEIGHTED_POOL.stream().filter(physique -> physique.isHalfDemon() == halfDemon).toList();
    }

    // The physiques the reshape picker offers a race (the same split as the draw pool).
    public static List<Physique> selectableValues(Race race) {
        boolean halfDemon = race == Race.HALF_DEMON;
        return SELECTABLE.stream().filter(physique -> physique.isHalfDemon() == halfDemon).toList();
    }

    // The race a chosen physique implies: a half-demon physique always means the half-demon
    // race; a human physique keeps a demon (or wu) base race and otherwise means human.
    public static Race raceForPhysique(Race base, Physique physique) {
        if (physique != null && physique.isHalfDemon()) return Race.HALF_DEMON;
        return base == Race.DEMON || base == Race.WU ? base : Race.HUMAN;
    }

    /** Unknown or null ids fall back to MORTAL_BODY. */
    public static Physique byId(String id) {
        for (Physique physique : values()) {
            if (physique.id.equals(id)) return physique;
        }
        return MORTAL_BODY;
    }
}
