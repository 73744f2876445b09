/*
 * Runs the right-click activation shared by active treasures. It filters out unusable hands and
 * sides, asks TreasureAbilityService to activate the right-click ability for the server player,
 * and reports the outcome to that player. Every failure returns the m_19100_ result with the held
 * stack, the f_46443_ side returns m_19096_, and only a successful activation returns m_19090_.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityInput;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Shared activation helper for active treasures. */
public final class ActiveTreasureUseHelper {
    private static final String ACTIVATED_MESSAGE_KEY =
            "message.teldavo_cultivation.treasure.activated";

    private ActiveTreasureUseHelper() {
    }

    public static InteractionResultHolder<ItemStack> use(
            Level level, Player player, InteractionHand hand,
            ActiveTreasureEquipment equipment) {
        ItemStack stack = player.m_21120_(hand);
        // Equipment with a left-click ability may only be used from the main hand, and off-hand
        // use is refused before any side check.
        if (equipment == null
                || (equipment.leftClickAbility() != null
                && hand != InteractionHand.MAIN_HAND)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (level.f_46443_) {
            return InteractionResultHolder.m_19096_(stack);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        TreasureAbility ability = equipment.abilityFor(TreasureAbilityInput.RIGHT_CLICK);
        if (ability == null) return InteractionResultHolder.m_19100_(stack);
        TreasureAbilityService.ActivationResult result = TreasureAbilityService.activate(
                serverPlayer, ability, stack);
        if (!result.success()) {
            // An empty message key makes the failure silent; otherwise its translation is sent to
            // the player.
            if (!result.messageKey().isEmpty()) {
                serverPlayer.m_5661_(Component.m_237115_(
                        result.messageKey()), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }

        // The activation message takes the stack's m_41786_() as its argument.
        serverPlayer.m_5661_(Component.m_237110_(
                ACTIVATED_MESSAGE_KEY, stack.m_41786_()), true);
        return InteractionResultHolder.m_19090_(stack);
    }
}
