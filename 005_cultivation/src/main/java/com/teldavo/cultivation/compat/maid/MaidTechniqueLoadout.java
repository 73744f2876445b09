/*
 * Manages which learned techniques a maid keeps in her technique slots. eligible gates every
 * placement, and place moves or inserts a technique through CultivationData's slot actions.
 * update, when auto techniques are on, visits each unlocked slot below humanTechniqueCapacity and
 * fills it with the highest-scoring eligible technique not already used in a locked or earlier
 * slot. Scoring ranks grade first, then lineage element affinity, then a capped absorb bonus.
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

public final class MaidTechniqueLoadout {
    private MaidTechniqueLoadout() {}

    public static boolean eligible(MaidCultivationState state, Technique t) {
        CultivationData d = state.data();
        // A null technique fails, and a technique must be learned, equippable in the current state
        // and learnable for the realm, spirit root and physique.
        return t != null && d.getLearnedTechniques().contains(t.id())
                && TechniqueLoadoutHelper.canEquipForCurrentState(d, t)
                && SpiritRootBonusHelper.canLearnTechnique(d.getRealm(), d.getSpiritRoot(), d.getPhysique(), t);
    }

    public static boolean place(MaidCultivationState state, String id, int target) {
        CultivationData d = state.data();
        Technique t = Technique.byId(id);
        // The target slot must lie in the range from 0 up to, but not including, the capacity.
        if (!eligible(state, t) || target < 0 || target >= d.humanTechniqueCapacity()) return false;
        int source = d.getEquippedTechniqueSlots().indexOf(id);
        // Moving to another slot disturbs the target's occupant, so an ineligible occupant blocks
        // the move.
        if (source >= 0 && source != target) {
            Technique displaced = Technique.byId(d.getEquippedTechniqueSlots().get(target));
            if (displaced != null && !eligible(state, displaced)) return false;
        }
        // A source of -1 means the technique is not equipped yet, so it is placed; otherwise it is
        // moved or swapped.
        var result = d.applyTechniqueSlotAction(source < 0
                ? CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE
                : CultivationData.TechniqueSlotAction.MOVE_OR_SWAP,
                source, target, id);
        return result == CultivationData.TechniqueSlotActionResult.APPLIED;
    }

    /**
     * Grade rank is weighted by 1000, above the affinity bonus of 100 and the absorb bonus clamped
     * to 0–50; for example, a wine fox with a rank 2 fire technique and absorb 80 scores 2000 +
     * 100 + 50 = 2150. An ineligible technique scores -1.
     */
    private static double score(MaidCultivationState state, Technique t) {
        if (!eligible(state, t)) return -1.0D;
        // WINE_FOX favours fire and SNOW_FOX ice; other lineages get no affinity bonus.
        QiElement affinity = state.lineage() == MaidCultivationState.Lineage.WINE_FOX ? QiElement.FIRE
                : state.lineage() == MaidCultivationState.Lineage.SNOW_FOX ? QiElement.ICE : null;
        return t.grade(state.data()).rank() * 1_000D
                + (affinity != null && t.primaryElement() == affinity ? 100D : 0D)
                + Math.min(50D, Math.max(0D, t.bonus(state.data()).qiAbsorbMult));
    }

    public static boolean update(MaidCultivationState state) {
        if (!state.autoTechniques()) return false;
        CultivationData d = state.data();
        HashSet<String> used = new HashSet<>();
        // Techniques in locked slots are reserved so they are not duplicated elsewhere; this scan
        // covers slots 0–8 whatever the capacity.
        for (int i = 0; i < 9; i++) if (state.techniqueLocked(i))
            used.add(d.getEquippedTechniqueSlots().get(i));
        List<Technique> candidates = d.getLearnedTechniques().stream().map(Technique::byId)
                .filter(t -> eligible(state, t))
                .sorted(Comparator.comparing(Technique::id)).toList();
        boolean changed = false;
        for (int slot = 0; slot < d.humanTechniqueCapacity(); slot++) {
            if (state.techniqueLocked(slot)) continue;
            Technique current = Technique.byId(d.getEquippedTechniqueSlots().get(slot));
            // The current technique is the baseline only while it is eligible and not yet claimed
            // by another slot.
            Technique best = current != null && eligible(state, current) && !used.contains(current.id()) ? current : null;
            double bestScore = best == null ? -1.0D : score(state, best);
            for (Technique t : candidates) {
                int source = d.getEquippedTechniqueSlots().indexOf(t.id());
                // Candidates already used, or sitting in a slot past capacity, are skipped; an
                // unequipped one, with index -1, is allowed.
                if (used.contains(t.id()) || source >= d.humanTechniqueCapacity()) continue;
                double next = score(state, t);
                if (next > bestScore) {
                    best = t;
                    bestScore = next;
                }
            }
            if (best != null) {
                // The best technique is marked used even if place fails, so later slots will not
                // take it.
                changed |= place(state, best.id(), slot);
                used.add(best.id());
            }
        }
        return changed;
    }
}
