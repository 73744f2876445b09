/*
 * Draws a frost mirror shard entity as its model, pointed along its travel direction and spinning
 * around that axis. Its age advances with the partial tick unless time stasis freezes it visually.
 * Over the first 1.5 ticks an arrival value eases from 0 to 1 and feeds the model's last render
 * argument. In first person, the owner's own shard is hidden while it is still very close to the
 * camera during that first stretch.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.FrostMirrorShardModel;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class FrostMirrorShardRenderer extends EntityRenderer<FrostMirrorShardEntity> {
    private static final ResourceLocation SHARD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/frost_mirror_shard.png"
    );

    public FrostMirrorShardRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius is zero, so the base renderer draws no shadow.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull FrostMirrorShardEntity shard, float entityYaw, float partialTick, @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // A visually frozen shard ignores the partial tick, so its spin and arrival hold steady
        // between ticks.
        float animationPartial = TimeStasisClientEffects.isEntityVisuallyFrozen(shard) ? 0.0F : partialTick;
        float activeAge = shard.getActiveAge() + animationPartial;
        Minecraft minecraft = Minecraft.m_91087_();
        // All conditions must hold to skip drawing: a first-person camera on the local player, who
        // owns the shard, within its first 1.5 ticks, and closer than 1.8 in squared distance
        // (about 1.34 blocks).
        if (minecraft.f_91074_ != null
                && minecraft.f_91066_.m_92176_().m_90612_()
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91074_.m_19879_() == shard.getOwnerEntityId()
                && activeAge < 1.5F
                && minecraft.f_91063_.m_109153_().m_90583_().m_82557_(shard.m_20182_()) < 1.8D) {
            return;
        }

        Vec3 direction = renderDirection(shard);
        // The age is clamped to 0..1 over the first 1.5 ticks and smoothed, so the model's last
        // argument rises from 0.35 to 1.0.
        float arrival = smooth(Mth.m_14036_(activeAge / 1.5F, 0.0F, 1.0F));
        pose.m_85836_();
        orientAlongDirection(pose, direction);
        // Spins 31 degrees per tick about the local Z axis, which orientAlongDirection points
        // along the travel direction; the index mod 16 times 22.5 spreads shards over 16 starting
        // angles round a full turn.
        pose.m_252781_(Axis.f_252403_.m_252977_(activeAge * 31.0F + Math.floorMod(shard.getShardIndex(), 16) * 22.5F));
        // The seed mod 7 gives a scale from 0.78 to 0.888 in steps of 0.018.
        float scale = 0.78F + Math.floorMod(shard.getVisualSeed(), 7) * 0.018F;
        pose.m_85841_(scale, scale, scale);
        FrostMirrorShardModel.render(
                pose,
                buffers,
                activeAge,
                shard.getVisualSeed() ^ shard.getShardIndex() * 0x6D2B79F5,
                0.35F + arrival * 0.65F
        );
        pose.m_85849_();
        super.m_7392_(shard, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Uses velocity when the shard moves; otherwise it uses the direction from its rotation, and
     * falls back to +Z if that is also near zero.
     */
    private static Vec3 renderDirection(FrostMirrorShardEntity shard) {
        Vec3 velocity = shard.m_20184_();
        if (velocity.m_82556_() > 1.0E-6D) {
            return velocity.m_82541_();
        }
        Vec3 look = Vec3.m_82498_(shard.m_146909_(), shard.m_146908_());
        return look.m_82556_() > 1.0E-6D ? look.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
    }

    /**
     * Rotates by yaw about Y, then by pitch about X, so the model's +Z axis points along the
     * direction; for example, (1, 0, 0) gives a yaw of 90 degrees and +Z turns to +X. The constant
     * converts radians to degrees.
     */
    private static void orientAlongDirection(PoseStack pose, Vec3 direction) {
        Vec3 safe = direction.m_82556_() > 1.0E-6D ? direction.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        float yaw = (float) (Mth.m_14136_(safe.f_82479_, safe.f_82481_) * 57.2957763671875D);
        double horizontal = Math.sqrt(safe.f_82479_ * safe.f_82479_ + safe.f_82481_ * safe.f_82481_);
        float pitch = (float) (Mth.m_14136_(-safe.f_82480_, horizontal) * 57.2957763671875D);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    /**
     * Smoothstep 3t² − 2t³ on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull FrostMirrorShardEntity shard) {
        return SHARD_TEXTURE;
    }
}
