/*
 * Marks an item as a piece of an equipment set; the set and the resonance element both come from
 * setPiece, so implementers supply only the piece and the tier.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;

/** Equipment that belongs to an equipment set piece. */
public interface SetEquipment {
    EquipmentSetPiece setPiece();

    com.teldavo.cultivation.cultivation.ItemTier equipmentTier();

    default EquipmentSet equipmentSet() { return setPiece().set(); }

    default QiElement resonanceElement() { return setPiece().element(); }
}
