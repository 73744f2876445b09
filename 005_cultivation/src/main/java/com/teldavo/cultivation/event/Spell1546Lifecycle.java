/*
 * Gives spell code one place to read an owner's current qi, charge upkeep and show action-bar
 * notices. The qi lookup checks maid state first, then wandering-cultivator NPCs, then the player
 * capability; any other owner, or a player without the capability, reports 0.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Shared owner qi lookup, upkeep payment and notices for the authored spells. */
public final class Spell1546Lifecycle {
    private Spell1546Lifecycle() { }

    public static long qi(LivingEntity owner) {
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) return maid.data().getCurrentQi();
        if (owner instanceof WanderingCultivatorEntity npc) return npc.getCurrentQi();
        return owner instanceof ServerPlayer player
                ? CultivationCapability.get(player).map(d -> d.getCurrentQi()).orElse(0L) : 0L;
    }

    public static boolean pay(LivingEntity owner, long amount) {
        // Payment is handed entirely to SustainedDomainCoordinator.payExactUpkeep, and its result
        // is returned unchanged.
        return SustainedDomainCoordinator.payExactUpkeep(owner, amount);
    }

    public static void notice(LivingEntity owner, String suffix) {
        // Only server players see notices, with the translation key built from the fixed prefix
        // plus the suffix; `true` puts the message on the action bar.
        if (owner instanceof ServerPlayer player)
            player.displayClientMessage(Component.translatable(
                    "message.teldavo_cultivation.spells_1546." + suffix), true);
    }
}
