/*
 * Registers two worldgen serializers for natural sect ore under the teldavo_cultivation namespace:
 * a placement modifier type whose codec decodes NaturalSectUndergroundFilter, and a biome modifier
 * serializer whose codec decodes SectOreBiomeModifier. Both deferred registers are private, so
 * register(bus) is the only way to attach them to the mod event bus, and until then both
 * RegistryObjects stay empty.
 */
package com.teldavo.cultivation.registry;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.worldgen.NaturalSectUndergroundFilter;
import com.teldavo.cultivation.worldgen.SectOreBiomeModifier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 仙门天然灵石 —— 洞穴特征放置 + biome modifier 序列器注册 */
public final class ModSectOreWorldgen {
    private ModSectOreWorldgen() {}

    private static final DeferredRegister<PlacementModifierType<?>> PLACEMENTS = DeferredRegister
            .create(Registries.f_256843_, "teldavo_cultivation");

    private static final DeferredRegister<Codec<? extends BiomeModifier>> MODIFIERS = DeferredRegister
            .create(ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "teldavo_cultivation");

    /**
     * The outer lambda is the deferred supplier, and the inner one implements
     * PlacementModifierType itself by returning the filter codec.
     */
    public static final RegistryObject<PlacementModifierType<NaturalSectUndergroundFilter>> NATURAL_SECT_UNDERGROUND =
            PLACEMENTS.register("natural_sect_underground",
                    () -> () -> NaturalSectUndergroundFilter.CODEC);

    public static final RegistryObject<Codec<SectOreBiomeModifier>> APPEND_SECT_ORES =
            MODIFIERS.register("append_sect_ores", () -> SectOreBiomeModifier.CODEC);

    public static void register(IEventBus bus) {
        PLACEMENTS.register(bus);
        MODIFIERS.register(bus);
    }
}
