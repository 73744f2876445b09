package com.teldavo.cultivation.cultivation.draw;

import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.race.Race;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The identity draw: spirit roots are drawn by category (each category's weight out of 100, then
 * one root of that category at random), physiques from the race's weighted pool and origins from
 * the race's selectable origins. Only selectable roots take part, so legacy roots never come up.
 */
public final class IdentityDrawSampler {
    private IdentityDrawSampler() {}

    /** Sum of the category weights the sampler draws with (100). */
    public static int configuredSpiritRootCategoryWeightTotal() {
        int total = 0;
        for (SpiritRoot.Category category : SpiritRoot.Category.values()) total += category.drawWeight();
        return total;
    }

    /** The selectable roots of one category, in declaration order. */
    public static List<SpiritRoot> spiritRootsInCategory(SpiritRoot.Category category) {
        List<SpiritRoot> roots = new ArrayList<>();
        for (SpiritRoot root : SpiritRoot.selectableValues()) {
            if (root.category() == category) roots.add(root);
        }
        return roots;
    }

    /** One spirit root: a category by weight, then a root of it uniformly. */
    public static SpiritRoot randomSpiritRoot(Random random) {
        List<SpiritRoot> one = sampleSpiritRoots(random, 1);
        return one.isEmpty() ? SpiritRoot.NONE : one.get(0);
    }

    /**
     * Draws up to count different roots. Each draw picks a category by weight among the
     * categories that still hold undrawn roots, then one of its undrawn roots uniformly; the draw
     * stops early when every selectable root has been drawn.
     */
    public static List<SpiritRoot> sampleSpiritRoots(Random random, int count) {
        Map<SpiritRoot.Category, List<SpiritRoot>> remaining = new EnumMap<>(SpiritRoot.Category.class);
        for (SpiritRoot.Category category : SpiritRoot.Category.values()) {
            List<SpiritRoot> roots = spiritRootsInCategory(category);
            if (!roots.isEmpty()) remaining.put(category, roots);
        }
        List<SpiritRoot> drawn = new ArrayList<>();
        while (drawn.size() < count && !remaining.isEmpty()) {
            SpiritRoot.Category category = pickCategory(random, remaining);
            List<SpiritRoot> roots = remaining.get(category);
            drawn.add(roots.remove(random.nextInt(roots.size())));
            if (roots.isEmpty()) remaining.remove(category);
        }
        return drawn;
    }

    // A category by weight among those left; when all left weigh 0 (e.g. only HIDDEN's share is
    // gone), they are equally likely so the draw can still finish.
    private static SpiritRoot.Category pickCategory(Random random,
            Map<SpiritRoot.Category, List<SpiritRoot>> remaining) {
        int total = 0;
        for (SpiritRoot.Category category : remaining.keySet()) total += Math.max(0, category.drawWeight());
        List<SpiritRoot.Category> keys = new ArrayList<>(remaining.keySet());
        if (total <= 0) return keys.get(random.nextInt(keys.size()));
        int roll = random.nextInt(total);
        for (SpiritRoot.Category category : keys) {
            roll -= Math.max(0, category.drawWeight());
            if (roll < 0) return category;
        }
        return keys.get(keys.size() - 1);
    }

    /** A physique from the race's weighted pool; MORTAL_BODY when the pool is empty. */
    public static Physique randomPhysique(Random random, Race race) {
        List<Physique> pool = Physique.weightedPoolFor(race);
        return pool.isEmpty() ? Physique.MORTAL_BODY : pool.get(random.nextInt(pool.size()));
    }

    /** An origin chosen uniformly from the race's selectable origins; FARMER when there is none. */
    public static Identity randomIdentity(Random random, Race race) {
        List<Identity> origins = Identity.selectableOrigins(race);
        return origins.isEmpty() ? Identity.FARMER : origins.get(random.nextInt(origins.size()));
    }
}
