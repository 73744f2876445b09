/*
 * Detects clusters of monster bodies in a server level and turns each cluster into a persisted
 * incident that brings a four-member squad of wandering cultivators through a rift to hunt them.
 * Forge event handlers feed it: joins, periodic living ticks and leaves call see, which attaches a
 * body to an incident as prey, records it as a loose sighting, or founds an incident once enough
 * eligible bodies crowd together. Every fifth level tick each incident advances: prey and gates
 * are rechecked, the squad arrives, marches and leaves, and chunk tickets pull in cold positions.
 * The prey-owner map and cell index are rebuilt from saved prey and portals on load and are never
 * written.
 */
package com.teldavo.cultivation.fumo;

import com.teldavo.cultivation.cultivation.beast.MowuBirths;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.cultivation.faction.FactionFortune;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.realmgate.MojieIncursion;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.tianku.BannerProjections;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * One instance per server level, obtained through data; every state change marks it dirty so the
 * incident and sighting lists are rewritten on save.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FumoPurgeService extends SavedData {
    /**
     * Radius in blocks for clustering, incident matching, gate checks and messages; it is always
     * compared squared, against 4096.
     */
    public static final int RADIUS = 64;
    /**
     * The scanned body counts itself, so it plus nine eligible neighbours within RADIUS found an
     * incident.
     */
    public static final int THRESHOLD = 10;
    /**
     * Squad slot 0 is the elder that coordinates and marches; slots 1 to 3 are the hunters that
     * service gates.
     */
    public static final int SQUAD_SIZE = 4;

    /**
     * A non-spectator player this close to the portal or to an unfinished member's last block
     * makes the incident count as witnessed.
     */
    private static final int WATCH_RADIUS = 128;
    /**
     * Ticks a chunk lease is held, also used as the ticket type's own lifespan.
     */
    private static final int COLD_LEASE = 180;
    /**
     * Cap on region tickets summed over all incidents in the level, where each incident can hold a
     * lease ticket and a pickup ticket.
     */
    private static final int TICKET_LIMIT = 4;
    /**
     * Tickets are keyed by incident id, so dropLease removes exactly the pair that lease added for
     * that incident.
     */
    private static final TicketType<UUID> SEARCH = TicketType.m_9465_(
            "fumo_pursuit", UUID::compareTo, COLD_LEASE);
    /**
     * Persistent-data keys: QUARRY on prey bodies holds their incident id and stays on the entity;
     * DUTY and SLOT tie a squad NPC to its incident and slot.
     */
    private static final String QUARRY = "FumoQuarry295";
    private static final String DUTY = "FumoPurge295";
    private static final String SLOT = "FumoPurgeSlot295";

    /**
     * Loads the saved instance from the level's data storage, or creates an empty one, under a
     * fixed name.
     */
    private static FumoPurgeService data(ServerLevel level) {
        return level.m_8895_().m_164861_(FumoPurgeService::load, FumoPurgeService::new, "teldavo_fumo_purge");
    }

    public static int count(ServerLevel level) {
        return data(level).incidents.size();
    }

    /**
     * Since && binds tighter than ||, any MowuEntity qualifies, while a wandering cultivator
     * qualifies only when it is not a manufactured summon or heart demon trial and MowuRules
     * accepts it.
     */
    private static boolean monsterBody(Entity body) {
        return body instanceof MowuEntity
                || body instanceof WanderingCultivatorEntity npc
                && !npc.isManufacturedSummon() && !npc.isHeartDemonTrial()
                && MowuRules.applies(npc);
    }

    /**
     * A body may be hunted only on a server level, while alive and not removed, and when none of
     * the soul-realm, projection, sealed, pact-owner or companion-partner checks claims it; see
     * drops prey that stops passing this.
     */
    public static boolean quarryEligible(LivingEntity body) {
        return body != null && body.m_9236_() instanceof ServerLevel level
                && monsterBody(body) && body.m_6084_() && !body.m_213877_()
                && !SoulStateHandler.isSoulRealmEntity(body)
                && !BannerProjections.isProjection(body)
                && !SealedBeastFactory.marked(body)
                && BeastPacts.owner(body) == null
                && CompanionLedger.get(level.m_7654_()).partner(body.m_20148_()) == null;
    }

    /**
     * Stamps the NPC with its incident and slot; duty later rejects the stamp unless that slot's
     * member id matches the NPC's UUID.
     */
    public static void mark(WanderingCultivatorEntity npc, UUID incident, int slot) {
        npc.getPersistentData().m_128362_(DUTY, incident);
        npc.getPersistentData().m_128405_(SLOT, slot);
    }

    @Nullable public static UUID eventId(WanderingCultivatorEntity npc) {
        return npc.getPersistentData().m_128403_(DUTY)
                ? npc.getPersistentData().m_128342_(DUTY) : null;
    }

    /**
     * Reads 0 when no slot is stored, so callers rely on duty to confirm the stamp first.
     */
    public static int slot(WanderingCultivatorEntity npc) {
        return npc.getPersistentData().m_128451_(SLOT);
    }

    /**
     * Resolves the NPC's incident only if it still exists, the stored slot lies in 0 to 3, and
     * that slot's member id equals the NPC's UUID; a stamp left by a member that arrivals has
     * since replaced yields null.
     */
    @Nullable private static Incident duty(WanderingCultivatorEntity npc) {
        UUID id = eventId(npc);
        if (id == null || !(npc.m_9236_() instanceof ServerLevel level)) return null;
        Incident inc = data(level).incidents.get(id);
        int slot = slot(npc);
        return inc != null && slot >= 0 && slot < SQUAD_SIZE
                && inc.squad[slot].id.equals(npc.m_20148_()) ? inc : null;
    }

    /**
     * True only while this NPC's own slot is LEAVING, which updateMember sets once its exit rift
     * opens.
     */
    public static boolean departing(WanderingCultivatorEntity npc) {
        Incident inc = duty(npc);
        return inc != null && inc.squad[slot(npc)].status == Status.LEAVING;
    }

    /**
     * Before the squad has marched, front still equals portal and the station is 2.25 blocks out
     * along facing and 0.8 up from the portal; after a march it is the front block the elder
     * reached. An NPC without a valid duty stays where it is.
     */
    public static Vec3 station(WanderingCultivatorEntity npc) {
        Incident inc = duty(npc);
        if (inc == null) return npc.m_20182_();
        return inc.front.equals(inc.portal)
                ? Vec3.m_82539_(inc.portal).m_82549_(inc.facing().m_82490_(2.25)).m_82520_(0, .8, 0)
                : Vec3.m_82539_(inc.front);
    }

    /**
     * Lists squad members that are ACTIVE, loaded in this level and alive, the caller included
     * when it qualifies; an NPC without a duty gets an empty list.
     */
    public static List<WanderingCultivatorEntity> allies(WanderingCultivatorEntity npc) {
        Incident inc = duty(npc);
        if (inc == null || !(npc.m_9236_() instanceof ServerLevel level)) return List.of();
        ArrayList<WanderingCultivatorEntity> out = new ArrayList<>(SQUAD_SIZE);
        for (Member m : inc.squad) {
            if (m.status == Status.ACTIVE && level.m_8791_(m.id) instanceof WanderingCultivatorEntity ally
                    && ally.m_6084_()) out.add(ally);
        }
        return out;
    }

    /**
     * Picks the loaded prey closest to the NPC by squared distance that still passes
     * quarryEligible; unloaded or ineligible prey are skipped, and null means none are in reach.
     */
    @Nullable public static LivingEntity target(WanderingCultivatorEntity npc) {
        Incident inc = duty(npc);
        if (inc == null || !(npc.m_9236_() instanceof ServerLevel level)) return null;
        LivingEntity closest = null;
        double best = Double.POSITIVE_INFINITY;
        for (UUID id : inc.prey.keySet()) {
            if (level.m_8791_(id) instanceof LivingEntity candidate && quarryEligible(candidate)) {
                double d = npc.m_20280_(candidate);
                if (d < best) {
                    closest = candidate;
                    best = d;
                }
            }
        }
        return closest;
    }

    /**
     * Complements target: only prey whose entity is not loaded are considered, ranked by distance
     * from the NPC to their last recorded block, so the squad can head for remembered positions.
     */
    @Nullable public static BlockPos waypoint(WanderingCultivatorEntity npc) {
        Incident inc = duty(npc);
        if (inc == null || !(npc.m_9236_() instanceof ServerLevel level)) return null;
        BlockPos best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (Map.Entry<UUID, BlockPos> entry : inc.prey.entrySet()) {
            if (level.m_8791_(entry.getKey()) != null) continue;
            double d = entry.getValue().m_203193_(npc.m_20182_());
            if (d < distance) {
                distance = d;
                best = entry.getValue();
            }
        }
        return best;
    }

    // Spatial index key: 64-block cells packed like a chunk position.
    private static long cell(BlockPos p) {
        // The arithmetic shift floors toward negative infinity, so x 130 lands in cell 2 and x -1
        // in cell -1, keeping every cell exactly 64 wide across zero.
        return ChunkPos.m_45589_(p.m_123341_() >> 6, p.m_123343_() >> 6);
    }

    /**
     * The index holds prey UUIDs at their last block and incident ids at their portal; nearby
     * tells the two apart through owners.
     */
    private void index(UUID id, BlockPos pos) {
        cells.computeIfAbsent(cell(pos), k -> new LinkedHashSet<>()).add(id);
    }

    /**
     * Empty sets are removed so the map only keeps occupied cells.
     */
    private void unindex(UUID id, BlockPos pos) {
        long key = cell(pos);
        Set<UUID> group = cells.get(key);
        if (group != null && group.remove(id) && group.isEmpty()) cells.remove(key);
    }

    /**
     * Because a cell is as wide as RADIUS, any point within 64 blocks lies in the 3 by 3 cells
     * around at. Each indexed prey contributes its recorded block and each incident id its portal;
     * the closest incident within 4096 squared blocks wins, with ties going to the later entry
     * since the test is <=.
     */
    @Nullable private Incident nearby(BlockPos at) {
        Incident found = null;
        double best = RADIUS * RADIUS;
        for (int x = (at.m_123341_() >> 6) - 1; x <= (at.m_123341_() >> 6) + 1; x++) {
            for (int z = (at.m_123343_() >> 6) - 1; z <= (at.m_123343_() >> 6) + 1; z++) {
                Set<UUID> group = cells.get(ChunkPos.m_45589_(x, z));
                if (group == null) continue;
                for (UUID id : group) {
                    Incident inc = owners.get(id);
                    BlockPos pos;
                    if (inc == null) {
                        inc = incidents.get(id);
                        if (inc == null) continue;
                        pos = inc.portal;
                    } else pos = inc.prey.get(id);
                    double dist = pos.m_123331_(at);
                    if (dist <= best) {
                        found = inc;
                        best = dist;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Records id as prey of inc at an immutable copy of at. An id owned by another incident is
     * left alone, and becoming prey removes any loose sighting. An unchanged position returns
     * without marking dirty; a move reindexes only when the 64-block cell changes, and any change
     * clears the incident's quiet timer.
     */
    private void observe(Incident inc, UUID id, BlockPos at) {
        if (owners.putIfAbsent(id, inc) != null && owners.get(id) != inc) return;
        sightings.remove(id);
        BlockPos old = inc.prey.put(id, at.m_7949_());
        if (at.equals(old)) return;
        if (old != null && cell(old) != cell(at)) unindex(id, old);
        index(id, at);
        inc.quietSince = -1;
        m_77762_();
    }

    /**
     * Fully detaches a prey id: record, cell entry, owner, pending birth and absence timer go
     * together, so owners and cells stay consistent with prey.
     */
    private void forget(Incident inc, UUID id) {
        BlockPos old = inc.prey.remove(id);
        if (old == null) return;
        unindex(id, old);
        owners.remove(id);
        inc.births.remove(id);
        inc.absentSince.remove(id);
        m_77762_();
    }

    /**
     * Claims a loaded body for inc unless another incident owns it: stamps QUARRY if the stored id
     * differs, consumes a pending birth, records the position, and raises highest to the body's
     * realm when its power index is greater.
     */
    private void track(Incident inc, LivingEntity body) {
        Incident owner = owners.get(body.m_20148_());
        if (owner != null && owner != inc) return;
        if (!inc.id.equals(body.getPersistentData().m_128403_(QUARRY)
                ? body.getPersistentData().m_128342_(QUARRY) : null)) {
            body.getPersistentData().m_128362_(QUARRY, inc.id);
        }
        boolean expected = inc.births.remove(body.m_20148_());
        observe(inc, body.m_20148_(), body.m_20183_());
        Realm rank = FactionFortune.realm(body);
        if (rank.powerIndex() > inc.highest.powerIndex()) {
            inc.highest = rank;
            m_77762_();
        }
        // A consumed birth changes the saved Birth flag even when observe saw no move, so it needs
        // its own dirty mark.
        if (expected) m_77762_();
    }

    /**
     * Routes one monster body. An ineligible body is dropped from sightings and usually from its
     * incident. An eligible one joins, in order, its owner, the incident in its QUARRY tag, or the
     * nearest incident; failing all three it is kept as a sighting, and with mayDispatch it may
     * found a new incident.
     */
    private void see(ServerLevel level, LivingEntity body, boolean mayDispatch) {
        UUID id = body.m_20148_();
        Incident inc = owners.get(id);
        if (!quarryEligible(body)) {
            if (sightings.remove(id) != null) m_77762_();
            // A dying MowuEntity keeps its prey record while its death flag is unset, or while a
            // stage above 0 has its split flag set and its done flag unset; otherwise an owned
            // ineligible body is forgotten.
            boolean awaitingSplit = body instanceof MowuEntity monster && monster.m_21224_()
                    && (!monster.getPersistentData().m_128471_("MowuDeathCommitted196")
                    || monster.stage() > 0
                    && monster.getPersistentData().m_128471_("MowuSplitCommitted171")
                    && !monster.getPersistentData().m_128471_("MowuDeathDone171"));
            if (inc != null && !awaitingSplit) {
                forget(inc, id);
                // A body still alive after losing eligibility also loses its QUARRY tag, so a
                // later scan cannot pull it back through the tag.
                if (body.m_6084_()) body.getPersistentData().m_128473_(QUARRY);
            }
            return;
        }
        // The tag outlives the owners entry, so a body forgotten while absent, for example by
        // reconcilePrey, rejoins its incident when seen again.
        if (inc == null && body.getPersistentData().m_128403_(QUARRY)) {
            inc = incidents.get(body.getPersistentData().m_128342_(QUARRY));
        }
        if (inc == null) inc = nearby(body.m_20183_());
        if (inc != null) {
            track(inc, body);
            return;
        }
        // put returns the previous block, so the sighting is marked dirty only when it is new or
        // has moved.
        if (!body.m_20183_().equals(sightings.put(id, body.m_20183_().m_7949_()))) m_77762_();
        // Join events and prey reconciliation pass false, so only the periodic living scan can
        // found an incident.
        if (!mayDispatch) return;
        // Collects eligible bodies in a sphere of RADIUS around the body, found through a box
        // inflated by 64 and then filtered by squared distance; the body itself is included.
        List<LivingEntity> local = level.m_6443_(LivingEntity.class,
                body.m_20191_().m_82400_(RADIUS),
                other -> body.m_20280_(other) <= RADIUS * RADIUS && quarryEligible(other));
        // If any neighbour already belongs to an incident, the body joins that incident instead of
        // founding a second one beside it.
        for (LivingEntity candidate : local) {
            Incident active = owners.get(candidate.m_20148_());
            if (active != null) {
                track(active, body);
                return;
            }
        }
        // Below ten, counting the body itself, the body stays only a sighting.
        if (local.size() < THRESHOLD) return;
        BlockPos gate = portalSite(level, body);
        if (gate == null) return;
        // Yaw in degrees from atan2(-dx, dz) follows Minecraft's rotation convention, so facing
        // points from the portal toward the body: with the body 10 blocks toward +z, dx 0 and dz
        // 10 give yaw 0, which faces +z.
        Vec3 to = body.m_20182_().m_82546_(Vec3.m_82539_(gate));
        float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        inc = new Incident(UUID.randomUUID(), gate, yaw, FactionFortune.realm(body));
        incidents.put(inc.id, inc);
        index(inc.id, gate);
        m_77762_();
        for (LivingEntity quarry : local) track(inc, quarry);
        // Called only after the incident is stored, indexed at its portal and tracking its prey.
        MowuBirths.get(level).claimNearbyPurgeBirths(level);
    }

    /**
     * Searches a fixed pattern around the body: heights 4, 2, 0, 7 and -2 in that order, each
     * trying the four points 5 blocks out on the axes, the four diagonals 4 blocks out, then the
     * body's own column; the first position portalFits accepts wins.
     */
    @Nullable private static BlockPos portalSite(ServerLevel level, LivingEntity body) {
        BlockPos base = body.m_20183_();
        for (int y : new int[]{4, 2, 0, 7, -2}) {
            for (int[] step : new int[][]{{-5, 0}, {5, 0}, {0, -5}, {0, 5},
                    {-4, -4}, {4, -4}, {4, 4}, {-4, 4}, {0, 0}}) {
                BlockPos p = base.m_7918_(step[0], y, step[1]);
                if (portalFits(level, p)) return p;
            }
        }
        // Fall back to the air just above the surface.
        for (int[] step : new int[][]{{-5, 0}, {5, 0}, {0, -5}, {0, 5}, {-4, -4},
                {4, -4}, {4, 4}, {-4, 4}, {0, 0}}) {
            BlockPos column = base.m_7918_(step[0], 0, step[1]);
            // Each fallback column must pass the halo check before its heightmap is read; the
            // candidate sits 3 blocks above the motion-blocking surface.
            if (!ChunkResidency.isHaloResident(level, column, 3)) continue;
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, column.m_123341_(),
                    column.m_123343_());
            BlockPos air = new BlockPos(column.m_123341_(), surface + 3, column.m_123343_());
            if (portalFits(level, air)) return air;
        }
        return null;
    }

    /**
     * Needs the block and 4 above it inside the build height, the ChunkResidency halo check with
     * radius 3, the spot inside the world border, no fluid there, and no collision in a box 1.6
     * wide and 3.5 tall rising from the block.
     */
    private static boolean portalFits(ServerLevel level, BlockPos p) {
        if (p.m_123342_() < level.m_141937_() || p.m_123342_() + 4 >= level.m_151558_()
                || !ChunkResidency.isHaloResident(level, p, 3)
                || !level.m_6857_().m_61937_(p) || !level.m_6425_(p).m_76178_()) return false;
        Vec3 v = Vec3.m_82539_(p);
        return level.m_45772_(new AABB(v.f_82479_ - .8, v.f_82480_, v.f_82481_ - .8,
                v.f_82479_ + .8, v.f_82480_ + 3.5, v.f_82481_ + .8));
    }

    /**
     * Registers an unborn child UUID as pending prey before its entity exists, choosing the
     * source's owner, the source's QUARRY incident, or the incident nearest pos. While pending,
     * reconcilePrey does not time it as absent; track clears the flag on first sight and
     * abandonBirth drops it. A child already owned is ignored.
     */
    public static void expectBirth(ServerLevel level, UUID child, BlockPos pos, @Nullable LivingEntity source) {
        if (!FactionFortune.eligibleWorld(level)) return;
        FumoPurgeService service = data(level);
        if (service.owners.containsKey(child)) return;
        Incident inc = source == null ? null : service.owners.get(source.m_20148_());
        if (inc == null && source != null && source.getPersistentData().m_128403_(QUARRY)) {
            inc = service.incidents.get(source.getPersistentData().m_128342_(QUARRY));
        }
        if (inc == null) inc = service.nearby(pos);
        if (inc == null) return;
        service.observe(inc, child, pos);
        inc.births.add(child);
        service.m_77762_();
    }

    /**
     * Copies the parent's incident, taken from owners or its QUARRY tag, to an eligible child not
     * yet owned; a child of untracked parents is left to the normal scans.
     */
    public static void inherit(LivingEntity parent, LivingEntity child) {
        if (!(parent.m_9236_() instanceof ServerLevel level) || !FactionFortune.eligibleWorld(level)
                || !quarryEligible(child)) return;
        FumoPurgeService service = data(level);
        Incident inc = service.owners.get(parent.m_20148_());
        if (inc == null && parent.getPersistentData().m_128403_(QUARRY)) {
            inc = service.incidents.get(parent.getPersistentData().m_128342_(QUARRY));
        }
        if (inc != null && !service.owners.containsKey(child.m_20148_())) service.track(inc, child);
    }

    /**
     * Only a still-pending child is removed; once seen and tracked it stays ordinary prey.
     */
    public static void abandonBirth(ServerLevel level, UUID child) {
        if (!FactionFortune.eligibleWorld(level)) return;
        FumoPurgeService service = data(level);
        Incident inc = service.owners.get(child);
        if (inc != null && inc.births.contains(child)) service.forget(inc, child);
    }

    /**
     * Entering bodies are seen without founding incidents. A squad NPC read back from disk is
     * rebound to its slot: a WAITING member becomes ACTIVE since its entity exists, its block is
     * refreshed, and a LEAVING member is flagged to open an exit rift again when the incident
     * finishes.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !FactionFortune.eligibleWorld(level)
                || !(event.getEntity() instanceof LivingEntity body)) return;
        if (monsterBody(body)) data(level).see(level, body, false);
        if (!event.loadedFromDisk() || !(body instanceof WanderingCultivatorEntity npc)
                || eventId(npc) == null) return;
        // Runs before the duty check, so every reloaded NPC still stamped with an event id gets
        // it, even one whose incident is gone.
        FumoSquad.migrateUniform(npc);
        Incident inc = duty(npc);
        if (inc == null) return;
        Member member = inc.squad[slot(npc)];
        if (member.status == Status.WAITING) member.status = Status.ACTIVE;
        member.pos = npc.m_20183_().m_7949_();
        member.reopenExit = member.status == Status.LEAVING;
        data(level).m_77762_();
    }

    /**
     * Every 10 ticks a stamped squad NPC checks its duty: with no valid incident or a FINISHED
     * slot it is released if bonded and discarded otherwise, and bonding while on duty finishes
     * its slot and releases it. Monster bodies are then scanned with dispatch allowed.
     */
    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        if (!(body.m_9236_() instanceof ServerLevel level)) return;
        if (body instanceof WanderingCultivatorEntity npc && eventId(npc) != null
                && npc.f_19797_ % 10 == 0) {
            Incident inc = duty(npc);
            if (inc == null || inc.squad[slot(npc)].status == Status.FINISHED) {
                if (FumoSquad.bonded(npc)) release(npc);
                else npc.m_146870_();
            } else if (FumoSquad.bonded(npc)) {
                inc.squad[slot(npc)].status = Status.FINISHED;
                data(level).m_77762_();
                release(npc);
            }
        }
        // Scans a monster once per 60 ticks, offset by the low six bits of its entity id so bodies
        // spread over the cycle: id 130 adds 2 and scans when tickCount is 58 modulo 60.
        if ((body.f_19797_ + (body.m_19879_() & 63)) % 60 != 0
                || !FactionFortune.eligibleWorld(level) || !monsterBody(body)) return;
        data(level).see(level, body, true);
    }

    /**
     * Splits leaving into removal and unloading, where a null reason or either unload reason
     * counts as unloading. Removal drops the sighting and forgets owned prey; unloading stores the
     * last block for sightings and prey, so waypoint and lease can use it. A squad NPC with a
     * valid duty has its slot's block recorded and is FINISHED on removal.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !FactionFortune.eligibleWorld(level)) return;
        Entity entity = event.getEntity();
        if (!monsterBody(entity) && !(entity instanceof WanderingCultivatorEntity npc && eventId(npc) != null)) return;
        FumoPurgeService service = data(level);
        boolean removed = entity.m_146911_() != null
                && entity.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && entity.m_146911_() != Entity.RemovalReason.UNLOADED_WITH_PLAYER;
        if (removed && service.sightings.remove(entity.m_20148_()) != null) {
            service.m_77762_();
        } else if (!removed && service.sightings.containsKey(entity.m_20148_())) {
            service.sightings.put(entity.m_20148_(), entity.m_20183_().m_7949_());
            service.m_77762_();
        }
        Incident inc = service.owners.get(entity.m_20148_());
        if (inc != null) {
            if (removed) service.forget(inc, entity.m_20148_());
            else service.observe(inc, entity.m_20148_(), entity.m_20183_());
        }
        if (entity instanceof WanderingCultivatorEntity cultivator
                && (inc = duty(cultivator)) != null) {
            Member m = inc.squad[slot(cultivator)];
            m.pos = entity.m_20183_().m_7949_();
            if (removed) m.status = Status.FINISHED;
            service.m_77762_();
        }
    }

    /**
     * Clears the duty stamp before FumoSquad.release, so duty returns null for this NPC
     * afterwards.
     */
    private static void release(WanderingCultivatorEntity npc) {
        npc.getPersistentData().m_128473_(DUTY);
        npc.getPersistentData().m_128473_(SLOT);
        FumoSquad.release(npc);
    }

    /**
     * Works in the END phase of every fifth game tick; the incident list is copied because advance
     * can remove incidents.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !FactionFortune.eligibleWorld(level) || level.m_46467_() % 5 != 0) return;
        FumoPurgeService service = data(level);
        long now = level.m_46467_();
        for (Incident inc : new ArrayList<>(service.incidents.values())) service.advance(level, inc, now);
    }

    /**
     * One incident step. On ticks divisible by 20, every fourth call, prey are reconciled, stale
     * gates pruned, loose sightings adopted when the incident is empty, and the squad coordinated.
     * It then tracks quiet time, lets the squad arrive while there is work, updates each slot, and
     * either retires the incident or refreshes its chunk lease.
     */
    private void advance(ServerLevel level, Incident inc, long now) {
        if (now % 20 == 0) {
            reconcilePrey(level, inc, now);
            // Unloaded gate entries are kept as they are; a loaded one survives only as an enabled
            // RealmGateCore with the same identity that still links to Mojie and whose owner is
            // not nearby.
            inc.gates.entrySet().removeIf(gateEntry -> {
                if (!level.m_143340_(gateEntry.getKey())) return false;
                BlockEntity blockEntity = level.m_7702_(gateEntry.getKey());
                if (blockEntity instanceof RealmGateCore core
                        && core.identity.equals(gateEntry.getValue()) && core.enabled
                        && MojieIncursion.linksMojie(core)
                        && !gateOwnerPresent(level, core)) return false;
                m_77762_();
                return true;
            });
            // An incident with no prey and no gates adopts the sighting closest to its front plus
            // every sighting within 64 blocks of that one.
            if (inc.prey.isEmpty() && inc.gates.isEmpty() && !sightings.isEmpty()) {
                BlockPos next = Collections.min(sightings.values(),
                        Comparator.comparingDouble(inc.front::m_123331_));
                for (Map.Entry<UUID, BlockPos> entry : new ArrayList<>(sightings.entrySet())) {
                    if (next.m_123331_(entry.getValue()) <= RADIUS * RADIUS) {
                        observe(inc, entry.getKey(), entry.getValue());
                    }
                }
            }
            coordinate(level, inc, now);
        }
        // Quiet time starts when prey and gates are both empty and resets as soon as either has
        // entries again.
        boolean work = !inc.prey.isEmpty() || !inc.gates.isEmpty();
        if (!work && inc.quietSince < 0) {
            inc.quietSince = now;
            m_77762_();
        }
        if (work && inc.quietSince >= 0) {
            inc.quietSince = -1;
            m_77762_();
        }
        // An incident finishes after 60 quiet ticks: quiet from tick 1000 finishes at 1060.
        boolean finished = inc.quietSince >= 0 && now - inc.quietSince >= 60L;
        if (!finished && work) arrivals(level, inc, now);
        for (int i = 0; i < SQUAD_SIZE; i++) updateMember(level, inc, i, finished, now);
        // An incident is removed only once it is finished and every slot is FINISHED, freeing its
        // tickets and its portal index entry; otherwise its lease is refreshed.
        if (finished && Arrays.stream(inc.squad).allMatch(m -> m.status == Status.FINISHED)) {
            dropLease(level, inc);
            incidents.remove(inc.id);
            unindex(inc.id, inc.portal);
            m_77762_();
            return;
        }
        lease(level, inc, now);
    }

    /**
     * A player-placed gate counts as guarded when its owner is online in this level within 64
     * blocks; generated or ownerless gates never do.
     */
    static boolean gateOwnerPresent(ServerLevel level, RealmGateCore core) {
        if (core.generated() || core.owner == null) return false;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(core.owner);
        return owner != null && owner.m_9236_() == level
                && core.m_58899_().m_203193_(owner.m_20182_()) <= RADIUS * RADIUS;
    }

    /**
     * Announces each gate at most once per incident, tracked by identity in notifiedGates, to
     * players within 64 blocks; the message depends on whether the gate was broken.
     */
    static void gateHandled(ServerLevel level, WanderingCultivatorEntity npc,
            RealmGateCore core, boolean broken) {
        Incident inc = duty(npc);
        if (inc == null || !inc.notifiedGates.add(core.identity)) return;
        data(level).m_77762_();
        Component message = RealmGateCore.text(broken ? "purge_frame_broken" : "purge_closed_notice");
        for (ServerPlayer player : level.m_6907_()) {
            if (core.m_58899_().m_203193_(player.m_20182_()) <= RADIUS * RADIUS) {
                player.m_213846_(message);
            }
        }
    }

    /**
     * Attaches a gate that is open to Mojie and not guarded by its owner to the incident nearby
     * finds, or failing that to the first incident whose front is within 64 blocks.
     */
    public static void observeGate(ServerLevel level, RealmGateCore core) {
        if (!FactionFortune.eligibleWorld(level) || !MojieIncursion.openToMojie(core)
                || gateOwnerPresent(level, core)) return;
        FumoPurgeService service = data(level);
        Incident incident = service.nearby(core.m_58899_());
        if (incident == null) {
            for (Incident candidate : service.incidents.values()) {
                if (candidate.front.m_123331_(core.m_58899_()) <= RADIUS * RADIUS) {
                    incident = candidate;
                    break;
                }
            }
        }
        if (incident == null) return;
        // put returns the identity previously stored at that block, so only a new gate or a
        // changed identity resets quiet time and marks dirty.
        if (!core.identity.equals(incident.gates.put(core.m_58899_(), core.identity))) {
            incident.quietSince = -1;
            service.m_77762_();
        }
    }

    /**
     * Runs only once the elder is loaded and ACTIVE and no slot is still WAITING. Gates come
     * first: a hunter servicing the nearest loaded gate ends the step, and an unhandled gate draws
     * a march when it is clear, there is no enemy, or the elder may strike it. Otherwise the elder
     * marches on the nearest prey when far, stalled or straggling.
     */
    private void coordinate(ServerLevel level, Incident inc, long now) {
        if (!(level.m_8791_(inc.squad[0].id) instanceof WanderingCultivatorEntity elder)
                || inc.squad[0].status != Status.ACTIVE
                || Arrays.stream(inc.squad).anyMatch(m -> m.status == Status.WAITING)) return;
        List<WanderingCultivatorEntity> team = allies(elder);
        LivingEntity enemy = target(elder);
        BlockPos gate = inc.gates.keySet().stream().filter(level::m_143340_)
                .min(Comparator.comparingDouble(elder.m_20183_()::m_123331_)).orElse(null);
        // A gate is clear when no prey record lies within 64 blocks of it and no eligible monster
        // body is loaded there.
        if (gate != null && level.m_7702_(gate) instanceof RealmGateCore core) {
            boolean clear = inc.prey.values().stream()
                    .noneMatch(pos -> pos.m_123331_(gate) <= RADIUS * RADIUS)
                    && level.m_6443_(LivingEntity.class, new AABB(gate).m_82400_(RADIUS),
                    other -> monsterBody(other)
                            && gate.m_203193_(other.m_20182_()) <= RADIUS * RADIUS
                            && quarryEligible(other)).isEmpty();
            for (WanderingCultivatorEntity hunter : team) {
                // The first hunter whose serviceGate returns true ends coordination; the gate
                // entry is dropped once the core reports itself inactive.
                if (slot(hunter) > 0 && FumoSquad.serviceGate(level, hunter, core, clear)) {
                    if (!core.active) {
                        inc.gates.remove(gate);
                        m_77762_();
                    }
                    return;
                }
            }
            if (clear || enemy == null || FumoSquad.mayStrikeGate(level, elder, core)) {
                // Marches to the gate only after the march cooldown and while no hunter is already
                // at its controls.
                if (now >= inc.nextMarch && team.stream().filter(ally -> slot(ally) > 0)
                        .noneMatch(ally -> FumoSquad.atControls(level, ally, gate))) {
                    march(level, inc, elder, team, Vec3.m_82539_(gate), now);
                }
                // With live prey around a gate the elder may strike, control falls through to the
                // prey logic below.
                if (clear || enemy == null) return;
            }
        }
        if (enemy == null) return;
        // Progress means a new focus or a health drop on the current one; either restarts the
        // 60-tick stall timer.
        if (!enemy.m_20148_().equals(inc.focus) || enemy.m_21223_() < inc.health) {
            inc.lastProgress = now;
            inc.focus = enemy.m_20148_();
            inc.health = enemy.m_21223_();
        }
        if (now < inc.nextMarch) return;
        // Marches when the elder is over 32 blocks from the enemy, no progress came for 60 ticks,
        // or an ally strayed over 96 blocks from the elder; marching restarts the stall timer.
        if (elder.m_20280_(enemy) > 32 * 32 || now - inc.lastProgress >= 60L
                || team.stream().anyMatch(ally -> ally.m_20280_(elder) > 96 * 96)) {
            march(level, inc, elder, team, enemy.m_20182_(), now);
            inc.lastProgress = now;
        }
    }

    /**
     * Sets a 40-tick cooldown whether or not relocation succeeds; front moves to the elder's block
     * only on success, which also moves station off the portal.
     */
    private void march(ServerLevel level, Incident inc, WanderingCultivatorEntity elder,
            List<WanderingCultivatorEntity> team, Vec3 destination, long now) {
        inc.nextMarch = now + 40L;
        if (FumoSquad.relocate(level, elder, team, destination)) {
            inc.front = elder.m_20183_().m_7949_();
            m_77762_();
        }
    }

    /**
     * Walks a copy of prey since see and forget edit it. Loaded bodies are seen again, which
     * updates or drops them; an id without an entity is timed as absent only when its block and
     * chunk entities are loaded and it is not a pending birth, and is forgotten after 80 ticks:
     * missing first at 2000, forgotten at 2080.
     */
    private void reconcilePrey(ServerLevel level, Incident inc, long now) {
        for (Map.Entry<UUID, BlockPos> entry : new ArrayList<>(inc.prey.entrySet())) {
            UUID id = entry.getKey();
            Entity entity = level.m_8791_(id);
            if (entity instanceof LivingEntity body) see(level, body, false);
            if (entity != null || inc.births.contains(id) || !level.m_143340_(entry.getValue())
                    || !level.m_143319_(new ChunkPos(entry.getValue()).m_45588_())) {
                inc.absentSince.remove(id);
                continue;
            }
            if (now - inc.absentSince.computeIfAbsent(id, k -> now) >= 80L) forget(inc, id);
        }
    }

    /**
     * Brings WAITING members in through a rift at the portal. With none waiting, a finished elder
     * or a fully finished hunter group is replaced by fresh WAITING members with new ids, and
     * opensAt becomes the negated tick minus 200: at tick 5000 it is -5200, so the rift may open
     * from 5200.
     */
    private void arrivals(ServerLevel level, Incident inc, long now) {
        boolean needsOpening = Arrays.stream(inc.squad).anyMatch(member -> member.status == Status.WAITING);
        if (!needsOpening) {
            boolean noElder = inc.squad[0].status == Status.FINISHED;
            boolean noHunters = Arrays.stream(inc.squad, 1, SQUAD_SIZE)
                    .allMatch(member -> member.status == Status.FINISHED);
            if (noElder || noHunters) {
                if (noElder) inc.squad[0] = new Member(inc.portal);
                if (noHunters) {
                    for (int i = 1; i < SQUAD_SIZE; i++) inc.squad[i] = new Member(inc.portal);
                }
                // A non-positive value holds the negated tick before which the rift may not reopen.
                inc.opensAt = -now - 200L;
                m_77762_();
            }
            return;
        }
        // Nothing proceeds until the portal chunk's entities are loaded.
        if (!level.m_143319_(new ChunkPos(inc.portal).m_45588_())) return;
        // After a load, a rift recorded as open (positive opensAt) is treated as closed and
        // reopened at once, since 0 allows opening immediately.
        if (inc.reopenEntry) {
            inc.reopenEntry = false;
            if (inc.opensAt > 0) inc.opensAt = 0L;
        }
        if (inc.opensAt <= 0) {
            // Retries the rift each step until opening succeeds; opensAt then holds the opening
            // tick.
            if (now < -inc.opensAt) return;
            if (FumoRift.open(level, Vec3.m_82539_(inc.portal), inc.facing())) {
                inc.opensAt = now;
                m_77762_();
            }
            return;
        }
        // Handles only the first WAITING slot per step. Slot s spawns from 6 + 6s ticks after
        // opening, so with opening at 1000 slot 0 waits until 1006 and slot 3 until 1024; past 45
        // ticks the rift is treated as closed and reopened.
        for (int slot = 0; slot < SQUAD_SIZE; slot++) {
            Member m = inc.squad[slot];
            if (m.status != Status.WAITING) continue;
            if (now - inc.opensAt < 6 + slot * 6) return;
            if (now - inc.opensAt > 45) {
                inc.opensAt = 0L;
                m_77762_();
                return;
            }
            // An entity already using this member's UUID and stamped with this incident is adopted
            // rather than spawning another.
            if (level.m_8791_(m.id) instanceof WanderingCultivatorEntity already
                    && inc.id.equals(eventId(already))) {
                m.status = Status.ACTIVE;
                m.pos = already.m_20183_().m_7949_();
                m_77762_();
                return;
            }
            WanderingCultivatorEntity npc = FumoSquad.spawn(level, inc.id, m.id, slot,
                    inc.highest, Vec3.m_82539_(inc.portal), inc.facing());
            // A failed spawn leaves the slot WAITING for a later step.
            if (npc != null) {
                m.status = Status.ACTIVE;
                m.pos = npc.m_20183_().m_7949_();
                m_77762_();
            }
            return;
        }
    }

    /**
     * Drives one slot's lifecycle. WAITING slots finish with the incident. A loaded NPC tracks its
     * block and finishes on bonding, death or soul state; when the incident finishes it opens an
     * exit rift, turns LEAVING and is discarded 10 ticks later, with conversation or renewed work
     * pulling it back to ACTIVE. An unloaded member finishes after 80 ticks of absence in loaded
     * chunks.
     */
    private void updateMember(ServerLevel level, Incident inc, int slot, boolean finished, long now) {
        Member m = inc.squad[slot];
        if (m.status == Status.FINISHED) return;
        if (m.status == Status.WAITING) {
            if (finished) {
                m.status = Status.FINISHED;
                m_77762_();
            }
            return;
        }
        Entity entity = level.m_8791_(m.id);
        if (entity instanceof WanderingCultivatorEntity npc) {
            inc.absentSince.remove(m.id);
            if (!npc.m_20183_().equals(m.pos)) {
                m.pos = npc.m_20183_().m_7949_();
                m_77762_();
            }
            if (FumoSquad.bonded(npc)) {
                m.status = Status.FINISHED;
                m_77762_();
                release(npc);
                return;
            }
            if (npc.m_21224_() || SoulStateHandler.isSoulRealmEntity(npc)) {
                m.status = Status.FINISHED;
                m_77762_();
                release(npc);
                return;
            }
            boolean inConversation = finished && FumoSquad.socializing(npc);
            if (m.status == Status.LEAVING && (!finished || inConversation)) {
                m.status = Status.ACTIVE;
                m_77762_();
                return;
            }
            if (inConversation) return;
            // If the exit rift fails to open, the member stays as it is and retries on the next
            // step.
            if (finished && (m.status == Status.ACTIVE || m.reopenExit)) {
                if (!FumoRift.open(level, npc.m_20182_(), npc.m_20154_())) return;
                m.leaveAt = now + 10;
                m.status = Status.LEAVING;
                m.reopenExit = false;
                npc.m_6710_(null);
                npc.m_21573_().m_26573_();
                m_77762_();
            } else if (m.status == Status.LEAVING && now >= m.leaveAt) {
                m.status = Status.FINISHED;
                m_77762_();
                npc.m_146870_();
            }
            return;
        }
        // While the member's last block or its chunk entities are not loaded it cannot be judged
        // absent, so its timer is cleared.
        if (!level.m_143340_(m.pos) || !level.m_143319_(new ChunkPos(m.pos).m_45588_())) {
            inc.absentSince.remove(m.id);
            return;
        }
        if (now - inc.absentSince.computeIfAbsent(m.id, k -> now) >= 80L) {
            m.status = Status.FINISHED;
            inc.absentSince.remove(m.id);
            m_77762_();
        }
    }

    /**
     * True when any non-spectator player is within 128 blocks of the portal or of an unfinished
     * member's last block, or stands where nearby resolves to this incident.
     */
    private boolean witnessed(ServerLevel level, Incident inc) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            if (inc.portal.m_203193_(p.m_20182_()) <= WATCH_RADIUS * WATCH_RADIUS) return true;
            for (Member m : inc.squad) {
                if (m.status != Status.FINISHED
                        && m.pos.m_203193_(p.m_20182_()) <= WATCH_RADIUS * WATCH_RADIUS) return true;
            }
            if (nearby(p.m_20183_()) == inc) return true;
        }
        return false;
    }

    // Keeps the chunks around cold prey, gates or squad members loaded for a while.
    private void lease(ServerLevel level, Incident inc, long now) {
        // A held lease runs for COLD_LEASE ticks, then is dropped with a 40-tick pause; further
        // attempts are spaced 20 ticks apart. With no players in the level nothing is leased.
        if (inc.lease != null) {
            if (now < inc.leaseUntil) return;
            dropLease(level, inc);
            inc.nextLease = now + 40L;
        }
        if (now < inc.nextLease) return;
        inc.nextLease = now + 20L;
        if (!witnessed(level, inc) && level.m_6907_().isEmpty()) return;
        int allocated = 0;
        // Counts tickets held by every incident; this incident's own were dropped or never set at
        // this point, so they add nothing.
        for (Incident i : incidents.values()) {
            if (i.lease != null) allocated++;
            if (i.pickup != null) allocated++;
        }
        if (allocated >= TICKET_LIMIT) return;

        BlockPos coldPrey = null;
        BlockPos coldMember = null;
        BlockPos coldGate = null;
        boolean hasHunter = false;
        boolean hasPrey = false;
        // Any loaded prey means no prey destination; otherwise the first cold prey is the
        // candidate.
        for (Map.Entry<UUID, BlockPos> entry : inc.prey.entrySet()) {
            if (level.m_143340_(entry.getValue())) {
                hasPrey = true;
            } else if (coldPrey == null) {
                coldPrey = entry.getValue();
            }
        }
        // Hunters with a loaded block mark the squad as present. Among cold members later slots
        // replace earlier ones, so the pickup prefers the last cold hunter and falls back to the
        // elder; a cold WAITING member points at the portal.
        for (int slot = 0; slot < SQUAD_SIZE; slot++) {
            Member m = inc.squad[slot];
            if (m.status == Status.FINISHED) {
                continue;
            }
            if (level.m_143340_(m.pos)) {
                if (slot > 0) {
                    hasHunter = true;
                }
                continue;
            }
            if (m.status == Status.WAITING) {
                coldGate = inc.portal;
            }
            if (coldMember == null || slot > 0) {
                coldMember = m.pos;
            }
        }
        // With no prey at all, the first unloaded gate becomes the destination.
        BlockPos destination = hasPrey ? null : coldPrey;
        if (destination == null && !hasPrey) {
            destination = inc.gates.keySet().stream()
                    .filter(p -> !level.m_143340_(p)).findFirst().orElse(null);
        }
        // Pickup priority, lowest to highest: the cold member (skipped when a hunter is loaded and
        // prey remain), a cold ACTIVE elder, then the portal for cold waiting members.
        BlockPos pickup = hasHunter && !inc.prey.isEmpty() ? null : coldMember;
        if (inc.squad[0].status == Status.ACTIVE && !level.m_143340_(inc.squad[0].pos)) {
            pickup = inc.squad[0].pos;
        }
        if (coldGate != null) {
            pickup = coldGate;
        }
        if (destination == null && pickup == null) {
            return;
        }
        // The destination chunk is ticketed first and the pickup chunk second; a second distinct
        // chunk is taken only if both tickets fit under TICKET_LIMIT, otherwise no ticket is
        // added.
        ChunkPos first = new ChunkPos(destination != null ? destination : pickup);
        ChunkPos second = destination != null && pickup != null ? new ChunkPos(pickup) : null;
        if (second != null && !second.equals(first) && allocated + 2 > TICKET_LIMIT) {
            return;
        }

        // Level-2 region tickets keyed by incident id; lease, pickup and leaseUntil are kept in
        // memory only.
        inc.lease = first;
        inc.leaseUntil = now + COLD_LEASE;
        level.m_7726_().addRegionTicket(SEARCH, first, 2, inc.id, true);
        if (second != null && !second.equals(first)) {
            inc.pickup = second;
            level.m_7726_().addRegionTicket(SEARCH, second, 2, inc.id, true);
        }
    }

    /**
     * Removes with the same ticket type, chunk, level and key as were added, so the tickets match.
     */
    private static void dropLease(ServerLevel level, Incident inc) {
        if (inc.lease != null) level.m_7726_().removeRegionTicket(SEARCH, inc.lease, 2, inc.id, true);
        if (inc.pickup != null) {
            level.m_7726_().removeRegionTicket(SEARCH, inc.pickup, 2, inc.id, true);
        }
        inc.pickup = null;
        inc.lease = null;
    }

    /**
     * Writes incidents and sightings. Births ride as a Birth flag on prey rows; owners and cells
     * are rebuilt on load, while march, progress, absence, lease and reopenExit fields are not
     * written and restart from defaults.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag all = new ListTag();
        for (Incident inc : incidents.values()) {
            CompoundTag n = new CompoundTag();
            n.m_128362_("Id", inc.id);
            n.m_128356_("Portal", inc.portal.m_121878_());
            n.m_128350_("Yaw", inc.yaw);
            n.m_128359_("Realm", inc.highest.id());
            n.m_128356_("Open", inc.opensAt);
            n.m_128356_("Quiet", inc.quietSince);
            n.m_128356_("Front", inc.front.m_121878_());
            ListTag gates = new ListTag();
            inc.gates.forEach((pos, id) -> {
                CompoundTag g = new CompoundTag();
                g.m_128356_("Pos", pos.m_121878_());
                g.m_128362_("Id", id);
                gates.add(g);
            });
            n.m_128365_("Gates", gates);
            ListTag notices = new ListTag();
            inc.notifiedGates.forEach(id -> {
                CompoundTag receipt = new CompoundTag();
                receipt.m_128362_("Id", id);
                notices.add(receipt);
            });
            n.m_128365_("NotifiedGates327", notices);
            ListTag prey = new ListTag();
            inc.prey.forEach((id, pos) -> {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Id", id);
                t.m_128356_("Pos", pos.m_121878_());
                if (inc.births.contains(id)) t.m_128379_("Birth", true);
                prey.add(t);
            });
            n.m_128365_("Prey", prey);
            ListTag team = new ListTag();
            for (Member m : inc.squad) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Id", m.id);
                t.m_128359_("State", m.status.name());
                t.m_128356_("Pos", m.pos.m_121878_());
                t.m_128356_("Leave", m.leaveAt);
                team.add(t);
            }
            n.m_128365_("Team", team);
            all.add(n);
        }
        ListTag seen = new ListTag();
        sightings.forEach((id, pos) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            t.m_128356_("Pos", pos.m_121878_());
            seen.add(t);
        });
        tag.m_128365_("Sightings", seen);
        tag.m_128365_("Incidents", all);
        return tag;
    }

    /**
     * Sightings are read before incidents because observe removes a prey id from sightings, so an
     * id in both ends up as prey only. observe also rebuilds owners and cells and marks dirty,
     * which the final call clears so a fresh load does not count as a change.
     */
    static FumoPurgeService load(CompoundTag tag) {
        FumoPurgeService service = new FumoPurgeService();
        for (Tag entry : tag.m_128437_("Sightings", 10)) {
            CompoundTag t = (CompoundTag) entry;
            if (t.m_128403_("Id")) {
                service.sightings.put(t.m_128342_("Id"), BlockPos.m_122022_(t.m_128454_("Pos")));
            }
        }
        for (Tag entry : tag.m_128437_("Incidents", 10)) {
            CompoundTag n = (CompoundTag) entry;
            if (!n.m_128403_("Id")) continue;
            Incident inc = new Incident(n.m_128342_("Id"), BlockPos.m_122022_(n.m_128454_("Portal")),
                    n.m_128457_("Yaw"), Realm.byId(n.m_128461_("Realm")));
            if (n.m_128441_("Front")) inc.front = BlockPos.m_122022_(n.m_128454_("Front"));
            for (Tag row : n.m_128437_("Gates", 10)) {
                CompoundTag g = (CompoundTag) row;
                if (g.m_128403_("Id")) {
                    inc.gates.put(BlockPos.m_122022_(g.m_128454_("Pos")), g.m_128342_("Id"));
                }
            }
            for (Tag row : n.m_128437_("NotifiedGates327", 10)) {
                CompoundTag receipt = (CompoundTag) row;
                if (receipt.m_128403_("Id")) inc.notifiedGates.add(receipt.m_128342_("Id"));
            }
            // reopenEntry lets arrivals reopen a rift that the restored opensAt shows as open.
            inc.reopenEntry = true;
            inc.opensAt = n.m_128454_("Open");
            // Missing quiet data means not quiet.
            inc.quietSince = n.m_128441_("Quiet") ? n.m_128454_("Quiet") : -1;
            service.incidents.put(inc.id, inc);
            service.index(inc.id, inc.portal);
            for (Tag prey : n.m_128437_("Prey", 10)) {
                CompoundTag t = (CompoundTag) prey;
                if (!t.m_128403_("Id")) continue;
                UUID id = t.m_128342_("Id");
                service.observe(inc, id, BlockPos.m_122022_(t.m_128454_("Pos")));
                if (t.m_128471_("Birth")) inc.births.add(id);
            }
            ListTag team = n.m_128437_("Team", 10);
            // Reads at most SQUAD_SIZE rows; missing rows keep fresh WAITING members and an
            // unknown state name falls back to WAITING.
            for (int i = 0; i < Math.min(SQUAD_SIZE, team.size()); i++) {
                CompoundTag t = team.m_128728_(i);
                Member m = inc.squad[i];
                if (t.m_128403_("Id")) m.id = t.m_128342_("Id");
                try {
                    m.status = Status.valueOf(t.m_128461_("State"));
                } catch (IllegalArgumentException ignored) {
                    m.status = Status.WAITING;
                }
                m.pos = BlockPos.m_122022_(t.m_128454_("Pos"));
                m.leaveAt = t.m_128454_("Leave");
            }
        }
        service.m_77760_(false);
        return service;
    }

    /**
     * WAITING before spawn, ACTIVE while hunting, LEAVING after an exit rift opens, FINISHED when
     * done; FINISHED slots stay until the incident retires or arrivals replaces them.
     */
    private enum Status { WAITING, ACTIVE, LEAVING, FINISHED }

    private static final class Member {
        /**
         * The UUID the squad NPC for this slot is spawned under; duty matches NPCs against it.
         */
        UUID id = UUID.randomUUID();
        Status status = Status.WAITING;
        BlockPos pos;
        /**
         * Tick from which a LEAVING member is discarded.
         */
        long leaveAt;
        boolean reopenExit;

        Member(BlockPos pos) { this.pos = pos; }
    }

    /**
     * One hunt around a fixed portal: prey maps owned body UUIDs to their last block, births marks
     * prey not yet spawned, and gates maps gate blocks to gate identities.
     */
    private static final class Incident {
        final UUID id;
        final BlockPos portal;
        final float yaw;
        final Map<UUID, BlockPos> prey = new LinkedHashMap<>();
        final Set<UUID> births = new HashSet<>();
        final Member[] squad = new Member[SQUAD_SIZE];
        final Map<BlockPos, UUID> gates = new LinkedHashMap<>();
        final Set<UUID> notifiedGates = new HashSet<>();
        /**
         * Block the elder last marched to; it starts at the portal and anchors sighting adoption
         * and gate matching.
         */
        BlockPos front;
        long nextMarch;
        long lastProgress;
        UUID focus;
        float health;
        Realm highest;
        /**
         * Besides the negative hold-off form, 0 means the rift may open now and a positive value
         * is the tick it opened.
         */
        long opensAt;
        /**
         * -1 while there is work; otherwise the tick quiet time began.
         */
        long quietSince = -1;
        boolean reopenEntry;
        ChunkPos lease;
        ChunkPos pickup;
        long leaseUntil;
        long nextLease;
        /**
         * First tick each prey or member id was seen absent in loaded chunks; both kinds of id
         * share the map.
         */
        final Map<UUID, Long> absentSince = new HashMap<>();

        Incident(UUID id, BlockPos portal, float yaw, Realm highest) {
            this.id = id;
            this.portal = portal;
            this.front = portal;
            this.yaw = yaw;
            this.highest = highest;
            Arrays.setAll(squad, i -> new Member(portal));
        }

        /**
         * Horizontal unit vector for yaw at zero pitch.
         */
        Vec3 facing() { return Vec3.m_82498_(0, yaw); }
    }

    /**
     * incidents and sightings are persisted; owners maps each prey id to its incident and cells
     * indexes prey and portals by 64-block cell, both derived from the incidents.
     */
    private final Map<UUID, Incident> incidents = new LinkedHashMap<>();
    private final Map<UUID, BlockPos> sightings = new LinkedHashMap<>();
    private final Map<UUID, Incident> owners = new HashMap<>();
    private final Map<Long, Set<UUID>> cells = new HashMap<>();
}
