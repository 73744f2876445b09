/*
 * Casts the seven-sword ring: the caster must hold a SwordItem in either hand, and each of seven
 * YuJianSwordEntity instances, indexed 0 to 6, gets the same aim and damage. The overloads chain
 * from a default multiplier of 1.0 to the caster's m_20154_() direction, then to the full version.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.YuJianSwordEntity;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;

public final class YuJianJueHandler {
    private YuJianJueHandler() {}

    /** Launches the seven-sword ring with scaled spell damage. */
    public static void cast(LivingEntity caster) {
        cast(caster, 1.0D);
    }

    public static boolean cast(LivingEntity caster, double multiplier) {
        // A null caster gets Vec3.f_82478_ only to satisfy the call; the three-argument overload
        // then rejects it and returns false.
        return cast(caster, caster == null ? Vec3.f_82478_
            : caster.m_20154_(), multiplier);
    }

    public static boolean cast(LivingEntity caster, Vec3 direction, double multiplier) {
        // Returns false and spawns nothing when the caster's level has f_46443_ set.
        if (caster == null || caster.m_9236_().f_46443_) return false;
        if (!(caster.m_21205_().m_41720_() instanceof SwordItem)
            && !(caster.m_21206_().m_41720_() instanceof SwordItem)) return false;
        Vec3 aim = YuJianSwordEntity.safeAim(direction);
        // Every sword carries the full scaled damage; for example, multiplier 0.5 with a scaled
        // value of 10 gives each sword 5.
        float damage = (float) multiplier
            * SpellScalingHelper.scaledDamage(caster, Spell.SWORD_RING);
        for (int index = 0; index < 7; index++) {
            caster.m_9236_().m_7967_(new YuJianSwordEntity(
                caster.m_9236_(), caster, index, aim, damage));
        }
        return true;
    }
}
