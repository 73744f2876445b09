/*
 * Uses the host's command interface to hold two golden core cultivator eggs and click a stone
 * block, then finds the new cultivator by scanning the level. near() collects the wandering
 * cultivators that pass its checks within 3.0 of GROUND. It is used both to verify the spawn and
 * to remove it afterwards.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A realm's cultivator egg, used on a block, places a cultivator born at the egg's realm with that realm's techniques. */
class CultivatorRealmSpawnEggItemTest {
    private static final BlockPos GROUND = new BlockPos(4300, 69, 190);

    private static List<WanderingCultivatorEntity> near(Launcher host) {
        List<WanderingCultivatorEntity> found = new ArrayList<>();
        for (Entity entity : host.level.entities()) {
            if (entity instanceof WanderingCultivatorEntity npc && !npc.m_213877_() && npc.m_20183_().m_123314_(GROUND, 3.0D)) {
                found.add(npc);
            }
        }
        return found;
    }

    @Test
    void theGoldenCoreEggPlacesAGoldenCoreCultivator() {
        Launcher host = TestHost.get();
        BlockState saved = host.level.m_8055_(GROUND);
        try {
            host.level.m_7731_(GROUND, Blocks.f_50069_.m_49966_(), 3);
            host.run("hold teldavo_cultivation:wandering_cultivator_spawn_egg_golden_core 2");
            // The click command takes GROUND's x, y and z joined into one string.
            host.run("click " + GROUND.m_123341_() + " " + GROUND.m_123342_() + " " + GROUND.m_123343_());
            List<WanderingCultivatorEntity> born = near(host);
            // The host output is the failure message, so it shows what the commands printed if no
            // cultivator appeared.
            assertEquals(1, born.size(), TestHost.output());
            assertSame(Realm.GOLDEN_CORE, born.get(0).getRealm());
            // The number of equipped techniques must equal the human capacity for the golden core
            // realm.
            assertEquals(TechniqueLoadoutRules.humanCapacity(Realm.GOLDEN_CORE), born.get(0).getEquippedTechniqueIds().size());
            // The count stays at 2 when the player's ability flag is set; otherwise one egg is
            // spent.
            assertEquals(host.player.m_150110_().f_35937_ ? 2 : 1, host.player.m_21205_().m_41613_());
        } finally {
            // Removes every cultivator near GROUND and restores the saved block, so a rerun starts
            // clear.
            near(host).forEach(Entity::m_146870_);
            host.level.m_7731_(GROUND, saved, 3);
        }
    }
}
