// Stand-in for Minecraft's StructureSet: structures that share one placement, each with a weight.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSelectionEntry> f_210003_, StructurePlacement f_210004_) {
    /** DIRECT_CODEC: the stand-in codec only names the type. */
    public static final com.mojang.serialization.Codec<StructureSet> f_210001_ = new com.mojang.serialization.Codec<>() {
        @Override
        public String toString() {
            return "StructureSet";
        }
    };

    /** One structure of the set and its weight. */
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int f_210027_) {
    }
}
