package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/**
 * Reduces the quantity of generated structure loot.
 */
public final class StructureLootQuantity {
    public static final int ROGUE_DIVISOR = 3;

    public static final int OTHER_DIVISOR = 2;

    /** Persistent-data flag marking a container whose authored loot was already reduced. */
    private static final String AUTHORED_RECEIPT = "teldavo_cultivation.authored_quantity_0284";

    private StructureLootQuantity() {}

    /**
     * Keeps a random subset of the occupied slots, about one in {@code divisor},
     * rounded probabilistically; a single occupied slot has its stack count
     * reduced instead. An occupied container is never emptied.
     */
    static void reduce(Container container, RandomSource random, int divisor) {
        // A divisor of 1 or less leaves the loot untouched.
        if (divisor <= 1) {
            return;
        }
        List<Integer> occupied = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_()) {
                occupied.add(slot);
            }
        }
        if (occupied.isEmpty()) {
            return;
        }
        // With one occupied slot, dropping slots could empty the container, so the stack count is
        // reduced instead.
        if (occupied.size() == 1) {
            int slot = occupied.get(0);
            ItemStack stack = container.m_8020_(slot).m_41777_();
            stack.m_41764_(retainedCount(stack.m_41613_(), divisor, random));
            container.m_6836_(slot, stack);
            return;
        }
        int retainedSlots = retainedCount(occupied.size(), divisor, random);
        // A partial shuffle: the first retainedSlots positions become a random subset of the
        // occupied slots, and every later position is cleared.
        for (int choice = 0; choice < retainedSlots; choice++) {
            int swap = choice + random.m_188503_(occupied.size() - choice);
            int current = occupied.get(choice);
            occupied.set(choice, occupied.get(swap));
            occupied.set(swap, current);
        }
        for (int select = retainedSlots; select < occupied.size(); select++) {
            container.m_6836_(occupied.get(select), ItemStack.f_41583_);
        }
    }

    private static int retainedCount(int count, int divisor, RandomSource random) {
        int retained = count / divisor;
        // Probabilistic rounding. For 7 slots with divisor 3, 2 are kept, plus a third with chance
        // 1/3, averaging 7/3. A draw is only made when there is a remainder.
        if (count % divisor != 0 && random.m_188503_(divisor) < count % divisor) {
            retained++;
        }
        // At least one is always kept, so an occupied container or a non-empty stack is never
        // emptied.
        return Math.max(1, retained);
    }

    /**
     * The same selection as {@link #reduce(Container, RandomSource, int)}, run
     * over copies of the given stacks; returns the surviving non-empty stacks.
     */
    static List<ItemStack> reduce(List<ItemStack> original, RandomSource random, int divisor) {
        // Staging uses a container of the same size, so selection follows the same rules. The
        // returned list drops slot positions.
        SimpleContainer staged = new SimpleContainer(original.size());
        for (int slot = 0; slot < original.size(); slot++) {
            staged.m_6836_(slot, original.get(slot).m_41777_());
        }
        reduce(staged, random, divisor);
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < staged.m_6643_(); slot++) {
            if (!staged.m_8020_(slot).m_41619_()) {
                result.add(staged.m_8020_(slot).m_41777_());
            }
        }
        return result;
    }

    /**
     * Halves the container's authored loot and drops stacks that fail the
     * breakthrough-material weighted draw, at most once per container.
     */
    public static void reduceAuthoredOnce(RandomizableContainerBlockEntity container, long originSeed) {
        // The receipt is checked first and written last, so repeated calls on the same container
        // never reduce its loot twice.
        if (container.getPersistentData().m_128471_(AUTHORED_RECEIPT)) {
            return;
        }
        // The two seeds differ, so the slot-subset draw and the weighted material draw use
        // separate, reproducible streams for a given origin.
        reduce(container, RandomSource.m_216335_(originSeed ^ 0x284a17eL), OTHER_DIVISOR);
        XoroshiroRandomSource source = new XoroshiroRandomSource(originSeed ^ 0x286b17eL);
        // The weighted draw only sees stacks that survived halving, so the halving above can leave
        // the container empty.
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && !BreakthroughMaterialLoot.acceptWeightedDraw(stack.m_41720_(), source)) {
                container.m_6836_(slot, ItemStack.f_41583_);
            }
        }
        container.getPersistentData().m_128379_(AUTHORED_RECEIPT, true);
        container.m_6596_();
    }
}
