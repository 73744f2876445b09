/*
 * Turns a learned technique, spell or custom spell into a book item by charging current Qi and
 * using up one carried book. quote works out the output and cost, then applies its denial checks
 * in a fixed order, so the first failing check names the refusal. plan simulates the 36 main
 * inventory slots without changing them, and create re-quotes, re-plans, spends Qi, writes the
 * planned slots back and syncs the client.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Server authority for spending current Qi, applying the planned inventory change, and returning precise
 * material/Qi/capacity denials.
 */
public final class BookCondensation {
    private BookCondensation() {
    }

    /**
     * Qi cost by grade rank; out-of-range ranks are clamped to the first or last entry.
     */
    private static final long[] COSTS = {10, 30, 80, 200, 500, 1_000, 2_000, 4_000};

    /**
     * A null refusal means the condensation may proceed; book is the stack that would be produced.
     */
    public record Quote(ItemStack book, long cost, Component refusal) {
        public boolean allowed() {
            return refusal == null;
        }
    }

    private static Component reason(String key) {
        return Component.m_237115_("book_condensation.teldavo_cultivation." + key);
    }

    /**
     * Built-in techniques and spells are priced by grade rank. An id that names no built-in spell
     * may match a custom spell, which is fixed at rank 3 and so costs 200. A built-in spell the
     * player lacks yields nothing and is never looked up as a custom spell.
     */
    public static Quote quote(Player player, CultivationData data, boolean technique, String id) {
        ItemStack output = ItemStack.f_41583_;
        int rank = 0;
        if (data != null && id != null) {
            if (technique) {
                Technique value = Technique.byId(id);
                if (value != null && data.getLearnedTechniques().contains(id)) {
                    Item item = ModItems.techniqueBookItem(value);
                    if (item != null) {
                        output = new ItemStack(item);
                    }
                    rank = value.grade().rank();
                }
            } else {
                Spell spell = Spell.byId(id);
                if (spell != null && data.hasSpell(spell)) {
                    Item item = ModItems.spellBookItem(spell);
                    if (item != null) {
                        output = new ItemStack(item);
                    }
                    rank = spell.grade().rank();
                } else if (spell == null) {
                    CustomSpellDefinition custom = data.findCustomSpell(id).orElse(null);
                    if (custom != null) {
                        output = CustomSpellBookItem.create(custom, player.m_7755_().getString());
                        rank = 3;
                    }
                }
            }
        }
        // Rank 3 costs 200 and any rank of 7 or above costs 4000.
        long cost = COSTS[Math.min(COSTS.length - 1, Math.max(0, rank))];
        Component refusal = null;
        // Null data or id leaves the output empty, so "unavailable" fires before any data field is
        // read.
        if (output.m_41619_()) {
            refusal = reason("unavailable");
        } else if (!player.m_6084_() || player.m_5833_() || data.isSoulState()) {
            refusal = reason("body_required");
        } else if (rank >= 4 && !ImmortalForce.holds(data)) {
            refusal = reason("immortal_required");
        } else if (bookSlot(player) < 0) {
            refusal = reason("missing_book");
        } else if (data.getCurrentQi() < cost) {
            refusal = reason("missing_energy");
        } else if (plan(player, output) == null) {
            refusal = reason("full");
        }
        return new Quote(output, cost, refusal);
    }

    private static int bookSlot(Player player) {
        // Returns the first of slots 0 to 35 holding the Items.f_42517_ item, or -1.
        for (int i = 0; i < 36; i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(Items.f_42517_)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the full 36-slot layout after the change, or null when there is no book or no room.
     * Untouched slots keep the inventory's own stack objects.
     */
    private static List<ItemStack> plan(Player player, ItemStack output) {
        int book = bookSlot(player);
        if (book < 0) {
            return null;
        }
        List<ItemStack> slots = new ArrayList<>(36);
        for (int i = 0; i < 36; i++) {
            slots.add(player.m_150109_().m_8020_(i));
        }
        // Shrink a copy, because quote calls plan only as a test and the real book stack must stay
        // intact.
        slots.set(book, slots.get(book).m_41777_());
        slots.get(book).m_41774_(1);
        // First try to add one to a partly filled stack that matches the output under
        // ItemStack.m_150942_.
        for (int i = 0; i < 36; i++) {
            ItemStack slot = slots.get(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, output) && slot.m_41613_() < slot.m_41741_()) {
                slot = slot.m_41777_();
                slot.m_41769_(1);
                slots.set(i, slot);
                return slots;
            }
        }
        // Otherwise use the first empty slot, which may be the book slot emptied when its last
        // book was used.
        for (int i = 0; i < 36; i++) {
            if (slots.get(i).m_41619_()) {
                slots.set(i, output.m_41777_());
                return slots;
            }
        }
        return null;
    }

    /**
     * The client's request is never trusted: the quote is rebuilt here on the server before
     * anything is spent.
     */
    public static boolean create(ServerPlayer player, boolean technique, String id) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        Quote quote = quote(player, data, technique, id);
        if (!quote.allowed()) {
            player.m_5661_(quote.refusal(), true);
            return false;
        }
        List<ItemStack> next = plan(player, quote.book());
        // Qi is consumed only after a plan exists, and a failed consumeQi returns before any slot
        // is written, so nothing changes.
        if (next == null || !data.consumeQi(quote.cost())) {
            return false;
        }
        for (int i = 0; i < 36; i++) {
            player.m_150109_().m_6836_(i, next.get(i));
        }
        // These calls refresh the changed inventory, then sync the capability so the client sees
        // the lowered Qi.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_(
                "book_condensation.teldavo_cultivation.created", quote.book().m_41786_()), true);
        return true;
    }
}
