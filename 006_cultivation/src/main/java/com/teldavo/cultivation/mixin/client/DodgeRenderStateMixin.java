/*
 * Carries a texture location up the render-type chain. `TextureStateShard` records its location,
 * `CompositeState` records its texture shard, and `CompositeRenderType` records its state. Because
 * each stage implements `DodgeTextureAccess`, asking a composite render type for
 * `cultivation$dodgeTexture` walks down type, then state, then shard, and returns the location
 * given when the shard was built. Each link is captured once, at constructor return.
 */
package com.teldavo.cultivation.mixin.client;

import com.teldavo.cultivation.client.animation.dodge.DodgeTextureAccess;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderType.CompositeState.class, remap = false)
public abstract class DodgeRenderStateMixin implements DodgeTextureAccess {

    /**
     * Holds the texture shard passed to this state's constructor.
     */
    @Unique
    private RenderStateShard.EmptyTextureStateShard cultivation$dodgeState;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void cultivation$capture(RenderStateShard.EmptyTextureStateShard texture,
                                     RenderStateShard.ShaderStateShard shader,
                                     RenderStateShard.TransparencyStateShard transparency,
                                     RenderStateShard.DepthTestStateShard depth,
                                     RenderStateShard.CullStateShard cull,
                                     RenderStateShard.LightmapStateShard light,
                                     RenderStateShard.OverlayStateShard overlay,
                                     RenderStateShard.LayeringStateShard layering,
                                     RenderStateShard.OutputStateShard output,
                                     RenderStateShard.TexturingStateShard texturing,
                                     RenderStateShard.WriteMaskStateShard write,
                                     @Coerce Object line, @Coerce Object logic, @Coerce Object outline,
                                     CallbackInfo ci) {
        cultivation$dodgeState = texture;
    }

    @Override
    public ResourceLocation cultivation$dodgeTexture() {
        // Only texture shards that implement `DodgeTextureAccess` yield a location. Any other
        // shard kind, or a null field, returns null.
        return cultivation$dodgeState instanceof DodgeTextureAccess access
                ? access.cultivation$dodgeTexture() : null;
    }
}
