/*
 * Wraps humanoid animation setup so that many custom poses share one model safely. At HEAD, each
 * helper clears what it changed on the model, so a pose left from an earlier `setupAnim` call does
 * not carry into this one. At TAIL, the helpers apply their poses on top of vanilla animation, and
 * a helper that runs later overrides earlier ones wherever they touch the same parts. When the
 * pose is copied to another humanoid model, three helpers copy their extra state along.
 */
package com.teldavo.cultivation.mixin.client;

import com.teldavo.cultivation.client.AgilityDodgeClient;
import com.teldavo.cultivation.client.BaisheHalfPose;
import com.teldavo.cultivation.client.CompanionMeditationClient;
import com.teldavo.cultivation.client.JiangshiVisuals;
import com.teldavo.cultivation.client.dragonplayer.QinglongHumanPose;
import com.teldavo.cultivation.client.hantian.HantianPose;
import com.teldavo.cultivation.client.model.MoyuanPlayerPose;
import com.teldavo.cultivation.client.siege.SiegeOperatorPose;
import com.teldavo.cultivation.qingyuan.QingyuanPlayerPose;
import com.teldavo.cultivation.tianku.TiankuPlayerPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HumanoidModel.class, remap = false)
public abstract class HumanoidMoyuanPoseMixin {

    /**
     * Only `TiankuPlayerPose` and `MoyuanPlayerPose` receive the owner during reset; the others
     * reset from the model alone.
     */
    @Inject(method = {"setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
                    "m_6973_(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V"},
            at = @At("HEAD"), require = 1, remap = false)
    private void cultivation$restoreMoyuan(LivingEntity owner, float limbSwing, float limbAmount,
                                           float age, float yaw, float pitch, CallbackInfo ci) {
        QinglongHumanPose.reset((HumanoidModel<?>) (Object) this);
        BaisheHalfPose.reset((HumanoidModel<?>) (Object) this);
        CompanionMeditationClient.reset((HumanoidModel<?>) (Object) this);
        AgilityDodgeClient.reset((HumanoidModel<?>) (Object) this);
        HantianPose.reset((HumanoidModel<?>) (Object) this);
        QingyuanPlayerPose.reset((HumanoidModel<?>) (Object) this);
        TiankuPlayerPose.reset((HumanoidModel<?>) (Object) this, owner);
        SiegeOperatorPose.reset((HumanoidModel<?>) (Object) this);
        MoyuanPlayerPose.reset((HumanoidModel<?>) (Object) this, owner);
    }

    /**
     * The apply order is fixed. `BaisheHalfPose` runs last, so its changes win on any part it
     * shares with another helper. `QinglongHumanPose` is the only helper that receives the age
     * value.
     */
    @Inject(method = {"setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
                    "m_6973_(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V"},
            at = @At("TAIL"), require = 1, remap = false)
    private void cultivation$moyuanPose(LivingEntity owner, float limbSwing, float limbAmount,
                                        float age, float yaw, float pitch, CallbackInfo ci) {
        MoyuanPlayerPose.apply((HumanoidModel<?>) (Object) this, owner);
        TiankuPlayerPose.apply((HumanoidModel<?>) (Object) this, owner);
        SiegeOperatorPose.apply((HumanoidModel<?>) (Object) this, owner);
        QingyuanPlayerPose.apply((HumanoidModel<?>) (Object) this, owner);
        HantianPose.apply((HumanoidModel<?>) (Object) this, owner);
        AgilityDodgeClient.pose((HumanoidModel<?>) (Object) this, owner);
        JiangshiVisuals.lyingLimbs((HumanoidModel<?>) (Object) this, owner);
        CompanionMeditationClient.pose((HumanoidModel<?>) (Object) this, owner);
        QinglongHumanPose.apply((HumanoidModel<?>) (Object) this, owner, age);
        BaisheHalfPose.apply((HumanoidModel<?>) (Object) this, owner);
    }

    /**
     * TAIL runs after vanilla has copied its own pose fields, so these helpers can add their state
     * to `target`. Only Hantian, meditation and Baishe state is carried across.
     */
    @Inject(method = {"copyPropertiesTo(Lnet/minecraft/client/model/HumanoidModel;)V",
                    "m_102872_(Lnet/minecraft/client/model/HumanoidModel;)V"},
            at = @At("TAIL"), require = 1, remap = false)
    private void cultivation$bodyArmor(HumanoidModel<?> target, CallbackInfo ci) {
        HantianPose.copy((HumanoidModel<?>) (Object) this, target);
        CompanionMeditationClient.copy((HumanoidModel<?>) (Object) this, target);
        BaisheHalfPose.copy((HumanoidModel<?>) (Object) this, target);
    }
}
