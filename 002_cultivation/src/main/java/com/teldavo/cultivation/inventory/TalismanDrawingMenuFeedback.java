/*
 * Server-side effects that close out drawing-menu actions. They return the menu cursor stack to
 * the player, play sound, sync and show a message after a talisman batch or spell book is made,
 * and send red rejection messages. The two finish methods mark the inventory with m_6596_, run the
 * caller's mutation, sync capability data to the client, and only then play sounds and send the
 * message. The prerequisite checks report only the first missing rune insight chapter or source
 * spell.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightLocks;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** Completion effects, synchronization, and rejection messages for drawing menus. */
final class TalismanDrawingMenuFeedback {
    private TalismanDrawingMenuFeedback() {
    }

    /**
     * Passes PlayerItemReturn a source that snapshots a copy of the cursor stack and clears the
     * cursor only if the live stack still matches that snapshot. A match means equal count and
     * ItemStack.m_150942_ holding. If the outcome is SOURCE_RETAINED, the stack stays on the
     * cursor and an error naming the player is logged.
     */
    static void settleCursor(TalismanDrawingMenu menu, ServerPlayer player) {
        if (PlayerItemReturn.returnOwned(player, new PlayerItemReturn.OwnedSource() {
            @Override
            public ItemStack snapshot() {
                return menu.m_142621_().m_41777_();
            }

            @Override
            public boolean commitRemoval(ItemStack expected) {
                ItemStack actual = menu.m_142621_();
                // A changed cursor returns false, so the removal is not committed and the live
                // stack is left untouched.
                if (actual.m_41613_() != expected.m_41613_() || !ItemStack.m_150942_(actual, expected)) {
                    return false;
                }
                menu.m_142503_(ItemStack.f_41583_);
                return true;
            }
        }, -1) == PlayerItemReturn.Outcome.SOURCE_RETAINED) {
            TeldavoCultivationMod.LOGGER.error("[{}] Talisman menu retained unsettled cursor for player {}",
                    "teldavo_cultivation", player.m_36316_().getName());
        }
    }

    /**
     * The capability sync runs after constructAcknowledgedMutation, so the client gets the
     * post-mutation data. The brush sound plays only when brushBroke is true. The message carries
     * count, talismanName and qiSpent in that order.
     */
    static void finishTalisman(ServerPlayer player, BlockPos tablePos, Runnable constructAcknowledgedMutation,
                               int count, long qiSpent, boolean brushBroke, Component talismanName) {
        player.m_150109_().m_6596_();
        constructAcknowledgedMutation.run();
        CapabilityEvents.syncToClient(player);
        player.m_9236_().m_5594_(null, tablePos, SoundEvents.f_11887_, SoundSource.BLOCKS, 0.65f, 1.25f);
        if (brushBroke) {
            player.m_9236_().m_5594_(null, tablePos, SoundEvents.f_12018_, SoundSource.PLAYERS, 0.8f, 1.0f);
        }
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.talisman.sealed_named_batch",
                count, talismanName, qiSpent).m_130940_(ChatFormatting.DARK_RED), true);
    }

    /**
     * Same sequence as finishTalisman, without a brush sound. The age cost arrives in tenths and
     * is shown divided by 10.0, so 25 displays as 2.5.
     */
    static void finishSpell(ServerPlayer player, BlockPos tablePos, Runnable constructAcknowledgedMutation, long qiSpent,
                            int sustainedAgeCostTenths, Component authoredSpellName) {
        player.m_150109_().m_6596_();
        constructAcknowledgedMutation.run();
        CapabilityEvents.syncToClient(player);
        player.m_9236_().m_5594_(null, tablePos, SoundEvents.f_11887_, SoundSource.BLOCKS, 0.75f, 1.15f);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.custom_spell_book.created",
                authoredSpellName, qiSpent, sustainedAgeCostTenths / 10.0D).m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * A null player, or one without the capability, passes null data to
     * RuneInsightLocks.firstMissing. An empty result returns true. Otherwise the missing chapter's
     * displayKey goes into the rejection message and the method returns false.
     */
    static boolean hasRuneInsightPrerequisites(ServerPlayer player, Iterable<ResourceLocation> drafted) {
        CultivationData data = player == null
                ? null
                : CultivationCapability.get(player).orElse(null);
        Optional<RuneInsightChapter> missing = RuneInsightLocks.firstMissing(data, drafted);
        if (missing.isEmpty()) {
            return true;
        }
        reject(player, "gui.teldavo_cultivation.talisman.tooltip.requires_rune_insight",
                Component.m_237115_(missing.orElseThrow().displayKey()));
        return false;
    }

    /**
     * Same pattern as hasRuneInsightPrerequisites, but asks TalismanManifestationSpellLinks for
     * the first missing Spell and shows its displayName.
     */
    static boolean hasSourceSpellPrerequisites(ServerPlayer player, Iterable<ResourceLocation> drafted) {
        CultivationData data = player == null
                ? null
                : CultivationCapability.get(player).orElse(null);
        Optional<Spell> missing =
                TalismanManifestationSpellLinks.firstMissing(data, drafted);
        if (missing.isEmpty()) {
            return true;
        }
        reject(player, "gui.teldavo_cultivation.talisman.tooltip.requires_source_spell",
                missing.orElseThrow().displayName());
        return false;
    }

    /**
     * Every rejection is red and uses the same m_5661_ call with true as the finish messages do.
     */
    static void reject(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.RED), true);
    }

    static void rejectInsufficientQi(ServerPlayer player, long required, long available) {
        reject(player, "message.teldavo_cultivation.talisman.insufficient_qi", required, available);
    }

    /**
     * The cost in tenths is shown as a decimal, so 63 becomes 6.3, and 5 is passed as the second
     * message argument.
     */
    static void rejectSpellCreationAgeLimit(ServerPlayer player, int sustainedAgeCostTenths) {
        reject(player, "message.teldavo_cultivation.custom_spell_book.age_limit",
                sustainedAgeCostTenths / 10.0D, 5);
    }
}
