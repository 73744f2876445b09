/*
 * Drives the sect-ore biome modifier by hand, giving each call a fresh biome builder. The listed
 * biome is run in the ordinary add phase and then in the after-everything phase, and an unlisted
 * biome is run once. Only the after-everything call on the listed biome may add the ore, once and
 * at the chosen step. The modifier must also report the codec registered for its type.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModSectOreWorldgen;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;
import org.junit.jupiter.api.Test;

class SectOreBiomeModifierTest {
    @Test
    void theSectOresAreAppendedToListedBiomesOnceAfterEveryOtherModifier() {
        TestHost.get();
        // Two bare biomes: only the first goes into the modifier's biome set, and the second
        // stands for any unlisted biome.
        Holder<Biome> listed = Holder.m_205709_(new Biome()), other = Holder.m_205709_(new Biome());
        Holder<PlacedFeature> ore = Holder.m_205709_(new PlacedFeature(null, List.of()));
        GenerationStep.Decoration step = GenerationStep.Decoration.VEGETAL_DECORATION;
        SectOreBiomeModifier modifier = new SectOreBiomeModifier(new HolderSet<>(List.of(listed)), new HolderSet<>(List.of(ore)), step);

        // Each call gets its own builder, so a feature added in one phase cannot show up in
        // another phase's check.
        ModifiableBiomeInfo.BiomeInfo.Builder early = new ModifiableBiomeInfo.BiomeInfo.Builder();
        modifier.modify(listed, BiomeModifier.Phase.ADD, early);
        assertTrue(early.getGenerationSettings().getFeatures(step).isEmpty(), "not in the ordinary add phase");
        ModifiableBiomeInfo.BiomeInfo.Builder last = new ModifiableBiomeInfo.BiomeInfo.Builder();
        modifier.modify(listed, BiomeModifier.Phase.AFTER_EVERYTHING, last);
        // List equality shows that the ore was added exactly once and that nothing else landed at
        // that step.
        assertEquals(List.of(ore), last.getGenerationSettings().getFeatures(step));
        ModifiableBiomeInfo.BiomeInfo.Builder unlisted = new ModifiableBiomeInfo.BiomeInfo.Builder();
        modifier.modify(other, BiomeModifier.Phase.AFTER_EVERYTHING, unlisted);
        assertTrue(unlisted.getGenerationSettings().getFeatures(step).isEmpty(), "other biomes are left alone");
        assertEquals(ModSectOreWorldgen.APPEND_SECT_ORES.get(), modifier.codec(), "the modifier's type is registered");
    }
}
