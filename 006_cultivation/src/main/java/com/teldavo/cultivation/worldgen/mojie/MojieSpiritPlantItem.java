package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;
import com.teldavo.cultivation.item.SpiritPlantItem;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class MojieSpiritPlantItem extends SpiritPlantItem {
    private final String id;

    public MojieSpiritPlantItem(SpiritPlantType type, Supplier<? extends Block> crop) {
        super(new Item.Properties(), type, crop);
        this.id = type.id();
    }

    @Override
    protected boolean matureSoil(BlockState state) {
        // Mojie plants mature on the same ground the Mojie trees root in.
        return MojieTreeFeature.soil(state);
    }

    @Override
    public String m_5524_() {
        // Uses the block key for this type id, so item and block share one name. For example, id
        // "x" gives "block.teldavo_cultivation.x".
        return "block.teldavo_cultivation." + id;
    }
}
