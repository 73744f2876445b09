package com.teldavo.cultivation.cultivation.spell;

import java.util.Locale;

/**
 * Whether a spell is cast (ACTIVE) or toggled on as a standing effect (PASSIVE); keys
 * "spell_type.teldavo_cultivation.&lt;id&gt;".
 */
public enum SpellType {
    ACTIVE,
    PASSIVE;

    private final String id = name().toLowerCase(Locale.ROOT);

    public String id() {
        return id;
    }
}
