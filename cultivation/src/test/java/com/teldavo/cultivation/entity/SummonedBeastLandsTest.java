/*
 * Checks how a taotie summoned in the air settles. Before each test, a seven by seven stone floor
 * at y 63 is laid with open air above it up to y 73, after the old block states are saved. After
 * each test, every taotie in the area is removed and each saved block state is put back. One test
 * shows a summoned beast falling to the stone and staying there; the other shows that a beast with
 * gravity switched off does not move.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A beast summoned in the air falls onto the ground below and stays there; one with no gravity stays where it is. */
class SummonedBeastLandsTest {
    private final BlockPos floor = new BlockPos(155_100, 63, 100);
    /**
     * The floor block grown by 12 in every direction, the area searched for beasts and cleared of
     * them after each test.
     */
    private final AABB around = new AABB(floor).m_82400_(12.0D);
    private final Map<BlockPos, BlockState> saved = new HashMap<>();
    private Launcher host;

    @BeforeEach
    void layStoneUnderOpenAir() {
        host = TestHost.get();
        // Keeps the floor's chunk loaded, so the blocks and the beast can be read while the test
        // runs.
        TestHost.keepLoaded(host.level, floor, floor);
        // Covers a seven by seven column from y 63 up to y 73.
        for (BlockPos pos : BlockPos.m_121940_(floor.m_7918_(-3, 0, -3), floor.m_7918_(3, 10, 3))) {
            // Each position is copied before it is stored, since the loop reuses one position
            // object while it iterates.
            saved.put(pos.m_7949_(), host.level.m_8055_(pos));
        }
        // Only the y 63 layer becomes stone; every block above it becomes air.
        saved.keySet().forEach(pos -> host.level.m_7731_(pos,
                (pos.m_123342_() == 63 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 3));
    }

    @AfterEach
    void restore() {
        host.level.m_45976_(TaotieEntity.class, around).forEach(TaotieEntity::m_146870_);
        saved.forEach((pos, state) -> host.level.m_7731_(pos, state, 3));
    }

    @Test
    void aBeastSummonedInTheAirComesToRestOnTheGround() {
        // Summoned at y 70, six blocks above the stone's top face at 64.
        host.run("/summon teldavo_cultivation:taotie 155100.5 70 100.5");
        host.run("tick 60");
        List<TaotieEntity> beasts = host.level.m_45976_(TaotieEntity.class, around);
        assertEquals(1, beasts.size(), "the beast was summoned: " + TestHost.output());
        TaotieEntity beast = beasts.get(0);
        // 64 is the top of the stone layer at y 63.
        assertEquals(64.0D, beast.m_20186_(), 1.0E-6D, "the beast stands on the stone");
        assertTrue(beast.m_20096_(), "on the ground");
        // Forty more ticks show the beast does not sink or bounce after landing.
        host.run("tick 40");
        assertEquals(64.0D, beast.m_20186_(), 1.0E-6D, "and stays there");
    }

    @Test
    void aBeastWithNoGravityStaysInTheAir() {
        host.run("/summon teldavo_cultivation:taotie 155100.5 70 100.5");
        TaotieEntity beast = host.level.m_45976_(TaotieEntity.class, around).get(0);
        // Gravity is switched off right after the summon, before any tick, so the beast should
        // still be at its summoned height of 70.
        beast.m_20242_(true);
        host.run("tick 60");
        assertEquals(70.0D, beast.m_20186_(), 1.0E-6D, "no gravity pulls it down");
    }
}
