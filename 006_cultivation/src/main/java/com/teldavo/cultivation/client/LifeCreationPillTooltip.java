/*
 * Keeps a client-side snapshot of the life creation pill's charge state and turns it into tooltip
 * lines. `accept` stores charges, cooldown ticks and recovery ticks together with the game time
 * they arrived. `append` subtracts the time elapsed since then, so the countdowns keep running
 * between packets.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.LifeCreationPillStatusPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Reads the synced charge state at render time for display in the tooltip.
 */
public final class LifeCreationPillTooltip {
    private static final String KEY = "LifeCreationView220";
    private LifeCreationPillTooltip() {
    }

    public static void accept(LifeCreationPillStatusPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        CompoundTag view = new CompoundTag();
        view.m_128405_("Charges", packet.charges());
        view.m_128405_("Cooldown", packet.cooldownTicks());
        view.m_128405_("Recovery", packet.recoveryTicks());
        view.m_128356_("At", player.m_9236_().m_46467_());
        player.getPersistentData().m_128365_(KEY, view);
    }

    /**
     * Rounds up to whole seconds: 21 ticks become 2 seconds ("0:02"), and 1250 ticks become 63
     * seconds ("1:03").
     */
    private static String time(long ticks) {
        long seconds = (ticks + 19) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static void append(List<Component> tooltip) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        CompoundTag view = player.getPersistentData().m_128469_(KEY);
        // Tag type 3 is an NBT int. Until a snapshot exists, the tooltip shows the full 5 charges.
        int charges = view.m_128425_("Charges", 3)
                ? view.m_128451_("Charges") : 5;
        // Elapsed time is clamped at zero, and so are the countdowns, so an earlier world time
        // never inflates them.
        long since = Math.max(0, player.m_9236_().m_46467_() - view.m_128454_("At"));
        long cooldown = Math.max(0, view.m_128451_("Cooldown") - since);
        long recovery = Math.max(0, view.m_128451_("Recovery") - since);
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.pill.life_creation.remaining",
                charges, 5).m_130940_(ChatFormatting.AQUA));
        // An active cooldown takes precedence. Recovery time is shown only when no cooldown
        // remains and charges are below 5.
        if (cooldown > 0) {
            tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.pill.life_creation.cooldown",
                    time(cooldown)).m_130940_(ChatFormatting.RED));
        } else if (charges < 5) {
            tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.pill.life_creation.recovery",
                    time(recovery)).m_130940_(ChatFormatting.GRAY));
        }
    }
}
