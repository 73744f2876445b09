/*
 * Remaps item IDs that saved worlds hold under this mod's namespace but the game can no longer
 * resolve. On each missing-mappings event the handler walks this namespace's item mappings and
 * asks replacementFor for a successor item. It remaps only the IDs it knows and leaves the rest
 * untouched.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.MissingMappingsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 单项物品 ID 重命名时，允许旧世界自动重映射。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LegacyItemMappingHandler {

    private LegacyItemMappingHandler() {}

    @SubscribeEvent
    public static void onMissingMappings(final MissingMappingsEvent event) {
        // Filtering by registry key and namespace means other mods' missing items never reach
        // replacementFor.
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(Registries.f_256913_, "teldavo_cultivation")) {
            final Item replacement = replacementFor(mapping.getKey());
            if (replacement != null) {
                mapping.remap(replacement);
            }
        }
    }

    /** 旧ID -> 新物品实例。未知/非本命名空间返回 null。 */
    @Nullable
    public static Item replacementFor(final ResourceLocation oldId) {
        // A null ID or one whose m_135827_() is not this mod's namespace yields null, which the
        // caller treats as no replacement.
        if (oldId == null || !"teldavo_cultivation".equals(oldId.m_135827_())) {
            return null;
        }
        return switch (oldId.m_135815_()) {
            case "raw_xuan_iron" -> ModItems.XUAN_IRON_ORE.get();
            case "raw_cold_iron" -> ModItems.COLD_IRON_ORE.get();
            case "raw_red_copper" -> ModItems.RED_COPPER_ORE.get();
            // The old fragment ID maps to the single demon core entry keyed by
            // Realm.FOUNDATION_BUILDING.
            case "demon_core_fragment" -> ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get();
            default -> null;
        };
    }
}
