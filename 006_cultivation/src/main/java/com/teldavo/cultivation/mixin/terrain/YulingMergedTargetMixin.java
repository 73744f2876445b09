/*
 * Both hooks ask YulingArts.hidden about the entity itself. When it is hidden they force false at
 * the head of the check; otherwise the original isPickable or isPushable decides.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.yuling.YulingArts;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes hidden entities neither pickable nor pushable. */
@Mixin(value = LivingEntity.class, remap = false)
public abstract class YulingMergedTargetMixin {
    @Inject(method = {"isPickable()Z", "m_6087_"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void yulingPick(CallbackInfoReturnable<Boolean> c) {
        // Because picking is refused, a hidden entity cannot be selected as a hit target while it
        // stays hidden.
        if (YulingArts.hidden((LivingEntity) (Object) this)) c.setReturnValue(false);
    }

    @Inject(method = {"isPushable()Z", "m_6094_"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void yulingPush(CallbackInfoReturnable<Boolean> c) {
        // Pushing uses the same test, so while hidden the entity is also not shoved by collisions.
        if (YulingArts.hidden((LivingEntity) (Object) this)) c.setReturnValue(false);
    }
}
