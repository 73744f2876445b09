/*
 * Resolves a spell lightning strike in two passes over the same box: first living targets, then
 * water prisons no hit has yet reached. Living targets whose body centre lies within STRIKE_RADIUS
 * of the point are filtered by soul-state and sect rules; a target held in an active prison passes
 * the hit to that prison instead, and a personal spirit shield can absorb it. The struckPrisons
 * set, shared by both passes, lets each prison take the damage at most once per strike.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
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

/** Applies direct spell lightning damage around a point, spawning a visual-only bolt. */
public final class SpellLightningHelper {
    private static final double STRIKE_RADIUS = 3.0D;

    private SpellLightningHelper() {
    }

    public static void strike(ServerLevel level, LivingEntity caster, Vec3 pos, float damage) {
        spawnVisualBolt(level, caster, pos);
        // The box is only a coarse filter; the squared-distance checks below narrow it to a sphere
        // of STRIKE_RADIUS.
        AABB box = new AABB(pos, pos).m_82400_(STRIKE_RADIUS);
        Set<Integer> struckPrisons = new HashSet<>();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            if (target == caster
                    || !SoulStateHandler.canOrdinaryAffect(caster, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
                continue;
            }
            // Distance is measured from the middle of the target's height, so a tall target can be
            // skipped even when its feet are inside.
            Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            if (targetCenter.m_82557_(pos) > STRIKE_RADIUS * STRIKE_RADIUS) {
                continue;
            }
            WaterPrisonEntity prison = WaterPrisonHandler.findActivePrison(level, target);
            if (prison != null) {
                // Several prisoners can share one prison; only the first of them damages it.
                if (struckPrisons.add(prison.m_19879_())) {
                    prison.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
                }
                continue;
            }
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, targetCenter, damage, caster)) {
                continue;
            }
            target.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
        }
        for (WaterPrisonEntity prison : level.m_6443_(
                WaterPrisonEntity.class,
                box,
                WaterPrisonEntity::isPrisonActive)) {
            // Catches prisons with no living target in range, skipping those the first pass
            // already hit or whose sphere centre lies outside the radius.
            if (!struckPrisons.add(prison.m_19879_())
                    || prison.sphereCenter().m_82557_(pos) > STRIKE_RADIUS * STRIKE_RADIUS) {
                continue;
            }
            prison.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
        }
    }

    private static void spawnVisualBolt(ServerLevel level, LivingEntity caster, Vec3 pos) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // If no bolt can be created, the strike still deals its damage, just without the visual.
        if (bolt == null) {
            return;
        }
        bolt.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        bolt.m_20874_(true);
        // Zero bolt damage keeps the hit count to the direct damage applied in strike.
        bolt.setDamage(0.0F);
        ControlledLightningHelper.mark(bolt);
        // Only player casters are set on the bolt; other casters leave it without one.
        if (caster instanceof ServerPlayer player) {
            bolt.m_20879_(player);
        }
        level.m_7967_(bolt);
    }
}
