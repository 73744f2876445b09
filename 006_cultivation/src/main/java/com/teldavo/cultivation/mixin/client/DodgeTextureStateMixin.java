/*
 * Bottom link of the texture chain. Each texture state shard records the `ResourceLocation` it was
 * constructed with and returns it through `DodgeTextureAccess`.
 */
package com.teldavo.cultivation.mixin.client;

import com.teldavo.cultivation.client.animation.dodge.DodgeTextureAccess;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderStateShard.TextureStateShard.class, remap = false)
public abstract class DodgeTextureStateMixin implements DodgeTextureAccess {

    @Unique
    private ResourceLocation cultivation$dodgeTexture;

    /**
     * Capturing at RETURN stores the location after construction completes. The blur and mipmap
     * flags are ignored.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void cultivation$capture(ResourceLocation texture, boolean blur, boolean mipmap,
                                     CallbackInfo ci) {
        cultivation$dodgeTexture = texture;
    }

    @Override
    public ResourceLocation cultivation$dodgeTexture() {
        return cultivation$dodgeTexture;
    }
}
