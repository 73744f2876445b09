/*
 * Server-side actions that change a player's learned custom spells and spell-wheel bindings, and
 * tell the player the outcome in colored translated messages. Each method reads the player's
 * CultivationData from the capability and returns its failure value when the player or the data is
 * missing. The change itself is made by CultivationData or UnifiedSpellLoadout, and the client is
 * synced only on paths where something changed.
 */
package com.teldavo.cultivation.cultivation.spell.custom;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CustomSpellMutationService {
    private CustomSpellMutationService() {}

    public static CultivationData.CustomSpellLearnResult learn(ServerPlayer player, CustomSpellDefinition definition) {
        if (player == null || definition == null) return CultivationData.CustomSpellLearnResult.DATA_UNAVAILABLE;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return CultivationData.CustomSpellLearnResult.DATA_UNAVAILABLE;
        CultivationData.CustomSpellLearnResult result = data.learnCustomSpell(definition);
        // The name already stored under this id is preferred, so the ALREADY_KNOWN message shows
        // the copy the player actually has; the incoming definition's name is used only when
        // nothing is stored under that id.
        Component knownName = data.findCustomSpell(definition.id())
                .map(CustomSpellDefinition::displayName).orElseGet(definition::displayName);
        switch (result) {
            case LEARNED -> {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.custom_spell.learned", definition.displayName()
                ).m_130940_(ChatFormatting.GOLD), false);
                // LEARNED is the only result here that triggers a client sync.
                CapabilityEvents.syncToClient(player);
            }
            case ALREADY_KNOWN -> player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.custom_spell.already_known", knownName
            ).m_130940_(ChatFormatting.GRAY), false);
            case LIMIT_REACHED -> player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.custom_spell.limit_reached",
                    SpellBalanceTable.customSpellLearnCapacity(data.getRealm())
            ).m_130940_(ChatFormatting.RED), false);
            case REALM_LOCKED -> player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.custom_spell.realm_locked"
            ).m_130940_(ChatFormatting.RED), false);
            // Any other result, such as DATA_UNAVAILABLE from learnCustomSpell, is returned to the
            // caller without a message.
            default -> {
            }
        }
        return result;
    }

    public static boolean forget(ServerPlayer player, String canonicalHash) {
        if (player == null) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // The display name is read before forgetCustomSpell runs, so the success message can still
        // show it.
        Component forgottenName = data.findCustomSpell(canonicalHash)
                .map(CustomSpellDefinition::displayName).orElse(null);
        // Because of short-circuiting, an unknown hash never reaches forgetCustomSpell; both that
        // case and a refused forget return false with no message.
        if (forgottenName == null || !data.forgetCustomSpell(canonicalHash)) return false;
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.custom_spell.forget.success", forgottenName
        ).m_130940_(ChatFormatting.GOLD), false);
        CapabilityEvents.syncToClient(player);
        return true;
    }

    public static boolean equip(ServerPlayer player, int slot, String canonicalHash) {
        if (player == null) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isValidSpellWheelSlot(slot)) return false;
        // A null hash is treated as an empty identity, which makes setSlot clear the slot on the
        // current wheel page.
        String normalized = canonicalHash == null ? "" : canonicalHash;
        // Any non-empty identity must be a learned custom spell, so ordinary spell ids are
        // rejected here even though setSlot would accept them.
        if (!normalized.isEmpty() && data.findCustomSpell(normalized).isEmpty()) return false;
        UnifiedSpellLoadout.MutationResult result = UnifiedSpellLoadout.setSlot(data, slot, normalized);
        if (result == UnifiedSpellLoadout.MutationResult.CHANGED) CapabilityEvents.syncToClient(player);
        // UNCHANGED counts as success, so re-equipping what is already bound returns true without
        // a sync.
        return result == UnifiedSpellLoadout.MutationResult.CHANGED
                || result == UnifiedSpellLoadout.MutationResult.UNCHANGED;
    }
}
