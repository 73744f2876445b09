/*
 * Fills the first six input slots of an open refining menu with one batch of a recipe's
 * ingredients, taken from the player's inventory. handle checks that the menu is still usable and
 * bound to the live block entity, and that the recipe exists, is unlocked and fits the player's
 * refining rank, before calling fillMissingIngredients. That method snapshots both containers and
 * builds a FillPlan from the snapshots alone. It writes to either container only after checking
 * that neither changed in the meantime. planOneBatch asks the recipe to allocate over the IO and
 * candidate source slots together, trims each source slot's share by binary search, and then
 * checks that the final IO slots alone satisfy the recipe.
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
    /**
     * Comes from the client unchecked and is resolved against the player's level in handle;
     * unknown ids are ignored.
     */
    private final String recipeId;

    public AutoFillRefiningRecipePacket(String recipeId) {
        this.recipeId = recipeId;
    }

    public static void encode(AutoFillRefiningRecipePacket msg, FriendlyByteBuf buf) {
        // The 256-character limit must match the read in decode.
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

            // Only a RefiningMenu open at the time the task runs is acted on; any other menu is
            // ignored without a message.
            AbstractContainerMenu openMenu = player.f_36096_;
            if (openMenu instanceof RefiningMenu menu) {
                if (!menu.m_6875_(player)) return;
                RefiningCoreBlockEntity be = menu.getBlockEntity();
                // Stops if the block entity is gone, if m_58901_ reports true, or if it is no
                // longer the entity at the menu's core position, so a stale menu cannot fill a
                // different block.
                if (be == null || be.m_58901_() || player.m_9236_().m_7702_(menu.getCorePos()) != be) {
                    return;
                }

                // An unknown recipe id is dropped silently, while locked recipes and low rank
                // below get a red message.
                RefiningRecipe recipe = RefiningRecipes.byId(player.m_9236_(), msg.recipeId).orElse(null);
                if (recipe == null) return;
                if (!RefiningKnowledgeService.canUse(player, recipe)) {
                    player.m_5661_(Component.m_237115_("message.teldavo_cultivation.refining.recipe_locked").m_130940_(ChatFormatting.RED), true);
                    return;
                }
                CultivationData cultivation = CultivationCapability.get(player).orElse(null);
                if (cultivation == null || !recipe.canRefineAtRank(cultivation.getRefiningRank())) {
                    player.m_5661_(Component.m_237115_("message.teldavo_cultivation.refining.rank_locked").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // The moved count is ignored, and m_38946_ is called even when nothing moved.
                fillMissingIngredients(recipe, menu.getIoContainer(), player.m_150109_());
                menu.m_38946_();
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Returns the number of items moved. On any refusal it returns 0 and writes to neither
     * container: a null argument, the same container passed twice, no input slots, an empty
     * ingredient list, shared stack objects, no plan, changed contents or a bad deduction.
     */
    public static int fillMissingIngredients(RefiningRecipe recipe, SimpleContainer io, Container source) {
        if (recipe == null || io == null || source == null || io == source) {
            return 0;
        }
        // Only the first six IO slots count as recipe inputs, or fewer if the container is
        // smaller.
        int inputSlots = Math.min(6, io.m_6643_());
        if (inputSlots <= 0 || recipe.ingredientList().isEmpty()) {
            return 0;
        }

        ItemStack[] ioBefore = snapshot(io, inputSlots);
        ItemStack[] sourceBefore = snapshot(source, source.m_6643_());
        // If one stack object sits in both containers, writing one side would also alter the
        // other, so the fill is refused.
        if (sharesLiveStackIdentity(io, inputSlots, source, sourceBefore.length)) {
            return 0;
        }

        FillPlan plan = planOneBatch(
                recipe, ioBefore, sourceBefore, inputSlots, io.m_6893_());
        if (plan == null || plan.movedItems() <= 0) {
            return 0;
        }
        // Planning used snapshots only, so both containers must still equal them before anything
        // is written.
        if (!stillMatches(io, ioBefore) || !stillMatches(source, sourceBefore)) {
            return 0;
        }

        // Deductions are applied to copies first, so an out-of-range deduction aborts before
        // either container is touched.
        ItemStack[] sourceAfter = copyStacks(sourceBefore);
        for (int slot = 0; slot < sourceAfter.length; slot++) {
            int moving = plan.sourceDeductions()[slot];
            if (moving < 0 || moving > sourceAfter[slot].m_41613_()) {
                return 0;
            }
            if (moving > 0) {
                sourceAfter[slot].m_41774_(moving);
            }
        }
        // Every input slot is overwritten with its staged stack, but only source slots that gave
        // items are written back.
        for (int slot = 0; slot < inputSlots; slot++) {
            io.m_6836_(slot, plan.stagedInputs()[slot].m_41777_());
        }
        for (int slot = 0; slot < sourceAfter.length; slot++) {
            if (plan.sourceDeductions()[slot] > 0) {
                source.m_6836_(slot, sourceAfter[slot].m_41777_());
            }
        }
        io.m_6596_();
        source.m_6596_();
        return plan.movedItems();
    }

    /**
     * Returns null when no full single batch can be formed. Its source deductions come from the
     * second, trimmed allocation.
     */
    private static FillPlan planOneBatch(RefiningRecipe recipe, ItemStack[] ioBefore,
                                         ItemStack[] sourceBefore, int inputSlots,
                                         int containerMaxStackSize) {
        List<RefiningRecipe.IngredientEntry> ingredients = recipe.ingredientList();
        List<ExternalStack> matchingSourceSlots = externalStacksForPlan(
                recipe, ioBefore, sourceBefore, ingredients);
        if (matchingSourceSlots == null) {
            return null;
        }

        // The first inputSlots slots mirror the IO slots. Each further slot holds one candidate
        // source stack, capped at its virtualCount.
        SimpleContainer virtualInputs = new SimpleContainer(inputSlots + matchingSourceSlots.size());
        for (int slot = 0; slot < inputSlots; slot++) {
            virtualInputs.m_6836_(slot, ioBefore[slot].m_41777_());
        }
        for (int index = 0; index < matchingSourceSlots.size(); index++) {
            ExternalStack external = matchingSourceSlots.get(index);
            ItemStack bounded = sourceBefore[external.sourceSlot()].m_41777_();
            // Work on a copy so the source snapshot stays untouched.
            bounded.m_41764_(external.virtualCount());
            virtualInputs.m_6836_(inputSlots + index, bounded);
        }

        // Plan one allocation over the IO slots and all matching source slots together.
        RefiningRecipe.IngredientAllocation unionAllocation = recipe.planIngredientAllocation(
                virtualInputs, 1, virtualInputs.m_6643_());
        // If even every candidate at full count cannot meet the recipe, there is nothing to plan.
        if (unionAllocation == null) {
            return null;
        }

        // Shrink each external slot to the smallest count that still allows a full allocation.
        for (int index = 0; index < matchingSourceSlots.size(); index++) {
            int virtualSlot = inputSlots + index;
            ExternalStack external = matchingSourceSlots.get(index);
            ItemStack template = sourceBefore[external.sourceSlot()];
            int high = external.virtualCount();
            // First tries the slot empty; if the recipe still allocates, the slot gives nothing.
            // Otherwise the search finds the smallest count in 1..high that allocates, never
            // testing high itself. For example, with high 16 and 3 items needed: middle 8 passes,
            // 4 passes, 2 fails so low becomes 3, 3 passes, and the result is 3. Slots are trimmed
            // in order, so each later slot is tried against the already-trimmed earlier ones.
            setVirtualCount(virtualInputs, virtualSlot, template, 0);
            if (recipe.planIngredientAllocation(virtualInputs, 1, virtualInputs.m_6643_()) == null) {
                int low = 1;
                while (low < high) {
                    int middle = low + (high - low) / 2;
                    setVirtualCount(virtualInputs, virtualSlot, template, middle);
                    if (recipe.planIngredientAllocation(
                            virtualInputs, 1, virtualInputs.m_6643_()) != null) {
                        high = middle;
                    } else {
                        low = middle + 1;
                    }
                }
                setVirtualCount(virtualInputs, virtualSlot, template, low);
            }
        }
        // This allocation, over the trimmed counts, decides how many items each source slot loses.
        unionAllocation = recipe.planIngredientAllocation(virtualInputs, 1, virtualInputs.m_6643_());
        if (unionAllocation == null) {
            return null;
        }

        int[] sourceDeductions = new int[sourceBefore.length];
        int movedItems = 0;
        try {
            for (int index = 0; index < matchingSourceSlots.size(); index++) {
                int sourceSlot = matchingSourceSlots.get(index).sourceSlot();
                // The count drawn from a virtual slot must lie within the real source stack, or
                // the plan is dropped.
                int allocated = unionAllocation.allocatedFromSlot(inputSlots + index);
                if (allocated < 0 || allocated > sourceBefore[sourceSlot].m_41613_()) {
                    return null;
                }
                sourceDeductions[sourceSlot] = allocated;
                // addExact throws on int overflow, which the catch below turns into no plan.
                movedItems = Math.addExact(movedItems, allocated);
            }
        } catch (ArithmeticException overflow) {
            return null;
        }

        // Each deducted source amount is merged into a copy of the IO slots; if any amount does
        // not fit, there is no plan.
        ItemStack[] stagedInputs = copyStacks(ioBefore);
        for (int slot = 0; slot < sourceBefore.length; slot++) {
            int take = sourceDeductions[slot];
            if (take <= 0) {
                continue;
            }
            ItemStack moving = sourceBefore[slot].m_41777_();
            moving.m_41764_(take);
            if (!insertFully(stagedInputs, moving, containerMaxStackSize)) {
                return null;
            }
        }

        // Re-check that the final IO slots alone still satisfy the recipe.
        SimpleContainer validation = new SimpleContainer(inputSlots);
        for (int slot = 0; slot < inputSlots; slot++) {
            validation.m_6836_(slot, stagedInputs[slot].m_41777_());
        }
        // The staged IO slots alone must satisfy the recipe, since only they are used once the
        // fill is done.
        if (recipe.planIngredientAllocation(validation, 1, inputSlots) == null) {
            return null;
        }
        return new FillPlan(sourceDeductions, stagedInputs, movedItems);
    }

    /**
     * For an ordinary recipe, every non-empty source slot that matches any ingredient is offered
     * at full count. For an upgrade recipe, the IO slots may hold at most one upgrade source item
     * in a stack of count 1, or the result is null. If the IO slots hold none, only the first such
     * source stack is offered, with count 1. Other stacks of the upgrade source item are skipped
     * even if they match an ingredient.
     */
    private static List<ExternalStack> externalStacksForPlan(RefiningRecipe recipe,
                                                             ItemStack[] ioBefore,
                                                             ItemStack[] sourceBefore,
                                                             List<RefiningRecipe.IngredientEntry> ingredients) {
        List<ExternalStack> result = new ArrayList<>();
        if (!recipe.isUpgradeRecipe()) {
            for (int slot = 0; slot < sourceBefore.length; slot++) {
                ItemStack stack = sourceBefore[slot];
                if (!stack.m_41619_() && matchesAnyIngredient(stack, ingredients)) {
                    result.add(new ExternalStack(slot, stack.m_41613_()));
                }
            }
            return result;
        }

        int sourceStacksInIo = 0;
        for (ItemStack stack : ioBefore) {
            // The counter rises only for the upgrade source item; for example, a single IO stack
            // of 2, or two separate stacks of 1, returns null.
            if (!stack.m_41619_() && stack.m_41720_() == recipe.upgradeSourceItem()
                    && (++sourceStacksInIo > 1 || stack.m_41613_() != 1)) {
                return null;
            }
        }
        boolean sourceNeeded = sourceStacksInIo == 0;
        for (int slot = 0; slot < sourceBefore.length; slot++) {
            ItemStack stack = sourceBefore[slot];
            if (stack.m_41619_()) {
                continue;
            }
            if (stack.m_41720_() == recipe.upgradeSourceItem()) {
                if (sourceNeeded) {
                    // Only a single upgrade source item is offered from the source container.
                    result.add(new ExternalStack(slot, 1));
                    sourceNeeded = false;
                }
            } else if (matchesAnyIngredient(stack, ingredients)) {
                result.add(new ExternalStack(slot, stack.m_41613_()));
            }
        }
        return result;
    }

    private static void setVirtualCount(SimpleContainer virtualInputs, int slot,
                                        ItemStack template, int count) {
        // A count of 0 or less leaves the virtual slot empty rather than holding a zero-count
        // stack.
        if (count <= 0) {
            virtualInputs.m_6836_(slot, ItemStack.f_41583_);
            return;
        }
        ItemStack bounded = template.m_41777_();
        bounded.m_41764_(count);
        virtualInputs.m_6836_(slot, bounded);
    }

    /**
     * Mutates the given array. It first tops up non-empty slots that m_150942_ matches with the
     * incoming stack, up to the smaller of the item's and the container's stack limits, then
     * places the rest in empty slots. For example, 10 incoming with a limit of 64 and a 60-count
     * slot moves 4, and the other 6 go into the first empty slot. It returns false if anything is
     * left over.
     */
    private static boolean insertFully(ItemStack[] inputs, ItemStack incoming,
                                       int containerMaxStackSize) {
        int remaining = incoming.m_41613_();
        for (ItemStack target : inputs) {
            if (remaining <= 0) break;
            if (!target.m_41619_() && ItemStack.m_150942_(target, incoming)) {
                int limit = Math.min(target.m_41741_(), containerMaxStackSize);
                int moved = Math.min(remaining, Math.max(0, limit - target.m_41613_()));
                if (moved > 0) {
                    target.m_41769_(moved);
                    remaining -= moved;
                }
            }
        }
        for (int slot = 0; slot < inputs.length && remaining > 0; slot++) {
            if (inputs[slot].m_41619_()) {
                ItemStack placed = incoming.m_41777_();
                int moved = Math.min(remaining, Math.min(placed.m_41741_(), containerMaxStackSize));
                // A limit of 0 can take nothing, so the insert fails at once instead of looping
                // over empty slots.
                if (moved <= 0) return false;
                placed.m_41764_(moved);
                inputs[slot] = placed;
                remaining -= moved;
            }
        }
        return remaining == 0;
    }

    private static boolean matchesAnyIngredient(ItemStack stack,
                                                List<RefiningRecipe.IngredientEntry> ingredients) {
        for (RefiningRecipe.IngredientEntry ingredient : ingredients) {
            if (ingredient.ingredient().test(stack)) {
                return true;
            }
        }
        return false;
    }

    private static ItemStack[] snapshot(Container container, int slots) {
        // A negative slot count gives an empty array.
        ItemStack[] result = new ItemStack[Math.max(0, slots)];
        for (int slot = 0; slot < result.length; slot++) {
            result[slot] = container.m_8020_(slot).m_41777_();
        }
        return result;
    }

    private static ItemStack[] copyStacks(ItemStack[] source) {
        return Arrays.stream(source).map(ItemStack::m_41777_).toArray(ItemStack[]::new);
    }

    /**
     * A container smaller than the snapshot counts as changed.
     */
    private static boolean stillMatches(Container container, ItemStack[] expected) {
        if (container.m_6643_() < expected.length) return false;
        for (int slot = 0; slot < expected.length; slot++) {
            if (!ItemStack.m_41728_(expected[slot], container.m_8020_(slot))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares stacks by reference, not by content; empty stacks on the left are skipped.
     */
    private static boolean sharesLiveStackIdentity(Container left, int leftSlots,
                                                   Container right, int rightSlots) {
        for (int leftSlot = 0; leftSlot < leftSlots; leftSlot++) {
            ItemStack leftStack = left.m_8020_(leftSlot);
            if (leftStack.m_41619_()) continue;
            for (int rightSlot = 0; rightSlot < rightSlots; rightSlot++) {
                if (leftStack == right.m_8020_(rightSlot)) return true;
            }
        }
        return false;
    }

    /**
     * The array is cloned and the stacks copied, so callers cannot change the plan after it is
     * built.
     */
    private record FillPlan(int[] sourceDeductions, ItemStack[] stagedInputs, int movedItems) {
        private FillPlan {
            sourceDeductions = sourceDeductions.clone();
            stagedInputs = copyStacks(stagedInputs);
        }
    }

    /**
     * virtualCount is the most items from sourceSlot that planning may consider: the full stack,
     * or 1 for an upgrade source item.
     */
    private record ExternalStack(int sourceSlot, int virtualCount) {
    }
}
