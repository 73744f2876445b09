// Stand-in for Minecraft's Tesselator: the shared immediate-mode buffer.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);

    /** getInstance */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end: finishes the builder's batch and draws it (drawing does nothing here) */
    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /** getInstance (readable name) */
    public static Tesselator getInstance() {
        return m_85913_();
    }

    /** getBuilder (readable name) */
    public BufferBuilder getBuilder() {
        return m_85915_();
    }

    /** end (readable name) */
    public void end() {
        m_85914_();
    }
}
