/*
 * Checks the packaged custom-spell documentation and data against fixed expectations, with each
 * check handing a condition and a failure message to the test helper. The first test reads two
 * Patchouli entries per locale and checks them with assertEntry. The second compares the raw Spell
 * Table recipe JSON with the recipe the server loaded, slot by slot. The third projects the glyph
 * catalog through the SPELL drawing context and checks every row's name and icon against all three
 * locale files. Every test reads resources from the classpath through readJson, readImage or
 * resourceExists, and calls the final helper method only after its checks.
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
 * Checks for the custom-spell foundation. They inspect packaged data, the loaded Spell Table recipe
 * and the glyph manifest.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpellTableT8DocumentationGameTests {
    /**
     * Batch name shared by all three tests in this holder.
     */
    public static final String BATCH = "spellTableT8DocumentationBatch";

    /**
     * Structure template that all three tests run in; the checks never touch the placed structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Locale order fixes the order in which entries and locale files are read and reported.
     */
    private static final List<String> LOCALES = List.of("zh_tw", "zh_cn", "en_us");
    /**
     * Exact number of top-level keys each runtime locale JSON must contain; each locale is also
     * required to have the same key set.
     */
    private static final int EXPECTED_LOCALE_KEY_COUNT = 6_027;

    private SpellTableT8DocumentationGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void patchouliEntriesCoverTableAndCompleteCustomSpellLifecycle(GameTestHelper helper) {
        // Each locale has its own copy of both entries, so the same icon, sortnum and page-count
        // expectations are checked three times.
        for (String locale : LOCALES) {
            JsonObject table = readJson(helper, patchouliPath(locale, "spell_table.json"));
            JsonObject custom = readJson(helper, patchouliPath(locale, "custom_spells.json"));
            assertEntry(helper, table, "teldavo_cultivation:spell_table", 30, 3);
            assertEntry(helper, custom, "teldavo_cultivation:custom_spell_book", 31, 6);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void spellTableRecipeRemainsStandardJeiDiscoverableCrafting(GameTestHelper helper) {
        // Reads the recipe file itself from the classpath, separately from the loaded copy checked
        // below, so both the file's shape and the server's loaded result are covered.
        JsonObject recipe = readJson(helper, "/data/teldavo_cultivation/recipes/spell_table.json");
        helper.m_246336_("minecraft:crafting_shaped".equals(string(recipe, "type")),
                "The Spell Table must remain a standard crafting recipe for JEI discovery");
        JsonArray pattern = recipe.getAsJsonArray("pattern");
        // Only the row count and the length of each row are checked here; which item each key
        // stands for is checked later, against the loaded ingredients.
        helper.m_246336_(pattern != null && pattern.size() == 3
                        && pattern.get(0).getAsString().length() == 3
                        && pattern.get(1).getAsString().length() == 3
                        && pattern.get(2).getAsString().length() == 3,
                "The Spell Table recipe must remain a complete 3x3 layout");
        JsonObject result = recipe.getAsJsonObject("result");
        // A missing "count" is accepted as one, so both an omitted count and an explicit 1 pass.
        helper.m_246336_(result != null && "teldavo_cultivation:spell_table".equals(string(result, "item"))
                        && (!result.has("count") || result.get("count").getAsInt() == 1),
                "The JEI-discoverable recipe must output exactly one registered Spell Table");
        // orElse(null) turns a missing recipe into a failed instanceof check rather than an
        // exception from Optional.
        Recipe<?> loaded = helper.m_177100_().m_7465_()
                .m_44043_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "spell_table"))
                .orElse(null);
        helper.m_246336_(loaded instanceof ShapedRecipe,
                "The Spell Table recipe must be loaded by the server RecipeManager");
        // The cast depends on the instanceof check just above.
        ShapedRecipe shaped = (ShapedRecipe) loaded;
        // The result item and count are read through the server's registry access and must match
        // the registered SPELL_TABLE item and a stack size of 1.
        helper.m_246336_(shaped.m_44220_() == 3 && shaped.m_44221_() == 3
                        && shaped.m_8043_(helper.m_177100_().m_9598_())
                        .m_150930_(ModItems.SPELL_TABLE.get())
                        && shaped.m_8043_(helper.m_177100_().m_9598_()).m_41613_() == 1,
                "The loaded crafting recipe must remain a 3x3 Spell Table recipe");
        // Listed row by row from the top left, matching the order of the loaded ingredient list;
        // null marks the one slot that must hold no item.
        Item[] expected = {
                Items.f_41919_, Items.f_42517_, Items.f_41919_,
                ModItems.HIGH_SPIRIT_STONE.get(), ModItems.WRITING_BRUSH.get(), ModItems.HIGH_SPIRIT_STONE.get(),
                Items.f_42796_, null, Items.f_42796_
        };
        helper.m_246336_(shaped.m_7527_().size() == expected.length,
                "The loaded Spell Table recipe must expose all nine crafting slots");
        // For a null slot there is no stack to test, so the ingredient's own check is used instead
        // of test().
        for (int index = 0; index < expected.length; index++) {
            Ingredient ingredient = shaped.m_7527_().get(index);
            helper.m_246336_(expected[index] == null
                            ? ingredient.m_43947_()
                            : ingredient.test(new ItemStack(expected[index])),
                    "The loaded Spell Table ingredient drifted at slot " + index);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void sixtyNineGlyphArtRowsMatchLocalesLinksAndPackagedTextures(GameTestHelper helper) {
        // A LinkedHashMap keeps LOCALES order, so later loops read the locales in that same order.
        Map<String, JsonObject> locales = new LinkedHashMap<>();
        for (String locale : LOCALES) {
            JsonObject document = readJson(helper, "/assets/teldavo_cultivation/lang/" + locale + ".json");
            helper.m_246336_(document.size() == EXPECTED_LOCALE_KEY_COUNT,
                    "Every runtime locale must retain the v0.1.1480 6027-key gate");
            locales.put(locale, document);
        }
        // If the key sets are identical, distinct() collapses them to one. For example, two
        // locales of 6,027 keys that differ by one key give a count of 2 and fail.
        helper.m_246336_(locales.values().stream().map(JsonObject::keySet).distinct().count() == 1L,
                "The three runtime locale key sets must remain identical");
        // Only glyphs the SPELL drawing context allows are counted, so catalog rows for other
        // contexts do not affect the 69.
        List<TalismanGlyphDefinition> glyphs = TalismanGlyphCatalog.all().stream()
                .filter(TalismanDrawingContext.SPELL::allowsDefinition)
                .toList();
        long triggers = glyphs.stream().filter(row -> row.category() == TalismanGlyphCategory.TRIGGER).count();
        long manifestations = glyphs.stream().filter(row -> row.category() == TalismanGlyphCategory.MANIFESTATION).count();
        long evolutions = glyphs.stream().filter(row -> row.category() == TalismanGlyphCategory.EVOLUTION).count();
        // The three categories must add up to the total: 12 + 28 + 29 = 69.
        helper.m_246336_(glyphs.size() == 69 && triggers == 12L && manifestations == 28L && evolutions == 29L,
                "The final custom-spell art manifest must project exactly 12/28/29 glyphs");
        // Counts the rows that reuse a linked spell's icon and name and the rows that have their
        // own icon, checked against 21 and 48 after the loop.
        int sameSource = 0;
        int independent = 0;
        for (TalismanGlyphDefinition glyph : glyphs) {
            // The registry filename builds the icon path for independent rows and the
            // must-not-exist path for linked rows.
            String registryName = CustomSpellIconResolver.registryFilename(glyph.id());
            String glyphKey = glyph.displayNameKey();
            // The presence of a manifestation-to-spell link decides which of the two branches a
            // glyph takes.
            TalismanManifestationSpellLinks.Link link = TalismanManifestationSpellLinks.find(glyph.id()).orElse(null);
            if (link == null) {
                independent++;
                // An independent glyph's icon comes from the custom_spell_glyphs folder, named
                // after its registry filename.
                BufferedImage icon = readImage(helper,
                        "/assets/teldavo_cultivation/textures/gui/custom_spell_glyphs/"
                                + registryName + ".png");
                helper.m_246336_(icon.getWidth() == 32 && icon.getHeight() == 32,
                        "Every independent manifest row must package one 32x32 imported icon");
            } else {
                sameSource++;
                // The linked spell's locale key is built from its id, and the glyph's display name
                // must match that spell's text exactly in every locale.
                String spellKey = "spell.teldavo_cultivation." + link.sourceSpell().id();
                for (JsonObject locale : locales.values()) {
                    helper.m_246336_(locale.has(glyphKey) && locale.has(spellKey)
                                    && locale.get(glyphKey).getAsString().equals(locale.get(spellKey).getAsString()),
                            "Every same-source glyph must use the linked spell name");
                }
                // The linked icon's ResourceLocation is turned into a classpath path by
                // resourcePath before it is read.
                BufferedImage icon = readImage(helper, resourcePath(link.iconTexture()));
                helper.m_246336_(icon.getWidth() == 32 && icon.getHeight() == 32,
                        "Every same-source manifest row must reuse one 32x32 spell icon");
                // A linked glyph must not have its own file in custom_spell_glyphs, so only the
                // spell's texture is packaged for it.
                helper.m_246336_(!resourceExists("/assets/teldavo_cultivation/textures/gui/custom_spell_glyphs/"
                                + registryName + ".png"),
                        "A same-source delivery must not shadow its linked spell icon");
            }
            // Runs for both branches, so independent rows also need a non-blank name in every
            // locale.
            for (JsonObject locale : locales.values()) {
                helper.m_246336_(locale.has(glyphKey) && !locale.get(glyphKey).getAsString().isBlank(),
                        "Every manifest row must have a non-empty name in all locales");
            }
        }
        // The split must agree with the total above: 21 + 48 = 69.
        helper.m_246336_(sameSource == 21 && independent == 48,
                "The final art split must remain 21 same-source and 48 independent rows");
        helper.m_177412_();
    }

    /**
     * Checks one Patchouli entry: its title, icon, category and sortnum, its page count, and that
     * every page is a text page.
     */
    private static void assertEntry(GameTestHelper helper, JsonObject entry, String icon,
                                    int sortnum, int expectedPages) {
        // string() returns "" for a missing field, so a missing name fails isBlank and a missing
        // icon or category fails equals.
        helper.m_246336_(!string(entry, "name").isBlank()
                        && icon.equals(string(entry, "icon"))
                        && "teldavo_cultivation:spells".equals(string(entry, "category"))
                        && entry.has("sortnum") && entry.get("sortnum").getAsInt() == sortnum,
                "Every T8 Patchouli entry must keep its localized title, icon, category, and order");
        JsonArray pages = entry.getAsJsonArray("pages");
        helper.m_246336_(pages != null && pages.size() == expectedPages,
                "Every T8 Patchouli entry must retain its complete page set");
        // The "??" and U+FFFD checks catch text whose characters were replaced during an encoding
        // conversion.
        for (JsonElement element : pages) {
            JsonObject page = element.getAsJsonObject();
            // A page with no text field yields "" and fails the isBlank check.
            String text = string(page, "text");
            helper.m_246336_("patchouli:text".equals(string(page, "type"))
                            && !text.isBlank() && !text.contains("??") && !text.contains("\uFFFD"),
                    "Every localized T8 Patchouli page must be non-empty UTF-8 text");
        }
    }

    /**
     * For example, ("en_us", "spell_table.json") gives
     * /assets/teldavo_cultivation/patchouli_books/cultivation_compendium/en_us/entries/spells/spell_table.json.
     */
    private static String patchouliPath(String locale, String filename) {
        return "/assets/teldavo_cultivation/patchouli_books/cultivation_compendium/"
                + locale + "/entries/spells/" + filename;
    }

    private static String resourcePath(ResourceLocation texture) {
        // No prefix or extension is added. Namespace "teldavo_cultivation" with path
        // "textures/gui/x.png" becomes "/assets/teldavo_cultivation/textures/gui/x.png".
        return "/assets/" + texture.m_135827_() + "/" + texture.m_135815_();
    }

    /**
     * Returns an empty JsonObject for a missing resource, so callers that go on after the failed
     * check find no fields. An IOException is rethrown as an AssertionError.
     */
    private static JsonObject readJson(GameTestHelper helper, String path) {
        try (InputStream stream = SpellTableT8DocumentationGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, "Missing packaged JSON resource: " + path);
            if (stream == null) {
                return new JsonObject();
            }
            // The reader decodes as UTF-8 explicitly, so the result does not depend on the JVM's
            // default charset.
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            helper.m_246336_(parsed.isJsonObject(), "Packaged JSON must be an object: " + path);
            return parsed.getAsJsonObject();
        } catch (IOException exception) {
            throw new AssertionError("Unable to read packaged JSON resource: " + path, exception);
        }
    }

    /**
     * ImageIO.read returns null when no reader recognizes the format, so the second check covers
     * both a missing file and undecodable bytes. The image may be null if the caller continues
     * past a failed check.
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
     * Unlike the readers, this makes no check of its own; it only reports whether the classpath
     * resource opens, and closes the stream at once.
     */
    private static boolean resourceExists(String path) {
        try (InputStream stream = SpellTableT8DocumentationGameTests.class.getResourceAsStream(path)) {
            return stream != null;
        } catch (IOException exception) {
            throw new AssertionError("Unable to inspect packaged resource: " + path, exception);
        }
    }

    /**
     * Returns "" for an absent key and for JSON null, arrays and objects. Numbers and booleans
     * come back as their text, so a sortnum of 30 would read as "30".
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
