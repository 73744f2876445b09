/*
 * Server-side helpers that the talisman drawing menu calls to settle a leftover cursor stack,
 * announce a finished talisman batch or spell, and reject actions with red-styled messages. The
 * prerequisite checks read the player's cultivation data, which may be absent, and ask lock
 * lookups for the first missing chapter or spell. On a miss they send the rejection themselves and
 * return false, so the caller only has to stop. Both finish methods follow one order: mark the
 * inventory changed, run the caller's acknowledgement, sync capability data to the client, then
 * play sounds and send the message.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightLocks;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

final class TalismanDrawingMenuFeedback {
    private TalismanDrawingMenuFeedback() {}

    /**
     * Hands the menu's stack to PlayerItemReturn.returnOwned as an owned source. snapshot gives a
     * copy, and commitRemoval empties the menu's stack only on confirmation. When the outcome is
     * SOURCE_RETAINED the stack stays in the menu and only an error is logged.
     */
    static void settleCursor(TalismanDrawingMenu menu, ServerPlayer player) {
        PlayerItemReturn.Outcome outcome = PlayerItemReturn.returnOwned(player,
            new PlayerItemReturn.OwnedSource() {
                @Override public ItemStack snapshot() { return menu.m_142621_().m_41777_(); }
                @Override public boolean commitRemoval(ItemStack expected) {
                    ItemStack current = menu.m_142621_();
                    // Removal is refused if the stack changed between snapshot and commit, in
                    // count or in what m_150942_ compares, so a stale snapshot never clears a
                    // different stack.
                    if (current.m_41613_() != expected.m_41613_() ||
                        !ItemStack.m_150942_(current, expected)) return false;
                    menu.m_142503_(ItemStack.f_41583_);
                    return true;
                }
            }, -1);
        if (outcome == PlayerItemReturn.Outcome.SOURCE_RETAINED) {
            TeldavoCultivationMod.LOGGER.error(
                "[{}] Talisman menu retained unsettled cursor for player {}",
                "teldavo_cultivation", player.m_36316_().getName());
        }
    }

    static void finishTalisman(
        ServerPlayer player, BlockPos tablePos, Runnable acknowledgeMutation,
        int count, long qiSpent, boolean brushBroke, Component authoredName) {
        player.m_150109_().m_6596_();
        // The acknowledgement runs after the inventory is marked changed and before the capability
        // sync.
        acknowledgeMutation.run();
        CapabilityEvents.syncToClient(player);
        player.m_9236_().m_5594_(null, tablePos, SoundEvents.f_11887_, SoundSource.BLOCKS, 0.65F, 1.25F);
        // The second sound plays only when the brush broke, and on the PLAYERS source instead of
        // BLOCKS.
        if (brushBroke) {
            player.m_9236_().m_5594_(null, tablePos, SoundEvents.f_12018_, SoundSource.PLAYERS, 0.8F, 1.0F);
        }
        // The translation arguments are, in order, batch count, authored name and qi spent.
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.talisman.sealed_named_batch",
            count, authoredName, qiSpent).m_130940_(ChatFormatting.DARK_RED), true);
    }

    static void finishSpell(
        ServerPlayer player, BlockPos tablePos, Runnable acknowledgeMutation,
        long qiSpent, int ageCostTenths, Component spellName) {
        player.m_150109_().m_6596_();
        acknowledgeMutation.run();
        CapabilityEvents.syncToClient(player);
        player.m_9236_().m_5594_(null, tablePos, SoundEvents.f_11887_, SoundSource.BLOCKS, 0.75F, 1.15F);
        player.m_5661_(Component.m_237110_(
            "message.teldavo_cultivation.custom_spell_book.created",
            spellName, qiSpent, ageCostTenths / 10.0D).m_130940_(ChatFormatting.GOLD), true);
    }

    static boolean hasRuneInsightPrerequisites(ServerPlayer player,
        Iterable<ResourceLocation> glyphIds) {
        // A null player or a missing capability yields null cultivation data, which is still
        // passed to the lock lookup.
        CultivationData cultivation = player == null ? null
            : CultivationCapability.get(player).orElse(null);
        java.util.Optional<RuneInsightChapter> missing =
            RuneInsightLocks.firstMissing(cultivation, glyphIds);
        // The message names the first missing chapter through its display key.
        if (missing.isEmpty()) return true;
        reject(player, "gui.teldavo_cultivation.talisman.tooltip.requires_rune_insight",
            Component.m_237115_(missing.orElseThrow().displayKey()));
        return false;
    }

    static boolean hasSourceSpellPrerequisites(ServerPlayer player, Iterable<ResourceLocation> glyphIds) {
        CultivationData cultivation = player == null ? null : CultivationCapability.get(player).orElse(null);
        java.util.Optional<com.teldavo.cultivation.cultivation.spell.Spell> missing =
            TalismanManifestationSpellLinks.firstMissing(cultivation, glyphIds);
        // Missing source spells are checked before the immortal force requirement, so only one
        // refusal is ever sent per call.
        if (missing.isPresent()) {
            reject(player, "gui.teldavo_cultivation.talisman.tooltip.requires_source_spell",
                missing.orElseThrow().displayName());
            return false;
        }
        java.util.Optional<com.teldavo.cultivation.cultivation.spell.Spell> immortal =
            TalismanManifestationSpellLinks.firstNeedingImmortalForce(cultivation, glyphIds);
        if (immortal.isEmpty()) return true;
        player.m_5661_(com.teldavo.cultivation.cultivation.ImmortalForce
            .spellRefusal(immortal.get(), cultivation == null ? null : cultivation.getRealm())
            .m_6881_().m_130940_(ChatFormatting.RED), true);
        return false;
    }

    static void reject(ServerPlayer player, String key, Object... arguments) {
        // The varargs become the translation arguments in the given order.
        player.m_5661_(Component.m_237110_(key, arguments).m_130940_(ChatFormatting.RED), true);
    }

    static void rejectInsufficientQi(ServerPlayer player, long required, long current) {
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.talisman.insufficient_qi",
            required, current).m_130940_(ChatFormatting.RED), true);
    }

    static void rejectSpellCreationAgeLimit(ServerPlayer player, int ageCostTenths) {
        player.m_5661_(Component.m_237110_(
            "message.teldavo_cultivation.custom_spell_book.age_limit",
            ageCostTenths / 10.0D, 5)
            .m_130940_(ChatFormatting.RED), true);
    }
}
