// Stand-in for Touhou Little Maid's ItemFilm: the photo film a maid can be stored in.
package com.github.tartaricacid.touhoulittlemaid.item;

import net.minecraft.world.item.Item;

public class ItemFilm extends Item {
    public ItemFilm(Item.Properties properties) {
        super(properties);
    }
}
