/*
 * Gives Forge one InscribedTalismanItemRenderer for the talisman item, built on the first
 * getCustomRenderer call and returned on later calls.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.renderer.InscribedTalismanItemRenderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

/** Supplies the talisman item renderer, created on first use. */
public final class InscribedTalismanClientExtension implements IClientItemExtensions {
    private BlockEntityWithoutLevelRenderer renderer;

    @Override
    public @NotNull BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Lazy creation; later calls reuse the same instance.
        if (renderer == null) {
            renderer = new InscribedTalismanItemRenderer();
        }
        return renderer;
    }
}
