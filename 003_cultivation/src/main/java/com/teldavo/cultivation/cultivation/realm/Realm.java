/*
 * Defines the ordered cultivation realms and the per-realm numbers other code reads: breakthrough
 * rules, progress index, qi cap, lifespan, shield reduction, tribulation waves, bolts and damage,
 * and translation keys. Declaration order matters, because ordinal drives next, prev,
 * progressIndex, maxQi and the TRUE_IMMORTAL cut-off. Constants given an explicit rank of 11 or
 * more form the extended tier, which takes its qi from SpellBalanceTable and never moves through
 * next or prev.
 */
package com.teldavo.cultivation.cultivation.realm;

import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * 修仙境界：凡人、九大境界（各四小阶）、真仙/散仙以及之后的扩展仙境。
 */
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

    public enum Path { COMMON, HEAVENLY_DAO, GREAT_DAO, LOOSE }

    private final String id;
    /**
     * Stays -1 for single-argument constants. QUASI_SAINT and HUNYUAN_GOLDEN_IMMORTAL share 17,
     * SAINT and HUNYUAN_DALUO_GOLDEN_IMMORTAL share 18, and DAO_ANCESTOR and
     * HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL share 19, so each pair gets the same rank-based progress
     * index, lifespan and absorb multiplier.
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
        // Without an explicit rank this falls back to ordinal, so TRUE_IMMORTAL gives 10 and
        // LOOSE_IMMORTAL gives 11, the same number as CELESTIAL_IMMORTAL.
        return majorRank >= 0 ? majorRank : ordinal();
    }

    public boolean isExtendedImmortal() {
        // Reads the raw field rather than majorRank(), so LOOSE_IMMORTAL, whose ordinal is 11, is
        // not counted as extended.
        return majorRank >= 11;
    }

    /** 真仙之前的可逐级突破境界。 */
    public boolean allowsOrdinaryBreakthrough() {
        return ordinal() < TRUE_IMMORTAL.ordinal();
    }

    /** 可逐级推进并拥有小阶的修士境界。 */
    public boolean hasSubStages() {
        return this != MORTAL && allowsOrdinaryBreakthrough();
    }

    /**
     * The rank-17-to-19 pairs split here into two parallel ladders, while GREAT_DAO_SAINT at rank
     * 20 belongs only to GREAT_DAO.
     */
    public Path path() {
        switch (this) {
            case QUASI_SAINT, SAINT, DAO_ANCESTOR:
                return Path.HEAVENLY_DAO;
            case HUNYUAN_GOLDEN_IMMORTAL, HUNYUAN_DALUO_GOLDEN_IMMORTAL,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT:
                return Path.GREAT_DAO;
            case LOOSE_IMMORTAL:
                return Path.LOOSE;
            default:
                return Path.COMMON;
        }
    }

    /** 散仙基础镇压 95%；渡劫次数每多一劫 +1%（至 100%）。 */
    public static final int LOOSE_IMMORTAL_BASE_REDUCTION_PERCENT = 95;
    public static final int LOOSE_IMMORTAL_FULL_REDUCTION_TRIBULATIONS = 6;

    public String id() {
        return id;
    }

    public ResourceLocation registryName() {
        return new ResourceLocation("teldavo_cultivation", id);
    }

    /**
     * Gives one increasing number per realm and substage. Example: GOLDEN_CORE (ordinal 3) yields
     * 9 plus the substage ordinal. TRIBULATION_TRANSCENDENCE yields 33 plus it, so 37 and 38
     * follow for the two immortals. Extended realms map rank 11..20 to 39..48.
     */
    public int progressIndex(SubStage subStage) {
        if (this == MORTAL) return 0;
        if (this == TRUE_IMMORTAL) return 37;
        if (this == LOOSE_IMMORTAL) return 38;
        if (isExtendedImmortal()) return 39 + majorRank() - 11;
        return 1 + (ordinal() - 1) * 4 + subStage.ordinal();
    }

    /** 灵气上限。 */
    public int maxQi(SubStage subStage) {
        if (isExtendedImmortal()) {
            return SpellBalanceTable.immortalBaseQi(this);
        }
        if (this == MORTAL) return 10;
        if (this == TRUE_IMMORTAL) return 2090;
        if (this == LOOSE_IMMORTAL) return 1090;
        // Example: FOUNDATION_BUILDING (ordinal 2) has base 50, giving 150 at EARLY and 180 at
        // PEAK. TRIBULATION_TRANSCENDENCE has base 960 and reaches 1090 at PEAK, matching
        // LOOSE_IMMORTAL's cap. QI_REFINING ranges from 20 to 50.
        int base = this == QI_REFINING
                ? 10
                : 50 + (ordinal() - 2) * 130;
        int delta = this == QI_REFINING
                ? switch (subStage) { case EARLY -> 10; case MIDDLE -> 20; case LATE -> 30; case PEAK -> 40; }
                : switch (subStage) { case EARLY -> 100; case MIDDLE -> 110; case LATE -> 120; case PEAK -> 130; };
        return base + delta;
    }

    /** 基础寿元。 */
    public int baseLifespan() {
        if (isExtendedImmortal()) {
            // Doubles per rank above 10: CELESTIAL_IMMORTAL (11) gets 200,000, and GREAT_DAO_SAINT
            // (20) gets 100,000 × 1024 = 102,400,000, which still fits in an int.
            return 100_000 * (1 << (majorRank() - 10));
        }
        return switch (this) {
            case MORTAL -> 0;
            case QI_REFINING -> 120;
            case FOUNDATION_BUILDING -> 150;
            case GOLDEN_CORE -> 300;
            case NASCENT_SOUL -> 600;
            case SOUL_FORMATION -> 1000;
            case VOID_REFINING -> 1500;
            case BODY_INTEGRATION -> 2500;
            case MAHAYANA -> 4000;
            case TRIBULATION_TRANSCENDENCE -> 6000;
            case LOOSE_IMMORTAL -> 60_000;
            // Only TRUE_IMMORTAL reaches this default, because extended realms have already
            // returned above.
            default -> 100_000;
        };
    }

    /** 散仙渡劫次数对应的显示名；1〜9 劫用内置档位，超出换用通用文案。 */
    public static Component looseImmortalDisplayName(int tribulations) {
        // Zero or negative counts show the plain realm name. Counts from 1 to 9 use a per-level
        // key, and anything higher passes the count into one shared key.
        if (tribulations <= 0) {
            return LOOSE_IMMORTAL.displayName();
        }
        if (tribulations <= 9) {
            return Component.m_237115_(
                    "realm.teldavo_cultivation.loose_immortal.level." + tribulations);
        }
        return Component.m_237110_(
                "realm.teldavo_cultivation.qingqiu_immortal_level",
                tribulations);
    }

    public String translationKey() {
        return "realm.teldavo_cultivation." + id;
    }

    public Component displayName() {
        return Component.m_237115_(translationKey());
    }

    /** 生灵分类译键：凡人 / 修士 / 仙（仙境及以上）。 */
    public String npcCategoryTranslationKey() {
        String bucket;
        if (this == MORTAL) {
            bucket = "mortal";
        } else if (ordinal() >= TRUE_IMMORTAL.ordinal()) {
            bucket = "immortal";
        } else {
            bucket = "cultivator";
        }
        return "npc_category.teldavo_cultivation." + bucket;
    }

    public Component npcCategoryName() {
        return Component.m_237115_(npcCategoryTranslationKey());
    }

    public boolean isCultivator() {
        return this != MORTAL;
    }

    /** 吸收基础倍率（大境界序号）。 */
    public int baseAbsorbMult() {
        return majorRank();
    }

    /**
     * 镇压护罩的基础减免比例 (0-100)；散仙按渡劫次数计算见
     * {@link #qiShieldReductionPercent(int)}。
     */
    public int qiShieldReductionPercent() {
        return switch (this) {
            case LOOSE_IMMORTAL -> 95;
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
            // TRUE_IMMORTAL and all extended realms block damage fully.
            default -> 100;
        };
    }

    /** 镇压护罩对伤害的减免比例 (0-100)；散仙按渡劫次数递增。 */
    public int qiShieldReductionPercent(int looseImmortalTribulations) {
        if (this != LOOSE_IMMORTAL) {
            return qiShieldReductionPercent();
        }
        // Example: 1 tribulation gives 95, 3 gives 97, and 6 or more reaches the 100 cap. Inputs
        // below 1 count as 1.
        int tribs = Mth.m_14045_(looseImmortalTribulations, 1, 81);
        return Math.min(100, LOOSE_IMMORTAL_BASE_REDUCTION_PERCENT + tribs - 1);
    }

    public Realm next() {
        // Only realms below TRUE_IMMORTAL advance, so TRIBULATION_TRANSCENDENCE.next() is
        // TRUE_IMMORTAL and everything from TRUE_IMMORTAL on returns itself.
        if (!allowsOrdinaryBreakthrough()) {
            return this;
        }
        int i = ordinal();
        return i >= values().length - 1 ? this : values()[i + 1];
    }

    public Realm prev() {
        // Extended realms stay put, LOOSE_IMMORTAL steps back to TRUE_IMMORTAL, and MORTAL stays
        // MORTAL.
        if (isExtendedImmortal()) {
            return this;
        }
        int i = ordinal();
        return i <= 0 ? this : values()[i - 1];
    }

    /**
     * 该境界在某小阶完成时的雷劫波数（-1 = 不可常规突破）。
     */
    public int tribulationCount(SubStage stage) {
        if (!allowsOrdinaryBreakthrough()) {
            return -1;
        }
        // Past this guard, only PEAK substages and every substage of TRIBULATION_TRANSCENDENCE
        // reach the switch. NASCENT_SOUL always yields 0, so FOUNDATION_BUILDING PEAK gives 3 and
        // GOLDEN_CORE PEAK gives 9.
        if (this == NASCENT_SOUL || (stage != SubStage.PEAK && this != TRIBULATION_TRANSCENDENCE)) {
            return 0;
        }
        return switch (this) {
            case MORTAL -> 0;
            case QI_REFINING -> 0;
            case FOUNDATION_BUILDING -> stage == SubStage.PEAK ? 3 : 1;
            case GOLDEN_CORE -> 9;
            case NASCENT_SOUL -> 9;
            case SOUL_FORMATION -> 9;
            case VOID_REFINING -> 9;
            case BODY_INTEGRATION -> 9;
            case MAHAYANA -> 9;
            case TRIBULATION_TRANSCENDENCE -> 9;
            default -> -1;
        };
    }

    /**
     * 该境界在某小阶每一波渡劫中的雷数。
     */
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
     * 该境界渡劫每道雷的基础伤害（表中数值 ×3）。
     */
    public int tribulationStrikeDamage() {
        // The table value is multiplied by 3: for example, TRIBULATION_TRANSCENDENCE deals 225 and
        // every immortal realm deals 0.
        return 3 * switch (this) {
            case MORTAL -> 0;
            case QI_REFINING -> 15;
            case FOUNDATION_BUILDING -> 20;
            case GOLDEN_CORE -> 25;
            case NASCENT_SOUL -> 30;
            case SOUL_FORMATION -> 35;
            case VOID_REFINING -> 40;
            case BODY_INTEGRATION -> 45;
            case MAHAYANA -> 50;
            case TRIBULATION_TRANSCENDENCE -> 75;
            default -> 0;
        };
    }

    /** 渡劫次数显示：单雷为纯数字，多雷为 波数x雷数。 */
    public static String formatTribulationCount(int waves, int boltsPerWave) {
        if (waves <= 0) return "0";
        // A bolt count of 0 or less is treated as 1, so (9, 3) prints "9x3" while (9, 0) prints
        // "9".
        int bolts = Math.max(1, boltsPerWave);
        return bolts == 1 ? Integer.toString(waves) : waves + "x" + bolts;
    }

    public static Realm byId(String id) {
        // An unknown or null id falls back to MORTAL rather than failing.
        for (Realm r : values()) if (r.id.equals(id)) return r;
        return MORTAL;
    }
}
