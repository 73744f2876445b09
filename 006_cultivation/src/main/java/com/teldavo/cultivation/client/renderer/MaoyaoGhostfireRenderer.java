/*
 * Draws a ghostfire entity as a set of textured flame quads. The flame count follows the entity's
 * stack count, capped at six. When the entity it is attached to can be found in the level, the
 * flames circle that entity's bounding box; otherwise they all sit at the ghostfire's own
 * position. Each flame is three crossed quads that sample one frame of an eight-frame horizontal
 * texture strip, and each frame is chosen from the tick count and the flame index.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.MaoyaoGhostfireEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class MaoyaoGhostfireRenderer extends EntityRenderer<MaoyaoGhostfireEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/maoyao_ghostfire.png");

    public MaoyaoGhostfireRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(MaoyaoGhostfireEntity e) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(MaoyaoGhostfireEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(TEXTURE));
        // Zero or negative stacks still draw one flame, and 9 stacks draw 6.
        int count = e.stacks() > 0 ? Math.min(6, e.stacks()) : 1;
        Entity target = e.m_9236_().m_6815_(e.attachedId());
        for (int flame = 0; flame < count; flame++) {
            pose.m_85836_();
            if (target != null) {
                // Flames are spaced evenly around a circle that turns 0.035 radians per tick, so 3
                // flames start at 0, 2.09 and 4.19 radians. The vertical term uses double the
                // angle, so each flame bobs twice per orbit, within a quarter of the target's
                // height.
                double angle = flame * Math.PI * 2.0 / count + (e.f_19797_ + partial) * 0.035;
                pose.m_85837_(Math.cos(angle) * target.m_20205_() * 0.55,
                        Math.sin(angle * 2.0) * target.m_20206_() * 0.25,
                        Math.sin(angle) * target.m_20205_() * 0.55);
            }
            // A stacked flame is drawn at 70% of the visual size, and a lone unstacked flame is
            // drawn at full size.
            float size = e.visualSize() * (e.stacks() > 0 ? 0.7F : 1.0F);
            pose.m_85841_(size, size, size);
            // Integer division advances the frame every three ticks, and the flame index offsets
            // neighbouring flames. For example, tick 10 and flame 2 give (3+2)%8=5, so u=0.625,
            // and each quad spans 0.125 of the width.
            float u = ((e.f_19797_ / 3 + flame) % 8) / 8.0F;
            for (int plane = 0; plane < 3; plane++) {
                pose.m_85836_();
                // The three planes are rotated 0, 60 and 120 degrees about the vertical axis, so
                // the flame shows from any horizontal direction.
                pose.m_252781_(Axis.f_252436_.m_252977_(plane * 60));
                vertex(pose, out, -0.4F, -0.35F, u, 0.75F);
                vertex(pose, out, 0.4F, -0.35F, u + 0.125F, 0.75F);
                vertex(pose, out, 0.4F, 1.25F, u + 0.125F, 0.0F);
                vertex(pose, out, -0.4F, 1.25F, u, 0.0F);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
    }

    private static void vertex(PoseStack p, VertexConsumer out, float x, float y, float u, float v) {
        // Each vertex is white at alpha 230 and uses the fixed packed light 15728880 instead of
        // the light argument. The normal is a constant +Z in the current pose.
        out.m_252986_(p.m_85850_().m_252922_(), x, y, 0.0F).m_6122_(255, 255, 255, 230)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(p.m_85850_().m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
    }
}
