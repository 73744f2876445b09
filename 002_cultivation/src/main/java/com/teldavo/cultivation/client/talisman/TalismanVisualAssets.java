/*
 * Maps a talisman item's stored plan to an ordered list of texture layers, each sized exactly to
 * its fixed rectangle on a 64-pixel paper. It also keeps a table of where each of those textures
 * sits in a 256-pixel attachment atlas. layersFor decodes and compiles the plan from the stack
 * before calling the shared layer builder, while layersForPreparedPlan skips that check. Glyph
 * textures and atlas rectangles are both built from TalismanGlyphCatalog during class
 * initialization. The static block then fails the class load if any paper, roof, mode or glyph
 * texture has no atlas rectangle.
 */
package com.teldavo.cultivation.client.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TalismanVisualAssets {
    /**
     * Side length of the square paper; PixelRect rejects any rectangle extending past it, and the
     * paper's atlas entry uses it for both dimensions.
     */
    public static final int PAPER_SIZE = 64;
    public static final ResourceLocation PAPER_TEXTURE = texture("textures/item/talisman_paper.png");
    public static final int ATTACHMENT_ATLAS_SIZE = 256;
    public static final ResourceLocation ATTACHMENT_ATLAS_TEXTURE = texture(
            "textures/gui/talisman/attachment_atlas.png");
    public static final TextureAsset ROOF_ASSET = textureAsset(
            "textures/gui/talisman/roof_motif.png", 19, 36);
    /**
     * Each rectangle matches its asset's size exactly (mode 13x8, roof 19x36, glyph 7x6), which
     * Layer enforces; the roof spans y 15 to 50 and the glyph slots sit over it.
     */
    public static final PixelRect MODE_RECT = new PixelRect(25, 6, 13, 8);
    public static final PixelRect ROOF_RECT = new PixelRect(22, 15, 19, 36);
    /**
     * Slot i holds the plan's i-th glyph, so at most four glyphs get a rectangle; slots step 7
     * pixels down and the last ends at 51 + 6 = 57, inside the paper.
     */
    public static final List<PixelRect> GLYPH_SLOT_RECTS = List.of(
            new PixelRect(28, 30, 7, 6), new PixelRect(28, 37, 7, 6),
            new PixelRect(28, 44, 7, 6), new PixelRect(28, 51, 7, 6));

    private static final Map<TalismanUseMode, TextureAsset> MODE_TEXTURES = Map.of(
            TalismanUseMode.ACTIVE, modeTextureAsset("mode_active"),
            TalismanUseMode.PASSIVE, modeTextureAsset("mode_passive"),
            TalismanUseMode.ATTACH, modeTextureAsset("mode_attach"));
    /**
     * Glyphs fill the atlas in rows of eight from (64, 40); the 8-pixel column step and 7-pixel
     * row step leave a one-pixel gap around each 7x6 cell.
     */
    private static final int ATTACHMENT_GLYPH_COLUMNS = 8;
    private static final int ATTACHMENT_GLYPH_ORIGIN_X = 64;
    private static final int ATTACHMENT_GLYPH_ORIGIN_Y = 40;
    private static final int ATTACHMENT_GLYPH_COLUMN_STRIDE = 8;
    private static final int ATTACHMENT_GLYPH_ROW_STRIDE = 7;
    private static final Map<ResourceLocation, TextureAsset> GLYPH_TEXTURES = createGlyphTextures();
    /**
     * Static fields initialize in text order: this map reads PAPER_TEXTURE and ROOF_ASSET, so they
     * must stay above it, and the static block below needs both maps built.
     */
    private static final Map<ResourceLocation, AtlasRect> ATTACHMENT_ATLAS_RECTS = createAttachmentAtlasRects();

    static {
        // A glyph present in TalismanGlyphCatalog.all() but absent from atlasOrder() has a texture
        // but no atlas rectangle, and fails here at class load.
        requireAttachmentAtlasEntry(PAPER_TEXTURE);
        requireAttachmentAtlasEntry(ROOF_ASSET.texture());
        MODE_TEXTURES.values().forEach(asset -> requireAttachmentAtlasEntry(asset.texture()));
        GLYPH_TEXTURES.values().forEach(asset -> requireAttachmentAtlasEntry(asset.texture()));
    }

    private TalismanVisualAssets() {
    }

    public static List<Layer> layersFor(ItemStack stack) {
        // A null stack, one rejected by m_41619_, or one whose m_41783_ is null yields no layers
        // rather than an error.
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null) {
            return List.of();
        }

        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.read(stack.m_41783_());
        if (!decoded.isSuccess()) {
            return List.of();
        }
        TalismanPlan plan = decoded.plan().orElseThrow();
        // Compiling serves only as validation; beyond its success flag the result is discarded,
        // and an uncompilable plan draws nothing.
        if (!TalismanCompiler.compile(plan).isSuccess()) {
            return List.of();
        }
        return layersForValidatedPlan(plan);
    }

    /**
     * Builds the layer stack for a plan without compiling it again; the caller is expected
     * to have validated it already.
     */
    public static List<Layer> layersForPreparedPlan(TalismanPlan plan) {
        // The plan goes straight to the builder, so a plan with more than four glyphs makes its
        // slot lookup throw IndexOutOfBoundsException.
        return plan == null ? List.of() : layersForValidatedPlan(plan);
    }

    public static TextureAsset modeAsset(TalismanUseMode mode) {
        // Returns null for a mode with no texture; callers must check, as layersForValidatedPlan
        // does.
        return MODE_TEXTURES.get(mode);
    }

    public static TextureAsset glyphAsset(ResourceLocation glyphId) {
        // Keyed by glyph id, not visual key; an id the catalog did not list at class load gives
        // null.
        return GLYPH_TEXTURES.get(glyphId);
    }

    public static PixelRect modeRect() {
        return MODE_RECT;
    }

    public static PixelRect roofRect() {
        return ROOF_RECT;
    }

    public static PixelRect glyphRect(int slotIndex) {
        // Valid indices are 0 to 3; anything else throws instead of returning null.
        if (slotIndex < 0 || slotIndex >= GLYPH_SLOT_RECTS.size()) {
            throw new IndexOutOfBoundsException("Talisman glyph slot: " + slotIndex);
        }
        return GLYPH_SLOT_RECTS.get(slotIndex);
    }

    public static AtlasRect attachmentAtlasRect(ResourceLocation texture) {
        // Keys are texture locations, so callers pass a TextureAsset's texture(), not a glyph id;
        // an unknown texture gives null.
        return ATTACHMENT_ATLAS_RECTS.get(texture);
    }

    private static List<Layer> layersForValidatedPlan(TalismanPlan plan) {
        TextureAsset modeTexture = MODE_TEXTURES.get(plan.useMode());
        if (modeTexture == null) {
            return List.of();
        }
        // Sized exactly: one mode layer, one roof layer and one per glyph.
        List<Layer> layers = new ArrayList<>(2 + plan.glyphs().size());
        // List order is fixed: mode, then roof, then glyphs in slot order, so every glyph comes
        // after the roof it sits on.
        layers.add(new Layer(modeTexture, MODE_RECT));
        layers.add(new Layer(ROOF_ASSET, ROOF_RECT));
        for (int slotIndex = 0; slotIndex < plan.glyphs().size(); slotIndex++) {
            TextureAsset texture = GLYPH_TEXTURES.get(plan.glyphs().get(slotIndex));
            // One glyph without a texture voids the whole list rather than leaving a gap among the
            // slots.
            if (texture == null) {
                return List.of();
            }
            layers.add(new Layer(texture, GLYPH_SLOT_RECTS.get(slotIndex)));
        }
        return List.copyOf(layers);
    }

    private static TextureAsset modeTextureAsset(String name) {
        return textureAsset("textures/gui/talisman/glyph/" + name + ".png", 13, 8);
    }

    private static Map<ResourceLocation, TextureAsset> createGlyphTextures() {
        Map<ResourceLocation, TextureAsset> result = new LinkedHashMap<>();
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            // Two definitions sharing an id throw here; two ids sharing a visual key pass here but
            // are rejected when the atlas map is built.
            TextureAsset previous = result.put(definition.id(), glyphTextureAsset(definition.visualKey()));
            if (previous != null) {
                throw new IllegalStateException("Duplicate talisman glyph visual identity: " + definition.id());
            }
        }
        return Map.copyOf(result);
    }

    private static Map<ResourceLocation, AtlasRect> createAttachmentAtlasRects() {
        Map<ResourceLocation, AtlasRect> result = new LinkedHashMap<>();
        // Fixed regions: the paper fills 0..64 in both axes, the roof sits just right of it at x
        // 64, and the three mode icons stack 8 pixels apart at x 84.
        result.put(PAPER_TEXTURE, new AtlasRect(0, 0, PAPER_SIZE, PAPER_SIZE));
        result.put(ROOF_ASSET.texture(), new AtlasRect(64, 0, 19, 36));
        // Rebuilt from the same names as MODE_TEXTURES so the keys equal those textures; a new
        // mode needs an entry both here and in that map.
        result.put(modeTextureAsset("mode_active").texture(), new AtlasRect(84, 0, 13, 8));
        result.put(modeTextureAsset("mode_passive").texture(), new AtlasRect(84, 8, 13, 8));
        result.put(modeTextureAsset("mode_attach").texture(), new AtlasRect(84, 16, 13, 8));

        // Number of 6-pixel-high glyph rows that fit between the glyph origin and the atlas bottom.
        int availableRows = (ATTACHMENT_ATLAS_SIZE - ATTACHMENT_GLYPH_ORIGIN_Y - 6)
                / ATTACHMENT_GLYPH_ROW_STRIDE + 1;
        List<TalismanGlyphDefinition> glyphs = TalismanGlyphCatalog.atlasOrder();
        // (256 - 40 - 6) / 7 + 1 = 31 rows, so at most 31 x 8 = 248 glyphs; the last row starts at
        // y 250 and ends exactly at 256. Only the count is checked, and an atlasIndex past the
        // grid still fails the AtlasRect bounds check.
        if (glyphs.size() > availableRows * ATTACHMENT_GLYPH_COLUMNS) {
            throw new IllegalStateException("Attachment atlas has no append-only glyph slot for "
                    + glyphs.size() + " definitions");
        }
        for (TalismanGlyphDefinition glyph : glyphs) {
            // Placement follows the glyph's own atlasIndex, not its list position; index 10, for
            // example, lands at x 64 + 2 x 8 = 80, y 40 + 1 x 7 = 47.
            int index = glyph.atlasIndex();
            TextureAsset asset = glyphTextureAsset(glyph.visualKey());
            AtlasRect previous = result.put(asset.texture(), new AtlasRect(
                    ATTACHMENT_GLYPH_ORIGIN_X + (index % ATTACHMENT_GLYPH_COLUMNS)
                            * ATTACHMENT_GLYPH_COLUMN_STRIDE,
                    ATTACHMENT_GLYPH_ORIGIN_Y + (index / ATTACHMENT_GLYPH_COLUMNS)
                            * ATTACHMENT_GLYPH_ROW_STRIDE,
                    7, 6));
            // Two glyphs sharing a visual key map to one texture and fail here; since mode icons
            // live in the same glyph folder, a visual key equal to a mode name fails as well.
            if (previous != null) {
                throw new IllegalStateException("Duplicate talisman glyph visual key: "
                        + glyph.visualKey());
            }
        }
        return Map.copyOf(result);
    }

    private static void requireAttachmentAtlasEntry(ResourceLocation texture) {
        if (!ATTACHMENT_ATLAS_RECTS.containsKey(texture)) {
            throw new IllegalStateException("Attachment atlas is missing canonical texture: " + texture);
        }
    }

    private static TextureAsset glyphTextureAsset(String name) {
        return textureAsset("textures/gui/talisman/glyph/" + name + ".png", 7, 6);
    }

    private static TextureAsset textureAsset(String path, int width, int height) {
        return new TextureAsset(texture(path), width, height);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", path);
    }

    /**
     * Coordinates are on the 64-pixel paper; a non-positive size or an edge past 64 throws at
     * construction, so the constants above are checked when the class loads.
     */
    public record PixelRect(int x, int y, int width, int height) {
        public PixelRect {
            if (x < 0 || y < 0 || width <= 0 || height <= 0
                    || x + width > PAPER_SIZE || y + height > PAPER_SIZE) {
                throw new IllegalArgumentException("Layer rectangle is outside the talisman paper");
            }
        }
    }

    /**
     * Same checks as PixelRect, but against the 256-pixel atlas.
     */
    public record AtlasRect(int x, int y, int width, int height) {
        public AtlasRect {
            if (x < 0 || y < 0 || width <= 0 || height <= 0
                    || x + width > ATTACHMENT_ATLAS_SIZE || y + height > ATTACHMENT_ATLAS_SIZE) {
                throw new IllegalArgumentException("Attachment atlas rectangle is out of bounds");
            }
        }
    }

    public record TextureAsset(ResourceLocation texture, int width, int height) {
        public TextureAsset {
            if (texture == null || width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Talisman texture asset is incomplete");
            }
        }
    }

    /**
     * The asset's size must equal the rectangle's, so each texture is placed one-to-one with no
     * scaling; a 7x6 glyph can only pair with a 7x6 slot.
     */
    public record Layer(TextureAsset asset, PixelRect rect) {
        public Layer {
            if (asset == null || rect == null) {
                throw new IllegalArgumentException("Talisman visual layer is incomplete");
            }
            if (asset.width() != rect.width() || asset.height() != rect.height()) {
                throw new IllegalArgumentException("Talisman layer must preserve the player's native pixels");
            }
        }

        public ResourceLocation texture() {
            return asset.texture();
        }
    }
}
