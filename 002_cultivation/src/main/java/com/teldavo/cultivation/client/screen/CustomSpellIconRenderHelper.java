/*
 * Draws one custom spell's icon scaled to fit inside a one-pixel border of a square cell, then a
 * seal badge in the bottom-right corner, then the border itself, so each layer covers the one
 * before it. The icon comes from CustomSpellIconResolver: its choice picks a texture asset through
 * a predicate that reports whether a client lookup for the candidate texture returns a present
 * value.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellIconResolver;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Draws a custom spell icon with its use-mode frame and creation seal badge. */
final class CustomSpellIconRenderHelper {
    /**
     * The frame uses PASSIVE_FRAME only for TalismanUseMode.PASSIVE; every other mode, null
     * included, gets ACTIVE_FRAME.
     */
    private static final int ACTIVE_FRAME = 0xFFC9A24A;
    private static final int PASSIVE_FRAME = 0xFF3CC7C7;
    private static final int BADGE_BORDER = 0xFF681B18;
    private static final int BADGE_FILL = 0xFFC52C24;
    private static final int BADGE_INK = 0xFFFFE9A8;

    private CustomSpellIconRenderHelper() {
    }

    static void blitComposite(GuiGraphics graphics, CustomSpellDefinition definition, int x, int y, int size) {
        // The smallest accepted size is 4, which leaves a 2-pixel interior for the icon.
        if (graphics == null || definition == null || size < 4) {
            return;
        }
        // Without an icon choice nothing is drawn at all, not even the frame or badge.
        CustomSpellIconResolver.IconChoice choice = CustomSpellIconResolver.resolve(definition).orElse(null);
        if (choice == null) {
            return;
        }
        CustomSpellIconResolver.TextureAsset asset = choice.resolve(texture ->
                Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent());
        int interior = size - 2;
        // The icon is scaled uniformly to the tighter axis and then centered. Example: a 32x16
        // asset in an 18-pixel cell has interior 16 and fit min(0.5, 1.0) = 0.5, giving 16x8 drawn
        // at x+1 and y+1+4.
        float fit = Math.min((float) interior / asset.width(), (float) interior / asset.height());
        // Math.max keeps a very thin asset at least one pixel wide or tall after rounding.
        int drawWidth = Math.max(1, Math.round(asset.width() * fit));
        int drawHeight = Math.max(1, Math.round(asset.height() * fit));
        int drawX = x + 1 + ((interior - drawWidth) / 2);
        int drawY = y + 1 + ((interior - drawHeight) / 2);
        // Blending is switched on only around the texture blit and switched off again before the
        // opaque badge and frame.
        RenderSystem.enableBlend();
        graphics.m_280411_(asset.texture(), drawX, drawY, drawWidth, drawHeight, 0,
                0, asset.width(), asset.height(), asset.width(), asset.height());
        RenderSystem.disableBlend();
        drawCreationSeal(graphics, x, y, size);
        int frame = definition.useMode() == TalismanUseMode.PASSIVE ? PASSIVE_FRAME : ACTIVE_FRAME;
        // The top and bottom edges span the full width, while the side edges stop one pixel short
        // at each end so no corner pixel is drawn twice.
        graphics.m_280509_(x, y, x + size, y + 1, frame);
        graphics.m_280509_(x, y + size - 1, x + size, y + size, frame);
        graphics.m_280509_(x, y + 1, x + 1, y + size - 1, frame);
        graphics.m_280509_(x + size - 1, y + 1, x + size, y + size - 1, frame);
    }

    private static void drawCreationSeal(GuiGraphics graphics, int x, int y, int size) {
        // The badge is half the cell rounded up, at least 6, but never wider than the cell. Sizes
        // 16, 10 and 4 give 8, 6 and 4.
        int badgeSize = Math.min(size, Math.max(6, (size + 1) / 2));
        int badgeX = x + size - badgeSize;
        int badgeY = y + size - badgeSize;
        graphics.m_280509_(badgeX, badgeY, x + size, y + size, BADGE_BORDER);
        graphics.m_280509_(badgeX + 1, badgeY + 1, x + size - 1, y + size - 1, BADGE_FILL);
        // The ink strokes use fixed offsets from the badge's inner top-left corner and reach down
        // to top+5 whatever the badge size; only rightBlade moves, staying two pixels inside the
        // cell's right edge.
        int left = badgeX + 1;
        int top = badgeY + 1;
        int rightBlade = x + size - 2;
        graphics.m_280509_(left + 1, top, rightBlade, top + 1, BADGE_INK);
        graphics.m_280509_(left, top + 2, rightBlade - 1, top + 3, BADGE_INK);
        graphics.m_280509_(left, top + 4, rightBlade - 1, top + 5, BADGE_INK);
        graphics.m_280509_(left, top + 1, left + 1, top + 5, BADGE_INK);
        graphics.m_280509_(left + 2, top + 2, left + 3, top + 5, BADGE_INK);
        graphics.m_280509_(rightBlade, top + 1, rightBlade + 1, top + 5, BADGE_INK);
    }
}
