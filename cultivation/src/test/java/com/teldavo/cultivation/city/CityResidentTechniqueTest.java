/*
 * Installs an empty city register, locates a site near -40,000, -40,000 and registers it, then
 * gathers every non-null station of the population slots. Each station's chunk column is
 * snapshotted from y -64 to 139, and the city feature is placed at every station. After 200 ticks,
 * each mortal resident's equipped slots must match the beginner technique its seed gives, and at
 * least one resident must have one. The finally block removes city entities and restores the
 * blocks and the original register.
 */
package com.teldavo.cultivation.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A city's mortal residents start with the beginner technique their seed gives (about one in eight), equipped. */
class CityResidentTechniqueTest {
    @Test
    void residentsEquipTheBeginnerTechniqueTheirSeedGives() {
        Launcher host = TestHost.get();
        CitySavedData original = CitySavedData.get(host.level);
        host.level.m_8895_().m_164855_("teldavo_cities355", new CitySavedData());
        CityFeature.Site site = CityFeature.locate(host.level, -40_000, -40_000, 6).orElseThrow();
        CitySavedData.get(host.level).register(host.level, site);
        // Slots without a station are dropped, so only positions that can be placed or snapshotted
        // remain.
        List<BlockPos> stations = CitySavedData.get(host.level).populationSlots().stream()
                .map(p -> p.slot().member.station()).filter(p -> p != null).toList();
        Map<BlockPos, BlockState> before = new HashMap<>();
        for (BlockPos station : stations) {
            // Each station's chunk is kept loaded, so the reads below and the placements can reach
            // it.
            TestHost.keepLoaded(host.level, station, station);
            for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) for (int y = -64; y < 140; y++) {
                // The bit mask rounds a coordinate down to its chunk's first block; for example, x
                // -39,990 becomes -40,000, so the loops cover the whole 16 by 16 column.
                BlockPos pos = new BlockPos((station.m_123341_() & ~15) + dx, y, (station.m_123343_() & ~15) + dz);
                // Stations that share a chunk visit the same positions; putIfAbsent keeps the
                // first reading, which was taken before anything was placed.
                before.putIfAbsent(pos, host.level.m_8055_(pos));
            }
        }
        try {
            for (BlockPos station : stations) host.command("place feature teldavo_cultivation:city " + station.m_123341_() + " 64 " + station.m_123343_());
            // Gives the placements and the population ticks to spawn residents before the check.
            host.tick(200);
            int residents = 0, taught = 0;
            for (Entity entity : host.level.entities()) {
                if (!(entity instanceof WanderingCultivatorEntity npc) || !npc.cityRole().isMortalResident()) continue;
                residents++;
                var technique = CityTrades.initialTechnique(CityPopulation.seed(npc));
                // A null technique must leave the slots empty; otherwise the slots hold exactly
                // that one id.
                assertEquals(technique == null ? List.of() : List.of(technique.id()), npc.getEquippedTechniqueSlots());
                if (technique != null) taught++;
            }
            // The resident count appears only in the message. Passing needs one taught resident,
            // not any ratio.
            assertTrue(taught > 0, "of " + residents + " residents some know a beginner technique");
        } finally {
            for (Entity entity : new ArrayList<>(host.level.entities())) {
                // Any entity carrying a city id is removed, which covers every resident spawned
                // above.
                if (!CityPopulation.cityId(entity).isEmpty()) entity.m_146870_();
            }
            // Blocks are restored with flags 2 | 16, which send the change to clients and keep
            // neighbouring blocks from reacting.
            before.forEach((pos, state) -> host.level.m_7731_(pos, state, 2 | 16));
            host.level.m_8895_().m_164855_("teldavo_cities355", original);
            host.tick(1);
        }
    }
}
