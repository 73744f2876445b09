/*
 * Routes a player's escape-technique key input to the equipped escape spell. Input is dropped
 * entirely while a burrow is active, and the direction mask is sanitized once for every branch. A
 * release ends the holding state in all four dash handlers and settles any charge started from
 * this key. A hold is a heartbeat that keeps the matching spell's hold going. Any other action is
 * a press: it stops an active Dun Guang, checks the equipped spell, then either starts a charge or
 * casts at once and opens a hold session.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.CastSpellPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class EscapeTechniqueInputHandler {
    private EscapeTechniqueInputHandler() {}

    /**
     * Null player or action is ignored. The equipped spell is read fresh from the capability on
     * every call, so equipment changes take effect on the next input.
     */
    public static void handle(ServerPlayer player, EscapeTechniqueInput.Action action, byte rawDirectionMask) {
        if (player == null || action == null) {
            return;
        }
        // This check comes before the release branch, so even a release is ignored while
        // burrowing.
        if (ShiyuanBurrowHandler.active(player)) {
            return;
        }
        byte directionMask = EscapeTechniqueInput.sanitize(rawDirectionMask);
        if (action == EscapeTechniqueInput.Action.RELEASE) {
            release(player, directionMask);
            return;
        }

        // The capability can be absent; in that case resolveEquipped yields null and the press
        // ends at the not-equipped branch.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        Spell equipped = resolveEquipped(data);
        // Dun Guang receives every heartbeat whatever is equipped. The other three handlers only
        // get one when their spell is the equipped one. A heartbeat never casts anything.
        if (action == EscapeTechniqueInput.Action.HOLD) {
            DunGuangHandler.handleHoldHeartbeat(player, directionMask);
            if (equipped == Spell.BLOOD_SHADOW_DASH) {
                BloodShadowDashHandler.setPlayerHolding(player, true, directionMask);
            } else if (equipped == Spell.FLAME_DASH) {
                FlameDashHandler.setPlayerHolding(player, true, directionMask);
            } else if (equipped == Spell.THUNDER_BLINK) {
                ThunderBlinkCruiseHandler.handleHoldHeartbeat(player, directionMask);
            }
            return;
        }

        // A press that stops a running Dun Guang is used up by that stop and casts nothing.
        if (DunGuangHandler.tryManualStop(player)) {
            return;
        }
        // The data null check is needed because equipped is also null when the capability is
        // missing. A stale or invalid id is cleared and synced so the client stops showing it.
        if (equipped == null) {
            if (data != null && !data.getEquippedEscapeTechniqueId().isEmpty()) {
                data.setEquippedEscapeTechniqueId("");
                CapabilityEvents.syncToClient(player);
            }
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.escape_technique.not_equipped"),
                    true);
            return;
        }
        // Data is non-null from here on, because resolveEquipped only returns a spell when data
        // exists. A charge already in progress blocks the press.
        if (data.isCharging()) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.escape_technique.busy"), true);
            return;
        }
        // Chargeable spells only begin charging here. The spell fires later, in release, because
        // the charge is marked as coming from this key.
        if (equipped.chargeable()) {
            BeginChargeSpellPacket.tryBeginCharge(player, equipped, true);
            return;
        }
        boolean cast = CastSpellPacket.tryExecuteEscapeTechnique(player, equipped,
                EscapeTechniqueInput.resolveDirection(player, directionMask));
        // A hold session only opens after a successful cast, so a failed cast (for example, not
        // enough resources) leaves no session behind. The armor set effect is also only notified
        // on success.
        if (cast) {
            AdvancedArmorSetEffectService.onEscapeCast(player);
            if (equipped == Spell.BLOOD_SHADOW_DASH) {
                BloodShadowDashHandler.beginPlayerHoldSession(player, directionMask);
            } else if (equipped == Spell.FLAME_DASH) {
                FlameDashHandler.beginPlayerHoldSession(player, directionMask);
            } else if (equipped == Spell.THUNDER_BLINK) {
                ThunderBlinkCruiseHandler.beginPlayerHoldSession(player, directionMask);
            } else if (equipped == Spell.DUN_GUANG) {
                DunGuangHandler.beginPlayerHoldSession(player, directionMask);
            }
        }
    }

    /**
     * Every handler is released whatever is equipped, so a session started before switching spells
     * is not left running.
     */
    private static void release(ServerPlayer player, byte directionMask) {
        BloodShadowDashHandler.setPlayerHolding(player, false, directionMask);
        FlameDashHandler.setPlayerHolding(player, false, directionMask);
        ThunderBlinkCruiseHandler.releaseHold(player);
        DunGuangHandler.releaseHold(player);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isChargingFromEscapeKey()) {
            return;
        }
        // If the charge is still live, it fires. Otherwise only the leftover escape-key charge
        // marker remains; it is cleared and synced.
        if (data.isCharging()) {
            ChargeableSpellHandler.fireChargedSpell(player);
        } else {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
        }
    }

    /**
     * Returns a spell only when the stored id maps to a known spell, that spell is an escape
     * technique, and the player has learned it. Anything else gives null.
     */
    private static Spell resolveEquipped(CultivationData data) {
        if (data == null) {
            return null;
        }
        Spell spell = Spell.byId(data.getEquippedEscapeTechniqueId());
        return spell != null && spell.isEscapeTechnique() && data.hasSpell(spell) ? spell : null;
    }
}
