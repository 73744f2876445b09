/*
 * Lists the two ways an NPC trade can be paid, and decodes an integer wire value by matching each
 * constant's ordinal, returning null for anything else.
 */
package com.teldavo.cultivation.entity.npc;

import org.jetbrains.annotations.Nullable;

/** NPC 交易付款方式 — 物品或好感度。 */
public enum CultivatorTradePaymentMode {
    ITEM,
    FAVORABILITY;

    public static @Nullable CultivatorTradePaymentMode fromWire(int wire) {
        if (wire == ITEM.ordinal()) return ITEM;
        if (wire == FAVORABILITY.ordinal()) return FAVORABILITY;
        return null;
    }
}
