/*
 * Runs player-cast two-ended rifts between the overworld and the DIFU dimension. cast checks the
 * space in front of the caster, spawns the first rift and registers a Pair under the owner's UUID.
 * The server tick waits for the far side to be ready, then spawns the second rift facing back and,
 * for DURATION ticks, moves players who touch either aperture to the other end. PAIRS, COOLDOWNS
 * and PREVIOUS are static maps shared by every handler here; PREVIOUS holds each player's
 * last-tick position so crossings between ticks are caught. Closing releases chunk tickets,
 * discards both rifts and refunds the qi cost if the passage never opened.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.entity.NetherRiftEntity;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NetherRiftHandler {
    /**
     * Lifetime in ticks with two uses: the longest wait for the far end, measured from started,
     * and the open lifetime, measured from opened.
     */
    public static final int DURATION = 1200;
    /**
     * Tickets carry the owner's UUID and radius 2, so warm and close add and release exactly the
     * same ticket for a pair.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("teldavo_nether_rift", UUID::compareTo, 100);
    /**
     * Keyed by owner, so each player has at most one pair; insertion order makes the tick process
     * pairs in cast order.
     */
    private static final Map<UUID, Pair> PAIRS = new LinkedHashMap<>();
    /**
     * Game time before which a player cannot be transferred again; entries are pruned at the end
     * of each tick once expired or when the player is offline.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Each online player's level and position at the end of the previous tick, used by touches to
     * build the segment the player moved along.
     */
    private static final Map<UUID, Sample> PREVIOUS = new HashMap<>();

    private NetherRiftHandler() {
    }

    private record Sample(ServerLevel level, Vec3 position) {
    }

    /**
     * Mutable state of one passage; opened stays -1 until the far rift exists, and second is null
     * until then.
     */
    private static final class Pair {
        final UUID owner;
        final NetherRiftEntity first;
        final ServerLevel target;
        final long started;
        final long cost;
        final Vec3 requested;
        /**
         * Players just delivered; they are ignored until they stand clear of both rifts, so
         * arriving inside an aperture does not send them straight back.
         */
        final Set<UUID> waitingForExit = new HashSet<>();
        /**
         * Set only for DIFU targets; released and nulled once the passage opens.
         */
        NaiheBridgeBuilder.ArrivalPreparation preparation;
        NetherRiftEntity second;
        /**
         * Chunk currently ticketed in the target level: the requested point's chunk for overworld
         * targets, then the second rift's chunk after opening.
         */
        ChunkPos targetChunk;
        long opened = -1L;

        Pair(ServerPlayer player, NetherRiftEntity first, ServerLevel target, Vec3 requested, long cost) {
            this.owner = player.m_20148_();
            this.first = first;
            this.target = target;
            this.requested = requested;
            this.cost = cost;
            this.started = clock(player.f_8924_);
        }
    }

    /**
     * Reads the time of one level fetched from the server, so pairs in any dimension are timed
     * against the same counter.
     */
    private static long clock(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * Compares by identity against both ends of every pair; the scan is bounded because cast
     * allows at most 16 pairs.
     */
    public static boolean owns(NetherRiftEntity entity) {
        return PAIRS.values().stream()
            .anyMatch(pair -> pair.first == entity || pair.second == entity);
    }

    /**
     * Returns false after sending a status message on each rejection. The cost is not charged
     * here; it is only stored so close can add it back if the passage never opens.
     */
    public static boolean cast(ServerPlayer player, long cost) {
        if (NascentSoulOutOfBodyHandler.isActive(player)) {
            message(player, "unavailable");
            return false;
        }
        if (PAIRS.size() >= 16 || PAIRS.containsKey(player.m_20148_())) {
            message(player, "busy");
            return false;
        }
        // From DIFU the target is the overworld; from any other dimension the target is DIFU.
        ServerLevel target = player.f_8924_.m_129880_(
            player.m_9236_().m_46472_() == ModDimensions.DIFU ? Level.f_46428_ : ModDimensions.DIFU
        );
        if (target == null) {
            message(player, "unavailable");
            return false;
        }

        // Horizontal unit vector from yaw with zero pitch; the rift sits 3 blocks ahead at the
        // player's foot height.
        Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
        Vec3 position = player.m_20182_().m_82549_(forward.m_82490_(3.0));
        // The aperture is 2.4 wide across the facing and 0.6 thick along it. Facing along z
        // (forward 0,0,1): halfX = 1.2 and halfZ = 0.3, giving a 2.4 by 0.6 footprint, 3.8 tall.
        double halfX = Math.abs(forward.f_82481_) * 1.2 + Math.abs(forward.f_82479_) * 0.3;
        double halfZ = Math.abs(forward.f_82479_) * 1.2 + Math.abs(forward.f_82481_) * 0.3;
        AABB aperture = new AABB(
            position.f_82479_ - halfX, position.f_82480_, position.f_82481_ - halfZ,
            position.f_82479_ + halfX, position.f_82480_ + 3.8, position.f_82481_ + halfZ
        );
        // The ray runs from the player's eyes to the same eye height above the rift; it must miss
        // every collider and end within 0.001 blocks (the square root of 1e-6) of that point, so a
        // wall in between rejects the cast.
        Vec3 eye = position.m_82520_(0.0, player.m_20192_(), 0.0);
        BlockHitResult wall = ChunkResidency.residentClip(
            player.m_284548_(), player.m_146892_(), eye,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        );
        if (!clear(player.m_284548_(), player, aperture)
            || wall.m_6662_() != HitResult.Type.MISS
            || wall.m_82450_().m_82557_(eye) > 1.0E-6) {
            message(player, "entrance_blocked");
            return false;
        }

        NetherRiftEntity first = create(player.m_284548_(), position, player.m_146908_());
        if (first == null) {
            message(player, "unavailable");
            return false;
        }
        // For DIFU targets the requested point is the zero vector and is never read, because the
        // preparation supplies the arrival.
        Vec3 destination = target.m_46472_() == Level.f_46428_ ? overworldReturn(player) : Vec3.f_82478_;
        Pair pair = new Pair(player, first, target, destination, cost);
        // The pair is registered before the entity is added, so owns already reports it when the
        // level receives it; it is removed again if the add is refused.
        PAIRS.put(player.m_20148_(), pair);
        if (!player.m_284548_().m_7967_(first)) {
            PAIRS.remove(player.m_20148_());
            message(player, "unavailable");
            return false;
        }
        if (target.m_46472_() == ModDimensions.DIFU) {
            pair.preparation = NaiheBridgeBuilder.beginArrivalPreparation(target, player);
        } else {
            // For overworld targets the requested point's chunk is ticketed so the tick can see it
            // load.
            pair.targetChunk = new ChunkPos(BlockPos.m_274446_(destination));
        }
        rememberOverworld(player);
        warm(pair);
        message(player, "opening");
        return true;
    }

    private static NetherRiftEntity create(ServerLevel level, Vec3 position, float yaw) {
        NetherRiftEntity rift = ModEntities.NETHER_RIFT.get().m_20615_(level);
        if (rift != null) rift.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
        return rift;
    }

    /**
     * Nested compound under PlayerPersisted in the persistent data, created on first use so later
     * reads and writes share it.
     */
    private static CompoundTag memory(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * Records only while the player stands in the overworld; other dimensions leave the stored
     * point unchanged.
     */
    private static void rememberOverworld(ServerPlayer player) {
        if (player.m_9236_().m_46472_() != Level.f_46428_) return;
        CompoundTag point = new CompoundTag();
        point.m_128347_("X", player.m_20185_());
        point.m_128347_("Y", player.m_20186_());
        point.m_128347_("Z", player.m_20189_());
        memory(player).m_128365_("NetherRiftOverworld", point);
    }

    /**
     * Falls back to the centre of the overworld spawn block when no point is stored (an empty tag
     * reads as zeros), when a coordinate is not finite, or when the point lies outside the world
     * border.
     */
    private static Vec3 overworldReturn(ServerPlayer player) {
        CompoundTag point = memory(player).m_128469_("NetherRiftOverworld");
        Vec3 pos = new Vec3(point.m_128459_("X"), point.m_128459_("Y"), point.m_128459_("Z"));
        if (point.m_128456_() || !Double.isFinite(pos.f_82479_) || !Double.isFinite(pos.f_82480_)
            || !Double.isFinite(pos.f_82481_)
            || !player.f_8924_.m_129783_().m_6857_().m_61937_(BlockPos.m_274446_(pos))
        ) return Vec3.m_82539_(player.f_8924_.m_129783_().m_220360_());
        return pos;
    }

    /**
     * Adds tickets for the first rift's chunk and, when known, the target chunk; the tick repeats
     * this every 40 ticks.
     */
    private static void warm(Pair pair) {
        ServerLevel from = (ServerLevel) pair.first.m_9236_();
        from.m_7726_().m_8387_(TICKET, pair.first.m_146902_(), 2, pair.owner);
        if (pair.targetChunk != null) {
            pair.target.m_7726_().m_8387_(TICKET, pair.targetChunk, 2, pair.owner);
        }
    }

    /**
     * Both checks on the chunk must pass; clear and safe use this so no spot in an unloaded area
     * is accepted.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null
            && level.m_143319_(chunk.m_45588_());
    }

    /**
     * Rejects boxes that cross the level's height limits or the world border, then requires every
     * chunk under the box widened by one block to be loaded, and finally no collision for the
     * player and no liquid.
     */
    private static boolean clear(ServerLevel level, ServerPlayer player, AABB box) {
        if (box.f_82289_ < level.m_141937_()
            || box.f_82292_ >= level.m_151558_()
            || !level.m_6857_().m_61935_(box)
        ) return false;
        // Shifting by 4 turns block coordinates into chunk coordinates: a box from x 14.7 to 17.1
        // gives floor(13.7)>>4 = 0 to floor(18.1)>>4 = 1, so chunks 0 and 1.
        for (int x = Mth.m_14107_(box.f_82288_ - 1.0) >> 4;
             x <= Mth.m_14107_(box.f_82291_ + 1.0) >> 4; x++) {
            for (int z = Mth.m_14107_(box.f_82290_ - 1.0) >> 4;
                 z <= Mth.m_14107_(box.f_82293_ + 1.0) >> 4; z++) {
                if (!loaded(level, new BlockPos(x << 4, (int) box.f_82289_, z << 4))) {
                    return false;
                }
            }
        }
        return level.m_45756_(player, box) && !level.m_46855_(box);
    }

    // Searches square rings of growing radius around the desired point for a loaded, standable spot.
    private static Vec3 safe(ServerLevel level, ServerPlayer player, Vec3 desired, int radius) {
        BlockPos center = BlockPos.m_274446_(desired);
        // Nearer rings always win over better heights; ring r holds the 8r cells at Chebyshev
        // distance exactly r (one cell when r is 0).
        for (int r = 0; r <= radius; r++) {
            // Within a ring each height from 2 above to 6 below is tried over the whole ring
            // before moving lower.
            for (int dy = 2; dy >= -6; dy--) {
                for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
                    BlockPos foot = center.m_7918_(x, dy, z);
                    // Chunks at the foot and at two diagonal corners must be loaded, and the foot
                    // must lie inside the border, above the minimum height and at least 5 below
                    // the maximum.
                    if (!loaded(level, foot) || !loaded(level, foot.m_7918_(1, 2, 1))
                        || !loaded(level, foot.m_7918_(-1, 0, -1))
                        || !level.m_6857_().m_61937_(foot)
                        || foot.m_123342_() <= level.m_141937_()
                        || foot.m_123342_() + 4 >= level.m_151558_()) continue;
                    Vec3 point = Vec3.m_82539_(foot);
                    // Moves the player's current box so its feet sit at the centre of the
                    // candidate block.
                    AABB box = player.m_20191_().m_82383_(point.m_82546_(player.m_20182_()));
                    // The block below must offer a sturdy top face, the box must be free of
                    // collisions and liquid, and the floor must be neither in the tag nor the one
                    // excluded block.
                    if (level.m_8055_(foot.m_7495_()).m_60783_(level, foot.m_7495_(), Direction.UP)
                        && level.m_45756_(player, box) && !level.m_46855_(box)
                        && !level.m_8055_(foot.m_7495_()).m_204336_(BlockTags.f_13076_)
                        && !level.m_8055_(foot.m_7495_()).m_60713_(Blocks.f_50450_)
                    ) return point;
                }
            }
        }
        return null;
    }

    /**
     * Runs once per server tick at the END phase: updates each pair, moves players through open
     * ones, then refreshes PREVIOUS and prunes COOLDOWNS.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long now = clock(server);
        Iterator<Pair> iterator = PAIRS.values().iterator();
        while (iterator.hasNext()) {
            Pair pair = iterator.next();
            ServerPlayer owner = server.m_6846_().m_11259_(pair.owner);
            // A pair closes if either rift is gone; before opening, if the owner is offline or
            // dead or the wait exceeds DURATION (started 1000, now 2201); after opening, once
            // DURATION ticks have passed.
            if (pair.first.m_213877_() || (pair.second != null && pair.second.m_213877_())
                || (pair.opened < 0L && (owner == null || !owner.m_6084_() || now - pair.started > DURATION))
                || (pair.opened >= 0L && now - pair.opened >= DURATION)) {
                close(pair, owner);
                iterator.remove();
                continue;
            }
            if (now % 40L == 0L) warm(pair);
            if (pair.opened < 0L) {
                Vec3 point = null;
                // Reaching here while unopened means the owner is online and alive, so safe below
                // can use the owner's box.
                if (pair.preparation != null) {
                    if (pair.preparation.tick()) point = Vec3.m_82539_(pair.preparation.arrival());
                } else if (loaded(pair.target, BlockPos.m_274446_(pair.requested))) {
                    point = pair.requested;
                }
                if (point != null) {
                    // Searches up to 6 rings around the arrival; no standable spot closes the
                    // pair, which refunds the cost.
                    Vec3 landing = safe(pair.target, owner, point, 6);
                    if (landing == null) {
                        close(pair, owner);
                        iterator.remove();
                        continue;
                    }
                    // The second rift faces opposite the first, so its front points away from the
                    // way the caster walked in.
                    pair.second = create(pair.target, landing, pair.first.m_146908_() + 180.0F);
                    if (pair.second == null || !pair.target.m_7967_(pair.second)) {
                        close(pair, owner);
                        iterator.remove();
                        continue;
                    }
                    // Moves the target ticket from the requested chunk to the chunk the second
                    // rift actually landed in.
                    if (pair.targetChunk != null && !pair.targetChunk.equals(pair.second.m_146902_())) {
                        pair.target.m_7726_().m_8438_(TICKET, pair.targetChunk, 2, pair.owner);
                    }
                    pair.targetChunk = pair.second.m_146902_();
                    pair.opened = now;
                    if (pair.preparation != null) {
                        pair.preparation.releaseTickets();
                        pair.preparation = null;
                    }
                    warm(pair);
                    sound(pair.first);
                    sound(pair.second);
                    message(owner, "ready");
                }
            }

            // While waiting the first rift shows the full DURATION; once open it counts down, and
            // the second rift mirrors the first's remaining time.
            pair.first.updatePassage(pair.opened >= 0L,
                pair.opened < 0L ? DURATION : (int) (DURATION - (now - pair.opened)));
            if (pair.second != null) pair.second.updatePassage(true, pair.first.remaining());
            if (pair.opened < 0L) continue;
            // Every online player is checked against every open pair each tick.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (!player.m_6084_() || player.m_5833_()) continue;
                boolean atFirst = near(player, pair.first);
                boolean atSecond = near(player, pair.second);
                if (pair.waitingForExit.contains(player.m_20148_())) {
                    if (!atFirst && !atSecond) pair.waitingForExit.remove(player.m_20148_());
                    continue;
                }
                if (COOLDOWNS.getOrDefault(player.m_20148_(), 0L) > now) continue;
                NetherRiftEntity source = touches(player, pair.first) ? pair.first
                    : touches(player, pair.second) ? pair.second : null;
                if (source == null || TimeStasisHandler.isEntityStopped(player)
                    || MengPoForceHandler.isControlled(player)
                    || NascentSoulOutOfBodyHandler.isActive(player)) continue;
                // Players arrive 2.2 blocks in front of the opposite rift along its facing.
                NetherRiftEntity destination = source == pair.first ? pair.second : pair.first;
                Vec3 normal = Vec3.m_82498_(0.0F, destination.m_146908_());
                Vec3 desired = destination.m_20182_().m_82549_(normal.m_82490_(2.2));
                Vec3 landing = safe((ServerLevel) destination.m_9236_(), player, desired, 3);
                // Only for the return to the first rift, whose area passed clear at cast time, the
                // exact target point is accepted when the nearby search finds nothing.
                if (landing == null && destination == pair.first
                    && clear((ServerLevel) destination.m_9236_(), player,
                        player.m_20191_().m_82383_(desired.m_82546_(player.m_20182_())))
                ) landing = desired;
                if (landing == null) {
                    // A blocked transfer retries after 20 ticks; a successful one sets a 30-tick
                    // cooldown below.
                    COOLDOWNS.put(player.m_20148_(), now + 20L);
                    message(player, "blocked");
                    continue;
                }
                rememberOverworld(player);
                ReincarnationManager.addDepartureGraceTickets(player);
                player.m_8127_();
                player.m_20153_();
                player.m_8999_((ServerLevel) destination.m_9236_(),
                    landing.f_82479_, landing.f_82480_, landing.f_82481_,
                    destination.m_146908_(), player.m_146909_());
                // Clears the player's motion and resets the fall counter so nothing carries over
                // from before the jump.
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0.0F;
                pair.waitingForExit.add(player.m_20148_());
                COOLDOWNS.put(player.m_20148_(), now + 30L);
                // Without this, the next touches call could draw a segment from the pre-teleport
                // position.
                PREVIOUS.remove(player.m_20148_());
                sound(destination);
            }
        }
        // Runs after the pairs, so touches this tick compared against the previous tick's
        // positions.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            online.add(player.m_20148_());
            PREVIOUS.put(player.m_20148_(), new Sample(player.m_284548_(), player.m_20182_()));
            // Every 20 ticks the overworld return point is refreshed for players standing there.
            if (now % 20L == 0L) rememberOverworld(player);
        }
        PREVIOUS.keySet().retainAll(online);
        COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= now || !online.contains(entry.getKey()));
    }

    /**
     * True when the player's box widened by 0.4 overlaps the rift's box in the same level.
     */
    private static boolean near(ServerPlayer player, NetherRiftEntity rift) {
        return player.m_9236_() == rift.m_9236_()
            && player.m_20191_().m_82400_(0.4).m_82381_(rift.m_20191_());
    }

    // Checks, in the rift's local frame, whether the player is inside the aperture or crossed it since the last tick.
    private static boolean touches(ServerPlayer player, NetherRiftEntity rift) {
        if (player.m_9236_() != rift.m_9236_()) return false;
        Vec3 normal = Vec3.m_82498_(0.0F, rift.m_146908_());
        // Side is normal turned a quarter turn around the vertical axis; projecting onto side and
        // normal gives local x and z, while y stays vertical.
        Vec3 side = new Vec3(normal.f_82481_, 0.0, -normal.f_82479_);
        Sample previous = PREVIOUS.get(player.m_20148_());
        Vec3 to = player.m_20182_().m_82546_(rift.m_20182_());
        // Without a sample from the same level, from equals to and only the containment test can
        // succeed.
        Vec3 from = previous != null && previous.level == player.m_9236_()
            ? previous.position.m_82546_(rift.m_20182_()) : to;
        // Local aperture: 2.2 wide, 0.6 thick, from 0.2 below the rift base to 3.5 above it.
        AABB aperture = new AABB(-1.1, -0.2, -0.3, 1.1, 3.5, 0.3);
        Vec3 a = new Vec3(from.m_82526_(side), from.f_82480_, from.m_82526_(normal));
        Vec3 b = new Vec3(to.m_82526_(side), to.f_82480_, to.m_82526_(normal));
        // The swept test runs only for moves shorter than 64 blocks (4096 is 64 squared), so large
        // jumps do not count as crossings.
        return aperture.m_82390_(b) || a.m_82557_(b) < 4096.0 && aperture.m_82371_(a, b).isPresent();
    }

    /**
     * Releases the same tickets warm added, discards both rifts and, only if the passage never
     * opened and the owner is online, adds the cost back to current qi and syncs it.
     */
    private static void close(Pair pair, ServerPlayer owner) {
        ((ServerLevel) pair.first.m_9236_()).m_7726_().m_8438_(TICKET, pair.first.m_146902_(), 2, pair.owner);
        if (pair.targetChunk != null) {
            pair.target.m_7726_().m_8438_(TICKET, pair.targetChunk, 2, pair.owner);
        }
        if (pair.preparation != null) pair.preparation.releaseTickets();
        pair.first.m_146870_();
        if (pair.second != null) pair.second.m_146870_();
        if (pair.opened < 0L && owner != null) {
            CultivationCapability.get(owner).ifPresent(data ->
                data.setCurrentQi(data.getCurrentQi() + pair.cost));
            CapabilityEvents.syncToClient(owner);
            message(owner, "failed");
        }
    }

    /**
     * Sent to the action bar; null players are skipped, which lets callers pass an offline owner.
     */
    private static void message(ServerPlayer player, String key) {
        if (player != null) player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nether_rift." + key), true);
    }

    private static void sound(NetherRiftEntity rift) {
        rift.m_9236_().m_5594_(null, rift.m_20183_(), SoundEvents.f_12287_,
            SoundSource.PLAYERS, 0.45F, 0.8F);
    }

    /**
     * Unopened pairs close with a refund at logout; opened pairs keep running until they expire or
     * a rift disappears.
     */
    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            rememberOverworld(player);
            Pair pair = PAIRS.get(player.m_20148_());
            if (pair != null && pair.opened < 0L) {
                close(pair, player);
                PAIRS.remove(player.m_20148_());
            }
        }
    }

    /**
     * On leaving the overworld, stores the previous tick's overworld position, since the player's
     * current position is already in the new level.
     */
    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
            || event.getFrom() != Level.f_46428_) return;
        Sample previous = PREVIOUS.get(player.m_20148_());
        if (previous == null || previous.level.m_46472_() != Level.f_46428_) return;
        CompoundTag point = new CompoundTag();
        point.m_128347_("X", previous.position.f_82479_);
        point.m_128347_("Y", previous.position.f_82480_);
        point.m_128347_("Z", previous.position.f_82481_);
        memory(player).m_128365_("NetherRiftOverworld", point);
    }

    /**
     * Any pair with an end in the unloading level closes; the owner lookup may be null, in which
     * case no refund is made.
     */
    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Iterator<Pair> iterator = PAIRS.values().iterator();
        while (iterator.hasNext()) {
            Pair pair = iterator.next();
            if (pair.first.m_9236_() == level || pair.target == level) {
                close(pair, level.m_7654_().m_6846_().m_11259_(pair.owner));
                iterator.remove();
            }
        }
    }

    /**
     * Closes every pair with no owner, so no refunds are made, then empties all three maps.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        for (Pair pair : PAIRS.values()) close(pair, null);
        PAIRS.clear();
        COOLDOWNS.clear();
        PREVIOUS.clear();
    }
}
