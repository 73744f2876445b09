/*
 * Drives two kinds of timed work from the server tick: building a paired secret-realm entrance,
 * and sending visitors out of the realm world. manifest waits 100 ticks after an event is
 * revealed, then queues a Build. tick loads both sites, computes one placement list, and places up
 * to 256 blocks per tick, recording each for restore. It then links the two RealmGateCore blocks
 * through finish, or undoes the work through rollback if the build fails or times out. checkReturn
 * queues a ReturnJob for any entity in the realm whose local event is not open, and tick searches
 * for a landing spot and moves it there. Both job maps are static, are capped in size, and are
 * emptied when the server stops.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.event.ReincarnationManager;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateEcho;
import com.teldavo.cultivation.realmgate.RealmGateRegion;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Event-side entrance build, return jobs, and gate enablement. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SecretRealmRuntime {
    /**
     * Key in a gate core's persistent data that holds its event id; eventGate checks that the key
     * is present and gateActive reads the id back.
     */
    public static final String EVENT = "ManifestationEvent250";
    /**
     * Key of the compound that beforeTravel writes on a traveler (world, packed position, event
     * id) and checkReturn reads to pick a destination; it is removed after a successful return.
     */
    public static final String RETURN = "SecretRealmReturn250";

    /**
     * Each job keys its tickets with its own random UUID, so releasing one job's chunks leaves
     * another job's tickets on the same chunks in place.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
            "secret_realm_entrance", Comparator.comparing(UUID::toString), 100);
    /**
     * Pending entrance builds keyed by event id, kept in insertion order; manifest allows at most
     * two at once.
     */
    private static final Map<UUID, Build> BUILDS = new LinkedHashMap<>();
    /**
     * Pending returns keyed by entity UUID; checkReturn allows at most eight and never queues an
     * entity twice.
     */
    private static final Map<UUID, ReturnJob> RETURNS = new LinkedHashMap<>();

    /**
     * root is the site in the source level and other is the matching spot in the realm, taken from
     * the event's slot. work is filled once, after both areas are loaded; cursor is the next
     * placement to make, and ticks is the build's age, checked against the 600-tick limit.
     */
    private static final class Build {
        final ManifestationData.Event event; final ServerLevel source;
        final ServerLevel target; final BlockPos root; final BlockPos other;
        final UUID ticket = UUID.randomUUID(); final RealmGateRuinPlan plan;
        List<Placement> work; int cursor, ticks;

        Build(ManifestationData.Event event, ServerLevel source, ServerLevel target) {
            this.event = event;
            this.source = source;
            this.target = target;
            root = event.site;
            other = SecretGeometry.entrance(target.m_7328_(), event.slot);
            // floorMod keeps the variant in 0..2 even for a negative seed: seed -7 gives 2, where
            // -7 % 3 would give -1.
            plan = new RealmGateRuinPlan(Math.floorMod(event.seed, 3), event.seed);
        }
    }
    private static final class ReturnJob {
        final LivingEntity player; final ServerLevel target; final BlockPos pos;
        final UUID ticket = UUID.randomUUID(); int ticks;

        ReturnJob(LivingEntity player, ServerLevel target, BlockPos pos) {
            this.player = player;
            this.target = target;
            this.pos = pos;
        }
    }

    /**
     * Adds or releases tickets on the 3x3 square of chunks centred on pos, nine chunks in all; a
     * release only matches an add made with the same id.
     */
    private static void tickets(ServerLevel level, BlockPos pos, UUID id, boolean add) {
        var center = new ChunkPos(pos);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            var chunk = new ChunkPos(center.f_45578_ + x, center.f_45579_ + z);
            if (add) level.m_7726_().m_8387_(TICKET, chunk, 0, id);
            else level.m_7726_().m_8438_(TICKET, chunk, 0, id);
        }
    }

    public static void manifest(ServerLevel world, ManifestationData.Event event) {
        // Skips events whose entrance is already linked, events already being built, and any event
        // while two builds are running.
        if (event.entrance != null || BUILDS.containsKey(event.id) || BUILDS.size() >= 2) return;
        // On the first call the reveal time is stamped and the saved data is flagged, so the
        // 100-tick wait survives across calls.
        if (event.revealAt == 0L) {
            event.revealAt = ManifestationEvents.now(world.m_7654_());
            ManifestationData.get(world.m_7654_()).m_77762_();
        }
        ManifestationEvents.anchor(world, event);
        // With revealAt at 1000, nothing is built before tick 1100.
        if (ManifestationEvents.now(world.m_7654_()) < event.revealAt + 100L) return;
        ServerLevel target = world.m_7654_().m_129880_(ManifestationContent.WORLD);
        if (target == null) return;
        // An event that still has terrain pending is queued without a fit check; tick then holds
        // it back until that terrain is no longer pending.
        if (SecretEntranceTerrain.pending(world.m_7654_(), event.id)
                || SecretEntranceSites.fits(world, event.site, SecretEntranceSites.plan(event))) {
            var built = new Build(event, world, target);
            BUILDS.put(event.id, built);
            // Realm-side tickets are added at once so those chunks are loading before tick first
            // tests ready.
            tickets(target, built.other, built.ticket, true);
            return;
        }
        // The site does not fit, so the anchor is removed and the reveal is reset; a later call
        // starts the 100-tick wait again.
        if (event.anchor != null && world.m_8791_(event.anchor) instanceof ManifestationEntity anchor) {
            anchor.m_146870_();
        }
        event.anchor = null;
        event.visited = false;
        event.revealAt = 0L;
        ManifestationData.get(world.m_7654_()).m_77762_();
    }

    /**
     * Both areas must be resident out to a halo of 12 before tick computes or places anything
     * there.
     */
    private static boolean ready(ServerLevel level, BlockPos pos) {
        return ChunkResidency.isHaloResident(level, pos, 12);
    }

    /**
     * before is the state seen when the list was built; tick refuses to place a block if that
     * state has changed since.
     */
    private record Placement(ServerLevel level, BlockPos pos, BlockState state, BlockState before) {}

    /**
     * Lists the blocks for the source side first and then the realm side, returning null when the
     * site no longer fits or a target block is not replaceable. Under layout blocks at relative y
     * 0 whose state passes m_280296_, it fills downward with Blocks.f_50222_ for up to six blocks
     * and stops at the first block that passes the same test. If the block three below passes,
     * depths 1 and 2 are filled. These supports are listed before the block above them, so they
     * are placed first.
     */
    private static List<Placement> work(Build build) {
        if (!SecretEntranceSites.fits(build.source, build.root, build.plan)) return null;
        var result = new ArrayList<Placement>();
        for (var pair : List.of(Map.entry(build.source, build.root), Map.entry(build.target, build.other))) {
            ServerLevel level = pair.getKey(); BlockPos root = pair.getValue();
            for (var entry : SecretEntranceTerrain.layout(level, root, build.plan).entrySet()) {
                BlockPos pos = root.m_121955_(entry.getKey());
                if (!SecretEntranceTerrain.replaceable(level, pos)) return null;
                BlockState before = level.m_8055_(pos);
                if (entry.getKey().m_123342_() == 0 && entry.getValue().m_280296_()) {
                    for (int depth = 1; depth <= 6; depth++) {
                        BlockPos support = pos.m_6625_(depth);
                        if (!ChunkResidency.isResident(level, support)
                                || SectTerritoryProtection.protectedAt(level, support)) return null;
                        BlockState old = level.m_8055_(support);
                        if (old.m_280296_()) break;
                        if (!SecretEntranceTerrain.replaceable(level, support)) return null;
                        result.add(new Placement(level, support, Blocks.f_50222_.m_49966_(), old));
                    }
                }
                result.add(new Placement(level, pos, entry.getValue(), before));
            }
        }
        return result;
    }

    /**
     * Returns false when either core block entity is missing, and tick then rolls the build back.
     * Otherwise it records both addresses on the event and, for each core, tags the event id, sets
     * slot 0 to the origin item, points returnTo at the other core and enables it. It then pairs
     * the frames with RealmGateEcho, fills both chests, removes the anchor and completes the
     * terrain record.
     */
    private static boolean finish(Build build) {
        var first = build.source.m_7702_(build.root.m_121955_(build.plan.core()));
        var second = build.target.m_7702_(build.other.m_121955_(build.plan.core()));
        if (!(first instanceof RealmGateCore a) || !(second instanceof RealmGateCore b)) return false;
        var event = build.event;
        event.entrance = a.address(); event.exit = b.address();
        for (var core : List.of(a, b)) {
            core.getPersistentData().m_128362_(EVENT, event.id);
            core.inventory.m_6836_(0, ManifestationContent.origin(event));
            core.returnTo = core == a ? b.address() : a.address();
            core.enabled = true; core.changed();
        }
        var frame = new HashSet<BlockPos>();
        // Frame positions are stored as offsets from the core, so they describe either side of the
        // pair alike.
        build.plan.blocks().forEach((pos, state) -> { if (RealmGateRegion.frame(state)) frame.add(pos.m_121996_(build.plan.core())); });
        RealmGateEcho.get(build.source.m_7654_()).pair(a, b, frame);
        for (var pair : List.of(Map.entry(build.source, build.root), Map.entry(build.target, build.other))) {
            BlockPos pos = pair.getValue().m_121955_(build.plan.chest());
            if (pair.getKey().m_7702_(pos) instanceof RandomizableContainerBlockEntity chest) {
                SecretSharedLoot.fill(pair.getKey(), chest, event.grade, event.seed, ItemStack.f_41583_);
            }
        }
        if (event.anchor != null && build.source.m_8791_(event.anchor) instanceof ManifestationEntity anchor) {
            anchor.m_146870_();
        }
        SecretEntranceTerrain.complete(build.source.m_7654_(), event.id);
        ManifestationData.get(build.source.m_7654_()).m_77762_();
        return true;
    }

    /**
     * Undoing a build relies on SecretEntranceTerrain restoring the blocks that tick remembered
     * for the event.
     */
    private static void rollback(Build build) {
        var server = build.source.m_7654_();
        SecretEntranceTerrain.restore(server, build.event.id);
    }

    public static boolean eventGate(RealmGateCore core) {
        return core.getPersistentData().m_128403_(EVENT);
    }

    /**
     * Every check must pass: the level is a server level, the core carries the event tag, and that
     * event still exists. Slot 0 must also hold a valid item whose RealmEvent matches the id, the
     * event must be open now, and the core must be the recorded entrance or exit.
     */
    public static boolean gateActive(RealmGateCore core) {
        if (!(core.m_58904_() instanceof ServerLevel level) || !eventGate(core)) return false;
        var event = ManifestationData.get(level.m_7654_()).events
                .get(core.getPersistentData().m_128342_(EVENT));
        return event != null && ManifestationContent.valid(core.inventory.m_8020_(0))
                && core.inventory.m_8020_(0).m_41783_().m_128342_("RealmEvent").equals(event.id)
                && event.open(ManifestationEvents.now(level.m_7654_()))
                && (core.address().equals(event.entrance) || core.address().equals(event.exit));
    }

    /**
     * Only players and owned visitors get a return point. It is written only when they leave from
     * an event gate outside the realm world, so coming back in through the realm-side gate never
     * overwrites it.
     */
    public static void beforeTravel(RealmGateCore from, LivingEntity traveler) {
        if (!(traveler instanceof ServerPlayer) && !SecretVisitors.owns(traveler)) return;
        if (!eventGate(from) || from.m_58904_().m_46472_().equals(ManifestationContent.WORLD)) return;
        var tag = new CompoundTag();
        tag.m_128359_("World", from.m_58904_().m_46472_().m_135782_().toString());
        // The stored position is the traveler's own block, not the gate core's.
        tag.m_128356_("Pos", traveler.m_20183_().m_121878_());
        tag.m_128362_("Event", from.getPersistentData().m_128342_(EVENT));
        traveler.getPersistentData().m_128365_(RETURN, tag);
    }

    /**
     * Order matters: visitors are told first and terrain is restored. Both gates are then retired
     * from the echo. A loaded core is disabled only if its identity matches, so a different gate
     * now standing at that position is left alone. Last, everyone in the realm goes through
     * checkReturn.
     */
    public static void close(MinecraftServer server, ManifestationData.Event event) {
        SecretVisitors.closing(server, event);
        SecretEntranceTerrain.restore(server, event.id);
        for (var address : Arrays.asList(event.entrance, event.exit)) {
            if (address != null) RealmGateEcho.get(server).retire(address.gate());
        }
        for (var address : Arrays.asList(event.entrance, event.exit)) {
            if (address == null) continue;
            ServerLevel level = server.m_129880_(address.world());
            if (level != null && ChunkResidency.isResident(level, address.pos())
                    && level.m_7702_(address.pos()) instanceof RealmGateCore core
                    && core.identity.equals(address.gate())) {
                core.enabled = false; core.changed();
            }
        }
        ServerLevel secret = server.m_129880_(ManifestationContent.WORLD);
        if (secret != null) for (var player : List.copyOf(secret.m_6907_())) checkReturn(player);
    }

    public static void checkReturn(ServerPlayer player) {
        checkReturn((LivingEntity) player);
    }

    /**
     * Does nothing for entities outside the realm world or already queued.
     */
    public static void checkReturn(LivingEntity player) {
        if (!(player instanceof ServerPlayer) && !SecretVisitors.owns(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(ManifestationContent.WORLD)
                || RETURNS.containsKey(player.m_20148_())) return;
        MinecraftServer server = level.m_7654_();
        // The entity's position gives a cell slot, and the entity stays while that slot's event is
        // open.
        var cell = SecretGeometry.at(level.m_7328_(), player.m_146903_(), player.m_146907_());
        var local = ManifestationData.get(server).at(cell.slot());
        if (local != null && local.open(ManifestationEvents.now(server))) return;
        CompoundTag tag = player.getPersistentData().m_128469_(RETURN);
        ServerLevel target = null; BlockPos pos = null;
        if (tag.m_128441_("World")) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("World"));
            if (id != null) target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            pos = BlockPos.m_122022_(tag.m_128454_("Pos"));
        }
        // Falls back to server.m_129783_() and its m_220360_ position when the tag is missing or
        // names an unknown world. The same happens when the stored level is the one the entity is
        // already in, or the position fails the m_6857_ check.
        if (target == null || target == player.m_9236_() || pos == null
                || !target.m_6857_().m_61937_(pos)) {
            target = server.m_129783_();
            pos = target.m_220360_();
        }
        // Over the cap nothing is queued; the 40-tick sweep in tick calls this again later.
        if (RETURNS.size() >= 8) return;
        var job = new ReturnJob(player, target, pos);
        RETURNS.put(player.m_20148_(), job);
        tickets(target, pos, job.ticket, true);
        if (player instanceof ServerPlayer human) {
            human.m_5661_(ManifestationContent.text("returning"), false);
        }
    }

    /**
     * Returns null while a restore is running near the target. Otherwise it walks square rings of
     * radius 0 to 8. Radius 2, for example, visits only the 16 cells where |x| or |z| is 2. Each
     * column is scanned from y+8 down to y-8, so the highest fitting spot in the nearest ring
     * wins. A spot also needs a resident halo of 2, a floor that passes the upward-face test and
     * is not f_50450_, and a cell that is not f_50083_. Last, the entity's box, shifted to that
     * point, must pass both collision tests.
     */
    private static Vec3 safe(ReturnJob job) {
        if (SecretEntranceTerrain.restoringNear(job.target, job.pos)) return null;
        for (int radius = 0; radius <= 8; radius++) for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (Math.abs(x) != radius && Math.abs(z) != radius) continue;
                for (int y = 8; y >= -8; y--) {
                    BlockPos pos = job.pos.m_7918_(x, y, z);
                    if (ChunkResidency.isHaloResident(job.target, pos, 2)
                            && job.target.m_8055_(pos.m_7495_()).m_60783_(job.target, pos.m_7495_(), Direction.UP)
                            && !job.target.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50450_)
                            && !job.target.m_8055_(pos).m_60713_(Blocks.f_50083_)) {
                        Vec3 point = Vec3.m_82539_(pos);
                        var box = job.player.m_20191_().m_82383_(point.m_82546_(job.player.m_20182_()));
                        if (job.target.m_45756_(job.player, box) && !job.target.m_46855_(box)) return point;
                    }
                }
            }
        }
        return null;
    }

    public static void tick(MinecraftServer server) {
        // Terrain work runs before builds, so pending checks see this tick's state.
        SecretEntranceTerrain.tick(server);
        var builds = BUILDS.values().iterator();
        while (builds.hasNext()) {
            var build = builds.next(); build.ticks++;
            // A build stays active only while its event is open and some player in the source
            // level is within 16384 (128 squared) of the root's centre.
            boolean active = build.event.open(ManifestationEvents.now(server)) && build.source.m_6907_().stream()
                    .anyMatch(player -> player.m_20238_(Vec3.m_82512_(build.root)) < 16384);
            // Inactive builds, and any build past 600 ticks, are rolled back, release their
            // tickets and are dropped.
            if (!active || build.ticks > 600) { rollback(build); tickets(build.target, build.other, build.ticket, false); builds.remove(); continue; }
            // Tickets are re-added every 40 ticks under the same id.
            if (build.ticks % 40 == 0) tickets(build.target, build.other, build.ticket, true);
            if (!ready(build.target, build.other) || !ready(build.source, build.root)) continue;
            if (build.work == null) {
                // Waits until no terrain for this event is pending before computing the list.
                if (SecretEntranceTerrain.pending(server, build.event.id)) continue;
                build.work = work(build);
                // Failing here needs no rollback, because nothing has been placed yet.
                if (build.work == null) { tickets(build.target, build.other, build.ticket, false); builds.remove(); continue; }
            }
            // At 256 placements per tick, a list of 1000 placements takes four ticks.
            boolean interrupted = false; int budget = 256;
            while (budget-- > 0 && build.cursor < build.work.size()) {
                var placement = build.work.get(build.cursor++);
                // Stops if the world changed since the list was built; rollback then restores
                // whatever was already remembered.
                if (!placement.level.m_8055_(placement.pos).equals(placement.before)
                        || !SecretEntranceTerrain.replaceable(placement.level, placement.pos)) {
                    interrupted = true; break;
                }
                // Recording happens before the write, so even a partial build can be restored.
                SecretEntranceTerrain.remember(placement.level, build.event.id, placement.pos,
                        placement.before, placement.state);
                placement.level.m_7731_(placement.pos, placement.state, 18);
                SecretEntranceTerrain.markBlockEntity(placement.level, build.event.id, placement.pos);
            }
            if (interrupted) { rollback(build); tickets(build.target, build.other, build.ticket, false); builds.remove(); }
            else if (build.cursor == build.work.size()) {
                // Tickets are released whether finish succeeds or fails.
                if (!finish(build)) rollback(build);
                tickets(build.target, build.other, build.ticket, false);
                builds.remove();
            }
        }
        var returns = RETURNS.values().iterator();
        while (returns.hasNext()) {
            var job = returns.next(); job.ticks++;
            // Entities that have died, been removed or already left the realm drop their job.
            if (!job.player.m_6084_() || job.player.m_213877_()
                    || !job.player.m_9236_().m_46472_().equals(ManifestationContent.WORLD)) {
                tickets(job.target, job.pos, job.ticket, false); returns.remove(); continue;
            }
            if (job.ticks % 40 == 0) tickets(job.target, job.pos, job.ticket, true);
            if (ready(job.target, job.pos)) {
                Vec3 point = safe(job);
                if (point != null) {
                    final Vec3 v = point;
                    Entity moved;
                    if (job.player instanceof ServerPlayer human) {
                        // Players are moved directly after grace tickets are added; other entities
                        // go through changeDimension with a teleporter that puts them at the
                        // chosen point.
                        ReincarnationManager.addDepartureGraceTickets(human);
                        human.m_8999_(job.target, v.f_82479_, v.f_82480_, v.f_82481_, human.m_146908_(), 0);
                        moved = human;
                    } else {
                        moved = job.player.changeDimension(job.target, new ITeleporter() {
                            public Entity placeEntity(Entity traveler, ServerLevel old,
                                    ServerLevel next, float yaw, Function<Boolean, Entity> reposition) {
                                Entity result = reposition.apply(false);
                                result.m_7678_(v.f_82479_, v.f_82480_, v.f_82481_, traveler.m_146908_(), 0);
                                return result;
                            }
                        });
                    }
                    // After a successful move the return tag is cleared and RealmGateCooldown is
                    // set 100 ticks ahead.
                    if (moved != null) {
                        if (moved instanceof LivingEntity living) SecretVisitors.afterTravel(living);
                        moved.f_19789_ = 0; moved.m_20256_(Vec3.f_82478_);
                        moved.getPersistentData().m_128473_(RETURN);
                        moved.getPersistentData().m_128356_("RealmGateCooldown",
                                ManifestationEvents.now(server) + 100);
                        tickets(job.target, job.pos, job.ticket, false); returns.remove(); continue;
                    }
                }
            }
            // On timeout only players lose their return tag. If they are still in the realm, the
            // next sweep queues them again with the fallback destination; owned visitors retry
            // toward their stored point.
            if (job.ticks > 600) {
                tickets(job.target, job.pos, job.ticket, false); returns.remove();
                if (job.player instanceof ServerPlayer) job.player.getPersistentData().m_128473_(RETURN);
            }
        }
        // Every 40 ticks the realm's players are swept again, which picks up anyone turned away by
        // the cap or left behind by a closed event.
        if (ManifestationEvents.now(server) % 40L == 0L) {
            ServerLevel level = server.m_129880_(ManifestationContent.WORLD);
            if (level != null) for (var player : List.copyOf(level.m_6907_())) checkReturn(player);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        SecretEntranceSites.clear();
        for (var build : BUILDS.values()) { rollback(build); tickets(build.target, build.other, build.ticket, false); }
        BUILDS.clear();
        for (var job : RETURNS.values()) tickets(job.target, job.pos, job.ticket, false);
        RETURNS.clear();
    }
}
