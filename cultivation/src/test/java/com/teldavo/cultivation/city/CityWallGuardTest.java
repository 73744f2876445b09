/*
 * Installs an empty city register, locates a site near 0, 0, and takes the first post whose role
 * is "cannon". It keeps that post's chunk loaded and snapshots its block column. It places the
 * city feature at the post, ticks 60 times, then checks that a siege block entity sits at the
 * post. The machine's owner must resolve to a wandering cultivator with the "guard" role standing
 * within 0.5 blocks of the machine's station. The finally block removes city entities and restores
 * the blocks and the register.
 */
package com.teldavo.cultivation.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import host.Launcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A city built where its wall has a cannon post places the post's machine and its guard at the operator's station. */
class CityWallGuardTest {
    @Test
    void theWallsCannonPostIsManned() {
        Launcher host = TestHost.get();
        CitySavedData original = CitySavedData.get(host.level);
        host.level.m_8895_().m_164855_("teldavo_cities355", new CitySavedData());
        CityFeature.Site site = CityFeature.locate(host.level, 0, 0, 6).orElseThrow();
        // orElseThrow fails the test when the located site has no cannon post.
        BlockPos post = CitySites.posts(site).stream().filter(p -> p.role().equals("cannon")).findFirst().orElseThrow().pos();
        TestHost.keepLoaded(host.level, post, post);
        Map<BlockPos, BlockState> before = new HashMap<>();
        // Only the post's own chunk is snapshotted, from y -64 to 139, with the same bit mask
        // rounding down to the chunk's first block.
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) for (int y = -64; y < 140; y++) {
            BlockPos pos = new BlockPos((post.m_123341_() & ~15) + dx, y, (post.m_123343_() & ~15) + dz);
            before.put(pos, host.level.m_8055_(pos));
        }
        try {
            // The command must report exactly 1 for a successful placement.
            assertEquals(1, host.command("place feature teldavo_cultivation:city " + post.m_123341_() + " 64 " + post.m_123343_()));
            // The finisher takes the chunk on the next ticks; the population places a slot's resident every 20 ticks.
            host.tick(60);
            SiegeBlockEntity machine = assertInstanceOf(SiegeBlockEntity.class, host.level.m_7702_(post), "the post's machine");
            // The owner stored on the machine is looked up in the level, and the cast fails if it
            // is missing or not a cultivator.
            WanderingCultivatorEntity guard = assertInstanceOf(WanderingCultivatorEntity.class, host.level.m_8791_(machine.owner));
            assertEquals("guard", CityPopulation.role(guard));
            // Less than 0.5 blocks from the station means the guard stands at the operator's spot,
            // not merely nearby; the position is printed on failure.
            assertTrue(guard.m_20182_().m_82554_(machine.station()) < 0.5, "the guard stands on the wall at the station: " + guard.m_20182_());
        } finally {
            for (Entity entity : new ArrayList<>(host.level.entities())) {
                if (!CityPopulation.cityId(entity).isEmpty()) entity.m_146870_();
            }
            before.forEach((pos, state) -> host.level.m_7731_(pos, state, 2 | 16));
            host.level.m_8895_().m_164855_("teldavo_cities355", original);
            host.tick(1);
        }
    }
}
