/*
 * Registers a small city at x 10,600, z 200, ground 64 on a standalone level. It then posts
 * spawn-placement checks on the Forge event bus for an EntityType.f_20566_ spawn. Natural spawns
 * at the centre and up to 20 blocks west are denied, one block farther is left at DEFAULT, and
 * event and spawn-egg spawns are never denied. The zone has no ceiling but does have a floor below
 * the ground.
 */
package com.teldavo.cultivation.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;

/** World-driven vanilla monsters may not spawn in or just around a registered city; event spawns may. */
class CityVanillaMonsterGuardTest {
    @Test
    void naturalMonsterSpawnsAreDeniedWithinTheCitysMargin() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel level = new ServerLevel(server, Level.f_46428_);
        server.addLevel(level);
        CityFeature.Site site = new CityFeature.Site(10_600, 200, 64, 1234L, CityPlan.create(1234L, CitySize.SMALL));
        CitySavedData.get(level).register(level, site);

        assertEquals(Event.Result.DENY, check(level, MobSpawnType.NATURAL, site.center()));
        // x 10,580 is still denied and x 10,579 is left alone, so the margin along this axis ends
        // between 20 and 21 blocks west of x 10,600.
        assertEquals(Event.Result.DENY, check(level, MobSpawnType.NATURAL, new BlockPos(10_600 - 20, 64, 200)));
        assertEquals(Event.Result.DEFAULT, check(level, MobSpawnType.NATURAL, new BlockPos(10_600 - 21, 64, 200)));
        // Only natural spawns are blocked; the same centre position with EVENT or SPAWN_EGG keeps
        // DEFAULT.
        assertEquals(Event.Result.DEFAULT, check(level, MobSpawnType.EVENT, site.center()));
        assertEquals(Event.Result.DEFAULT, check(level, MobSpawnType.SPAWN_EGG, site.center()));
        assertTrue(CityVanillaMonsterGuard.inCityZone(level, site.center().m_123341_(), 400, site.center().m_123343_()), "no ceiling");
        // 64 - 8 - 17 = 39 lies outside the zone, so the zone has a lower limit below the ground
        // height while y 400 is still inside.
        assertFalse(CityVanillaMonsterGuard.inCityZone(level, site.center().m_123341_(), 64 - 8 - 17, site.center().m_123343_()));
    }

    private static Event.Result check(ServerLevel level, MobSpawnType type, BlockPos pos) {
        MobSpawnEvent.SpawnPlacementCheck check = new MobSpawnEvent.SpawnPlacementCheck(EntityType.f_20566_, level, type, pos);
        // Posting runs every registered handler on the check, so the result reflects the mod's
        // listener.
        MinecraftForge.EVENT_BUS.post(check);
        // DEFAULT means no handler set a result, so vanilla rules decide the spawn.
        return check.getResult();
    }
}
