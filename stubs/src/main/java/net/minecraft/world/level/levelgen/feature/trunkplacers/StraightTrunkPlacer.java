// Stand-in for Minecraft's StraightTrunkPlacer: a trunk that grows straight up.
package net.minecraft.world.level.levelgen.feature.trunkplacers;

public class StraightTrunkPlacer extends TrunkPlacer {
    public StraightTrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        super(baseHeight, heightRandA, heightRandB);
    }

    @Override
    public String typeId() {
        return "minecraft:straight_trunk_placer";
    }
}
