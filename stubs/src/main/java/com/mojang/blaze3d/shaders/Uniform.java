// Stand-in for Minecraft's Uniform: a named shader input; holds the values set on it.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] floats = new float[16];

    public Uniform(String name) {
        this.name = name;
    }

    /** set(float) */
    public void m_5985_(float x) {
        floats[0] = x;
    }

    /** set(float, float) */
    public void m_7971_(float x, float y) {
        floats[0] = x;
        floats[1] = y;
    }

    /** set(float, float, float) */
    public void m_5889_(float x, float y, float z) {
        floats[0] = x;
        floats[1] = y;
        floats[2] = z;
    }

    /** set(float, float, float, float) */
    public void m_5805_(float x, float y, float z, float w) {
        floats[0] = x;
        floats[1] = y;
        floats[2] = z;
        floats[3] = w;
    }

    /** set(matrix) */
    public void m_5679_(Matrix4f matrix) {
        matrix.get(floats);
    }

    /** set(float) (readable name) */
    public void set(float x) {
        m_5985_(x);
    }

    /** set(Matrix3f) */
    public void m_200759_(org.joml.Matrix3f matrix) {
        this.matrix3 = new org.joml.Matrix3f(matrix);
    }

    private org.joml.Matrix3f matrix3;
}
