// Stand-in for Minecraft's StructureProcessorType: a registered processor kind.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public interface StructureProcessorType<P extends StructureProcessor> {
    /** A built-in processor type that the mod's own processor reports as its type. */
    StructureProcessorType<StructureProcessor> f_74456_ = new StructureProcessorType<>() {
    };
}
