/*
 * Builds a standalone server and level and registers one small city. It checks registration,
 * position lookup, the defender roster, death counting and capped block damage. The register is
 * then saved to a tag, loaded back, and compared with the live record.
 */
package com.teldavo.cultivation.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The city register: a city's roster from its plan, its defenders and losses, and the save. */
class CitySavedDataTest {
    @Test
    void aRegisteredCityCountsItsDefendersLossesAndDamageAndSurvivesASave() {
        TestHost.get();
        // The server prints to an in-memory buffer, so its output goes nowhere.
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel level = new ServerLevel(server, Level.f_46428_);
        server.addLevel(level);
        CitySavedData data = CitySavedData.get(level);
        CityFeature.Site site = new CityFeature.Site(10_600, 200, 64, 1234L, CityPlan.create(1234L, CitySize.SMALL));
        CitySavedData.Record city = data.register(level, site);
        // Registering the same site again must return the very same record, not a second city.
        assertSame(city, data.register(level, site));
        assertEquals(city.id, data.cityAt(level, site.center()).id());
        // 200 blocks above the centre is outside the city's bounds, so no city is found there.
        assertNull(data.cityAt(level, site.center().m_6630_(200)), "above the city's bounds");

        List<UUID> defenders = new ArrayList<>();
        data.defenders(level, city.id).forEach(defenders::add);
        assertFalse(defenders.isEmpty());
        // Some slots are civilians, so the defenders must number fewer than all slots.
        assertTrue(defenders.size() < city.slots.size(), "civilians are not defenders");
        assertTrue(data.recordDeath(level, city.id, defenders.get(0)));
        assertFalse(data.recordDeath(level, city.id, defenders.get(0)), "a death counts once");
        // An unknown city id is refused, even with a real defender's UUID.
        assertFalse(data.recordDeath(level, "no/such/city", defenders.get(1)));
        // MAX_VALUE - 10 plus 100 would overflow an int. The loaded count must equal MAX_VALUE, so
        // the sum is capped, and the -5 call leaves it at MAX_VALUE rather than lowering it.
        data.recordBlockDamage(level, city.id, Integer.MAX_VALUE - 10);
        data.recordBlockDamage(level, city.id, 100);
        data.recordBlockDamage(level, city.id, -5);
        data.mobilizeLord(level, city.id);

        CitySavedData loaded = CitySavedData.load(data.m_7176_(new CompoundTag()));
        CitySavedData.Record back = loaded.record(city.id);
        assertNotNull(back);
        assertEquals(city.slots.keySet(), back.slots.keySet());
        assertEquals(Integer.MAX_VALUE, back.destroyedBlocks);
        assertTrue(back.lordMobilized);
        assertEquals(city.bounds.toString(), back.bounds.toString());
        // Only the one recorded death survives the save, so exactly one slot is dead.
        assertEquals(1, back.slots.values().stream().filter(s -> s.dead).count());
    }
}
