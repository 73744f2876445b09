/*
 * Parses one-entry blacklists against the live biome registry. Both a plain biome id and a
 * '#'-prefixed tag must match the ocean and leave the plains alone.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;

class SectSiteSelectorTest {
    @Test
    void blacklistEntriesNameVanillaBiomesByIdAndTag() {
        Registry<Biome> biomes = TestHost.get().level.m_9598_().m_175515_(Registries.f_256952_);
        Holder<Biome> ocean = biomes.m_246971_(Biomes.f_48174_), plains = biomes.m_246971_(Biomes.f_48202_);
        for (String entry : List.of("minecraft:ocean", "#minecraft:is_ocean")) {
            // Each one-entry list yields its single matcher at index 0, and the id form and the
            // tag form face the same two checks.
            SectSiteSelector.BiomeMatcher matcher = SectSiteSelector.parseBlacklist(List.of(entry)).get(0);
            assertTrue(matcher.matches(ocean), entry + " vetoes the ocean");
            assertFalse(matcher.matches(plains), entry + " leaves the plains");
        }
    }
}
