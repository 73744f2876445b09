/*
 * Hooks three appearance setters on the maid entity. When the guard holds, a model change is not
 * applied directly: the setter is cancelled and the change goes to TlmMaidBridge as an appearance
 * request tied to the maid's owner. While TlmMaidBridge.applying() is true, setter calls run
 * unchanged, as do calls made before the maid is added to the world.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.compat.maid.MaidCultivatorView;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidAppearanceMixin implements MaidCultivatorView {

    /**
     * True only when the f_46443_ flag read through m_9236_() is false, the maid is added to the
     * world and TlmMaidBridge is not applying.
     */
    private boolean cultivation$requiresTransaction(EntityMaid maid) {
        return !maid.m_9236_().f_46443_ && maid.isAddedToWorld() && !TlmMaidBridge.applying();
    }

    @Inject(method = "setModelId", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$nativeModel(String modelId, CallbackInfo callback) {
        EntityMaid maid = (EntityMaid) (Object) this;
        if (!cultivation$requiresTransaction(maid)) return;
        // The setter is cancelled before the owner check, so when m_269323_() is not a
        // ServerPlayer the change is dropped and no request is sent.
        callback.cancel();
        if (maid.m_269323_() instanceof ServerPlayer owner) {
            TlmMaidBridge.INSTANCE.requestAppearance(maid, owner, TlmMaidBridge.Appearance.nativeModel(modelId));
        }
    }

    @Inject(method = "setIsYsmModel", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$modelMode(boolean ysmModel, CallbackInfo callback) {
        EntityMaid maid = (EntityMaid) (Object) this;
        // Cancelled without a request of its own; the YSM hook below passes true as the first
        // Appearance argument instead.
        if (cultivation$requiresTransaction(maid)) callback.cancel();
    }

    @Inject(method = "setYsmModel", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$ysmModel(String modelId, String albumName, Component modelName,
                                      CallbackInfo callback) {
        EntityMaid maid = (EntityMaid) (Object) this;
        if (!cultivation$requiresTransaction(maid)) return;
        callback.cancel();
        if (maid.m_269323_() instanceof ServerPlayer owner) {
            TlmMaidBridge.INSTANCE.requestAppearance(
                maid, owner, new TlmMaidBridge.Appearance(true, modelId, albumName, modelName)
            );
        }
    }
}
