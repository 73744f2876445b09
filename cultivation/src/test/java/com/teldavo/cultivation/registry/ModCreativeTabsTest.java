/*
 * Walks the display items of each of the mod's twelve tabs and records, for every untagged item,
 * the path of the tab it appears in. The test fails when an item turns up in a second tab. It then
 * spot-checks the home tab of three items and checks that the spells tab is not empty.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

class ModCreativeTabsTest {
    @Test
    void everyListedItemStandsInExactlyOneOfTheModsTabs() {
        TestHost.get();
        List<RegistryObject<CreativeModeTab>> tabs = List.of(ModCreativeTabs.MAIN_TAB, ModCreativeTabs.TECHNIQUES, ModCreativeTabs.SPELLS,
                ModCreativeTabs.ARMOR, ModCreativeTabs.TREASURES, ModCreativeTabs.ACCESSORIES, ModCreativeTabs.PILLS, ModCreativeTabs.BLOCKS,
                ModCreativeTabs.MATERIALS, ModCreativeTabs.TOKENS, ModCreativeTabs.TALISMANS, ModCreativeTabs.DEVELOPMENT);
        Map<Item, String> home = new HashMap<>();
        for (RegistryObject<CreativeModeTab> tab : tabs) {
            for (ItemStack stack : tab.get().displayItems()) {
                if (stack.m_41782_()) continue; // graded variants of one item share its tab
                // put returns the tab path recorded before, or null on an item's first appearance.
                // An item listed twice in the same tab passes because the paths match.
                String previous = home.put(stack.m_41720_(), tab.getId().m_135815_());
                assertTrue(previous == null || previous.equals(tab.getId().m_135815_()),
                        stack.m_41720_() + " is listed in " + previous + " and " + tab.getId().m_135815_());
            }
        }
        // Homes are compared by the tab id's path alone, such as "pills".
        assertEquals("pills", home.get(ModItems.QI_GATHERING_PILL.get()));
        assertEquals("blocks", home.get(ModItems.CUSHION.get()));
        assertEquals("tokens", home.get(ModItems.SECT_TOKEN.get()));
        assertFalse(ModCreativeTabs.SPELLS.get().displayItems().isEmpty());
    }
}
