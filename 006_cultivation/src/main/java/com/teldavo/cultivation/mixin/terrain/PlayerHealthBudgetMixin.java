/*
 * Intercepts AttributeInstance.calculateValue or m_22137_ before modifiers are applied. For
 * attribute Attributes.f_22276_ on instances PlayerVitalityBudget.marked accepts, it returns
 * PlayerVitalityBudget.health instead of the computed value.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.PlayerVitalityBudget;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Attribute instances marked by PlayerVitalityBudget take their computed
 * health value from the budget instead. */
@Mixin(value = AttributeInstance.class, remap = false)
public abstract class PlayerHealthBudgetMixin {
    @Inject(method = { "calculateValue()D", "m_22137_()D" }, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void cultivation$budgetPlayerHealth(CallbackInfoReturnable<Double> result) {
        AttributeInstance self = (AttributeInstance) (Object) this;
        // Identity comparison works because attributes are registered singletons; other attributes
        // and unmarked instances fall through to the normal computation.
        if (self.m_22099_() == Attributes.f_22276_ && PlayerVitalityBudget.marked(self))
            result.setReturnValue(PlayerVitalityBudget.health(self));
    }
}
