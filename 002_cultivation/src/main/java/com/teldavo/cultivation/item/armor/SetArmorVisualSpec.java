/*
 * Loads one JSON contract from the classpath when the class is initialized, checks it strictly and
 * keeps the result as immutable per-piece visual specs. loadContract reads the root settings, then
 * the shared vanilla UV map, then passes each item object through parseItem and parseCustomParts,
 * which reject anything out of shape by throwing IllegalStateException. Since this happens in a
 * static initializer, a bad contract stops the class from initializing at all instead of yielding
 * partial data. Callers then look up specs by id through require, iterate them in file order
 * through all, or read the shared UV offsets through vanillaBaseUv.
 */
package com.teldavo.cultivation.item.armor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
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

/** Loads and validates the set armor visual contract. */
public final class SetArmorVisualSpec {
	/**
	 * Path relative to the class loader's root, so it has no leading slash; the same path appears
	 * in the missing-resource error.
	 */
	public static final String CONTRACT_RESOURCE = "assets/teldavo_cultivation/armor_models/set_armor_visual_contract.json";
	/**
	 * The root contract_version must equal this exactly; both older and newer numbers are
	 * rejected.
	 */
	private static final int CONTRACT_VERSION = 5;
	/**
	 * The parsed id set must equal these 36 ids exactly, so a missing, extra or renamed item in
	 * the JSON fails loading.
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
			"maoshan_cap", "maoshan_robe", "maoshan_leggings", "maoshan_boots");
	/**
	 * Parents any custom part may attach to; parseItem then narrows this per armor slot.
	 */
	private static final Set<String> ALLOWED_PARENTS = Set.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");
	/**
	 * Must stay below EXPECTED_IDS and ALLOWED_PARENTS: static fields initialize in textual order,
	 * and loadContract reads both, so moving this line higher would make it see them as null.
	 */
	private static final Contract CONTRACT = loadContract();
	private final String id; private final String materialId; private final ArmorItem.Type armorType; private final ResourceLocation modelLayerId; private final String modelLayer; private final ResourceLocation texture; private final int atlasWidth; private final int atlasHeight; private final float baseDeformation; private final List<String> baseParts; private final List<String> mustHaveMotifs; private final List<CustomPart> customParts;
	private SetArmorVisualSpec(String id, String materialId, ArmorItem.Type armorType, ResourceLocation modelLayerId, String modelLayer, ResourceLocation texture, int atlasWidth, int atlasHeight, float baseDeformation, List<String> baseParts, List<String> mustHaveMotifs, List<CustomPart> customParts) {
		// The lists are stored as List.copyOf copies, so a spec cannot be changed through the
		// lists it was built from, and null elements are rejected.
		this.id = id; this.materialId = materialId; this.armorType = armorType; this.modelLayerId = modelLayerId; this.modelLayer = modelLayer; this.texture = texture; this.atlasWidth = atlasWidth; this.atlasHeight = atlasHeight; this.baseDeformation = baseDeformation; this.baseParts = List.copyOf(baseParts); this.mustHaveMotifs = List.copyOf(mustHaveMotifs); this.customParts = List.copyOf(customParts);
	}
	/**
	 * materialName adds the mod namespace to the bare material id, e.g. material "jade" gives
	 * "teldavo_cultivation:jade".
	 */
	public String id() { return id; } public String materialId() { return materialId; } public String materialName() { return "teldavo_cultivation:" + materialId; } public ArmorItem.Type armorType() { return armorType; }
	public ResourceLocation modelLayerId() { return modelLayerId; } public String modelLayer() { return modelLayer; } public ResourceLocation texture() { return texture; }
	public int atlasWidth() { return atlasWidth; } public int atlasHeight() { return atlasHeight; } public float baseDeformation() { return baseDeformation; }
	/**
	 * rendersBasePart only reports parts listed in base_parts, which parseItem has already limited
	 * to the parts allowed for the slot.
	 */
	public List<String> baseParts() { return baseParts; } public boolean rendersBasePart(String part) { return baseParts.contains(part); }
	public List<String> mustHaveMotifs() { return mustHaveMotifs; } public List<CustomPart> customParts() { return customParts; }
	/**
	 * Linear scan over the custom parts; true if at least one part names the given parent.
	 */
	public boolean hasCustomPartsOn(String parent) { return customParts.stream().anyMatch(part -> part.parent().equals(parent)); }
	/**
	 * parseItem only accepts chestplates with leg parts on both legs or on neither, so both checks
	 * here agree for any loaded chestplate.
	 */
	public boolean requiresHiddenLegAnchors() { return armorType == ArmorItem.Type.CHESTPLATE && hasCustomPartsOn("right_leg") && hasCustomPartsOn("left_leg"); }
	/**
	 * Never returns null: an unknown id throws IllegalArgumentException, which differs from the
	 * IllegalStateException used for contract errors.
	 */
	public static SetArmorVisualSpec require(String itemId) { var spec = CONTRACT.byId.get(itemId); if (spec == null) throw new IllegalArgumentException("Unknown set armor visual id: " + itemId); return spec; }
	/**
	 * Both return the unmodifiable collections built in loadContract; all keeps the order of the
	 * JSON items array.
	 */
	public static List<SetArmorVisualSpec> all() { return CONTRACT.ordered; } public static Map<String, TextureOffset> vanillaBaseUv() { return CONTRACT.vanillaBaseUv; }
	public static boolean packagedResourceExists(ResourceLocation resource) {
		// Resources whose m_135827_ value is not the mod's namespace give false without looking
		// them up; otherwise the classpath path is built like CONTRACT_RESOURCE.
		if (!"teldavo_cultivation".equals(resource.m_135827_())) return false; String path = "assets/" + resource.m_135827_() + "/" + resource.m_135815_();
		// Only whether the stream opens matters; the try closes it, and an IOException from
		// closing counts as absent.
		try (var stream = SetArmorVisualSpec.class.getClassLoader().getResourceAsStream(path)) { return stream != null; } catch (IOException ignored) { return false; }
	}
	public record TextureOffset(int u, int v) {} public record Point(float x, float y, float z) {} public record Dimensions(int x, int y, int z) {}
	/**
	 * One extra model box; deformation, origin, pivot and rotation are checked in parseCustomParts
	 * before a record is built.
	 */
	public record CustomPart(String name, String parent, TextureOffset textureOffset, Point origin, Dimensions dimensions, float deformation, boolean mirror, Point pivot, Point rotation) {}
	/**
	 * ordered and byId hold the same specs, one as a list in file order and one as a map keyed by
	 * id.
	 */
	private record Contract(List<SetArmorVisualSpec> ordered, Map<String, SetArmorVisualSpec> byId, Map<String, TextureOffset> vanillaBaseUv) {}
	private static Contract loadContract() {
		try (var stream = SetArmorVisualSpec.class.getClassLoader().getResourceAsStream(CONTRACT_RESOURCE)) {
			// A missing resource fails at once, with a message naming the path.
			if (stream == null) throw new IllegalStateException("Missing set armor visual contract " + CONTRACT_RESOURCE);
			var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			int version = requiredInt(root, "contract_version"); if (version != CONTRACT_VERSION) throw new IllegalStateException("Unsupported set armor visual contract " + version);
			// The atlas must be exactly 128 by 128; its width and height are passed on to every
			// part's UV bounds check.
			var atlas = requiredIntArray(root, "atlas_size", 2); if (atlas[0] != 128 || atlas[1] != 128) throw new IllegalStateException("Set armor atlas must remain 128x128");
			// The shared base deformation must be finite and within 0.5 to 1.5 inclusive; NaN
			// fails the isFinite test.
			float base = requiredFloat(root, "base_deformation"); if (!Float.isFinite(base) || base < 0.5F || base > 1.5F) throw new IllegalStateException("Invalid base armor deformation");
			// The HashSets of layers and textures exist only to catch entries reused across items;
			// byId is a LinkedHashMap so iteration follows the file.
			var baseUv = parseBaseUv(root); var itemsJson = requiredArray(root, "items"); var ordered = new ArrayList<SetArmorVisualSpec>(); var byId = new LinkedHashMap<String, SetArmorVisualSpec>(); var layers = new HashSet<ResourceLocation>(); var textures = new HashSet<ResourceLocation>();
			// Each item is checked for a unique id, then a unique model layer, then a unique
			// texture, before it is added to ordered. Any failure throws and aborts the whole
			// load, so the putIfAbsent done before a later failed check is never seen.
			for (var element : itemsJson) { if (!element.isJsonObject()) throw new IllegalStateException("Armor item spec must be an object"); var spec = parseItem(element.getAsJsonObject(), atlas, base); if (byId.putIfAbsent(spec.id, spec) != null) throw new IllegalStateException("Duplicate armor visual id " + spec.id); if (!layers.add(spec.modelLayerId)) throw new IllegalStateException("Duplicate armor model layer " + spec.modelLayerId); if (!textures.add(spec.texture)) throw new IllegalStateException("Armor pieces must use distinct textures: " + spec.texture); ordered.add(spec); }
			// Set equality compares contents only, so the order of items in the file does not
			// matter here.
			if (!byId.keySet().equals(EXPECTED_IDS)) throw new IllegalStateException("Set armor visual ids drifted: " + byId.keySet());
			// The catch below rethrows IllegalStateException unchanged and wraps IO errors and
			// other runtime errors, such as Gson parse failures, so callers see one exception
			// type.
			return new Contract(List.copyOf(ordered), Collections.unmodifiableMap(byId), Collections.unmodifiableMap(baseUv));
		} catch (IOException | RuntimeException error) { if (error instanceof IllegalStateException state) throw state; throw new IllegalStateException("Cannot read set armor visual contract", error); }
	}
	/**
	 * The UV map must have exactly these seven keys. Each offset must lie inside a 64 by 32 area,
	 * e.g. [0,16] passes but [64,0] or [0,32] is rejected.
	 */
	private static Map<String, TextureOffset> parseBaseUv(JsonObject root) { var uv = requiredObject(root, "vanilla_base_uv"); var keys = Set.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"); if (!uv.keySet().equals(keys)) throw new IllegalStateException("Vanilla armor UV key set drifted: " + uv.keySet()); var result = new HashMap<String, TextureOffset>(); for (var key : keys) { var value = requiredIntArray(uv, key, 2); if (value[0] < 0 || value[1] < 0 || value[0] >= 64 || value[1] >= 32) throw new IllegalStateException("Invalid vanilla UV for " + key); result.put(key, new TextureOffset(value[0], value[1])); } return result; }
	/**
	 * Field checks run in order: id pattern, material pattern, armor_type as an exact
	 * ArmorItem.Type constant name such as "HELMET", a model layer in the mod namespace, layer
	 * equal to "main", a texture path of textures/models/armor/<id>.png and a model layer path of
	 * set_armor/<id>. The last two tie both locations to the item id.
	 */
	private static SetArmorVisualSpec parseItem(JsonObject object, int[] atlas, float base) { var id = requiredString(object, "id"); if (!id.matches("[a-z0-9_]{3,48}")) throw new IllegalStateException("Invalid armor item id " + id); var material = requiredString(object, "material"); if (!material.matches("[a-z0-9_]{3,32}")) throw new IllegalStateException(id + ": invalid material id"); ArmorItem.Type type; try { type = ArmorItem.Type.valueOf(requiredString(object, "armor_type")); } catch (IllegalArgumentException error) { throw new IllegalStateException(id + ": invalid armor type", error); } var layer = requiredModLocation(object, "model_layer"); var layerName = requiredString(object, "layer"); if (!"main".equals(layerName)) throw new IllegalStateException(id + ": layer must be main"); var texture = requiredModLocation(object, "texture"); String expectedTexture = "textures/models/armor/" + id + ".png"; if (!expectedTexture.equals(texture.m_135815_())) throw new IllegalStateException(id + ": per-piece armor texture path drifted"); if (!("set_armor/" + id).equals(layer.m_135815_())) throw new IllegalStateException(id + ": model layer path drifted"); var baseParts = requiredStrings(object, "base_parts");
		// Slot rules: chestplates and boots must list exactly their base parts. Leggings may list
		// a subset of body, right_leg and left_leg but must include both legs. Helmets need a
		// non-empty subset of head and hat. Comparing the set size with the list size rejects
		// repeated entries, e.g. ["head","head"]. An item also needs at least four distinct motifs
		// and eight custom parts, and every custom part's parent must be allowed for the slot.
		Set<String> typeBaseParts = switch (type) { case HELMET -> Set.of("head", "hat"); case CHESTPLATE -> Set.of("body", "right_arm", "left_arm"); case BOOTS -> Set.of("right_leg", "left_leg"); case LEGGINGS -> Set.of("body", "right_leg", "left_leg"); }; var basePartSet = new LinkedHashSet<>(baseParts); boolean validBaseParts = switch (type) { case LEGGINGS -> typeBaseParts.containsAll(basePartSet) && basePartSet.containsAll(Set.of("right_leg", "left_leg")); case HELMET -> !basePartSet.isEmpty() && typeBaseParts.containsAll(basePartSet); default -> basePartSet.equals(typeBaseParts); }; if (!validBaseParts || basePartSet.size() != baseParts.size()) throw new IllegalStateException(id + ": base part coverage does not match slot"); var motifs = requiredStrings(object, "must_have_motifs"); if (motifs.size() < 4 || new HashSet<>(motifs).size() != motifs.size()) throw new IllegalStateException(id + ": motifs must contain four unique entries"); var customParts = parseCustomParts(id, requiredArray(object, "custom_parts"), atlas[0], atlas[1]); if (customParts.size() < 8) throw new IllegalStateException(id + ": custom geometry is too sparse"); Set<String> typeParents = switch (type) { case HELMET -> Set.of("head"); case CHESTPLATE -> Set.of("body", "right_arm", "left_arm", "right_leg", "left_leg"); case BOOTS -> Set.of("right_leg", "left_leg"); case LEGGINGS -> Set.of("body", "right_leg", "left_leg"); }; if (customParts.stream().anyMatch(part -> !typeParents.contains(part.parent()))) throw new IllegalStateException(id + ": custom geometry parent does not match slot"); boolean hasRightLeg = customParts.stream().anyMatch(part -> "right_leg".equals(part.parent())), hasLeftLeg = customParts.stream().anyMatch(part -> "left_leg".equals(part.parent())); if (type == ArmorItem.Type.CHESTPLATE && hasRightLeg != hasLeftLeg) throw new IllegalStateException(id + ": chest skirt geometry must use both animated leg anchors"); return new SetArmorVisualSpec(id, material, type, layer, layerName, texture, atlas[0], atlas[1], base, baseParts, motifs, customParts); }
	/**
	 * Each part's UV rectangle spans 2*(x+z) by y+z texels, e.g. dimensions [4,6,2] at tex_offs
	 * [0,32] cover 0,32 up to 12,40. It must start at v 32 or lower in the atlas, below the 64 by
	 * 32 area used by the vanilla offsets, and must not overlap an earlier part of the same item.
	 * The strict comparisons let rectangles share an edge, e.g. one ending at u 12 and one
	 * starting at u 12. Names must be unique within the item, dimensions must be 1 to 16 and
	 * deformation 0 to 0.5.
	 */
	private static List<CustomPart> parseCustomParts(String itemId, JsonArray array, int atlasWidth, int atlasHeight) { var parts = new ArrayList<CustomPart>(); var names = new HashSet<String>(); var occupied = new ArrayList<int[]>(); for (var element : array) { if (!element.isJsonObject()) throw new IllegalStateException(itemId + ": custom part must be an object"); var object = element.getAsJsonObject(); var name = requiredString(object, "name"); var parent = requiredString(object, "parent"); if (!name.matches("[a-z0-9_]{3,48}") || !names.add(name)) throw new IllegalStateException(itemId + ": duplicate/invalid part " + name); if (!ALLOWED_PARENTS.contains(parent)) throw new IllegalStateException(itemId + ": invalid parent " + parent); var tex = requiredIntArray(object, "tex_offs", 2); var origin = requiredFloatArray(object, "origin", 3); var dims = requiredIntArray(object, "dimensions", 3); float deformation = requiredFloat(object, "deformation"); boolean mirror = requiredBoolean(object, "mirror"); var pivot = requiredFloatArray(object, "pivot", 3); var rotation = requiredFloatArray(object, "rotation", 3); for (int dimension : dims) if (dimension < 1 || dimension > 16) throw new IllegalStateException(itemId + ": invalid dimensions for " + name); if (!Float.isFinite(deformation) || deformation < 0F || deformation > 0.5F) throw new IllegalStateException(itemId + ": invalid deformation for " + name); validateRange(itemId, name, origin, 24F, "origin"); validateRange(itemId, name, pivot, 24F, "pivot"); validateRange(itemId, name, rotation, (float) Math.PI, "rotation"); int width = 2 * (dims[0] + dims[2]), height = dims[1] + dims[2]; var rect = new int[] { tex[0], tex[1], tex[0] + width, tex[1] + height }; if (tex[0] < 0 || tex[1] < 32 || rect[2] > atlasWidth || rect[3] > atlasHeight) throw new IllegalStateException(itemId + ": UV out of bounds for " + name); for (var other : occupied) if (rect[0] < other[2] && rect[2] > other[0] && rect[1] < other[3] && rect[3] > other[1]) throw new IllegalStateException(itemId + ": overlapping UV for " + name); occupied.add(rect); parts.add(new CustomPart(name, parent, new TextureOffset(tex[0], tex[1]), new Point(origin[0], origin[1], origin[2]), new Dimensions(dims[0], dims[1], dims[2]), deformation, mirror, new Point(pivot[0], pivot[1], pivot[2]), new Point(rotation[0], rotation[1], rotation[2]))); } return List.copyOf(parts); }
	/**
	 * Rejects NaN, infinities and any component whose absolute value exceeds max, e.g. 25 for
	 * origin or 3.2 for rotation.
	 */
	private static void validateRange(String itemId, String partName, float[] values, float max, String kind) { for (float value : values) if (!Float.isFinite(value) || Math.abs(value) > max) throw new IllegalStateException(itemId + ": invalid " + kind + " for " + partName); }
	/**
	 * A null result from m_135820_ and a location outside the mod namespace fail with the same
	 * message.
	 */
	private static ResourceLocation requiredModLocation(JsonObject object, String key) { var value = ResourceLocation.m_135820_(requiredString(object, key)); if (value == null || !"teldavo_cultivation".equals(value.m_135827_())) throw new IllegalStateException("Invalid mod resource location for " + key); return value; }
	private static JsonObject requiredObject(JsonObject object, String key) { var element = object.get(key); if (element == null || !element.isJsonObject()) throw new IllegalStateException("Missing object " + key); return element.getAsJsonObject(); }
	private static JsonArray requiredArray(JsonObject object, String key) { var element = object.get(key); if (element == null || !element.isJsonArray()) throw new IllegalStateException("Missing array " + key); return element.getAsJsonArray(); }
	/**
	 * A JSON number or boolean is not accepted as a string, and blank text is rejected separately.
	 */
	private static String requiredString(JsonObject object, String key) { var element = object.get(key); if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) throw new IllegalStateException("Missing string " + key); String value = element.getAsString(); if (value.isBlank()) throw new IllegalStateException("Blank string " + key); return value; }
	private static int requiredInt(JsonObject object, String key) { var element = object.get(key); if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new IllegalStateException("Missing integer " + key); return element.getAsInt(); }
	private static float requiredFloat(JsonObject object, String key) { var element = object.get(key); if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new IllegalStateException("Missing number " + key); return element.getAsFloat(); }
	private static boolean requiredBoolean(JsonObject object, String key) { var element = object.get(key); if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) throw new IllegalStateException("Missing boolean " + key); return element.getAsBoolean(); }
	/**
	 * Every element must be a non-blank string; repeated entries are allowed here and left to the
	 * caller to check.
	 */
	private static List<String> requiredStrings(JsonObject object, String key) { var result = new ArrayList<String>(); for (var element : requiredArray(object, key)) { if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString() || element.getAsString().isBlank()) throw new IllegalStateException("Invalid string array " + key); result.add(element.getAsString()); } return List.copyOf(result); }
	/**
	 * The array must have exactly size entries, each a JSON number; for example atlas_size needs
	 * two.
	 */
	private static int[] requiredIntArray(JsonObject object, String key, int size) { var array = requiredArray(object, key); if (array.size() != size) throw new IllegalStateException(key + " must contain " + size + " integers"); var result = new int[size]; for (int i = 0; i < size; i++) { var element = array.get(i); if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new IllegalStateException("Invalid integer array " + key); result[i] = element.getAsInt(); } return result; }
	/**
	 * Like requiredIntArray but reads floats; range checks are left to callers such as
	 * validateRange.
	 */
	private static float[] requiredFloatArray(JsonObject object, String key, int size) { var array = requiredArray(object, key); if (array.size() != size) throw new IllegalStateException(key + " must contain " + size + " numbers"); var result = new float[size]; for (int i = 0; i < size; i++) { var element = array.get(i); if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new IllegalStateException("Invalid number array " + key); result[i] = element.getAsFloat(); } return result; }
}
