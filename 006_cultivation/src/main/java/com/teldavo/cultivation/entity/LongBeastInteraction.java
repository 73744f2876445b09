/*
 * Lets a player aim at long-bodied beast forms, dragon or snake, by casting the look ray against
 * each beast's interaction boxes rather than its single bounding box. supports decides which
 * living entities take part, and is used by both the living-tick handler, which records snake body
 * poses, and pick. boxes chooses the dragon's own boxes or the recorded snake pose for the given
 * partial tick. pick returns the closest box hit that no terrain or other pickable entity blocks,
 * or null.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BaisheInteractionPose;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.qinglong.QinglongPose;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LongBeastInteraction {
    /** The picked long-beast and the ray's hit point on one of its boxes. */
    public record Pick(LivingEntity actor, Vec3 point) {}
    private LongBeastInteraction() {}

    /**
     * Rejects soul-state and heart-demon-trial wandering cultivators, players, dead entities and
     * anything that is not CultivatorLike, then needs either beast or snake form.
     */
    public static boolean supports(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity npc
                && (npc.isNpcSoulState() || npc.isHeartDemonTrial())) return false;
        return !(entity instanceof Player) && entity instanceof CultivatorLike && entity.m_6084_()
                && (QinglongPose.beast(entity) || BaisheForms.snake(entity));
    }

    /** Records the snake-form body pose on every living tick. */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (supports(entity) && BaisheForms.snake(entity)) BaisheInteractionPose.observeBody(entity);
    }

    public static List<AABB> boxes(LivingEntity beast, float partialTick) {
        return QinglongPose.beast(beast) ? QinglongPose.interactionBoxes(beast)
                : BaisheInteractionPose.boxes(beast, partialTick);
    }

    /** Ray-picks the nearest long-beast box within reach, stopped by blocks and other pickable entities. */
    public static Pick pick(Player player, float partialTick) {
        // Dead or spectating players pick nothing.
        if (!player.m_6084_() || player.m_5833_()) return null;
        // Reach is capped at 32 blocks; the server uses the resident-only clip, the client clips
        // the level directly.
        double range = Math.min(32.0D, player.getEntityReach());
        Vec3 from = player.m_20299_(partialTick);
        Vec3 to = from.m_82549_(player.m_20252_(partialTick).m_82490_(range));
        BlockHitResult terrain = player.m_9236_() instanceof ServerLevel level
                ? ChunkResidency.residentClip(level, from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player)
                : player.m_9236_().m_45547_(new ClipContext(from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Squared distances throughout: reach 4.5 gives a limit of 20.25, and terrain hit at 3
        // blocks lowers it to 9.
        double limit = Math.min(range * range, from.m_82557_(terrain.m_82450_()));
        Pick selected = null;
        for (LivingEntity beast : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(40.0D), entity -> supports(entity)
                        && !entity.m_20177_(player) && entity != player.m_20202_())) {
            for (AABB box : boxes(beast, partialTick)) {
                // A ray starting inside a box picks it at the eye, distance 0.
                Vec3 point = box.m_82390_(from) ? from
                        : box.m_82371_(from, to).orElse(null);
                if (point == null) continue;
                double distance = from.m_82557_(point);
                if (distance > limit || occluded(player, beast, from, point, distance)) continue;
                // Each accepted hit tightens the limit, so the nearest box over all beasts wins.
                selected = new Pick(beast, point);
                limit = distance;
            }
        }
        return selected;
    }

    /** Whether another pickable entity's inflated box lies on the ray before the selected point. */
    private static boolean occluded(Player player, LivingEntity beast, Vec3 from, Vec3 to,
                                    double selectedDistance) {
        for (Entity actor : player.m_9236_().m_6249_(player, new AABB(from, to).m_82400_(0.5D),
                candidate -> candidate != beast && candidate.m_6087_() && !candidate.m_5833_())) {
            // Other entities are inflated by their own pick margin; an eye inside one blocks the
            // pick outright, and a hit more than 0.001 squared blocks nearer than the chosen point
            // also blocks it.
            AABB box = actor.m_20191_().m_82400_(actor.m_6143_());
            if (box.m_82390_(from)) return true;
            Optional<Vec3> hit = box.m_82371_(from, to);
            if (hit.isPresent() && from.m_82557_(hit.get()) + 1.0E-3D < selectedDistance) {
                return true;
            }
        }
        return false;
    }
}
