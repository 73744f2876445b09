/*
 * Marks weapons that deal a percentage damage bonus against victims of one MobType, and provides
 * static helpers that compute that bonus. heldExorcismBonus turns a held stack into a
 * refinement-scaled snapshot with of(), then exorcismBonus checks the victim and passes the
 * percentage to SpellBalanceTable's realm cap.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Weapons that deal bonus damage to undead targets.
 */
public interface ExorcismWeapon {
    /**
     * Base percentage before refinement; the only abstract method, so a lambda can implement the
     * interface.
     */
    float exorcismBonusAmount();

    default float exorcismBonusAmount(ItemStack stack) {
        return (float) (exorcismBonusAmount() * RefinementData.power(stack));
    }

    /**
     * The returned lambda answers exorcismBonusAmount() with the already scaled amount. Non-weapon
     * stacks and null give null, which exorcismBonus treats as no bonus.
     */
    static ExorcismWeapon of(ItemStack stack) {
        if (stack != null && stack.m_41720_() instanceof ExorcismWeapon weapon) {
            // Snapshot the refinement-scaled amount of this stack.
            final float amount = weapon.exorcismBonusAmount(stack);
            return () -> amount;
        }
        return null;
    }

    /**
     * Bonus damage from the held stack, using its refinement-scaled amount.
     */
    static float heldExorcismBonus(@Nullable LivingEntity attacker, @Nullable ItemStack stack,
                                   @Nullable LivingEntity victim, float finalDamage) {
        if (stack == null || stack.m_41619_()) return 0f;
        if (!(stack.m_41720_() instanceof ExorcismWeapon exorcist)) return 0f;
        return exorcismBonus(attacker, of(stack), victim, finalDamage);
    }

    /**
     * Reads the no-argument amount. An item passed directly therefore gives its unscaled base,
     * while a wrapper from of() gives the scaled snapshot.
     */
    static float exorcismBonus(@Nullable LivingEntity attacker, @Nullable ExorcismWeapon weapon,
                               @Nullable LivingEntity victim, float finalDamage) {
        if (weapon == null || !isExorcismTarget(victim)) return 0f;
        double percent = weapon.exorcismBonusAmount();
        // The same percentage is passed as both bonus arguments.
        return SpellBalanceTable.realmCappedFinalDamageBonus(
                attacker, finalDamage, percent, percent);
    }

    static boolean isExorcismTarget(@Nullable LivingEntity victim) {
        return victim != null && victim.m_6336_() == MobType.f_21641_;
    }
}
