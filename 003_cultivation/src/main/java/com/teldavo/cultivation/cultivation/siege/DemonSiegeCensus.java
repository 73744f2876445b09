/*
 * Keeps a per-campaign roll of living defenders inside a siege target and decides when the target
 * is conquered. A census is built gradually: each tick call scans a few chunk columns of the
 * target's bounds and asks for chunk tickets when a column is not ready. Entity join, periodic
 * living tick, leave and death events keep the roll current in between. The defender map is
 * written back into the campaign's target tag, and censuses are cached per battle id until they
 * are forgotten or the server stops.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeCensus {
    /**
     * Most columns scanned per tick call, which bounds the cost of one scan step.
     */
    private static final int COLUMNS_PER_STEP = 8;
    /**
     * Time a missing column may be waited on, in the same units as the time read in tick, before
     * its ticket is dropped.
     */
    private static final int WAKE_TIMEOUT = 500;
    /**
     * Keyed by battle id. Each census also holds the server it was built for, so a census from an
     * earlier server is rebuilt instead of reused.
     */
    private static final Map<UUID, Census> CACHE = new HashMap<>();

    private DemonSiegeCensus() {
    }

    /**
     * Only Villagers and human WanderingCultivatorEntity NPCs not in soul state count, and only if
     * they also pass the two leading entity state checks.
     */
    public static boolean isDefender(LivingEntity entity) {
        return entity.m_6084_()
                && !entity.m_213877_()
                && (entity instanceof Villager
                || entity instanceof WanderingCultivatorEntity npc
                && npc.race() == Race.HUMAN
                && !npc.isNpcSoulState());
    }

    /**
     * Reuses the cached census unless there is none or it belongs to another server. Otherwise it
     * rebuilds from the target's stored "Census" tag, which restores defenders but starts with
     * cursor 0 and complete false.
     */
    private static Census censusFor(MinecraftServer server, DemonSiegeData.Campaign campaign) {
        Census census = CACHE.get(campaign.battleId);
        if (census == null || census.server != server) {
            census = new Census(server, campaign.target.m_128469_("Census"));
            CACHE.put(campaign.battleId, census);
        }
        return census;
    }

    /**
     * Walks the target's chunk columns in row-major order, resuming at census.cursor. For example,
     * with width 3 and cursor 4 it scans column (minX+1, minZ+1).
     */
    public static void tick(ServerLevel level, DemonSiegeData.Campaign campaign, DemonSiegeTarget target) {
        Census census = censusFor(level.m_7654_(), campaign);
        if (census.complete) {
            return;
        }
        // Shifting the floored block coordinates right by 4 turns them into chunk column indices,
        // so bounds from block 0 to 31 on x give minX 0, maxX 1, width 2.
        int minX = (int) Math.floor(target.bounds().f_82288_) >> 4;
        int minZ = (int) Math.floor(target.bounds().f_82290_) >> 4;
        int maxX = (int) Math.floor(target.bounds().f_82291_) >> 4;
        int maxZ = (int) Math.floor(target.bounds().f_82293_) >> 4;
        int width = maxX - minX + 1;
        int height = maxZ - minZ + 1;
        long total = (long) width * height;
        // Inverted bounds give a non-positive total, and more than 65536 columns (past 256 by 256)
        // is refused, so such targets never finish.
        if (total <= 0L || total > 65536L) {
            return;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        // Scan up to COLUMNS_PER_STEP loaded chunk columns; stop and wait as soon as one isn't loaded yet.
        for (int step = 0; step < COLUMNS_PER_STEP && census.cursor < total; step++) {
            ChunkPos column = new ChunkPos(
                    minX + census.cursor % width,
                    minZ + census.cursor / width
            );
            if (ChunkResidency.isResident(level, column.f_45578_, column.f_45579_)
                    && level.m_143319_(column.m_45588_())) {
                scan(level, campaign, target, census, column);
                census.cursor++;
                census.waitingSince = -1L;
                DemonSiegeTickets.release(level.m_7654_(), key(campaign));
                continue;
            }
            // While backing off after a timeout, nothing is requested. The early returns in this
            // loop also skip the completion check and save below.
            if (now < census.retryAfter) {
                return;
            }
            // Marks when waiting on this column began, so one timeout covers the whole wait rather
            // than each retry.
            if (census.waitingSince < 0L) {
                census.waitingSince = now;
            }
            // The chunk didn't load in time: drop the ticket and back off before asking again.
            if (now - census.waitingSince > WAKE_TIMEOUT) {
                // Example: waiting since 1000, at 1501 the wait is 501 > 500, so the ticket is
                // released and the next request comes no earlier than 1701.
                DemonSiegeTickets.release(level.m_7654_(), key(campaign));
                census.waitingSince = -1L;
                census.retryAfter = now + 200L;
                return;
            }
            // Asks for a ticket on the missing column under this campaign's key, then stops until
            // a later call finds it loaded.
            DemonSiegeTickets.request(level, column, key(campaign));
            return;
        }
        // Reached only when the loop ends without returning, either after its step limit or at the
        // last column.
        census.complete = census.cursor >= total;
        save(campaign, census);
        DemonSiegeData.get(level.m_7654_()).m_77762_();
    }

    /**
     * Replaces everything known about one column. Stored defenders of this dimension whose last
     * position lies in the column are dropped first, then the ones found now inside the target are
     * added back, so an entity that left is no longer counted.
     */
    private static void scan(ServerLevel level, DemonSiegeData.Campaign campaign, DemonSiegeTarget target,
                             Census census, ChunkPos column) {
        String dimension = level.m_46472_().m_135782_().toString();
        census.defenders.entrySet().removeIf(entry -> entry.getValue().dimension.equals(dimension)
                && new ChunkPos(entry.getValue().position).equals(column));
        // The box covers the whole column, from the level's lowest to its highest height bound,
        // plus one block on the far edges.
        AABB columnBox = new AABB(
                column.m_45604_(), level.m_141937_(), column.m_45605_(),
                column.m_45608_() + 1, level.m_151558_(), column.m_45609_() + 1
        );
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, columnBox, DemonSiegeCensus::isDefender)) {
            if (target.contains(entity.m_20182_())) {
                census.defenders.put(entity.m_20148_(), new Defender(dimension, entity.m_20183_()));
            }
        }
    }

    /**
     * Conquest needs a finished census with no known defenders, plus a live search of the target
     * bounds. If that search finds a defender it is fed back through observe and the answer is
     * false. A target that fails to load or a missing level also gives false.
     */
    public static boolean conquered(MinecraftServer server, DemonSiegeData.Campaign campaign) {
        Census census = censusFor(server, campaign);
        if (!census.complete || !census.defenders.isEmpty()) {
            return false;
        }
        DemonSiegeTarget target = DemonSiegeTarget.load(campaign.target);
        ServerLevel level = target == null ? null : DemonSiegeController.level(server, target.dimension());
        if (level == null) {
            return false;
        }
        // Guards against defenders the census missed, such as ones that entered scanned columns
        // without firing an observed event.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, target.bounds(), DemonSiegeCensus::isDefender)) {
            if (target.contains(entity.m_20182_())) {
                observe(entity);
                return false;
            }
        }
        return true;
    }

    public static int knownDefenders(MinecraftServer server, DemonSiegeData.Campaign campaign) {
        return censusFor(server, campaign).defenders.size();
    }

    /**
     * Returns null when no known defender is in the target's dimension. On equal distances the
     * earlier map entry wins, and the LinkedHashMap keeps insertion order.
     */
    @Nullable
    public static Vec3 closestPosition(MinecraftServer server, DemonSiegeData.Campaign campaign, Vec3 origin) {
        String dimension = campaign.target.m_128461_("Dimension");
        Vec3 closest = null;
        double best = Double.MAX_VALUE;
        for (Defender defender : censusFor(server, campaign).defenders.values()) {
            if (!dimension.equals(defender.dimension)) {
                continue;
            }
            Vec3 position = Vec3.m_82539_(defender.position);
            double distance = origin.m_82557_(position);
            if (distance < best) {
                best = distance;
                closest = position;
            }
        }
        return closest;
    }

    /**
     * Updates every active campaign with a loadable target: a qualifying entity inside it is put
     * at its current block, otherwise it is removed. The map returns the previous record, and
     * record equality means a defender standing still causes no save or dirty mark.
     */
    private static void observe(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        DemonSiegeData data = DemonSiegeData.get(level.m_7654_());
        for (DemonSiegeData.Campaign campaign : data.campaigns.values()) {
            if (!campaign.active() || campaign.target.m_128456_()) {
                continue;
            }
            DemonSiegeTarget target = DemonSiegeTarget.load(campaign.target);
            if (target == null) {
                continue;
            }
            Census census = censusFor(level.m_7654_(), campaign);
            Defender observed = isDefender(entity)
                    && target.dimension().equals(level.m_46472_().m_135782_().toString())
                    && target.contains(entity.m_20182_())
                    ? new Defender(target.dimension(), entity.m_20183_())
                    : null;
            Defender previous = observed == null
                    ? census.defenders.remove(entity.m_20148_())
                    : census.defenders.put(entity.m_20148_(), observed);
            if (!Objects.equals(previous, observed)) {
                save(campaign, census);
                data.m_77762_();
            }
        }
    }

    /**
     * Writes only the defender list, replacing the target's "Census" tag. The cursor and
     * completion flag are not stored.
     */
    private static void save(DemonSiegeData.Campaign campaign, Census census) {
        CompoundTag snapshot = new CompoundTag();
        ListTag defenders = new ListTag();
        for (Map.Entry<UUID, Defender> entry : census.defenders.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", entry.getKey());
            tag.m_128359_("Dimension", entry.getValue().dimension);
            // The packed long is read back with BlockPos.m_122022_ in the Census constructor.
            tag.m_128356_("Position", entry.getValue().position.m_121878_());
            defenders.add(tag);
        }
        snapshot.m_128365_("Defenders", defenders);
        campaign.target.m_128365_("Census", snapshot);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Only types that could ever qualify reach observe, which applies the full defender test.
        if (event.getEntity() instanceof LivingEntity living
                && (living instanceof Villager || living instanceof WanderingCultivatorEntity)) {
            observe(living);
        }
    }

    @SubscribeEvent
    public static void tickLiving(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        // Re-observes each candidate once per 20 counts of its tick counter, which keeps positions
        // fresh without a save check every tick.
        if (living.f_19797_ % 20 != 0
                || !(living instanceof Villager || living instanceof WanderingCultivatorEntity)) {
            return;
        }
        observe(living);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living)
                || !(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        // For any removal other than unloading, observe runs while the entity is leaving. If it no
        // longer passes isDefender, it is dropped from every census.
        if (living.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            if (living instanceof Villager || living instanceof WanderingCultivatorEntity) {
                observe(living);
            }
            return;
        }
        // Unloaded defenders stay counted at their last known position.
        ServerLevel level = (ServerLevel) event.getLevel();
        DemonSiegeData data = DemonSiegeData.get(level.m_7654_());
        for (DemonSiegeData.Campaign campaign : data.campaigns.values()) {
            if (!campaign.active()) {
                continue;
            }
            Census census = censusFor(level.m_7654_(), campaign);
            // Only campaigns that already count this entity are touched. An unloaded entity is
            // never added here.
            if (!census.defenders.containsKey(living.m_20148_())) {
                continue;
            }
            DemonSiegeTarget target = DemonSiegeTarget.load(campaign.target);
            if (target != null
                    && target.dimension().equals(level.m_46472_().m_135782_().toString())
                    && target.contains(living.m_20182_())) {
                census.defenders.put(living.m_20148_(), new Defender(target.dimension(), living.m_20183_()));
            } else {
                census.defenders.remove(living.m_20148_());
            }
            save(campaign, census);
            data.m_77762_();
        }
    }

    /**
     * Lowest priority with cancelled events included, so the handler sees the death after other
     * listeners. Removal is handed to CommittedDeathLedger.deferReward rather than done at once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void died(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The id is captured before the callback so the deferred work does not need the entity.
        UUID id = entity.m_20148_();
        CommittedDeathLedger.deferReward(event, entity, () -> {
            DemonSiegeData data = DemonSiegeData.get(level.m_7654_());
            for (DemonSiegeData.Campaign campaign : data.campaigns.values()) {
                if (!campaign.active()) {
                    continue;
                }
                Census census = censusFor(level.m_7654_(), campaign);
                if (census.defenders.remove(id) != null) {
                    save(campaign, census);
                    data.m_77762_();
                }
            }
        });
    }

    /**
     * Drops the cached census and releases its ticket through the server the census was built for.
     * The stored tag is left as it is.
     */
    public static void forget(DemonSiegeData.Campaign campaign) {
        Census removed = CACHE.remove(campaign.battleId);
        if (removed != null) {
            DemonSiegeTickets.release(removed.server, key(campaign));
        }
    }

    /**
     * Ticket key shared by request and release, so each campaign's tickets are separate.
     */
    private static String key(DemonSiegeData.Campaign campaign) {
        return "census:" + campaign.battleId;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears every census so none outlives its server. censusFor also catches a server
        // mismatch.
        CACHE.clear();
    }

    /**
     * Mutable scan state for one campaign, reached only through CACHE.
     */
    private static final class Census {
        final MinecraftServer server;
        /**
         * Keyed by entity UUID, so the same entity is never counted twice.
         */
        final Map<UUID, Defender> defenders = new LinkedHashMap<>();
        /**
         * Index of the next column in row-major order over the target's columns.
         */
        int cursor;
        /**
         * -1 means no column is being waited on.
         */
        long waitingSince = -1L;
        long retryAfter;
        boolean complete;

        Census(MinecraftServer server, CompoundTag tag) {
            this.server = server;
            // Type 10 selects compound entries. Entries that fail the Id check are skipped.
            for (Tag value : tag.m_128437_("Defenders", 10)) {
                CompoundTag defender = (CompoundTag) value;
                if (defender.m_128403_("Id")) {
                    defenders.put(defender.m_128342_("Id"), new Defender(
                            defender.m_128461_("Dimension"),
                            BlockPos.m_122022_(defender.m_128454_("Position"))
                    ));
                }
            }
        }
    }

    /**
     * Value equality over dimension and block position is what lets observe detect an unchanged
     * defender.
     */
    private record Defender(String dimension, BlockPos position) {
    }
}
