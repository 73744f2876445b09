/*
 * Registers two cave records 300 blocks apart on x, moves the player beside the first one, and
 * runs one hermit spawn interval. The near record must move to the owner-alive state, and its
 * owner id must name an entity in the level. The far record must stay pending. Afterwards the
 * player is put back, one tick runs, and both records are removed.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A recorded rogue cave gets its hermit once a player comes near; caves nobody visits wait. */
class RogueCaveHermitSpawnTickerTest {
    /**
     * The box is 20 blocks wide from x, from height 60 to 80, and from z 300 to 320. Its home is
     * the centre column x+10 at height 70 and z 310.
     */
    private static RogueCaveSavedData.CaveRecord cave(long key, int x) {
        return RogueCaveSavedData.CaveRecord.fresh(key, "minecraft:overworld", new BoundingBox(x, 60, 300, x + 20, 80, 320),
                new ResourceLocation("teldavo_cultivation", "rogue_cultivator_cave_3"), false,
                new BlockPos(x + 10, 70, 310), null, List.of());
    }

    @Test
    void aPlayerNearAPendingCaveSeedsItsHermitAndAFarCaveWaits() {
        Launcher host = TestHost.get();
        RogueCaveSavedData caves = RogueCaveSavedData.get(host.level);
        // The two keys differ by one and are used only here. Both are removed in finally.
        long near = 6_000_123_460L;
        long far = 6_000_123_461L;
        Vec3 home = host.player.m_20182_();
        Entity hermit = null;
        try {
            caves.registerIfAbsent(cave(near, 7600));
            caves.registerIfAbsent(cave(far, 7900));
            // x 7610.5 is the near cave's centre column, 20.5 blocks from its home along z. The
            // far cave's box begins at 7900, about 290 blocks away.
            host.player.m_6034_(7610.5, 70.0, 330.5);
            // A single interval is enough for the near cave to be seeded, while the far cave gets
            // the same ticks with nobody near it.
            host.tick(RogueCaveHermitSpawnTicker.INTERVAL_TICKS);
            RogueCaveSavedData.CaveRecord seeded = caves.peek(near);
            assertEquals(RogueCaveSavedData.OwnerState.OWNER_ALIVE, seeded.ownerState);
            hermit = host.level.m_8791_(seeded.ownerId);
            assertNotNull(hermit, "the hermit stands in the world");
            // Seeding one cave must leave the other record in its pending state.
            assertEquals(RogueCaveSavedData.OwnerState.OWNER_PENDING, caves.peek(far).ownerState, "nobody near, nobody home");
        } finally {
            if (hermit != null) hermit.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.tick(1);
            caves.removeForGameTest(near);
            caves.removeForGameTest(far);
        }
    }
}
