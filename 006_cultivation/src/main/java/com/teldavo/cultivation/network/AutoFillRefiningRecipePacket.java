/*
 * Serves a client request to fill the open refining menu's input slots with what a named recipe
 * still lacks, taking items from the player's inventory. The handler first checks the menu, block
 * entity, recipe knowledge, refining rank and NPC work. fillMissingIngredients then snapshots both
 * containers, and planOneBatch works out the smallest draw per source slot against virtual copies.
 * Real slots are written only after the plan validates and neither container changed in the
 * meantime. Every refusal returns early without touching a slot.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.inventory.RefiningMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class AutoFillRefiningRecipePacket {
    private final String recipeId;

    public AutoFillRefiningRecipePacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(AutoFillRefiningRecipePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.recipeId, 256);
    }

    public static AutoFillRefiningRecipePacket decode(FriendlyByteBuf buf) {
        return new AutoFillRefiningRecipePacket(buf.m_130136_(256));
    }

    public static void handle(AutoFillRefiningRecipePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            AbstractContainerMenu openMenu = player.f_36096_;
            if (openMenu instanceof RefiningMenu menu) {
                // Rejects a stale request. The menu must still pass its own check for this player,
                // and its block entity must exist, must not be flagged by m_58901_, and must be
                // the very instance the level holds at the menu's core position.
                if (!menu.m_6875_(player)) return;
                RefiningCoreBlockEntity be = menu.getBlockEntity();
                if (be == null || be.m_58901_() || player.m_9236_().m_7702_(menu.getCorePos()) != be) return;
                RefiningRecipe recipe = RefiningRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);
                if (recipe == null) return;
                // Knowledge and rank failures send the player a red translated message, while an
                // active NPC job is refused silently.
                if (!RefiningKnowledgeService.canUse(player, recipe)) {
                    player.m_5661_(Component.m_237115_("message.teldavo_cultivation.refining.recipe_locked")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data == null || !recipe.canRefineAtRank(data.getRefiningRank())) {
                    player.m_5661_(Component.m_237115_("message.teldavo_cultivation.refining.rank_locked")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
                if (menu.getBlockEntity() != null && menu.getBlockEntity().npcWork().active()) {
                    return;
                }
                // The player's inventory is the source here, and the returned item count is not
                // used.
                fillMissingIngredients(recipe, menu.getIoContainer(), player.m_150109_());
                menu.m_38946_();
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Returns the number of items moved, or 0 when anything blocks the fill, and in that case
     * neither container is changed. Only the first six IO slots count as inputs, or fewer if the
     * container is smaller.
     */
    public static int fillMissingIngredients(RefiningRecipe recipe,
                                             SimpleContainer io,
                                             Container source) {
        // Filling a container from itself is refused, as are null arguments.
        if (recipe == null || io == null || source == null || io == source) return 0;
        int inputSlots = Math.min(6, io.m_6643_());
        if (inputSlots <= 0 || recipe.ingredientList().isEmpty()) return 0;

        ItemStack[] ioBefore = snapshot(io, inputSlots);
        ItemStack[] sourceBefore = snapshot(source, source.m_6643_());
        // If a live IO stack is the very same object as a source stack, changing one would change
        // the other, so the fill is refused.
        if (sharesLiveStackIdentity(io, inputSlots, source, sourceBefore.length)) return 0;

        // Plan the whole fill against snapshots before touching any real slot.
        FillPlan plan = planOneBatch(recipe, ioBefore, sourceBefore, inputSlots, io.m_6893_());
        // A plan that moves nothing leaves both containers as they are, for example when the
        // inputs already satisfy the recipe.
        if (plan == null || plan.movedItems() <= 0) return 0;

        // Only apply the plan if neither container changed while it was being planned.
        if (!stillMatches(io, ioBefore) || !stillMatches(source, sourceBefore)) return 0;
        // Deductions are applied to copies first, and each one is checked against the snapshot
        // count, so a bad plan aborts before any real slot is set.
        ItemStack[] sourceAfter = copyStacks(sourceBefore);
        for (int i = 0; i < sourceAfter.length; i++) {
            int take = plan.sourceDeductions()[i];
            if (take < 0 || take > sourceAfter[i].m_41613_()) return 0;
            if (take > 0) sourceAfter[i].m_41774_(take);
        }
        // Every input slot is replaced with its staged stack, but only source slots that lost
        // items are rewritten.
        for (int i = 0; i < inputSlots; i++) io.m_6836_(i, plan.stagedInputs()[i].m_41777_());
        for (int i = 0; i < sourceAfter.length; i++) {
            if (plan.sourceDeductions()[i] > 0) source.m_6836_(i, sourceAfter[i].m_41777_());
        }
        io.m_6596_();
        source.m_6596_();
        return plan.movedItems();
    }

    /**
     * Holds the per-slot deductions, indexed like the source container, along with the staged
     * input stacks and their total. The compact constructor clones the int array and runs the
     * stacks through copyStacks, so later edits by the caller do not reach the plan.
     */
    private record FillPlan(int[] sourceDeductions, ItemStack[] stagedInputs, int movedItems) {
        private FillPlan {
            sourceDeductions = sourceDeductions.clone();
            stagedInputs = copyStacks(stagedInputs);
        }
    }

    /**
     * A source slot the planner may draw from, and the most it may take from that slot.
     */
    private record ExternalStack(int sourceSlot, int virtualCount) {}

    /**
     * Plans one batch: finds the smallest amount to draw from each matching source slot,
     * stages it into a copy of the inputs and validates the staged result.
     */
    private static FillPlan planOneBatch(RefiningRecipe recipe,
                                         ItemStack[] ioBefore,
                                         ItemStack[] sourceBefore,
                                         int inputSlots,
                                         int containerMaxStackSize) {
        // Returns null whenever the recipe cannot be met or the staged result fails validation.
        List<RefiningRecipe.IngredientEntry> ingredients = recipe.ingredientList();
        List<ExternalStack> matchingSourceSlots = externalStacksForPlan(
                recipe, ioBefore, sourceBefore, ingredients);
        if (matchingSourceSlots == null) return null;

        // Virtual slots 0 to inputSlots-1 hold the current inputs, and each later slot holds one
        // candidate source stack capped at its virtualCount, so each allocation sees both at once.
        SimpleContainer virtualInputs = new SimpleContainer(inputSlots + matchingSourceSlots.size());
        for (int slot = 0; slot < inputSlots; slot++) virtualInputs.m_6836_(slot, ioBefore[slot].m_41777_());
        for (int external = 0; external < matchingSourceSlots.size(); external++) {
            var matchingStack = matchingSourceSlots.get(external);
            ItemStack bounded = sourceBefore[matchingStack.sourceSlot()].m_41777_();
            bounded.m_41764_(matchingStack.virtualCount());
            virtualInputs.m_6836_(inputSlots + external, bounded);
        }

        // If all matching source stacks together can't satisfy the recipe, there is nothing to fill.
        RefiningRecipe.IngredientAllocation unionAllocation = recipe.planIngredientAllocation(
                virtualInputs, 1, virtualInputs.m_6643_());
        if (unionAllocation == null) return null;

        // Shrink each source slot in turn to the smallest count that still satisfies the recipe,
        // using a binary search that assumes more items never make it fail.
        for (int external = 0; external < matchingSourceSlots.size(); external++) {
            int virtualSlot = inputSlots + external;
            var matchingStack = matchingSourceSlots.get(external);
            ItemStack template = sourceBefore[matchingStack.sourceSlot()];
            int high = matchingStack.virtualCount();
            // Zero is tried first, so a slot the recipe does not need stays empty, because
            // continue leaves it at zero.
            setVirtualCount(virtualInputs, virtualSlot, template, 0);
            if (recipe.planIngredientAllocation(virtualInputs, 1, virtualInputs.m_6643_()) != null) {
                // The recipe is satisfied without this slot.
                continue;
            }
            int low = 1;
            // Example: with high at 10 and the recipe needing 3 from this slot, middle 5 passes so
            // high becomes 5, middle 3 passes so high becomes 3, then middle 2 fails so low
            // becomes 3, and the slot is set to 3. Slots shrink in list order while later ones
            // still hold their full counts, so earlier slots are trimmed first.
            while (low < high) {
                int middle = low + (high - low) / 2;
                setVirtualCount(virtualInputs, virtualSlot, template, middle);
                if (recipe.planIngredientAllocation(virtualInputs, 1, virtualInputs.m_6643_()) != null) {
                    high = middle;
                } else {
                    low = middle + 1;
                }
            }
            setVirtualCount(virtualInputs, virtualSlot, template, low);
        }
        unionAllocation = recipe.planIngredientAllocation(
                virtualInputs, 1, virtualInputs.m_6643_());
        if (unionAllocation == null) return null;

        // Indexed by real source slot. externalStacksForPlan lists each slot at most once, so no
        // entry is overwritten.
        int[] sourceDeductions = new int[sourceBefore.length];
        int movedItems = 0;
        try {
            for (int externalIndex = 0; externalIndex < matchingSourceSlots.size(); externalIndex++) {
                int sourceSlot = matchingSourceSlots.get(externalIndex).sourceSlot();
                // Draw exactly what the allocation takes from each source slot.
                int allocated = unionAllocation.allocatedFromSlot(inputSlots + externalIndex);
                if (allocated < 0 || allocated > sourceBefore[sourceSlot].m_41613_()) return null;
                sourceDeductions[sourceSlot] = allocated;
                // addExact turns an int overflow of the total into the refusal handled by the
                // catch below.
                movedItems = Math.addExact(movedItems, allocated);
            }
        } catch (ArithmeticException tooLarge) {
            // No real stack has been changed yet.
            return null;
        }

        // Commit the complete proposal to a staging copy and validate it again.
        ItemStack[] stagedInputs = copyStacks(ioBefore);
        // Staging into a copy of the inputs proves that every drawn item fits within both the
        // item's stack limit and the container's stack limit.
        for (int slot = 0; slot < sourceBefore.length; slot++) {
            int take = sourceDeductions[slot];
            if (take <= 0) continue;
            ItemStack moving = sourceBefore[slot].m_41777_();
            moving.m_41764_(take);
            if (!insertFully(stagedInputs, moving, containerMaxStackSize)) return null;
        }

        // The final check uses only the staged inputs, so the recipe must be met once the moved
        // items sit in the real input slots.
        SimpleContainer validation = new SimpleContainer(inputSlots);
        for (int slot = 0; slot < inputSlots; slot++) validation.m_6836_(slot, stagedInputs[slot].m_41777_());
        if (recipe.planIngredientAllocation(validation, 1, inputSlots) == null) return null;
        return new FillPlan(sourceDeductions, stagedInputs, movedItems);
    }

    private static List<ExternalStack> externalStacksForPlan(
            RefiningRecipe recipe,
            ItemStack[] ioBefore,
            ItemStack[] sourceBefore,
            List<RefiningRecipe.IngredientEntry> ingredients) {
        List<ExternalStack> result = new ArrayList<>();
        // An ordinary recipe may draw from every non-empty source slot that matches any
        // ingredient, up to the slot's full count.
        if (!recipe.isUpgradeRecipe()) {
            for (int slot = 0; slot < sourceBefore.length; slot++) {
                ItemStack stack = sourceBefore[slot];
                if (stack.m_41619_() || !matchesAnyIngredient(stack, ingredients)) continue;
                result.add(new ExternalStack(slot, stack.m_41613_()));
            }
            return result;
        }

        // Upgrade recipes use exactly one source item: the inputs may hold at most one single
        // source item, otherwise one is drawn from the source container.
        int sourceStacksInIo = 0;
        for (ItemStack stack : ioBefore) {
            if (stack.m_41619_() || stack.m_41720_() != recipe.upgradeSourceItem()) continue;
            sourceStacksInIo++;
            // More than one source-item stack in the inputs, or one with a count other than 1,
            // makes the whole plan fail.
            if (sourceStacksInIo > 1 || stack.m_41613_() != 1) return null;
        }
        boolean sourceNeeded = sourceStacksInIo == 0;
        // When the inputs lack the source item, only the first source slot holding it is offered,
        // and only one item from it. Later slots of that item are skipped even if they match an
        // ingredient.
        for (int slot = 0; slot < sourceBefore.length; slot++) {
            ItemStack stack = sourceBefore[slot];
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() == recipe.upgradeSourceItem()) {
                if (!sourceNeeded) continue;
                result.add(new ExternalStack(slot, 1));
                sourceNeeded = false;
            } else if (matchesAnyIngredient(stack, ingredients)) {
                result.add(new ExternalStack(slot, stack.m_41613_()));
            }
        }
        return result;
    }

    private static void setVirtualCount(SimpleContainer virtualInputs,
                                        int virtualSlot,
                                        ItemStack template,
                                        int virtualCount) {
        // A count of 0 or less puts ItemStack.f_41583_ in the slot rather than a sized copy of
        // template.
        if (virtualCount <= 0) {
            virtualInputs.m_6836_(virtualSlot, ItemStack.f_41583_);
        } else {
            ItemStack bounded = template.m_41777_();
            bounded.m_41764_(virtualCount);
            virtualInputs.m_6836_(virtualSlot, bounded);
        }
    }

    /**
     * Mutates the given array. It first tops up matching non-empty stacks, then fills empty slots,
     * each bounded by the smaller of the item's and the container's stack limit. Example: 20
     * incoming, limit 16, one matching stack of 10, so 6 merge and an empty slot takes the
     * remaining 14. Returns false if anything is left over.
     */
    private static boolean insertFully(ItemStack[] inputs, ItemStack incoming, int containerMaxStackSize) {
        int remaining = incoming.m_41613_();
        for (ItemStack target : inputs) {
            if (remaining <= 0) break;
            if (target.m_41619_() || !ItemStack.m_150942_(target, incoming)) continue;
            int limit = Math.min(target.m_41741_(), containerMaxStackSize);
            int moved = Math.min(remaining, Math.max(0, limit - target.m_41613_()));
            if (moved > 0) {
                target.m_41769_(moved);
                remaining -= moved;
            }
        }
        for (int slot = 0; slot < inputs.length && remaining > 0; slot++) {
            if (!inputs[slot].m_41619_()) continue;
            ItemStack placed = incoming.m_41777_();
            int moved = Math.min(remaining, Math.min(placed.m_41741_(), containerMaxStackSize));
            // A limit of zero or less could never place anything, so the method fails at once.
            if (moved <= 0) return false;
            placed.m_41764_(moved);
            inputs[slot] = placed;
            remaining -= moved;
        }
        return remaining == 0;
    }

    private static boolean matchesAnyIngredient(ItemStack stack,
                                                List<RefiningRecipe.IngredientEntry> ingredients) {
        for (RefiningRecipe.IngredientEntry ingredient : ingredients) {
            if (ingredient.ingredient().test(stack)) return true;
        }
        return false;
    }

    private static ItemStack[] snapshot(Container container, int slots) {
        // A negative slot count yields an empty array.
        ItemStack[] result = new ItemStack[Math.max(0, slots)];
        for (int slot = 0; slot < result.length; slot++) result[slot] = container.m_8020_(slot).m_41777_();
        return result;
    }

    private static ItemStack[] copyStacks(ItemStack[] source) {
        return Arrays.stream(source).map(ItemStack::m_41777_).toArray(ItemStack[]::new);
    }

    private static boolean stillMatches(Container container, ItemStack[] expected) {
        // A container that shrank below the snapshot size counts as changed.
        if (container.m_6643_() < expected.length) return false;
        for (int slot = 0; slot < expected.length; slot++) {
            if (!ItemStack.m_41728_(expected[slot], container.m_8020_(slot))) return false;
        }
        return true;
    }

    private static boolean sharesLiveStackIdentity(Container left,
                                                   int leftSlots,
                                                   Container right,
                                                   int rightSlots) {
        for (int leftSlot = 0; leftSlot < leftSlots; leftSlot++) {
            ItemStack leftStack = left.m_8020_(leftSlot);
            if (leftStack.m_41619_()) continue;
            for (int rightSlot = 0; rightSlot < rightSlots; rightSlot++) {
                // Compares object identity, not contents.
                if (leftStack == right.m_8020_(rightSlot)) return true;
            }
        }
        return false;
    }
}
