package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.DivineSenseScanPacket;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Client side of DivineSenseScanPacket: the last divine-sense scan (what it found and for how long
 * it shows) and the countdown overlay that shows the seconds the scan still lasts.
 */
public final class DivineSenseClientEffects {
    private static DivineSenseScanPacket scan;
    private static long shownUntil;

    private DivineSenseClientEffects() {
    }

    /** A scan result arrives: it is shown for its duration from the client level's current time. */
    public static synchronized void accept(DivineSenseScanPacket packet) {
        if (packet == null) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        scan = packet;
        shownUntil = now + Math.max(0, packet.durationTicks());
    }

    /** The scan shown now, or null once it ran out. */
    public static synchronized DivineSenseScanPacket activeScan(long now) {
        return scan != null && now < shownUntil ? scan : null;
    }

    /** Seconds the scan still shows (rounded up), 0 when none. */
    static synchronized int secondsLeft(long now) {
        return scan == null || now >= shownUntil ? 0 : (int) ((shownUntil - now + 19) / 20);
    }

    /** The countdown: the seconds left, above the hotbar. */
    public static final IGuiOverlay COUNTDOWN_OVERLAY = (gui, graphics, partialTick, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        int seconds = secondsLeft(mc.f_91073_.m_46467_());
        if (seconds <= 0) return;
        String text = seconds + "s";
        graphics.m_280056_(mc.f_91062_, text, width / 2 - mc.f_91062_.m_92895_(text) / 2, height - 60, 0xA0E0FF, true);
    };
}
