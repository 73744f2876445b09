/*
 * Draws the blood domain shell as a textured sphere through DomainSphereShellRenderer, driven only
 * by a visual age. renderActive asks HeavenRefiningBloodFormationVisualRules how far the shell has
 * risen, widens and brightens it during the short pulses that milestonePulse computes, and tells
 * the sphere renderer whether the camera is inside. The class keeps no state and has only a
 * private constructor.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.util.HeavenRefiningBloodFormationVisualRules;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class HeavenRefiningBloodShellRenderer {
    /**
     * One milestone period is 17 * 60 = 1020 ticks of visual age.
     */
    private static final int MILESTONE_TICKS = 17 * 60;
    private static final ResourceLocation BLOOD_SHELL = new ResourceLocation("teldavo_cultivation",
            "textures/entity/spell/myriad_blood_reversion/blood_domain_shell_atlas.png");

    private HeavenRefiningBloodShellRenderer() {}

    public static ResourceLocation texture() { return BLOOD_SHELL; }

    public static void renderActive(PoseStack pose, MultiBufferSource buffers, float baseRadius, float visualAge,
                                    Vec3 cameraPosition, Vec3 center) {
        float shellProgress = HeavenRefiningBloodFormationVisualRules.formationRiseProgress(visualAge);
        // Nothing is drawn until the formation has begun rising, so zero or negative progress
        // returns early.
        if (shellProgress <= 0.0F) return;
        float milestone = milestonePulse(visualAge);
        // At a full pulse of 1 the radius grows by 3.5 percent and the style alpha by 0.055, so a
        // base radius of 10 becomes 10.35.
        float shellRadius = baseRadius * (1.0F + milestone * 0.035F);
        // Compares m_82557_ with the radius squared, so no root is taken; the result is false
        // whenever either position is null.
        boolean cameraInside = cameraPosition != null && center != null
                && cameraPosition.m_82557_(center) < shellRadius * shellRadius;
        DomainSphereShellRenderer.renderFormation(pose, buffers, BLOOD_SHELL, shellRadius,
                HeavenRefiningBloodFormationVisualRules.shellFrame(visualAge), HeavenRefiningBloodFormationVisualRules.SHELL_FRAME_COUNT, visualAge * HeavenRefiningBloodFormationVisualRules.SHELL_VISUAL_SPEED,
                DomainSphereShellRenderer.Style.blood(HeavenRefiningBloodFormationVisualRules.ACTIVE_SHELL_ALPHA + milestone * 0.055F, 0.0F),
                cameraInside, HeavenRefiningBloodFormationVisualRules.FORMATION_SHELL_LATITUDES, HeavenRefiningBloodFormationVisualRules.FORMATION_SHELL_LONGITUDES, shellProgress, HeavenRefiningBloodFormationVisualRules.FORMATION_RISE_BAND_BLOCKS);
    }

    /**
     * Counts whole milestone periods in the age and gives a pulse only after periods 1 to 5,
     * during the first 40 ticks of each. Age 1040 gives completed 1, local 20 and an angle of π/2,
     * the middle of the window, while any age below 1020 or from 6120 on returns 0.
     */
    public static float milestonePulse(float visualAge) {
        int completed = Mth.m_14143_(visualAge / MILESTONE_TICKS);
        if (completed < 1 || completed > 5) return 0.0F;
        float local = visualAge - completed * MILESTONE_TICKS;
        return local >= 0.0F && local < 40.0F ? Mth.m_14031_((float) Math.PI * local / 40.0F) : 0.0F;
    }
}
