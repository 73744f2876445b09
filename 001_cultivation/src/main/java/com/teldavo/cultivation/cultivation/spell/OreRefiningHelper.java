/*
 * Turns one smeltable item a player carries into its smelting output for a fixed Qi cost. The item
 * can sit in a plain inventory slot or inside a storage bag. tryRefinePlayer adds a spell-enabled
 * check and a 40-tick cadence, then defers to tryRefinePlayerNow. That method scans plain slots
 * first and bag contents second, stopping at the first item it converts. smeltingResult decides
 * what counts as refinable, and finishPlayerRefining then charges Qi, syncs the client, drops any
 * output that found no room and plays particles.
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

public final class OreRefiningHelper {
    /**
     * Refining only proceeds on level ticks that are exact multiples of this value, so ticks 0, 40
     * and 80 pass while tick 41 is rejected.
     */
    public static final int INTERVAL_TICKS = 40;
    /**
     * Qi deducted per refined item; a player holding less than this refines nothing at all.
     */
    public static final long QI_COST = 8L;

    private OreRefiningHelper() {
    }

    public static boolean tryRefinePlayer(ServerPlayer player, CultivationData data) {
        if (player == null || data == null || !data.isSpellEnabled(Spell.ORE_REFINING)) {
            return false;
        }
        if (player.m_9236_().m_46467_() % INTERVAL_TICKS != 0) {
            return false;
        }
        return tryRefinePlayerNow(player, data);
    }

    /**
     * Skips the spell and cadence gates but still needs a server level and enough Qi, and converts
     * at most one item per call.
     */
    public static boolean tryRefinePlayerNow(ServerPlayer player, CultivationData data) {
        if (player == null || data == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (data.getCurrentQi() < QI_COST) {
            return false;
        }

        var inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack source = inventory.f_35974_.get(slot);
            // Bags are skipped in this pass because their contents are refined by the second loop
            // below.
            if (source.m_41619_() || source.m_41720_() instanceof StorageBagItem) {
                continue;
            }
            ItemStack result = smeltingResult(level, source);
            if (result.m_41619_()) {
                continue;
            }

            // The source loses one item before its output is placed. If that emptied the slot, the
            // output takes the slot directly, which always has room. Otherwise delivery is
            // attempted, and only output that could not be delivered remains as overflow to drop.
            source.m_41774_(1);
            ItemStack overflow = result.m_41777_();
            if (source.m_41619_()) {
                inventory.f_35974_.set(slot, overflow);
                overflow = ItemStack.f_41583_;
            } else if (PlayerItemDelivery.tryInsert(player, overflow)) {
                overflow = ItemStack.f_41583_;
            }
            finishPlayerRefining(player, data, overflow);
            return true;
        }

        // Reached only when no plain slot was refinable; each bag is loaded, refined in place and
        // saved back only when an item inside it was converted.
        for (ItemStack bagStack : inventory.f_35974_) {
            if (!(bagStack.m_41720_() instanceof StorageBagItem bag)) {
                continue;
            }
            SimpleContainer container = StorageBagItem.loadContainer(bagStack, bag.tier());
            // A one-element array lets the lambda record the overflow, since a captured local must
            // be effectively final.
            ItemStack[] overflow = new ItemStack[]{ItemStack.f_41583_};
            if (refineOne(level, container, stack -> overflow[0] = stack.m_41777_())) {
                StorageBagItem.saveContainer(bagStack, container);
                finishPlayerRefining(player, data, overflow[0]);
                return true;
            }
        }
        return false;
    }

    /**
     * Refines the first refinable slot of the container; output the container cannot hold goes to
     * overflowConsumer, and a null consumer discards it.
     */
    public static boolean refineOne(ServerLevel level, SimpleContainer container, Consumer<ItemStack> overflowConsumer) {
        if (level == null || container == null) {
            return false;
        }
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack source = container.m_8020_(slot);
            if (source.m_41619_() || source.m_41720_() instanceof StorageBagItem) {
                continue;
            }
            ItemStack result = smeltingResult(level, source);
            if (result.m_41619_()) {
                continue;
            }

            source.m_41774_(1);
            // Clearing an emptied slot before adding the output lets the output land in the spot
            // just freed.
            if (source.m_41619_()) {
                container.m_6836_(slot, ItemStack.f_41583_);
            }
            ItemStack overflow = container.m_19173_(result.m_41777_());
            if (!overflow.m_41619_() && overflowConsumer != null) {
                overflowConsumer.accept(overflow);
            }
            container.m_6596_();
            return true;
        }
        return false;
    }

    public static boolean isRefinable(ServerLevel level, ItemStack stack) {
        return !smeltingResult(level, stack).m_41619_();
    }

    /**
     * Returns a fresh output stack, or the empty stack for null or empty input, no smelting
     * recipe, an empty recipe output, or an input that is not a raw material and smelts into
     * neither an ingot nor a gem.
     */
    public static ItemStack smeltingResult(ServerLevel level, ItemStack source) {
        if (level == null || source == null || source.m_41619_()) {
            return ItemStack.f_41583_;
        }
        SimpleContainer input = new SimpleContainer(1);
        // The recipe is matched against a single-item copy so the caller's stack is never changed
        // here.
        ItemStack one = source.m_41777_();
        one.m_41764_(1);
        input.m_6836_(0, one);
        SmeltingRecipe recipe = level.m_7465_()
                .m_44015_(RecipeType.f_44108_, input, level)
                .orElse(null);
        if (recipe == null) {
            return ItemStack.f_41583_;
        }
        ItemStack result = recipe.m_5874_(input, level.m_9598_());
        if (result.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (!(source.m_204117_(Tags.Items.RAW_MATERIALS)
                || result.m_204117_(Tags.Items.INGOTS)
                || result.m_204117_(Tags.Items.GEMS))) {
            return ItemStack.f_41583_;
        }
        return result.m_41777_();
    }

    public static void playSuccess(ServerLevel level, double x, double y, double z) {
        if (level == null) {
            return;
        }
        // Seven particles spawn 0.9 above the given point with a small horizontal and vertical
        // spread.
        level.m_8767_(ParticleTypes.f_123744_, x, y + 0.9D, z, 7, 0.22D, 0.28D, 0.22D, 0.015D);
    }

    public static void dropOverflow(ServerLevel level, double x, double y, double z, ItemStack stack) {
        if (level == null || stack == null || stack.m_41619_()) {
            return;
        }
        // A copy is spawned slightly above the point, so the caller's stack object is not placed
        // into the world.
        ItemEntity item = new ItemEntity(level, x, y + 0.25D, z, stack.m_41777_());
        item.m_32060_();
        level.m_7967_(item);
    }

    /**
     * Shared tail of both passes: deducts Qi, refreshes the inventory and the open container,
     * syncs cultivation data to the client, then drops overflow and plays particles at the
     * player's position.
     */
    private static void finishPlayerRefining(ServerPlayer player, CultivationData data, ItemStack overflow) {
        data.setCurrentQi(data.getCurrentQi() - QI_COST);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        CapabilityEvents.syncToClient(player);
        ServerLevel level = player.m_284548_();
        dropOverflow(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), overflow);
        playSuccess(level, player.m_20185_(), player.m_20186_(), player.m_20189_());
    }
}
