/*
 * Decides whether a player currently moves as a snake body and whether that body may jump. A
 * player has a body only if alive, visible, not riding, not flying by elytra or ability, in snake
 * form and not in soul state. A jump further needs to be out of water, lava and climbables, free
 * of every listed lock or restraint, idle in combat, and able to use the beast leap spell.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.hantian.HantianGrip;

import net.minecraft.world.entity.player.Player;

public final class BaisheMovement {
    private BaisheMovement() {}

    public static boolean body(Player player) {
        return player != null && player.isAlive() && !player.isSpectator() && !player.isPassenger()
            && !player.isFallFlying() && !player.getAbilities().flying && BaisheForms.snake(player)
            && CultivationCapability.get(player).map(data -> !data.isSoulState()).orElse(false);
    }

    public static boolean jumpAllowed(Player player) {
        // Any single lock, restraint or busy state is enough to refuse the jump.
        return body(player) && !player.isInWater() && !player.isInLava() && !player.onClimbable()
            && !SoulHookHandler.isActionLocked(player) && !TimeStasisHandler.isEntityStopped(player)
            && !SpiritLockHandler.isEntityLocked(player) && !IceShellRestraintHandler.isRestrained(player)
            && !HantianGrip.isRestrained(player) && !BaisheCombat.active(player) && !BaisheCombat.isRestrained(player)
            && !BeastPlayerCombatHandler.isActionBusy(player)
            && CultivationCapability.get(player).map(data -> data.isSpellUsable(Spell.BEAST_LEAP)).orElse(false);
    }
}
