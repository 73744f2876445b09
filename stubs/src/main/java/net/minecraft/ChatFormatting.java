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
    BOLD
}
