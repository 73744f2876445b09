/*
 * Saves the GL and RenderSystem state that a slot-background draw changes, sets its own state in
 * prepare, and puts the saved state back in close. Field initializers read live state at
 * construction in declaration order, and the constructor then reads the color mask and, when the
 * current program belongs to the m_172811_ shader, its ColorModulator uniform. An instance must
 * therefore be created before prepare and closed after drawing, as a try-with-resources block
 * does. Each setter updates both RenderSystem and raw GL so the two agree.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class GradeBackgroundState implements AutoCloseable {
	private final ShaderInstance shader = RenderSystem.getShader();
	private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
	private final float[] color = RenderSystem.getShaderColor().clone();
	private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
	private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
	private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
	private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
	private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
	private final int equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
	private final int equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
	private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
	private final boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
	private final int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
	private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
	private final boolean logic = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
	private final int[] mask = new int[4];
	private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
	private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
	/**
	 * -1 unless the current program is the m_172811_ shader's own program; only then is
	 * ColorModulator saved and written back in close, since prepare switches to that shader and
	 * resets the shader color.
	 */
	private final int colorUniform = ownColorUniform(program);
	private final float[] uniformColor = new float[4];

	GradeBackgroundState() {
		GL11.glGetIntegerv(GL11.GL_COLOR_WRITEMASK, mask);
		if (colorUniform >= 0)
			GL20.glGetUniformfv(program, colorUniform, uniformColor);
	}

	void prepare() {
		BufferUploader.m_231208_();
		GameRenderer.m_172811_().m_173362_();
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
		blend(true);
		RenderSystem.defaultBlendFunc();
		// Color blends by source alpha, while the alpha channel takes the source alpha as is (ONE,
		// ZERO).
		GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
		RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
		GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
		// Depth is tested with LEQUAL but not written, so the quads respect existing depth without
		// hiding anything drawn afterward; culling is off so quad winding does not matter.
		depth(true);
		depthFunc(GL11.GL_LEQUAL);
		depthMask(false);
		cull(false);
		logic(false);
		colorMask(true, true, true, true);
	}

	@Override
	public void close() {
		GameRenderer.m_172811_().m_173362_();
		RenderSystem.setShader(() -> shader);
		GlStateManager._glUseProgram(program);
		if (colorUniform >= 0)
			GL20.glUniform4fv(colorUniform, uniformColor);
		RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
		// Restores through RenderSystem and then through GL directly, so the cached and the real
		// blend factors both match the snapshot.
		RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
		GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
		GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
		blend(blend);
		depthFunc(depthFunction);
		depthMask(depthWrite);
		depth(depth);
		cull(cull);
		logic(logic);
		// Any nonzero int read for a channel counts as enabled.
		colorMask(mask[0] != 0, mask[1] != 0, mask[2] != 0, mask[3] != 0);
		BufferUploader.m_231208_();
		// Vertex array and array buffer are rebound last, after m_231208_, so the caller's
		// bindings are the ones left in effect.
		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
	}

	private static int ownColorUniform(int program) {
		ShaderInstance own = GameRenderer.m_172811_();
		return program == 0 || own == null || own.m_108943_() != program ? -1
				: GL20.glGetUniformLocation(program, "ColorModulator");
	}

	private static void blend(boolean value) {
		if (value)
			RenderSystem.enableBlend();
		else
			RenderSystem.disableBlend();
		enabled(GL11.GL_BLEND, value);
	}

	private static void depth(boolean value) {
		if (value)
			RenderSystem.enableDepthTest();
		else
			RenderSystem.disableDepthTest();
		enabled(GL11.GL_DEPTH_TEST, value);
	}

	private static void cull(boolean value) {
		if (value)
			RenderSystem.enableCull();
		else
			RenderSystem.disableCull();
		enabled(GL11.GL_CULL_FACE, value);
	}

	private static void logic(boolean value) {
		if (value)
			RenderSystem.enableColorLogicOp();
		else
			RenderSystem.disableColorLogicOp();
		enabled(GL11.GL_COLOR_LOGIC_OP, value);
	}

	/**
	 * Raw GL toggle paired with each RenderSystem call above, keeping both sides in step.
	 */
	private static void enabled(int capability, boolean value) {
		if (value)
			GL11.glEnable(capability);
		else
			GL11.glDisable(capability);
	}

	private static void depthFunc(int value) {
		RenderSystem.depthFunc(value);
		GL11.glDepthFunc(value);
	}

	private static void depthMask(boolean value) {
		RenderSystem.depthMask(value);
		GL11.glDepthMask(value);
	}

	private static void colorMask(boolean r, boolean g, boolean b, boolean a) {
		RenderSystem.colorMask(r, g, b, a);
		GL11.glColorMask(r, g, b, a);
	}
}
