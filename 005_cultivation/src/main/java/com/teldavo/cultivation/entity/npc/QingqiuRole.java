/*
 * Roles of Qingqiu residents, with decoding by id, a special-model check and a translated title.
 */
package com.teldavo.cultivation.entity.npc;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Role of a Qingqiu settlement resident. */
public enum QingqiuRole {
    NONE,
    RESIDENT,
    ELDER,
    GUARD,
    MERCHANT,
    MISTRESS,
    DAUGHTER,
    WAREHOUSE_ELDER;

    /**
     * Ids are ordinals, so the order of the constants must stay fixed; an out-of-range id gives
     * NONE.
     */
    public static QingqiuRole decode(int id) {
        return id >= 0 && id < values().length ? values()[id] : NONE;
    }

    public boolean specialModel() {
        return this == MISTRESS || this == DAUGHTER;
    }

    public Component title() {
        return Component.m_237115_(
                "npc_role.teldavo_cultivation.qingqiu_" + name().toLowerCase(Locale.ROOT));
    }
}
