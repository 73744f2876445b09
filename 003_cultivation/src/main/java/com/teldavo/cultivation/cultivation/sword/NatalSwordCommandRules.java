/*
 * Decides the command-mode rules: qi upkeep per second, whether an incoming hit is plain melee
 * that a parry can meet, and how much a riposte deals. parryApplies first calls isMeleeDamage, so
 * the cheap damage-type tests reject most sources before any attacker identity, distance or facing
 * check runs.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class NatalSwordCommandRules {
    public static final String GUARD_CLAIM_ID = "teldavo_cultivation:natal_sword_guard";

    private NatalSwordCommandRules() {
    }

    /**
     * Returns 1 while only hovering and 3 when guarding as well.
     */
    public static int upkeepPerSecond(boolean guard) {
        return NatalSwordArtRules.COMMAND_HOVER_UPKEEP_PER_SECOND
                + (guard ? NatalSwordArtRules.COMMAND_GUARD_UPKEEP_PER_SECOND : 0);
    }

    public static boolean isMeleeDamage(@Nullable DamageSource source) {
        if (source == null) {
            return false;
        }
        // Mod spells and the NATAL_SWORD_DAMAGE type are rejected before any melee type is
        // considered.
        if (SpellDamageSourceHelper.isModSpell(source) || source.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)) {
            return false;
        }
        if (source.m_269533_(DamageTypeTags.f_268524_) || source.m_269533_(DamageTypeTags.f_268731_)) {
            return false;
        }
        // Only these three listed damage types count as melee; every other source returns false.
        return source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_);
    }

    public static boolean parryApplies(LivingEntity defender, @Nullable DamageSource source) {
        if (!isMeleeDamage(source)) {
            return false;
        }
        // Both entities the source reports must be one and the same living attacker; a source
        // whose two entities differ is refused.
        if (!(source.m_7640_() instanceof LivingEntity attacker) || source.m_7639_() != attacker) {
            return false;
        }
        if (attacker.m_20270_(defender) > NatalSwordArtRules.COMMAND_PARRY_RANGE) {
            return false;
        }
        // 攻击者须位于防御者水平朝向的前方
        Vec3 look = defender.m_20154_();
        Vec3 to = attacker.m_20182_().m_82546_(defender.m_20182_());
        // A sum strictly above zero means the attacker is less than 90 degrees off the facing. An
        // attacker exactly to the side gives zero and fails.
        return look.f_82479_ * to.f_82479_ + look.f_82481_ * to.f_82481_ > 0.0;
    }

    /**
     * Float arithmetic throughout, with no integer truncation: a thrust of 12 gives 24, and 7.5
     * gives 15.
     */
    public static float riposteDamage(float thrustDamage) {
        return thrustDamage
                * NatalSwordArtRules.COMMAND_RIPOSTE_BASE
                / NatalSwordArtRules.COMMAND_THRUST_BASE;
    }
}
