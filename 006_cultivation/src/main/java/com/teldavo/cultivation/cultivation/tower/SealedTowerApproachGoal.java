/*
 * Adds one movement goal per mob that walks a sealed-tower beast toward the player stored as Owner
 * in its persistent data. attach finds the beast's retaliation range by reflection. Because that
 * range is squared, the 0.81 factor hands off at 0.9 of the distance: a squared range of 100
 * becomes 81, which is 9 blocks instead of 10. The goal applies only while the owner is an
 * opponent, is beyond that distance, and the beast is neither movement-locked nor casting-blocked.
 * It re-paths toward the player periodically.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.util.ChunkResidency;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Priority-0 goal that walks a sealed-tower beast toward its owner player while the player
 * is farther away than the beast's own retaliation range (scaled by 0.81).
 */
public final class SealedTowerApproachGoal extends Goal {
    /**
     * Weakly keyed, so tracked mobs can still be collected. A mob stays in this set even when no
     * goal was added, so attach never retries it.
     */
    private static final Set<Mob> ATTACHED = Collections.newSetFromMap(new WeakHashMap<>());

    private final Mob body;
    private final double handoffSquared;

    private SealedTowerApproachGoal(Mob body, double nativeSquared) {
        this.body = body;
        this.handoffSquared = nativeSquared * 0.81D;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static void attach(Mob body) {
        // Walks up the class hierarchy because the range method may be declared, possibly as
        // private, on any superclass.
        if (!ATTACHED.add(body)) return;
        Class<?> type = body.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod("maxRetaliationDistanceSqr");
                method.setAccessible(true);
                double range = ((Number) method.invoke(body)).doubleValue();
                // A range that is not finite, or is zero or negative, adds no goal, and the lookup
                // is not repeated.
                if (Double.isFinite(range) && range > 0) {
                    body.f_21345_.m_25352_(0, new SealedTowerApproachGoal(body, range));
                }
                return;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (ReflectiveOperationException exception) {
                // A failed invocation is logged with the mob's type, and no goal is added.
                TeldavoCultivationMod.LOGGER.warn("Tower native approach bridge failed: {}",
                        body.m_6095_(), exception);
                return;
            }
        }
    }

    /**
     * Resolves the owner from the SealedTower274 marker. Returns null on a non-server level, when
     * there is no Owner UUID, or when that player is not on the server.
     */
    private ServerPlayer player() {
        if (!(body.m_9236_() instanceof ServerLevel level)) return null;
        CompoundTag marker = body.getPersistentData().m_128469_("SealedTower274");
        return marker.m_128403_("Owner")
                ? level.m_7654_().m_6846_().m_11259_(marker.m_128342_("Owner")) : null;
    }

    @Override
    public boolean m_8036_() {
        ServerPlayer player = player();
        // Every condition is re-read on each call, so the goal drops out as soon as the owner
        // leaves, comes within hand-off range, or the beast becomes locked.
        return player != null && SealedTowerRuntime.opponent(body, player)
                && body.m_20280_(player) > handoffSquared
                && body instanceof BeastCombatant combatant
                && !combatant.isMovementLocked() && !combatant.isCastingPostureBlocked();
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        ServerPlayer player = player();
        if (player == null) return;
        // Turns the beast toward the player on every tick, even on ticks when it does not re-path.
        body.m_21563_().m_24960_(player, 30.0F, 30.0F);
        // Re-path every 10 ticks, and only while the chunks around the player are resident.
        if (body.f_19797_ % 10 == 0 && ChunkResidency.isHaloResident(
                (ServerLevel) body.m_9236_(), player.m_20183_(), 2)) {
            body.m_21573_().m_5624_(player, 1.0D);
        }
    }

    @Override
    public void m_8041_() {
        // Stops any path that was started in the tick method.
        body.m_21573_().m_26573_();
    }
}
