// Stand-in for Minecraft's ChatFormatting: the named text colours and styles applied to chat components.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN,
    DARK_AQUA,
    DARK_RED,
    DARK_PURPLE,
    GOLD,
    GRAY,
    DARK_GRAY,
    BLUE,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    WHITE,
    BOLD;

    /** Colour of this formatting as 0xRRGGBB, or null for a style (like BOLD) that has no colour. */
    public Integer m_126665_() {
        switch (this) {
            case DARK_GREEN: return 0x00AA00;
            case DARK_AQUA: return 0x00AAAA;
            case DARK_RED: return 0xAA0000;
            case DARK_PURPLE: return 0xAA00AA;
            case GOLD: return 0xFFAA00;
            case GRAY: return 0xAAAAAA;
            case DARK_GRAY: return 0x555555;
            case BLUE: return 0x5555FF;
            case GREEN: return 0x55FF55;
            case AQUA: return 0x55FFFF;
            case RED: return 0xFF5555;
            case LIGHT_PURPLE: return 0xFF55FF;
            case YELLOW: return 0xFFFF55;
            case WHITE: return 0xFFFFFF;
            default: return null;
        }
    }

    /** stripFormatting: the text without its section-sign formatting codes (null stays null) */
    public static String m_126649_(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00A7[0-9A-FK-OR]", "");
    }
}
