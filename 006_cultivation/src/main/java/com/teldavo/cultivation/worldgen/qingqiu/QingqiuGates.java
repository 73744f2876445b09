/*
 * Pairs generated Qingqiu settlement gates in the overworld with counterpart gates in the
 * LingjieContent world, and reports players who take a gate's input item or break its blocks.
 * Gates enter through loaded and prepare; at the end of each server tick, tick drains queued break
 * checks, rescans loaded gates every 20 ticks, and advances at most SEARCH_LIMIT concurrent
 * searches. A search plans hidden-village cells in the other world and holds chunk tickets around
 * the chosen gate pavilion until it is resident. It then writes a two-way link into the Links
 * saved data. Ended searches release their tickets and block a restart for IDLE_LIMIT ticks;
 * server stop clears all static state.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.city.CanyonCities;
import com.teldavo.cultivation.city.CityFeature;
import com.teldavo.cultivation.event.QingqiuWarehouseSecurity;
import com.teldavo.cultivation.realmgate.RealmGateContent;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateIndex;
import com.teldavo.cultivation.util.AtomicSavedDataFile;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuGates {
    /**
     * Block radius within which a live, non-spectator player must stand before a search may start.
     */
    public static final int START_RADIUS = 192;
    /**
     * Larger radius used while a search runs, so a player moving slightly past START_RADIUS does
     * not end it.
     */
    public static final int KEEP_RADIUS = 256;
    public static final int SEARCH_LIMIT = 4;
    /**
     * Ticks a candidate may go without generation progress before it is abandoned; also the delay
     * before a finished gate may search again.
     */
    static final int IDLE_LIMIT = 1200;
    /**
     * Chunk margin added on every side of the area whose generation prerequisites are requested.
     */
    private static final int GENERATION_RADIUS = 12;
    /**
     * Tickets are keyed by each search's lease UUID; the last argument is the ticket lifespan,
     * which warm must renew.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("teldavo_qingqiu_gate", UUID::compareTo, 100);
    /**
     * Keyed by gate identity, so one gate never runs two searches; insertion order makes tick step
     * them oldest first.
     */
    private static final Map<UUID, Search> SEARCHES = new LinkedHashMap<>();
    /**
     * Weak keys let gate objects that are no longer referenced drop out without an explicit unload
     * call.
     */
    private static final Set<RealmGateCore> LOADED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Gate identity to the game time before which prepare refuses to start a new search for that
     * gate.
     */
    private static final Map<UUID, Long> RETRY = new HashMap<>();
    /**
     * Breaks seen during the tick, checked at tick end once the block has actually changed; capped
     * at 512 entries.
     */
    private static final ArrayDeque<BreakCheck> BREAKS = new ArrayDeque<>();

    private QingqiuGates() {}

    public static void initialize(RealmGateCore gate, ResourceKey<Level> world, CompoundTag site) {
        // Only version-1, non-ancestral sites in the two supported worlds get a gate marker; other
        // gates are left untouched.
        if (site.m_128451_("Version") != 1 || site.m_128471_("Ancestral") || !supported(world)) return;
        CompoundTag tag = gate.m_187482_();
        CompoundTag marker = new CompoundTag();
        marker.m_128405_("Version", 1);
        marker.m_128356_("Site", site.m_128454_("Site"));
        marker.m_128356_("Region", site.m_128454_("Region"));
        tag.m_128365_("Qingqiu363", marker);
        // The identity depends only on world id and site, so the same site always yields the same
        // UUID; step rebuilds it the same way to predict the counterpart's address.
        tag.m_128362_("Identity", UUID.nameUUIDFromBytes(("qingqiu-gate363:" + world.m_135782_() + ":" + site.m_128454_("Site")).getBytes(StandardCharsets.UTF_8)));
        // Origin index 5 in the overworld and 0 elsewhere, the same choice correctOrigin checks
        // later.
        tag.m_128365_("Input", new ItemStack(RealmGateContent.ORIGINS.get(world.equals(Level.f_46428_) ? 5 : 0).get()).m_41739_(new CompoundTag()));
        tag.m_128379_("Enabled", true);
        // Clearing Destination and Return leaves the Links data as the only source of this gate's
        // pairing.
        tag.m_128473_("Destination");
        tag.m_128473_("Return");
        gate.m_142466_(tag);
        gate.m_6596_();
    }

    private static boolean supported(ResourceKey<Level> w) {
        return w.equals(Level.f_46428_) || w.equals(LingjieContent.WORLD);
    }

    public static boolean handles(RealmGateCore g) {
        return g.generated() && g.qingqiuMarker.m_128451_("Version") == 1;
    }

    /**
     * True only while the gate's origin still matches the one initialize assigned for its world.
     */
    public static boolean correctOrigin(RealmGateCore g) {
        return g.m_58904_() != null && supported(g.m_58904_().m_46472_())
                && g.origin() == (g.m_58904_().m_46472_().equals(Level.f_46428_) ? 5 : 0);
    }

    public static RealmGateIndex.Address target(RealmGateCore g) {
        // Null on a client level or while the gate has no link yet.
        return g.m_58904_() instanceof ServerLevel level ? Links.get(level.m_7654_()).peer(g.address()) : null;
    }

    public static void prepare(RealmGateCore g) {
        // Each guard makes prepare return early; for example, with four searches running the gate
        // simply waits for a later scan.
        if (!(g.m_58904_() instanceof ServerLevel level) || !handles(g) || !g.active
                || !correctOrigin(g) || SEARCHES.containsKey(g.identity) || SEARCHES.size() >= SEARCH_LIMIT
                || target(g) != null || level.m_46467_() < RETRY.getOrDefault(g.identity, 0L)
                || !visitor(g, START_RADIUS)) return;
        // The search always targets the other supported world: overworld gates look in Lingjie,
        // Lingjie gates in the overworld.
        ServerLevel other = level.m_7654_().m_129880_(level.m_46472_().equals(Level.f_46428_) ? LingjieContent.WORLD : Level.f_46428_);
        // Searching needs the target world's generator to use QingqiuBiomeSource, since the
        // candidates come from its village planning.
        if (other == null || !(other.m_7726_().m_8481_().m_62218_() instanceof QingqiuBiomeSource)) return;
        QingqiuGateTimeline.note(g.identity, "search_start", "source=" + level.m_46472_().m_135782_()
                + " " + g.m_58899_().m_123344_() + " target=" + other.m_46472_().m_135782_()
                + " searches=" + (SEARCHES.size() + 1));
        SEARCHES.put(g.identity, new Search(g, other));
    }

    private static boolean visitor(RealmGateCore g, int radius) {
        // Compares squared distances to skip a square root; START_RADIUS 192 becomes a limit of
        // 36864.
        return g.m_58904_() instanceof ServerLevel level && ChunkResidency.isResident(level, g.m_58899_())
                && level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_()
                && player.m_20238_(Vec3.m_82512_(g.m_58899_())) <= (double) radius * radius);
    }

    public static void loaded(RealmGateCore g) {
        if (g.m_58904_() instanceof ServerLevel && handles(g)) LOADED.add(g);
    }

    /**
     * Runs every 20 ticks so gates that loaded before a player came near still get a chance to
     * start a search.
     */
    private static void scanLoaded() {
        Iterator<RealmGateCore> it = LOADED.iterator();
        while (it.hasNext()) {
            RealmGateCore gate = it.next();
            // Gates failing the first check or no longer on a server level are dropped from the
            // set.
            if (gate.m_58901_() || !(gate.m_58904_() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            if (!SEARCHES.containsKey(gate.identity) && SEARCHES.size() < SEARCH_LIMIT
                    && visitor(gate, START_RADIUS) && target(gate) == null) {
                // An inactive gate whose 16-block halo is resident is refreshed first, because
                // prepare rejects inactive gates.
                if (!gate.active && ChunkResidency.isHaloResident(level, gate.m_58899_(), 16)) gate.refresh();
                prepare(gate);
            }
        }
    }

    public static void afterClick(RealmGateCore g, Player player, ItemStack before) {
        // Only clicks made while the input slot held a recognised origin item count.
        if (!(player instanceof ServerPlayer sp) || !handles(g) || RealmGateContent.origin(before) < 0) return;
        ItemStack now = g.inventory.m_8020_(0);
        // If the slot still holds at least as many of the same item with the same tag, nothing was
        // taken and no offense is raised.
        if (now.m_41613_() >= before.m_41613_() && ItemStack.m_150942_(before, now)) return;
        offense(sp, g.qingqiuMarker.m_128454_("Site"), g.m_58899_());
    }

    private static void offense(ServerPlayer player, long site, BlockPos at) {
        QingqiuWarehouseSecurity.onVerifiedGateOffense(player, site, at);
    }

    /**
     * Lowest priority lets other handlers cancel first; the queued check re-reads cancellation at
     * tick end as well.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) return;
        rememberBreak(level, event.getPos(), player, event);
    }

    private static void rememberBreak(ServerLevel level, BlockPos pos, ServerPlayer player, BlockEvent.BreakEvent event) {
        // Skips players in either excluded mode, unloaded positions, and breaks once 512 are
        // queued this tick.
        if (player.m_5833_() || player.m_7500_() || !ChunkResidency.isResident(level, pos) || BREAKS.size() >= 512) return;
        BlockState state = level.m_8055_(pos);
        // Only gate core and frame blocks are watched.
        if (!state.m_60713_(RealmGateContent.CORE.get()) && !state.m_60713_(RealmGateContent.FRAME.get())) return;
        CompoundTag site = QingqiuSettlementData.get(level).gateSiteAt(pos);
        // NBT type 4 is long; positions outside any recorded gate site are ignored.
        if (!site.m_128425_("Site", 4)) return;
        // Stores an immutable copy of the position and the block type seen before the break, for
        // comparison at tick end.
        BREAKS.add(new BreakCheck(level, pos.m_7949_(), state.m_60734_(), player, site.m_128454_("Site"), event));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void exploded(ExplosionEvent.Detonate event) {
        // Only explosions whose source is a server player are attributed; their checks carry no
        // event, so no cancellation test applies.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getExplosion().m_252906_() instanceof ServerPlayer player)) return;
        for (BlockPos pos : event.getAffectedBlocks()) rememberBreak(level, pos, player, null);
    }

    /**
     * One running pairing attempt for a source gate, stepped once per tick until step returns
     * true.
     */
    private static final class Search {
        final RealmGateCore source;
        final ServerLevel target;
        /**
         * Per-search ticket key, so closing this search releases only its own tickets.
         */
        final UUID lease = UUID.randomUUID();
        final ArrayDeque<ChunkPos> cells = new ArrayDeque<>();
        final Set<ChunkPos> held = new LinkedHashSet<>();
        final List<CompletableFuture<Void>> prerequisites = new ArrayList<>();
        CompletableFuture<StructureStart> planning;
        BlockPos expected;
        ChunkPos start;
        int age;
        int wait;
        int idle;
        long progress;
        boolean residentNoted;

        Search(RealmGateCore source, ServerLevel target) {
            this.source = source;
            this.target = target;
            // Cells are 1024-block regions: a gate at x = -10 falls in cell -1 because floorDiv
            // rounds down.
            int x = Math.floorDiv(source.m_58899_().m_123341_(), 1024);
            int z = Math.floorDiv(source.m_58899_().m_123343_(), 1024);
            ArrayList<ChunkPos> ordered = new ArrayList<>();
            // A 7 by 7 block of cells, 49 candidates, centred on the source gate's cell.
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                ordered.add(new ChunkPos(x + dx, z + dz));
            }
            // nearest village cells first
            ordered.sort(Comparator.<ChunkPos>comparingInt(c -> (c.f_45578_ - x) * (c.f_45578_ - x)
                    + (c.f_45579_ - z) * (c.f_45579_ - z)).thenComparingLong(ChunkPos::m_45588_));
            cells.addAll(ordered);
            ChunkPos here = new ChunkPos(source.m_58899_());
            // Starts generation prerequisites around the gate's own chunk position in the target
            // world before any plan exists.
            prepareAround(here, here);
        }

        void close() {
            // Releases every ticket this search placed and forgets the chunks, leaving the search
            // safe to drop.
            for (ChunkPos chunk : held) target.m_7726_().m_8438_(TICKET, chunk, 0, lease);
            held.clear();
        }

        void warm() {
            // Re-adds tickets for the held chunks; step calls this every 40 ticks, within the
            // 100-tick lifespan.
            for (ChunkPos chunk : held) target.m_7726_().m_8387_(TICKET, chunk, 0, lease);
        }

        void prepareAround(ChunkPos a, ChunkPos b) {
            // At most 64 futures: the constructor adds 15 (its two points coincide, leaving 5
            // points) and each candidate up to 18 more.
            if (prerequisites.size() >= 64) return;
            // The rectangle spanning both points is widened by GENERATION_RADIUS, and its four
            // corners are prepared along with the two points.
            int minX = Math.min(a.f_45578_, b.f_45578_) - GENERATION_RADIUS;
            int maxX = Math.max(a.f_45578_, b.f_45578_) + GENERATION_RADIUS;
            int minZ = Math.min(a.f_45579_, b.f_45579_) - GENERATION_RADIUS;
            int maxZ = Math.max(a.f_45579_, b.f_45579_) + GENERATION_RADIUS;
            LinkedHashSet<ChunkPos> points = new LinkedHashSet<>(List.of(a, b,
                    new ChunkPos(minX, minZ), new ChunkPos(minX, maxZ),
                    new ChunkPos(maxX, minZ), new ChunkPos(maxX, maxZ)));
            for (ChunkPos point : points) {
                try {
                    prerequisites.add(QingqiuGenerationGate.prepare(target, point, ChunkStatus.f_62315_)
                            .exceptionally(failed -> null));
                    prerequisites.add(CanyonCities.prepare(target, point, ChunkStatus.f_62315_)
                            .exceptionally(failed -> null));
                    prerequisites.add(CityFeature.prepare(target, point, ChunkStatus.f_62315_)
                            .exceptionally(failed -> null));
                } catch (RuntimeException failure) {
                    LogUtils.getLogger().debug("Qingqiu gate destination pre-planning skipped", failure);
                }
            }
        }

        // Signature over held chunk statuses and finished prerequisites; changes whenever generation advances
        long progress() {
            long signature = 1L;
            for (ChunkPos chunk : held) signature = signature * 41L
                    + QingqiuChunkMapAccess.status(target, chunk.f_45578_, chunk.f_45579_) + 3L;
            int done = 0;
            for (CompletableFuture<Void> future : prerequisites) if (future.isDone()) done++;
            return signature * 131L + done;
        }

        /**
         * Returns true when the search should end. Phases run in order: wait on a chosen
         * counterpart, else finish a pending plan, else plan the next cell.
         */
        boolean step() {
            // Hard cap of 6000 ticks per search, plus checks that the source and a nearby visitor
            // still qualify.
            if (++age > 6000 || source.m_58901_() || !visitor(source, KEEP_RADIUS) || !source.active
                    || !correctOrigin(source) || !ChunkResidency.isResident((ServerLevel) source.m_58904_(), source.m_58899_())) {
                QingqiuGateTimeline.note(source.identity, "search_end", "reason=" + (age > 6000 ? "age"
                        : !visitor(source, KEEP_RADIUS) ? "no_visitor" : "source_changed"));
                return true;
            }
            // Another path may already have linked this gate, which ends the search successfully.
            if (target(source) != null) return true;
            if (expected != null) {
                if (++wait % 40 == 0) warm();
                long now = progress();
                // Any change in the progress signature resets the idle count; after 1200 unchanged
                // ticks the candidate is dropped and the next cell is tried.
                if (now != progress) { progress = now; idle = 0; }
                else if (++idle > IDLE_LIMIT) {
                    QingqiuGateTimeline.note(source.identity, "candidate_abandoned", "counterpart="
                            + expected.m_123344_() + " idle=" + idle + "t waited=" + wait + "t");
                    close(); expected = null; return false;
                }
                // Waits, without losing the candidate, until every held chunk is resident.
                for (ChunkPos chunk : held) if (!ChunkResidency.isResident(target, chunk.f_45578_, chunk.f_45579_)) return false;
                if (!residentNoted) {
                    residentNoted = true;
                    QingqiuGateTimeline.note(source.identity, "counterpart_resident", "counterpart="
                            + expected.m_123344_() + " after=" + wait + "t");
                }
                LevelChunk chunk = ChunkResidency.residentChunk(target, start.m_45615_());
                Structure structure = target.m_9598_().m_175515_(Registries.f_256944_)
                        .m_7745_(new ResourceLocation("teldavo_cultivation", "qingqiu_hidden_village"));
                StructureStart actual = chunk == null ? null : chunk.m_213652_(structure);
                // Registers the generated village with the settlement data so its gate site can be
                // found by later break checks.
                if (actual != null && actual.m_73603_()) QingqiuSettlementData.get(target).register(actual);
                if (target.m_7702_(expected) instanceof RealmGateCore counterpart && handles(counterpart)) {
                    source.recheck(); counterpart.recheck();
                    // Both gates are rechecked first; bind still fails if either address is
                    // already linked to a different gate.
                    if (source.active && counterpart.active && source.shapeResident()
                            && counterpart.shapeResident()
                            && Links.get(target.m_7654_()).bind(source.address(), counterpart.address())) {
                        // Hands the counterpart address to QingqiuGateWarm once the link exists.
                        QingqiuGateWarm.adopt(target.m_7654_(), counterpart.address());
                        QingqiuGateTimeline.note(source.identity, "link_written", "counterpart="
                                + target.m_46472_().m_135782_() + " " + expected.m_123344_() + " after=" + wait + "t");
                        source.changed(); counterpart.changed();
                        return true;
                    }
                }
                QingqiuGateTimeline.note(source.identity, "candidate_rejected", "counterpart="
                        + expected.m_123344_() + " reason=gate_not_ready");
                // A counterpart that is missing or not ready rejects this candidate; the search
                // moves on to the remaining cells.
                close(); expected = null; return false;
            }
            if (planning != null) {
                if (!planning.isDone()) return false;
                // join cannot block here because isDone was checked just above.
                StructureStart plan = planning.join(); planning = null;
                if (!plan.m_73603_()) return false;
                // Uses the first gate_pavilion piece of the planned village; plans without one are
                // skipped.
                QingqiuBuildingPiece gate = plan.m_73602_().stream().filter(QingqiuBuildingPiece.class::isInstance)
                        .map(QingqiuBuildingPiece.class::cast).filter(piece -> piece.buildingName().equals("gate_pavilion"))
                        .findFirst().orElse(null);
                if (gate == null) return false;
                // The pavilion's local offset (6, 0, 8) is converted to world space as the
                // expected counterpart gate position.
                BlockPos pos = gate.worldPosition(new BlockPos(6, 0, 8));
                // Positions outside the target world's border are skipped.
                if (!target.m_6857_().m_61937_(pos)) return false;
                // Same formula as initialize, so this id equals the identity the counterpart will
                // receive.
                UUID id = UUID.nameUUIDFromBytes(("qingqiu-gate363:" + target.m_46472_().m_135782_()
                        + ":" + gate.settlement().m_128454_("Site")).getBytes(StandardCharsets.UTF_8));
                // A counterpart already linked to another gate is skipped.
                if (Links.get(target.m_7654_()).peer(new RealmGateIndex.Address(target.m_46472_(), pos, id)) != null) return false;
                expected = pos; start = plan.m_163625_(); wait = 0; idle = 0; residentNoted = false;
                // Holds the structure start chunk plus the 3 by 3 chunks around the gate, at most
                // 10 chunks.
                held.add(start); ChunkPos center = new ChunkPos(pos);
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    held.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
                }
                QingqiuGateTimeline.note(source.identity, "candidate_planned", "counterpart="
                        + target.m_46472_().m_135782_() + " " + pos.m_123344_() + " start=" + start.f_45578_ + "," + start.f_45579_);
                // Records the starting signature so only later changes count as progress.
                prepareAround(center, start); warm(); progress = progress();
                QingqiuGateTimeline.note(source.identity, "tickets_held", "chunks=" + held.size()
                        + " prerequisites=" + prerequisites.size());
                return false;
            }
            // All 49 cells tried without a link ends the search.
            if (cells.isEmpty()) {
                QingqiuGateTimeline.note(source.identity, "search_end", "reason=no_candidate");
                return true;
            }
            ChunkPos next = cells.removeFirst();
            planning = QingqiuVillageStructure.villagePlanAsync(target, next.f_45578_, next.f_45579_);
            QingqiuGateTimeline.note(source.identity, "candidate_plan", "cell=" + next.f_45578_ + "," + next.f_45579_);
            return false;
        }
    }

    private record BreakCheck(ServerLevel level, BlockPos pos, Block before, ServerPlayer player,
                              long site, BlockEvent.BreakEvent event) {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, after the tick's block changes are applied.
        if (event.phase != TickEvent.Phase.END) return;
        while (!BREAKS.isEmpty()) {
            BreakCheck check = BREAKS.removeFirst();
            // A break whose event was later cancelled is ignored.
            if (check.event() != null && check.event().isCanceled()) continue;
            if (check.player().m_284548_() != check.level()
                    || !ChunkResidency.isResident(check.level(), check.pos())
                    || check.level().m_8055_(check.pos()).m_60713_(check.before())) continue;
            offense(check.player(), check.site(), check.pos());
        }
        if (event.getServer() != null && event.getServer().m_129921_() % 20 == 0) scanLoaded();
        Iterator<Search> it = SEARCHES.values().iterator();
        while (it.hasNext()) {
            Search search = it.next();
            boolean done;
            // An exception ends just this search, which is still closed and given a retry time.
            try { done = search.step(); }
            catch (RuntimeException ex) {
                LogUtils.getLogger().warn("Qingqiu gate counterpart preparation failed", ex);
                done = true;
            }
            if (done) {
                search.close();
                // The retry map is simply emptied once it exceeds 1024 entries, which lets those
                // gates search again at once.
                if (RETRY.size() > 1024) RETRY.clear();
                RETRY.put(search.source.identity, search.source.m_58904_().m_46467_() + IDLE_LIMIT);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Tickets are released before the searches are dropped.
        SEARCHES.values().forEach(Search::close);
        SEARCHES.clear();
        RETRY.clear();
        BREAKS.clear();
        LOADED.clear();
        QingqiuGateTimeline.clear();
    }

    public static int pending() { return SEARCHES.size(); }
    /**
     * Total chunks held across all running searches.
     */
    public static int tickets() {
        return SEARCHES.values().stream().mapToInt(search -> search.held.size()).sum();
    }

    /**
     * Stores gate pairings in both directions; each pair always joins two different supported
     * worlds.
     */
    public static final class Links extends SavedData {
        private final Map<RealmGateIndex.Address, RealmGateIndex.Address> links = new HashMap<>();

        public static Links get(MinecraftServer server) {
            // Kept in the overworld's data storage under a single shared name.
            return server.m_129783_().m_8895_().m_164861_(Links::load, Links::new,
                    "teldavo_qingqiu_gates363");
        }

        public RealmGateIndex.Address peer(RealmGateIndex.Address from) { return links.get(from); }
        Map<RealmGateIndex.Address, RealmGateIndex.Address> view() { return Collections.unmodifiableMap(links); }
        private boolean bind(RealmGateIndex.Address first, RealmGateIndex.Address second) {
            if (first.world().equals(second.world())) return false;
            if (!supported(first.world()) || !supported(second.world())) return false;
            // Binding an existing pair again returns true without changes; if either end is linked
            // elsewhere it returns false.
            if (links.containsKey(first) || links.containsKey(second)) {
                return second.equals(links.get(first)) && first.equals(links.get(second));
            }
            // Writes both directions and marks the data dirty.
            links.put(first, second); links.put(second, first); m_77762_(); return true;
        }

        private static Links load(CompoundTag tag) {
            Links data = new Links();
            for (Tag entry : tag.m_128437_("Links", 10)) {
                CompoundTag row = (CompoundTag) entry;
                RealmGateIndex.Address first = RealmGateIndex.Address.read(row.m_128469_("A"));
                RealmGateIndex.Address second = RealmGateIndex.Address.read(row.m_128469_("B"));
                // Rebuilds both directions through bind, so rows whose address fails to read or
                // whose worlds conflict are dropped.
                if (first != null && second != null) data.bind(first, second);
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag rows = new ListTag();
            // links are stored both ways; only the overworld side of each pair is written
            links.forEach((a, b) -> {
                // Because bind requires two different worlds, and only the overworld is supported
                // besides Lingjie, every pair has exactly one overworld end and is written once.
                if (!a.world().equals(Level.f_46428_)) return;
                CompoundTag row = new CompoundTag();
                row.m_128365_("A", a.save()); row.m_128365_("B", b.save());
                rows.add(row);
            });
            tag.m_128365_("Links", rows);
            return tag;
        }

        public void m_77757_(File file) {
            // Writes only when dirty, and clears the flag only after a successful atomic write, so
            // a failed save is retried next time.
            if (!m_77764_()) return;
            try { AtomicSavedDataFile.write(this, file); m_77760_(false); }
            catch (IOException ex) { LogUtils.getLogger().error("Unable to save Qingqiu gate links", ex); }
        }
    }

}
