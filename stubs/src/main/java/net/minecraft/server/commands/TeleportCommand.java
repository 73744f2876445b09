// Stand-in for Minecraft's TeleportCommand: the vanilla /tp command (only named as a mixin target here).
package net.minecraft.server.commands;

public class TeleportCommand {
}
