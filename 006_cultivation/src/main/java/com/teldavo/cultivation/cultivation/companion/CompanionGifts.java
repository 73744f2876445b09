/*
 * Handles a player handing an item to a companion. A paired Tongxin knot passes issue's checks,
 * goes into the first free accessory slot and raises intimacy by one. Other items go into a maid's
 * inventory and are scored by CompanionIntimacy. Refusals come back as short string keys, which
 * refuse turns into companion.knot.* messages. Each successful path shrinks the held stack by one,
 * refreshes the player's menu and pushes companion state to the client.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.equipment.TongxinKnotItem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/** Owner-only gifting to companions. */
public final class CompanionGifts {
    private CompanionGifts() {
    }

    public static boolean special(ServerPlayer giver, LivingEntity actor, ItemStack stack) {
        return TongxinKnotItem.pair(stack) != null && CompanionOrders.paired(giver, actor);
    }

    /**
     * Checks run in a fixed order and the first failure's key is returned; an empty string means
     * the knot may be given, and the duplicate check stops one pair filling two accessory slots.
     */
    public static String issue(ServerPlayer giver, LivingEntity actor, ItemStack stack) {
        if (!special(giver, actor, stack)) {
            return "invalid";
        }
        // Giver intimacy with this actor below 80 is refused.
        if (CompanionLedger.get(giver.f_8924_).intimacy(actor, giver.m_20148_()) < 80) {
            return "affinity";
        }
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(actor)) {
            return "form";
        }
        if (capacity(actor) <= 0) {
            return "slots";
        }
        for (int i = 0; i < capacity(actor); i++) {
            if (TongxinKnotItem.pair(stack).equals(TongxinKnotItem.pair(slot(actor, i)))) {
                return "duplicate";
            }
        }
        return "";
    }

    private static int capacity(LivingEntity actor) {
        CultivationData data = CompanionActors.data(actor);
        // A wandering cultivator always has 8 accessory slots; anything else without data has 0,
        // which makes issue return "slots".
        return data != null ? data.accessoryCapacity()
                : actor instanceof WanderingCultivatorEntity ? 8 : 0;
    }

    private static ItemStack slot(LivingEntity actor, int i) {
        CultivationData data = CompanionActors.data(actor);
        // The cast is only reached for actors without data that passed a capacity check, and
        // capacity is 0 for anything but a WanderingCultivatorEntity.
        return data != null ? data.getAccessorySlot(i)
                : ((WanderingCultivatorEntity) actor).getCultivationAccessorySlot(i);
    }

    public static void refuse(ServerPlayer giver, LivingEntity actor, String reason) {
        Component line = Component.m_237115_("companion.knot." + reason);
        // The refusal goes to the action bar, while a wandering NPC also gets an overhead bubble
        // and a maid gets a companion notice.
        giver.m_5661_(line, true);
        if (actor instanceof WanderingCultivatorEntity npc) {
            npc.forceSectOverheadBubble(328);
        } else if (MaidCultivationAccess.provider() != null) {
            MaidCultivationAccess.provider().companionNotice(actor, line);
        }
    }

    public static boolean giveKnot(ServerPlayer giver, LivingEntity actor, ItemStack source) {
        String issue = issue(giver, actor, source);
        if (!issue.isEmpty()) {
            refuse(giver, actor, issue);
            return false;
        }
        // Checked after issue, so a dead actor, a different level or a squared distance over 100
        // (10 blocks) fails silently with no refusal message.
        if (!actor.m_6084_() || actor.m_9236_() != giver.m_9236_() || giver.m_20280_(actor) > 100.0) {
            return false;
        }
        // First empty accessory slot; falls back to slot 0 and returns its previous item.
        int selected = 0;
        for (int i = 0; i < capacity(actor); i++) {
            if (slot(actor, i).m_41619_()) {
                selected = i;
                break;
            }
        }
        // Copied before the slot is overwritten, so an occupied slot 0 can hand its old item back.
        ItemStack previous = slot(actor, selected).m_41777_();
        ItemStack gift = source.m_41777_();
        gift.m_41764_(1);
        CultivationData data = CompanionActors.data(actor);
        // Accessory index i is equipment slot 4 + i for both the data and the NPC setter.
        int absolute = 4 + selected;
        if (data != null) {
            data.setEquipmentSlotCopy(absolute, gift);
        } else if (!((WanderingCultivatorEntity) actor).trySetCultivationEquipmentSlot(absolute, gift)) {
            return false;
        }
        // The held stack shrinks only after the slot accepted the gift, so a failed NPC set keeps
        // the player's item.
        source.m_41774_(1);
        // The displaced item goes to the inventory, or is dropped at the player if it doesn't fit.
        if (!previous.m_41619_() && !giver.m_150109_().m_36054_(previous)) {
            giver.m_36176_(previous, false);
        }
        giver.m_150109_().m_6596_();
        giver.f_36096_.m_38946_();
        CompanionLedger.get(giver.f_8924_).change(actor, giver.m_20148_(), 1);
        CompanionSync.send(giver, actor, true);
        MaidCultivationAccess.sync(actor);
        return true;
    }

    /**
     * Returns a status key: "empty", "accepted", "refused", "menu" for actors that aren't an owned
     * maid, or "full".
     */
    public static String held(ServerPlayer giver, LivingEntity actor) {
        ItemStack source = giver.m_21205_();
        if (source.m_41619_()) {
            return "empty";
        }
        if (special(giver, actor, source)) {
            return giveKnot(giver, actor, source) ? "accepted" : "refused";
        }
        if (MaidCultivationAccess.find(actor) == null
                || !MaidCultivationAccess.validOwner(actor, giver)) {
            return "menu";
        }
        IItemHandler inv = MaidCultivationAccess.inventory(actor);
        ItemStack gift = source.m_41777_();
        gift.m_41764_(1);
        // A simulated insert runs first, and the real insert only happens if the whole single item
        // fits; the second check also catches a real insert that leaves a remainder.
        if (!ItemHandlerHelper.insertItemStacked(inv, gift.m_41777_(), true).m_41619_()) {
            return "full";
        }
        ItemStack remaining = ItemHandlerHelper.insertItemStacked(inv, gift.m_41777_(), false);
        if (!remaining.m_41619_()) {
            return "full";
        }
        source.m_41774_(1);
        giver.m_150109_().m_6596_();
        giver.f_36096_.m_38946_();
        CherishedGifts.refresh(actor);
        CompanionIntimacy.Outlook outlook = CompanionIntimacy.gift(giver, actor, gift);
        Component favor = CompanionGiftText.chat(CompanionActors.name(actor), outlook,
                giver.f_8924_.m_129783_().m_46467_());
        if (favor != null) {
            // Sent as a chat line rather than on the action bar.
            giver.m_5661_(favor, false);
        }
        CompanionSync.send(giver, actor, true);
        MaidCultivationAccess.sync(actor);
        return "accepted";
    }
}
