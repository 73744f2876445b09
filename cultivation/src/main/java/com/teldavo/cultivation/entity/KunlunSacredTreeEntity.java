package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Kunlun sacred tree: a controller entity standing at its anchor for its owner. It grows a
 * giant tree block by block along a static plan rolled from its seed (budgeted steps, loaded
 * chunks only, never over a block entity or a solid), recording every cell in its placement
 * ledger. While it lives it answers its owner's root-strike clicks (at most
 * {@link #MAX_ACTIVE_STRIKES} roots at once) and otherwise stays passive. Ending it is a
 * cleanup: it records why it was released, gives back what it placed (its ledger), waits for its
 * predecessor's cleanup and is then removed.
 */
public class KunlunSacredTreeEntity extends Entity {

    @Nullable protected UUID ownerUuid;
    @Nullable protected TalismanCarriedEvolutions carriedEvolutions;
    protected float damage;
    protected final java.util.Set<UUID> struck = new java.util.HashSet<>();

    public void attachCarriedEvolutions(@Nullable TalismanCarriedEvolutions carried) {
        this.carriedEvolutions = carried;
    }

    @Nullable
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public void setOwnerUuid(@Nullable UUID owner) {
        this.ownerUuid = owner;
    }

    @Nullable
    public LivingEntity getOwnerEntity(ServerLevel level) {
        if (ownerUuid == null) return null;
        Entity entity = level.m_8791_(ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    public float damage() {
        return damage;
    }

    /** A reflecting spell turns this entity back: new owner, damage scaled (never below 0), new velocity. */
    public void applySpellReflection(LivingEntity newOwner, Vec3 velocity, float damageMultiplier) {
        if (newOwner == null || velocity == null || velocity.m_82556_() < 1.0E-8) return;
        this.ownerUuid = newOwner.m_20148_();
        this.damage = Math.max(0.0F, damage * Math.max(0.0F, damageMultiplier));
        struck.clear();
        m_20256_(velocity);
    }

    @Override
    protected void m_8097_() {
    }

    /** Living entities (not the owner, not struck before) touching the box swept from {@code from} to {@code to}. */
    protected List<LivingEntity> targetsAlong(Vec3 from, Vec3 to, double reach) {
        AABB box = new AABB(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_).m_82400_(reach);
        return m_9236_().m_6443_(LivingEntity.class, box, e -> e.m_6084_() && (Entity) e != this
                && (ownerUuid == null || !ownerUuid.equals(e.m_20148_())) && !struck.contains(e.m_20148_()));
    }

    /** Deals this entity's spell damage once to a target; true when the hit was taken. */
    protected boolean strike(ServerLevel level, LivingEntity target, float amount) {
        struck.add(target.m_20148_());
        LivingEntity owner = getOwnerEntity(level);
        float outgoing = carriedEvolutions == null ? amount : carriedEvolutions.modifyOutgoingDamage(target, amount);
        return target.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), outgoing);
    }

    protected void saveCommon(CompoundTag tag) {
        if (ownerUuid != null) tag.m_128362_("owner", ownerUuid);
        tag.m_128350_("damage", damage);
        if (carriedEvolutions != null) tag.m_128365_("CarriedEvolutions", carriedEvolutions.save());
    }

    protected void loadCommon(CompoundTag tag) {
        if (tag.m_128403_("owner")) ownerUuid = tag.m_128342_("owner");
        damage = tag.m_128457_("damage");
        carriedEvolutions = tag.m_128441_("CarriedEvolutions")
                ? TalismanCarriedEvolutions.load(tag.m_128469_("CarriedEvolutions")) : null;
    }

    /** Reach of the owner's eye ray when a root strike is requested. */
    public static final double ROOT_STRIKE_RANGE = 64.0D;
    /** Root strikes that may run at once (each keeps its own lane and marker). */
    public static final int MAX_ACTIVE_STRIKES = 5;
    /** Ticks the tree stands once active before it expires. */
    public static final int MAX_ACTIVE_AGE = 6000;
    public static final int SCHEMA_VERSION = 3;
    /** Cells inspected, and at most placed or restored, by one growth or cleanup step. */
    public static final int STEP_BUDGET = 256;
    public static final int MAX_LEDGER = 40_000;
    /** Roots leave the trunk between these heights above the anchor. */
    public static final int ROOT_SOURCE_MIN_HEIGHT = 31;
    public static final int ROOT_SOURCE_MAX_HEIGHT = 80;
    /** Blocks a root travels per tick, the reach of its head, and the thickness of its body. */
    public static final double ROOT_STEP = 2.0D;
    public static final double ROOT_HEAD_RADIUS = 1.6D;
    public static final double ROOT_BODY_RADIUS = 0.9D;
    /** Root cells all strikes together may place in one tick. */
    public static final int ROOT_BODY_BUDGET = 96;
    /** Ticks a root holds an entity it has struck. */
    public static final int ROOT_PLUNGE_TICKS = 10;

    public enum ReleaseReason { DISMISSED, REPLACED, OWNER_LOST, EXPIRED, LEGACY_MIGRATION, TEST_CLEANUP }

    public enum RootStrikeRequestResult { ACCEPTED, LIMIT_REACHED, NO_TARGET, SOURCE_UNAVAILABLE, INVALID_REQUEST }

    public enum RootStrikeTargetKind { ENTITY, BLOCK }

    public enum Phase { WAITING_FOR_PREDECESSOR, ACTIVE, CLEANING }

    /** One ledger row: what stood at the cell before the tree, and what the tree put there. */
    public record LedgerSnapshot(net.minecraft.world.level.block.state.BlockState original,
                                 net.minecraft.world.level.block.state.BlockState placed) {}

    /** The visible state of one root strike. */
    public record RootStrikeSnapshot(long strikeId, int lane, RootStrikeTargetKind targetKind,
                                     @Nullable UUID targetUuid, @Nullable net.minecraft.core.BlockPos targetBlock,
                                     Vec3 origin, Vec3 targetPoint, Vec3 markerPosition, double travelled,
                                     boolean obstacleContactActive, boolean waitingForTarget, boolean targetHit) {}

    /** One obstacle episode of a root: where it began, how many cells it met and how many broke. */
    public record RootObstacleBurstSnapshot(long strikeId, net.minecraft.core.BlockPos pos, int encountered, int broken) {}

    private record PlanCell(net.minecraft.core.BlockPos pos, boolean leaf) {}

    private static final class RootStrike {
        long id;
        int lane;
        RootStrikeTargetKind kind;
        @Nullable UUID targetUuid;
        @Nullable net.minecraft.core.BlockPos targetBlock;
        Vec3 origin;
        Vec3 targetPoint;
        Vec3 marker;
        double travelled;
        boolean contact;
        boolean waiting;
        boolean hit;
        int plungeTicks;

        RootStrikeSnapshot snapshot() {
            return new RootStrikeSnapshot(id, lane, kind, targetUuid, targetBlock, origin, targetPoint, marker,
                    travelled, contact, waiting, hit);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Id", id);
            tag.m_128405_("Lane", lane);
            tag.m_128359_("Kind", kind.name());
            if (targetUuid != null) tag.m_128362_("TargetUuid", targetUuid);
            if (targetBlock != null) tag.m_128356_("TargetBlock", targetBlock.m_121878_());
            putVec(tag, "Origin", origin);
            putVec(tag, "Target", targetPoint);
            putVec(tag, "Marker", marker);
            tag.m_128347_("Travelled", travelled);
            tag.m_128379_("Contact", contact);
            tag.m_128379_("Waiting", waiting);
            tag.m_128379_("Hit", hit);
            tag.m_128405_("Plunge", plungeTicks);
            return tag;
        }

        static RootStrike load(CompoundTag tag) {
            RootStrike strike = new RootStrike();
            strike.id = tag.m_128454_("Id");
            strike.lane = tag.m_128451_("Lane");
            strike.kind = "ENTITY".equals(tag.m_128461_("Kind")) ? RootStrikeTargetKind.ENTITY : RootStrikeTargetKind.BLOCK;
            strike.targetUuid = tag.m_128403_("TargetUuid") ? tag.m_128342_("TargetUuid") : null;
            strike.targetBlock = tag.m_128441_("TargetBlock") ? net.minecraft.core.BlockPos.m_122022_(tag.m_128454_("TargetBlock")) : null;
            strike.origin = getVec(tag, "Origin");
            strike.targetPoint = getVec(tag, "Target");
            strike.marker = getVec(tag, "Marker");
            strike.travelled = tag.m_128459_("Travelled");
            strike.contact = tag.m_128471_("Contact");
            strike.waiting = tag.m_128471_("Waiting");
            strike.hit = tag.m_128471_("Hit");
            strike.plungeTicks = tag.m_128451_("Plunge");
            return strike;
        }

        private static void putVec(CompoundTag tag, String key, Vec3 vec) {
            tag.m_128347_(key + "X", vec.f_82479_);
            tag.m_128347_(key + "Y", vec.f_82480_);
            tag.m_128347_(key + "Z", vec.f_82481_);
        }

        private static Vec3 getVec(CompoundTag tag, String key) {
            return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
        }
    }

    private net.minecraft.core.BlockPos anchor = net.minecraft.core.BlockPos.f_121853_;
    private long seedTicket;
    private int algorithmSeed;
    private String sectId = "";
    private long generation;
    private long predecessorGeneration;
    @Nullable private UUID predecessorController;
    @Nullable private ReleaseReason releaseReason;
    private boolean waitingForPredecessor;
    private int activeAge;
    private int growthCursor;
    private int lastPlacementInspections;
    private int lastPlacementMutations;
    private int lastCleanupInspections;
    private int lastCleanupMutations;
    /** The static growth plan, rolled from the anchor and the seed when first needed. */
    @Nullable private List<PlanCell> plan;
    @Nullable private java.util.Set<net.minecraft.core.BlockPos> planLogs;
    private final java.util.LinkedHashMap<net.minecraft.core.BlockPos, LedgerSnapshot> ledger = new java.util.LinkedHashMap<>();
    private final List<RootStrike> strikes = new java.util.ArrayList<>();
    private long nextStrikeId = 1L;
    /** Obstacle episodes since this controller was loaded (not saved). */
    private int rootObstacleBursts;
    @Nullable private RootObstacleBurstSnapshot lastRootObstacleBurst;

    public KunlunSacredTreeEntity(EntityType<? extends KunlunSacredTreeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.damage = 12.0F;
    }

    /** Binds the tree to its owner, anchor, seed ticket, algorithm seed, sect, generation and predecessor. */
    public void configure(LivingEntity owner, net.minecraft.core.BlockPos anchor, long seedTicket, int algorithmSeed,
                          @Nullable String sectId, long generation, @Nullable UUID predecessorController) {
        this.ownerUuid = owner == null ? null : owner.m_20148_();
        this.anchor = anchor.m_7949_();
        this.seedTicket = seedTicket;
        this.algorithmSeed = algorithmSeed;
        this.sectId = sectId == null ? "" : sectId;
        // The lifecycle data counts generations by seed ticket.
        this.generation = generation > 0L ? generation : Math.max(1L, seedTicket);
        this.predecessorController = predecessorController;
        this.plan = null;
        this.planLogs = null;
        m_6034_(anchor.m_123341_() + 0.5D, anchor.m_123342_(), anchor.m_123343_() + 0.5D);
    }

    /** Takes over from the tree it replaces: it waits until that generation is cleaned. */
    public void acceptPredecessor(long predecessorGeneration, @Nullable UUID predecessorController) {
        this.predecessorGeneration = Math.max(0L, predecessorGeneration);
        this.predecessorController = predecessorController;
        this.generation = Math.max(generation, this.predecessorGeneration + 1L);
        this.waitingForPredecessor = this.predecessorGeneration > 0L;
    }

    public java.util.Optional<UUID> ownerUuid() {
        return java.util.Optional.ofNullable(ownerUuid);
    }

    public long generation() {
        return generation;
    }

    public long predecessorGeneration() {
        return predecessorGeneration;
    }

    public long seedTicket() {
        return seedTicket;
    }

    public net.minecraft.core.BlockPos anchor() {
        return anchor;
    }

    public String sectId() {
        return sectId;
    }

    /** The owner's sect at cast time ("" for none). */
    public String ownerSectId() {
        return sectId;
    }

    /** The seed the growth plan is rolled from. */
    public int visualSeed() {
        return algorithmSeed;
    }

    public Phase phase() {
        if (isCleaning()) return Phase.CLEANING;
        return waitingForPredecessor ? Phase.WAITING_FOR_PREDECESSOR : Phase.ACTIVE;
    }

    public boolean isActivePhase() {
        return phase() == Phase.ACTIVE;
    }

    public boolean isWaitingForPredecessor() {
        return !isCleaning() && waitingForPredecessor;
    }

    public int activeAge() {
        return activeAge;
    }

    public void setActiveAgeForGameTest(int age) {
        this.activeAge = Math.max(0, age);
    }

    public boolean isCleaning() {
        return releaseReason != null;
    }

    @Nullable
    public ReleaseReason releaseReason() {
        return releaseReason;
    }

    /** A living tree that is not already cleaning up can be dismissed by its owner. */
    public boolean isDismissable() {
        return !isCleaning() && !m_213877_();
    }

    /** Starts the cleanup; the first reason given is kept. Running roots end at once. */
    public void beginCleanup(ReleaseReason reason) {
        if (releaseReason == null) releaseReason = reason == null ? ReleaseReason.DISMISSED : reason;
        clearStrikes();
    }

    /** Ends every running root, taking down the markers of those that have not struck. */
    private void clearStrikes() {
        for (RootStrike strike : strikes) {
            if (!strike.hit) sendMarker(com.teldavo.cultivation.network.SyncKunlunRootTargetMarkerPacket.remove(strike.id));
        }
        strikes.clear();
    }

    /** The clients that see the tree show (or drop) a root strike's target marker. */
    private void sendMarker(com.teldavo.cultivation.network.SyncKunlunRootTargetMarkerPacket packet) {
        if (m_9236_().f_46443_) return;
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> this), packet);
    }

    // ---- growth plan -------------------------------------------------------------------

    private List<PlanCell> plan() {
        if (plan == null) {
            List<PlanCell> cells = new java.util.ArrayList<>();
            java.util.Set<net.minecraft.core.BlockPos> logs = new java.util.HashSet<>();
            for (int[] offset : planOffsets(algorithmSeed)) {
                net.minecraft.core.BlockPos pos = anchor.m_7918_(offset[0], offset[1], offset[2]).m_7949_();
                cells.add(new PlanCell(pos, offset[3] == 1));
                if (offset[3] == 0) logs.add(pos);
            }
            plan = List.copyOf(cells);
            planLogs = logs;
        }
        return plan;
    }

    /** Cells of the static plan: logs first (from the ground up), then the canopy. */
    public int plannedBlockCount() {
        return plan().size();
    }

    public int growthCursor() {
        return growthCursor;
    }

    public boolean growthFinished() {
        return growthCursor >= plan().size();
    }

    public int lastPlacementInspections() {
        return lastPlacementInspections;
    }

    public int lastPlacementMutations() {
        return lastPlacementMutations;
    }

    public int lastCleanupInspections() {
        return lastCleanupInspections;
    }

    public int lastCleanupMutations() {
        return lastCleanupMutations;
    }

    /** Whether the static plan holds a cell at or above the anchor inside the chunk. */
    public boolean hasNonGroundStaticPlanCellInChunkForGameTest(net.minecraft.world.level.ChunkPos chunk) {
        if (chunk == null) return false;
        for (PlanCell cell : plan()) {
            if (cell.pos().m_123342_() >= anchor.m_123342_()
                    && (cell.pos().m_123341_() >> 4) == chunk.f_45578_ && (cell.pos().m_123343_() >> 4) == chunk.f_45579_) {
                return true;
            }
        }
        return false;
    }

    /**
     * The buttressed giant as offsets from the anchor ({dx, dy, dz, leaf}): a tapering trunk on a
     * wide base plate, ground roots, tiers of rising branches that end in leaf clusters, and a
     * crown. Logs come first from the ground up, then leaves, so the canopy starts late.
     */
    private static List<int[]> planOffsets(int seed) {
        java.util.Random random = new java.util.Random(0x4A49414E4D55L ^ (seed * 0x9E3779B97F4A7C15L));
        int trunkHeight = 52 + random.nextInt(8);
        java.util.Map<Long, Boolean> cells = new java.util.HashMap<>();
        for (int dy = 0; dy <= trunkHeight; dy++) {
            double radius = dy <= 3 ? 7.0D - dy * 0.6D : 5.2D - 2.6D * dy / trunkHeight;
            blob(cells, 0.0D, dy, 0.0D, radius, 0.5D, radius, false);
        }
        int roots = 6 + random.nextInt(3);
        double turn = random.nextDouble() * Math.PI * 2.0D;
        for (int i = 0; i < roots; i++) {
            double angle = turn + i * Math.PI * 2.0D / roots;
            limb(cells, angle, 0.5D, 4.0D, 0.0D, 10.0D + random.nextInt(5), 1.4D, 0.9D);
        }
        int index = 0;
        for (int base = 22; base <= trunkHeight - 3; base += 3) {
            for (int i = 0; i < 3; i++, index++) {
                double angle = index * 2.39996323D + (random.nextDouble() - 0.5D) * 0.4D;
                double length = 15.0D + random.nextInt(8);
                double rise = 0.25D + random.nextDouble() * 0.35D;
                double[] tip = limb(cells, angle, base, 2.5D, rise, length, 1.7D, 1.0D);
                double rx = 4.6D + random.nextDouble() * 1.6D;
                blob(cells, tip[0], tip[1] + 1.0D, tip[2], rx, 2.6D + random.nextDouble(), rx, true);
            }
        }
        for (int i = 0; i < 5; i++, index++) {
            double angle = index * 2.39996323D;
            double[] tip = limb(cells, angle, trunkHeight - 2, 1.5D, 1.1D, 9.0D, 1.3D, 0.9D);
            blob(cells, tip[0], tip[1] + 1.0D, tip[2], 5.5D, 3.2D, 5.5D, true);
        }
        blob(cells, 0.0D, trunkHeight + 2.0D, 0.0D, 9.5D, 6.0D, 9.5D, true);
        List<int[]> out = new java.util.ArrayList<>(cells.size());
        for (java.util.Map.Entry<Long, Boolean> e : cells.entrySet()) {
            long key = e.getKey();
            out.add(new int[]{(int) (key >> 40) - 512, (int) ((key >> 20) & 0xFFFFF) - 512, (int) (key & 0xFFFFF) - 512,
                    e.getValue() ? 1 : 0});
        }
        out.sort(java.util.Comparator.<int[]>comparingInt(c -> c[3]).thenComparingInt(c -> c[1])
                .thenComparingInt(c -> c[0] * c[0] + c[2] * c[2]).thenComparingInt(c -> c[0]).thenComparingInt(c -> c[2]));
        return out;
    }

    private static long planKey(int dx, int dy, int dz) {
        return ((long) (dx + 512) << 40) | ((long) (dy + 512) << 20) | (dz + 512);
    }

    /** Fills an ellipsoid; logs replace leaves, leaves never replace logs. */
    private static void blob(java.util.Map<Long, Boolean> cells, double cx, double cy, double cz,
                             double rx, double ry, double rz, boolean leaf) {
        for (int x = (int) Math.floor(cx - rx); x <= (int) Math.ceil(cx + rx); x++) {
            for (int y = (int) Math.floor(cy - ry); y <= (int) Math.ceil(cy + ry); y++) {
                for (int z = (int) Math.floor(cz - rz); z <= (int) Math.ceil(cz + rz); z++) {
                    double nx = (x - cx) / rx, ny = (y - cy) / ry, nz = (z - cz) / rz;
                    if (nx * nx + ny * ny + nz * nz > 1.0D) continue;
                    if (leaf) cells.putIfAbsent(planKey(x, y, z), Boolean.TRUE);
                    else cells.put(planKey(x, y, z), Boolean.FALSE);
                }
            }
        }
    }

    /** A tapering log limb leaving the trunk at the given angle; returns its tip. */
    private static double[] limb(java.util.Map<Long, Boolean> cells, double angle, double baseY, double startRadius,
                                 double rise, double length, double thickStart, double thickEnd) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double norm = Math.sqrt(1.0D + rise * rise);
        double x = cos * startRadius, y = baseY, z = sin * startRadius;
        for (double t = 0.0D; t <= length; t += 0.5D) {
            double thick = thickStart + (thickEnd - thickStart) * t / length;
            double px = x + cos * t / norm, py = y + rise * t / norm, pz = z + sin * t / norm;
            blob(cells, px, py, pz, thick, thick, thick, false);
        }
        return new double[]{x + cos * length / norm, y + rise * length / norm, z + sin * length / norm};
    }

    private static net.minecraft.world.level.block.state.BlockState logState() {
        return net.minecraft.world.level.block.Blocks.f_49999_.m_49966_();
    }

    private static net.minecraft.world.level.block.state.BlockState leafState() {
        return net.minecraft.world.level.block.Blocks.f_50050_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54419_, true);
    }

    // ---- placement ledger --------------------------------------------------------------

    /** Blocks the tree placed and still answers for. */
    public int ledgerSize() {
        return ledger.size();
    }

    /** A copy of the ledger in placement order. */
    public java.util.Map<net.minecraft.core.BlockPos, LedgerSnapshot> ledgerSnapshotForGameTest() {
        return new java.util.LinkedHashMap<>(ledger);
    }

    /** The live state still is what the tree placed (leaves may have changed their distance). */
    private static boolean matchesPlaced(net.minecraft.world.level.block.state.BlockState live,
                                         net.minecraft.world.level.block.state.BlockState placed) {
        if (live == null || placed == null) return false;
        if (live.equals(placed)) return true;
        return live.m_60734_() instanceof net.minecraft.world.level.block.LeavesBlock
                && live.m_60734_() == placed.m_60734_()
                && live.m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54418_,
                        placed.m_61143_(net.minecraft.world.level.block.LeavesBlock.f_54418_)).equals(placed);
    }

    /** Whether the state at pos is one this tree placed and still owns. */
    public boolean ownsCurrentPlacedState(@Nullable net.minecraft.core.BlockPos pos,
                                          @Nullable net.minecraft.world.level.block.state.BlockState state) {
        if (pos == null || state == null) return false;
        LedgerSnapshot row = ledger.get(pos);
        return row != null && matchesPlaced(state, row.placed());
    }

    private static boolean isLoaded(ServerLevel level, net.minecraft.core.BlockPos pos) {
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /** Drops rows of loaded cells that no longer hold what the tree placed, then re-files the durable claims. */
    public void reconcileDurablePlacementClaims(ServerLevel level) {
        ledger.entrySet().removeIf(e -> isLoaded(level, e.getKey())
                && !matchesPlaced(level.m_8055_(e.getKey()), e.getValue().placed()));
        java.util.Map<Long, net.minecraft.world.level.block.state.BlockState> claims = new java.util.LinkedHashMap<>();
        ledger.forEach((pos, row) -> claims.put(pos.m_121878_(), row.placed()));
        com.teldavo.cultivation.event.KunlunSacredTreeLifecycleData.reconcileControllerPlacements(level, m_20148_(), claims);
    }

    /**
     * Growth may take a loaded cell inside the build height that holds air or water and no
     * block entity, outside any dome that refuses the owner.
     */
    private boolean canGrowInto(ServerLevel level, @Nullable LivingEntity owner, net.minecraft.core.BlockPos pos) {
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_() || !isLoaded(level, pos)) {
            return false;
        }
        if (level.m_7702_(pos) != null) return false;
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        if (!state.m_60795_() && !state.m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)) return false;
        return com.teldavo.cultivation.event.SectProtectionDomeHandler.canDeployAnchoredConstruct(
                level, owner, List.of(new AABB(pos)));
    }

    /** Places one tree cell and files it in the ledger and the durable claims. */
    private boolean placeOwned(ServerLevel level, net.minecraft.core.BlockPos pos,
                               net.minecraft.world.level.block.state.BlockState placed) {
        if (ledger.size() >= MAX_LEDGER && !ledger.containsKey(pos)) return false;
        net.minecraft.core.BlockPos key = pos.m_7949_();
        LedgerSnapshot previous = ledger.get(key);
        net.minecraft.world.level.block.state.BlockState original = previous != null ? previous.original() : level.m_8055_(key);
        if (previous != null) {
            com.teldavo.cultivation.event.KunlunSacredTreeLifecycleData.releasePlacement(level, m_20148_(), key);
        }
        if (!com.teldavo.cultivation.event.KunlunSacredTreeLifecycleData.claimPlacement(level, m_20148_(), key, placed)) {
            return false;
        }
        level.m_7731_(key, placed, 18);
        ledger.put(key, new LedgerSnapshot(original, placed));
        return true;
    }

    /** One budgeted growth step along the static plan. */
    private void runGrowthStep(ServerLevel level, @Nullable LivingEntity owner) {
        lastPlacementInspections = 0;
        lastPlacementMutations = 0;
        if (isCleaning() || waitingForPredecessor || m_213877_()) return;
        List<PlanCell> cells = plan();
        boolean wasGrowing = growthCursor < cells.size();
        while (growthCursor < cells.size() && lastPlacementInspections < STEP_BUDGET
                && lastPlacementMutations < STEP_BUDGET) {
            PlanCell cell = cells.get(growthCursor++);
            lastPlacementInspections++;
            if (!canGrowInto(level, owner, cell.pos())) continue;
            if (placeOwned(level, cell.pos(), cell.leaf() ? leafState() : logState())) lastPlacementMutations++;
        }
        if (wasGrowing && growthFinished()) {
            level.m_5594_(null, anchor, com.teldavo.cultivation.registry.ModSounds.JIANMU_GROWTH.get(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.9F, 1.0F);
        }
    }

    /** One growth step with the owner held by the caller (game tests). */
    public void runGrowthTickForGameTest(LivingEntity owner) {
        if (m_9236_() instanceof ServerLevel level) runGrowthStep(level, owner);
    }

    // ---- cleanup -----------------------------------------------------------------------

    /**
     * One budgeted cleanup step, newest cells first: a loaded cell that still holds what the tree
     * placed gets its original back; one that someone else changed is left as it is. Cells in
     * unloaded chunks wait. An empty ledger is acknowledged once the predecessor is clean.
     */
    private void runCleanupStep(ServerLevel level) {
        lastCleanupInspections = 0;
        lastCleanupMutations = 0;
        clearStrikes();
        if (!ledger.isEmpty()) {
            List<net.minecraft.core.BlockPos> keys = new java.util.ArrayList<>(ledger.keySet());
            for (int i = keys.size() - 1; i >= 0 && lastCleanupInspections < STEP_BUDGET
                    && lastCleanupMutations < STEP_BUDGET; i--) {
                net.minecraft.core.BlockPos pos = keys.get(i);
                if (!isLoaded(level, pos)) continue;
                lastCleanupInspections++;
                LedgerSnapshot row = ledger.remove(pos);
                if (matchesPlaced(level.m_8055_(pos), row.placed())) {
                    level.m_7731_(pos, row.original(), 18);
                    lastCleanupMutations++;
                }
                com.teldavo.cultivation.event.KunlunSacredTreeLifecycleData.releasePlacement(level, m_20148_(), pos);
            }
        }
        if (ledger.isEmpty()) acknowledgeCleanup(level);
    }

    private boolean acknowledgeCleanup(ServerLevel level) {
        if (!ledger.isEmpty() || m_213877_()) return false;
        if (ownerUuid != null && !com.teldavo.cultivation.event.KunlunSacredTreeLifecycleData.markCleaned(
                level.m_7654_(), ownerUuid, generation, m_20148_(), predecessorGeneration)) {
            return false;
        }
        com.teldavo.cultivation.event.KunlunSacredTreeHandler.onControllerCleaned(level, this);
        m_146870_();
        return true;
    }

    /** Runs the cleanup (starting it if needed) until every loaded cell is restored; true when the ledger is empty. */
    public boolean drainLoadedCleanupForGameTest() {
        if (!(m_9236_() instanceof ServerLevel level)) return false;
        if (m_213877_()) return ledger.isEmpty();
        beginCleanup(ReleaseReason.TEST_CLEANUP);
        int before;
        do {
            before = ledger.size();
            runCleanupStep(level);
        } while (!ledger.isEmpty() && ledger.size() < before);
        return ledger.isEmpty();
    }

    // ---- root strikes ------------------------------------------------------------------

    /** This tree grows no roots or tendrils of its own accord: only clicked root strikes. */
    public List<net.minecraft.core.BlockPos> tendrilSnapshotForGameTest() {
        return List.of();
    }

    public int activeRootStrikeCount() {
        return strikes.size();
    }

    /** Markers stand over targets that their roots have not yet struck. */
    public int activeRootTargetMarkerCount() {
        int count = 0;
        for (RootStrike strike : strikes) if (!strike.hit) count++;
        return count;
    }

    public List<RootStrikeSnapshot> rootStrikeSnapshotsForGameTest() {
        List<RootStrikeSnapshot> out = new java.util.ArrayList<>(strikes.size());
        for (RootStrike strike : strikes) out.add(strike.snapshot());
        return out;
    }

    public int rootObstacleBurstCountForGameTest() {
        return rootObstacleBursts;
    }

    @Nullable
    public RootObstacleBurstSnapshot lastRootObstacleBurstForGameTest() {
        return lastRootObstacleBurst;
    }

    /** One root tick with the owner held by the caller (game tests). */
    public void runRootStrikeTickForGameTest(net.minecraft.server.level.ServerPlayer owner) {
        if (m_9236_() instanceof ServerLevel level) runRootStrikeStep(level, owner);
    }

    /** Same tree owner, the owner's tamed animal, or the owner's sect (at cast time or now). */
    private boolean isFriendlyTarget(ServerLevel level, @Nullable LivingEntity owner, LivingEntity target) {
        if (ownerUuid != null && ownerUuid.equals(target.m_20148_())) return true;
        if (owner != null && target instanceof net.minecraft.world.entity.TamableAnimal tame && tame.m_21830_(owner)) {
            return true;
        }
        com.teldavo.cultivation.cultivation.sect.SectSavedData sects =
                com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level);
        if (!sectId.isEmpty() && sectId.equals(sects.sectIdOf(target))) return true;
        return owner != null && sects.sameSect(owner, target);
    }

    /** Distance along the ray to where it enters the box, or -1 when it misses. */
    private static double rayEnters(Vec3 start, Vec3 dir, AABB box) {
        double near = 0.0D, far = Double.MAX_VALUE;
        double[] s = {start.f_82479_, start.f_82480_, start.f_82481_};
        double[] d = {dir.f_82479_, dir.f_82480_, dir.f_82481_};
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-12D) {
                if (s[axis] < min[axis] || s[axis] > max[axis]) return -1.0D;
                continue;
            }
            double t1 = (min[axis] - s[axis]) / d[axis], t2 = (max[axis] - s[axis]) / d[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1.0D;
        }
        return near;
    }

    /** An owned upper-trunk log of the static plan, nearest the target point. */
    @Nullable
    private net.minecraft.core.BlockPos rootSource(ServerLevel level, Vec3 targetPoint) {
        plan();
        net.minecraft.core.BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (java.util.Map.Entry<net.minecraft.core.BlockPos, LedgerSnapshot> e : ledger.entrySet()) {
            net.minecraft.core.BlockPos pos = e.getKey();
            int height = pos.m_123342_() - anchor.m_123342_();
            if (height < ROOT_SOURCE_MIN_HEIGHT || height > ROOT_SOURCE_MAX_HEIGHT || !planLogs.contains(pos)
                    || !isLoaded(level, pos) || !level.m_8055_(pos).equals(e.getValue().placed())) {
                continue;
            }
            double distance = Vec3.m_82512_(pos).m_82557_(targetPoint);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        return best;
    }

    private static Vec3 entityMarker(LivingEntity target, int lane) {
        return target.m_20182_().m_82520_(0.0D, target.m_20206_() + 0.42D + lane * 0.45D, 0.0D);
    }

    private static Vec3 blockMarker(net.minecraft.core.BlockPos pos, int lane) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.35D + lane * 0.45D, pos.m_123343_() + 0.5D);
    }

    /**
     * The owner clicks: the eye ray locks the first living non-friendly entity it passes
     * (blocks do not hide it), else the first block it meets. A root then leaves the upper trunk
     * for that exact target. At most {@link #MAX_ACTIVE_STRIKES} roots run at once.
     */
    public RootStrikeRequestResult requestRootStrike(ServerLevel level, @Nullable net.minecraft.server.level.ServerPlayer player, Vec3 look) {
        if (level == null || player == null || ownerUuid == null || !ownerUuid.equals(player.m_20148_())
                || !player.m_6084_() || player.m_213877_()
                || com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(player)
                || com.teldavo.cultivation.event.SpiritLockHandler.isEntityLocked(player)) {
            return RootStrikeRequestResult.INVALID_REQUEST;
        }
        if (isCleaning() || m_213877_() || waitingForPredecessor) return RootStrikeRequestResult.SOURCE_UNAVAILABLE;
        if (strikes.size() >= MAX_ACTIVE_STRIKES) return RootStrikeRequestResult.LIMIT_REACHED;
        Vec3 eye = player.m_146892_();
        Vec3 dir = look == null || look.m_82556_() < 1.0E-8 ? player.m_20154_() : look.m_82541_();
        Vec3 end = eye.m_82549_(dir.m_82490_(ROOT_STRIKE_RANGE));
        RootStrike strike = new RootStrike();
        LivingEntity entity = null;
        double entityDistance = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(1.0D),
                e -> e != player && e.m_6084_() && !e.m_213877_())) {
            double t = rayEnters(eye, dir, e.m_20191_());
            if (t >= 0.0D && t <= ROOT_STRIKE_RANGE && t < entityDistance && !isFriendlyTarget(level, player, e)) {
                entityDistance = t;
                entity = e;
            }
        }
        if (entity != null) {
            strike.kind = RootStrikeTargetKind.ENTITY;
            strike.targetUuid = entity.m_20148_();
            strike.targetPoint = entity.m_20191_().m_82399_();
        } else {
            for (double t = 0.0D; t <= ROOT_STRIKE_RANGE; t += 0.02D) {
                Vec3 point = eye.m_82549_(dir.m_82490_(t));
                net.minecraft.core.BlockPos cell = net.minecraft.core.BlockPos.m_274446_(point);
                if (!isLoaded(level, cell)) break;
                net.minecraft.world.level.block.state.BlockState state = level.m_8055_(cell);
                if (state.m_60795_() || state.m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)
                        || ownsCurrentPlacedState(cell, state)) {
                    continue;
                }
                strike.kind = RootStrikeTargetKind.BLOCK;
                strike.targetBlock = cell.m_7949_();
                strike.targetPoint = point;
                break;
            }
            if (strike.kind == null) return RootStrikeRequestResult.NO_TARGET;
        }
        net.minecraft.core.BlockPos source = rootSource(level, strike.targetPoint);
        if (source == null) return RootStrikeRequestResult.SOURCE_UNAVAILABLE;
        java.util.Set<Integer> lanes = new java.util.HashSet<>();
        for (RootStrike running : strikes) lanes.add(running.lane);
        while (lanes.contains(strike.lane)) strike.lane++;
        strike.id = nextStrikeId++;
        strike.origin = Vec3.m_82512_(source);
        strike.marker = entity != null ? entityMarker(entity, strike.lane) : blockMarker(strike.targetBlock, strike.lane);
        strikes.add(strike);
        sendMarker(entity != null
                ? com.teldavo.cultivation.network.SyncKunlunRootTargetMarkerPacket.entity(strike.id, strike.lane,
                        entity.m_19879_(), strike.marker)
                : com.teldavo.cultivation.network.SyncKunlunRootTargetMarkerPacket.block(strike.id, strike.lane,
                        strike.targetBlock, strike.marker));
        level.m_5594_(null, source, com.teldavo.cultivation.registry.ModSounds.JIANMU_ROOT_LAUNCH.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        return RootStrikeRequestResult.ACCEPTED;
    }

    /** Advances every root once. */
    private void runRootStrikeStep(ServerLevel level, @Nullable LivingEntity owner) {
        if (strikes.isEmpty() || isCleaning()) return;
        int[] bodyBudget = {ROOT_BODY_BUDGET};
        java.util.Iterator<RootStrike> it = strikes.iterator();
        while (it.hasNext()) {
            RootStrike strike = it.next();
            if (!advanceRoot(level, owner, strike, bodyBudget)) {
                it.remove();
                if (!strike.hit) sendMarker(com.teldavo.cultivation.network.SyncKunlunRootTargetMarkerPacket.remove(strike.id));
            }
        }
    }

    /** A root met an obstacle it may break: not bedrock-hard, no block entity, no barrier or dome shell. */
    private static boolean canBreakObstacle(ServerLevel level, net.minecraft.core.BlockPos pos,
                                            net.minecraft.world.level.block.state.BlockState state) {
        return level.m_7702_(pos) == null && state.m_60800_(level, pos) >= 0.0F
                && !state.m_60713_(net.minecraft.world.level.block.Blocks.f_50752_)
                && !state.m_60713_(com.teldavo.cultivation.registry.ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())
                && com.teldavo.cultivation.event.SectProtectionDomeHandler.domeOwningBarrier(level, pos) == null
                && com.teldavo.cultivation.event.SectProtectionDomeHandler.domeOwningProtectedShell(level, pos) == null;
    }

    /** Cells whose centre lies within radius of the segment a-b. */
    private static List<net.minecraft.core.BlockPos> cellsAlong(Vec3 a, Vec3 b, double radius) {
        List<net.minecraft.core.BlockPos> out = new java.util.ArrayList<>();
        AABB box = new AABB(a, b).m_82400_(radius);
        Vec3 ab = b.m_82546_(a);
        double lengthSqr = ab.m_82556_();
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                    Vec3 c = new Vec3(x + 0.5D, y + 0.5D, z + 0.5D);
                    double t = lengthSqr < 1.0E-12D ? 0.0D
                            : Math.max(0.0D, Math.min(1.0D, c.m_82546_(a).m_82526_(ab) / lengthSqr));
                    if (c.m_82557_(a.m_82549_(ab.m_82490_(t))) <= radius * radius) {
                        out.add(new net.minecraft.core.BlockPos(x, y, z));
                    }
                }
            }
        }
        // Nearest the root's start first.
        out.sort(java.util.Comparator.comparingDouble(p -> Vec3.m_82512_(p).m_82557_(a)));
        return out;
    }

    /**
     * One tick of one root; false when the root is done. An entity root ends at once when its
     * target is gone, dead or friendly. The head travels {@link #ROOT_STEP} blocks: a first
     * contact with foreign blocks is one obstacle burst (breakable ones break without drops,
     * others only flash), and the root body fills free cells behind it. An entity root strikes
     * on reaching its target and holds it a few ticks; a block root waits at a vacant target
     * cell and ends with an impact once the block is back.
     */
    private boolean advanceRoot(ServerLevel level, @Nullable LivingEntity owner, RootStrike strike, int[] bodyBudget) {
        LivingEntity target = null;
        if (strike.kind == RootStrikeTargetKind.ENTITY) {
            Entity found = strike.targetUuid == null ? null : level.m_8791_(strike.targetUuid);
            if (!(found instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_()
                    || isFriendlyTarget(level, owner, living)) {
                return false;
            }
            target = living;
            if (strike.hit) {
                target.m_20256_(Vec3.f_82478_);
                target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19597_, 40, 2));
                return ++strike.plungeTicks < ROOT_PLUNGE_TICKS;
            }
            strike.targetPoint = target.m_20191_().m_82399_();
            strike.marker = entityMarker(target, strike.lane);
        }
        Vec3 path = strike.targetPoint.m_82546_(strike.origin);
        double length = path.m_82553_();
        Vec3 dir = length < 1.0E-9D ? Vec3.f_82478_ : path.m_82490_(1.0D / length);
        double from = Math.min(strike.travelled, length);
        double to = Math.min(length, strike.travelled + ROOT_STEP);
        Vec3 a = strike.origin.m_82549_(dir.m_82490_(from));
        Vec3 b = strike.origin.m_82549_(dir.m_82490_(to));

        List<net.minecraft.core.BlockPos> obstacles = new java.util.ArrayList<>();
        for (net.minecraft.core.BlockPos pos : cellsAlong(a, b, ROOT_HEAD_RADIUS)) {
            if (pos.equals(strike.targetBlock) || !isLoaded(level, pos)) continue;
            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)
                    || ownsCurrentPlacedState(pos, state)) {
                continue;
            }
            obstacles.add(pos);
        }
        boolean contact = !obstacles.isEmpty();
        if (contact && !strike.contact) {
            int broken = 0;
            for (net.minecraft.core.BlockPos pos : obstacles) {
                if (canBreakObstacle(level, pos, level.m_8055_(pos))) {
                    level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 18);
                    broken++;
                }
            }
            rootObstacleBursts++;
            lastRootObstacleBurst = new RootObstacleBurstSnapshot(strike.id, obstacles.get(0), obstacles.size(), broken);
            level.m_5594_(null, obstacles.get(0), com.teldavo.cultivation.registry.ModSounds.JIANMU_ROOT_BREACH.get(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        strike.contact = contact;

        for (net.minecraft.core.BlockPos pos : cellsAlong(a, b, ROOT_BODY_RADIUS)) {
            if (bodyBudget[0] <= 0) break;
            if (pos.equals(strike.targetBlock)
                    || (target != null && target.m_20191_().m_82381_(new AABB(pos)))
                    || !canGrowInto(level, owner, pos)) {
                continue;
            }
            if (placeOwned(level, pos, logState())) bodyBudget[0]--;
        }
        strike.travelled = to;

        if (target != null) {
            if (to >= length - 1.0E-6D || target.m_20191_().m_82400_(0.5D).m_82390_(b)) {
                strike.hit = true;
                sendMarker(com.teldavo.cultivation.network.SyncKunlunRootTargetMarkerPacket.remove(strike.id));
                strike(level, target, damage);
                level.m_5594_(null, target.m_20183_(), com.teldavo.cultivation.registry.ModSounds.JIANMU_ROOT_ENTITY_HIT.get(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            return true;
        }
        if (to < length - 1.0E-6D) return true;
        if (level.m_8055_(strike.targetBlock).m_60795_()) {
            strike.waiting = true;
            return true;
        }
        strike.waiting = false;
        // Impact: the root bursts around the block it reached and leaves it standing.
        Vec3 center = Vec3.m_82512_(strike.targetBlock);
        for (net.minecraft.core.BlockPos pos : cellsAlong(center, center, 1.8D)) {
            if (!pos.equals(strike.targetBlock) && canGrowInto(level, owner, pos)) placeOwned(level, pos, logState());
        }
        level.m_5594_(null, strike.targetBlock, com.teldavo.cultivation.registry.ModSounds.JIANMU_ROOT_IMPACT_NEAR.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (isCleaning()) {
            syncRootStrikeReady(level, false);
            runCleanupStep(level);
            return;
        }
        if (waitingForPredecessor) {
            if (ownerUuid == null || !com.teldavo.cultivation.event.KunlunSacredTreeLifecycleData.isCleanedThrough(
                    level.m_7654_(), ownerUuid, predecessorGeneration)) {
                return;
            }
            waitingForPredecessor = false;
        }
        syncRootStrikeReady(level, true);
        if (++activeAge >= MAX_ACTIVE_AGE) {
            beginCleanup(ReleaseReason.EXPIRED);
            runCleanupStep(level);
            return;
        }
        LivingEntity owner = getOwnerEntity(level);
        if (owner != null) runGrowthStep(level, owner);
        runRootStrikeStep(level, owner);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        saveCommon(tag);
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        tag.m_128356_("anchor", anchor.m_121878_());
        tag.m_128356_("ticket", seedTicket);
        tag.m_128405_("seed", algorithmSeed);
        tag.m_128359_("sect", sectId);
        tag.m_128356_("generation", generation);
        tag.m_128356_("predecessorGeneration", predecessorGeneration);
        if (predecessorController != null) tag.m_128362_("predecessor", predecessorController);
        if (releaseReason != null) tag.m_128359_("release", releaseReason.name());
        tag.m_128379_("waiting", waitingForPredecessor);
        tag.m_128405_("activeAge", activeAge);
        tag.m_128405_("growthCursor", growthCursor);
        net.minecraft.nbt.ListTag rows = new net.minecraft.nbt.ListTag();
        for (java.util.Map.Entry<net.minecraft.core.BlockPos, LedgerSnapshot> e : ledger.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.m_128356_("Pos", e.getKey().m_121878_());
            row.m_128365_("Original", net.minecraft.nbt.NbtUtils.m_129202_(e.getValue().original()));
            row.m_128365_("Placed", net.minecraft.nbt.NbtUtils.m_129202_(e.getValue().placed()));
            rows.add(row);
        }
        tag.m_128365_("Ledger", rows);
        net.minecraft.nbt.ListTag roots = new net.minecraft.nbt.ListTag();
        for (RootStrike strike : strikes) roots.add(strike.save());
        tag.m_128365_("RootStrikes", roots);
        tag.m_128356_("nextStrikeId", nextStrikeId);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        loadCommon(tag);
        anchor = net.minecraft.core.BlockPos.m_122022_(tag.m_128454_("anchor"));
        seedTicket = tag.m_128454_("ticket");
        algorithmSeed = tag.m_128451_("seed");
        sectId = tag.m_128461_("sect");
        generation = tag.m_128454_("generation");
        predecessorGeneration = tag.m_128454_("predecessorGeneration");
        predecessorController = tag.m_128403_("predecessor") ? tag.m_128342_("predecessor") : null;
        releaseReason = null;
        for (ReleaseReason r : ReleaseReason.values()) if (r.name().equals(tag.m_128461_("release"))) releaseReason = r;
        waitingForPredecessor = tag.m_128471_("waiting");
        activeAge = tag.m_128451_("activeAge");
        growthCursor = tag.m_128451_("growthCursor");
        plan = null;
        planLogs = null;
        ledger.clear();
        net.minecraft.core.HolderLookup.RegistryLookup<net.minecraft.world.level.block.Block> blocks =
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_();
        net.minecraft.nbt.ListTag rows = tag.m_128437_("Ledger", 10);
        for (int i = 0; i < rows.size() && ledger.size() < MAX_LEDGER; i++) {
            CompoundTag row = rows.m_128728_(i);
            ledger.put(net.minecraft.core.BlockPos.m_122022_(row.m_128454_("Pos")), new LedgerSnapshot(
                    net.minecraft.nbt.NbtUtils.m_247651_(blocks, row.m_128469_("Original")),
                    net.minecraft.nbt.NbtUtils.m_247651_(blocks, row.m_128469_("Placed"))));
        }
        strikes.clear();
        net.minecraft.nbt.ListTag roots = tag.m_128437_("RootStrikes", 10);
        for (int i = 0; i < roots.size() && strikes.size() < MAX_ACTIVE_STRIKES; i++) {
            strikes.add(RootStrike.load(roots.m_128728_(i)));
        }
        nextStrikeId = Math.max(1L, tag.m_128454_("nextStrikeId"));
        rootObstacleBursts = 0;
        lastRootObstacleBurst = null;
    }


    /** Whether the owner's client was last told that its strike clicks reach this tree. */
    private boolean rootStrikeReadySent;

    /** Tells a player owner's client, when it changes, whether its strike clicks now request root strikes. */
    private void syncRootStrikeReady(ServerLevel level, boolean ready) {
        if (ready == rootStrikeReadySent || !(getOwnerEntity(level) instanceof net.minecraft.server.level.ServerPlayer player)) return;
        rootStrikeReadySent = ready;
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new com.teldavo.cultivation.network.SyncKunlunRootStrikeReadyPacket(ready));
    }
}
