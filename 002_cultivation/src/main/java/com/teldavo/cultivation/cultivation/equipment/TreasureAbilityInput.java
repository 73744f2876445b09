/*
 * Names the two mouse inputs a treasure ability can be bound to.
 */
package com.teldavo.cultivation.cultivation.equipment;

public enum TreasureAbilityInput {
    RIGHT_CLICK,
    LEFT_CLICK
}
