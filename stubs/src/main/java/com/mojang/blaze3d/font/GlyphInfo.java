// Stand-in for Minecraft's GlyphInfo: one glyph's metrics.
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    /** The fixed glyph cell used here: 5 pixels wide, 8 high, from the line top. */
    SheetGlyphInfo CELL = new SheetGlyphInfo() {
        @Override
        public int m_213962_() {
            return 5;
        }

        @Override
        public int m_213961_() {
            return 8;
        }

        @Override
        public float m_231096_() {
            return 0.0F;
        }

        @Override
        public float m_231097_() {
            return 8.0F;
        }
    };

    /** getBoldOffset: how far the second, bolding pass is shifted */
    default float m_5619_() {
        return 1.0F;
    }

    /** getAdvance(bold): the pen advance, 6 here (one more when bold) */
    default float m_83827_(boolean bold) {
        return 6.0F + (bold ? m_5619_() : 0.0F);
    }

    /** bake: hands the glyph's sheet cell to the baker and returns its glyph */
    default net.minecraft.client.gui.font.glyphs.BakedGlyph m_213604_(
            java.util.function.Function<SheetGlyphInfo, net.minecraft.client.gui.font.glyphs.BakedGlyph> baker) {
        return baker.apply(CELL);
    }
}
