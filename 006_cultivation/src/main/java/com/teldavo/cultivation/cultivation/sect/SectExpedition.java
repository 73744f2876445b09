/*
 * Runs sect NPCs on off-screen expeditions and task-board trips, keeping all state in one NBT root
 * with "Trips", "Sects", "Leases" and "Members" sections. A server-wide tick schedules new trips
 * for each sect and wakes parked trips whose return time has passed. A per-NPC tick walks the
 * member to a gate, where park saves the entity into the trip, rolls cargo and removes it.
 * materialize later respawns that body at the gate under a fresh lease, and the NPC carries its
 * cargo to sect storage or hands it to the board. finish then writes a bounded history entry and
 * drops the trip, while admit uses the leases to keep stale copies of a member out of the world.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandler;

/**
 * Every mutation ends with a dirty mark on the owning SectSavedData so the root is persisted with
 * it; that data object also supplies gates, candidates, storage and board settlement.
 */
public final class SectExpedition {
    /**
     * Key in the entity's persistent data that holds the lease number the instance was spawned
     * with; admit compares it with the stored lease.
     */
    public static final String LEASE = "SectExpeditionLease272";
    /**
     * Ticks an ordinary expedition stays parked; 24,000 ticks is one in-game day at 20 ticks per
     * second.
     */
    public static final long AWAY = 24_000L;
    /**
     * Delay after a trip starts before the same sect's NextAt lets another one start, even if the
     * first trip ends sooner.
     */
    public static final long INTERVAL = 24_000L;
    /**
     * Ticks after Started before a departing walk counts as stuck; at 20 ticks per second that is
     * two minutes.
     */
    public static final long WALK_LIMIT = 2_400L;
    /**
     * Ticks after Returned that the NPC gets to reach storage before the remaining cargo goes into
     * its own inventory instead.
     */
    public static final long DEPOSIT_LIMIT = 6_000L;
    /**
     * Maximum history entries kept per sect; the oldest are dropped first.
     */
    public static final int HISTORY = 16;

    private final SectSavedData data;
    /**
     * Sole holder of expedition state; sections are created on demand by child, so a fresh root is
     * valid.
     */
    private CompoundTag root = new CompoundTag();
    /**
     * Round-robin position over the trip keys, so that each pass checks at most eight trips and
     * resumes where the previous pass stopped.
     */
    private int cursor;

    public SectExpedition(SectSavedData data) {
        this.data = data;
    }

    public void load(CompoundTag tag) {
        // Keeps a copy, so later edits to root do not write into the caller's tag.
        root = tag.m_6426_();
    }

    public CompoundTag save() {
        // Returns a copy stamped with Schema 1, so callers cannot change live state through the
        // saved tag.
        CompoundTag copy = root.m_6426_();
        copy.m_128405_("Schema", 1);
        return copy;
    }

    private static CompoundTag child(CompoundTag parent, String key) {
        // Get-or-create for a compound child (NBT type 10); a key holding any other tag type is
        // replaced by an empty compound.
        if (!parent.m_128425_(key, 10)) parent.m_128365_(key, new CompoundTag());
        return parent.m_128469_(key);
    }

    private CompoundTag trips() {
        return child(root, "Trips");
    }

    private CompoundTag account(String id) {
        return child(child(root, "Sects"), id);
    }

    public CompoundTag trip(UUID member) {
        // Read-only lookup that creates no section; a missing trip comes back as an empty
        // compound, and writes to that tag are not stored.
        return root.m_128469_("Trips").m_128469_(member.toString());
    }

    public boolean busy(UUID member) {
        // True for any stored trip, whatever its phase and whether or not it is parked.
        return root.m_128469_("Trips").m_128441_(member.toString());
    }

    public boolean away(UUID member) {
        return trip(member).m_128471_("Parked");
    }

    long lease(UUID member) {
        // Zero until the member first materializes; admit reads zero as "no lease yet".
        return root.m_128469_("Leases").m_128454_(member.toString());
    }

    private long nextLease(UUID member) {
        // Leases start at 1 on the first return and rise by one on each later spawn attempt.
        long lease = lease(member) + 1L;
        child(root, "Leases").m_128356_(member.toString(), lease);
        data.m_77762_();
        return lease;
    }

    public long lastExpedition(UUID member) {
        // Tick of the last park or stuck walk for this member; zero if neither has happened.
        return root.m_128469_("Members").m_128469_(member.toString()).m_128454_("Last");
    }

    // ── Task-board trips reuse the expedition journey (walk out to a gate, vanish for the task
    //    duration, re-materialize with the output), but delivery is settled by the board rather
    //    than deposited into the sect warehouse. ─

    public boolean startTask(WanderingCultivatorEntity npc, String home, String taskId,
                             ItemStack required, int requiredCount) {
        // Refuses NPCs outside a server level, NPCs already on a trip, and dead NPCs.
        if (!(npc.m_9236_() instanceof ServerLevel level) || busy(npc.m_20148_()) || !npc.m_6084_()) {
            return false;
        }
        long busyCount = trips().m_128431_().stream().filter(id -> home.equals(trips().m_128469_(id)
                .m_128461_("Home"))).count();
        // Task trips and ordinary expeditions share one cap per home of one active trip per twelve
        // living NPCs, with a minimum of one: 30 NPCs give 30/12 = 2 slots, and 5 NPCs still give
        // 1.
        if (busyCount >= Math.max(1, data.livingNpcCount(home) / 12)) {
            return false;
        }
        BlockPos gate = data.expeditionGate272(level, home, npc);
        if (gate == null) {
            return false;
        }
        CompoundTag tag = taskTrip(npc, home, taskId);
        tag.m_128359_("Phase", "departing");
        tag.m_128356_("Gate", gate.m_121878_());
        // Stores a single-item template; the full amount is kept separately in RequiredCount, so
        // it can exceed one stack.
        tag.m_128365_("Required", required.m_255036_(1).m_41739_(new CompoundTag()));
        tag.m_128405_("RequiredCount", requiredCount);
        trips().m_128365_(npc.m_20148_().toString(), tag);
        // Stops navigation, ends the rest pose and leaves any vehicle so the departing phase can
        // walk the NPC freely.
        npc.m_21573_().m_26573_();
        npc.endWorkRestPose();
        if (npc.m_20159_()) npc.m_8127_();
        data.m_77762_();
        return true;
    }

    public boolean adoptTaskReturn(WanderingCultivatorEntity npc, String home, String taskId,
                                   List<ItemStack> keep, boolean success) {
        // Builds a trip that starts already returning, with cargo and the success roll supplied.
        // park is never reached for it, and the NPC tick goes straight to board settlement.
        if (busy(npc.m_20148_()) || !npc.m_6084_()) {
            return false;
        }
        CompoundTag tag = taskTrip(npc, home, taskId);
        tag.m_128359_("Phase", "returning");
        tag.m_128356_("Returned", npc.m_9236_().m_46467_());
        tag.m_128365_("Cargo", save(keep));
        tag.m_128379_("TaskSuccess", success);
        // TaskRolled blocks park from rolling success a second time for this trip.
        tag.m_128379_("TaskRolled", true);
        trips().m_128365_(npc.m_20148_().toString(), tag);
        data.m_77762_();
        return true;
    }

    private CompoundTag taskTrip(WanderingCultivatorEntity npc, String home, String taskId) {
        // Shared fields for task trips. The random Id seeds the RNG in park, so a given trip
        // always rolls the same outcome.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Member", npc.m_20148_());
        tag.m_128362_("Id", UUID.randomUUID());
        tag.m_128359_("Home", home);
        tag.m_128359_("TaskId", taskId);
        tag.m_128359_("Name", npc.getCultivatorNameStorage());
        tag.m_128359_("Dimension", npc.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128356_("Started", npc.m_9236_().m_46467_());
        return tag;
    }

    boolean canAnnex(String from, String to) {
        // The only rule is that a sect cannot be merged into itself.
        return !from.equals(to);
    }

    void annex(String from, String to) {
        // Running trips move to the absorbing sect. The absorbed sect's account, with its schedule
        // and history, is then deleted.
        for (String key : trips().m_128431_()) {
            CompoundTag trip = trips().m_128469_(key);
            if (from.equals(trip.m_128461_("Home"))) trip.m_128359_("Home", to);
        }
        child(root, "Sects").m_128473_(from);
        data.m_77762_();
    }

    void retire(String id) {
        // Deletes only the schedule and history; trips whose Home is this id stay in place.
        child(root, "Sects").m_128473_(id);
        data.m_77762_();
    }

    /** Whether this instance may stay in the world: never while its trip is parked, and once a
        lease exists only an instance carrying a matching (or, without a trip, newer) lease. */
    public boolean admit(WanderingCultivatorEntity npc) {
        CompoundTag trip = trip(npc.m_20148_());
        if (trip.m_128471_("Parked")) return false;
        long current = lease(npc.m_20148_());
        // A member with no lease has never come back from a trip, so every instance of it is
        // admitted.
        if (current == 0L) return true;
        long carried = npc.getPersistentData().m_128454_(LEASE);
        // With a stored lease of 3, only an instance carrying 3 is admitted during a trip. Once no
        // trip is stored, 3 or higher is admitted, so an older saved copy carrying 2 or nothing is
        // refused.
        return trip.m_128456_() ? carried >= current : carried == current;
    }

    private ServerLevel level(MinecraftServer server, String dimension) {
        // Linear search by dimension id; null when no loaded level matches, which materialize
        // treats as waiting for the gate.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) return level;
        }
        return null;
    }

    public void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // Works once every 20 ticks of overworld time.
        if (now % 20L != 0L) return;
        // Snapshots the keys so the loop can index them by the rotating cursor.
        ArrayList<String> keys = new ArrayList<>(trips().m_128431_());
        for (int i = 0, n = Math.min(8, keys.size()); i < n; ++i) {
            // With 20 trips and cursor 16, this pass checks keys 16 to 19 and then 0 to 3.
            // floorMod keeps the index valid even if the cursor overflows to a negative value.
            CompoundTag trip = trips().m_128469_(keys.get(Math.floorMod(cursor++, keys.size())));
            // Only parked trips that are due are woken; a failed materialize leaves the trip
            // parked for a later pass.
            if (!trip.m_128471_("Parked") || now < trip.m_128454_("ReturnAt")) continue;
            materialize(server, trip);
        }
        for (ServerLevel level : server.m_129785_()) {
            for (String id : data.expeditionSects(level)) {
                CompoundTag account = account(id);
                // Returns the first time a sect is seen, so no trip can start on that pass.
                if (!account.m_128441_("NextAt")) { // first sighting: schedule the first trip half a day out
                    account.m_128356_("NextAt", now + 12_000L);
                    data.m_77762_();
                    continue;
                }
                if (now < account.m_128454_("NextAt")) continue;
                long active = trips().m_128431_().stream().filter(key -> id.equals(trips().m_128469_(key)
                    .m_128461_("Home"))).count();
                // At the cap, the sect retries in 1,200 ticks, one minute, instead of waiting a
                // full INTERVAL.
                if (active >= Math.max(1, data.livingNpcCount(id) / 12)) {
                    account.m_128356_("NextAt", now + 1_200L);
                    continue;
                }
                // Null when the sect has no suitable member right now; that also leads to a
                // one-minute retry.
                WanderingCultivatorEntity npc = data.expeditionCandidate(level, id, this);
                if (npc == null) {
                    account.m_128356_("NextAt", now + 1_200L);
                    data.m_77762_();
                    continue;
                }
                BlockPos gate = data.expeditionGate272(level, id, npc);
                if (gate == null) {
                    account.m_128356_("NextAt", now + 1_200L);
                    data.m_77762_();
                    continue;
                }
                // Ordinary trips carry no TaskId, which sends them to loot rolling in park and to
                // warehouse delivery on return.
                CompoundTag trip = new CompoundTag();
                trip.m_128362_("Member", npc.m_20148_());
                trip.m_128362_("Id", UUID.randomUUID());
                trip.m_128359_("Home", id);
                trip.m_128359_("Phase", "departing");
                trip.m_128356_("Gate", gate.m_121878_());
                trip.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
                trip.m_128356_("Started", now);
                trip.m_128359_("Name", npc.getCultivatorName().getString());
                trips().m_128365_(npc.m_20148_().toString(), trip);
                // The next trip is scheduled from the start of this one, not from its end.
                account.m_128356_("NextAt", now + INTERVAL);
                npc.m_21573_().m_26573_();
                npc.endWorkRestPose();
                if (npc.m_20159_()) npc.m_8127_();
                data.countSectActivity(id, "ExpeditionsStarted272");
                data.m_77762_();
            }
        }
    }

    public boolean tick(WanderingCultivatorEntity npc) {
        // Returns true while the trip drives the NPC this tick, and false when there is no active
        // trip, it is paused, or it has just ended.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag trip = trip(npc.m_20148_());
        // A parked trip belongs to the stored body, not to this live instance.
        if (trip.m_128456_() || trip.m_128471_("Parked")) return false;
        if (!npc.getSectId().equals(trip.m_128461_("Home"))) {
            // The member changed sect mid-trip: a board trip is settled first, then the trip is
            // cancelled.
            if (!trip.m_128461_("TaskId").isEmpty()) data.settleBoardExpedition(npc, trip);
            finish(trip, "cancelled");
            return false;
        }
        // Combat, trading, control suppression or soul state pause the trip without ending it.
        // Started keeps counting during the pause, so a long one can make the walk look stuck.
        if (npc.m_5448_() != null || npc.isTradingFreeze() || npc.isCombatActionSuppressedByControl()
            || npc.isNpcSoulState()) return false;
        long now = level.m_46467_();
        String phase = trip.m_128461_("Phase");
        if (phase.equals("departing")) {
            BlockPos gate = BlockPos.m_122022_(trip.m_128454_("Gate"));
            if (npc.m_20159_()) npc.m_8127_();
            double dx = npc.m_20185_() - gate.m_123341_() - .5D;
            double dy = npc.m_20186_() - gate.m_123342_();
            double dz = npc.m_20189_() - gate.m_123343_() - .5D;
            // Arrival means within 3 blocks horizontally (3² = 9) and less than 4 blocks
            // vertically.
            boolean arrived = dx * dx + dz * dz < 9D && Math.abs(dy) < 4D;
            boolean walkStuck = now - trip.m_128454_("Started") > WALK_LIMIT;
            // A stuck walk still parks if it is within 8 blocks horizontally (8² = 64), whatever
            // the height difference.
            if (!arrived && !(walkStuck && dx * dx + dz * dz < 64D)) {
                // A new gate is picked only before the walk limit; after it, the walk ends as
                // blocked.
                if (!walkStuck && SectLabor.stalled(npc, gate)) {
                    // A stalled walk may re-pick a different gate, at most twice per trip.
                    long[] all = trip.m_128467_("TriedGates");
                    if (all.length < 2) {
                        HashSet<Long> tried = new HashSet<>();
                        for (long key : all) tried.add(key);
                        // Tried gates are stored with y set to 0, so they are compared by column
                        // only.
                        tried.add(new BlockPos(gate.m_123341_(), 0, gate.m_123343_()).m_121878_());
                        BlockPos other = data.expeditionGate272(level, npc.getSectId(), npc, tried);
                        if (other != null && !other.equals(gate)) {
                            trip.m_128388_("TriedGates", tried.stream().mapToLong(Long::longValue).toArray());
                            trip.m_128356_("Gate", other.m_121878_());
                            // Resetting Started gives the walk to the new gate a full WALK_LIMIT.
                            trip.m_128356_("Started", now);
                            data.m_77762_();
                            return true;
                        }
                    }
                }
                if (walkStuck) {
                    // Keeps the blocking position and walk note so finish can copy them into the
                    // history entry.
                    trip.m_128356_("BlockedAt", npc.m_20183_().m_121878_());
                    trip.m_128359_("WalkNote", SectLabor.walkNote(npc));
                    child(child(root, "Members"), npc.m_20148_().toString()).m_128356_("Last", level.m_7654_().m_129783_().m_46467_());
                    // Logs the first 8 characters of the UUID along with the positions and the
                    // navigation path state.
                    TeldavoCultivationMod.LOGGER.info("SECT_EXPEDITION blocked {} at={} gate={} note={} nav={}",
                        npc.m_20148_().toString().substring(0, 8), npc.m_20183_().m_123344_(),
                        gate.m_123344_(), SectLabor.walkNote(npc), npc.m_21573_().m_26570_() == null
                            ? "none" : npc.m_21573_().m_26570_().m_77395_() + " reach="
                            + npc.m_21573_().m_26570_().m_77403_());
                    finish(trip, "blocked");
                    return false;
                }
                trip.m_128359_("Status", "walking_out");
                // approach returns true once the NPC reaches the gate, and the NPC parks on that
                // same tick.
                if (SectLabor.approach(npc, gate)) park(npc, level, trip);
                return true;
            }
            park(npc, level, trip);
            return true;
        }
        if (phase.equals("returning")) {
            // Board trips poll settlement every tick until the board accepts it; until then the
            // NPC stays under trip control.
            if (!trip.m_128461_("TaskId").isEmpty()) {
                if (data.settleBoardExpedition(npc, trip)) {
                    finish(trip, "task_settled");
                    return false;
                }
                return true;
            }
            return returning(npc, level, trip);
        }
        return false;
    }

    private static void step(WanderingCultivatorEntity npc, BlockPos target) {
        // Acts on one tick in ten, staggered by UUID hash so NPCs do not all re-path on the same
        // tick.
        if (Math.floorMod(npc.m_9236_().m_46467_() + npc.m_20148_().hashCode(), 10) != 0) return;
        ServerLevel level = (ServerLevel) npc.m_9236_();
        Vec3 delta = Vec3.m_82539_(target).m_82546_(npc.m_20182_());
        // Within 2 blocks (2² = 4) the NPC simply stops.
        if (delta.m_82556_() < 4D) {
            npc.m_21573_().m_26573_();
            return;
        }
        // Within 10 blocks (10² = 100) it heads for the target itself. Otherwise it heads for a
        // point 10 blocks along the straight line, so a target 50 blocks east gives a waypoint 10
        // blocks east.
        BlockPos next = delta.m_82556_() <= 100D ? target
            : BlockPos.m_274446_(npc.m_20182_().m_82549_(delta.m_82541_().m_82490_(10D)));
        // A move is issued only when SectLabor.loadedHalo accepts the waypoint with a margin of 2.
        if (SectLabor.loadedHalo(level, next, 2)) npc.navigateToResidentBlock(
            next.m_123341_() + .5D, next.m_123342_(), next.m_123343_() + .5D, 1D);
    }

    private void park(WanderingCultivatorEntity npc, ServerLevel level, CompoundTag trip) {
        // If the NPC is not in a state to leave, nothing happens; the trip stays departing and the
        // next tick tries again.
        if (!npc.m_6084_() || npc.m_20160_() || npc.m_5448_() != null || npc.m_7962_() != null) return;
        long now = level.m_7654_().m_129783_().m_46467_();
        // Seeds the RNG from the trip Id's two halves XORed together, so the rolls depend only on
        // the trip.
        RandomSource rng = RandomSource.m_216335_(trip.m_128342_("Id").getMostSignificantBits()
            ^ trip.m_128342_("Id").getLeastSignificantBits());
        long duration = AWAY;
        if (!trip.m_128461_("TaskId").isEmpty()) {
            // Task trips roll success once, carry the required items on success and stay away for
            // a configured number of ticks.
            if (!trip.m_128471_("TaskRolled")) {
                // Success chance comes from SectTaskBoardRules.SUCCESS and is compared with a
                // uniform roll.
                boolean success = rng.m_188500_() < SectTaskBoardRules.SUCCESS.get();
                trip.m_128379_("TaskSuccess", success);
                trip.m_128379_("TaskRolled", true);
                ArrayList<ItemStack> found = new ArrayList<>();
                ItemStack required = ItemStack.m_41712_(trip.m_128469_("Required"));
                int remaining = trip.m_128451_("RequiredCount");
                // Splits RequiredCount into max-size stacks: 150 items with a 64 stack size give
                // 64, 64 and 22. A failed roll carries nothing.
                while (success && !required.m_41619_() && remaining > 0) {
                    int move = Math.min(remaining, required.m_41741_());
                    found.add(required.m_255036_(move));
                    remaining -= move;
                }
                trip.m_128365_("Cargo", save(found));
                int min = SectTaskBoardRules.MIN_TICKS.get();
                // max is clamped to at least min. The duration is uniform over min to max
                // inclusive, so 1,000 and 2,000 give 1,000 to 2,000 ticks.
                int max = Math.max(min, SectTaskBoardRules.MAX_TICKS.get());
                trip.m_128356_("TaskDuration", min + rng.m_188503_(max - min + 1));
            }
            duration = trip.m_128454_("TaskDuration");
        } else {
            // Loot for ordinary trips is rolled at departure and stored in the trip, not generated
            // on return.
            trip.m_128365_("Cargo", rollFinds(level, trip.m_128461_("Home"), rng));
        }
        trip.m_128356_("Departed", now);
        trip.m_128356_("ReturnAt", now + duration);
        Vec3 p = npc.m_20182_();
        level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + .5D, p.f_82481_, 12, .3D, .2D, .3D, .02D);
        CompoundTag body = new CompoundTag();
        // The NPC is put on foot before saving, so the stored body is exactly what materialize
        // restores.
        npc.settleOnFootForSectTrip();
        npc.m_20240_(body);
        trip.m_128365_("Body", body);
        trip.m_128379_("Parked", true);
        trip.m_128359_("Phase", "away");
        trip.m_128359_("Status", "away");
        child(child(root, "Members"), npc.m_20148_().toString()).m_128356_("Last", now);
        data.countSectActivity(trip.m_128461_("Home"), "ExpeditionsDeparted272");
        data.m_77762_();
        // The entity is removed only after its data is saved into the trip; from here until it
        // materializes, the trip is the only copy of the member.
        npc.m_146870_();
    }

    private ListTag rollFinds(ServerLevel level, String home, RandomSource rng) {
        ArrayList<ItemStack> stacks = new ArrayList<>(CultivationChestLoot.createExpeditionLoot(rng));
        // Drops loot that WorldNaturalLoot does not allow in this dimension.
        stacks.removeIf(stack -> !WorldNaturalLoot.allowed(level.m_46472_(), stack));
        ItemStack wild = ItemStack.f_41583_;
        // Three in five trips also bring seeds. HERB_SEEDS is listed three times, so it is picked
        // 3 times in 9.
        if (rng.m_188503_(5) < 3) {
            List<Item> seeds = List.of(ModItems.HERB_SEEDS.get(), ModItems.HERB_SEEDS.get(),
                ModItems.HERB_SEEDS.get(), ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get(),
                ModItems.CLEAR_HEART_ORCHID_SEEDS.get(), ModItems.FLAME_PEPPER_SEEDS.get(),
                ModItems.SPRING_RETURN_HERB_SEEDS.get(), ModItems.WIND_FEATHER_GRASS_SEEDS.get(),
                ModItems.EARTH_MARROW_GINSENG_SEEDS.get());
            // A seed find is 2 to 4 seeds.
            wild = new ItemStack(seeds.get(rng.m_188503_(seeds.size())), 2 + rng.m_188503_(3));
        }
        // Items the sect warehouse does not hold yet sort ahead of those it already has.
        stacks.removeIf(ItemStack::m_41619_);
        // List.sort is stable, so each group keeps its rolled order.
        stacks.sort(Comparator.comparingInt(stack ->
            data.warehouseHas(level, home, stack.m_41720_()) ? 1 : 0));
        ListTag cargo = new ListTag();
        // Takes 2 or 3 finds, capped by what is left. Seeds use one of those slots: a count of 3
        // with seeds gives the seeds plus 2 loot stacks, and with no loot left the seeds come
        // alone.
        int count = Math.min(stacks.size(), 2 + rng.m_188503_(2));
        if (!wild.m_41619_()) {
            cargo.add(wild.m_41739_(new CompoundTag()));
            count = Math.max(0, count - 1);
        }
        for (int i = 0; i < count; ++i) cargo.add(stacks.get(i).m_41739_(new CompoundTag()));
        return cargo;
    }

    private boolean materialize(MinecraftServer server, CompoundTag trip) {
        // A trip with no saved body cannot be respawned.
        if (!trip.m_128471_("Parked") || trip.m_128469_("Body").m_128456_()) return false;
        UUID id = trip.m_128342_("Member");
        // If the member's UUID is already live in any level, the trip stays parked, marked
        // duplicate, and a later pass tries again.
        for (ServerLevel loaded : server.m_129785_()) {
            if (loaded.m_8791_(id) != null) {
                trip.m_128359_("Status", "duplicate");
                return false;
            }
        }
        ServerLevel level = level(server, trip.m_128461_("Dimension"));
        BlockPos gate = BlockPos.m_122022_(trip.m_128454_("Gate"));
        // Waits for the gate's dimension and the area around it to be loaded before spawning.
        if (level == null || !SectLabor.loadedHalo(level, gate, 2) || !level.m_143319_(new ChunkPos(gate).m_45588_())) {
            trip.m_128359_("Status", "waiting_gate");
            return false;
        }
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
            .m_20615_(level);
        if (npc == null) return false;
        // Restores the saved body and forces the original UUID, so the member keeps its identity.
        npc.m_20258_(trip.m_128469_("Body").m_6426_());
        npc.m_20084_(id);
        npc.settleOnFootForSectTrip();
        npc.m_7678_(gate.m_123341_() + .5D, gate.m_123342_(), gate.m_123343_() + .5D, npc.m_146908_(), 0F);
        npc.m_20256_(Vec3.f_82478_);
        npc.f_19789_ = 0F;
        // The lease is raised and written into the new instance before it is added, so admit
        // refuses any older copy from then on.
        long newLease = nextLease(id);
        trip.m_128356_("Lease", newLease);
        npc.getPersistentData().m_128356_(LEASE, newLease);
        trip.m_128379_("Parked", false);
        // If adding the entity fails, the trip is parked again. The lease already moved forward,
        // so the retry gets a newer one.
        if (!level.m_7967_(npc)) {
            trip.m_128379_("Parked", true);
            data.m_77762_();
            return false;
        }
        // The body is dropped only once the spawn succeeded.
        trip.m_128473_("Body");
        trip.m_128356_("Returned", server.m_129783_().m_46467_());
        if (!trip.m_128461_("TaskId").isEmpty()) {
            // Task trips skip the warehouse; the board settles the delivery.
            trip.m_128359_("Phase", "returning");
            trip.m_128359_("Status", "board_delivery");
            data.m_77762_();
            return true;
        }
        List<ItemStack> cargo = load(trip.m_128437_("Cargo", 10));
        ArrayList<ItemStack> found = new ArrayList<>();
        ListTag manuals = new ListTag();
        // Found records the full cargo for the history entry before manuals are taken out.
        trip.m_128365_("Found", save(cargo));
        for (ItemStack stack : cargo) {
            boolean manual = stack.m_41720_() instanceof TechniqueBookItem || stack.m_41720_() instanceof SpellBookItem;
            // Technique and spell books go straight into the NPC's inventory when there is room,
            // and are recorded under Manuals. Everything else stays as cargo to deliver.
            if (manual && npc.m_35311_().m_19183_(stack)) {
                npc.m_35311_().m_19173_(stack.m_41777_());
                npc.queueReceivedManual(stack);
                manuals.add(stack.m_41739_(new CompoundTag()));
            } else {
                found.add(stack);
            }
        }
        npc.m_35311_().m_6596_();
        trip.m_128365_("Cargo", save(found));
        trip.m_128365_("Manuals", manuals);
        Vec3 p = Vec3.m_82539_(gate);
        level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + .5D, p.f_82481_, 12, .3D, .2D, .3D, .02D);
        trip.m_128359_("Phase", "returning");
        trip.m_128359_("Status", "returning");
        data.countSectActivity(trip.m_128461_("Home"), "ExpeditionsReturned272");
        data.m_77762_();
        return true;
    }

    private boolean returning(WanderingCultivatorEntity npc, ServerLevel level, CompoundTag trip) {
        List<ItemStack> cargo = load(trip.m_128437_("Cargo", 10));
        long now = level.m_46467_();
        // Nothing left to deliver, for example when every find was a manual, counts as success at
        // once.
        if (cargo.isEmpty()) {
            finish(trip, "success");
            return false;
        }
        // After DEPOSIT_LIMIT the NPC keeps the cargo. Whatever its inventory cannot take is
        // dropped at the NPC, and the trip ends as kept.
        if (now - trip.m_128454_("Returned") > DEPOSIT_LIMIT) {
            for (ItemStack stack : cargo) {
                ItemStack rejected = npc.m_35311_().m_19173_(stack);
                if (!rejected.m_41619_()) npc.m_19983_(rejected);
            }
            npc.m_35311_().m_6596_();
            finish(trip, "kept");
            return false;
        }
        // Storage work runs on one tick in ten, staggered by UUID hash.
        if (Math.floorMod(now + npc.m_20148_().hashCode(), 10) != 0) return true;
        List<IItemHandler> handlers = data.laborStorage(level, npc.getSectId());
        // With no sect storage, the NPC walks toward the sect's home position and checks again
        // later.
        if (handlers.isEmpty()) {
            trip.m_128359_("Status", "no_storage");
            step(npc, data.expeditionHome(npc));
            return true;
        }
        // Single-element array so the lambda can report full delivery back out.
        boolean[] deposited = {false};
        SectTreasuryHandler.runSerializedAuthorityMutation(level, data, npc.getSectId(), () -> {
            for (IItemHandler handler : handlers) {
                BlockPos chest = StorageNetwork.positionOf(handler);
                // Skips a container when a simulated insert leaves the whole first cargo stack
                // uncoverted, meaning it is full for that item.
                if (SectStock.insert(handler, cargo.get(0), true).m_41613_() >= cargo.get(0).m_41613_()) continue;
                BlockPos stand = SectLabor.standAt(level, chest);
                if (stand == null || SectLabor.avoided(npc, chest)) continue;
                // Each call works with the first usable container only and returns once the NPC is
                // walking to it or has deposited there.
                if (!SectLabor.approach(npc, stand)) {
                    // Still walking to the container; a stalled walk marks it as avoided.
                    trip.m_128359_("WalkNote", SectLabor.walkNote(npc));
                    trip.m_128356_("DepositStand", stand.m_121878_());
                    // A walk that stalls marks the container as avoided, so later calls move on to
                    // the next one.
                    if (SectLabor.stalled(npc, stand)) SectLabor.avoid(npc, chest);
                    trip.m_128359_("Status", "depositing");
                    data.m_77762_();
                    return false;
                }
                boolean contributed = false;
                for (int i = 0; i < cargo.size(); ++i) {
                    ItemStack held = cargo.get(i);
                    ItemStack leftover = SectStock.insert(handler, held, false);
                    int moved = held.m_41613_() - leftover.m_41613_();
                    if (moved > 0) {
                        contributed = true;
                        // Only the amount actually moved is credited: 20 offered with 5 left over
                        // credits 15.
                        data.creditDeliveredWork(npc, held, moved);
                    }
                    cargo.set(i, leftover);
                }
                cargo.removeIf(ItemStack::m_41619_);
                trip.m_128365_("Cargo", save(cargo));
                data.m_77762_();
                if (contributed) npc.m_21011_(InteractionHand.MAIN_HAND, true);
                deposited[0] = cargo.isEmpty();
                // A partial deposit leaves the rest in Cargo for a later call, which will try the
                // next usable container.
                return deposited[0];
            }
            // Reached only when every container was skipped as full, unreachable or avoided.
            trip.m_128359_("Status", "storage_full");
            data.m_77762_();
            return false;
        });
        if (deposited[0]) {
            npc.m_21573_().m_26573_();
            finish(trip, "success");
            return false;
        }
        return true;
    }

    private void finish(CompoundTag trip, String outcome) {
        // Ignores empty trips and trips without a member, so an absent trip can safely be
        // finished.
        if (trip.m_128456_() || !trip.m_128403_("Member")) return;
        // Board trips are released with their outcome unless the board already settled them.
        if (!trip.m_128461_("TaskId").isEmpty() && !outcome.equals("task_settled")) {
            data.releaseBoardExpedition(trip, outcome);
        }
        String home = trip.m_128461_("Home");
        CompoundTag history = new CompoundTag();
        history.m_128359_("Name", trip.m_128461_("Name"));
        history.m_128359_("Outcome", outcome);
        history.m_128356_("Departed", trip.m_128454_("Departed"));
        history.m_128356_("Returned", trip.m_128454_("Returned"));
        if (trip.m_128441_("BlockedAt")) {
            history.m_128356_("Gate", trip.m_128454_("Gate"));
            history.m_128356_("BlockedAt", trip.m_128454_("BlockedAt"));
            history.m_128359_("WalkNote", trip.m_128461_("WalkNote"));
        }
        // Ordinary returned trips record Found; other trips fall back to Manuals, which is empty
        // unless they materialized.
        history.m_128365_("Finds", (trip.m_128441_("Found") ? trip.m_128437_("Found", 10)
            : trip.m_128437_("Manuals", 10)).m_6426_());
        ListTag entries = account(home).m_128437_("History", 10);
        entries.add(history);
        while (entries.size() > HISTORY) entries.remove(0);
        account(home).m_128365_("History", entries);
        trips().m_128473_(trip.m_128342_("Member").toString());
        // Only success and kept count as completed expeditions.
        if (outcome.equals("success") || outcome.equals("kept")) data.countSectActivity(home, "ExpeditionsCompleted272");
        data.m_77762_();
    }

    public void death(UUID member) {
        CompoundTag trip = trip(member);
        // A parked trip has no live entity, so the death of a stale instance does not end it.
        if (!trip.m_128456_() && !trip.m_128471_("Parked")) finish(trip, "died");
    }

    static List<ItemStack> load(ListTag list) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (Tag entry : list) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) entry);
            // Empty stacks are skipped, so a list that round-trips through save and load never
            // holds empties.
            if (!stack.m_41619_()) stacks.add(stack);
        }
        return stacks;
    }

    static ListTag save(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        // Skips empty stacks; leftovers from deposits drop out this way.
        for (ItemStack stack : stacks) if (!stack.m_41619_()) list.add(stack.m_41739_(new CompoundTag()));
        return list;
    }
}
