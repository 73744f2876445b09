// Stand-in for Minecraft's Frustum: the visible volume used to cull boxes; nothing is culled here.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    /** isVisible: whether the box may be seen (always here: there is no view to cull against) */
    public boolean m_113029_(AABB box) {
        return true;
    }
}
