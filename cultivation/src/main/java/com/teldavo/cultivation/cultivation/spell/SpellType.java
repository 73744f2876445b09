package com.teldavo.cultivation.cultivation.spell;

import java.util.Locale;

import net.minecraft.network.chat.Component;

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

    public Component displayName() {
        return Component.m_237115_("spell_type.teldavo_cultivation." + id);
    }
}
