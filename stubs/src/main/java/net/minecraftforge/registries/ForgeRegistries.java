// Stand-in for Forge's ForgeRegistries: the game registries that mods register into.
package net.minecraftforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

/**
 * Holds only thirteen game registries and two Forge registry keys, far fewer than Forge's class;
 * each registry comes from ForgeRegistry.of, so it is the same instance that a DeferredRegister
 * created with the same key uses.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.of(Registries.f_256840_);
    public static final IForgeRegistry<net.minecraft.world.item.Item> ITEMS = ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256913_);
    public static final IForgeRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES = ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256939_);
    public static final IForgeRegistry<net.minecraft.world.level.block.Block> BLOCKS = ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256747_);
    public static final IForgeRegistry<net.minecraft.world.effect.MobEffect> MOB_EFFECTS = ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256929_);
    public static final IForgeRegistry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPES = ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256890_);
    public static final IForgeRegistry<net.minecraft.world.inventory.MenuType<?>> MENU_TYPES = ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256798_);
    public static final IForgeRegistry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            ForgeRegistry.of(net.minecraft.core.registries.Registries.<net.minecraft.world.level.block.entity.BlockEntityType<?>>key("block_entity_type"));
    public static final IForgeRegistry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPES =
            ForgeRegistry.of(net.minecraft.core.registries.Registries.<net.minecraft.world.item.crafting.RecipeType<?>>key("recipe_type"));
    public static final IForgeRegistry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZERS =
            ForgeRegistry.of(net.minecraft.core.registries.Registries.<net.minecraft.world.item.crafting.RecipeSerializer<?>>key("recipe_serializer"));
    public static final IForgeRegistry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENTS =
            ForgeRegistry.of(net.minecraft.core.registries.Registries.<net.minecraft.world.item.enchantment.Enchantment>key("enchantment"));
    public static final IForgeRegistry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTES =
            ForgeRegistry.of(net.minecraft.core.registries.Registries.<net.minecraft.world.entity.ai.attributes.Attribute>key("attribute"));
    public static final IForgeRegistry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES =
            ForgeRegistry.of(net.minecraft.core.registries.Registries.<net.minecraft.world.level.levelgen.feature.Feature<?>>key("worldgen/feature"));

    /** The registry keys of Forge's own registries. */
    public static final class Keys {
        public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<com.mojang.serialization.Codec<? extends net.minecraftforge.common.world.BiomeModifier>>> BIOME_MODIFIER_SERIALIZERS =
                net.minecraft.core.registries.Registries.<com.mojang.serialization.Codec<? extends net.minecraftforge.common.world.BiomeModifier>>key("forge/biome_modifier_serializers");
        public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<com.mojang.serialization.Codec<? extends net.minecraftforge.common.loot.IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                net.minecraft.core.registries.Registries.<com.mojang.serialization.Codec<? extends net.minecraftforge.common.loot.IGlobalLootModifier>>key("forge/global_loot_modifier_serializers");

        private Keys() {
        }
    }
}
