/*
 * Runs a frost wave around a fixed origin. Over several calls it maps how far the wave can travel
 * along 32 horizontal directions. In a damage window it hurts and slows targets whose distance
 * fits the range of their sector. The range table, barrier slots and paid, struck and burst sets
 * persist between calls, so one instance serves one cast. Barriers met while mapping are charged
 * once their slot's onset age is reached.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheFrostTideRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BaisheFrostTideRuntime {
    /**
     * Walkable distance per direction slot, from 0 to 30 blocks; slot i points at angle 2πi/32,
     * turning from forward toward right.
     */
    final float[] ranges = new float[32];
    private final SectProtectionDomeHandler.BarrierHit[] barriers =
            new SectProtectionDomeHandler.BarrierHit[32];
    /**
     * Keys of barriers already charged, mixing dome positions, indexed domes and UUIDs, so a
     * barrier met by several rays is charged once.
     */
    private final Set<Object> paid = new HashSet<>();
    private final Set<UUID> struck = new HashSet<>();
    private final Set<UUID> burst = new HashSet<>();
    /**
     * Slots mapped so far; up to two are added per call, so sixteen calls fill the table.
     */
    private int prepared;

    void tick(LivingEntity owner, Vec3 origin, Vec3 forward, int age, float base) {
        ServerLevel level = (ServerLevel) owner.m_9236_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        for (int chunk = 0; prepared < 32 && chunk < 2; chunk++) {
            double angle = Math.PI * 2.0 * prepared / 32.0;
            Vec3 dir = right.m_82490_(Math.sin(angle)).m_82549_(forward.m_82490_(Math.cos(angle)));
            ranges[prepared] = 30.0F;
            Vec3 previous = origin.m_82520_(0.0, 0.5, 0.0);
            // Walks in half-block steps; a stop at 3.0 records 2.5, the last step that passed, and
            // a stop at the first step records 0.
            for (double std = 0.5; std <= 30.0; std += 0.5) {
                Vec3 point = origin.m_82549_(dir.m_82490_(std));
                BlockHitResult floor = ChunkResidency.residentClip(level, point.m_82520_(0.0, 0.8, 0.0),
                        point.m_82520_(0.0, -1.0, 0.0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, owner);
                BaisheSpellCollision.Contact wall = BaisheSpellCollision.trace(owner, previous,
                        point.m_82520_(0.0, 0.5, 0.0), 0.1, ignored -> false);
                // A step fails with no solid floor, a floor more than 0.25 above or below the
                // origin height, or any contact between the previous and current points.
                if (floor.m_6662_() != HitResult.Type.BLOCK
                        || Math.abs(floor.m_82450_().f_82480_ - origin.f_82480_) > 0.25
                        || wall != null) {
                    ranges[prepared] = (float) Math.max(0.0, std - 0.5);
                    if (wall != null) barriers[prepared] = wall.barrier();
                    break;
                }
                previous = point.m_82520_(0.0, 0.5, 0.0);
            }
            prepared++;
        }
        // Hits run every fourth age from 40 through 148, plus 150, which is not a multiple of 4
        // and is named alone; ages from 152 return.
        if (age < 40 || age > 150 || age % 4 != 0 && age != 150)
            return;
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(origin, origin).m_82377_(30.0, 6.0, 30.0),
                entity -> BeastArtRules.hits(owner, entity)).stream()
                .sorted(Comparator.comparingDouble(entity -> entity.m_20238_(origin)))
                .limit(128L).toList();
        // Protection is sampled before barriers are charged below, and targets protected at that
        // moment are skipped for the whole call.
        Set<UUID> protectedBefore = new HashSet<>();
        for (LivingEntity entity : targets)
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(entity, owner))
                protectedBefore.add(entity.m_20148_());
        // Each barrier slot fires once, after the onset age for its range; the slot is cleared
        // even when its key was already paid.
        for (int slot = 0; slot < 32; slot++) {
            if (barriers[slot] == null
                    || age < BaisheFrostTideRules.onset(ranges[slot])) continue;
            SectProtectionDomeHandler.BarrierHit hit = barriers[slot];
            Object key = hit.dome() != null ? hit.dome().m_58899_() : hit.indexedDome() != null
                    ? hit.indexedDome() : hit.isPersonalShield()
                    ? hit.personalShieldHit().shieldOwnerId() : hit.soldierShieldHit().soldier().m_20148_();
            if (paid.add(key)) SectProtectionDomeHandler.consumeSpellBarrierHit(
                    level, hit, base, owner, owner);
            barriers[slot] = null;
        }
        for (LivingEntity entity : targets) {
            if (protectedBefore.contains(entity.m_20148_())) continue;
            Vec3 offset = entity.m_20182_().m_82546_(origin);
            double distance = offset.m_165924_();
            // The target's sector picks which direction's range bounds it, so a wall shortens the
            // wave only along that direction.
            double limit = ranges[BaisheFrostTideRules.sector(offset.m_82526_(right), -offset.m_82526_(forward))];
            // The wave and the closing burst each hit an entity at most once and at most 32
            // entities in total. Both may apply in one call, and then a single hurt uses the burst
            // values.
            boolean wave = struck.size() < 32
                    && !struck.contains(entity.m_20148_()) && BaisheFrostTideRules.waveContact(
                    age, distance, offset.f_82480_, limit);
            boolean terminal = age == 150
                    && burst.size() < 32
                    && !burst.contains(entity.m_20148_()) && BaisheFrostTideRules.terminal(
                    distance, offset.f_82480_, limit);
            if (!wave && !terminal) continue;
            if (wave) struck.add(entity.m_20148_());
            if (terminal) burst.add(entity.m_20148_());
            float damage = terminal ? (float) Math.min(Float.MAX_VALUE,
                    base * 1.2) : base;
            // Slowness follows only a successful hurt on a target not immune to movement slowdown:
            // 45 ticks at amplifier 2 for the wave, 30 at 1 for the burst.
            if (BaisheSpellCollision.hurt(owner, entity, Spell.BAISHE_FROST_TIDE,
                    origin.m_82520_(0.0, 0.65, 0.0), damage)
                    && !DharmaBodyControlImmunityHandler.isImmune(entity,
                    DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN, owner))
                entity.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        terminal ? 30 : 45,
                        terminal ? 1 : 2, false, true, true), owner);
        }
    }
}
