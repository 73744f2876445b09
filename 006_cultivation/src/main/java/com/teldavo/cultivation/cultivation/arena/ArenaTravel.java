/*
 * Moves living entities between positions with shared safety checks: a target point is used only
 * if its surrounding chunks are resident and the level accepts the spot for the entity's box. move
 * handles three cases, players across dimensions, other entities inside the same level, and other
 * entities changing dimension, and it then stops motion and sets a gate cooldown. emergencyReturn
 * searches outward around a home gate for the first safe point. walkway watches entities near the
 * arena's exterior lane and carries them across the gap between the arena edge and the outer
 * platform, depending on the direction they are moving.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

/// Arena transport: the walkway crossing and the emergency return beside a home gate.
public final class ArenaTravel {
    private ArenaTravel() {
    }

    /// Last observed Z per entity, weakly keyed.
    private static final java.util.Map<net.minecraft.world.entity.LivingEntity, Double> LAST_Z =
            new java.util.WeakHashMap<>();

    public static void clear() {
        LAST_Z.clear();
    }

    /**
     * Keeps the walkway destination chunk loaded while an entity is moved there.
     */
    private static final TicketType<UUID> WALK = TicketType.m_9465_("teldavo_arena_walk274",
            Comparator.comparing(UUID::toString), 100);

    /**
     * Moves the entity's current box by the offset to point, so the collision checks use the space
     * it would fill at the destination.
     */
    public static boolean safe(ServerLevel level, LivingEntity entity, Vec3 point) {
        var pos = BlockPos.m_274446_(point);
        var box = entity.m_20191_().m_82383_(point.m_82546_(entity.m_20182_()));
        return ChunkResidency.isHaloResident(level, pos,
                (int) Math.ceil(entity.m_20205_()) + 2)
                && level.m_6857_().m_61937_(pos)
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                && level.m_45756_(entity, box) && !level.m_46855_(box);
    }

    public static boolean emergencyReturn(com.teldavo.cultivation.realmgate.RealmGateCore source,
                                          LivingEntity entity, ServerLevel target,
                                          com.teldavo.cultivation.realmgate.RealmGateIndex.Address home) {
        // Used only from a return gate whose target is this home address; any other caller gets
        // false without moving.
        if (!ArenaGates.returnGate(source) || entity == null || home == null || !home.equals(source.target())) return false;
        // Checks rings at Chebyshev distance 0..6 at 1..4 blocks above home, nearest first: ring 1
        // has 8 columns and 32 points, and the full search at most 169 columns and 676 points.
        for (int ring = 0; ring <= 6; ring++) {
            for (int x = -ring; x <= ring; x++) for (int z = -ring; z <= ring; z++) {
                if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                for (int y = 1; y <= 4; y++) {
                    var point = Vec3.m_82539_(home.pos().m_7918_(x, y, z));
                    if (safe(target, entity, point)) {
                        return move(entity, target, point,
                                net.minecraft.core.Direction.NORTH.m_122435_());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rechecks safety here, so callers that pass an unchecked point, such as walkway, are still
     * protected.
     */
    public static boolean move(LivingEntity entity, ServerLevel target, Vec3 point, float yaw) {
        if (!safe(target, entity, point)) return false;
        if (entity instanceof ServerPlayer player) {
            // The Forge travel event can cancel a player's move, and then nothing changes.
            if (!ForgeHooks.onTravelToDimension(player, target.m_46472_())) return false;
            com.teldavo.cultivation.event.ReincarnationManager.addDepartureGraceTickets(player);
            player.m_8999_(target, point.f_82479_, point.f_82480_, point.f_82481_, yaw, 0);
        } else if (entity.m_9236_() == target) {
            entity.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_);
            entity.m_146922_(yaw);
        } else {
            // The custom teleporter builds the new entity and puts it straight at the point, so no
            // portal search happens.
            var moved = entity.changeDimension(target, new net.minecraftforge.common.util.ITeleporter() {
                public net.minecraft.world.entity.Entity placeEntity(net.minecraft.world.entity.Entity old,
                                                                      ServerLevel current, ServerLevel dest,
                                                                      float angle,
                                                                      java.util.function.Function<Boolean, net.minecraft.world.entity.Entity> makeEntity) {
                    var result = makeEntity.apply(false);
                    result.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, yaw, 0);
                    return result;
                }
            });
            // The moved copy replaces entity, so the motion and cooldown changes below apply to
            // the entity that arrived.
            if (!(moved instanceof LivingEntity living)) return false;
            entity = living;
        }
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0;
        // The cooldown is 100 ticks past the time taken from the server, stored on the entity's
        // persistent data.
        entity.getPersistentData().m_128356_("RealmGateCooldown", target.m_7654_().m_129783_().m_46467_() + 100L);
        return true;
    }

    public static void walkway(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Entities outside the arena, or involved with vehicles, lose their tracked Z so a later
        // delta does not span the gap.
        if (!ArenaRuntime.isArena(level) || entity.m_20159_() || entity.m_20160_()) {
            if (!LAST_Z.isEmpty()) LAST_Z.remove(entity);
            return;
        }

        var previous = LAST_Z.put(entity, entity.m_20189_());
        double delta = previous == null ? 0.0 : entity.m_20189_() - previous;
        // With no Z change since the last call, velocity decides the direction, so an entity
        // pushing against a wall still counts as moving.
        if (Math.abs(delta) < 1.0E-7) delta = entity.m_20184_().f_82481_;
        var row = ArenaRuntime.ledger(level.m_7654_()).at(entity.m_20183_());
        if (row == null || !row.ready()) return;
        var o = row.origin();
        double x = entity.m_20185_() - o.m_123341_();
        double z = entity.m_20189_() - o.m_123343_();
        double floor = entity.m_20186_() - o.m_123342_();
        // Acts only within 2 blocks of the lane centre at x 112.5 and at heights 4.8..6.5, which
        // holds an entity standing on the platform floor at y 4.
        if (Math.abs(x - 112.5D) > 2.0D || floor < 4.8D || floor > 6.5D) return;
        long tick = level.m_46467_();
        // ArenaWalk274 holds a tick until which crossings are blocked; it is set 20 ticks ahead
        // after each move so an entity is not carried straight back.
        if (entity.getPersistentData().m_128454_("ArenaWalk274") > tick) return;
        // Example: at z 225.4 with delta -0.1 the entity is sent to z 219.5 facing 180; at z 224
        // with delta +0.2 it is sent to z 225.5 facing 0.
        boolean south = z >= 225.0D && z <= 226.0D && delta < 0.0D;
        boolean north = z >= 220.5D && z < 225.0D && delta > 0.0D;
        if (!south && !north) return;
        var destination = new Vec3(o.m_123341_() + 112.5D, o.m_123342_() + 5.0D,
                o.m_123343_() + (south ? 219.5D : 225.5D));
        var chunk = new ChunkPos(BlockPos.m_274446_(destination));
        level.m_7726_().m_8387_(WALK, chunk, 1, entity.m_20148_());
        if (move(entity, level, destination, south ? 180.0F : 0.0F)) {
            entity.getPersistentData().m_128356_("ArenaWalk274", tick + 20L);
            level.m_7726_().m_8438_(WALK, chunk, 1, entity.m_20148_());
        } else {
            // When the move is refused, the entity is put back on its starting side at z 225.5 or
            // 220.5 with its velocity zeroed.
            entity.m_6021_(o.m_123341_() + 112.5D, o.m_123342_() + 5.0D, o.m_123343_() + (south ? 225.5D : 220.5D));
            entity.m_20256_(Vec3.f_82478_);
        }
    }
}
