/*
 * Filters the structure start that a structure produces for a chunk during world generation. It
 * first resolves a ServerLevel through CityGenerationPolicy.levelFor, using the chunk generator
 * and random state. It then asks CanyonStructurePriority.reject whether the finished start should
 * be dropped; if so, the start becomes StructureStart.f_73561_. When no level can be resolved, the
 * start passes through untouched.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.city.CanyonStructurePriority;
import com.teldavo.cultivation.city.CityGenerationPolicy;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Structure.class, remap = false)
public abstract class CanyonStructurePriorityMixin {
    /**
     * The hook is placed at RETURN so the structure's own placement logic runs in full and the
     * rejection check sees the start it actually built.
     */
    @Inject(method = {"generate", "m_226596_"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void cultivation$frontierPriority(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes, RandomState random, StructureTemplateManager templates, long seed, ChunkPos pos, int references, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> allowed, CallbackInfoReturnable<StructureStart> result) {
        // Only real chunk generation is filtered, not structure lookups
        if (!(heightAccessor instanceof ChunkAccess)) return;
        // levelFor may return null here, and the check below treats that as "no filtering", so a
        // rejection can happen only where a ServerLevel is known.
        ServerLevel level = CityGenerationPolicy.levelFor(generator, random);
        if (level!=null&&CanyonStructurePriority.reject(level,result.getReturnValue())) result.setReturnValue(StructureStart.f_73561_);
    }
}
