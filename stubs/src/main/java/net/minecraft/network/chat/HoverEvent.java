// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat text shows (only the type is used here).
package net.minecraft.network.chat;

public class HoverEvent {
}
