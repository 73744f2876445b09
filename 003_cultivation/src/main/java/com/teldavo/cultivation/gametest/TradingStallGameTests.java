/*
 * Exercises the trading stall's economy and block behaviour as one batch of game tests. The first
 * four tests call StallTrading.plan directly on a detached slot list from empty() and compare the
 * returned Plan's count and inventory with the list they passed in. The rest place a real stall
 * through place(), set its fields directly, and drive it through buy(), TradingStallMenu.action
 * and fake players, asserting on stock, proceeds, listing state and inventories. Every test
 * finishes by calling pass().
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.trading.StallAmount;
import com.teldavo.cultivation.trading.StallTrading;
import com.teldavo.cultivation.trading.TradingStallBlock;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import com.teldavo.cultivation.trading.TradingStallMenu;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the mixed-coin trading stall. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TradingStallGameTests {
    /**
     * Returns a mutable 37-slot list (indices 0 to 36) of empty stacks, so tests can fill chosen
     * slots, including index 36, before handing it to StallTrading.plan.
     */
    private static List<ItemStack> empty() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < 37; i++) items.add(ItemStack.f_41583_);
        return items;
    }

    /**
     * Logs the test name at info level before the final helper call that every test ends on.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("TradingStall PASS {}", name);
        helper.m_177412_();
    }

    /**
     * Buys with several coin denominations at once and checks that the coin value left over
     * matches the price paid.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallMixedCoinsAndChangeConserveValue(GameTestHelper helper) {
        // One COIN_GUAN, two COIN_STRING and three COPPER_COIN; according to the assertion message
        // their combined value is 102 copper.
        List<ItemStack> inv = empty(); inv.set(0, new ItemStack(ModItems.COIN_GUAN.get(), 1)); inv.set(1, new ItemStack(ModItems.COIN_STRING.get(), 2)); inv.set(36, new ItemStack(ModItems.COPPER_COIN.get(), 3));
        // Stock of 10 does not limit a request for 3, so the full 3 should be bought at 20 copper
        // each, for a total cost of 60.
        StallTrading.Plan plan = StallTrading.plan(inv, new ItemStack(Items.f_42415_), BigInteger.TEN, List.of(new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), 20L)), 3);
        helper.m_246336_(plan.count() == 3, "Three goods must be bought from mixed denominations");
        // Values the planned inventory in copper by multiplying each slot's coin value by its
        // stack size, widened to long before the multiply.
        long value = plan.inventory().stream().mapToLong(s -> (long) StallTrading.coinValue(s) * s.m_41613_()).sum();
        // 102 - 60 = 42 must remain, and slots 0 and 36 of the input list must keep their counts,
        // so the change is visible only in plan.inventory().
        helper.m_246336_(value == 42L && inv.get(0).m_41613_() == 1 && inv.get(36).m_41613_() == 3, "Original immutable, remaining 102-60=42");
        pass(helper, "mixedCoinsAndChangeConserveValue");
    }

    /**
     * With no room for goods or change, the purchase must be refused without taking payment.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallFullInventoryRollsBackPayment(GameTestHelper helper) {
        // Fills slots 0 to 35 with full stacks and puts the single COIN_GUAN in slot 36, so no
        // slot is left free.
        List<ItemStack> inv = empty(); for (int i = 0; i < 36; i++) inv.set(i, new ItemStack(Items.f_41905_, 64)); inv.set(36, new ItemStack(ModItems.COIN_GUAN.get()));
        StallTrading.Plan plan = StallTrading.plan(inv, new ItemStack(Items.f_42415_), BigInteger.TEN, List.of(new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), 1L)), 64);
        // A count of 0 with the guan still in slot 36 shows that nothing was deducted.
        helper.m_246336_(plan.count() == 0 && plan.inventory().get(36).m_41613_() == 1, "No output/change space means no coin deduction");
        pass(helper, "fullInventoryRollsBackPayment");
    }

    /**
     * Barter payment must match the item tags exactly, and one purchase is capped at 64 goods.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallBarterPreservesTagsAndCapsAt64Items(GameTestHelper helper) {
        // Gives the cost item a custom name so that it differs from the plain stacks only in its
        // tags.
        ItemStack named = new ItemStack(Items.f_42516_); named.m_41714_(Component.m_237113_("Exact"));
        List<ItemStack> inv = empty(); inv.set(0, new ItemStack(Items.f_42516_, 64)); StallAmount cost = new StallAmount(named, 1L);
        // Slot 0 holds 64 unnamed stacks of the same item, and they must not count toward the
        // named cost.
        helper.m_246336_(StallTrading.plan(inv, new ItemStack(Items.f_42415_), BigInteger.valueOf(999L), List.of(cost), 64).count() == 0, "Plain paper cannot pay named paper");
        // Puts 64 named copies in slot 1, enough to pay for 64 goods at 1 each.
        inv.set(1, named.m_255036_(64));
        // Requests 4096 against a stock of 999, so anything above 64 would mean the cap was not
        // applied.
        StallTrading.Plan plan = StallTrading.plan(inv, new ItemStack(Items.f_42415_), BigInteger.valueOf(999L), List.of(cost), 4096);
        // The unnamed slot 0 must still hold 64, which shows payment came only from the matching
        // named stacks.
        helper.m_246336_(plan.count() == 64 && plan.inventory().get(0).m_41613_() == 64, "Bulk maximum is 64 individual goods and exact NBT payment");
        pass(helper, "barterPreservesTagsAndCapsAt64Items");
    }

    /**
     * Two price entries that name the same item must draw on one shared supply instead of each
     * seeing the full 3.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallMultipleCostsCannotDoubleSpend(GameTestHelper helper) {
        List<ItemStack> inv = empty(); inv.set(0, new ItemStack(Items.f_42616_, 3)); List<StallAmount> prices = List.of(new StallAmount(new ItemStack(Items.f_42616_), 2L), new StallAmount(new ItemStack(Items.f_42616_), 2L));
        // The two entries need 2 + 2 = 4 units but only 3 are held, so no good can be bought.
        helper.m_246336_(StallTrading.plan(inv, new ItemStack(Items.f_42410_), BigInteger.TEN, prices, 1).count() == 0, "Two costs draw from one budget");
        // Checks the caller's list after the failed plan, so a partial deduction would show up
        // here.
        helper.m_246336_(inv.get(0).m_41613_() == 3, "Failed compound barter leaves original inventory intact");
        pass(helper, "multipleCostsCannotDoubleSpend");
    }

    /**
     * Places a fresh trading stall at a position given relative to the test structure and returns
     * its block entity.
     */
    private static TradingStallBlockEntity place(GameTestHelper helper, BlockPos relative) {
        // Resolves the absolute position and clears it first, so whatever block stood there is not
        // left in place.
        BlockPos pos = helper.m_177449_(relative); helper.m_177100_().m_7471_(pos, false);
        // Sets the stall's default state with flag 3, then reads back the entity that the new
        // block state creates.
        helper.m_177100_().m_7731_(pos, ModBlocks.TRADING_STALL.get().m_49966_(), 3);
        return (TradingStallBlockEntity) helper.m_177100_().m_7702_(pos);
    }

    /**
     * Round-trips a stall through its saved tag and checks that owner, identity, stock, proceeds
     * and the product exemplar all survive.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallStockIncomeAndOwnerSurviveSave(GameTestHelper helper) {
        TradingStallBlockEntity stall = place(helper, new BlockPos(4, 2, 4)); stall.owner = UUID.randomUUID();
        ItemStack goods = new ItemStack(Items.f_42388_); goods.m_41714_(Component.m_237113_("Keeps tags"));
        // The 27-digit stock is far beyond the range of long, so it only survives if it is saved
        // without narrowing.
        stall.deposit(goods); stall.stock = new BigInteger("999999999999999999999999999"); stall.prices.add(new StallAmount(new ItemStack(Items.f_42616_), 5L)); stall.proceeds.add(new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), 99999L)); stall.active = true;
        // Builds a second entity at the same position and state, then loads it from the first
        // one's saved data.
        TradingStallBlockEntity restored = new TradingStallBlockEntity(stall.m_58899_(), stall.m_58900_()); restored.m_142466_(stall.m_187480_());
        helper.m_246336_(restored.stock.equals(stall.stock) && restored.owner.equals(stall.owner) && restored.identity.equals(stall.identity) && restored.proceeds.get(0).count.intValue() == 99999 && restored.product.m_41788_(), "All economic authority survives NBT; no ItemStack overstack");
        // However large the stock, the stored product must stay a single-item stack.
        helper.m_246336_(restored.product.m_41613_() == 1, "Exemplar stays a legal one-item stack");
        pass(helper, "stockIncomeAndOwnerSurviveSave");
    }

    /**
     * Stalls join only with a neighbour beside them that faces the same way, not with one behind
     * them.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallJoinOnlySameFacingSideNeighbors(GameTestHelper helper) {
        // The stall at x-1 is the west neighbour and the one at z+1 is the back neighbour; both
        // are placed with the default facing.
        TradingStallBlockEntity center = place(helper, new BlockPos(5, 2, 5)); TradingStallBlockEntity left = place(helper, new BlockPos(4, 2, 5)); place(helper, new BlockPos(5, 2, 6));
        helper.m_246336_(helper.m_177100_().m_8055_(center.m_58899_()).m_61143_(TradingStallBlock.LEFT), "West join hides west post");
        helper.m_246336_(!helper.m_177100_().m_8055_(center.m_58899_()).m_61143_(TradingStallBlock.RIGHT), "Back neighbor never joins");
        // Turns the west stall to face SOUTH, which must drop the join on the centre stall.
        helper.m_177100_().m_7731_(left.m_58899_(), left.m_58900_().m_61124_(TradingStallBlock.f_54117_, Direction.SOUTH), 3);
        helper.m_246336_(!helper.m_177100_().m_8055_(center.m_58899_()).m_61143_(TradingStallBlock.LEFT), "Opposite-facing counter stays separate");
        pass(helper, "joinOnlySameFacingSideNeighbors");
    }

    /**
     * Two buyers compete for one remaining unit, and only one sale may go through and be credited.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallLastItemSoldOnceAndIncomeCredited(GameTestHelper helper) {
        TradingStallBlockEntity stall = place(helper, new BlockPos(3, 2, 3)); stall.owner = UUID.randomUUID();
        // Stock is a single unit priced at 2 copper.
        stall.deposit(new ItemStack(Items.f_42415_)); stall.prices.add(new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), 2L)); stall.active = true;
        FakePlayer buyerA = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "StallBuyerA")); FakePlayer buyerB = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "StallBuyerB"));
        // Clears both fake inventories, then gives each buyer 10 copper in slot 0.
        buyerA.m_150109_().m_6211_(); buyerB.m_150109_().m_6211_(); buyerA.m_150109_().m_6836_(0, new ItemStack(ModItems.COPPER_COIN.get(), 10)); buyerB.m_150109_().m_6836_(0, new ItemStack(ModItems.COPPER_COIN.get(), 10));
        // Buyer A asks for 64 but only 1 is in stock, so the call must still succeed after selling
        // that 1; buyer B then finds nothing left.
        helper.m_246336_(stall.buy(buyerA, 64) && !stall.buy(buyerB, 1), "Serialized buyers cannot oversell final unit");
        // Proceeds of 2 equal one unit times 2 copper, and buyer B's 10 coins are untouched.
        helper.m_246336_(stall.stock.signum() == 0 && stall.proceeds.get(0).count.intValue() == 2 && buyerB.m_150109_().m_8020_(0).m_41613_() == 10, "Exactly one credit and second buyer pays nothing");
        buyerA.m_150109_().m_6211_(); buyerB.m_150109_().m_6211_(); pass(helper, "lastItemSoldOnceAndIncomeCredited");
    }

    /**
     * Breaking the stall must drop one stall item that carries its economic state in
     * BlockEntityTag.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallLootRetainsFullEconomicState(GameTestHelper helper) {
        TradingStallBlockEntity stall = place(helper, new BlockPos(3, 2, 3)); stall.owner = UUID.randomUUID();
        stall.deposit(new ItemStack(Items.f_42415_, 64)); stall.proceeds.add(new StallAmount(new ItemStack(Items.f_42616_), 1000L));
        // Computes drops with the block entity passed in, so its data can reach the dropped item.
        List<ItemStack> drops = Block.m_49869_(stall.m_58900_(), helper.m_177100_(), stall.m_58899_(), stall); helper.m_246336_(drops.size() == 1 && drops.get(0).m_150930_(ModItems.TRADING_STALL.get()), "Break creates exactly one packed stall");
        // Stock and the proceeds amount are read as strings, Owner as a UUID, and Proceeds as a
        // list of compound tags (NBT type 10).
        CompoundTag tag = drops.get(0).m_41737_("BlockEntityTag"); helper.m_246336_(tag != null && tag.m_128461_("Stock").equals("64") && tag.m_128342_("Owner").equals(stall.owner) && tag.m_128437_("Proceeds", 10).m_128728_(0).m_128461_("Amount").equals("1000"), "Dropped block preserves stock, owner, and income");
        pass(helper, "lootRetainsFullEconomicState");
    }

    /**
     * Drives the menu's numbered actions to check that price templates are ghost copies and that
     * only the owner can edit.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallMenuGhostPricesAndOwnerPermissions(GameTestHelper helper) {
        TradingStallBlockEntity stall = place(helper, new BlockPos(3, 2, 3));
        FakePlayer owner = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "StallOwner")); FakePlayer intruder = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "StallVisitor"));
        // Both players stand at the stall's centre, and only the first one is set as owner before
        // the menu is opened for them.
        owner.m_146884_(Vec3.m_82512_(stall.m_58899_())); intruder.m_146884_(owner.m_20182_()); stall.owner = owner.m_20148_(); TradingStallMenu menu = new TradingStallMenu(2, owner.m_150109_(), stall);
        // With 12 items on the cursor, the following calls use actions 1, 2 and 5; the assertions
        // below expect a single draft price of 7 and page 0.
        menu.m_142503_(new ItemStack(Items.f_42616_, 12)); menu.action(owner, 1, 17, ""); menu.action(owner, 2, 0, "7"); menu.action(owner, 5, 13, "");
        helper.m_246336_(menu.page == 0, "Blank cells append compactly and pages follow actual price rows");
        // The carried 12 must remain after being used as a price template.
        helper.m_246336_(menu.m_142621_().m_41613_() == 12 && menu.draft.get(0).count.intValue() == 7, "Price templates never consume carried items");
        // Two deposits of 64 through action 0, then action 3, must leave 128 in stock and an
        // active listing.
        menu.m_142503_(new ItemStack(Items.f_42415_, 64)); menu.action(owner, 0, 0, ""); menu.m_142503_(new ItemStack(Items.f_42415_, 64)); menu.action(owner, 0, 0, ""); menu.action(owner, 3, 0, "");
        helper.m_246336_(stall.stock.intValue() == 128 && stall.active && menu.m_142621_().m_41619_(), "One virtual slot stores beyond vanilla 64 and publishes");
        // A second menu opened by a non-owner tries action 0 and action 8, and neither may change
        // stock or the listing.
        TradingStallMenu viewer = new TradingStallMenu(3, intruder.m_150109_(), stall); viewer.action(intruder, 0, 0, ""); viewer.action(intruder, 8, 0, "");
        helper.m_246336_(stall.stock.intValue() == 128 && stall.active && viewer.m_142621_().m_41619_(), "Nonowner cannot withdraw or change listing");
        // Action 0 with an empty cursor withdraws exactly one 64-item stack, taking stock from 128
        // to 64.
        menu.action(owner, 0, 0, ""); helper.m_246336_(menu.m_142621_().m_41613_() == 64 && stall.stock.intValue() == 64, "Withdrawals remain legal stacks");
        // Adds a second draft cost, then action 9 with 9 carried items must collapse the draft to
        // that single item and leave the cursor as it was.
        menu.draft.add(new StallAmount(new ItemStack(Items.f_42416_), 3L)); menu.m_142503_(new ItemStack(Items.f_42417_, 9)); menu.action(owner, 9, 0, "");
        helper.m_246336_(menu.draft.size() == 1 && menu.draft.get(0).item.m_150930_(Items.f_42417_) && menu.m_142621_().m_41613_() == 9, "Single price replacement clears legacy compound costs without consuming template");
        // The viewer's draft must keep its first template item after the viewer tries action 9.
        viewer.m_142503_(new ItemStack(Items.f_42329_, 2)); viewer.action(intruder, 9, 0, ""); helper.m_246336_(viewer.draft.get(0).item.m_150930_(Items.f_42616_), "Buyer cannot replace the price template");
        owner.m_150109_().m_6211_(); menu.m_142503_(ItemStack.f_41583_);
        List<Item> currencies = List.of(ModItems.COPPER_COIN.get(), ModItems.LOW_SPIRIT_STONE.get(), ModItems.MID_SPIRIT_STONE.get(), ModItems.HIGH_SPIRIT_STONE.get(), ModItems.SUPREME_SPIRIT_STONE.get());
        // Action 7 with index i selects currency i and action 2 sets its amount, which must work
        // for all five currencies with no coins in the inventory.
        for (int i = 0; i < currencies.size(); i++) { menu.action(owner, 7, i, ""); menu.action(owner, 2, 0, "1234"); helper.m_246336_(menu.draft.size() == 1 && menu.draft.get(0).item.m_150930_(currencies.get(i)) && menu.draft.get(0).count.intValue() == 1234, "All currency units selectable with empty inventory"); }
        // Selecting currencies must not have put any items in the owner's inventory or on the
        // cursor.
        viewer.action(intruder, 7, 4, ""); helper.m_246336_(viewer.draft.get(0).item.m_150930_(Items.f_42616_), "Nonowner cannot choose currency"); helper.m_246336_(owner.m_150109_().m_7983_() && menu.m_142621_().m_41619_(), "Currency presets do not mint any physical money");
        viewer.m_142503_(ItemStack.f_41583_); menu.m_142503_(ItemStack.f_41583_); owner.m_150109_().m_6211_(); intruder.m_150109_().m_6211_(); pass(helper, "menuGhostPricesAndOwnerPermissions");
    }

    /**
     * Bulk withdrawal through action 10 (stock) and action 11 (income) may move only what fits in
     * the inventory and must keep tags.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallBulkWithdrawConservesInventory(GameTestHelper helper) {
        TradingStallBlockEntity stall = place(helper, new BlockPos(3, 2, 3)); FakePlayer owner = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "BulkOwner")); FakePlayer visitor = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "BulkVisitor"));
        owner.m_146884_(Vec3.m_82512_(stall.m_58899_())); visitor.m_146884_(owner.m_20182_()); stall.owner = owner.m_20148_(); owner.m_150109_().m_6211_(); visitor.m_150109_().m_6211_();
        // The stock is 10^50 of a tagged item, far beyond any number of stacks.
        TradingStallMenu menu = new TradingStallMenu(8, owner.m_150109_(), stall); TradingStallMenu other = new TradingStallMenu(9, visitor.m_150109_(), stall); ItemStack tagged = new ItemStack(Items.f_42415_); tagged.m_41784_().m_128359_("batch", "preserved"); BigInteger huge = BigInteger.TEN.pow(50);
        // A visitor's bulk take must leave stock and the visitor's inventory unchanged.
        stall.product = tagged.m_41777_(); stall.stock = huge; stall.active = true; other.action(visitor, 10, 0, ""); helper.m_246336_(stall.stock.equals(huge) && visitor.m_150109_().m_7983_(), "Visitor cannot bulk take stock");
        // With all 36 slots full, a bulk take moves nothing and leaves the 7 carried items alone.
        for (int i = 0; i < 36; i++) owner.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64)); menu.m_142503_(new ItemStack(Items.f_42410_, 7)); menu.action(owner, 10, 0, ""); helper.m_246336_(stall.stock.equals(huge) && menu.m_142621_().m_41613_() == 7, "Full inventory and carried stack unchanged");
        // Slot 0 has room for 4 more (60 to 64) and slot 1 takes 64, so exactly 68 leave stock,
        // and the stack in slot 1 must keep its tag.
        owner.m_150109_().m_6836_(0, tagged.m_255036_(60)); owner.m_150109_().m_6836_(1, ItemStack.f_41583_); menu.action(owner, 10, 0, ""); helper.m_246336_(stall.stock.equals(huge.subtract(BigInteger.valueOf(68L))), "Only available 68 units debited from enormous stock"); helper.m_246336_(ItemStack.m_150942_(owner.m_150109_().m_8020_(1), tagged) && owner.m_150109_().m_8020_(1).m_41613_() == 64, "Tag and legal stack size preserved");
        menu.action(owner, 10, 0, ""); helper.m_246336_(stall.stock.equals(huge.subtract(BigInteger.valueOf(68L))), "Repeated full-inventory request cannot duplicate");
        // 130 splits as 64 + 64 + 2, and emptying the stock also clears the product and the
        // listing.
        owner.m_150109_().m_6211_(); stall.stock = BigInteger.valueOf(130L); menu.action(owner, 10, 0, ""); helper.m_246336_(stall.stock.signum() == 0 && stall.product.m_41619_() && !stall.active, "Draining stock clears product and listing"); helper.m_246336_(owner.m_150109_().m_8020_(0).m_41613_() == 64 && owner.m_150109_().m_8020_(1).m_41613_() == 64 && owner.m_150109_().m_8020_(2).m_41613_() == 2, "Bulk stock split across legal stacks");
        // Action 11 does nothing until action 6 switches the menu to the income view, and a
        // visitor or index -1 must also take nothing.
        owner.m_150109_().m_6211_(); stall.proceeds.add(new StallAmount(tagged, huge)); menu.action(owner, 11, 0, ""); helper.m_246336_(owner.m_150109_().m_7983_(), "Bulk income requires income view"); menu.action(owner, 6, 0, ""); other.action(visitor, 11, 0, ""); menu.action(owner, 11, -1, ""); helper.m_246336_(stall.proceeds.get(0).count.equals(huge), "Visitor and invalid index cannot take income");
        // 36 slots × 64 = 2304 units are paid out; a second call with a full inventory must leave
        // the rest in proceeds.
        menu.action(owner, 11, 0, ""); helper.m_246336_(stall.proceeds.get(0).count.equals(huge.subtract(BigInteger.valueOf(64L * 36))), "Income fills 36 slots and preserves remainder"); menu.action(owner, 11, 0, ""); helper.m_246336_(stall.proceeds.get(0).count.equals(huge.subtract(BigInteger.valueOf(64L * 36))), "Full inventory never loses income");
        // An income of 2 non-stacking items must land as two one-item stacks, after which the
        // proceeds entry is removed.
        owner.m_150109_().m_6211_(); stall.proceeds.clear(); stall.proceeds.add(new StallAmount(new ItemStack(Items.f_42388_), 2L)); menu.action(owner, 11, 0, ""); helper.m_246336_(stall.proceeds.isEmpty() && owner.m_150109_().m_8020_(0).m_41613_() == 1 && owner.m_150109_().m_8020_(1).m_41613_() == 1, "Unstackable income remains two legal stacks");
        helper.m_246336_(menu.m_142621_().m_150930_(Items.f_42410_) && menu.m_142621_().m_41613_() == 7, "Bulk withdrawals never mutate cursor"); menu.m_142503_(ItemStack.f_41583_); owner.m_150109_().m_6211_(); visitor.m_150109_().m_6211_(); pass(helper, "bulkWithdrawConservesInventory");
    }

    /**
     * The owner can buy from their own stall, and a session opened with false blocks every edit.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "tradingStallBatch")
    public static void stallOwnerBuysAndReadOnlySessionRejectsEdits(GameTestHelper helper) {
        TradingStallBlockEntity stall = place(helper, new BlockPos(3, 2, 3)); FakePlayer owner = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "SelfBuyer"));
        // Stock 80 at 2 copper each, against 128 copper across two slots.
        owner.m_146884_(Vec3.m_82512_(stall.m_58899_())); owner.m_150109_().m_6211_(); stall.owner = owner.m_20148_(); stall.product = new ItemStack(Items.f_42415_); stall.stock = BigInteger.valueOf(80L); stall.active = true; stall.prices.add(new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), 2L));
        owner.m_150109_().m_6836_(0, new ItemStack(ModItems.COPPER_COIN.get(), 64)); owner.m_150109_().m_6836_(1, new ItemStack(ModItems.COPPER_COIN.get(), 64)); helper.m_246336_(stall.buy(owner, 1) && stall.stock.intValue() == 79 && stall.proceeds.get(0).count.intValue() == 2, "Owner pays and credits income like any buyer");
        // Tries withdraw, unlist, action 4, bulk take, currency choice and the slot-27 transfer
        // from a session that is not in owner mode.
        TradingStallMenu view = new TradingStallMenu(3, owner.m_150109_(), stall, false); helper.m_246336_(!view.owner, "Owner normal-click session is buyer mode"); view.action(owner, 0, 0, ""); view.action(owner, 8, 0, ""); view.action(owner, 4, 0, ""); view.action(owner, 10, 0, ""); view.action(owner, 7, 4, ""); view.m_7648_(owner, 27);
        helper.m_246336_(stall.stock.intValue() == 79 && stall.active && stall.proceeds.get(0).count.intValue() == 2 && view.m_142621_().m_41619_() && view.draft.get(0).item.m_150930_(ModItems.COPPER_COIN.get()), "Read-only owner cannot withdraw, unlist, collect, deposit or change price");
        // 79 - 64 = 15 left in stock, and proceeds grow from 2 by 64 × 2 to 130.
        owner.m_150109_().m_6836_(0, new ItemStack(ModItems.COPPER_COIN.get(), 64)); owner.m_150109_().m_6836_(1, new ItemStack(ModItems.COPPER_COIN.get(), 64)); helper.m_246336_(stall.buy(owner, 64) && stall.stock.intValue() == 15 && stall.proceeds.get(0).count.intValue() == 130, "Owner can bulk-buy 64 with normal payment");
        // A session opened with true keeps owner controls, so action 8 clears the active flag.
        TradingStallMenu manage = new TradingStallMenu(4, owner.m_150109_(), stall, true); manage.action(owner, 8, 0, ""); helper.m_246336_(manage.owner && !stall.active, "Explicit management retains owner controls"); owner.m_150109_().m_6211_(); pass(helper, "ownerBuysAndReadOnlySessionRejectsEdits");
    }
}
