/*
 * Keeps the saved ledger of sect tower claims inside SectSavedData and drives the gates and guards
 * that belong to them. A gate end holding a sect's tower origin first waits as a Pending entry,
 * and the sect's oldest home and tower ends are then paired into a Claim with two sect-side and
 * two tower-side guard slots. Natural trial gates instead go from verifying to searching to a
 * reserved claim, which becomes paired when the tower end adopts it during refresh. Gate cores
 * call refresh, target, admits and verdict, while the server tick and the per-guard tick step the
 * same slot and withdrawal state. Every mutation calls changed() to mark the owning data dirty,
 * and guardIndex is derived from the slots and rebuilt by load.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem;
import com.teldavo.cultivation.cultivation.sect.SectGuardResponse274;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.realmgate.RealmGateContent;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateIndex;
import com.teldavo.cultivation.realmgate.RealmGateRegion;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.tower.DemonTowerPiece;
import com.teldavo.cultivation.worldgen.tower.DemonTowerStructure;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Sect tower claims: paired realm-gate ends (sect and tower), their guard slots, guards
 * withdrawing after a lost claim and natural trial gates searching for their tower.
 */
public final class TowerClaims274 {
    /**
     * Ticks a withdrawal channel stays open after a claim ends: 1200 ticks is one minute at 20
     * ticks per second. Guards still dispatching after DISPATCH_LIMIT are also vacated with this
     * delay.
     */
    public static final long WITHDRAW_TICKS = 1200L;
    /**
     * Delay before a slot emptied by death or loss of membership may be staffed again: 24000 ticks
     * is one full day.
     */
    public static final long REFILL_TICKS = 24000L;
    /**
     * Delay before staffing is tried again when the sect has no free member to assign.
     */
    public static final long RETRY_TICKS = 1200L;
    public static final long DISPATCH_LIMIT = 6000L;
    public static final long NOTICE_TICKS = 200L;
    /**
     * Guard presence radius in blocks. Callers compare squared distances against 24 * 24 = 576.
     */
    public static final double PRESENCE = 24.0;
    public static final String SECT = "sect";
    public static final String TOWER = "tower";
    public static final int STEPS_PER_SECOND = 8;
    public static final int STATUS_WAITING = 15;
    public static final int STATUS_TOWER_OWNED = 16;
    public static final int STATUS_LOCATION = 17;
    public static final int STATUS_RESERVED = 19;
    public static final int STATUS_WITHDRAWAL = 20;
    public static final int STATUS_SECT_GONE = 21;

    /**
     * Resolved tower: key is key(dim, locator), core is the tower's gate core, and roster is the
     * structure's roster tag.
     */
    public record TowerRef(String key, String dim, BlockPos locator, BlockPos core, ListTag roster) {}

    public enum Verdict { DEFAULT, ALLOW, MEMBER_REFUSED, GUARDED }

    /**
     * One gate end waiting for its counterpart. seq is a global counter, so a lower seq means an
     * older end, and pair relies on that order.
     */
    static final class Pending {
        long seq;
        String sect = "";
        boolean tower;
        RealmGateIndex.Address gate;
        String towerKey = "";
        long placed;
    }

    /**
     * One guard position of a claim. state moves through "", "post", "to_gate", "crossing" and
     * "arrived". readyAt is the game time before which staff leaves the slot empty. post is the
     * cached standing position, recomputed when it is null.
     */
    static final class Slot {
        final String side;
        final int index;
        @Nullable UUID uuid;
        String state = "";
        long since;
        long readyAt;
        @Nullable BlockPos post;

        Slot(String side, int index) {
            this.side = side;
            this.index = index;
        }
    }

    /**
     * A paired or reserved claim, keyed by the tower key. slots 0 and 1 are the sect side and 2
     * and 3 the tower side, and each slot's index selects which of the two posts it uses.
     */
    public static final class Claim {
        String key = "";
        String sect = "";
        String towerDim = "";
        String state = "paired";
        BlockPos locator = BlockPos.f_121853_;
        BlockPos towerCore = BlockPos.f_121853_;
        @Nullable RealmGateIndex.Address sectGate;
        @Nullable RealmGateIndex.Address towerGate;
        boolean natural;
        boolean shortLogged;
        boolean towerSeeded;
        boolean towerGuardsSpawned;
        /** Whether the sect end holds the sect's origin item; saves without the field load
         * as seeded. */
        boolean sectSeeded;
        long started;
        /** Natural tower guard spawn attempts, capped at 8. */
        int spawnAttempts;
        ListTag roster = new ListTag();
        final Slot[] slots = {
            new Slot(SECT, 0), new Slot(SECT, 1), new Slot(TOWER, 0), new Slot(TOWER, 1)
        };

        public String key() { return key; }
        public String sect() { return sect; }
        public String state() { return state; }
        @Nullable public RealmGateIndex.Address sectGate() { return sectGate; }
        @Nullable public RealmGateIndex.Address towerGate() { return towerGate; }
        public BlockPos locator() { return locator; }
        /**
         * Returns a copy, so callers cannot change the stored roster.
         */
        public ListTag roster() { return roster.m_6426_(); }
        public boolean natural() { return natural; }
    }

    /**
     * A guard released from a lost claim. It stays in "withdraw" while the channel from the tower
     * gate to the sect gate is open (until), then walks home in state "home".
     */
    static final class Returning {
        UUID uuid;
        String sect = "";
        String state = "withdraw";
        long until;
        @Nullable RealmGateIndex.Address from;
        @Nullable RealmGateIndex.Address to;
    }

    /**
     * A natural trial gate's request for a tower. state is one of verifying, searching, none,
     * reserved, blocked, broken or failed. excluded holds tower keys the search must skip.
     */
    static final class Natural {
        String sect = "";
        RealmGateIndex.Address gate;
        String state = "searching";
        int attempts;
        long requested;
        final List<String> excluded = new ArrayList<>();
        @Nullable Direction.Axis axis;
    }

    final SectSavedData data;
    private final List<Pending> pending = new ArrayList<>();
    private final Map<String, Claim> claims = new LinkedHashMap<>();
    private final Map<UUID, Returning> returning = new LinkedHashMap<>();
    private final Map<UUID, Natural> natural = new LinkedHashMap<>();
    /**
     * Guard UUID to claim key, derived from the slots of all claims. It is kept in step with every
     * slot assignment and vacancy, and reindex rebuilds it from scratch after load.
     */
    private final Map<UUID, String> guardIndex = new HashMap<>();
    /**
     * Per-player game time before which no further gate notice is shown. It is not saved and is
     * emptied by stop.
     */
    private final Map<UUID, Long> notices = new HashMap<>();
    private long seq;
    /**
     * Round-robin position into the claim keys. tick advances it by one for each claim it steps.
     */
    private int cursor;
    /** Generated sects that predate the trial gate epoch; null until stamped. */
    @Nullable private Set<String> trialGateLegacy;
    /** Natural gate frames that failed verification. */
    private int brokenGateWarnings;

    public TowerClaims274(SectSavedData data) {
        this.data = data;
    }

    /**
     * Rebuilds all state from the saved tag. The notice throttle is left untouched, and guardIndex
     * is not stored but recomputed at the end.
     */
    public void load(CompoundTag tag) {
        pending.clear();
        claims.clear();
        returning.clear();
        natural.clear();
        guardIndex.clear();
        seq = tag.m_128454_("Seq");
        for (Tag entry : tag.m_128437_("Pending", 10)) {
            CompoundTag row = (CompoundTag) entry;
            Pending p = new Pending();
            p.seq = row.m_128454_("Seq");
            p.sect = row.m_128461_("Sect");
            p.tower = row.m_128471_("Tower");
            p.gate = RealmGateIndex.Address.read(row.m_128469_("Gate"));
            p.towerKey = row.m_128461_("TowerKey");
            p.placed = row.m_128454_("Placed");
            // Rows without a readable gate or without a sect are dropped, so every kept pending
            // entry has a non-null gate, which save relies on.
            if (p.gate != null && !p.sect.isEmpty()) pending.add(p);
        }
        for (Tag entry : tag.m_128437_("Claims", 10)) {
            CompoundTag row = (CompoundTag) entry;
            Claim c = new Claim();
            c.key = row.m_128461_("Key");
            c.sect = row.m_128461_("Sect");
            c.towerDim = row.m_128461_("TowerDim");
            // An empty or absent state loads as "paired".
            c.state = row.m_128461_("State").isEmpty() ? "paired" : row.m_128461_("State");
            c.locator = BlockPos.m_122022_(row.m_128454_("Locator"));
            c.towerCore = BlockPos.m_122022_(row.m_128454_("TowerCore"));
            c.sectGate = RealmGateIndex.Address.read(row.m_128469_("SectGate"));
            c.towerGate = RealmGateIndex.Address.read(row.m_128469_("TowerGate"));
            c.natural = row.m_128471_("Natural");
            c.shortLogged = row.m_128471_("Short");
            c.towerSeeded = row.m_128471_("TowerSeeded");
            c.towerGuardsSpawned = row.m_128471_("TowerGuardsSpawned");
            // An absent SectSeeded field counts as seeded, so claims without the field are not
            // reseeded.
            c.sectSeeded = row.m_128441_("SectSeeded") ? row.m_128471_("SectSeeded") : true;
            c.started = row.m_128454_("Started");
            c.spawnAttempts = row.m_128451_("SpawnAttempts");
            c.roster = row.m_128437_("Roster", 10).m_6426_();
            ListTag slots = row.m_128437_("Slots", 10);
            // Only the first four saved slots are read. Missing rows leave the remaining slots
            // empty with readyAt 0, so they can be staffed at once.
            for (int i = 0; i < Math.min(4, slots.size()); i++) {
                CompoundTag s = slots.m_128728_(i);
                Slot slot = c.slots[i];
                slot.uuid = s.m_128403_("Uuid") ? s.m_128342_("Uuid") : null;
                slot.state = s.m_128461_("State");
                slot.since = s.m_128454_("Since");
                slot.readyAt = s.m_128454_("ReadyAt");
                slot.post = s.m_128441_("Post") ? BlockPos.m_122022_(s.m_128454_("Post")) : null;
            }
            // A claim needs a key, a sect and a sect gate to be kept. A later row with the same
            // key replaces an earlier one.
            if (!c.key.isEmpty() && !c.sect.isEmpty() && c.sectGate != null) claims.put(c.key, c);
        }
        for (Tag entry : tag.m_128437_("Returning", 10)) {
            CompoundTag row = (CompoundTag) entry;
            if (!row.m_128403_("Uuid")) continue;
            Returning r = new Returning();
            r.uuid = row.m_128342_("Uuid");
            r.sect = row.m_128461_("Sect");
            r.state = row.m_128461_("State");
            r.until = row.m_128454_("Until");
            r.from = RealmGateIndex.Address.read(row.m_128469_("From"));
            r.to = RealmGateIndex.Address.read(row.m_128469_("To"));
            returning.put(r.uuid, r);
        }
        for (Tag entry : tag.m_128437_("Natural", 10)) {
            CompoundTag row = (CompoundTag) entry;
            Natural r = new Natural();
            r.sect = row.m_128461_("Sect");
            r.gate = RealmGateIndex.Address.read(row.m_128469_("Gate"));
            r.state = row.m_128461_("State");
            r.attempts = row.m_128451_("Attempts");
            r.requested = row.m_128454_("Requested");
            // The axis is saved as an ordinal. A missing or out-of-range value becomes null, and
            // verifyNatural then takes the axis from the core's facing.
            int axis = row.m_128441_("Axis") ? row.m_128451_("Axis") : -1;
            r.axis = (axis >= 0 && axis < Direction.Axis.values().length)
                ? Direction.Axis.values()[axis] : null;
            for (Tag element : row.m_128437_("Excluded", 8)) {
                r.excluded.add(element.m_7916_());
            }
            // Natural requests are keyed by their gate's UUID, and a row whose gate cannot be read
            // is dropped.
            if (r.gate != null) natural.put(r.gate.gate(), r);
        }
        trialGateLegacy = null;
        // The legacy set is kept only when the epoch flag was saved. Otherwise it stays null, so
        // the next trialGateLegacy call stamps it.
        if (tag.m_128471_("TrialGateEpoch274")) {
            trialGateLegacy = new LinkedHashSet<>();
            for (Tag element : tag.m_128437_("TrialGateLegacy274", 8)) {
                trialGateLegacy.add(element.m_7916_());
            }
        }
        // guardIndex must be rebuilt after the claims are loaded, or owns, guardOf and tick would
        // not find any guard.
        reindex();
    }

    /** Freezes the trial-gate epoch: the first call stamps the given existing generated sects
     * and persists them. */
    public Set<String> trialGateLegacy(Set<String> existing) {
        // Only the first call ever records its argument. Later calls ignore it and return the
        // stored set, so the epoch is frozen once stamped.
        if (trialGateLegacy == null) {
            trialGateLegacy = new LinkedHashSet<>(existing);
            changed();
            TeldavoCultivationMod.LOGGER.info(
                "[TOWER-CLAIM274] trial gate epoch: {} existing generated sects keep their layout",
                existing.size());
        }
        // Returns an unmodifiable copy, so the stored set cannot be changed through the result.
        return Set.copyOf(trialGateLegacy);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Schema", 1);
        tag.m_128356_("Seq", seq);
        ListTag list = new ListTag();
        for (Pending p : pending) {
            CompoundTag row = new CompoundTag();
            row.m_128356_("Seq", p.seq);
            row.m_128359_("Sect", p.sect);
            row.m_128379_("Tower", p.tower);
            // p.gate is non-null here, because load filters out rows without a gate and
            // registerPending always sets it.
            row.m_128365_("Gate", p.gate.save());
            row.m_128359_("TowerKey", p.towerKey);
            row.m_128356_("Placed", p.placed);
            list.add(row);
        }
        tag.m_128365_("Pending", list);
        list = new ListTag();
        for (Claim c : claims.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Key", c.key);
            row.m_128359_("Sect", c.sect);
            row.m_128359_("TowerDim", c.towerDim);
            row.m_128359_("State", c.state);
            row.m_128356_("Locator", c.locator.m_121878_());
            row.m_128356_("TowerCore", c.towerCore.m_121878_());
            if (c.sectGate != null) row.m_128365_("SectGate", c.sectGate.save());
            if (c.towerGate != null) row.m_128365_("TowerGate", c.towerGate.save());
            row.m_128379_("Natural", c.natural);
            row.m_128379_("Short", c.shortLogged);
            row.m_128379_("TowerSeeded", c.towerSeeded);
            row.m_128379_("TowerGuardsSpawned", c.towerGuardsSpawned);
            row.m_128379_("SectSeeded", c.sectSeeded);
            row.m_128356_("Started", c.started);
            row.m_128405_("SpawnAttempts", c.spawnAttempts);
            row.m_128365_("Roster", c.roster.m_6426_());
            ListTag slots = new ListTag();
            // Slots are written in array order with their side and index. load reads them back by
            // position, not by these fields.
            for (Slot s : c.slots) {
                CompoundTag sr = new CompoundTag();
                sr.m_128359_("Side", s.side);
                sr.m_128405_("Index", s.index);
                if (s.uuid != null) sr.m_128362_("Uuid", s.uuid);
                sr.m_128359_("State", s.state);
                sr.m_128356_("Since", s.since);
                sr.m_128356_("ReadyAt", s.readyAt);
                if (s.post != null) sr.m_128356_("Post", s.post.m_121878_());
                slots.add(sr);
            }
            row.m_128365_("Slots", slots);
            list.add(row);
        }
        tag.m_128365_("Claims", list);
        list = new ListTag();
        for (Returning r : returning.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Uuid", r.uuid);
            row.m_128359_("Sect", r.sect);
            row.m_128359_("State", r.state);
            row.m_128356_("Until", r.until);
            if (r.from != null) row.m_128365_("From", r.from.save());
            if (r.to != null) row.m_128365_("To", r.to.save());
            list.add(row);
        }
        tag.m_128365_("Returning", list);
        list = new ListTag();
        for (Natural r : natural.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Sect", r.sect);
            row.m_128365_("Gate", r.gate.save());
            row.m_128359_("State", r.state);
            row.m_128405_("Attempts", r.attempts);
            row.m_128356_("Requested", r.requested);
            if (r.axis != null) row.m_128405_("Axis", r.axis.ordinal());
            ListTag ex = new ListTag();
            for (String k : r.excluded) ex.add(StringTag.m_129297_(k));
            row.m_128365_("Excluded", ex);
            list.add(row);
        }
        tag.m_128365_("Natural", list);
        if (trialGateLegacy != null) {
            tag.m_128379_("TrialGateEpoch274", true);
            ListTag legacy = new ListTag();
            for (String id : trialGateLegacy) legacy.add(StringTag.m_129297_(id));
            tag.m_128365_("TrialGateLegacy274", legacy);
        }
        return tag;
    }

    private void changed() {
        data.m_77762_();
    }

    private void reindex() {
        guardIndex.clear();
        for (Claim c : claims.values()) {
            for (Slot s : c.slots) if (s.uuid != null) guardIndex.put(s.uuid, c.key);
        }
    }

    /**
     * Builds a tower key from the dimension id and the packed locator, for example
     * "minecraft:overworld|" followed by the locator as a long. pair reads the locator back from
     * the text after the last '|'.
     */
    public static String key(String dim, BlockPos locator) {
        return dim + "|" + locator.m_121878_();
    }

    // ---- queries -------------------------------------------------------------------------------

    public Collection<Claim> claims() {
        // Snapshot of all claims, paired and reserved, that stays stable while the ledger changes.
        return java.util.List.copyOf(claims.values());
    }

    @Nullable public Claim claim(String key) {
        return claims.get(key);
    }

    public List<Claim> claimsOf(String sect) {
        List<Claim> out = new ArrayList<>();
        // Reserved claims are left out. Only paired claims count as a sect's claims here.
        for (Claim c : claims.values()) if (c.sect.equals(sect) && c.state.equals("paired")) out.add(c);
        return out;
    }

    /** True while the tower ledger keeps a deployed or withdrawing member. */
    public boolean owns(UUID member) {
        // A member counts as owned both while it sits in a slot and while it withdraws, and a null
        // member is never owned.
        return member != null && (guardIndex.containsKey(member) || returning.containsKey(member));
    }

    public boolean withdrawing(UUID member) {
        return member != null && returning.containsKey(member);
    }

    // GameTest only.
    public void markGuardForGameTest(UUID member, String claimKey) {
        // Each GameTest hook throws outside a GameTest server, so these writes cannot reach normal
        // play.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest only");
        }
        guardIndex.put(member, claimKey);
        changed();
    }

    public void markWithdrawingForGameTest(java.util.UUID member, String sect, long until) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest only");
        }
        Returning r = new Returning();
        r.uuid = member;
        r.sect = sect;
        r.until = until;
        returning.put(member, r);
        changed();
    }

    public void clearMemberForGameTest(java.util.UUID member) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest only");
        }
        guardIndex.remove(member);
        returning.remove(member);
        changed();
    }

    public boolean guardOf(UUID member, String sect) {
        // True only when the member's indexed claim still exists and belongs to the given sect. A
        // guardIndex entry whose claim is gone yields false.
        String key = member == null ? null : guardIndex.get(member);
        Claim c = key == null ? null : claims.get(key);
        return c != null && c.sect.equals(sect);
    }

    @Nullable public String guardSide(UUID member) {
        String key = guardIndex.get(member);
        Claim c = key == null ? null : claims.get(key);
        if (c == null) return null;
        for (Slot s : c.slots) if (member.equals(s.uuid)) return s.side;
        return null;
    }

    /**
     * A slot state takes precedence over a withdrawal state. When the member is in neither, the
     * result is null.
     */
    @Nullable public String guardState(UUID member) {
        String key = guardIndex.get(member);
        Claim c = key == null ? null : claims.get(key);
        if (c != null) {
            for (Slot s : c.slots) if (member.equals(s.uuid)) return s.state;
        }
        Returning r = returning.get(member);
        return r == null ? null : r.state;
    }

    public List<UUID> guards(String key, String side) {
        Claim c = claims.get(key);
        List<UUID> out = new ArrayList<>();
        if (c == null) return out;
        for (Slot s : c.slots) {
            if (s.side.equals(side) && s.uuid != null) out.add(s.uuid);
        }
        return out;
    }

    public long slotReadyAtForGameTest(String key, int slot) {
        Claim c = claims.get(key);
        // Returns -1 when the claim is unknown. The slot argument is used as a direct array index
        // from 0 to 3.
        return c == null ? -1L : c.slots[slot].readyAt;
    }

    public void setSlotReadyForGameTest(String key, int slot, long at) {
        Claim c = claims.get(key);
        if (c != null) {
            c.slots[slot].readyAt = at;
            changed();
        }
    }

    public void setReturnUntilForGameTest(UUID member, long until) {
        Returning r = returning.get(member);
        if (r != null) {
            r.until = until;
            changed();
        }
    }

    public boolean pendingForGameTest(UUID gate) {
        return pendingByGate(gate) != null;
    }

    public int pendingCountForGameTest() {
        return pending.size();
    }

    @Nullable public String naturalStateForGameTest(UUID gate) {
        Natural r = natural.get(gate);
        return r == null ? null : r.state;
    }

    public int brokenGateWarningsForGameTest() {
        return brokenGateWarnings;
    }

    /**
     * Linear scan over all claims that matches either end's gate UUID. A reserved claim matches
     * only on its sect gate, because its tower gate is still null.
     */
    @Nullable public Claim claimByGate(UUID gate) {
        if (gate == null) return null;
        for (Claim c : claims.values()) {
            if ((c.sectGate != null && gate.equals(c.sectGate.gate()))
                || (c.towerGate != null && gate.equals(c.towerGate.gate()))) {
                return c;
            }
        }
        return null;
    }

    @Nullable private Pending pendingByGate(UUID gate) {
        // The first waiting entry for this gate. registerPending never adds a second one for the
        // same gate.
        for (Pending p : pending) if (p.gate.gate().equals(gate)) return p;
        return null;
    }

    @Nullable private Pending pendingTower(String towerKey) {
        for (Pending p : pending) if (p.tower && p.towerKey.equals(towerKey)) return p;
        return null;
    }

    @Nullable private Slot slotOf(Claim c, UUID u) {
        if (c == null || u == null) return null;
        for (Slot s : c.slots) if (u.equals(s.uuid)) return s;
        return null;
    }

    /**
     * Finds the active channel that departs from this gate. It must be in state "withdraw" and the
     * current time must be strictly before until, so the channel closes exactly at until.
     */
    @Nullable private Returning channelFrom(UUID gate, long now) {
        for (Returning r : returning.values()) {
            if (r.state.equals("withdraw") && r.from != null && r.from.gate().equals(gate)
                && now < r.until) {
                return r;
            }
        }
        return null;
    }

    @Nullable private Returning channelTo(UUID gate, long now) {
        for (Returning r : returning.values()) {
            if (r.state.equals("withdraw") && r.to != null && r.to.gate().equals(gate)
                && now < r.until) {
                return r;
            }
        }
        return null;
    }

    /** True while the gate is the departure end of an active withdrawal channel. */
    public boolean channelGate(RealmGateCore gate) {
        // Without a level or server, or with no withdrawals at all, no channel can exist.
        var server = gate.m_58904_() == null ? null : gate.m_58904_().m_7654_();
        if (server == null || returning.isEmpty()) return false;
        return channelFrom(gate.identity, server.m_129783_().m_46467_()) != null;
    }

    // ---- tower reference -----------------------------------------------------------------------

    private static final Map<String, TowerRef> TEST_TOWERS = new HashMap<>();
    // Half span of the trial gate frame row checked for residency.
    static final int TRIAL_FRAME_HALF_SPAN = 4;

    /** Test hook: registers a tower without a generated structure. */
    public static void registerTestTowerForGameTest(ServerLevel level, BlockPos core,
        BlockPos locator, ListTag roster) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest only");
        }
        String dim = level.m_46472_().m_135782_().toString();
        TEST_TOWERS.put(dim + "|" + core.m_121878_(),
            new TowerRef(key(dim, locator), dim, locator, core, roster.m_6426_()));
    }

    public static void clearTestTowersForGameTest() {
        TEST_TOWERS.clear();
    }

    /**
     * Looks up the single DemonTowerStructure.ID entry in the structure registry. The result is
     * null if that id is not registered.
     */
    @Nullable static Structure towerStructure(ServerLevel level) {
        return level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(DemonTowerStructure.ID);
    }

    /** The registered claimable tower structures. */
    static List<Structure> towerStructures(ServerLevel level) {
        // Ids in CLAIMABLE_IDS that are absent from the registry are skipped rather than failing.
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        List<Structure> out = new ArrayList<>(DemonTowerStructure.CLAIMABLE_IDS.size());
        for (ResourceLocation id : DemonTowerStructure.CLAIMABLE_IDS) {
            Structure s = registry.m_7745_(id);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** Towers within the chunk's structure starts, located by the sealed core's position. */
    @Nullable public static TowerRef towerOf(ServerLevel level, BlockPos core) {
        // Registered test towers win over the world's structures.
        String dim = level.m_46472_().m_135782_().toString();
        TowerRef test = TEST_TOWERS.get(dim + "|" + core.m_121878_());
        if (test != null) return test;
        // Gets the already loaded chunk holding the core (block coordinates shifted right by 4).
        // An unloaded chunk yields null instead of loading it.
        LevelChunk chunk = level.m_7726_().m_7131_(core.m_123341_() >> 4, core.m_123343_() >> 4);
        if (chunk == null) return null;
        for (Structure structure : towerStructures(level)) {
            // Follows each structure reference in the core's chunk to the chunk holding the
            // structure start, then matches a sealed tower piece whose realm gate position equals
            // this core.
            LongIterator iterator = chunk.m_213649_(structure).iterator();
            while (iterator.hasNext()) {
                long packed = iterator.next();
                ChunkPos chunkPos = new ChunkPos(packed);
                LevelChunk origin = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
                if (origin == null) continue;
                StructureStart start = origin.m_213652_(structure);
                if (start == null || !start.m_73603_()) continue;
                for (StructurePiece piece : start.m_73602_()) {
                    if (!(piece instanceof DemonTowerPiece tower)) continue;
                    if (tower.sealed() && core.equals(tower.realmGate())) {
                        return new TowerRef(key(dim, tower.locator()), dim, tower.locator(), core,
                            tower.rosterTag());
                    }
                }
            }
        }
        return null;
    }

    /** Scans the chunk starts for a tower at this locator: empty = the structure is gone,
     * null = the chunk is not loaded. */
    @Nullable static Optional<TowerRef> towerAt(ServerLevel level, BlockPos locator) {
        String dim = level.m_46472_().m_135782_().toString();
        for (TowerRef t : TEST_TOWERS.values()) {
            if (t.dim().equals(dim) && t.locator().equals(locator)) return Optional.of(t);
        }
        LevelChunk chunk = level.m_7726_().m_7131_(locator.m_123341_() >> 4, locator.m_123343_() >> 4);
        if (chunk == null) return null; // unloaded: not a vacancy, just too far away
        for (Structure structure : towerStructures(level)) {
            StructureStart start = chunk.m_213652_(structure);
            if (start == null || !start.m_73603_()) continue;
            for (StructurePiece piece : start.m_73602_()) {
                if (!(piece instanceof DemonTowerPiece tower)) continue;
                if (tower.sealed() && tower.locator().equals(locator)) {
                    return Optional.of(new TowerRef(key(dim, locator), dim, locator,
                        tower.realmGate(), tower.rosterTag()));
                }
            }
        }
        return Optional.empty();
    }

    // ---- gate refresh and admission ------------------------------------------------------------

    /** True when a claim or a waiting tower end already holds the tower. */
    public boolean towerOwned(String towerKey) {
        // Both a claim and a waiting tower end count as ownership, so a key held only by a pending
        // tower end still blocks other sects and the natural search.
        return claims.containsKey(towerKey) || pendingTower(towerKey) != null;
    }

    /** Recomputes the core's active flag and status. */
    public void refresh(RealmGateCore gate, boolean shapeValid) {
        // Checks run in a fixed order: no tower origin, no sect link, sect gone, disabled,
        // ownership conflicts, registration and pairing, frame shape, then the claim state. Each
        // branch sets both active and status and returns.
        ServerLevel level = (ServerLevel) gate.m_58904_();
        long now = level.m_7654_().m_129783_().m_46467_();
        ItemStack stack = gate.inventory.m_8020_(0);
        boolean towerBlock = TowerClaimGates.isTowerOrigin(stack);
        // A core without a tower origin can only be the departure end of a withdrawal channel, and
        // only with a valid shape.
        if (!towerBlock) {
            Returning ch = channelFrom(gate.identity, now);
            gate.active = ch != null && shapeValid;
            gate.status = gate.active ? STATUS_WITHDRAWAL : 0;
            return;
        }
        String sect = SectWorldOriginItem.sect(stack);
        if (sect.isEmpty()) {
            // A tower origin with no sect drops any waiting end or claim on this gate.
            dropEndpoint(gate, level, "unlinked");
            gate.active = false;
            gate.status = 9;
            return;
        }
        if (data.sectDimension(sect) == null) {
            dropEndpoint(gate, level, "sect_gone");
            gate.active = false;
            gate.status = STATUS_SECT_GONE;
            return;
        }
        if (!gate.enabled) {
            // a disabled gate keeps its claim, it just stays inactive
            gate.active = false;
            gate.status = 0;
            return;
        }
        // A claim held by another sect is ended before this gate is treated as a new end for the
        // current sect.
        Claim c = claimByGate(gate.identity);
        if (c != null && !c.sect.equals(sect)) {
            end(c, level, "origin_changed", null, null);
            c = null;
        }
        Pending known = c == null ? pendingByGate(gate.identity) : null;
        if (known != null && !known.sect.equals(sect)) {
            removePending(known);
            known = null;
        }
        // A new end is registered only when the frame shape is valid. Known ends skip this check
        // here and meet the shape check further down.
        if (c == null && known == null && !shapeValid) {
            gate.active = false;
            gate.status = 1;
            return;
        }
        if (c == null && known == null) {
            // A gate that sits at a sealed tower becomes a tower end. Any other gate must be
            // inside the sect's protected range to become the home end.
            TowerRef tower = towerOf(level, gate.m_58899_());
            if (tower != null) {
                Claim existing = claims.get(tower.key());
                Pending other = pendingTower(tower.key());
                if ((existing != null && !existing.sect.equals(sect))
                    || (other != null && !other.sect.equals(sect))) {
                    gate.active = false;
                    gate.status = STATUS_TOWER_OWNED;
                    return;
                }
                // This adoption is also how a natural reserved claim becomes paired: its tower
                // gate is still null, so the seeded tower core reaches this branch and fills in
                // the tower end.
                if (existing != null) {
                    // the tower is already claimed by this sect: adopt this gate as its tower end
                    existing.towerGate = gate.address();
                    existing.towerCore = gate.m_58899_();
                    existing.state = "paired";
                    existing.towerDim = tower.dim();
                    existing.roster = tower.roster().m_6426_();
                    changed();
                    c = existing;
                    TeldavoCultivationMod.LOGGER.info("[TOWER-CLAIM274] tower end adopted sect={} tower={}",
                        sect, existing.key);
                } else {
                    // After registering, pair may at once match this end with an older waiting end
                    // of the same sect, so the claim is looked up again.
                    registerPending(gate, level, sect, true, tower, now);
                    pair(level.m_7654_(), sect, now);
                    c = claimByGate(gate.identity);
                }
            } else {
                if (!data.insideProtectedRange(level, sect, gate.m_58899_())) {
                    gate.active = false;
                    gate.status = STATUS_LOCATION;
                    return;
                }
                registerPending(gate, level, sect, false, null, now);
                pair(level.m_7654_(), sect, now);
                c = claimByGate(gate.identity);
            }
        }
        if (!shapeValid) {
            gate.active = false;
            gate.status = 1;
            return;
        }
        // A waiting end with no claim shows the arrival side of a withdrawal channel as active,
        // and otherwise reports STATUS_WAITING.
        if (c == null) {
            Returning ch = channelTo(gate.identity, now);
            gate.active = ch != null;
            gate.status = gate.active ? STATUS_WITHDRAWAL : STATUS_WAITING;
            return;
        }
        if (c.state.equals("reserved")) {
            gate.active = true;
            gate.status = STATUS_RESERVED;
            return;
        }
        gate.active = true;
        gate.status = 3;
    }

    @Nullable public RealmGateIndex.Address target(RealmGateCore gate) {
        MinecraftServer server = gate.m_58904_().m_7654_();
        long now = server.m_129783_().m_46467_();
        Claim c = claimByGate(gate.identity);
        // A paired claim always sends travellers to the opposite end. A reserved claim falls
        // through, so only withdrawal channels can target it.
        if (c != null && c.state.equals("paired") && c.towerGate != null && c.sectGate != null) {
            return gate.identity.equals(c.sectGate.gate()) ? c.towerGate : c.sectGate;
        }
        Returning ch = channelFrom(gate.identity, now);
        // A departure channel is checked before an arrival channel, so a gate that is both returns
        // the departure channel's target.
        if (ch != null) return ch.to;
        ch = channelTo(gate.identity, now);
        return ch == null ? null : ch.from;
    }

    public boolean admits(RealmGateCore gate, LivingEntity e) {
        MinecraftServer server = gate.m_58904_().m_7654_();
        long now = server.m_129783_().m_46467_();
        Claim c = claimByGate(gate.identity);
        if (c != null && c.state.equals("paired") && c.sectGate != null && c.towerGate != null) {
            boolean fromSect = gate.identity.equals(c.sectGate.gate());
            if (e instanceof ServerPlayer p) {
                // Any sect role other than NONE admits a player through a paired claim. Outsiders
                // get a throttled notice.
                if (data.memberRole(c.sect, p.m_20148_()) != SectRole.NONE) return true;
                notice(p, now, Component.m_237115_("sect.tower274.gate.members_only"));
                return false;
            }
            if (e instanceof WanderingCultivatorEntity guard && c.sect.equals(guard.getSectId())) {
                Slot s = slotOf(c, guard.m_20148_());
                // only tower-side guards cross, from the sect end and only while crossing
                return s != null && s.side.equals(TOWER) && fromSect && s.state.equals("crossing");
            }
            return false;
        }
        if (e instanceof ServerPlayer p && c != null && c.state.equals("reserved")) {
            // a reserved claim lets nobody through: members may ask for preparation
            if (data.memberRole(c.sect, p.m_20148_()) == SectRole.NONE) {
                notice(p, now, Component.m_237115_("sect.tower274.gate.members_only"));
            } else if (TowerGatePreparation.request(gate, p, c)) {
                notice(p, now, Component.m_237115_("realm_gate.teldavo_cultivation.preparing"));
            } else {
                notice(p, now, Component.m_237115_("sect.tower274.gate.not_ready"));
            }
            return false;
        }
        // an active withdrawal channel admits only its own withdrawing guards
        Returning ch = channelFrom(gate.identity, now);
        if (ch != null) {
            // While the gate is a channel's departure end, only entities withdrawing through this
            // very gate pass. Players included, everyone else is refused.
            Returning r = returning.get(e.m_20148_());
            return r != null && r.state.equals("withdraw") && r.from != null
                && r.from.gate().equals(gate.identity);
        }
        // Gates with a claim tell a refused player the gate is not ready. Gates without a claim
        // refuse silently.
        if (e instanceof ServerPlayer p && c != null) {
            notice(p, now, Component.m_237115_("sect.tower274.gate.not_ready"));
        }
        return false;
    }

    private void notice(ServerPlayer p, long now, Component message) {
        Long next = notices.get(p.m_20148_());
        // Allows one notice per player every NOTICE_TICKS (200 ticks, ten seconds).
        if (next != null && next > now) return;
        // Once more than 2048 players are tracked, expired entries are pruned before the new one
        // is added.
        if (notices.size() > 2048) notices.entrySet().removeIf(e -> e.getValue() <= now);
        notices.put(p.m_20148_(), now + NOTICE_TICKS);
        p.m_5661_(message, true);
    }

    // ---- tower block acquisition ---------------------------------------------------------------

    public Verdict verdict(RealmGateCore gate, LivingEntity actor) {
        ItemStack stack = gate.inventory.m_8020_(0);
        // Cores without a tower origin, and a null actor, get the default handling.
        if (!TowerClaimGates.isTowerOrigin(stack) || actor == null) return Verdict.DEFAULT;
        Claim c = claimByGate(gate.identity);
        // a waiting end answers for its sect as well
        Pending p = c == null ? pendingByGate(gate.identity) : null;
        if (c == null && p == null) return Verdict.DEFAULT;
        String sect = c != null ? c.sect : p.sect;
        // Elders are let through, other members are refused, and outsiders are met by guards only
        // when one of this end's guards is present. A waiting end has no claim, so its outsiders
        // get the default.
        return switch (SectGuardResponse274.classify(data, sect, actor)) {
            case ELDER -> Verdict.ALLOW;
            case MEMBER -> Verdict.MEMBER_REFUSED;
            case OUTSIDER -> guardsPresent(gate, c) ? Verdict.GUARDED : Verdict.DEFAULT;
        };
    }

    /** Refuses an origin placed at a tower that another sect already holds. */
    @Nullable public Component placementRefusal(RealmGateCore gate, ItemStack stack) {
        if (!TowerClaimGates.isTowerOrigin(stack)) return null;
        String sect = SectWorldOriginItem.sect(stack);
        // An origin without a sect, or a core outside a server level, is never refused here.
        if (sect.isEmpty() || !(gate.m_58904_() instanceof ServerLevel level)) return null;
        TowerRef tower = towerOf(level, gate.m_58899_());
        if (tower == null) return null;
        Claim existing = claims.get(tower.key());
        Pending other = pendingTower(tower.key());
        // An existing claim decides the owner before a waiting tower end does.
        String owner = existing != null ? existing.sect : (other != null ? other.sect : null);
        if (owner != null && !owner.equals(sect)) {
            String name = data.sectNameOf(owner);
            return Component.m_237110_("sect.tower274.gate.tower_taken",
                name == null ? Component.m_237119_() : SectNameGenerator.display(name));
        }
        return null;
    }

    /**
     * The claim or waiting end gate whose core is at pos or whose region contains it.
     */
    @Nullable public RealmGateCore endpointGateAt(ServerLevel level, BlockPos pos) {
        // Gathers the ends of all claims and waiting entries, then returns the first resident
        // matching core whose position or inflated region contains pos.
        if (claims.isEmpty() && pending.isEmpty()) return null;
        ResourceKey<Level> dim = level.m_46472_();
        List<RealmGateIndex.Address> ends = new ArrayList<>();
        for (Claim c : claims.values()) {
            if (c.sectGate != null) ends.add(c.sectGate);
            if (c.towerGate != null) ends.add(c.towerGate);
        }
        for (Pending p : pending) ends.add(p.gate); // waiting ends carry their own origins too
        for (RealmGateIndex.Address a : ends) {
            // Skips ends in other dimensions and ends whose squared distance to pos is over 4096,
            // that is farther than 64 blocks.
            if (!a.world().equals(dim) || a.pos().m_123331_(pos) > 4096D) continue;
            // The block entity must still carry the recorded gate UUID. A replaced core at the
            // same spot does not count.
            if (ChunkResidency.residentBlockEntity(level, a.pos()) instanceof RealmGateCore gate
                && gate.identity.equals(a.gate())) {
                if (a.pos().equals(pos)) return gate;
                // The region bounds are grown by 1.01 so blocks right on the frame still match.
                // Containment is tested at the block's centre.
                if (gate.region != null
                    && gate.region.bounds(gate.m_58899_()).m_82400_(1.01D)
                        .m_82390_(net.minecraft.world.phys.Vec3.m_82512_(pos))) {
                    return gate;
                }
            }
        }
        return null;
    }

    /** Resident claim end gates within radius of center. */
    public List<RealmGateCore> endpointGatesNear(ServerLevel level, net.minecraft.world.phys.Vec3 center,
        double radius) {
        List<RealmGateCore> out = new ArrayList<>();
        // Only claim ends are considered here. Waiting ends are not.
        if (claims.isEmpty()) return out;
        for (Claim c : claims.values()) {
            for (RealmGateIndex.Address a : new RealmGateIndex.Address[] {c.sectGate, c.towerGate}) {
                if (a == null || !a.world().equals(level.m_46472_())) continue;
                // Compares squared distances, so radius is squared rather than taking a square
                // root.
                if (net.minecraft.world.phys.Vec3.m_82512_(a.pos()).m_82557_(center) > radius * radius) {
                    continue;
                }
                if (ChunkResidency.residentBlockEntity(level, a.pos()) instanceof RealmGateCore gate
                    && gate.identity.equals(a.gate())) {
                    out.add(gate);
                }
            }
        }
        return out;
    }

    // ---- guard response ------------------------------------------------------------------------

    /** True when the claim's guard of the matching side stands within presence range. */
    public boolean guardsPresent(RealmGateCore gate, @Nullable Claim c) {
        if (c == null || !(gate.m_58904_() instanceof ServerLevel level)) return false;
        // A gate that is not the claim's sect gate is treated as its tower end.
        String side = (c.sectGate != null && gate.identity.equals(c.sectGate.gate()))
            ? SECT : TOWER;
        return !presentGuards(level, c, side, gate.m_58899_()).isEmpty();
    }

    public boolean guardsPresentForGameTest(RealmGateCore gate) {
        return guardsPresent(gate, claimByGate(gate.identity));
    }

    /** Living guards of one side within presence range of the core. */
    List<WanderingCultivatorEntity> presentGuards(ServerLevel level, Claim c,
        String side, BlockPos core) {
        List<WanderingCultivatorEntity> out = new ArrayList<>();
        for (Slot s : c.slots) {
            if (!s.side.equals(side) || s.uuid == null) continue;
            // Only guards that are loaded in this level, alive and not in soul state count as
            // present.
            if (!(level.m_8791_(s.uuid) instanceof WanderingCultivatorEntity guard)
                || !guard.m_6084_() || guard.isNpcSoulState()) continue;
            if (guard.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(core)) <= PRESENCE * PRESENCE) {
                out.add(guard);
            }
        }
        return out;
    }

    /**
     * Raises the present guards (and, at the sect end, the sect's guards) against an outsider
     * and tells a player that the gate is guarded.
     */
    public void guardedRefusal(RealmGateCore gate, LivingEntity actor) {
        Claim c = claimByGate(gate.identity);
        if (c == null || !(gate.m_58904_() instanceof ServerLevel level)) return;
        String side = c.sectGate != null && gate.identity.equals(c.sectGate.gate())
            ? SECT : TOWER;
        // The ordered set keeps the present guards first and drops sect guards that are already
        // among them.
        LinkedHashSet<WanderingCultivatorEntity> responders = new LinkedHashSet<>(
            presentGuards(level, c, side, gate.m_58899_()));
        if (side.equals(SECT)) {
            responders.addAll(SectGuardResponse274.sectGuards(level, data, c.sect));
        }
        // SectGuardResponse274.outsider receives the sect, the actor and the gathered responders;
        // a player is also told in red who guards the gate.
        SectGuardResponse274.outsider(level, data, c.sect, actor, true, responders);
        if (actor instanceof ServerPlayer p) {
            String name = data.sectNameOf(c.sect);
            p.m_5661_(Component.m_237110_("sect.tower274.gate.guarded",
                name == null ? Component.m_237119_() : SectNameGenerator.display(name))
                .m_130940_(ChatFormatting.RED), false);
        }
    }

    // ---- locator lifecycle ---------------------------------------------------------------------

    /**
     * An endpoint core may have stopped holding its sect's tower origin: a waiting end is
     * dropped, a claim end ends the claim.
     */
    public void released(RealmGateCore gate, @Nullable ServerPlayer actor) {
        // A waiting end with an origin gone is simply dropped. A claim end ends the whole claim.
        if (!(gate.m_58904_() instanceof ServerLevel level)) return;
        Claim c = claimByGate(gate.identity);
        Pending p = c == null ? pendingByGate(gate.identity) : null;
        if (c == null && p == null) return;
        String sect = c != null ? c.sect : p.sect;
        // present is true when the core block entity still stands in place. It separates
        // "origin_taken" from "gate_removed".
        boolean present = !gate.m_58901_()
            && level.m_8055_(gate.m_58899_()).m_60713_(RealmGateContent.CORE.get());
        ItemStack s = gate.inventory.m_8020_(0);
        // The release is ignored while the core still holds a tower origin of the same sect.
        if (present && TowerClaimGates.isTowerOrigin(s) && sect.equals(SectWorldOriginItem.sect(s))) {
            return; // the origin is still in place
        }
        if (p != null) {
            removePending(p);
            return;
        }
        String side = c.sectGate != null && gate.identity.equals(c.sectGate.gate())
            ? SECT : TOWER;
        end(c, level, present ? "origin_taken" : "gate_removed", actor, side);
    }

    // ---- pending and pairing -------------------------------------------------------------------

    private void registerPending(RealmGateCore gate, ServerLevel level, String sect, boolean tower,
        @Nullable TowerRef ref, long now) {
        // A gate registers at most once while waiting, so a repeated refresh does not create
        // duplicates.
        if (pendingByGate(gate.identity) != null) return;
        Pending p = new Pending();
        // Pre-increments the shared counter, so the first entry gets seq 1 and later ones are
        // strictly larger.
        p.seq = ++seq;
        p.sect = sect;
        p.tower = tower;
        p.gate = gate.address();
        p.towerKey = ref == null ? "" : ref.key();
        p.placed = now;
        pending.add(p);
        changed();
        TeldavoCultivationMod.LOGGER.info(
            "[TOWER-CLAIM274] waiting {} end sect={} seq={} gate={}",
            tower ? "tower" : "home", sect, p.seq, gate.m_58899_().m_123344_());
    }

    private void removePending(Pending p) {
        pending.remove(p);
        changed();
    }

    /**
     * Clears whatever this gate holds, a waiting entry and a claim, without an actor or side.
     */
    private void dropEndpoint(RealmGateCore gate, ServerLevel level, String reason) {
        Pending p = pendingByGate(gate.identity);
        if (p != null) removePending(p);
        Claim c = claimByGate(gate.identity);
        if (c != null) end(c, level, reason, null, null);
    }

    /** Pairs the sect's oldest waiting home and tower ends into claims. */
    private void pair(MinecraftServer server, String sect, long now) {
        // Repeats until the sect lacks a home or a tower end. For example, home seqs 3 and 5 with
        // one tower seq 4 pair 3 with 4 and leave 5 waiting.
        while (true) {
            Pending home = null;
            Pending tower = null;
            for (Pending p : pending) {
                if (!p.sect.equals(sect)) continue;
                if (p.tower) {
                    if (tower == null || p.seq < tower.seq) tower = p;
                } else if (home == null || p.seq < home.seq) {
                    home = p;
                }
            }
            if (home == null || tower == null) return;
            pending.remove(home);
            pending.remove(tower);
            Claim c = new Claim();
            // The claim key is the tower end's key, which registerPending filled from the TowerRef
            // for tower ends.
            c.key = tower.towerKey;
            c.sect = sect;
            c.sectGate = home.gate;
            c.towerGate = tower.gate;
            c.towerDim = tower.gate.world().m_135782_().toString();
            c.towerCore = tower.gate.pos();
            c.started = now;
            ServerLevel towerLevel = server.m_129880_(tower.gate.world());
            TowerRef ref = towerLevel == null ? null : towerOf(towerLevel, tower.gate.pos());
            if (ref != null) {
                c.locator = ref.locator();
                c.roster = ref.roster().m_6426_();
            } else {
                // When the tower cannot be resolved, the locator is parsed back from the key's
                // packed suffix and the roster stays empty.
                c.locator = BlockPos.m_122022_(Long.parseLong(c.key.substring(c.key.lastIndexOf('|') + 1)));
            }
            // All four slots are ready at once, so the next staff call may assign guards.
            for (Slot s : c.slots) s.readyAt = now;
            claims.put(c.key, c);
            changed();
            data.recordTowerEvent(sect, now,
                "claimed", "", SectRole.NONE, c.locator.m_123344_(), 0);
            TeldavoCultivationMod.LOGGER.info(
                "[TOWER-CLAIM274] paired sect={} tower={} home={} towerGate={} homeSeq={} " +
                    "towerSeq={}", sect, c.key, home.gate.pos().m_123344_(),
                tower.gate.pos().m_123344_(), home.seq, tower.seq);
            // Both cores are notified after the claim exists, so their own refresh sees the paired
            // claim.
            refreshGate(server, home.gate);
            refreshGate(server, tower.gate);
        }
    }

    private static void refreshGate(MinecraftServer server, @Nullable RealmGateIndex.Address a) {
        if (a == null) return;
        ServerLevel level = server.m_129880_(a.world());
        if (level == null) return;
        // Only a resident core that still carries the recorded gate UUID is notified. Unloaded or
        // replaced gates are skipped.
        if (ChunkResidency.residentBlockEntity(level, a.pos()) instanceof RealmGateCore g
            && g.identity.equals(a.gate())) {
            g.changed();
        }
    }

    // ---- end / death / return ------------------------------------------------------------------

    /** Ends a claim: tower-side guards at their post withdraw through the gate, the others
     * stop where they are. */
    void end(Claim c, ServerLevel level, String reason, @Nullable ServerPlayer actor,
        @Nullable String side) {
        // Removing first makes a repeated end of the same claim do nothing.
        if (claims.remove(c.key) == null) return;
        MinecraftServer server = level.m_7654_();
        long now = server.m_129783_().m_46467_();
        for (Slot s : c.slots) {
            if (s.uuid == null) continue;
            guardIndex.remove(s.uuid);
            // only guards already at the tower withdraw through the gate pair
            boolean atTower = s.side.equals(TOWER) && (s.state.equals("post")
                || s.state.equals("arrived"));
            if (atTower && c.towerGate != null && c.sectGate != null) {
                Returning r = new Returning();
                r.uuid = s.uuid;
                r.sect = c.sect;
                r.state = "withdraw";
                // The channel runs from the tower gate back to the sect gate for WITHDRAW_TICKS
                // from now.
                r.until = now + WITHDRAW_TICKS;
                r.from = c.towerGate;
                r.to = c.sectGate;
                returning.put(r.uuid, r);
            } else {
                // the rest just stop navigating
                for (ServerLevel other : server.m_129785_()) {
                    if (other.m_8791_(s.uuid) instanceof WanderingCultivatorEntity guard) {
                        guard.m_21573_().m_26573_();
                    }
                }
            }
        }
        // Only an end triggered at the tower side by a member of another registered sect counts as
        // hostile.
        if (TOWER.equals(side) && actor != null) {
            String own = data.registeredSect(actor);
            if (own != null && !own.equals(c.sect)) {
                // another sect's actor ending the claim at the tower is hostile
                data.diplomacy.hostileAction(actor, c.sect);
            }
        }
        String who = actor == null ? "" : actor.m_36316_().getName();
        // The event is "lost" for a tower-side end unless the actor is an elder or higher of the
        // claiming sect. A tower-side end with no actor is also "lost".
        boolean lawful = actor != null && data.memberRole(c.sect, actor.m_20148_())
            .sameOrHigherThan(SectRole.ELDER);
        data.recordTowerEvent(c.sect, now, TOWER.equals(side) && !lawful
            ? "lost" : "ended",
            who, SectRole.NONE, c.locator.m_123344_(), 0);
        TeldavoCultivationMod.LOGGER.info("[TOWER-CLAIM274] ended sect={} tower={} reason={} " +
            "side={} actor={}", c.sect, c.key, reason, side, who);
        changed();
        refreshGate(server, c.sectGate);
        refreshGate(server, c.towerGate);
    }

    /** Guard death: the slot becomes vacant until REFILL_TICKS pass; a killer from another
     * sect counts as hostile. */
    public void death(MinecraftServer server, UUID victim, @Nullable LivingEntity killer) {
        if (victim == null) return;
        // A dead guard leaves both the withdrawal and slot records. Even without a claim the
        // ledger is marked dirty.
        returning.remove(victim);
        String key = guardIndex.remove(victim);
        Claim c = key == null ? null : claims.get(key);
        if (c == null) {
            changed();
            return;
        }
        long now = server.m_129783_().m_46467_();
        Slot s = slotOf(c, victim);
        if (s != null) {
            s.uuid = null;
            s.state = "";
            s.post = null;
            // The slot is vacant and cannot be restaffed until REFILL_TICKS after the death.
            s.readyAt = now + REFILL_TICKS;
        }
        if (killer != null) {
            // summons and other owned killers resolve to their ruling actor
            LivingEntity actor = SummonOwnerRules.rulingActor(killer, server.m_129783_());
            String own = actor == null ? null : data.registeredSect(actor);
            if (own != null && !own.equals(c.sect)) {
                data.diplomacy.hostileAction(actor, c.sect);
            }
        }
        data.recordTowerEvent(c.sect, now, "guard_died",
            data.memberName(c.sect, victim), SectRole.NONE, c.locator.m_123344_(), 0);
        changed();
    }

    // ---- server tick ---------------------------------------------------------------------------

    public void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // Tower searches advance every tick. The rest of the upkeep runs only when the game time
        // is a multiple of 20, once a second.
        TowerClaimSearch274.tick(server); // finder steps advance every tick
        if (now % 20L != 0L) return;
        if (!claims.isEmpty()) {
            ArrayList<String> keys = new ArrayList<>(claims.keySet());
            // Steps at most 8 claims per second, round robin. With 10 claims and cursor 0 it steps
            // keys 0 to 7, and the next second 8, 9, then 0 to 5. floorMod keeps the index in
            // range even if the cursor wraps negative.
            for (int i = 0; i < Math.min(8, keys.size()); i++) {
                Claim c = claims.get(keys.get(Math.floorMod(cursor++, keys.size())));
                if (c != null) stepClaim(server, c, now);
            }
        }
        // Iterates a copy because entries are removed during the loop.
        for (Returning r : new ArrayList<>(returning.values())) {
            // When the window closes the guard no longer withdraws through the gate but walks
            // home.
            if (r.state.equals("withdraw") && now >= r.until) {
                r.state = "home"; // the withdrawal window is over: walk home
                changed();
            }
            // A guard that left the sect is dropped from the ledger even while withdrawing.
            if (data.memberRole(r.sect, r.uuid) == SectRole.NONE) {
                returning.remove(r.uuid);
                changed();
            }
        }
        // restart searches that are no longer running
        for (Natural r : new ArrayList<>(natural.values())) {
            // Verifying requests are rechecked, for instance once their chunks load. A searching
            // request whose search is no longer running is started again, which also covers a
            // request sent back to searching after a missing tower.
            if (r.state.equals("verifying")) {
                verifyNatural(server, r);
            } else if (r.state.equals("searching")
                && !TowerClaimSearch274.running(r.gate.gate())) {
                startSearch(server, r);
            }
        }
    }

    private void stepClaim(MinecraftServer server, Claim c, long now) {
        if (data.sectDimension(c.sect) == null) {
            // With the sect gone, the claim is ended normally when the sect gate's level exists.
            // Otherwise it is removed quietly without stopping or withdrawing guards.
            ServerLevel sectLevel = c.sectGate == null ? null : server.m_129880_(c.sectGate.world());
            if (sectLevel != null) end(c, sectLevel, "sect_gone", null, null);
            else {
                for (Slot s : c.slots) if (s.uuid != null) guardIndex.remove(s.uuid);
                claims.remove(c.key);
                changed();
            }
            return;
        }
        // An invalid sect end ends the claim. The tower end is checked only for paired claims,
        // because a reserved one has no tower gate yet.
        if (!validateEndpoint(server, c, c.sectGate)) return;
        if (c.state.equals("paired") && !validateEndpoint(server, c, c.towerGate)) return;
        if (c.state.equals("reserved")) {
            stepReservation(server, c, now);
            // stepReservation may cancel the claim, and later steps must not work on a removed
            // claim.
            if (!claims.containsKey(c.key)) return;
        }
        boolean full = true;
        for (Slot s : c.slots) {
            if (s.uuid != null) {
                // A guard that is no longer a member frees its slot for REFILL_TICKS.
                if (data.memberRole(c.sect, s.uuid) == SectRole.NONE) {
                    vacate(c, s, now + REFILL_TICKS);
                } else if ((s.state.equals("to_gate") || s.state.equals("crossing"))
                    && now - s.since > DISPATCH_LIMIT) {
                    vacate(c, s, now + WITHDRAW_TICKS);
                }
            } else {
                full = false;
            }
        }
        // Clears the short-staffed flag once all four slots are filled, so a later shortage is
        // logged again.
        if (full && c.shortLogged) {
            c.shortLogged = false;
            changed();
        }
        staff(server, c, now);
        if (c.natural && c.state.equals("paired") && !c.towerGuardsSpawned) {
            spawnNaturalTowerGuards(server, c, now);
        }
    }

    /**
     * Returns false only after ending the claim. Unknown levels and unloaded chunks count as
     * valid, so distance alone never ends a claim.
     */
    private boolean validateEndpoint(MinecraftServer server, Claim c, @Nullable RealmGateIndex.Address a) {
        if (a == null) return true;
        // an unseeded natural sect end holds no origin yet
        if (c.natural && !c.sectSeeded && a.equals(c.sectGate)) return true;
        ServerLevel level = server.m_129880_(a.world());
        if (level == null || !ChunkResidency.isResident(level, a.pos())) return true;
        if (ChunkResidency.residentBlockEntity(level, a.pos()) instanceof RealmGateCore g
            && g.identity.equals(a.gate())) {
            ItemStack stack = g.inventory.m_8020_(0);
            if (TowerClaimGates.isTowerOrigin(stack) && c.sect.equals(SectWorldOriginItem.sect(stack))) {
                return true;
            }
        }
        // The side follows which end failed, so end records a failed tower end as "lost".
        end(c, level, "endpoint_invalid", null, a.equals(c.towerGate) ? TOWER : SECT);
        return false;
    }

    /**
     * Clears the slot and its index entry. readyAt sets when staff may fill the slot again.
     */
    private void vacate(Claim c, Slot s, long readyAt) {
        if (s.uuid != null) guardIndex.remove(s.uuid);
        s.uuid = null;
        s.state = "";
        s.post = null;
        s.readyAt = readyAt;
        changed();
    }

    private void staff(MinecraftServer server, Claim c, long now) {
        if (c.sectGate == null) return;
        ServerLevel sectLevel = server.m_129880_(c.sectGate.world());
        // Staffing runs only while the sect gate's chunk is loaded, because candidates are taken
        // from the sect level.
        if (sectLevel == null || !ChunkResidency.isResident(sectLevel, c.sectGate.pos())) return;
        List<WanderingCultivatorEntity> candidates = null;
        boolean shortStaffed = false;
        for (Slot s : c.slots) {
            if (s.uuid != null || now < s.readyAt) continue;
            // tower slots are filled only for paired claims, and for natural ones only after
            // the tower guards were spawned
            if (s.side.equals(TOWER) && (!c.state.equals("paired")
                || (c.natural && !c.towerGuardsSpawned))) continue;
            // The candidate list is built once per call and shared by all empty slots. Each pick
            // is removed from it, so one member fills at most one slot.
            if (candidates == null) {
                candidates = new ArrayList<>(data.freeDutyMembers(sectLevel, c.sect, true));
                Vec3 core = Vec3.m_82512_(c.sectGate.pos());
                // guard disciples first, then nearest to the sect gate, then by UUID
                candidates.sort(Comparator
                    .comparingInt((WanderingCultivatorEntity member) ->
                        member.getSectRole() == SectRole.GUARD_DISCIPLE ? 0 : 1)
                    .thenComparingDouble(member -> member.m_20238_(core))
                    .thenComparing(member -> member.m_20148_().toString()));
            }
            if (candidates.isEmpty()) {
                // With no candidate the slot retries after RETRY_TICKS and the shortage is logged
                // once.
                s.readyAt = now + RETRY_TICKS;
                shortStaffed = true;
                changed();
                continue;
            }
            WanderingCultivatorEntity picked = candidates.remove(0);
            s.uuid = picked.m_20148_();
            // Sect-side guards take their post straight away. Tower-side guards first walk to the
            // sect gate and cross.
            s.state = s.side.equals(SECT) ? "post" : "to_gate";
            s.since = now;
            s.post = null;
            guardIndex.put(s.uuid, c.key);
            changed();
            // drop the current path and work pose before taking up duty
            picked.m_21573_().m_26573_();
            picked.endWorkRestPose();
            TeldavoCultivationMod.LOGGER.info("[TOWER-CLAIM274] guard {} sect={} tower={} " +
                "slot={}/{}", picked.m_20148_(), c.sect, c.key, s.side, s.index);
        }
        // Logs the shortage once per episode with the number of filled slots. shortLogged is
        // cleared in stepClaim when all slots fill.
        if (shortStaffed && !c.shortLogged) {
            c.shortLogged = true;
            changed();
            data.recordTowerEvent(c.sect, now, "guards_short",
                "", SectRole.NONE, c.locator.m_123344_(), (int) Arrays.stream(c.slots)
                    .filter(x -> x.uuid != null).count());
        }
    }

    // ---- natural tower discovery ---------------------------------------------------------------

    /** A generated natural trial gate asks for its tower, unless it holds a foreign item. */
    public static void initializeNaturalGate(ServerLevel level, SectSavedData data, String sect, BlockPos core,
        Direction.Axis axis) {
        // Any null argument makes the call do nothing.
        if (level == null || data == null || sect == null || core == null || axis == null) {
            return;
        }
        if (!(ChunkResidency.residentBlockEntity(level, core) instanceof RealmGateCore gate)) {
            TeldavoCultivationMod.LOGGER.warn(
                "[TOWER-CLAIM274] natural trial gate core missing at {} for {}", core, sect);
            return;
        }
        TowerClaims274 claims = data.towerClaims;
        // Gates already requested or already part of a claim are skipped, so generation may call
        // this again without effect.
        if (claims.natural.containsKey(gate.identity) || claims.claimByGate(gate.identity) != null) {
            return;
        }
        ItemStack stack = gate.inventory.m_8020_(0);
        // a gate holding anything but this sect's tower origin gets no tower reserved
        if (!stack.m_41619_()
            && (!TowerClaimGates.isTowerOrigin(stack)
                || !sect.equals(SectWorldOriginItem.sect(stack)))) {
            TeldavoCultivationMod.LOGGER.info(
                "[TOWER-CLAIM274] natural trial gate at {} holds a foreign item; not reserved",
                core);
            return;
        }
        claims.requestNatural(level, sect, gate, axis);
    }

    private void seedNaturalSectEnd(MinecraftServer server, Claim c) {
        // Runs until the sect end holds this sect's origin. It waits while the core is unloaded or
        // carries a different gate UUID.
        if (c.sectSeeded || c.sectGate == null) return;
        ServerLevel level = server.m_129880_(c.sectGate.world());
        if (level == null || !(ChunkResidency.residentBlockEntity(level, c.sectGate.pos())
            instanceof RealmGateCore core) || !core.identity.equals(c.sectGate.gate())) {
            return;
        }
        ItemStack stack = core.inventory.m_8020_(0);
        if (!stack.m_41619_()) {
            if (TowerClaimGates.isTowerOrigin(stack)
                && c.sect.equals(SectWorldOriginItem.sect(stack))) {
                // Accepts an origin that is already there without replacing it.
                c.sectSeeded = true; // already holds this sect's origin
                changed();
                return;
            }
            // a foreign item blocks the reservation
            for (Slot s : c.slots) if (s.uuid != null) guardIndex.remove(s.uuid);
            claims.remove(c.key);
            changed();
            Natural r = natural.get(c.sectGate.gate());
            if (r != null) {
                r.state = "blocked";
                changed();
            }
            TeldavoCultivationMod.LOGGER.info(
                "[TOWER-CLAIM274] natural sect={} gate holds a foreign item; reservation {} cancelled",
                c.sect, c.key);
            return;
        }
        ItemStack origin = TowerClaimGates.linkedOrigin(data, c.sect);
        // An empty result leaves sectSeeded false, so stepReservation tries again on a later step.
        if (origin.m_41619_()) return; // no origin available yet; retried later
        // Marks the end seeded before placing the origin, so validateEndpoint then expects the
        // origin in this gate.
        c.sectSeeded = true;
        changed();
        core.inventory.m_6836_(0, origin);
        TeldavoCultivationMod.LOGGER.info(
            "[TOWER-CLAIM274] natural sect={} sect end seeded tower={}", c.sect, c.key);
    }

    public void requestNatural(ServerLevel level, String sect, RealmGateCore gate, Direction.Axis axis) {
        // At most one request per gate. Repeated calls are ignored.
        if (natural.containsKey(gate.identity)) return;
        Natural r = new Natural();
        r.sect = sect;
        r.gate = gate.address();
        r.requested = level.m_7654_().m_129783_().m_46467_();
        r.state = "verifying";
        r.axis = axis;
        natural.put(gate.identity, r);
        changed();
        // Verifies at once. If the chunks are not loaded, the request stays verifying and the
        // server tick retries it.
        verifyNatural(level.m_7654_(), r);
    }

    /** Whether the frame row through the core is loaded. */
    private static boolean frameResident(ServerLevel level, BlockPos core, Direction.Axis axis) {
        // The plane is built from the axis alone, with no cells, and is used only to map u offsets
        // along the frame row.
        RealmGateRegion plane = new RealmGateRegion(axis, List.of());
        // Checks the nine positions from u = -4 to 4 at v = 0 through the core. Any unloaded one
        // postpones detection.
        for (int u = -TRIAL_FRAME_HALF_SPAN; u <= TRIAL_FRAME_HALF_SPAN; u++) {
            if (!ChunkResidency.isResident(level, plane.at(core, u, 0))) return false;
        }
        return true;
    }

    /**
     * Checks a natural gate's frame before its tower search starts; a core that is missing or
     * a frame that fails detection marks the request broken.
     */
    private void verifyNatural(MinecraftServer server, Natural r) {
        if (!r.state.equals("verifying")) return;
        ServerLevel level = server.m_129880_(r.gate.world());
        // An unknown level or an unloaded core leaves the request verifying for a later tick.
        if (level == null) return;
        BlockPos core = r.gate.pos();
        if (!ChunkResidency.isResident(level, core)) return; // retried on residency
        Direction.Axis axis = r.axis;
        if (ChunkResidency.residentBlockEntity(level, core) instanceof RealmGateCore gate
            && gate.identity.equals(r.gate.gate())) {
            // A request saved without an axis takes it from the core's facing.
            if (axis == null) axis = gate.facing().m_122434_();
            if (!frameResident(level, core, axis)) return;
            RealmGateRegion found = RealmGateRegion.detect(level, core, axis);
            // Detection must find a region on the expected axis. A region on another axis, or
            // none, marks the request broken.
            if (found != null && found.axis() == axis) {
                r.state = "searching";
                changed();
                startSearch(server, r);
                return;
            }
        }
        // Reached both when the frame fails and when the resident core is missing or has another
        // identity. A broken request is not retried by tick.
        r.state = "broken";
        changed();
        brokenGateWarnings++;
        TeldavoCultivationMod.LOGGER.warn(
            "[TOWER-CLAIM274] natural trial gate frame invalid: sect={} core={} axis={}; no " +
                "tower reserved and no origin placed, the gate stays inactive (a tower can " +
                "still be claimed by hand once the frame is whole)",
            r.sect, core.m_123344_(), axis);
    }

    private void startSearch(MinecraftServer server, Natural r) {
        ServerLevel overworld = server.m_129783_(); // towers are searched in the overworld
        ServerLevel home = server.m_129880_(r.gate.world());
        BlockPos origin = home == null ? r.gate.pos() : r.gate.pos();
        // The excluded keys are copied when the search starts, while ownership is checked live
        // through towerOwned on each candidate.
        Set<String> excluded = new HashSet<>(r.excluded);
        TowerClaimSearch274.start(server, overworld, r.gate.gate(), origin,
            key -> excluded.contains(key) || towerOwned(key),
            found -> onSearch(server, r.gate.gate(), found));
    }

    private void onSearch(MinecraftServer server, UUID gateId, Optional<TowerClaimSearch274.Found> found) {
        Natural r = natural.get(gateId);
        // Results for requests that were removed or have left searching are ignored.
        if (r == null || !r.state.equals("searching")) return;
        long now = server.m_129783_().m_46467_();
        // An empty result ends the request in "none", which tick does not restart.
        if (found.isEmpty()) {
            r.state = "none";
            changed();
            TeldavoCultivationMod.LOGGER.info(
                "[TOWER-CLAIM274] natural sect={} found no unowned nine-storey tower (finder " +
                    "limits)", r.sect);
            return;
        }
        TowerClaimSearch274.Found f = found.get();
        String towerKey = key(server.m_129783_().m_46472_().m_135782_().toString(), f.locator());
        // The state stays searching, so the next tick, finding no running search, starts a new one
        // that skips this key.
        if (towerOwned(towerKey)) {
            // taken in the meantime: exclude it from the next search
            r.excluded.add(towerKey);
            changed();
            return;
        }
        // the reservation replaces any waiting end on this gate
        Pending pend = pendingByGate(gateId);
        if (pend != null) pending.remove(pend);
        Claim c = new Claim();
        c.key = towerKey;
        c.sect = r.sect;
        c.natural = true;
        c.state = "reserved";
        c.sectGate = r.gate;
        c.towerDim = server.m_129783_().m_46472_().m_135782_().toString();
        c.locator = f.locator();
        // the tower's gate core, offset from the locator
        c.towerCore = f.locator().m_7918_(0,
            DemonTowerPiece.REALM_GATE_274.m_123342_() - 7,
            DemonTowerPiece.REALM_GATE_274.m_123343_() - 25);
        c.started = now;
        for (Slot s : c.slots) s.readyAt = now;
        claims.put(c.key, c);
        r.state = "reserved";
        changed();
        // The last value records whether the tower position was predicted rather than found in
        // generated chunks: 1 for predicted, 0 otherwise.
        data.recordTowerEvent(r.sect, now, "reserved", "", SectRole.NONE,
            c.locator.m_123344_(), f.predicted() ? 1 : 0);
        TeldavoCultivationMod.LOGGER.info(
            "[TOWER-CLAIM274] natural sect={} reserved tower={} predicted={}", r.sect, towerKey,
            f.predicted());
        // Seeding may find a foreign item and cancel the claim it just created.
        seedNaturalSectEnd(server, c);
        refreshGate(server, r.gate);
    }

    /** Reservation upkeep: seeds the sect end, checks that the tower exists and seeds the
     * tower end with the sect's origin. */
    private void stepReservation(MinecraftServer server, Claim c, long now) {
        if (!c.sectSeeded) {
            seedNaturalSectEnd(server, c);
            if (!claims.containsKey(c.key)) return; // cancelled by a foreign item
        }
        // The tower dimension is rebuilt from the stored id. An unknown level is retried later.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation(c.towerDim)));
        if (level == null) return;
        Optional<TowerRef> at = towerAt(level, c.locator);
        if (at == null) return; // unloaded: not a vacancy, just too far away
        // The structure is absent where predicted. The reservation is removed, the key excluded
        // and attempts raised: after the first absence attempts is 1 and the search runs again,
        // after the second it is 2 and the request fails.
        if (at.isEmpty()) {
            for (Slot s : c.slots) if (s.uuid != null) guardIndex.remove(s.uuid);
            claims.remove(c.key);
            changed();
            Natural r = c.sectGate == null ? null : natural.get(c.sectGate.gate());
            TeldavoCultivationMod.LOGGER.info(
                "[TOWER-CLAIM274] natural sect={} predicted tower={} absent after generation",
                c.sect, c.key);
            if (r != null) {
                r.excluded.add(c.key);
                r.attempts++;
                r.state = r.attempts <= 1 ? "searching" : "failed";
                changed();
            }
            refreshGate(server, c.sectGate);
            return;
        }
        TowerRef ref = at.get();
        // The real core and roster from the generated structure replace the predicted values on
        // each step.
        c.towerCore = ref.core();
        c.roster = ref.roster().m_6426_();
        changed();
        // Once the tower end is seeded this method stops here. The claim turns paired when refresh
        // at that core adopts it.
        if (c.towerSeeded) return;
        if (!(ChunkResidency.residentBlockEntity(level, ref.core()) instanceof RealmGateCore core)) {
            return; // retried once the tower end is resident
        }
        // a tower end that already holds an item is left alone
        if (!core.inventory.m_8020_(0).m_41619_()) return;
        ItemStack origin = TowerClaimGates.linkedOrigin(data, c.sect);
        if (origin.m_41619_()) return;
        c.towerSeeded = true;
        changed();
        core.inventory.m_6836_(0, origin);
        TeldavoCultivationMod.LOGGER.info("[TOWER-CLAIM274] natural sect={} tower end seeded " +
            "tower={}", c.sect, c.key);
    }

    /** Spawns the natural tower's guards at the posts beside its gate, in at most 8 attempts. */
    private void spawnNaturalTowerGuards(MinecraftServer server, Claim c, long now) {
        // After 8 counted attempts, or once the tower gate is unknown, no more guards are spawned.
        if (c.towerGate == null || c.spawnAttempts >= 8) return;
        ServerLevel level = server.m_129880_(c.towerGate.world());
        if (level == null) return;
        // Requires the chunks within a 16-block halo of the tower gate to be loaded before looking
        // for posts.
        if (!ChunkResidency.isHaloResident(level, c.towerGate.pos(), 16)) return;
        if (!(ChunkResidency.residentBlockEntity(level, c.towerGate.pos()) instanceof RealmGateCore core)
            || core.region == null) {
            return;
        }
        BlockPos[] posts = posts(level, core);
        if (posts == null) return;
        for (BlockPos p : posts) {
            // Each post's chunk must be ticking and the post position loaded. Otherwise the call
            // returns without counting an attempt.
            if (!level.m_143319_(ChunkPos.m_151388_(p)) || !level.m_143340_(p)) return;
        }
        c.spawnAttempts++;
        for (Slot s : c.slots) {
            if (!s.side.equals(TOWER) || s.uuid != null) continue;
            WanderingCultivatorEntity npc = SectSettlementFeature.spawnNaturalTowerGuard(
                level, data, c.sect, posts[s.index]);
            if (npc != null) {
                s.uuid = npc.m_20148_();
                s.state = "post";
                s.since = now;
                s.post = posts[s.index];
                guardIndex.put(s.uuid, c.key);
                TeldavoCultivationMod.LOGGER.info("[TOWER-CLAIM274] natural tower guard {} " +
                    "sect={} tower={} slot={} at={} gameTime={}", s.uuid, c.sect, c.key, s.index,
                    npc.m_20183_().m_123344_(), now);
            }
        }
        // Finished once both tower slots hold a guard or the eighth attempt has run. Slots left
        // empty then fall to the normal staffing in staff.
        if (Arrays.stream(c.slots).filter(x -> x.side.equals(TOWER))
            .allMatch(x -> x.uuid != null) || c.spawnAttempts >= 8) {
            c.towerGuardsSpawned = true;
            data.recordTowerEvent(c.sect, now, "natural_guards", "",
                SectRole.NONE, c.locator.m_123344_(), (int) Arrays.stream(c.slots)
                    .filter(x -> x.side.equals(TOWER) && x.uuid != null).count());
        }
        changed();
    }

    @Nullable public static BlockPos[] posts(ServerLevel level, RealmGateCore core) {
        RealmGateRegion r = core.region;
        if (r == null) return null;
        // Posts sit 3 blocks beyond the farthest aperture column on each side. For minU -2 and
        // maxU 2 the span is 5, so the anchors lie 5 blocks either way along the region's u
        // direction.
        int span = Math.max(Math.abs(r.minU()), Math.abs(r.maxU())) + 3;
        BlockPos[] out = new BlockPos[2];
        for (int i = 0; i < 2; i++) {
            BlockPos anchor = core.m_58899_().m_5484_(r.u(), (i == 0 ? -1 : 1) * span);
            // a horizontal region's normal points up; search north of it instead
            out[i] = standNear(level, anchor, r.axis() == Direction.Axis.Y
                ? Direction.NORTH : r.normal());
            // A side without a standable spot fails the whole lookup, so callers get both posts or
            // none.
            if (out[i] == null) return null;
        }
        return out;
    }

    @Nullable static BlockPos standNear(ServerLevel level, BlockPos anchor, Direction normal) {
        // Tries offsets along the normal in the order 1, -1, 2, -2, 0, 3, -3, and for each the
        // heights 0, 1, -1, 2, -2. The first standable spot wins, so near, level spots are
        // preferred.
        for (int dn : new int[] {1, -1, 2, -2, 0, 3, -3}) {
            for (int dy : new int[] {0, 1, -1, 2, -2}) {
                BlockPos q = anchor.m_5484_(normal, dn).m_6630_(dy);
                if (standable(level, q)) return q;
            }
        }
        return null;
    }

    static boolean standable(ServerLevel level, BlockPos q) {
        // Needs the chunks within a one-block halo loaded, so checking the neighbours does not
        // touch unloaded chunks.
        if (!ChunkResidency.isHaloResident(level, q, 1)) return false;
        BlockPos below = q.m_7495_();
        // Foot and head cells must have empty collision shapes, and the block below must offer a
        // sturdy upward face.
        return level.m_8055_(q).m_60812_(level, q).m_83281_()
            && level.m_8055_(q.m_7494_()).m_60812_(level, q.m_7494_()).m_83281_()
            && level.m_8055_(below).m_60783_(level, below, Direction.UP)
            // no fluid in the foot or head cell
            && level.m_6425_(q).m_76178_()
            && level.m_6425_(q.m_7494_()).m_76178_()
            && !RealmGateRegion.frame(level.m_8055_(q));
    }

    /** The lowest aperture cell, nearest the centre line. */
    @Nullable public static BlockPos apertureCell(RealmGateCore core) {
        RealmGateRegion r = core.region;
        if (r == null || r.cells().isEmpty()) return null;
        RealmGateRegion.Cell best = null;
        for (RealmGateRegion.Cell c : r.cells()) {
            // The lowest row wins; within it the column closest to the centre. On a further tie
            // the first cell in list order is kept.
            if (best == null || c.v() < best.v() || (c.v() == best.v()
                && Math.abs(c.u()) < Math.abs(best.u()))) best = c;
        }
        return r.at(core.m_58899_(), best.u(), best.v());
    }

    /** Nearest standable point in front of or behind the aperture cell. */
    @Nullable public static BlockPos frontStand(ServerLevel level, RealmGateCore core) {
        RealmGateRegion r = core.region;
        BlockPos cell = apertureCell(core);
        if (r == null || cell == null) return null;
        Direction normal = r.axis() == Direction.Axis.Y ? Direction.NORTH : r.normal();
        // Prefers two blocks in front, then behind, before closer and farther offsets, each at the
        // same height, one lower, then one higher.
        for (int d : new int[] {2, -2, 1, -1, 3, -3}) {
            for (int dy : new int[] {0, -1, 1}) {
                BlockPos q = cell.m_5484_(normal, d).m_6630_(dy);
                if (standable(level, q)) return q;
            }
        }
        return null;
    }

    // ---- guard AI callbacks --------------------------------------------------------------------

    /** Drives a claim guard; false leaves the guard to its other behaviours. */
    public boolean tick(WanderingCultivatorEntity guard) {
        // Returning guards are handled first, even if they still appear in a slot.
        if (!(guard.m_9236_() instanceof ServerLevel level)) return false;
        MinecraftServer server = level.m_7654_();
        long now = server.m_129783_().m_46467_();
        Returning ret = returning.get(guard.m_20148_());
        if (ret != null) return tickReturning(guard, level, ret, now);
        String key = guardIndex.get(guard.m_20148_());
        Claim c = key == null ? null : claims.get(key);
        Slot s = slotOf(c, guard.m_20148_());
        if (s == null) return false;
        // Targets, control suppression and trading freeze hand the guard back to its normal
        // behaviours for this tick.
        if (guard.m_5448_() != null || guard.isCombatActionSuppressedByControl()
            || guard.isTradingFreeze()) {
            return false; // combat and controlled bodies keep their actions
        }
        // Sect-side guards and tower guards already at their post stand at one of the two posts
        // beside their own gate.
        if (s.side.equals(SECT) || s.state.equals("post")
            || s.state.equals("arrived")) {
            RealmGateIndex.Address addr = s.side.equals(SECT)
                ? c.sectGate : c.towerGate;
            if (addr == null) return false;
            if (!level.m_46472_().equals(addr.world())) {
                // in another dimension: leave the guard to its other behaviours
                return false;
            }
            if (ChunkResidency.residentBlockEntity(level, addr.pos()) instanceof RealmGateCore gate
                && gate.region != null) {
                if (s.post == null) {
                    BlockPos[] posts = posts(level, gate);
                    if (posts == null) return true; // no post found yet: hold ground
                    // The post is cached in the slot until the slot is vacated or the guard
                    // returns to post.
                    s.post = posts[s.index];
                    changed();
                }
                if (s.state.equals("arrived")) {
                    s.state = "post";
                    changed();
                }
                // At the post the guard looks at a point 4 blocks beyond the post, away from the
                // gate. With the gate centre at x = 0 and the post at x = 5, that point is near x
                // = 9.
                if (TowerGuardWalk274.walk(guard, s.post)) {
                    // at the post: look away from the gate
                    Vec3 v = Vec3.m_82512_(addr.pos());
                    Vec3 away = Vec3.m_82539_(s.post).m_82549_(Vec3.m_82539_(s.post)
                        .m_82546_(v).m_82541_().m_82490_(4.0D));
                    guard.m_21563_().m_24946_(away.f_82479_, guard.m_20188_(), away.f_82481_);
                }
                return true;
            }
            return true; // gate not resident: hold ground
        }
        // tower-side guard on its way: once near the tower gate it takes up its post
        if (c.towerGate != null && level.m_46472_().equals(c.towerGate.world())
            && !s.state.equals("to_gate")) {
            double toTower = guard.m_20238_(Vec3.m_82512_(c.towerGate.pos()));
            double toHome = c.sectGate != null && level.m_46472_().equals(c.sectGate.world())
                ? guard.m_20238_(Vec3.m_82512_(c.sectGate.pos())) : Double.MAX_VALUE;
            if (toTower <= PRESENCE * PRESENCE && toTower < toHome) {
                s.state = "post";
                s.since = now;
                s.post = null;
                changed();
                return true;
            }
        }
        // A guard outside the sect gate's dimension is left to its other behaviours.
        if (c.sectGate == null || !level.m_46472_().equals(c.sectGate.world())) return false;
        if (!(ChunkResidency.residentBlockEntity(level, c.sectGate.pos()) instanceof RealmGateCore gate)
            || gate.region == null) {
            return true;
        }
        BlockPos cell = apertureCell(gate);
        if (cell == null) return true;
        if (s.state.equals("to_gate")) {
            // walk to the sect gate's aperture; reaching it starts the crossing
            if (TowerGuardWalk274.walk(guard, cell)
                || guard.m_20238_(Vec3.m_82539_(cell)) < 2.5D) {
                s.state = "crossing";
                s.since = now;
                changed();
            }
            return true;
        }
        // crossing: hold on the aperture until the gate takes the guard
        Vec3 btv = Vec3.m_82539_(cell);
        guard.m_21573_().m_26573_();
        // Stops path navigation and steers the guard straight onto the aperture centre until it is
        // within 0.3 blocks (squared 0.09).
        if (guard.m_20238_(btv) > 0.09D) {
            guard.m_21566_().m_6849_(btv.f_82479_, btv.f_82480_, btv.f_82481_, 0.6D);
        }
        return true;
    }

    private boolean tickReturning(WanderingCultivatorEntity guard, ServerLevel level, Returning r,
        long now) {
        // Unlike slot guards, trading freeze does not suspend a withdrawal.
        if (guard.m_5448_() != null || guard.isCombatActionSuppressedByControl()) return false;
        if (r.state.equals("withdraw")) {
            if (r.to != null && level.m_46472_().equals(r.to.world())) {
                double toHome = guard.m_20238_(Vec3.m_82512_(r.to.pos()));
                double toTower = r.from != null && level.m_46472_().equals(r.from.world())
                    ? guard.m_20238_(Vec3.m_82512_(r.from.pos())) : Double.MAX_VALUE;
                // Reaching the sect gate's side within PRESENCE, and nearer to it than to the
                // tower gate, ends the withdrawal and releases the guard.
                if (toHome <= PRESENCE * PRESENCE && toHome < toTower) {
                    finishReturn(r, "withdrawn");
                    return false;
                }
            }
            // A guard outside the tower gate's dimension cannot use the channel and switches to
            // walking home.
            if (r.from == null || !level.m_46472_().equals(r.from.world())) {
                // not at the tower end: walk home directly
                r.state = "home";
                changed();
                return true;
            }
            if (ChunkResidency.residentBlockEntity(level, r.from.pos())
                instanceof RealmGateCore gate && gate.identity.equals(r.from.gate())) {
                BlockPos cell = apertureCell(gate);
                if (cell == null) {
                    r.state = "home";
                    changed();
                } else if (guard.m_20238_(Vec3.m_82539_(cell)) > 2.5D) {
                    TowerGuardWalk274.walk(guard, cell);
                } else {
                    // hold on the aperture until the gate takes the guard
                    Vec3 btv = Vec3.m_82539_(cell);
                    guard.m_21573_().m_26573_();
                    if (guard.m_20238_(btv) > 0.09D) {
                        guard.m_21566_().m_6849_(btv.f_82479_, btv.f_82480_, btv.f_82481_, 0.6D);
                    }
                }
            } else if (ChunkResidency.isResident(level, r.from.pos())) {
                // the tower gate is gone: walk home instead
                r.state = "home";
                changed();
            }
            // unloaded: wait until the gate is resident again
            return true;
        }
        String dim = data.sectDimension(r.sect);
        // A guard walking home outside the sect's dimension is released where it stands.
        if (dim == null || !dim.equals(level.m_46472_().m_135782_().toString())) {
            // not in the sect's dimension: release the guard here
            finishReturn(r, "other_dimension");
            return false;
        }
        // Inside the sect's protected range counts as home.
        if (data.insideProtectedRange(level, r.sect, guard.m_20183_())) {
            finishReturn(r, "home");
            return false;
        }
        BlockPos center = data.sectCenterFor(r.sect);
        if (center == null) {
            finishReturn(r, "no_center");
            return false;
        }
        // Otherwise the guard is stepped toward the sect centre, and true keeps other behaviours
        // out.
        TowerGuardWalk274.step(guard, center);
        return true;
    }

    private void finishReturn(Returning r, String how) {
        returning.remove(r.uuid);
        changed();
        TeldavoCultivationMod.LOGGER.info("[TOWER-CLAIM274] guard {} released after loss ({})",
            r.uuid, how);
    }

    /** True while this ledger drives the guard's movement. */
    public boolean ownsMovement(WanderingCultivatorEntity guard) {
        // Covers both slot guards and withdrawing guards, the same sets
        // tick(WanderingCultivatorEntity) acts on.
        return returning.containsKey(guard.m_20148_()) || guardIndex.containsKey(guard.m_20148_());
    }

    public void stop() {
        // Only the notice throttle is cleared. Claims and guards stay in memory until the next
        // load.
        notices.clear();
    }
}
