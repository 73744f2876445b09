package com.teldavo.cultivation.cultivation.realm;

import net.minecraft.network.chat.Component;

/**
 * The four minor stages inside a major realm, declared in rising order (callers compare
 * ordinals and index {@code values()[0..3]}). The id is the lower-case name, the form written
 * to NBT ("forcedSubStageId", "subStageId") and used in "sub_stage.teldavo_cultivation.*" keys.
 */
public enum SubStage {
    EARLY,
    MIDDLE,
    LATE,
    PEAK;

    private final String id = name().toLowerCase(java.util.Locale.ROOT);

    public String id() {
        return id;
    }

    public Component displayName() {
        return Component.m_237115_("sub_stage.teldavo_cultivation." + id);
    }

    public boolean isPeak() {
        return this == PEAK;
    }

    /** The next stage; PEAK is the last and stays PEAK. */
    public SubStage next() {
        return this == PEAK ? PEAK : values()[ordinal() + 1];
    }

    /** The previous stage; EARLY is the first and stays EARLY. */
    public SubStage prev() {
        return this == EARLY ? EARLY : values()[ordinal() - 1];
    }

    /** An unknown or null id falls back to EARLY, as Realm.byId falls back to MORTAL. */
    public static SubStage byId(String id) {
        for (SubStage stage : values()) {
            if (stage.id.equals(id)) return stage;
        }
        return EARLY;
    }
}
