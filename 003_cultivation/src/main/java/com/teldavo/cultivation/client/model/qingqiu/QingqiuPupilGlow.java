/*
 * Draws authored iris and pupil meshes for one of two character ids with full-bright light, so
 * they glow in the dark. Opacity comes from the surrounding brightness and is scaled by the body's
 * alpha.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Full-bright iris and pupil overlay that fades in as the surroundings get darker. */
public final class QingqiuPupilGlow {
    private static final RenderType MATERIAL = RenderType.m_234338_(ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/spell_solid_white.png"));
    private final QingqiuAuthoredMesh pupils;
    private final QingqiuAuthoredMesh iris;

    public QingqiuPupilGlow(QingqiuRig rig, String id) {
        // Only these two ids are accepted. Any other id throws, with the id as the message.
        if (!id.equals("mistress") && !id.equals("daughter")) {
            throw new IllegalArgumentException(id);
        }
        this.iris = new QingqiuAuthoredMesh(rig.m_142109_(), "qingqiu/" + id + "_iris");
        this.pupils = new QingqiuAuthoredMesh(rig.m_142109_(), "qingqiu/" + id + "_pupils");
    }

    /** Quadratic falloff from 0.42 at brightness 0 down to zero at brightness 9 and above. */
    public static float opacity(int brightness) {
        float darkness = Mth.m_14036_((9.0F - brightness) / 9.0F, 0.0F, 1.0F);
        return 0.42F * darkness * darkness;
    }

    public void render(PoseStack pose, MultiBufferSource buffers, int brightness, float bodyAlpha) {
        // Example: brightness 3 gives darkness 6/9, and 0.42 × 0.444 ≈ 0.187, times bodyAlpha.
        float alpha = opacity(brightness) * bodyAlpha;
        // Skips both draws once alpha is negligible, for example at brightness 9 or above.
        if (alpha <= 0.001F) return;
        // The iris is drawn at 76% of the pupil alpha, with a darker tint.
        this.iris.render(pose, buffers.m_6299_(MATERIAL), 0xF000F0, OverlayTexture.f_118083_,
                0.85F, 0.51F, 0.16F, alpha * 0.76F, 0.12F);
        this.pupils.render(pose, buffers.m_6299_(MATERIAL), 0xF000F0, OverlayTexture.f_118083_,
                1.0F, 0.73F, 0.28F, alpha, 0.12F);
    }
}
