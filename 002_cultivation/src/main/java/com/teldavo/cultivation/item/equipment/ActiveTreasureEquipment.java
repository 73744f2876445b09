/*
 * Extends treasure equipment with one required ability and an optional second one, and maps an
 * input to the matching ability.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityInput;

import org.jetbrains.annotations.Nullable;

/** Active treasure equipment with abilities bound to inputs. */
public interface ActiveTreasureEquipment extends TreasureEquipment {

    TreasureAbility activeAbility();

    /** Optional second ability bound to left click. */
    default @Nullable TreasureAbility leftClickAbility() { return null; }

    /**
     * RIGHT_CLICK maps to the active ability; any other non-null input maps to the left-click
     * ability, which is null by default.
     */
    default @Nullable TreasureAbility abilityFor(TreasureAbilityInput input) {
        if (input == null) return null;
        return input == TreasureAbilityInput.RIGHT_CLICK
                ? activeAbility() : leftClickAbility();
    }

    default boolean ownsAbility(TreasureAbility ability) {
        return ability != null && (activeAbility() == ability || leftClickAbility() == ability);
    }
}
