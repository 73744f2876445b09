/*
 * On each call during a Maid's tribulation, tries to raise an unbreakable-shield bastion treasure
 * she carries. tick returns early for a jiangshi, outside a tribulation, when combat medicine is
 * off, or when the config's Maid tribulation player mode is off. Past those checks it acts only on
 * one tick in RETRY_TICKS, and only when she has no shields left. bastion picks the stack, and
 * activation is attempted only when the cooldown, immortal force, cost and activation-start checks
 * all pass; success is logged and synced.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * During a tribulation, raises an unbreakable-shield bastion treasure for the
 * Maid when she carries one and has no shields up.
 */
public final class MaidTribulationCare {
    /**
     * At most one attempt per this many ticks for each Maid.
     */
    private static final int RETRY_TICKS = 10;

    private MaidTribulationCare() {
    }

    public static void tick(LivingEntity maid, MaidCultivationState state) {
        if (state.isJiangshi()) {
            return;
        }
        CultivationData data = state.data();
        if (!data.isInTribulation() || !state.autoCombatMedicine()
                || !ModCommonConfig.maidTribulationPlayerMode()) {
            return;
        }
        // The call proceeds only when f_19797_ minus m_19879_ is a multiple of 10; floorMod keeps
        // negative differences in 0 to 9, so 3 - 25 = -22 gives 8 and is skipped.
        if (Math.floorMod(maid.f_19797_ - maid.m_19879_(), RETRY_TICKS) != 0) {
            return;
        }
        // Existing shields mean nothing to do; a new bastion is raised only after all of them are
        // gone.
        if (UnbreakableShieldOrbitHandler.remainingShields(maid) > 0) {
            return;
        }

        ItemStack shield = bastion(maid, data);
        if (shield.m_41619_()) {
            return;
        }
        TreasureAbility ability = TreasureAbility.UNBREAKABLE_SHIELD_BASTION;
        // Each gate is checked before activate is called; any failure simply waits for the next
        // retry tick.
        if (!EquipmentProcCooldowns.isReady(maid, shield, ability)
                || !ImmortalForce.canUse(maid, shield)
                || !TreasureAbilityService.canAffordActivation(maid, ability)
                || !TreasureAbilityService.canBeginActivation(maid)) {
            return;
        }
        TreasureAbilityService.ActivationResult result =
                TreasureAbilityService.activate(maid, ability, shield);
        if (result.success()) {
            MaidConsumables.log(maid, state, MaidConsumables.Lane.TRIBULATION,
                    "treasure unbreakable_shield_bastion raised");
            CompanionCultivationAccess.sync(maid);
        }
    }

    static ItemStack bastion(LivingEntity maid, CultivationData data) {
        // Cultivation equipment slots 0 to 3 are searched first, so a bastion there wins over one
        // in hand; the main hand is checked before the off hand.
        for (int slot = 0; slot < 4; slot++) {
            ItemStack stack = data.getEquipmentSlot(slot);
            if (isBastion(stack)) {
                return stack;
            }
        }
        for (EquipmentSlot hand : new EquipmentSlot[]{
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack stack = maid.m_6844_(hand);
            if (isBastion(stack)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    static boolean isBastion(ItemStack stack) {
        // An empty stack, or a treasure with any other active ability, does not count.
        return !stack.m_41619_()
                && stack.m_41720_() instanceof ActiveTreasureEquipment treasure
                && treasure.activeAbility() == TreasureAbility.UNBREAKABLE_SHIELD_BASTION;
    }
}
