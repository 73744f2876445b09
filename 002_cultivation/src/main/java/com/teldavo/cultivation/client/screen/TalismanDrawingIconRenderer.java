/*
 * Draws talisman catalog icons, framed and square glyph cells, spell-mode markers and a small lock
 * badge onto GuiGraphics. Icon textures are resolved once per drawing context. The table is built
 * when the class first initializes: each glyph in TalismanGlyphCatalog that
 * CustomSpellIconResolver gives a catalog icon is checked against the client's resources and
 * stored by glyph id, and later lookups only read that immutable table. Framed and square cells
 * share a fit rule that upscales by a whole factor or shrinks by a fraction, and disabled cells
 * are drawn under a grey, translucent tint that is undone right after.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.talisman.TalismanVisualAssets;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellIconResolver;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class TalismanDrawingIconRenderer {
    /**
     * Built once at class initialization from the client's resources at that moment; the table is
     * immutable, so later resource changes are not picked up.
     */
    private static final Map<
            TalismanDrawingContext,
            Map<ResourceLocation, TalismanVisualAssets.TextureAsset>
    > CATALOG_ASSETS = createCatalogAssets();

    private TalismanDrawingIconRenderer() {
    }

    static TalismanVisualAssets.TextureAsset assetFor(
            TalismanDrawingContext context, TalismanDrawingCatalog.Entry entry
    ) {
        // Mode entries use their mode's texture. Other entries look up their glyph id, which gives
        // null for glyphs skipped while the table was built.
        if (entry.isMode()) {
            return TalismanVisualAssets.modeAsset(entry.mode());
        }
        return assetForGlyph(context, entry.definition().id());
    }

    static TalismanVisualAssets.TextureAsset assetForGlyph(
            TalismanDrawingContext context, ResourceLocation glyphId
    ) {
        Map<ResourceLocation, TalismanVisualAssets.TextureAsset> assets = CATALOG_ASSETS.get(context);
        return assets == null ? null : assets.get(glyphId);
    }

    static void renderFramed(
            GuiGraphics graphics, TalismanVisualAssets.TextureAsset asset,
            int x, int y, boolean available, Spell fallbackSpell,
            TalismanDrawingLayout.Theme theme
    ) {
        // Nothing is drawn, not even the frame, when asset is null, even if a fallback spell is
        // given.
        if (asset != null) {
            // The icon area is 14 by 12 inside an 18 by 16 frame, offset by a 1-pixel border plus
            // 1 pixel of padding. A 16 by 16 texture gets fitScale 0.75, so scale 0 and a 12 by 12
            // shrink drawn at x+3, y+2. A 6 by 5 texture gets fitScale about 2.33, so a whole
            // scale of 2 and a 12 by 10 icon.
            float fitScale = Math.min(14.0F / asset.width(), 12.0F / asset.height());
            int scale = fitScale >= 1.0F ? Math.max(1, (int) Math.floor(fitScale)) : 0;
            int displayWidth = scaledDimension(asset.width(), fitScale, scale);
            int displayHeight = scaledDimension(asset.height(), fitScale, scale);
            int iconX = x + 1 + 1 + (14 - displayWidth) / 2;
            int iconY = y + 1 + 1 + (12 - displayHeight) / 2;
            graphics.m_280509_(
                    x, y, x + 18, y + 16,
                    available ? theme.glyphFrame() : theme.glyphFrameDisabled()
            );
            // A fallback spell replaces the texture with its own square icon, sized to the smaller
            // display dimension, and tint is not applied on this path.
            if (fallbackSpell != null) {
                SpellIconRenderHelper.blitSpellIcon(
                        graphics, fallbackSpell, iconX, iconY,
                        Math.min(displayWidth, displayHeight), true
                );
            } else {
                // tint and restoreTint must wrap the blit as a pair. restoreTint resets to opaque
                // white, not to any color set earlier.
                tint(graphics, available);
                graphics.m_280411_(
                        asset.texture(), iconX, iconY,
                        displayWidth, displayHeight, 0.0F, 0.0F,
                        asset.width(), asset.height(), asset.width(), asset.height()
                );
                restoreTint(graphics, available);
            }
        }
    }

    static void renderSquare(
            GuiGraphics graphics, TalismanVisualAssets.TextureAsset asset,
            int x, int y, boolean available, Spell fallbackSpell,
            TalismanDrawingLayout.Theme theme
    ) {
        if (asset == null) {
            return;
        }
        graphics.m_280509_(x, y, x + 18, y + 18,
                available ? theme.glyphFrame() : theme.glyphFrameDisabled());
        graphics.m_280509_(x + 1, y + 1, x + 17, y + 17,
                available ? theme.panelInsetDark() : theme.disabledDark());
        if (fallbackSpell != null) {
            SpellIconRenderHelper.blitSpellIcon(
                    graphics, fallbackSpell, x + 1, y + 1, 16, true
            );
        } else {
            tint(graphics, available);
            blitFitted(graphics, asset, x + 1, y + 1, 16, 16);
            restoreTint(graphics, available);
        }
    }

    static void blitFitted(
            GuiGraphics graphics, TalismanVisualAssets.TextureAsset asset,
            int x, int y, int boxWidth, int boxHeight
    ) {
        // Same fit rule as renderFramed, centred in the box. An 8 by 8 texture in a 16 by 16 box
        // scales by exactly 2 and fills it. A 32 by 24 one shrinks by 0.5 to 16 by 12 and sits 2
        // pixels down.
        float fitScale = Math.min(
                (float) boxWidth / asset.width(),
                (float) boxHeight / asset.height()
        );
        int scale = fitScale >= 1.0F ? Math.max(1, (int) Math.floor(fitScale)) : 0;
        int width = scaledDimension(asset.width(), fitScale, scale);
        int height = scaledDimension(asset.height(), fitScale, scale);
        graphics.m_280411_(
                asset.texture(), x + (boxWidth - width) / 2, y + (boxHeight - height) / 2,
                width, height, 0.0F, 0.0F, asset.width(), asset.height(),
                asset.width(), asset.height()
        );
    }

    static void renderSpellModeCell(
            GuiGraphics graphics, TalismanUseMode mode, int x, int y,
            int width, int height, boolean enabled, TalismanDrawingLayout.Theme theme
    ) {
        // Passive mode draws a plus of 9 by 3 and 3 by 9 bars. Other modes draw a longer 11-pixel
        // cross with two 2 by 2 squares on one diagonal. Passive uses the frame color, other modes
        // the active filter text color, and disabled cells the theme's disabled color.
        int frame = enabled ? theme.glyphFrame() : theme.glyphFrameDisabled();
        int inset = enabled ? theme.panelInsetDark() : theme.disabledDark();
        graphics.m_280509_(x, y, x + width, y + height, frame);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, inset);
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        int color = enabled
                ? (mode == TalismanUseMode.PASSIVE
                        ? theme.glyphFrame()
                        : theme.filterTextActive())
                : theme.disabled();
        if (mode == TalismanUseMode.PASSIVE) {
            graphics.m_280509_(centerX - 4, centerY - 1, centerX + 5, centerY + 2, color);
            graphics.m_280509_(centerX - 1, centerY - 4, centerX + 2, centerY + 5, color);
        } else {
            graphics.m_280509_(centerX - 1, centerY - 5, centerX + 2, centerY + 6, color);
            graphics.m_280509_(centerX - 5, centerY - 1, centerX + 6, centerY + 2, color);
            graphics.m_280509_(centerX - 3, centerY - 3, centerX - 1, centerY - 1, color);
            graphics.m_280509_(centerX + 2, centerY + 2, centerX + 4, centerY + 4, color);
        }
    }

    static void renderSourceSpellLock(GuiGraphics graphics, int x, int y) {
        // Colors are ARGB. Later fills paint over earlier ones, so reordering them changes the
        // picture. The whole badge stays inside a 7 by 9 pixel box starting at x, y.
        int shadow = 0xCC2B211A;
        int outline = 0xFF4B3422;
        int metal = 0xFFE3B85F;
        int highlight = 0xFFFFDB7E;
        graphics.m_280509_(x, y + 2, x + 7, y + 9, shadow);
        graphics.m_280509_(x + 1, y + 1, x + 6, y + 6, outline);
        graphics.m_280509_(x + 2, y, x + 5, y + 2, metal);
        graphics.m_280509_(x + 2, y + 1, x + 3, y + 5, metal);
        graphics.m_280509_(x + 4, y + 1, x + 5, y + 5, metal);
        graphics.m_280509_(x, y + 4, x + 7, y + 9, outline);
        graphics.m_280509_(x + 1, y + 5, x + 6, y + 8, metal);
        graphics.m_280509_(x + 1, y + 5, x + 6, y + 6, highlight);
        graphics.m_280509_(x + 3, y + 6, x + 4, y + 8, outline);
    }

    private static Map<
            TalismanDrawingContext,
            Map<ResourceLocation, TalismanVisualAssets.TextureAsset>
    > createCatalogAssets() {
        // Every context gets an entry, so any context finds a table, which may be empty.
        EnumMap<TalismanDrawingContext, Map<ResourceLocation, TalismanVisualAssets.TextureAsset>> map =
                new EnumMap<>(TalismanDrawingContext.class);
        for (TalismanDrawingContext context : TalismanDrawingContext.values()) {
            map.put(context, createContextAssets(context));
        }
        return Map.copyOf(map);
    }

    private static Map<ResourceLocation, TalismanVisualAssets.TextureAsset> createContextAssets(
            TalismanDrawingContext context
    ) {
        LinkedHashMap<ResourceLocation, TalismanVisualAssets.TextureAsset> map = new LinkedHashMap<>();
        // Glyphs without a catalog icon choice are skipped. For the rest, choice.resolve receives
        // a check that reports whether a texture resource exists on the client, and returns the
        // asset to use.
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            CustomSpellIconResolver.CatalogIconChoice choice =
                    CustomSpellIconResolver.resolveCatalog(context, definition).orElse(null);
            if (choice == null) {
                continue;
            }
            CustomSpellIconResolver.TextureAsset asset = choice.resolve(texture ->
                    Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent());
            // A second icon for the same glyph id throws. Because this runs during class
            // initialization, the class then fails to load.
            if (map.put(definition.id(), new TalismanVisualAssets.TextureAsset(
                    asset.texture(), asset.width(), asset.height()
            )) != null) {
                throw new IllegalStateException("Duplicate drawing catalog icon: " + definition.id());
            }
        }
        return Map.copyOf(map);
    }

    // Upscale by a whole factor when possible; otherwise shrink by the fractional fit.
    private static int scaledDimension(int raw, float fitScale, int integerScale) {
        // Raw 5 with scale 2 gives 10, and raw 20 with fitScale 0.7 gives 14. The floor of 1 keeps
        // a very small fit from collapsing to zero.
        return integerScale > 0 ? raw * integerScale : Math.max(1, Math.round(raw * fitScale));
    }

    private static void tint(GuiGraphics graphics, boolean enabled) {
        if (!enabled) {
            // Darkens the color to 55% and makes the texture 78% opaque for unavailable cells.
            // Enabled cells leave the current color as it is.
            graphics.m_280246_(0.55F, 0.55F, 0.55F, 0.78F);
        }
    }

    private static void restoreTint(GuiGraphics graphics, boolean enabled) {
        if (!enabled) {
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
