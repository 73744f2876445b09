/*
 * Sells the stack in a cultivator menu's sell slot to the cultivator for a priced reward, paid out
 * of the cultivator's own inventory. The packet carries no data, and handle reads everything from
 * the sender's open WanderingCultivatorMenu. Checks run first: forbidden loot, the cultivator's
 * favorite items, a non-empty price and a simulated fit in the player inventory. The commit then
 * pays, clears the sell slot, delivers the reward and hands the sold item to the cultivator. A
 * RuntimeException during the commit undoes each step from snapshots and resends full state
 * through ExecuteCultivatorTradeV2Packet.syncFullState.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.SpiritStonePayment;
import com.teldavo.cultivation.entity.npc.SundryPricing;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.InventoryInsertionPlan;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ExecuteSundryTradePacket {

    public ExecuteSundryTradePacket() {
    }

    /**
     * Nothing is written, and decode likewise reads nothing.
     */
    public static void encode(ExecuteSundryTradePacket msg, FriendlyByteBuf buf) {
    }

    public static ExecuteSundryTradePacket decode(FriendlyByteBuf buf) {
        return new ExecuteSundryTradePacket();
    }

    public static void handle(ExecuteSundryTradePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            
            AbstractContainerMenu activeMenu = player.f_36096_; 
            if (!(activeMenu instanceof WanderingCultivatorMenu menu)) return;
            CultivatorLike cultivatorLike = menu.getCultivator();
            // Only a live WanderingCultivatorEntity can buy; any other cultivator kind is ignored
            // without feedback.
            if (!(cultivatorLike instanceof WanderingCultivatorEntity npc) || !npc.m_6084_()) return;

            var sellCont = menu.getSellContainer();
            // This is the live slot stack, not a copy; sellBefore below is the copy used for the
            // commit check and for rollback.
            ItemStack sellItemRef = sellCont.m_8020_(0);
            if (sellItemRef.m_41619_()) return;

            if (CultivationRandomPools.isForbiddenNaturalLootStack(sellItemRef)) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.teldavo_cultivation.cultivator.sundry_not_accepted"), true);
                return;
            }

            // 检查偏好
            if (!npc.getFavoriteItems().contains(sellItemRef.m_41720_())) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.teldavo_cultivation.cultivator.sundry_disliked"), true);
                return;
            }

            // An empty price means the item is refused, with the same not-accepted message as
            // forbidden loot.
            ItemStack rewardStack = SundryPricing.priceFor(sellItemRef);
            if (rewardStack.m_41619_()) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.teldavo_cultivation.cultivator.sundry_not_accepted"), true);
                return;
            }

            // Plans where the reward would go before anything is paid; a null plan, or one that no
            // longer matches the inventory, is reported as a full inventory.
            InventoryInsertionPlan delivery = InventoryInsertionPlan.simulate(player.m_150109_(), rewardStack);
            if (delivery == null || !delivery.stillMatches(player.m_150109_())) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.teldavo_cultivation.cultivator.trade_inventory_full"), true);
                return;
            }

            SimpleContainer npcInv = npc.m_35311_();
            // Snapshots are taken before the try block so the rollback path has the cultivator
            // inventory and sell stack as they were before payment.
            List<ItemStack> npcInventoryBefore = snapshot(npcInv);
            ItemStack sellBefore = sellItemRef.m_41777_();
            try {
                // Takes the reward's item and count out of the cultivator inventory; false is
                // reported to the player as no funds.
                boolean paid = SpiritStonePayment.tryPay(
                        npcInv, rewardStack.m_41720_(), rewardStack.m_41613_());
                if (!paid) {
                    player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.teldavo_cultivation.cultivator.sundry_no_funds"), true);
                    // This return leaves the try normally, so neither rollback nor the success
                    // tail runs, and only the no-funds message is sent.
                    return;
                }
                // Rejects any change to the sell slot between preflight and commit, comparing it
                // with sellBefore through m_150942_ and by count; throwing here routes to the
                // rollback.
                if (!ItemStack.m_150942_(sellCont.m_8020_(0), sellBefore)
                        || sellCont.m_8020_(0).m_41613_() != sellBefore.m_41613_()) {
                    throw new IllegalStateException("Cultivator sundry sell slot changed after preflight");
                }
                sellCont.m_6836_(0, ItemStack.f_41583_);
                delivery.apply(player.m_150109_());

                // A single-item auto-equip candidate that the cultivator accepts goes straight
                // onto it. In every other case the whole stack is added to its inventory and
                // offers are regenerated.
                boolean equippedDirectly = sellBefore.m_41613_() == 1
                        && NpcEquipmentRules.isAutoEquipCandidate(sellBefore)
                        && npc.acceptEquipmentGift(sellBefore);
                if (!equippedDirectly) {
                    // Any remainder the inventory could not take aborts the commit, because the
                    // player has already received the reward.
                    ItemStack overflow = npcInv.m_19173_(sellBefore.m_41777_());
                    if (!overflow.m_41619_()) {
                        throw new IllegalStateException("Cultivator inventory filled during sundry commit");
                    }
                    npc.regenerateOffers();
                }
            } catch (RuntimeException storageFailure) {
                // Each undo step is wrapped separately so one failure does not skip the rest; its
                // exception is attached to the original failure as suppressed.
                try {
                    restore(npcInv, npcInventoryBefore);
                } catch (RuntimeException rollbackFailure) {
                    storageFailure.addSuppressed(rollbackFailure);
                }
                try {
                    delivery.restoreBefore(player.m_150109_());
                } catch (RuntimeException rollbackFailure) {
                    storageFailure.addSuppressed(rollbackFailure);
                }
                try {
                    sellCont.m_6836_(0, sellBefore.m_41777_());
                } catch (RuntimeException rollbackFailure) {
                    storageFailure.addSuppressed(rollbackFailure);
                }
                try {
                    npc.refreshEquipmentTransactionStateAfterRollback();
                } catch (RuntimeException rollbackFailure) {
                    storageFailure.addSuppressed(rollbackFailure);
                }
                // Revision bump, menu broadcast and resync also run after a rollback, so the
                // client replaces any view built during the partial commit.
                menu.bumpOfferRevision();
                menu.m_38946_();
                ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
                com.teldavo.cultivation.TeldavoCultivationMod.LOGGER.error(
                        "Cultivator sundry transaction failed and was rolled back", storageFailure);
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                        "message.teldavo_cultivation.cultivator.interaction_failed"), true);
                return;
            }
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_("message.teldavo_cultivation.cultivator.trade_done", npc.getCultivatorName()), true);
            menu.bumpOfferRevision();
            menu.m_38946_();
            ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Copies every slot so later changes to the live stacks cannot alter the snapshot.
     */
    private static List<ItemStack> snapshot(SimpleContainer container) {
        List<ItemStack> result = new java.util.ArrayList<>(container.m_6643_());
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            result.add(container.m_8020_(slot).m_41777_());
        }
        return result;
    }

    private static void restore(SimpleContainer container, List<ItemStack> snapshot) {
        // A size change since the snapshot throws, and the caller records it as a suppressed
        // rollback failure.
        if (snapshot.size() != container.m_6643_()) {
            throw new IllegalArgumentException("Cultivator inventory rollback size mismatch");
        }
        for (int slot = 0; slot < snapshot.size(); slot++) {
            container.m_6836_(slot, snapshot.get(slot).m_41777_());
        }
        container.m_6596_();
    }
}
