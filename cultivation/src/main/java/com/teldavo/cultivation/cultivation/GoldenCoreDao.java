package com.teldavo.cultivation.cultivation;

/**
 * The grade of golden core formed when entering Golden Core. Same stage order as
 * {@link FoundationDao} (ordinal = route stage). Also sets the Shatter Core trial boss profile
 * for the Nascent Soul breakthrough: the better the core, the weaker the boss to break
 * (Human 10000 health / 100 regen / 1% reflection, Blood 5000 / 50, Earth 2500 / 10,
 * Heaven 1000 / 0).
 */
public enum GoldenCoreDao {
    NONE("none", 1.0D, 0, 0, 0, 0, 0),
    HUMAN("human", 1.15D, 80, 2, 10, 2, 2),
    BLOOD("blood", 1.3D, 100, 3, 15, 2, 3),
    EARTH("earth", 1.45D, 150, 4, 20, 3, 4),
    HEAVEN("heaven", 1.7D, 250, 6, 30, 4, 6),
    DEMONIC("demonic", 1.35D, 100, 3, 20, 3, 4),
    SOUL("soul", 1.25D, 150, 3, 25, 4, 3);

    private final String id;
    private final double hpMult;
    private final int lifespanBonus;
    private final int bodyDefenseBonus;
    private final int cultivationEfficiencyBonus;
    private final int qiRecoveryPerSecondBonus;
    private final int meleeDamageBonus;

    GoldenCoreDao(String id, double hpMult, int lifespanBonus, int bodyDefenseBonus,
                  int cultivationEfficiencyBonus, int qiRecoveryPerSecondBonus, int meleeDamageBonus) {
        this.id = id;
        this.hpMult = hpMult;
        this.lifespanBonus = lifespanBonus;
        this.bodyDefenseBonus = bodyDefenseBonus;
        this.cultivationEfficiencyBonus = cultivationEfficiencyBonus;
        this.qiRecoveryPerSecondBonus = qiRecoveryPerSecondBonus;
        this.meleeDamageBonus = meleeDamageBonus;
    }

    public String id() { return id; }

    /** Translation key, e.g. {@code golden_core_dao.teldavo_cultivation.heaven}. */
    public String translationKey() { return "golden_core_dao.teldavo_cultivation." + id; }

    public double hpMult() { return hpMult; }

    /** Years added to the lifespan cap from Golden Core on (Human route: 300 + 30 + 80 = 410). */
    public int lifespanBonus() { return lifespanBonus; }

    public int bodyDefenseBonus() { return bodyDefenseBonus; }

    public int cultivationEfficiencyBonus() { return cultivationEfficiencyBonus; }

    public int qiRecoveryPerSecondBonus() { return qiRecoveryPerSecondBonus; }

    public int meleeDamageBonus() { return meleeDamageBonus; }

    /**
     * Lightning strikes of the tribulation at the Foundation Building peak, where the chosen core
     * route decides it (one bolt per strike): like the foundation routes, three for the Heaven
     * core, one for every other core, none without a route.
     */
    public int tribulationStrikes() {
        return switch (this) {
            case NONE -> 0;
            case HEAVEN -> 3;
            default -> 1;
        };
    }

    /** Damage of each of those strikes: every route uses the Foundation Building curve; none without a route. */
    public int tribulationDamage() {
        return this == NONE ? 0 : com.teldavo.cultivation.cultivation.realm.Realm.FOUNDATION_BUILDING.tribulationStrikeDamage();
    }

    /** The trial tier this core fights as: the four grades as they are, any other core as HUMAN. */
    public GoldenCoreDao shatterCoreTrialTier() {
        return switch (this) {
            case BLOOD, EARTH, HEAVEN -> this;
            default -> HUMAN;
        };
    }

    public float shatterCoreTrialMaxHealth() {
        return switch (shatterCoreTrialTier()) {
            case BLOOD -> 5000.0F;
            case EARTH -> 2500.0F;
            case HEAVEN -> 1000.0F;
            default -> 10000.0F;
        };
    }

    public float shatterCoreTrialRegenPerSecond() {
        return switch (shatterCoreTrialTier()) {
            case BLOOD -> 50.0F;
            case EARTH -> 10.0F;
            case HEAVEN -> 0.0F;
            default -> 100.0F;
        };
    }

    /** Share of accepted damage reflected to the attacker: 1% for a Human-grade core only. */
    public float shatterCoreTrialReflectionRatio() {
        return shatterCoreTrialTier() == HUMAN ? 0.01F : 0.0F;
    }

    /** The core with this id (case-insensitive, enum names accepted too); NONE for null or unknown ids. */
    public static GoldenCoreDao byId(String id) {
        if (id == null) return NONE;
        String key = id.trim();
        for (GoldenCoreDao dao : values()) {
            if (dao.id.equalsIgnoreCase(key) || dao.name().equalsIgnoreCase(key)) return dao;
        }
        return NONE;
    }
}
