/*
 * Maps a qi element to its spirit root icon texture path under the mod's namespace.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.QiElement;

import net.minecraft.resources.ResourceLocation;

public final class SpiritRootIconTextures {
    private static final String PREFIX = "textures/gui/spirit_root/";

    private SpiritRootIconTextures() {
    }

    /**
     * Null and PURE both resolve to the "none" icon; every other element uses its id.
     */
    public static ResourceLocation texture(QiElement element) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                PREFIX + (element == null || element == QiElement.PURE ? "none" : element.id()) + ".png");
    }
}
