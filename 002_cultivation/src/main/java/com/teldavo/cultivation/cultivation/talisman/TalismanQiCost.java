/*
 * Prices a talisman plan in qi as the use mode's cost plus a catalog cost for each glyph, scaled
 * by how many copies came before. Sums clamp at Long.MAX_VALUE instead of wrapping.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TalismanQiCost {
    private TalismanQiCost() {
    }

    /**
     * A null plan, a null mode or any glyph missing from the catalog makes the whole total 0.
     * Example: a mode cost of 8 and a glyph with base 5 used twice gives 8 + 5 + 10 = 23.
     */
    public static long total(TalismanPlan plan) {
        if (plan == null || plan.useMode() == null) return 0L;
        long total = plan.useMode().qiCost();
        Map<ResourceLocation, Integer> occurrences = new HashMap<>();
        for (ResourceLocation glyphId : plan.glyphs()) {
            TalismanGlyphDefinition definition = TalismanGlyphCatalog.find(glyphId).orElse(null);
            if (definition == null) return 0L;
            int occurrence = occurrences.getOrDefault(glyphId, 0);
            total = saturatingAdd(total, scaledCost(definition.baseQiCost(), occurrence));
            occurrences.put(glyphId, occurrence + 1);
        }
        return total;
    }

    /**
     * When every glyph is known, this equals what total would add for one more copy. With base 5
     * and two copies present it returns 20.
     */
    public static long nextGlyphCost(TalismanPlan currentPlan, ResourceLocation glyphId) {
        TalismanGlyphDefinition definition = TalismanGlyphCatalog.find(glyphId).orElse(null);
        if (definition == null) return 0L;
        int occurrence = 0;
        if (currentPlan != null) {
            for (ResourceLocation existing : currentPlan.glyphs()) {
                if (glyphId.equals(existing)) occurrence++;
            }
        }
        return scaledCost(definition.baseQiCost(), occurrence);
    }

    // Each earlier copy of the same glyph doubles its cost, saturating at Long.MAX_VALUE.
    private static long scaledCost(int baseCost, int priorOccurrences) {
        // Capping the shift at 62 keeps it valid. Base 4 with 62 prior copies exceeds
        // Long.MAX_VALUE >> 62, which is 1, so the result saturates.
        int shift = Math.min(Math.max(0, priorOccurrences), 62);
        if (shift >= 63 || baseCost > (Long.MAX_VALUE >> shift)) return Long.MAX_VALUE;
        return ((long) baseCost) << shift;
    }

    private static long saturatingAdd(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
