/*
 * Draws a pulsing glow of nested squares behind an item whose grade ItemGradeResolver resolves, in
 * that grade's GradePalette colors. render wraps the draw in GradeBackgroundState so prior GL
 * state returns afterward, fills one shared BUILDER and uploads it; emit only writes vertices.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.cultivation.grade.GradePalette;
import com.teldavo.cultivation.cultivation.grade.ItemGradeResolver;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class GradeSlotBackground {
	private GradeSlotBackground() {}

	/**
	 * Base alpha per layer, innermost first.
	 */
	private static final int[] ALPHA = { 175, 115, 55, 20 };
	private static final BufferBuilder BUILDER = new BufferBuilder(256);

	public static void render(ItemStack stack, PoseStack pose) {
		ItemGradeResolver.Entry entry = ItemGradeResolver.resolve(stack);
		// No grade or no m_172811_ shader means nothing is drawn and no GL state is touched.
		if (entry == null || GameRenderer.m_172811_() == null)
			return;
		GradePalette palette = GradePalette.forGrade(entry);
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		try (GradeBackgroundState state = new GradeBackgroundState()) {
			state.prepare();
			BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			// With no level the time is 0, giving a fixed pulse of 0.65.
			emit(palette, level == null ? 0L : level.m_46467_(), pose.m_85850_().m_252922_(), BUILDER);
			BufferUploader.m_231202_(BUILDER.m_231175_());
		} finally {
			// Finishes any build an exception left open, so the shared BUILDER is ready for the
			// next call.
			if (BUILDER.m_85732_())
				BUILDER.m_231175_().m_231200_();
			BUILDER.m_85730_();
		}
	}

	static void emit(GradePalette palette, long gameTime, Matrix4f matrix, VertexConsumer vertices) {
		// One sine cycle per 60 ticks, pulse 0.30 to 1.00: tick 15 gives alphas 175, 115, 55, 20;
		// tick 45 gives 52, 34, 16, 6.
		double phase = (gameTime % 60L) * (Math.PI / 30.0);
		float pulse = (float) (0.65 + 0.35 * Math.sin(phase));
		// Every vertex sits at depth -9.375 pose units.
		float z = -16.0f * 0.5859375f;
		for (int i = 0; i < ALPHA.length; i++) {
			int rgb = palette.rgbAt(i);
			int alpha = (int) (ALPHA[i] * pulse);
			int r = rgb >> 16, g = (rgb >> 8) & 255, b = rgb & 255;
			// Half-widths 0.125 to 0.5, so the outer square spans 1 pose unit around the origin;
			// smaller, more opaque squares come first, and overlaps stack toward the center.
			float radius = (i + 1) / 8.0f;
			vertices.m_252986_(matrix, radius, -radius, z).m_6122_(r, g, b, alpha).m_5752_();
			vertices.m_252986_(matrix, radius, radius, z).m_6122_(r, g, b, alpha).m_5752_();
			vertices.m_252986_(matrix, -radius, radius, z).m_6122_(r, g, b, alpha).m_5752_();
			vertices.m_252986_(matrix, -radius, -radius, z).m_6122_(r, g, b, alpha).m_5752_();
		}
	}
}
