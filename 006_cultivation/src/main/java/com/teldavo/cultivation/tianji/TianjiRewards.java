/*
 * Pays periodic board rewards into per-recipient inboxes in `TianjiSavedData.deliveries()` and
 * moves them into inventories on request. `tickCycle` grants items for each elapsed cycle, and
 * faction boards pay into an account derived from the faction id. `routeFactionRewards` then
 * merges that account into the leader's inbox. Each inbox keeps an Items list of stack/count rows.
 * Withdrawal works on a separate Page list whose rows track Count and Delivered, together with a
 * LastReceipt. Both `take` and `autoTake` go through `takeInto`, which reconciles, caps, inserts
 * in batches and subtracts from Items.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/** Periodic ranking rewards and faction reward custody. */
public final class TianjiRewards {
    private TianjiRewards() {}

    public static void tickCycle(MinecraftServer server) {
        TianjiSavedData data = TianjiSavedData.get(server);
        // The cycle index is the level time divided by 240000 ticks.
        long cycle = server.m_129783_().m_46467_() / 240000L;
        // Nothing is paid when this cycle is already paid or time has gone backwards.
        if (cycle <= data.rewardCycle()) {
            return;
        }
        // Missed cycles are paid at once. With the last cycle at 3 and the current at 5, periods
        // is 2, so a top-three row on a spirit-stone board gets 2 × (8 + 12) = 40 supreme stones.
        long periods = cycle - data.rewardCycle();
        for (var board : TianjiBoard.values()) {
            List<CompoundTag> rows = TianjiCatalog.rows(server, board);
            // The DRAGON board pays rows 100 to 199 and the other boards rows 0 to 99; tiers
            // follow the position relative to `first`.
            int first = board == TianjiBoard.DRAGON ? 100 : 0;
            for (int i = first; i < Math.min(first + 100, rows.size()); i++) {
                CompoundTag row = rows.get(i);
                if (row.m_128471_("Fallen")) {
                    continue;
                }
                // Faction rows pay their derived account; other rows pay Recipient if present,
                // else Id, and are skipped when neither is a UUID.
                UUID recipient = board.faction() ? factionRecipient(row.m_128461_("Id"))
                        : row.m_128403_("Recipient")
                        ? row.m_128342_("Recipient") : (row.m_128403_("Id") ? row.m_128342_("Id") : null);
                if (recipient == null) {
                    continue;
                }
                // Positions 0–2 give tier 3, 3–9 tier 2, 10–29 tier 1 and 30–99 tier 0.
                int reward = i - first < 3 ? 3 : i - first < 10 ? 2 : i - first < 30 ? 1 : 0;
                if (board.faction()) {
                    grant(data, recipient, ModItems.CULTIVATION_FRUIT.get(),
                            periods * (16L + reward * 8L));
                    Item pill = reward == 3 ? ModItems.PILL_CULTIVATION_SUPREME.get()
                            : reward == 2 ? ModItems.PILL_CULTIVATION_HIGH.get()
                            : reward == 1 ? ModItems.PILL_CULTIVATION_MID.get()
                            : ModItems.PILL_CULTIVATION_LOW.get();
                    grant(data, recipient, pill, periods * (8L + reward * 4L));
                    grant(data, recipient, ModItems.ZHUJI_DAN.get(), periods * (2 + reward));
                    grant(data, recipient, ModItems.DAO_FOUNDATION_FRUIT.get(), periods * (1 + reward));
                } else if (board == TianjiBoard.ARMAMENT) {
                    grant(data, recipient, reward >= 2
                            ? ModItems.IMMORTAL_BLOOD_ESSENCE.get()
                            : reward == 1 ? ModItems.CULTIVATOR_BLOOD_ESSENCE.get()
                            : ModItems.HUMAN_BLOOD_ESSENCE.get(), periods * (2 + reward));
                } else {
                    Item spiritStone = switch (reward) {
                        case 3 -> ModItems.SUPREME_SPIRIT_STONE.get();
                        case 2 -> ModItems.HIGH_SPIRIT_STONE.get();
                        case 1 -> ModItems.MID_SPIRIT_STONE.get();
                        default -> ModItems.LOW_SPIRIT_STONE.get();
                    };
                    grant(data, recipient, spiritStone, periods * (8L + reward * 4L));
                    grant(data, recipient, ModItems.CULTIVATION_FRUIT.get(), periods * (4L + reward * 2L));
                }
            }
        }
        // Recorded only after every board is paid, so a repeat call in the same cycle returns
        // early.
        data.rewardCycle(cycle);
    }

    /** Stable custody account derived from a faction id. */
    private static UUID factionRecipient(String id) {
        // A name-based UUID, so the same faction id always maps to the same account.
        return UUID.nameUUIDFromBytes(("tianji:faction:" + id).getBytes(StandardCharsets.UTF_8));
    }

    /** Once a faction has a recipient, moves its custody account to that recipient wholesale. */
    public static void routeFactionRewards(MinecraftServer server) {
        var data = TianjiSavedData.get(server);
        for (var faction : data.factions()) {
            if (!faction.m_128403_("Recipient")) {
                continue;
            }
            UUID account = factionRecipient(faction.m_128461_("Id"));
            CompoundTag source = data.deliveries().get(account);
            if (source == null) {
                continue;
            }
            UUID leader = faction.m_128342_("Recipient");
            for (Tag raw : source.m_128437_("Items", 10)) {
                var row = (CompoundTag) raw;
                var stack = ItemStack.m_41712_(row.m_128469_("Stack"));
                if (!stack.m_41619_()) {
                    grant(data, leader, stack.m_41720_(), row.m_128454_("Count"));
                }
            }
            data.deliveries().remove(account);
            data.changed();
        }
    }

    public static void grant(TianjiSavedData data, UUID recipient, Item item, long count) {
        if (count <= 0L) {
            return;
        }
        // Inboxes are created on first grant.
        CompoundTag inbox = data.deliveries().computeIfAbsent(recipient, ignored -> new CompoundTag());
        var list = inbox.m_128437_("Items", 10);
        var wanted = new ItemStack(item);
        for (Tag raw : list) {
            var row = (CompoundTag) raw;
            // Merges into the first row whose stored stack matches a fresh stack of the item. The
            // add saturates at Long.MAX_VALUE.
            if (ItemStack.m_150942_(ItemStack.m_41712_(row.m_128469_("Stack")), wanted)) {
                row.m_128356_("Count", Math.min(Long.MAX_VALUE - count, row.m_128454_("Count")) + count);
                // Re-putting the list attaches it when `m_128437_` had to create a new one for a
                // missing key.
                inbox.m_128365_("Items", list);
                data.changed();
                return;
            }
        }
        var row = new CompoundTag();
        row.m_128365_("Stack", wanted.m_41739_(new CompoundTag()));
        row.m_128356_("Count", count);
        list.add(row);
        inbox.m_128365_("Items", list);
        data.changed();
    }

    /** A bounded copy of the first pending rows, each capped at 64 stacks. */
    public static ListTag page(CompoundTag source) {
        var out = new ListTag();
        for (Tag raw : source.m_128437_("Items", 10)) {
            var row = (CompoundTag) raw;
            var stack = ItemStack.m_41712_(row.m_128469_("Stack"));
            if (stack.m_41619_() || row.m_128454_("Count") <= 0L) {
                continue;
            }
            var copy = row.m_6426_();
            copy.m_128356_("Count", Math.min(row.m_128454_("Count"), 64L * stack.m_41741_()));
            out.add(copy);
            if (out.size() == 6) {
                break;
            }
        }
        return out;
    }

    /** Moves one page row into the player's inventory, or else into the NPC container. */
    public static boolean take(TianjiSavedData data, UUID recipient, int slot,
                               ServerPlayer player, SimpleContainer npc) {
        // The player branch counts on the inventory add shrinking `stack` to the leftover. With
        // neither target, the stack comes back unchanged, so nothing moves and the result is
        // false.
        return takeInto(data, recipient, slot, stack -> {
            if (player != null) {
                player.m_150109_().m_36054_(stack);
                return stack;
            }
            return npc == null ? stack : npc.m_19173_(stack);
        });
    }

    /** Delivers the recipient's whole page straight into its own inventory. */
    public static boolean autoTake(TianjiSavedData data, LivingEntity maid) {
        if (!maid.m_6084_() || maid.m_213877_() || maid.m_9236_().f_46443_
                || !(maid instanceof CultivatorLike cultivator)
                || cultivator.isManufacturedSummon()) {
            return false;
        }
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state != null && state.data().isSoulState()) {
            return false;
        }
        if (maid instanceof WanderingCultivatorEntity wandering && wandering.isNpcSoulState()) {
            return false;
        }
        var trader = NativeBeastCommerce.inventoryOwner(cultivator);
        // Items go to the maid-compat inventory when a maid state exists, otherwise to the
        // trader's container or the cultivator's own.
        UnaryOperator<ItemStack> insert = state != null ? stack -> ItemHandlerHelper.insertItemStacked(
                MaidCultivationAccess.inventory(maid), stack, false)
                : stack -> (trader != null ? trader.m_35311_() : cultivator.m_35311_()).m_19173_(stack);
        boolean changed = false;
        for (int i = 0; i < 6; i++) {
            changed |= takeInto(data, maid.m_20148_(), i, insert);
        }
        // Trader offers are rebuilt and persisted because its inventory changed.
        if (changed && trader != null) {
            trader.regenerateOffers();
            NativeBeastCommerce.persist(cultivator);
        }
        return changed;
    }

    /**
     * Moves up to one page row's count into `insert`, bounded by the matching Items count and 64 ×
     * the maximum stack size. It then updates Items, the row and the receipt.
     */
    private static boolean takeInto(TianjiSavedData data, UUID recipient, int slot,
                                    UnaryOperator<ItemStack> insert) {
        CompoundTag account = data.deliveries().get(recipient);
        if (account == null) {
            return false;
        }
        var page = account.m_128437_("Page", 10);
        if (slot < 0 || slot >= page.size()) {
            return false;
        }
        var row = page.m_128728_(slot);
        long count = row.m_128454_("Count");
        if (count <= 0L) {
            return false;
        }
        var original = ItemStack.m_41712_(row.m_128469_("Stack"));
        if (original.m_41619_()) {
            return false;
        }
        // Reconcile the page with a receipt that recorded more deliveries than the row did.
        long reserved = Math.max(0L, row.m_128454_("Delivered"));
        long actuallyReceived = receivedOnPage(account, original);
        if (actuallyReceived > reserved) {
            count = Math.max(0L, count - (actuallyReceived - reserved));
            row.m_128356_("Count", count);
            row.m_128356_("Delivered", actuallyReceived);
            data.changed();
        }
        // Finds the inbox's current amount so a page row cannot pay out more than the inbox still
        // holds.
        long remaining = 0L;
        for (Tag item : account.m_128437_("Items", 10)) {
            var remainingRow = (CompoundTag) item;
            if (ItemStack.m_150942_(original, ItemStack.m_41712_(remainingRow.m_128469_("Stack")))) {
                remaining = Math.max(0L, remainingRow.m_128454_("Count"));
                break;
            }
        }
        count = Math.min(Math.min(count, remaining), 64L * original.m_41741_());
        long moved = 0L;
        // Inserts whole stacks until one is only partly accepted. Count 150 with stack size 64
        // tries 64, 64, then 22.
        while (moved < count) {
            var batch = original.m_41777_();
            int size = (int) Math.min(original.m_41741_(), count - moved);
            batch.m_41764_(size);
            batch = insert.apply(batch);
            int accepted = size - batch.m_41613_();
            moved += accepted;
            if (accepted < size) {
                break;
            }
        }
        if (moved == 0L) {
            return false;
        }
        // Items, the page row and the receipt are all updated by the amount actually accepted.
        subtract(account, original, moved);
        row.m_128356_("Count", row.m_128454_("Count") - moved);
        row.m_128356_("Delivered", row.m_128454_("Delivered") + moved);
        recordReceipt(account, page);
        data.changed();
        return true;
    }

    /**
     * A receipt counts only when both it and the account carry the same PageId; otherwise 0 is
     * returned.
     */
    private static long receivedOnPage(CompoundTag account, ItemStack stack) {
        var last = account.m_128469_("LastReceipt");
        if (!account.m_128403_("PageId") || !last.m_128403_("PageId")
                || !account.m_128342_("PageId").equals(last.m_128342_("PageId"))) {
            return 0L;
        }
        for (Tag raw : last.m_128437_("Items", 10)) {
            var row = (CompoundTag) raw;
            if (ItemStack.m_150942_(stack, ItemStack.m_41712_(row.m_128469_("Stack")))) {
                return Math.max(0L, row.m_128454_("Count"));
            }
        }
        return 0L;
    }

    /**
     * Snapshots each page row's positive Delivered total under the current PageId, replacing the
     * previous receipt.
     */
    private static void recordReceipt(CompoundTag account, ListTag page) {
        var receipt = new CompoundTag();
        if (account.m_128403_("PageId")) {
            receipt.m_128362_("PageId", account.m_128342_("PageId"));
        }
        var paid = new ListTag();
        for (Tag raw : page) {
            var source = (CompoundTag) raw;
            if (source.m_128454_("Delivered") <= 0L) {
                continue;
            }
            var row = new CompoundTag();
            row.m_128365_("Stack", source.m_128469_("Stack").m_6426_());
            row.m_128356_("Count", source.m_128454_("Delivered"));
            paid.add(row);
        }
        receipt.m_128365_("Items", paid);
        account.m_128365_("LastReceipt", receipt);
    }

    /** Zeroes only the current page, leaving other pending items intact. */
    public static void refusePage(TianjiSavedData data, UUID recipient) {
        CompoundTag inbox = data.deliveries().get(recipient);
        if (inbox == null) {
            return;
        }
        for (Tag raw : inbox.m_128437_("Page", 10)) {
            var row = (CompoundTag) raw;
            subtract(inbox, ItemStack.m_41712_(row.m_128469_("Stack")), row.m_128454_("Count"));
            row.m_128356_("Count", 0L);
        }
        data.changed();
    }

    /**
     * Only the first matching row changes; it is removed at zero, and no match leaves the list as
     * it was.
     */
    private static void subtract(CompoundTag inbox, ItemStack stack, long count) {
        var list = inbox.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            var row = list.m_128728_(i);
            if (ItemStack.m_150942_(ItemStack.m_41712_(row.m_128469_("Stack")), stack)) {
                row.m_128356_("Count", Math.max(0L, row.m_128454_("Count") - count));
                if (row.m_128454_("Count") == 0L) {
                    list.remove(i);
                }
                return;
            }
        }
    }

    /**
     * An inbox with no Page counts as empty.
     */
    public static boolean pageEmpty(CompoundTag inbox) {
        for (Tag raw : inbox.m_128437_("Page", 10)) {
            if (((CompoundTag) raw).m_128454_("Count") > 0L) {
                return false;
            }
        }
        return true;
    }
}
