/*
 * Gives the squared distance between the viewer from Minecraft.m_91288_() and an effect, returning
 * positive infinity when either is missing or the two are in different levels, so every finite
 * distance threshold rejects them.
 */
package com.teldavo.cultivation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class GreatFireballClientBudget {
    private GreatFireballClientBudget() {
    }

    public static double viewerDistanceSqr(Entity effect) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity viewer = minecraft.m_91288_();
        if (effect == null || viewer == null || viewer.m_9236_() != effect.m_9236_()) {
            return Double.POSITIVE_INFINITY;
        }
        return viewer.m_20280_(effect);
    }
}
