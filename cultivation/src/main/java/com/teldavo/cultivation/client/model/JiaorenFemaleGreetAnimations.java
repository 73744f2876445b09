package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationDefinition;

/**
 * Greet animation of the female jiaoren model. The female rig names its parts like the male one
 * (body, chest, neck, head, hair, ears, arms, forearms, hands, tail, fins, flukes), so she plays
 * the same greeting clip; a channel for a part she lacks simply finds no part to move.
 */
public final class JiaorenFemaleGreetAnimations {
    public static final AnimationDefinition GREET = JiaorenMaleGreetAnimations.GREET;

    private JiaorenFemaleGreetAnimations() {
    }
}
