/*
 * Redirects item ids that no longer exist in the teldavo_cultivation namespace to current items
 * when Forge reports missing mappings on load. onMissingMappings walks each reported mapping and
 * asks replacementFor for a target. replacementFor is public and pure, so other code can resolve
 * an old id the same way.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.MissingMappingsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 将旧版 ID 显式指定给新的具体物品。错误或缺失的数据不会改变映射。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LegacyItemMappingHandler {

    private LegacyItemMappingHandler() {
    }

    @SubscribeEvent
    public static void onMissingMappings(MissingMappingsEvent event) {
        // Only missing items in the teldavo_cultivation namespace are checked. Ids without a
        // replacement are left untouched.
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(Registries.f_256913_, "teldavo_cultivation")) {
            // Resolving happens per mapping, so the registry objects are fetched only while the
            // event runs.
            Item replacement = replacementFor(mapping.getKey());
            if (replacement != null) {
                mapping.remap(replacement);
            }
        }
    }

    @Nullable
    public static Item replacementFor(ResourceLocation oldId) {
        // A null id, or an id from another namespace, never gets a replacement.
        if (oldId == null || !"teldavo_cultivation".equals(oldId.m_135827_())) {
            return null;
        }
        // Matching is on the path alone. For example, "raw_cold_iron" resolves to COLD_IRON_ORE,
        // and both hantian spell book ids collapse onto the single HANTIAN_MODE book.
        return switch (oldId.m_135815_()) {
            case "spell_book_hantian_punch", "spell_book_hantian_guard" ->
                    ModItems.SPELL_BOOKS_EXTRA.get(Spell.HANTIAN_MODE).get();
            case "raw_xuan_iron" -> ModItems.XUAN_IRON_ORE.get();
            case "raw_cold_iron" -> ModItems.COLD_IRON_ORE.get();
            case "raw_red_copper" -> ModItems.RED_COPPER_ORE.get();
            // The old fragment item becomes the demon core of the FOUNDATION_BUILDING realm.
            case "demon_core_fragment" ->
                    ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get();
            // Unknown paths yield null, which leaves the mapping untouched.
            default -> null;
        };
    }
}
