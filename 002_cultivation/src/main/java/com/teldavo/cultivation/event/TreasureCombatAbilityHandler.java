/*
 * Server-side hooks for treasure left-click abilities: every attack on an entity is handed to the
 * left-click service to schedule a pending melee without cooldown, and the service's per-player
 * data is cleared on logout.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TreasureCombatAbilityHandler {
    private TreasureCombatAbilityHandler() {
    }

    /**
     * Lowest priority with receiveCanceled means the service sees the attack after all other
     * handlers, even when one of them cancelled it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onAttackEntity(AttackEntityEvent event) {
        TreasureLeftClickService.schedulePendingCooldownFreeMelee(event);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TreasureLeftClickService.clearPlayer(player);
        }
    }
}
