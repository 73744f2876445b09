/*
 * Registers the mod's global loot modifier codecs in Forge's loot-modifier-serializer registry
 * under the mod's namespace. A modifier file's type resolves to whichever of the four codecs
 * carries that name. None of them exists until register has hooked the deferred register to the
 * mod bus.
 */
package com.teldavo.cultivation.registry;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.loot.JiangshiGuideLoot;
import com.teldavo.cultivation.loot.RareBeastGoodsModifier;
import com.teldavo.cultivation.loot.WorldNaturalLootModifier;
import com.teldavo.cultivation.worldgen.LootrCultivationLootModifier;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The readers of the mod's global loot modifiers, named as the modifier files' "type" ("teldavo_cultivation:rare_beast_goods", ...). */
public final class ModLootModifiers {
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIER_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, TeldavoCultivationMod.MODID);

    /**
     * Each CODEC field is handed over as the supplier itself, so it is asked for its codec only
     * when the registry event runs. The registry name must match the part after the colon in a
     * modifier file's type.
     */
    public static final RegistryObject<Codec<RareBeastGoodsModifier>> RARE_BEAST_GOODS =
            LOOT_MODIFIER_SERIALIZERS.register("rare_beast_goods", RareBeastGoodsModifier.CODEC);
    public static final RegistryObject<Codec<WorldNaturalLootModifier>> WORLD_NATURAL_LOOT =
            LOOT_MODIFIER_SERIALIZERS.register("world_natural_loot", WorldNaturalLootModifier.CODEC);
    public static final RegistryObject<Codec<LootrCultivationLootModifier>> LOOTR_CULTIVATION_LOOT =
            LOOT_MODIFIER_SERIALIZERS.register("lootr_cultivation_loot", LootrCultivationLootModifier.CODEC);
    public static final RegistryObject<Codec<JiangshiGuideLoot>> JIANGSHI_GUIDE_LOOT =
            LOOT_MODIFIER_SERIALIZERS.register("jiangshi_guide_loot", JiangshiGuideLoot.CODEC);

    private ModLootModifiers() {
    }

    /**
     * Attaches the deferred entries to the mod bus. Until their registry event has run, get() on
     * any of these fields fails.
     */
    public static void register(IEventBus modBus) {
        LOOT_MODIFIER_SERIALIZERS.register(modBus);
    }
}
