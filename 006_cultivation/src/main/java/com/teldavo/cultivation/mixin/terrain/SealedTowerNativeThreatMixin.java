/*
 * Makes three native beast types pick targets differently once SealedBeastFactory has marked them:
 * their isValidThreat answer comes from SealedTowerRuntime.opponent instead of their own logic.
 * Unmarked beasts of these types still use the original method.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;
import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.TaotieEntity;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {MowuEntity.class, TaotieEntity.class, JiangshiEntity.class},
        remap = false)
public abstract class SealedTowerNativeThreatMixin {

    @Inject(method = "isValidThreat", at = @At("HEAD"), cancellable = true)
    private void tower274$opponent(LivingEntity target,
                                   CallbackInfoReturnable<Boolean> ci) {
        // The cast through Object is how the mixin reaches the entity it is merged into. It works
        // for all three targets because each is used here as a LivingEntity.
        LivingEntity beast = (LivingEntity) (Object) this;
        if (SealedBeastFactory.marked(beast)) {
            ci.setReturnValue(SealedTowerRuntime.opponent(beast, target));
        }
    }

}
