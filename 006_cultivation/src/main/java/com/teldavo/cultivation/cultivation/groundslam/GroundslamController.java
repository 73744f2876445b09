/*
 * Runs a forced downward dive for players on the server, keeping at most one dive per player UUID
 * and a per-player cooldown expiry tick. Game-rule decisions and side effects go through the
 * injected Hooks. requestDive checks and charges a cast, then stores it with a fresh cast id. tick
 * must then be called for that player: it keeps pushing the player down until m_20096_ holds and
 * then runs impact. It instead cancels when eligible fails, the dimension changes or 80 ticks
 * pass. impact hits nearby living entities, then collects one block per column of a wavy ring and
 * passes them all to Hooks.landed.
 */
package com.teldavo.cultivation.cultivation.groundslam;

import com.teldavo.cultivation.hantian.HantianLastStand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side ground slam: a forced dive that knocks back nearby entities and breaks the ground on landing. */
public final class GroundslamController {

    /**
     * One landing block reported to Hooks.landed: the state read before the block was handled, a
     * 38% chance of flying, and a velocity pointing outward from the landing centre.
     */
    public record BrokenBlock(BlockPos position, BlockState state, boolean flying, Vec3 velocity) {
    }

    /**
     * requestDive calls canActivate before payActivationCost, so the cost is charged only after
     * every free check passes; canBreak and mayDamage filter impact targets, and started, landed
     * and cancelled report each cast by its id.
     */
    public interface Hooks {
        boolean canActivate(ServerPlayer player);

        boolean payActivationCost(ServerPlayer player);

        boolean canBreak(ServerPlayer player, BlockPos pos, BlockState state);

        boolean mayDamage(ServerPlayer player, LivingEntity entity);

        void started(ServerPlayer player, long castId);

        void landed(ServerPlayer player, long castId, Vec3 center, List<BrokenBlock> blocks);

        void cancelled(ServerPlayer player, long castId);
    }

    /**
     * startedAt is the level time of the request and drives the 80-tick timeout; dimension is the
     * level key as a string, compared on every tick.
     */
    private record Active(long castId, long startedAt, String dimension) {
    }

    /**
     * Presence of an entry is what marks a player as diving.
     */
    private final Map<UUID, Active> active = new HashMap<>();
    /**
     * Holds the tick at which a new dive may start; an entry stays until a tick with no active
     * cast finds it expired.
     */
    private final Map<UUID, Long> cooldown = new HashMap<>();
    /**
     * Pre-incremented and shared by all players, so cast ids start at 1 and never repeat within
     * one controller.
     */
    private long sequence;
    private final Hooks hooks;

    public GroundslamController(Hooks hooks) {
        this.hooks = Objects.requireNonNull(hooks);
    }

    /**
     * Refuses while already diving, while the cooldown tick is later than now, when eligible
     * fails, when m_20096_ is true, or when canActivate refuses. A cast started at tick 1000 sets
     * the cooldown to 1060, and a request at tick 1060 passes the cooldown test.
     */
    public boolean requestDive(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        if (active.containsKey(player.m_20148_()) || cooldown.getOrDefault(player.m_20148_(), 0L) > now
                || !eligible(player) || player.m_20096_() || !hooks.canActivate(player)) {
            return false;
        }
        // Charged last, so a request that is refused for any other reason costs nothing.
        if (!hooks.payActivationCost(player)) {
            return false;
        }
        Active cast = new Active(++sequence, now, player.m_9236_().m_46472_().m_135782_().toString());
        active.put(player.m_20148_(), cast);
        // The cooldown counts from the start of the dive, not from the landing.
        cooldown.put(player.m_20148_(), now + 60L);
        player.m_36321_();
        player.f_19789_ = 0.0F;
        // Horizontal speed keeps 15% and vertical speed is forced to -2.8.
        player.m_20334_(player.m_20184_().f_82479_ * 0.15D, -2.8D, player.m_20184_().f_82481_ * 0.15D);
        player.f_19864_ = true;
        hooks.started(player, cast.castId);
        return true;
    }

    /**
     * All six checks must pass; the same test gates the request, every dive tick and
     * suppressDiveFallDamage.
     */
    private boolean eligible(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_()
                && !player.m_20072_() && !player.m_20077_()
                && !player.m_150110_().f_35935_;
    }

    public void tick(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        Active cast = active.get(player.m_20148_());
        if (cast == null) {
            // The Long.MAX_VALUE default means a player with no cooldown entry never matches.
            if (cooldown.getOrDefault(player.m_20148_(), Long.MAX_VALUE) <= now) {
                cooldown.remove(player.m_20148_());
            }
            return;
        }
        // The timeout is strict: with startedAt 1000, tick 1080 continues and tick 1081 cancels.
        if (!eligible(player) || !cast.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                || now - cast.startedAt > 80L) {
            cancel(player);
            return;
        }
        player.f_19789_ = 0.0F;
        // now > startedAt stops a landing on the same tick as the request; the entry is removed
        // before impact, so isDiving is already false while the hooks run.
        if (player.m_20096_() && now > cast.startedAt) {
            active.remove(player.m_20148_());
            player.m_20334_(player.m_20184_().f_82479_ * 0.10D, 0.0D, player.m_20184_().f_82481_ * 0.10D);
            player.f_19864_ = true;
            impact(player, cast.castId);
        } else if (!player.m_20096_()) {
            // While airborne the push is -3.6, stronger than the initial -2.8.
            player.m_20334_(player.m_20184_().f_82479_ * 0.15D, -3.6D, player.m_20184_().f_82481_ * 0.15D);
            player.f_19864_ = true;
        }
    }

    public boolean suppressDiveFallDamage(ServerPlayer player) {
        return active.containsKey(player.m_20148_()) && eligible(player);
    }

    public boolean isDiving(ServerPlayer player) {
        return active.containsKey(player.m_20148_());
    }

    /**
     * A second call finds no entry, so cancelled fires at most once per cast; the cooldown is left
     * in place.
     */
    public void cancel(ServerPlayer player) {
        Active cast = active.remove(player.m_20148_());
        if (cast != null) {
            hooks.cancelled(player, cast.castId);
        }
    }

    public void forget(ServerPlayer player) {
        cancel(player);
        cooldown.remove(player.m_20148_());
    }

    /**
     * Drops both maps without calling cancelled; sequence keeps counting.
     */
    public void clear() {
        active.clear();
        cooldown.clear();
    }

    private void impact(ServerPlayer player, long castId) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_();
        List<BrokenBlock> broken = new ArrayList<>();
        // The seed combines the player UUID's low bits with the cast id, so the same player and
        // cast id give the same block pattern.
        Random random = new Random(player.m_20148_().getLeastSignificantBits() ^ castId);

        for (LivingEntity entity : level.m_6443_(LivingEntity.class, new AABB(
                center.f_82479_ - 8.0D, center.f_82480_ - 4.0D, center.f_82481_ - 8.0D,
                center.f_82479_ + 8.0D, center.f_82480_ + 4.0D, center.f_82481_ + 8.0D),
                e -> e != player && e.m_6084_())) {
            double dx = entity.m_20185_() - center.f_82479_;
            double dz = entity.m_20189_() - center.f_82481_;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // The query box is only coarse; this narrows it to a cylinder of radius 8 and
            // half-height 4, then applies m_7307_, m_142582_ and mayDamage.
            if (distance > 8.0D || Math.abs(entity.m_20186_() - center.f_82480_) > 4.0D
                    || player.m_7307_(entity) || !player.m_142582_(entity)
                    || !hooks.mayDamage(player, entity)) {
                continue;
            }
            // Damage is 12*(1 - d/16): 12 at the centre and 6 at the rim. Knockback follows only
            // if m_6469_ returns true and HantianLastStand is not active.
            if (entity.m_6469_(player.m_269291_().m_269075_(player),
                    (float) (12.0D * (1.0D - distance / 16.0D))) && !HantianLastStand.active(entity)) {
                // The attribute value is clamped to 0..1; at 1 both the horizontal and the upward
                // push vanish.
                double resist = Math.max(0.0D, Math.min(1.0D,
                        entity.m_21133_(Attributes.f_22278_)));
                // An entity within 0.001 of the centre gets a fixed +x direction instead of a
                // division by near-zero.
                Vec3 direction = distance > 0.001D
                        ? new Vec3(dx / distance, 0.0D, dz / distance)
                        : new Vec3(1.0D, 0.0D, 0.0D);
                // At d=0 with resist 0 the impulse is 1.6; at d=8 it is 1.6*0.55=0.88; resist 0.5
                // halves both this and the 0.85 upward push.
                double impulse = 1.6D * (1.0D - (distance / 8.0D) * 0.45D) * (1.0D - resist);
                entity.m_20256_(entity.m_20184_().m_82549_(direction.m_82490_(impulse))
                        .m_82520_(0.0D, 0.85D * (1.0D - resist), 0.0D));
                entity.f_19864_ = true;
            }
        }

        // The origin is taken 0.05 below the player's position, so the scan starts at the block
        // under the feet.
        BlockPos origin = BlockPos.m_274561_(center.f_82479_, center.f_82480_ - 0.05D, center.f_82481_);
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                double distance = Math.sqrt((double) x * x + (double) z * z);
                double angle = Math.atan2(z, x);
                // The ring edge wobbles between 6.65 and 8.35 with angle; columns within 1.5 of
                // the centre or at or beyond the edge are skipped.
                double edge = 7.5D + 0.5D * Math.sin(angle * 5.0D) + 0.35D * Math.cos(angle * 9.0D);
                if (distance <= 1.5D || distance >= edge) {
                    continue;
                }
                // Chance to keep a column: 0.92 at the centre, 0.92-0.35*0.25=0.8325 at distance
                // 4, and 0.57 at distance 8.
                double keep = 0.92D - 0.35D * Math.pow(distance / 8.0D, 2.0D);
                if (random.nextDouble() > keep) {
                    continue;
                }
                // Scans at most three blocks down. Air continues to the next block down. The first
                // solid block either yields a record or ends the column, so a column never gives
                // more than one.
                for (int depth = 0; depth < 3; depth++) {
                    BlockPos pos = origin.m_7918_(x, -depth, z);
                    if (!level.m_46805_(pos)) {
                        break;
                    }
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    // m_46953_ is tried last, only after every other check passes; if it returns
                    // false, the column ends with no record.
                    if (!state.m_60819_().m_76178_() || state.m_60800_(level, pos) < 0.0F
                            || state.m_155947_() || !level.m_8055_(pos.m_7494_()).m_247087_()
                            || !state.canEntityDestroy(level, pos, player)
                            || !hooks.canBreak(player, pos, state)
                            || !level.m_46953_(pos, false, player)) {
                        break;
                    }
                    boolean flying = random.nextDouble() < 0.38D;
                    // Horizontal speed is 0.55 to 1.0 times the unit outward direction; distance
                    // is above 1.5 here, so the division is safe.
                    Vec3 debrisVelocity = new Vec3(
                            x / distance * (0.55D + random.nextDouble() * 0.45D),
                            0.70D + random.nextDouble() * 0.45D,
                            z / distance * (0.55D + random.nextDouble() * 0.45D));
                    broken.add(new BrokenBlock(pos.m_7949_(), state, flying, debrisVelocity));
                    break;
                }
            }
        }
        // List.copyOf hands the hook an unmodifiable list.
        hooks.landed(player, castId, center, List.copyOf(broken));
    }
}
