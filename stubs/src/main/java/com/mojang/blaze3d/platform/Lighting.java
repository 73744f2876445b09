// Stand-in for Minecraft's Lighting: the fixed light directions for drawing items and entities in GUIs; no GL here.
package com.mojang.blaze3d.platform;

public class Lighting {
    /** lighting for drawing a 3D model in a GUI */
    public static void m_166384_() {
    }

    /** back to the flat GUI lighting */
    public static void m_84931_() {
    }
}
