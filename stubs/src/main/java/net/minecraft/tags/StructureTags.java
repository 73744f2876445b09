// Stand-in for Minecraft's StructureTags: vanilla structure tags the mod reads (named by field; the stand-in binds no structure).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    /** the structures the demon siege counts as villages */
    public static final TagKey<Structure> f_215889_ = TagKey.m_203882_(Registries.f_256944_, new ResourceLocation("minecraft", "f_215889_"));

    private StructureTags() {
    }
}
