/*
 * Runs the furnace and fabricator work cycle each tick on the server. tick checks power and the
 * enabled flag, pumps items to and from the storage network on a staggered interval, and keeps a
 * cached recipe plan per machine that is rebuilt only when the inventory revision changes. plan
 * works on copied stacks and returns the full inventory as it would look after one operation, or
 * null if nothing can run. Progress advances while qi covers the cost, and at the end a fresh plan
 * is committed only when spending the qi succeeds.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.block.formation.StorageNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;

/** Furnace and fabricator recipe processing. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TechProcessing {
    private record Cached(long revision, Plan plan) {}
    /**
     * Weak keys keep a removed block entity from being held by the cache; datapack syncs and
     * server stops clear it, since recipes may have changed.
     */
    private static final Map<TechBlockEntity, Cached> PLANS = new WeakHashMap<>();
    @SubscribeEvent public static void reload(OnDatapackSyncEvent event) { PLANS.clear(); }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { PLANS.clear(); }
    /**
     * A menu that is never valid, needed only because crafting grids require a menu to exist.
     */
    private static final AbstractContainerMenu RECIPE_MENU = new AbstractContainerMenu(null, -1) {
        @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
        @Override public boolean m_6875_(Player player) { return false; }
    };

    static void tick(TechBlockEntity be, ServerLevel level) {
        // Turning off or losing power wipes partial progress.
        if (!be.enabled || !TechNetworks.powered(level, be.m_58899_())) {
            if (be.progress != 0) { be.progress = 0; be.changed(); }
            return;
        }
        // Staggers pumping by position; with an interval of 20, a machine whose packed position
        // leaves remainder 3 pumps whenever the game time does too. floorMod keeps the result
        // non-negative for negative positions.
        if (Math.floorMod(level.m_46467_() - be.m_58899_().m_121878_(), TechConfig.TRANSFER_INTERVAL.get()) == 0) pump(be, level);
        int cost = be.kind() == TechKind.FURNACE ? TechConfig.FURNACE_QI.get() : TechConfig.FABRICATOR_QI.get();
        Cached cached = PLANS.get(be);
        // Replans only after the inventory has changed since the cached plan.
        if (cached == null || cached.revision != be.inventoryRevision()) {
            cached = new Cached(be.inventoryRevision(), plan(be, level));
            PLANS.put(be, cached);
        }
        Plan plan = cached.plan;
        // No valid recipe or too little qi both reset progress rather than pausing it.
        if (plan == null || be.qi() < cost) {
            if (be.progress != 0) { be.progress = 0; be.changed(); }
            return;
        }
        be.duration = plan.duration;
        // While working, the block entity is only marked changed every 20 ticks.
        if (++be.progress < be.duration) { if (be.progress % 20 == 0) be.changed(); return; }
        // Recomputes from the live inventory at completion instead of trusting the cached plan.
        plan = plan(be, level);
        if (plan == null) { be.progress = 0; return; }
        // The planned slots are only written when the qi is actually spent; progress resets either
        // way.
        if (be.spend(cost)) for (int i = 0; i < plan.after.size(); i++) be.items.setStackInSlot(i, plan.after.get(i));
        be.progress = 0; be.changed();
    }
    private record Plan(List<ItemStack> after, int duration) {}
    private static Plan plan(TechBlockEntity be, ServerLevel level) {
        List<ItemStack> after = new ArrayList<>();
        // Copies let the plan simulate consumption without touching the real slots.
        for (int i = 0; i < be.items.getSlots(); i++) after.add(be.items.getStackInSlot(i).m_41777_());
        int duration = be.operationTicks();
        // Slots below the filter count are inputs, and the slot at that index holds output.
        int inputs = be.filters.getSlots();
        ItemStack result;
        NonNullList<ItemStack> remains;
        if (be.kind() == TechKind.FURNACE) {
            if (after.get(0).m_41619_()) return null;
            SimpleContainer inv = new SimpleContainer(after.get(0));
            SmeltingRecipe recipe = level.m_7465_().m_44015_(RecipeType.f_44108_, inv, level).orElse(null);
            if (recipe == null) return null;
            // Each tier halves cook time via the shift, with a minimum of one tick; 200 ticks at
            // tier 2 becomes 50.
            duration = Math.max(1, recipe.m_43753_() >> be.tier());
            result = recipe.m_5874_(inv, level.m_9598_());
            remains = NonNullList.m_122780_(1, ItemStack.f_41583_);
        } else {
            TransientCraftingContainer grid = new TransientCraftingContainer(RECIPE_MENU, 3, 3);
            // The fabricator treats its first nine slots as a 3 by 3 crafting grid.
            for (int i = 0; i < 9; i++) grid.m_6836_(i, after.get(i));
            CraftingRecipe recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level).orElse(null);
            if (recipe == null) return null;
            result = recipe.m_5874_(grid, level.m_9598_());
            remains = recipe.m_7457_(grid);
        }
        if (result.m_41619_()) return null;
        int out = inputs;
        ItemStack old = after.get(out);
        // The output slot must be empty or hold the same item and tags, and the combined count may
        // not pass the result's stack limit.
        if (!old.m_41619_() && !ItemStack.m_150942_(old, result) || old.m_41613_() + result.m_41613_() > result.m_41741_()) return null;
        after.set(out, result.m_255036_(old.m_41613_() + result.m_41613_()));
        // Each input loses one item, then any recipe remainder either fills the emptied slot or
        // merges into it. A remainder that fits neither way cancels the plan.
        for (int i = 0; i < inputs; i++) {
            ItemStack s = after.get(i);
            if (!s.m_41619_()) s.m_41774_(1);
            ItemStack rem = remains.get(i);
            if (rem.m_41619_()) continue;
            if (s.m_41619_()) after.set(i, rem.m_41777_());
            else if (ItemStack.m_150942_(s, rem) && s.m_41613_() + rem.m_41613_() <= s.m_41741_()) s.m_41769_(rem.m_41613_());
            else return null;
        }
        return new Plan(after, duration);
    }
    private static void pump(TechBlockEntity be, ServerLevel level) {
        // Network access is checked as the owner, so nothing moves without an owner who is online.
        ServerPlayer actor = be.owner == null ? null : level.m_7654_().m_6846_().m_11259_(be.owner);
        if (actor == null) return;
        List<IItemHandler> network = TechNetworks.automationStorage(level, be.m_58899_(), actor);
        if (network.isEmpty()) return;
        int output = be.filters.getSlots();
        ItemStack out = be.items.getStackInSlot(output);
        if (!out.m_41619_()) {
            // Only writes back when the network took at least one item.
            ItemStack rest = StorageNetwork.insert(network, out.m_41777_());
            if (rest.m_41613_() != out.m_41613_()) be.items.setStackInSlot(output, rest);
        }
        // Do not disturb a busy recipe.
        if (be.progress > 0) return;
        for (int i = 0; i < be.filters.getSlots(); i++) {
            ItemStack filter = be.filters.getStackInSlot(i), current = be.items.getStackInSlot(i);
            // Only empty input slots with a set, placeable filter are refilled, and each one gets
            // a single item per pump.
            if (filter.m_41619_() || !be.items.isItemValid(i, filter) || !current.m_41619_()) continue;
            ItemStack taken = StorageNetwork.extract(network, filter, 1);
            if (!taken.m_41619_()) be.items.setStackInSlot(i, taken);
        }
    }
    private TechProcessing() {}
}
