package com.teldavo.cultivation.cultivation;

/**
 * The dao a cultivator builds the foundation on when entering Foundation Building. The ordinal is
 * the route stage used by BeastDaoRules and DarkDaoRoutes (1 human .. 4 heaven rising in cost and
 * strength, 5 demonic and 6 soul are the dark routes), so the order must not change.
 */
public enum FoundationDao {
    NONE("none", 1.0D, 0, 0, 0, 0, 0),
    HUMAN("human", 1.1D, 30, 1, 5, 1, 1),
    BLOOD("blood", 1.2D, 40, 2, 10, 1, 2),
    EARTH("earth", 1.3D, 60, 3, 15, 2, 3),
    HEAVEN("heaven", 1.5D, 150, 4, 25, 3, 4),
    DEMONIC("demonic", 1.25D, 40, 2, 15, 2, 3),
    SOUL("soul", 1.15D, 60, 2, 20, 3, 2);

    private final String id;
    private final double hpMult;
    private final int lifespanBonus;
    private final int bodyDefenseBonus;
    private final int cultivationEfficiencyBonus;
    private final int qiRecoveryPerSecondBonus;
    private final int meleeDamageBonus;

    FoundationDao(String id, double hpMult, int lifespanBonus, int bodyDefenseBonus,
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

    /** Translation key, e.g. {@code foundation_dao.teldavo_cultivation.heaven}. */
    public String translationKey() { return "foundation_dao.teldavo_cultivation." + id; }

    /** Max-health multiplier (1.0 = none). */
    public double hpMult() { return hpMult; }

    /** Years added to the lifespan cap from Foundation Building on (Human route: 150 + 30 = 180). */
    public int lifespanBonus() { return lifespanBonus; }

    public int bodyDefenseBonus() { return bodyDefenseBonus; }

    /** Cultivation efficiency bonus in percent. */
    public int cultivationEfficiencyBonus() { return cultivationEfficiencyBonus; }

    public int qiRecoveryPerSecondBonus() { return qiRecoveryPerSecondBonus; }

    public int meleeDamageBonus() { return meleeDamageBonus; }

    /** The dao with this id (case-insensitive, enum names accepted too); NONE for null or unknown ids. */
    public static FoundationDao byId(String id) {
        if (id == null) return NONE;
        String key = id.trim();
        for (FoundationDao dao : values()) {
            if (dao.id.equalsIgnoreCase(key) || dao.name().equalsIgnoreCase(key)) return dao;
        }
        return NONE;
    }
}
