/*
 * Keeps each sect trade account's outbound stock as a list of item tags under "Stock", filled from
 * the account's reachable storage handlers and drained by take. maintain and the staging methods
 * run their storage work inside SectTreasuryHandler.runSerializedAuthorityMutation. Each walks a
 * bounded window of slots through its own cursor in scan and moves part of a suitable stack into
 * stock through add. value prices stacks in low spirit stones, and wanted decides which stacks a
 * policy mode accepts; both gate staging and item validation. Paused accounts push their stock
 * back to storage, and selling accounts return any goods that are not the selected sale item.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.CultivatorTrades;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.item.ProgressionPillItem;
import com.teldavo.cultivation.item.SpiritPlantItem;
import com.teldavo.cultivation.item.SpiritPlantMaterialItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/** Inventory and owner-policy helpers for the sect material trade officer. */
public final class SectTradeInventory {
    /**
     * Mode names for account policies; wanted falls to its default branch for "auto" and for any
     * string not matched here.
     */
    public static final List<String> MODES = List.of("auto", "cultivation", "breakthrough", "herbs", "ores", "item", "sell_stones", "sell_coins");

    private SectTradeInventory() {}

    /** Serializes an item stack to its namespaced item ID. */
    public static String id(ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
    }

    /** Values a stack in low spirit stones; items without a sect trade price are worth nothing. */
    public static long value(ItemStack stack) {
        // Spirit stones price themselves on a ladder of factor 100 (1, 100, 10,000, 1,000,000);
        // any other item needs a sect trade price from CultivatorTrades.
        if (stack.m_41619_()) return 0L;
        if (stack.m_150930_(ModItems.LOW_SPIRIT_STONE.get())) return 1L;
        if (stack.m_150930_(ModItems.MID_SPIRIT_STONE.get())) return 100L;
        if (stack.m_150930_(ModItems.HIGH_SPIRIT_STONE.get())) return 10_000L;
        if (stack.m_150930_(ModItems.SUPREME_SPIRIT_STONE.get())) return 1_000_000L;
        ItemStack[] price = CultivatorTrades.sectTradePrice(stack);
        if (price == null) return 0L;
        long result = 0L;
        for (ItemStack coin : price) {
            // Each price stack counts as its denomination times its count, and any non-stone stack
            // counts as 1 each; a price of 2 mid and 5 low stones values the stack at 2*100 + 5*1
            // = 205.
            long unit = coin.m_150930_(ModItems.SUPREME_SPIRIT_STONE.get()) ? 1_000_000L
                    : coin.m_150930_(ModItems.HIGH_SPIRIT_STONE.get()) ? 10_000L
                    : coin.m_150930_(ModItems.MID_SPIRIT_STONE.get()) ? 100L : 1L;
            result += unit * coin.m_41613_();
        }
        return result;
    }

    /** Tells whether the policy's mode wants the given stack. */
    public static boolean wanted(CompoundTag policy, ItemStack stack, ListTag owned) {
        String id = id(stack);
        String path = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
        // Only the sell modes and "item" read the policy beyond Mode; "item" compares against the
        // policy's Item ID.
        return switch (policy.m_128461_("Mode")) {
            case "cultivation" -> path.startsWith("pill_cultivation_");
            case "breakthrough" -> stack.m_41720_() instanceof ProgressionPillItem pill && !pill.isTicket();
            case "herbs" -> stack.m_150930_(ModItems.HERB.get()) || stack.m_41720_() instanceof SpiritPlantMaterialItem || stack.m_41720_() instanceof SpiritPlantItem;
            // Ores mode accepts any stack carrying a tag whose name starts with forge:ores,
            // forge:raw_materials or forge:ingots.
            case "ores" -> stack.m_204131_().anyMatch(t -> t.f_203868_().toString().startsWith("forge:ores")
                    || t.f_203868_().toString().startsWith("forge:raw_materials") || t.f_203868_().toString().startsWith("forge:ingots"));
            case "item" -> id.equals(policy.m_128461_("Item"));
            case "sell_stones", "sell_coins" -> false;
            // Auto and unmatched modes want only items whose ID is not yet in the owned list.
            default -> !owned.contains(StringTag.m_129297_(id));
        };
    }

    /** Checks that an ID names a registered item with a trade value. */
    public static boolean validItem(String id) {
        // An unparsable ID gives a null key and is rejected before the registry lookup.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key != null && ForgeRegistries.ITEMS.containsKey(key)
                && value(new ItemStack(ForgeRegistries.ITEMS.getValue(key))) > 0L;
    }

    /** Checks that an ID names a registered item that can be sold. */
    public static boolean validSaleItem(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key != null && ForgeRegistries.ITEMS.containsKey(key)
                && SectTradeSales.good(new ItemStack(ForgeRegistries.ITEMS.getValue(key)));
    }

    /** Returns the account's outbound stock list, creating it when missing. */
    static ListTag stock(CompoundTag account) {
        // Type 9 is a list tag; a missing or wrongly typed "Stock" is replaced, then read as a
        // list of compounds (type 10). The list returned is the one stored in the account, so
        // edits to it persist.
        if (!account.m_128425_("Stock", 9)) account.m_128365_("Stock", new ListTag());
        return account.m_128437_("Stock", 10);
    }

    /** Merges a stack into the outbound stock, appending any remainder as a new entry. */
    static void add(CompoundTag account, ItemStack stack) {
        if (stack.m_41619_()) return;
        ListTag stock = stock(account);
        // Works on a copy so the caller's stack is left unchanged.
        ItemStack rest = stack.m_41777_();
        // Tops up matching entries to their max stack size first; an entry at 60 of 64 given 10
        // takes 4, and the other 6 are appended as a new entry.
        for (int i = 0; i < stock.size() && !rest.m_41619_(); i++) {
            ItemStack current = ItemStack.m_41712_(stock.m_128728_(i));
            if (ItemStack.m_150942_(current, rest)) {
                int count = Math.min(current.m_41741_() - current.m_41613_(), rest.m_41613_());
                current.m_41769_(count);
                rest.m_41774_(count);
                // The entry was decoded into a separate stack, so it must be written back for the
                // change to persist.
                stock.set(i, current.m_41739_(new CompoundTag()));
            }
        }
        if (!rest.m_41619_()) stock.add(rest.m_41739_(new CompoundTag()));
    }

    /** Splits up to count items from one stock entry, removing the entry once it is empty. */
    static ItemStack take(CompoundTag account, int index, int count) {
        ListTag stock = stock(account);
        ItemStack current = ItemStack.m_41712_(stock.m_128728_(index));
        // Asking for more than the entry holds takes the whole entry, which is then removed and
        // shifts later indices down by one.
        ItemStack taken = current.m_41620_(count);
        if (current.m_41619_()) stock.remove(index);
        else stock.set(index, current.m_41739_(new CompoundTag()));
        return taken;
    }

    /** Observes reachable storage, records owned item IDs and stages surplus stacks for trade. */
    static void maintain(SectTrade trade, ServerLevel level, String id) {
        CompoundTag account = trade.account(id);
        SectTreasuryHandler.runSerializedAuthorityMutation(level, trade.data, id, () -> {
            var handlers = trade.data.laborStorage(level, id);
            // With no reachable storage nothing is observed or saved and the mutation reports
            // false.
            if (handlers.isEmpty()) return false;
            // An account with an empty trade roster is treated as paused, so its stock is returned
            // below.
            boolean paused = account.m_128471_("Paused") || trade.data.tradeRoster(id).isEmpty();
            boolean sale = SectTradeSales.mode(account.m_128461_("Mode"));
            if (sale && !paused) returnUnselected(account, handlers);
            // The owned list is only rebuilt from scratch when one scan covers every slot.
            boolean complete = trade.data.workforceTreasuryAwake(level, id)
                    && handlers.stream().allMatch(h -> h.getSlots() <= 128)
                    && handlers.stream().mapToInt(IItemHandler::getSlots).sum() <= 512;
            // A partial scan starts from a copy of the previous owned list, so IDs seen on earlier
            // passes are kept; the limits mirror scan's 512-slot window.
            ListTag owned = complete ? new ListTag() : account.m_128437_("Owned", 8).m_6426_();
            List<Slot> cells = scan(account, "InventoryCursor382", handlers);
            for (Slot cell : cells) {
                IItemHandler handler = cell.handler();
                int slot = cell.index();
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.m_41619_() && !owned.contains(StringTag.m_129297_(id(stack)))) owned.add(StringTag.m_129297_(id(stack)));
                // Stages only while stock has fewer than 8 entries, from stackable, valued stacks
                // of at least 2; in sale mode the stack must also be the selected item, and an
                // item already in stock is skipped.
                if (!paused && stock(account).size() < 8 && stack.m_41613_() >= 2 && value(stack) > 0
                        && stack.m_41741_() > 1
                        && (!sale || SectTradeSales.selected(account, stack))
                        && stock(account).stream().noneMatch(tag -> ItemStack.m_150942_(ItemStack.m_41712_((CompoundTag) tag), stack))) {
                    // Takes half the stack, capped at 28 in sale mode and 16 otherwise; 40 items
                    // in auto mode gives min(16, 20) = 16.
                    add(account, handler.extractItem(slot, Math.min(sale ? 28 : 16, stack.m_41613_() / 2), false));
                }
            }
            // Staged items still count as owned even though they have left storage.
            for (Tag tag : stock(account)) {
                StringTag item = StringTag.m_129297_(id(ItemStack.m_41712_((CompoundTag) tag)));
                if (!owned.contains(item)) owned.add(item);
            }
            account.m_128365_("Owned", owned);
            account.m_128356_("ObservedAt", level.m_46467_());
            // Depositing runs after the scan, so items taken this pass are returned in the same
            // pass.
            if (paused) depositStocks(account, handlers);
            trade.changed();
            return true;
        });
    }

    /** Stages one surplus stack that matches the account's requested mode. */
    static void stageRequested(SectTrade trade, ServerLevel level, String id, CompoundTag policy) {
        // Auto and sell modes have nothing requested to stage.
        if (policy.m_128461_("Mode").equals("auto") || SectTradeSales.mode(policy.m_128461_("Mode"))) return;
        CompoundTag account = trade.account(id);
        if (stock(account).size() >= 16 || account.m_128471_("Paused")) return;
        SectTreasuryHandler.runSerializedAuthorityMutation(level, trade.data, id, () -> {
            List<Slot> cells = scan(account, "RequestedCursor382", trade.data.laborStorage(level, id));
            trade.changed();
            for (Slot cell : cells) {
                IItemHandler handler = cell.handler();
                int slot = cell.index();
                ItemStack stack = handler.getStackInSlot(slot);
                // An empty owned list is passed, so owned IDs never block a requested stack.
                if (stack.m_41613_() >= 2 && value(stack) > 0 && wanted(policy, stack, new ListTag())
                        && stock(account).stream().noneMatch(tag -> ItemStack.m_150942_(ItemStack.m_41712_((CompoundTag) tag), stack))) {
                    add(account, handler.extractItem(slot, Math.min(16, stack.m_41613_() / 2), false));
                    trade.changed();
                    // Stops after the first staged stack, so each call stages at most one.
                    return true;
                }
            }
            return false;
        });
    }

    /** One slot of a reachable storage handler. */
    record Slot(IItemHandler handler, int index) {}

    /** Visits up to 512 slots round-robin from the cursor stored under key and advances that cursor. */
    static List<Slot> scan(CompoundTag account, String key, List<IItemHandler> handlers) {
        long total = 0;
        // Negative slot counts are treated as zero so they cannot shrink the total.
        for (IItemHandler handler : handlers) total += Math.max(0, handler.getSlots());
        if (total == 0) return List.of();
        // floorMod keeps the stored cursor inside the total even when the handler sizes have
        // changed since it was saved.
        long offset = Math.floorMod(account.m_128454_(key), total);
        int count = (int) Math.min(512L, total);
        int remaining = count;
        int index = 0;
        while (index < handlers.size() && offset >= Math.max(0, handlers.get(index).getSlots())) offset -= Math.max(0, handlers.get(index++).getSlots());
        ArrayList<Slot> cells = new ArrayList<>(count);
        // Wraps through the handlers; in that example it takes 100, then 300 from the first, then
        // 112, stopping at 512.
        while (remaining > 0) {
            IItemHandler handler = handlers.get(index);
            int slots = Math.max(0, handler.getSlots());
            while (offset < slots && remaining > 0) {
                cells.add(new Slot(handler, (int) offset++));
                remaining--;
            }
            offset = 0;
            index = (index + 1) % handlers.size();
        }
        // Advances the cursor by the slots visited: (600 + 512) % 700 = 412. When the total is 512
        // or less the cursor returns to where it began.
        account.m_128356_(key, (Math.floorMod(account.m_128454_(key), total) + count) % total);
        return cells;
    }

    /** Returns stock entries that are not the selected sale item to storage. */
    private static void returnUnselected(CompoundTag account, List<IItemHandler> handlers) {
        ListTag stock = stock(account);
        // Walks backwards so removing an entry does not skip the next one.
        for (int i = stock.size() - 1; i >= 0; i--) {
            ItemStack rest = ItemStack.m_41712_(stock.m_128728_(i));
            if (!SectTradeSales.selected(account, rest)) {
                for (IItemHandler handler : handlers) {
                    rest = SectStock.insert(handler, rest, false);
                    if (rest.m_41619_()) break;
                }
                // Whatever the handlers cannot take stays in stock.
                if (rest.m_41619_()) stock.remove(i);
                else stock.set(i, rest.m_41739_(new CompoundTag()));
            }
        }
    }

    /** Stages currency of the given mode from storage, holding at most 32 of each kind. */
    static void stageCurrency(SectTrade trade, ServerLevel level, String id, String mode) {
        CompoundTag account = trade.account(id);
        // Skips work when stock has reached 16 entries or the account is paused.
        if (stock(account).size() >= 16 || account.m_128471_("Paused")) return;
        SectTreasuryHandler.runSerializedAuthorityMutation(level, trade.data, id, () -> {
            List<Slot> cells = scan(account, "CurrencyCursor382", trade.data.laborStorage(level, id));
            trade.changed();
            for (Slot cell : cells) {
                IItemHandler handler = cell.handler();
                int slot = cell.index();
                // Stops as soon as stock is full; the mutation then reports false.
                if (stock(account).size() >= 16) return false;
                ItemStack stack = handler.getStackInSlot(slot);
                // Needs at least 2 of a plain currency item of the mode, as judged by
                // SectTradeSales.denomination.
                if (stack.m_41613_() < 2 || SectTradeSales.denomination(stack, mode) <= 0) continue;
                // Sums this currency across every stock entry, since add may have split it over
                // several.
                int held = stock(account).stream().map(tag -> ItemStack.m_41712_((CompoundTag) tag))
                        .filter(saved -> ItemStack.m_150942_(saved, stack)).mapToInt(ItemStack::m_41613_).sum();
                if (held >= 32) continue;
                // Takes half the stack, limited to the room left under 32; holding 20 with 30 in
                // the slot gives min(12, 15) = 12.
                add(account, handler.extractItem(slot, Math.min(32 - held, stack.m_41613_() / 2), false));
                trade.changed();
            }
            return true;
        });
    }

    /** Returns all stock to storage, keeping whatever does not fit. */
    private static void depositStocks(CompoundTag account, List<IItemHandler> handlers) {
        ListTag stock = stock(account);
        // Walks backwards for the same reason as returnUnselected, and keeps any remainder in
        // stock.
        for (int i = stock.size() - 1; i >= 0; i--) {
            ItemStack rest = ItemStack.m_41712_(stock.m_128728_(i));
            for (IItemHandler handler : handlers) {
                rest = SectStock.insert(handler, rest, false);
                if (rest.m_41619_()) break;
            }
            if (rest.m_41619_()) stock.remove(i);
            else stock.set(i, rest.m_41739_(new CompoundTag()));
        }
    }
}
