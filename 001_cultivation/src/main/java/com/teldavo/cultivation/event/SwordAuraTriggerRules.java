/*
 * Decides which left-click-block actions count as a sword aura trigger, a single rule about when
 * in a left-click sequence the aura fires.
 */
package com.teldavo.cultivation.event;

import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class SwordAuraTriggerRules {
    private SwordAuraTriggerRules() {
    }

    /**
     * Only START returns true, so the other actions of the same click never fire the aura.
     */
    public static boolean firesSwordAura(PlayerInteractEvent.LeftClickBlock.Action action) {
        return action == PlayerInteractEvent.LeftClickBlock.Action.START;
    }
}
