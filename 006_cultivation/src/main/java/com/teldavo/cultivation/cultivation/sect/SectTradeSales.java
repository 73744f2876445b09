package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.trading.StallTrading;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Sale rules for sect trade accounts in a selling mode. */
public final class SectTradeSales {
    private SectTradeSales() {}

    public static boolean mode(String mode) {
        return mode.equals("sell_stones") || mode.equals("sell_coins");
    }

    /** Maximum quantity per sale: 8 plus 4 per business level, up to level 5. */
    public static int limit(int skill) {
        // Skill is clamped to 0..5, so limits run from 8 to 28 and percentages from 80 to 100.
        return 8 + 4 * Math.max(0, Math.min(5, skill));
    }

    /** Percent of value paid: 80 plus 4 per business level, up to level 5. */
    public static int percent(int skill) {
        return 80 + 4 * Math.max(0, Math.min(5, skill));
    }

    /** Value of one unit of the stack as currency of the given mode, or 0 when it is not such currency. */
    public static long denomination(ItemStack stock, String mode) {
        if (stock.m_41619_() || stock.m_41782_()) return 0;
        if (mode.equals("sell_coins")) return StallTrading.coinValue(stock);
        if (!mode.equals("sell_stones")) return 0;
        if (stock.m_150930_(ModItems.LOW_SPIRIT_STONE.get())) return 1;
        if (stock.m_150930_(ModItems.MID_SPIRIT_STONE.get())) return 100;
        if (stock.m_150930_(ModItems.HIGH_SPIRIT_STONE.get())) return 10_000;
        if (stock.m_150930_(ModItems.SUPREME_SPIRIT_STONE.get())) return 1_000_000;
        return 0;
    }

    /** Whether the stack is a plain, stackable, non-currency good with a trade value. */
    public static boolean good(ItemStack stock) {
        // Currency in either mode is excluded, so stones and coins cannot be sold as goods.
        return !stock.m_41619_() && !stock.m_41782_() && stock.m_41741_() > 1
                && denomination(stock, "sell_stones") == 0 && denomination(stock, "sell_coins") == 0
                && SectTradeInventory.value(stock) > 0;
    }

    /** Price for the quantity, or 0 when the sale is not allowed. */
    public static long quote(ItemStack stock, int quantity, int skill, String mode) {
        if (!good(stock) || !mode(mode) || quantity < 1 || quantity > limit(skill)) return 0;
        long value = SectTradeInventory.value(stock) * quantity;
        // Coin sales are priced at nine times the stone value.
        if (mode.equals("sell_coins")) value *= 9L;
        // Integer division rounds down, and the floor of 1 keeps every allowed sale priced. For
        // example, value 5, 10 units and skill 2 give 50 * 88 / 100 = 44 stones, or 396 coins.
        return Math.max(1, value * percent(skill) / 100);
    }

    /** Whether the stack is the account's selected sale item. */
    static boolean selected(CompoundTag policy, ItemStack stack) {
        return good(stack) && policy.m_128461_("Item").equals(SectTradeInventory.id(stack));
    }

    /** Quantity of the item the buyer may still take on the given day, 64 per day. */
    static int remaining(CompoundTag buyer, String item, long day) {
        CompoundTag n = buyer.m_128469_("Sales382");
        // An older recorded day means a fresh 64. A recorded day later than the one asked allows
        // nothing.
        return !n.m_128441_("Day") || n.m_128454_("Day") < day
                ? 64 : n.m_128454_("Day") > day ? 0 : Math.max(0, 64 - n.m_128469_("Items").m_128451_(item));
    }

    /** Records a sale against the buyer's daily demand, resetting it on a new day. */
    static void reserveDemand(CompoundTag buyer, String item, long day, int quantity) {
        CompoundTag n = buyer.m_128469_("Sales382");
        // A new day replaces the whole record, dropping counts for every other item.
        if (!n.m_128441_("Day") || n.m_128454_("Day") != day) {
            n = new CompoundTag();
            n.m_128356_("Day", day);
        }
        CompoundTag rows = n.m_128469_("Items");
        rows.m_128405_(item, rows.m_128451_(item) + quantity);
        n.m_128365_("Items", rows);
        buyer.m_128365_("Sales382", n);
    }

    /** Reserves one sale from home to target and begins the trip carrying the goods and payment. */
    static boolean reserve(SectTrade trade, WanderingCultivatorEntity npc, String homeId, String targetId, long now) {
        CompoundTag home = trade.account(homeId);
        CompoundTag target = trade.account(targetId);
        String mode = home.m_128461_("Mode");
        String item = home.m_128461_("Item");
        // Home must be selling and target must not, so they are always different accounts and the
        // two takes below touch different stock lists.
        if (!mode(mode) || mode(target.m_128461_("Mode"))) return false;
        int skill = trade.data.workSkills.level(npc.m_20148_(), SectWorkSkills.Skill.BUSINESS);
        // Days are 24,000 units of now long. floorDiv keeps negative times on the earlier day.
        int available = Math.min(limit(skill), remaining(target, item, Math.floorDiv(now, 24_000L)));
        if (available <= 0) return false;
        // Stage the buyer's coins before reading its funds.
        SectTradeInventory.stageCurrency(trade, (ServerLevel) npc.m_9236_(), targetId, mode);
        ListTag goods = SectTradeInventory.stock(home);
        ListTag funds = SectTradeInventory.stock(target);
        // Only the first 16 entries of each list are considered.
        for (int g = 0; g < Math.min(16, goods.size()); g++) {
            ItemStack offer = ItemStack.m_41712_(goods.m_128728_(g));
            if (!selected(home, offer) || !SectTradeInventory.wanted(target, offer, target.m_128437_("Owned", 8))) continue;
            // Tries quantities from the largest down until one price can be paid exactly.
            for (int quantity = Math.min(available, offer.m_41613_()); quantity > 0; quantity--) {
                long price = quote(offer, quantity, skill, mode);
                for (int p = 0; p < Math.min(16, funds.size()); p++) {
                    ItemStack money = ItemStack.m_41712_(funds.m_128728_(p));
                    long unit = denomination(money, mode);
                    // Payment must come from a single funds entry as a whole number of its units.
                    // A price of 44 can be paid with 44 low stones but not with mid stones.
                    if (unit <= 0 || price % unit != 0 || price / unit > money.m_41613_()) continue;
                    int count = (int) (price / unit);
                    if (count <= 0) continue;
                    // Goods and payment are removed from both stocks before the trip carries them.
                    ItemStack paid = SectTradeInventory.take(home, g, quantity);
                    ItemStack bought = SectTradeInventory.take(target, p, count);
                    CompoundTag trip = trade.beginTrip(npc, homeId, targetId, now, paid, bought);
                    trip.m_128359_("SaleMode382", mode);
                    trip.m_128405_("Business382", skill);
                    trip.m_128405_("Limit382", limit(skill));
                    trip.m_128405_("Percent382", percent(skill));
                    trip.m_128356_("Price382", price);
                    // Demand is charged for the quantity of goods, not the price.
                    reserveDemand(target, item, Math.floorDiv(now, 24_000L), quantity);
                    trade.changed();
                    return true;
                }
            }
        }
        return false;
    }
}
