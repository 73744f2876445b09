package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The Buddha fire lotus as the local player sees it from inside: within a lotus's burning radius
 * the screen takes a warm orange tint, stronger toward the lotus's centre.
 */
public final class BuddhaFireLotusClientEffects {
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        ClientLevel level = minecraft.f_91073_;
        if (player == null || level == null || minecraft.f_91066_.f_92062_) return;
        float strength = 0.0F;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof BuddhaFireLotusEntity lotus) || lotus.m_213877_()) continue;
            double radius = Math.max(0.5, lotus.radius());
            double distance = Math.sqrt(player.m_20280_(lotus));
            if (distance < radius) strength = Math.max(strength, (float) (1.0 - distance / radius));
        }
        if (strength <= 0.0F) return;
        int alpha = (int) (strength * 0x60);
        graphics.m_280509_(0, 0, screenWidth, screenHeight, (alpha << 24) | 0xFF7A1A);
    };

    private BuddhaFireLotusClientEffects() {
    }
}
