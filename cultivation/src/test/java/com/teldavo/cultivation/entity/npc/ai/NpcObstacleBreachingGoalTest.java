/*
 * Builds a two-block wall between a Foundation Building cultivator that knows FIREBALL and a
 * zombie four blocks away. It then ticks up to 80 times, until a TeldavoFireballEntity owned by
 * the cultivator appears. Exactly one must show up, flagged as a terrain-only obstacle breach, and
 * the cultivator's qi must drop. The f_46132_ gamerule and the ModCommonConfig terrain flag are
 * switched on for the run. The finally block restores the wall blocks, the config flag and the
 * gamerule from values saved before the try.
 */
package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A cultivator whose way to an unseen foe has stalled behind a thin wall burns a passage through it. */
class NpcObstacleBreachingGoalTest {
    @Test
    void aCultivatorStalledBehindAWallFiresOneBreachThroughIt() {
        Launcher host = TestHost.get();
        BlockPos feet = new BlockPos(32_900, 64, 400);
        // Both wall positions are derived from feet; their current states are captured on the next
        // line so finally can put them back.
        List<BlockPos> wall = List.of(feet.m_122030_(2), feet.m_122030_(2).m_7494_());
        List<BlockState> before = wall.stream().map(host.level::m_8055_).toList();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        // The gamerule value is kept as an object so it can be set and later restored through
        // host.server.
        GameRules.BooleanValue griefing = host.level.m_46469_().m_46170_(GameRules.f_46132_);
        boolean griefingBefore = griefing.m_46223_();
        boolean terrainBefore = ModCommonConfig.spellTerrainDestructionEnabled();
        List<TeldavoFireballEntity> balls = List.of();
        try {
            griefing.m_46246_(true, host.server);
            ModCommonConfig.setSpellTerrainDestructionEnabled(true);
            // Both positions are filled with the default state of Blocks.f_50069_.
            wall.forEach(pos -> host.level.m_46597_(pos, Blocks.f_50069_.m_49966_()));
            npc.setRealmForGameTest(Realm.FOUNDATION_BUILDING);
            npc.forceLearnSpellForGameTest(Spell.FIREBALL);
            npc.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
            foe.m_6034_(feet.m_123341_() + 4.5, feet.m_123342_(), feet.m_123343_() + 0.5);
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);
            // m_142582_ must be false before any tick, or the test would be exercising a clear
            // shot rather than a blocked one.
            assertFalse(npc.m_142582_(foe), "the wall hides the foe");
            // Qi is read after setup, so the later comparison measures only what the breach spent.
            long qi = npc.getCurrentQi();
            // The loop stops on the first tick a matching fireball appears, within at most 80
            // ticks, so the size check sees the moment of firing and no later shots.
            for (int i = 0; i < 80 && balls.isEmpty(); i++) {
                host.tick(1);
                // Only fireballs within 8 blocks of feet whose m_19749_ is the cultivator count.
                balls = host.level.m_6443_(TeldavoFireballEntity.class, new AABB(feet).m_82400_(8), ball -> ball.m_19749_() == npc);
            }
            assertEquals(1, balls.size(), "one breach is fired once the way has stalled");
            // This flag tells a breach shot apart from an ordinary attack on the foe.
            assertTrue(balls.get(0).isTerrainOnlyObstacleBreach());
            assertTrue(npc.getCurrentQi() < qi, "the breach costs qi");
        } finally {
            balls.forEach(TeldavoFireballEntity::m_146870_);
            npc.m_146870_();
            foe.m_146870_();
            // before holds the states in the same order as wall, so index i restores each
            // position.
            for (int i = 0; i < wall.size(); i++) host.level.m_46597_(wall.get(i), before.get(i));
            ModCommonConfig.setSpellTerrainDestructionEnabled(terrainBefore);
            griefing.m_46246_(griefingBefore, host.server);
        }
    }
}
