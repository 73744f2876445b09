// Stand-in for Minecraft's EntityAnchorArgument: which point of an entity (feet or eyes) a look starts from.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** The anchor point. */
    public enum Anchor {
        FEET, EYES
    }
}
