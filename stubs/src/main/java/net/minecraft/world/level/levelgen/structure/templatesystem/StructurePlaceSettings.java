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

    private net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox;
    private boolean ignoreEntities;
    private boolean flag74402;
    private final java.util.List<StructureProcessor> processors = new java.util.ArrayList<>();

    /** setMirror */
    public StructurePlaceSettings m_74377_(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    /** setBoundingBox: the box placement is clipped to (null for none). */
    public StructurePlaceSettings m_74381_(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        this.boundingBox = box;
        return this;
    }

    /** getBoundingBox */
    public net.minecraft.world.level.levelgen.structure.BoundingBox m_74409_() {
        return boundingBox;
    }

    /** setIgnoreEntities */
    public StructurePlaceSettings m_74392_(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    /** isIgnoreEntities */
    public boolean m_74408_() {
        return ignoreEntities;
    }

    /** A placement flag the mod turns on with every template it places; stored only. */
    public StructurePlaceSettings m_74402_(boolean value) {
        this.flag74402 = value;
        return this;
    }

    /** popProcessor: removes the processor from the list. */
    public StructurePlaceSettings m_74397_(StructureProcessor processor) {
        processors.remove(processor);
        return this;
    }

    private boolean flag163782 = true;

    /** A placement flag DemonTowerPiece sets per template; stored only. */
    public StructurePlaceSettings m_163782_(boolean value) {
        this.flag163782 = value;
        return this;
    }

    /** addProcessor */
    public StructurePlaceSettings m_74383_(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    /** getProcessors */
    public java.util.List<StructureProcessor> m_74411_() {
        return processors;
    }

    /** copy: new settings with the same values. */
    public StructurePlaceSettings m_74374_() {
        StructurePlaceSettings copy = new StructurePlaceSettings();
        copy.mirror = mirror;
        copy.rotation = rotation;
        copy.rotationPivot = rotationPivot;
        copy.boundingBox = boundingBox;
        copy.ignoreEntities = ignoreEntities;
        copy.flag74402 = flag74402;
        copy.processors.addAll(processors);
        return copy;
    }
}
