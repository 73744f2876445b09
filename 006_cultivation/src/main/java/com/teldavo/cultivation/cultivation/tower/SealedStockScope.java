/*
 * Raises breakthrough-material drop chances for code run inside generate on the current thread.
 * generate sets a thread-local flag around the supplier, and chance reads that flag.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** Thread-local scope during which breakthrough material drop chances are tripled. */
public final class SealedStockScope {
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private SealedStockScope() {}

    public static <T> T generate(Supplier<T> supplier) {
        boolean previous = ACTIVE.get();
        ACTIVE.set(true);
        try {
            return supplier.get();
        } finally {
            // Restores the outer state, so a nested call leaves an enclosing scope active when it
            // returns.
            if (previous) ACTIVE.set(true); else ACTIVE.remove();
        }
    }

    /**
     * Triples the chance only while the scope is active and the item is a material, capped at 1:
     * 0.2 becomes 0.6, and 0.4 becomes 1.0.
     */
    public static float chance(Item item, float natural) {
        return ACTIVE.get() && BreakthroughMaterialLoot.isMaterial(item)
                ? Math.min(1.0F, natural * 3.0F)
                : natural;
    }
}
