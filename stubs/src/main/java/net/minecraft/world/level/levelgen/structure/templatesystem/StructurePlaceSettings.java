// Stand-in for Minecraft's StructurePlaceSettings: how a template is placed (mirror, rotation and its pivot).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.f_121853_;

    /** setRotation */
    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    /** setRotationPivot */
    public StructurePlaceSettings m_74385_(BlockPos pivot) {
        this.rotationPivot = pivot;
        return this;
    }

    /** getMirror */
    public Mirror m_74401_() {
        return mirror;
    }

    /** getRotation */
    public Rotation m_74404_() {
        return rotation;
    }

    /** getRotationPivot */
    public BlockPos m_74407_() {
        return rotationPivot;
    }
}
