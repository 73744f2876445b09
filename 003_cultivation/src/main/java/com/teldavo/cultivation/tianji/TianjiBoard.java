/*
 * Lists the Tianji leaderboards with their string ids, translation-key titles, and two groupings
 * that depend on declaration order.
 */
package com.teldavo.cultivation.tianji;

import net.minecraft.network.chat.Component;

public enum TianjiBoard {
    SUMMIT("summit"), DRAGON("dragon"), PRODIGY("prodigy"), HUMAN("human"),
    HALF_DEMON("half_demon"), DEMON("demon"), ALCHEMY("alchemy"),
    REFINING("refining"), ARMAMENT("armament"), FACTION("faction"),
    IMMORTAL_SECT("immortal_sect"), OTHER_BLOOD("other_blood"),
    DEMON_COURT("demon_court");

    private final String id;

    TianjiBoard(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Component title() {
        return Component.m_237115_("tianji.board." + id);
    }

    /**
     * True for FACTION and the three boards declared after it, so any new faction board must be
     * added at the end.
     */
    public boolean faction() {
        return ordinal() >= FACTION.ordinal();
    }

    /**
     * True for the six boards from SUMMIT through DEMON.
     */
    public boolean strength() {
        return ordinal() <= DEMON.ordinal();
    }

    /**
     * Looks each board up in turn by id; an unknown or null id returns null.
     */
    public static TianjiBoard find(String id) {
        for (TianjiBoard board : values()) {
            if (board.id.equals(id)) {
                return board;
            }
        }
        return null;
    }
}
