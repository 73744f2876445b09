/*
 * Decides which leaderboard rows a viewer sees: all rows, only player rows or only non-player
 * rows. Each value can be looked up by its string id or by its ordinal.
 */
package com.teldavo.cultivation.tianji;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public enum TianjiAudience {
    ALL("all"), PLAYERS("players"), NPCS("npcs");
    private final String id;
    TianjiAudience(String id) { this.id = id; }
    public String id() { return id; }
    public Component title() { return Component.m_237115_("tianji.audience." + id); }
    /**
     * An unknown id falls back to ALL, but an out-of-range ordinal in fromWire yields null.
     */
    public static TianjiAudience fromId(String id) { return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(ALL); }
    public static TianjiAudience fromWire(int value) { return value >= 0 && value < values().length ? values()[value] : null; }
    public boolean includes(TianjiBoard board, CompoundTag row) {
        // Faction boards pass every audience. A row that lacks a byte Player flag passes only ALL,
        // so both PLAYERS and NPCS drop it.
        return this == ALL || board.faction() || row.m_128425_("Player", Tag.TAG_BYTE) && row.m_128471_("Player") == (this == PLAYERS);
    }
}
