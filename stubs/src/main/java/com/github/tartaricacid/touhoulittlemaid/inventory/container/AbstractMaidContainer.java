// Stand-in for Touhou Little Maid's AbstractMaidContainer: a menu opened on one maid.
package com.github.tartaricacid.touhoulittlemaid.inventory.container;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public abstract class AbstractMaidContainer extends AbstractContainerMenu {
    protected final EntityMaid maid;

    protected AbstractMaidContainer(MenuType<?> type, int id, EntityMaid maid) {
        super(type, id);
        this.maid = maid;
    }

    /** The maid the menu belongs to (null when she could not be found). */
    public EntityMaid getMaid() {
        return maid;
    }
}
