// Stand-in for Minecraft's Style: a text style (colour, bold, italic, ..., click/hover events, font). Styles are immutable; each with* returns a copy.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style();

    /** DEFAULT_FONT: the id of the font text uses when a style names none. */
    public static final ResourceLocation f_131100_ = new ResourceLocation("minecraft", "default");

    private TextColor color;
    private Boolean bold;
    private Boolean italic;
    private Boolean underlined;
    private Boolean strikethrough;
    private Boolean obfuscated;
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;
    private ResourceLocation font;

    private Style() {
    }

    private Style copy() {
        Style c = new Style();
        c.color = color;
        c.bold = bold;
        c.italic = italic;
        c.underlined = underlined;
        c.strikethrough = strikethrough;
        c.obfuscated = obfuscated;
        c.clickEvent = clickEvent;
        c.hoverEvent = hoverEvent;
        c.font = font;
        return c;
    }

    /** withColor(rgb): a copy of this style with the given 0xRRGGBB colour */
    public Style m_178520_(int rgb) {
        Style copy = copy();
        copy.color = TextColor.m_131266_(rgb);
        return copy;
    }

    /** getColor (null when unset) */
    public TextColor m_131135_() {
        return color;
    }

    /** isBold */
    public boolean m_131154_() {
        return bold == Boolean.TRUE;
    }

    /** isItalic */
    public boolean m_131161_() {
        return italic == Boolean.TRUE;
    }

    /** isStrikethrough */
    public boolean m_131168_() {
        return strikethrough == Boolean.TRUE;
    }

    /** isUnderlined */
    public boolean m_131171_() {
        return underlined == Boolean.TRUE;
    }

    /** isObfuscated */
    public boolean m_131176_() {
        return obfuscated == Boolean.TRUE;
    }

    /** getClickEvent */
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    /** getHoverEvent */
    public HoverEvent m_131186_() {
        return hoverEvent;
    }

    /** getFont: the font id, DEFAULT_FONT when unset */
    public ResourceLocation m_131192_() {
        return font == null ? f_131100_ : font;
    }

    /** withBold */
    public Style m_131136_(Boolean value) {
        Style copy = copy();
        copy.bold = value;
        return copy;
    }

    /** withItalic */
    public Style m_131155_(Boolean value) {
        Style copy = copy();
        copy.italic = value;
        return copy;
    }

    /** withUnderlined */
    public Style m_131162_(Boolean value) {
        Style copy = copy();
        copy.underlined = value;
        return copy;
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        Style copy = copy();
        copy.clickEvent = event;
        return copy;
    }

    /** withFont */
    public Style m_131150_(ResourceLocation id) {
        Style copy = copy();
        copy.font = id;
        return copy;
    }

    /** applyFormat: a copy with the formatting's colour, or its bold flag */
    public Style m_131140_(ChatFormatting format) {
        Style copy = copy();
        Integer rgb = format.m_126665_();
        if (rgb != null) {
            copy.color = TextColor.m_131266_(rgb);
        } else if (format == ChatFormatting.BOLD) {
            copy.bold = true;
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(s.color, color) && java.util.Objects.equals(s.bold, bold)
                && java.util.Objects.equals(s.italic, italic) && java.util.Objects.equals(s.underlined, underlined)
                && java.util.Objects.equals(s.strikethrough, strikethrough) && java.util.Objects.equals(s.obfuscated, obfuscated)
                && s.clickEvent == clickEvent && s.hoverEvent == hoverEvent && java.util.Objects.equals(s.font, font);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }
}
