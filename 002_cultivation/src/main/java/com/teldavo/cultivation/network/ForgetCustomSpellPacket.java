/*
 * Asks the server to forget one of the sender's custom spells, identified by its canonical hash.
 * The hash is capped at HASH_LENGTH characters on the wire. handleRequest checks the hash's format
 * and that the spell is known, then removes it through CustomSpellMutationService and returns a
 * ForgetResult.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellMutationService;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanHasher;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class ForgetCustomSpellPacket {
    public static final int HASH_LENGTH = 64;

    private final String canonicalHash;

    public ForgetCustomSpellPacket(String canonicalHash) {
        // Null becomes an empty string so encode always has a value to write.
        this.canonicalHash = canonicalHash == null ? "" : canonicalHash;
    }

    public static void encode(ForgetCustomSpellPacket message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.canonicalHash, HASH_LENGTH);
    }

    public static ForgetCustomSpellPacket decode(FriendlyByteBuf buffer) {
        return new ForgetCustomSpellPacket(buffer.m_130136_(HASH_LENGTH));
    }

    public static void handle(ForgetCustomSpellPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleRequest(context.getSender(), message.canonicalHash));
        context.setPacketHandled(true);
    }

    /**
     * A null player or malformed hash returns INVALID_REQUEST with no message. An unknown spell
     * and a refused removal both show the failure message and return UNKNOWN_SPELL. handle drops
     * the returned result.
     */
    public static ForgetResult handleRequest(ServerPlayer player, String canonicalHash) {
        if (player == null || !TalismanPlanHasher.isCanonicalHash(canonicalHash)) {
            return ForgetResult.INVALID_REQUEST;
        }
        // Known means the player's cultivation capability is present and holds a spell for this
        // hash; a missing capability counts as unknown.
        boolean known = CultivationCapability.get(player)
                .flatMap(data -> data.findCustomSpell(canonicalHash))
                .isPresent();
        if (!known) {
            feedbackFailure(player);
            return ForgetResult.UNKNOWN_SPELL;
        }
        if (!CustomSpellMutationService.forget(player, canonicalHash)) {
            feedbackFailure(player);
            return ForgetResult.UNKNOWN_SPELL;
        }
        return ForgetResult.FORGOTTEN;
    }

    public String canonicalHash() {
        return canonicalHash;
    }

    private static void feedbackFailure(ServerPlayer player) {
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.custom_spell.forget.failed")
                .m_130940_(net.minecraft.ChatFormatting.RED), false);
    }

    /**
     * FORGOTTEN is returned only when CustomSpellMutationService.forget reports true.
     */
    public enum ForgetResult {
        FORGOTTEN,
        INVALID_REQUEST,
        UNKNOWN_SPELL
    }
}
