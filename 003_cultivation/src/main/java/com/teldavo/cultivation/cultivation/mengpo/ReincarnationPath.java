/*
 * Six reincarnation paths, each with a string id used for lookup and to build translation keys.
 * ASURA is the only path reported as unavailable.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import net.minecraft.network.chat.Component;

public enum ReincarnationPath {
    HEAVEN("heaven"),
    HUMAN("human"),
    ASURA("asura"),
    ANIMAL("animal"),
    HUNGRY_GHOST("hungry_ghost"),
    HELL("hell");
    private final String id;
    ReincarnationPath(String id) { this.id = id; }
    public String id() { return id; }
    public boolean available() { return this != ASURA; }
    public Component displayName() { return Component.m_237115_("mengpo.path." + id); }
    public Component description() { return Component.m_237115_("mengpo.path." + id + ".description"); }
    /**
     * Linear scan by exact id. An unknown id, or null, returns null rather than throwing.
     */
    public static ReincarnationPath byId(String id) {
        for (ReincarnationPath path : values()) if (path.id.equals(id)) return path;
        return null;
    }
}
