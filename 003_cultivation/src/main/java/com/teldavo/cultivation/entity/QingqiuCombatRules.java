/*
 * Fixed attack timelines for two fox moves, bite and sweep. Each one pairs an animation duration
 * with four numeric parameters passed to BeastPlayerAttackRules.Timeline.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;

public final class QingqiuCombatRules {
    private QingqiuCombatRules() {
    }

    public static BeastPlayerAttackRules.Timeline bite() {
        return new BeastPlayerAttackRules.Timeline(
            QingqiuFoxAnimations.duration(1, 3), 11, 2.8, 30, 1.0F);
    }

    public static BeastPlayerAttackRules.Timeline sweep() {
        return new BeastPlayerAttackRules.Timeline(
            QingqiuFoxAnimations.duration(1, 4), 22, 3.8, 70, 1.4F);
    }
}
