/*
 * Holds one trading stall's state and carries out its sales. A stall holds one product type with a
 * BigInteger stock, prices per lot, accumulated proceeds, an active flag and a lot size. deposit
 * and withdraw change the stock, while buy and buyNpc plan through StallTrading.planLots and apply
 * the result only when a lot succeeds. changed() bumps revision, marks the entity dirty and sends
 * a block update; saves include proceeds, client updates leave them out.
 */
package com.teldavo.cultivation.trading;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlockEntities;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TradingStallBlockEntity extends BlockEntity {
    /**
     * Caps the price and proceeds entries read from a tag, and is the limit buy and buyNpc check
     * before adding a new proceeds type.
     */
    public static final int MAX_TYPES = 243;

    public UUID owner;
    public UUID identity = UUID.randomUUID();
    public ItemStack product = ItemStack.f_41583_;
    public BigInteger stock = BigInteger.ZERO;
    public final List<StallAmount> prices = new ArrayList<>();
    public final List<StallAmount> proceeds = new ArrayList<>();
    public boolean active;
    public int revision;

    public static final int MAX_SALE_AMOUNT = 999999999;
    /**
     * Items handed over per lot; loading keeps it within 1 to MAX_SALE_AMOUNT and falls back to 1.
     */
    public int saleAmount = 1;

    public TradingStallBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) ModBlockEntities.TRADING_STALL.get(), pos, state);
    }

    /**
     * False while owner is null, because a non-null UUID never equals null.
     */
    public boolean owns(Player player) { return player.m_20148_().equals(owner); }

    public static Component text(String key, Object... args) {
        return Component.m_237110_("stall.teldavo_cultivation." + key, args);
    }

    public void changed() {
        revision++;
        m_6596_();
        // Only the server sends the block update, and only once a level is set; revision and the
        // dirty mark change on either side.
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    public void deposit(ItemStack item) {
        if (item.m_41619_()) return;
        // Takes the whole stack or nothing: a different item is refused while stock is positive.
        // With stock zero a new item becomes a one-count product and the stall goes inactive, so
        // 16 of it onto an empty stall leave stock 16, and the given stack drops to count 0.
        boolean sameProduct = ItemStack.m_150942_(product, item);
        if (stock.signum() > 0 && !sameProduct) return;
        if (!sameProduct) { product = item.m_255036_(1); active = false; }
        stock = stock.add(BigInteger.valueOf(item.m_41613_()));
        item.m_41764_(0);
        changed();
    }

    public ItemStack withdraw(int maximum) {
        // With zero stock but a product still set, this call only clears the product and returns
        // empty.
        if (stock.signum() == 0 && !product.m_41619_()) {
            product = ItemStack.f_41583_;
            active = false;
            changed();
            return ItemStack.f_41583_;
        }
        // Takes the smallest of maximum, the product's m_41741_ limit and the stock: stock 100,
        // maximum 64 and limit 16 give 16. A maximum of zero or less returns empty and changes
        // nothing.
        int n = stock.min(BigInteger.valueOf(Math.min(maximum, product.m_41741_()))).intValue();
        if (n <= 0) return ItemStack.f_41583_;
        ItemStack result = product.m_255036_(n);
        stock = stock.subtract(BigInteger.valueOf(n));
        if (stock.signum() == 0) {
            product = ItemStack.f_41583_;
            active = false;
        }
        changed();
        return result;
    }

    public boolean buy(ServerPlayer player, int maximum) {
        if (!active || stock.signum() == 0) return false;
        // Refuses when a price item has no proceeds entry yet and proceeds plus prices exceed
        // MAX_TYPES.
        for (StallAmount price : prices) {
            if (proceeds.stream().noneMatch(p -> p.matches(price.item))
                    && proceeds.size() + prices.size() > MAX_TYPES) {
                player.m_5661_(text("unavailable"), true);
                return false;
            }
        }
        // Plans on a snapshot of the player's items, allowing up to maximum lots of saleAmount
        // each and putting the product only into the 36 main slots.
        StallTrading.Plan plan = StallTrading.planLots(StallTrading.inventory(player), product, stock, prices, maximum, 36, saleAmount);
        if (plan.count() == 0) { player.m_5661_(text("failed"), true); return false; }
        for (StallAmount price : prices) {
            StallAmount existing = proceeds.stream().filter(p -> p.matches(price.item)).findFirst().orElse(null);
            // Each price counts once per lot, so a price of 9 over 3 lots adds 27 to its proceeds
            // entry.
            BigInteger value = price.count.multiply(BigInteger.valueOf(plan.count()));
            if (existing == null) proceeds.add(new StallAmount(price.item, value));
            else existing.count = existing.count.add(value);
        }
        stock = stock.subtract(BigInteger.valueOf(plan.count()).multiply(BigInteger.valueOf(saleAmount)));
        // The player's items are replaced by the planned list only after proceeds and stock are
        // updated.
        StallTrading.commit(player, plan.inventory());
        changed();
        // The long product keeps the count from overflowing int: 64 lots of up to 999999999 items
        // exceed the int range.
        player.m_5661_(text("bought", product.m_41786_(), (long) plan.count() * saleAmount), false);
        f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11871_, SoundSource.BLOCKS, 0.6f, 1.1f);
        return true;
    }

    public boolean buyNpc(WanderingCultivatorEntity npc) {
        // Runs only on the server, in the stall's level, never for the owner, and only within 25.0
        // by m_20238_ of the block's centre.
        if (f_58857_ == null || f_58857_.f_46443_ || npc.m_9236_() != f_58857_ || !npc.m_6084_()
                || npc.isNpcSoulState() || npc.m_5448_() != null || npc.isTradingFreeze()
                || npc.m_20148_().equals(owner) || !active || stock.signum() <= 0
                || npc.m_20238_(Vec3.m_82512_(f_58858_)) > 25.0) return false;
        for (StallAmount price : prices) {
            if (proceeds.stream().noneMatch(p -> p.matches(price.item)) && proceeds.size() + prices.size() > MAX_TYPES) return false;
        }
        SimpleContainer inv = npc.m_35311_();
        List<ItemStack> before = new ArrayList<>();
        for (int i = 0; i < inv.m_6643_(); i++) before.add(inv.m_8020_(i).m_41777_());
        // An NPC buys exactly one lot, and the product may go into any slot of its container.
        StallTrading.Plan plan = StallTrading.planLots(before, product, stock, prices, 1, inv.m_6643_(), saleAmount);
        if (plan.count() != 1) return false;
        for (StallAmount price : prices) {
            StallAmount found = proceeds.stream().filter(p -> p.matches(price.item)).findFirst().orElse(null);
            if (found == null) proceeds.add(new StallAmount(price.item, price.count));
            else found.count = found.count.add(price.count);
        }
        stock = stock.subtract(BigInteger.valueOf(saleAmount));
        // Writes back by index, which relies on the plan keeping the container's slot order and
        // count.
        for (int i = 0; i < plan.inventory().size(); i++) inv.m_6836_(i, plan.inventory().get(i));
        inv.m_6596_();
        npc.regenerateOffers();
        changed();
        f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11871_, SoundSource.BLOCKS, 0.6f, 1.1f);
        return true;
    }

    public CompoundTag state(boolean privateData) {
        CompoundTag t = new CompoundTag();
        if (owner != null) t.m_128362_("Owner", owner);
        t.m_128362_("Identity", identity);
        t.m_128405_("SaleAmount", saleAmount);
        t.m_128365_("Product", product.m_41739_(new CompoundTag()));
        // Stock is stored as a decimal string because a BigInteger can exceed every NBT number
        // type. Proceeds are written only with privateData, as used by saving, creative drops and
        // the management view.
        t.m_128359_("Stock", stock.toString());
        t.m_128379_("Active", active);
        t.m_128405_("Revision", revision);
        ListTag costs = new ListTag();
        prices.forEach(p -> costs.add(p.save()));
        t.m_128365_("Prices", costs);
        if (privateData) {
            ListTag income = new ListTag();
            proceeds.forEach(p -> income.add(p.save()));
            t.m_128365_("Proceeds", income);
        }
        return t;
    }

    @Override protected void m_183515_(CompoundTag tag) { super.m_183515_(tag); tag.m_128391_(state(true)); }
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // Without an Identity key the stall gets a new random one.
        identity = tag.m_128403_("Identity") ? tag.m_128342_("Identity") : UUID.randomUUID();
        product = ItemStack.m_41712_(tag.m_128469_("Product"));
        // The product is held as a one-count template; the quantity lives in stock.
        if (!product.m_41619_()) product.m_41764_(1);
        String number = tag.m_128461_("Stock");
        // Accepts only 1 to 128 decimal digits and loads any other value as zero; stock is also
        // zeroed when there is no product.
        stock = number.matches("[0-9]{1,128}") ? new BigInteger(number) : BigInteger.ZERO;
        if (product.m_41619_()) stock = BigInteger.ZERO;
        int savedAmount = tag.m_128451_("SaleAmount");
        saleAmount = savedAmount >= 1 && savedAmount <= MAX_SALE_AMOUNT ? savedAmount : 1;
        active = tag.m_128471_("Active");
        revision = tag.m_128451_("Revision");
        readList(prices, tag.m_128437_("Prices", Tag.TAG_COMPOUND));
        readList(proceeds, tag.m_128437_("Proceeds", Tag.TAG_COMPOUND));
        // A stall without prices is never active after loading.
        if (prices.isEmpty()) active = false;
    }
    /**
     * Replaces the list with at most MAX_TYPES entries, dropping those that StallAmount.load
     * returns as null or with a non-positive count.
     */
    private static void readList(List<StallAmount> output, ListTag list) {
        output.clear();
        for (int i = 0; i < Math.min(MAX_TYPES, list.size()); i++) {
            StallAmount amount = StallAmount.load(list.m_128728_(i));
            if (amount != null && amount.count.signum() > 0) output.add(amount);
        }
    }
    /**
     * Client updates use state(false), so block updates never carry proceeds.
     */
    @Override public CompoundTag m_5995_() { return state(false); }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    @Override public Packet m_58483_() { return getUpdatePacket(); }
}
