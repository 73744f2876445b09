/*
 * Keeps a per-maid record of the items spent toward the next breakthrough. It lives in a compound
 * under KEY inside the state's progress data. record merges each use into the Current list, with
 * one row per kind and item. close snapshots Current into a History outcome and can then start a
 * fresh cycle. Every accessor goes through root, which creates the compound on first access, so
 * callers never need to check that it exists.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class MaidBreakthroughLedger {
    public static final String KEY = "BreakthroughLedger";

    /**
     * Upper bound on distinct Current rows; merging into an existing row never counts against it,
     * and only a new row can evict the oldest one.
     */
    public static final int MAX_CURRENT = 64;

    /**
     * close keeps at most this many outcomes by dropping entries from the front, so History always
     * holds the most recent closes.
     */
    public static final int MAX_HISTORY = 16;

    public enum Kind {
        CHANCE,
        CHANCE_ROUTE,
        ROUTE,
        TICKET,
        TALISMAN,
        ADMISSION,
        ENDLESS;

        /**
         * Lower-case constant name stored in each row's Kind and compared when merging, e.g.
         * CHANCE_ROUTE gives "chance_route"; renaming a constant changes the stored string, so
         * older rows would no longer merge.
         */
        public String id() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    private MaidBreakthroughLedger() {
    }

    /**
     * Creates an empty compound under KEY when none is present, then returns the stored one, so
     * writes made through it land in the progress state.
     */
    static CompoundTag root(MaidCultivationState state) {
        if (!state.progressState().m_128425_(KEY, 10)) {
            state.progressState().m_128365_(KEY, new CompoundTag());
        }

        return state.progressState().m_128469_(KEY);
    }

    public static ListTag current(MaidCultivationState state) {
        return root(state).m_128437_("Current", 10);
    }

    public static ListTag history(MaidCultivationState state) {
        return root(state).m_128437_("History", 10);
    }

    /**
     * Number of closes that cleared Current; it reads as zero before the first such close.
     */
    public static int cycle(MaidCultivationState state) {
        return root(state).m_128451_("Cycle");
    }

    public static boolean ownerRouteChosen(MaidCultivationState state) {
        return root(state).m_128471_("OwnerRouteChosen");
    }

    public static void ownerRouteChosen(MaidCultivationState state, boolean chosen) {
        root(state).m_128379_("OwnerRouteChosen", chosen);
    }

    public static String lastDecision(MaidCultivationState state) {
        return root(state).m_128461_("LastDecision");
    }

    public static void lastDecision(MaidCultivationState state, String text) {
        // Null is stored as an empty string, and longer text keeps only its first 160 characters.
        root(state).m_128359_("LastDecision", text == null ? "" : text.length() > 160 ? text.substring(0, 160) : text);
    }

    public static void record(
            LivingEntity maid,
            MaidCultivationState state,
            ItemStack stack,
            long count,
            Kind kind
    ) {
        // Empty or null stacks, non-positive counts and a null kind are ignored without touching
        // the ledger.
        if (stack != null && !stack.m_41619_() && count > 0L && kind != null) {
            CultivationData d = state.data();
            CompoundTag root = root(state);
            ListTag current = root.m_128437_("Current", 10);
            // The copy is set to a count of one so the stored Item describes only the item, while
            // the amount lives in Count.
            ItemStack one = stack.m_41777_();
            one.m_41764_(1);

            // Linear search for the first row with the same kind and a matching single item; a
            // match only grows Count and refreshes At.
            for (int i = 0; i < current.size(); i++) {
                CompoundTag row = current.m_128728_(i);
                if (row.m_128461_("Kind").equals(kind.id())
                        && ItemStack.m_150942_(ItemStack.m_41712_(row.m_128469_("Item")), one)) {
                    // saturating add so the count never overflows
                    row.m_128356_("Count", Math.min(Long.MAX_VALUE - count, row.m_128454_("Count")) + count);
                    row.m_128356_("At", maid.m_9236_().m_46467_());
                    // The list is stored back so the change is kept even when the fetched list was
                    // not the one held by root.
                    root.m_128365_("Current", current);
                    return;
                }
            }

            // When the list is full, the oldest row at index 0 is dropped before appending,
            // keeping the size at MAX_CURRENT.
            if (current.size() >= MAX_CURRENT) {
                current.remove(0);
            }

            CompoundTag row = new CompoundTag();
            row.m_128365_("Item", one.m_41739_(new CompoundTag()));
            row.m_128356_("Count", count);
            row.m_128359_("Kind", kind.id());
            row.m_128356_("At", maid.m_9236_().m_46467_());
            // Realm, stage and layer are captured only when the row is created; later merges leave
            // them unchanged.
            row.m_128405_("Realm", d.getRealm().ordinal());
            row.m_128405_("Stage", d.getSubStage().ordinal());
            row.m_128356_("Layer", d.getQiLayer());
            current.add(row);
            root.m_128365_("Current", current);
        }
    }

    public static void close(
            LivingEntity maid,
            MaidCultivationState state,
            String result,
            String route,
            double chance,
            boolean clearCurrent,
            int realm,
            int stage,
            long layer
    ) {
        CompoundTag root = root(state);
        CompoundTag outcome = new CompoundTag();
        outcome.m_128359_("Result", result == null ? "" : result);
        outcome.m_128405_("Realm", realm);
        outcome.m_128405_("Stage", stage);
        outcome.m_128356_("Layer", layer);
        outcome.m_128359_("Route", route == null ? "" : route);
        outcome.m_128347_("Chance", chance);
        outcome.m_128356_("At", maid.m_9236_().m_46467_());
        // Used is a copy of Current taken before any clearing below, so the outcome keeps its own
        // list.
        outcome.m_128365_("Used", root.m_128437_("Current", 10).m_6426_());
        ListTag history = root.m_128437_("History", 10);
        history.add(outcome);

        while (history.size() > MAX_HISTORY) {
            history.remove(0);
        }

        root.m_128365_("History", history);
        // Only a clearing close starts a new cycle: Current is emptied, Cycle goes up by one and
        // the owner's route choice is reset.
        if (clearCurrent) {
            root.m_128365_("Current", new ListTag());
            root.m_128405_("Cycle", root.m_128451_("Cycle") + 1);
            root.m_128379_("OwnerRouteChosen", false);
        }
    }

}
