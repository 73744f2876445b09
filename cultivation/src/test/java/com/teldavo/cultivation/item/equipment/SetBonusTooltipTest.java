/*
 * Checks that the bonus ladder for the Four Symbols set at mid tier, built without a local player,
 * has one line more than the set's maximum piece count.
 */
package com.teldavo.cultivation.item.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class SetBonusTooltipTest {
    @Test
    void fourSymbolsLadderWithoutALocalPlayerKeepsTheTableValue() {
        // The host is started only for its setup. The returned value is not used.
        TestHost.get();
        List<Component> tooltip = new ArrayList<>();
        SetBonusTooltip.appendBonusLadder(tooltip, EquipmentSet.FOUR_SYMBOLS, ItemTier.MID);
        // The expected size ties the ladder's length to the set's maximum pieces, so a set with
        // four pieces would give five lines.
        assertEquals(1 + EquipmentSet.FOUR_SYMBOLS.maximumPieces(), tooltip.size());
    }
}
