/*
 * Tints the HUD red while the local player, viewed as the camera entity, is within 64 blocks of an
 * active sea of overwhelming blood. A full-screen fill shifts from brighter red to deep red over
 * the first 20 active ticks, and its alpha fades as deployment ends. A vignette texture is then
 * drawn on top with a tinted shader colour. OVERLAY exposes render in overlay form.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class BloodSeaHudOverlay {
    private static final ResourceLocation VIGNETTE = new ResourceLocation("teldavo_cultivation", "textures/gui/bleeding_vignette.png");

    private BloodSeaHudOverlay() {
    }

    private static void render(GuiGraphics graphics, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips when no player or level is loaded, when the options flag f_92062_ is set, or when
        // the camera is not the player.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || minecraft.m_91288_() != minecraft.f_91074_) {
            return;
        }
        SeaOfOverwhelmingBloodEntity sea = activeSeaAtCamera();
        if (sea == null) {
            return;
        }

        float age = sea.activeAge();
        // Deployment is 1 up to age 36, then falls linearly to 0 at 60; age 48 gives 0.5.
        float deployment = age < 36.0F ? 1.0F : age < 60.0F ? 1.0F - (age - 36.0F) / 24.0F : 0.0F;
        // Alpha runs from 0x16 + 66 = 88 at full deployment down to 0x16 = 22.
        int twilightAlpha = 0x16 + Math.round(66.0F * deployment);
        // The colour blends from (0x7A, 0x0E, 0x12) at age 0 to (0x3D, 0x06, 0x08) by age 20.
        float redToDark = Mth.m_14036_(age / 20.0F, 0.0F, 1.0F);
        int red = Math.round(Mth.m_14179_(redToDark, 0x7A, 0x3D));
        int green = Math.round(Mth.m_14179_(redToDark, 0x0E, 0x06));
        int blue = Math.round(Mth.m_14179_(redToDark, 0x12, 0x08));
        graphics.m_280509_(0, 0, width, height, (twilightAlpha << 24) | (red << 16) | (green << 8) | blue);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Vignette alpha goes from 0.58 during deployment to 0.36 afterwards.
        RenderSystem.setShaderColor(0.478F, 0.055F, 0.071F, 0.36F + deployment * 0.22F);
        graphics.m_280411_(VIGNETTE, 0, 0, width, height, 0.0F, 0.0F, 256, 256, 256, 256);
        // Resets the shader colour and blending so later HUD elements are not tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * Returns the first qualifying sea in query order, which is not necessarily the nearest.
     */
    private static SeaOfOverwhelmingBloodEntity activeSeaAtCamera() {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 player = minecraft.f_91074_.m_20182_();
        // A 65-block box around the player covers the 64-block radius checked below.
        AABB scan = minecraft.f_91074_.m_20191_().m_82400_(65.0D);
        for (SeaOfOverwhelmingBloodEntity sea : minecraft.f_91073_.m_6443_(
            SeaOfOverwhelmingBloodEntity.class,
            scan,
            entity -> entity.isActivePhase() && !entity.m_213877_()
        )) {
            // Within 64 blocks of the center, with a small tolerance.
            if (player.m_82557_(sea.center()) <= 4096.0000001D) {
                return sea;
            }
        }
        return null;
    }

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width, height);
}
