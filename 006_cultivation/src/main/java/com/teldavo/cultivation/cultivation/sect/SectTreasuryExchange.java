/*
 * Runs a sect treasury exchange in which sect NPCs buy at most one catalogue item per game day
 * with their contribution, and in which sect managers set which items are allowed and adjust
 * storage flag radii. Persistent state lives in one root tag (per-sect policy under "Sects",
 * per-member receipts under "Receipts") that load and save move in and out, while per-NPC walking
 * leases stay only in memory. Control runs from tick, which throttles checks, picks the nearest
 * usable pavilion, an item and a stand, and walks the NPC there. It then calls purchase, which
 * runs purchaseNow under the sect's serialized mutation and rechecks every condition before
 * charging and writing a receipt. WorkGoal holds the NPC's movement and look while controls
 * reports an active lease, and snapshot builds the paged view that configure's inputs come from.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.item.ProgressionPillItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class SectTreasuryExchange {
    /**
     * Number of catalogue rows sent per snapshot page.
     */
    private static final int PAGE = 6;
    private final SectSavedData data;
    private CompoundTag root = new CompoundTag();
    /**
     * In-memory walk state per NPC, with weak keys so entries do not keep entities alive; it is
     * never saved, and load clears it.
     */
    private final Map<WanderingCultivatorEntity, Visit> visits = new WeakHashMap<>();

    /**
     * Per-NPC visit lease: key is the pavilion key, status is the last outcome string, stand is
     * the walk target, checked is the game time of the last full check, started is when the
     * current walk began, and until is the tick the lease lasts to (tick sets now+25, release sets
     * 0).
     */
    private static final class Visit {
        String key = "";
        String status = "waiting";
        BlockPos stand;
        long checked = -1L;
        long started;
        long until;
    }

    /**
     * Check budget shared by every NPC this instance serves; it resets whenever the global tick
     * read in tick changes.
     */
    private long budgetTick = -1L;
    private long budgetStart;
    private int used;
    /**
     * Lazily built static cache shared by all instances; once built it is returned as is.
     */
    private static List<Item> catalogue;

    public SectTreasuryExchange(SectSavedData data) {
        this.data = data;
    }

    /**
     * Returns the compound stored under k, first putting an empty one there if k is missing or
     * holds another tag type, so writes through the result land inside n.
     */
    private static CompoundTag child(CompoundTag n, String k) {
        // 10 is the compound tag type id
        if (!n.m_128425_(k, 10)) n.m_128365_(k, new CompoundTag());
        return n.m_128469_(k);
    }

    /**
     * Replaces the whole persistent tree, and drops leases because they were tied to the previous
     * state.
     */
    public void load(CompoundTag n) {
        root = n.m_6426_();
        visits.clear();
    }

    /**
     * Every saved tree is stamped with Schema 1.
     */
    public CompoundTag save() {
        CompoundTag n = root.m_6426_();
        n.m_128405_("Schema", 1);
        return n;
    }

    /**
     * Creates the Sects/<id> path on demand, unlike revision, receipt and allowed, which only
     * read.
     */
    private CompoundTag policy(String id) {
        return child(child(root, "Sects"), id);
    }

    /**
     * Policy revision used for optimistic concurrency: configure rejects a request whose revision
     * differs from this value.
     */
    public long revision(String id) {
        return root.m_128469_("Sects").m_128469_(id).m_128454_("Revision");
    }

    /**
     * Last purchase receipt of one member, keyed by the UUID string; its LastDay and Sequence
     * drive the daily limit and the saving roll.
     */
    public CompoundTag receipt(UUID id) {
        return root.m_128469_("Receipts").m_128469_(id.toString()).m_6426_();
    }

    /**
     * Registry id string of an item; requireNonNull throws if the registry has no key for it.
     */
    public static String itemId(Item item) {
        return Objects.requireNonNull(ForgeRegistries.ITEMS.getKey(item)).toString();
    }

    /**
     * Gathers the foundation requirements of every FoundationDao, the golden core requirements of
     * every GoldenCoreDao (always paired with the HUMAN foundation), every registered
     * ProgressionPillItem and the eternal qi gathering pill. The LinkedHashSet removes duplicates,
     * and sorting by registry id gives a stable page order.
     */
    public static List<Item> catalogue() {
        if (catalogue != null) return catalogue;
        LinkedHashSet<Item> items = new LinkedHashSet<>();
        for (FoundationDao dao : FoundationDao.values())
            for (CultivationProgressionRules.ItemRequirement r : CultivationProgressionRules.foundationRequirements(dao))
                items.add(r.item());
        for (GoldenCoreDao dao : GoldenCoreDao.values())
            for (CultivationProgressionRules.ItemRequirement r : CultivationProgressionRules.goldenCoreRequirements(dao, FoundationDao.HUMAN))
                items.add(r.item());
        for (Item i : ForgeRegistries.ITEMS)
            if (i instanceof ProgressionPillItem) items.add(i);
        items.add(ModItems.ETERNAL_QI_GATHERING_PILL.get());
        catalogue = items.stream().sorted(Comparator.comparing(SectTreasuryExchange::itemId)).toList();
        return catalogue;
    }

    /**
     * Turns an id string into an item only when it parses and the item is in the catalogue;
     * anything else, including an unparsable id, gives null because the catalogue never contains
     * null.
     */
    public static Item resolve(String id) {
        ResourceLocation r = ResourceLocation.m_135820_(id);
        Item i = r == null ? null : ForgeRegistries.ITEMS.getValue(r);
        return catalogue().contains(i) ? i : null;
    }

    /**
     * An explicit per-sect entry wins. Without one, every catalogue item is allowed except the
     * eternal qi gathering pill, which stays false until a manager allows it.
     */
    public boolean allowed(String id, Item item) {
        if (item == null || !catalogue().contains(item)) return false;
        CompoundTag n = root.m_128469_("Sects").m_128469_(id).m_128469_("Allowed");
        String key = itemId(item);
        return n.m_128441_(key) ? n.m_128471_(key) : item != ModItems.ETERNAL_QI_GATHERING_PILL.get();
    }

    /**
     * Finds the loaded level whose dimension id string matches the sect record; gives null for an
     * unknown sect or an unloaded dimension.
     */
    private ServerLevel home(MinecraftServer server, String id) {
        SectSavedData.SectRecord r = data.byId(id).orElse(null);
        if (r == null) return null;
        for (ServerLevel l : server.m_129785_())
            if (l.m_46472_().m_135782_().toString().equals(r.dimension)) return l;
        return null;
    }

    /**
     * First facility of type treasure_pavilion with this key in the given level, or null.
     */
    public SectFacilities.Site site(ServerLevel l, String id, String key) {
        return data.facilities.sites(l, id).stream()
                .filter(s -> s.key().equals(key) && s.type().equals("treasure_pavilion"))
                .findFirst().orElse(null);
    }

    public FormationCorePlateBlockEntity plate(ServerLevel l, String id) {
        return plate(l, id, null);
    }

    /**
     * Returns the first storage plate of the sect that lies inside the site (when a site is
     * given), is loaded, has a STORAGE formation configured and is linked to this same sect. Gives
     * null for a destroyed sect or a level other than the sect's home dimension.
     */
    private FormationCorePlateBlockEntity plate(ServerLevel l, String id, SectFacilities.Site site) {
        SectSavedData.SectRecord r = data.byId(id).orElse(null);
        if (r == null || data.isSectDestroyed(id) || !r.dimension.equals(l.m_46472_().m_135782_().toString()))
            return null;
        for (BlockPos pos : data.storagePlatePositions(id)) {
            if (site != null && !site.contains(pos) || !SectLabor.loadedHalo(l, pos, 0)) continue;
            if (!(l.m_7702_(pos) instanceof FormationCorePlateBlockEntity p)) continue;
            if (!p.hasConfiguredFormation(FormationType.STORAGE)
                    || !id.equals(data.treasurySectIdForLinkedStoragePlate(l, pos))) continue;
            return p;
        }
        return null;
    }

    /**
     * Result codes: "denied" for a dead player, a non-manager or a missing site; "stale" when
     * revision or expected radius is outdated; "invalid" for bad input; "saved" otherwise. The
     * revision check runs before any change, so two managers editing from the same revision cannot
     * both succeed.
     */
    public String configure(ServerPlayer player, String id, String key, String action,
                             String item, long flag, int value, int expected, long revision) {
        if (!player.m_6084_() || !data.diplomaticManager(player, id)) return "denied";
        if (revision(id) != revision) return "stale";
        ServerLevel l = home(player.f_8924_, id);
        if (l == null || site(l, id, key) == null) return "denied";
        switch (action) {
            case "allow", "deny" -> {
                Item i = resolve(item);
                if (i == null) return "invalid";
                // Sets the entry to true for "allow" and false for "deny", under the item string
                // exactly as the client sent it.
                child(policy(id), "Allowed").m_128379_(item, action.equals("allow"));
            }
            // The radius edit needs the player in the home level; flag is a packed block position
            // and value must be within 1..255.
            case "radius" -> {
                if (player.m_284548_() != l) return "dimension";
                FormationCorePlateBlockEntity p = plate(l, id, site(l, id, key));
                BlockPos pos = BlockPos.m_122022_(flag);
                if (p == null || !SectLabor.loadedHalo(l, pos, 0) || !data.laborInside(l, id, pos)
                        || value < 1 || value > 255) return "invalid";
                // The flag must be a STORAGE flag linked to the plate on this site, and its
                // current radius must equal the value the client last saw (the Radius from
                // snapshot).
                FormationCorePlateBlockEntity.FlagLinkView f = p.getConnectedFlagViews().stream()
                        .filter(v -> v.pos().equals(pos) && v.type() == FormationType.STORAGE)
                        .findFirst().orElse(null);
                if (f == null) return "invalid";
                if (f.radius() != expected) return "stale";
                if (!p.setFlagEffectRadius(pos, value)) return "invalid";
            }
            default -> {
                return "invalid";
            }
        }
        // Reached only after a successful change; since revision equals the stored value here,
        // this bumps it by exactly one and marks the data dirty.
        policy(id).m_128356_("Revision", revision + 1L);
        data.m_77762_();
        return "saved";
    }

    /**
     * True only for a live NPC in a server level that is free of every other controlling state, is
     * a facility worker of its sect, does not need rest, has nothing pending in trade, expedition,
     * welcome, diplomacy, labor or training, and only while the daily schedule is in DAY_DUTIES.
     * staffSkill also uses it to count pavilion staff.
     */
    private boolean safe(WanderingCultivatorEntity n) {
        return n.m_9236_() instanceof ServerLevel && n.m_6084_() && !n.isNpcSoulState()
                && !n.isNpcBreakingThrough() && !n.m_21525_() && !n.m_5803_() && !n.m_20159_()
                && n.m_5448_() == null && !n.m_5912_() && !n.isTradingFreeze()
                && !n.isOnSectJourney() && !n.isSectPerformanceActive()
                && !n.isSiegeHomeRoutineSuppressed() && !n.isCombatActionSuppressedByControl()
                && data.facilityWorker(n.getSectId(), n.m_20148_())
                && !data.workSkills.needsRest(n.m_20148_())
                && !data.facilities.pending(n.getSectId(), n.m_20148_())
                && !data.trade.busy(n.m_20148_())
                && !data.expeditionBusy(n.m_20148_())
                && !data.welcome.busy(n.m_20148_()) && !data.diplomacy.ordered(n.m_20148_())
                && !SectLabor.assignmentBusy(n) && !data.training.controls(n)
                && SectDailyScheduleRules.phaseAt(n.m_9236_().m_46468_())
                == SectDailyScheduleRules.Phase.DAY_DUTIES;
    }

    /**
     * Adds the buyer rules to safe: guards, reception guards, NPCs with a durable guard post and
     * NPCs holding any sect duty never shop.
     */
    private boolean idleBuyer(WanderingCultivatorEntity n) {
        return safe(n)
                && n.getSectRole() != SectRole.GUARD_DISCIPLE && !n.isSectReceptionGuard()
                && !data.hasDurableGuardPost(n.getSectId(), n.m_20148_())
                && data.sectDuty((ServerLevel) n.m_9236_(), n.getSectId(), n.m_20148_()) == null;
    }

    /**
     * Rechecked on every call, so the lease ends as soon as the NPC gets another duty, even before
     * until runs out.
     */
    public boolean controls(WanderingCultivatorEntity n) {
        Visit v = visits.get(n);
        return v != null && v.until >= n.m_9236_().m_46467_() && idleBuyer(n);
    }

    /**
     * Ends the lease but keeps key and status, so the last outcome stays on record.
     */
    public void release(WanderingCultivatorEntity n) {
        Visit v = visits.get(n);
        if (v != null) {
            v.until = 0L;
            v.stand = null;
        }
    }

    /**
     * Sums stack sizes of every matching slot in the NPC's own inventory.
     */
    private static int count(WanderingCultivatorEntity n, Item item) {
        int count = 0;
        for (int i = 0; i < n.m_35311_().m_6643_(); i++)
            if (n.m_35311_().m_8020_(i).m_150930_(item))
                count += n.m_35311_().m_8020_(i).m_41613_();
        return count;
    }

    /**
     * At QI_REFINING layer 13 the foundation requirements apply, and in FOUNDATION_BUILDING the
     * golden core requirements for the current foundation; a NONE dao is read as HUMAN, and any
     * other realm needs nothing.
     */
    private List<CultivationProgressionRules.ItemRequirement> requirements(WanderingCultivatorEntity n) {
        if (n.getRealm() == Realm.QI_REFINING && n.qiLayer() == 13)
            return CultivationProgressionRules.foundationRequirements(
                    n.getFoundationDao() == FoundationDao.NONE ? FoundationDao.HUMAN : n.getFoundationDao());
        if (n.getRealm() == Realm.FOUNDATION_BUILDING)
            return CultivationProgressionRules.goldenCoreRequirements(
                    n.getGoldenCoreDao() == GoldenCoreDao.NONE ? GoldenCoreDao.HUMAN : n.getGoldenCoreDao(),
                    n.getFoundationDao());
        return List.of();
    }

    /**
     * Needs progress of at least 80% of max: with max 1000, a progress of 799 gives false and 800
     * passes. A required item is needed while the NPC holds fewer than the required count. Any
     * other item is needed only if none is held and it is a pill for the NPC's current preparation
     * realm, the qi gathering pill or the eternal pill while in QI_REFINING.
     */
    public boolean needed(WanderingCultivatorEntity n, Item item) {
        if (n.getMaxCultivation() <= 0L || n.getCultivationProgress() < n.getMaxCultivation() * 0.80D
                || !allowed(n.getSectId(), item)) return false;
        for (CultivationProgressionRules.ItemRequirement r : requirements(n)) {
            if (item == r.item()) return count(n, item) < r.count();
        }
        if (count(n, item) > 0) return false;
        if (item instanceof ProgressionPillItem p)
            return n.getRealm() == p.preparationRealm() || item == ModItems.QI_GATHERING_PILL.get()
                    && n.getRealm() == Realm.QI_REFINING;
        return item == ModItems.ETERNAL_QI_GATHERING_PILL.get() && n.getRealm() == Realm.QI_REFINING;
    }

    /**
     * Only storage handlers with a known position inside the sect's labor area count as treasury
     * stock.
     */
    private List<IItemHandler> handlers(ServerLevel l, String id) {
        return data.laborStorage(l, id).stream().filter(h -> {
            BlockPos p = StorageNetwork.positionOf(h);
            return p != null && data.laborInside(l, id, p);
        }).toList();
    }

    /**
     * Stacks that carry a tag are neither counted nor sold, so only untagged items trade.
     */
    private static boolean plain(ItemStack s, Item item) {
        return !s.m_41619_() && s.m_150930_(item) && !s.m_41782_();
    }

    /**
     * Summed as a long and clamped, so a total over Integer.MAX_VALUE is reported as
     * Integer.MAX_VALUE.
     */
    private static int stock(List<IItemHandler> hs, Item item) {
        long total = 0L;
        for (IItemHandler h : hs)
            for (int i : SectStock.slots(h))
                if (plain(h.getStackInSlot(i), item)) total += h.getStackInSlot(i).m_41613_();
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Skill is clamped to 0..5, then times 5: skill 3 gives 15%, skill 9 gives 25%, and skill -2
     * gives 0%.
     */
    public static int savingsChance(int skill) {
        return Math.max(0, Math.min(5, skill)) * 5;
    }

    // Deterministic per member and purchase sequence, so a retried purchase rolls the same
    public static boolean savingRoll(UUID member, long sequence, int skill) {
        // nextInt(100) yields 0..99, so a 15% chance succeeds for 15 of the 100 possible rolls.
        return new Random(member.getMostSignificantBits()
                ^ Long.rotateLeft(member.getLeastSignificantBits(), 17) ^ sequence * 3675673L)
                .nextInt(100) < savingsChance(skill);
    }

    /**
     * Best BUSINESS level among roster members who serve this site (assigned to its key, or
     * unassigned in the treasury department), are not pending, are loaded, pass safe and stand
     * inside the site; 0 when none qualify.
     */
    public int staffSkill(ServerLevel l, String id, SectFacilities.Site s) {
        int best = 0;
        for (CompoundTag row : data.facilityRoster(id)) {
            String assigned = data.facilityAssignment(id, row.m_128342_("Uuid"));
            if (assigned == null ? !row.m_128461_("Department").equals("treasury")
                    : !s.key().equals(assigned)) continue;
            if (data.facilities.pending(id, row.m_128342_("Uuid"))) continue;
            if (l.m_8791_(row.m_128342_("Uuid")) instanceof WanderingCultivatorEntity n && safe(n)
                    && s.contains(n.m_20183_()))
                best = Math.max(best, data.workSkills.level(n.m_20148_(), SectWorkSkills.Skill.BUSINESS));
        }
        return best;
    }

    /**
     * Stand spot next to the plate position, or null when there is no plate.
     */
    BlockPos stand(ServerLevel l, SectFacilities.Site s, FormationCorePlateBlockEntity p) {
        return standAnchor(l, s, p == null ? null : p.m_58899_());
    }

    /**
     * Warehouse anchor, used only when it lies inside the site and the warehouse is ready;
     * otherwise null, which later makes standAnchor null.
     */
    private BlockPos anchor(ServerLevel l, String id, SectFacilities.Site s) {
        BlockPos p = data.warehouseAnchor(id);
        return s == null || p == null || !s.contains(p) || !data.warehouseReady(l, id) ? null : p;
    }

    /**
     * Tries heights 0, -1, +1 around p, then distances 2, 1, 3, each in the four horizontal
     * directions, so the first candidate is p+(0,0,2) and 36 at most are tested. A spot must be in
     * the site, loaded with a 2-block halo and inside the labor area of the sect linked at p. Its
     * floor must not be a flag, a core plate or a storage core and must pass the support check,
     * there must be no hazard, and feet and head need no fluid and no collision.
     */
    private BlockPos standAnchor(ServerLevel l, SectFacilities.Site s, BlockPos p) {
        if (s == null || p == null || !s.contains(p)) return null;
        String id = data.treasurySectIdForLinkedStoragePlate(l, p);
        for (int dy : new int[]{0, -1, 1}) {
            for (int radius : new int[]{2, 1, 3}) {
                for (BlockPos d : List.of(new BlockPos(0, 0, radius), new BlockPos(radius, 0, 0),
                        new BlockPos(0, 0, -radius), new BlockPos(-radius, 0, 0))) {
                    BlockPos q = p.m_121955_(d).m_7918_(0, dy, 0);
                    if (!s.contains(q) || !SectLabor.loadedHalo(l, q, 2)
                            || !data.laborInside(l, id, q)) continue;
                    BlockState floor = l.m_8055_(q.m_7495_());
                    BlockState feet = l.m_8055_(q);
                    BlockState head = l.m_8055_(q.m_7494_());
                    if (floor.m_60734_() instanceof FormationFlagBlock
                            || floor.m_60734_() instanceof FormationCorePlateBlock || floor.m_155947_()
                            || floor.m_60713_(ModBlocks.STORAGE_CORE.get())
                            || !floor.m_60783_(l, q.m_7495_(), Direction.UP)
                            || SectJourneyRules.isHazard(floor) || SectJourneyRules.isHazard(feet)
                            || SectJourneyRules.isHazard(head) || !feet.m_60819_().m_76178_()
                            || !head.m_60819_().m_76178_()
                            || !feet.m_60812_(l, q).m_83281_()
                            || !head.m_60812_(l, q.m_7494_()).m_83281_()) continue;
                    return q;
                }
            }
        }
        return null;
    }

    /**
     * Territory permission for this NPC at that position in this dimension; a null position is
     * never allowed.
     */
    private boolean mayUseWarehouse(WanderingCultivatorEntity n, ServerLevel l, BlockPos p) {
        return p != null && data.territoryAllows(l.m_46472_().m_135782_().toString(), p, n);
    }

    /**
     * On the ground, within 0.5 blocks vertically of the stand, and with a squared distance to the
     * stand point of at most 1, meaning within one block.
     */
    private static boolean atStand(WanderingCultivatorEntity n, BlockPos p) {
        return p != null && n.m_20096_()
                && Math.abs(n.m_20186_() - p.m_123342_()) <= 0.5D
                && n.m_20182_().m_82557_(Vec3.m_82539_(p)) <= 1.0D;
    }

    /**
     * Returns true while the NPC is walking or has just bought. Most ticks only report the current
     * lease; a full check runs only when throttling and the budget allow.
     */
    public boolean tick(WanderingCultivatorEntity n) {
        if (!(n.m_9236_() instanceof ServerLevel l)) return false;
        Visit v = visits.computeIfAbsent(n, k -> new Visit());
        if (!idleBuyer(n)) {
            release(n);
            return false;
        }
        long now = l.m_46467_();
        // Each NPC gets a full check on one tick in 20, and the phase shifts every 200 ticks
        // because now/200 is part of the hash, so NPCs spread across ticks.
        if (Math.floorMod(now + Objects.hash(n.m_20148_(), now / 200L), 20) != 0)
            return controls(n);
        // Prevents a second full check for the same NPC within one game tick.
        if (v.checked == now) return controls(n);
        v.checked = now;
        // Per server tick, at most 8 full checks within a 2 ms budget
        long global = l.m_7654_().m_129783_().m_46467_();
        if (budgetTick != global) {
            budgetTick = global;
            budgetStart = System.nanoTime();
            used = 0;
        }
        // When over 8 checks or 2 ms, the NPC keeps its current lease; because checked is already
        // set, its check waits for its next slot.
        if (++used > 8 || System.nanoTime() - budgetStart > 2_000_000L) return controls(n);
        CompoundTag receipt = receipt(n.m_20148_());
        // Day index is floorDiv(now, DAY_TICKS); a receipt from today or later stops shopping
        // until the next day.
        if (receipt.m_128441_("LastDay")
                && receipt.m_128454_("LastDay") >= Math.floorDiv(now, SectSavedData.DAY_TICKS)) {
            release(n);
            return false;
        }
        // Nearest workable treasure pavilion whose warehouse anchor this NPC may use in its
        // territory.
        SectFacilities.Site s = data.facilities.sites(l, n.getSectId()).stream()
                .filter(a -> a.type().equals("treasure_pavilion")
                        && data.facilities.workable(l, n.getSectId(), a)
                        && mayUseWarehouse(n, l, anchor(l, n.getSectId(), a)))
                .min(Comparator.comparingDouble(a -> n.m_20238_(Vec3.m_82512_(a.pos())))).orElse(null);
        if (s == null) {
            release(n);
            return false;
        }
        BlockPos p = anchor(l, n.getSectId(), s);
        List<IItemHandler> hs = handlers(l, n.getSectId());
        // First catalogue item in id order that is needed, affordable at the one-item price, in
        // stock and fits in the NPC's inventory.
        Item wanted = catalogue().stream()
                .filter(i -> needed(n, i) && data.memberContribution(n.getSectId(), n.m_20148_())
                        >= SectShopPricing.buyContribution(new ItemStack(i), 1)
                        && stock(hs, i) > 0 && n.m_35311_().m_19183_(new ItemStack(i))).findFirst().orElse(null);
        if (wanted == null) {
            release(n);
            return false;
        }
        // The stand is searched around the warehouse anchor p, the same way purchaseNow does it
        // later.
        BlockPos target = standAnchor(l, s, p);
        if (target == null) {
            release(n);
            v.status = "no_path";
            return false;
        }
        // Returns false without touching the lease.
        if (!n.enforceSectJourneyGroundMovement()) return false;
        // A new walk starts only after the lease has lapsed; a 25-tick lease renewed by checks
        // every 20 ticks stays unbroken while walking continues.
        if (v.until < now) {
            v.started = now;
            v.key = s.key();
        }
        // Gives up after more than 600 ticks since the walk started.
        if (now - v.started > 600L) {
            release(n);
            v.status = "no_path";
            return false;
        }
        v.until = now + 25L;
        v.stand = target;
        n.beginSectTreasuryVisit();
        n.m_21563_().m_24964_(Vec3.m_82512_(p));
        if (!atStand(n, target)) {
            // Uses the resident navigation's rest path when available, otherwise a plain path to
            // the target, and moves at speed 0.9.
            Path path = n.m_21573_() instanceof ResidentGroundPathNavigation nav
                    ? nav.createSectRestPath(Set.of(target))
                    : n.m_21573_().m_7864_(target, 0);
            if (path != null) n.m_21573_().m_26536_(path, 0.9D);
            v.status = "walking";
            return true;
        }
        // Navigation stops before buying, and the lease ends whatever the result; the new receipt
        // then blocks any further purchase that day.
        n.m_21573_().m_26573_();
        v.status = purchase(n, s.key(), wanted);
        release(n);
        return v.status.equals("bought") || v.status.equals("saved_item");
    }

    /**
     * Wraps purchaseNow in the sect's serialized authority mutation; inside it, a failed charge or
     * insert after all checks passed throws IllegalStateException.
     */
    public String purchase(WanderingCultivatorEntity n, String key, Item item) {
        if (!(n.m_9236_() instanceof ServerLevel l)) return "denied";
        return SectTreasuryHandler.runSerializedAuthorityMutation(l, data, n.getSectId(),
                () -> purchaseNow(n, l, key, item));
    }

    private String purchaseNow(WanderingCultivatorEntity n, ServerLevel l, String key, Item item) {
        // Every condition from tick is checked again, because time passed while the NPC walked.
        if (!idleBuyer(n) || !needed(n, item)) return "denied";
        String id = n.getSectId();
        SectFacilities.Site s = site(l, id, key);
        BlockPos p = anchor(l, id, s);
        // A null anchor is not denied here; standAnchor then gives null and the atStand check
        // returns "stand_near".
        if (p != null && !mayUseWarehouse(n, l, p)) return "denied";
        if (s == null || !data.facilities.workable(l, id, s)) return "facility_wait";
        BlockPos target = standAnchor(l, s, p);
        if (!atStand(n, target)) return "stand_near";
        CompoundTag previous = receipt(n.m_20148_());
        long day = Math.floorDiv(l.m_46467_(), SectSavedData.DAY_TICKS);
        if (previous.m_128441_("LastDay") && previous.m_128454_("LastDay") >= day) return "daily";
        ItemStack wanted = new ItemStack(item);
        int price = SectShopPricing.buyContribution(wanted, 1);
        if (data.memberContribution(id, n.m_20148_()) < price) return "funds";
        if (!n.m_35311_().m_19183_(wanted)) return "full";
        List<IItemHandler> hs = handlers(l, id);
        IItemHandler source = null;
        int slot = -1;
        // Picks the first slot whose stack and a simulated one-item extract are both plain, so the
        // real extract below is expected to match.
        search:
        for (IItemHandler h : hs)
            for (int i : SectStock.slots(h))
                if (plain(h.getStackInSlot(i), item)
                        && plain(h.extractItem(i, 1, true), item)) {
                    source = h;
                    slot = i;
                    break search;
                }
        if (source == null) return "stock";
        // Sequence goes up by one per purchase (the first is 1), which keeps the saving roll
        // repeatable for the same attempt.
        long sequence = previous.m_128454_("Sequence") + 1L;
        int skill = staffSkill(l, id, s);
        boolean saved = savingRoll(n.m_20148_(), sequence, skill);
        // On a saving roll nothing leaves storage, yet the NPC still gets a fresh item and is
        // still charged the full price.
        if (!saved) {
            ItemStack taken = source.extractItem(slot, 1, false);
            // When the real extract does not give exactly one plain item, what was taken goes back
            // into the slot, any leftover goes to m_19983_ on the NPC, and the result is "stock".
            if (!plain(taken, item) || taken.m_41613_() != 1) {
                if (!taken.m_41619_()) {
                    ItemStack remainder = source.insertItem(slot, taken, false);
                    if (!remainder.m_41619_()) n.m_19983_(remainder);
                }
                return "stock";
            }
            wanted = taken;
        }
        // Charged only after the item was secured, since funds were already checked in this
        // serialized section.
        if (!data.chargeTreasuryExchange(id, n.m_20148_(), price))
            throw new IllegalStateException("Treasury contribution changed inside serialized exchange");
        ItemStack remainder = n.m_35311_().m_19173_(wanted);
        if (!remainder.m_41619_()) throw new IllegalStateException("NPC capacity changed inside serialized exchange");
        SectSavedData.syncNpcInventorySnapshot(n);
        // The member receipt is written, and a copy with the member UUID becomes the sect's
        // LastReceipt, which snapshot returns.
        CompoundTag receipt = child(child(root, "Receipts"), n.m_20148_().toString());
        receipt.m_128356_("LastDay", day);
        receipt.m_128356_("Sequence", sequence);
        receipt.m_128359_("Sect", id);
        receipt.m_128359_("Item", itemId(item));
        receipt.m_128405_("Price", price);
        receipt.m_128405_("Skill", skill);
        receipt.m_128379_("Saved", saved);
        policy(id).m_128365_("LastReceipt", receipt.m_6426_());
        policy(id).m_128469_("LastReceipt").m_128362_("Member", n.m_20148_());
        data.m_77762_();
        // Main-hand swing and sound at the NPC as visible feedback for the purchase.
        n.m_21011_(InteractionHand.MAIN_HAND, true);
        l.m_5594_(null, n.m_20183_(), SoundEvents.f_12508_, SoundSource.NEUTRAL, 0.65F, 1.0F);
        return saved ? "saved_item" : "bought";
    }

    /**
     * Non-members get only Id, Key and Member=false, and an unknown site leaves out Valid and
     * everything after it.
     */
    public CompoundTag snapshot(ServerPlayer p, String id, String key, int page) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", id);
        out.m_128359_("Key", key);
        out.m_128379_("Member", p.m_6084_() && data.workforceMember(p, id));
        if (!out.m_128471_("Member")) return out;
        ServerLevel l = home(p.f_8924_, id);
        SectFacilities.Site s = l == null ? null : site(l, id, key);
        if (s == null) return out;
        out.m_128379_("Valid", true);
        out.m_128379_("Manage", data.diplomaticManager(p, id));
        out.m_128356_("Revision", revision(id));
        out.m_128359_("Facility", data.facilities.status(l, id, s));
        out.m_128405_("Chance", savingsChance(staffSkill(l, id, s)));
        out.m_128365_("Receipt", root.m_128469_("Sects").m_128469_(id).m_128469_("LastReceipt").m_6426_());
        List<Item> items = catalogue();
        // Pages round up and never drop below 1; with 14 items there are 3 pages, so a request for
        // page 7 is clamped to page 2, which shows items 12 and 13.
        int pages = Math.max(1, (items.size() + PAGE - 1) / PAGE);
        page = Math.max(0, Math.min(pages - 1, page));
        out.m_128405_("Page", page);
        out.m_128405_("Pages", pages);
        List<IItemHandler> hs = handlers(l, id);
        ListTag rows = new ListTag();
        for (int i = page * PAGE; i < Math.min(items.size(), page * PAGE + PAGE); i++) {
            Item item = items.get(i);
            CompoundTag row = new CompoundTag();
            row.m_128359_("Item", itemId(item));
            row.m_128379_("Allowed", allowed(id, item));
            row.m_128405_("Price", SectShopPricing.buyContribution(new ItemStack(item), 1));
            row.m_128405_("Stock", stock(hs, item));
            rows.add(row);
        }
        out.m_128365_("Items", rows);
        FormationCorePlateBlockEntity plate = plate(l, id, s);
        ListTag flags = new ListTag();
        // Sends the plate's packed position and up to 32 STORAGE flags with packed position and
        // radius, matching the flag and expected inputs of configure.
        if (plate != null) {
            out.m_128356_("Plate", plate.m_58899_().m_121878_());
            for (FormationCorePlateBlockEntity.FlagLinkView f : plate.getConnectedFlagViews()) {
                if (flags.size() >= 32 || f.type() != FormationType.STORAGE) continue;
                CompoundTag row = new CompoundTag();
                row.m_128356_("Pos", f.pos().m_121878_());
                row.m_128405_("Radius", f.radius());
                flags.add(row);
            }
        }
        out.m_128365_("Flags", flags);
        return out;
    }

    /**
     * Claims MOVE and LOOK so no other goal needing those flags runs during a visit; m_8036_ and
     * m_8045_ both reduce to controls, and m_8041_ releases the lease.
     */
    public static final class WorkGoal extends Goal {
        private final WanderingCultivatorEntity n;

        public WorkGoal(WanderingCultivatorEntity n) {
            this.n = n;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return n.m_9236_() instanceof ServerLevel l
                    && SectSavedData.get(l).treasuryExchange.controls(n);
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8041_() {
            if (n.m_9236_() instanceof ServerLevel l) SectSavedData.get(l).treasuryExchange.release(n);
        }
    }
}
