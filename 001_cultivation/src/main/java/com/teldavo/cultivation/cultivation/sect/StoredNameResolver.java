/*
 * Turns stored name strings into display components, sending localized sect-name tokens to
 * SectNameGenerator and every other string to CultivatorNames.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.CultivatorNames;

import net.minecraft.network.chat.MutableComponent;

/**
 * Resolves stored sect-name tokens and stored cultivator names into display components.
 */
public final class StoredNameResolver {
    private StoredNameResolver() {}

    public static MutableComponent display(String name) {
        if (SectNameGenerator.isLocalizedToken(name)) {
            return SectNameGenerator.display(name);
        }
        return CultivatorNames.displayStored(name);
    }

    public static Object[] displayArguments(Object... arguments) {
        if (arguments == null || arguments.length == 0) return new Object[0];
        // Works on a copy, so the caller's array is left untouched. Only String entries are
        // resolved; other arguments pass through unchanged.
        Object[] resolved = arguments.clone();
        for (int i = 0; i < resolved.length; i++) {
            if (resolved[i] instanceof String stored) {
                resolved[i] = display(stored);
            }
        }
        return resolved;
    }
}
