package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * Material trade between sects. Each sect has an account (policy: Mode, Item, Target, Paused,
 * Revision; its staged outbound Stock, the Owned item ids, History of finished trips); a trade
 * officer of the home sect carries staged goods to the target sect and brings the payment back
 * (see {@link SectTradeTravel}, {@link SectTradeSales}, {@link SectTradeInventory}).
 *
 * <p>Trips are keyed by member UUID. A trip runs outbound, is parked while travelling
 * (travel_out / travel_home), visits the target, leaves it and returns home to deposit its cargo.
 * Leases tell the one live body of a travelling member from stale copies.</p>
 */
public final class SectTrade {
    /** Finished trips kept per account for the ledger. */
    private static final int HISTORY = 16;
    /** Ticks between storage scans of one account. */
    private static final long SCAN_INTERVAL = 200L;

    public final SectSavedData data;
    private CompoundTag root = new CompoundTag();

    public SectTrade(SectSavedData data) {
        this.data = data;
    }

    public void load(CompoundTag tag) {
        root = tag.m_6426_();
    }

    public CompoundTag save() {
        root.m_128405_("Schema", 1);
        return root.m_6426_();
    }

    /** Marks the sect save dirty. */
    public void changed() {
        data.m_77762_();
    }

    private CompoundTag map(String key) {
        if (!root.m_128441_(key)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }

    /** The sect's trade account, created with the "auto" policy on first use. */
    public CompoundTag account(String sectId) {
        CompoundTag accounts = map("Accounts");
        String key = sectId == null ? "" : sectId;
        if (!accounts.m_128441_(key)) {
            CompoundTag account = new CompoundTag();
            account.m_128359_("Mode", "auto");
            account.m_128359_("Item", "");
            account.m_128359_("Target", "");
            accounts.m_128365_(key, account);
        }
        return accounts.m_128469_(key);
    }

    /** The member's open trip (the stored tag, changed in place), or an empty tag. */
    public CompoundTag trip(UUID member) {
        if (member == null) return new CompoundTag();
        CompoundTag trips = map("Trips");
        return trips.m_128441_(member.toString()) ? trips.m_128469_(member.toString()) : new CompoundTag();
    }

    /** Whether the member is on a trade trip. */
    public boolean busy(UUID member) {
        return member != null && map("Trips").m_128441_(member.toString());
    }

    /** Whether the member is on a trip that is now at (or leaving) the host sect. */
    public boolean visiting(UUID member, String host) {
        CompoundTag trip = trip(member);
        if (trip.m_128456_() || host == null || !host.equals(trip.m_128461_("Target"))) return false;
        String phase = trip.m_128461_("Phase");
        return phase.equals("visiting") || phase.equals("leaving_target");
    }

    /** The lease the member's live body must carry; 0 before the first trip. */
    public long lease(UUID member) {
        return member == null ? 0L : map("Leases").m_128454_(member.toString());
    }

    /** Issues a new lease for the member's next body. */
    public long nextLease(UUID member) {
        long lease = lease(member) + 1L;
        map("Leases").m_128356_(member.toString(), lease);
        changed();
        return lease;
    }

    /** The level holding the sect (its home dimension), or null. */
    public ServerLevel level(MinecraftServer server, String sectId) {
        if (server == null) return null;
        SectSavedData.SectRecord record = data.byId(sectId).orElse(null);
        if (record == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(record.dimension)) return level;
        }
        return null;
    }

    /** Whether the two sects may trade: both standing, different, not at war with each other. */
    public boolean canTrade(String home, String target) {
        if (home == null || target == null || home.isEmpty() || target.isEmpty() || home.equals(target)) return false;
        if (data.byId(home).isEmpty() || data.byId(target).isEmpty()) return false;
        if (data.isSectDestroyed(home) || data.isSectDestroyed(target)) return false;
        return !data.diplomacy.enemies(home, target) && !data.diplomacy.enemies(target, home);
    }

    /** Turns the trip toward home; goods already exchanged still come home. */
    public void cancel(CompoundTag trip) {
        if (trip.m_128456_()) return;
        trip.m_128379_("Cancelled", true);
        changed();
    }

    /** Cancels the trip of a member who leaves sect work. */
    public void cancelWorker(WanderingCultivatorEntity npc) {
        CompoundTag trip = trip(npc.m_20148_());
        if (!trip.m_128456_()) cancel(trip);
    }

    /** A member on a trip died: its cargo is dropped where it was last seen and the trip ends as lost. */
    public void death(MinecraftServer server, UUID victim) {
        CompoundTag trip = trip(victim);
        if (trip.m_128456_()) return;
        trip.m_128379_("Dead", true);
        changed();
        SectTradeTravel.tickParked(this, server, trip);
    }

    /**
     * Starts a trip: the officer carries paid (taken from home's stock) to target, which has paid
     * bought (taken from target's stock) for it.
     */
    public CompoundTag beginTrip(WanderingCultivatorEntity npc, String home, String target, long now, ItemStack paid,
            ItemStack bought) {
        CompoundTag trip = new CompoundTag();
        trip.m_128362_("Member", npc.m_20148_());
        trip.m_128359_("Name", npc.getCultivatorNameStorage());
        trip.m_128359_("Home", home);
        trip.m_128359_("Target", target);
        trip.m_128359_("TargetName", data.byId(target).map(r -> r.name).orElse(""));
        trip.m_128359_("Phase", "outbound");
        trip.m_128356_("Started", now);
        trip.m_128365_("Paid", paid.m_41739_(new CompoundTag()));
        trip.m_128365_("Bought", bought.m_41739_(new CompoundTag()));
        trip.m_128365_("Cargo", paid.m_41739_(new CompoundTag()));
        trip.m_128356_("Lease", lease(npc.m_20148_()));
        map("Trips").m_128365_(npc.m_20148_().toString(), trip);
        changed();
        return map("Trips").m_128469_(npc.m_20148_().toString());
    }

    /**
     * The goods change hands at the target: the target receives what was paid, the officer now
     * carries what was bought. False when the exchange already happened.
     */
    public boolean exchange(CompoundTag trip) {
        if (trip.m_128456_() || trip.m_128471_("Exchanged")) return false;
        ItemStack paid = ItemStack.m_41712_(trip.m_128469_("Paid"));
        receive(trip.m_128461_("Target"), paid);
        trip.m_128365_("Cargo", trip.m_128469_("Bought").m_6426_());
        trip.m_128379_("Exchanged", true);
        changed();
        return true;
    }

    /** Goods delivered to a sect wait in its account until its storage takes them. */
    private void receive(String sectId, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag account = account(sectId);
        ListTag received = account.m_128437_("Received", Tag.TAG_COMPOUND);
        received.add(stack.m_41739_(new CompoundTag()));
        account.m_128365_("Received", received);
    }

    /** Items of a defeated sect's sites that its conqueror keeps. */
    public void retainConquestCargo(String defeated, ItemStack stack) {
        if (defeated == null || stack == null || stack.m_41619_()) return;
        receive(data.diplomacy.successor(defeated), stack);
        changed();
    }

    /** Closes the trip and writes it to the home account's history. */
    public void finish(CompoundTag trip, long now, String outcome) {
        if (trip.m_128456_()) return;
        UUID member = trip.m_128342_("Member");
        if (!trip.m_128471_("Exchanged") && !outcome.equals("completed")) {
            // The buyer paid up front: the payment goes back to its stock.
            SectTradeInventory.add(account(trip.m_128461_("Target")), ItemStack.m_41712_(trip.m_128469_("Bought")));
        }
        CompoundTag row = trip.m_6426_();
        row.m_128473_("Body");
        row.m_128473_("Cargo");
        row.m_128359_("Phase", outcome);
        row.m_128356_("Finished", now);
        CompoundTag account = account(trip.m_128461_("Home"));
        ListTag history = account.m_128437_("History", Tag.TAG_COMPOUND);
        history.add(0, row);
        while (history.size() > HISTORY) history.remove(history.size() - 1);
        account.m_128365_("History", history);
        map("Trips").m_128473_(member.toString());
        changed();
    }

    /**
     * Settings change from the trade screen. Returns the result key: saved, not_member, forbidden,
     * stale, invalid_mode, invalid_item or invalid_target.
     */
    public String configure(ServerPlayer player, String sectId, long revision, String mode, String item, String target,
            boolean paused) {
        if (sectId == null || data.byId(sectId).isEmpty() || !data.isRegisteredMemberOfSect(sectId, player)) return "not_member";
        if (!manages(player, sectId)) return "forbidden";
        CompoundTag account = account(sectId);
        if (account.m_128454_("Revision") != revision) return "stale";
        if (!SectTradeInventory.MODES.contains(mode)) return "invalid_mode";
        if (mode.equals("item") && !SectTradeInventory.validItem(item)) return "invalid_item";
        if (SectTradeSales.mode(mode) && !SectTradeInventory.validSaleItem(item)) return "invalid_item";
        if (!target.isEmpty() && !canTrade(sectId, target)) return "invalid_target";
        account.m_128359_("Mode", mode);
        account.m_128359_("Item", mode.equals("item") || SectTradeSales.mode(mode) ? item : "");
        account.m_128359_("Target", target);
        account.m_128379_("Paused", paused);
        account.m_128356_("Revision", revision + 1);
        changed();
        return "saved";
    }

    private boolean manages(ServerPlayer player, String sectId) {
        SectRole role = data.memberRole(sectId, player.m_20148_());
        return role != null && role.rank() >= SectRole.ELDER.rank();
    }

    /** The trade screen's view of a sect: policy, other sects, open trips, trade officers. */
    public CompoundTag snapshot(ServerPlayer player, String sectId) {
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128359_("Id", sectId == null ? "" : sectId);
        boolean member = sectId != null && data.byId(sectId).isPresent() && data.isRegisteredMemberOfSect(sectId, player);
        snapshot.m_128379_("Member", member);
        if (!member) return snapshot;
        snapshot.m_128379_("Manage", manages(player, sectId));
        CompoundTag account = account(sectId);
        CompoundTag policy = new CompoundTag();
        for (String key : List.of("Mode", "Item", "Target")) policy.m_128359_(key, account.m_128461_(key));
        policy.m_128379_("Paused", account.m_128471_("Paused"));
        policy.m_128356_("Revision", account.m_128454_("Revision"));
        policy.m_128405_("StockCount", SectTradeInventory.stock(account).size());
        policy.m_128365_("History", account.m_128437_("History", Tag.TAG_COMPOUND).m_6426_());
        snapshot.m_128365_("Policy", policy);
        ListTag others = new ListTag();
        for (String other : data.liveSectIds()) {
            if (!canTrade(sectId, other)) continue;
            CompoundTag row = new CompoundTag();
            row.m_128359_("Id", other);
            row.m_128359_("Name", data.sectNameOf(other));
            others.add(row);
        }
        snapshot.m_128365_("Others", others);
        ListTag trips = new ListTag();
        CompoundTag all = map("Trips");
        for (String key : all.m_128431_()) {
            CompoundTag trip = all.m_128469_(key);
            if (!sectId.equals(trip.m_128461_("Home"))) continue;
            CompoundTag row = trip.m_6426_();
            row.m_128473_("Body");
            trips.add(row);
        }
        snapshot.m_128365_("Trips", trips);
        ListTag members = new ListTag();
        members.addAll(data.tradeRoster(sectId));
        snapshot.m_128365_("Members", members);
        return snapshot;
    }

    /**
     * Once a tick: parked trips advance; every {@value #SCAN_INTERVAL} ticks each account scans its
     * storage, takes in received goods and, when it sells, sends an idle officer to its buyer.
     */
    public void tick(MinecraftServer server) {
        CompoundTag all = map("Trips");
        for (String key : new ArrayList<>(all.m_128431_())) {
            CompoundTag trip = all.m_128469_(key);
            if (trip.m_128471_("Parked") || trip.m_128471_("Dead")) SectTradeTravel.tickParked(this, server, trip);
        }
        long now = server.m_129783_().m_46467_();
        if (now % SCAN_INTERVAL != 0) return;
        for (String id : data.liveSectIds()) {
            ServerLevel level = level(server, id);
            if (level == null) continue;
            CompoundTag account = account(id);
            SectTradeInventory.maintain(this, level, id);
            deliverReceived(level, id, account);
            SectTradeInventory.stageRequested(this, level, id, account);
            if (account.m_128471_("Paused") || data.tradeRoster(id).isEmpty()) continue;
            for (String target : targets(id, account)) {
                if (dispatch(level, id, target, now)) break;
            }
        }
    }

    private List<String> targets(String id, CompoundTag account) {
        String chosen = account.m_128461_("Target");
        if (!chosen.isEmpty()) return canTrade(id, chosen) ? List.of(chosen) : List.of();
        List<String> out = new ArrayList<>();
        for (String other : data.liveSectIds()) if (canTrade(id, other)) out.add(other);
        return out;
    }

    /** Sends the first idle, eligible officer of the home sect on a sale to target. */
    private boolean dispatch(ServerLevel level, String home, String target, long now) {
        for (CompoundTag row : data.tradeRoster(home)) {
            UUID id = row.m_128342_("Uuid");
            if (busy(id) || !(level.m_8791_(id) instanceof WanderingCultivatorEntity npc)) continue;
            if (!SectTradeTravel.eligible(this, npc)) continue;
            return SectTradeSales.mode(account(home).m_128461_("Mode"))
                    ? SectTradeSales.reserve(this, npc, home, target, now)
                    : barter(npc, home, target, now);
        }
        return false;
    }

    /**
     * A barter between two buying accounts: one staged good of home that target wants, for goods
     * of target that home wants, of no more value (by {@link SectTradeInventory#value}).
     */
    private boolean barter(WanderingCultivatorEntity npc, String home, String target, long now) {
        CompoundTag mine = account(home), theirs = account(target);
        if (SectTradeSales.mode(theirs.m_128461_("Mode")) || theirs.m_128471_("Paused")) return false;
        ListTag goods = SectTradeInventory.stock(mine), wares = SectTradeInventory.stock(theirs);
        for (int g = 0; g < Math.min(16, goods.size()); g++) {
            ItemStack offer = ItemStack.m_41712_(goods.m_128728_(g));
            long offerValue = SectTradeInventory.value(offer) * offer.m_41613_();
            if (offerValue <= 0 || !SectTradeInventory.wanted(theirs, offer, theirs.m_128437_("Owned", Tag.TAG_STRING))) continue;
            for (int w = 0; w < Math.min(16, wares.size()); w++) {
                ItemStack ware = ItemStack.m_41712_(wares.m_128728_(w));
                long unit = SectTradeInventory.value(ware);
                if (unit <= 0 || !SectTradeInventory.wanted(mine, ware, mine.m_128437_("Owned", Tag.TAG_STRING))) continue;
                int count = (int) Math.min(ware.m_41613_(), offerValue / unit);
                if (count <= 0) continue;
                ItemStack paid = SectTradeInventory.take(mine, g, offer.m_41613_());
                ItemStack bought = SectTradeInventory.take(theirs, w, count);
                CompoundTag trip = beginTrip(npc, home, target, now, paid, bought);
                trip.m_128379_("Barter", true);
                changed();
                return true;
            }
        }
        return false;
    }

    /** Moves goods received from trips into the sect's storage; what does not fit waits. */
    private void deliverReceived(ServerLevel level, String id, CompoundTag account) {
        ListTag received = account.m_128437_("Received", Tag.TAG_COMPOUND);
        if (received.isEmpty()) return;
        List<IItemHandler> handlers = data.laborStorage(level, id);
        if (handlers.isEmpty()) return;
        ListTag left = new ListTag();
        for (int i = 0; i < received.size(); i++) {
            ItemStack rest = ItemStack.m_41712_(received.m_128728_(i));
            for (IItemHandler handler : handlers) {
                rest = SectStock.insert(handler, rest, false);
                if (rest.m_41619_()) break;
            }
            if (!rest.m_41619_()) left.add(rest.m_41739_(new CompoundTag()));
        }
        account.m_128365_("Received", left);
        changed();
    }
}
