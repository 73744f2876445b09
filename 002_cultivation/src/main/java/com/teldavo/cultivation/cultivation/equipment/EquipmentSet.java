/*
 * Lists equipment sets, each with a string id and a maximum piece count. The id builds the
 * set.teldavo_cultivation translation key and is what byId matches. byId rejects null and ids over
 * 32 characters, scans values() in declaration order, and returns null for unknown ids.
 */
package com.teldavo.cultivation.cultivation.equipment;

import net.minecraft.network.chat.Component;

public enum EquipmentSet {
    PEERLESS("peerless", 2),
    SPIRIT_SEIZING("spirit_seizing", 2),
    ORIGIN_RETURNING("origin_returning", 4),
    UNDYING("undying", 0),
    THREE_TALENTS("three_talents", 0),
    FOUR_SYMBOLS("four_symbols", 4),
    LIHUO("lihuo", 4),
    TAIXUAN("taixuan", 4),
    CANGMING("cangming", 4),
    SHIHUN("shihun", 4),
    TAISU("taisu", 4),
    XUESHA("xuesha", 4),
    MAOSHAN("maoshan", 4);

    private final String id;
    /**
     * UNDYING and THREE_TALENTS declare 0, and EquipmentSetPiece lists no pieces for either set.
     */
    private final int maximumPieces;

    EquipmentSet(String id, int maximumPieces) {
        this.id = id;
        this.maximumPieces = maximumPieces;
    }

    public String id() {
        return id;
    }

    public int maximumPieces() {
        return maximumPieces;
    }

    public Component displayName() {
        // The key is rebuilt from id on each call, so renaming an id also changes which
        // translation entry is shown.
        return Component.m_237115_("set.teldavo_cultivation." + id);
    }

    public static EquipmentSet byId(String id) {
        if (id == null || id.length() > 32) {
            return null;
        }
        for (EquipmentSet set : values()) {
            if (set.id.equals(id)) {
                return set;
            }
        }
        return null;
    }
}
