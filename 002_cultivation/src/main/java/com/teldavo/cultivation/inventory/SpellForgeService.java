/*
 * Validates a request to forge a custom spell book at the spell table. Only if every check passes
 * does it spend Qi, bone age and one unit of each of the two table materials, and put the book in
 * the player's inventory. tryCreateBook runs its checks in a fixed order and stops at the first
 * failure, usually reporting a message key through the menu. InventoryTransaction.prepare plans
 * the material debits and the output slot on copies of the 36 main inventory slots, taking from
 * the table first. commit re-verifies that plan against live state before changing anything, and
 * undoes its earlier steps if a later one fails.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.SpellTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanCreationNamePolicy;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.event.LifespanHandler;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

final class SpellForgeService {
    private SpellForgeService() {
    }

    /**
     * Returns true only after commit succeeds and finishSpellCreation has run. Nothing is spent on
     * any false return, because all spending happens inside commit.
     */
    static boolean tryCreateBook(
            TalismanDrawingMenu menu,
            ServerPlayer player,
            TalismanUseMode mode,
            List<ResourceLocation> glyphIds,
            int expectedRevision,
            long expectedNonce,
            String explicitName
    ) {
        // A menu not in spell context, or a request whose revision and nonce the menu does not
        // accept, is dropped without a message and before any other work.
        if (menu.drawingContext() != TalismanDrawingContext.SPELL
                || !menu.acceptsRequest(player, expectedRevision, expectedNonce)) {
            return false;
        }
        // The normalized name is the one stored in the definition. A name the policy throws on is
        // reported as invalid rather than propagated.
        final String safeName;
        try {
            safeName = TalismanCreationNamePolicy.normalizeExplicitName(explicitName);
        } catch (IllegalArgumentException invalid) {
            menu.reject(player, "message.teldavo_cultivation.creation.invalid_name");
            return false;
        }
        // Compilation runs before the draft comparison, so a malformed glyph list gets its
        // specific compile message.
        PreparedSpell prepared = compileOrReject(menu, player, mode, glyphIds);
        if (prepared == null) return false;
        // The submitted mode and glyphs must equal the draft the server holds for this menu. On
        // mismatch, m_38946_ is called on the menu before returning.
        if (!TalismanDraft.of(mode, glyphIds).equals(menu.serverDraft())) {
            menu.reject(player, "message.teldavo_cultivation.talisman.invalid_design");
            menu.m_38946_();
            return false;
        }
        // Re-check prerequisites for the server-side draft before anything is spent.
        if (!menu.hasSourceSpellPrerequisites(player, prepared.plan().glyphs())) return false;
        if (!menu.hasRuneInsightPrerequisites(player, prepared.plan().glyphs())) return false;
        CultivationData cultivation = CultivationCapability.get(player).orElse(null);
        // A missing capability and a realm with zero or negative custom-spell capacity are both
        // reported as realm-locked.
        if (cultivation == null
                || SpellBalanceTable.customSpellCapacity(cultivation.getRealm()) <= 0) {
            menu.reject(player, "message.teldavo_cultivation.custom_spell_book.creation_realm_locked");
            return false;
        }
        // The creation cost is derived from the compiled plan's own Qi cost. A non-positive result
        // is rejected in the same way as insufficient Qi.
        long qiCost = SpellBalanceTable.customSpellCreationQiCost(prepared.compiled().qiCost());
        if (qiCost <= 0L || cultivation.getCurrentQi() < qiCost) {
            menu.rejectInsufficientQi(player, qiCost, cultivation == null ? 0L : cultivation.getCurrentQi());
            return false;
        }
        // Age cost depends only on glyph count. The tenths value is used only for messages; commit
        // converts the same count to ticks.
        int usedGlyphs = prepared.plan().glyphs().size();
        int ageCostTenths = SpellBalanceTable.customSpellCreationAgeCostTenths(usedGlyphs);
        if (!SpellBalanceTable.canAffordCustomSpellCreationAge(cultivation, usedGlyphs)) {
            menu.rejectSpellCreationAgeLimit(player, ageCostTenths);
            return false;
        }
        CustomSpellDefinition definition;
        try {
            // The definition takes the compiled canonical hash, the normalized name, the plan and
            // two values read from the player and its level. If the constructor rejects them, the
            // request is reported as an invalid design.
            definition = new CustomSpellDefinition(
                    prepared.compiled().canonicalHash(), safeName, prepared.plan(),
                    player.m_20148_(), player.m_9236_().m_46467_());
        } catch (IllegalArgumentException malformed) {
            menu.reject(player, "message.teldavo_cultivation.talisman.invalid_design");
            return false;
        }
        ItemStack result = CustomSpellBookItem.create(definition, player.m_36316_().getName());
        // An empty stack from the item factory is treated as an invalid design rather than handed
        // to the inventory.
        if (result.m_41619_()) {
            menu.reject(player, "message.teldavo_cultivation.talisman.invalid_design");
            return false;
        }
        SpellTableBlockEntity table = menu.spellTableEntity();
        // A missing table entity and an unplannable transaction both give null. hasEveryMaterial
        // then picks the message: if table and inventory together hold at least one of each
        // material, prepare can only have failed for lack of an output slot, so inventory_full is
        // shown.
        InventoryTransaction transaction = table == null
                ? null : InventoryTransaction.prepare(player.m_150109_(), table, result);
        if (transaction == null) {
            if (table != null && hasEveryMaterial(table, player.m_150109_())) {
                menu.reject(player, "message.teldavo_cultivation.talisman.inventory_full");
            } else {
                menu.reject(player, "message.teldavo_cultivation.custom_spell_book.missing_materials");
            }
            return false;
        }
        // commit re-validates against the state prepare saw. A false return means something
        // changed in between or a step was rolled back; m_38946_ is then called on the menu.
        if (!transaction.commit(player, cultivation, qiCost, usedGlyphs)) {
            menu.reject(player, "message.teldavo_cultivation.custom_spell_book.transaction_changed");
            menu.m_38946_();
            return false;
        }
        menu.finishSpellCreation(player, qiCost, ageCostTenths, definition.displayName());
        return true;
    }

    /**
     * Returns null after rejecting at the first failing stage. The stages are: basic shape
     * (non-null mode, at most 4 glyphs, none null), draft construction, spell-context allowance,
     * compilation, then the spell complexity cap. An empty glyph list passes the shape check.
     */
    private static @Nullable PreparedSpell compileOrReject(
            TalismanDrawingMenu menu,
            ServerPlayer player,
            TalismanUseMode mode,
            List<ResourceLocation> glyphIds
    ) {
        if (mode == null || glyphIds == null || glyphIds.size() > 4
                || glyphIds.stream().anyMatch(Objects::isNull)) {
            menu.reject(player, "message.teldavo_cultivation.talisman.invalid_design");
            return null;
        }
        TalismanDraft draft;
        try {
            draft = TalismanDraft.of(mode, glyphIds);
        } catch (IllegalArgumentException invalid) {
            menu.reject(player, "message.teldavo_cultivation.talisman.invalid_design");
            return null;
        }
        if (!TalismanDrawingContext.SPELL.allowsDraft(draft)) {
            menu.reject(player, "message.teldavo_cultivation.custom_spell_book.invalid_context");
            return null;
        }
        TalismanPlan plan = TalismanPlan.current(mode, glyphIds);
        var compiled = TalismanCompiler.compile(plan);
        if (!compiled.isSuccess()) {
            // Uses the first reported issue's translation key, or the generic invalid-design key
            // when compilation fails without listing issues.
            String key = compiled.issues().isEmpty()
                    ? "message.teldavo_cultivation.talisman.invalid_design"
                    : compiled.issues().get(0).error().translationKey();
            menu.reject(player, key);
            return null;
        }
        // A successful result is expected to carry a compiled plan. If it does not, orElseThrow
        // throws NoSuchElementException.
        CompiledTalismanPlan complete = compiled.compiledPlan().orElseThrow();
        // Custom spell books have their own complexity bound.
        if (complete.complexityCost() > SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST) {
            menu.reject(player, "message.teldavo_cultivation.custom_spell_book.too_complex");
            return null;
        }
        return new PreparedSpell(plan, complete);
    }

    /**
     * Adds each material's table count to its matching stacks in the 36 main slots and requires at
     * least one of each, the same one-unit requirement prepare plans for. Sums are kept in long
     * because table counts are long.
     */
    private static boolean hasEveryMaterial(SpellTableBlockEntity table, Inventory inventory) {
        for (int material = 0; material < 2; material++) {
            long available = table.materialCount(material);
            for (int slot = 0; slot < 36; slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (stack.m_150930_(SpellForgeMaterials.item(material))) {
                    available += stack.m_41613_();
                }
            }
            if (available < 1L) return false;
        }
        return true;
    }

    /**
     * Pairs the uncompiled plan, needed for glyphs and the definition, with its compiled form,
     * needed for Qi cost and hash.
     */
    private record PreparedSpell(TalismanPlan plan, CompiledTalismanPlan compiled) {
    }

    /**
     * Holds a fully computed plan: the inventory as it was, the inventory expected after debits,
     * the table counts seen, how much to take from the table per material, and where the output
     * goes. Instances are built only through prepare.
     */
    private static final class InventoryTransaction {
        private final SpellTableBlockEntity table;
        private final long[] tableCountsBefore;
        private final int[] tableDebits;
        private final List<ItemStack> before;
        private final List<ItemStack> after;
        private final int outputSlot;
        private final ItemStack output;

        private InventoryTransaction(
                SpellTableBlockEntity table,
                long[] tableCountsBefore,
                int[] tableDebits,
                List<ItemStack> before,
                List<ItemStack> after,
                int outputSlot,
                ItemStack output
        ) {
            this.table = table;
            this.tableCountsBefore = tableCountsBefore;
            this.tableDebits = tableDebits;
            this.before = before;
            this.after = after;
            this.outputSlot = outputSlot;
            this.output = output;
        }

        /**
         * Works on copies only. For each material it takes min(tableCount, 1) from the table and
         * the rest from inventory slots in slot order. Example: the table holds 0 of material 1
         * and slot 5 holds 3 of it; tableDebits[1] is 0, remaining is 1, and slot 5 in after drops
         * to 2. Returns null if any material cannot be covered or no output slot fits.
         */
        static @Nullable InventoryTransaction prepare(
                Inventory inventory, SpellTableBlockEntity table, ItemStack output) {
            List<ItemStack> before = snapshot(inventory);
            List<ItemStack> after = copy(before);
            long[] tableCounts = new long[2];
            int[] tableDebits = new int[2];
            for (int material = 0; material < tableCounts.length; material++) {
                tableCounts[material] = table.materialCount(material);
                // Capped at 1, so the int cast cannot overflow however large the table count is.
                tableDebits[material] = (int) Math.min(
                        tableCounts[material], 1L);
                int remaining = 1
                        - tableDebits[material];
                for (int slot = 0; slot < after.size() && remaining > 0; slot++) {
                    ItemStack stack = after.get(slot);
                    if (stack.m_150930_(SpellForgeMaterials.item(material))) {
                        int debit = Math.min(remaining, stack.m_41613_());
                        stack.m_41774_(debit);
                        remaining -= debit;
                    }
                }
                if (remaining > 0) return null;
            }
            // The output slot is searched in the post-debit list, so a slot emptied by using its
            // last material can receive the book.
            int outputSlot = findOutputSlot(after, inventory.m_6893_(), output);
            if (outputSlot < 0) return null;
            return new InventoryTransaction(
                    table, tableCounts, tableDebits, before, after, outputSlot, output.m_41777_());
        }

        /**
         * Checks five things before touching anything: the live inventory still equals the
         * snapshot, Qi still covers the cost, m_58901_ on the table is false, table counts are
         * unchanged, and age is still affordable. It then changes table materials, Qi, bone age,
         * inventory and output, in that order. A failure at any step undoes the steps before it.
         */
        boolean commit(
                ServerPlayer player, CultivationData cultivation, long qiCost, int usedGlyphs) {
            Inventory inventory = player.m_150109_();
            if (!sameSnapshot(inventory, before) || cultivation.getCurrentQi() < qiCost
                    || table.m_58901_()
                    || !sameTableCounts()
                    || !SpellBalanceTable.canAffordCustomSpellCreationAge(
                            cultivation, usedGlyphs)) return false;
            // Qi and bone age are recorded before any change so that rollback can set them back
            // exactly.
            long qiBefore = cultivation.getCurrentQi();
            double ageBefore = cultivation.getBoneAge();
            long ageCostTicks = SpellBalanceTable.customSpellCreationAgeCostTicks(usedGlyphs);
            List<MaterialDebit> withdrawn = withdrawTableMaterials();
            if (withdrawn == null) return false;
            // At this point only table materials have changed, so only they are restored.
            if (!cultivation.consumeQi(qiCost)) {
                restoreTableMaterials(withdrawn);
                return false;
            }
            try {
                // The inventory has not been written yet, so a failed age advance restores Qi, age
                // and table materials only.
                if (!LifespanHandler.advanceBoneAgeForCultivationCost(
                        player, cultivation, ageCostTicks)) {
                    cultivation.setCurrentQi(qiBefore);
                    cultivation.setBoneAge(ageBefore);
                    restoreTableMaterials(withdrawn);
                    return false;
                }
                // Copies of the planned stacks overwrite the 36 main slots, which applies every
                // inventory debit at once.
                for (int slot = 0; slot < after.size(); slot++) {
                    inventory.m_6836_(slot, after.get(slot).m_41777_());
                }
                TalismanSealInventory.placeOutput(inventory, outputSlot, output);
                return true;
            } catch (RuntimeException error) {
                cultivation.setCurrentQi(qiBefore);
                cultivation.setBoneAge(ageBefore);
                for (int slot = 0; slot < before.size(); slot++) {
                    inventory.m_6836_(slot, before.get(slot).m_41777_());
                }
                restoreTableMaterials(withdrawn);
                TeldavoCultivationMod.LOGGER.error(
                        "Rolled back a custom-spell-book inventory transaction", error);
                return false;
            }
        }

        /**
         * Compares live table counts with those recorded in prepare, so a table that changed since
         * planning aborts the commit.
         */
        private boolean sameTableCounts() {
            for (int material = 0; material < tableCountsBefore.length; material++) {
                if (table.materialCount(material) != tableCountsBefore[material]) return false;
            }
            return true;
        }

        /**
         * Withdraws each nonzero planned debit. If a withdrawal returns a different count or an
         * item this material does not accept, everything taken so far, including that stack if
         * non-empty, is deposited back and null is returned. If every debit is zero, the result is
         * an empty list.
         */
        private @Nullable List<MaterialDebit> withdrawTableMaterials() {
            List<MaterialDebit> withdrawn =
                    new ArrayList<>(tableDebits.length);
            for (int material = 0; material < tableDebits.length; material++) {
                int amount = tableDebits[material];
                if (amount <= 0) continue;
                ItemStack stack = table.withdrawMaterial(material, amount);
                if (stack.m_41613_() != amount
                        || !SpellForgeMaterials.accepts(material, stack)) {
                    if (!stack.m_41619_()) withdrawn.add(new MaterialDebit(material, stack));
                    restoreTableMaterials(withdrawn);
                    return null;
                }
                withdrawn.add(new MaterialDebit(material, stack));
            }
            return withdrawn;
        }

        /**
         * Deposits a copy of each withdrawn stack. Throws unless the deposit reports moving the
         * full count and leaves the copy empty, so a partial restore does not pass silently.
         */
        private void restoreTableMaterials(List<MaterialDebit> withdrawn) {
            for (MaterialDebit debit : withdrawn) {
                ItemStack restoring = debit.stack().m_41777_();
                int expected = restoring.m_41613_();
                int moved = table.depositMaterial(debit.material(), restoring);
                if (moved != expected || !restoring.m_41619_()) {
                    throw new IllegalStateException(
                            "Could not restore spell-table material rollback");
                }
            }
        }

        /**
         * Copies of the 36 main slots. commit compares the live inventory against these and writes
         * them back on rollback.
         */
        private static List<ItemStack> snapshot(Inventory inventory) {
            List<ItemStack> result = new ArrayList<>(36);
            for (int slot = 0; slot < 36; slot++) {
                result.add(inventory.m_8020_(slot).m_41777_());
            }
            return result;
        }

        private static List<ItemStack> copy(List<ItemStack> source) {
            List<ItemStack> result = new ArrayList<>(source.size());
            for (ItemStack stack : source) result.add(stack.m_41777_());
            return result;
        }

        /**
         * Each slot must match on count and on ItemStack.m_150942_. A change in count alone
         * invalidates the plan.
         */
        private static boolean sameSnapshot(Inventory inventory, List<ItemStack> expected) {
            for (int slot = 0; slot < expected.size(); slot++) {
                ItemStack actual = inventory.m_8020_(slot);
                ItemStack snapshot = expected.get(slot);
                if (actual.m_41613_() != snapshot.m_41613_()
                        || !ItemStack.m_150942_(actual, snapshot)) return false;
            }
            return true;
        }

        /**
         * Prefers the first non-empty matching stack with room, up to the lower of the stack's
         * limit and the inventory's limit. Example: 63 of 64 plus an output of 1 gives 64, which
         * fits. Otherwise it returns the first empty slot, or -1 if there is none.
         */
        private static int findOutputSlot(
                List<ItemStack> stacks, int inventoryMax, ItemStack output) {
            int firstEmpty = -1;
            for (int slot = 0; slot < stacks.size(); slot++) {
                ItemStack current = stacks.get(slot);
                if (current.m_41619_()) {
                    if (firstEmpty < 0) firstEmpty = slot;
                    continue;
                }
                int capacity = Math.min(current.m_41741_(), inventoryMax);
                if (ItemStack.m_150942_(current, output)
                        && current.m_41613_() + output.m_41613_() <= capacity) return slot;
            }
            return firstEmpty;
        }
    }

    /**
     * Allows only material index 0 or 1 and a non-null, non-empty stack, and keeps its own copy of
     * that stack.
     */
    private record MaterialDebit(int material, ItemStack stack) {
        private MaterialDebit {
            if (material < 0 || material >= 2
                    || stack == null || stack.m_41619_()) {
                throw new IllegalArgumentException("Invalid spell-table material debit");
            }
            stack = stack.m_41777_();
        }
    }
}
