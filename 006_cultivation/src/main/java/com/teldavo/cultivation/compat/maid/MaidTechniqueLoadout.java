/*
 * Places techniques into a Maid's technique slots, either on request or through an automatic
 * best-fit pass. eligible is the shared gate: the technique is learned, can be equipped now, and
 * is allowed by realm, spirit root and physique. place checks one placement and chooses between
 * placing and moving. manual and toggleManual handle player actions and lock the slots they touch.
 * update fills each unlocked slot with the highest-scoring eligible technique and never takes one
 * held in a locked slot.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/** Affinity-aware placement policy in Maid's technique-slot coordinate space. */
public final class MaidTechniqueLoadout {
    private MaidTechniqueLoadout() {
    }

    public static boolean eligible(MaidCultivationState state, Technique technique) {
        CultivationData data = state.data();
        return technique != null
                && data.getLearnedTechniques().contains(technique.id())
                && TechniqueLoadoutHelper.canEquipForCurrentState(data, technique)
                && SpiritRootBonusHelper.canLearnTechnique(
                        data.getRealm(), data.getSpiritRoot(), data.getPhysique(), technique);
    }

    public static boolean place(MaidCultivationState state, String technique, int targetSlot) {
        CultivationData data = state.data();
        Technique resolved = Technique.byId(technique);
        if (!eligible(state, resolved)
                || targetSlot < 0 || targetSlot >= data.humanTechniqueCapacity()) {
            return false;
        }

        int source = data.getEquippedTechniqueSlots().indexOf(technique);
        // Moving an equipped technique displaces whatever sits in the target slot, so the move is
        // refused if that occupant exists and is no longer eligible.
        if (source >= 0 && source != targetSlot) {
            Technique displaced = Technique.byId(data.getEquippedTechniqueSlots().get(targetSlot));
            if (displaced != null && !eligible(state, displaced)) {
                return false;
            }
        }
        // A technique not yet in any slot (source -1) is placed or replaces the occupant; one
        // already equipped is moved or swapped.
        CultivationData.TechniqueSlotAction action = source < 0
                ? CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE
                : CultivationData.TechniqueSlotAction.MOVE_OR_SWAP;
        // Only an APPLIED result counts as success; any other result is a refusal.
        return data.applyTechniqueSlotAction(action, source, targetSlot, technique)
                == CultivationData.TechniqueSlotActionResult.APPLIED;
    }

    /**
     * Applies a player-requested slot action: 0 places an unequipped technique,
     * 1 moves an equipped one, 2 unequips it. For moves and unequips
     * {@code technique} must be the technique bound to the source slot. On
     * success the touched slots are locked against automatic changes.
     */
    public static boolean manual(MaidCultivationState state, int action, int from, int to,
                                 String technique) {
        CultivationData data = state.data();
        boolean accepted;
        if (action == 0) {
            // Placing needs from to be -1 and the technique to be absent from every slot.
            accepted = from == -1 && !data.getEquippedTechniqueSlots().contains(technique)
                    && place(state, technique, to);
        } else if (action == 1) {
            // A move needs both slots in range and distinct, and the named technique must be the
            // one in the source slot.
            accepted = from >= 0 && from < data.humanTechniqueCapacity()
                    && to >= 0 && to < data.humanTechniqueCapacity() && from != to
                    && data.getEquippedTechniqueSlots().get(from).equals(technique)
                    && place(state, technique, to);
        } else if (action == 2) {
            // Unequipping accepts source slots 0 to 8, needs to to be -1 and rejects an empty
            // technique id.
            accepted = to == -1 && from >= 0 && from < 9
                    && data.getEquippedTechniqueSlots().get(from).equals(technique)
                    && !technique.isEmpty()
                    && data.applyTechniqueSlotAction(
                            CultivationData.TechniqueSlotAction.UNEQUIP, from, -1, technique)
                    == CultivationData.TechniqueSlotActionResult.APPLIED;
        } else {
            accepted = false;
        }
        if (accepted) {
            // Manual placement keeps its slots out of automatic loadout updates.
            lock(state, from);
            lock(state, to);
        }
        return accepted;
    }

    public static void toggleManual(MaidCultivationState state, String technique) {
        CultivationData data = state.data();
        int equipped = data.getEquippedTechniqueSlots().indexOf(technique);
        if (equipped >= 0) {
            // An equipped technique is toggled off by unequipping it from its current slot.
            manual(state, 2, equipped, -1, technique);
            return;
        }
        // Otherwise each empty slot is tried from the lowest, stopping at the first successful
        // placement; if none succeeds, nothing changes.
        for (int slot = 0; slot < data.humanTechniqueCapacity(); slot++) {
            if (data.getEquippedTechniqueSlots().get(slot).isEmpty()
                    && manual(state, 0, -1, slot, technique)) {
                return;
            }
        }
    }

    private static void lock(MaidCultivationState state, int slot) {
        // Only slots 0 to 8 can be locked, and a slot that is already locked stays locked because
        // the state offers only a toggle.
        if (slot >= 0 && slot < 9
                && !state.techniqueLocked(slot)) {
            state.toggleTechniqueLock(slot);
        }
    }

    private static double score(MaidCultivationState state, Technique technique) {
        if (!eligible(state, technique)) {
            return -1.0D;
        }
        // The Wine Fox lineage favours fire and the Snow Fox lineage favours ice; other lineages
        // get no affinity bonus.
        QiElement affinity = state.lineage() == MaidCultivationState.Lineage.WINE_FOX
                ? QiElement.FIRE
                : state.lineage() == MaidCultivationState.Lineage.SNOW_FOX
                ? QiElement.ICE : null;
        // Grade rank counts 1000 per rank; a matching affinity adds 100 and the absorb multiplier
        // adds between 0 and 50. A one-step rank difference therefore outweighs the at most 150
        // from the other two terms. Example: rank 3, matching affinity and qiAbsorbMult 0.5 score
        // 3000 + 100 + 0.5 = 3100.5.
        return technique.grade(state.data()).rank() * 1000.0D
                + (affinity != null && technique.primaryElement() == affinity ? 100 : 0)
                + Math.min(50.0D, Math.max(0.0D,
                technique.bonus(state.data()).qiAbsorbMult));
    }

    public static boolean update(MaidCultivationState state) {
        if (!state.autoTechniques()) {
            return false;
        }
        CultivationData data = state.data();
        HashSet<String> reserved = new HashSet<>();
        // Techniques in locked slots are reserved, so the automatic pass never moves them or
        // places them in a second slot.
        for (int slot = 0; slot < 9; slot++) {
            if (state.techniqueLocked(slot)) {
                reserved.add(data.getEquippedTechniqueSlots().get(slot));
            }
        }
        // Unknown ids map to null and eligible drops them. Sorting by id fixes the order, and a
        // replacement needs a strictly higher score, so on a tie the earliest id wins each run.
        List<Technique> candidates = data.getLearnedTechniques().stream()
                .map(Technique::byId)
                .filter(technique -> eligible(state, technique))
                .sorted(Comparator.comparing(Technique::id))
                .toList();
        boolean changed = false;
        for (int slot = 0; slot < data.humanTechniqueCapacity(); slot++) {
            if (state.techniqueLocked(slot)) {
                continue;
            }
            Technique current = Technique.byId(data.getEquippedTechniqueSlots().get(slot));
            // The current technique is the baseline only if it is still eligible and not already
            // claimed; otherwise the slot starts at -1 with no choice.
            Technique best = current != null
                    && eligible(state, current) && !reserved.contains(current.id())
                    ? current : null;
            double bestScore = best == null ? -1.0D : score(state, best);
            for (Technique candidate : candidates) {
                int currentSlot = data.getEquippedTechniqueSlots().indexOf(candidate.id());
                // Reserved candidates are skipped, and so are candidates in a slot at or beyond
                // capacity; one equipped in another unlocked slot can still be chosen, which moves
                // it here.
                if (reserved.contains(candidate.id())
                        || currentSlot >= data.humanTechniqueCapacity()) {
                    continue;
                }
                double next = score(state, candidate);
                if (next > bestScore) {
                    best = candidate;
                    bestScore = next;
                }
            }
            if (best != null) {
                // The chosen technique is reserved even when it was already here or place fails,
                // so later slots cannot take it.
                changed |= place(state, best.id(), slot);
                reserved.add(best.id());
            }
        }
        return changed;
    }
}
