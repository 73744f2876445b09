/*
 * Resolves a spell lightning strike at a point. It first spawns a lightning bolt set to deal no
 * damage. It then damages living entities within a 3-block sphere, and any active water prisons in
 * reach, each with a fresh lightning-tagged source from SpellDamageSourceHelper. A target held in
 * an active water prison is not hit directly; its prison takes the damage instead, at most once
 * per strike.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpellLightningHelper {
    private static final double STRIKE_RADIUS = 3.0D;

    private SpellLightningHelper() {
    }

    public static void strike(ServerLevel level, LivingEntity caster, Vec3 pos, float damage) {
        spawnVisualBolt(level, caster, pos);
        // The box is only a coarse query; the exact range comes from the sphere checks below.
        AABB box = new AABB(pos, pos).m_82400_(STRIKE_RADIUS);
        // Holds the entity ids of prisons already damaged in this strike. Both loops share it, so
        // no prison is hit twice.
        Set<Integer> struckPrisons = new HashSet<>();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            // Skips the caster and any target that the soul-state or sect rules forbid.
            if (target == caster
                    || !SoulStateHandler.canOrdinaryAffect(caster, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
                continue;
            }
            // Distance is measured from the target's mid-height and compared squared against 9,
            // which avoids a square root.
            Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            if (targetCenter.m_82557_(pos) > STRIKE_RADIUS * STRIKE_RADIUS) {
                continue;
            }
            WaterPrisonEntity prison = WaterPrisonHandler.findActivePrison(level, target);
            if (prison != null) {
                if (struckPrisons.add(prison.m_19879_())) {
                    prison.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
                }
                continue;
            }
            target.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
        }
        // Catches prisons not reached through a captive, such as empty prisons, captives out of
        // range and captives that were filtered out. The range check uses the prison's sphere
        // center.
        for (WaterPrisonEntity prison : level.m_6443_(WaterPrisonEntity.class, box, WaterPrisonEntity::isPrisonActive)) {
            if (!struckPrisons.add(prison.m_19879_())
                    || prison.sphereCenter().m_82557_(pos) > STRIKE_RADIUS * STRIKE_RADIUS) {
                continue;
            }
            prison.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
        }
    }

    private static void spawnVisualBolt(ServerLevel level, LivingEntity caster, Vec3 pos) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // Creation can return null, in which case the strike applies damage with no visible bolt.
        if (bolt == null) {
            return;
        }
        bolt.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        bolt.m_20874_(true);
        // The bolt itself deals no damage; all damage comes from the loops in strike.
        bolt.setDamage(0.0F);
        ControlledLightningHelper.mark(bolt);
        // Only player casters are attached to the bolt.
        if (caster instanceof ServerPlayer player) {
            bolt.m_20879_(player);
        }
        level.m_7967_(bolt);
    }
}
