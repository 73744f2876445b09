// Stand-in for Touhou Little Maid's MaidMainContainer: the menu her owner opens on a maid (her main page), built on
// the client from the maid's entity id.
package com.github.tartaricacid.touhoulittlemaid.inventory.container.maid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.AbstractMaidContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeMenuType;

public class MaidMainContainer extends AbstractMaidContainer {
    /** The menu type, registered as touhou_little_maid:maid_main_container; its extra data is the maid's entity id. */
    public static final MenuType<MaidMainContainer> TYPE = IForgeMenuType.create((id, inventory, data) -> new MaidMainContainer(id, inventory, data.readInt()));

    public MaidMainContainer(int id, Inventory inventory, int entityId) {
        super(TYPE, id, inventory.f_35978_.m_9236_().m_6815_(entityId) instanceof EntityMaid maid ? maid : null);
    }

    /** stillValid: the maid is alive, her owner's, and within 5 blocks (chosen) */
    @Override
    public boolean m_6875_(Player player) {
        return maid != null && maid.m_6084_() && maid.m_21830_(player) && maid.m_20270_(player) < 5.0F;
    }

    /** quickMoveStack: the main page holds no slots to move between */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
