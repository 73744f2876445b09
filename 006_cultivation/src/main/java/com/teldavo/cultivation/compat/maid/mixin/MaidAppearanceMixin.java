/*
 * Routes the maid's model changes through TlmMaidBridge and keeps her effective max health across
 * save and load. On save, the current m_21233_() value is added to the tag only when the maid has
 * cultivation state. On load, the tag and that state go to
 * MaidCultivationStats.restoreHealthAfterLoad after the base fields are read. The three model
 * setters share cultivation$requiresTransaction: when it holds, the direct change is cancelled,
 * and the two setters that carry a model send a request to the bridge instead.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationStats;
import com.teldavo.cultivation.compat.maid.MaidCultivatorView;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;

import net.minecraft.nbt.CompoundTag;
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
    /** Stores the maid's effective max health so it can be restored after loading. */
    @Inject(method = {"addAdditionalSaveData", "m_7380_"}, at = @At("TAIL"), remap = false)
    private void cultivation$saveHealthPool(CompoundTag tag, CallbackInfo callback) {
        EntityMaid maid = (EntityMaid) (Object) this;
        // Skipped when m_9236_().f_46443_ is set or find returns null, so maids without
        // cultivation state get no extra key.
        if (!maid.m_9236_().f_46443_ && MaidCultivationAccess.find(maid) != null) {
            tag.m_128350_("MaidEffectiveMaxHealth303", maid.m_21233_());
        }
    }

    @Inject(method = {"readAdditionalSaveData", "m_7378_"}, at = @At("TAIL"), remap = false)
    private void cultivation$restoreHealthPool(CompoundTag tag, CallbackInfo callback) {
        EntityMaid maid = (EntityMaid) (Object) this;
        // find may return null here, and the tag may lack the saved key because saving it is
        // conditional; restoreHealthAfterLoad receives both as they are.
        MaidCultivationStats.restoreHealthAfterLoad(maid,
                MaidCultivationAccess.find(maid), tag);
    }

    private boolean cultivation$requiresTransaction(EntityMaid maid) {
        // Setter calls made while TlmMaidBridge.applying() reports true, and calls on maids not
        // yet added to a world, pass through to the original setter.
        return !maid.m_9236_().f_46443_
                && maid.isAddedToWorld()
                && !TlmMaidBridge.applying();
    }

    @Inject(method = "setModelId", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$nativeModel(String model, CallbackInfo callback) {
        EntityMaid maid = (EntityMaid) (Object) this;
        if (!cultivation$requiresTransaction(maid)) {
            return;
        }
        // The original setter never runs, so if the owner is not a ServerPlayer the change is
        // simply dropped.
        callback.cancel();
        if (maid.m_269323_() instanceof ServerPlayer owner) {
            TlmMaidBridge.INSTANCE.requestAppearance(maid, owner, TlmMaidBridge.Appearance.nativeModel(model));
        }
    }

    @Inject(method = "setIsYsmModel", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$modelMode(boolean value, CallbackInfo callback) {
        EntityMaid maid = (EntityMaid) (Object) this;
        if (cultivation$requiresTransaction(maid)) {
            // Only cancelled, with no bridge request; the mode travels as the true first argument
            // of the Appearance built in cultivation$ysmModel.
            callback.cancel();
        }
    }

    @Inject(method = "setYsmModel", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$ysmModel(String model, String texture, Component name, CallbackInfo callback) {
        EntityMaid maid = (EntityMaid) (Object) this;
        if (!cultivation$requiresTransaction(maid)) {
            return;
        }
        callback.cancel();
        if (maid.m_269323_() instanceof ServerPlayer owner) {
            TlmMaidBridge.INSTANCE.requestAppearance(maid, owner,
                    new TlmMaidBridge.Appearance(true, model, texture, name));
        }
    }
}
