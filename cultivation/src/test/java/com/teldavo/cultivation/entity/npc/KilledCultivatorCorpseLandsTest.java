/*
 * Checks that a wandering cultivator killed two blocks above a stone floor leaves exactly one
 * corpse, and that the corpse lands on the floor and stays there. The test saves a 5 by 5 by 5 box
 * of blocks around the floor and rebuilds it as one floor layer under four other layers. It then
 * drives the game through host commands and ticks, and reads corpses from a box 8 blocks wider
 * than the floor block. The finally block discards corpses and cultivators in that box, puts every
 * saved block back and returns the player to where he started.
 */
package com.teldavo.cultivation.entity.npc;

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
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A cultivator killed above the ground leaves a corpse that falls onto the block below and lies there. */
class KilledCultivatorCorpseLandsTest {
    @Test
    void theCorpseOfACultivatorKilledInTheAirComesToRestOnTheGround() {
        Launcher host = TestHost.get();
        BlockPos floor = new BlockPos(154_800, 63, 100);
        // The floor block is kept loaded so the corpse can fall and rest there while the player is
        // elsewhere.
        TestHost.keepLoaded(host.level, floor, floor);
        Map<BlockPos, BlockState> saved = new HashMap<>();
        // Offsets -2..2 in x and z and 0..4 in y cover y 63 to 67, which is 125 positions. Each
        // position's current state is stored under its m_7949_ key for the restore in the finally
        // block.
        for (BlockPos pos : BlockPos.m_121940_(floor.m_7918_(-2, 0, -2), floor.m_7918_(2, 4, 2))) {
            saved.put(pos.m_7949_(), host.level.m_8055_(pos));
        }
        Vec3 home = host.player.m_20182_();
        AABB around = new AABB(floor).m_82400_(8.0D);
        try {
            // Layer y 63 gets the block the assertions call stone and the four layers above get
            // the other block, each set with flag 3. The same flag is used again when the saved
            // states are restored.
            saved.keySet().forEach(pos -> host.level.m_7731_(pos,
                    (pos.m_123342_() == 63 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 3));
            host.run("/tp Dev 154803.5 64 100.5");
            // The summon height 66 is two blocks above the top of the floor block, which lies at y
            // 64. The kill that follows therefore happens in the air.
            host.run("/summon teldavo_cultivation:wandering_cultivator 154800.5 66 100.5");
            host.run("/kill @e[type=teldavo_cultivation:wandering_cultivator,sort=nearest,limit=1]");
            // After 60 ticks the corpse should have fallen the two blocks. The failure message
            // carries the host output so a missing corpse can be traced.
            host.run("tick 60");
            List<CorpseEntity> corpses = host.level.m_45976_(CorpseEntity.class, around);
            assertEquals(1, corpses.size(), "the cultivator left a corpse: " + TestHost.output());
            CorpseEntity corpse = corpses.get(0);
            // A y of 64.0 within 1.0E-6 means resting on top of the y 63 floor block, neither sunk
            // into it nor hovering.
            assertEquals(64.0D, corpse.m_20186_(), 1.0E-6D, "the corpse lies on the stone");
            assertTrue(corpse.m_20096_(), "on the ground");
            // After 40 more ticks the height must still be 64.0, which shows the corpse settled
            // rather than passing through on its way down.
            host.run("tick 40");
            assertEquals(64.0D, corpse.m_20186_(), 1.0E-6D, "and stays there");
        } finally {
            host.level.m_45976_(CorpseEntity.class, around).forEach(CorpseEntity::m_146870_);
            host.level.m_45976_(WanderingCultivatorEntity.class, around).forEach(WanderingCultivatorEntity::m_146870_);
            saved.forEach((pos, state) -> host.level.m_7731_(pos, state, 3));
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
