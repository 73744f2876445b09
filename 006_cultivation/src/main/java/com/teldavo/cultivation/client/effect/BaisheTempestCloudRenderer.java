/*
 * Draws one cloud primitive as a closed box whose inside is filled by the cloud shader. Camera
 * position and forward direction go to the shader in the box's unit space: x and z are divided by
 * the primitive's radius and y by the half height stored in its first point, so the box spans
 * -1..1 on each axis. Shader uniforms are set after a first m_109912_ call on the CLOUD type, then
 * the box vertices are written with pose-transformed positions and m_109912_ is called again.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;

/** 用着色器逐像素积分云体积密度。 */
public final class BaisheTempestCloudRenderer {
    /**
     * Unit cube corners; a positive y marks a top corner, which gets red 255 in the vertex colour,
     * while bottom corners get 0.
     */
    private static final int[][] CORNERS = {{-1,-1,-1},{1,-1,-1},{1,1,-1},{-1,1,-1},
            {-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1}};
    /**
     * Each row indexes four CORNERS in quad order; drawing it as triangles 0,1,2 and 0,2,3 makes
     * six faces into the 12 triangles returned.
     */
    private static final int[][] FACES = {
            {0,3,2,1}, {4,5,6,7}, {0,4,7,3}, {1,2,6,5}, {3,7,6,2}, {0,1,5,4}
    };

    /** @return 绘制的三角形数；未绘制时为 0。 */
    public static int render(BaisheTempestEffect.Primitive p, PoseStack pose, MultiBufferSource.BufferSource buffers,
                             BaisheTempestEffect.V cameraPosition, BaisheTempestEffect.V cameraForward,
                             boolean orthographic) {
        ShaderInstance shader = BaisheTempestMaterial.cloudShader;
        // A missing shader or near-zero alpha draws nothing and returns 0.
        if (shader == null || p.alpha() <= 0.003) return 0;
        buffers.m_109912_(BaisheTempestMaterial.CLOUD);
        double r = p.radius();
        // For the cloud built by BaisheTempestEffect.sample this is 170, so y is scaled by 170
        // while x and z use the radius, e.g. 850.
        double h = p.points().get(0).r();
        BaisheTempestEffect.V c = p.center();
        BaisheTempestEffect.V cam = cameraPosition.sub(c);
        // A camera 425 east of the center at radius 850 gives x = 425/850 = 0.5.
        shader.m_173356_("CloudCamera").m_5889_((float)(cam.x()/r), (float)(cam.y()/h), (float)(cam.z()/r));
        shader.m_173356_("CloudDirection").m_5889_((float)(cameraForward.x()/r), (float)(cameraForward.y()/h), (float)(cameraForward.z()/r));
        shader.m_173356_("CloudSteps").m_5985_(BaisheEffectQuality.cloudSteps());
        // The third component is 0 for orthographic and 1 for perspective.
        shader.m_173356_("CloudParams").m_5889_((float) p.age(), (float) p.alpha(),
                orthographic ? 0.0f : 1.0f);
        VertexConsumer out = buffers.m_6299_(BaisheTempestMaterial.CLOUD);
        for (int[] face : FACES) {
            for (int j : new int[]{0,1,2,0,2,3}) {
                int[] v = CORNERS[face[j]];
                // Corners are scaled by r and h around the center, then divided by 16; UV maps
                // corner x and z from -1..1 to 0..1.
                out.m_252986_(pose.m_85850_().m_252922_(), (float)(c.x() + v[0]*r)/16,
                        (float)(c.y() + v[1]*h)/16, (float)(c.z() + v[2]*r)/16)
                        .m_6122_(v[1] > 0 ? 255 : 0, 0, 0, 255)
                        .m_7421_((v[0]+1)*.5f, (v[2]+1)*.5f).m_7122_(0,0)
                        .m_85969_(0xf000f0).m_5601_(0,1,0).m_5752_();
            }
        }
        buffers.m_109912_(BaisheTempestMaterial.CLOUD);
        return 12;
    }
    private BaisheTempestCloudRenderer() {}
}
