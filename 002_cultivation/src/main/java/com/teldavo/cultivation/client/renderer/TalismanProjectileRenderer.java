/*
 * Draws a talisman projectile entity in one of several looks, chosen each frame by
 * TalismanProjectilePresentation.resolve from the entity's execution source and manifestation
 * type; the texture lookup makes the same choice. The fireball and ice sword looks hand off to
 * FireballRenderHelper and IceSwordProjectileModel, the flying talisman draws an inscribed
 * talisman item, and the lightning arc builds its own jittered ribbons from raw vertices. The ice
 * sword, lightning and flying talisman looks first turn the pose toward the projectile's travel
 * direction through renderDirection and orientAlongDirection. All per-look transforms sit inside
 * one pose push and pop, so they never reach the base renderer call.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.IceSwordProjectileModel;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanProjectilePresentation;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

public final class TalismanProjectileRenderer extends EntityRenderer<TalismanProjectileEntity> {
    private final ItemRenderer itemRenderer;

    public TalismanProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        // Zero shadow radius, so the base renderer casts no shadow under the projectile.
        this.f_114477_ = 0.0f;
    }

    @Override
    public void m_7392_(@NotNull TalismanProjectileEntity entity, float yaw, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // A presentation value with no case here draws nothing, though the base renderer call
        // below still runs.
        switch (TalismanProjectilePresentation.resolve(entity.executionSource(), entity.manifestationType())) {
            case FIREBALL -> renderFireball(entity, partialTick, poseStack, buffer);
            case ICE_SWORD -> renderIceSword(entity, partialTick, poseStack, buffer);
            case LIGHTNING_ARC -> renderLightningArc(entity, partialTick, poseStack, buffer);
            case FLYING_TALISMAN -> renderFlyingTalisman(entity, poseStack, buffer);
        }
        poseStack.m_85849_();
        // Called after the pop, so the base renderer works from the untransformed pose rather than
        // the per-look rotations and scales.
        super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void renderFireball(TalismanProjectileEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        float magnitude = Math.max(0.0f, entity.damageMultiplier() - 1.0f)
                + Math.max(0.0f, entity.destructionMultiplier() - 1.0f);
        // Only the part of each multiplier above 1 grows the ball. Damage 3 and destruction 1.5
        // give a magnitude of 2.5 and a diameter of 0.58 + 2.5 × 0.045 = 0.6925. Multipliers at or
        // below 1 leave it at 0.58, and the 1.05 cap is reached once the magnitude passes about
        // 10.4.
        float diameter = Math.min(1.05f, 0.58f + magnitude * 0.045f);
        // Age in ticks plus the partial tick gives a smooth animation clock between ticks.
        FireballRenderHelper.render(poseStack, buffer, diameter, entity.f_19797_ + partialTick);
    }

    private static void renderIceSword(TalismanProjectileEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        orientAlongDirection(poseStack, renderDirection(entity));
        // Spins the blade at 7.5 degrees per tick of age. It is applied after the orientation, so
        // the spin happens in the aligned frame.
        poseStack.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partialTick) * 7.5f));
        poseStack.m_85841_(0.92f, 0.92f, 0.92f);
        IceSwordProjectileModel.render(poseStack, buffer, entity.f_19797_ + partialTick, 1.0f);
    }

    private void renderFlyingTalisman(TalismanProjectileEntity entity, PoseStack poseStack, MultiBufferSource buffer) {
        orientAlongDirection(poseStack, renderDirection(entity));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
        poseStack.m_85841_(0.44f, 0.44f, 0.44f);
        ItemStack stack = new ItemStack(ModItems.INSCRIBED_TALISMAN.get());
        // A fresh stack is built every frame. The plan tag is copied on only when the entity
        // carries a non-empty plan; otherwise the item draws without that tag.
        if (!entity.encodedPlan().m_128456_()) stack.m_41784_().m_128365_("TalismanPlan", entity.encodedPlan());
        // The entity id is the item render seed, so the same projectile renders the same way from
        // frame to frame.
        this.itemRenderer.m_269128_(stack, ItemDisplayContext.FIXED, 15728880, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
    }

    /**
     * Builds the arc in the aligned frame from three parallel strands. Each strand has five
     * segments running from z = -0.72 to 0.73, and each segment is drawn twice: a wide tinted halo
     * and a thin bright core.
     */
    private static void renderLightningArc(TalismanProjectileEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        orientAlongDirection(poseStack, renderDirection(entity));
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // The seed mixes the entity id with the floored age. The jitter pattern therefore holds
        // still within a tick and jumps to a new shape on the next tick, and different projectiles
        // jitter differently.
        int seed = entity.m_19879_() * 31 + net.minecraft.util.Mth.m_14143_(entity.f_19797_ + partialTick);
        for (int strand = 0; strand < 3; strand++) {
            // Strands sit at x = -0.045, 0 and 0.045. The middle strand (strand 1) gets the higher
            // alpha on both passes.
            float offsetX = (strand - 1) * 0.045f;
            float prevX = offsetX;
            float prevY = 0.0f;
            float prevZ = -0.72f;
            for (int segment = 1; segment <= 5; segment++) {
                float z = -0.72f + segment * 0.29f;
                // signedNoise lies in -1..1, so each joint wanders up to 0.09 sideways and
                // vertically. The starting point of each strand is not jittered.
                float x = offsetX + signedNoise(seed + strand * 37 + segment * 17) * 0.09f;
                float y = signedNoise(seed + strand * 53 + segment * 29) * 0.09f;
                emitLightningRibbon(consumer, matrix, prevX, prevY, prevZ, x, y, z, 0.060f, 128, 104, 255, strand == 1 ? 150 : 92);
                emitLightningRibbon(consumer, matrix, prevX, prevY, prevZ, x, y, z, 0.019f, 248, 255, 255, strand == 1 ? 255 : 210);
                // Each segment's end becomes the next segment's start, so the ribbons join into
                // one continuous zigzag.
                prevX = x; prevY = y; prevZ = z;
            }
        }
    }

    /**
     * Emits four vertices for one flat ribbon, widened along local X only, so it spans 2 × width
     * across. How the four vertices are assembled depends on the render type the caller chose.
     */
    private static void emitLightningRibbon(VertexConsumer consumer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, float width, int red, int green, int blue, int alpha) {
        consumer.m_252986_(matrix, x0 - width, y0, z0).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x0 + width, y0, z0).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x1 + width, y1, z1).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x1 - width, y1, z1).m_6122_(red, green, blue, alpha).m_5752_();
    }

    private static float signedNoise(int value) {
        int mixed = value * 0x45D9F3B;
        mixed ^= mixed >>> 16;
        // Mixes the bits, then keeps the low 10. The range 0..1023 divided by 511.5 and shifted
        // gives -1.0 at 0 and 1.0 at 1023.
        return (mixed & 1023) / 511.5f - 1.0f;
    }

    /**
     * Prefers the normalized velocity. A stationary projectile falls back to the look vector from
     * its pitch and yaw, and if that is also near zero, to +Z.
     */
    private static Vec3 renderDirection(TalismanProjectileEntity entity) {
        Vec3 velocity = entity.m_20184_();
        if (velocity.m_82556_() > 1.0e-6) return velocity.m_82541_();
        Vec3 look = Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
        return look.m_82556_() > 1.0e-6 ? look.m_82541_() : new Vec3(0.0, 0.0, 1.0);
    }

    /**
     * Turns the pose so that local +Z points along the given direction. Yaw is applied before
     * pitch, so the pitch tilts within the already turned frame.
     */
    private static void orientAlongDirection(PoseStack poseStack, Vec3 direction) {
        // Re-normalizes, and a near-zero input becomes +Z, so callers may pass vectors that are
        // not normalized.
        Vec3 dir = direction.m_82556_() > 1.0e-6 ? direction.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        // Yaw comes from atan2 of x over z, and pitch from atan2 of -y over the horizontal length.
        // Direction (1, 0, 0) gives a quarter-turn yaw and no pitch, while straight up (0, 1, 0)
        // gives zero horizontal length and a quarter-turn pitch the other way.
        float yaw = (float) (net.minecraft.util.Mth.m_14136_(dir.f_82479_, dir.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        float pitch = (float) (net.minecraft.util.Mth.m_14136_(-dir.f_82480_, horizontal) * 57.2957763671875);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    /**
     * Uses the same resolve call as rendering, so the bound texture matches the drawn look.
     * Fireballs get FireballRenderHelper's texture and every other look gets the atlas location.
     */
    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull TalismanProjectileEntity entity) {
        return TalismanProjectilePresentation.resolve(entity.executionSource(), entity.manifestationType()) == TalismanProjectilePresentation.FIREBALL
                ? FireballRenderHelper.TEXTURE : TextureAtlas.f_118259_;
    }
}
