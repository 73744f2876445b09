/*
 * Presents each spell wheel slot as one Entry, although CultivationData stores two ids per slot:
 * an ordinary spell id and a custom spell id. resolve reads a slot and prefers a custom definition
 * the player still has, then falls back to a learned ordinary spell. setSlot writes a slot and
 * clears the other id whenever it sets one. Slots run 0 to 7 on any page CultivationData accepts,
 * and the overloads without a page use the page the wheel currently shows.
 */
package com.teldavo.cultivation.cultivation.spell.custom;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.ArrayList;
import java.util.List;

public final class UnifiedSpellLoadout {
    private UnifiedSpellLoadout() {
    }

    public enum Kind {
        EMPTY,
        ORDINARY,
        CUSTOM
    }

    public enum MutationResult {
        CHANGED,
        UNCHANGED,
        INVALID_SLOT,
        UNKNOWN_SPELL
    }

    public record Entry(
            Kind kind,
            String id,
            Spell ordinary,
            CustomSpellDefinition custom
    ) {
        /**
         * Rejects an entry whose payload disagrees with its kind. EMPTY needs an empty id and no
         * payload. ORDINARY and CUSTOM need exactly their own payload, with an id equal to that
         * payload's id. For example, Entry(ORDINARY, "a", spell whose id is "b", null) throws.
         */
        public Entry {
            if (kind == null || id == null) {
                throw new IllegalArgumentException("Unified spell entry is incomplete");
            }
            if (kind == Kind.EMPTY && (!id.isEmpty() || ordinary != null || custom != null)
                    || kind == Kind.ORDINARY && (ordinary == null || custom != null || !id.equals(ordinary.id()))
                    || kind == Kind.CUSTOM && (custom == null || ordinary != null || !id.equals(custom.id()))) {
                throw new IllegalArgumentException("Unified spell entry payload does not match kind");
            }
        }

        public static Entry empty() {
            return new Entry(Kind.EMPTY, "", null, null);
        }

        public static Entry ordinary(Spell spell) {
            return new Entry(Kind.ORDINARY, spell.id(), spell, null);
        }

        public static Entry custom(CustomSpellDefinition definition) {
            return new Entry(Kind.CUSTOM, definition.id(), null, definition);
        }

        public boolean isEmpty() {
            return kind == Kind.EMPTY;
        }
    }

    public static Entry resolve(CultivationData data, int slot) {
        return data == null ? Entry.empty() : resolve(
                data, data.getSpellWheelPage(), slot);
    }

    /**
     * A bad page or slot gives EMPTY rather than an exception. An id that no longer names a known
     * custom definition, or that names an escape technique or an unlearned spell, also gives
     * EMPTY, so stale saved ids never reach callers.
     */
    public static Entry resolve(CultivationData data, int page, int slot) {
        if (data == null || !CultivationData.isValidSpellWheelPage(page)
                || slot < 0 || slot >= 8) {
            return Entry.empty();
        }
        String customId = data.getEquippedCustomSpellAt(page, slot);
        // An empty or unknown custom id yields an empty Optional, so the lookup falls through to
        // the ordinary id.
        CustomSpellDefinition custom = data.findCustomSpell(customId).orElse(null);
        if (custom != null) {
            return Entry.custom(custom);
        }
        Spell ordinary = Spell.byId(data.getEquippedSpellAt(page, slot));
        if (ordinary != null && !ordinary.isEscapeTechnique() && data.hasSpell(ordinary)) {
            return Entry.ordinary(ordinary);
        }
        return Entry.empty();
    }

    public static Entry selected(CultivationData data) {
        return data == null ? Entry.empty() : resolve(data, data.getSelectedSpellSlot());
    }

    /**
     * Lists learned ordinary spells in Spell.values() order, followed by custom spells in the
     * order CultivationData returns them. The result is an unmodifiable copy.
     */
    public static List<Entry> learned(CultivationData data) {
        if (data == null) {
            return List.of();
        }
        List<Entry> result = new ArrayList<>();
        for (Spell spell : Spell.values()) {
            if (data.hasSpell(spell)) {
                result.add(Entry.ordinary(spell));
            }
        }
        for (CustomSpellDefinition definition : data.getCustomSpells()) {
            result.add(Entry.custom(definition));
        }
        return List.copyOf(result);
    }

    /**
     * With no data there is no slot to address, so the result is INVALID_SLOT.
     */
    public static MutationResult setSlot(CultivationData data, int slot, String identity) {
        return data == null ? MutationResult.INVALID_SLOT : setSlot(
                data, data.getSpellWheelPage(), slot, identity);
    }

    /**
     * A null or empty identity clears the slot. Any other identity is tried first as an ordinary
     * spell id and then as a custom spell id. UNCHANGED is returned only when the slot already
     * holds exactly the requested state.
     */
    public static MutationResult setSlot(
            CultivationData data,
            int page,
            int slot,
            String identity
    ) {
        if (data == null || !CultivationData.isValidSpellWheelPage(page)
                || slot < 0 || slot >= 8) {
            return MutationResult.INVALID_SLOT;
        }
        String normalized = identity == null ? "" : identity;
        String oldOrdinary = data.getEquippedSpellAt(page, slot);
        String oldCustom = data.getEquippedCustomSpellAt(page, slot);
        if (normalized.isEmpty()) {
            if (oldOrdinary.isEmpty() && oldCustom.isEmpty()) {
                return MutationResult.UNCHANGED;
            }
            data.trySetEquippedSpellAt(page, slot, "");
            data.trySetEquippedCustomSpellAt(page, slot, "");
            return MutationResult.CHANGED;
        }

        // An identity that matches an ordinary spell id is never looked up as a custom spell, even
        // if that ordinary spell is rejected below.
        Spell ordinary = Spell.byId(normalized);
        if (ordinary != null) {
            if (ordinary.isEscapeTechnique() || !data.hasSpell(ordinary)) {
                return MutationResult.UNKNOWN_SPELL;
            }
            // Example: old ordinary "x", old custom "c", request "x" gives CHANGED, because "c"
            // must still be cleared.
            if (normalized.equals(oldOrdinary) && oldCustom.isEmpty()) {
                return MutationResult.UNCHANGED;
            }
            // The custom id has to go, since resolve prefers it and would otherwise keep showing
            // the custom spell.
            data.trySetEquippedCustomSpellAt(page, slot, "");
            data.trySetEquippedSpellAt(page, slot, normalized);
            return MutationResult.CHANGED;
        }

        CustomSpellDefinition custom =
                data.findCustomSpell(normalized).orElse(null);
        if (custom == null) {
            return MutationResult.UNKNOWN_SPELL;
        }
        if (normalized.equals(oldCustom) && oldOrdinary.isEmpty()) {
            return MutationResult.UNCHANGED;
        }
        // Clearing the ordinary id leaves the slot holding only the custom id it now names.
        data.trySetEquippedSpellAt(page, slot, "");
        data.trySetEquippedCustomSpellAt(page, slot, normalized);
        return MutationResult.CHANGED;
    }
}
