/*
 * Strikes an area with spell lightning: it spawns a visual bolt with zero damage, then gives each
 * living target within a three-block sphere that passes the filters and is not shielded a hit from
 * a new lightning spell source for the caster. A target inside an active water prison is not hit;
 * the prison takes the hit instead, and an id set keeps each prison to one hit per strike.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 雷招的雷击：生成不伤害的视觉雷电，再以雷招来源对范围内目标造成伤害。
 */
public final class SpellLightningHelper {

    private static final double STRIKE_RADIUS = 3.0D;

    private SpellLightningHelper() {
    }

    public static void strike(ServerLevel level, LivingEntity caster, Vec3 pos, float damage) {
        strike(level, caster, pos, damage, target -> true);
    }

    public static void strike(ServerLevel level, LivingEntity caster, Vec3 pos, float damage,
                              java.util.function.Predicate<LivingEntity> victimFilter) {
        spawnVisualBolt(level, caster, pos);
        // The box is only a coarse query, a cube of side 6 around pos, trimmed to a sphere below.
        AABB box = new AABB(pos, pos).m_82400_(STRIKE_RADIUS);
        java.util.Set<Integer> struckPrisons = new java.util.HashSet<>();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            if (target == caster || !victimFilter.test(target)
                    || !SoulStateHandler.canOrdinaryAffect(caster, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) continue;
            Vec3 targetCenter = target.m_20182_().m_82520_(0D, target.m_20206_() * 0.5D, 0D);
            // Squared distances avoid a root: radius 3 gives a limit of 9, so a center offset by
            // (2, 0, 2) scores 8 and is hit, while (2.5, 0, 2.5) scores 12.5 and is skipped
            // although it lies inside the box.
            if (targetCenter.m_82557_(pos) > STRIKE_RADIUS * STRIKE_RADIUS) continue;
            com.teldavo.cultivation.entity.WaterPrisonEntity prison =
                    WaterPrisonHandler.findActivePrison(level, target);
            if (prison != null) {
                // The set's add is false for an id already seen, so a second prisoner in the same
                // prison does not damage it again.
                if (struckPrisons.add(prison.m_19879_())) {
                    prison.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
                }
                continue;
            }
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target, targetCenter, damage, caster, null,
                    SpellDamageSourceHelper.lightningDirectSpell(caster))) {
                continue;
            }
            target.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
        }
        // 范围内的活动水牢本身也受雷击，每个水牢只受一次伤害。
        for (com.teldavo.cultivation.entity.WaterPrisonEntity prison
                : level.m_6443_(com.teldavo.cultivation.entity.WaterPrisonEntity.class, box,
                com.teldavo.cultivation.entity.WaterPrisonEntity::isPrisonActive)) {
            // Prisons already hit through a prisoner are skipped, and the distance is taken from
            // the sphere center rather than the entity position.
            if (!struckPrisons.add(prison.m_19879_())
                    || prison.sphereCenter().m_82557_(pos) > STRIKE_RADIUS * STRIKE_RADIUS) continue;
            prison.m_6469_(SpellDamageSourceHelper.lightningDirectSpell(caster), damage);
        }
    }

    private static void spawnVisualBolt(ServerLevel level, LivingEntity caster, Vec3 pos) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // A failed bolt creation drops only the visual; the damage in strike still runs.
        if (bolt == null) {
            return;
        }
        bolt.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        bolt.m_20874_(true);
        bolt.setDamage(0.0F);
        ControlledLightningHelper.mark(bolt);
        if (caster instanceof ServerPlayer player) {
            bolt.m_20879_(player);
        }
        level.m_7967_(bolt);
    }
}
