// Stand-in for Minecraft's GlyphProviderDefinition: one entry of a font JSON's "providers" list, read by its codec into a loader or a reference to another font.
package net.minecraft.client.gui.font.providers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads a font JSON provider entry by its type into either a reference to another font or a loader
 * whose provider only records which code points it covers, all sharing one blank glyph.
 */
public interface GlyphProviderDefinition {
    /** CODEC: reads a provider entry by its "type" (bitmap, space, ttf, unihex, reference) */
    Codec<GlyphProviderDefinition> f_285650_ = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<GlyphProviderDefinition> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof JsonElement element) || !element.isJsonObject()) {
                return DataResult.error("Font provider is not a JSON object: " + input);
            }
            JsonObject json = element.getAsJsonObject();
            if (!json.has("type")) {
                return DataResult.error("Font provider has no type");
            }
            String type = json.get("type").getAsString();
            return switch (type) {
                case "reference" -> DataResult.success(new Reference(new ResourceLocation(json.get("id").getAsString())));
                case "space" -> DataResult.success(new Loaded(manager -> space(json.getAsJsonObject("advances"))));
                case "bitmap" -> DataResult.success(new Loaded(manager -> bitmap(manager, json)));
                case "ttf" -> DataResult.success(new Loaded(manager -> ttf(manager, json)));
                case "unihex" -> DataResult.success(new Loaded(manager -> fileOnly(manager, json.get("hex_file").getAsString())));
                default -> DataResult.error("Unknown font provider type: " + type);
            };
        }
    };

    /** unpack: either a loader of glyphs or a reference to another font */
    Either<Loader, Reference> m_285782_();

    /** Loads the provider's glyphs from resources. */
    interface Loader {
        /** load */
        GlyphProvider m_285964_(ResourceManager manager) throws IOException;
    }

    /** A provider entry that includes another font by id. */
    record Reference(ResourceLocation f_285563_) implements GlyphProviderDefinition {
        @Override
        public Either<Loader, Reference> m_285782_() {
            return Either.right(this);
        }
    }

    /** A provider entry that loads glyphs itself. */
    record Loaded(Loader loader) implements GlyphProviderDefinition {
        @Override
        public Either<Loader, Reference> m_285782_() {
            return Either.left(loader);
        }
    }

    private static GlyphProvider provider(IntSet codePoints) {
        GlyphInfo glyph = new GlyphInfo() {
        };
        return new GlyphProvider() {
            @Override
            public GlyphInfo m_214022_(int codePoint) {
                return codePoints.contains(codePoint) ? glyph : null;
            }

            @Override
            public IntSet m_6990_() {
                return codePoints;
            }
        };
    }

    private static GlyphProvider space(JsonObject advances) {
        IntSet set = new IntOpenHashSet();
        for (Map.Entry<String, JsonElement> entry : advances.entrySet()) {
            set.add(entry.getKey().codePointAt(0));
        }
        return provider(set);
    }

    private static ResourceLocation texture(String file, String folder) {
        ResourceLocation id = new ResourceLocation(file);
        return new ResourceLocation(id.m_135827_(), folder + id.m_135815_());
    }

    /**
     * The game decodes this texture to size each glyph; this stub reads one byte of it, and every
     * listed character gets the same glyph.
     */
    private static GlyphProvider bitmap(ResourceManager manager, JsonObject json) throws IOException {
        try (InputStream in = manager.m_215595_(texture(json.get("file").getAsString(), "textures/"))) {
            in.read();
        }
        IntSet set = new IntOpenHashSet();
        for (JsonElement row : json.getAsJsonArray("chars")) {
            row.getAsString().codePoints().filter(c -> c != 0).forEach(set::add);
        }
        return provider(set);
    }

    private static GlyphProvider ttf(ResourceManager manager, JsonObject json) throws IOException {
        java.awt.Font font;
        try (InputStream in = manager.m_215595_(texture(json.get("file").getAsString(), "font/"))) {
            font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, in);
        } catch (FontFormatException e) {
            throw new IOException(e);
        }
        String skip = json.has("skip") && json.get("skip").isJsonPrimitive() ? json.get("skip").getAsString() : "";
        IntSet set = new IntOpenHashSet();
        for (int c = 0; c < 0x10000; c++) {
            if (font.canDisplay(c) && skip.indexOf(c) < 0) {
                set.add(c);
            }
        }
        return provider(set);
    }

    /**
     * Unlike the game, which draws unihex glyphs from the hex file, this stub only reads one byte
     * of it and returns a provider with no code points.
     */
    private static GlyphProvider fileOnly(ResourceManager manager, String file) throws IOException {
        try (InputStream in = manager.m_215595_(new ResourceLocation(file))) {
            in.read();
        }
        return provider(new IntOpenHashSet());
    }
}
