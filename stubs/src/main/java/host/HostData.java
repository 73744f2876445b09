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

final class HostData {
    private HostData() {
    }

    /** Fills the data-driven registries the way the game does when it loads the data packs. */
    static int load() {
        VanillaData.itemTags();
        return damageTypes() + biomes() + tags();
    }

    /**
     * The tags: every data/NS/tags/KIND/NAME.json of the mods' resources ({"values": [...]}), KIND being the tag folder
     * of a registry (blocks, items, entity_types, damage_type), puts each listed entry of that registry into the tag
     * NS:NAME. An entry the registry does not hold is skipped. Answers how many entries were put in.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int tags() {
        java.util.Map<String, ResourceKey> folders = java.util.Map.of("blocks", Registries.f_256747_,
                "items", Registries.f_256913_, "entity_types", Registries.f_256939_, "damage_type", Registries.f_268580_);
        int bound = 0;
        for (DataFile file : dataFiles("tags")) {
            String path = file.id.m_135815_();
            ResourceKey registry = path.indexOf('/') < 0 ? null : folders.get(path.substring(0, path.indexOf('/')));
            if (registry == null) {
                continue;
            }
            net.minecraft.tags.TagKey tag = net.minecraft.tags.TagKey.m_203882_(registry,
                    new ResourceLocation(file.id.m_135827_(), path.substring(path.indexOf('/') + 1)));
            for (com.google.gson.JsonElement value : JsonParser.parseString(file.text).getAsJsonObject().getAsJsonArray("values")) {
                Object entry = ForgeRegistry.of(registry).getValue(new ResourceLocation(value.getAsString()));
                if (entry != null) {
                    tag.bind(entry);
                    bound++;
                }
            }
        }
        return bound;
    }

    /** The biome registry: a plain biome for each vanilla biome the stand-in Biomes names. Answers how many it holds. */
    private static int biomes() {
        ForgeRegistry<net.minecraft.world.level.biome.Biome> registry = ForgeRegistry.of(Registries.f_256952_);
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
        // The vanilla is_projectile tag holds the registry's projectile type (the N10 armour game test's tagged projectile).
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

    private record DataFile(ResourceLocation id, String text) {
    }

    /**
     * Every data/NS/KIND/NAME.json in the host's own root (the game's built-in data), then in the classpath roots that
     * hold a mods.toml, as NS:NAME with its text.
     */
    private static List<DataFile> dataFiles(String kind) {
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
     * minecraft:crafting_shapeless one under crafting). A file whose type names no registered serializer or recipe type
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
