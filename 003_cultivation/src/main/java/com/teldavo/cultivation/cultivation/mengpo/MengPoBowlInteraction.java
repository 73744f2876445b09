/*
 * Picks the Meng Po bowl the player is aiming at. pick casts the view ray out to the reach
 * distance and stops it at the first block collider. It then tests each living, non-soul Meng Po
 * near the ray against its posed bowl through MengPoPose.rayBowl, and keeps the nearest hit not
 * hidden by that NPC's own body or another entity. blockedByEntity does that occlusion check.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Finds the Meng Po bowl under a player's crosshair, using the posed bowl geometry. */
public final class MengPoBowlInteraction {

    public record Pick(MengPoEntity npc, Vec3 location) {}

    private MengPoBowlInteraction() {}

    public static Optional<Pick> pick(Player player, float partialTick) {
        // Reach is 5.0 blocks when player.m_7500_() is true, otherwise 3.0; the ray runs that far
        // from the eye along the look vector.
        double reach = player.m_7500_() ? 5.0 : 3.0;
        Vec3 eye = player.m_20299_(partialTick);
        Vec3 ray = player.m_20252_(partialTick);
        Vec3 end = eye.m_82549_(ray.m_82490_(reach));
        BlockHitResult blockHit = player.m_9236_() instanceof ServerLevel serverLevel
                ? ChunkResidency.residentClip(serverLevel, eye, end,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
                : player.m_9236_().m_45547_(new ClipContext(
                        eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Starting best at the block hit's distance means a bowl behind a wall is never picked.
        double best = eye.m_82557_(blockHit.m_82450_());
        Pick result = null;
        // Grown by 3.0 so NPCs standing off the segment's bounds are still tested, since the bowl
        // is posed away from the body.
        AABB search = new AABB(eye, end).m_82400_(3.0);
        for (MengPoEntity candidate : player.m_9236_().m_6443_(MengPoEntity.class, search,
                entity -> entity.m_6084_() && !entity.isNpcSoulState() && !entity.m_20177_(player))) {
            float bodyYaw = candidate.mengPoBodyYaw(partialTick);
            Vec3 root = candidate.m_20318_(partialTick);
            // Ticks since the current action began, plus the partial tick; this is the time
            // MengPoPose samples the clip at.
            double age = player.m_9236_().m_46467_() - candidate.mengPoActionStartGameTime() + partialTick;
            Optional<Vec3> hit = MengPoPose.rayBowl(candidate.mengPoAction(), age, bodyYaw, root, eye, end);
            if (hit.isEmpty()) continue;

            double distance = eye.m_82557_(hit.get());
            // Equal distances are not skipped, so on a tie the later candidate replaces the
            // earlier one.
            if (distance > best || blockedByEntity(player, candidate, eye, hit.get(), distance)) continue;

            best = distance;
            result = new Pick(candidate, hit.get());
        }
        return Optional.ofNullable(result);
    }

    private static boolean blockedByEntity(
            Player player, MengPoEntity expected, Vec3 eye, Vec3 hit, double expectedDistance) {
        Optional<Vec3> expectedBody = expected.m_20191_().m_82371_(eye, hit);
        // The NPC's own box blocks the bowl only when the eye is outside it and the ray enters it
        // more than 1.0e-4 before the bowl hit, so a bowl lying on the box surface still counts.
        if (expectedBody.isPresent() && !expected.m_20191_().m_82390_(eye)
                && eye.m_82557_(expectedBody.get()) + 1.0e-4 < expectedDistance)
            return true;

        AABB segment = new AABB(eye, hit).m_82400_(0.3);
        for (Entity obstacle : player.m_9236_().m_6249_(player, segment, entity ->
                entity != expected && entity.m_6087_() && !entity.m_5833_())) {
            // Each other entity passing the filter has its box grown by its own m_6143_() margin
            // before it is intersected with the eye-to-bowl segment.
            AABB hitBox = obstacle.m_20191_().m_82400_(obstacle.m_6143_());
            Optional<Vec3> intersection = hitBox.m_82371_(eye, hit);
            if (intersection.isPresent() && eye.m_82557_(intersection.get()) < expectedDistance)
                return true;
        }
        return false;
    }
}
