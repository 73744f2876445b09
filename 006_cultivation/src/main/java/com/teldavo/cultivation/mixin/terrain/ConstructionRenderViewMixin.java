/*
 * Replaces the first three double locals stored in setupRender with the components of the m_90583_
 * position whenever the current screen is a ConstructionPlacementScreen. With any other screen, or
 * none, each value passes through unchanged.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.client.screen.ConstructionPlacementScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// While placing a construction, chunk setup follows the camera instead of the player
@Mixin(value = LevelRenderer.class, remap = false)
public abstract class ConstructionRenderViewMixin {
    /**
     * Ordinals 0, 1 and 2 pick the first, second and third double stored in the method, one per
     * axis. require = 0 means that if these stores are not found, the game loads without the
     * override instead of failing.
     */
    @ModifyVariable(method = {"setupRender", "m_194338_"}, at = @At("STORE"), ordinal = 0, remap = false, require = 0)
    private double constructionX(double cameraX) { return Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen ? Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().f_82479_ : cameraX; }
    @ModifyVariable(method = {"setupRender", "m_194338_"}, at = @At("STORE"), ordinal = 1, remap = false, require = 0)
    private double constructionY(double cameraY) { return Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen ? Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().f_82480_ : cameraY; }
    @ModifyVariable(method = {"setupRender", "m_194338_"}, at = @At("STORE"), ordinal = 2, remap = false, require = 0)
    private double constructionZ(double cameraZ) { return Minecraft.m_91087_().f_91080_ instanceof ConstructionPlacementScreen ? Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().f_82481_ : cameraZ; }
}
