/*
 * Routes items a maid picks up into her equipped storage bag, and opens that bag's screen for her
 * owner. collect returns whatever could not be stored. When a server player has the same bag open
 * in a StorageBagMenu, the item is inserted through that menu; otherwise the bag's contents are
 * loaded, filled and saved back. open sends the tier, bag source, sizes and maid identifiers to
 * the client, then flags the maid's menu as open.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.item.StorageBagItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public final class MaidStorageBags {
    private MaidStorageBags() {}

    public static ItemStack collect(LivingEntity maid, ItemStack incoming, boolean simulate) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // Nothing is stored, and incoming comes back unchanged, when the maid has no cultivation
        // state or the item cannot go in a bag.
        if (state == null || !StorageBagItem.isStorableInBag(incoming)) return incoming;
        ItemStack bag = state.data().getEquippedStorageBag();
        // The equipped stack must be a storage bag with auto pickup on that accepts this item.
        if (!(bag.m_41720_() instanceof StorageBagItem item)
                || !StorageBagItem.isAutoPickupEnabled(bag)
                || !StorageBagItem.acceptsIntoBag(bag, incoming)) return incoming;
        // A player currently viewing this bag gets the item through the open menu.
        if (maid.m_20194_() != null) {
            for (ServerPlayer player : maid.m_20194_().m_6846_().m_11314_()) {
                if (player.f_36096_ instanceof StorageBagMenu menu && menu.isFor(bag)) {
                    // With an open menu, a simulated pickup is all-or-nothing: either the whole
                    // stack fits or incoming is returned as is.
                    if (simulate) return menu.canAcceptPickup(incoming) ? ItemStack.f_41583_ : incoming;
                    return menu.insertFromPickup(incoming);
                }
            }
        }
        // The contents are rebuilt from the bag stack on every call and sized by its tier.
        SimpleContainer contents = StorageBagItem.loadContainer(bag, item.tier());
        ItemStack remainder = contents.m_19173_(incoming);
        // Saving happens only for a real pickup that stored at least one item, so a pickup where
        // nothing fit leaves the bag untouched.
        if (!simulate && remainder.m_41613_() < incoming.m_41613_())
            StorageBagItem.saveContainer(bag, contents);
        return remainder;
    }

    public static void open(ServerPlayer owner, LivingEntity maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // Only a maid with cultivation state, opened by her valid owner, goes further.
        if (state == null || !MaidCultivationAccess.validOwner(maid, owner)) return;
        ItemStack bag = state.data().getEquippedStorageBag();
        if (!(bag.m_41720_() instanceof StorageBagItem item)) return;
        NetworkHooks.openScreen(owner, new SimpleMenuProvider(
                (id, inv, player) -> StorageBagMenu.forMaid(id, inv, bag, item.tier(), maid),
                bag.m_41786_()), buf -> {
            // The write order matters to the reader: tier ordinal, source ordinal, 9, container
            // size, then the two maid identifiers.
            buf.m_130130_(item.tier().ordinal());
            buf.m_130130_(StorageBagMenu.BagSource.MAID_EQUIPMENT.ordinal());
            buf.m_130130_(9);
            buf.m_130130_(StorageBagItem.containerSizeFor(bag, item.tier()));
            buf.m_130130_(maid.m_19879_());
            buf.m_130077_(maid.m_20148_());
        });
        MaidCultivationAccess.setMenuOpen(maid, true);
    }
}
