package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Weapon that deals bonus damage to undead targets. */
public interface ExorcismWeapon {

    /**
     * This value goes to the realm cap as is, and no clamping is applied at this level.
     */
    float exorcismBonusAmount();

    /**
     * Exorcism bonus of the held item, or zero if it is not an exorcism weapon.
     */
    static float heldExorcismBonus(@Nullable LivingEntity attacker, @Nullable ItemStack held,
            @Nullable LivingEntity victim, float finalDamage) {
        // Null stacks, empty stacks and items that are not an ExorcismWeapon all give 0.
        if (held == null || held.m_41619_()) {
            return 0F;
        }
        return held.m_41720_() instanceof ExorcismWeapon weapon
                ? exorcismBonus(attacker, weapon, victim, finalDamage)
                : 0F;
    }

    static float exorcismBonus(@Nullable LivingEntity attacker, @Nullable ExorcismWeapon weapon,
            @Nullable LivingEntity victim, float finalDamage) {
        // A null or non-undead victim gives 0 before the configured amount is read.
        if (weapon == null || !isExorcismTarget(victim)) {
            return 0F;
        }
        // The float amount is widened to double and passed as both bonus arguments.
        double configuredBonus = weapon.exorcismBonusAmount();
        // The bonus percentage is capped by the attacker's realm.
        return SpellBalanceTable.realmCappedFinalDamageBonus(attacker, finalDamage,
                configuredBonus, configuredBonus);
    }

    /**
     * Only entities of the vanilla undead mob type qualify.
     */
    static boolean isExorcismTarget(@Nullable LivingEntity victim) {
        return victim != null && victim.m_6336_() == MobType.f_21641_;
    }
}
