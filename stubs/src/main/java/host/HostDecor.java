// Host part: the features that Forge's biome modifiers of type forge:add_features add to biomes, placed into each chunk
// the host makes, as the game decorates a new chunk.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.registries.ForgeRegistry;

public final class HostDecor {
    private HostDecor() {
    }

    /** The game's decoration steps, in order. */
    private static final List<String> STEPS = List.of("raw_generation", "lakes", "local_modifications", "underground_structures",
            "surface_structures", "strongholds", "underground_ores", "underground_decoration", "fluid_springs",
            "vegetal_decoration", "top_layer_modification");

    /** A placed feature the modifiers add: its step, the biomes (ids, #tags) that list it, its placement modifiers. */
    private record Added(ResourceLocation feature, int step, List<String> biomes, JsonArray placement) {
        boolean listedIn(Biome biome) {
            for (String entry : biomes) {
                boolean in = entry.startsWith("#")
                        ? net.minecraft.tags.TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(entry.substring(1))).contains(biome)
                        : ForgeRegistry.of(Registries.f_256952_).getValue(new ResourceLocation(entry)) == biome;
                if (in) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final List<Added> ADDED = new ArrayList<>();

    /**
     * Reads every data/NS/forge/biome_modifier/NAME.json of type forge:add_features ({"biomes": id, #tag or a list,
     * "features": id or a list of placed features, "step"}) with each placed feature's "placement" list
     * (worldgen/placed_feature), in the order of the steps (a feature that several modifiers add is placed once, in
     * the biomes of all of them). Answers how many placed features were added.
     */
    static int load() {
        VanillaData.biomeTags();
        // A level whose dimension declares a noise generator has the climate noise of its settings, and the players'
        // views make its chunks as they make the overworld's.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.HIGH, false,
                net.minecraftforge.event.level.LevelEvent.Load.class, event -> {
                    if (event.getLevel() instanceof ServerLevel level && noiseGenerator(level.m_46472_().m_135782_())) {
                        level.m_7726_().setGenerator(level.m_7726_().m_8481_(), level.m_7726_().m_214994_().withClimate());
                        level.m_7726_().viewMakesChunks = true;
                    }
                });
        Map<ResourceLocation, JsonArray> placements = new LinkedHashMap<>();
        for (HostData.DataFile file : HostData.dataFiles("worldgen")) {
            if (file.id().m_135815_().startsWith("placed_feature/")) {
                JsonObject json = JsonParser.parseString(file.text()).getAsJsonObject();
                placements.put(new ResourceLocation(file.id().m_135827_(), file.id().m_135815_().substring("placed_feature/".length())),
                        json.has("placement") ? json.getAsJsonArray("placement") : new JsonArray());
            }
        }
        Map<ResourceLocation, Added> added = new LinkedHashMap<>();
        for (HostData.DataFile file : HostData.dataFiles("forge")) {
            if (!file.id().m_135815_().startsWith("biome_modifier/")) {
                continue;
            }
            JsonObject json = JsonParser.parseString(file.text()).getAsJsonObject();
            if (!json.has("type") || !"forge:add_features".equals(json.get("type").getAsString())) {
                continue;
            }
            List<String> biomes = new ArrayList<>();
            for (JsonElement biome : list(json.get("biomes"))) {
                biomes.add(biome.getAsString());
            }
            for (JsonElement feature : list(json.get("features"))) {
                ResourceLocation id = new ResourceLocation(feature.getAsString());
                if (placements.containsKey(id)) {
                    added.computeIfAbsent(id, k -> new Added(k, STEPS.indexOf(json.get("step").getAsString()), new ArrayList<>(),
                            placements.get(k))).biomes().addAll(biomes);
                }
            }
        }
        ADDED.addAll(added.values());
        ADDED.sort(java.util.Comparator.comparingInt(Added::step));
        return ADDED.size();
    }

    /** Whether the dimension's data (data/NS/dimension/NAME.json) declares a generator of type minecraft:noise. */
    private static boolean noiseGenerator(ResourceLocation dimension) {
        for (HostData.DataFile file : HostData.dataFiles("dimension")) {
            if (file.id().equals(dimension)) {
                JsonObject generator = JsonParser.parseString(file.text()).getAsJsonObject().getAsJsonObject("generator");
                return generator != null && "minecraft:noise".equals(generator.get("type").getAsString());
            }
        }
        return false;
    }

    private static Iterable<JsonElement> list(JsonElement element) {
        return element.isJsonArray() ? element.getAsJsonArray() : List.of(element);
    }

    /**
     * Decorates a chunk just made: each placed feature that a modifier adds to one of the chunk's biomes runs, step by
     * step, in the region, from the chunk's lowest corner through its placement modifiers, with a random seeded from the
     * level's seed, the chunk and the feature's index and step (so a chunk is decorated the same way each time).
     */
    public static void decorate(ServerLevel level, ChunkPos chunk, WorldGenRegion region) {
        List<Biome> biomes = new ArrayList<>();
        for (int qx = chunk.f_45578_ << 2; qx < (chunk.f_45578_ << 2) + 4; qx++) {
            for (int qz = chunk.f_45579_ << 2; qz < (chunk.f_45579_ << 2) + 4; qz++) {
                for (int qy = level.m_141937_() >> 2; qy <= (level.m_151558_() - 1) >> 2; qy++) {
                    Biome biome = level.m_204166_(new BlockPos(qx << 2, qy << 2, qz << 2)).m_203334_();
                    if (!biomes.contains(biome)) {
                        biomes.add(biome);
                    }
                }
            }
        }
        BlockPos origin = new BlockPos(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_());
        // The decoration seed (chosen): the level's seed mixed with the chunk's coordinates.
        long seed = level.m_7328_() ^ chunk.f_45578_ * 341873128712L ^ chunk.f_45579_ * 132897987541L;
        WorldgenRandom random = new WorldgenRandom(RandomSource.m_216335_(seed));
        for (int index = 0; index < ADDED.size(); index++) {
            Added added = ADDED.get(index);
            PlacedFeature placed = ForgeRegistry.of(Registries.f_256988_).getValue(added.feature());
            if (placed == null || biomes.stream().noneMatch(added::listedIn)) {
                continue;
            }
            random.m_190064_(seed, index, added.step());
            List<BlockPos> positions = List.of(origin);
            for (JsonElement modifier : added.placement()) {
                positions = place(modifier.getAsJsonObject(), positions, region, random, added);
            }
            for (BlockPos at : positions) {
                placed.f_191775_().m_203334_().m_224953_(region, level.m_7726_().m_8481_(), random, at);
            }
        }
    }

    /** One placement modifier over the positions: count, rarity_filter, in_square, heightmap, height_range (uniform, absolute) and biome. */
    private static List<BlockPos> place(JsonObject modifier, List<BlockPos> positions, WorldGenRegion region, RandomSource random, Added added) {
        String type = modifier.get("type").getAsString();
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : positions) {
            switch (type) {
                case "minecraft:count" -> {
                    for (int i = 0; i < modifier.get("count").getAsInt(); i++) {
                        out.add(pos);
                    }
                }
                case "minecraft:rarity_filter" -> {
                    if (random.m_188501_() < 1.0F / modifier.get("chance").getAsInt()) {
                        out.add(pos);
                    }
                }
                case "minecraft:in_square" -> out.add(pos.m_7918_(random.m_188503_(16), 0, random.m_188503_(16)));
                case "minecraft:heightmap" -> out.add(new BlockPos(pos.m_123341_(), region.m_6924_(
                        Heightmap.Types.valueOf(modifier.get("heightmap").getAsString()), pos.m_123341_(), pos.m_123343_()), pos.m_123343_()));
                case "minecraft:height_range" -> {
                    JsonObject height = modifier.getAsJsonObject("height");
                    int min = height.getAsJsonObject("min_inclusive").get("absolute").getAsInt();
                    int max = height.getAsJsonObject("max_inclusive").get("absolute").getAsInt();
                    out.add(new BlockPos(pos.m_123341_(), min + random.m_188503_(max - min + 1), pos.m_123343_()));
                }
                case "minecraft:biome" -> {
                    if (added.listedIn(region.m_204166_(pos).m_203334_())) {
                        out.add(pos);
                    }
                }
                default -> throw new IllegalStateException("placement " + type + " of " + added.feature() + " is not read by the host");
            }
        }
        return out;
    }
}
