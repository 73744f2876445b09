// Stand-in for Minecraft's StructurePlacementType: a registered placement kind, known by its codec.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

public interface StructurePlacementType<P extends StructurePlacement> {
    /** codec */
    Codec<P> m_205049_();
}
