/*
 * Reorders a creative tab list in place so that whichever of the mod's tabs are present sit
 * together as one block, in the fixed ORDER, at the spot where the first of them appeared.
 * keepTogether looks up each ORDER id in the creative tab registry and keeps the tabs that the
 * list already holds. It then rebuilds the list with that block spliced in and copies the result
 * back slot by slot. Any runtime or linkage failure keeps the incoming order and logs a single
 * warning for the whole run through the shared WARNED flag.
 */
package com.teldavo.cultivation.registry;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeTabGrouping {

    /**
     * Tabs in the group appear in this order. Only the lingjie tab uses the teldavo_lingjie
     * namespace; every other entry uses teldavo_cultivation.
     */
    private static final List<ResourceLocation> ORDER = Stream.of(
            "main", "techniques", "spells", "armor", "treasures",
            "accessories", "pills", "blocks", "materials", "tokens",
                    "talismans", "development", "lingjie")
            .map(path -> new ResourceLocation(path.equals("lingjie") ? "teldavo_lingjie" : "teldavo_cultivation", path))
            .toList();

    /**
     * Shared across all calls; compareAndSet lets only the first failure log, so a repeated
     * failure on each sort does not flood the log.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    private CreativeTabGrouping() {
    }

    public static void keepTogether(List<CreativeModeTab> sorted) {
        try {
            ArrayList<CreativeModeTab> group = new ArrayList<>();
            for (ResourceLocation id : ORDER) {
                CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(id);
                // Tabs that are registered but absent from the caller's list are skipped, so the
                // group never adds a tab that was not already there.
                if (tab != null && sorted.contains(tab)) {
                    group.add(tab);
                }
            }
            if (group.isEmpty()) {
                return;
            }

            ArrayList<CreativeModeTab> result = new ArrayList<>(sorted.size());
            boolean inserted = false;
            for (CreativeModeTab tab : sorted) {
                // Example: sorted [A, main, B, pills] gives group [main, pills] and result [A,
                // main, pills, B]. Later group members are dropped from their old spots because
                // the whole block was already added.
                if (group.contains(tab)) {
                    if (!inserted) {
                        result.addAll(group);
                        inserted = true;
                    }
                } else {
                    result.add(tab);
                }
            }
            // The order is already grouped, so nothing is written.
            if (result.equals(sorted)) {
                return;
            }
            // Only a plain ArrayList of unchanged size is written to; any other list type raises
            // this exception, which the catch below turns into a logged warning.
            if (sorted.getClass() != ArrayList.class || sorted.size() != result.size()) {
                throw new IllegalStateException("Unsupported creative tab list; keeping Forge order");
            }
            // Writing with set instead of clearing keeps the caller's list instance and its size
            // intact.
            for (int i = 0; i < result.size(); i++) {
                sorted.set(i, result.get(i));
            }
        } catch (RuntimeException | LinkageError failure) {
            if (WARNED.compareAndSet(false, true)) {
                LogUtils.getLogger().warn("Could not group cultivation creative tabs; keeping Forge order", failure);
            }
        }
    }
}
