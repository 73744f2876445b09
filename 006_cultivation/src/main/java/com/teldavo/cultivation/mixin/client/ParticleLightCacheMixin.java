/*
 * Sends the world light lookup inside Particle's light-colour method through ParticleLightCache.
 * Two redirects target the same LevelRenderer call, under its named and SRG names. Their shared
 * group, with min = 1 and max = 1, requires exactly one of them to apply, even though each alone
 * has require = 0.
 */
package com.teldavo.cultivation.mixin.client;

import com.teldavo.cultivation.client.ParticleLightCache;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Particle.class, remap = false)
public abstract class ParticleLightCacheMixin {
    /**
     * Named-mapping form of the call. The level and position pass unchanged to the cache.
     */
    @Redirect(method = {"getLightColor(F)I", "m_6355_(F)I"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;)I"),
            remap = false, require = 0)
    @Group(name = "particleLightCache", min = 1, max = 1)
    private int cultivation$cachedLightNamed(BlockAndTintGetter level, BlockPos pos) {
        return ParticleLightCache.lightColor(level, pos);
    }

    /**
     * SRG-named form of the same call, for runtimes that use those names. It behaves exactly like
     * the named redirect.
     */
    @Redirect(method = {"getLightColor(F)I", "m_6355_(F)I"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;m_109541_(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;)I"),
            remap = false, require = 0)
    @Group(name = "particleLightCache", min = 1, max = 1)
    private int cultivation$cachedLightSrg(BlockAndTintGetter level, BlockPos pos) {
        return ParticleLightCache.lightColor(level, pos);
    }
}
