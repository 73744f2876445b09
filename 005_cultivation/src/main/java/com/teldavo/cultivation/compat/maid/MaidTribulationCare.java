/*
 * During a tribulation, has a maid with combat medicine automation raise her unbreakable shield
 * bastion treasure once no shields remain. tick checks the state flags and player-mode config, a
 * staggered 10-tick cadence and the remaining shields. It then looks for a bastion in her
 * cultivation equipment slots and hands, and checks cooldown, cost and whether an activation can
 * begin. A successful activation is logged to the tribulation lane and synced.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class MaidTribulationCare {
    /**
     * Each maid runs the full check at most once per this many ticks.
     */
    private static final int RETRY_TICKS = 10;

    private MaidTribulationCare() {}

    public static void tick(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        if (!data.isInTribulation() || !state.autoCombatMedicine()
                || !ModCommonConfig.maidTribulationPlayerMode()) return;
        // Staggered by entity id so maids don't all check on the same tick.
        if (Math.floorMod(maid.f_19797_ - maid.m_19879_(), RETRY_TICKS) != 0) return;
        // While any shield remains, no new bastion is raised.
        if (UnbreakableShieldOrbitHandler.remainingShields(maid) > 0) return;
        ItemStack shield = bastion(maid, data);
        if (shield.m_41619_()) return;
        TreasureAbility ability = TreasureAbility.UNBREAKABLE_SHIELD_BASTION;
        // If any of these fails, the attempt simply waits for the next cadence tick.
        if (!EquipmentProcCooldowns.isReady(maid, shield, ability)
                || !TreasureAbilityService.canAffordActivation(maid, ability)
                || !TreasureAbilityService.canBeginActivation(maid)) return;
        TreasureAbilityService.ActivationResult result =
                TreasureAbilityService.activate(maid, ability, shield);
        // Logging and syncing happen only when the activation succeeds.
        if (result.success()) {
            MaidConsumables.log(maid, state, MaidConsumables.Lane.TRIBULATION,
                    "treasure unbreakable_shield_bastion raised");
            MaidCultivationAccess.sync(maid);
        }
    }

    /**
     * Cultivation equipment slots 0–3 are searched before the main hand and then the off hand, and
     * the first bastion found is used.
     */
    static ItemStack bastion(LivingEntity maid, CultivationData data) {
        for (int slot = 0; slot < 4; slot++) {
            ItemStack stack = data.getEquipmentSlot(slot);
            if (isBastion(stack)) return stack;
        }
        for (EquipmentSlot hand : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack stack = maid.m_6844_(hand);
            if (isBastion(stack)) return stack;
        }
        return ItemStack.f_41583_;
    }

    static boolean isBastion(ItemStack stack) {
        // A stack counts only if its item is an active treasure whose ability is the bastion.
        return !stack.m_41619_() && stack.m_41720_() instanceof ActiveTreasureEquipment treasure
                && treasure.activeAbility() == TreasureAbility.UNBREAKABLE_SHIELD_BASTION;
    }
}
