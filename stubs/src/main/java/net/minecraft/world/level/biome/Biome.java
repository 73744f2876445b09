// Stand-in for Minecraft's Biome: a biome (only its identity is used here).
package net.minecraft.world.level.biome;

public class Biome {
    /** CODEC: biome holders are read by registry id */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Biome>> f_47431_ = new com.mojang.serialization.Codec<>() {
        /** Reads a biome id: the biome registry's holder of that id (an id the registry lacks fails). */
        @Override
        public <T> com.mojang.serialization.DataResult<net.minecraft.core.Holder<Biome>> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(input instanceof com.google.gson.JsonPrimitive id)) {
                return com.mojang.serialization.DataResult.error("Not a biome id: " + input);
            }
            net.minecraft.resources.ResourceLocation location = new net.minecraft.resources.ResourceLocation(id.getAsString());
            net.minecraftforge.registries.ForgeRegistry<Biome> registry = net.minecraftforge.registries.ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256952_);
            return registry.containsKey(location)
                    ? com.mojang.serialization.DataResult.success(registry.m_246971_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256952_, location)))
                    : com.mojang.serialization.DataResult.error("Unknown biome " + location);
        }

        @Override
        public String toString() {
            return "Biome.CODEC";
        }
    };

    /** shouldSnow: whether snow may settle at the position (the stand-in's one default biome is never cold) */
    public boolean m_47519_(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        return false;
    }

    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings(java.util.List.of());

    /** getGenerationSettings: the features the biome places (none for the stand-in's biomes) */
    public BiomeGenerationSettings m_47536_() {
        return generationSettings;
    }

    /** CODEC (readable name) */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Biome>> CODEC = f_47431_;

    /**
     * LIST_CODEC: a set of biome holders read by "#tag" (the tag's set: it holds what the tag holds), by an id or by a
     * list of ids (each the registry's holder of the id; an id the registry lacks fails).
     */
    public static final com.mojang.serialization.Codec<net.minecraft.core.HolderSet<Biome>> f_47432_ = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<net.minecraft.core.HolderSet<Biome>> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (input instanceof com.google.gson.JsonPrimitive id && id.getAsString().startsWith("#")) {
                net.minecraft.tags.TagKey<Biome> tag = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256952_,
                        new net.minecraft.resources.ResourceLocation(id.getAsString().substring(1)));
                return com.mojang.serialization.DataResult.success(new net.minecraft.core.HolderSet.Named<>(tag, java.util.List.of()));
            }
            java.util.List<net.minecraft.core.Holder<Biome>> holders = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement element : input instanceof com.google.gson.JsonArray array ? array
                    : java.util.List.of((com.google.gson.JsonElement) input)) {
                com.mojang.serialization.DataResult<net.minecraft.core.Holder<Biome>> biome = f_47431_.parse(com.mojang.serialization.JsonOps.INSTANCE, element);
                if (biome.result().isEmpty()) {
                    return com.mojang.serialization.DataResult.error(biome.message());
                }
                holders.add(biome.result().get());
            }
            return com.mojang.serialization.DataResult.success(new net.minecraft.core.HolderSet<>(holders));
        }

        @Override
        public String toString() {
            return "Biome.LIST_CODEC";
        }
    };

    private MobSpawnSettings mobSettings = MobSpawnSettings.f_48327_;

    /** getMobSettings (readable name): which mobs the biome spawns (none unless set) */
    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    /** Host use: sets which mobs the biome spawns. */
    public void setMobSettings(MobSpawnSettings settings) {
        this.mobSettings = settings;
    }
}
