/*
 * Sent from client to server when a charged spell should be released, carrying an optional target
 * entity id that defaults to -1. On the server thread, handle first releases an Ink Seal charge
 * through InkSealHandler. Any other charge is ignored unless it is active and was not started from
 * the escape key. What remains either fires through ChargeableSpellHandler or is cancelled when
 * the player is under an ice shell, water prison or soul hook lock.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S packet fired when the player releases the charge key.
 * The server then fires the buffered spell based on what was being charged.
 */
public class EndChargeSpellPacket {
    private final int buddhaFireLotusTargetId;

    public EndChargeSpellPacket() {
        // The no-argument form sends -1 as the target id.
        this(-1);
    }

    public EndChargeSpellPacket(int buddhaFireLotusTargetId) {
        this.buddhaFireLotusTargetId = buddhaFireLotusTargetId;
    }

    public static void encode(EndChargeSpellPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.buddhaFireLotusTargetId);
    }

    public static EndChargeSpellPacket decode(FriendlyByteBuf buf) {
        return new EndChargeSpellPacket(buf.m_130242_());
    }

    public static void handle(EndChargeSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // This check runs before the isCharging test, so a charging spell id equal to Ink Seal
            // is enough to trigger the release.
            if (CultivationCapability.get(player)
                    .map(d -> Spell.INK_SEAL.id().equals(d.getChargingSpellId()))
                    .orElse(false)) {
                InkSealHandler.release(player);
                return;
            }
            CultivationCapability.get(player).ifPresent(d -> {
                if (!d.isCharging()) return;
                if (d.isChargingFromEscapeKey()) return;
                // These two spells use the one-argument fireChargedSpell, so the packet's target
                // id is not passed on for them.
                if (Spell.SPELL_REFLECTION.id().equals(d.getChargingSpellId())
                        || Spell.GLACIER_BURIAL.id().equals(d.getChargingSpellId())) {
                    // Spell reflection and glacier burial fire without the action-lock checks.
                    ChargeableSpellHandler.fireChargedSpell(player);
                } else if (IceShellRestraintHandler.isRestrained(player)) {
                    d.clearCharging();
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.ice_shell.action_locked"), true);
                    CapabilityEvents.syncToClient(player);
                } else if (WaterPrisonHandler.isImprisoned(player)) {
                    d.clearCharging();
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.water_prison.caster_locked"), true);
                    CapabilityEvents.syncToClient(player);
                } else if (SoulHookHandler.isActionLocked(player)) {
                    d.clearCharging();
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.soul_hook_spell.action_locked"), true);
                    CapabilityEvents.syncToClient(player);
                } else {
                    // Only this branch passes the packet's target id on.
                    ChargeableSpellHandler.fireChargedSpell(
                            player, msg.buddhaFireLotusTargetId);
                }
            });
        });
        ctx.setPacketHandled(true);
    }
}
