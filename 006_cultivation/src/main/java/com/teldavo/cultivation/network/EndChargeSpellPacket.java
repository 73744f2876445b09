/*
 * Handles the client's signal that the player let go of a charged spell, on the server side. The
 * work runs on the server thread: it first tells CompanionMeditation about the release, then reads
 * the player's cultivation data to choose one outcome. An ink seal charge settles at once. Spell
 * reflection and glacier burial fire even while the player is locked. Any other charge is
 * cancelled with a message if an ice shell, water prison or soul hook lock applies, and otherwise
 * fires with the optional lotus target id.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.companion.CompanionMeditation;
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

public class EndChargeSpellPacket {
    /**
     * Entity id passed on to ChargeableSpellHandler.fireChargedSpell for the general case; the
     * no-argument constructor stores -1 when no target was chosen.
     */
    private final int buddhaFireLotusTargetId;

    public EndChargeSpellPacket() {
        this(-1);
    }

    public EndChargeSpellPacket(int buddhaFireLotusTargetId) {
        this.buddhaFireLotusTargetId = buddhaFireLotusTargetId;
    }

    public static void encode(EndChargeSpellPacket msg, FriendlyByteBuf buf) {
        // The only field on the wire; decode must read it back the same way.
        buf.m_130130_(msg.buddhaFireLotusTargetId);
    }

    public static EndChargeSpellPacket decode(FriendlyByteBuf buf) {
        return new EndChargeSpellPacket(buf.m_130242_());
    }

    public static void handle(EndChargeSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // enqueueWork defers the body to the main server thread, so capability and world state are
        // not touched from the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A packet without a server-side sender is dropped.
            if (player == null) return;
            // Called before any spell check, so it runs even when the player is not charging
            // anything.
            CompanionMeditation.released(player);

            // 墨封：松开时直接结算
            if (CultivationCapability.get(player)
                    .map(data -> Spell.INK_SEAL.id().equals(data.getChargingSpellId()))
                    .orElse(false)) {
                // Returning here skips the isCharging, escape-key and lock checks below, so an ink
                // seal settles even while the player is restrained.
                InkSealHandler.release(player);
                return;
            }

            // 法术反射与冰川葬直接释放；其余蓄力法术在受控时作废并提示
            CultivationCapability.get(player).ifPresent(data -> {
                // Nothing fires without an active charge, or when the charge was started by the
                // escape key.
                if (!data.isCharging()) return;
                if (data.isChargingFromEscapeKey()) return;
                if (Spell.SPELL_REFLECTION.id().equals(data.getChargingSpellId())
                        || Spell.GLACIER_BURIAL.id().equals(data.getChargingSpellId())) {
                    // Uses the overload without the lotus target id, and runs before the lock
                    // checks, so restraint never cancels these two spells.
                    ChargeableSpellHandler.fireChargedSpell(player);
                    return;
                }
                // The lock checks run in a fixed order, so a player under several locks sees only
                // the ice shell message, then water prison, then soul hook.
                if (IceShellRestraintHandler.isRestrained(player)) {
                    // Clearing the charge and then calling syncToClient lets the client see the
                    // cancellation; each locked branch repeats this pair.
                    data.clearCharging();
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.ice_shell.action_locked"), true);
                    CapabilityEvents.syncToClient(player);
                    return;
                }
                if (WaterPrisonHandler.isImprisoned(player)) {
                    data.clearCharging();
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.water_prison.caster_locked"), true);
                    CapabilityEvents.syncToClient(player);
                    return;
                }
                if (SoulHookHandler.isActionLocked(player)) {
                    data.clearCharging();
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.soul_hook_spell.action_locked"), true);
                    CapabilityEvents.syncToClient(player);
                    return;
                }
                // Reached only when no lock applies; a -1 target id means no lotus target was
                // sent.
                ChargeableSpellHandler.fireChargedSpell(player, msg.buddhaFireLotusTargetId);
            });
        });
        // Marked handled right away, outside the queued work, which runs later on the server
        // thread.
        ctx.setPacketHandled(true);
    }
}
