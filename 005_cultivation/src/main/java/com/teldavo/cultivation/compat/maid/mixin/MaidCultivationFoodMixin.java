/*
 * Keeps CultivationFruitItem stacks out of the maid's self-heal meals by making isHealMeal return
 * false for them before the original check runs.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.teldavo.cultivation.item.CultivationFruitItem;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.task.meal.DefaultMaidHealSelfMeal",
    remap = false)
public abstract class MaidCultivationFoodMixin {

    @Inject(method = "isHealMeal", at = @At("HEAD"), cancellable = true, remap = false)
    private static void cultivation$fruit(ItemStack stack, CallbackInfoReturnable<Boolean> ci) {
        // Other items fall through to the original isHealMeal.
        if (stack.m_41720_() instanceof CultivationFruitItem) ci.setReturnValue(false);
    }
}
