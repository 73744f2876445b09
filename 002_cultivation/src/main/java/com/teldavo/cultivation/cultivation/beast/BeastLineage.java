/*
 * Beast bloodline lineages, each pairing a lineage id with a gift id. The Component methods build
 * keys from those ids under beast_lineage.teldavo_cultivation and beast_gift.teldavo_cultivation,
 * and the gift description adds a .desc suffix.
 */
package com.teldavo.cultivation.cultivation.beast;

import net.minecraft.network.chat.Component;

public enum BeastLineage {
    XUAN_WU("xuan_wu", "xuan_armor");

    private final String id;
    private final String giftId;

    BeastLineage(String id, String giftId) {
        this.id = id;
        this.giftId = giftId;
    }

    public String id() {
        return id;
    }

    public String giftId() {
        return giftId;
    }

    public Component bloodlineName() {
        return Component.m_237115_("beast_lineage.teldavo_cultivation." + id);
    }

    public Component giftName() {
        return Component.m_237115_("beast_gift.teldavo_cultivation." + giftId);
    }

    public Component giftDescription() {
        return Component.m_237115_("beast_gift.teldavo_cultivation." + giftId + ".desc");
    }
}
