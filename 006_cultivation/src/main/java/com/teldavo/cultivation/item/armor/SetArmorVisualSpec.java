/*
 * Loads a JSON contract packaged with the mod once, during class initialization, checks it
 * strictly, and hands rendering code one immutable spec per set-armor item. The static CONTRACT
 * field runs loadContract. That method checks the root-level version, atlas size, base deformation
 * and vanilla UV table, then passes each item to parseItem. parseItem hands items that name an
 * external model to parseExternalItem. Every validation failure surfaces as an
 * IllegalStateException, so a bad contract stops class initialization instead of leaving partial
 * specs. Callers read the result through require, all and vanillaBaseUv, and the nested records
 * describe each cuboid's texture offset, placement and size.
 */
package com.teldavo.cultivation.item.armor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;

/** Strict renderer-facing truth for the set-armor visual contract. */
public final class SetArmorVisualSpec {
    /**
     * Read through this class's class loader as a plain classpath resource, not through any game
     * resource lookup.
     */
    public static final String CONTRACT_RESOURCE =
            "assets/teldavo_cultivation/armor_models/set_armor_visual_contract.json";
    /**
     * The JSON's contract_version must equal this number exactly; both older and newer values are
     * rejected.
     */
    private static final int CONTRACT_VERSION = 6;
    public static final String EXTERNAL_MODEL_JIANXIAN = "jianxian";
    /**
     * Only names in this set are accepted as an external_model value; at present it holds a single
     * name.
     */
    private static final Set<String> EXTERNAL_MODELS = Set.of(EXTERNAL_MODEL_JIANXIAN);
    /**
     * After all items parse, the set of parsed ids must equal this set exactly. A JSON that drops
     * one id or adds a new one fails, even if every item in it is valid, so a new piece needs an
     * entry here as well as in the JSON.
     */
    private static final Set<String> EXPECTED_IDS = Set.of(
            "guiyuan_cap", "origin_returning_robe", "guiyuan_leggings", "vital_qi_boots",
            "azure_dragon_helm", "black_tortoise_armor", "white_tiger_leggings", "vermilion_bird_boots",
            "lihuo_cap", "lihuo_robe", "lihuo_leggings", "lihuo_boots",
            "taixuan_cap", "taixuan_robe", "taixuan_leggings", "taixuan_boots",
            "cangming_cap", "cangming_robe", "cangming_leggings", "cangming_boots",
            "shihun_crown", "shihun_robe", "shihun_leggings", "shihun_boots",
            "taisu_cap", "taisu_robe", "taisu_leggings", "taisu_boots",
            "xuesha_cap", "xuesha_robe", "xuesha_leggings", "xuesha_boots",
            "maoshan_cap", "maoshan_robe", "maoshan_leggings", "maoshan_boots",
            "tianji_cap", "tianji_robe", "tianji_leggings", "tianji_boots",
            "linghu_mark", "linghu_robe", "linghu_leggings", "linghu_boots",
            "lingyun_cap", "lingyun_robe", "lingyun_leggings", "lingyun_boots",
            "zhengdao_crown", "zhengdao_robe", "zhengdao_leggings", "zhengdao_boots",
            "yaobai_crown", "yaobai_robe", "yaobai_leggings", "yaobai_boots");
    /**
     * Parents that a custom part may hang from; hat is absent here, although base parts and the
     * vanilla UV table both use it.
     */
    private static final Set<String> ALLOWED_PARENTS = Set.of(
            "head", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    /**
     * Must stay below the other static fields. Static fields initialize in textual order, and the
     * Set.of fields that loadContract reads are not compile-time constants, so they would still be
     * null if this ran first.
     */
    private static final Contract CONTRACT = loadContract();

    private final String id;
    private final String materialId;
    private final ArmorItem.Type armorType;
    private final ResourceLocation modelLayerId;
    private final String modelLayer;
    private final ResourceLocation texture;
    private final int atlasWidth;
    private final int atlasHeight;
    private final float baseDeformation;
    private final List<String> baseParts;
    private final List<String> mustHaveMotifs;
    private final List<CustomPart> customParts;
    private final String externalModel;

    /**
     * The three lists are copied into immutable lists, so the accessors below can return them
     * directly without further copying.
     */
    private SetArmorVisualSpec(String id, String materialId, ArmorItem.Type armorType, ResourceLocation modelLayerId,
            String modelLayer, ResourceLocation texture, int atlasWidth, int atlasHeight, float baseDeformation,
            List<String> baseParts, List<String> mustHaveMotifs, List<CustomPart> customParts,
            String externalModel) {
        this.id = id;
        this.materialId = materialId;
        this.armorType = armorType;
        this.modelLayerId = modelLayerId;
        this.modelLayer = modelLayer;
        this.texture = texture;
        this.atlasWidth = atlasWidth;
        this.atlasHeight = atlasHeight;
        this.baseDeformation = baseDeformation;
        this.baseParts = List.copyOf(baseParts);
        this.mustHaveMotifs = List.copyOf(mustHaveMotifs);
        this.customParts = List.copyOf(customParts);
        this.externalModel = externalModel;
    }

    public String id() { return id; }
    public String materialId() { return materialId; }
    /**
     * Prefixes the material id with the mod namespace; for example, material lihuo gives
     * teldavo_cultivation:lihuo.
     */
    public String materialName() { return "teldavo_cultivation:" + materialId; }
    public ArmorItem.Type armorType() { return armorType; }
    public ResourceLocation modelLayerId() { return modelLayerId; }
    public String modelLayer() { return modelLayer; }
    public ResourceLocation texture() { return texture; }
    public int atlasWidth() { return atlasWidth; }
    public int atlasHeight() { return atlasHeight; }
    public float baseDeformation() { return baseDeformation; }
    public List<String> baseParts() { return baseParts; }
    /**
     * External specs store an empty base-part list, so this returns false for every part on them.
     */
    public boolean rendersBasePart(String part) { return baseParts.contains(part); }
    public List<String> mustHaveMotifs() { return mustHaveMotifs; }
    public List<CustomPart> customParts() { return customParts; }
    /**
     * parseItem passes null here for cuboid items, and parseExternalItem passes the checked model
     * name, so the null test alone separates the two kinds.
     */
    public boolean isExternalModel() { return externalModel != null; }
    public String externalModel() { return externalModel; }

    /**
     * Linear scan of the custom parts; returns false for external specs, whose custom-part list is
     * empty.
     */
    public boolean hasCustomPartsOn(String parent) {
        return customParts.stream().anyMatch(part -> part.parent().equals(parent));
    }

    /**
     * True only for chestplates with skirt geometry on both legs. parseItem rejects a chestplate
     * that has parts on just one leg, so for a valid spec this is true exactly when any leg
     * geometry exists.
     */
    public boolean requiresHiddenLegAnchors() {
        return armorType == ArmorItem.Type.CHESTPLATE
                && hasCustomPartsOn("right_leg") && hasCustomPartsOn("left_leg");
    }

    /**
     * Ids are matched exactly, with no case or namespace handling. An unknown id throws
     * IllegalArgumentException, unlike the IllegalStateException used for contract errors.
     */
    public static SetArmorVisualSpec require(String itemId) {
        SetArmorVisualSpec spec = CONTRACT.byId.get(itemId);
        if (spec == null) throw new IllegalArgumentException("Unknown set armor visual id: " + itemId);
        return spec;
    }

    /**
     * Specs come back in the order the JSON lists them, in an immutable list.
     */
    public static List<SetArmorVisualSpec> all() { return CONTRACT.ordered; }

    /**
     * Unmodifiable map with exactly the seven keys parseBaseUv requires, head and hat included.
     */
    public static Map<String, TextureOffset> vanillaBaseUv() { return CONTRACT.vanillaBaseUv; }

    public static boolean packagedResourceExists(ResourceLocation resource) {
        // Locations outside the teldavo_cultivation namespace return false without a lookup. The
        // lookup only uses this class's class loader. An IOException while closing the stream also
        // reports false.
        if (!"teldavo_cultivation".equals(resource.m_135827_())) return false;
        // Built in the same assets/<namespace>/<path> layout as CONTRACT_RESOURCE.
        String path = "assets/" + resource.m_135827_() + "/" + resource.m_135815_();
        try (InputStream stream = SetArmorVisualSpec.class.getClassLoader().getResourceAsStream(path)) {
            return stream != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Root-level values are validated before any item is parsed, because every item receives the
     * checked atlas size and base deformation. Cross-item rules (unique id, model layer and
     * texture, plus the exact id set) are checked only after each item passes its own checks.
     */
    private static Contract loadContract() {
        try (InputStream stream = SetArmorVisualSpec.class.getClassLoader().getResourceAsStream(CONTRACT_RESOURCE)) {
            if (stream == null) throw new IllegalStateException("Missing set armor visual contract " + CONTRACT_RESOURCE);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            int version = requiredInt(root, "contract_version");
            if (version != CONTRACT_VERSION) {
                throw new IllegalStateException("Unsupported set armor visual contract " + version);
            }
            int[] atlas = requiredIntArray(root, "atlas_size", 2);
            // The atlas size is fixed at 128 by 128. parseCustomParts bounds every UV rectangle by
            // these two values, and every spec stores them.
            if (atlas[0] != 128 || atlas[1] != 128) {
                throw new IllegalStateException("Set armor atlas must remain 128x128");
            }
            float baseDeformation = requiredFloat(root, "base_deformation");
            // The isFinite test is what rejects NaN, which would otherwise pass both comparisons
            // because every comparison with NaN is false.
            if (!Float.isFinite(baseDeformation) || baseDeformation < 0.5F || baseDeformation > 1.5F) {
                throw new IllegalStateException("Invalid base armor deformation");
            }
            Map<String, TextureOffset> baseUv = parseBaseUv(root);

            JsonArray items = requiredArray(root, "items");
            List<SetArmorVisualSpec> ordered = new ArrayList<>();
            // LinkedHashMap keeps JSON order, and putIfAbsent returns the earlier spec when an id
            // repeats, which triggers the duplicate error.
            Map<String, SetArmorVisualSpec> byId = new LinkedHashMap<>();
            // HashSet.add returns false for a value already seen, so two pieces sharing a model
            // layer or a texture fail at the second one.
            Set<ResourceLocation> modelLayers = new HashSet<>();
            Set<ResourceLocation> textures = new HashSet<>();
            for (JsonElement element : items) {
                if (!element.isJsonObject()) throw new IllegalStateException("Armor item spec must be an object");
                SetArmorVisualSpec spec = parseItem(element.getAsJsonObject(), atlas, baseDeformation);
                if (byId.putIfAbsent(spec.id, spec) != null) {
                    throw new IllegalStateException("Duplicate armor visual id " + spec.id);
                }
                if (!modelLayers.add(spec.modelLayerId)) {
                    throw new IllegalStateException("Duplicate armor model layer " + spec.modelLayerId);
                }
                if (!textures.add(spec.texture)) {
                    throw new IllegalStateException("Armor pieces must use distinct textures: " + spec.texture);
                }
                ordered.add(spec);
            }
            // Checked after the loop, so per-item errors are reported first. For example, a JSON
            // with only 55 of the expected ids reaches this point and fails here, and the message
            // lists the ids that were found.
            if (!byId.keySet().equals(EXPECTED_IDS)) {
                throw new IllegalStateException("Set armor visual ids drifted: " + byId.keySet());
            }
            // The Contract is built only after every check passes, and all three of its
            // collections are read-only views or copies.
            return new Contract(List.copyOf(ordered), Collections.unmodifiableMap(byId),
                    Collections.unmodifiableMap(baseUv));
        } catch (IOException | RuntimeException error) {
            // Validation errors are rethrown unchanged so their specific messages survive,
            // including the missing-resource error thrown inside the try. IOException and any
            // other runtime exception, such as a JSON syntax error, are wrapped with the cause
            // attached.
            if (error instanceof IllegalStateException state) throw state;
            throw new IllegalStateException("Cannot read set armor visual contract", error);
        }
    }

    /**
     * The key set must be exactly the seven names below; a missing or extra key fails before any
     * offset is read.
     */
    private static Map<String, TextureOffset> parseBaseUv(JsonObject root) {
        JsonObject uv = requiredObject(root, "vanilla_base_uv");
        Set<String> expected = Set.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg");
        if (!uv.keySet().equals(expected)) {
            throw new IllegalStateException("Vanilla armor UV key set drifted: " + uv.keySet());
        }
        Map<String, TextureOffset> result = new HashMap<>();
        for (String part : expected) {
            int[] position = requiredIntArray(uv, part, 2);
            // Offsets must lie within a 64 by 32 area. For example, [0, 16] passes, while [64, 0]
            // and [0, 32] both fail.
            if (position[0] < 0 || position[1] < 0 || position[0] >= 64 || position[1] >= 32) {
                throw new IllegalStateException("Invalid vanilla UV for " + part);
            }
            result.put(part, new TextureOffset(position[0], position[1]));
        }
        return result;
    }

    /**
     * Common fields are checked first: id, material, armor type, model layer namespace, layer and
     * texture path. Only after that does the external_model key choose the branch, so external
     * items skip the set_armor path rule and every cuboid rule below.
     */
    private static SetArmorVisualSpec parseItem(JsonObject object, int[] atlas, float baseDeformation) {
        String id = requiredString(object, "id");
        // Lowercase letters, digits and underscores, 3 to 48 characters; lihuo_cap passes, while
        // Lihuo or ab fails.
        if (!id.matches("[a-z0-9_]{3,48}")) {
            throw new IllegalStateException("Invalid armor item id " + id);
        }
        String material = requiredString(object, "material");
        if (!material.matches("[a-z0-9_]{3,32}")) {
            throw new IllegalStateException(id + ": invalid material id");
        }
        ArmorItem.Type armorType;
        try {
            // valueOf needs the exact enum constant name, such as CHESTPLATE; a lowercase spelling
            // throws and is rewrapped with the item id.
            armorType = ArmorItem.Type.valueOf(requiredString(object, "armor_type"));
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException(id + ": invalid armor type", error);
        }
        ResourceLocation modelLayer = requiredModLocation(object, "model_layer");
        String layer = requiredString(object, "layer");
        // Only the value main is accepted, and it is stored as given.
        if (!"main".equals(layer)) throw new IllegalStateException(id + ": layer must be main");
        ResourceLocation texture = requiredModLocation(object, "texture");
        // For example, id lihuo_robe requires the texture path
        // textures/models/armor/lihuo_robe.png. Because ids are unique, this rule already makes
        // cuboid textures distinct.
        String expectedTexture = "textures/models/armor/" + id + ".png";
        if (!expectedTexture.equals(texture.m_135815_())) {
            throw new IllegalStateException(id + ": per-piece armor texture path drifted");
        }

        String externalModel = optionalString(object, "external_model");
        if (externalModel != null) {
            return parseExternalItem(object, id, material, armorType, modelLayer, layer, texture,
                    atlas, baseDeformation, externalModel);
        }
        // For example, id taixuan_cap requires a model layer path of set_armor/taixuan_cap.
        if (!("set_armor/" + id).equals(modelLayer.m_135815_())) {
            throw new IllegalStateException(id + ": model layer path drifted");
        }
        List<String> baseParts = requiredStrings(object, "base_parts");
        // The switch covers all four slot constants with no default branch, so each slot maps to
        // its own fixed set of vanilla parts.
        Set<String> allowedBaseParts = switch (armorType) {
            case HELMET -> Set.of("head", "hat");
            case CHESTPLATE -> Set.of("body", "right_arm", "left_arm");
            case LEGGINGS -> Set.of("body", "right_leg", "left_leg");
            case BOOTS -> Set.of("right_leg", "left_leg");
        };
        Set<String> actualBaseParts = new LinkedHashSet<>(baseParts);
        // A helmet may use any non-empty subset of head and hat. Leggings must include both legs,
        // and body is optional. Chestplates and boots must match their set exactly. For example,
        // leggings [right_leg, left_leg] pass, while [body, right_leg] fails.
        boolean validBaseParts = switch (armorType) {
            case HELMET -> !actualBaseParts.isEmpty() && allowedBaseParts.containsAll(actualBaseParts);
            case LEGGINGS -> allowedBaseParts.containsAll(actualBaseParts) && actualBaseParts.containsAll(Set.of("right_leg", "left_leg"));
            default -> actualBaseParts.equals(allowedBaseParts);
        };
        // The size comparison catches repeated entries that the LinkedHashSet collapsed: ["head",
        // "head"] has list size 2 but set size 1.
        if (!validBaseParts || actualBaseParts.size() != baseParts.size()) {
            throw new IllegalStateException(id + ": base part coverage does not match slot");
        }
        List<String> motifs = requiredStrings(object, "must_have_motifs");
        // At least four motifs, all distinct; more than four is allowed even though the message
        // says four.
        if (motifs.size() < 4 || new HashSet<>(motifs).size() != motifs.size()) {
            throw new IllegalStateException(id + ": motifs must contain four unique entries");
        }

        // Each cuboid item needs at least eight custom parts, whatever its slot.
        List<CustomPart> parts = parseCustomParts(id, requiredArray(object, "custom_parts"), atlas[0], atlas[1]);
        if (parts.size() < 8) throw new IllegalStateException(id + ": custom geometry is too sparse");
        Set<String> allowedCustomParents = switch (armorType) {
            case HELMET -> Set.of("head");
            // Chestplates alone may hang parts on the leg parents, which is the skirt case that
            // requiresHiddenLegAnchors reports.
            case CHESTPLATE -> Set.of("body", "right_arm", "left_arm", "right_leg", "left_leg");
            case LEGGINGS -> Set.of("body", "right_leg", "left_leg");
            case BOOTS -> Set.of("right_leg", "left_leg");
        };
        if (parts.stream().anyMatch(part -> !allowedCustomParents.contains(part.parent()))) {
            throw new IllegalStateException(id + ": custom geometry parent does not match slot");
        }
        boolean hasRightLegGeometry = parts.stream().anyMatch(part -> "right_leg".equals(part.parent()));
        boolean hasLeftLegGeometry = parts.stream().anyMatch(part -> "left_leg".equals(part.parent()));
        // Fails when exactly one leg carries chest geometry; parts on both legs, or on neither,
        // are accepted.
        if (armorType == ArmorItem.Type.CHESTPLATE && hasRightLegGeometry != hasLeftLegGeometry) {
            throw new IllegalStateException(id + ": chest skirt geometry must use both animated leg anchors");
        }
        return new SetArmorVisualSpec(id, material, armorType, modelLayer, layer, texture,
                atlas[0], atlas[1], baseDeformation, baseParts, motifs, parts, null);
    }

    /**
     * The model layer path must be the model name joined to a per-slot word with an underscore.
     * base_parts and custom_parts must still be present but empty, and the motif rule matches the
     * cuboid branch.
     */
    private static SetArmorVisualSpec parseExternalItem(JsonObject object, String id, String material,
            ArmorItem.Type armorType, ResourceLocation modelLayer, String layer, ResourceLocation texture,
            int[] atlas, float baseDeformation, String externalModel) {
        if (!EXTERNAL_MODELS.contains(externalModel)) {
            throw new IllegalStateException(id + ": unknown external armor model " + externalModel);
        }
        String slotPiece = switch (armorType) {
            case HELMET -> "crown";
            case CHESTPLATE -> "robe";
            case LEGGINGS -> "leggings";
            case BOOTS -> "boots";
        };
        // For example, jianxian on a BOOTS item needs the path jianxian_boots, and on a HELMET
        // item jianxian_crown.
        if (!(externalModel + "_" + slotPiece).equals(modelLayer.m_135815_())) {
            throw new IllegalStateException(id + ": external model layer does not match slot");
        }
        // Both keys are still required: a missing array throws inside the required helpers, and
        // only empty arrays pass.
        if (!requiredStrings(object, "base_parts").isEmpty()
                || requiredArray(object, "custom_parts").size() != 0) {
            throw new IllegalStateException(id + ": external armor must not declare cuboids");
        }
        List<String> motifs = requiredStrings(object, "must_have_motifs");
        if (motifs.size() < 4 || new HashSet<>(motifs).size() != motifs.size()) {
            throw new IllegalStateException(id + ": motifs must contain four unique entries");
        }
        return new SetArmorVisualSpec(id, material, armorType, modelLayer, layer, texture,
                atlas[0], atlas[1], baseDeformation, List.of(), motifs, List.of(), externalModel);
    }

    /**
     * An absent key yields null, but a present key that is not a string, or is blank, throws
     * rather than counting as absent.
     */
    private static String optionalString(JsonObject object, String key) {
        return object.has(key) ? requiredString(object, key) : null;
    }

    /**
     * Each part is checked in turn: name format and uniqueness, then the parent, the numeric
     * ranges, and finally its UV rectangle against the atlas and against every earlier part of the
     * same item. Overlap is checked only within one item, since each item has its own texture.
     */
    private static List<CustomPart> parseCustomParts(String itemId, JsonArray array, int atlasWidth, int atlasHeight) {
        List<CustomPart> parts = new ArrayList<>();
        Set<String> names = new HashSet<>();
        List<int[]> occupied = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) throw new IllegalStateException(itemId + ": custom part must be an object");
            JsonObject object = element.getAsJsonObject();
            String name = requiredString(object, "name");
            String parent = requiredString(object, "parent");
            // Names need to be unique only within one item, because the name set is created fresh
            // on each call.
            if (!name.matches("[a-z0-9_]{3,48}") || !names.add(name)) {
                throw new IllegalStateException(itemId + ": duplicate/invalid part " + name);
            }
            if (!ALLOWED_PARENTS.contains(parent)) {
                throw new IllegalStateException(itemId + ": invalid parent " + parent);
            }
            int[] uv = requiredIntArray(object, "tex_offs", 2);
            float[] origin = requiredFloatArray(object, "origin", 3);
            int[] dimensions = requiredIntArray(object, "dimensions", 3);
            float deformation = requiredFloat(object, "deformation");
            boolean mirror = requiredBoolean(object, "mirror");
            float[] pivot = requiredFloatArray(object, "pivot", 3);
            float[] rotation = requiredFloatArray(object, "rotation", 3);
            // Every edge length must be an integer from 1 to 16.
            for (int value : dimensions) {
                if (value < 1 || value > 16) {
                    throw new IllegalStateException(itemId + ": invalid dimensions for " + name);
                }
            }
            if (!Float.isFinite(deformation) || deformation < 0.0F || deformation > 0.5F) {
                throw new IllegalStateException(itemId + ": invalid deformation for " + name);
            }
            validateFiniteRange(itemId, name, origin, 24.0F, "origin");
            validateFiniteRange(itemId, name, pivot, 24.0F, "pivot");
            validateFiniteRange(itemId, name, rotation, (float) Math.PI, "rotation");

            // Box UV footprint of the cuboid: width 2 * (x + z), height y + z.
            int textureWidth = 2 * (dimensions[0] + dimensions[2]);
            int textureHeight = dimensions[1] + dimensions[2];
            // The rectangle is stored as [u0, v0, u1, v1] with exclusive ends. For example, offset
            // [0, 32] with dimensions [4, 6, 2] covers 12 by 8 pixels, giving [0, 32, 12, 40].
            int[] rectangle = new int[] {uv[0], uv[1], uv[0] + textureWidth, uv[1] + textureHeight};
            // Custom parts must start at v 32 or lower in the atlas, below the rows that the
            // vanilla offsets must fall in. For example, u 120 with a width of 12 ends at 132,
            // which is past 128 and fails.
            if (uv[0] < 0 || uv[1] < 32 || rectangle[2] > atlasWidth || rectangle[3] > atlasHeight) {
                throw new IllegalStateException(itemId + ": UV out of bounds for " + name);
            }
            for (int[] other : occupied) {
                // Strict comparisons mean rectangles that only share an edge do not overlap: [0,
                // 32, 12, 40] and [12, 32, 20, 40] are both accepted.
                if (rectangle[0] < other[2] && rectangle[2] > other[0]
                        && rectangle[1] < other[3] && rectangle[3] > other[1]) {
                    throw new IllegalStateException(itemId + ": overlapping UV for " + name);
                }
            }
            occupied.add(rectangle);
            parts.add(new CustomPart(name, parent, new TextureOffset(uv[0], uv[1]),
                    new Point(origin[0], origin[1], origin[2]),
                    new Dimensions(dimensions[0], dimensions[1], dimensions[2]),
                    deformation, mirror, new Point(pivot[0], pivot[1], pivot[2]),
                    new Point(rotation[0], rotation[1], rotation[2])));
        }
        return List.copyOf(parts);
    }

    /**
     * Each component must be finite and no larger in magnitude than the limit; origin and pivot
     * use 24, and rotation uses pi.
     */
    private static void validateFiniteRange(String itemId, String partName, float[] values, float limit, String field) {
        for (float value : values) {
            if (!Float.isFinite(value) || Math.abs(value) > limit) {
                throw new IllegalStateException(itemId + ": invalid " + field + " for " + partName);
            }
        }
    }

    private static ResourceLocation requiredModLocation(JsonObject object, String key) {
        // Rejects a null result or any location outside the teldavo_cultivation namespace.
        ResourceLocation location = ResourceLocation.m_135820_(requiredString(object, key));
        if (location == null || !"teldavo_cultivation".equals(location.m_135827_())) {
            throw new IllegalStateException("Invalid mod resource location for " + key);
        }
        return location;
    }

    private static JsonObject requiredObject(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonObject()) throw new IllegalStateException("Missing object " + key);
        return element.getAsJsonObject();
    }

    private static JsonArray requiredArray(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonArray()) throw new IllegalStateException("Missing array " + key);
        return element.getAsJsonArray();
    }

    /**
     * Rejects an absent key, any non-string value (numbers are not coerced), and a string that is
     * empty or only whitespace.
     */
    private static String requiredString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalStateException("Missing string " + key);
        }
        String value = element.getAsString();
        if (value.isBlank()) throw new IllegalStateException("Blank string " + key);
        return value;
    }

    /**
     * Accepts any JSON number; nothing here checks that the value is whole.
     */
    private static int requiredInt(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalStateException("Missing integer " + key);
        }
        return element.getAsInt();
    }

    private static float requiredFloat(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalStateException("Missing number " + key);
        }
        return element.getAsFloat();
    }

    private static boolean requiredBoolean(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalStateException("Missing boolean " + key);
        }
        return element.getAsBoolean();
    }

    /**
     * Every element must be a non-blank string. An empty array yields an empty immutable list,
     * which parseExternalItem relies on.
     */
    private static List<String> requiredStrings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : requiredArray(object, key)) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString() || element.getAsString().isBlank()) {
                throw new IllegalStateException("Invalid string array " + key);
            }
            values.add(element.getAsString());
        }
        return List.copyOf(values);
    }

    /**
     * The length must match exactly; for example, atlas_size [128, 128, 1] fails before any
     * element is read.
     */
    private static int[] requiredIntArray(JsonObject object, String key, int expectedSize) {
        JsonArray array = requiredArray(object, key);
        if (array.size() != expectedSize) {
            throw new IllegalStateException(key + " must contain " + expectedSize + " integers");
        }
        int[] result = new int[expectedSize];
        for (int index = 0; index < expectedSize; index++) {
            JsonElement element = array.get(index);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new IllegalStateException("Invalid integer array " + key);
            }
            result[index] = element.getAsInt();
        }
        return result;
    }

    private static float[] requiredFloatArray(JsonObject object, String key, int expectedSize) {
        JsonArray array = requiredArray(object, key);
        if (array.size() != expectedSize) {
            throw new IllegalStateException(key + " must contain " + expectedSize + " numbers");
        }
        float[] result = new float[expectedSize];
        for (int index = 0; index < expectedSize; index++) {
            JsonElement element = array.get(index);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new IllegalStateException("Invalid number array " + key);
            }
            result[index] = element.getAsFloat();
        }
        return result;
    }

    /**
     * Pixel offset of a part's texture in the atlas.
     */
    public record TextureOffset(int u, int v) {}

    /**
     * Used for origin, pivot and rotation; rotation components are bounded by pi.
     */
    public record Point(float x, float y, float z) {}

    public record Dimensions(int x, int y, int z) {}

    /**
     * Parent is always one of ALLOWED_PARENTS, and the name is unique within its item.
     */
    public record CustomPart(String name, String parent, TextureOffset textureOffset, Point origin,
            Dimensions dimensions, float deformation, boolean mirror, Point pivot, Point rotation) {}

    /**
     * Holds the specs in JSON order, the same specs keyed by id, and the vanilla UV table, all
     * read-only.
     */
    private record Contract(List<SetArmorVisualSpec> ordered, Map<String, SetArmorVisualSpec> byId,
            Map<String, TextureOffset> vanillaBaseUv) {}
}
