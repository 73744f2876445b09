// Host part: the data the game loads from data packs at server start (vanilla built-ins and the mods' data/<ns>/damage_type files).
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.registries.ForgeRegistry;

public final class HostData {
    private HostData() {
    }

    /**
     * The advancements of the data packs, as the server loads them: every data/NS/advancements/PATH.json is the
     * advancement NS:PATH, completed by the criteria its "criteria" object names. Answers how many it holds.
     */
    static int advancements(net.minecraft.server.MinecraftServer server) {
        int added = 0;
        for (DataFile file : dataFiles("advancements")) {
            JsonObject criteria = JsonParser.parseString(file.text).getAsJsonObject().getAsJsonObject("criteria");
            server.m_129889_().register(new net.minecraft.advancements.Advancement(file.id, List.copyOf(criteria.keySet())));
            added++;
        }
        return added;
    }

    /** Fills the data-driven registries the way the game does when it loads the data packs. */
    static int load() {
        VanillaData.itemTags();
        return damageTypes() + biomes() + tags() + biomeSpawns() + worldgen();
    }

    /**
     * The world-gen data of the mods' data packs, into their registries as the game reads them: every
     * data/NS/worldgen/configured_feature/NAME.json ({"type": feature, "config": {...}}, the config read by the
     * feature's codec), then every worldgen/placed_feature/NAME.json ({"feature": configured feature id, "placement":
     * [...]}; the placement modifiers are not read) and every worldgen/structure/NAME.json (read by the codec of the
     * structure type its "type" names). An entry whose type is not registered or whose data its codec refuses is
     * skipped and logged. Answers how many entries were put in.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int worldgen() {
        ForgeRegistry configured = ForgeRegistry.of(Registries.f_256911_);
        ForgeRegistry placed = ForgeRegistry.of(Registries.f_256988_);
        ForgeRegistry structures = ForgeRegistry.of(Registries.f_256944_);
        int added = 0;
        List<DataFile> files = dataFiles("worldgen");
        for (String folder : List.of("configured_feature/", "placed_feature/", "structure/")) {
            for (DataFile file : files) {
                if (!file.id.m_135815_().startsWith(folder)) {
                    continue;
                }
                ResourceLocation id = new ResourceLocation(file.id.m_135827_(), file.id.m_135815_().substring(folder.length()));
                JsonObject json = JsonParser.parseString(file.text).getAsJsonObject();
                Object value = null;
                if (folder.startsWith("configured")) {
                    net.minecraft.world.level.levelgen.feature.Feature<?> feature = net.minecraftforge.registries.ForgeRegistries.FEATURES
                            .getValue(new ResourceLocation(json.get("type").getAsString()));
                    value = feature == null ? null : feature.m_65787_().parse(com.mojang.serialization.JsonOps.INSTANCE,
                            json.has("config") ? json.get("config") : new JsonObject()).result().orElse(null);
                } else if (folder.startsWith("placed")) {
                    Object feature = configured.getValue(new ResourceLocation(json.get("feature").getAsString()));
                    value = feature == null ? null : new net.minecraft.world.level.levelgen.placement.PlacedFeature(
                            net.minecraft.core.Holder.m_205709_((net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>) feature), List.of());
                } else {
                    net.minecraft.world.level.levelgen.structure.StructureType<?> type = ForgeRegistry.of(Registries.f_256938_)
                            .getValue(new ResourceLocation(json.get("type").getAsString()));
                    value = type == null ? null : type.m_226882_().parse(com.mojang.serialization.JsonOps.INSTANCE, json).result().orElse(null);
                }
                if (value == null) {
                    org.slf4j.LoggerFactory.getLogger(HostData.class).warn("Skipped world-gen data {}{}: its type or data is not read here", folder, id);
                    continue;
                }
                ForgeRegistry registry = folder.startsWith("configured") ? configured : folder.startsWith("placed") ? placed : structures;
                if (!registry.containsKey(id)) {
                    registry.register(id, value);
                    added++;
                }
            }
        }
        return added + structureSets();
    }

    /**
     * Every data/NS/worldgen/structure_set/NAME.json ({"structures": [{"structure", "weight"}], "placement": {"type",
     * ...}}) into the structure set registry, each entry the registry's reference to the structure of its id: a minecraft:random_spread
     * placement read from its "spacing", "separation", "salt", "spread_type" and "frequency" (the locate offset,
     * frequency reduction and exclusion zone are not read), any other placement by the codec of the placement type
     * registered under its "type" (a set whose placement names another set is read once that set is in). A set of an
     * unregistered placement type, with data its codec refuses or naming an unread structure is skipped and logged.
     * Answers how many sets were put in.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int structureSets() {
        ForgeRegistry sets = ForgeRegistry.of(Registries.f_256998_);
        ForgeRegistry<net.minecraft.world.level.levelgen.structure.Structure> structures = ForgeRegistry.of(Registries.f_256944_);
        int added = 0;
        List<DataFile> pending = new java.util.ArrayList<>();
        for (DataFile file : dataFiles("worldgen")) {
            if (file.id.m_135815_().startsWith("structure_set/")) {
                pending.add(file);
            }
        }
        for (boolean progress = true; progress; ) {
            progress = false;
            for (java.util.Iterator<DataFile> it = pending.iterator(); it.hasNext(); ) {
                DataFile file = it.next();
                ResourceLocation id = new ResourceLocation(file.id.m_135827_(), file.id.m_135815_().substring("structure_set/".length()));
                JsonObject json = JsonParser.parseString(file.text).getAsJsonObject();
                JsonObject placement = json.getAsJsonObject("placement");
                List<net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry> entries = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement element : json.getAsJsonArray("structures")) {
                    net.minecraft.world.level.levelgen.structure.Structure structure = structures.getValue(
                            new ResourceLocation(element.getAsJsonObject().get("structure").getAsString()));
                    if (structure != null) {
                        entries.add(new net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry(
                                structures.m_246971_(ResourceKey.m_135785_(Registries.f_256944_,
                                        new ResourceLocation(element.getAsJsonObject().get("structure").getAsString()))),
                                element.getAsJsonObject().get("weight").getAsInt()));
                    }
                }
                net.minecraft.world.level.levelgen.structure.placement.StructurePlacement read = null;
                if (!"minecraft:random_spread".equals(placement.get("type").getAsString())) {
                    net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?> type = ForgeRegistry.of(Registries.f_256888_)
                            .getValue(new ResourceLocation(placement.get("type").getAsString()));
                    read = type == null ? null : type.m_205049_().parse(com.mojang.serialization.JsonOps.INSTANCE, placement).result().orElse(null);
                    if (read == null) {
                        continue;
                    }
                }
                it.remove();
                progress = true;
                if (entries.size() != json.getAsJsonArray("structures").size()) {
                    org.slf4j.LoggerFactory.getLogger(HostData.class).warn("Skipped world-gen data structure_set/{}: its type or data is not read here", id);
                    continue;
                }
                if (!sets.containsKey(id)) {
                    sets.register(id, new net.minecraft.world.level.levelgen.structure.StructureSet(entries, read != null ? read :
                            new net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement(
                                    new net.minecraft.core.Vec3i(0, 0, 0),
                                    net.minecraft.world.level.levelgen.structure.placement.StructurePlacement.FrequencyReductionMethod.DEFAULT,
                                    placement.has("frequency") ? placement.get("frequency").getAsFloat() : 1.0F,
                                    placement.get("salt").getAsInt(), java.util.Optional.empty(),
                                    placement.get("spacing").getAsInt(), placement.get("separation").getAsInt(),
                                    placement.has("spread_type") && "triangular".equals(placement.get("spread_type").getAsString())
                                            ? net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType.TRIANGULAR
                                            : net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType.LINEAR)));
                    added++;
                }
            }
        }
        for (DataFile file : pending) {
            org.slf4j.LoggerFactory.getLogger(HostData.class).warn("Skipped world-gen data structure_set/{}: its type or data is not read here",
                    new ResourceLocation(file.id.m_135827_(), file.id.m_135815_().substring("structure_set/".length())));
        }
        return added;
    }

    /**
     * The spawn lists, as Forge's biome modifiers of type forge:add_spawns change them when the data loads: every
     * data/NS/forge/biome_modifier/NAME.json of that type ({"biomes": id or [ids], "spawners": {"type", "weight",
     * "minCount", "maxCount"} or a list of them}) adds each spawner to each named biome's list of its entity type's
     * category. A vanilla biome the registry lacks is made (the game holds them all); other types of modifier, an
     * unknown biome of another namespace and an unregistered entity type are skipped. Answers how many entries it added.
     */
    private static int biomeSpawns() {
        ForgeRegistry<net.minecraft.world.level.biome.Biome> registry = ForgeRegistry.of(Registries.f_256952_);
        java.util.Map<net.minecraft.world.level.biome.Biome, List<Object[]>> added = new java.util.LinkedHashMap<>();
        for (DataFile file : dataFiles("forge")) {
            if (!file.id.m_135815_().startsWith("biome_modifier/")) {
                continue;
            }
            JsonObject json = JsonParser.parseString(file.text).getAsJsonObject();
            if (!json.has("type") || !"forge:add_spawns".equals(json.get("type").getAsString())) {
                continue;
            }
            com.google.gson.JsonElement biomes = json.get("biomes");
            com.google.gson.JsonElement spawners = json.get("spawners");
            for (com.google.gson.JsonElement biome : biomes.isJsonArray() ? biomes.getAsJsonArray() : List.of(biomes)) {
                ResourceLocation id = new ResourceLocation(biome.getAsString());
                if (!registry.containsKey(id) && id.m_135827_().equals("minecraft")) {
                    registry.register(id, new net.minecraft.world.level.biome.Biome());
                }
                if (!registry.containsKey(id)) {
                    continue;
                }
                for (com.google.gson.JsonElement spawner : spawners.isJsonArray() ? spawners.getAsJsonArray() : List.of(spawners)) {
                    JsonObject entry = spawner.getAsJsonObject();
                    ResourceLocation type = new ResourceLocation(entry.get("type").getAsString());
                    net.minecraft.world.entity.EntityType<?> entity = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.containsKey(type)
                            ? net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(type) : null;
                    if (entity != null) {
                        added.computeIfAbsent(registry.getValue(id), b -> new java.util.ArrayList<>()).add(new Object[]{entity.m_20674_(),
                                new net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData(entity, entry.get("weight").getAsInt(),
                                        entry.get("minCount").getAsInt(), entry.get("maxCount").getAsInt())});
                    }
                }
            }
        }
        int count = 0;
        for (java.util.Map.Entry<net.minecraft.world.level.biome.Biome, List<Object[]>> biome : added.entrySet()) {
            net.minecraft.world.level.biome.MobSpawnSettings.Builder settings = new net.minecraft.world.level.biome.MobSpawnSettings.Builder();
            for (Object[] spawn : biome.getValue()) {
                settings.m_48376_((net.minecraft.world.entity.MobCategory) spawn[0], (net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData) spawn[1]);
                count++;
            }
            biome.getKey().setMobSettings(settings.m_48381_());
        }
        return count;
    }

    /**
     * The tags: every data/NS/tags/KIND/NAME.json of the mods' resources ({"values": [...]}), KIND being the tag folder
     * of a registry (blocks, items, entity_types, damage_type, worldgen/biome), puts each listed entry of that registry
     * into the tag NS:NAME. An entry the registry does not hold, and a listed tag (#ID), is skipped. Answers how many entries were put in.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int tags() {
        java.util.Map<String, ResourceKey> folders = java.util.Map.of("blocks", Registries.f_256747_,
                "items", Registries.f_256913_, "entity_types", Registries.f_256939_, "damage_type", Registries.f_268580_);
        int bound = 0;
        for (DataFile file : dataFiles("tags")) {
            String path = file.id.m_135815_();
            ResourceKey registry = path.indexOf('/') < 0 ? null : folders.get(path.substring(0, path.indexOf('/')));
            if (path.startsWith("worldgen/biome/")) {
                // Biome tags sit a folder deeper (tags/worldgen/biome/NAME.json).
                path = path.substring("worldgen/".length());
                registry = Registries.f_256952_;
            }
            if (registry == null) {
                continue;
            }
            net.minecraft.tags.TagKey tag = net.minecraft.tags.TagKey.m_203882_(registry,
                    new ResourceLocation(file.id.m_135827_(), path.substring(path.indexOf('/') + 1)));
            for (com.google.gson.JsonElement value : JsonParser.parseString(file.text).getAsJsonObject().getAsJsonArray("values")) {
                if (value.getAsString().startsWith("#")) {
                    continue;
                }
                Object entry = ForgeRegistry.of(registry).getValue(new ResourceLocation(value.getAsString()));
                if (entry != null) {
                    tag.bind(entry);
                    bound++;
                }
            }
        }
        return bound;
    }

    /**
     * The biome registry: a plain biome for each vanilla biome the stand-in Biomes names and each biome the mods' data
     * declares. Answers how many it holds.
     */
    private static int biomes() {
        ForgeRegistry<net.minecraft.world.level.biome.Biome> registry = ForgeRegistry.of(Registries.f_256952_);
        // The stand-in world's one biome is the plains.
        if (!registry.containsKey(net.minecraft.world.level.biome.Biomes.f_48202_.m_135782_())) {
            registry.register(net.minecraft.world.level.biome.Biomes.f_48202_.m_135782_(), net.minecraft.world.level.LevelReader.hostDefaultBiome().m_203334_());
        }
        for (Field field : net.minecraft.world.level.biome.Biomes.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    ResourceLocation id = ((ResourceKey<?>) field.get(null)).m_135782_();
                    if (!registry.containsKey(id)) {
                        registry.register(id, new net.minecraft.world.level.biome.Biome());
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // ... then the biomes the mods' data packs declare (data/NS/worldgen/biome/NAME.json), as NS:NAME.
        for (DataFile file : dataFiles("worldgen")) {
            if (file.id.m_135815_().startsWith("biome/")) {
                ResourceLocation id = new ResourceLocation(file.id.m_135827_(), file.id.m_135815_().substring("biome/".length()));
                if (!registry.containsKey(id)) {
                    registry.register(id, new net.minecraft.world.level.biome.Biome());
                }
            }
        }
        // The vanilla is_ocean tag holds the registry's ocean (its one member that the stand-in Biomes names).
        net.minecraft.tags.BiomeTags.f_207603_.bind(registry.getValue(net.minecraft.world.level.biome.Biomes.f_48174_.m_135782_()));
        return registry.m_6566_().size();
    }

    /**
     * The damage_type registry: the vanilla types the stand-in DamageTypes names (each with its own id as its
     * message id and no hunger cost), then every data/NS/damage_type/NAME.json of the mods' resources
     * ({"message_id": ..., "exhaustion": ...}) as NS:NAME. Answers how many it holds.
     */
    private static int damageTypes() {
        ForgeRegistry<DamageType> registry = ForgeRegistry.of(Registries.f_268580_);
        for (Field field : DamageTypes.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    ResourceLocation id = ((ResourceKey<?>) field.get(null)).m_135782_();
                    if (!registry.containsKey(id)) {
                        registry.register(id, new DamageType(id.m_135815_(), 0.0F));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The vanilla is_projectile tag holds the registry's projectile type (the tagged projectile of NpcGrandBatchN10ArmorGameTests).
        net.minecraft.tags.DamageTypeTags.f_268524_.bind(registry.getValue(DamageTypes.f_268739_.m_135782_()));
        for (DataFile file : dataFiles("damage_type")) {
            JsonObject json = JsonParser.parseString(file.text).getAsJsonObject();
            String message = json.has("message_id") ? json.get("message_id").getAsString() : file.id.m_135815_();
            float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
            if (!registry.containsKey(file.id)) {
                registry.register(file.id, new DamageType(message, exhaustion));
            }
        }
        return registry.getKeys().size();
    }

    record DataFile(ResourceLocation id, String text) {
    }

    /**
     * Every data/NS/KIND/NAME.json in the host's own root (the game's built-in data), then in the classpath roots that
     * hold a mods.toml, as NS:NAME with its text.
     */
    static List<DataFile> dataFiles(String kind) {
        List<DataFile> found = new java.util.ArrayList<>();
        try {
            List<URL> roots = new java.util.ArrayList<>(Collections.list(HostData.class.getClassLoader().getResources("META-INF/mods.toml")));
            URL host = HostData.class.getProtectionDomain().getCodeSource().getLocation();
            roots.add(0, host.getPath().endsWith(".jar") ? new URL("jar:" + host + "!/META-INF/mods.toml") : new URL(host, "META-INF/mods.toml"));
            for (URL url : roots) {
                if (url.getProtocol().equals("jar")) {
                    String file = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                    try (JarFile jar = new JarFile(Paths.get(new java.net.URI("file:" + file)).toFile())) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            ResourceLocation id = dataId(entry.getName(), kind);
                            if (id != null) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    found.add(new DataFile(id, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                                }
                            }
                        }
                    }
                } else {
                    Path root = Paths.get(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                            ResourceLocation id = dataId(root.relativize(p).toString().replace('\\', '/'), kind);
                            if (id != null) {
                                found.add(new DataFile(id, Files.readString(p, StandardCharsets.UTF_8)));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the mods' data files", e);
        }
        return found;
    }

    /** NS:NAME for a path data/NS/KIND/NAME.json, else null. */
    private static ResourceLocation dataId(String path, String kind) {
        String[] parts = path.split("/");
        if (parts.length < 4 || !parts[0].equals("data") || !parts[2].equals(kind) || !path.endsWith(".json")) {
            return null;
        }
        // A file in a sub-folder (data/NS/KIND/SUB/NAME.json) is NS:SUB/NAME, as the game names it.
        String name = String.join("/", java.util.Arrays.asList(parts).subList(3, parts.length));
        return new ResourceLocation(parts[1], name.substring(0, name.length() - ".json".length()));
    }

    /**
     * The recipes: every data/NS/recipes/NAME.json of the mods' resources, read as NS:NAME by the serializer
     * registered under its "type" and added to the level's recipe manager under the recipe type of the same id (a
     * minecraft:crafting_shapeless or crafting_shaped one under crafting). A file whose type names no registered serializer or recipe type
     * is skipped. The game's own recipes come first.
     * Answers how many were added.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int recipes(net.minecraft.world.level.Level level) {
        int added = VanillaData.recipes(level.m_7465_());
        for (DataFile file : dataFiles("recipes")) {
            JsonObject json = JsonParser.parseString(file.text).getAsJsonObject();
            if (!json.has("type")) {
                continue;
            }
            ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
            if (type.equals(new ResourceLocation("minecraft", "crafting_shapeless"))) {
                level.m_7465_().add(file.id, net.minecraft.world.item.crafting.RecipeType.f_44107_, shapeless(file.id, json));
                added++;
                continue;
            }
            if (type.equals(new ResourceLocation("minecraft", "crafting_shaped"))) {
                level.m_7465_().add(file.id, net.minecraft.world.item.crafting.RecipeType.f_44107_, shaped(file.id, json));
                added++;
                continue;
            }
            net.minecraft.world.item.crafting.RecipeSerializer<?> serializer =
                    net.minecraftforge.registries.ForgeRegistries.RECIPE_SERIALIZERS.getValue(type);
            net.minecraft.world.item.crafting.RecipeType recipeType =
                    net.minecraftforge.registries.ForgeRegistries.RECIPE_TYPES.getValue(type);
            if (serializer == null || recipeType == null) {
                continue;
            }
            level.m_7465_().add(file.id, recipeType, (net.minecraft.world.item.crafting.Recipe) serializer.m_6729_(file.id, json));
            added++;
        }
        return added;
    }

    /**
     * A vanilla shapeless crafting recipe ({"ingredients": [{"item": ...}, ...], "result": {"item": ..., "count": ...}}),
     * as the game's crafting_shapeless serializer reads it.
     */
    private static net.minecraft.world.item.crafting.ShapelessRecipe shapeless(ResourceLocation id, JsonObject json) {
        net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> ingredients = net.minecraft.core.NonNullList.m_122779_();
        for (com.google.gson.JsonElement ingredient : json.getAsJsonArray("ingredients")) {
            ingredients.add(net.minecraft.world.item.crafting.Ingredient.m_43929_(net.minecraftforge.registries.ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation(ingredient.getAsJsonObject().get("item").getAsString()))));
        }
        JsonObject result = json.getAsJsonObject("result");
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS
                .getValue(new ResourceLocation(result.get("item").getAsString())), result.has("count") ? result.get("count").getAsInt() : 1);
        return new net.minecraft.world.item.crafting.ShapelessRecipe(id, "", net.minecraft.world.item.crafting.CraftingBookCategory.MISC, stack, ingredients);
    }

    /**
     * A vanilla shaped crafting recipe ({"pattern": [rows], "key": {"X": {"item": ...}}, "result": {"item": ..., "count":
     * ...}}), as the game's crafting_shaped serializer reads it: a space is an empty slot.
     */
    private static net.minecraft.world.item.crafting.ShapedRecipe shaped(ResourceLocation id, JsonObject json) {
        com.google.gson.JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int height = pattern.size();
        int width = pattern.get(0).getAsString().length();
        net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> ingredients =
                net.minecraft.core.NonNullList.m_122780_(width * height, net.minecraft.world.item.crafting.Ingredient.f_43901_);
        for (int row = 0; row < height; row++) {
            String line = pattern.get(row).getAsString();
            for (int col = 0; col < width; col++) {
                String symbol = String.valueOf(line.charAt(col));
                if (!symbol.equals(" ")) {
                    ingredients.set(row * width + col, net.minecraft.world.item.crafting.Ingredient.m_43929_(net.minecraftforge.registries.ForgeRegistries.ITEMS
                            .getValue(new ResourceLocation(key.getAsJsonObject(symbol).get("item").getAsString()))));
                }
            }
        }
        JsonObject result = json.getAsJsonObject("result");
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS
                .getValue(new ResourceLocation(result.get("item").getAsString())), result.has("count") ? result.get("count").getAsInt() : 1);
        return new net.minecraft.world.item.crafting.ShapedRecipe(id, "", net.minecraft.world.item.crafting.CraftingBookCategory.MISC,
                width, height, ingredients, stack);
    }

    /**
     * The loot tables: every data/NS/loot_tables/PATH.json of the data (the game's and the mods'), read as NS:PATH into
     * the server's loot data (a later file of the same id replaces an earlier one). Answers how many were read.
     */
    static int lootTables(net.minecraft.server.MinecraftServer server) {
        List<DataFile> files = dataFiles("loot_tables");
        for (DataFile file : files) {
            server.m_278653_().register(file.id, HostLoot.table(file.id, JsonParser.parseString(file.text).getAsJsonObject()));
        }
        return files.size();
    }

    /**
     * The biome source that a mod's dimension declares for its generator (data/NS/dimension/NAME.json,
     * "generator"."biome_source"), read by the codec registered under its type. The host's world has one plain biome
     * and no climate noise, so a delegate source of a vanilla type the host does not read (multi_noise) is the plains
     * biome everywhere. Null when the dimension declares no source, or one the host does not read.
     */
    static net.minecraft.world.level.biome.BiomeSource biomeSource(ResourceLocation dimension) {
        for (DataFile file : dataFiles("dimension")) {
            if (!file.id.equals(dimension)) {
                continue;
            }
            JsonObject generator = JsonParser.parseString(file.text).getAsJsonObject().getAsJsonObject("generator");
            JsonObject source = generator == null ? null : generator.getAsJsonObject("biome_source");
            if (source == null) {
                return null;
            }
            source = source.deepCopy();
            if (source.has("delegate") && source.getAsJsonObject("delegate").get("type").getAsString().equals("minecraft:multi_noise")) {
                JsonObject plains = new JsonObject();
                plains.addProperty("type", "minecraft:fixed");
                plains.addProperty("biome", "minecraft:plains");
                source.add("delegate", plains);
            }
            return net.minecraft.world.level.biome.BiomeSource.f_47888_.parse(com.mojang.serialization.JsonOps.INSTANCE, source).result().orElse(null);
        }
        return null;
    }

    /**
     * The level stem of a level, as the game reads it from the dimension's data: a mod's dimension whose generator is
     * minecraft:noise with the minecraft:overworld settings gets a noise generator with those settings over its
     * declared biome source; a minecraft:flat generator with layers a flat generator whose ground is its top layer, at
     * the height its layers reach from the level's floor; the overworld the game's: a noise generator with the
     * minecraft:overworld settings over the overworld multi-noise preset; any other level (the Nether, the End, flat
     * without layers and the mods' own generator types) the host's flat generator at 64 over its declared biome source,
     * or the plains.
     */
    static net.minecraft.world.level.dimension.LevelStem stem(net.minecraft.server.level.ServerLevel level) {
        ResourceLocation id = level.m_46472_().m_135782_();
        net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> type = net.minecraft.core.Holder.m_205709_(level.m_6042_());
        net.minecraft.world.level.biome.BiomeSource declared = biomeSource(id);
        if (declared == null) {
            declared = new net.minecraft.world.level.biome.FixedBiomeSource(net.minecraft.world.level.LevelReader.hostDefaultBiome());
        }
        if (net.minecraft.world.level.Level.f_46428_.equals(level.m_46472_())) {
            return new net.minecraft.world.level.dimension.LevelStem(type, new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(
                    new net.minecraft.world.level.biome.MultiNoiseBiomeSource(net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists.f_273878_),
                    OVERWORLD_LAND));
        }
        for (DataFile file : dataFiles("dimension")) {
            JsonObject generator = file.id.equals(id) ? JsonParser.parseString(file.text).getAsJsonObject().getAsJsonObject("generator") : null;
            if (generator != null && "minecraft:noise".equals(generator.get("type").getAsString())
                    && "minecraft:overworld".equals(generator.get("settings").getAsString())) {
                return new net.minecraft.world.level.dimension.LevelStem(type,
                        new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(declared, OVERWORLD_NOISE));
            }
            if (generator != null && "minecraft:flat".equals(generator.get("type").getAsString()) && generator.has("settings")
                    && !generator.getAsJsonObject("settings").getAsJsonArray("layers").isEmpty()) {
                // A declared flat world's layers stack up from the level's floor, each "height" rows of its "block".
                int surface = level.m_141937_();
                String top = null;
                for (com.google.gson.JsonElement layer : generator.getAsJsonObject("settings").getAsJsonArray("layers")) {
                    surface += layer.getAsJsonObject().get("height").getAsInt();
                    top = layer.getAsJsonObject().get("block").getAsString();
                }
                net.minecraft.world.level.levelgen.FlatLevelSource layered = new net.minecraft.world.level.levelgen.FlatLevelSource(surface,
                        net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(new ResourceLocation(top)).m_49966_());
                layered.setBiomeSource(declared);
                return new net.minecraft.world.level.dimension.LevelStem(type, layered);
            }
        }
        net.minecraft.world.level.levelgen.FlatLevelSource flat = new net.minecraft.world.level.levelgen.FlatLevelSource(64);
        flat.setBiomeSource(declared);
        return new net.minecraft.world.level.dimension.LevelStem(type, flat);
    }

    /**
     * The vanilla overworld noise settings (minecraft:overworld), as far as the host reads them: stone and water, sea
     * level 63, aquifers and ore veins on, no surface rules of its own (the host shapes no terrain).
     */
    private static final net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> OVERWORLD_NOISE =
            new net.minecraft.core.Holder.Reference<>(net.minecraft.world.level.levelgen.NoiseGeneratorSettings.f_64432_,
                    new net.minecraft.world.level.levelgen.NoiseGeneratorSettings(null,
                            net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), net.minecraft.world.level.block.Blocks.f_49990_.m_49966_(),
                            null, net.minecraft.world.level.levelgen.SurfaceRules.m_198272_(), List.of(), 63, false, true, true, false));

    /**
     * The overworld's settings: the same, with sea level 62 (chosen), so that its flat ground (grass at y 63) stands above
     * the sea as the game's land does.
     */
    private static final net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> OVERWORLD_LAND =
            new net.minecraft.core.Holder.Reference<>(net.minecraft.world.level.levelgen.NoiseGeneratorSettings.f_64432_,
                    new net.minecraft.world.level.levelgen.NoiseGeneratorSettings(null,
                            net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), net.minecraft.world.level.block.Blocks.f_49990_.m_49966_(),
                            null, net.minecraft.world.level.levelgen.SurfaceRules.m_198272_(), List.of(), 62, false, true, true, false));

    private static java.util.Map<ResourceLocation, net.minecraft.world.level.dimension.DimensionType> dimensionTypes;

    /**
     * The type a level is made with: its dimension's "type" (data/NS/dimension/NAME.json) as data/NS/dimension_type/NAME.json
     * declares it (has_ceiling, logical_height, has_skylight, natural, min_y, height). Null for a level that no data pack
     * declares, or whose type no file holds (the game's own types, such as minecraft:overworld).
     */
    public static synchronized net.minecraft.world.level.dimension.DimensionType dimensionType(ResourceLocation dimension) {
        if (dimensionTypes == null) {
            java.util.Map<ResourceLocation, JsonObject> types = new java.util.HashMap<>();
            for (DataFile file : dataFiles("dimension_type")) {
                types.put(file.id, JsonParser.parseString(file.text).getAsJsonObject());
            }
            dimensionTypes = new java.util.HashMap<>();
            for (DataFile file : dataFiles("dimension")) {
                JsonObject json = JsonParser.parseString(file.text).getAsJsonObject();
                JsonObject type = json.has("type") ? types.get(new ResourceLocation(json.get("type").getAsString())) : null;
                if (type != null) {
                    dimensionTypes.put(file.id, new net.minecraft.world.level.dimension.DimensionType(type.get("has_ceiling").getAsBoolean(),
                            type.get("logical_height").getAsInt(), type.get("has_skylight").getAsBoolean(), type.get("natural").getAsBoolean(),
                            type.get("min_y").getAsInt(), type.get("height").getAsInt()));
                }
            }
        }
        return dimensionTypes.get(dimension);
    }

    /** The dimensions that the mods' data packs declare: every data/NS/dimension/NAME.json, as NS:NAME. */
    static List<ResourceLocation> dimensions() {
        List<ResourceLocation> ids = new java.util.ArrayList<>();
        for (DataFile file : dataFiles("dimension")) {
            ids.add(file.id);
        }
        return ids;
    }

    /**
     * The global loot modifiers, as Forge loads them with the data: the entries of every
     * data/forge/loot_modifiers/global_loot_modifiers.json ({"replace": ..., "entries": [...]}; "replace": true drops
     * the entries listed before it), each read from its data/NS/loot_modifiers/NAME.json by the codec registered under
     * its "type", handed in list order to the server's loot data. An entry with no file, no registered codec or data
     * the codec refuses is skipped.
     */
    static void lootModifiers(net.minecraft.server.MinecraftServer server) {
        java.util.Map<ResourceLocation, String> files = new java.util.LinkedHashMap<>();
        List<ResourceLocation> entries = new java.util.ArrayList<>();
        for (DataFile file : dataFiles("loot_modifiers")) {
            if (!file.id.equals(new ResourceLocation("forge", "global_loot_modifiers"))) {
                files.put(file.id, file.text);
                continue;
            }
            JsonObject json = JsonParser.parseString(file.text).getAsJsonObject();
            if (json.has("replace") && json.get("replace").getAsBoolean()) {
                entries.clear();
            }
            for (com.google.gson.JsonElement entry : json.getAsJsonArray("entries")) {
                // An entry that another pack already listed keeps its place.
                if (!entries.contains(new ResourceLocation(entry.getAsString()))) {
                    entries.add(new ResourceLocation(entry.getAsString()));
                }
            }
        }
        ForgeRegistry<com.mojang.serialization.Codec<? extends net.minecraftforge.common.loot.IGlobalLootModifier>> codecs =
                ForgeRegistry.of(net.minecraftforge.registries.ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        List<net.minecraftforge.common.loot.IGlobalLootModifier> modifiers = new java.util.ArrayList<>();
        for (ResourceLocation id : entries) {
            if (!files.containsKey(id)) {
                continue;
            }
            JsonObject json = JsonParser.parseString(files.get(id)).getAsJsonObject();
            com.mojang.serialization.Codec<? extends net.minecraftforge.common.loot.IGlobalLootModifier> codec =
                    json.has("type") ? codecs.getValue(new ResourceLocation(json.get("type").getAsString())) : null;
            if (codec != null) {
                codec.parse(com.mojang.serialization.JsonOps.INSTANCE, json).result().ifPresent(modifiers::add);
            }
        }
        server.m_278653_().setLootModifiers(modifiers);
    }
}
