// Stand-in for Minecraft's MerchantOffers: a trader's list of offers, saved as a "Recipes" list.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    public MerchantOffers(CompoundTag tag) {
        ListTag list = tag.m_128437_("Recipes", 10);
        for (int i = 0; i < list.size(); i++) {
            add(new MerchantOffer(list.m_128728_(i)));
        }
    }
}
