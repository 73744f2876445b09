/*
 * Lists the six reincarnation outcomes with string ids that drive translation keys and lookup, a
 * point cost for each, and the rule deciding whether a path can be chosen.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import net.minecraft.network.chat.Component;

/** The visible outcome selected by a reincarnation attempt. */
public enum ReincarnationPath {
    HEAVEN("heaven"),   HUMAN("human"),
    ASURA("asura"), ANIMAL("animal"),
    HUNGRY_GHOST("hungry_ghost"), HELL("hell");
    private final String id;
    ReincarnationPath(String id) { this.id = id; }
    public String id() { return id; }
    /**
     * HEAVEN costs 10, HUMAN and ANIMAL cost 1, and the other three are free.
     */
    public int pointCost() { return this==HEAVEN?10:(this==HUMAN||this==ANIMAL)?1:0; }
    public boolean canChoose(long available, long voluntaryCompleted) {
        // HEAVEN also needs at least 10 voluntary completions, so 12 points with 9 completions
        // fails. ASURA always fails because available() is false for it.
        return available()&&available>=pointCost()&&(this!=HEAVEN||voluntaryCompleted>=10L);
    }
    public boolean available() { return this!=ASURA; }
    public Component displayName() { return Component.m_237115_("mengpo.path."+id); }
    public Component description() { return Component.m_237115_("mengpo.path."+id+".description"); }
    public static ReincarnationPath byId(String id) {
        // Unknown or null-mismatched ids fall through and return null, which callers must handle.
        for (ReincarnationPath path : values()) if (path.id.equals(id)) return path;
        return null;
    }
}
