/*
 * Defines a fixed catalogue of 68 accessory relics, each pairing a lowercase string id, an
 * optional RelicSet membership and a map of exactly two RelicStat bonuses. All data is built once
 * when the enum class initialises, and the constructor only stores its three arguments. The enum
 * has no lookup method, so finding a relic by its id or gathering the members of one set means
 * scanning values(). Several relics may grant the same stat, so code that totals bonuses across
 * worn relics has to add the values per stat rather than replace them.
 */
package com.teldavo.cultivation.cultivation.equipment;

import java.util.Map;

/**
 * Declaration order fixes each constant's ordinal() and the order of values(), so inserting or
 * reordering constants changes any ordinal-based indexing or anything persisted by ordinal.
 */
public enum RelicAccessory {
    /**
     * Each id is the constant name in lower case, e.g. YUE_HUA_ER_ZHUI gives "yue_hua_er_zhui".
     * Keep that pattern and keep ids distinct when adding entries, since nothing here enforces it.
     * Map.of also rejects a repeated stat key with IllegalArgumentException, which would fail the
     * whole enum's initialisation.
     */
    YUE_HUA_ER_ZHUI("yue_hua_er_zhui", RelicSet.SILVER_MOON, Map.of(RelicStat.MAX_QI, 0.025, RelicStat.QI_REGEN, 0.0003)),
    /**
     * A null set marks a relic that belongs to no set; the constructor stores it unchanged, so
     * readers of set must handle null before using it as a RelicSet.
     */
    MING_HUN_JIE("ming_hun_jie", null, Map.of(RelicStat.MAX_HEALTH, 0.025, RelicStat.MAGIC_GUARD, 0.012)),
    NING_SHUANG_ZHUO("ning_shuang_zhuo", RelicSet.DEEP_FROST, Map.of(RelicStat.ICE, 0.025, RelicStat.FIRE_GUARD, 0.015)),
    PU_TI_NIAN_ZHU("pu_ti_nian_zhu", null, Map.of(RelicStat.CULTIVATION, 0.025, RelicStat.BREAKTHROUGH, 0.003)),
    LING_BO_HUAN("ling_bo_huan", null, Map.of(RelicStat.WATER, 0.025, RelicStat.MOVE_SPEED, 0.012)),
    /**
     * One set can be shared by many relics: WANDERING_CLOUD is used here and by three more
     * constants below, and those members do not all grant the same stats.
     */
    YUN_WEN_XIONG_ZHEN("yun_wen_xiong_zhen", RelicSet.WANDERING_CLOUD, Map.of(RelicStat.ESCAPE_COST, 0.025, RelicStat.FALL_GUARD, 0.040)),
    /**
     * Bonus values are not on one common scale: ARMOR entries run from 0.4 to 0.70, most others
     * sit between 0.003 and 0.060, and the regen stats are only 0.0003 to 0.0004. Compare numbers
     * only within a single stat.
     */
    HU_XIN_YU("hu_xin_yu", RelicSet.GENTLE_JADE, Map.of(RelicStat.MAX_HEALTH, 0.030, RelicStat.ARMOR, 0.4)),
    XING_SHA_XIANG_LIAN("xing_sha_xiang_lian", RelicSet.STAR_RIVER, Map.of(RelicStat.SPELL_DAMAGE, 0.015, RelicStat.MAX_QI, 0.020)),
    /**
     * HEALTH_REGEN here uses the same tiny magnitude as QI_REGEN above, so a value like 0.04 would
     * be more than a hundred times the existing regen bonuses.
     */
    CHANG_MING_SUO("chang_ming_suo", null, Map.of(RelicStat.MAX_HEALTH, 0.040, RelicStat.HEALTH_REGEN, 0.0003)),
    LIU_YUN_PI_FENG("liu_yun_pi_feng", RelicSet.WANDERING_CLOUD, Map.of(RelicStat.PROJECTILE_GUARD, 0.018, RelicStat.FALL_GUARD, 0.040)),
    JIN_SI_SHOU_TAO("jin_si_shou_tao", null, Map.of(RelicStat.MELEE, 0.018, RelicStat.REFINING, 0.005)),
    LING_HU_WEI_ZHUI("ling_hu_wei_zhui", RelicSet.SPIRIT_FOX_JEWELS, Map.of(RelicStat.FIRE, 0.025, RelicStat.ESCAPE_COST, 0.020)),
    TIAN_CAN_SI_DAI("tian_can_si_dai", null, Map.of(RelicStat.ARMOR, 0.50, RelicStat.HEALING, 0.025)),
    LONG_WEN_BI_HUAN("long_wen_bi_huan", null, Map.of(RelicStat.MELEE, 0.025, RelicStat.KNOCKBACK, 0.020)),
    HAN_YU_FA_ZAN("han_yu_fa_zan", RelicSet.DEEP_FROST, Map.of(RelicStat.ICE, 0.020, RelicStat.QI_COST, 0.010)),
    BAI_ZE_MIAN_JU("bai_ze_mian_ju", null, Map.of(RelicStat.ALCHEMY, 0.006, RelicStat.REFINING, 0.006)),
    QING_LUAN_YU_GUAN("qing_luan_yu_guan", RelicSet.AZURE_PHOENIX, Map.of(RelicStat.WOOD, 0.025, RelicStat.HEALING, 0.020)),
    XUAN_BING_JIAO_LIAN("xuan_bing_jiao_lian", RelicSet.DEEP_FROST, Map.of(RelicStat.ICE, 0.020, RelicStat.MOVE_SPEED, 0.015)),
    XING_HE_SHOU_ZHUO("xing_he_shou_zhuo", RelicSet.STAR_RIVER, Map.of(RelicStat.MAX_QI, 0.030, RelicStat.QI_COST, 0.010)),
    LEI_WEN_HU_WAN("lei_wen_hu_wan", RelicSet.THUNDER_JEWELS, Map.of(RelicStat.LIGHTNING, 0.025, RelicStat.MELEE, 0.015)),
    XUAN_GUI_HU_FU("xuan_gui_hu_fu", RelicSet.TORTOISE_JEWELS, Map.of(RelicStat.MAGIC_GUARD, 0.015, RelicStat.MAX_HEALTH, 0.025)),
    YIN_YUE_JIE_ZHI("yin_yue_jie_zhi", RelicSet.SILVER_MOON, Map.of(RelicStat.CULTIVATION, 0.020, RelicStat.QI_COST, 0.012)),
    LIU_JIN_XIANG_LIAN("liu_jin_xiang_lian", RelicSet.FLOWING_GOLD, Map.of(RelicStat.METAL, 0.025, RelicStat.REFINING, 0.004)),
    CUI_ZHU_SHOU_CHUAN("cui_zhu_shou_chuan", RelicSet.BAMBOO_JEWELS, Map.of(RelicStat.CULTIVATION, 0.025, RelicStat.HEALING, 0.020)),
    QI_LIN_YU_KOU("qi_lin_yu_kou", RelicSet.QILIN_JEWELS, Map.of(RelicStat.BREAKTHROUGH, 0.004, RelicStat.MAX_HEALTH, 0.020)),
    XUE_SHAN_HU_ZAN("xue_shan_hu_zan", null, Map.of(RelicStat.MELEE, 0.025, RelicStat.HEALING, 0.025)),
    XUAN_MING_ZHI_HUAN("xuan_ming_zhi_huan", null, Map.of(RelicStat.WATER, 0.025, RelicStat.MAGIC_GUARD, 0.012)),
    LING_SHE_BI_CHUAN("ling_she_bi_chuan", RelicSet.SERPENT_JEWELS, Map.of(RelicStat.MELEE, 0.020, RelicStat.MOVE_SPEED, 0.012)),
    XING_SUI_DIAO_ZHUI("xing_sui_diao_zhui", RelicSet.STAR_RIVER, Map.of(RelicStat.CULTIVATION, 0.020, RelicStat.SPELL_DAMAGE, 0.015)),
    XUAN_TIE_XIANG_QUAN("xuan_tie_xiang_quan", RelicSet.DARK_IRON_JEWELS, Map.of(RelicStat.ARMOR, 0.70, RelicStat.KNOCKBACK, 0.015)),
    BAI_HU_YA_ZHUI("bai_hu_ya_zhui", RelicSet.TIGER_JEWELS, Map.of(RelicStat.MELEE, 0.030, RelicStat.METAL, 0.015)),
    ZHEN_XIE_TONG_QIAN("zhen_xie_tong_qian", null, Map.of(RelicStat.MAGIC_GUARD, 0.020, RelicStat.LIGHTNING_GUARD, 0.015)),
    JIN_SI_YAN_ZHAO("jin_si_yan_zhao", null, Map.of(RelicStat.PROJECTILE_GUARD, 0.025, RelicStat.REFINING, 0.004)),
    LIU_LI_SHAN_ZHUI("liu_li_shan_zhui", RelicSet.GLAZED_JEWELS, Map.of(RelicStat.QI_COST, 0.015, RelicStat.SPELL_DAMAGE, 0.012)),
    XUAN_BAO_ZHUA_SHI("xuan_bao_zhua_shi", RelicSet.LEOPARD_JEWELS, Map.of(RelicStat.MELEE, 0.030, RelicStat.MINING, 0.025)),
    BAI_YU_JIAN_SHI("bai_yu_jian_shi", RelicSet.WANDERING_CLOUD, Map.of(RelicStat.FALL_GUARD, 0.060, RelicStat.ESCAPE_COST, 0.020)),
    HUO_LIAN_XIONG_HUA("huo_lian_xiong_hua", RelicSet.SUN_LOTUS, Map.of(RelicStat.FIRE, 0.025, RelicStat.FIRE_GUARD, 0.018)),
    YUN_HE_YU_PEI("yun_he_yu_pei", null, Map.of(RelicStat.CULTIVATION, 0.025, RelicStat.FALL_GUARD, 0.040)),
    YUE_TU_YU_ZHUI("yue_tu_yu_zhui", RelicSet.MOON_RABBIT, Map.of(RelicStat.HEALTH_REGEN, 0.0004, RelicStat.ALCHEMY, 0.005)),
    QING_LUAN_LING_ZHUI("qing_luan_ling_zhui", RelicSet.AZURE_PHOENIX, Map.of(RelicStat.WOOD, 0.020, RelicStat.ESCAPE_COST, 0.025)),
    SHUANG_LING_PI_JIAN("shuang_ling_pi_jian", null, Map.of(RelicStat.ICE, 0.020, RelicStat.PROJECTILE_GUARD, 0.020)),
    QING_YU_JIE_MIAN("qing_yu_jie_mian", RelicSet.GENTLE_JADE, Map.of(RelicStat.MAX_QI, 0.025, RelicStat.HEALING, 0.025)),
    LING_LU_JIAO_GUAN("ling_lu_jiao_guan", null, Map.of(RelicStat.ALCHEMY, 0.008, RelicStat.HEALTH_REGEN, 0.0003)),
    JIN_CHAN_DIAO_ZHUI("jin_chan_diao_zhui", null, Map.of(RelicStat.ESCAPE_COST, 0.025, RelicStat.PROJECTILE_GUARD, 0.020)),
    BI_XIAO_LING_ZHUI("bi_xiao_ling_zhui", null, Map.of(RelicStat.SPELL_DAMAGE, 0.018, RelicStat.MAX_QI, 0.020)),
    QING_LIAN_JIAO_HUAN("qing_lian_jiao_huan", null, Map.of(RelicStat.MOVE_SPEED, 0.020, RelicStat.WATER, 0.020)),
    LIU_LI_ZHU_CHUAN("liu_li_zhu_chuan", RelicSet.GLAZED_JEWELS, Map.of(RelicStat.CULTIVATION, 0.020, RelicStat.MAGIC_GUARD, 0.015)),
    SHUANG_HUA_XIONG_ZHEN("shuang_hua_xiong_zhen", null, Map.of(RelicStat.ICE, 0.025, RelicStat.ALCHEMY, 0.006)),
    XUAN_BAO_WEI_ZHUI("xuan_bao_wei_zhui", RelicSet.LEOPARD_JEWELS, Map.of(RelicStat.MOVE_SPEED, 0.020, RelicStat.ESCAPE_COST, 0.020)),
    YUN_WEN_YU_SHU("yun_wen_yu_shu", RelicSet.WANDERING_CLOUD, Map.of(RelicStat.QI_REGEN, 0.0004, RelicStat.CULTIVATION, 0.015)),
    LEI_WEN_YAO_DAI("lei_wen_yao_dai", RelicSet.THUNDER_JEWELS, Map.of(RelicStat.LIGHTNING_GUARD, 0.025, RelicStat.MAX_QI, 0.025)),
    JIN_WU_GUAN("jin_wu_guan", RelicSet.SUN_LOTUS, Map.of(RelicStat.FIRE, 0.030, RelicStat.LIGHTNING_GUARD, 0.012)),
    BAI_YU_SHOU_ZHUO("bai_yu_shou_zhuo", RelicSet.GENTLE_JADE, Map.of(RelicStat.HEALTH_REGEN, 0.0004, RelicStat.MAGIC_GUARD, 0.012)),
    QING_LUAN_WEI_SHI("qing_luan_wei_shi", RelicSet.AZURE_PHOENIX, Map.of(RelicStat.MOVE_SPEED, 0.018, RelicStat.FALL_GUARD, 0.040)),
    LING_HU_MIAN_JU("ling_hu_mian_ju", RelicSet.SPIRIT_FOX_JEWELS, Map.of(RelicStat.FIRE, 0.020, RelicStat.QI_COST, 0.012)),
    XUAN_BING_FA_ZAN("xuan_bing_fa_zan", RelicSet.DEEP_FROST, Map.of(RelicStat.ICE, 0.025, RelicStat.MAGIC_GUARD, 0.012)),
    BI_HAI_JIAO_LIAN("bi_hai_jiao_lian", null, Map.of(RelicStat.WATER, 0.025, RelicStat.ESCAPE_COST, 0.020)),
    XUAN_GUI_KE_ZHUI("xuan_gui_ke_zhui", RelicSet.TORTOISE_JEWELS, Map.of(RelicStat.ARMOR, 0.60, RelicStat.EARTH, 0.020)),
    CHI_TONG_BI_HUAN("chi_tong_bi_huan", null, Map.of(RelicStat.FIRE, 0.020, RelicStat.MELEE, 0.020)),
    LING_SHE_JIE_ZHI("ling_she_jie_zhi", RelicSet.SERPENT_JEWELS, Map.of(RelicStat.WOOD, 0.025, RelicStat.QI_COST, 0.010)),
    QING_ZHU_FA_ZAN("qing_zhu_fa_zan", RelicSet.BAMBOO_JEWELS, Map.of(RelicStat.WOOD, 0.025, RelicStat.ALCHEMY, 0.005)),
    YIN_YUE_ER_GOU("yin_yue_er_gou", RelicSet.SILVER_MOON, Map.of(RelicStat.WATER, 0.020, RelicStat.ICE, 0.020)),
    QI_LIN_JIAO_GUAN("qi_lin_jiao_guan", RelicSet.QILIN_JEWELS, Map.of(RelicStat.EARTH, 0.025, RelicStat.LIGHTNING_GUARD, 0.020)),
    BAI_HU_E_HUAN("bai_hu_e_huan", RelicSet.TIGER_JEWELS, Map.of(RelicStat.METAL, 0.025, RelicStat.KNOCKBACK, 0.020)),
    LIU_JIN_ER_ZHUI("liu_jin_er_zhui", RelicSet.FLOWING_GOLD, Map.of(RelicStat.METAL, 0.020, RelicStat.MAX_QI, 0.025)),
    LIU_LI_ER_ZHUI("liu_li_er_zhui", RelicSet.GLAZED_JEWELS, Map.of(RelicStat.ALCHEMY, 0.006, RelicStat.QI_COST, 0.012)),
    YUE_TU_FA_SHI("yue_tu_fa_shi", RelicSet.MOON_RABBIT, Map.of(RelicStat.ALCHEMY, 0.006, RelicStat.MOVE_SPEED, 0.015)),
    /**
     * The semicolon ends the constant list; any new relic goes before it, with a comma after the
     * previous entry.
     */
    XUAN_TIE_XIANG_LIAN("xuan_tie_xiang_lian", RelicSet.DARK_IRON_JEWELS, Map.of(RelicStat.ARMOR, 0.50, RelicStat.EARTH, 0.025));

    /**
     * Plain string key for the relic, the lowercase form of the constant name.
     */
    public final String id;
    /**
     * Set this relic counts toward, or null for relics that stand alone.
     */
    public final RelicSet set;
    /**
     * Built with Map.of, so the map is unmodifiable: put or remove through this public field
     * throws UnsupportedOperationException, and it can hold no null keys or values. Its iteration
     * order is unspecified, so code must not rely on the order in which the two stats come back.
     */
    public final Map<RelicStat, Double> bonuses;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialisation. They store the arguments as given, with no validation of id, set or bonuses.
     */
    RelicAccessory(String id, RelicSet set, Map<RelicStat, Double> bonuses) {
        this.id = id;
        this.set = set;
        this.bonuses = bonuses;
    }
}
