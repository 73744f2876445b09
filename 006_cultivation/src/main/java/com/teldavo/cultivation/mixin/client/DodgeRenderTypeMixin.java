/*
 * Middle link of the texture chain. It remembers the `CompositeState` given to a composite render
 * type's constructor and forwards texture queries to that state.
 */
package com.teldavo.cultivation.mixin.client;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.animation.dodge.DodgeTextureAccess;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target is named by string because `CompositeRenderType` is not accessible as a class literal
 * here.
 */
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType", remap = false)
public abstract class DodgeRenderTypeMixin implements DodgeTextureAccess {

    @Unique
    private RenderType.CompositeState cultivation$dodgeState;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void cultivation$capture(String name, VertexFormat format, VertexFormat.Mode mode,
                                     int size, boolean crumbling, boolean sorting,
                                     RenderType.CompositeState state, CallbackInfo ci) {
        cultivation$dodgeState = state;
    }

    @Override
    public ResourceLocation cultivation$dodgeTexture() {
        // The cast goes through Object because `CompositeState` does not declare
        // `DodgeTextureAccess` at compile time. It depends on `DodgeRenderStateMixin` being
        // applied to every `CompositeState`.
        return ((DodgeTextureAccess) (Object) cultivation$dodgeState).cultivation$dodgeTexture();
    }
}
