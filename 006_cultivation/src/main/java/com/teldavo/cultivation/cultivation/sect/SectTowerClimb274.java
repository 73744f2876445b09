/*
 * Keeps per-member tower climb trips in one NBT compound owned by the sect saved data, holding
 * trips keyed by member UUID, load leases, per-member receipts, per-day roll markers and per-sect
 * history. The server tick visits a rotating slice of trips and rolls new climbs for one sect with
 * paired claims. Each member's own tick then walks it to the gate, and depart settles the whole
 * climb at once from a deterministic seed, stores the entity's body in the trip and removes the
 * entity. Once ReturnAt passes, materialize spawns the member again at the stand. Successful trips
 * that carry loot enter a returning phase, where the member deposits it into sect storage before
 * finish writes the history entry and removes the trip.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.ProgressionState;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;
import com.teldavo.cultivation.cultivation.tower.SealedBeastLoot274;
import com.teldavo.cultivation.cultivation.tower.SealedBeastProfile;
import com.teldavo.cultivation.cultivation.tower.TowerClaims274;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateIndex;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/** Per-member tower climb trips: settlement, cargo, history, and counters. */
public final class SectTowerClimb274 {
    /**
     * Key in an entity's persistent data that holds the lease number the entity was last stamped
     * with; admit compares it with the counter under root "Leases".
     */
    public static final String LEASE = "SectTowerClimbLease274";
    /**
     * rollsClimb is true when dailyRoll is below this value, so 15 of the 100 possible rolls start
     * a climb.
     */
    public static final int DAILY_PERCENT = 15;
    /**
     * Cap on trips whose Home is a given sect, checked before the roll loop and again for each
     * member in it.
     */
    public static final int MAX_ACTIVE = 4;
    /**
     * finish keeps only this many newest events in a sect's History list.
     */
    public static final int HISTORY = 16;
    /**
     * Game ticks a queued trip may wait after Created before the server tick finishes it as
     * "timeout".
     */
    public static final long QUEUE_LIMIT = 6_000L;
    /**
     * Ticks a member must stay at the gate stand after ArrivedAt before depart is attempted.
     */
    public static final long ENTER_TICKS = 40L;
    /**
     * Delay before deposits are tried again after storage was missing or full.
     */
    public static final long RETRY_TICKS = 200L;
    /**
     * SUCCESS_* constants feed successPercent: base, per aptitude tier, per position step up to
     * SUCCESS_STEPS steps, then clamped to MIN..MAX.
     */
    public static final int SUCCESS_BASE = 35;
    public static final int SUCCESS_PER_TIER = 10;
    public static final int SUCCESS_PER_STEP = 5;
    public static final int SUCCESS_STEPS = 8;
    public static final int SUCCESS_MIN = 10;
    public static final int SUCCESS_MAX = 90;

    /**
     * Owning saved data; changed() flags it for saving, and the diplomacy, claim, skill, trade,
     * welcome and workforce subsystems are reached through it.
     */
    final SectSavedData data;
    /**
     * Whole persisted state; the Trips, Sects, Leases, Receipts and Days sub-compounds are created
     * on demand by child.
     */
    private CompoundTag root = new CompoundTag();
    /**
     * Rotating position into the trip keys so successive server ticks visit different trips when
     * there are more than eight; not saved.
     */
    private int tripCursor;
    /**
     * Rotating position over sects with paired claims, so each pass rolls for the next sect; not
     * saved.
     */
    private int sectCursor;
    /**
     * Main-level game time of the last departure, -1 for none; not saved, so it starts over after
     * a restart.
     */
    private long departTick = -1L;

    public SectTowerClimb274(SectSavedData data) {
        this.data = data;
    }

    /** Copies the saved blob and drops Records when the schema is known. */
    public void load(CompoundTag tag) {
        // known() is checked on the copy, so a blob with a Schema above 1 keeps every key, and
        // tick, queue and death then do nothing with it.
        root = tag.m_6426_();
        if (known()) root.m_128473_("Records");
    }

    /**
     * Returns a copy so callers cannot alias root; Schema is stamped only when known, so an
     * unknown higher schema is written back as it was loaded.
     */
    public CompoundTag save() {
        CompoundTag tag = root.m_6426_();
        if (known()) tag.m_128405_("Schema", 1);
        return tag;
    }

    /**
     * A missing Schema reads as 0 and counts as known, so a fresh blob works without any stamp.
     */
    public boolean known() {
        return root.m_128451_("Schema") <= 1;
    }

    private void changed() {
        data.m_77762_();
    }

    /**
     * Returns the compound under key, first inserting an empty one if the key holds no compound
     * (type 10); writes to the result therefore land inside parent.
     */
    private static CompoundTag child(CompoundTag parent, String key) {
        if (!parent.m_128425_(key, 10)) parent.m_128365_(key, new CompoundTag());
        return parent.m_128469_(key);
    }

    private CompoundTag trips() {
        return child(root, "Trips");
    }

    private CompoundTag account(String sect) {
        return child(child(root, "Sects"), sect);
    }

    /**
     * Unlike trips(), this never inserts anything; for a member with no trip it returns an empty
     * compound that is not attached to root, so callers check emptiness before writing.
     */
    public CompoundTag trip(UUID member) {
        return root.m_128469_("Trips").m_128469_(member.toString());
    }

    /**
     * True for any trip entry in any phase, including parked, returning or dead ones; a null
     * member is never busy.
     */
    public boolean busy(UUID member) {
        return member != null && root.m_128469_("Trips").m_128441_(member.toString());
    }

    /** GameTest-only: registers a queued trip without a claim. */
    public void markTripForGameTest(UUID member, String home) {
        // Refuses outside a GameTest server so production state cannot hold a trip that has no
        // claim or gate fields.
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("GameTest only");
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Member", member);
        tag.m_128359_("Home", home);
        tag.m_128359_("Phase", "queued");
        trips().m_128365_(member.toString(), tag);
        changed();
    }

    /** GameTest-only: removes a member's trip. */
    public void clearTripForGameTest(UUID member) {
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("GameTest only");
        trips().m_128473_(member.toString());
        changed();
    }

    /**
     * True while the member's body is stored in the trip and no live entity should exist for it.
     */
    public boolean away(UUID member) {
        return trip(member).m_128471_("Parked");
    }

    /** Current load lease for a member; entities compare their own save copy with this value. */
    long lease(UUID member) {
        // Members never leased read as 0.
        return root.m_128469_("Leases").m_128454_(member.toString());
    }

    /**
     * Each queue and materialize bumps the counter, so any entity copy saved before that carries a
     * smaller number and is refused by admit.
     */
    private long nextLease(UUID member) {
        long next = lease(member) + 1L;
        child(root, "Leases").m_128356_(member.toString(), next);
        changed();
        return next;
    }

    public CompoundTag receipt(UUID member) {
        return root.m_128469_("Receipts").m_128469_(member.toString()).m_6426_();
    }

    /**
     * Scans every trip, and counts parked, returning and dead trips as well as queued ones, as
     * long as Home matches.
     */
    private int active(String sect) {
        int count = 0;
        for (String id : trips().m_128431_())
            if (sect.equals(trips().m_128469_(id).m_128461_("Home"))) count++;
        return count;
    }

    /** Decides from the load lease whether a loaded entity may stay in the world. */
    public boolean admit(WanderingCultivatorEntity npc) {
        CompoundTag trip = trip(npc.m_20148_());
        if (trip.m_128456_())
            return !npc.getPersistentData().m_128441_(LEASE) || npc.getPersistentData().m_128454_(LEASE) >= lease(npc.m_20148_());
        if (trip.m_128471_("Parked")) return false;
        return npc.getPersistentData().m_128454_(LEASE) == lease(npc.m_20148_());
    }

    /**
     * Folds each part into a 64-bit value with multiply and xor-shift rounds; the same parts in
     * the same order give the same result, which keeps rolls and seeds repeatable across restarts.
     */
    static long mix(long... parts) {
        long h = 0x9e3779b97f4a7c15L;
        for (long part : parts) {
            h ^= part;
            h *= 0xbf58476d1ce4e5b9L;
            h ^= h >>> 31;
            h *= 0x94d049bb133111ebL;
            h ^= h >>> 29;
        }
        return h;
    }

    /** Deterministic 0-99 roll per member and day. */
    public static int dailyRoll(UUID member, long day) {
        // floorMod keeps the value in 0..99 even when the hash is negative; the trailing constant
        // differs from the one tripSeed mixes in.
        return (int) Math.floorMod(
                mix(member.getMostSignificantBits(), member.getLeastSignificantBits(), day,
                        659296512L),
                100L);
    }

    public static boolean rollsClimb(UUID member, long day) {
        return dailyRoll(member, day) < DAILY_PERCENT;
    }

    /** Deterministic seed for one member's climb of a tower on a given day. */
    public static long tripSeed(UUID member, String tower, long day) {
        return mix(member.getMostSignificantBits(), member.getLeastSignificantBits(),
                tower.hashCode(), day, 659494471L);
    }

    /**
     * Expects lo <= hi; a value outside the range snaps to the nearer bound.
     */
    static int clamp(int value, int lo, int hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    /** Maps a spirit root rarity to an aptitude tier from 0 to 4. */
    public static int rootTier(SpiritRoot.Rarity rarity) {
        if (rarity == null) return 0;
        return switch (rarity) {
            case NORMAL -> 0;
            case R -> 1;
            case SR -> 2;
            case SSR -> 3;
            case SPECIAL -> 4;
        };
    }

    /**
     * IMMORTAL and SPECIAL share the top tier 4; a null rarity counts as 0.
     */
    public static int physiqueTier(Physique.Rarity rarity) {
        if (rarity == null) return 0;
        return switch (rarity) {
            case LOW -> 0;
            case MID -> 1;
            case HIGH -> 2;
            case SUPREME -> 3;
            case IMMORTAL, SPECIAL -> 4;
        };
    }

    /**
     * Takes the higher of the two tiers, with a missing root or physique counting as 0; for
     * example an SR root (2) with a SUPREME physique (3) gives 3.
     */
    public static int aptitudeTier(@Nullable SpiritRoot root, @Nullable Physique physique) {
        return Math.max(root == null ? 0 : rootTier(root.rarity()),
                physique == null ? 0 : physiqueTier(physique.rarity()));
    }

    /** Aptitude tier from the member's spirit root and physique. */
    public static int aptitudeTier(WanderingCultivatorEntity npc) {
        return aptitudeTier(npc.getSpiritRoot(), npc.getPhysique());
    }

    /** Success chance from aptitude tier and the member's lead over the beast, clamped. */
    public static int successPercent(int tier, int delta) {
        // Example: tier 2 with a lead of 3 gives 35 + 20 + 15 = 70; a lead of 12 is capped at 8
        // steps, so tier 0 gives 35 + 40 = 75; tier 4 with lead 8 gives 115 and clamps to 90.
        return clamp(SUCCESS_BASE + SUCCESS_PER_TIER * clamp(tier, 0, 4)
                + SUCCESS_PER_STEP * Math.min(SUCCESS_STEPS, delta), SUCCESS_MIN, SUCCESS_MAX);
    }

    /**
     * Single comparable rank built by SectTowerTrial.position from realm, loose-immortal
     * tribulations, qi layer and sub-stage; plan compares it with beastPosition.
     */
    public static int memberPosition(WanderingCultivatorEntity npc) {
        return SectTowerTrial.position(npc.getRealm(), npc.getLooseImmortalTribulations(),
                npc.qiLayer(), npc.getSubStage());
    }

    /**
     * Beast profiles carry no tribulation count, so a loose-immortal beast is ranked as having one
     * and any other realm as having none; the layer is derived from the stage.
     */
    public static int beastPosition(SealedBeastProfile profile) {
        return SectTowerTrial.position(profile.realm(),
                profile.realm() == Realm.LOOSE_IMMORTAL ? 1 : 0,
                ProgressionState.legacyLayer(profile.stage()), profile.stage());
    }

    @Nullable
    static SealedBeastProfile floorProfile(ListTag roster, int floor) {
        return floor < 1 || floor > roster.size()
                ? null
                : SealedBeastProfile.load(roster.m_128728_(floor - 1));
    }

    /**
     * Only the first nine floors are considered, in ascending order; a floor qualifies when its
     * beast ranks at or below the member, and a negative member rank qualifies nothing.
     */
    public static List<Integer> eligibleFloors(ListTag roster, int memberPos) {
        List<Integer> out = new ArrayList<>();
        if (memberPos < 0) return out;
        for (int floor = 1; floor <= Math.min(9, roster.size()); floor++) {
            SealedBeastProfile profile = floorProfile(roster, floor);
            if (profile != null && beastPosition(profile) <= memberPos) out.add(floor);
        }
        return out;
    }

    /** Picks an eligible floor, weighted by its floor number. */
    public static int pickFloor(List<Integer> eligible, Random random) {
        int total = 0;
        for (int floor : eligible) total += floor;
        int roll = random.nextInt(total);
        for (int floor : eligible) {
            if (roll < floor) return floor;
            roll -= floor;
        }
        return eligible.get(eligible.size() - 1);
    }

    /**
     * Snapshot of one climb decision; with nothing eligible it holds floor 0, beastPos -1, chance
     * 0, roll -1 and no success.
     */
    public record Plan(int floor, int memberPos, int beastPos, int tier, int chance, int roll,
                       boolean success, List<Integer> eligible) {

        /**
         * Stored under the trip's "Plan" key; nothing in this class reads it back.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Floor", floor);
            tag.m_128405_("MemberPos", memberPos);
            tag.m_128405_("BeastPos", beastPos);
            tag.m_128405_("Tier", tier);
            tag.m_128405_("Chance", chance);
            tag.m_128405_("Roll", roll);
            tag.m_128379_("Success", success);
            tag.m_128385_("Eligible", eligible.stream().mapToInt(Integer::intValue).toArray());
            return tag;
        }
    }

    /**
     * The seeded Random is drawn from for the floor first and then for the 0-99 roll, so the same
     * roster, rank, tier and seed give an identical plan; success means the roll is below the
     * chance.
     */
    public static Plan plan(ListTag roster, int memberPos, int tier, long seed) {
        // The immutable copy keeps the plan's eligible list fixed once built.
        List<Integer> eligible = List.copyOf(eligibleFloors(roster, memberPos));
        int clampedTier = clamp(tier, 0, 4);
        if (eligible.isEmpty()) {
            return new Plan(0, memberPos, -1, clampedTier, 0, -1, false, eligible);
        }
        Random random = new Random(seed);
        int floor = pickFloor(eligible, random);
        int beastPos = beastPosition(floorProfile(roster, floor));
        int chance = successPercent(clampedTier, memberPos - beastPos);
        int roll = random.nextInt(100);
        return new Plan(floor, memberPos, beastPos, clampedTier, chance, roll,
                roll < chance, eligible);
    }

    /** Picks the first claim with a floor the member can take, else the first claim. */
    TowerClaims274.Claim choose(List<TowerClaims274.Claim> claims, WanderingCultivatorEntity npc) {
        if (claims.isEmpty()) return null;
        int pos = memberPosition(npc);
        for (TowerClaims274.Claim claim : claims)
            if (!eligibleFloors(claim.roster(), pos).isEmpty()) return claim;
        return claims.get(0);
    }

    /** Saves non-empty stacks as standard ItemStack NBT. */
    static ListTag saveStacks(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks)
            if (!stack.m_41619_()) list.add(stack.m_41739_(new CompoundTag()));
        return list;
    }

    /**
     * Entries that load as empty stacks are dropped, so the result holds only real items.
     */
    static List<ItemStack> loadStacks(ListTag list) {
        ArrayList<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) out.add(stack);
        }
        return out;
    }

    @Nullable
    private ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_())
            if (level.m_46472_().m_135782_().toString().equals(dimension)) return level;
        return null;
    }

    /**
     * Writes and flags the save only when the value differs, so repeating the same status every
     * tick does not dirty the data.
     */
    private void status(CompoundTag trip, String value) {
        if (!value.equals(trip.m_128461_("Status"))) {
            trip.m_128359_("Status", value);
            changed();
        }
    }

    /** Every 20 ticks: advances up to 8 trips, then rolls new climbs for one sect. */
    public void tick(MinecraftServer server) {
        // Runs only on main-level ticks divisible by 20 and only while the schema is known.
        if (!known() || server.m_129783_().m_46467_() % 20L != 0L) return;
        long now = server.m_129783_().m_46467_();
        // Keys are copied first because finish removes trip entries during this loop.
        ArrayList<String> ids = new ArrayList<>(trips().m_128431_());
        for (int i = 0; i < Math.min(8, ids.size()); i++) {
            // The cursor is reduced modulo the snapshot size, so with fewer than eight trips each
            // one is visited once per pass.
            CompoundTag trip = trips().m_128469_(ids.get(Math.floorMod(tripCursor++, ids.size())));
            // A trip finished earlier in this pass reads back as empty here and is skipped.
            if (trip.m_128456_()) continue;
            // Moves Home to the sect that diplomacy names as successor, so counts, claim checks
            // and history follow the succeeding sect.
            String successor = data.diplomacy.successor(trip.m_128461_("Home"));
            if (!successor.equals(trip.m_128461_("Home"))) {
                trip.m_128359_("Home", successor);
                changed();
            }
            // Dead trips are dropping cargo, parked ones wait for ReturnAt, and queued ones are
            // checked for claim loss or timeout; returning trips are driven only by the member's
            // own tick.
            if (trip.m_128471_("Dead")) releaseDead(server, trip);
            else if (trip.m_128471_("Parked")) {
                if (now >= trip.m_128454_("ReturnAt")) materialize(server, trip);
            } else if (trip.m_128461_("Phase").equals("queued")) {
                TowerClaims274.Claim claim = data.towerClaims.claim(trip.m_128461_("Tower"));
                if (claim == null || !"paired".equals(claim.state())
                        || !claim.sect().equals(trip.m_128461_("Home")))
                    finish(server, trip, "claim_lost");
                else if (now - trip.m_128454_("Created") > QUEUE_LIMIT)
                    finish(server, trip, "timeout");
            }
        }
        // Groups paired claims by sect in claim order; LinkedHashMap keeps the first-seen sect
        // order, so sectCursor rotates predictably while the set of sects is unchanged.
        Map<String, List<TowerClaims274.Claim>> bySect = new LinkedHashMap<>();
        for (TowerClaims274.Claim claim : data.towerClaims.claims())
            if ("paired".equals(claim.state()))
                bySect.computeIfAbsent(claim.sect(), k -> new ArrayList<>()).add(claim);
        if (bySect.isEmpty()) return;
        ArrayList<String> sects = new ArrayList<>(bySect.keySet());
        String sect = sects.get(Math.floorMod(sectCursor++, sects.size()));
        roll(server, sect, bySect.get(sect));
    }

    /**
     * Needs a gate level for the first claim and that level's day time to fall in the DAY_DUTIES
     * phase; the day index is that level's day time divided by DAY_TICKS.
     */
    private void roll(MinecraftServer server, String sect, List<TowerClaims274.Claim> claims) {
        if (active(sect) >= MAX_ACTIVE || claims.isEmpty() || claims.get(0).sectGate() == null)
            return;
        ServerLevel level = server.m_129880_(claims.get(0).sectGate().world());
        if (level == null || SectDailyScheduleRules.phaseAt(level.m_46468_())
                != SectDailyScheduleRules.Phase.DAY_DUTIES) return;
        long day = Math.floorDiv(level.m_46468_(), SectSavedData.DAY_TICKS);
        long now = server.m_129783_().m_46467_();
        for (WanderingCultivatorEntity npc : data.freeDutyMembers(level, sect, false)) {
            if (active(sect) >= MAX_ACTIVE) return;
            UUID id = npc.m_20148_();
            // Members skipped here have not had their day marked, so they can still roll later
            // that same day.
            if (busy(id) || !safe(npc) || data.workSkills.needsRest(id)) continue;
            CompoundTag days = child(root, "Days");
            if (days.m_128441_(id.toString()) && days.m_128454_(id.toString()) == day) continue;
            // The day is recorded before the dice are rolled, so a member gets one roll per day
            // whether it wins or loses.
            days.m_128356_(id.toString(), day);
            changed();
            if (!rollsClimb(id, day)) continue;
            TowerClaims274.Claim claim = choose(claims, npc);
            if (claim == null) {
                child(child(root, "Receipts"), id.toString()).m_128359_("Last", "no_claim");
                continue;
            }
            queue(level, npc, claim, now, day);
        }
    }

    /**
     * Returns false without changes on any failed check; on success the new lease is written both
     * to root and to the entity, so admit keeps exactly this copy.
     */
    public boolean queue(ServerLevel level, WanderingCultivatorEntity npc,
                         TowerClaims274.Claim claim, long now, long day) {
        if (!known() || busy(npc.m_20148_()) || claim == null || claim.sectGate() == null
                || !"paired".equals(claim.state()) || !claim.sect().equals(npc.getSectId()))
            return false;
        RealmGateIndex.Address gate = claim.sectGate();
        CompoundTag trip = new CompoundTag();
        trip.m_128362_("Id", UUID.randomUUID());
        trip.m_128362_("Member", npc.m_20148_());
        trip.m_128359_("Home", claim.sect());
        trip.m_128359_("Name", data.memberName(claim.sect(), npc.m_20148_()));
        trip.m_128359_("Tower", claim.key());
        // The gate's world, packed position and identity are copied so the member tick can verify
        // the block entity later.
        trip.m_128359_("GateWorld", gate.world().m_135782_().toString());
        trip.m_128356_("GatePos", gate.pos().m_121878_());
        trip.m_128362_("GateId", gate.gate());
        trip.m_128359_("Phase", "queued");
        trip.m_128359_("Status", "walking");
        trip.m_128356_("Created", now);
        trip.m_128356_("RollDay", day);
        trip.m_128356_("Lease", nextLease(npc.m_20148_()));
        trips().m_128365_(npc.m_20148_().toString(), trip);
        npc.getPersistentData().m_128356_(LEASE, trip.m_128454_("Lease"));
        data.countSectActivity(claim.sect(), "TowerClimbsStarted274");
        changed();
        return true;
    }

    /**
     * The member must be alive and not claimed by any competing activity or subsystem; roll skips
     * members that fail, and the member tick shows "waiting" for them.
     */
    private boolean safe(WanderingCultivatorEntity npc) {
        return npc.m_6084_() && !npc.isNpcSoulState() && !npc.m_21525_() && !npc.m_5803_()
                && npc.m_5448_() == null && !npc.m_5912_() && !npc.isTradingFreeze()
                && !npc.isOnSectJourney() && !npc.isSectPerformanceActive()
                && !npc.isSiegeHomeRoutineSuppressed() && !npc.isCombatActionSuppressedByControl()
                && !npc.isNpcBreakingThrough() && !npc.isAwaitingDeathReceiptReconcile()
                && !data.trade.busy(npc.m_20148_()) && !data.welcome.busy(npc.m_20148_())
                && !data.diplomacy.ordered(npc.m_20148_());
    }

    /**
     * A true result means this system drove the member this tick; blocked cases set a status that
     * ownsMovement treats as released and return false.
     */
    public boolean tick(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !known()) return false;
        CompoundTag trip = trip(npc.m_20148_());
        if (trip.m_128456_() || trip.m_128471_("Parked") || trip.m_128471_("Dead")) return false;
        String phase = trip.m_128461_("Phase");
        if (phase.equals("returning")) return returning(npc, level, trip);
        if (!phase.equals("queued")) return false;
        String home = trip.m_128461_("Home");
        // A member whose sect id no longer matches Home is cancelled rather than sent into the
        // tower.
        if (!home.equals(npc.getSectId())) {
            finish(level.m_7654_(), trip, "cancelled");
            return false;
        }
        TowerClaims274.Claim claim = data.towerClaims.claim(trip.m_128461_("Tower"));
        if (claim == null || !"paired".equals(claim.state()) || !home.equals(claim.sect())) {
            finish(level.m_7654_(), trip, "claim_lost");
            return false;
        }
        if (!safe(npc)) {
            status(trip, "waiting");
            return false;
        }
        if (data.workSkills.needsRest(npc.m_20148_())) {
            status(trip, "tired");
            return false;
        }
        // The member must be in the gate's dimension; otherwise the trip waits as "elsewhere".
        if (!level.m_46472_().m_135782_().toString().equals(trip.m_128461_("GateWorld"))) {
            status(trip, "elsewhere");
            return false;
        }
        BlockPos gatePos = BlockPos.m_122022_(trip.m_128454_("GatePos"));
        // The gate must be a loaded RealmGateCore with a region and the same identity recorded at
        // queue time, else the trip waits as "gate" and checks again next tick.
        if (!(ChunkResidency.residentBlockEntity(level, gatePos)
                instanceof RealmGateCore gateCore)
                || gateCore.region == null || !trip.m_128403_("GateId")
                || !gateCore.identity.equals(trip.m_128342_("GateId"))) {
            status(trip, "gate");
            return false;
        }
        BlockPos stand = TowerClaims274.frontStand(level, gateCore);
        if (stand == null) {
            status(trip, "gate");
            return false;
        }
        if (npc.m_20159_() || npc.enforceSectJourneyGroundMovement()) {
            long now = level.m_46467_();
            // Still walking: ArrivedAt is cleared so the ENTER_TICKS wait starts over if the
            // member is pushed off the stand.
            if (!SectLabor.approach(npc, stand)) {
                if (trip.m_128441_("ArrivedAt")) {
                    trip.m_128473_("ArrivedAt");
                    changed();
                }
                status(trip, "walking");
                return true;
            }
            npc.m_21573_().m_26573_();
            Vec3 center = Vec3.m_82512_(gatePos);
            npc.m_21563_().m_24946_(center.f_82479_, center.f_82480_, center.f_82481_);
            // ArrivedAt is set only on the first tick at the stand, so the wait measures
            // continuous presence there.
            if (!trip.m_128441_("ArrivedAt")) {
                trip.m_128356_("ArrivedAt", now);
                changed();
            }
            status(trip, "entering");
            // Particles appear every tenth tick while the member waits to enter.
            if (now % 10L == 0L)
                level.m_8767_(ParticleTypes.f_123789_, stand.m_123341_() + 0.5, stand.m_123342_() + 1,
                        stand.m_123343_() + 0.5, 6, 0.3, 0.7, 0.3, 0.02);
            // Example: arriving at tick 1000 means no departure before tick 1040.
            if (now - trip.m_128454_("ArrivedAt") < ENTER_TICKS) return true;
            // At most one departure per server tick.
            long canonicalTick = level.m_7654_().m_129783_().m_46467_();
            // departTick uses the main level's time across every dimension, so a second member
            // ready in the same tick keeps waiting and tries again next tick.
            if (departTick == canonicalTick) return true;
            departTick = canonicalTick;
            depart(npc, level, trip, stand);
            return true;
        }
        status(trip, "walking");
        return true;
    }

    /**
     * Settles the whole climb now: builds the seeded plan, and on success spawns the floor's beast
     * only to run the kill that yields loot, then discards it. Returns false without changes when
     * the member is not alive, one of its entity state checks fails, or the trip is no longer
     * queued.
     */
    public boolean depart(WanderingCultivatorEntity npc, ServerLevel level, CompoundTag trip,
                          BlockPos stand) {
        if (!npc.m_6084_() || npc.m_20159_() || npc.m_20160_() || npc.m_5448_() != null
                || npc.m_7962_() != null || !trip.m_128461_("Phase").equals("queued"))
            return false;
        MinecraftServer server = level.m_7654_();
        String home = trip.m_128461_("Home");
        String tower = trip.m_128461_("Tower");
        TowerClaims274.Claim claim = data.towerClaims.claim(tower);
        if (claim == null || !"paired".equals(claim.state()) || !claim.sect().equals(home)) {
            finish(server, trip, "claim_lost");
            return false;
        }
        if (npc.getRealm() == Realm.MORTAL) {
            finish(server, trip, "mortal");
            return false;
        }
        // Day and seed come from the same inputs as at roll time, so a departure later on the same
        // day reproduces the plan.
        long day = Math.floorDiv(level.m_46468_(), SectSavedData.DAY_TICKS);
        long now = server.m_129783_().m_46467_();
        UUID id = npc.m_20148_();
        // Combat skill, clamped to 0..5, feeds the trip duration below.
        int combat = clamp(data.workSkills.level(id, SectWorkSkills.Skill.COMBAT), 0, 5);
        long seed = tripSeed(id, tower, day);
        ListTag roster = claim.roster();
        Plan plan = plan(roster, memberPosition(npc), aptitudeTier(npc), seed);
        String result = plan.success() ? "success" : "failure";
        List<ItemStack> cargo = List.of();
        // A success needs a loaded profile and a BeastCombatant; anything else is recorded as a
        // failure, and the spawned beast is discarded either way.
        if (plan.success()) {
            SealedBeastProfile profile = floorProfile(roster, plan.floor());
            Mob beast = profile == null ? null : SealedBeastFactory.create(level, stand, profile);
            if (beast instanceof BeastCombatant) {
                cargo = SealedBeastLoot274.merge(SealedBeastLoot274.kill(level, beast, npc, seed));
            } else result = "failure";
            if (beast != null) beast.m_146870_();
        }
        int floor = plan.floor();
        trip.m_128365_("Plan", plan.save());
        trip.m_128359_("Outcome", result);
        trip.m_128405_("Floor", floor);
        trip.m_128356_("Day", day);
        trip.m_128365_("Cargo", saveStacks(cargo));
        // Cargo and Reward start as the same loot; Cargo shrinks as deposits happen while Reward
        // keeps the full list for the history entry.
        trip.m_128365_("Reward", saveStacks(cargo));
        trip.m_128356_("Stand", stand.m_121878_());
        trip.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        trip.m_128356_("Departed", now);
        // Floor 0 trips are timed as floor 1 so every trip takes a nonzero duration.
        trip.m_128356_("ReturnAt", now + SectTowerTrial.duration(Math.max(1, floor), combat));
        CompoundTag receipt = child(child(root, "Receipts"), id.toString());
        receipt.m_128356_("Departed", now);
        // Climbs counts every departure regardless of outcome.
        receipt.m_128356_("Climbs", receipt.m_128454_("Climbs") + 1L);

        Vec3 center = Vec3.m_82539_(stand);
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                60, 0.4, 0.9, 0.4, 0.08);
        level.m_5594_(null, stand, SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.6f, 0.8f);
        MutableComponent message = Component.m_237110_(
                "sect.tower274.climb.depart", npc.getCultivatorName());
        // Only players in this level within 32 blocks (squared distance 1024) get the message.
        for (ServerPlayer player : level.m_6907_()) if (player.m_20280_(npc) < 1_024.0)
            player.m_5661_(message, false);
        data.recordTowerEvent(home, now, "climb_depart", trip.m_128461_("Name"),
                data.memberRole(home, id), floor > 0 ? String.valueOf(floor) : "", floor);
        data.countSectActivity(home, "TowerClimbsDeparted274");

        CompoundTag body = new CompoundTag();
        // The body is captured after the entity is settled on foot, and the trip is parked before
        // the entity is removed, so admit refuses any copy of the member while the trip is parked.
        npc.settleOnFootForSectTrip();
        npc.m_20240_(body);
        trip.m_128365_("Body", body);
        trip.m_128379_("Parked", true);
        trip.m_128359_("Phase", "inside");
        trip.m_128359_("Status", "inside");
        trip.m_128473_("ArrivedAt");
        changed();
        npc.m_146870_();
        TeldavoCultivationMod.LOGGER.info(
                "[TOWER-CLIMB274] {} entered tower {} floor={} eligible={} tier={} chance={} roll={} outcome={} cargo={}",
                id, tower, floor, plan.eligible(), plan.tier(), plan.chance(), plan.roll(), result,
                cargo.size());
        return true;
    }

    /**
     * Refuses while any level already holds an entity with the member's UUID, and waits as
     * "waiting_gate" until the stand's area is loaded; the body is loaded into a fresh entity with
     * the same UUID, no motion and no fall distance.
     */
    public boolean materialize(MinecraftServer server, CompoundTag trip) {
        if (!trip.m_128471_("Parked") || trip.m_128469_("Body").m_128456_()) return false;
        UUID id = trip.m_128342_("Member");
        for (ServerLevel level : server.m_129785_())
            if (level.m_8791_(id) != null) {
                status(trip, "duplicate");
                return false;
            }
        ServerLevel level = level(server, trip.m_128461_("Dimension"));
        BlockPos stand = BlockPos.m_122022_(trip.m_128454_("Stand"));
        if (level == null || !SectLabor.loadedHalo(level, stand, 2)
                || !level.m_143319_(new ChunkPos(stand).m_45588_())) {
            status(trip, "waiting_gate");
            return false;
        }
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) return false;
        npc.m_20258_(trip.m_128469_("Body").m_6426_());
        npc.m_20084_(id);
        npc.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5,
                npc.m_146908_(), 0.0f);
        npc.m_20256_(Vec3.f_82478_);
        npc.f_19789_ = 0.0f;
        // A fresh lease makes any copy saved before departure stale once Parked is cleared.
        long lease = nextLease(id);
        trip.m_128356_("Lease", lease);
        npc.getPersistentData().m_128356_(LEASE, lease);
        // Parked is cleared before the spawn because admit refuses any entity while it is set; it
        // is restored and false returned when the level rejects the entity.
        trip.m_128379_("Parked", false);
        if (!level.m_7967_(npc)) {
            trip.m_128379_("Parked", true);
            changed();
            return false;
        }
        // If the member's sect was succeeded while it was away, its body is reconciled with the
        // new diplomatic state.
        if (!data.diplomacy.successor(npc.getSectId()).equals(npc.getSectId()))
            data.reconcileDiplomaticBody(npc);
        trip.m_128473_("Body");
        trip.m_128356_("Returned", server.m_129783_().m_46467_());
        Vec3 center = Vec3.m_82539_(stand);
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                60, 0.4, 0.9, 0.4, 0.08);
        level.m_5594_(null, stand, SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.6f, 1.1f);
        String result = trip.m_128461_("Outcome").equals("success") ? "success" : "failure";
        CompoundTag skills = data.workSkills.account(id);
        // Each return adds 2500 fatigue capped at 10000; for example 6000 becomes 8500, which
        // reaches 8000 and sets Rest.
        skills.m_128405_("Fatigue", Math.min(10_000, skills.m_128451_("Fatigue") + 2_500));
        if (skills.m_128451_("Fatigue") >= 8_000) skills.m_128379_("Rest", true);
        announce(server, trip, result, npc);
        data.countSectActivity(trip.m_128461_("Home"), "TowerClimbsReturned274");
        // Only a success that still carries cargo enters the returning phase; every other return
        // finishes at once.
        if (result.equals("success") && !trip.m_128437_("Cargo", 10).isEmpty()) {
            trip.m_128359_("Phase", "returning");
            trip.m_128359_("Status", "returning");
            changed();
            return true;
        }
        finish(server, trip, result);
        return true;
    }

    /**
     * Reaches players who are diplomatic managers of Home wherever they are, plus players within
     * 32 blocks in the member's level; the message key ends with the outcome.
     */
    private void announce(MinecraftServer server, CompoundTag trip, String outcome,
                          WanderingCultivatorEntity npc) {
        MutableComponent message = Component.m_237110_(
                "sect.tower274.climb." + outcome, npc.getCultivatorName(),
                trip.m_128451_("Floor"));
        for (ServerPlayer player : server.m_6846_().m_11314_())
            if (data.diplomaticManager(player, trip.m_128461_("Home")) || (player.m_9236_()
                    == npc.m_9236_() && player.m_20280_(npc) < 1_024.0))
                player.m_5661_(message, false);
    }

    /**
     * True keeps this system in charge of the member's movement, false releases it, for example
     * while waiting out a retry delay or when the trip ends.
     */
    private boolean returning(WanderingCultivatorEntity npc, ServerLevel level, CompoundTag trip) {
        if (!npc.m_6084_() || npc.isNpcSoulState()) return false;
        if (npc.m_5448_() != null) {
            status(trip, "waiting");
            return false;
        }
        List<ItemStack> cargo = loadStacks(trip.m_128437_("Cargo", 10));
        // Nothing left to carry: the work is credited and the trip finishes with the stored
        // outcome.
        if (cargo.isEmpty()) {
            data.workforce.worked(npc);
            finish(level.m_7654_(), trip, trip.m_128461_("Outcome"));
            return false;
        }
        long now = level.m_46467_();
        String status = trip.m_128461_("Status");
        boolean retry = status.equals("storage_full") || status.equals("no_storage");
        if (retry && now < trip.m_128454_("RetryAt")) return false;
        // Each member attempts a deposit on one tick in ten, offset by its UUID hash; on the other
        // ticks it keeps moving unless it is waiting to retry.
        if (Math.floorMod(now + npc.m_20148_().hashCode(), 10) != 0) return !retry;
        List<IItemHandler> storage = data.laborStorage(level, npc.getSectId());
        if (storage.isEmpty()) {
            trip.m_128356_("RetryAt", now + RETRY_TICKS);
            status(trip, "no_storage");
            return false;
        }
        // One-element arrays let the lambda report its result to the code after the call.
        boolean[] complete = {false};
        boolean[] full = {false};
        SectTreasuryHandler.runSerializedAuthorityMutation(level, data, npc.getSectId(), () -> {
            for (IItemHandler handler : storage) {
                BlockPos pos = StorageNetwork.positionOf(handler);
                // A handler is skipped when a simulated insert of the first stack would move
                // nothing.
                if (SectStock.insert(handler, cargo.get(0), true).m_41613_()
                        >= cargo.get(0).m_41613_()) continue;
                BlockPos stand = SectLabor.standAt(level, pos);
                if (stand == null || SectLabor.avoided(npc, pos)) continue;
                // While walking to the chosen handler, a stall marks its position as avoided so a
                // later attempt picks another store.
                if (!SectLabor.approach(npc, stand)) {
                    if (SectLabor.stalled(npc, stand)) SectLabor.avoid(npc, pos);
                    status(trip, "depositing");
                    return false;
                }
                boolean progressed = false;
                // Each stack is inserted for real, the moved count is credited to the member and
                // added to Delivered, and whatever the handler refused is kept.
                for (int i = 0; i < cargo.size(); i++) {
                    ItemStack original = cargo.get(i);
                    ItemStack remaining = SectStock.insert(handler, original, false);
                    int moved = original.m_41613_() - remaining.m_41613_();
                    if (moved > 0) {
                        progressed = true;
                        data.creditDeliveredWork(npc, original, moved);
                        trip.m_128356_("Delivered", trip.m_128454_("Delivered") + moved);
                    }
                    cargo.set(i, remaining);
                }
                cargo.removeIf(ItemStack::m_41619_);
                // The remaining cargo is saved after every attempt, so partial deposits survive a
                // reload.
                trip.m_128365_("Cargo", saveStacks(cargo));
                changed();
                if (progressed) npc.m_21011_(InteractionHand.MAIN_HAND, true);
                if (cargo.isEmpty()) {
                    complete[0] = true;
                    return true;
                }
                return false;
            }
            // Reached when every handler was skipped for lack of room, a stand or an avoided
            // position, which is treated as full storage.
            full[0] = true;
            return false;
        });
        if (complete[0]) {
            npc.m_21573_().m_26573_();
            data.workforce.worked(npc);
            finish(level.m_7654_(), trip, trip.m_128461_("Outcome"));
            return false;
        }
        if (full[0]) {
            trip.m_128356_("RetryAt", now + RETRY_TICKS);
            status(trip, "storage_full");
            return false;
        }
        return true;
    }

    /**
     * Claims movement only while queued as walking or entering, or while returning or depositing;
     * waiting, tired, elsewhere, gate and storage retry statuses release it.
     */
    public boolean ownsMovement(WanderingCultivatorEntity npc) {
        CompoundTag trip = trip(npc.m_20148_());
        if (trip.m_128456_() || trip.m_128471_("Parked") || trip.m_128471_("Dead")) return false;
        String phase = trip.m_128461_("Phase");
        String status = trip.m_128461_("Status");
        if (phase.equals("queued"))
            return status.equals("walking") || status.equals("entering");
        return phase.equals("returning")
                && (status.equals("returning") || status.equals("depositing"));
    }

    /**
     * A returning member with no cargo finishes with its stored outcome; one with cargo is marked
     * Dead, with its last position and dimension, so releaseDead drops the cargo there; a queued,
     * unparked member is cancelled; parked trips are left alone.
     */
    public void death(MinecraftServer server, UUID id) {
        if (!known() || id == null) return;
        CompoundTag trip = trip(id);
        if (trip.m_128456_() || trip.m_128471_("Dead")) return;
        String phase = trip.m_128461_("Phase");
        if (phase.equals("returning") && trip.m_128437_("Cargo", 10).isEmpty()) {
            finish(server, trip, trip.m_128461_("Outcome"));
            return;
        }
        if (phase.equals("returning")) {
            trip.m_128379_("Dead", true);
            for (ServerLevel level : server.m_129785_())
                if (level.m_8791_(id) != null) {
                    // If no level finds the entity, LastPos stays unset and releaseDead falls back
                    // to Stand and the Dimension written at departure.
                    trip.m_128356_("LastPos", level.m_8791_(id).m_20183_().m_121878_());
                    trip.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
                }
            changed();
        } else if (!trip.m_128471_("Parked")) {
            finish(server, trip, "cancelled");
        }
    }

    /**
     * Waits while the level is missing or the drop point is not loaded; stacks are dropped one at
     * a time with the rest saved after each, and a rejected drop stops the loop until a later
     * pass.
     */
    private void releaseDead(MinecraftServer server, CompoundTag trip) {
        ServerLevel level = level(server, trip.m_128461_("Dimension"));
        BlockPos pos = trip.m_128441_("LastPos")
                ? BlockPos.m_122022_(trip.m_128454_("LastPos"))
                : BlockPos.m_122022_(trip.m_128454_("Stand"));
        if (level == null || !SectLabor.loadedHalo(level, pos, 1)) return;
        List<ItemStack> cargo = loadStacks(trip.m_128437_("Cargo", 10));
        while (!cargo.isEmpty()) {
            ItemEntity drop = new ItemEntity(level, pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, cargo.get(0));
            if (!level.m_7967_(drop)) break;
            cargo.remove(0);
            trip.m_128365_("Cargo", saveStacks(cargo));
            changed();
        }
        if (cargo.isEmpty()) finish(server, trip, "lost");
    }

    /**
     * Ignores empty trips or trips without Member. Every result other than success, failure or
     * lost counts under Cancelled; for example "claim_lost" or "timeout" adds 1 to Cancelled and
     * sets Last to that result.
     */
    void finish(MinecraftServer server, CompoundTag trip, String result) {
        if (trip.m_128456_() || !trip.m_128403_("Member")) return;
        UUID member = trip.m_128342_("Member");
        String home = trip.m_128461_("Home");
        long now = server.m_129783_().m_46467_();
        CompoundTag event = new CompoundTag();
        for (String key : List.of("Id", "Name", "Tower", "Floor", "Departed", "Returned", "Delivered"))
            if (trip.m_128441_(key)) event.m_128365_(key, trip.m_128423_(key).m_6426_());
        event.m_128359_("Result", result);
        if (trip.m_128441_("Reward")) event.m_128365_("Items", trip.m_128423_("Reward").m_6426_());
        event.m_128356_("Finished", now);
        CompoundTag acct = account(home);
        ListTag history = acct.m_128437_("History", 10);
        // Newest events go first; the list is then trimmed from the end to HISTORY entries, and
        // Revision is bumped for each finished trip.
        history.add(0, event);
        while (history.size() > HISTORY) history.remove(history.size() - 1);
        acct.m_128365_("History", history);
        acct.m_128356_("Revision", acct.m_128454_("Revision") + 1L);
        CompoundTag receipt = child(child(root, "Receipts"), member.toString());
        String key = switch (result) {
            case "success" -> "Successes";
            case "failure" -> "Failures";
            case "lost" -> "Lost";
            default -> "Cancelled";
        };
        receipt.m_128356_(key, receipt.m_128454_(key) + 1L);
        receipt.m_128359_("Last", result);
        // Removing the trip leaves the lease as it was, so the live entity, which holds the
        // current lease, still passes admit.
        trips().m_128473_(member.toString());
        // Only departed trips with a real climb result are written to the sect's tower event log.
        if (trip.m_128441_("Departed") && (result.equals("success") || result.equals("failure")
                || result.equals("lost")))
            data.recordTowerEvent(home, now, "climb_" + result, trip.m_128461_("Name"),
                    data.memberRole(home, member), trip.m_128451_("Floor") > 0
                            ? String.valueOf(trip.m_128451_("Floor")) : "",
                    trip.m_128451_("Floor"));
        changed();
    }

    /**
     * Returns copies, newest first, so callers cannot change stored history.
     */
    public List<CompoundTag> history(String sect) {
        ArrayList<CompoundTag> out = new ArrayList<>();
        for (Tag tag : root.m_128469_("Sects").m_128469_(sect).m_128437_("History", 10))
            out.add(((CompoundTag) tag).m_6426_());
        return out;
    }

    public int activeForGameTest(String sect) {
        return active(sect);
    }

    public long rolledDayForGameTest(UUID member) {
        CompoundTag days = root.m_128469_("Days");
        // Long.MIN_VALUE marks a member that has never rolled.
        return days.m_128441_(member.toString()) ? days.m_128454_(member.toString()) : Long.MIN_VALUE;
    }

    public void returnNowForGameTest(UUID member, long now) {
        CompoundTag trip = trip(member);
        if (!trip.m_128456_()) {
            trip.m_128356_("ReturnAt", now);
            changed();
        }
    }

    public void setCreatedForGameTest(UUID member, long created) {
        CompoundTag trip = trip(member);
        if (!trip.m_128456_()) {
            trip.m_128356_("Created", created);
            changed();
        }
    }

    public void setRetryForGameTest(UUID member, long retry) {
        CompoundTag trip = trip(member);
        if (!trip.m_128456_()) {
            trip.m_128356_("RetryAt", retry);
            changed();
        }
    }

    /**
     * Wipes every trip, lease, receipt, day marker and history entry, so leases start again from
     * 0; the cursors are not reset.
     */
    public void clearForGameTest() {
        root = new CompoundTag();
        departTick = -1L;
        changed();
    }
}
