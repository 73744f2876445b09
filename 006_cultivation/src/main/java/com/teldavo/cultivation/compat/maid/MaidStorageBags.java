/*
 * Connects a Maid's equipped storage bag to item pickup and to a bag menu shown to her owner.
 * collect decides how much of an incoming stack the bag takes and returns the rest. If a player
 * has a menu open on that same bag, the pickup goes through the menu; otherwise the saved contents
 * are edited directly. open checks ownership, opens the bag menu for the owner with extra data
 * written to the buffer, and flags the menu as open on the Maid.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.item.StorageBagItem;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public final class MaidStorageBags {
    private MaidStorageBags() {
    }

    public static ItemStack collect(LivingEntity maid, ItemStack incoming, boolean simulate) {
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        // Returning the incoming stack unchanged means nothing was taken; every refusal below does
        // the same.
        if (state == null || !StorageBagItem.isStorableInBag(incoming)) {
            return incoming;
        }

        ItemStack bag = state.data().getEquippedStorageBag();
        if (!(bag.m_41720_() instanceof StorageBagItem item)
                || !StorageBagItem.isAutoPickupEnabled(bag)
                || !StorageBagItem.acceptsIntoBag(bag, incoming)) {
            return incoming;
        }
        // An open menu on the same bag owns its contents; route the pickup through it.
        if (maid.m_20194_() != null) {
            // Only the first player found with a menu on this bag is used.
            for (ServerPlayer player : maid.m_20194_().m_6846_().m_11314_()) {
                if (player.f_36096_ instanceof StorageBagMenu menu && menu.isFor(bag)) {
                    if (simulate) {
                        // A simulated pickup through a menu is all-or-nothing: the menu is only
                        // asked whether it can accept, and the answer is the f_41583_ constant or
                        // the untouched incoming stack.
                        return menu.canAcceptPickup(incoming) ? ItemStack.f_41583_ : incoming;
                    }
                    return menu.insertFromPickup(incoming);
                }
            }
        }
        SimpleContainer contents = StorageBagItem.loadContainer(bag, item.tier());
        ItemStack remainder = contents.m_19173_(incoming);
        // The bag is saved only for a real insert that stored at least one item, because a smaller
        // remainder count means some of the stack fit.
        if (!simulate && remainder.m_41613_() < incoming.m_41613_()) {
            StorageBagItem.saveContainer(bag, contents);
        }
        return remainder;
    }

    public static void open(ServerPlayer owner, LivingEntity maid) {
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        if (state == null || !CompanionCultivationAccess.validOwner(maid, owner)) {
            return;
        }
        ItemStack bag = state.data().getEquippedStorageBag();
        if (!(bag.m_41720_() instanceof StorageBagItem item)) {
            return;
        }
        // The buffer holds, in this order, the tier ordinal, the MAID_EQUIPMENT source ordinal,
        // the constant 9, the bag's container size and two identifiers of the Maid; whatever reads
        // it must follow the same order.
        NetworkHooks.openScreen(owner, new SimpleMenuProvider(
                        (id, inv, entity) -> StorageBagMenu.forMaid(id, inv, bag, item.tier(), maid),
                        bag.m_41786_()),
                (Consumer<FriendlyByteBuf>) buffer -> {
                    buffer.m_130130_(item.tier().ordinal());
                    buffer.m_130130_(StorageBagMenu.BagSource.MAID_EQUIPMENT.ordinal());
                    buffer.m_130130_(9);
                    buffer.m_130130_(StorageBagItem.containerSizeFor(bag, item.tier()));
                    buffer.m_130130_(maid.m_19879_());
                    buffer.m_130077_(maid.m_20148_());
                });
        // Set after the screen request so the Maid's state records that her bag menu is in use.
        CompanionCultivationAccess.setMenuOpen(maid, true);
    }
}
