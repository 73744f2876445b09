/*
 * Carries out custom spell changes for a server player on their CultivationData: learning with a
 * chat message per result, forgetting, and placing a spell in a loadout slot. Each entry point
 * first fetches the data from CultivationCapability and returns a failure value when it is absent.
 * CapabilityEvents.syncToClient runs only after a change that succeeded, so the client copy is not
 * resent for rejected or no-op requests.
 */
package com.teldavo.cultivation.cultivation.spell.custom;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightLocks;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** 服务端自定义法术的学习、遗忘与装配入口；数据变更后同步给客户端。 */
public final class CustomSpellMutationService {
    private CustomSpellMutationService() {}

    public static CultivationData.CustomSpellLearnResult learn(
            ServerPlayer player,
            CustomSpellDefinition definition) {
        if (player == null || definition == null) {
            return CultivationData.CustomSpellLearnResult.DATA_UNAVAILABLE;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return CultivationData.CustomSpellLearnResult.DATA_UNAVAILABLE;
        }
        CultivationData.CustomSpellLearnResult result = data.learnCustomSpell(definition);
        // 重复学习时显示已存定义的名称；仅 ALREADY_KNOWN 会用到。
        Component knownName = data.findCustomSpell(definition.id())
                .map(CustomSpellDefinition::displayName)
                .orElseGet(definition::displayName);
        switch (result) {
            case LEARNED -> {
                player.m_5661_(Component.m_237110_(
                                "message.teldavo_cultivation.custom_spell.learned",
                                definition.displayName())
                        .m_130940_(ChatFormatting.GOLD), false);
                // Only the LEARNED branch syncs to the client.
                CapabilityEvents.syncToClient(player);
            }
            case ALREADY_KNOWN -> player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.custom_spell.already_known",
                            knownName)
                    .m_130940_(ChatFormatting.GRAY), false);
            // The message shows the realm's capacity from SpellBalanceTable, not how many spells
            // the book holds.
            case LIMIT_REACHED -> player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.custom_spell.limit_reached",
                            SpellBalanceTable.customSpellCapacity(data.getRealm()))
                    .m_130940_(ChatFormatting.RED), false);
            case REALM_LOCKED -> player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.custom_spell.realm_locked")
                    .m_130940_(ChatFormatting.RED), false);
            // If firstMissing finds no missing source spell, no message is sent; the rune insight
            // branch below behaves the same way.
            case SOURCE_SPELL_LOCKED -> TalismanManifestationSpellLinks.firstMissing(
                            data, definition.plan().glyphs())
                    .ifPresent(sourceSpell -> player.m_5661_(Component.m_237110_(
                                    "gui.teldavo_cultivation.talisman.tooltip.requires_source_spell",
                                    sourceSpell.displayName())
                            .m_130940_(ChatFormatting.RED), false));
            case RUNE_INSIGHT_LOCKED -> RuneInsightLocks.firstMissing(
                            data, definition.plan().glyphs())
                    .ifPresent(chapter -> player.m_5661_(Component.m_237110_(
                                    "gui.teldavo_cultivation.talisman.tooltip.requires_rune_insight",
                                    Component.m_237115_(chapter.displayKey()))
                            .m_130940_(ChatFormatting.RED), false));
            // Any other result, including DATA_UNAVAILABLE, sends nothing but is still returned to
            // the caller.
            default -> {
            }
        }
        return result;
    }

    public static boolean forget(ServerPlayer player, String canonicalHash) {
        if (player == null) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return false;
        }
        // The name must be read before forgetting because the entry is gone afterward; an unknown
        // hash yields no name, and the method returns false without calling forgetCustomSpell.
        Component forgottenName = data.findCustomSpell(canonicalHash)
                .map(CustomSpellDefinition::displayName)
                .orElse(null);
        if (forgottenName != null && data.forgetCustomSpell(canonicalHash)) {
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.custom_spell.forget.success",
                            forgottenName)
                    .m_130940_(ChatFormatting.GOLD), false);
            CapabilityEvents.syncToClient(player);
            return true;
        }
        return false;
    }

    public static boolean equip(ServerPlayer player, int slot, String canonicalHash) {
        if (player == null) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Only slots 0 to 7 are accepted; a negative slot or 8 and above returns false before the
        // loadout is touched.
        if (data == null || slot < 0 || slot >= 8) {
            return false;
        }
        // A null hash becomes the empty string, which skips the learned-spell lookup and goes to
        // setSlot unchanged; any non-empty hash must name a learned spell.
        String normalized = canonicalHash == null ? "" : canonicalHash;
        if (!normalized.isEmpty() && data.findCustomSpell(normalized).isEmpty()) {
            return false;
        }
        UnifiedSpellLoadout.MutationResult result = UnifiedSpellLoadout.setSlot(data, slot, normalized);
        if (result == UnifiedSpellLoadout.MutationResult.CHANGED) {
            CapabilityEvents.syncToClient(player);
        }
        // UNCHANGED also counts as success, so equipping the spell already in a slot returns true
        // without a sync.
        return result == UnifiedSpellLoadout.MutationResult.CHANGED
                || result == UnifiedSpellLoadout.MutationResult.UNCHANGED;
    }
}
