package com.teldavo.cultivation.cultivation.sect;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * 宗门职位，从无到老祖。
 *
 * <p>{@link #rank()} 越大越尊：晋升阶梯为 SERVANT → GUARD_DISCIPLE → OUTER_DISCIPLE → INNER_DISCIPLE →
 * DIRECT_DISCIPLE → ELDER → GRAND_ELDER（见 {@link SectGovernance#LADDER}），之上是掌门 MASTER 与老祖
 * ANCESTOR。{@link #id()} 是小写名，存入 NBT 的 "Role" 键；显示名来自
 * {@code sect.teldavo_cultivation.role.<id>}。共十个职位，新增职位须改动依赖此数目的规则。</p>
 */
public enum SectRole {
    NONE,
    SERVANT,
    GUARD_DISCIPLE,
    OUTER_DISCIPLE,
    INNER_DISCIPLE,
    DIRECT_DISCIPLE,
    ELDER,
    GRAND_ELDER,
    MASTER,
    ANCESTOR;

    /** NBT 与语言键使用的小写 id。 */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** 尊卑次序：NONE 为 0，ANCESTOR 最高。 */
    public int rank() {
        return ordinal();
    }

    /** 本职位是否不低于 other。 */
    public boolean sameOrHigherThan(SectRole other) {
        return other == null || rank() >= other.rank();
    }

    public Component displayName() {
        return Component.m_237115_("sect.teldavo_cultivation.role." + id());
    }

    /** 身份显示：职位与宗门名，例如“外门弟子 · 某宗”。 */
    public Component identity(String sectName) {
        return Component.m_237110_("screen.teldavo_cultivation.attr.id.identity_with_sect",
                displayName(), SectNameGenerator.display(sectName == null ? "" : sectName));
    }

    /** 按 id（或枚举名，大小写不计）查找；null、空串或未知 id 为 NONE。 */
    public static SectRole byId(String id) {
        if (id == null || id.isEmpty()) {
            return NONE;
        }
        for (SectRole role : values()) {
            if (role.id().equalsIgnoreCase(id)) {
                return role;
            }
        }
        return NONE;
    }
}
