// Stand-in for Minecraft's StructureManager: the level's view of structure starts (the stand-in holds none).
package net.minecraft.world.level;

public class StructureManager {
}
