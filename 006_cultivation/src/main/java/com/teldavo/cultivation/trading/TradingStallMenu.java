/*
 * Runs a container menu over a trading stall, letting the owner edit a draft price list, move
 * stock, publish a listing and collect proceeds, while other viewers can only page through it. The
 * buffer constructor rebuilds a detached stall from a position and tag. The other constructors
 * wrap the live block entity and copy its prices into draft. Buttons arrive at action as numeric
 * codes, and each handled change resets seen and calls m_38946_. That call sends a
 * StallSnapshotPacket to every server player whose f_36096_ is this menu whenever seen differs
 * from the stall's revision, and accept applies such a snapshot. The only slots are the player's
 * own 36 inventory slots.
 */
package com.teldavo.cultivation.trading;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.StallSnapshotPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

public final class TradingStallMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    public final UUID identity;
    public final TradingStallBlockEntity stall;
    /**
     * Working copy of the stall's prices. Edits stay here until action 3 copies them into
     * stall.prices.
     */
    public final List<StallAmount> draft = new ArrayList<>();
    /**
     * page indexes 18-entry pages of visible(). view 0 shows draft and view 1 shows proceeds.
     * owner starts equal to managementSession.
     */
    public int page, view, draftSaleAmount; public boolean owner;
    /**
     * Last stall revision pushed to viewers. -1 forces the next m_38946_ to send.
     */
    private int seen = -1;
    /**
     * True only when management was requested and the opening player owns the stall. Every edit
     * action rechecks ownership as well.
     */
    private final boolean managementSession;

    public TradingStallMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, read(inv, buf));
    }

    /**
     * Reads a block position and an optional tag, builds a detached stall at that position and
     * loads it from the tag. The tag's Management flag picks the session kind, and a null tag
     * gives false.
     */
    private static OpenData read(Inventory inv, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        CompoundTag tag = buf.m_130260_();
        TradingStallBlockEntity result = new TradingStallBlockEntity(pos, ModBlocks.TRADING_STALL.get().m_49966_());
        if (tag != null) result.m_142466_(tag);
        return new OpenData(result, tag != null && tag.m_128471_("Management"));
    }

    private record OpenData(TradingStallBlockEntity stall, boolean management) {}

    private TradingStallMenu(int id, Inventory inv, OpenData data) { this(id, inv, data.stall(), data.management()); }

    /**
     * Requests a management session; the four-argument constructor still drops it if the player
     * does not own the stall.
     */
    public TradingStallMenu(int id, Inventory inv, TradingStallBlockEntity stall) {
        this(id, inv, stall, true);
    }

    public TradingStallMenu(int id, Inventory inv, TradingStallBlockEntity stall, boolean management) {
        super(ModMenuTypes.TRADING_STALL.get(), id); this.stall = stall; pos = stall.m_58899_(); identity = stall.identity;
        managementSession = management && stall.owns(inv.f_35978_); owner = managementSession;
        stall.prices.forEach(p -> draft.add(p.copy())); draftSaleAmount = stall.saleAmount;
        // Menu slots 0-26 map to container indices 9-35 and menu slots 27-35 to the hotbar 0-8, so
        // menu slot 27 is container slot 0.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) m_38897_(new Slot(inv, col + row * 9 + 9, 16 + col * 18, 148 + row * 18));
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inv, col, 16 + col * 18, 206));
    }

    @Override public boolean m_6875_(Player player) {
        // Passes outright when the level's f_46443_ is set. Otherwise the player must be alive
        // with m_20275_ to the block centre at most 64. The block entity at pos must be this same
        // stall object with the same identity, and its m_58901_ must be false.
        return player.m_9236_().f_46443_ || player.m_6084_() && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64 && player.m_9236_().m_7702_(pos) == stall && identity.equals(stall.identity) && !stall.m_58901_();
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        // Moves the slot's stack into stall stock through deposit, only for an owner in a
        // management session with an in-range index. It returns the pre-move copy if the count
        // changed, otherwise empty.
        if (player.m_9236_().f_46443_ || !managementSession || !stall.owns(player) || !m_6875_(player) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        ItemStack source = f_38839_.get(index).m_7993_(); ItemStack before = source.m_41777_(); deposit(player, source); f_38839_.get(index).m_6654_(); return source.m_41613_() == before.m_41613_() ? ItemStack.f_41583_ : before;
    }

    @Override public void m_150399_(int slot, int button, ClickType type, Player player) {
        if (m_6875_(player)) super.m_150399_(slot, button, type, player);
    }

    public List<StallAmount> visible() { return view == 1 ? stall.proceeds : draft; }

    /**
     * Code 5 pages for any viewer; every other code needs a management session and ownership.
     * Cases that finish normally clamp the page and push a snapshot, and the early returns skip
     * both.
     */
    public void action(ServerPlayer player, int action, int index, String number) {
        if (!m_6875_(player)) return;
        if (action == 5) { page = Math.max(0, Math.min(lastPage(), index)); seen = -1; m_38946_(); return; }
        if (!managementSession || !stall.owns(player)) return;
        switch (action) {
            // With an empty cursor, withdraws up to one max stack of the product onto it;
            // otherwise deposits the carried stack.
            case 0 -> { if (m_142621_().m_41619_()) m_142503_(stall.withdraw(stall.product.m_41741_())); else deposit(player, m_142621_()); }
            case 1 -> {
                if (index < 0 || index >= 243) return;
                // An empty cursor removes the entry. Otherwise the carried item becomes a count-1
                // price, appended when index is at or past the end, so index 40 on a 5-entry draft
                // becomes 5, and page follows it (5 / 18 = 0).
                if (m_142621_().m_41619_()) { if (index < draft.size()) draft.remove(index); }
                else {
                    index = Math.min(index, draft.size()); if (index >= 243) return;
                    StallAmount p = new StallAmount(m_142621_(), 1);
                    if (index == draft.size()) draft.add(p); else draft.set(index, p);
                    page = index / 18;
                }
            }
            // Accepts counts 1 to 999999999: nine digits at most, no leading zero.
            case 2 -> { if (index >= 0 && index < draft.size() && number.matches("[1-9][0-9]{0,8}")) draft.get(index).count = new BigInteger(number); }
            // Publishing needs a non-empty draft, some stock and a product, plus a lot size from 1
            // to 999999999 not above stock. It then copies the draft into prices and activates the
            // stall.
            case 3 -> { if (draft.isEmpty() || stall.stock.signum() == 0 || stall.product.m_41619_()) { player.m_5661_(TradingStallBlockEntity.text("setup_required"), true); return; } if (draftSaleAmount < 1 || draftSaleAmount > 999_999_999 || stall.stock.compareTo(BigInteger.valueOf(draftSaleAmount)) < 0) { player.m_5661_(TradingStallBlockEntity.text("lot_stock_required"), true); return; } stall.saleAmount = draftSaleAmount; stall.prices.clear(); draft.forEach(p -> stall.prices.add(p.copy())); stall.active = true; stall.changed(); player.m_5661_(TradingStallBlockEntity.text("published"), false); player.m_6330_(SoundEvents.f_12509_, SoundSource.BLOCKS, 0.7F, 1); }
            case 4 -> collectIncome(player, index, false);
            case 6 -> { view = view == 0 ? 1 : 0; page = 0; }
            // Replaces the draft with one count-1 price in the currency item at index 0-4 and
            // returns to page 0 of the draft view.
            case 7 -> { List<Item> items = List.of(ModItems.COPPER_COIN.get(), ModItems.LOW_SPIRIT_STONE.get(), ModItems.MID_SPIRIT_STONE.get(), ModItems.HIGH_SPIRIT_STONE.get(), ModItems.SUPREME_SPIRIT_STONE.get()); if (index >= 0 && index < items.size()) { draft.clear(); draft.add(new StallAmount(new ItemStack(items.get(index)), 1)); view = 0; page = 0; } }
            case 8 -> { stall.active = false; stall.changed(); }
            case 9 -> { if (m_142621_().m_41619_()) return; draft.clear(); draft.add(new StallAmount(m_142621_(), 1)); view = 0; page = 0; }
            case 10 -> collectStock(player);
            case 11 -> { if (view == 1) collectIncome(player, index, true); }
            // Nine digits stay below Integer.MAX_VALUE, so parseInt cannot overflow.
            case 12 -> { if (number.matches("[1-9][0-9]{0,8}")) draftSaleAmount = Integer.parseInt(number); else return; }
            default -> { return; }
        }
        page = Math.min(page, lastPage()); seen = -1; m_38946_();
    }

    private void deposit(Player player, ItemStack source) {
        if (source.m_41619_()) return;
        // stall.deposit shrinks source by what it accepts, so an unchanged count means nothing was
        // taken.
        int before = source.m_41613_(); stall.deposit(source);
        if (source.m_41613_() == before) player.m_5661_(TradingStallBlockEntity.text("stock_mismatch"), true);
    }

    private void collectStock(ServerPlayer player) {
        // Requests at most Integer.MAX_VALUE per call and subtracts only what fitted. Stock
        // reaching zero clears the product and deactivates the stall, and the inventory is
        // committed after the stall is marked changed.
        if (stall.product.m_41619_() || stall.stock.signum() <= 0) return;
        var contents = StallTrading.inventory(player);
        int requested = stall.stock.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
        int moved = StallTrading.insert(contents, stall.product, requested);
        if (moved == 0) return;
        stall.stock = stall.stock.subtract(BigInteger.valueOf(moved));
        if (stall.stock.signum() == 0) { stall.product = ItemStack.f_41583_; stall.active = false; }
        stall.changed();
        StallTrading.commit(player, contents);
    }

    private void collectIncome(ServerPlayer player, int index, boolean bulk) {
        if (index < 0 || index >= stall.proceeds.size()) return;
        StallAmount income = stall.proceeds.get(index);
        var contents = StallTrading.inventory(player);
        // A single collect takes at most one max stack of the item, bulk up to Integer.MAX_VALUE.
        // Removing an emptied entry shifts later indices down.
        int requested = income.count.min(BigInteger.valueOf(bulk ? Integer.MAX_VALUE : income.item.m_41741_())).intValue();
        int moved = StallTrading.insert(contents, income.item, requested);
        if (moved == 0) return;
        income.count = income.count.subtract(BigInteger.valueOf(moved));
        if (income.count.signum() == 0) stall.proceeds.remove(index);
        stall.changed();
        StallTrading.commit(player, contents);
    }

    /**
     * An owner on the draft view with under 243 entries gets a page for appending, so 18 entries
     * give 18 / 18 = 1. Otherwise it is the last filled page, (18 - 1) / 18 = 0. Either way it is
     * capped at 13.
     */
    private int lastPage() { int size = visible().size(); return Math.min(13, owner && view == 0 && size < 243 ? size / 18 : Math.max(0, (size - 1) / 18)); }

    @Override public void m_38946_() {
        super.m_38946_();
        if (stall.m_58904_() == null || stall.m_58904_().f_46443_ || seen == stall.revision) return;
        seen = stall.revision;
        for (var p : stall.m_58904_().m_6907_()) if (p instanceof ServerPlayer sp && sp.f_36096_ == this) {
            // Each viewer gets the state built for its own ownership. The owner gets the draft and
            // draft lot size, other players get the published prices and lot size, both under the
            // same keys.
            var state = stall.state(managementSession && stall.owns(sp)); state.m_128405_("Page", page); state.m_128405_("View", view); state.m_128405_("DraftSaleAmount", owner ? draftSaleAmount : stall.saleAmount);
            ListTag list = new ListTag(); (owner ? draft : stall.prices).forEach(a -> list.add(a.save())); state.m_128365_("Draft", list);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new StallSnapshotPacket(f_38840_, identity, state));
        }
    }

    /**
     * Loads the stall, restores page, view and lot size (falling back to stall.saleAmount), and
     * rebuilds draft from the Draft compounds, skipping entries StallAmount.load returns null for.
     */
    public void accept(CompoundTag state) { stall.m_142466_(state); page = state.m_128451_("Page"); view = state.m_128451_("View"); draftSaleAmount = state.m_128441_("DraftSaleAmount") ? state.m_128451_("DraftSaleAmount") : stall.saleAmount; draft.clear(); var list = state.m_128437_("Draft", 10); for (int i = 0; i < list.size(); i++) { var a = StallAmount.load(list.m_128728_(i)); if (a != null) draft.add(a); } }
}
