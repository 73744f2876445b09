/*
 * Cancels the vanilla health, armor, food, air and mount overlays and one further id, and draws
 * its own rows above the hotbar through the overlay registered by Registration on the mod bus.
 * Each frame, render draws a left column (health, armor, absorption, mount) and a right column
 * (food, toughness, air). row stacks each bar upward by raising the gui's leftHeight or
 * rightHeight. Health also shows a damage echo kept in static fields between frames: after a hit,
 * the old level holds for 6 ticks and then shrinks to current health over 12. The echo resets when
 * the player or maximum health changes, health rises, or the tick count goes backwards.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the vanilla health, armor, food, air and mount rows with status bars stacked above the
 * hotbar. Absorption is drawn as its own row beside Health.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class StatusBarsHud {

    /**
     * Any overlay whose id is in this set is cancelled by hideReplacedRows, including the one id
     * outside VanillaGuiOverlay.
     */
    private static final Set<ResourceLocation> REPLACED = Set.of(
            VanillaGuiOverlay.PLAYER_HEALTH.id(),
            VanillaGuiOverlay.ARMOR_LEVEL.id(),
            VanillaGuiOverlay.FOOD_LEVEL.id(),
            VanillaGuiOverlay.AIR_LEVEL.id(),
            VanillaGuiOverlay.MOUNT_HEALTH.id(),
            ResourceLocation.fromNamespaceAndPath("classicbar", "classicbar"));

    /**
     * Offsets from the screen's center x. The bars span center-91..center-10 and
     * center+10..center+91, and the icons sit just outside them at center-101 and center+92, so
     * the two columns mirror each other.
     */
    private static final int LEFT_BAR = -91;
    private static final int RIGHT_BAR = 10;
    private static final int LEFT_ICON = -101;
    private static final int RIGHT_ICON = 92;

    private static final int DAMAGE_HOLD_TICKS = 6;
    private static final int DAMAGE_FADE_TICKS = 12;

    /**
     * Echo state shared only by healthTrail and currentTrail; it holds one echo for whichever
     * player was last drawn.
     */
    private static Player observed;
    private static double lastHealth;
    private static double lastMaximum;
    private static double trail;
    private static int damageTick;

    private StatusBarsHud() {
    }

    /** Hides the overlays that these bars replace. */
    @SubscribeEvent
    public static void hideReplacedRows(RenderGuiOverlayEvent.Pre event) {
        if (REPLACED.contains(event.getOverlay().id())) {
            event.setCanceled(true);
        }
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) {
            // Clearing observed makes the next visible frame restart the echo instead of comparing
            // against health from before the gap.
            observed = null;
            return;
        }
        Player p = (Player) mc.m_91288_();
        gui.setupOverlayRenderState(true, false);
        try {
            renderLeft(gui, g, p, partialTick, width, height);
            renderRight(gui, g, p, width, height);
        } finally {
            // Reset shader color and blending for the overlays drawn afterwards.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
    }

    private static void renderLeft(ForgeGui gui, GuiGraphics g, Player p, float partialTick, int w, int h) {
        double hp = p.m_21223_();
        double max = p.m_21233_();
        double lag = healthTrail(p, gui.m_93079_(), partialTick);
        row(gui, g, w, h, false, StatusBarIcons.Kind.HEALTH, hp, max, lag, healthPalette(p));
        // Rows are drawn bottom-up in call order, so armor sits above health, and absorption above
        // armor.
        if (p.m_21230_() > 0) {
            row(gui, g, w, h, false, StatusBarIcons.Kind.ARMOR, p.m_21230_(), 20, 0,
                    StatusBarPainter.Palette.ARMOR);
        }
        if (p.m_6103_() > 0f) {
            // Capping the maximum at no less than max health keeps absorption on the same scale as
            // health; for example, 4 absorption against 20 max health fills 15px. The bar is full
            // only once absorption reaches max health.
            row(gui, g, w, h, false, StatusBarIcons.Kind.ABSORPTION, p.m_6103_(),
                    Math.max(max, p.m_6103_()), 0,
                    StatusBarPainter.Palette.ABSORPTION);
        }
        if (p.m_20202_() instanceof LivingEntity mount && mount.m_20152_()) {
            row(gui, g, w, h, false, StatusBarIcons.Kind.MOUNT,
                    mount.m_21223_(), mount.m_21233_(), 0, StatusBarPainter.Palette.MOUNT);
        }
    }

    private static void renderRight(ForgeGui gui, GuiGraphics g, Player p, int w, int h) {
        row(gui, g, w, h, true, StatusBarIcons.Kind.FOOD,
                p.m_36324_().m_38702_(), 20, 0,
                p.m_21023_(MobEffects.f_19612_)
                        ? StatusBarPainter.Palette.HUNGER : StatusBarPainter.Palette.FOOD);
        double toughness = p.m_21133_(Attributes.f_22285_);
        if (toughness > 0) {
            row(gui, g, w, h, true, StatusBarIcons.Kind.TOUGHNESS, toughness, 20, 0,
                    StatusBarPainter.Palette.TOUGHNESS);
        }
        // Air values are divided by 20 for both the bar and the number, so a supply of 300 shows
        // as 15.
        if (p.m_5842_() || p.m_20146_() < p.m_6062_()) {
            row(gui, g, w, h, true, StatusBarIcons.Kind.AIR,
                    Math.max(0, p.m_20146_()) / 20.0, p.m_6062_() / 20.0, 0,
                    StatusBarPainter.Palette.AIR);
        }
    }

    private static void row(ForgeGui gui, GuiGraphics g, int w, int h, boolean right,
                            StatusBarIcons.Kind icon, double value, double max, double lag,
                            StatusBarPainter.Palette palette) {
        // The heights are measured up from the screen bottom. Raising them by ROW (10) after each
        // row puts the next row one pixel above this one's 9px bar.
        int y = h - (right ? gui.rightHeight : gui.leftHeight);
        int x = w / 2 + (right ? RIGHT_BAR : LEFT_BAR);
        int ix = w / 2 + (right ? RIGHT_ICON : LEFT_ICON);
        StatusBarPainter.draw(g, x, y, value, max, lag, right, palette);
        StatusBarIcons.draw(g, icon, ix, y, palette);
        StatusBarPainter.number(g, Minecraft.m_91087_().f_91062_, value, ix, y, right, w,
                palette.text);
        if (right) {
            gui.rightHeight += StatusBarPainter.ROW;
        } else {
            gui.leftHeight += StatusBarPainter.ROW;
        }
    }

    /** Health bar colors for the player's current status effects. */
    static StatusBarPainter.Palette healthPalette(Player p) {
        // The first match wins, so wither takes priority over poison, and poison over the frozen
        // state.
        if (p.m_21023_(MobEffects.f_19615_)) {
            return StatusBarPainter.Palette.WITHER;
        }
        if (p.m_21023_(MobEffects.f_19614_)) {
            return StatusBarPainter.Palette.POISON;
        }
        if (p.m_146888_() > 0) {
            return StatusBarPainter.Palette.FROZEN;
        }
        return StatusBarPainter.Palette.HEALTH;
    }

    /** Advances and returns the delayed-damage echo for health's right edge. */
    private static double healthTrail(Player p, int tick, float partialTick) {
        double hp = StatusBarPainter.finite(p.m_21223_());
        double max = StatusBarPainter.finite(p.m_21233_());
        // On reset, damageTick is set 18 ticks back. This makes currentTrail's remaining value at
        // most 0, so it returns plain hp with no echo, which also hides the echo as soon as health
        // rises.
        if (observed != p || max != lastMaximum || hp > lastHealth || tick < damageTick) {
            observed = p;
            trail = hp;
            damageTick = tick - DAMAGE_HOLD_TICKS - DAMAGE_FADE_TICKS;
        } else if (hp < lastHealth) {
            // Taking the larger of the previous health and the echo still showing means repeated
            // hits keep the highest visible level; the hold then restarts from this tick.
            trail = Math.max(lastHealth, currentTrail(hp, tick, partialTick));
            damageTick = tick;
        }
        lastHealth = hp;
        lastMaximum = max;
        return currentTrail(hp, tick, partialTick);
    }

    private static double currentTrail(double hp, int tick, float partialTick) {
        // Example: health drops from 20 to 14 at tick 100. The echo stays at 20 through tick 106,
        // shows 14 + 6 × 0.5 = 17 at tick 112, and reaches 14 at tick 118.
        double remaining = 1.0F - Math.max(0.0F, tick + partialTick - damageTick - DAMAGE_HOLD_TICKS)
                / DAMAGE_FADE_TICKS;
        return hp + Math.max(0.0, trail - hp) * Math.max(0.0, Math.min(1.0, remaining));
    }

    @Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Adds render under the id "status_bars", placed above the hotbar overlay.
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "status_bars", StatusBarsHud::render);
        }
    }
}
