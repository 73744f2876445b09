/*
 * Pins the percentage that YinluoSetEffects.percent returns for a set, a tier, a piece threshold
 * and a refinement value. The cases cover the caps on the top results, the fallback for a null
 * tier, the fallback for a NaN refinement, and the zero it gives outside its tables.
 */
package com.teldavo.cultivation.tianku;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import org.junit.jupiter.api.Test;

class YinluoSetEffectsTest {
    @Test
    void setBonusesFollowTheirPieceAndTierTablesUnderEachCap() {
        assertEquals(60.0, YinluoSetEffects.percent(EquipmentSet.TIANKU, ItemTier.HIGH, 4, 1.5), 1e-9);
        assertEquals(80.0, YinluoSetEffects.percent(EquipmentSet.TIANKU, ItemTier.IMMORTAL, 4, 2.0), 1e-9, "the elder's fourth bonus stops at 80");
        assertEquals(6.0, YinluoSetEffects.percent(EquipmentSet.YINLUO, ItemTier.IMMORTAL, 4, 2.5), 1e-9, "the disciple's fourth bonus stops at 6");
        assertEquals(3.0, YinluoSetEffects.percent(EquipmentSet.YINLUO, null, 1, 1.0), 1e-9, "no tier reads as low");
        assertEquals(3.0, YinluoSetEffects.percent(EquipmentSet.YINLUO, ItemTier.LOW, 1, Double.NaN), 1e-9, "a broken refinement counts as 1");
        // A negative refinement gives 0, not the low-tier figure of 3. A NaN refinement is handled
        // differently: it is read as 1 and gives 3.
        assertEquals(0.0, YinluoSetEffects.percent(EquipmentSet.YINLUO, ItemTier.LOW, 1, -2.0), 1e-9);
        assertEquals(0.0, YinluoSetEffects.percent(EquipmentSet.YINLUO, ItemTier.LOW, 5, 1.0), 1e-9, "there is no fifth threshold");
        assertEquals(0.0, YinluoSetEffects.percent(EquipmentSet.PEERLESS, ItemTier.LOW, 1, 1.0), 1e-9, "other sets have no share in it");
    }
}
