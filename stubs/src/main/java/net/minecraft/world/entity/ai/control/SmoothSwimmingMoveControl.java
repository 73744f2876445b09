// Stand-in for Minecraft's SmoothSwimmingMoveControl: a move control for swimmers, with turn limits and in/out-of-water speeds.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/**
 * No tick override here, so these fields never act; Minecraft's class steers swimmers with them.
 */
public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX;
    private final int maxTurnY;
    private final float inWaterSpeedModifier;
    private final float outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
                                     float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }
}
