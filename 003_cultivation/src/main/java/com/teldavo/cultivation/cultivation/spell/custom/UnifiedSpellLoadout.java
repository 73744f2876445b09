/*
 * Reads and edits spell-wheel slots, where each slot stores both an ordinary spell id and a custom
 * spell id in CultivationData. Reading prefers a custom binding that still matches a learned
 * custom spell. It falls back to the ordinary id only if the player still has that spell and it is
 * not an escape technique; otherwise it reports an empty Entry, so stale ids never appear. setSlot
 * applies the same gates and clears the other id whenever it writes one. Overloads without a page
 * use the data's current wheel page.
 */
package com.teldavo.cultivation.cultivation.spell.custom;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.ArrayList;
import java.util.List;

/** 统一法术轮盘的纯决策层：按 slot 现场解析当前绑定。 */
public final class UnifiedSpellLoadout {
    private UnifiedSpellLoadout() {}
    public enum Kind { EMPTY, ORDINARY, CUSTOM }
    public enum MutationResult { CHANGED, UNCHANGED, INVALID_SLOT, UNKNOWN_SPELL }

    /** 同时拥有类型、稳定身份与运行时法术定义。 */
    public record Entry(Kind kind, String id, Spell ordinary, CustomSpellDefinition custom) {
        /**
         * Rejects entries whose contents contradict the kind. EMPTY must have an empty id and no
         * spells. ORDINARY or CUSTOM must carry only its own spell, with an id equal to that
         * spell's id. For example, Kind.CUSTOM given an ordinary Spell throws.
         */
        public Entry {
            if (kind == null || id == null)
                throw new IllegalArgumentException("Unified spell entry is incomplete");
            if (kind == Kind.EMPTY && (!id.isEmpty() || ordinary != null || custom != null)
                    || kind == Kind.ORDINARY && (ordinary == null || custom != null || !id.equals(ordinary.id()))
                    || kind == Kind.CUSTOM && (custom == null || ordinary != null || !id.equals(custom.id())))
                throw new IllegalArgumentException("Unified spell entry payload does not match kind");
        }
        public static Entry empty() { return new Entry(Kind.EMPTY, "", null, null); }
        public static Entry ordinary(Spell spell) { return new Entry(Kind.ORDINARY, spell.id(), spell, null); }
        public static Entry custom(CustomSpellDefinition spell) {
            return new Entry(Kind.CUSTOM, spell.id(), null, spell);
        }
        public boolean isEmpty() { return kind == Kind.EMPTY; }
    }

    public static Entry resolve(CultivationData data, int slot) {
        return data == null ? Entry.empty() : resolve(data, data.getSpellWheelPage(), slot);
    }

    public static Entry resolve(CultivationData data, int page, int slot) {
        // An invalid page or slot reads as empty instead of throwing.
        if (data == null || !data.isValidSpellWheelSlot(page, slot)) return Entry.empty();
        String customId = data.getEquippedCustomSpellAt(page, slot);
        // If the stored custom id matches no learned custom spell, the lookup yields nothing and
        // the ordinary id is tried next.
        CustomSpellDefinition custom = data.findCustomSpell(customId).orElse(null);
        if (custom != null) return Entry.custom(custom);
        Spell ordinary = Spell.byId(data.getEquippedSpellAt(page, slot));
        // This gate matches the one in setSlot, so a spell that was forgotten or is an escape
        // technique reads as empty even if its id is still stored.
        if (ordinary != null && !ordinary.isEscapeTechnique() && data.hasSpell(ordinary))
            return Entry.ordinary(ordinary);
        return Entry.empty();
    }

    public static Entry selected(CultivationData data) {
        return data == null ? Entry.empty() : resolve(data, data.getSelectedSpellSlot());
    }

    /** 可装备池始终是完整已学列表，不做任何筛选。 */
    public static List<Entry> learned(CultivationData data) {
        // Ordinary spells come first in Spell.values() order, then custom spells in
        // getCustomSpells order; List.copyOf makes the result unmodifiable.
        if (data == null) return List.of();
        List<Entry> result = new ArrayList<>();
        for (Spell spell : Spell.values()) if (data.hasSpell(spell)) result.add(Entry.ordinary(spell));
        for (CustomSpellDefinition spell : data.getCustomSpells()) result.add(Entry.custom(spell));
        return List.copyOf(result);
    }

    public static MutationResult setSlot(CultivationData data, int slot, String identity) {
        // With null data there is no page to read, so this reports INVALID_SLOT.
        return data == null ? MutationResult.INVALID_SLOT
                : setSlot(data, data.getSpellWheelPage(), slot, identity);
    }

    public static MutationResult setSlot(CultivationData data, int page, int slot, String identity) {
        if (data == null || !data.isValidSpellWheelSlot(page, slot)) return MutationResult.INVALID_SLOT;
        String normalized = identity == null ? "" : identity;
        String oldOrdinary = data.getEquippedSpellAt(page, slot);
        String oldCustom = data.getEquippedCustomSpellAt(page, slot);
        // An empty identity clears both ids and lets CultivationData collapse the emptied slot; it
        // is UNCHANGED only when both ids were already empty.
        if (normalized.isEmpty()) {
            if (oldOrdinary.isEmpty() && oldCustom.isEmpty()) return MutationResult.UNCHANGED;
            data.trySetEquippedSpellAt(page, slot, "");
            data.trySetEquippedCustomSpellAt(page, slot, "");
            data.collapseEmptySpellWheelSlot(page, slot);
            return MutationResult.CHANGED;
        }
        // The identity is tried as an ordinary spell id first, so an id that matches both kinds
        // binds the ordinary spell.
        Spell ordinary = Spell.byId(normalized);
        if (ordinary != null) {
            // 与 resolve 使用同样门禁；非法身份不能进入轮盘。
            if (ordinary.isEscapeTechnique() || !data.hasSpell(ordinary))
                return MutationResult.UNKNOWN_SPELL;
            // A leftover custom id would override the ordinary one in resolve, so the result is
            // UNCHANGED only when no custom id is bound.
            if (normalized.equals(oldOrdinary) && oldCustom.isEmpty()) return MutationResult.UNCHANGED;
            // The custom id is cleared so that resolve, which checks custom first, will show the
            // new ordinary spell.
            data.trySetEquippedCustomSpellAt(page, slot, "");
            data.trySetEquippedSpellAt(page, slot, normalized);
            return MutationResult.CHANGED;
        }
        CustomSpellDefinition custom = data.findCustomSpell(normalized).orElse(null);
        if (custom == null) return MutationResult.UNKNOWN_SPELL;
        // For example, a slot holding ordinary id "a" with a custom identity gives CHANGED: "a" is
        // cleared and the custom id is stored.
        if (normalized.equals(oldCustom) && oldOrdinary.isEmpty()) return MutationResult.UNCHANGED;
        data.trySetEquippedSpellAt(page, slot, "");
        data.trySetEquippedCustomSpellAt(page, slot, normalized);
        return MutationResult.CHANGED;
    }

    /** 在目标页内插入槽位。 */
    public static CultivationData.SpellWheelInsertResult insertSlot(
            CultivationData data, int page, int index, String identity, int sourceSlot) {
        // Only the page is checked here; index and sourceSlot are validated by
        // insertSpellWheelSlot, and a null identity is passed on as an empty string.
        if (data == null || !CultivationData.isValidSpellWheelPage(page))
            return CultivationData.SpellWheelInsertResult.INVALID_PAGE;
        return data.insertSpellWheelSlot(page, index, identity == null ? "" : identity, sourceSlot);
    }
}
