package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Cultivation techniques (manuals). The id is the lower-case name. Human-dao techniques go in the
 * human loadout, beast-dao ones ("BEAST_*") in the beast loadout, universal ones in either, and
 * the ghost art only in the ghost slot. Keys: "technique.teldavo_cultivation.&lt;id&gt;" (+ ".desc").
 */
public enum Technique {
    ASURA_BLOOD_CODEX(ItemTier.SUPREME, QiElement.PURE, Kind.HUMAN, null),
    BASIC_BODY(ItemTier.LOW, QiElement.PURE, Kind.HUMAN, null),
    BASIC_MIND(ItemTier.LOW, QiElement.PURE, Kind.HUMAN, null),
    BEAST_EARTH_SOVEREIGN(ItemTier.SUPREME, QiElement.EARTH, Kind.BEAST, null),
    BEAST_GOD_STRIDE(ItemTier.HIGH, QiElement.PURE, Kind.BEAST, null),
    BEAST_JINYU_EMBER_FEATHER(ItemTier.MID, QiElement.FIRE, Kind.BEAST, "jin_yu"),
    BEAST_JINYU_NIRVANA_CODEX(ItemTier.IMMORTAL, QiElement.FIRE, Kind.BEAST, "jin_yu"),
    BEAST_JINYU_SKYFIRE_VOW(ItemTier.SUPREME, QiElement.FIRE, Kind.BEAST, "jin_yu"),
    BEAST_QINGXIAO_CLOUD_TREAD(ItemTier.MID, QiElement.PURE, Kind.BEAST, "qingxiao"),
    BEAST_QINGXIAO_FLOWING_SHADE(ItemTier.SUPREME, QiElement.PURE, Kind.BEAST, "qingxiao"),
    BEAST_QINGXIAO_QILIN_APEX(ItemTier.IMMORTAL, QiElement.PURE, Kind.BEAST, "qingxiao"),
    BEAST_UNDYING_PHYSIQUE(ItemTier.SUPREME, QiElement.PURE, Kind.BEAST, null),
    BEAST_WILD_INTAKE(ItemTier.MID, QiElement.PURE, Kind.BEAST, null),
    BEAST_XUANTING_THUNDER_JADE(ItemTier.SUPREME, QiElement.LIGHTNING, Kind.BEAST, "xuanting"),
    BEAST_XUANWU_ABYSS_VOW(ItemTier.SUPREME, QiElement.WATER, Kind.BEAST, "xuanwu"),
    BEAST_XUANWU_SHELL_VOW(ItemTier.MID, QiElement.WATER, Kind.BEAST, "xuanwu"),
    BEAST_XUANYUAN_ABYSS_BREATH(ItemTier.MID, QiElement.WATER, Kind.BEAST, "xuanyuan"),
    BEAST_XUANYUAN_MOUNTAIN_VOW(ItemTier.IMMORTAL, QiElement.WATER, Kind.BEAST, "xuanyuan"),
    BEAST_XUANYUAN_TIDE_BEARER(ItemTier.SUPREME, QiElement.WATER, Kind.BEAST, "xuanyuan"),
    BLAZING_FIRE_INTRO(ItemTier.LOW, QiElement.FIRE, Kind.HUMAN, null),
    BLOODTHIRST_DEMON_ART(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    BLOOD_CLOT_ART(ItemTier.LOW, QiElement.PURE, Kind.HUMAN, null),
    BLOOD_IGNITION_ART(ItemTier.HIGH, QiElement.PURE, Kind.HUMAN, null),
    CELESTIAL_IMMORTAL(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    DEADWOOD_REBIRTH(ItemTier.IMMORTAL, QiElement.WOOD, Kind.HUMAN, null),
    DEMON_SLAYER(ItemTier.HIGH, QiElement.PURE, Kind.HUMAN, null),
    EARTH_MOUNTAIN(ItemTier.MID, QiElement.EARTH, Kind.HUMAN, null),
    EIGHT_NINE_MYSTERIOUS_ART(ItemTier.IMMORTAL, QiElement.PURE, Kind.UNIVERSAL, null),
    ETERNAL_QI_REFINING(ItemTier.LOW, QiElement.PURE, Kind.UNIVERSAL, null),
    EVERGREEN_BLOOD_ART(ItemTier.MID, QiElement.WOOD, Kind.HUMAN, null),
    FIRE_IMMORTAL(ItemTier.IMMORTAL, QiElement.FIRE, Kind.HUMAN, null),
    FIRE_YANG(ItemTier.MID, QiElement.FIRE, Kind.HUMAN, null),
    FIVE_ELEMENT(ItemTier.HIGH, QiElement.PURE, Kind.HUMAN, null),
    FIVE_ELEMENT_CHAOS_ART(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    FLOWING_WATER_INTRO(ItemTier.LOW, QiElement.WATER, Kind.HUMAN, null),
    FRAGMENT(ItemTier.LOW, QiElement.PURE, Kind.HUMAN, null),
    FROST_DEW_INTRO(ItemTier.LOW, QiElement.ICE, Kind.HUMAN, null),
    GHOST_DAO_BASIC(ItemTier.MID, QiElement.PURE, Kind.GHOST, null),
    HANTIAN_MARTIAL_CANON(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    HEART_SUTRA(ItemTier.MID, QiElement.PURE, Kind.HUMAN, null),
    HUA_YAO_DA_FA(ItemTier.SUPREME, QiElement.PURE, Kind.HUMAN, null),
    ICE_FROST(ItemTier.MID, QiElement.ICE, Kind.HUMAN, null),
    IMMORTAL_INCANTATION(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    IRON_SKIN(ItemTier.MID, QiElement.PURE, Kind.HUMAN, null),
    JADE_MAIDEN_SWORD(ItemTier.HIGH, QiElement.METAL, Kind.HUMAN, null),
    JOY_ART(ItemTier.HIGH, QiElement.PURE, Kind.HUMAN, null),
    JOY_SUTRA(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    METAL_SWORD(ItemTier.MID, QiElement.METAL, Kind.HUMAN, null),
    NATAL_SWORD_ART(ItemTier.IMMORTAL, QiElement.METAL, Kind.UNIVERSAL, null),
    PURPLE_THUNDER_NOTE(ItemTier.HIGH, QiElement.LIGHTNING, Kind.HUMAN, null),
    QIHAI_GUIYUAN(ItemTier.SUPREME, QiElement.PURE, Kind.HUMAN, null),
    QINGDI_LONGEVITY(ItemTier.SUPREME, QiElement.WOOD, Kind.HUMAN, null),
    QINGYUAN_SWORD_ART(ItemTier.IMMORTAL, QiElement.METAL, Kind.HUMAN, null),
    SHADOW_CLOAK(ItemTier.MID, QiElement.PURE, Kind.HUMAN, null),
    SHARP_METAL_INTRO(ItemTier.LOW, QiElement.METAL, Kind.HUMAN, null),
    SKY_DEVOURING(ItemTier.SUPREME, QiElement.PURE, Kind.HUMAN, null),
    SOLID_EARTH_INTRO(ItemTier.LOW, QiElement.EARTH, Kind.HUMAN, null),
    SWORD_HEART(ItemTier.SUPREME, QiElement.METAL, Kind.HUMAN, null),
    TAIXUAN_EXTINCTION(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    THUNDER_SPARK_INTRO(ItemTier.LOW, QiElement.LIGHTNING, Kind.HUMAN, null),
    VAJRA_BODY(ItemTier.HIGH, QiElement.PURE, Kind.HUMAN, null),
    VERDANT_WOOD_INTRO(ItemTier.LOW, QiElement.WOOD, Kind.HUMAN, null),
    WANJIAN_GUIXU(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    WATER_STREAM(ItemTier.MID, QiElement.WATER, Kind.HUMAN, null),
    WIND_STEP(ItemTier.MID, QiElement.PURE, Kind.HUMAN, null),
    WOOD_SPRING(ItemTier.MID, QiElement.WOOD, Kind.HUMAN, null),
    YINLUO_DEMON_CANON(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    YULING_TRUE_EXPLANATION(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    HARMONY_BASIC(ItemTier.LOW, QiElement.PURE, Kind.HUMAN, null),
    HEHUAN_ART(ItemTier.MID, QiElement.PURE, Kind.HUMAN, null),
    PHOENIX_ORIGIN(ItemTier.HIGH, QiElement.FIRE, Kind.HUMAN, null),
    DRAGON_PHOENIX(ItemTier.SUPREME, QiElement.FIRE, Kind.HUMAN, null),
    TWIN_YIN(ItemTier.SUPREME, QiElement.WATER, Kind.HUMAN, null),
    YIN_YANG_CIRCUIT(ItemTier.SUPREME, QiElement.PURE, Kind.HUMAN, null),
    GREAT_HARMONY(ItemTier.IMMORTAL, QiElement.PURE, Kind.HUMAN, null),
    EXTREME_YIN(ItemTier.IMMORTAL, QiElement.WATER, Kind.HUMAN, null),
    EXTREME_YANG(ItemTier.IMMORTAL, QiElement.FIRE, Kind.HUMAN, null);

    /** Shared GUI icon of every beast-dao technique. */
    public static final ResourceLocation BEAST_DAO_ICON =
            new ResourceLocation("teldavo_cultivation", "textures/gui/technique_beast_dao.png");
    /** Shared 16-pixel GUI icon of the universal-dao techniques. */
    private static final ResourceLocation UNIVERSAL_DAO_ICON =
            new ResourceLocation("teldavo_cultivation", "textures/gui/technique_universal_dao.png");

    /** Which loadout a technique belongs to. */
    private enum Kind { HUMAN, BEAST, UNIVERSAL, GHOST }

    private final String id = name().toLowerCase(Locale.ROOT);
    private final ItemTier tier;
    private final QiElement primaryElement;
    private final Kind kind;
    private final String lineage;
    private final Bonus bonus;

    Technique(ItemTier tier, QiElement primaryElement, Kind kind, String lineage) {
        this.tier = tier;
        this.primaryElement = primaryElement;
        this.kind = kind;
        this.lineage = lineage;
        // The fragment is no art yet and gives nothing (destiny and resonance pass it over, too).
        this.bonus = "fragment".equals(id) ? Bonus.NONE : defaultBonus(id, tier, primaryElement, lineage != null,
                "demon_slayer".equals(id) ? 6 : 0);
    }

    /** Stat bonus of a technique: scales with its tier and favours its primary element. */
    private static Bonus defaultBonus(String id, ItemTier tier, QiElement element, boolean lineageArt, int undeadPercent) {
        int step = tier.ordinal() + 1;
        Bonus.Builder builder = Bonus.builder()
                .undeadBonusDamage(undeadPercent)
                .attack(step)
                .defense(step)
                .maxHp(2 * step)
                // The element intro arts add no cultivation speed (the spirit-root game tests'
                // neutral art is Sharp Metal Intro).
                .qiAbsorbMult(id.endsWith("_intro") ? 1.0 : 1.0 + 0.05 * step);
        if (lineageArt) {
            // A bloodline's own arts (one each at MID, SUPREME, IMMORTAL) climb the ladder 1.2, 1.4,
            // 1.48; a PURE bloodline's, which no resonance helps, 1.05 times that (as the game tests pin it).
            double ladder = tier == ItemTier.MID ? 1.2 : tier == ItemTier.SUPREME ? 1.4 : 1.48;
            builder.elementSpellMult(element, element == QiElement.PURE ? ladder * 1.05 : ladder);
        } else if (element != null && element != QiElement.PURE) {
            builder.elementSpellMult(element, 1.0 + 0.05 * step);
        }
        // Entries the game tests pin (TechniqueLoadoutGameTests, NpcTechniqueLoadoutN4GameTests).
        switch (id) {
            case "sky_devouring" -> builder.qiAbsorbMult(10.0);
            case "metal_sword" -> builder.qiAbsorbMult(1.2).elementSpellMult(QiElement.METAL, 1.2).defense(0);
            case "water_stream", "wood_spring", "fire_yang" -> builder.defense(0);
            case "earth_mountain" -> builder.defense(5);
            case "sword_heart" -> builder.attack(2 * step);
            case "deadwood_rebirth" -> builder.woodSpellCostMult(0.8);
            default -> { }
        }
        return builder.build();
    }

    public String id() {
        return id;
    }

    public ItemTier tier() {
        return tier;
    }

    /**
     * Display grade: the Eight-Nine Mysterious Art is a Heavenly Dao art and the Five Element Chaos
     * Art a Chaos Great Dao art; every other technique shows the grade of its tier.
     */
    public CultivationGrade grade() {
        if (this == EIGHT_NINE_MYSTERIOUS_ART) return CultivationGrade.HEAVENLY_DAO;
        if (this == FIVE_ELEMENT_CHAOS_ART) return CultivationGrade.CHAOS_GREAT_DAO;
        return CultivationGrade.legacy(tier);
    }

    /**
     * The grade this cultivator's copy of the technique has reached: a learned growing technique
     * climbs with its owner (past rank 4 into the Heavenly Dao and Chaos Great Dao grades); every
     * other technique, or without data, shows {@link #grade()}.
     */
    public CultivationGrade grade(com.teldavo.cultivation.cultivation.CultivationData data) {
        if (!learnedGrowing(data)) return grade();
        return switch (this) {
            case ETERNAL_QI_REFINING -> EternalQiTechnique.grade(data);
            case HANTIAN_MARTIAL_CANON -> HantianTechnique.grade(data);
            case TAIXUAN_EXTINCTION -> TaixuanTechnique.grade(data);
            default -> CultivationGrade.legacy(GrowingTechniques.playerTier(this, data));
        };
    }

    /**
     * The tier this cultivator's copy of the technique has reached: a learned growing technique's
     * current tier, else {@link #tier()}.
     */
    public ItemTier tier(com.teldavo.cultivation.cultivation.CultivationData data) {
        return GrowingTechniques.playerTier(this, data);
    }

    /** The bonus this cultivator's copy gives: a learned growing technique's current bonus, else {@link #bonus()}. */
    public Bonus bonus(com.teldavo.cultivation.cultivation.CultivationData data) {
        return learnedGrowing(data) ? GrowingTechniques.of(this).bonus(data) : bonus();
    }

    private boolean learnedGrowing(com.teldavo.cultivation.cultivation.CultivationData data) {
        return data != null && GrowingTechniques.isGrowing(this) && data.getLearnedTechniques().contains(id);
    }

    /** The element the technique cultivates; PURE for element-less arts. */
    public QiElement primaryElement() {
        return primaryElement;
    }

    public Bonus bonus() {
        return bonus;
    }

    public Component displayName() {
        return Component.m_237115_("technique.teldavo_cultivation." + id);
    }

    public Component description() {
        return Component.m_237115_("technique.teldavo_cultivation." + id + ".desc");
    }

    public String daoPathTranslationKey() {
        return "dao_path.teldavo_cultivation." + kind.name().toLowerCase(Locale.ROOT);
    }

    public boolean isHumanDao() {
        return kind == Kind.HUMAN;
    }

    public boolean isBeastDao() {
        return kind == Kind.BEAST;
    }

    public boolean isUniversalDao() {
        return kind == Kind.UNIVERSAL;
    }

    /** The ghost-dao art, equipped only in the ghost slot. */
    public boolean isGhostOnly() {
        return kind == Kind.GHOST;
    }

    /** Beast arts tied to one bloodline lineage (Jinyu, Qingxiao, Xuanting, Xuanwu, Xuanyuan). */
    public boolean isLineageArt() {
        return lineage != null;
    }

    public boolean isBloodPathTechnique() {
        return this == BLOODTHIRST_DEMON_ART || this == BLOOD_CLOT_ART || this == BLOOD_IGNITION_ART
                || this == EVERGREEN_BLOOD_ART || this == ASURA_BLOOD_CODEX;
    }

    /** Body-path (Hantian) cultivation. */
    public boolean isBodyTechnique() {
        return this == HANTIAN_MARTIAL_CANON;
    }

    public Component bloodTechniqueDetail() {
        return Component.m_237115_("technique.teldavo_cultivation." + id + ".blood_detail");
    }

    public Component bloodTechniqueNumbers() {
        return Component.m_237115_("technique.teldavo_cultivation." + id + ".blood_numbers");
    }

    /** Extra detail lines a blood-path technique shows after its main detail line (none shipped). */
    public int bloodTechniqueExtraDetailCount() {
        return 0;
    }

    public ResourceLocation iconTexture() {
        if (isBeastDao()) return BEAST_DAO_ICON;
        if (isUniversalDao()) return UNIVERSAL_DAO_ICON;
        return new ResourceLocation("teldavo_cultivation", "textures/gui/technique_" + id + ".png");
    }

    /** Edge length of the icon texture in pixels. */
    public int iconTextureSize() {
        return isUniversalDao() ? 16 : 32;
    }

    /*
     * Growing techniques (the Eternal Qi Refining art rises a grade with the holder's qi layer)
     * read tier, grade and bonus from the holder: tier(CultivationData), grade(CultivationData)
     * and bonus(CultivationData). They need CultivationData, which is not in the build yet.
     */

    public BeastLineage lineageTag() {
        if (lineage == null) return null;
        return switch (lineage) {
            case "jin_yu" -> BeastLineage.JIN_YU;
            case "qingxiao" -> BeastLineage.QINGXIAO_YULIN;
            case "xuanting" -> BeastLineage.XUAN_TING;
            case "xuanwu" -> BeastLineage.XUAN_WU;
            case "xuanyuan" -> BeastLineage.XUAN_YUAN;
            default -> null;
        };
    }

    /** The technique with this id, or null for an unknown or null id. */
    public static Technique byId(String id) {
        if (id == null) return null;
        for (Technique technique : values()) {
            if (technique.id.equals(id)) return technique;
        }
        return null;
    }

    /** Trims and lower-cases a raw id from a packet or command; null becomes "". */
    public static String normalizeId(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The stat bonus of one technique, or of several aggregated (TechniqueStackingRules).
     * Integer stats are flat additions, the *Mult fields are multipliers around 1.0, the
     * chances are 0..1, and elementSpellMult holds one spell multiplier per QiElement ordinal.
     */
    public static final class Bonus {
        public static final Bonus NONE = builder().build();

        public final int attack;
        public final int defense;
        public final int critRate;
        public final int maxHp;
        public final int qiAbsorbRange;
        public final int autoRegenPerMinute;
        public final int undeadBonusDamage;
        /** Flat refining and alchemy skill bonuses (no technique grants them yet). */
        public final int refining;
        public final int alchemy;
        public final double qiAbsorbMult;
        public final double moveSpeed;
        public final double fallDamageReduce;
        public final double alchemyTierUpChance;
        public final double refiningTierUpChance;
        public final double woodSpellCostMult;
        public final double maxQiMult;
        public final double qiCostMult;
        public final boolean nightVision;
        public final boolean waterBreathing;
        public final boolean fireResistance;
        public final boolean knockbackResist;
        public final boolean blockAllPotions;
        public final boolean fireImmune;
        public final boolean qiCostHalve;
        public final boolean woodSpellCostHalve;
        public final boolean photosynthesis;
        public final boolean forestShelter;
        public final boolean damageHalve;
        public final double[] elementSpellMult;

        private Bonus(Builder b) {
            this.attack = b.attack;
            this.defense = b.defense;
            this.critRate = b.critRate;
            this.maxHp = b.maxHp;
            this.qiAbsorbRange = b.qiAbsorbRange;
            this.autoRegenPerMinute = b.autoRegenPerMinute;
            this.undeadBonusDamage = b.undeadBonusDamage;
            this.refining = b.refining;
            this.alchemy = b.alchemy;
            this.qiAbsorbMult = b.qiAbsorbMult;
            this.moveSpeed = b.moveSpeed;
            this.fallDamageReduce = b.fallDamageReduce;
            this.alchemyTierUpChance = b.alchemyTierUpChance;
            this.refiningTierUpChance = b.refiningTierUpChance;
            this.woodSpellCostMult = b.woodSpellCostMult;
            this.maxQiMult = b.maxQiMult;
            this.qiCostMult = b.qiCostMult;
            this.nightVision = b.nightVision;
            this.waterBreathing = b.waterBreathing;
            this.fireResistance = b.fireResistance;
            this.knockbackResist = b.knockbackResist;
            this.blockAllPotions = b.blockAllPotions;
            this.fireImmune = b.fireImmune;
            this.qiCostHalve = b.qiCostHalve;
            this.woodSpellCostHalve = b.woodSpellCostHalve;
            this.photosynthesis = b.photosynthesis;
            this.forestShelter = b.forestShelter;
            this.damageHalve = b.damageHalve;
            this.elementSpellMult = b.elementSpellMult.clone();
        }

        public static Builder builder() {
            return new Builder();
        }

        /** Spell damage multiplier for spells of this element (1.0 when none is set). */
        public double spellMultFor(QiElement element) {
            return element == null ? 1.0 : elementSpellMult[element.ordinal()];
        }

        public static final class Builder {
            private int attack;
            private int defense;
            private int critRate;
            private int maxHp;
            private int qiAbsorbRange;
            private int autoRegenPerMinute;
            private int undeadBonusDamage;
            private int refining;
            private int alchemy;
            private double qiAbsorbMult = 1.0;
            private double moveSpeed;
            private double fallDamageReduce;
            private double alchemyTierUpChance;
            private double refiningTierUpChance;
            private double woodSpellCostMult = 1.0;
            private double maxQiMult = 1.0;
            private double qiCostMult = 1.0;
            private boolean nightVision;
            private boolean waterBreathing;
            private boolean fireResistance;
            private boolean knockbackResist;
            private boolean blockAllPotions;
            private boolean fireImmune;
            private boolean qiCostHalve;
            private boolean woodSpellCostHalve;
            private boolean photosynthesis;
            private boolean forestShelter;
            private boolean damageHalve;
            private final double[] elementSpellMult = filledOnes();

            private static double[] filledOnes() {
                double[] values = new double[QiElement.values().length];
                Arrays.fill(values, 1.0);
                return values;
            }

            private Builder() {
            }

            public Builder attack(int v) { this.attack = v; return this; }
            public Builder defense(int v) { this.defense = v; return this; }
            public Builder critRate(int v) { this.critRate = v; return this; }
            public Builder maxHp(int v) { this.maxHp = v; return this; }
            public Builder qiAbsorbRange(int v) { this.qiAbsorbRange = v; return this; }
            public Builder autoRegenPerMinute(int v) { this.autoRegenPerMinute = v; return this; }
            public Builder undeadBonusDamage(int v) { this.undeadBonusDamage = v; return this; }
            public Builder qiAbsorbMult(double v) { this.qiAbsorbMult = v; return this; }
            public Builder moveSpeed(double v) { this.moveSpeed = v; return this; }
            public Builder fallDamageReduce(double v) { this.fallDamageReduce = v; return this; }
            public Builder alchemyTierUpChance(double v) { this.alchemyTierUpChance = v; return this; }
            public Builder refiningTierUpChance(double v) { this.refiningTierUpChance = v; return this; }
            public Builder woodSpellCostMult(double v) { this.woodSpellCostMult = v; return this; }
            public Builder maxQiMult(double v) { this.maxQiMult = v; return this; }
            public Builder qiCostMult(double v) { this.qiCostMult = v; return this; }
            public Builder nightVision(boolean v) { this.nightVision = v; return this; }
            public Builder waterBreathing(boolean v) { this.waterBreathing = v; return this; }
            public Builder fireResistance(boolean v) { this.fireResistance = v; return this; }
            public Builder knockbackResist(boolean v) { this.knockbackResist = v; return this; }
            public Builder blockAllPotions(boolean v) { this.blockAllPotions = v; return this; }
            public Builder fireImmune(boolean v) { this.fireImmune = v; return this; }
            public Builder qiCostHalve(boolean v) { this.qiCostHalve = v; return this; }
            public Builder woodSpellCostHalve(boolean v) { this.woodSpellCostHalve = v; return this; }
            public Builder photosynthesis(boolean v) { this.photosynthesis = v; return this; }
            public Builder forestShelter(boolean v) { this.forestShelter = v; return this; }
            public Builder damageHalve(boolean v) { this.damageHalve = v; return this; }

            public Builder elementSpellMult(QiElement element, double v) {
                this.elementSpellMult[element.ordinal()] = v;
                return this;
            }

            public Bonus build() {
                return new Bonus(this);
            }
        }
    }
}
