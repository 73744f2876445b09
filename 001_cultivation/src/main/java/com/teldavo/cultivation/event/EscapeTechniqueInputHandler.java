/*
 * Routes an escape-technique key action from a server player to the handler for the equipped
 * technique. The raw direction mask is sanitized first. RELEASE ends every dash and blink hold,
 * then fires or clears a charge that was started from the escape key. HOLD forwards the mask to
 * the equipped dash or blink handler. Any other action checks the equipment, refuses while
 * charging, and then either begins a charge or casts directly. A successful direct cast of a dash
 * or blink opens that technique's hold session, so later HOLD messages can keep it going.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.CastSpellPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** 逃命功法统一入口。 */
public final class EscapeTechniqueInputHandler {
    private EscapeTechniqueInputHandler() {}

    public static void handle(ServerPlayer player, EscapeTechniqueInput.Action action, byte rawDirectionMask) {
        if (player == null || action == null) return;
        // Sanitizing before any branch means the release and hold handlers below only ever receive
        // the cleaned mask.
        byte directionMask = EscapeTechniqueInput.sanitize(rawDirectionMask);
        // RELEASE is handled before the equipment lookup, so it still reaches the handlers when
        // the stored technique no longer resolves.
        if (action == EscapeTechniqueInput.Action.RELEASE) {
            release(player, directionMask);
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        Spell equipped = resolveEquipped(data);
        // HOLD never casts and never checks charging; for any other technique, or when nothing
        // valid is equipped, it does nothing.
        if (action == EscapeTechniqueInput.Action.HOLD) {
            if (equipped == Spell.BLOOD_SHADOW_DASH) {
                BloodShadowDashHandler.setPlayerHolding(player, true, directionMask);
            } else if (equipped == Spell.FLAME_DASH) {
                FlameDashHandler.setPlayerHolding(player, true, directionMask);
            } else if (equipped == Spell.THUNDER_BLINK) {
                ThunderBlinkCruiseHandler.handleHoldHeartbeat(player, directionMask);
            }
            return;
        }
        // A stored id that no longer resolves to an owned escape technique is cleared and synced
        // only when non-empty, so repeated presses do not resync. The not-equipped message is
        // shown in every case, including when data is null.
        if (equipped == null) {
            if (data != null && !data.getEquippedEscapeTechniqueId().isEmpty()) {
                data.setEquippedEscapeTechniqueId("");
                CapabilityEvents.syncToClient(player);
            }
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.escape_technique.not_equipped"), true);
            return;
        }
        // 蓄力进行中时仅提示。
        if (data.isCharging()) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.teldavo_cultivation.escape_technique.busy"), true);
            return;
        }
        // A chargeable technique only begins charging here; release fires it later when the charge
        // is flagged as coming from the escape key.
        if (equipped.chargeable()) {
            BeginChargeSpellPacket.tryBeginCharge(player, equipped, true);
            return;
        }
        boolean cast = CastSpellPacket.tryExecuteEscapeTechnique(player, equipped,
                EscapeTechniqueInput.resolveDirection(player, directionMask));
        // Hold sessions are opened only after the cast succeeds, so a failed cast leaves no
        // session for HOLD heartbeats to extend.
        if (cast) {
            if (equipped == Spell.BLOOD_SHADOW_DASH) {
                BloodShadowDashHandler.beginPlayerHoldSession(player, directionMask);
            } else if (equipped == Spell.FLAME_DASH) {
                FlameDashHandler.beginPlayerHoldSession(player, directionMask);
            } else if (equipped == Spell.THUNDER_BLINK) {
                ThunderBlinkCruiseHandler.beginPlayerHoldSession(player, directionMask);
            }
        }
    }

    /**
     * Every hold handler is told to stop, whichever technique is equipped, so a technique switched
     * mid-hold cannot keep its session alive. If the charge flag is set but charging has already
     * ended, the flag's state is cleared and synced instead of firing.
     */
    private static void release(ServerPlayer player, byte directionMask) {
        BloodShadowDashHandler.setPlayerHolding(player, false, directionMask);
        FlameDashHandler.setPlayerHolding(player, false, directionMask);
        ThunderBlinkCruiseHandler.releaseHold(player);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data != null && data.isChargingFromEscapeKey()) {
            if (data.isCharging()) {
                ChargeableSpellHandler.fireChargedSpell(player);
            } else {
                data.clearCharging();
                CapabilityEvents.syncToClient(player);
            }
        }
    }

    /**
     * A technique counts as equipped only when its id resolves, it is an escape technique, and
     * data.hasSpell accepts it; otherwise null is returned.
     */
    private static Spell resolveEquipped(CultivationData data) {
        if (data == null) return null;
        Spell spell = Spell.byId(data.getEquippedEscapeTechniqueId());
        return spell != null && spell.isEscapeTechnique() && data.hasSpell(spell) ? spell : null;
    }
}
