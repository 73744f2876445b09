package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationDefinition;

/**
 * Tidal cast animation of the female jiaoren model. The female rig names its parts like the male
 * one, so she plays the same tidal cast clip; a channel for a part she lacks simply finds no part
 * to move.
 */
public final class JiaorenFemaleTidalCastAnimations {
    public static final AnimationDefinition TIDAL_CAST = JiaorenMaleTidalCastAnimations.TIDAL_CAST;

    private JiaorenFemaleTidalCastAnimations() {
    }
}
