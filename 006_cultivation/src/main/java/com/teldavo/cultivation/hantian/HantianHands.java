/*
 * Takes items out of a Hantian user's hands into its pack while the technique is active and puts
 * them back afterwards. Receipts called tickets, one per hand, are kept in a compound under KEY in
 * the entity's persistent data. A ticket records either the pack slot, item id and optional
 * artifact UUID, or the whole stack saved as Overflow when no slot was free. Food and drink are
 * never stowed and block restoration while held, and on death only overflow items are returned to
 * the hands.
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.GrowingNpcInventory;
import com.teldavo.cultivation.tianji.TianjiCatalog;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

/** Stows held items in the actor's pack while Hantian is active and restores them afterwards. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class HantianHands {

    private static final String KEY = "HantianStowedHands";

    private HantianHands() {
    }

    public static boolean consumable(ItemStack stack) {
        return stack.m_41780_() == UseAnim.EAT || stack.m_41780_() == UseAnim.DRINK;
    }

    static boolean hasStowed(Mob actor) {
        return actor.getPersistentData().m_128441_(KEY);
    }

    /**
     * Wandering cultivators use their own container, and every other actor goes through the maid
     * compatibility inventory.
     */
    private static IItemHandler pack(Mob actor) {
        return actor instanceof WanderingCultivatorEntity npc
                ? new InvWrapper(npc.m_35311_())
                : MaidCultivationAccess.inventory(actor);
    }

    /**
     * Call with active true to stow and false to restore. Inactive calls with no tickets, and
     * active calls with both hands empty, return before touching the data.
     */
    static void update(Mob actor, boolean active) {
        CompoundTag data = actor.getPersistentData();
        if (!active && !data.m_128441_(KEY)) {
            return;
        }
        if (active && actor.m_21205_().m_41619_() && actor.m_21206_().m_41619_()) {
            return;
        }
        CompoundTag tickets = data.m_128469_(KEY);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = actor.m_21120_(hand);
            if (active) {
                if (!held.m_41619_() && !consumable(held)) {
                    stow(actor, hand, held, tickets);
                }
            } else if (tickets.m_128441_(hand.name())) {
                restore(actor, hand, tickets, false);
            }
        }
        // The key is dropped once no tickets remain, so hasStowed reports only unfinished stows.
        if (tickets.m_128456_()) {
            data.m_128473_(KEY);
        } else {
            data.m_128365_(KEY, tickets);
        }
    }

    /**
     * Returns the first empty slot that would take the whole stack, tested with a simulated
     * insert. A growing NPC inventory instead gets one more slot, whose index is the old size.
     * Otherwise the result is -1.
     */
    private static int emptySlot(Mob actor, IItemHandler bag, ItemStack stack) {
        for (int i = 0; i < bag.getSlots(); i++) {
            if (bag.getStackInSlot(i).m_41619_() && bag.insertItem(i, stack, true).m_41619_()) {
                return i;
            }
        }
        if (actor instanceof WanderingCultivatorEntity npc
                && npc.m_35311_() instanceof GrowingNpcInventory growing) {
            int i = growing.m_6643_();
            growing.ensureCapacity(i + 1);
            return i;
        }
        return -1;
    }

    private static void stow(Mob actor, InteractionHand hand, ItemStack held, CompoundTag tickets) {
        IItemHandler bag = pack(actor);
        // The artifact id is taken before inserting, so the ticket can find this exact item even
        // if it has moved to another pack slot.
        UUID identity = TianjiCatalog.ensureArtifactId(held);
        int slot = emptySlot(actor, bag, held);
        CompoundTag ticket = new CompoundTag();
        if (slot >= 0) {
            ItemStack leftover = bag.insertItem(slot, held, false);
            actor.m_21008_(hand, leftover);
            // If part of the stack did not fit, the rest stays in the hand and no ticket is
            // written for it.
            if (!leftover.m_41619_()) {
                return;
            }
            ticket.m_128405_("Slot", slot);
            ticket.m_128359_("Item", ForgeRegistries.ITEMS.getKey(held.m_41720_()).toString());
            if (identity != null) {
                ticket.m_128362_("Artifact", identity);
            }
        } else {
            CompoundTag original = tickets.m_128469_(hand.name());
            // A hand already holding an Overflow ticket does not overwrite it. The new item is
            // dropped into the world, so the first saved stack is still what comes back.
            if (original.m_128441_("Overflow")) {
                actor.m_21008_(hand, ItemStack.f_41583_);
                actor.m_19983_(held);
                return;
            }
            ticket.m_128365_("Overflow", held.m_41739_(new CompoundTag()));
            actor.m_21008_(hand, ItemStack.f_41583_);
        }
        // An existing slot ticket is kept over a new one, so the hand returns to what it held
        // first. Overflow tickets always replace it.
        if (!tickets.m_128441_(hand.name()) || ticket.m_128441_("Overflow")) {
            tickets.m_128365_(hand.name(), ticket);
        }
    }

    /**
     * The dying flag lets food or drink in the hand be displaced, which otherwise postpones
     * restoration and keeps the ticket.
     */
    private static void restore(Mob actor, InteractionHand hand, CompoundTag tickets, boolean dying) {
        CompoundTag ticket = tickets.m_128469_(hand.name());
        ItemStack held = actor.m_21120_(hand);
        if (!held.m_41619_() && !dying && consumable(held))
            return;

        if (ticket.m_128441_("Overflow")) {
            if (!held.m_41619_()) {
                // Whatever now fills the hand goes into the pack before the overflow stack is put
                // back, and anything that does not fit is dropped.
                ItemStack rest = ItemHandlerHelper.insertItemStacked(pack(actor), held, false);
                if (!rest.m_41619_())
                    actor.m_19983_(rest);
            }
            actor.m_21008_(hand, ItemStack.m_41712_(ticket.m_128469_("Overflow")));
        } else if (held.m_41619_()) {
            IItemHandler bag = pack(actor);
            int i = ticket.m_128451_("Slot");
            // With an artifact id, the saved slot is ignored and the pack is searched for the
            // matching TianjiArtifact tag. If none matches, the index ends equal to the slot count
            // and the range check below skips the restore.
            if (ticket.m_128403_("Artifact")) {
                UUID id = ticket.m_128342_("Artifact");
                for (i = 0; i < bag.getSlots(); i++) {
                    CompoundTag tag = bag.getStackInSlot(i).m_41783_();
                    if (tag != null && tag.m_128403_("TianjiArtifact") && id.equals(tag.m_128342_("TianjiArtifact"))) {
                        break;
                    }
                }
            }
            if (i >= 0 && i < bag.getSlots()) {
                ItemStack stored = bag.getStackInSlot(i);
                // The item id is checked so that a different item now in that slot is not taken.
                if (!stored.m_41619_()
                        && ticket.m_128461_("Item").equals(ForgeRegistries.ITEMS.getKey(stored.m_41720_()).toString())) {
                    actor.m_21008_(hand, bag.extractItem(i, stored.m_41613_(), false));
                }
            }
        }
        // The ticket is removed even when nothing could be restored, so each ticket is used at
        // most once.
        tickets.m_128473_(hand.name());
    }

    /**
     * Runs at highest priority so overflow items are back in the hands before other death handlers
     * run. Slot tickets are left, because those items are already in the pack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob actor) || actor.m_9236_().f_46443_ || !hasStowed(actor))
            return;
        CompoundTag tickets = actor.getPersistentData().m_128469_(KEY);
        for (InteractionHand hand : InteractionHand.values()) {
            if (tickets.m_128469_(hand.name()).m_128441_("Overflow")) {
                restore(actor, hand, tickets, true);
            }
        }
        if (tickets.m_128456_())
            actor.getPersistentData().m_128473_(KEY);
    }
}
