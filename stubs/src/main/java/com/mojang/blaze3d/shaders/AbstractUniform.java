// Stand-in for Minecraft's AbstractUniform: a shader uniform's setters; this base ignores the values (a uniform the program lacks).
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    /** set(x) */
    public void m_5985_(float x) {
    }

    /** set(x, y, z, w) */
    public void m_5805_(float x, float y, float z, float w) {
    }
}
