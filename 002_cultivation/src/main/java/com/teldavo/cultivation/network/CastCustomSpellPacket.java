/*
 * Serves a client's request to cast one of the player's saved custom spells, which the request
 * names only by its canonical plan hash. On the server the handler runs a fixed chain of gates:
 * request shape, cultivation data, restraint states, spell ownership, equipped selection, plan
 * recompilation, use mode and Qi. Each failed gate ends the request with its own CastResult, and
 * most of them also send a red action-bar message. Qi is spent, the plan executed, spellcast
 * triggers offered and the capability synced only after every gate has passed.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanHasher;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class CastCustomSpellPacket {
    /**
     * Encode and decode both use this as the hash length cap, so the two sides agree on the wire
     * limit.
     */
    public static final int HASH_LENGTH = 64;

    /**
     * Outcome of one cast request; CAST is the only success value, and each other constant names
     * the gate that stopped the cast.
     */
    public enum CastResult {
        CAST,
        INVALID_REQUEST,
        UNKNOWN_SPELL,
        NOT_EQUIPPED,
        INVALID_PLAN,
        ACTIVE_ONLY,
        CAST_RESTRAINED,
        INSUFFICIENT_QI,
        EXECUTION_REJECTED
    }

    private final String canonicalHash;

    public CastCustomSpellPacket(String canonicalHash) {
        // A null hash becomes an empty string, so encode always has a string to write.
        this.canonicalHash = canonicalHash == null ? "" : canonicalHash;
    }

    public static void encode(CastCustomSpellPacket message, FriendlyByteBuf buf) {
        buf.m_130072_(message.canonicalHash, HASH_LENGTH);
    }

    public static CastCustomSpellPacket decode(FriendlyByteBuf buf) {
        return new CastCustomSpellPacket(buf.m_130136_(HASH_LENGTH));
    }

    public static void handle(CastCustomSpellPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The cast is queued to run on the server's main thread, and its returned CastResult is
        // dropped here, so the player learns the outcome only through the feedback messages.
        context.enqueueWork(() -> handleCastRequest(context.getSender(), message.canonicalHash));
        context.setPacketHandled(true);
    }

    /**
     * Returns the result of the first gate that fails, or CAST. Because the gates run in order, a
     * restrained player who sends the hash of an unknown spell gets CAST_RESTRAINED, and Qi is
     * touched only after every earlier check has passed.
     */
    public static CastResult handleCastRequest(ServerPlayer player, String canonicalHash) {
        if (player == null || !TalismanPlanHasher.isCanonicalHash(canonicalHash)) {
            return CastResult.INVALID_REQUEST;
        }

        // A player without the cultivation capability is treated like a malformed request and gets
        // no message.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return CastResult.INVALID_REQUEST;
        }

        if (rejectRestrainedCast(player, data)) {
            return CastResult.CAST_RESTRAINED;
        }

        // The hash must name a spell stored in this player's own data, so the hash of a spell the
        // player does not own fails here.
        CustomSpellDefinition definition = data.findCustomSpell(canonicalHash).orElse(null);
        if (definition == null) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_unknown");
            return CastResult.UNKNOWN_SPELL;
        }
        UnifiedSpellLoadout.Entry selected = UnifiedSpellLoadout.selected(data);
        // Owning the spell is not enough: the loadout's selected entry must be a custom spell
        // whose id equals this hash.
        if (selected.kind() != UnifiedSpellLoadout.Kind.CUSTOM || !canonicalHash.equals(selected.id())) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_not_equipped");
            return CastResult.NOT_EQUIPPED;
        }

        CompiledTalismanPlan compiled;
        try {
            // The stored definition is recompiled on the server, and a definition that no longer
            // compiles signals it with IllegalArgumentException.
            compiled = definition.compile();
        } catch (IllegalArgumentException exception) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_invalid");
            return CastResult.INVALID_PLAN;
        }
        // The recompiled hash must still equal the requested one, and complexity above 12 is
        // refused; for example, a cost of 13 returns INVALID_PLAN even when the hash matches.
        if (!canonicalHash.equals(compiled.canonicalHash()) || compiled.complexityCost() > 12) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_invalid");
            return CastResult.INVALID_PLAN;
        }
        // Only ACTIVE plans can be cast through this request; any other use mode stops here.
        if (compiled.useMode() != TalismanUseMode.ACTIVE) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_active_only");
            return CastResult.ACTIVE_ONLY;
        }

        // The cast cost comes from the balance table applied to the plan's own Qi cost; a result
        // of zero or less is refused rather than allowing a free cast.
        long qiCost = SpellBalanceTable.customSpellCastQiCost(compiled.qiCost());
        // Short-circuiting means consumeQi is called only when current Qi already covers the cost,
        // and a false return from it is still treated as insufficient Qi.
        if (qiCost <= 0L || data.getCurrentQi() < qiCost || !data.consumeQi(qiCost)) {
            // The message takes the required cost and the player's current Qi as its two
            // arguments.
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.custom_spell.cast_insufficient_qi",
                    qiCost, data.getCurrentQi()).m_130940_(ChatFormatting.RED), true);
            return CastResult.INSUFFICIENT_QI;
        }

        // Execution uses the definition's plan. A rejected execution refunds exactly what was
        // taken, so if 30 Qi was consumed and the executor returns false, restoreQi(30) gives it
        // back.
        if (!TalismanExecutor.executeSpell(player, definition.plan())) {
            data.restoreQi(qiCost);
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_failed");
            return CastResult.EXECUTION_REJECTED;
        }
        // Only a successful cast reaches these two calls, so failed attempts neither fire
        // spellcast triggers nor resync the capability.
        TalismanTriggerEventRuntime.offerSpellcast(player);
        CapabilityEvents.syncToClient(player);
        return CastResult.CAST;
    }

    public String canonicalHash() {
        return this.canonicalHash;
    }

    /**
     * Shared by every gate that reports a plain translated key in red.
     */
    private static void feedback(ServerPlayer player, String translationKey) {
        player.m_5661_(
                Component.m_237115_(translationKey).m_130940_(ChatFormatting.RED),
                true);
    }

    /**
     * Returns true after sending the message for the first restraint it finds. The checks run in a
     * fixed order, so a player who is both imprisoned and time-stopped sees only the water prison
     * message.
     */
    private static boolean rejectRestrainedCast(ServerPlayer player, CultivationData data) {
        if (data.isVoidEscapeActive() || data.isCharging()) {
            feedback(player, "message.teldavo_cultivation.escape_technique.busy");
            return true;
        }
        if (IceShellRestraintHandler.isRestrained(player)) {
            feedback(player, "message.teldavo_cultivation.ice_shell.action_locked");
            return true;
        }
        if (SoulHookHandler.isActionLocked(player)) {
            feedback(player, "message.teldavo_cultivation.soul_hook_spell.action_locked");
            return true;
        }
        if (WaterPrisonHandler.isImprisoned(player)) {
            feedback(player, "message.teldavo_cultivation.water_prison.caster_locked");
            return true;
        }
        if (TimeStasisHandler.isEntityStopped(player)) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_restrained");
            return true;
        }
        if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)) {
            feedback(player, "message.teldavo_cultivation.nascent_soul_out_of_body.blocked");
            return true;
        }
        if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            feedback(player, "message.teldavo_cultivation.meridian_frozen.caster_locked");
            return true;
        }
        if (SpiritLockHandler.isEntityLocked(player)) {
            feedback(player, "message.teldavo_cultivation.spirit_lock.caster_locked");
            return true;
        }
        return false;
    }
}
