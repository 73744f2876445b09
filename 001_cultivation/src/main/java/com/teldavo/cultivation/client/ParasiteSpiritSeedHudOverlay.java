/*
 * Draws a row of small bud icons just below the screen centre for a ParasiteSpiritSeedEntity whose
 * target id equals that of f_91074_. OVERLAY forwards each frame to render, which picks one
 * matching seed within the expanded box and turns its visual layer count into at most five buds,
 * each bobbing on a sine wave. isHudVisible and the fade in render share the same release-age
 * windows (5 for DAMAGE_BLOOM, 18 for NATURAL_WITHER), so a released seed disappears from the
 * search about when its buds reach zero alpha.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class ParasiteSpiritSeedHudOverlay {

	/**
	 * Caps the bud count, and also picks the warning bud: only index MAX_VISIBLE_LAYERS - 1 (the
	 * fifth) is drawn in warning colours, so it appears only once a seed reaches five or more
	 * layers.
	 */
	private static final int MAX_VISIBLE_LAYERS = 5;
	private static final int BUD_WIDTH = 7;
	private static final int BUD_SPACING = 9;
	private static final int RETICLE_CLEARANCE = 19;

	/**
	 * Adapts render to the IGuiOverlay shape; the gui argument is not used.
	 */
	public static final IGuiOverlay OVERLAY = (gui, guiGraphics, partialTick, screenWidth, screenHeight) ->
			render(guiGraphics, partialTick, screenWidth, screenHeight);

	private ParasiteSpiritSeedHudOverlay() {}

	private static void render(GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null || mc.m_91288_() != mc.f_91074_
				|| !mc.f_91066_.m_92176_().m_90612_()) {
			return;
		}
		// Searches the box of f_91074_ grown by 2.0 on every side. When several seeds match, the
		// lowest m_19879_ wins, so the chosen seed does not change from frame to frame.
		ParasiteSpiritSeedEntity seed = mc.f_91073_.m_6443_(ParasiteSpiritSeedEntity.class,
						mc.f_91074_.m_20191_().m_82400_(2.0D),
						entity -> entity.getTargetId() == mc.f_91074_.m_19879_() && isHudVisible(entity))
				.stream().min(Comparator.comparingInt(Entity::m_19879_)).orElse(null);
		if (seed == null) {
			return;
		}
		// Example: a seed with 7 visual layers shows 5 buds; zero or negative layers draw nothing.
		int layers = Math.min(MAX_VISIBLE_LAYERS, seed.getVisualLayers());
		if (layers <= 0) {
			return;
		}
		// Width spans the first bud plus one spacing per extra bud. Example: 3 layers give 7 + 2 *
		// 9 = 25, so on a 320-wide screen x = 160 - 12 = 148 and the buds start at 148, 157 and
		// 166.
		int totalWidth = BUD_WIDTH + (layers - 1) * BUD_SPACING;
		int x = screenWidth / 2 - totalWidth / 2;
		int baseY = screenHeight / 2 + RETICLE_CLEARANCE;
		// Adding partialTick to the m_46467_ value keeps the bob and pulse smooth between ticks.
		float effectTime = mc.f_91073_.m_46467_() + partialTick;
		boolean withering = seed.getReleaseReason() == ParasiteSpiritSeedEntity.ReleaseReason.NATURAL_WITHER;
		// Fade falls linearly with release age and stops at zero. Example: withering at age 9
		// gives 1 - 9 / 18 = 0.5; a damage bloom at age 5 gives 0. Any other release reason keeps
		// full opacity.
		float fade = withering
				? Math.max(0.0F, 1.0F - seed.getReleaseAge() / 18.0F)
				: seed.getReleaseReason() == ParasiteSpiritSeedEntity.ReleaseReason.DAMAGE_BLOOM
						? Math.max(0.0F, 1.0F - seed.getReleaseAge() / 5.0F)
						: 1.0F;
		for (int i = 0; i < layers; ++i) {
			// Rounding the sine gives an offset of -1, 0 or 1 pixel, and the 1.35 phase step per
			// index makes neighbouring buds move out of step.
			int bob = Math.round((float) Math.sin(effectTime * 0.16F + i * 1.35F));
			drawBud(guiGraphics, x + i * BUD_SPACING, baseY + bob, i == MAX_VISIBLE_LAYERS - 1, withering, fade, effectTime);
		}
	}

	/**
	 * An active seed always counts. After release, a seed counts only inside its reason's age
	 * window. Since && binds tighter than ||, each age test applies only to its own reason.
	 */
	private static boolean isHudVisible(ParasiteSpiritSeedEntity seed) {
		if (seed.isActivePhase()) {
			return true;
		}
		return seed.getReleaseReason() == ParasiteSpiritSeedEntity.ReleaseReason.DAMAGE_BLOOM
				&& seed.getReleaseAge() <= 5
				|| seed.getReleaseReason() == ParasiteSpiritSeedEntity.ReleaseReason.NATURAL_WITHER
				&& seed.getReleaseAge() <= 18;
	}

	/**
	 * Builds a 7 by 8 pixel bud from filled rectangles. Withering colours take precedence over
	 * warning colours, and fade scales every alpha, so fade 0 draws fully transparent shapes.
	 */
	private static void drawBud(GuiGraphics graphics, int x, int y, boolean warning, boolean withering, float fade, float effectTime) {
		// The warning pulse swings 0xCD by up to 35 either way, giving leaf alpha between 170 and
		// 240 before fade is applied.
		int leafPulse = warning ? 0xCD + Math.round((float) Math.sin(effectTime * 0.32F) * 35.0F) : 0xE6;
		int darkGreen = withering ? 0x3D351F : warning ? 0x5C1717 : 0x123D20;
		int green = withering ? 0x777A3E : warning ? 0xD93C2F : 0x29B84E;
		int lightGreen = withering ? 0x8D8650 : warning ? 0xF2A449 : 0xF0D269;
		int stemColor = withering ? 0x514529 : 0x78B64E;
		int darkAlpha = Math.round(0xCC * fade);
		int leafAlpha = Math.round(leafPulse * fade);
		int glowAlpha = Math.round(0xFF * fade);
		int stemAlpha = Math.round(0xE6 * fade);

		int darkColor = argb(darkAlpha, darkGreen);
		int greenColor = argb(leafAlpha, green);
		int lightColor = argb(glowAlpha, lightGreen);
		int stemLineColor = argb(stemAlpha, stemColor);

		// Outline, two leaf lobes, highlight, then the stem.
		graphics.m_280509_(x + 2, y + 0, x + 5, y + 1, darkColor);
		graphics.m_280509_(x + 1, y + 1, x + 6, y + 2, darkColor);
		graphics.m_280509_(x + 0, y + 2, x + 7, y + 5, darkColor);
		graphics.m_280509_(x + 1, y + 1, x + 4, y + 4, greenColor);
		graphics.m_280509_(x + 3, y + 2, x + 6, y + 5, greenColor);
		graphics.m_280509_(x + 3, y + 2, x + 4, y + 3, lightColor);
		graphics.m_280509_(x + 3, y + 5, x + 4, y + 8, stemLineColor);
	}

	/**
	 * Clamps alpha into 0..255 before shifting it into the top byte, and masks rgb to its low 24
	 * bits so it cannot overwrite the alpha.
	 */
	private static int argb(int alpha, int rgb) {
		return (Math.max(0, Math.min(0xFF, alpha)) << 24) | (rgb & 0xFFFFFF);
	}
}
