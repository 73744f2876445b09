/*
 * Defines the ordered set of cultivation realms and the per-realm numbers it exposes: qi capacity,
 * lifespan, shield percentage, tribulation waves, bolts and damage, and translation and registry
 * keys. Declaration order drives the breakthrough chain through next(), prev() and
 * progressIndex(). LADDER re-sorts the realms by major rank and path to give powerIndex(). Realms
 * up to TRIBULATION_TRANSCENDENCE take a SubStage and use hand-set tables, while the immortal
 * realms use fixed values or delegate to SpellBalanceTable and LooseImmortalCurve. All static
 * state is built once when the enum class initialises.
 */
package com.teldavo.cultivation.cultivation.realm;

import com.teldavo.cultivation.cultivation.LooseImmortalCurve;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Constants without a second argument take their ordinal as major rank, so MORTAL through
 * LOOSE_IMMORTAL rank 0 to 11. EARTH_IMMORTAL is declared last but ranks 11, and pairs such as
 * QUASI_SAINT and HUNYUAN_GOLDEN_IMMORTAL share a rank and differ only by path.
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
    CELESTIAL_IMMORTAL("celestial_immortal", 12),
    PERFECTED_IMMORTAL("perfected_immortal", 13),
    MYSTIC_IMMORTAL("mystic_immortal", 14),
    GOLDEN_IMMORTAL("golden_immortal", 15),
    TAIYI_GOLDEN_IMMORTAL("taiyi_golden_immortal", 16),
    DALUO_GOLDEN_IMMORTAL("daluo_golden_immortal", 17),
    QUASI_SAINT("quasi_saint", 18),
    HUNYUAN_GOLDEN_IMMORTAL("hunyuan_golden_immortal", 18),
    SAINT("saint", 19),
    HUNYUAN_DALUO_GOLDEN_IMMORTAL("hunyuan_daluo_golden_immortal", 19),
    DAO_ANCESTOR("dao_ancestor", 20),
    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL("hunyuan_wuji_daluo_golden_immortal", 20),
    GREAT_DAO_SAINT("great_dao_saint", 21),
    EARTH_IMMORTAL("earth_immortal", 11);

    /**
     * Strict progression ladder: realms sorted by major rank (Loose Immortal
     * shares True Immortal's rank and sorts right after it), then by path.
     */
    public static final List<Realm> LADDER = Arrays.stream(values())
            .sorted(Comparator.comparingInt((Realm realm) ->
                            realm == LOOSE_IMMORTAL ? TRUE_IMMORTAL.majorRank() : realm.majorRank())
                    .thenComparingInt(realm -> realm == LOOSE_IMMORTAL ? 1 : 0)
                    .thenComparingInt(realm -> realm.path().ordinal()))
            .toList();
    /**
     * Maps each ordinal to its LADDER position; the static block below fills it, and it relies on
     * LADDER being initialised first, which textual order guarantees.
     */
    private static final int[] POWER_INDEX = new int[values().length];
    static {
        for (int index = 0; index < LADDER.size(); index++) {
            // Resulting positions: MORTAL to TRIBULATION_TRANSCENDENCE at 0-9, TRUE_IMMORTAL 10,
            // LOOSE_IMMORTAL 11, EARTH_IMMORTAL 12, CELESTIAL_IMMORTAL 13, and within rank 18
            // QUASI_SAINT (HEAVENLY_DAO) at 19 before HUNYUAN_GOLDEN_IMMORTAL (GREAT_DAO) at 20.
            POWER_INDEX[LADDER.get(index).ordinal()] = index;
        }
    }

    public int powerIndex() {
        return POWER_INDEX[ordinal()];
    }

    private final String id;
    /**
     * -1 means "use the ordinal"; majorRank() resolves it, but isExtendedImmortal() reads the raw
     * stored value.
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
        return this.majorRank >= 0 ? this.majorRank : this.ordinal();
    }

    public boolean isExtendedImmortal() {
        // Because the raw field is read, TRUE_IMMORTAL and LOOSE_IMMORTAL (both stored as -1) are
        // not extended, even though LOOSE_IMMORTAL's majorRank() is 11. EARTH_IMMORTAL and every
        // later-ranked realm are extended.
        return this.majorRank >= 11;
    }

    public boolean hasImmortalForce() {
        // True for TRUE_IMMORTAL, LOOSE_IMMORTAL and every realm ranked 10 or more; false for
        // MORTAL through TRIBULATION_TRANSCENDENCE.
        return this == LOOSE_IMMORTAL || majorRank() >= TRUE_IMMORTAL.majorRank();
    }

    public boolean allowsOrdinaryBreakthrough() {
        // Only ordinals 0-9 break through ordinarily; next(), hasSubStages() and
        // tribulationCount() all depend on this cutoff.
        return this.ordinal() < TRUE_IMMORTAL.ordinal();
    }

    /** Mortal is single-stage; every cultivator-tier realm has 4 stages. */
    public boolean hasSubStages() {
        return this != MORTAL && allowsOrdinaryBreakthrough();
    }

    public enum Path { COMMON, HEAVENLY_DAO, GREAT_DAO, LOOSE }

    public Path path() {
        return switch (this) {
            // Path only separates realms that share a major rank in LADDER; every realm not listed
            // here is COMMON.
            case QUASI_SAINT, SAINT, DAO_ANCESTOR -> Path.HEAVENLY_DAO;
            case HUNYUAN_GOLDEN_IMMORTAL, HUNYUAN_DALUO_GOLDEN_IMMORTAL,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT -> Path.GREAT_DAO;
            case LOOSE_IMMORTAL -> Path.LOOSE;
            default -> Path.COMMON;
        };
    }

    public String id() { return id; }

    public ResourceLocation registryName() {
        return new ResourceLocation("teldavo_cultivation", id);
    }

    /** Global stage index. */
    public int progressIndex(SubStage stage) {
        // The stage is read only for QI_REFINING through TRIBULATION_TRANSCENDENCE, so the other
        // realms return before touching it.
        if (this == MORTAL) return 0;
        if (this == TRUE_IMMORTAL) return 37;
        if (this == LOOSE_IMMORTAL) return 38;
        if (isExtendedImmortal()) return 39 + majorRank() - 11;
        // Each realm from QI_REFINING gets four slots. QI_REFINING's first stage is 1 and
        // TRIBULATION_TRANSCENDENCE's last is 1 + 8*4 + 3 = 36, leaving 37 and 38 for
        // TRUE_IMMORTAL and LOOSE_IMMORTAL. Extended realms run from 39 (EARTH_IMMORTAL) to 49
        // (GREAT_DAO_SAINT), and realms of the same rank share an index.
        return 1 + (ordinal() - 1) * 4 + stage.ordinal();
    }

    /** 每阶最大灵力 / Max qi per sub-stage (Early -> Peak). */
    public int maxQi(SubStage stage) {
        if (isExtendedImmortal()) return SpellBalanceTable.immortalBaseQi(this);
        if (this == MORTAL) return 10;
        if (this == TRUE_IMMORTAL) return 2090;
        if (this == LOOSE_IMMORTAL) return 1090;
        int base;
        if (this == QI_REFINING) {
            base = 10;
        } else {
            // Foundation starts at 50, then each later major realm adds 130.
            base = 50 + (ordinal() - 2) * 130;
        }
        // Each stage adds 10 more than the one before, on top of a step of 10 for QI_REFINING or
        // 100 otherwise. QI_REFINING therefore runs 20-50 and FOUNDATION_BUILDING 150-180.
        // TRIBULATION_TRANSCENDENCE (base 960) peaks at 1090, which equals LOOSE_IMMORTAL's fixed
        // value.
        int stepBySubstage = this == QI_REFINING ? 10 : 100;
        int delta = switch (stage) {
            case EARLY -> stepBySubstage;
            case MIDDLE -> stepBySubstage + 10;
            case LATE -> stepBySubstage + 20;
            case PEAK -> stepBySubstage + 30;
        };
        return base + delta;
    }

    /** Base lifespan for newly reached major realms. */
    public int baseLifespan() {
        if (isExtendedImmortal()) {
            // Doubles with each rank above 10: EARTH_IMMORTAL gets 200,000, CELESTIAL_IMMORTAL
            // 400,000 and GREAT_DAO_SAINT (rank 21) 204,800,000, still within int range.
            return 100_000 * (1 << (majorRank() - 10));
        }
        return switch (this) {
            case LOOSE_IMMORTAL -> 60000;
            case MORTAL -> 0;
            case QI_REFINING -> 120;
            case FOUNDATION_BUILDING -> 150;
            case GOLDEN_CORE -> 200 + 100;
            case NASCENT_SOUL -> 600;
            case SOUL_FORMATION -> 900 + 100;
            case VOID_REFINING -> 1500;
            case BODY_INTEGRATION -> 2500;
            case MAHAYANA -> 4000;
            case TRIBULATION_TRANSCENDENCE -> 6000;
            // Only TRUE_IMMORTAL reaches this branch.
            default -> 100_000;
        };
    }

    public String translationKey() {
        return "realm.teldavo_cultivation." + id;
    }

    public static Component looseImmortalDisplayName(int tribulations) {
        if (tribulations <= 0) {
            return LOOSE_IMMORTAL.displayName();
        }
        // Tribulation counts 1 to 9 each have their own key. Counts of 10 or more share one key
        // and pass the count as an argument. Zero or negative counts fall back to the plain realm
        // name.
        return tribulations <= 9
                ? Component.m_237115_("realm.teldavo_cultivation.loose_immortal.level." + tribulations)
                : Component.m_237110_("realm.teldavo_cultivation.qingqiu_immortal_level", tribulations);
    }

    public Component displayName() {
        return Component.m_237115_(translationKey());
    }

    public String npcCategoryTranslationKey() {
        // Goes by declaration order, so EARTH_IMMORTAL, which is declared last, falls in
        // "immortal".
        String category = this == MORTAL ? "mortal" : this.ordinal() >= TRUE_IMMORTAL.ordinal() ? "immortal" : "cultivator";
        return "npc_category.teldavo_cultivation." + category;
    }

    public Component npcCategoryName() {
        return Component.m_237115_(npcCategoryTranslationKey());
    }

    public boolean isCultivator() { return this != MORTAL; }

    /** Higher realms absorb better. Mortal = 0. */
    public int baseAbsorbMult() { return majorRank(); }

    /**
     * Immunity of the qi shield: percentage of incoming damage that flows
     * to qi (when available) instead of HP. At 100% the shield is total
     * until qi runs dry.
     */
    public int qiShieldReductionPercent() {
        // Mortal: 0. Cultivator realms climb towards 95; the remaining
        // immortal tiers are 100%.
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
            case LOOSE_IMMORTAL -> LOOSE_IMMORTAL_BASE_REDUCTION_PERCENT;   // base; see the tribulation-aware overload
            // TRUE_IMMORTAL and every extended realm get a total shield.
            default -> 100;
        };
    }

    /**
     * Loose Immortal shield constants; the second is the first tribulation
     * count (up to 81) at which the shield curve reaches 100%.
     */
    public static final int LOOSE_IMMORTAL_BASE_REDUCTION_PERCENT = 95;
    /**
     * Computed during class initialisation by probing LooseImmortalCurve, so the probe runs once
     * when Realm loads.
     */
    public static final int LOOSE_IMMORTAL_FULL_REDUCTION_TRIBULATIONS =
            firstFullReductionTribulation();

    private static int firstFullReductionTribulation() {
        for (int trib = 1; trib <= 81; trib++) {
            if (LooseImmortalCurve.qiShieldPercent(trib) >= 100) {
                return trib;
            }
        }
        // If the curve never reaches 100 within 81 tribulations, 81 is reported.
        return 81;
    }

    public int qiShieldReductionPercent(int looseImmortalTribulations) {
        if (this != LOOSE_IMMORTAL) {
            return qiShieldReductionPercent();
        }
        int trib = Mth.m_14045_(looseImmortalTribulations, 1, 81);
        // Other realms ignore the count; for LOOSE_IMMORTAL the curve's result is capped at 100,
        // whatever it returns.
        return Math.min(100, LooseImmortalCurve.qiShieldPercent(trib));
    }

    public Realm next() {
        // TRUE_IMMORTAL and every later realm return themselves. TRIBULATION_TRANSCENDENCE steps
        // to TRUE_IMMORTAL, not to LOOSE_IMMORTAL.
        if (!allowsOrdinaryBreakthrough()) return this;
        int idx = this.ordinal();
        return idx >= values().length - 1 ? this : values()[idx + 1];
    }

    public Realm prev() {
        // Extended realms stay put; the others step back by declaration order. LOOSE_IMMORTAL
        // falls to TRUE_IMMORTAL, TRUE_IMMORTAL falls to TRIBULATION_TRANSCENDENCE, and MORTAL
        // stays MORTAL.
        if (isExtendedImmortal()) return this;
        int idx = this.ordinal();
        return idx <= 0 ? this : values()[idx - 1];
    }

    /** 渡劫波数 / Total tribulation waves. -1 means no ordinary breakthrough. */
    public int tribulationCount(SubStage incoming) {
        if (!this.allowsOrdinaryBreakthrough()) {
            return -1;
        }
        // Only a PEAK breakthrough, or any stage of TRIBULATION_TRANSCENDENCE, raises waves, and
        // NASCENT_SOUL gets none at any stage. For example, FOUNDATION_BUILDING at PEAK gives 3
        // waves, GOLDEN_CORE at PEAK gives 9, and QI_REFINING gives 0.
        if (this == Realm.NASCENT_SOUL || (incoming != SubStage.PEAK && this != Realm.TRIBULATION_TRANSCENDENCE)) {
            return 0;
        }
        return switch (this) {
            case MORTAL, QI_REFINING -> 0;
            case FOUNDATION_BUILDING -> incoming == SubStage.PEAK ? 3 : 1;
            case GOLDEN_CORE, NASCENT_SOUL, SOUL_FORMATION, VOID_REFINING,
                    BODY_INTEGRATION, MAHAYANA, TRIBULATION_TRANSCENDENCE -> 9;
            default -> -1;
        };
    }

    /**
     * Lightning strikes released by each tribulation wave. Realms without
     * their own value get 1.
     */
    public int tribulationBoltsPerWave(SubStage incoming) {
        // Independent of tribulationCount(): GOLDEN_CORE at PEAK has 9 waves of 3 bolts, which
        // formatTribulationCount(9, 3) renders as "9x3".
        return switch (this) {
            case GOLDEN_CORE -> incoming == SubStage.PEAK ? 3 : 1;
            case NASCENT_SOUL -> incoming == SubStage.PEAK ? 6 : 3;
            case SOUL_FORMATION -> 6;
            case VOID_REFINING -> incoming == SubStage.PEAK ? 8 : 6;
            case BODY_INTEGRATION -> 8;
            case MAHAYANA -> incoming == SubStage.PEAK ? 9 : 8;
            case TRIBULATION_TRANSCENDENCE -> 9;
            default -> 1;
        };
    }

    /**
     * 单波单劫雷伤害 / Raw lightning damage applied per strike.
     */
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
            // TRUE_IMMORTAL and all later realms deal no strike damage.
            default -> 0;
        };
    }

    public static String formatTribulationCount(int waves, int boltsPerWave) {
        if (waves <= 0) {
            return "0";
        }
        // A bolt count of zero or less is treated as 1, so (3, 0) prints "3" while (9, 6) prints
        // "9x6".
        int bolts = Math.max(1, boltsPerWave);
        return bolts == 1
                ? Integer.toString(waves)
                : waves + "x" + bolts;
    }

    public static Realm byId(String id) {
        // Linear scan over every constant. An unknown or null id falls back to MORTAL rather than
        // failing.
        for (Realm r : values()) if (r.id.equals(id)) return r;
        return MORTAL;
    }
}
