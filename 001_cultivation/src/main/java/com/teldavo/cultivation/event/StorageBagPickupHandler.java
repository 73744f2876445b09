/*
 * Diverts picked-up items into storage bags the player carries before normal pickup runs. On each
 * pickup by a server player, items that StorageBagItem accepts, and that the player may take under
 * the item entity's Owner tag, are offered in turn to every bag with auto-pickup on. Whatever the
 * bags absorb is credited as a pickup and to the inventory-change trigger. The ground entity is
 * then removed, or shrunk to the leftover count.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.item.StorageBagItem;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class StorageBagPickupHandler {
    private StorageBagPickupHandler() {
    }

    /**
     * Serializes the item entity into a fresh tag and allows pickup when there is no Owner key or
     * the stored Owner UUID equals the player's.
     */
    public static boolean isPickupAllowed(ItemEntity itemEntity, Player player) {
        CompoundTag itemData = new CompoundTag();
        itemEntity.m_20240_(itemData);
        return !itemData.m_128403_("Owner") || player.m_20148_().equals(itemData.m_128342_("Owner"));
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ItemEntity itemEntity = event.getItem();
        ItemStack stack = itemEntity.m_32055_();
        if (!StorageBagItem.isStorableInBag(stack) || !isPickupAllowed(itemEntity, player)) {
            return;
        }

        Inventory inventory = player.m_150109_();
        int originalCount = stack.m_41613_();
        ItemStack remaining = stack;

        // Main inventory slots plus the offhand slot (40).
        for (int slot = 0; slot <= 40 && !remaining.m_41619_(); slot++) {
            // Slots past the main list are skipped so that only the main inventory and slot 40 are
            // searched.
            if (slot >= inventory.f_35974_.size() && slot != 40) {
                continue;
            }

            ItemStack bagStack = inventory.m_8020_(slot);
            if (bagStack.m_41720_() instanceof StorageBagItem bag
                    && StorageBagItem.isAutoPickupEnabled(bagStack)) {
                remaining = StorageBagItem.insertIntoBag(player, bagStack, bag.tier(), remaining);
            }
        }

        // Counts are compared rather than stacks: with 64 items on the ground and a bag taking 40,
        // remaining holds 24 and stored is 40.
        int stored = originalCount - remaining.m_41613_();
        if (stored <= 0) {
            return;
        }

        // Reported before the entity is changed, using only the amount that went into bags.
        player.m_7938_(itemEntity, stored);

        // A copy sized to the stored amount, so the trigger sees what was stored without touching
        // the ground stack.
        ItemStack storedSample = stack.m_41777_();
        storedSample.m_41764_(stored);
        CriteriaTriggers.f_10571_.m_43149_(player, inventory, storedSample);

        // If everything was stored, the entity is emptied, removed and the event cancelled so
        // normal pickup does not run on it; otherwise the ground stack is cut to the leftover
        // count and normal pickup handles the rest.
        if (remaining.m_41619_()) {
            itemEntity.m_32045_(ItemStack.f_41583_);
            itemEntity.m_146870_();
            event.setCanceled(true);
        } else {
            stack.m_41764_(remaining.m_41613_());
        }
    }
}
