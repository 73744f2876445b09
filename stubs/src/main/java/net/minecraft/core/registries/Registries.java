// Stand-in for Minecraft's Registries: the keys of the game's registries (SRG field names as the mod uses them).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;

/**
 * Keeps the keys of the game's registries as static constants, each built by key, which puts the
 * given path under the minecraft namespace, so "worldgen/biome" becomes the registry key
 * minecraft:worldgen/biome. DIMENSION and BIOME_SOURCE are readable aliases that hold the same key
 * objects as their SRG-named fields, which the game's class does not have.
 */
public class Registries {
    /** SOUND_EVENT */
    public static final ResourceKey<Registry<SoundEvent>> f_256840_ = key("sound_event");

    /** DIMENSION */
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");

    /** ITEM */
    public static final ResourceKey<Registry<net.minecraft.world.item.Item>> f_256913_ = key("item");

    /** DIMENSION_TYPE */
    public static final ResourceKey<Registry<net.minecraft.world.level.dimension.DimensionType>> f_256787_ = key("dimension_type");

    /** ENTITY_TYPE */
    public static final ResourceKey<Registry<net.minecraft.world.entity.EntityType<?>>> f_256939_ = key("entity_type");

    /** STRUCTURE: the worldgen structures */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.Structure>> f_256944_ = key("worldgen/structure");

    /** CREATIVE_MODE_TAB */
    public static final ResourceKey<Registry<net.minecraft.world.item.CreativeModeTab>> f_279569_ = key("creative_mode_tab");

    /** BIOME_SOURCE: the registry of biome source codecs */
    public static final ResourceKey<Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.biome.BiomeSource>>> f_256826_ =
            key("worldgen/biome_source");

    /** BIOME_SOURCE (readable name) */
    public static final ResourceKey<Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.biome.BiomeSource>>> BIOME_SOURCE =
            f_256826_;

    /** CHUNK_GENERATOR: the registry of chunk generator codecs */
    public static final ResourceKey<Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.chunk.ChunkGenerator>>> f_256783_ =
            key("worldgen/chunk_generator");

    public static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(new ResourceLocation("minecraft", name));
    }

    /** DAMAGE_TYPE */
    public static final ResourceKey<Registry<net.minecraft.world.damagesource.DamageType>> f_268580_ = key("damage_type");

    /** CONFIGURED_FEATURE */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>>> f_256911_ = key("worldgen/configured_feature");

    /** BLOCK */
    public static final ResourceKey<Registry<net.minecraft.world.level.block.Block>> f_256747_ = key("block");

    /** BIOME */
    public static final ResourceKey<Registry<net.minecraft.world.level.biome.Biome>> f_256952_ = key("worldgen/biome");
    /** MOB_EFFECT */
    public static final ResourceKey<Registry<net.minecraft.world.effect.MobEffect>> f_256929_ = key("mob_effect");

    /** PARTICLE_TYPE */
    public static final ResourceKey<Registry<net.minecraft.core.particles.ParticleType<?>>> f_256890_ = key("particle_type");

    /** MENU */
    public static final ResourceKey<Registry<net.minecraft.world.inventory.MenuType<?>>> f_256798_ = key("menu");

    /** DIMENSION (readable name) */
    public static final ResourceKey<Registry<Level>> DIMENSION = f_256858_;

    /** STRUCTURE_SET */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.StructureSet>> f_256998_ = key("worldgen/structure_set");

    /** STRUCTURE_PIECE */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>> f_256786_ = key("worldgen/structure_piece");

    /** STRUCTURE_TYPE */
    /** STRUCTURE_PLACEMENT: the registry of structure placement types */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?>>> f_256888_ = key("worldgen/structure_placement");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>>> f_256938_ = key("worldgen/structure_type");

    /** PLACEMENT_MODIFIER_TYPE */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>>> f_256843_ = key("worldgen/placement_modifier_type");

    /** PLACED_FEATURE */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature>> f_256988_ = key("worldgen/placed_feature");

    /** LEVEL_STEM: the stems (type and generator) of the dimensions */
    public static final ResourceKey<Registry<net.minecraft.world.level.dimension.LevelStem>> f_256862_ = key("level_stem");

    /** NOISE_SETTINGS */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.NoiseGeneratorSettings>> f_256932_ = key("worldgen/noise_settings");

    /** NOISE: the noise parameters */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters>> f_256865_ = key("worldgen/noise");

    /** MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST */
    public static final ResourceKey<Registry<net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList>> f_273919_ =
            key("worldgen/multi_noise_biome_source_parameter_list");
}
