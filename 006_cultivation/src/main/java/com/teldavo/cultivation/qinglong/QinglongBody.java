/*
 * Keeps an entity's collision box at the dragon size while its dragon pose is active. Server code
 * decides this from QinglongPose, and client code reads a synced persistent flag written through
 * client(). refresh() runs every 20 ticks from tick() and asks for a size recompute only when the
 * pose flips or the height drifts from HEIGHT times scale, and the Size handler then supplies the
 * scaled box. fits and safeRideStep check whether such a box may stand at, or move through, a
 * point given collisions, the world border, chunk residency and sect barriers.
 */
package com.teldavo.cultivation.qinglong;

import com.teldavo.cultivation.cultivation.yuling.BeastRideSeats;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Runtime large-body rules for the azure dragon form. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QinglongBody {
    private static final String CLIENT_FORM = "teldavo_cultivation:qinglong_render_body";
    public static final float WIDTH = 1.85F;
    public static final float HEIGHT = 3.95F;
    public static final float EYE = 3.48F;
    /**
     * Records which server entities were last sized as the dragon, so refresh can see when the
     * form ends. Weak keys let entries go once an entity is otherwise unreachable.
     */
    private static final Map<LivingEntity, Boolean> refreshed = new WeakHashMap<>();
    private QinglongBody() {}

    public static boolean active(LivingEntity entity) {
        // On the server the pose decides; only clients read the synced flag.
        if (!entity.m_9236_().f_46443_) return QinglongPose.beast(entity);
        if (entity.getPersistentData().m_128441_(CLIENT_FORM)) {
            return entity.getPersistentData().m_128471_(CLIENT_FORM);
        }
        // Before the first server sync, fall back to the entity type and the local pose.
        return entity instanceof QinglongEntity || QinglongPose.beast(entity);
    }

    public static void client(LivingEntity entity, boolean dragonForm) {
        boolean wasActive = active(entity);
        // Skips writing a false flag for entities that never had the form, so ordinary mobs get no
        // persistent key.
        if (!dragonForm && !wasActive && !entity.getPersistentData().m_128441_(CLIENT_FORM)) return;
        entity.getPersistentData().m_128379_(CLIENT_FORM, dragonForm);
        // Recomputes size when the form toggles, or when the current height is more than 0.01 from
        // the scaled target; at scale 2 the target is 7.9.
        if (wasActive != dragonForm
                || dragonForm && Math.abs(entity.m_20206_() - HEIGHT * (float) QinglongPose.scale(entity)) > 0.01F) {
            entity.m_6210_();
        }
    }

    public static boolean safeRideStep(ServerLevel level, LivingEntity mount, LivingEntity rider, Vec3 step) {
        Vec3 origin = BeastRideSeats.position(mount);
        // Moves the rider's current box to the seat position, then stretches it along step, so the
        // test covers the whole move and not just its end.
        AABB swept = rider.m_20191_().m_82383_(origin.m_82546_(rider.m_20182_())).m_82369_(step);
        return BeastRiding.resident(level, swept) && level.m_6857_().m_61935_(swept)
                && level.m_45756_(rider, swept)
                && SectProtectionDomeHandler.findLivingMovementBarrier(level, rider, origin, origin.m_82549_(step),
                rider.m_20205_() * 0.5) == null;
    }

    public static boolean fits(LivingEntity actor) {
        float scale = (float) QinglongPose.scale(actor);
        AABB box = EntityDimensions.m_20395_(WIDTH * scale, HEIGHT * scale).m_20393_(actor.m_20182_());
        return actor.m_9236_() instanceof ServerLevel level && BeastRiding.resident(level, box)
                && level.m_6857_().m_61935_(box) && level.m_45756_(actor, box);
    }

    public static void refresh(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_ || !entity.isAddedToWorld()) return;
        boolean now = QinglongPose.beast(entity);
        if (now) {
            // put returns null the first time an entity enters the form, which forces one resize;
            // after that it resizes only on height drift, such as a scale change.
            if (refreshed.put(entity, true) == null
                    || Math.abs(entity.m_20206_() - HEIGHT * QinglongPose.scale(entity)) > 0.01) {
                entity.m_6210_();
            }
        } else if (refreshed.remove(entity) != null) {
            entity.m_6210_();
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity actor = event.getEntity();
        if (actor.m_9236_().f_46443_) return;
        // Refreshing every 20 ticks rather than every tick limits size recomputes.
        if (actor.f_19797_ % 20 == 0) refresh(actor);
        // While the form is active in water, air is refilled to the maximum, so the body cannot
        // drown.
        if (actor.m_20069_() && actor.m_20146_() < actor.m_6062_() && active(actor)) {
            actor.m_20301_(actor.m_6062_());
        }
    }

    /**
     * Low priority makes this handler run after normal-priority ones, so its size is the one left
     * on the event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void dimensions(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof LivingEntity actor)
                || !actor.isAddedToWorld() || !active(actor)) return;
        float scale = (float) QinglongPose.scale(actor);
        event.setNewSize(EntityDimensions.m_20395_(WIDTH * scale, HEIGHT * scale));
        // Players keep the eye height already on the event; other entities get EYE times scale.
        if (!(actor instanceof Player)) event.setNewEyeHeight(EYE * scale);
    }
}
