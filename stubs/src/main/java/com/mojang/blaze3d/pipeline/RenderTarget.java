// Stand-in for Minecraft's RenderTarget: a framebuffer's size; binding does nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** frameBufferId */
    public int f_83920_ = -1;

    /** clear(clearError) */
    public void m_83954_(boolean clearError) {
    }

    /** bindWrite(setViewport) */
    public void m_83947_(boolean setViewport) {
    }

    /** getColorTextureId */
    public int m_83975_() {
        return 0;
    }

    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) {
    }

    /** destroyBuffers */
    public void m_83930_() {
    }

    /** depthBufferId */
    private int depthTextureId = -1;

    /** copyDepthFrom: takes the other target's depth (nothing to copy here) */
    public void m_83945_(RenderTarget other) {
    }

    /** getDepthTextureId */
    public int m_83980_() {
        return depthTextureId;
    }

    /** unbindWrite */
    public void m_83949_() {
    }
}
