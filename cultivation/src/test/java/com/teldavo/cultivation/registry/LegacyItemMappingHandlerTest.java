/*
 * Posts a Forge missing-mappings event for the item registry with four old ids and checks which
 * ones the mod's handler remaps. raw_cold_iron goes to the cold iron ore and demon_core_fragment
 * to the foundation-building demon core. An unknown id in the mod's namespace, and the same path
 * under another namespace, stay unmapped. It also calls replacementFor directly: two old spell
 * book ids share one non-null replacement, and a null id gives null.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.Test;

class LegacyItemMappingHandlerTest {
    @Test
    void oldItemIdsAreRemappedToTheirReplacementsOnly() {
        TestHost.get();
        MissingMappingsEvent.Mapping<Item> ore = new MissingMappingsEvent.Mapping<>(new ResourceLocation("teldavo_cultivation", "raw_cold_iron"));
        MissingMappingsEvent.Mapping<Item> core = new MissingMappingsEvent.Mapping<>(new ResourceLocation("teldavo_cultivation", "demon_core_fragment"));
        MissingMappingsEvent.Mapping<Item> unknown = new MissingMappingsEvent.Mapping<>(new ResourceLocation("teldavo_cultivation", "no_such_old_item"));
        // The path matches the remapped ore, so only the namespace decides that this mapping is
        // left alone.
        MissingMappingsEvent.Mapping<Item> foreign = new MissingMappingsEvent.Mapping<>(new ResourceLocation("othermod", "raw_cold_iron"));
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(Registries.f_256913_, List.of(ore, core, unknown, foreign)));
        assertEquals(ModItems.COLD_IRON_ORE.get(), ore.target());
        assertEquals(ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get(), core.target());
        // A null target means the handler gave no remap for that mapping.
        assertNull(unknown.target());
        assertNull(foreign.target());
        assertNotNull(LegacyItemMappingHandler.replacementFor(new ResourceLocation("teldavo_cultivation", "spell_book_hantian_punch")));
        assertEquals(LegacyItemMappingHandler.replacementFor(new ResourceLocation("teldavo_cultivation", "spell_book_hantian_punch")),
                LegacyItemMappingHandler.replacementFor(new ResourceLocation("teldavo_cultivation", "spell_book_hantian_guard")));
        assertNull(LegacyItemMappingHandler.replacementFor(null));
    }
}
