/*
 * Checks when a Jiaoren cultivator spawned with its human form forced off still comes out human.
 * spawnsHuman spawns a wandering cultivator with forced race, lineage and form tags at a given x
 * and spawn reason, reads humanForm and discards the cultivator. The test calls it for natural and
 * world-generation spawns on land, a natural spawn in one water block, and a command spawn.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A Jiaoren cultivator born in the wild on dry land comes in its human body; in water, or summoned, it keeps the body it was given. */
class JiaorenAquaticRulesTest {
    /**
     * The forced tag asks for a demon of the Jiaoren lineage in non-human form, so a true result
     * means the spawn overrode that request.
     */
    private static boolean spawnsHuman(Launcher host, double x, MobSpawnType reason) {
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRaceId", Race.DEMON.id());
        forced.m_128359_("forcedBloodlineId", BeastLineage.JIAO_REN.id());
        forced.m_128379_("forcedHumanForm", false);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(x, 70.0, 110.5);
        npc.m_6518_(host.level, host.level.m_6436_(npc.m_20183_()), reason, null, forced);
        // The result is read before the discard, since the cultivator is not kept.
        boolean human = npc.humanForm();
        npc.m_146870_();
        return human;
    }

    @Test
    void aWildJiaorenAshoreTakesItsHumanBody() {
        Launcher host = TestHost.get();
        BlockPos pool = new BlockPos(90_700, 70, 110);
        try {
            // One water block at x 90700 sits on stone; x 90710.5 is ten blocks away, out of the
            // water.
            host.level.m_7731_(pool.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(pool, Blocks.f_49990_.m_49966_(), 2);
            assertTrue(spawnsHuman(host, 90_710.5, MobSpawnType.NATURAL), "natural, on land");
            assertTrue(spawnsHuman(host, 90_710.5, MobSpawnType.CHUNK_GENERATION), "world generation, on land");
            assertFalse(spawnsHuman(host, 90_700.5, MobSpawnType.NATURAL), "natural, in water");
            assertFalse(spawnsHuman(host, 90_710.5, MobSpawnType.COMMAND), "summoned");
        } finally {
            host.level.m_7731_(pool, Blocks.f_50016_.m_49966_(), 2);
            host.level.m_7731_(pool.m_7495_(), Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
