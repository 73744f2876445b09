/*
 * Catalogues each set equipment piece as an enum constant that binds a string id to its
 * EquipmentSet, its QiElement and the SlotRole that decides which loadout source may supply it.
 * Other code resolves a piece from its id with byId, reads set, element and role through the
 * accessors, and builds a translatable name from the id. Pieces hold no mutable state. The order
 * of the constants sets iteration order wherever pieces are kept in an EnumMap or EnumSet, as the
 * service does.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.QiElement;

import net.minecraft.network.chat.Component;

/**
 * Set equipment pieces with their set, element and slot role.  Pieces of {@link QiElement#PURE}
 * carry no basic element, so elemental resonance ignores them.
 */
public enum EquipmentSetPiece {
    /**
     * The four ACCESSORY pieces are split two per set between PEERLESS and SPIRIT_SEIZING, and
     * each has a different element, so the two accessories of one set never share an element.
     */
    IMPERMANENCE_RING("impermanence_ring", EquipmentSet.PEERLESS, QiElement.WATER, SlotRole.ACCESSORY),
    TWIN_JADE("twin_jade", EquipmentSet.PEERLESS, QiElement.FIRE, SlotRole.ACCESSORY),
    SOUL_SEIZING_BELL("soul_seizing_bell", EquipmentSet.SPIRIT_SEIZING, QiElement.METAL, SlotRole.ACCESSORY),
    HEARTLINK_PENDANT("heartlink_pendant", EquipmentSet.SPIRIT_SEIZING, QiElement.WOOD, SlotRole.ACCESSORY),
    /**
     * Every ORIGIN_RETURNING piece is WOOD, so any two of them equipped together reach the count
     * of two that gives wood resonance.
     */
    GUIYUAN_CAP("guiyuan_cap", EquipmentSet.ORIGIN_RETURNING, QiElement.WOOD, SlotRole.HEAD),
    ORIGIN_RETURNING_ROBE("origin_returning_robe", EquipmentSet.ORIGIN_RETURNING, QiElement.WOOD, SlotRole.CHEST),
    GUIYUAN_LEGGINGS("guiyuan_leggings", EquipmentSet.ORIGIN_RETURNING, QiElement.WOOD, SlotRole.LEGS),
    VITAL_QI_BOOTS("vital_qi_boots", EquipmentSet.ORIGIN_RETURNING, QiElement.WOOD, SlotRole.FEET),
    /**
     * FOUR_SYMBOLS mixes four elements and has two pieces each for HEAD, CHEST and FEET, so those
     * pairs compete for the same source kind. Its blade is the only listed piece with the WEAPON
     * role, which may also come from either hand, a treasure source or a sword-flight source.
     */
    AZURE_DRAGON_BLADE("azure_dragon_blade", EquipmentSet.FOUR_SYMBOLS, QiElement.WOOD, SlotRole.WEAPON),
    WHITE_TIGER_HELMET("white_tiger_helmet", EquipmentSet.FOUR_SYMBOLS, QiElement.METAL, SlotRole.HEAD),
    VERMILION_BIRD_ARMOR("vermilion_bird_armor", EquipmentSet.FOUR_SYMBOLS, QiElement.FIRE, SlotRole.CHEST),
    BLACK_TORTOISE_BOOTS("black_tortoise_boots", EquipmentSet.FOUR_SYMBOLS, QiElement.WATER, SlotRole.FEET),
    AZURE_DRAGON_HELM("azure_dragon_helm", EquipmentSet.FOUR_SYMBOLS, QiElement.WOOD, SlotRole.HEAD),
    BLACK_TORTOISE_ARMOR("black_tortoise_armor", EquipmentSet.FOUR_SYMBOLS, QiElement.WATER, SlotRole.CHEST),
    WHITE_TIGER_LEGGINGS("white_tiger_leggings", EquipmentSet.FOUR_SYMBOLS, QiElement.METAL, SlotRole.LEGS),
    VERMILION_BIRD_BOOTS("vermilion_bird_boots", EquipmentSet.FOUR_SYMBOLS, QiElement.FIRE, SlotRole.FEET),
    /**
     * Every LIHUO piece is FIRE, so any two of them give fire resonance.
     */
    LIHUO_CAP("lihuo_cap", EquipmentSet.LIHUO, QiElement.FIRE, SlotRole.HEAD),
    LIHUO_ROBE("lihuo_robe", EquipmentSet.LIHUO, QiElement.FIRE, SlotRole.CHEST),
    LIHUO_LEGGINGS("lihuo_leggings", EquipmentSet.LIHUO, QiElement.FIRE, SlotRole.LEGS),
    LIHUO_BOOTS("lihuo_boots", EquipmentSet.LIHUO, QiElement.FIRE, SlotRole.FEET),
    /**
     * PURE pieces, from here on in several sets, are left out of the resonance count and the
     * element lookups.
     */
    TAIXUAN_CAP("taixuan_cap", EquipmentSet.TAIXUAN, QiElement.PURE, SlotRole.HEAD),
    TAIXUAN_ROBE("taixuan_robe", EquipmentSet.TAIXUAN, QiElement.PURE, SlotRole.CHEST),
    TAIXUAN_LEGGINGS("taixuan_leggings", EquipmentSet.TAIXUAN, QiElement.PURE, SlotRole.LEGS),
    TAIXUAN_BOOTS("taixuan_boots", EquipmentSet.TAIXUAN, QiElement.PURE, SlotRole.FEET),
    CANGMING_CAP("cangming_cap", EquipmentSet.CANGMING, QiElement.WATER, SlotRole.HEAD),
    CANGMING_ROBE("cangming_robe", EquipmentSet.CANGMING, QiElement.WATER, SlotRole.CHEST),
    CANGMING_LEGGINGS("cangming_leggings", EquipmentSet.CANGMING, QiElement.WATER, SlotRole.LEGS),
    CANGMING_BOOTS("cangming_boots", EquipmentSet.CANGMING, QiElement.WATER, SlotRole.FEET),
    SHIHUN_CROWN("shihun_crown", EquipmentSet.SHIHUN, QiElement.PURE, SlotRole.HEAD),
    SHIHUN_ROBE("shihun_robe", EquipmentSet.SHIHUN, QiElement.PURE, SlotRole.CHEST),
    SHIHUN_LEGGINGS("shihun_leggings", EquipmentSet.SHIHUN, QiElement.PURE, SlotRole.LEGS),
    SHIHUN_BOOTS("shihun_boots", EquipmentSet.SHIHUN, QiElement.PURE, SlotRole.FEET),
    TAISU_CAP("taisu_cap", EquipmentSet.TAISU, QiElement.PURE, SlotRole.HEAD),
    TAISU_ROBE("taisu_robe", EquipmentSet.TAISU, QiElement.PURE, SlotRole.CHEST),
    TAISU_LEGGINGS("taisu_leggings", EquipmentSet.TAISU, QiElement.PURE, SlotRole.LEGS),
    TAISU_BOOTS("taisu_boots", EquipmentSet.TAISU, QiElement.PURE, SlotRole.FEET),
    XUESHA_CAP("xuesha_cap", EquipmentSet.XUESHA, QiElement.PURE, SlotRole.HEAD),
    XUESHA_ROBE("xuesha_robe", EquipmentSet.XUESHA, QiElement.PURE, SlotRole.CHEST),
    XUESHA_LEGGINGS("xuesha_leggings", EquipmentSet.XUESHA, QiElement.PURE, SlotRole.LEGS),
    XUESHA_BOOTS("xuesha_boots", EquipmentSet.XUESHA, QiElement.PURE, SlotRole.FEET),
    /**
     * LIGHTNING is not among the basic elements in EquipmentSetService.isBasicElement, so MAOSHAN
     * pieces never count toward resonance either.
     */
    MAOSHAN_CAP("maoshan_cap", EquipmentSet.MAOSHAN, QiElement.LIGHTNING, SlotRole.HEAD),
    MAOSHAN_ROBE("maoshan_robe", EquipmentSet.MAOSHAN, QiElement.LIGHTNING, SlotRole.CHEST),
    MAOSHAN_LEGGINGS("maoshan_leggings", EquipmentSet.MAOSHAN, QiElement.LIGHTNING, SlotRole.LEGS),
    MAOSHAN_BOOTS("maoshan_boots", EquipmentSet.MAOSHAN, QiElement.LIGHTNING, SlotRole.FEET),
    TIANJI_CAP("tianji_cap", EquipmentSet.TIANJI, QiElement.PURE, SlotRole.HEAD),
    TIANJI_ROBE("tianji_robe", EquipmentSet.TIANJI, QiElement.PURE, SlotRole.CHEST),
    TIANJI_LEGGINGS("tianji_leggings", EquipmentSet.TIANJI, QiElement.PURE, SlotRole.LEGS),
    TIANJI_BOOTS("tianji_boots", EquipmentSet.TIANJI, QiElement.PURE, SlotRole.FEET),
    LINGHU_MARK("linghu_mark", EquipmentSet.LINGHU, QiElement.FIRE, SlotRole.HEAD),
    LINGHU_ROBE("linghu_robe", EquipmentSet.LINGHU, QiElement.FIRE, SlotRole.CHEST),
    LINGHU_LEGGINGS("linghu_leggings", EquipmentSet.LINGHU, QiElement.FIRE, SlotRole.LEGS),
    LINGHU_BOOTS("linghu_boots", EquipmentSet.LINGHU, QiElement.FIRE, SlotRole.FEET),
    LINGYUN_CAP("lingyun_cap", EquipmentSet.LINGYUN, QiElement.METAL, SlotRole.HEAD),
    LINGYUN_ROBE("lingyun_robe", EquipmentSet.LINGYUN, QiElement.METAL, SlotRole.CHEST),
    LINGYUN_LEGGINGS("lingyun_leggings", EquipmentSet.LINGYUN, QiElement.METAL, SlotRole.LEGS),
    LINGYUN_BOOTS("lingyun_boots", EquipmentSet.LINGYUN, QiElement.METAL, SlotRole.FEET),
    YINLUO_HOOD("yinluo_hood", EquipmentSet.YINLUO, QiElement.PURE, SlotRole.HEAD),
    YINLUO_ROBE("yinluo_robe", EquipmentSet.YINLUO, QiElement.PURE, SlotRole.CHEST),
    YINLUO_LEGGINGS("yinluo_leggings", EquipmentSet.YINLUO, QiElement.PURE, SlotRole.LEGS),
    YINLUO_BOOTS("yinluo_boots", EquipmentSet.YINLUO, QiElement.PURE, SlotRole.FEET),
    TIANKU_HOOD("tianku_hood", EquipmentSet.TIANKU, QiElement.PURE, SlotRole.HEAD),
    TIANKU_ROBE("tianku_robe", EquipmentSet.TIANKU, QiElement.PURE, SlotRole.CHEST),
    TIANKU_LEGGINGS("tianku_leggings", EquipmentSet.TIANKU, QiElement.PURE, SlotRole.LEGS),
    TIANKU_BOOTS("tianku_boots", EquipmentSet.TIANKU, QiElement.PURE, SlotRole.FEET),
    /**
     * MOYUAN, QINGCEN and YAOBAI are the three sets whose stacks count in a set loadout only when
     * ImmortalForce.canUse allows the owner to use them.
     */
    MOYUAN_CROWN("moyuan_crown", EquipmentSet.MOYUAN, QiElement.PURE, SlotRole.HEAD),
    MOYUAN_ROBE("moyuan_robe", EquipmentSet.MOYUAN, QiElement.PURE, SlotRole.CHEST),
    MOYUAN_LEGGINGS("moyuan_leggings", EquipmentSet.MOYUAN, QiElement.PURE, SlotRole.LEGS),
    MOYUAN_BOOTS("moyuan_boots", EquipmentSet.MOYUAN, QiElement.PURE, SlotRole.FEET),
    /**
     * The ZHENGDAO pieces belong to EquipmentSet.QINGCEN. Set membership comes from this argument,
     * not from the id prefix.
     */
    ZHENGDAO_CROWN("zhengdao_crown", EquipmentSet.QINGCEN, QiElement.PURE, SlotRole.HEAD),
    ZHENGDAO_ROBE("zhengdao_robe", EquipmentSet.QINGCEN, QiElement.PURE, SlotRole.CHEST),
    ZHENGDAO_LEGGINGS("zhengdao_leggings", EquipmentSet.QINGCEN, QiElement.PURE, SlotRole.LEGS),
    ZHENGDAO_BOOTS("zhengdao_boots", EquipmentSet.QINGCEN, QiElement.PURE, SlotRole.FEET),
    YAOBAI_CROWN("yaobai_crown", EquipmentSet.YAOBAI, QiElement.PURE, SlotRole.HEAD),
    YAOBAI_ROBE("yaobai_robe", EquipmentSet.YAOBAI, QiElement.PURE, SlotRole.CHEST),
    YAOBAI_LEGGINGS("yaobai_leggings", EquipmentSet.YAOBAI, QiElement.PURE, SlotRole.LEGS),
    YAOBAI_BOOTS("yaobai_boots", EquipmentSet.YAOBAI, QiElement.PURE, SlotRole.FEET);

    /**
     * EquipmentSetService.isValidSource uses SlotRole to decide which SourceKind may supply a
     * piece. TREASURE is handled there, but no constant above uses it.
     */
    public enum SlotRole { ACCESSORY, TREASURE, WEAPON, HEAD, CHEST, LEGS, FEET }

    /**
     * Serves as the lookup key for byId and as the suffix of the translation key. In every
     * constant listed, it is the constant name in lower case.
     */
    private final String id;
    private final EquipmentSet set;
    /**
     * The resonance count in the service reads this value. It only acts on METAL, WOOD, WATER,
     * FIRE and EARTH, and no listed piece carries EARTH.
     */
    private final QiElement element;
    private final SlotRole slotRole;

    EquipmentSetPiece(String id, EquipmentSet set, QiElement element, SlotRole slotRole) {
        this.id = id;
        this.set = set;
        this.element = element;
        this.slotRole = slotRole;
    }

    public String id() { return id; }
    public EquipmentSet set() { return set; }
    /**
     * This is the piece's own element, which hasElementalResonance counts. firstElementSource
     * instead matches SetEquipment.resonanceElement() on the item.
     */
    public QiElement element() { return element; }
    public SlotRole slotRole() { return slotRole; }
    /**
     * The translation key is "item.teldavo_cultivation." followed by the id, for example
     * "item.teldavo_cultivation.lihuo_cap".
     */
    public Component displayName() { return Component.m_237115_("item.teldavo_cultivation." + id); }

    /**
     * Scans values() in order with a case-sensitive String.equals and returns the first match. A
     * null id, an unknown id, or an id longer than 48 characters gives null. The cap rejects no
     * listed id, since the longest, origin_returning_robe, has 21 characters.
     */
    public static EquipmentSetPiece byId(String id) {
        // Oversized strings are rejected before any comparison runs.
        if (id == null || id.length() > 48) return null;
        for (EquipmentSetPiece value : values()) if (value.id.equals(id)) return value;
        return null;
    }
}
