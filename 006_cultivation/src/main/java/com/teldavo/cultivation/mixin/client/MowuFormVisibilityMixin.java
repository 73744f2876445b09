/*
 * Replaces the culling test for players rendered in a Mowu beast form. That model is sized by
 * per-stage entries in MowuSpecies rather than by the player's own box. The stage comes from
 * MowuRules applied to the lineage that BeastFormClient renders. Non-players and negative stages
 * fall through to the vanilla test.
 */
package com.teldavo.cultivation.mixin.client;

import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.MowuSpecies;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityRenderer.class, remap = false)
public abstract class MowuFormVisibilityMixin {
    @Inject(method = {"shouldRender", "m_5523_"}, at = @At("HEAD"), cancellable = true,
            remap = false, require = 1)
    private void cultivation$mowuBounds(Entity entity, Frustum frustum, double x, double y, double z,
                                        CallbackInfoReturnable<Boolean> result) {
        if (!(entity instanceof Player player)) return;
        int stage = MowuRules.stage(BeastFormClient.renderedLineage(player));
        // A negative stage means no Mowu form applies, so vanilla culling runs.
        if (stage < 0) return;
        // Horizontal reach around the entity's position. For example, WIDTH 3 and LENGTH 4 give
        // max(3, 4) * 0.75 + 2.0 = 5 blocks each way. Vertically, the box spans from 2 below to
        // HEIGHT + 2 above.
        double horizontal = Math.max(MowuSpecies.WIDTH[stage], MowuSpecies.LENGTH[stage]) * 0.75 + 2.0;
        AABB visual = new AABB(
                entity.m_20185_() - horizontal, entity.m_20186_() - 2.0, entity.m_20189_() - horizontal,
                entity.m_20185_() + horizontal, entity.m_20186_() + MowuSpecies.HEIGHT[stage] + 2.0,
                entity.m_20189_() + horizontal);
        // Visible only when m_20275_ of the given coordinates is under 262144.0 and the enlarged
        // box passes the frustum test. Setting the return value skips vanilla's own check.
        result.setReturnValue(entity.m_20275_(x, y, z) < 262144.0 && frustum.m_113029_(visual));
    }
}
