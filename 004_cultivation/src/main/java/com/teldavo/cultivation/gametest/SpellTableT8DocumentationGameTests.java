/*
 * Reads packaged JSON and PNG resources from the classpath and checks them against fixed
 * expectations for the Spell Table and custom-spell content. It also checks the server's loaded
 * recipe and the glyph catalog. Three game tests share one batch and template: one checks two
 * Patchouli entries per locale, one checks the Spell Table recipe both as raw JSON and as loaded,
 * and one cross-checks every spell-eligible glyph against the locale files and its icon texture.
 * The private helpers report a missing or malformed resource through the helper and turn an
 * IOException into an AssertionError. The tests share no mutable state, and each reads its
 * resources afresh.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellIconResolver;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.registry.ModItems;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Production-resource guard for the Spell Table documentation and recipe, and for
 * all sixty-nine eligible custom-spell glyphs across the three runtime locales.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpellTableT8DocumentationGameTests {
    /**
     * Batch name used by all three tests; it is public, unlike the other constants.
     */
    public static final String BATCH = "spellTableT8DocumentationBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Every test covers all three locales; the glyph test also keeps this order when it walks
     * them.
     */
    private static final List<String> LOCALES = List.of("zh_tw", "zh_cn", "en_us");
    /**
     * Exact count of top-level keys each lang file must hold, so adding or removing a translation
     * key in any locale means updating this number.
     */
    private static final int EXPECTED_LOCALE_KEY_COUNT = 6059;

    private SpellTableT8DocumentationGameTests() {
    }

    /**
     * For each locale, requires the table entry to keep sortnum 30 with 3 pages and the custom
     * spells entry to keep sortnum 31 with 6 pages, each with its own icon item.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void patchouliEntriesCoverTableAndCompleteCustomSpellLifecycle(GameTestHelper helper) {
        for (String locale : LOCALES) {
            JsonObject table = readJson(
                    helper, patchouliPath(locale, "spell_table.json"));
            JsonObject custom = readJson(
                    helper, patchouliPath(locale, "custom_spells.json"));
            assertEntry(helper, table, "teldavo_cultivation:spell_table", 30, 3);
            assertEntry(
                    helper,
                    custom,
                    "teldavo_cultivation:custom_spell_book",
                    31,
                    6);
        }
        helper.m_177412_();
    }

    /**
     * Checks the recipe twice. The data JSON must be a shaped crafting recipe with a
     * three-by-three pattern and a single Spell Table result. The recipe the server loaded under
     * the same id must then match a fixed nine-slot layout.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    /**
     * Keeps the Spell Table a real server recipe while preserving
     * JEI's standard 3x3 crafting-table discovery surface.
     */
    public static void spellTableRecipeRemainsStandardJeiDiscoverableCrafting(GameTestHelper helper) {
        JsonObject recipe = readJson(
                helper, "/data/teldavo_cultivation/recipes/spell_table.json");
        helper.m_246336_(
                "minecraft:crafting_shaped".equals(string(recipe, "type")),
                "The Spell Table must remain a standard crafting recipe for JEI discovery");
        // Only the row count and each row's length are checked here, not the key letters; slot
        // contents are checked later on the loaded recipe.
        JsonArray pattern = recipe.getAsJsonArray("pattern");
        helper.m_246336_(
                pattern != null
                        && pattern.size() == 3
                        && pattern.get(0).getAsString().length() == 3
                        && pattern.get(1).getAsString().length() == 3
                        && pattern.get(2).getAsString().length() == 3,
                "The Spell Table recipe must remain a complete 3x3 layout");
        // An absent count is accepted along with an explicit 1, because the recipe format defaults
        // a missing count to one.
        JsonObject result = recipe.getAsJsonObject("result");
        helper.m_246336_(
                result != null
                        && "teldavo_cultivation:spell_table".equals(string(result, "item"))
                        && (!result.has("count") || result.get("count").getAsInt() == 1),
                "The JEI-discoverable recipe must output exactly one registered Spell Table");

        // Looks the recipe up by its id; orElse(null) lets a missing recipe fall into the
        // instanceof check below instead of throwing here.
        Recipe<?> loaded = helper.m_177100_().m_7465_()
                .m_44043_(ResourceLocation.fromNamespaceAndPath(
                        "teldavo_cultivation", "spell_table"))
                .orElse(null);
        helper.m_246336_(
                loaded instanceof ShapedRecipe,
                "The Spell Table recipe must be loaded by the server RecipeManager");
        ShapedRecipe shaped = (ShapedRecipe) loaded;
        helper.m_246336_(
                shaped.m_44220_() == 3
                        && shaped.m_44221_() == 3
                        && shaped.m_8043_(helper.m_177100_().m_9598_())
                        .m_150930_(ModItems.SPELL_TABLE.get())
                        && shaped.m_8043_(helper.m_177100_().m_9598_()).m_41613_() == 1,
                "The loaded crafting recipe must remain a 3x3 Spell Table recipe");
        // Expected ingredients in reading order, three per row, so index 0 is the top-left slot
        // and index 8 the bottom-right. The middle row puts the writing brush between two high
        // spirit stones, and null marks the bottom-middle slot that must stay empty.
        Item[] expected = new Item[]{
                Items.f_41919_,
                Items.f_42517_,
                Items.f_41919_,
                ModItems.HIGH_SPIRIT_STONE.get(),
                ModItems.WRITING_BRUSH.get(),
                ModItems.HIGH_SPIRIT_STONE.get(),
                Items.f_42796_,
                null,
                Items.f_42796_
        };
        helper.m_246336_(
                shaped.m_7527_().size() == expected.length,
                "The loaded Spell Table recipe must expose all nine crafting slots");
        for (int index = 0; index < expected.length; index++) {
            Ingredient ingredient = shaped.m_7527_().get(index);
            // A null entry is checked with the ingredient's own m_43947_ call rather than by
            // testing a stack, since no ItemStack can be built from null.
            boolean matches = expected[index] == null
                    ? ingredient.m_43947_()
                    : ingredient.test(new ItemStack(expected[index]));
            helper.m_246336_(
                    matches,
                    "The loaded Spell Table ingredient drifted at slot " + index);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void sixtyNineGlyphArtRowsMatchLocalesLinksAndPackagedTextures(GameTestHelper helper) {
        // LinkedHashMap keeps the LOCALES order, so the per-glyph checks below visit the locales
        // in the same order on every run.
        Map<String, JsonObject> locales = new LinkedHashMap<>();
        for (String locale : LOCALES) {
            JsonObject document = readJson(helper, "/assets/teldavo_cultivation/lang/" + locale + ".json");
            helper.m_246336_(
                    document.size() == EXPECTED_LOCALE_KEY_COUNT,
                    "Every runtime locale must retain the v0.1.1490 6042-key gate");
            locales.put(locale, document);
        }
        // Mapping each document to its key set and taking distinct leaves a single element only
        // when all three key sets are equal; together with the size check, every locale must carry
        // exactly the same keys.
        helper.m_246336_(
                locales.values().stream().map(JsonObject::keySet).distinct().count() == 1L,
                "The three runtime locale key sets must remain identical");

        // Keeps only glyphs the spell drawing context allows. The category counts below must add
        // up to the total (12 + 28 + 29 = 69), so a glyph of any other category would fail the
        // check.
        List<TalismanGlyphDefinition> glyphs = TalismanGlyphCatalog.all().stream()
                .filter(TalismanDrawingContext.SPELL::allowsDefinition)
                .toList();
        long triggers = glyphs.stream().filter(row -> row.category() == TalismanGlyphCategory.TRIGGER).count();
        long manifestations = glyphs.stream().filter(row -> row.category() == TalismanGlyphCategory.MANIFESTATION).count();
        long evolutions = glyphs.stream().filter(row -> row.category() == TalismanGlyphCategory.EVOLUTION).count();
        helper.m_246336_(
                glyphs.size() == 69 && triggers == 12L && manifestations == 28L && evolutions == 29L,
                "The final custom-spell art manifest must project exactly 12/28/29 glyphs");

        // Counters for the two art paths. A glyph with a manifestation spell link reuses that
        // spell's name and icon, while a glyph without one must ship its own icon.
        int sameSource = 0;
        int independent = 0;
        for (TalismanGlyphDefinition glyph : glyphs) {
            String registryName = CustomSpellIconResolver.registryFilename(glyph.id());
            String glyphKey = glyph.displayNameKey();
            // An empty result from find sends the glyph down the independent path.
            TalismanManifestationSpellLinks.Link link = TalismanManifestationSpellLinks.find(glyph.id()).orElse(null);
            if (link == null) {
                independent++;
                BufferedImage icon = readImage(
                        helper,
                        "/assets/teldavo_cultivation/textures/gui/custom_spell_glyphs/"
                                + registryName
                                + ".png");
                // The independent icon is looked up under custom_spell_glyphs by the resolver's
                // registry filename and must be exactly 32 by 32 pixels.
                helper.m_246336_(
                        icon.getWidth() == 32 && icon.getHeight() == 32,
                        "Every independent manifest row must package one 32x32 imported icon");
            } else {
                sameSource++;
                // The linked spell's lang key is built from its source spell id. In each locale,
                // the glyph's display-name key must map to exactly the same string as this key.
                String spellKey = "spell.teldavo_cultivation." + link.sourceSpell().id();
                for (JsonObject locale : locales.values()) {
                    helper.m_246336_(
                            locale.has(glyphKey)
                                    && locale.has(spellKey)
                                    && locale.get(glyphKey).getAsString()
                                    .equals(locale.get(spellKey).getAsString()),
                            "Every same-source glyph must use the linked spell name");
                }
                // resourcePath turns the link's texture location into a classpath path, so the
                // reused spell icon is read from wherever the spell keeps it.
                BufferedImage icon = readImage(helper, resourcePath(link.iconTexture()));
                helper.m_246336_(
                        icon.getWidth() == 32 && icon.getHeight() == 32,
                        "Every same-source manifest row must reuse one 32x32 spell icon");
                // A linked glyph must not also have its own file under custom_spell_glyphs.
                // resourceExists is used instead of readImage so that an absent file is the
                // passing case.
                helper.m_246336_(
                        !resourceExists(
                                "/assets/teldavo_cultivation/textures/gui/custom_spell_glyphs/"
                                        + registryName
                                        + ".png"),
                        "A same-source delivery must not shadow its linked spell icon");
            }
            // Runs for both kinds of glyph; for linked ones it adds the non-blank rule to the
            // equality check above.
            for (JsonObject locale : locales.values()) {
                helper.m_246336_(
                        locale.has(glyphKey)
                                && !locale.get(glyphKey).getAsString().isBlank(),
                        "Every manifest row must have a non-empty name in all locales");
            }
        }
        // 21 plus 48 must equal the 69 glyphs counted earlier, so moving one glyph between the two
        // paths fails here even if every per-glyph check passes.
        helper.m_246336_(
                sameSource == 21 && independent == 48,
                "The final art split must remain 21 same-source and 48 independent rows");
        helper.m_177412_();
    }

    /**
     * Checks one Patchouli entry's header fields, then each of its pages. string returns an empty
     * string for a missing or non-primitive field, so a missing name is caught by isBlank and a
     * missing icon or category fails the equality.
     */
    private static void assertEntry(
            GameTestHelper helper,
            JsonObject entry,
            String icon,
            int sortnum,
            int expectedPages) {
        // sortnum is only read after has confirms the field is present.
        helper.m_246336_(
                !string(entry, "name").isBlank()
                        && icon.equals(string(entry, "icon"))
                        && "teldavo_cultivation:spells".equals(string(entry, "category"))
                        && entry.has("sortnum")
                        && entry.get("sortnum").getAsInt() == sortnum,
                "Every T8 Patchouli entry must keep its localized title, icon, category, and order");
        JsonArray pages = entry.getAsJsonArray("pages");
        helper.m_246336_(
                pages != null && pages.size() == expectedPages,
                "Every T8 Patchouli entry must retain its complete page set");
        for (JsonElement element : pages) {
            JsonObject page = element.getAsJsonObject();
            String text = string(page, "text");
            // Each page must be a plain text page. A literal "??" or a U+FFFD replacement
            // character counts as lost characters, since the file is decoded as UTF-8.
            helper.m_246336_(
                    "patchouli:text".equals(string(page, "type"))
                            && !text.isBlank()
                            && !text.contains("??")
                            && !text.contains("\uFFFD"),
                    "Every localized T8 Patchouli page must be non-empty UTF-8 text");
        }
    }

    /**
     * For example, zh_cn with spell_table.json gives
     * /assets/teldavo_cultivation/patchouli_books/cultivation_compendium/zh_cn/entries/spells/spell_table.json.
     */
    private static String patchouliPath(String locale, String filename) {
        return "/assets/teldavo_cultivation/patchouli_books/cultivation_compendium/"
                + locale
                + "/entries/spells/"
                + filename;
    }

    /**
     * Maps namespace:path to a classpath path. For example, teldavo_cultivation:textures/a.png
     * becomes /assets/teldavo_cultivation/textures/a.png.
     */
    private static String resourcePath(ResourceLocation texture) {
        return "/assets/" + texture.m_135827_() + "/" + texture.m_135815_();
    }

    /**
     * Paths start with a slash, so getResourceAsStream resolves them from the classpath root
     * rather than from this class's package.
     */
    private static JsonObject readJson(GameTestHelper helper, String path) {
        try (InputStream stream = SpellTableT8DocumentationGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, "Missing packaged JSON resource: " + path);
            // Returning an empty object on a missing resource keeps callers from receiving null.
            if (stream == null) {
                return new JsonObject();
            }
            // Decodes explicitly as UTF-8, so the Chinese locales read the same whatever the
            // platform's default charset is.
            JsonElement parsed = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8));
            helper.m_246336_(parsed.isJsonObject(), "Packaged JSON must be an object: " + path);
            return parsed.getAsJsonObject();
        } catch (IOException exception) {
            throw new AssertionError("Unable to read packaged JSON resource: " + path, exception);
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded, after reporting either case
     * through the helper; ImageIO.read returns null for an unrecognised format rather than
     * throwing.
     */
    private static BufferedImage readImage(GameTestHelper helper, String path) {
        try (InputStream stream = SpellTableT8DocumentationGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, "Missing packaged image resource: " + path);
            BufferedImage image = stream == null ? null : ImageIO.read(stream);
            helper.m_246336_(image != null, "Unreadable packaged image resource: " + path);
            return image;
        } catch (IOException exception) {
            throw new AssertionError("Unable to read packaged image resource: " + path, exception);
        }
    }

    /**
     * Opens the stream only to test that it exists; no content is read, and try-with-resources
     * closes it.
     */
    private static boolean resourceExists(String path) {
        try (InputStream stream = SpellTableT8DocumentationGameTests.class.getResourceAsStream(path)) {
            return stream != null;
        } catch (IOException exception) {
            throw new AssertionError("Unable to inspect packaged resource: " + path, exception);
        }
    }

    /**
     * Returns an empty string for an absent key, a JSON null, an object or an array, so callers
     * can compare strings without null checks; a numeric primitive comes back as its text.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
