/*
 * Handles a payload-free client request to sell the stack in the wandering cultivator menu's sell
 * slot to that menu's NPC. On the server thread it checks the player, menu and NPC, then the
 * offered stack, its price and whether the price fits the player's inventory, before changing
 * anything. The commit charges the NPC, empties the sell slot, delivers the price, and then either
 * equips the item on the NPC or stores it and regenerates offers. Any RuntimeException rolls back
 * NPC inventory, player inventory, sell slot and equipment state. Both the rollback path and the
 * success path end by bumping the offer revision, persisting and resyncing the client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.SpiritStonePayment;
import com.teldavo.cultivation.entity.npc.SundryPricing;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.InventoryInsertionPlan;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ExecuteSundryTradePacket {

    /**
     * The packet has no fields, so encode writes nothing and decode reads nothing; every input
     * comes from the sender's open menu on the server.
     */
    public static void encode(ExecuteSundryTradePacket msg, FriendlyByteBuf buf) {}

    public static ExecuteSundryTradePacket decode(FriendlyByteBuf buf) {
        return new ExecuteSundryTradePacket();
    }

    public static void handle(ExecuteSundryTradePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The work runs later on the main server thread, so all inventory and entity access below
        // happens there rather than on the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Only a sender whose f_36096_ is a WanderingCultivatorMenu gets any further;
            // otherwise the request is dropped without a message.
            if (!(player.f_36096_ instanceof WanderingCultivatorMenu menu)) return;

            WanderingCultivatorEntity npc = menu.getTradingNpc();
            if (npc == null || !npc.m_6084_() || !menu.m_6875_(player)) return;
            if (!(npc.m_7962_() == player)) return;
            // Mortal residents never take sundry trades, even when every earlier check passed.
            if (npc.cityRole().isMortalResident()) return;

            SimpleContainer sellContainer = menu.getSellContainer();
            ItemStack offered = sellContainer.m_8020_(0);
            if (offered.m_41619_()) return;
            if (CultivationRandomPools.isForbiddenNaturalLootStack(offered)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.cultivator.sundry_not_accepted"), true);
                return;
            }

            // Acceptance is decided by the item type alone, so count and stack data do not affect
            // this check.
            if (!npc.getFavoriteItems().contains(offered.m_41720_())) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.cultivator.sundry_disliked"), true);
                return;
            }

            // An empty price means the item cannot be priced, and the player sees the same message
            // as for forbidden loot.
            ItemStack price = SundryPricing.priceFor(offered);
            if (price.m_41619_()) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.cultivator.sundry_not_accepted"), true);
                return;
            }

            // The price is placed in a simulated plan before anything changes; a null plan or one
            // that no longer matches the inventory ends the trade with nothing to undo.
            InventoryInsertionPlan delivery = InventoryInsertionPlan.simulate(
                    player.m_150109_(), price);
            if (delivery == null || !delivery.stillMatches(player.m_150109_())) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.cultivator.trade_inventory_full"), true);
                return;
            }

            SimpleContainer npcInv = npc.m_35311_();
            // Deep copies of every NPC slot let the catch block put back both the payment and any
            // stored item.
            List<ItemStack> npcInventoryBefore = snapshot(npcInv);
            // This copy is compared with the slot later, stored in or equipped on the NPC, and put
            // back into the sell slot on rollback.
            ItemStack sellBefore = offered.m_41777_();
            try {
                // A failed payment returns straight out of the try, so no rollback and no resync
                // run on this path.
                if (!SpiritStonePayment.tryPay(npcInv, price.m_41720_(), price.m_41613_())) {
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.cultivator.sundry_no_funds"), true);
                    return;
                }
                // The sell slot must still hold exactly the stack that was priced
                // before it is taken; otherwise the whole trade is rolled back.
                if (!ItemStack.m_150942_(sellContainer.m_8020_(0), sellBefore)
                        || sellContainer.m_8020_(0).m_41613_() != sellBefore.m_41613_()) {
                    throw new IllegalStateException(
                            "Cultivator sundry sell slot changed after preflight");
                }
                sellContainer.m_6836_(0, ItemStack.f_41583_);
                delivery.apply(player.m_150109_());
                // A single equipment piece the NPC equips directly is not stored as
                // ordinary cargo, so it does not regenerate the offer set. Every
                // other sundry trade goes into the NPC inventory and regenerates offers.
                boolean equippedDirectly = sellBefore.m_41613_() == 1
                        && NpcEquipmentRules.isAutoEquipCandidate(sellBefore)
                        && npc.acceptEquipmentGift(sellBefore);
                if (!equippedDirectly) {
                    // A non-empty leftover means the NPC could not hold the whole stack; throwing
                    // sends the trade into the full rollback below.
                    ItemStack offeredOverflow = npcInv.m_19173_(sellBefore.m_41777_());
                    if (!offeredOverflow.m_41619_()) {
                        throw new IllegalStateException(
                                "Cultivator inventory filled during sundry commit");
                    }
                    npc.regenerateOffers();
                }
            } catch (RuntimeException exception) {
                // Each undo step has its own try, so one failing step cannot skip the others; each
                // failure is attached to the original exception for the log.
                try {
                    restore(npcInv, npcInventoryBefore);
                } catch (RuntimeException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
                try {
                    delivery.restoreBefore(player.m_150109_());
                } catch (RuntimeException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
                try {
                    sellContainer.m_6836_(0, sellBefore.m_41777_());
                } catch (RuntimeException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
                try {
                    // acceptEquipmentGift may already have run before the exception, so the NPC's
                    // equipment state is refreshed after the inventories are restored.
                    npc.refreshEquipmentTransactionStateAfterRollback();
                } catch (RuntimeException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
                // After a rollback the client still gets a new revision and a full sync, so its
                // screen matches the restored server state.
                menu.bumpOfferRevision();
                menu.m_38946_();
                NativeBeastCommerce.persist(menu.getCultivator());
                ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
                TeldavoCultivationMod.LOGGER.error(
                        "Cultivator sundry transaction failed and was rolled back", exception);
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.cultivator.interaction_failed"), true);
                return;
            }
            // Intimacy is only raised after a successful commit, and only when the menu has a
            // cultivator.
            if (menu.getCultivator() != null) {
                CompanionIntimacy.trade(player, menu.getCultivator().asEntity());
            }

            player.m_5661_(
                    Component.m_237110_("message.teldavo_cultivation.cultivator.trade_done",
                            new Object[]{npc.getCultivatorName()}), true);

            // The NPC's stock changed, so the menu must advance its snapshot even when
            // the old sell slot is now empty after accepting a one-item artifact.
            menu.bumpOfferRevision();
            menu.m_38946_();
            NativeBeastCommerce.persist(menu.getCultivator());
            ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
        });
        ctx.setPacketHandled(true);
    }

    private static List<ItemStack> snapshot(SimpleContainer container) {
        // The list is sized to the container so that restore can match it slot for slot.
        List<ItemStack> result = new ArrayList<>(container.m_6643_());
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            result.add(container.m_8020_(slot).m_41777_());
        }
        return result;
    }

    private static void restore(SimpleContainer container, List<ItemStack> snapshot) {
        // A size mismatch would shift items between slots, so restore throws instead; in handle
        // that exception is added as suppressed.
        if (snapshot.size() != container.m_6643_()) {
            throw new IllegalArgumentException("Cultivator inventory rollback size mismatch");
        }
        for (int slot = 0; slot < snapshot.size(); slot++) {
            container.m_6836_(slot, snapshot.get(slot).m_41777_());
        }
        container.m_6596_();
    }
}
