// Stand-in for Mojang's BlendMode: a blend setting; applying it issues no GL calls.
package com.mojang.blaze3d.shaders;

public class BlendMode {
    public BlendMode() {
    }

    /** apply */
    public void m_85526_() {
    }
}
