// Stand-in for Minecraft's StructureType: a registered structure kind, known by its codec.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

public interface StructureType<S extends Structure> {
    /** codec */
    Codec<S> m_226882_();
}
