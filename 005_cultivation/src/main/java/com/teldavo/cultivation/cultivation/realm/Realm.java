/*
 * Cultivation realms in progression order. The ordinal drives breakthrough, sub-stages, progress
 * indices and the qi formula for the early realms. From CELESTIAL_IMMORTAL onward each realm
 * carries an explicit majorRank, and parallel realms share one rank, for example QUASI_SAINT and
 * HUNYUAN_GOLDEN_IMMORTAL both at 17. Max qi, lifespan, shield reduction, tribulation counts and
 * strike damage come from these ranks or from switch tables. path() sorts the later realms into
 * heavenly dao, great dao and loose branches.
 */
package com.teldavo.cultivation.cultivation.realm;

import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public enum Realm {
    MORTAL("mortal"),

    QI_REFINING("qi_refining"),
    FOUNDATION_BUILDING("foundation_building"),
    GOLDEN_CORE("golden_core"),
    NASCENT_SOUL("nascent_soul"),
    SOUL_FORMATION("soul_formation"),
    VOID_REFINING("void_refining"),
    BODY_INTEGRATION("body_integration"),
    MAHAYANA("mahayana"),
    TRIBULATION_TRANSCENDENCE("tribulation_transcendence"),

    TRUE_IMMORTAL("true_immortal"),
    LOOSE_IMMORTAL("loose_immortal"),
    CELESTIAL_IMMORTAL("celestial_immortal", 11),
    PERFECTED_IMMORTAL("perfected_immortal", 12),
    MYSTIC_IMMORTAL("mystic_immortal", 13),
    GOLDEN_IMMORTAL("golden_immortal", 14),
    TAIYI_GOLDEN_IMMORTAL("taiyi_golden_immortal", 15),
    DALUO_GOLDEN_IMMORTAL("daluo_golden_immortal", 16),
    QUASI_SAINT("quasi_saint", 17),
    HUNYUAN_GOLDEN_IMMORTAL("hunyuan_golden_immortal", 17),
    SAINT("saint", 18),
    HUNYUAN_DALUO_GOLDEN_IMMORTAL("hunyuan_daluo_golden_immortal", 18),
    DAO_ANCESTOR("dao_ancestor", 19),
    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL("hunyuan_wuji_daluo_golden_immortal", 19),
    GREAT_DAO_SAINT("great_dao_saint", 20);

    public enum Path {
        COMMON,
        HEAVENLY_DAO,
        GREAT_DAO,
        LOOSE
    }

    private final String id;
    /**
     * Holds -1 unless set explicitly, in which case majorRank() falls back to the ordinal;
     * LOOSE_IMMORTAL thus reports 11 through its ordinal.
     */
    private final int majorRank;

    Realm(String id) {
        this(id, -1);
    }

    Realm(String id, int majorRank) {
        this.id = id;
        this.majorRank = majorRank;
    }

    public int majorRank() {
        return majorRank >= 0 ? majorRank : ordinal();
    }

    /**
     * This reads the field rather than majorRank(), so LOOSE_IMMORTAL, whose rank of 11 comes from
     * its ordinal, is not extended.
     */
    public boolean isExtendedImmortal() {
        return majorRank >= 11;
    }

    /** actual enum order, not the balance table rank */
    public boolean allowsOrdinaryBreakthrough() {
        // Only MORTAL through TRIBULATION_TRANSCENDENCE pass this check, since TRUE_IMMORTAL has
        // ordinal 10.
        return ordinal() < TRUE_IMMORTAL.ordinal();
    }

    /** mortals and immortal realms have no sub-stages */
    public boolean hasSubStages() {
        return this != MORTAL && allowsOrdinaryBreakthrough();
    }

    /** cultivation path this realm belongs to */
    public Path path() {
        return switch (this) {
            case QUASI_SAINT, SAINT, DAO_ANCESTOR -> Path.HEAVENLY_DAO;
            case HUNYUAN_GOLDEN_IMMORTAL, HUNYUAN_DALUO_GOLDEN_IMMORTAL,
                 HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT -> Path.GREAT_DAO;
            case LOOSE_IMMORTAL -> Path.LOOSE;
            default -> Path.COMMON;
        };
    }

    public String id() {
        return id;
    }

    public ResourceLocation registryName() {
        return new ResourceLocation("teldavo_cultivation", id);
    }

    /**
     * Ordinary realms use four slots each, with subStage as the offset within them, so subStage
     * must be non-null there. TRUE_IMMORTAL and LOOSE_IMMORTAL take 37 and 38. Extended realms run
     * from 39 (CELESTIAL_IMMORTAL) to 48 (GREAT_DAO_SAINT), and paired realms share an index, e.g.
     * 45 for rank 17.
     */
    public int progressIndex(SubStage subStage) {
        if (this == MORTAL) return 0;
        if (this == TRUE_IMMORTAL) return 37;
        if (this == LOOSE_IMMORTAL) return 38;
        if (isExtendedImmortal()) return 39 + majorRank() - 11;
        return 1 + (ordinal() - 1) * 4 + subStage.ordinal();
    }

    public int maxQi(SubStage subStage) {
        if (isExtendedImmortal()) return SpellBalanceTable.immortalBaseQi(this);
        if (this == MORTAL) return 10;
        if (this == TRUE_IMMORTAL) return 2090;
        if (this == LOOSE_IMMORTAL) return 1090;
        // Each tier starts at the previous tier's peak. QI_REFINING peaks at 10+40 = 50, which is
        // FOUNDATION_BUILDING's base. TRIBULATION_TRANSCENDENCE (ordinal 9) starts at 50+7*130 =
        // 960 and peaks at 1090, the same value as LOOSE_IMMORTAL.
        int prevPeak = this == QI_REFINING ? 10 : 50 + (ordinal() - 2) * 130;
        int delta = this == QI_REFINING
                ? switch (subStage) { case EARLY -> 10; case MIDDLE -> 20; case LATE -> 30; case PEAK -> 40; }
                : switch (subStage) { case EARLY -> 100; case MIDDLE -> 110; case LATE -> 120; case PEAK -> 130; };
        return prevPeak + delta;
    }

    public int baseLifespan() {
        // The lifespan doubles per rank above 10: CELESTIAL_IMMORTAL (rank 11) gets 200,000 and
        // GREAT_DAO_SAINT (rank 20) gets 100,000*1024 = 102,400,000. The default arm of the switch
        // covers TRUE_IMMORTAL.
        if (isExtendedImmortal()) return 100_000 * (1 << (majorRank() - 10));
        return switch (this) {
            case MORTAL -> 0;
            case QI_REFINING -> 120;
            case FOUNDATION_BUILDING -> 150;
            case GOLDEN_CORE -> 300;
            case NASCENT_SOUL -> 600;
            case SOUL_FORMATION -> 1_000;
            case VOID_REFINING -> 1_500;
            case BODY_INTEGRATION -> 2_500;
            case MAHAYANA -> 4_000;
            case TRIBULATION_TRANSCENDENCE -> 6_000;
            case LOOSE_IMMORTAL -> 60_000;
            default -> 100_000;
        };
    }

    public static final int LOOSE_IMMORTAL_FULL_REDUCTION_TRIBULATIONS = 6;
    public static final int LOOSE_IMMORTAL_BASE_REDUCTION_PERCENT = 95;

    public String translationKey() {
        return "realm.teldavo_cultivation." + id;
    }

    /**
     * Zero or fewer tribulations give the plain realm name, 1 to 9 each give their own key, and 10
     * or more give one key parameterised with the count.
     */
    public static Component looseImmortalDisplayName(int tribulations) {
        if (tribulations <= 0) {
            return LOOSE_IMMORTAL.displayName();
        }
        return tribulations <= 9
                ? Component.m_237115_("realm.teldavo_cultivation.loose_immortal.level." + tribulations)
                : Component.m_237110_("realm.teldavo_cultivation.qingqiu_immortal_level", tribulations);
    }

    public Component displayName() {
        return Component.m_237115_(translationKey());
    }

    public String npcCategoryTranslationKey() {
        // LOOSE_IMMORTAL and every later realm count as immortal.
        String category = this == MORTAL ? "mortal"
                : ordinal() >= TRUE_IMMORTAL.ordinal() ? "immortal" : "cultivator";
        return "npc_category.teldavo_cultivation." + category;
    }

    public Component npcCategoryName() {
        return Component.m_237115_(npcCategoryTranslationKey());
    }

    public boolean isCultivator() {
        return this != MORTAL;
    }

    public int baseAbsorbMult() {
        return majorRank();
    }

    public int qiShieldReductionPercent() {
        return switch (this) {
            case MORTAL -> 0;
            case QI_REFINING -> 30;
            case FOUNDATION_BUILDING -> 40;
            case GOLDEN_CORE -> 50;
            case NASCENT_SOUL -> 60;
            case SOUL_FORMATION -> 70;
            case VOID_REFINING -> 80;
            case BODY_INTEGRATION -> 85;
            case MAHAYANA -> 90;
            case TRIBULATION_TRANSCENDENCE -> 95;
            case LOOSE_IMMORTAL -> LOOSE_IMMORTAL_BASE_REDUCTION_PERCENT;
            default -> 100;
        };
    }

    /** same base as loose-immortal tier, each further tribulation +1% capped at 100 */
    public int qiShieldReductionPercent(int looseImmortalTribulations) {
        if (this != LOOSE_IMMORTAL) return qiShieldReductionPercent();
        // The count is clamped to 1..81, so 0 tribulations gives 95 and 6 gives 100, which matches
        // LOOSE_IMMORTAL_FULL_REDUCTION_TRIBULATIONS. Anything past 6 stays at 100 through the
        // min.
        int level = Mth.m_14045_(looseImmortalTribulations, 1, 81);
        return Math.min(100, LOOSE_IMMORTAL_BASE_REDUCTION_PERCENT + level - 1);
    }

    public Realm next() {
        // Immortal realms return themselves; TRIBULATION_TRANSCENDENCE advances to TRUE_IMMORTAL.
        if (!allowsOrdinaryBreakthrough()) return this;
        int idx = ordinal();
        if (idx >= values().length - 1) return this;
        return values()[idx + 1];
    }

    public Realm prev() {
        // Only extended realms stay put here, so LOOSE_IMMORTAL steps back to TRUE_IMMORTAL,
        // TRUE_IMMORTAL steps back to TRIBULATION_TRANSCENDENCE, and MORTAL stays MORTAL.
        if (isExtendedImmortal()) return this;
        int idx = ordinal();
        if (idx <= 0) return this;
        return values()[idx - 1];
    }

    /** -1 when no ordinary breakthrough is possible */
    public int tribulationCount(SubStage stage) {
        if (!allowsOrdinaryBreakthrough()) return -1;
        // Past this line only PEAK stages reach the switch, or any stage of
        // TRIBULATION_TRANSCENDENCE, while NASCENT_SOUL always gets 0. For example, GOLDEN_CORE
        // MIDDLE gives 0, GOLDEN_CORE PEAK gives 9 and FOUNDATION_BUILDING PEAK gives 3.
        if (this == NASCENT_SOUL || (stage != SubStage.PEAK && this != TRIBULATION_TRANSCENDENCE)) return 0;
        return switch (this) {
            case MORTAL, QI_REFINING -> 0;
            case FOUNDATION_BUILDING -> stage == SubStage.PEAK ? 3 : 1;
            case GOLDEN_CORE, NASCENT_SOUL, SOUL_FORMATION, VOID_REFINING, BODY_INTEGRATION, MAHAYANA, TRIBULATION_TRANSCENDENCE -> 9;
            default -> -1;
        };
    }

    /** bolt wave shape, 9 waves * N bolts each for top-tier full tribulations */
    public int tribulationBoltsPerWave(SubStage stage) {
        return switch (this) {
            case GOLDEN_CORE -> stage == SubStage.PEAK ? 3 : 1;
            case NASCENT_SOUL -> stage == SubStage.PEAK ? 6 : 3;
            case SOUL_FORMATION -> 6;
            case VOID_REFINING -> stage == SubStage.PEAK ? 8 : 6;
            case BODY_INTEGRATION -> 8;
            case MAHAYANA -> stage == SubStage.PEAK ? 9 : 8;
            case TRIBULATION_TRANSCENDENCE -> 9;
            default -> 1;
        };
    }

    /**
     * Combined with the two methods above, TRIBULATION_TRANSCENDENCE prints 9x9 and
     * FOUNDATION_BUILDING PEAK prints 3, because a single bolt per wave drops the multiplier.
     */
    public static String formatTribulationCount(int waves, int boltsPerWave) {
        if (waves <= 0) return "0";
        // A non-positive bolt count is treated as 1.
        int bolts = Math.max(1, boltsPerWave);
        return bolts == 1 ? Integer.toString(waves) : waves + "x" + bolts;
    }

    public int tribulationStrikeDamage() {
        return switch (this) {
            case MORTAL -> 0;
            case QI_REFINING -> 45;
            case FOUNDATION_BUILDING -> 75;
            case GOLDEN_CORE -> 120;
            case NASCENT_SOUL -> 165;
            case SOUL_FORMATION -> 225;
            case VOID_REFINING -> 300;
            case BODY_INTEGRATION -> 420;
            case MAHAYANA -> 600;
            case TRIBULATION_TRANSCENDENCE -> 900;
            default -> 0;
        };
    }

    /**
     * The lookup is a linear scan; an unknown id, or null since String.equals(null) is false,
     * yields MORTAL.
     */
    public static Realm byId(String id) {
        for (Realm r : values()) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return MORTAL;
    }
}
