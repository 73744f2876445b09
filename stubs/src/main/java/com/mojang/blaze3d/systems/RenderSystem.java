// Stand-in for Minecraft's RenderSystem: the render-state facade. Holds the values set on it; issues no GL calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static final int[] SHADER_TEXTURES = new int[12];
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;
    private static ShaderInstance shader;
    private static boolean blend;
    private static boolean cull = true;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static float lineWidth = 1.0F;

    private RenderSystem() {
    }

    /**
     * Always true in this stub, unlike Minecraft, which compares the calling thread with the
     * render thread.
     */
    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * Does nothing in this stub, while Minecraft throws IllegalStateException when called off the
     * render thread.
     */
    public static void assertOnRenderThread() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
    }

    /**
     * The blend factors are dropped here, as are the depth function, color mask, logic op and
     * viewport below; Minecraft passes each of them on to OpenGL.
     */
    public static void blendFunc(int src, int dst) {
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public static void blendEquation(int mode) {
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean write) {
        depthMask = write;
    }

    public static void depthFunc(int func) {
    }

    public static void enableColorLogicOp() {
    }

    public static void disableColorLogicOp() {
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
    }

    public static void lineWidth(float width) {
        lineWidth = width;
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderTexture(int unit, int textureId) {
        SHADER_TEXTURES[unit] = textureId;
    }

    /**
     * The texture is ignored in this stub; Minecraft looks it up in the texture manager and stores
     * its id for the unit.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    /** recordRenderCall: the call runs on the render thread (here at once) */
    public static void recordRenderCall(com.mojang.blaze3d.pipeline.RenderCall call) {
        call.execute();
    }

    /** assertOnRenderThreadOrInit: always true here */
    public static void assertOnRenderThreadOrInit() {
    }

    /** resetTextureMatrix: no GL here */
    public static void resetTextureMatrix() {
    }

    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }
}
