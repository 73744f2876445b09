/*
 * Handles a feed request from the maid cultivation panel by checking the packet against the
 * player's open menu, spending one item from the chosen inventory slot on the maid, and giving
 * back any container. After a successful feed it refreshes the maid's stats and attributes, syncs
 * them, plays a sound and reports the outcome to the player. It returns true only when a dose was
 * applied.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.item.ProgressionPillItem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class MaidFeeding {
    private MaidFeeding() {}

    /** Validates the open panel and packet, claims the feed nonce once, consumes one item, and reports the outcome. */
    public static boolean feed(ServerPlayer player, com.teldavo.cultivation.network.MaidFeedPacket p) {
        // The nonce is claimed last, so a request that fails an earlier check does not use it up;
        // slots 0 to 35 are the only slots accepted.
        if (!(player.f_36096_ instanceof MaidCultivationMenu menu)
                || menu.f_38840_ != p.containerId() || menu.entityId != p.entityId()
                || !menu.entityUuid.equals(p.entityUuid()) || !menu.m_6875_(player)
                || !player.m_20148_().equals(menu.state().owner())
                || p.slot() < 0 || p.slot() >= 36 || !menu.claimFeedNonce(p.nonce())) return false;
        ItemStack current = player.m_150109_().m_8020_(p.slot());
        LivingEntity maid = menu.maid(); MaidCultivationState state = MaidCultivationAccess.find(maid);
        // The slot must still hold the same item and tags as the client's expected stack, so a
        // view that has changed since the click is refused.
        MaidConsumables.Dose dose = state != null && !current.m_41619_()
                && ItemStack.m_41728_(current, p.expected())
                ? MaidConsumables.manualDose(maid, state, current.m_255036_(1)) : null;
        if (dose == null) {
            // A pill prepared for the maid's current realm that still gets refused shows the
            // world-ceiling message; an empty string selects the generic refusal.
            String ceiling = state != null && ItemStack.m_41728_(current, p.expected())
                    && current.m_41720_() instanceof ProgressionPillItem pill
                    && pill.preparationRealm() == state.data().getRealm()
                    ? state.data().worldCeilingMessageKey() : "";
            player.m_5661_(Component.m_237115_(ceiling.isEmpty()
                    ? "maid.teldavo_cultivation.panel.feed_refused" : ceiling), true);
            // Refreshing even on refusal resends the panel state to the client.
            menu.refreshSnapshot();
            return false;
        }
        // The item is taken from the slot before the dose runs.
        ItemStack paid = current.m_41620_(1); dose.apply().run();
        ItemStack remainder = paid.getCraftingRemainingItem();
        // Bowl foods return a bowl when the item has no crafting remainder; the next check gives
        // another fixed item its own container.
        if (remainder.m_41619_() && paid.m_41720_() instanceof net.minecraft.world.item.BowlFoodItem)
            remainder = new ItemStack(net.minecraft.world.item.Items.f_42399_);
        if (remainder.m_41619_() && paid.m_150930_(net.minecraft.world.item.Items.f_42787_))
            remainder = new ItemStack(net.minecraft.world.item.Items.f_42590_);
        // Anything that does not fit in the inventory is dropped at the player.
        if (!remainder.m_41619_() && !player.m_150109_().m_36054_(remainder)) player.m_36176_(remainder, false);
        MaidCultivationStats.update(maid, state); com.teldavo.cultivation.event.InnateOriginHandler.refreshAttributes(maid);
        MaidCultivationAccess.sync(maid); player.m_150109_().m_6596_(); menu.refreshSnapshot();
        // Technique books count as teaching, which picks a different sound and success message.
        boolean study = paid.m_41720_() instanceof com.teldavo.cultivation.item.TechniqueBookItem;
        maid.m_9236_().m_5594_(null, maid.m_20183_(),
                study ? net.minecraft.sounds.SoundEvents.f_11713_ : net.minecraft.sounds.SoundEvents.f_11912_,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.8F, 1.0F);
        player.m_5661_(Component.m_237110_(
                "maid.teldavo_cultivation.panel." + (study ? "teach_success" : "feed_success"),
                paid.m_41786_()), true); return true;
    }
}
