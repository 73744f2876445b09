/*
 * Handles a client request to cast one of the player's custom spells, which the packet identifies
 * only by its canonical hash string. handle queues handleCastRequest, and that method checks
 * things in a fixed order: the sender and hash format, the player's restraint states, that the
 * spell is known and currently selected, that its plan recompiles to the same hash within the
 * complexity limit and is an active-use plan, the immortal-force gate, the Hantian last-stand
 * gate, and finally qi. Qi is deducted and the plan executed only after every check passes, and
 * the qi is refunded if execution is refused.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanHasher;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端只提交待施放法术 hash；服务端在 {@link CultivationData} 中重新匹配、
 * 重新编译校验，在服务端重算真实消耗后执行。
 */
public final class CastCustomSpellPacket {
    /**
     * Encode and decode use the same limit, so a hash longer than this cannot travel in the
     * packet.
     */
    public static final int HASH_LENGTH = 64;

    private final String canonicalHash;

    /**
     * A null hash is stored as an empty string so later code never sees null. Whether the string
     * is usable is decided by the isCanonicalHash check in handleCastRequest.
     */
    public CastCustomSpellPacket(String canonicalHash) {
        this.canonicalHash = canonicalHash == null ? "" : canonicalHash;
    }

    public static void encode(CastCustomSpellPacket message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.canonicalHash, HASH_LENGTH);
    }

    public static CastCustomSpellPacket decode(FriendlyByteBuf buffer) {
        return new CastCustomSpellPacket(buffer.m_130136_(HASH_LENGTH));
    }

    public static void handle(CastCustomSpellPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The cast runs later on the queued work rather than in the network callback, and the
        // CastResult it returns is discarded here.
        context.enqueueWork(() -> handleCastRequest(context.getSender(), message.canonicalHash));
        context.setPacketHandled(true);
    }

    /**
     * The early INVALID_REQUEST returns send no message. Every other rejection sends the player a
     * red message, either here or through rejectRestrainedCast. Nothing on the player is changed
     * until the qi step.
     */
    public static CastResult handleCastRequest(ServerPlayer player, String canonicalHash) {
        if (player == null || !TalismanPlanHasher.isCanonicalHash(canonicalHash)) {
            return CastResult.INVALID_REQUEST;
        }

        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return CastResult.INVALID_REQUEST;
        }
        if (rejectRestrainedCast(player, data)) {
            return CastResult.CAST_RESTRAINED;
        }

        // 重新从服务端持有的 Custom Spell 集中匹配请求 hash，而不是信任客户端展示或索引。
        CustomSpellDefinition definition = data.findCustomSpell(canonicalHash).orElse(null);
        if (definition == null) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_unknown");
            return CastResult.UNKNOWN_SPELL;
        }
        // Knowing the spell is not enough. The loadout's selected entry must be a CUSTOM entry
        // whose id equals the requested hash.
        UnifiedSpellLoadout.Entry selected = UnifiedSpellLoadout.selected(data);
        if (selected.kind() != UnifiedSpellLoadout.Kind.CUSTOM || !canonicalHash.equals(selected.id())) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_not_equipped");
            return CastResult.NOT_EQUIPPED;
        }

        CompiledTalismanPlan compiled;
        try {
            compiled = definition.compile();
        } catch (IllegalArgumentException exception) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_invalid");
            return CastResult.INVALID_PLAN;
        }
        // The hash is recomputed from the stored plan instead of being trusted. If the stored
        // definition no longer compiles to the same hash, or its complexity cost exceeds the
        // balance table maximum, the spell is refused as invalid.
        if (!canonicalHash.equals(compiled.canonicalHash())
                || compiled.complexityCost() > SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_invalid");
            return CastResult.INVALID_PLAN;
        }
        if (compiled.useMode() != TalismanUseMode.ACTIVE) {
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_active_only");
            return CastResult.ACTIVE_ONLY;
        }
        // If any glyph of the plan maps to a spell that needs immortal force, the refusal text for
        // that spell and the player's realm is shown in red.
        Optional<Spell> immortal = TalismanManifestationSpellLinks.firstNeedingImmortalForce(
                data, definition.plan().glyphs());
        if (immortal.isPresent()) {
            player.m_5661_(
                    ImmortalForce.spellRefusal(immortal.get(), data.getRealm()).m_6881_()
                            .m_130940_(ChatFormatting.RED),
                    true);
            return CastResult.IMMORTAL_FORCE_REQUIRED;
        }
        // An active Hantian last stand blocks casting after all the plan checks. It reports
        // CAST_RESTRAINED, the same result as the restraint checks.
        if (HantianLastStand.active(data)) {
            player.m_5661_(HantianTechnique.qiSealMessage(), true);
            return CastResult.CAST_RESTRAINED;
        }
        // 服务端重算实际真元消耗，不采信客户端提交的任何数据。
        long cost = SpellBalanceTable.customSpellCastQiCost(player, compiled.qiCost());
        // The cost must be positive and covered by current qi, and consumeQi must also succeed.
        // For example, a cost of 40 with 30 qi fails, and the message shows 40 and 30. A cost of 0
        // is refused outright.
        if (cost <= 0 || data.getCurrentQi() < cost || !data.consumeQi(cost)) {
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.custom_spell.cast_insufficient_qi",
                            cost, data.getCurrentQi())
                    .m_130940_(ChatFormatting.RED), true);
            return CastResult.INSUFFICIENT_QI;
        }
        // 执行被拒绝时退还已扣除的真元。
        if (!TalismanExecutor.executeSpell(player, definition.plan())) {
            data.restoreQi(cost);
            feedback(player, "message.teldavo_cultivation.custom_spell.cast_failed");
            return CastResult.EXECUTION_REJECTED;
        }
        // These three calls run only after a successful cast. World realm pressure receives the
        // cost that was actually paid, and the client is synced last so it sees the reduced qi.
        TalismanTriggerEventRuntime.offerSpellcast(player);
        WorldRealmPressure.paidPlayerCast(player, cost);
        CapabilityEvents.syncToClient(player);
        return CastResult.CAST;
    }

    public String canonicalHash() {
        return canonicalHash;
    }

    /**
     * Outcome of handleCastRequest, with one value per exit point. CAST is the only success.
     */
    public enum CastResult {
        CAST, INVALID_REQUEST, UNKNOWN_SPELL, NOT_EQUIPPED, INVALID_PLAN, ACTIVE_ONLY,
        CAST_RESTRAINED, INSUFFICIENT_QI, EXECUTION_REJECTED, IMMORTAL_FORCE_REQUIRED
    }

    /**
     * Sends the translated key to the player in red, with no arguments.
     */
    private static void feedback(ServerPlayer player, String translationKey) {
        player.m_5661_(Component.m_237115_(translationKey).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * The checks run in order and the first match wins, so the player gets exactly one message
     * even when several restraints apply at once.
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
