/*
 * At LOWEST priority, after other movement-input listeners, zeroes the local player's motion and
 * the f_19789_ field whenever one of three client states reports a flame dash, a blood-shadow dash
 * or a thunder cruise.
 */
package com.teldavo.cultivation.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Stops the local player's own motion while an escape skill moves them. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class EscapeMotionClientHandler {
    private EscapeMotionClientHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Only the client's own player is touched; other entity types pass through.
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        if (FlameDashVisualHandler.isLocalPlayerDashing(player)
                || BloodShadowDashVisualHandler.isLocalPlayerDashing(player)
                || ThunderCruiseClientState.isLocalPlayerCruising(player)) {
            // Runs on every input update while a skill is active, so no motion builds up between
            // ticks.
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0f;
        }
    }
}
