/*
 * Lists the beast bloodlines, each pairing a unique id, a gift id and a BloodlineProfile of five
 * integers, a qi element and a mechanic id. byId maps a stored id string back to a constant, and
 * the translation keys for names and descriptions are built from id and giftId. The Qingqiu fox
 * derives its displayed name and stats from the tail count QingqiuFoxRules gives for a realm.
 * initialValues selects the subset a beast may start with.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public enum BeastLineage {
    /**
     * Constructor arguments are id, gift id and profile; several constants share identical
     * profiles and gift ids and differ only in their id.
     */
    XUAN_WU("xuan_wu", "xuan_armor",
            new BloodlineProfile(12, 2, -2, 2, 4, QiElement.WATER, "xuan_armor_reflect")),
    XUAN_TING("xuan_ting", "thunder_jade",
            new BloodlineProfile(4, 8, 3, 5, 2, QiElement.LIGHTNING, "thunder_mark")),
    SHUANG_YA("shuang_ya", "frost_fang",
            new BloodlineProfile(2, 5, 8, 2, 2, QiElement.ICE, "frost_pack")),
    TAI_BEI("tai_bei", "moss_jade",
            new BloodlineProfile(6, 2, 2, 4, 6, QiElement.WOOD, "moss_regen")),
    JIN_YU("jin_yu", "ember_plume",
            new BloodlineProfile(3, 4, 7, 8, 3, QiElement.FIRE, "ember_wings")),
    XUAN_YUAN("xuan_yuan", "mountain_back",
            new BloodlineProfile(10, 5, -2, 4, 6, QiElement.WATER, "abyss_tide")),
    JIAO_REN("jiao_ren", "canglan_scale",
            new BloodlineProfile(4, 2, 8, 6, 5, QiElement.WATER, "canglan_tide")),
    QINGXIAO_YULIN("qingxiao_yulin", "qingxiao_swift",
            new BloodlineProfile(5, 6, 10, 3, 4, QiElement.PURE, "tayun_stride")),
    QINGQIU_FOX("qingqiu_fox", "fox_tail_guard",
            new BloodlineProfile(2, 2, 5, 4, 3, QiElement.FIRE, "fox_tail_guard")),
    HUANGSHULANG("huangshulang", "weasel_petition",
            new BloodlineProfile(2, 2, 5, 4, 3, QiElement.PURE, "weasel_petition")),
    MAOYAO("maoyao", "cat_nine_lives",
            new BloodlineProfile(0, 0, 10, 0, 0, QiElement.FIRE, "cat_nine_lives")),
    SHIYUAN_GUYAN("shiyuan_guyan", "abyss_hunger",
            new BloodlineProfile(8, 4, -2, 6, 4, QiElement.PURE, "abyss_hunger")),
    TAOTIE("taotie", "taotie_devour",
            new BloodlineProfile(8, 6, 3, 0, 2, QiElement.PURE, "taotie_devour")),
    TAOTIE_KING("taotie_king", "taotie_sovereign",
            new BloodlineProfile(8, 6, 3, 0, 2, QiElement.PURE, "taotie_sovereign")),
    /**
     * The ten Mowu forms share the "mowu" gift and mechanic, so their gift name and description
     * texts are shared while bloodline names follow each id.
     */
    MOWU_NIE_NANG_RUSHOU("nie_nang_rushou", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_JIE_LIEZHUA("jie_liezhua", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_YANYI_LIAOMO("yanyi_liaomo", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_FUE_JITAI("fue_jitai", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_SHIXUE_HUANCHONG("shixue_huanchong", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_YUANHAI_JUMO("yuanhai_jumo", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_XUGUAN_YANMU("xuguan_yanmu", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_MINGZHONG_FUHAI("mingzhong_fuhai", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_LIEJI_FUYUE("lieji_fuyue", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    MOWU_CHUILU_CHAOYAN("chuilu_chaoyan", "mowu",
            new BloodlineProfile(3, 3, 0, 0, 1, QiElement.PURE, "mowu")),
    /**
     * Translation keys follow the id string, not the constant name, so JIANGSHI_LV reads its texts
     * under "qing_jiangshi".
     */
    JIANGSHI_ZI("zi_jiangshi", "jiangshi", new BloodlineProfile(2, 2, 0, 0, 1, QiElement.PURE, "jiangshi")),
    JIANGSHI_BAI("bai_jiangshi", "jiangshi", new BloodlineProfile(2, 2, 0, 0, 1, QiElement.PURE, "jiangshi")),
    JIANGSHI_LV("qing_jiangshi", "jiangshi", new BloodlineProfile(2, 2, 0, 0, 1, QiElement.PURE, "jiangshi")),
    JIANGSHI_MAO("mao_jiangshi", "jiangshi", new BloodlineProfile(2, 2, 0, 0, 1, QiElement.PURE, "jiangshi")),
    JIANGSHI_FEI("fei_jiangshi", "jiangshi", new BloodlineProfile(2, 2, 0, 0, 1, QiElement.PURE, "jiangshi")),
    JIANGSHI_YOU("you_shi", "jiangshi", new BloodlineProfile(2, 2, 0, 0, 1, QiElement.PURE, "jiangshi")),
    JIANGSHI_FU("fu_shi", "jiangshi", new BloodlineProfile(2, 2, 0, 0, 1, QiElement.PURE, "jiangshi")),
    JIANGSHI_BU("bu_hua_gu", "jiangshi", new BloodlineProfile(2, 2, 0, 0, 1, QiElement.PURE, "jiangshi")),
    BAISHE("baishe", "baishe_tide",
            new BloodlineProfile(5, 4, 5, 8, 5, QiElement.WATER, "baishe_tide")),
    QINGLONG("qinglong", "qinglong_dragon_origin",
            new BloodlineProfile(10, 8, 8, 14, 12, QiElement.WATER, "qinglong_dragon_origin"));

    private final String id;
    private final String giftId;
    private final BloodlineProfile profile;

    /** Lineages a beast may start with; the king and the later Jiangshi and Mowu forms are excluded. */
    public static BeastLineage[] initialValues() {
        // Builds a new array on each call in declaration order; from the Jiangshi and Mowu
        // families only JIANGSHI_ZI and MOWU_NIE_NANG_RUSHOU pass, and TAOTIE_KING is always left
        // out.
        return Arrays.stream(values())
                .filter(value -> value != TAOTIE_KING
                        && (!JiangshiRules.family(value) || value == JIANGSHI_ZI)
                        && (!MowuRules.family(value) || value == MOWU_NIE_NANG_RUSHOU))
                .toArray(BeastLineage[]::new);
    }

    BeastLineage(String id, String giftId, BloodlineProfile profile) {
        this.id = id;
        this.giftId = giftId;
        this.profile = profile;
    }

    public String id() {
        return id;
    }

    public String giftId() {
        return giftId;
    }

    public QiElement element() {
        return profile.element();
    }

    public String mechanicId() {
        return profile.mechanicId();
    }

    public BloodlineProfile profile() {
        return profile;
    }

    @Nullable
    public static BeastLineage byId(String id) {
        // Null and empty strings return null at once; otherwise a linear scan runs, and since
        // every id is distinct the first match is the only one.
        if (id == null || id.isEmpty()) return null;
        for (BeastLineage lineage : values()) {
            if (lineage.id.equals(id)) return lineage;
        }
        return null;
    }

    public Component bloodlineName() {
        // Built from id, so renaming an id breaks this translation just as it does the description
        // key.
        return Component.m_237115_("beast_lineage.teldavo_cultivation." + id);
    }

    /** Qingqiu fox names are graded by realm; other lineages use their plain name. */
    public Component bloodlineName(Realm realm) {
        // The graded name fills two arguments: the realm's name from QingqiuFoxRules and the
        // display name of the tier for that realm's tail count.
        if (this != QINGQIU_FOX) return bloodlineName();
        return Component.m_237110_("bloodline.teldavo_cultivation.qingqiu_fox.graded_name",
                new Object[]{QingqiuFoxRules.name(realm),
                        QingqiuFoxRules.tier(QingqiuFoxRules.tails(realm)).displayName()});
    }

    /** Qingqiu fox shows tail-based stats; other lineages keep their static description. */
    public Component description(Realm realm) {
        // Tail count is computed for every lineage but used only by the fox; with 3 tails the
        // arguments are round(3 * 0.05 * 100) = 15, 3 and 10 + 2 * 2.5 = 15.0.
        int tails = QingqiuFoxRules.tails(realm);
        return this == QINGQIU_FOX ? Component.m_237110_(
                "bloodline.teldavo_cultivation.qingqiu_fox.stats",
                new Object[]{(int) Math.round(tails * 0.05D * 100.0D), tails,
                        10.0F + (tails - 1) * 2.5F}) : Component.m_237115_(descKey());
    }

    public Component giftName() {
        return Component.m_237115_("beast_gift.teldavo_cultivation." + giftId);
    }

    public String descKey() {
        // Derived from id. For xuan_wu this gives "bloodline.teldavo_cultivation.xuan_wu.desc",
        // so renaming an id breaks its translations.
        return "bloodline.teldavo_cultivation." + id + ".desc";
    }

    /**
     * Same pattern as descKey with a ".mechanic" suffix, again tied to id.
     */
    public String mechanicKey() {
        return "bloodline.teldavo_cultivation." + id + ".mechanic";
    }

    /**
     * Keyed by giftId, so lineages sharing a gift such as "jiangshi" also share this description.
     */
    public Component giftDescription() {
        return Component.m_237115_("beast_gift.teldavo_cultivation." + giftId + ".desc");
    }
}
