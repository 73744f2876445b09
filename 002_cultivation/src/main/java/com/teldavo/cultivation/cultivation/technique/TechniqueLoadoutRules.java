/*
 * Entry point for loadout math: maps a realm to a slot count and chains stacking, resonance and
 * destiny into one bonus.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Technique loadout rules: slot capacity per realm and the combined bonus of the active techniques.
 */
public final class TechniqueLoadoutRules {
    public static final int MAX_HUMAN_SLOTS = 9;

    private TechniqueLoadoutRules() {
    }

    /**
     * Slots grow with realm order: ordinal 0 gives 1 slot and ordinal 3 gives 4, while anything
     * from ordinal 8 up stays at 9. A null realm counts as MORTAL.
     */
    public static int humanCapacity(@Nullable Realm realm) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        return Math.min(MAX_HUMAN_SLOTS, safeRealm.ordinal() + 1);
    }

    /**
     * Order matters because caps apply only in the stacking step, so resonance and destiny bonuses
     * sit on top of them. A null list is treated as empty.
     */
    public static Technique.Bonus aggregate(List<Technique> active, @Nullable Technique mainTechnique) {
        List<Technique> safeActive = active == null ? List.of() : active;
        return MainTechniqueDestiny.apply(
                TechniqueResonance.apply(
                        TechniqueStackingRules.aggregateWithMain(safeActive, mainTechnique, MainTechniqueDestiny.MAIN_SLOT_SCALE),
                        safeActive),
                mainTechnique);
    }
}
