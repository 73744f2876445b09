// Stand-in for Minecraft's StructureTemplatePool: only its projection kinds are used.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    /** How a pool element follows the terrain. */
    public enum Projection {
        RIGID
    }
}
