// Stand-in for Minecraft's BlockAndTintGetter: a world view that can be asked for light and tint (full light here).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
