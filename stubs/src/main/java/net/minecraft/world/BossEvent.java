// Stand-in for Minecraft's BossEvent: a boss bar's name, colour, style and progress.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    /** The bar's colour. */
    public enum BossBarColor {
        PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
    }

    /** The bar's style: one piece or notched. */
    public enum BossBarOverlay {
        PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20
    }

    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    /** setName */
    public void m_6456_(Component name) {
        this.name = name;
    }

    /** setProgress */
    public void m_142711_(float progress) {
        this.progress = progress;
    }

    /** setColor */
    public void m_6451_(BossBarColor color) {
        this.color = color;
    }
}
