/*
 * Turns one eligible item per call into its smelting result for a player, spending a fixed Qi cost
 * only after an item was actually converted. tryRefinePlayer gates on the spell being enabled and
 * on the level's tick count landing on the interval. tryRefinePlayerNow then scans the main
 * inventory and, failing that, the saved contents of each storage bag. refineOne and
 * smeltingResult do the container and recipe work. finishPlayerRefining applies the cost, pushes
 * state to the client and drops any leftover result at the player's position.
 */
package com.teldavo.cultivation.cultivation.spell;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.inventory.PlayerItemDelivery;
import com.teldavo.cultivation.item.StorageBagItem;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Timed one-item smelting service for {@link Spell#ORE_REFINING}.  Each successful interval
 * consumes one valid input from the first eligible slot, stores one result in place when possible,
 * and routes stack overflow through {@link PlayerItemDelivery}.  Failed/empty intervals do not
 * spend Qi.
 */
public final class OreRefiningHelper {
    /**
     * The level's tick count is tested against this, so with 40 refining runs only when that count
     * is 0, 40, 80 and so on.
     */
    public static final int INTERVAL_TICKS = 40;
    /**
     * Qi deducted per converted item; a player holding less is rejected before any inventory scan.
     */
    public static final long QI_COST = 8L;

    private OreRefiningHelper() {}

    /** Server-tick path: spend at most once per cadence boundary, and only after Qi is sufficient. */
    public static boolean tryRefinePlayer(ServerPlayer player, CultivationData data) {
        if (player == null || data == null || !data.isSpellEnabled(Spell.ORE_REFINING)) {
            return false;
        }
        // The check uses the shared level clock rather than a per-player timer, so every enabled
        // player refines on the same ticks. A tick off the boundary returns false without touching
        // Qi.
        if (player.m_9236_().m_46467_() % INTERVAL_TICKS != 0L) {
            return false;
        }
        return tryRefinePlayerNow(player, data);
    }

    /** Refines one item immediately, ignoring the interval: main inventory first, then storage bags. */
    public static boolean tryRefinePlayerNow(ServerPlayer player, CultivationData data) {
        if (player == null || data == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Qi is only checked here and is spent later in finishPlayerRefining, so a pass that finds
        // nothing refinable costs nothing.
        if (data.getCurrentQi() < QI_COST) return false;
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack stack = player.m_150109_().f_35974_.get(i);
            // Bags are skipped here and searched by the second loop, so loose inventory items are
            // always tried before bag contents.
            if (stack.m_41619_() || stack.m_41720_() instanceof StorageBagItem) continue;
            ItemStack result = smeltingResult(level, stack);
            if (result.m_41619_()) continue;
            // The input shrinks first. If that empties the slot, the result takes the slot in
            // place. Otherwise PlayerItemDelivery is tried, and if it declines, the result is
            // passed on to be dropped. For example, 3 raw iron leave 2 in the slot, and the ingot
            // goes through delivery.
            stack.m_41774_(1);
            ItemStack output = result.m_41777_();
            if (stack.m_41619_()) {
                player.m_150109_().f_35974_.set(i, output);
                output = ItemStack.f_41583_;
            } else if (PlayerItemDelivery.tryInsert(player, output)) {
                output = ItemStack.f_41583_;
            }
            finishPlayerRefining(player, data, output);
            return true;
        }
        for (ItemStack bag : player.m_150109_().f_35974_) {
            if (!(bag.m_41720_() instanceof StorageBagItem item)) continue;
            SimpleContainer container = StorageBagItem.loadContainer(bag, item.tier());
            // A one-element array lets the lambda record the leftover, because locals captured by
            // a lambda must be effectively final; it stays empty when the result fits in the bag.
            ItemStack[] overflow = new ItemStack[] { ItemStack.f_41583_ };
            if (refineOne(level, container, left -> overflow[0] = left.m_41777_())) {
                // The container is written back to the bag only after a successful refine; bags
                // that were only searched are not re-saved.
                StorageBagItem.saveContainer(bag, container, player);
                finishPlayerRefining(player, data, overflow[0]);
                return true;
            }
        }
        return false;
    }

    /** Refines one item inside a container; results that do not fit go to the overflow sink. */
    public static boolean refineOne(ServerLevel level, SimpleContainer container, Consumer<ItemStack> overflowSink) {
        if (level == null || container == null) return false;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack input = container.m_8020_(i);
            if (input.m_41619_() || input.m_41720_() instanceof StorageBagItem) continue;
            ItemStack result = smeltingResult(level, input);
            if (result.m_41619_()) continue;
            input.m_41774_(1);
            // An emptied input slot is reset so the result insert below can use it.
            if (input.m_41619_()) container.m_6836_(i, ItemStack.f_41583_);
            ItemStack left = container.m_19173_(result.m_41777_());
            if (!left.m_41619_() && overflowSink != null) overflowSink.accept(left);
            container.m_6596_();
            return true;
        }
        return false;
    }

    public static boolean isRefinable(ServerLevel level, ItemStack stack) {
        return !smeltingResult(level, stack).m_41619_();
    }

    public static ItemStack smeltingResult(ServerLevel level, ItemStack stack) {
        if (level == null || stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        // Matching runs on a one-slot copy of count 1, so the caller's stack is never altered by
        // the lookup.
        SimpleContainer single = new SimpleContainer(1);
        ItemStack one = stack.m_41777_();
        one.m_41764_(1);
        single.m_6836_(0, one);
        @Nullable SmeltingRecipe recipe = level.m_7465_()
                .m_44015_(RecipeType.f_44108_, single, level).orElse(null);
        if (recipe == null) return ItemStack.f_41583_;
        ItemStack result = recipe.m_5874_(single, level.m_9598_());
        if (result.m_41619_()) return ItemStack.f_41583_;
        // Ore Refining is narrower than generic smelting: only raw materials, or recipes that
        // yield ingots or gems, qualify.
        if (!stack.m_204117_(Tags.Items.RAW_MATERIALS)
                && !result.m_204117_(Tags.Items.INGOTS)
                && !result.m_204117_(Tags.Items.GEMS)) {
            return ItemStack.f_41583_;
        }
        return result.m_41777_();
    }

    public static void playSuccess(ServerLevel level, double x, double y, double z) {
        if (level == null) return;
        level.m_8767_(ParticleTypes.f_123744_, x, y + 0.9D, z, 7, 0.22D, 0.28D, 0.22D, 0.015D);
    }

    public static void dropOverflow(ServerLevel level, double x, double y, double z, ItemStack stack) {
        if (level == null || stack == null || stack.m_41619_()) return;
        ItemEntity drop = new ItemEntity(level, x, y + 0.25D, z, stack.m_41777_());
        drop.m_32060_();
        level.m_7967_(drop);
    }

    private static void finishPlayerRefining(ServerPlayer player, CultivationData data, ItemStack overflow) {
        // The Qi check in tryRefinePlayerNow keeps this from going below zero within the same
        // call.
        data.setCurrentQi(data.getCurrentQi() - QI_COST);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        // Runs after the inventory is marked changed, so the client receives the new Qi together
        // with the updated items.
        CapabilityEvents.syncToClient(player);
        ServerLevel level = player.m_284548_();
        dropOverflow(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), overflow);
        playSuccess(level, player.m_20185_(), player.m_20186_(), player.m_20189_());
    }
}
