/*
 * Answers whether a dimension key belongs to a fixed immutable set of three vanilla Level keys
 * plus the mod's LINGJIE, MOJIE and DIFU; a null key is rejected.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.registry.ModDimensions;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SectDimensionRules {
    private static final Set<ResourceKey<Level>> FOUNDABLE = Set.of(Level.f_46428_, Level.f_46429_,
            Level.f_46430_, ModDimensions.LINGJIE, ModDimensions.MOJIE, ModDimensions.DIFU);

    private SectDimensionRules() {
    }

    public static boolean foundable(ResourceKey<Level> dimension) {
        return dimension != null && FOUNDABLE.contains(dimension);
    }
}
