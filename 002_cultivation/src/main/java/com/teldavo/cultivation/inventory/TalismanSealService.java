/*
 * Seals talismans on the server for a drawing menu. tryComplete checks the request token, the
 * name, the glyph design against the table's stored draft, the player's prerequisites, the table
 * materials, a free output slot and one unit of qi before anything is spent. It then loops,
 * crafting one talisman per pass (up to 64 when craftMaximum is set). Each pass checks materials,
 * slot and qi again, consumes the qi, then calls commitOne to use paper, cinnabar and the brush
 * and place the output. The batch stops at the first failed check or broken brush, and
 * finishCompletion reports the count and total qi.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanCreationNamePolicy;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side completion transaction for one or a batch of sealed talismans.
 */
final class TalismanSealService {
    private TalismanSealService() {
    }

    static boolean tryComplete(TalismanDrawingMenu menu, ServerPlayer player, TalismanUseMode mode,
                               List<ResourceLocation> glyphIds, int expectedRevision, long expectedNonce,
                               boolean craftMaximum, String explicitName) {
        // A request whose revision or nonce does not match is refused here with no rejection
        // message, before any other validation runs.
        if (!menu.acceptsRequest(player, expectedRevision, expectedNonce)) {
            return false;
        }

        String safeName;
        // Only an IllegalArgumentException from the name policy becomes an invalid_name rejection;
        // any other exception propagates to the caller.
        try {
            safeName = TalismanCreationNamePolicy.normalizeExplicitName(explicitName);
        } catch (IllegalArgumentException ignored) {
            menu.reject(player, "message.teldavo_cultivation.creation.invalid_name");
            return false;
        }

        // Compilation runs before the table lookup, so a design that cannot compile is reported
        // with the compiler's own issue key.
        PreparedSeal prepared = compileOrReject(player, mode, glyphIds);
        if (prepared == null) {
            return false;
        }

        TalismanTableBlockEntity table = menu.tableEntity();
        TalismanDraft requestedDraft = TalismanDraft.of(mode, glyphIds);
        // The mode and glyphs sent with the request must equal the draft stored on the table. A
        // missing table or a mismatch is rejected, and menu.m_38946_() is called before returning.
        if (table == null || !requestedDraft.equals(table.getDraft())) {
            menu.reject(player, "message.teldavo_cultivation.talisman.invalid_design");
            menu.m_38946_();
            return false;
        }
        if (!menu.hasSourceSpellPrerequisites(player, requestedDraft.glyphs())) {
            return false;
        }
        if (!menu.hasRuneInsightPrerequisites(player, requestedDraft.glyphs())) {
            return false;
        }
        if (!hasRequiredMaterials(menu, player)) {
            return false;
        }

        ItemStack output = InscribedTalismanItem.create(prepared.plan(), safeName);
        if (output.m_41619_()) {
            menu.reject(player, "message.teldavo_cultivation.talisman.invalid_design");
            return false;
        }

        // This first slot lookup exists only to reject a full inventory before any qi is spent;
        // each loop pass looks the slot up again.
        int firstOutputSlot = TalismanSealInventory.findOutputSlot(player.m_150109_(), output);
        if (firstOutputSlot < 0) {
            menu.reject(player, "message.teldavo_cultivation.talisman.inventory_full");
            return false;
        }

        CultivationData cultivation = CultivationCapability.get(player).orElse(null);
        long unitQi = prepared.compiled().qiCost();
        // A missing cultivation capability is reported as zero current qi, and it takes the same
        // rejection path as too little qi.
        if (cultivation == null || cultivation.getCurrentQi() < unitQi) {
            menu.rejectInsufficientQi(player, unitQi, cultivation == null ? 0 : cultivation.getCurrentQi());
            return false;
        }

        // With craftMaximum set, 64 passes are attempted, otherwise one. Example: enough materials
        // and slots but qi for exactly 3 units gives 3 completions, and the fourth pass stops on
        // the qi check.
        int requested = craftMaximum ? 64 : 1;
        int completed = 0;
        long qiSpent = 0;
        boolean brushBroke = false;
        for (int index = 0; index < requested; index++) {
            int outputSlot = TalismanSealInventory.findOutputSlot(player.m_150109_(), output);
            // Earlier passes use up materials, slots and qi, so all three are checked again here.
            // Qi is consumed before commitOne, so a failed consumeQi leaves that pass with nothing
            // committed.
            if (!menu.hasLiveMaterials() || outputSlot < 0
                    || cultivation.getCurrentQi() < unitQi
                    || !cultivation.consumeQi(unitQi)) {
                break;
            }
            qiSpent = TalismanSealInventory.saturatingAdd(qiSpent, unitQi);
            // The talisman made in the pass where the brush broke still counts, but the batch ends
            // after it.
            brushBroke |= commitOne(menu, player, output, outputSlot);
            completed++;
            if (brushBroke) {
                break;
            }
        }
        // Every commit increments completed, so this is reached only when the very first pass
        // fails a check; finishCompletion is skipped.
        if (completed <= 0) {
            return false;
        }
        menu.finishCompletion(player, completed, qiSpent, brushBroke,
                TalismanCreationNamePolicy.displayName(safeName, prepared.plan()));
        return true;
    }

    @Nullable
    private static PreparedSeal compileOrReject(ServerPlayer player, TalismanUseMode mode,
                                               List<ResourceLocation> glyphIds) {
        // Rejects a missing mode, a null list, more than four glyphs, or any null glyph id. An
        // empty list is passed on to the compiler. rejectStatic is used because there is no menu
        // here.
        if (mode == null || glyphIds == null || glyphIds.size() > 4
                || glyphIds.stream().anyMatch(Objects::isNull)) {
            TalismanDrawingMenu.rejectStatic(player, "message.teldavo_cultivation.talisman.invalid_design");
            return null;
        }
        TalismanPlan plan = TalismanPlan.current(mode, glyphIds);
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        if (!result.isSuccess()) {
            // Only the first issue's translation key is shown; a failed result with no issues
            // falls back to invalid_design.
            String key = result.issues().isEmpty()
                    ? "message.teldavo_cultivation.talisman.invalid_design"
                    : result.issues().get(0).error().translationKey();
            TalismanDrawingMenu.rejectStatic(player, key);
            return null;
        }
        return new PreparedSeal(plan, result.compiledPlan().orElseThrow());
    }

    /**
     * The checks run in the order paper, cinnabar, brush, so only the first missing material is
     * reported.
     */
    private static boolean hasRequiredMaterials(TalismanDrawingMenu menu, ServerPlayer player) {
        if (menu.paperCount() <= 0) {
            menu.reject(player, "message.teldavo_cultivation.talisman.missing_paper");
            return false;
        }
        if (!menu.hasCinnabar()) {
            menu.reject(player, "message.teldavo_cultivation.talisman.missing_cinnabar");
            return false;
        }
        if (!menu.hasBrush()) {
            menu.reject(player, "message.teldavo_cultivation.talisman.missing_brush");
            return false;
        }
        return true;
    }

    private static boolean commitOne(TalismanDrawingMenu menu, ServerPlayer player,
                                     ItemStack output, int outputSlot) {
        // This runs after the caller has already consumed this pass's qi, so the exception below
        // escapes with that qi spent.
        TalismanTableBlockEntity table = menu.tableEntity();
        if (table == null || !table.consumePaper() || !table.consumeCinnabar()) {
            // Materials were checked before the loop, so a failed consume means
            // the table changed underneath the transaction.
            throw new IllegalStateException("Talisman material authority changed mid-transaction");
        }
        ItemStack brush = menu.brushStack();
        // The one-element array lets the damage callback record that it ran; its value becomes the
        // method's result.
        boolean[] broke = new boolean[]{false};
        brush.m_41622_(1, player, ignored -> broke[0] = true);
        if (brush.m_41619_()) {
            table.getBrushContainer().m_6836_(0, ItemStack.f_41583_);
        } else {
            table.getBrushContainer().m_6596_();
        }
        TalismanSealInventory.placeOutput(player.m_150109_(), outputSlot, output);
        return broke[0];
    }

    /**
     * Pairs the plan, which is used to build the item and its display name, with its compiled
     * form, which supplies the per-unit qi cost.
     */
    private record PreparedSeal(TalismanPlan plan, CompiledTalismanPlan compiled) {}
}
