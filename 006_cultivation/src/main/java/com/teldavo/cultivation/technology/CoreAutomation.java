/*
 * Automates an alchemy or refining core: a filter container holds one ghost item per input slot,
 * and on interval ticks the core returns its outputs to a storage network, refills empty slots
 * from that network according to the filters, and starts a craft on behalf of a recorded operator.
 * Menus edit the filters only through ghostSlots and click, and they read or set the on/off flag
 * through data. A filter size of 13 selects alchemy rules for slots and layout, while tick picks
 * its branch by the core's block-entity type. tick does nothing unless the operator is online and
 * alive, the core is resident, unlocked, powered, idle and structurally complete, and the network
 * is non-empty. save and load keep the flag, the operator and the filters under one NBT compound.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyOutputCapacity;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.refining.RefinementPlan;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.cultivation.refining.RefiningUpgradeRules;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.network.ExecuteAlchemyPacket;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/**
 * 丹炉 / 炼器炉的管线自动化：按过滤配置从仓储网络补料，产物逐槽回库，并自动开炉。
 */
public final class CoreAutomation {
    public static final int TOGGLE = 261;

    /**
     * The core being automated; when it is null, click and toggle change nothing and filter edits
     * skip the resident change mark.
     */
    public final BlockEntity core;
    /**
     * Indexed like the core's io container; entries are single-item templates, count 1 or empty,
     * as click and load write them.
     */
    public final SimpleContainer filters;
    public boolean enabled;
    /**
     * The player who last edited a filter or toggled automation; tick acts as this player and
     * stops while that player is offline or dead.
     */
    public UUID operator;

    public CoreAutomation(BlockEntity core, int slots) {
        this.core = core;
        // Edits to the filters mark the core changed through ChunkResidency, so they are saved
        // with the block.
        this.filters = new SimpleContainer(slots) {
            @Override public void m_6596_() { super.m_6596_(); if (core != null) ChunkResidency.setChangedResident(core); }
        };
    }

    /**
     * Operator is written only when set, so load can tell whether it is absent; ContainerHelper
     * stores the filters as a slot-indexed list.
     */
    public void save(CompoundTag tag) {
        CompoundTag data = new CompoundTag();
        data.m_128379_("Enabled", enabled);
        if (operator != null) data.m_128362_("Operator", operator);
        NonNullList<ItemStack> stacks = NonNullList.m_122780_(filters.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < stacks.size(); i++) stacks.set(i, filters.m_8020_(i));
        ContainerHelper.m_18973_(data, stacks);
        tag.m_128365_("TechnologyAutomation261", data);
    }

    public void load(CompoundTag tag) {
        // A missing compound reads as empty, which leaves automation off, with no operator and no
        // filters.
        CompoundTag data = tag.m_128469_("TechnologyAutomation261");
        enabled = data.m_128471_("Enabled");
        operator = data.m_128403_("Operator") ? data.m_128342_("Operator") : null;
        NonNullList<ItemStack> stacks = NonNullList.m_122780_(filters.m_6643_(), ItemStack.f_41583_);
        ContainerHelper.m_18980_(data, stacks);
        // Forces every loaded filter to count 1, or 0 when empty, whatever count was saved.
        for (int i = 0; i < stacks.size(); i++) filters.m_6836_(i, stacks.get(i).m_255036_(stacks.get(i).m_41619_() ? 0 : 1));
        // Clears any loaded filter that the slot's current placement rule rejects.
        sanitizeFilters();
    }

    public boolean isAlchemy() { return filters.m_6643_() == 13; }
    public int[] inputSlots() { return TechMenuLayout.coreInputSlots(isAlchemy()); }
    public boolean acceptsInput(int slot, ItemStack stack) { return isAlchemy() ? AlchemyMenu.acceptsInput(slot, stack) : RefiningMenu.acceptsInput(slot, stack); }
    /**
     * Runs on load and again at the start of each tick, so a filter that becomes invalid is
     * dropped before it can drive a refill.
     */
    private void sanitizeFilters() {
        for (int i = 0; i < filters.m_6643_(); i++) if (!filters.m_8020_(i).m_41619_() && !acceptsInput(i, filters.m_8020_(i))) filters.m_6836_(i, ItemStack.f_41583_);
    }
    /**
     * Each ghost slot refuses placing and taking through normal slot handling, so filters change
     * only through click; a slot is shown only while visible returns true.
     */
    public List<Slot> ghostSlots(BooleanSupplier visible) {
        List<Slot> result = new ArrayList<>();
        for (int slot : inputSlots()) {
            int x = TechMenuLayout.coreFilterX(isAlchemy(), slot);
            int y = TechMenuLayout.coreFilterY(slot);
            result.add(new Slot(filters, slot, x, y) {
                @Override public boolean m_5857_(ItemStack stack) { return false; }
                @Override public boolean m_8010_(Player player) { return false; }
                @Override public boolean m_6659_() { return visible.getAsBoolean(); }
            });
        }
        return result;
    }
    /**
     * Exposes the flag as a single value, 1 or 0, and a synced write sets enabled directly.
     */
    public ContainerData data() { return new ContainerData() {
        @Override public int m_6499_() { return 1; }
        @Override public int m_6413_(int i) { return enabled ? 1 : 0; }
        @Override public void m_8050_(int i, int v) { enabled = v != 0; }
    }; }
    /**
     * ghostStart is the menu index of the first ghost slot, in ghostSlots order. It returns false
     * only outside the ghost range; inside it the click is always consumed, even on the client or
     * for click types that change nothing. It accepts left or right pickup and hotbar swaps 0–8.
     */
    public boolean click(AbstractContainerMenu menu, int ghostStart, int slot, int button, ClickType type, Player player) {
        int[] inputs = inputSlots();
        if (slot < ghostStart || slot >= ghostStart + inputs.length) return false;
        if (core != null && !player.m_9236_().f_46443_ && menu.m_6875_(player)
                && ((type == ClickType.PICKUP && (button == 0 || button == 1)) || (type == ClickType.SWAP && button >= 0 && button < 9))) {
            // For SWAP the button is the hotbar index, so the template comes from that hotbar slot
            // instead of the cursor.
            ItemStack carried = type == ClickType.SWAP ? player.m_150109_().m_8020_(button) : menu.m_142621_();
            // The n-th ghost slot edits filter inputs[n].
            int target = inputs[slot - ghostStart];
            // Right-click clears the filter; otherwise a one-count copy of the carried stack is
            // used, and an empty hand also clears it.
            ItemStack stack = (button == 1 && type == ClickType.PICKUP) ? ItemStack.f_41583_ : carried.m_255036_(1);
            // 放配置入选必须服从配方合法性，不放配置永远合法（拿走总是允许）；非法时明确提示
            if (!stack.m_41619_() && !menu.m_38853_(target).m_5857_(stack)) {
                player.m_5661_(Component.m_237115_("gui.teldavo_cultivation.tech.invalid_filter"), true);
                // Resyncs the menu so the client drops its predicted filter change.
                menu.m_38946_();
                return true;
            }
            filters.m_6836_(target, stack);
            operator = player.m_20148_(); ChunkResidency.setChangedResident(core); menu.m_38946_();
        }
        return true;
    }
    public boolean hasConfiguredFilter() {
        for (int slot : inputSlots()) if (!filters.m_8020_(slot).m_41619_()) return true;
        return false;
    }
    /**
     * Server side only; toggling also makes this player the operator.
     */
    public boolean toggle(Player player) {
        if (core == null || player.m_9236_().f_46443_) return false;
        enabled = !enabled; operator = player.m_20148_(); ChunkResidency.setChangedResident(core); return true;
    }
    /**
     * Sums simulated extractions across handlers without removing anything. Indexed stores are
     * asked by example, and other handlers are scanned for the same item and tags. For example,
     * need 5 with 3 in one handler and 2 in another returns true. No storage returns false.
     */
    private static boolean hasPortion(List<IItemHandler> storage, ItemStack filter, int need) {
        int remaining = need;
        for (IItemHandler handler : storage) {
            if (handler instanceof IndexedStorage indexed) remaining -= indexed.extractMatching(filter, remaining, true).m_41613_();
            else for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                if (ItemStack.m_150942_(filter, handler.getStackInSlot(slot))) remaining -= handler.extractItem(slot, remaining, true).m_41613_();
            }
            if (remaining <= 0) return true;
        }
        return false;
    }
    public void tick() {
        sanitizeFilters();
        if (!enabled || !(core.m_58904_() instanceof ServerLevel level)) return;
        if (operator == null) return;
        // Staggers cores by their packed position, and floorMod keeps a negative difference
        // non-negative. With an interval of 20, time 100 and a packed position of 7, elapsed is 93
        // and 93 mod 20 is 13, so the core skips this tick; it fires when time minus position is a
        // multiple of the interval.
        long elapsed = level.m_46467_() - core.m_58899_().m_121878_();
        if (Math.floorMod(elapsed, TechConfig.TRANSFER_INTERVAL.get()) != 0) return;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(operator);
        // 4 is the halo radius passed to the residency check; territory rules must also let the
        // operator open this container.
        if (player == null || !player.m_6084_() || !ChunkResidency.isHaloResident(level, core.m_58899_(), 4) || !SectTerritoryProtection.containerAllows(level, core.m_58899_(), player)) return;
        if (SpiritLockHandler.isBlockLocked(level, core.m_58899_())
                || !TechNetworks.powered(level, core.m_58899_())) return;
        boolean alchemy = core instanceof AlchemyCoreBlockEntity;
        AlchemyCoreBlockEntity furnace = alchemy ? (AlchemyCoreBlockEntity) core : null;
        RefiningCoreBlockEntity refining = alchemy ? null : (RefiningCoreBlockEntity) core;
        // Leaves the core alone while it is already crafting, doing NPC work, or missing part of
        // its furnace structure.
        if (alchemy ? (furnace.npcWork().active() || furnace.isCrafting()
                    || !AlchemyFurnaceStructure.isComplete(level, core.m_58899_()))
                    : (refining.npcWork().active() || refining.isCrafting()
                    || !RefiningFurnaceStructure.isComplete(level, core.m_58899_()))) return;
        // The network is resolved for the operator, so what can be pulled depends on that player.
        List<IItemHandler> storage = TechNetworks.automationStorage(level, core.m_58899_(), player);
        if (storage.isEmpty()) return;
        SimpleContainer ioBuffer = alchemy ? furnace.getIoContainer() : refining.getIoContainer();

        // Equipment refinement only refills, one item per empty slot: slots below 6 take only a
        // filter that matches the repeat material, and later slots take whatever acceptsInput
        // allows. It then returns without moving outputs or starting work.
        if (!alchemy && refining.hasEquipmentRefinementWork()) {
            ItemStack repeatMaterial = refining.automationRepeatMaterial(operator);
            if (!repeatMaterial.m_41619_()) for (int slot : inputSlots()) {
                ItemStack filter = filters.m_8020_(slot);
                boolean accepted = slot < 6 ? ItemStack.m_150942_(filter, repeatMaterial) : acceptsInput(slot, filter);
                if (!accepted || !ioBuffer.m_8020_(slot).m_41619_()) continue;
                ItemStack pulled = StorageNetwork.extract(storage, filter, 1);
                if (!pulled.m_41619_()) ioBuffer.m_6836_(slot, pulled);
            }
            return;
        }

        // 产物槽逐槽回库，某一槽放不下只影响那一槽
        for (int output = 6; output < (alchemy ? 12 : 7); output++) {
            ItemStack stack = ioBuffer.m_8020_(output);
            if (stack.m_41619_()) continue;
            ItemStack remainder = StorageNetwork.insert(storage, stack.m_41777_());
            if (remainder.m_41613_() != stack.m_41613_()) ioBuffer.m_6836_(output, remainder);
        }
        // With no filter configured, automation only empties outputs.
        if (!hasConfiguredFilter()) return;
        // 6 号及以后的辅助槽：空槽按过滤配置各补一个
        for (int slot : inputSlots()) {
            if (slot < 6 || !ioBuffer.m_8020_(slot).m_41619_()) continue;
            ItemStack filter = filters.m_8020_(slot);
            if (filter.m_41619_() || !acceptsInput(slot, filter)) continue;
            ItemStack pulled = StorageNetwork.extract(storage, filter, 1);
            if (!pulled.m_41619_()) ioBuffer.m_6836_(slot, pulled);
        }
        // For slots 0–5, an item already in the buffer takes priority over the filter, and each is
        // scaled to 64 so the recipe can be matched and deducted against a full stack.
        SimpleContainer recipeFilters = new SimpleContainer(filters.m_6643_());
        ItemStack[] sample = new ItemStack[6];
        for (int i = 0; i < 6; i++) {
            sample[i] = ioBuffer.m_8020_(i).m_41619_() ? filters.m_8020_(i) : ioBuffer.m_8020_(i);
            if (!sample[i].m_41619_()) recipeFilters.m_6836_(i, sample[i].m_255036_(64));
        }
        AlchemyRecipe recipe = alchemy ? AlchemyRecipes.all(level).stream().filter(candidate -> candidate.matchesIngredients(recipeFilters, 6)).findFirst().orElse(null) : null;
        RefiningRecipe refine = alchemy ? null : RefiningRecipes.all(level).stream().filter(candidate -> candidate.matchesIngredients(recipeFilters, 6)).findFirst().orElse(null);
        int[] need = new int[filters.m_6643_()];
        if (recipe != null) {
            if (!recipe.tryDeductIngredients(recipeFilters, 1, 6)) return;
            // need is what one batch consumes: a slot that drops from 64 to 61 needs 3.
            for (int i = 0; i < 6; i++) need[i] = sample[i].m_41619_() ? 0 : 64 - recipeFilters.m_8020_(i).m_41613_();
        } else if (refine != null) {
            RefiningRecipe.IngredientAllocation allocation = refine.planIngredientAllocation(recipeFilters, 1, 6);
            if (allocation == null) return;
            refine.applyIngredientAllocation(recipeFilters, allocation);
            for (int i = 0; i < 6; i++) need[i] = sample[i].m_41619_() ? 0 : 64 - recipeFilters.m_8020_(i).m_41613_();
        } else if (alchemy) {
            return;
        } else {
            // Refining with no recipe falls back to one of each sampled item, and it continues
            // only if that set parses as a refinement plan.
            for (int i = 0; i < 6; i++) {
                recipeFilters.m_6836_(i, sample[i].m_41777_());
                need[i] = sample[i].m_41619_() ? 0 : 1;
            }
            if (RefinementPlan.parse(recipeFilters, 6) == null) return;
        }
        // Fills only empty main slots, and only when the whole need is available, so a slot is
        // never half-filled.
        for (int i = 0; i < 6; i++) {
            ItemStack filter = filters.m_8020_(i), current = ioBuffer.m_8020_(i);
            if (!current.m_41619_() || filter.m_41619_() || !acceptsInput(i, filter)) continue;
            if (need[i] <= 0 || !hasPortion(storage, filter, need[i])) continue;
            ItemStack pulled = StorageNetwork.extract(storage, filter, need[i]);
            if (!pulled.m_41619_()) ioBuffer.m_6836_(i, pulled);
        }
        if (alchemy) {
            // After refilling, a craft starts only if the buffer matches, holds enough for one
            // batch, can fit any outcome in outputs 6–11, and the furnace has enough qi.
            if (recipe == null || !recipe.matchesIngredients(ioBuffer, 6) || !recipe.hasIngredientsFor(ioBuffer, 1, 6) || !AlchemyOutputCapacity.canFitAnyOutcome(ioBuffer, 6, 6, recipe, 1)) return;
            long qi = ExecuteAlchemyPacket.calculateQiCost(recipe.qiCostPerPill(), 1, PhysiqueBonusHelper.alchemyQiCostMultiplier(player));
            if (furnace.getCurrentQi() < qi) return;
            final AlchemyRecipe selected = recipe;
            CultivationCapability.get(player).ifPresent(data -> {
                double base = TechniqueBonusHelper.alchemyTierUpChance(player);
                // Slot 12 holds the catalyst; bonus is the extra chance it adds, and tierUp is the
                // combined chance.
                double bonus = AlchemyCatalystRules.INSTANCE.marginalTierUpChance(base, ioBuffer.m_8020_(12));
                double tierUp = AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(base, ioBuffer.m_8020_(12));
                // The batch outcome is rolled now for one pill, then passed to the furnace with
                // the qi cost and the operator.
                AlchemyBatchResult rolledResult = AlchemyBatchResult.roll(
                        1,
                        data.getAlchemyRank(),
                        player.m_217043_(),
                        tierUp,
                        selected.effectiveRecovery(PhysiqueBonusHelper.alchemySuccessChanceBonus(player)));
                rolledResult = rolledResult.applyYieldChance(selected.yieldChance(), player.m_217043_());
                furnace.tryBeginAutomatedCrafting(selected, 1, rolledResult, qi, player.m_20148_(), bonus);
            });
        } else if (refine != null) {
            if (!refine.matchesIngredients(ioBuffer, 6)) return;
            final RefiningRecipe selectedRefine = refine;
            // The supplier returns a tier ordinal or -1 for failure; upgrade recipes roll toward
            // their target tier, and others roll from the operator's refining rank.
            CultivationCapability.get(player).ifPresent(data -> refining.tryStartAutomatedRefining(selectedRefine, 1, () -> {
                if (selectedRefine.isUpgradeRecipe()) {
                    return RefiningUpgradeRules.roll(selectedRefine.upgradeTargetTier(), data.getRefiningRank(),
                            TechniqueBonusHelper.refiningTierUpChance(player), player.m_217043_())
                            ? selectedRefine.upgradeTargetTier().ordinal() : -1;
                }
                ItemTier result = data.getRefiningRank().rollItemResult(player);
                return result == null ? -1 : result.ordinal();
            }, player.m_20148_()));
        } else if (!alchemy && RefinementPlan.parseWithAuxiliary(ioBuffer) != null) {
            refining.tryStartAutomatedEquipmentRefinement(player);
        }
    }
}
