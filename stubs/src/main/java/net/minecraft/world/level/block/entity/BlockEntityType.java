// Stand-in for Minecraft's BlockEntityType: a registered kind of block entity.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
