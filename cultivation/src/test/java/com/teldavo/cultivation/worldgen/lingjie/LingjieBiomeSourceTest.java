/*
 * Checks that the biome registry holds the three Qingqiu region keys and five Lingjie ids. It then
 * takes the Lingjie level from the server and requires its chunk generator's biome source to be a
 * QingqiuBiomeSource whose possible biomes include the spirit meadow and the volcanic badlands.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegion;
import host.Launcher;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.registries.ForgeRegistry;
import org.junit.jupiter.api.Test;

/** The realms' biomes, declared by the mod's data, and Lingjie's generator on the mod's own biome source. */
class LingjieBiomeSourceTest {
    @Test
    void theCodesBiomesAreDeclaredAndLingjieGeneratesOnItsOwnBiomeSource() {
        Launcher host = TestHost.get();
        // The Forge biome registry is looked up by its registry key and then queried by id.
        ForgeRegistry<?> biomes = ForgeRegistry.of(Registries.f_256952_);
        for (ResourceLocation id : new ResourceLocation[] {QingqiuRegion.GROVE.m_135782_(), QingqiuRegion.HIGHLANDS.m_135782_(),
                QingqiuRegion.WATERS.m_135782_(), LingjieContent.id("lingjie_volcanic_badlands"), LingjieContent.id("dongtian_garden"),
                LingjieContent.id("taotie_canyon"), LingjieContent.id("city_land"), LingjieContent.id("mojie_thorn_forest")}) {
            // The message names the id that is missing, so a failure shows which data entry is
            // absent.
            assertTrue(biomes.containsKey(id), id + " is declared");
        }
        ServerLevel lingjie = host.server.m_129880_(ModDimensions.LINGJIE);
        // Lingjie's own source, under the Qingqiu overlay that QingqiuWorldgen puts on it at server start.
        QingqiuBiomeSource source = assertInstanceOf(QingqiuBiomeSource.class, lingjie.m_7726_().m_8481_().m_62218_());
        // Each possible biome's key is reduced to its path. The namespace is dropped, so the
        // contains checks use bare names, and orElseThrow fails for any biome holder that has no
        // key.
        Set<String> possible = source.m_207840_().stream().map(b -> b.m_203543_().orElseThrow().m_135782_().m_135815_())
                .collect(Collectors.toSet());
        assertTrue(possible.contains("lingjie_spirit_meadow") && possible.contains("lingjie_volcanic_badlands"), possible.toString());
    }
}
