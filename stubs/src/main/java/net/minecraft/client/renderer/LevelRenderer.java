// Stand-in for Minecraft's LevelRenderer: the world renderer; its light helper returns packed light.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    /** getLightColor: packed block/sky light at a position (full light here: no lighting engine) */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }

    private int changes;

    /** allChanged: every chunk section is to be rebuilt */
    public void m_109826_() {
        changes++;
    }

    /** setSectionDirty(x, y, z): the section at these section coordinates is to be rebuilt */
    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        changes++;
    }

    /** needsUpdate: the view is to be refreshed */
    public void m_109818_() {
        changes++;
    }

    /** getTranslucentTarget: only made in the "fabulous" graphics mode, so null here */
    public com.mojang.blaze3d.pipeline.RenderTarget m_109828_() {
        return null;
    }

    /** renderLineBox(pose, consumer, box, r, g, b, a): draws nothing here */
    public static void m_109646_(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer consumer,
            net.minecraft.world.phys.AABB box, float r, float g, float b, float a) {
    }

    /** hasRenderedAllSections: every section is built (nothing is pending here) */
    public boolean m_109825_() {
        return true;
    }
}
