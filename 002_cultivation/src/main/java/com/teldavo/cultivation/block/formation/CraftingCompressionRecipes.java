/*
 * Decides whether nine of one item can be crafted into a different item that crafts back alone
 * into at least nine of the first, and caches that answer per item. compressionFor is the entry
 * point. On a cache miss it runs lookup, which fills a throwaway 3x3 grid, asks the level's recipe
 * manager for a match, checks the reverse recipe, and collects the recipe's leftover items. Every
 * rejection is cached as the shared NONE value. Both reload handlers empty the shared cache, so
 * the next request recomputes against the current recipes and tags.
 */
package com.teldavo.cultivation.block.formation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the static handlers below on the Forge event bus so that reload events reach the
 * cache.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CraftingCompressionRecipes {
    /**
     * Items in this tag are rejected before any recipe lookup, even when a matching recipe exists.
     */
    public static final TagKey<Item> DENYLIST = ItemTags.create(
            new ResourceLocation("teldavo_cultivation", "crafting_compression_denylist"));

    /**
     * The result is the recipe output, and remainders are the grid's leftover items merged into as
     * few stacks as their maximum stack size allows. NONE, with an empty result and no remainders,
     * means the item does not compress.
     */
    public record Compression(ItemStack result, List<ItemStack> remainders) {
        static final Compression NONE = new Compression(ItemStack.f_41583_, List.of());
    }

    /**
     * The cache is keyed only by Item, so stack data is ignored, and it holds NONE answers as
     * well, so failed lookups are not retried until a reload clears it.
     */
    private static final Map<Item, Compression> CACHE = new ConcurrentHashMap<>();
    /**
     * Exists only to give the crafting grids an owner. Setting grid slots notifies this menu, and
     * its empty container-change callback ignores the notification. The other two overrides return
     * an empty stack and false.
     */
    private static final AbstractContainerMenu DUMMY_MENU = new AbstractContainerMenu(null, -1) {
        @Override
        public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_6875_(@NotNull Player player) {
            return false;
        }

        @Override
        public void m_6199_(@NotNull Container container) {
        }
    };

    private CraftingCompressionRecipes() {
    }

    /**
     * Only the first call for an item uses the given level. Later calls return the cached answer
     * whatever level is passed.
     */
    public static Compression compressionFor(ServerLevel level, Item item) {
        return CACHE.computeIfAbsent(item, it -> lookup(level, it));
    }

    private static Compression lookup(ServerLevel level, Item item) {
        ItemStack probe = new ItemStack(item);
        if (probe.m_204117_(DENYLIST)) {
            return Compression.NONE;
        }
        // Each of the nine slots holds one item. Any crafting recipe that matches nine identical
        // items in a full grid qualifies, shaped or shapeless.
        TransientCraftingContainer grid = new TransientCraftingContainer(DUMMY_MENU, 3, 3);
        for (int slot = 0; slot < 9; slot++) {
            grid.m_6836_(slot, new ItemStack(item));
        }
        Optional<CraftingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level);
        if (recipe.isEmpty()) {
            return Compression.NONE;
        }
        ItemStack result = recipe.get().m_5874_(grid, level.m_9598_());
        // A recipe whose output is empty or is the input item itself would not compress anything.
        if (result.m_41619_() || result.m_41720_() == item) {
            return Compression.NONE;
        }
        if (!isLosslesslyReversible(level, result, item)) {
            return Compression.NONE;
        }
        List<ItemStack> remainders = new ArrayList<>();
        // Leftovers come from the same filled grid, one entry per slot. Empty entries are skipped
        // below.
        NonNullList<ItemStack> remaining = recipe.get().m_7457_(grid);
        for (ItemStack rem : remaining) {
            if (rem.m_41619_()) {
                continue;
            }
            boolean merged = false;
            // Merges equal stacks only while the sum fits the stack limit. For example, nine
            // leftover stacks of one item that stacks to 16 become a single stack of 9. With a
            // stack limit of 1 they stay as nine separate stacks.
            for (ItemStack collected : remainders) {
                if (ItemStack.m_150942_(collected, rem) && collected.m_41613_() + rem.m_41613_() <= collected.m_41741_()) {
                    collected.m_41769_(rem.m_41613_());
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                remainders.add(rem.m_41777_());
            }
        }
        // The list is copied so the cached record cannot be changed through remainders.
        return new Compression(result, List.copyOf(remainders));
    }

    /**
     * Puts one result item alone in the first slot and requires the matching recipe to give back
     * the input item with a count of at least nine. For example, a block that crafts back into 9
     * ingots passes, but one that yields 4 fails. No reverse recipe also means false.
     */
    private static boolean isLosslesslyReversible(ServerLevel level, ItemStack result, Item input) {
        TransientCraftingContainer grid = new TransientCraftingContainer(DUMMY_MENU, 3, 3);
        grid.m_6836_(0, result.m_41777_());
        Optional<CraftingRecipe> reverse = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level);
        if (reverse.isEmpty()) {
            return false;
        }
        ItemStack restored = reverse.get().m_5874_(grid, level.m_9598_());
        return restored.m_41720_() == input && restored.m_41613_() >= 9;
    }

    @SubscribeEvent
    public static void onDatapackReload(AddReloadListenerEvent event) {
        // Clears as soon as a datapack reload starts, before the new recipes are in place.
        CACHE.clear();
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Lookups made while the reload was loading saw old recipes and tags, so clear them again.
        CACHE.clear();
    }
}
