/*
 * Names the three cases a treasure left-click is told apart by.
 */
package com.teldavo.cultivation.cultivation.equipment;

public enum TreasureLeftClickContext {
    AIR,
    ENTITY,
    BLOCK_START
}
