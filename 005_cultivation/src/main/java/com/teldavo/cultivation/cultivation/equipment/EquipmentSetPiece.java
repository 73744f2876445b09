/*
 * Defines a fixed catalogue of equipment pieces, each binding a lowercase string id to the set it
 * belongs to, its Qi element and the slot role it fills. The id serves two purposes: it is the
 * lookup key for byId and the suffix of the translation key built by displayName. All four values
 * are set once in the constructor and exposed only through read-only accessors, so a piece's data
 * does not change at runtime.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.QiElement;

import net.minecraft.network.chat.Component;

/**
 * Catalogue of set pieces, each with its set, element and slot role.
 */
public enum EquipmentSetPiece {
    /**
     * The Peerless and Spirit Seizing pieces are all accessories, and the two pieces in each of
     * those sets carry different elements.
     */
    IMPERMANENCE_RING("impermanence_ring", EquipmentSet.PEERLESS, QiElement.WATER, SlotRole.ACCESSORY),
    TWIN_JADE("twin_jade", EquipmentSet.PEERLESS, QiElement.FIRE, SlotRole.ACCESSORY),
    SOUL_SEIZING_BELL("soul_seizing_bell", EquipmentSet.SPIRIT_SEIZING, QiElement.METAL, SlotRole.ACCESSORY),
    HEARTLINK_PENDANT("heartlink_pendant", EquipmentSet.SPIRIT_SEIZING, QiElement.WOOD, SlotRole.ACCESSORY),
    GUIYUAN_CAP("guiyuan_cap", EquipmentSet.ORIGIN_RETURNING, QiElement.WOOD, SlotRole.HEAD),
    ORIGIN_RETURNING_ROBE("origin_returning_robe", EquipmentSet.ORIGIN_RETURNING, QiElement.WOOD, SlotRole.CHEST),
    GUIYUAN_LEGGINGS("guiyuan_leggings", EquipmentSet.ORIGIN_RETURNING, QiElement.WOOD, SlotRole.LEGS),
    VITAL_QI_BOOTS("vital_qi_boots", EquipmentSet.ORIGIN_RETURNING, QiElement.WOOD, SlotRole.FEET),
    /**
     * FOUR_SYMBOLS has eight pieces: two HEAD, two CHEST, two FEET, one LEGS and one WEAPON, with
     * elements that vary from piece to piece. Code that groups pieces by set therefore cannot
     * assume one piece per slot or one element per set.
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
     * From here on, each set has exactly four pieces, one each for HEAD, CHEST, LEGS and FEET, and
     * all four share a single element.
     */
    LIHUO_CAP("lihuo_cap", EquipmentSet.LIHUO, QiElement.FIRE, SlotRole.HEAD),
    LIHUO_ROBE("lihuo_robe", EquipmentSet.LIHUO, QiElement.FIRE, SlotRole.CHEST),
    LIHUO_LEGGINGS("lihuo_leggings", EquipmentSet.LIHUO, QiElement.FIRE, SlotRole.LEGS),
    LIHUO_BOOTS("lihuo_boots", EquipmentSet.LIHUO, QiElement.FIRE, SlotRole.FEET),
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
    LINGYUN_BOOTS("lingyun_boots", EquipmentSet.LINGYUN, QiElement.METAL, SlotRole.FEET);

    /**
     * The roles a piece can fill. In this catalogue, ACCESSORY is used only by the Peerless and
     * Spirit Seizing pieces, and WEAPON only by AZURE_DRAGON_BLADE.
     */
    public enum SlotRole { ACCESSORY, TREASURE, WEAPON, HEAD, CHEST, LEGS, FEET }

    /**
     * Lowercase snake-case key. It must stay unique across constants, because byId returns the
     * first equal match and displayName appends the id to the translation key.
     */
    private final String id;
    private final EquipmentSet set;
    private final QiElement element;
    private final SlotRole slotRole;

    /**
     * Runs once per constant when the enum class initialises. There is no validation, so whatever
     * is passed, including null, is stored unchanged.
     */
    EquipmentSetPiece(String id, EquipmentSet set, QiElement element, SlotRole slotRole) {
        this.id = id;
        this.set = set;
        this.element = element;
        this.slotRole = slotRole;
    }

    public String id() { return id; }
    public EquipmentSet set() { return set; }
    public QiElement element() { return element; }
    public SlotRole slotRole() { return slotRole; }

    /**
     * Builds the name from the key item.teldavo_cultivation.<id>. For example, LIHUO_CAP
     * resolves item.teldavo_cultivation.lihuo_cap.
     */
    public Component displayName() {
        return Component.m_237115_("item.teldavo_cultivation." + id);
    }

    /**
     * Resolves a piece from its id by exact, case-sensitive comparison. For example, "lihuo_cap"
     * returns LIHUO_CAP, while "LIHUO_CAP" or an unknown id returns null, so callers must
     * null-check the result.
     */
    public static EquipmentSetPiece byId(String id) {
        // The length cap rejects oversized input before any scan. The longest id here,
        // "origin_returning_robe", is 21 characters, so the cap never excludes a real piece.
        if (id == null || id.length() > 48) return null;
        // This is a linear scan over values(), which allocates a new array on every call; the cost
        // is fine for around fifty constants.
        for (EquipmentSetPiece piece : values()) if (piece.id.equals(id)) return piece;
        return null;
    }
}
