// Stand-in for Minecraft's SolidBucketItem: a bucket of a solid (powder snow) that places its block when emptied.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
