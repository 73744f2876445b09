/*
 * Fixed set of beast bloodlines, each pairing a lineage id and a gift id with a BloodlineProfile
 * that holds the numbers, element and mechanic tag. The ids feed translation keys for names,
 * descriptions and gifts, and byId maps a stored id back to a constant. Only QINGQIU_FOX changes
 * its heading and description with the Realm, reading its tail count from QingqiuFoxRules.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The beast lineages, each with a blood gift, QiElement and mechanic tag.
 * All stat numbers live in BloodlineProfile; this enum is identity + display keys only.
 */
public enum BeastLineage {
    /**
     * Ids must stay distinct, since byId returns the first constant whose id matches.
     */
    XUAN_WU("xuan_wu", "xuan_armor", new BloodlineProfile(12, 2, -2, 2, 4, QiElement.WATER, "xuan_armor_reflect")),
    XUAN_TING("xuan_ting", "thunder_jade", new BloodlineProfile(4, 8, 3, 5, 2, QiElement.LIGHTNING, "thunder_mark")),
    SHUANG_YA("shuang_ya", "frost_fang", new BloodlineProfile(2, 5, 8, 2, 2, QiElement.ICE, "frost_pack")),
    TAI_BEI("tai_bei", "moss_jade", new BloodlineProfile(6, 2, 2, 4, 6, QiElement.WOOD, "moss_regen")),
    JIN_YU("jin_yu", "ember_plume", new BloodlineProfile(3, 4, 7, 8, 3, QiElement.FIRE, "ember_wings")),
    XUAN_YUAN("xuan_yuan", "mountain_back", new BloodlineProfile(10, 5, -2, 4, 6, QiElement.WATER, "abyss_tide")),
    JIAO_REN("jiao_ren", "canglan_scale", new BloodlineProfile(4, 2, 8, 6, 5, QiElement.WATER, "canglan_tide")),
    QINGXIAO_YULIN("qingxiao_yulin", "qingxiao_swift", new BloodlineProfile(5, 6, 10, 3, 4, QiElement.PURE, "tayun_stride")),
    /**
     * Gift id and mechanic tag are the same string here, and this is the one lineage whose name
     * and stat text depend on the realm.
     */
    QINGQIU_FOX("qingqiu_fox", "fox_tail_guard", new BloodlineProfile(2, 2, 5, 4, 3, QiElement.FIRE, "fox_tail_guard")),
    HUANGSHULANG("huangshulang", "weasel_petition", new BloodlineProfile(2, 2, 5, 4, 3, QiElement.PURE, "weasel_petition"));

    private final String id;
    private final String giftId;
    private final BloodlineProfile profile;

    BeastLineage(String id, String giftId, BloodlineProfile profile) {
        this.id = id;
        this.giftId = giftId;
        this.profile = profile;
    }

    public String id() { return id; }
    public String giftId() { return giftId; }
    /**
     * Element and mechanic tag are read through the profile rather than stored on the constant.
     */
    public QiElement element() { return profile.element(); }
    public String mechanicId() { return profile.mechanicId(); }
    public BloodlineProfile profile() { return profile; }

    @Nullable
    public static BeastLineage byId(String id) {
        // Null, empty and unknown ids all yield null, so callers must handle a missing lineage.
        if (id == null || id.isEmpty()) return null;
        for (BeastLineage b : values()) {
            if (b.id.equals(id)) return b;
        }
        return null;
    }

    public Component bloodlineName() {
        return Component.m_237115_("beast_lineage.teldavo_cultivation." + id);
    }

    /** Bloodline heading, tier name included for bloodlines that climb the grade ladder. */
    public Component bloodlineName(com.teldavo.cultivation.cultivation.realm.Realm realm) {
        // Every other lineage ignores the realm and returns the plain name.
        if (this == QINGQIU_FOX) {
            return Component.m_237110_("bloodline.teldavo_cultivation.qingqiu_fox.graded_name",
                    QingqiuFoxRules.name(realm), QingqiuFoxRules.tier(QingqiuFoxRules.tails(realm)).displayName());
        }
        return bloodlineName();
    }

    /**
     * Grade-aware heading detail. The fox's stats are computed from its tail count.
     */
    public Component description(com.teldavo.cultivation.cultivation.realm.Realm realm) {
        // Worked example: 3 tails give the arguments 30, 3 and 15.0, and 1 tail gives 10, 1 and
        // 10.0. Tails are computed for every lineage but used only by the fox.
        int tails = QingqiuFoxRules.tails(realm);
        return this == QINGQIU_FOX
                ? Component.m_237110_("bloodline.teldavo_cultivation.qingqiu_fox.stats",
                10 + 10 * (tails - 1), tails, 10.0F + 2.5F * (tails - 1))
                : Component.m_237115_(descKey());
    }

    public Component giftName() {
        return Component.m_237115_("beast_gift.teldavo_cultivation." + giftId);
    }

    public String descKey() {
        return "bloodline.teldavo_cultivation." + id + ".desc";
    }

    /**
     * Keyed by the lineage id, not the mechanic tag, so XUAN_WU builds its key from xuan_wu rather
     * than xuan_armor_reflect.
     */
    public String mechanicKey() {
        return "bloodline.teldavo_cultivation." + id + ".mechanic";
    }

    public Component giftDescription() {
        return Component.m_237115_("beast_gift.teldavo_cultivation." + giftId + ".desc");
    }
}
