package com.teldavo.cultivation.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The bone remains block: the horizontal-facing block backed by a BoneRemainsBlockEntity, as
 * BoneBlock builds it (its items open on use and spill out when it is replaced). Beasts that
 * feed on bone treat it as bone.
 */
public class BoneRemainsBlock extends BoneBlock {
    public BoneRemainsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
