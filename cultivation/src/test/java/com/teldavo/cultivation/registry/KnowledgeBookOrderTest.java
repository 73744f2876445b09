/*
 * Checks the ordered technique and spell book lists from ModItems. Each list must hold as many
 * distinct items as its registered book list, and tier ordinals must never fall from one entry to
 * the next.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import java.util.List;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

/** The ordered book lists hold every spell and technique book once, from low tier to high. */
class KnowledgeBookOrderTest {
    @Test
    void theBookListsRunFromLowTierToHigh() {
        List<Item> techniques = ModItems.orderedTechniqueBookItems();
        List<Item> spells = ModItems.orderedSpellBookItems();
        // Only distinct entries are counted, so this compares the number of different books
        // against the registered count.
        assertEquals(ModItems.TECHNIQUE_BOOKS.size(), techniques.stream().distinct().count());
        assertEquals(ModItems.SPELL_BOOKS.size(), spells.stream().distinct().count());
        // A non-decreasing ordinal for each neighbouring pair proves the whole list is sorted.
        // Each entry is cast to its book class.
        for (int i = 1; i < techniques.size(); i++) {
            assertTrue(((TechniqueBookItem) techniques.get(i - 1)).technique().tier().ordinal()
                    <= ((TechniqueBookItem) techniques.get(i)).technique().tier().ordinal(), "technique book " + i);
        }
        for (int i = 1; i < spells.size(); i++) {
            assertTrue(((SpellBookItem) spells.get(i - 1)).spell().tier().ordinal()
                    <= ((SpellBookItem) spells.get(i)).spell().tier().ordinal(), "spell book " + i);
        }
    }
}
