package com.teldavo.cultivation.client.animation.dodge;

import net.minecraft.resources.ResourceLocation;

/** Exposes the texture of a render type for dodge mesh capture. */
public interface DodgeTextureAccess {
    /**
     * A null return makes DodgeMesh discard that render type's vertices.
     */
    ResourceLocation cultivation$dodgeTexture();
}
