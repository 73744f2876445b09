/*
 * Draws four camera-facing fire quads around an entity, using the vanilla fire_0 block sprite at
 * full brightness. It expects the pose already translated to the point the flames should ring.
 * Each flame is placed from the entity's body yaw, or its look yaw when it is not living, and bobs
 * with age. Every flame pushes and pops the pose, so the caller's pose is left as it was.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LotusBodyFlames {
    private LotusBodyFlames() {}

    public static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers, Camera camera, Entity owner, double age) {
        if (owner == null) return;
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_)
                .apply(ResourceLocation.fromNamespaceAndPath("minecraft", "block/fire_0"));
        RenderType type = RenderType.m_234338_(TextureAtlas.f_118259_);
        VertexConsumer out = buffers.m_6299_(type);
        // Quad half-width scales with entity width but never drops below 0.07, e.g. width 0.6
        // gives 0.102.
        float half = Math.max(0.07F, owner.m_20205_() * 0.17F);
        float height = owner.m_20206_() * 0.23F;
        double yaw = Math.toRadians(owner instanceof LivingEntity alive ? alive.f_20883_ : owner.m_146908_());
        for (int i = 0; i < 4; i++) {
            // Flames 0 and 1 sit at ±0.70 width and slightly forward; flames 2 and 3 sit wider at
            // ±0.95 width and slightly behind.
            double side = (i % 2 == 0 ? -1 : 1) * owner.m_20205_() * (i < 2 ? 0.70 : 0.95);
            double forward = (i < 2 ? 0.13 : -0.13) * owner.m_20205_();
            pose.m_85836_();
            // Rotates the (side, forward) offset by yaw in the XZ plane. Front flames sit at 12%
            // of height and rear flames at 45%, each bobbing ±0.035 with a phase offset by its
            // index.
            pose.m_85837_(Math.cos(yaw) * side - Math.sin(yaw) * forward,
                    owner.m_20206_() * (i < 2 ? 0.12 : 0.45) + 0.035 * Math.sin(age * 0.12 + i),
                    Math.sin(yaw) * side + Math.cos(yaw) * forward);
            // Billboard each flame towards the camera.
            pose.m_252781_(camera.m_253121_());
            PoseStack.Pose m = pose.m_85850_();
            for (int c = 0; c < 4; c++) {
                // Corners run bottom-left, bottom-right, top-right, top-left, so the four vertices
                // form one quad in order.
                boolean right = c == 1 || c == 2, top = c >= 2;
                // Light value 15728880 is full-bright packed light, so the flames ignore world
                // lighting.
                out.m_252986_(m.m_252922_(), right ? half : -half, top ? height : 0, 0)
                        .m_6122_(255, 220, 155, 190)
                        .m_7421_(right ? sprite.m_118410_() : sprite.m_118409_(), top ? sprite.m_118411_() : sprite.m_118412_())
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(m.m_252943_(), 0, 0, 1).m_5752_();
            }
            pose.m_85849_();
        }
        // Flushes the fire quads before control returns to the caller's rendering.
        buffers.m_109912_(type);
    }
}
