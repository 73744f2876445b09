/*
 * Draws an animated ice sphere shell around an active permafrost domain. The shell grows from a
 * small sphere to its full radius over SPREAD_TICKS. It cycles through atlas frames every
 * FRAME_TICKS. Both render and the culling test do nothing for an inactive domain, so the shell
 * disappears as soon as the active phase ends.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

public final class PermafrostDomainRenderer extends EntityRenderer<PermafrostDomainEntity> {
    private static final ResourceLocation SHELL_ATLAS = new ResourceLocation(
            "teldavo_cultivation",
            "textures/entity/spell/permafrost_domain/ice_domain_shell_atlas.png"
    );

    /**
     * FRAME_COUNT must stay a power of two, because the frame index wraps with a bit mask instead
     * of a modulo.
     */
    private static final int FRAME_COUNT = 8;
    private static final float FRAME_TICKS = 4.0f;
    private static final float SPREAD_TICKS = 16.0f;

    public PermafrostDomainRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            @NotNull PermafrostDomainEntity domain,
            float entityYaw,
            float partialTick,
            @NotNull PoseStack pose,
            @NotNull MultiBufferSource buffers,
            int packedLight
    ) {
        if (!domain.isActivePhase()) {
            return;
        }

        float visualAge = domain.activeAge() + partialTick;
        float spread = Mth.m_14036_(visualAge / SPREAD_TICKS, 0.0f, 1.0f);
        // The radius starts at 8% of the full 21.33 blocks, about 1.71. At age 8, easeOut(0.5) is
        // 0.75, giving 16.43. From age 16 on, it stays at 21.33.
        float radius = 21.333334f * (0.08f + 0.92f * easeOut(spread));
        if (radius <= 0.02f) {
            return;
        }

        // The frame advances every 4 ticks and repeats every 32. For example, an index of 9 masks
        // to 1.
        int frame = Mth.m_14143_(visualAge / FRAME_TICKS) & (FRAME_COUNT - 1);
        pose.m_85836_();
        DomainSphereShellRenderer.render(
                pose,
                buffers,
                SHELL_ATLAS,
                radius,
                frame,
                FRAME_COUNT,
                visualAge,
                DomainSphereShellRenderer.Style.ice(0.58f, 0.42f)
        );
        pose.m_85849_();
        super.m_7392_(domain, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Quadratic ease-out: the shell grows fast at first and slows as it nears full size.
     */
    private static float easeOut(float value) {
        float clamped = Mth.m_14036_(value, 0.0f, 1.0f);
        return 1.0f - (1.0f - clamped) * (1.0f - clamped);
    }

    @Override
    public boolean m_5523_(@NotNull PermafrostDomainEntity domain, @NotNull Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        if (!domain.isActivePhase()) {
            return false;
        }

        // This fixed half-size is 2 blocks larger than the shell's full radius. The grown sphere
        // is therefore never culled while any part of it could be on screen, even though its
        // current size is not checked.
        double radius = 23.333333333333332;
        return frustum.m_113029_(new AABB(
                domain.m_20185_() - radius,
                domain.m_20186_() - radius,
                domain.m_20189_() - radius,
                domain.m_20185_() + radius,
                domain.m_20186_() + radius,
                domain.m_20189_() + radius
        ));
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull PermafrostDomainEntity domain) {
        // The atlas is returned as the entity texture, which is also the texture passed to the
        // shell renderer.
        return SHELL_ATLAS;
    }
}
