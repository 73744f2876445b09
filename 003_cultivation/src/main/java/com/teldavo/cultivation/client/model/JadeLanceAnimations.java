/*
 * Builds a single shared animation definition once, when the class loads; it carries only a
 * length, so playing it moves no parts.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationDefinition;

public final class JadeLanceAnimations {

    public static final AnimationDefinition CAST_JADE_LANCES = createCastJadeLances();

    private JadeLanceAnimations() {
    }

    // 3.6 second clip with no keyframes
    private static AnimationDefinition createCastJadeLances() {
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.6F);
        return builder.m_232282_();
    }
}
