/*
 * Checks BagSortPlan, which holds a snapshot of a bag's slots and takes the sorted layout in
 * numbered batches of cells. A batch is accepted only if it starts where the last one ended, stays
 * inside the bag, puts one stack in each slot and takes no more than the snapshot held. The plan
 * then completes only when it has used up every item and the bag still matches the snapshot.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class BagSortPlanTest {
    /**
     * Builds a new map on every call, so the change made at 181 stays in that one copy. Slots 3
     * and 7 together hold 70 demon bones and slot 9 holds 5 fangs.
     */
    private static Map<Integer, ItemStack> snapshot() {
        Map<Integer, ItemStack> bag = new TreeMap<>();
        bag.put(3, new ItemStack(ModItems.DEMON_BONE.get(), 40));
        bag.put(7, new ItemStack(ModItems.DEMON_BONE.get(), 30));
        bag.put(9, new ItemStack(ModItems.FROST_WOLF_FANG.get(), 5));
        return bag;
    }

    @Test
    void aSortMustPlaceExactlyWhatTheBagHeldInOrderedBatches() {
        TestHost.get();
        BagSortPlan plan = new BagSortPlan(snapshot(), 27);
        // Equal items from slots 3 and 7 form one pool of 70, so 64 can go into slot 0 even though
        // slot 3 holds only 40.
        assertTrue(plan.append(0, List.of(new BagSortPlan.Cell(0, 3, 64))), "equal items pool their counts");
        // The first batch placed one cell, so the next batch must start at index 1, not 0.
        assertFalse(plan.append(0, List.of(new BagSortPlan.Cell(1, 7, 6))), "a batch must start where the last ended");
        // 70 − 64 leaves 6 bones for slot 1, and the 5 fangs go to slot 2, which uses up the whole
        // snapshot.
        assertTrue(plan.append(1, List.of(new BagSortPlan.Cell(1, 7, 6), new BagSortPlan.Cell(2, 9, 5))));
        assertTrue(plan.complete(snapshot()));
        assertEquals(64, plan.result().get(0).m_41613_());

        Map<Integer, ItemStack> changed = snapshot();
        // One fang fewer than in the snapshot is enough to refuse the rewrite.
        changed.get(9).m_41764_(4);
        assertFalse(plan.complete(changed), "a bag changed since the snapshot is not rewritten");

        BagSortPlan greedy = new BagSortPlan(snapshot(), 27);
        // Slot 9 holds 5 fangs, so 6 is too many.
        assertFalse(greedy.append(0, List.of(new BagSortPlan.Cell(0, 9, 6))), "no more than the bag held");
        BagSortPlan twice = new BagSortPlan(snapshot(), 27);
        assertFalse(twice.append(0, List.of(new BagSortPlan.Cell(0, 3, 10), new BagSortPlan.Cell(0, 7, 10))), "one stack a slot");
        BagSortPlan outside = new BagSortPlan(snapshot(), 27);
        // With a bag of 27 slots the target slots run from 0 to 26.
        assertFalse(outside.append(0, List.of(new BagSortPlan.Cell(27, 3, 10))), "inside the bag only");
        BagSortPlan partial = new BagSortPlan(snapshot(), 27);
        assertTrue(partial.append(0, List.of(new BagSortPlan.Cell(0, 3, 60))));
        // 60 of the 70 bones are placed and 10 remain, so the plan stays open.
        assertFalse(partial.complete(snapshot()), "items left over leave the plan open");
    }
}
