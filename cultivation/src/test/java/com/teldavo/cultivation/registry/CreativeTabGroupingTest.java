/*
 * Checks CreativeTabGrouping.keepTogether on a list of tabs. The mod's tabs are pulled together,
 * in their own order, at the index where the first of them stood, and other tabs keep their order
 * around them. An unmodifiable list, and a list holding none of the mod's tabs, come back
 * unchanged.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import org.junit.jupiter.api.Test;

class CreativeTabGroupingTest {
    /**
     * Fails with the id as the message when the registry holds no such tab.
     */
    private static CreativeModeTab tab(String namespace, String path) {
        CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(new ResourceLocation(namespace, path));
        assertNotNull(tab, namespace + ":" + path);
        return tab;
    }

    @Test
    void theModsTabsAreGatheredInTheirOrderWhereTheFirstOfThemStood() {
        TestHost.get();
        // Built outside the registry, so they belong to neither of the mod's namespaces.
        CreativeModeTab a = CreativeModeTab.builder().m_257941_(Component.m_237113_("a")).m_257652_();
        CreativeModeTab b = CreativeModeTab.builder().m_257941_(Component.m_237113_("b")).m_257652_();
        CreativeModeTab main = tab("teldavo_cultivation", "main"), spells = tab("teldavo_cultivation", "spells");
        CreativeModeTab lingjie = tab("teldavo_lingjie", "lingjie");
        // main, spells and lingjie stand at indexes 4, 2 and 1. The first of them is at index 1,
        // so they fill indexes 1 to 3 as main, spells, lingjie, and b moves to 4.
        ArrayList<CreativeModeTab> sorted = new ArrayList<>(List.of(a, lingjie, spells, b, main));
        CreativeTabGrouping.keepTogether(sorted);
        assertEquals(List.of(a, main, spells, lingjie, b), sorted);

        List<CreativeModeTab> fixed = List.of(a, spells, b, main);
        CreativeTabGrouping.keepTogether(fixed); // a list it may not rewrite is kept as it is, with no error
        assertEquals(List.of(a, spells, b, main), fixed);
        ArrayList<CreativeModeTab> others = new ArrayList<>(List.of(b, a));
        CreativeTabGrouping.keepTogether(others);
        assertEquals(List.of(b, a), others);
    }
}
