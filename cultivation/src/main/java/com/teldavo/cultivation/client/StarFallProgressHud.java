/*
 * Each frame, reads the local player's cultivation data. Only while that player is charging Star
 * Fall, it draws the shared progress bar filled with charged qi divided by Star Fall's
 * full-strength base charge from PlayerChargeTimeline.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Star fall's charge bar: while the local player charges star fall, the qi charged so far against
 * the spell's full-strength charge.
 */
public final class StarFallProgressHud {
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91066_.f_92062_) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isCharging() || !Spell.STAR_FALL.id().equals(data.getChargingSpellId())) return;
        // The divisor is floored at 1 so a zero full charge cannot divide by zero. For example,
        // 450 charged against 300 gives 1.5, which ProgressBars clamps to a full bar.
        long full = Math.max(1L, PlayerChargeTimeline.fullStrengthBaseCharge(Spell.STAR_FALL));
        ProgressBars.draw(graphics, screenWidth, screenHeight, (float) data.getChargedQi() / full, 0xFFB0A0FF,
                Component.m_237115_("hud.teldavo_cultivation.star_fall_progress"));
    };

    private StarFallProgressHud() {
    }
}
