/*
 * Draws the shield entity as a ring of lotus models. The whole ring turns by the shield's yaw and
 * pitch, blended by the partial tick. When the camera-type check passes and the camera entity owns
 * the shield, the ring is also moved and shrunk. One lotus is drawn per remaining lotus, each
 * inside its own saved pose.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.FireLotusShieldModel;
import com.teldavo.cultivation.entity.FireLotusShieldEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

public class FireLotusShieldRenderer extends EntityRenderer<FireLotusShieldEntity> {
    public FireLotusShieldRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0F; // Means there is no shadow
    }

    @Override
    public void m_7392_(@NotNull FireLotusShieldEntity entity, float yaw, float partialTick, @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();

        // Apply the shield's interpolated yaw and pitch.
        float yRot = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        float xRot = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot));
        pose.m_252781_(Axis.f_252529_.m_252977_(xRot));

        // For the owner's own view, the ring is pushed 0.28 along z and scaled to 0.54 so it sits
        // closer and smaller.
        if (firstPersonOwner(entity)) {
            pose.m_252880_(0.0F, -0.0F, 0.28F);
            float s = 0.54F;
            pose.m_85841_(s, s, s);
        }

        for (int i = 0; i < entity.remainingLotuses(); i++) {
            // Slots are 60° apart on a ring of radius 0.38, filled from angle 0. With three
            // lotuses left they sit at 0°, 60° and 120°; for example, i = 1 gives offset (0.19,
            // 0.329). A count above six would reuse slots.
            double angle = i * Math.PI * 2.0 / 6.0;
            // Each lotus gets its own save and restore, so its offset and 0.46 scale do not add
            // onto the next one.
            pose.m_85836_();
            // Place each lotus on a ring around the shield centre.
            pose.m_85837_(Math.cos(angle) * 0.38, Math.sin(angle) * 0.38, 0);
            pose.m_85841_(0.46F, 0.46F, 0.46F);
            FireLotusShieldModel.render(pose, buffers, entity, partialTick);
            pose.m_85849_();
        }

        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private static boolean firstPersonOwner(FireLotusShieldEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false unless the options' camera-type check passes. After that it needs both a
        // camera entity and an owner UUID, and either being null gives false.
        if (!mc.f_91066_.m_92176_().m_90612_()) return false;
        Entity camera = mc.m_91288_();
        UUID owner = entity.ownerUuid();
        return camera != null && owner != null && owner.equals(camera.m_20148_());
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull FireLotusShieldEntity entity) {
        return FireLotusShieldModel.PETAL_TEXTURE;
    }
}
